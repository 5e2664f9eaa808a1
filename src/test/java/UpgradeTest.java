/*
 * Checks that the abilities granted when a level loads change what the hero can really do, namely
 * a second jump in mid-air and chained blows. It compares level 1 with level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What applyUpgrades grants per level opens moves the hero really has. */
public class UpgradeTest extends PhoneTest {
   /**
    * Jumps, waits until the hero is falling (speedY above 0), then presses up again. It returns
    * true only if that second press sends the hero upward.
    */
   private boolean jumpsTwice() {
      Object hero = phone.hero();
      phone.press(Phone.UP);
      phone.waitFor("the fall", () -> phone.integer(hero, "speedY") > 0);
      phone.press(Phone.UP);
      return phone.integer(hero, "speedY") < 0;
   }

   // A blow towards the soldier once the hero is not reeling from the soldier's.
   private void strike(Object hero) {
      // Waits out action 8, the reeling from the soldier's blow, then turns the hero towards the
      // opponent so the blow lands.
      phone.waitFor("the hero free to strike", () -> phone.integer(hero, "action") != 8);
      phone.set(hero, "facingLeft", phone.integer(phone.get("Actor", "opponent"), "x") < phone.integer(hero, "x"));
      phone.press(Phone.FIRE);
   }

   // Level 1 grants nothing; level 2 the double jump and chained blows.
   @Test
   public void levelTwoGrantsTheDoubleJumpAndCombos() {
      phone = Phone.atMainMenu();
      phone.newGame();
      assertEquals(0, phone.integer("Actor", "abilities"));
      assertFalse("no double jump on level 1", jumpsTwice());
      // Quits through the in-game menu, with confirmation, back to the main menu.
      phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
      ((byte[]) phone.get("GameState", "saveData"))[14] = 1;
      // Marking level 1 as done in the save adds level 2 to level select, which these presses
      // load.
      phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
      phone.waitForLevel();
      assertEquals(1, phone.integer("GameState", "level"));
      assertEquals(1, phone.integer("Actor", "abilities"));
      assertTrue("double jump on level 2", jumpsTwice());
      Object hero = phone.hero();
      phone.waitFor("landing", () -> phone.integer(hero, "y") == 120);
      phone.set(hero, "x", 60);
      phone.waitFor("the soldier in reach", () -> phone.get("Actor", "opponent") != null
            && Math.abs(phone.integer(phone.get("Actor", "opponent"), "x") - phone.integer(hero, "x")) < 22);
      strike(hero);
      // comboIndex starts at 0 with the first blow and reaches 1 with a second blow in time, with
      // comboActive set. Without a further blow it lapses to -1.
      assertEquals(0, phone.integer("Actor", "comboIndex"));
      strike(hero);
      assertEquals(1, phone.integer("Actor", "comboIndex"));
      assertTrue(phone.flag("Actor", "comboActive"));
      phone.waitFor("the combo to lapse", () -> phone.integer("Actor", "comboIndex") == -1);
   }
}
