import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bosses and struggles, and actors carried, held, ridden and alerted. */
public class BossTest extends PhoneTest {
   private Object actor(int id) {
      return phone.call("GameState", "findActor", id);
   }

   // Strikes towards the foe, or fights its struggles, until the foe is in the given action.
   private void fightUntil(Object hero, Object foe, int action) {
      phone.waitFor("the foe in action " + action, () -> {
         if (phone.flag("Actor", "inputBlocked")) {
            phone.press(Phone.FIRE);
         } else if (phone.integer(hero, "action") != 8 && Math.abs(phone.integer(foe, "x") - phone.integer(hero, "x")) < 30) {
            phone.set(hero, "facingLeft", phone.integer(foe, "x") < phone.integer(hero, "x"));
            phone.press(Phone.FIRE);
         }
         return phone.integer(foe, "action") == action;
      });
   }

   private void mash(int times) {
      for (int i = 0; i < times && phone.flag("Actor", "inputBlocked"); i++) {
         phone.press(Phone.FIRE);
      }
   }

   // Level 5: the hero carries a crate with the camera on it, rides the platform, and pushes a
   // heavy crate over, whose noise wakes the guard in range only; the reeling guard is held.
   @Test
   public void cratesPlatformAndGuardsOnLevel5() {
      phone = Phone.atMainMenu();
      phone.playLevel(5);
      Object hero = phone.hero();
      phone.set(hero, "x", 52);
      phone.press(Phone.DOWN);
      assertTrue(phone.flag("Actor", "heroCarrying"));
      Object crate = phone.get("GameState", "cameraActor");
      assertEquals(6, phone.integer(crate, "action"));
      phone.press(Phone.DOWN);
      assertFalse(phone.flag("Actor", "heroCarrying"));
      assertSame(hero, phone.get("GameState", "cameraActor"));
      Object near = actor(82);
      Object far = actor(86);
      Object heavy = actor(81);
      assertEquals("no push bar before the blow", 39, phone.integer(heavy, "action"));
      phone.set(hero, "x", 84);
      phone.set(hero, "facingLeft", false);
      phone.press(Phone.FIRE);
      assertTrue("pushing: input blocked", phone.flag("Actor", "inputBlocked"));
      assertEquals(38, phone.integer(hero, "action"));
      assertEquals("the push bar", 40, phone.integer(heavy, "action"));
      mash(30);
      assertNull("the crate broke", actor(81));
      assertEquals(0, phone.integer(near, "flags") & 0x20);
      assertEquals("out of range, still asleep", 0x20, phone.integer(far, "flags") & 0x20);
      phone.waitFor("the guard near", () -> Math.abs(phone.integer(near, "x") - phone.integer(hero, "x")) < 24);
      phone.waitFor("the guard reeling", () -> {
         if (phone.integer(hero, "action") != 8) {
            phone.set(hero, "facingLeft", phone.integer(near, "x") < phone.integer(hero, "x"));
            phone.press(Phone.FIRE);
         }
         return phone.integer(near, "action") == 8;
      });
      phone.press(Phone.DOWN);
      assertTrue(phone.flag("Actor", "heroHolding"));
      assertSame(near, phone.get("Actor", "heldActor"));
      assertEquals(0x100, phone.integer(near, "flags") & 0x100);
      phone.press(Phone.DOWN);
      assertFalse(phone.flag("Actor", "heroHolding"));
      phone.set(hero, "y", 84);
      phone.set(hero, "x", phone.integer(actor(83), "x"));
      phone.waitFor("riding", () -> phone.get("Actor", "platform") != null);
      int at = phone.integer(hero, "x");
      phone.frames(4);
      assertTrue("carried along", phone.integer(hero, "x") != at);
   }

   // Level 5: holding fire works the task and fills its bar to its end; fire presses work the bonus to 60.
   @Test
   public void theTaskAndTheBonusFill() {
      phone = Phone.atMainMenu();
      phone.playLevel(5);
      Object hero = phone.hero();
      phone.set(hero, "x", 258);
      Object task = actor(84);
      assertEquals("no task bar while idle", 23, phone.integer(task, "action"));
      phone.hold(Phone.FIRE, 40);
      phone.waitFor("the finished task", () -> phone.integer(task, "action") == 25);
      assertEquals(1, phone.integer("GameState", "levelCollected"));
      phone.press(Phone.SOFT_RIGHT);
      Object bonus = actor(85);
      phone.set(hero, "x", 300);
      phone.press(Phone.FIRE);
      assertEquals(156, phone.integer(hero, "action"));
      assertSame(bonus, phone.get(hero, "linked"));
      assertEquals(1, phone.integer(bonus, "action"));
      mash(30);
      assertNull("worked out", actor(85));
      assertEquals(1, ((int[]) phone.get("GameState", "stats"))[3]);
   }

   // Level 6: the first boss clinches; a lost struggle hurts the hero, a won one the boss; it
   // falls in action 17. The second charges, widening the active range, and falls in 27. All
   // of it after "Restart level".
   @Test
   public void theLevel6BossesStruggleChargeAndFall() {
      phone = Phone.atMainMenu();
      phone.playLevel(6);
      phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
      assertEquals(8, phone.state());
      Object hero = phone.hero();
      Object boss = phone.call("GameState", "findActor", 60);
      phone.set(hero, "x", 170);
      phone.waitFor("the clinch", () -> phone.integer(boss, "action") == 19);
      assertTrue(phone.flag("Actor", "inputBlocked"));
      int life = ((int[]) phone.get("Actor", "lifeValues"))[1];
      phone.waitFor("the struggle lost", () -> !phone.flag("Actor", "inputBlocked"));
      assertTrue("lost: hurt", ((int[]) phone.get("Actor", "lifeValues"))[1] < life);
      phone.set("Actor", "lifeValues", new int[]{0, 60});
      phone.waitFor("the next clinch", () -> phone.integer(boss, "action") == 19);
      mash(30);
      assertEquals("won: the boss hurt", 600, phone.integer(boss, "health"));
      phone.set(boss, "health", 50);
      fightUntil(hero, boss, 17);
      assertNull(phone.get("Actor", "opponent"));
      Object charger = phone.call("GameState", "findActor", 61);
      phone.set(hero, "x", 410);
      phone.waitFor("the charge", () -> phone.integer(charger, "action") == 20);
      assertSame(charger, phone.get("GameState", "specialActor"));
      assertEquals(350, phone.integer("Actor", "activeRange"));
      phone.set(charger, "health", 10);
      fightUntil(hero, charger, 27);
   }

   // Level 7: the lord waits in action 0 with its mark attached until its lines end, fights with
   // its bar of 900, and falls in action 14.
   @Test
   public void theLordWaitsForItsDialogThenFights() {
      phone = Phone.atMainMenu();
      phone.playLevel(7);
      Object hero = phone.hero();
      Object lord = phone.call("GameState", "findActor", 70);
      assertNotNull(phone.get(lord, "attachment"));
      phone.set(hero, "x", 360);
      phone.set("GameState", "scrollX", 300);
      phone.waitFor("its lines", () -> phone.state() == 21);
      assertEquals(0, phone.integer(lord, "action"));
      phone.press(Phone.FIRE, Phone.FIRE);
      assertEquals(8, phone.state());
      assertEquals(1, phone.integer(lord, "action"));
      assertEquals(900, phone.integer(lord, "health"));
      phone.set(lord, "health", 50);
      fightUntil(hero, lord, 14);
      assertEquals(phone.integer(lord, "x"), phone.integer(phone.get(lord, "attachment"), "x"));
   }
}
