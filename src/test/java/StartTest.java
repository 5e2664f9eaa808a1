/*
 * Starts the MIDlet from scratch and follows it through the loading splash (state 1), the second
 * splash (26), the sound prompt (23), the title (18) and the main menu (2). During the second
 * splash it checks that the font, the promotion page and the kept sprite sheets are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends PhoneTest {
   // Startup loading, the two splashes, the sound prompt, the title and the main menu.
   @Test
   public void startsThroughSplashesSoundPromptAndTitleToTheMainMenu() {
      phone = Phone.start();
      phone.waitFor("the loading splash", () -> phone.state() == 1);
      phone.waitFor("the second splash", () -> phone.state() == 26);
      String text = (String) phone.call("GameState", "getText", 0, 81);
      String[] pages = (String[]) phone.call("SpriteSheet", "wrapLines", text, 10);
      // Joined together, the first two pages equal text 81 with a leading '}', so wrapping loses
      // or repeats nothing.
      assertEquals("its two pages hold the whole text", "}" + text, pages[0] + pages[1]);
      assertNotNull("font", phone.get("GameState", "font"));
      assertTrue("promotion page ready", (Boolean) phone.call("Dialog", "isAvailable"));
      assertNotNull("kept sheets", ((Object[]) phone.get("GameState", "sprites"))[49]);
      phone.waitFor("the sound prompt", () -> phone.state() == 23);
      // Up then fire picks the prompt's first row, which turns sound on.
      phone.press(Phone.UP, Phone.FIRE);
      assertTrue(phone.flag("GameState", "soundEnabled"));
      assertEquals(18, phone.state());
      phone.press(Phone.FIRE);
      assertEquals(2, phone.state());
      assertEquals("Main menu", phone.call("GameState", "getText", 0, 0));
   }
}
