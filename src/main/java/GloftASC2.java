import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp creates the one GameState, makes it current and runs its frame
 * loop on a thread of its own; a later startApp, after pauseApp, resumes it and shows it again.
 */
public final class GloftASC2 extends MIDlet {
   static GloftASC2 instance;
   static Display display;
   private static GameState game;
   private static boolean hiddenByPause;

   public GloftASC2() {
      instance = this;
   }

   protected final void startApp() {
      if (game != null) {
         game.resume();
         if (hiddenByPause) {
            hiddenByPause = false;
            game.showNotify();
         }
         return;
      }

      display = Display.getDisplay(this);
      game = new GameState();
      display.setCurrent(game);
      new Thread(game).start();
   }

   // A host that pauses the MIDlet with its canvas still shown, as the emulator does, has the
   // canvas told here that it is hidden, and shown again by the next startApp.
   protected final void pauseApp() {
      GameState.stopSound();
      if (game.isShown()) {
         hiddenByPause = true;
         game.hideNotify();
      }
   }

   // Called by GameState.run() once state 11 ends the loop.
   protected final void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
