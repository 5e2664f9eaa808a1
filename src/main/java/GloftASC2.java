import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp creates the one GameState, makes it current and runs its frame
 * loop on a thread of its own; a later startApp, after pauseApp, resumes it.
 */
public final class GloftASC2 extends MIDlet {
   static GloftASC2 instance;
   static Display display;
   private static GameState game;

   public GloftASC2() {
      instance = this;
   }

   protected final void startApp() {
      if (game != null) {
         game.resume();
         return;
      }

      display = Display.getDisplay(this);
      game = new GameState();
      display.setCurrent(game);
      new Thread(game).start();
   }

   protected final void pauseApp() {
      GameState.stopSound();
   }

   // Called by GameState.run() once state 11 ends the loop.
   protected final void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
