/*
 * Drives the game on levels 2 to 4 and checks its scripted moments by reading and setting
 * GameState and actor fields by name. These cover hints and dialogs in state 21, a scene and its
 * skip key, the emote prompt in state 28, a timed section that opens state 12 when time runs out,
 * and an arena zone that walls itself in. Each test puts the hero at a spot by setting x or y,
 * then waits for the state or field the game changes in response. The positions used therefore
 * depend on the level data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Hints, dialogs, scenes, the emote prompt, the timed section and camera zones. */
public class ScenesTest extends PhoneTest {
   /**
    * Unboxes the result of isCutscenePlaying, so it can serve as the condition of a waitFor.
    */
   private boolean playing() {
      return (Boolean) phone.call("GameState", "isCutscenePlaying");
   }

   // On level 2, a level hint, a dialog in three speaker styles, then the scene with its
   // camera, script and level actors, letterbox, dialog lines, moveTo and shake.
   @Test
   public void level2ShowsAHintADialogAndAScene() {
      phone = Phone.atMainMenu();
      phone.playLevel(2);
      Object hero = phone.hero();
      // x 185 and a short walk right bring the hero onto the hint's trigger.
      phone.set(hero, "x", 185);
      phone.hold(Phone.RIGHT, 3);
      phone.waitFor("the hint", () -> phone.state() == 21);
      // dialogType tells the kinds apart: 0 for this hint, 1 for the conversation and 2 for the
      // scene's dialog, as the waits below show.
      assertEquals(0, phone.integer("GameState", "dialogType"));
      // The hint counts as seen as soon as it opens, so it will not show again.
      assertFalse((Boolean) phone.call("GameState", "isLevelHintNew", 1));
      phone.press(Phone.SOFT_RIGHT);
      phone.hold(Phone.RIGHT, 16);
      phone.waitFor("the dialog", () -> phone.state() == 21 && phone.integer("GameState", "dialogType") == 1);
      // Only the first three entries of dialogStyles are compared, one per speaker, since the
      // array may be longer.
      assertArrayEquals(new int[]{1, 2, 3}, java.util.Arrays.copyOf((int[]) phone.get("GameState", "dialogStyles"), 3));
      // One fire press per line; after the third, play resumes in state 8.
      phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
      assertEquals(8, phone.state());
      phone.hold(Phone.RIGHT, 14);
      phone.waitFor("the scene", this::playing);
      // The letterbox target is 17 while the scene plays and is back to 0 once it ends.
      assertEquals(17, phone.integer("GameState", "targetLetterbox"));
      // cutsceneActorCount counts the actors the script spawned and drops to 0 at the scene's end.
      phone.waitFor("the spawned soldier", () -> phone.integer("GameState", "cutsceneActorCount") == 1);
      phone.waitFor("the shake of code 104", () -> phone.integer("GameState", "shakeTimer") > 0);
      phone.waitFor("the scene's dialog", () -> phone.state() == 21);
      assertEquals(2, phone.integer("GameState", "dialogType"));
      // findActor(50) returns the spawned soldier whose keyframes and flags are checked next.
      Object soldier = phone.call("GameState", "findActor", 50);
      // By the time the scene's dialog opens, the soldier has reached x 360, bit 0 of its flags is
      // set, and that bit has turned it to face left.
      assertEquals("walked to its key", 360, phone.integer(soldier, "x"));
      assertEquals("flag set by its key", 1, phone.integer(soldier, "flags") & 1);
      assertTrue("turned by its flag", (Boolean) phone.get(soldier, "facingLeft"));
      phone.press(Phone.FIRE, Phone.FIRE);
      phone.waitFor("the end of the scene", () -> !playing());
      // After the dialog, code 100 moves the soldier 15 to the left, from 360 to 345.
      assertEquals("moved by code 100", 345, phone.integer(soldier, "x"));
      assertEquals(0, phone.integer("GameState", "cutsceneActorCount"));
      assertEquals(0, phone.integer("GameState", "targetLetterbox"));
      phone.waitFor("the hero running on", () -> phone.integer(hero, "x") > 295);
   }

   // The skip key runs the scene to its end at once, without its dialog.
   @Test
   public void theSkipKeyEndsTheScene() {
      phone = Phone.atMainMenu();
      phone.playLevel(2);
      // x 275 puts the hero straight onto the scene's trigger.
      phone.set(phone.hero(), "x", 275);
      phone.waitFor("the scene", this::playing);
      // While a scene plays, the soft right key is the skip key. The scene ends within that press,
      // so the checks run at once without waiting.
      phone.press(Phone.SOFT_RIGHT);
      assertFalse(playing());
      assertEquals("no dialog", 8, phone.state());
      // After the skip, the first entry of cutsceneFrames holds -2.
      assertEquals(-2, ((short[]) phone.get("GameState", "cutsceneFrames"))[0]);
      assertEquals(0, phone.integer("GameState", "cutsceneActorCount"));
   }

   // The emote prompt: holding up confirms the climb, and the hero stands on the platform.
   @Test
   public void theEmotePromptConfirmsAClimb() {
      phone = Phone.atMainMenu();
      phone.playLevel(3);
      phone.hold(Phone.RIGHT, 20);
      // State 28 is the emote prompt.
      phone.waitFor("the prompt", () -> phone.state() == 28);
      phone.hold(Phone.UP, 4);
      phone.waitFor("play", () -> phone.state() == 8);
      phone.waitFor("the climb", () -> phone.integer(phone.hero(), "y") == 90);
      assertEquals(85, phone.integer(phone.hero(), "x"));
   }

   // The timed section counts down, opens state 12 at 0, retries from the checkpoint, and
   // stops when its end is reached in time.
   @Test
   public void theTimedSectionExpiresRetriesAndStops() throws Exception {
      phone = Phone.atMainMenu();
      phone.playLevel(3);
      // timerDuration is a long, so the expected value must be 30000L: a boxed Integer would never
      // equal the Long.
      assertEquals(30000L, phone.get("GameState", "timerDuration"));
      Object hero = phone.hero();
      // x 330 is the checkpoint, which a time-up retry later returns to.
      phone.set(hero, "x", 330);
      phone.waitFor("the checkpoint's hint", () -> phone.state() == 21);
      phone.press(Phone.SOFT_RIGHT);
      phone.hold(Phone.RIGHT, 8);
      phone.waitFor("the timer", () -> phone.flag("GameState", "timerActive"));
      // Hidden and shown again during the first item's hint, the countdown goes on where it was.
      phone.set(hero, "y", 90);
      phone.set(hero, "x", 405);
      phone.waitFor("the first item's hint", () -> phone.state() == 21);
      // The MIDlet is paused and resumed while the hint is open, and the countdown must not run
      // out. startApp can throw a checked exception, hence the throws clause.
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      phone.press(Phone.SOFT_RIGHT);
      phone.frames(2);
      assertEquals("no time up", 8, phone.state());
      // Moving timerEnd to 1.5 s from now makes the countdown reach 0 soon.
      phone.set("GameState", "timerEnd", System.currentTimeMillis() + 1500);
      phone.waitFor("time up", () -> phone.state() == 12);
      // State 12's menu may open on its second row; the retry is on the first, so up is pressed
      // only when needed.
      if (phone.integer("GameState", "menuIndex") != 0) {
         phone.press(Phone.UP);
      }

      phone.press(Phone.FIRE);
      assertEquals(8, phone.state());
      assertEquals("back at the checkpoint", 330, phone.integer(phone.hero(), "x"));
      // The retry clears timerActive, so the timer starts again only at the section's start
      // trigger.
      assertFalse("the section starts again at its start", phone.flag("GameState", "timerActive"));
      phone.hold(Phone.RIGHT, 10);
      phone.waitFor("the timer", () -> phone.flag("GameState", "timerActive"));
      // timerActor is the actor whose trigger started the timer. Its action changes from 6 to 7
      // when the section's end is reached in time.
      Object start = phone.get("GameState", "timerActor");
      assertEquals(6, phone.integer(start, "action"));
      // The view is moved along with the hero, so both are near the section's end.
      phone.set(phone.hero(), "x", 570);
      phone.set("GameState", "scrollX", 480);
      phone.hold(Phone.RIGHT, 4);
      phone.waitFor("the section's end", () -> !phone.flag("GameState", "timerActive"));
      assertEquals(7, phone.integer(start, "action"));
   }

   // The arena zone walls its borders and confines the view until its soldier falls.
   @Test
   public void theArenaZoneWallsItselfUntilCleared() {
      phone = Phone.atMainMenu();
      phone.playLevel(4);
      Object hero = phone.hero();
      phone.set(hero, "x", 450);
      phone.set("GameState", "scrollX", 400);
      // focusActor becomes the zone's actor once the hero is inside the arena, and is null again
      // once the arena is cleared.
      phone.waitFor("the arena", () -> phone.get("GameState", "focusActor") != null);
      Object zone = phone.get("GameState", "focusActor");
      assertEquals(1, phone.integer(zone, "zoneMode"));
      // While the zone holds, the tiles at column 42 and column 52 of row 10 are 20. They go back
      // to 0 when the arena is cleared.
      assertEquals("walled", 20, phone.call("GameState", "getTile", 42, 10));
      assertEquals(20, phone.call("GameState", "getTile", 52, 10));
      // The view target can settle at either 420 or 392 inside the arena, so both are accepted.
      phone.waitFor("the view inside", () -> phone.integer("GameState", "targetScrollX") == 420 || phone.integer("GameState", "targetScrollX") == 392);
      // The opponent must be non-null before its x is read.
      phone.waitFor("the soldier in reach", () -> phone.get("Actor", "opponent") != null
            && Math.abs(phone.integer(phone.get("Actor", "opponent"), "x") - phone.integer(hero, "x")) < 22);
      // Three blows in a row are enough to defeat the arena's soldier.
      phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
      phone.waitFor("cleared", () -> phone.get("GameState", "focusActor") == null);
      assertEquals("walls down", 0, phone.call("GameState", "getTile", 42, 10));
      assertEquals("left for good", 1, phone.integer(zone, "mode"));
   }
}
