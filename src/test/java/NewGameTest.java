import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game: the overwrite prompt, the difficulty list and the intro text. */
public class NewGameTest extends PhoneTest {
   // The difficulty list keeps its third row locked, and the chosen one leads to the intro.
   @Test
   public void newGameListsTwoDifficultiesAndOpensTheIntro() {
      phone = Phone.atMainMenu();
      phone.press(Phone.FIRE);
      assertEquals(4, phone.integer("GameState", "menuId"));
      phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals("hard is locked until earned", 0, phone.integer("GameState", "menuIndex"));
      phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(20, phone.state());
      assertEquals(1, phone.integer("GameState", "difficulty"));
      phone.press(Phone.SOFT_LEFT);
      assertEquals("loading", 9, phone.state());
   }

   // With saved progress the overwrite prompt comes first; back keeps it, accepting clears it.
   @Test
   public void savedProgressAsksBeforeItIsOverwritten() {
      phone = Phone.atMainMenu();
      ((byte[]) phone.get("GameState", "saveData"))[14] = 3;
      ((byte[]) phone.get("GameState", "saveData"))[8] = 2;
      phone.press(Phone.FIRE);
      assertEquals(30, phone.state());
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(2, phone.state());
      assertEquals(3, ((byte[]) phone.get("GameState", "saveData"))[14]);
      phone.press(Phone.FIRE, Phone.SOFT_LEFT);
      assertEquals(0, ((byte[]) phone.get("GameState", "saveData"))[14]);
      assertEquals(4, phone.integer("GameState", "menuId"));
      phone.press(Phone.UP);
      assertEquals("hard is open once earned", 2, phone.integer("GameState", "menuIndex"));
   }
}
