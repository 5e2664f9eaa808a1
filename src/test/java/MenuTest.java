import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The main menu and the screens it opens without a level. */
public class MenuTest extends PhoneTest {
   private int[] mainMenu() {
      return ((int[][]) phone.get("GameState", "menus"))[phone.integer("GameState", "menuId")];
   }

   private int selectedCode() {
      return mainMenu()[phone.integer("GameState", "menuIndex")];
   }

   // Up from the first row wraps to the last and scrolls to it; down wraps back to the top.
   @Test
   public void movingUpAndDownWrapsAndScrollsThreeRows() {
      phone = Phone.atMainMenu();
      int rows = mainMenu().length;
      assertEquals("shop and link rows shown", 9, rows);
      phone.press(Phone.UP);
      assertEquals(8, selectedCode());
      assertEquals(rows - 3, phone.integer("GameState", "menuScroll"));
      phone.press(Phone.DOWN);
      assertEquals(0, phone.integer("GameState", "menuIndex"));
      assertEquals(0, phone.integer("GameState", "menuScroll"));
      phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
      assertEquals(108, selectedCode());
      assertEquals(1, phone.integer("GameState", "menuScroll"));
      // A tap let go before the next frame still moves the selection.
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      display.keyPressed(Phone.DOWN);
      display.keyReleased(Phone.DOWN);
      phone.frames(3);
      assertEquals(4, phone.integer("GameState", "menuIndex"));
   }

   // Without a link in the stand-in's attribute the link row is hidden and skipped both ways.
   @Test
   public void theLinkRowIsSkippedWhenTheShopPageHasNoLink() throws Exception {
      phone = Phone.start(Phone.jarWith("Promo-URL", ""));
      phone.toMainMenu();
      phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals(45, selectedCode());
      phone.press(Phone.DOWN);
      assertEquals(23, selectedCode());
      phone.press(Phone.UP);
      assertEquals(45, selectedCode());
   }

   // The sound row turns the music off and on again, and its label follows.
   @Test
   public void theSoundRowStopsAndStartsTheMenuMusic() {
      phone = Phone.atMainMenu();
      phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
      assertEquals(23, selectedCode());
      phone.press(Phone.FIRE);
      assertFalse(phone.flag("GameState", "soundEnabled"));
      assertEquals(-1, phone.integer("GameState", "currentMusic"));
      phone.press(Phone.FIRE);
      assertTrue(phone.flag("GameState", "soundEnabled"));
      assertEquals(2, phone.integer("GameState", "currentMusic"));
      assertEquals("On", phone.call("GameState", "getText", 0, 21));
   }

   // 1, 0, 0, 5 on the main menu turns cheat mode on, and the level list holds all seven.
   @Test
   public void theCheatCodeListsAllLevels() {
      phone = Phone.atMainMenu();
      phone.press('1', '0', '0', '5');
      assertTrue(phone.flag("Actor", "cheatMode"));
      assertEquals("the code's last 5 selects nothing", 2, phone.state());
      phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(2, phone.integer("GameState", "menuId"));
      assertEquals(7, phone.integer("GameState", "unlockedLevels"));
      phone.press(Phone.SOFT_RIGHT);
      assertEquals("back returns to the main menu", 0, phone.integer("GameState", "menuId"));
   }

   // Without progress, the level list offers the first level only.
   @Test
   public void withoutProgressTheLevelListHoldsTheFirstLevel() {
      phone = Phone.atMainMenu();
      phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(1, phone.integer("GameState", "unlockedLevels"));
      phone.press(Phone.DOWN);
      assertEquals(0, phone.integer("GameState", "menuIndex"));
   }
}
