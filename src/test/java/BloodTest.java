import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** HAS-BLOOD 0 draws no blood on any sheet, 1 shows the frames ColorTables lists. */
public class BloodTest extends PhoneTest {
   // Whether the blood colour of the fighter sheets is on the game's screen.
   private boolean bloodShown() {
      BufferedImage screen = phone.screen();
      for (int y = 0; y < 160; y++) {
         for (int x = 0; x < 128; x++) {
            if ((screen.getRGB(x, y) & 0xffffff) == 0xc00000) {
               return true;
            }
         }
      }

      return false;
   }

   // On level 1 the first soldier strikes the hero, then the hero strikes it down; whether blood
   // was seen on the screen meanwhile.
   private boolean bloodInAFight() {
      phone.toMainMenu();
      phone.newGame();
      Object hero = phone.hero();
      Object soldier = phone.actorOfType(9);
      phone.set(hero, "x", 300);
      phone.call("GameState", "resetCamera");
      boolean[] seen = {false};
      phone.waitFor("the hero struck", () -> {
         seen[0] |= bloodShown();
         return phone.integer(hero, "action") == 8;
      });
      phone.waitFor("the soldier removed", () -> {
         seen[0] |= bloodShown();
         if (phone.integer(soldier, "mode") != 2 && phone.integer(hero, "action") != 8) {
            phone.set(hero, "facingLeft", phone.integer(soldier, "x") < phone.integer(hero, "x"));
            phone.press(Phone.FIRE);
         }

         return phone.get(soldier, "sheet") == null;
      });
      return seen[0];
   }

   @Test
   public void bloodShowsOnlyWithTheSetting() throws Exception {
      phone = Phone.start();
      assertFalse("no blood with HAS-BLOOD 0", bloodInAFight());
      phone.stop();
      phone = Phone.start(Phone.jarWith("HAS-BLOOD", "1"));
      assertTrue("the soldier's blood with HAS-BLOOD 1", bloodInAFight());
   }
}
