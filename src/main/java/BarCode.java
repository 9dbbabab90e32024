/*
 * Runs a phone app that checks a typed barcode number. startApp cuts a strip of 16-pixel icons
 * into separate images, reads a table of prefixes and country names from a resource, builds the
 * input box and the result form, and shows the input box. commandAction picks the code type from
 * the digit count, looks up a country prefix for EAN-8, EAN-13, EAN-14 and SSCC, verifies the
 * check digit and fills the result form. Back clears the form and returns to input. icons and
 * codeTable are static and filled in startApp, so commandAction relies on startApp having run
 * first.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class BarCode extends MIDlet implements CommandListener {
  public Command backCommand, exitCommand, checkCommand;
  public TextBox inputBox;
  public Form resultForm;
  /**
   * Each row holds a digit prefix in column 0 and the text shown for it in column 1.
   */
  private static String[][] codeTable;
  /**
   * 16x16 icons cut from /icons.png; entries 0, 1 and 2 label the type, check-digit and country
   * rows.
   */
  public static Image[] icons;


  public BarCode() {
    
    backCommand = new Command("Назад", Command.BACK, 1);
    exitCommand = new Command("Выход", Command.EXIT, 1);
    checkCommand = new Command("Проверить", Command.OK, 1);
  }

  public final void startApp() {
    
    // Загружаем и готовим иконки
    try {
      Image img = Image.createImage("/icons.png");
      // Each icon is 16 pixels wide, so a 48-pixel strip gives three icons.
      int icnum = img.getWidth() >> 4;
      icons = new Image[icnum];
      for (int i = 0; i < icnum; i++) {
        Image ic;
        try {
          // Uses the Nokia transparent image when that class exists, otherwise a plain mutable
          // image.
          Class.forName("com.nokia.mid.ui.DirectUtils");
          ic = DirectUtils.createImage(16, 16, 0);
        } catch (ClassNotFoundException e) {
          ic = Image.createImage(16, 16);
        }
        Graphics g = ic.getGraphics();
        // Shifting the strip left by i*16 puts icon i at the canvas origin, e.g. icon 2 is drawn
        // at x=-32.
        g.drawImage(img, -(i << 4), 0, Graphics.LEFT | Graphics.TOP);
        // Stores an immutable copy of the drawn canvas.
        icons[i] = Image.createImage(ic);
      }
    } catch (IOException IOE) {
    }
    
    //Загружаем таблицу кодов и перекодируем в Юникод ручками
    try {
      codeTable = new String[65 * 2][2];
      InputStream is = this.getClass().getResourceAsStream("/codes.dat");
      DataInputStream dis = new DataInputStream(is);
      int i = 0;
      int ch;
      // The file is ';'-separated text. Each string read fills codeTable[i/2][i%2], so entries
      // alternate prefix and country, and reading stops after 260 strings, the table's capacity.
      while ((ch = dis.read()) != -1 && i < codeTable.length * 2) {
        StringBuffer s = new StringBuffer("");
        do {
          // Single-byte Cyrillic letters 192..255 move to Unicode 1040..1103 by adding 848; bytes
          // 168 and 184 are mapped to 1025 and 1105 separately.
          if (ch >= 192) ch += 848;
          else
          if (ch == 168) ch = 1025;
          else if (ch == 184) ch = 1105;
          // A token's first character comes from the outer read and can itself be ';' for an empty
          // field, so 59 (';') is never appended.
          if (ch != 59) s.append((char) ch);
        } while ((ch = dis.read()) != -1 && ch != 59);
        codeTable[i >> 1][i & 1] = new String(s);
        i++;
      }
      dis.close();
      is.close();
    } catch (IOException IOE) {
    }
    
    // Создаем формы
    resultForm = new Form("Результат");
    resultForm.addCommand(backCommand);
    resultForm.setCommandListener(this);

    // Up to 18 characters, the longest supported length (SSCC).
    inputBox = new TextBox("Код товара", "", 18, TextField.DECIMAL);
    inputBox.addCommand(checkCommand);
    inputBox.addCommand(exitCommand);
    inputBox.setCommandListener(this);
    
    // Устанавливаем текущим окно ввода кода
    Display.getDisplay(this).setCurrent(inputBox);
  }

  public final void pauseApp() {
  }

  //Устанавливаем свой обработчик команд
  public final void commandAction(Command command, Displayable displayable) {
    if (command == checkCommand) {
      
      //Получаем введенный код и анализируем по длине
      String code = inputBox.getString();
      // Character codes of the digits; subtracting 48 ('0') below turns each one into its value.
      byte[] digits = code.getBytes();
      String barCodeType = null;
      String barCodeCountry = null;
      try {
        resultForm.delete(2);
      } catch (IndexOutOfBoundsException e) {
      }
      switch (digits.length) {
        case 0:
          //Пустой код вряд ли имеет право на обсуждение
          Display.getDisplay(this).setCurrent(new Alert(null, "Введите код", null, AlertType.WARNING));
          return;
        case 8:
          //Незамысловатый код ЕАН8, страну ищем по префиксу
          barCodeType = "EAN/UCC-8";
          // There is no break, so when several prefixes match, the last matching row wins.
          for (int i = 0; i < codeTable.length; i++) {
            if (code.startsWith(codeTable[i][0])) {
              barCodeCountry = codeTable[i][1];
            }
          }
          break;
        case 12:
          // UPC, страну не ищем
          barCodeType = "UPC-12";
          break;
        case 13:
          // ЕАН13, страну ищем по префиксу
          barCodeType = "EAN/UCC-13";
          for (int i = 0; i < codeTable.length; i++) {
            if (code.startsWith(codeTable[i][0])) {
              barCodeCountry = codeTable[i][1];
            }
          }
          break;
        case 14:
          //ЕАН14: пропускаем первую цифру, а если за ней пять нулей, то и их
          barCodeType = "EAN/UCC-14";
          int offset = 1;
          // Digits 2 to 6 all zero means a shorter code is padded inside. For 10000046000012 the
          // lookup starts at index 6, on 46000012.
          if (code.substring(1, 6).startsWith("00000")) offset = 6;
          for (int i = 0; i < codeTable.length; i++) {
            if (code.substring(offset).startsWith(codeTable[i][0])) {
              barCodeCountry = codeTable[i][1];
            }
          }
          break;
        case 18:
          //SSCC: страну ищем по префиксу после первой цифры
          barCodeType = "SSCC-18";
          for (int i = 0; i < codeTable.length; i++) {
            // SSCC starts with an extension digit, so the prefix is matched from index 1.
            if (code.substring(1).startsWith(codeTable[i][0])) {
              barCodeCountry = codeTable[i][1];
            }
          }
          break;
      }
    
      // Подсчёт контрольной суммы: цифры через одну от конца с весом 3 и 1
      int checkSum = 0;
      // Walks left from the second-to-last digit two at a time, weighting it 3 and the digit
      // before it 1; the last digit is the check digit. For 40170725: 7+2*3, 7+0*3, 0+1*3 and
      // 0+4*3 sum to 35, 35%10=5 and 10-5=5, which matches the final 5.
      for (int i = digits.length - 2; i >= 0; i -= 2) {
        checkSum += (i > 0 ? digits[i - 1] - 48 : 0) + (digits[i] - 48) * 3;

      }
      checkSum %= 10;
      // A remainder of 0 gives check digit 0 rather than 10.
      checkSum = checkSum != 0 ? 10 - checkSum : 0;
      String checkDigitResult;
      if (checkSum == digits[digits.length - 1] - 48) checkDigitResult = "верный";
      else checkDigitResult = "неверный";
     
      // Выводим иконки и результат на экран
      if (barCodeType != null) {
        resultForm.append(new ImageItem(null, icons[0],
            ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Тип кода"));
        resultForm.append(new StringItem(null, barCodeType));
      }
      resultForm.append(new ImageItem(null, icons[1],
          ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Контрольный разряд"));
      resultForm.append(new StringItem(null, checkDigitResult));
      if (barCodeCountry != null) {
        resultForm.append(new ImageItem(null, icons[2],
            ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "Зарегистрировавшая страна"));
        resultForm.append(new StringItem(null, barCodeCountry));
      }
      Display.getDisplay(this).setCurrent(resultForm);
    }
    
    if (command == backCommand) {
      Display.getDisplay(this).setCurrent(inputBox);
      // Empties the form so the next check starts with no leftover items.
      while (resultForm.size() > 0) {
        resultForm.delete(0);
      }
    }
    if (command == exitCommand) {
      notifyDestroyed();
    }
  }

  public final void destroyApp(boolean unconditional) {
  }
}
