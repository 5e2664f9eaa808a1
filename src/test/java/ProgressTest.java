import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Results, continue, level select, the in-game menu, pause and the camera cheat. */
public class ProgressTest extends PhoneTest {
   // Puts the hero and the view before the level's end marker, which opens the results.
   private void reachTheEnd() {
      phone.set(phone.hero(), "x", 600);
      phone.set("GameState", "scrollX", 512);
      phone.hold(Phone.RIGHT, 6);
      phone.waitFor("the results", () -> phone.state() == 15);
   }

   private short bestScore(int difficulty, int level) {
      byte[] save = (byte[]) phone.get("GameState", "saveData");
      int at = 46 + difficulty * 14 + level * 2;
      return (short) (save[at] & 0xff | save[at + 1] << 8);
   }

   // The results score level 1 (clear 200, time 150, level bonus 200 on easy),
   // save the best score and progress, and load level 2; both survive a restart, where continue
   // loads the saved level.
   @Test
   public void resultsSaveTheScoreAndProgressAndContinueLoadsTheNextLevel() {
      phone = Phone.atMainMenu();
      phone.newGame();
      reachTheEnd();
      phone.waitFor("every row", () -> phone.integer("GameState", "frameCount") > 30);
      phone.press(Phone.FIRE);
      assertEquals("next level loading", 9, phone.state());
      assertEquals(1, phone.integer("GameState", "level"));
      assertEquals(550, bestScore(0, 0));
      phone.stop();
      phone = Phone.restart(System.getProperty("game.jar"));
      phone.toMainMenu();
      assertEquals("the menu with continue", 3, phone.integer("GameState", "menuId"));
      assertEquals(550, bestScore(0, 0));
      phone.press(Phone.DOWN, Phone.FIRE);
      phone.waitForLevel();
      assertEquals(1, phone.integer("GameState", "level"));
      assertEquals("The water tower", phone.call("GameState", "getText", 3, 0));
   }

   // With level 1 done the list holds two levels; the second loads level 2.
   @Test
   public void levelSelectOffersTheUnlockedLevels() {
      phone = Phone.atMainMenu();
      ((byte[]) phone.get("GameState", "saveData"))[14] = 1;
      phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(2, phone.integer("GameState", "unlockedLevels"));
      phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals("the list ends at level 2", 0, phone.integer("GameState", "menuIndex"));
      phone.press(Phone.DOWN, Phone.FIRE);
      phone.waitForLevel();
      assertEquals(1, phone.integer("GameState", "level"));
   }

   // The left softkey opens the in-game menu, with the timer standing still; resume,
   // restart after confirming, and quit after confirming.
   @Test
   public void theInGameMenuResumesRestartsAndQuits() throws Exception {
      phone = Phone.atMainMenu();
      phone.newGame();
      phone.set("GameState", "timerActive", true);
      phone.set("GameState", "timerEnd", System.currentTimeMillis() + 20000);
      phone.press(Phone.SOFT_LEFT);
      assertEquals(14, phone.state());
      Thread.sleep(1500);
      phone.press(Phone.FIRE);
      assertEquals(8, phone.state());
      long left = (Long) phone.get("GameState", "timerEnd") - System.currentTimeMillis();
      assertTrue("time stood still: " + left, left > 18000);
      phone.set(phone.hero(), "x", 60);
      phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
      assertTrue("restart asks first", phone.flag("GameState", "confirmOpen"));
      phone.press(Phone.UP, Phone.FIRE);
      assertEquals(8, phone.state());
      assertEquals("back at the start", 25, phone.integer(phone.hero(), "x"));
      phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.FIRE);
      assertTrue("quit asks first", phone.flag("GameState", "confirmOpen"));
      phone.press(Phone.UP, Phone.FIRE);
      assertEquals(2, phone.state());
   }

   // Pausing the MIDlet stops the music and time; coming back opens the in-game menu.
   @Test
   public void pauseAndResumeOpenTheInGameMenu() {
      phone = Phone.atMainMenu();
      phone.newGame();
      MIDletBridge.getMIDletAccess().pauseApp();
      assertTrue(phone.flag("GameState", "paused"));
      assertEquals(null, phone.get("GameState", "musicPlayer"));
      try {
         MIDletBridge.getMIDletAccess().startApp();
      } catch (Exception ex) {
         throw new AssertionError(ex);
      }

      phone.frames(2);
      assertEquals(14, phone.state());
   }

   // With the cheat on, * centres the camera on the hero; a fall into a pit still ends
   // the life.
   @Test
   public void starCentresTheCameraInCheatMode() {
      phone = Phone.atMainMenu();
      phone.press('1', '0', '0', '5');
      phone.newGame();
      phone.press(Phone.STAR);
      assertTrue(phone.flag("Actor", "centerCamera"));
      phone.set(phone.hero(), "x", 300);
      phone.frames(2);
      assertEquals(236, phone.integer("GameState", "scrollX"));
      phone.set(phone.hero(), "y", 100);
      phone.set(phone.hero(), "x", 240);
      phone.waitFor("the death prompt", () -> phone.state() == 13);
   }

   // After the last level the closing text, then the shop page; difficulty rises.
   @Test
   public void theLastLevelEndsTheGameAndRaisesTheDifficulty() {
      phone = Phone.atMainMenu();
      phone.press('1', '0', '0', '5');
      phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
      phone.waitForLevel();
      assertEquals(6, phone.integer("GameState", "level"));
      reachTheEnd();
      phone.waitFor("every row", () -> phone.integer("GameState", "frameCount") > 30);
      phone.press(Phone.FIRE);
      assertEquals(24, phone.state());
      byte[] save = (byte[]) phone.get("GameState", "saveData");
      assertEquals(0x16, save[14]);
      assertEquals(1, save[8]);
      phone.press(Phone.SOFT_LEFT);
      assertEquals(27, phone.state());
      phone.press(Phone.FIRE);
      assertEquals(7, phone.state());
   }
}
