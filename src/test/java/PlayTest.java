import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play on level 1: walking, jumping, items, the fight, death and retry, checkpoints. */
public class PlayTest extends PhoneTest {
   // The first soldier of level 1.
   private Object soldier() {
      return phone.actorOfType(9);
   }

   private boolean present(Object actor) {
      return java.util.Arrays.asList((Object[]) phone.get("GameState", "actors")).contains(actor);
   }

   // A new game loads level 1; the hero walks with the camera, jumps and lands, and
   // the first item counts on the HUD with hint 58.
   @Test
   public void newGameLoadsTheLevelWhereTheHeroWalksJumpsAndCollects() {
      phone = Phone.atMainMenu();
      phone.newGame();
      Object hero = phone.hero();
      assertEquals(25, phone.integer(hero, "x"));
      assertEquals(120, phone.integer(hero, "y"));
      phone.hold(Phone.RIGHT, 10);
      assertTrue("walked", phone.integer(hero, "x") > 45);
      assertTrue("camera follows", phone.integer("GameState", "scrollX") > 0);
      phone.press(Phone.UP);
      phone.frames(3);
      assertTrue("in the air", phone.integer(hero, "y") < 110);
      phone.waitFor("landing", () -> phone.integer(hero, "y") == 120);
      phone.hold(Phone.RIGHT, 25);
      phone.waitFor("the first item's hint", () -> phone.state() == 21);
      assertEquals(1, phone.integer("GameState", "levelCollected"));
      assertEquals(phone.call("GameState", "getText", 0, 58), ((String[]) phone.get("GameState", "dialogLines"))[0]);
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(8, phone.state());
   }

   // The soldier engages with its bar, takes two blows on easy, the first with a spark
   // that has its sheet, and is counted and removed.
   @Test
   public void aSoldierEngagesAndIsDefeatedByBlows() {
      phone = Phone.atMainMenu();
      phone.newGame();
      Object hero = phone.hero();
      Object soldier = soldier();
      phone.set(hero, "x", 262);
      phone.waitFor("the soldier engaging", () -> phone.integer(soldier, "mode") == 1);
      assertEquals(soldier, phone.get("Actor", "opponent"));
      phone.waitFor("the soldier in reach", () -> Math.abs(phone.integer(soldier, "x") - phone.integer(hero, "x")) < 22);
      phone.press(Phone.FIRE);
      Object spark = phone.firstActor(actor -> phone.integer(actor, "type") == 12 && phone.integer(actor, "saveIndex") == -98);
      assertNotNull("a spark on the blow", spark);
      assertNotNull("drawn", phone.get(spark, "sheet"));
      phone.press(Phone.FIRE);
      phone.waitFor("the defeat", () -> phone.integer(soldier, "mode") == 2);
      assertEquals(1, ((int[]) phone.get("GameState", "stats"))[0]);
      assertNull(phone.get("Actor", "opponent"));
      phone.waitFor("the soldier removed", () -> !present(soldier));
      assertEquals(-99, ((byte[]) phone.get("GameState", "actorStates"))[phone.integer(soldier, "saveIndex")]);
   }

   // The checkpoint saves; falling into the pit after it opens state 13, and retry resumes
   // there with the items and the defeated soldier as they were, one retry counted.
   @Test
   public void deathRetriesFromTheCheckpointWithTheActorsAsSaved() {
      phone = Phone.atMainMenu();
      phone.newGame();
      Object hero = phone.hero();
      phone.set("GameState", "levelCollected", 3);
      Object soldier = soldier();
      phone.call("GameState", "removeActor", soldier);
      int defeated = phone.integer(soldier, "saveIndex");
      phone.set(hero, "x", 372);
      phone.waitFor("the checkpoint's first-time hint", () -> phone.state() == 21);
      assertTrue(((byte[]) phone.get("GameState", "saveData"))[15] != 0);
      assertEquals(3, phone.integer("GameState", "checkpointCollected"));
      phone.press(Phone.SOFT_RIGHT);
      phone.set("GameState", "levelCollected", 5);
      phone.hold(Phone.RIGHT, 45);
      phone.waitFor("death", () -> phone.state() == 13);
      assertEquals("fell into the pit", 1, phone.integer("GameState", "menuIndex"));
      phone.press(Phone.SOFT_LEFT);
      assertEquals(8, phone.state());
      Object again = phone.hero();
      assertEquals(372, phone.integer(again, "x"));
      assertEquals(3, phone.integer("GameState", "levelCollected"));
      assertEquals("the soldier stays defeated", -99, ((byte[]) phone.get("GameState", "actorStates"))[defeated]);
      assertTrue("only the next soldier stands", phone.integer(soldier(), "x") > 400);
      assertEquals(1, ((int[]) phone.get("GameState", "stats"))[1]);
      assertEquals(60, ((int[]) phone.get("Actor", "lifeValues"))[1]);
   }

   // Landing rules: a platform holds the hero from above, and a fall without a checkpoint retries
   // from the start; quitting from state 13 unloads the level.
   @Test
   public void platformsHoldTheHeroAndQuitAfterDeathUnloads() {
      phone = Phone.atMainMenu();
      phone.newGame();
      Object hero = phone.hero();
      phone.set(hero, "x", 205);
      phone.set(hero, "y", 40);
      phone.waitFor("landing on the platform", () -> phone.integer(hero, "y") == 70);
      phone.frames(3);
      assertEquals("stays on it", 70, phone.integer(hero, "y"));
      phone.set(hero, "y", 100);
      phone.set(hero, "x", 240);
      phone.waitFor("the fall to the pit", () -> phone.state() == 13);
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(2, phone.state());
      assertNull(phone.hero());
   }

   // The tenth item shows hint 59 and grows the life bar by one segment.
   @Test
   public void theTenthItemGrowsTheLifeBar() {
      phone = Phone.atMainMenu();
      phone.newGame();
      phone.set("GameState", "collected", 9);
      phone.hold(Phone.RIGHT, 25);
      phone.waitFor("hint 59", () -> phone.state() == 21);
      assertEquals(phone.call("GameState", "getText", 0, 59), ((String[]) phone.get("GameState", "dialogLines"))[0]);
      phone.waitFor("the longer bar", () -> ((Number) phone.get("GameState", "maxHealth")).intValue() == 80);
      assertEquals(56, ((Number) phone.get("GameState", "healthBarLength")).intValue());
      assertEquals(80, ((int[]) phone.get("Actor", "lifeValues"))[1]);
   }
}
