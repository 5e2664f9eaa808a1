import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Best scores, help and about, opened from the main menu. */
public class ScreensTest extends PhoneTest {
   // Three rows at a time over the seven levels, and the three difficulty tables.
   @Test
   public void bestScoresScrollTheLevelsAndCycleTheTables() {
      phone = Phone.atMainMenu();
      phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
      assertEquals(4, phone.state());
      for (int i = 0; i < 6; i++) {
         phone.press(Phone.DOWN);
      }

      assertEquals("the last three rows end at level 7", 4, phone.integer("GameState", "menuIndex"));
      phone.press(Phone.RIGHT);
      assertEquals(1, phone.integer("GameState", "scoreDifficulty"));
      phone.press(Phone.LEFT, Phone.LEFT);
      assertEquals(2, phone.integer("GameState", "scoreDifficulty"));
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(2, phone.state());
   }

   // Seven pages that wrap both ways, each text wrapped to the box and fitting its page.
   @Test
   public void helpPagesWrapBothWaysAndTheirTextWraps() {
      phone = Phone.atMainMenu();
      phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
      assertEquals(5, phone.state());
      phone.press(Phone.LEFT);
      assertEquals(6, phone.integer("GameState", "menuIndex"));
      phone.press(Phone.RIGHT, Phone.RIGHT);
      assertEquals(1, phone.integer("GameState", "menuIndex"));
      Object font = phone.get("GameState", "font");
      int lineHeight = (Integer) phone.call(font, "getTextStyle") + 13;
      String longLine = "one two three four five six seven eight nine ten";
      int bottom = (Integer) phone.call(font, "drawText", Image.createImage(128, 160).getGraphics(), longLine, 64, 0, 17);
      assertTrue("48 characters take three lines of at most 22", bottom >= 2 * lineHeight);
      // Each page, in the style the page uses, ends above its counter at 140; a key icon takes
      // the line below its own.
      int style = (Integer) phone.call(font, "getTextStyle");
      phone.call(font, "setTextStyle", 5);
      Graphics graphics = Image.createImage(128, 160).getGraphics();
      int line = (Integer) phone.call(font, "drawText", graphics, "x", 64, 0, 17);
      for (int page = 0; page < 7; page++) {
         String text = (String) phone.call("GameState", "getText", 0, 60 + page);
         int end = (Integer) phone.call(font, "drawText", graphics, text, 64, 30, 17);
         end += text.substring(text.lastIndexOf("\\n") + 1).contains("~") ? line : 0;
         assertTrue("page " + (page + 1) + " ends at " + end, end <= 140 - line);
      }

      phone.call(font, "setTextStyle", style);
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(2, phone.state());
   }

   // The credits carry the MIDlet's version and scroll five times as fast while fire is held.
   @Test
   public void aboutScrollsTheCreditsWithTheVersion() {
      phone = Phone.atMainMenu();
      phone.press(Phone.UP, Phone.UP, Phone.FIRE);
      assertEquals(6, phone.state());
      phone.frames(2);
      assertTrue((String) phone.get("GameState", "scrollText"), ((String) phone.get("GameState", "scrollText")).contains("Version 1.0.0"));
      int before = phone.integer("GameState", "textScrollY");
      phone.frames(5);
      int slow = before - phone.integer("GameState", "textScrollY");
      before = phone.integer("GameState", "textScrollY");
      phone.hold(Phone.FIRE, 5);
      int fast = before - phone.integer("GameState", "textScrollY");
      assertTrue(slow + " then " + fast, fast >= 3 * slow);
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(2, phone.state());
   }
}
