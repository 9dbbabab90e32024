/*
 * Drives the BarCode MIDlet through a headless MicroEmulator host and checks its screens.
 * startInHost starts the host once on a daemon thread and waits until the MIDlet shows its input
 * box. Each test fills that box and fires commands through commandAction, as the soft keys would.
 * waitFor then polls until the host's event thread has made the expected screen current. All tests
 * share one static MIDlet, so the name order puts exit last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// MicroEmulator holds one MIDlet a JVM: it is started once, and exit runs last (name order).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BarCodeTest {
  private static BarCode midlet;

  @BeforeClass
  public static void startInHost() throws Exception {
    System.setProperty("java.awt.headless", "true");
    // The host blocks in its own loop, so it runs off the test thread, with record stores in
    // memory and the MIDlet loaded by the system class loader.
    Thread host = new Thread(() -> Headless.main(
        new String[] {"--rms", "memory", "--appclassloader", "system", "BarCode"}));
    // As a daemon, the thread cannot keep the JVM alive once the tests finish.
    host.setDaemon(true);
    host.start();
    // One 30-second deadline covers both waits below.
    long end = System.currentTimeMillis() + 30000;
    while (!(MIDletBridge.getCurrentMIDlet() instanceof BarCode)) {
      assertTrue("the host started no BarCode", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    midlet = (BarCode) MIDletBridge.getCurrentMIDlet();
    // The host makes the MIDlet's Display on its first getDisplay, unguarded: ask for it only after
    // startApp has shown its screen.
    while (midlet.inputBox == null || !midlet.inputBox.isShown()) {
      assertTrue("startApp showed no input box", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  // setCurrent takes effect on the host's event thread.
  private static Displayable waitFor(Supplier<Displayable> screen) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    Displayable current;
    // The supplier is called again on every pass, so a lambda that gives null, as in c1, keeps the
    // loop waiting; the loop ends only when the supplier gives a screen and that screen is
    // current.
    while (screen.get() == null || (current = Display.getDisplay(midlet).getCurrent()) != screen.get()) {
      assertTrue("screen not shown: " + screen.get(), System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    return current;
  }

  // Checks a code as the soft key does and returns the result's strings; then goes back.
  private static List<String> check(String code) throws InterruptedException {
    midlet.inputBox.setString(code);
    midlet.commandAction(midlet.checkCommand, midlet.inputBox);
    waitFor(() -> midlet.resultForm);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < midlet.resultForm.size(); i++) {
      Item item = midlet.resultForm.get(i);
      if (item instanceof StringItem) texts.add(((StringItem) item).getText());
      else assertEquals(16, ((ImageItem) item).getImage().getWidth());
    }
    // The form must hold exactly one image for each string, so strings are half its items.
    assertEquals(texts.size() * 2, midlet.resultForm.size());
    midlet.commandAction(midlet.backCommand, midlet.resultForm);
    waitFor(() -> midlet.inputBox);
    return texts;
  }

  @Test
  public void a1StartShowsCodeInputThatTakesEighteenDigits() {
    assertSame(midlet.inputBox, Display.getDisplay(midlet).getCurrent());
    assertEquals("Код товара", midlet.inputBox.getTitle());
    midlet.inputBox.setString("340123450000000008");
    assertEquals("340123450000000008", midlet.inputBox.getString());
  }

  @Test
  public void b1CheckNamesKindCheckDigitAndCountry() throws Exception {
    // Under the GS1 mod-10 rule, 4×1+6×3=22 and 10−2=8, so a check digit of 8 is right and 7 is
    // wrong.
    assertEquals(Arrays.asList("EAN/UCC-13", "верный", "Россия"), check("4600000000008"));
    assertEquals(Arrays.asList("EAN/UCC-13", "неверный", "Россия"), check("4600000000007"));
    assertEquals(Arrays.asList("EAN/UCC-13", "верный", "Германия"), check("4006381333931"));
  }

  @Test
  public void b2KindAndCountryByLength() throws Exception {
    assertEquals(Arrays.asList("EAN/UCC-8", "верный", "Россия"), check("46000040"));
    // A 12-digit code yields no country line.
    assertEquals(Arrays.asList("UPC-12", "верный"), check("036000291452"));
    assertEquals(Arrays.asList("EAN/UCC-14", "верный", "Россия"), check("14600000000005"));
    assertEquals(Arrays.asList("EAN/UCC-14", "верный", "Германия"), check("10000040000005"));
    assertEquals(Arrays.asList("SSCC-18", "верный", "Россия"), check("346000000000000009"));
    // A length with no known kind yields only the verdict.
    assertEquals(Arrays.asList("неверный"), check("12345"));
  }

  @Test
  public void c1EmptyCodeWarns() throws Exception {
    midlet.inputBox.setString("");
    midlet.commandAction(midlet.checkCommand, midlet.inputBox);
    Displayable shown = waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Alert
        ? Display.getDisplay(midlet).getCurrent() : null);
    assertEquals("Введите код", ((Alert) shown).getString());
    // The warning path leaves the result form empty.
    assertEquals(0, midlet.resultForm.size());
    // The host's Alert waits for its OK, which goes back to the input box.
    Display.getDisplay(midlet).setCurrent(midlet.inputBox);
    waitFor(() -> midlet.inputBox);
  }

  @Test
  public void d1BackShowsInputAndEmptiesResult() throws Exception {
    check("4600000000008");
    assertSame(midlet.inputBox, Display.getDisplay(midlet).getCurrent());
    // Going back must clear the result form, so the next check starts empty.
    assertEquals(0, midlet.resultForm.size());
  }

  @Test
  public void z1ExitDestroysMidlet() throws Exception {
    midlet.commandAction(midlet.exitCommand, midlet.inputBox);
    long end = System.currentTimeMillis() + 10000;
    // The host drops the MIDlet's context once it is destroyed; the loop gives up after 10 seconds
    // so that the assert reports the failure.
    while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }
}
