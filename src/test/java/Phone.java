import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game's jar running in MicroEmulator without a window, with the file record store, driven
 * by the phone's keys. The game's classes live in the emulator's MIDlet class loader, so their
 * state is read there by name.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;
   static final File HOME = new File("target/phone-home");

   final List<String> platformRequests = new ArrayList<>();
   // Shared: an emulator started again in this JVM paints into the first one's screen.
   private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
   private ClassLoader game;

   static {
      // The emulator keeps its settings and file record store under user.home.
      HOME.mkdirs();
      System.setProperty("user.home", HOME.getAbsolutePath());
   }

   /** Starts the jar as the emulator's launcher would, on a phone with nothing saved yet. */
   static Phone start(String jar) {
      deleteTree(new File(HOME, ".microemulator"));
      return restart(jar);
   }

   static Phone start() {
      return start(System.getProperty("game.jar"));
   }

   /** Starts the jar again in a new emulator that keeps what the last one saved. */
   static Phone restart(String jar) {
      Phone phone = new Phone();
      phone.boot(jar);
      return phone;
   }

   /** A copy of the game's jar whose manifest sets the given attributes, name then value. */
   static String jarWith(String... attributes) throws Exception {
      File copy = new File(HOME, "game" + System.nanoTime() + ".jar");
      try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
         Manifest manifest = new Manifest(jar.getManifest());
         for (int i = 0; i < attributes.length; i += 2) {
            manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
         }

         try (JarOutputStream out = new JarOutputStream(new FileOutputStream(copy), manifest)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
               if (!entry.getName().equals(JarFile.MANIFEST_NAME)) {
                  out.putNextEntry(new JarEntry(entry.getName()));
                  try (InputStream in = jar.getInputStream(entry)) {
                     byte[] buffer = new byte[4096];
                     for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                     }
                  }
               }
            }
         }
      }

      return copy.getAbsolutePath();
   }

   private void boot(String jar) {
      final InputMethod input = new J2SEInputMethod();
      final FontManager fonts = new J2SEFontManager();
      EmulatorContext context = new EmulatorContext() {
         private final DeviceDisplay display = new J2SEDeviceDisplay(this);

         public DisplayComponent getDisplayComponent() {
            return screen;
         }

         public InputMethod getDeviceInputMethod() {
            return input;
         }

         public DeviceDisplay getDeviceDisplay() {
            return display;
         }

         public FontManager getDeviceFontManager() {
            return fonts;
         }

         public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            platformRequests.add(url);
            return false;
         }
      };
      Common emulator = new Common(context);
      DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
      final Object before = MIDletBridge.getCurrentMIDlet();
      emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "file", jar)), device, J2SEDevice.class);
      emulator.initMIDlet(true);
      waitFor("the game's MIDlet", () -> running() && MIDletBridge.getCurrentMIDlet() != before);
      game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      waitFor("the first frame", () -> frames() != 0);
   }

   boolean running() {
      Object midlet = MIDletBridge.getCurrentMIDlet();
      return midlet != null && midlet.getClass().getName().equals("GloftASC2");
   }

   /** Holds the key for two painted frames, so that the game latches it, then lets it go. */
   void press(int key) {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      display.keyPressed(key);
      frames(2);
      display.keyReleased(key);
      frames(2);
   }

   void press(int... keys) {
      for (int key : keys) {
         press(key);
      }
   }

   /** Keeps the key down for the given number of frames. */
   void hold(int key, int count) {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      display.keyPressed(key);
      frames(count);
      display.keyReleased(key);
      frames(2);
   }

   /** From the start through the splashes, the sound prompt (sound on) and the title. */
   static Phone atMainMenu() {
      Phone phone = start();
      phone.toMainMenu();
      return phone;
   }

   void toMainMenu() {
      waitFor("the sound prompt", () -> state() == 23);
      press(UP, FIRE);
      waitFor("the title", () -> state() == 18);
      press(FIRE);
      waitFor("the main menu", () -> state() == 2);
   }

   /** From the main menu: a new game on the easiest difficulty, through the intro and loading. */
   void newGame() {
      press(FIRE, FIRE);
      waitFor("the intro", () -> state() == 20);
      press(SOFT_LEFT);
      waitForLevel();
   }

   /** Waits for the level loading to finish, then starts play with fire. */
   void waitForLevel() {
      waitFor("the loading", () -> state() == 9 && integer("GameState", "frameCount") > 66);
      press(FIRE);
      waitFor("play", () -> state() == 8);
   }

   /** From the main menu, with all levels open: level number (1 to 7) through the level list. */
   void playLevel(int number) {
      ((byte[]) get("GameState", "saveData"))[14] = 6;
      press(DOWN, FIRE);
      for (int i = 1; i < number; i++) {
         press(DOWN);
      }

      press(FIRE);
      waitForLevel();
   }

   Object hero() {
      return get("GameState", "hero");
   }

   /** The first of the level's actors of the type, or null. */
   Object actorOfType(int type) {
      return firstActor(actor -> integer(actor, "type") == type);
   }

   /** The first of the level's actors that passes the test, or null. */
   Object firstActor(Predicate<Object> test) {
      Object[] actors = (Object[]) get("GameState", "actors");
      for (int i = 0; i < integer("GameState", "actorCount"); i++) {
         if (actors[i] != null && test.test(actors[i])) {
            return actors[i];
         }
      }

      return null;
   }

   int state() {
      return integer("GameState", "screenState");
   }

   /** Waits until the game has painted count more frames, or has ended its loop. */
   void frames(int count) {
      for (int i = 0; i < count && state() != 11; i++) {
         final long last = frames();
         waitFor("a painted frame", () -> frames() != last || state() == 11);
      }
   }

   private long frames() {
      return ((Long) get("GameState", "lastPaintTime")).longValue();
   }

   void waitFor(String what, Check check) {
      long end = System.currentTimeMillis() + 60000;
      while (!check.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (screen state " + (game == null ? "none" : String.valueOf(state())) + ")");
         }

         try {
            Thread.sleep(5);
         } catch (InterruptedException ex) {
            throw new AssertionError(ex);
         }
      }
   }

   interface Check {
      boolean holds();
   }

   int integer(String type, String name) {
      return ((Number) get(type, name)).intValue();
   }

   boolean flag(String type, String name) {
      return ((Boolean) get(type, name)).booleanValue();
   }

   Object get(String type, String name) {
      try {
         return field(type, name).get(null);
      } catch (Exception ex) {
         throw new AssertionError(ex);
      }
   }

   /** A field of one of the game's objects. */
   Object get(Object target, String name) {
      try {
         Field f = target.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(target);
      } catch (Exception ex) {
         throw new AssertionError(ex);
      }
   }

   int integer(Object target, String name) {
      return ((Number) get(target, name)).intValue();
   }

   void set(Object target, String name, Object value) {
      try {
         Field f = target.getClass().getDeclaredField(name);
         f.setAccessible(true);
         f.set(target, value);
      } catch (Exception ex) {
         throw new AssertionError(ex);
      }
   }

   void set(String type, String name, Object value) {
      try {
         field(type, name).set(null, value);
      } catch (Exception ex) {
         throw new AssertionError(ex);
      }
   }

   /** Calls a static method of the game's by name, with the given arguments. */
   Object call(String type, String name, Object... args) {
      return invoke(load(type), null, name, args);
   }

   /** Calls a method of one of the game's objects by name. */
   Object call(Object target, String name, Object... args) {
      return invoke(target.getClass(), target, name, args);
   }

   private Object invoke(Class<?> type, Object target, String name, Object... args) {
      try {
         for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               return m.invoke(target, args);
            }
         }
      } catch (Exception ex) {
         throw new AssertionError(ex);
      }

      throw new AssertionError("no method " + type.getName() + "." + name);
   }

   Class<?> load(String type) {
      try {
         return game.loadClass(type);
      } catch (ClassNotFoundException ex) {
         throw new AssertionError(ex);
      }
   }

   private Field field(String type, String name) throws Exception {
      Field f = load(type).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** The emulator's screen as painted last. */
   BufferedImage screen() {
      J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
      return (BufferedImage) image.getImage();
   }

   int pixel(int x, int y) {
      return screen().getRGB(x, y) & 0xffffff;
   }

   /** Ends the MIDlet's loop the way the exit prompt does, and waits for the launcher. */
   void stop() {
      if (running()) {
         set("GameState", "screenState", 11);
         waitFor("the MIDlet to end", () -> !running());
      }
   }

   static void deleteTree(File file) {
      File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            deleteTree(child);
         }
      }

      file.delete();
   }
}
