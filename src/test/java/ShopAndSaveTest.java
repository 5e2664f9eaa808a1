import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** The promotion page and link through the Dialog stand-in, exit, and what the save keeps. */
public class ShopAndSaveTest extends PhoneTest {
   // The shop row opens the stand-in's page, whose back key returns to the menu music.
   @Test
   public void theShopPageOpensAndReturnsToTheMenu() {
      phone = Phone.atMainMenu();
      phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(7, phone.state());
      assertEquals("Loading...", phone.get("Dialog", "status"));
      // Without an audio line the emulator's player never reports that a sound ended, so the
      // menu's select sound is ended here as it ends on a phone.
      phone.call("GameState", "stopMusic");
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(2, phone.state());
      assertEquals(2, phone.integer("GameState", "currentMusic"));
      phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(Collections.singletonList("http://localhost/more-games"), phone.platformRequests);
   }

   // Exit saves and ends the MIDlet; the hint that the shop was seen survives.
   @Test
   public void exitSavesAndTheSaveSurvivesARestart() {
      phone = Phone.atMainMenu();
      phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
      assertFalse((Boolean) phone.call("GameState", "isHintNew", 16));
      phone.press(Phone.UP, Phone.FIRE);
      assertTrue("exit asks first", phone.flag("GameState", "confirmOpen"));
      phone.press(Phone.UP, Phone.FIRE);
      phone.waitFor("the MIDlet to end", () -> !phone.running());
      phone = Phone.restart(System.getProperty("game.jar"));
      phone.waitFor("the splash to read the save", () -> phone.state() == 26);
      assertFalse("shop marker stays off", (Boolean) phone.call("GameState", "isHintNew", 16));
   }
}
