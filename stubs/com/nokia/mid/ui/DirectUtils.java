// A plain stand-in for the Nokia phone's UI API (com.nokia.mid.ui), which no registry serves.
// It is not the phone's code: it holds only the member that BarCode calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
  // A new mutable image, filled with the colour's RGB unless its alpha byte is 0 (MIDP's mutable
  // images hold no transparency, so a fully transparent colour leaves the image as created).
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    if ((argb >>> 24) != 0) {
      Graphics g = image.getGraphics();
      g.setColor(argb & 0xFFFFFF);
      g.fillRect(0, 0, width, height);
    }
    return image;
  }
}
