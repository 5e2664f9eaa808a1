/*
 * Runs the whole game on one full-screen MIDP Canvas. run() asks for a repaint about every 66 ms,
 * and paint() dispatches on screenState to the startup loaders, menus, level loading, play,
 * dialogs, cutscenes and results screens. setState() switches screens and sets up music, buffers
 * and menu selection for the new one. Every field is static, so all helpers share the current
 * level, camera scroll, actor arrays, tile maps, key masks and the 512-byte saveData buffer that
 * syncSave mirrors in a record store. Resources come from numbered packs read through openPack,
 * seekEntry and readEntry, one pack open at a time. Key callbacks only fill pending bit masks that
 * paint() latches at the end of each frame, so the isKey* queries always answer for input gathered
 * during the previous frame.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas side receives the paint, key and visibility callbacks, and the Runnable side is the
 * frame loop in run(), which must run on its own thread for the repaint pacing to work.
 */
final class GameState extends Canvas implements ColorTables, Runnable {
   private static SpriteSheet font;
   private static SpriteSheet bottomTileset;
   private static SpriteSheet topTileset;
   /**
    * Indexed by entry number in pack /2 (0 to 50). Slots 14, 15 and 49 are loaded during startup
    * and kept by unloadLevel; the other slots are filled per level by loadLevelStep and cleared
    * again when the level unloads.
    */
   public static SpriteSheet[] sprites;
   private static Image titleBackground;
   private static Image titleImage;
   /**
    * Position of the wide menu label in half pixels: drawMenuItems draws the label shifted left by
    * marqueeOffset >> 1, so the label moves one pixel every two frames.
    */
   private static int marqueeOffset = 0;
   private static Random random;
   private static Graphics graphics;
   private static long lastPaintTime;
   /**
    * Screen selector read by paint(); setState() is the normal way to change it, but exit paths
    * assign 11 directly, and state 11 ends the loop in run().
    */
   public static int screenState;
   private static int previousScreenState;
   /**
    * Frames since the last setState; paint() increments it before dispatch, so a new screen first
    * sees 1. Loading and splash screens use it as their step counter, so resetting it restarts
    * their sequences.
    */
   public static int frameCount;
   private static long frameStartTime;
   private static long frameElapsed;
   private static boolean paused;
   /**
    * World-pixel position of the top-left corner of the 128x143 play view, which is drawn below a
    * 17-pixel HUD strip; updateCamera moves it towards targetScrollX and targetScrollY.
    */
   public static int scrollX;
   public static int scrollY;
   public static int targetScrollX;
   public static int targetScrollY;
   private static int scrollStepX;
   private static int scrollStepY;
   private static int scrollResetX;
   private static int scrollResetY;
   /**
    * Optional scroll limits in world pixels where 0 means no limit on that side; updateCamera
    * applies them only outside cutscenes, and a camera snap resets all four to 0.
    */
   public static int minScrollX;
   public static int maxScrollX;
   public static int minScrollY;
   public static int maxScrollY;
   /**
    * Largest horizontal camera step per frame, passed to clampStep; updateCamera keeps it between
    * 7 and 14.
    */
   private static int scrollSpeedX;
   private static int lastFocusCode;
   /**
    * Set by startCutscene and cleared when a cutscene finishes; while it is set updateCamera skips
    * its target logic so cutscene tracks can move scrollX and scrollY themselves.
    */
   private static boolean cameraLocked;
   /**
    * View rectangle in world pixels as left, top, right, bottom, rebuilt at the end of every
    * updateCamera call.
    */
   public static int[] viewRect = new int[4];
   /**
    * Bit flags for updateCamera's mode argument; they can be combined, and cameraSnap makes the
    * view jump to its target instead of easing.
    */
   private static int cameraFollow = 1;
   public static int cameraSnap = 2;
   public static int cameraForceX = 4;
   private static boolean logoShown = false;
   public static Actor cameraActor;
   public static Actor focusActor;
   /**
    * Pairs of (old collision value, map index) pushed by blockTile and popped by restoreTiles; 500
    * ints hold 250 tiles. tileUndoTop is the index of the last pushed int and -1 when the stack is
    * empty.
    */
   private static int[] tileUndoStack = new int[500];
   private static int tileUndoTop = -1;
   private static int shakeTimer;
   private static boolean shakeUp;
   private static boolean confirmOpen;
   private static Image splashImage;
   private static SpriteSheet titleSheet;
   /**
    * Which difficulty's score table state 4 shows; left and right keys cycle it through 0, 1 and
    * 2.
    */
   private static int scoreDifficulty = 0;
   /**
    * Per-level layout kind read by drawGame, drawTiles, updateGame and loadMaps; kind 5 has no top
    * tile layer and uses trigger zones, kind 3 lets the view show rows above the map.
    */
   static int[] levelTypes = {0, 0, 0, 1, 1, 1, 1, 1, 1};
   public static int level;
   private static int unlockedLevels;
   public static boolean overlayActive;
   /**
    * Each zone array is read by Actor.overlaps as an area and uses index 4 as a flag that is 1
    * while the hero is inside; triggerZoneCount counts the valid entries.
    */
   public static int[][] triggerZones;
   public static int triggerZoneCount;
   /**
    * Per-level counters: updateGame's caller run() adds playing milliseconds to stats[2],
    * startLevel adds one to stats[1] on each resume, and drawLevelResults prints stats[0],
    * stats[1], stats[3] and the time from stats[2].
    */
   public static int[] stats = new int[5];
   /**
    * Score tables indexed by difficulty (0 to 2) and used only by drawLevelResults.
    */
   private static final int[] clearBonus = new int[]{200, 300, 500};
   private static final int[] unitBonus = new int[]{50, 100, 150};
   private static final int[] fastTimeBonus = new int[]{150, 200, 300};
   private static final int[] mediumTimeBonus = new int[]{100, 150, 200};
   private static final int[] slowTimeBonus = new int[]{50, 100, 150};
   public static boolean timerActive;
   public static long timerDuration;
   /**
    * While the level timer runs this is an absolute System.currentTimeMillis deadline. While play
    * is suspended (in-game menu or hidden canvas) it holds the remaining milliseconds instead, and
    * -1 means no timer.
    */
   public static long timerEnd = -1L;
   public static int levelEventCount;
   public static int levelEventTotal;
   /**
    * Upgrade codes handed to Actor.addUpgrade by applyUpgrades; a level index n applies the first
    * n entries.
    */
   private static int[] levelUpgrades = new int[]{0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2};
   private static Actor[] menuIcons = new Actor[4];
   public static int difficulty = 0;
   private static int menuId = 0;
   public static int menuIndex;
   /**
    * Each row is one menu. Each value is both the text index shown through getText(0, value) and
    * the action code that handleMenuInput switches on, so reordering a row changes labels and
    * actions together. Row 5 is the two-choice confirmation list whose index 0 accepts.
    */
   private static int[][] menus = new int[][]{{1, 3, 45, 23, 5, 6, 7, 8}, {11, 12, 23, 6, 0, 8}, {10}, {1, 2, 3, 45, 23, 5, 6, 7, 8}, {47, 48, 49}, {14, 15}, {1, 3, 45, 108, 23, 5, 6, 7, 8}, {1, 2, 3, 45, 108, 23, 5, 6, 7, 8}};
   /**
    * Copied over menus by initMenuIcons when Dialog.isAvailable() is false at startup; its rows
    * lack codes 45 and 108 and it has no rows 6 and 7.
    */
   private static int[][] menusWithoutShop = new int[][]{{1, 3, 23, 5, 6, 7, 8}, {11, 12, 23, 6, 0, 8}, {10}, {1, 2, 3, 23, 5, 6, 7, 8}, {47, 48, 49}, {14, 15}};
   /**
    * Parallel arrays of an 8-deep stack saving screenState, menuId and menuIndex; handleMenuInput
    * pushes for action 3 and popMenu restores them.
    */
   private static int[] menuStackStates = new int[8];
   private static int[] menuStackIds = new int[8];
   private static int[] menuStackIndexes = new int[8];
   private static int menuStackTop = -1;
   /**
    * Which menu code opened the confirmation prompt (0, 8, 11 or 12), read by updateConfirmDialog
    * and showNotify; -1 when none.
    */
   private static int confirmAction = -1;
   public static boolean hasBlood;
   public static int targetLetterbox;
   public static int letterbox;
   private static Actor hudActor;
   /**
    * Current maximum life and health-bar pixel length. They grow together in steps of 20 and 14
    * (60/42, 80/56, 100/70), and the saved pair restores them when a level starts from its
    * beginning.
    */
   public static byte maxHealth = 60;
   public static byte healthBarLength = 42;
   private static byte savedMaxHealth = 60;
   private static byte savedHealthBarLength = 42;
   public static int hudCounter;
   public static String message;
   /**
    * Frames left for message: a positive value counts down and clears the message at 0, while a
    * negative value keeps it on screen because only positive values are decremented.
    */
   public static int messageTimer;
   public static boolean hudDirty;
   public static Actor hudIcon;
   /**
    * Items from finished levels; levelCollected counts the current level and checkpointCollected
    * is the level count that a resume restores.
    */
   public static int collected;
   private static int savedCollected;
   public static int levelCollected;
   public static int checkpointCollected;
   public static Actor specialActor;
   private static int specialRange;
   /**
    * Activity range handed to Actor.activeRange after spawning; startLevel switches it between 280
    * and 350 depending on specialActor.
    */
   static int actorRange = 280;
   /**
    * Two tileset entries of pack /11 per level: index level * 2 for the bottom layer and level * 2
    * + 1 for the top layer.
    */
   private static byte[] tilesetIds = new byte[]{0, 3, 0, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 2, -1, 2, -1};
   private static byte[] tilesetPalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * 140x160 image used as a wrapping cache of 14x16 tiles of 10 pixels; drawTiles writes cell
    * (col % 14, row % 16) and drawGame copies the visible part to the screen.
    */
   private static Image mapBuffer;
   private static Graphics mapGraphics;
   private static boolean mapDirty;
   /**
    * Tile range currently present in mapBuffer, used by drawGame to draw only rows and columns
    * that scrolled into view.
    */
   private static int drawnMinCol;
   private static int drawnMinRow;
   private static int drawnMaxCol;
   private static int drawnMaxRow;
   public static Actor hero;
   public static Actor timerActor;
   public static Actor linkedActor;
   public static Actor extraActor;
   public static int maxActors = 300;
   /**
    * Slots below actorCount can be null after removeActor. Freed slot indexes go to freeSlots for
    * reuse, so actorCount only grows until clearActors resets it; every loop over actors must
    * check for null.
    */
   public static Actor[] actors = new Actor[maxActors];
   public static int actorCount;
   /**
    * Actors sorted by depth for the current frame, rebuilt by drawGame through addToDrawList.
    */
   public static Actor[] drawList = new Actor[maxActors];
   public static int drawCount;
   private static int[] freeSlots = new int[maxActors];
   private static int freeSlotCount = 0;
   private static int maxCutsceneActors = 10;
   /**
    * Temporary actors spawned by type 3 cutscene tracks, at most 10 tracked; cleared when a
    * cutscene finishes.
    */
   private static Actor[] cutsceneActors = new Actor[maxCutsceneActors];
   private static int cutsceneActorCount;
   /**
    * 14 bytes per save index, written by saveActorState and read back by spawnActors when a level
    * resumes.
    */
   public static byte[] actorSaveData = new byte[maxActors * 14];
   public static byte[] actorStates = new byte[maxActors];
   private static byte[] levelData;
   /**
    * Pack names indexed by level; loadMaps and loadLevelStep read map, layout and cutscene entries
    * from them.
    */
   private static String[] levelPacks = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
   /**
    * Usage flags filled by loadLevelStep step 9 so that only sheets needed by the level's actors
    * are loaded.
    */
   private static int[] spriteUsed = new int[51];
   private static int[] enemyUsed = new int[11];
   private static int[] itemUsed = new int[11];
   private static int[] bonusUsed = new int[3];
   /**
    * Size in 10-pixel tiles of the last map read by readMap; after loadMaps it is the bottom
    * layer's size and is the stride used to index collisionMap.
    */
   private static int mapWidth;
   private static int mapHeight;
   private static int mapPixelWidth;
   private static int mapPixelHeight;
   private static byte[] bottomMap;
   private static byte[] bottomFlips;
   /**
    * Per-tile values read by getTile and written by setTile and blockTile; 20 is what getTile
    * returns outside the map and what blockTile writes.
    */
   private static byte[] collisionMap;
   private static byte[] topMap;
   /**
    * Two flip bits per tile, four tiles per byte, decoded in drawTiles.
    */
   private static byte[] topFlips;
   private static int topMapWidth;
   private static int topMapHeight;
   public static int layerWidth;
   private static final String[] topLayerPacks = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
   /**
    * 256 values covering a full turn, read from pack /12 during startup and indexed by sin().
    */
   private static int[] sinTable;
   private static String[][] textCache = new String[9][];
   /**
    * Raw text entries of pack /10 and, per group, the byte offset of each string; entry count + 1
    * offsets let string i span offsets i to i + 1.
    */
   private static byte[][] textData = new byte[9][];
   private static short[][] textOffsets = new short[9][];
   private static String packName;
   private static InputStream packStream;
   /**
    * Bytes consumed since packStream was opened; seekEntry compares it with entry offsets to skip
    * forward or reopen.
    */
   private static int packPosition;
   private static short packEntryCount;
   /**
    * Offset table of the chunk in currentChunk: entry first + i starts at entryOffsets[i].
    */
   private static int[] entryOffsets;
   private static short chunkCount;
   /**
    * First entry number held by each chunk resource (the pack itself, then name.1, name.2 and so
    * on); seekEntry searches it backwards.
    */
   private static short[] chunkFirstEntries;
   private static int currentChunk;
   private static byte[] skipBuffer;
   private static int visibleLevelRows = 3;
   private static int menuScroll = 0;
   private static int visibleMenuRows = 3;
   private static boolean menuScrolling = false;
   /**
    * Cutscene scripts split by loadLevelStep into [scene][track] byte arrays, each ending with two
    * bytes that hold the offset of the track's first key.
    */
   private static byte[][][] cutscenes;
   private static short[] cutsceneIds;
   /**
    * Per scene: -1 not started, 0 or more is the frame being played, -2 finished;
    * isCutscenePlaying treats any value of 0 or more as playing.
    */
   private static short[] cutsceneFrames;
   /**
    * Offset of the next key to process in each track array; advanced by updateCutscenes and
    * rewound by resetCutscenes.
    */
   private static int[][] cutsceneTrackPos;
   /**
    * Set when a cutscene opens a dialog; isCutscenePlaying then reports false and updateCutscenes
    * does nothing until state 21 clears it.
    */
   private static boolean cutsceneInterrupted;
   private static boolean cutsceneSkip;
   /**
    * Argument byte counts for cutscene command codes 100 to 104, indexed by code - 100.
    */
   private static int[] commandSizes = new int[]{6, 2, 2, 0, 2};
   /**
    * Layout used in this class: byte 8 difficulty, 10 shown-hint bits, 14 progress (low nibble the
    * reached level, high nibble set after the last level), 15 to 36 checkpoint fields read by
    * startLevel, 40 to 44 saved max health, bar length and items, and from 46 a short best score
    * per difficulty and level, 14 bytes per difficulty.
    */
   static byte[] saveData = new byte[512];
   /**
    * Bit sets tested by isHintNew and isLevelHintNew: shownHints persists in save byte 10,
    * levelHints is reset for each level start.
    */
   private static int shownHints;
   private static int levelHints;
   /**
    * Bit masks built by mapKey. keyPressed and keyReleased only write the pending fields; paint()
    * copies them into keysPressed, keysHeld and keysReleased at the end of every frame.
    */
   private static int keysPressed;
   private static int pendingPressed;
   private static int pendingHeld;
   private static int keysHeld;
   /**
    * Frames the current key combination has been held; 0 on its first latched frame.
    */
   static int holdFrames;
   private static int keysReleased;
   private static int pendingReleased;
   /**
    * The last non-empty keysPressed mask and the frames since it was latched; isKeyTapped uses
    * them to detect a repeated press.
    */
   private static int lastPressed;
   private static int framesSincePress;
   private static int cheatStep = 0;
   /**
    * Mask sequence checked one key per press on the main menu; the bits 2, 1, 1 and 32 are what
    * mapKey gives KEY_NUM1, KEY_NUM0, KEY_NUM0 and KEY_NUM5.
    */
   private static int[] cheatKeys = new int[]{2, 1, 1, 32};
   /**
    * First level index of each level group; entry groupIndex + 1 is the exclusive end of the
    * group.
    */
   private static int[] levelGroupStarts = new int[]{0, 7, 8, 13};
   private static int levelGroup;
   /**
    * Vertical position of the scrolling text, counted down one pixel per frame from
    * textBufferHeight.
    */
   private static int textScrollY;
   private static String scrollText;
   private static int textAreaHeight;
   private static int textBufferHeight;
   private static Image textBuffer;
   private static Graphics textBufferGraphics;
   private static boolean textLayoutDirty;
   /**
    * Character index where each laid-out line starts, filled by layoutText; entry 0 is -1 and
    * entry lineCount is the text length.
    */
   private static int[] lineStarts = new int[400];
   private static int lineCount;
   private static int textStyle = -1;
   private static Player musicPlayer;
   private static boolean soundEnabled = true;
   private static int currentMusic;
   private static int resumeMusic = -1;
   /**
    * Sound entries kept in memory as ByteArrayInputStreams by loadSounds; the rest are read from
    * pack /13 each time playMusic starts them.
    */
   private static final boolean[] cachedSounds = new boolean[]{false, false, false, false, false, false, false, false, true, false, false, true, true, true, false, false, true, false, false, false, false, false};
   private static InputStream[] soundStreams = new InputStream[22];
   /**
    * Animated portrait drawn beside multi-line dialog text, positioned at x 8 during startup.
    */
   private static Actor speakerIcon;
   public static int dialogType;
   private static int dialogLine;
   private static int dialogLineCount;
   /**
    * Up to 15 lines prepared by showDialog, each with a style that decides where state 21 draws
    * the box.
    */
   private static String[] dialogLines = new String[15];
   private static int[] dialogStyles = new int[15];
   /**
    * Scene index last passed to startCutscene; state 21 starts it when a dialog ends and no
    * cutscene was interrupted.
    */
   public static int pendingCutscene;
   /**
    * Animation shown above the hero by state 28, -1 when none; emoteConfirmed records that the
    * hold key accepted it.
    */
   public static int emoteAnim = -1;
   public static boolean emoteConfirmed;
   private static Actor emoteActor;

   GameState() {
      setFullScreenMode(true);
      paused = false;
      random = new Random(System.currentTimeMillis());
      screenState = 0;
      previousScreenState = -1;
      frameCount = 0;
   }

   protected final void hideNotify() {
      // Turns the running deadline into remaining milliseconds so the countdown does not advance
      // while hidden; state 14 is excluded because updateGame already converted the deadline when
      // that menu opened.
      if (timerActive && screenState != 14 && screenState != 5) {
         timerEnd -= System.currentTimeMillis();
      }

      // Only a track that is actually playing is remembered in resumeMusic so that showNotify can
      // restart it.
      if (currentMusic >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
         resumeMusic = currentMusic;
         stopMusic();
      } else {
         resumeMusic = -1;
      }

      // While paused is set run() stops calling repaint, so no frame logic runs until showNotify.
      paused = true;
   }

   protected final void showNotify() {
      paused = false;
      // States 1, 9, 15 and 26 keep frameCount because it is their step counter; resetting it
      // would repeat loading steps or the results screen's unload on frame 1.
      if (screenState != 1 && screenState != 9 && screenState != 15 && screenState != 26) {
         frameCount = 0;
      }

      // Coming back to play opens the in-game menu (state 14) unless a cutscene is running, so
      // play never resumes on its own after an interruption.
      if (screenState == 8 || screenState == 17) {
         menuIndex = 0;
         if (!isCutscenePlaying()) {
            setState(14);
         }

         hudDirty = true;
      }

      if (screenState == 14 || screenState == 12) {
         menuIndex = 0;
      }

      // Confirmation prompts and state 23 reopen with the second choice selected, the same default
      // they get when first shown.
      if ((confirmAction == 8 || confirmAction == 12 || confirmAction == 0) && confirmOpen || screenState == 23) {
         menuIndex = 1;
      }

      // Restarting the frame clock keeps run()'s pacing and the play-time stat from counting the
      // hidden period.
      frameStartTime = System.currentTimeMillis();
      if (resumeMusic >= 0 && screenState != 14 && screenState != 7) {
         playMusic(resumeMusic);
      }

      // Keys pressed before the canvas was hidden are discarded so they cannot trigger an action
      // on return.
      clearKeys();
      if (timerActive && screenState != 14 && screenState != 5) {
         timerEnd += System.currentTimeMillis();
      }
   }

   public final void paint(Graphics screen) {
      // a long gap between frames means the canvas was hidden without notification
      if (lastPaintTime != 0L && screenState != 1 && System.currentTimeMillis() - lastPaintTime >= 1500L) {
         frameElapsed = 0L;
         hideNotify();
         showNotify();
      }

      lastPaintTime = System.currentTimeMillis();

      try {
         graphics = screen;
         Actor.graphics = screen;
         // Incremented before dispatch so the first paint after setState sees 1, which the loading
         // sequences key on.
         frameCount++;
         switch (screenState) {
         // One-time startup: loads the font from pack /1, the cached sounds and two application
         // properties, then moves to the splash screen.
         case 0: {
            sprites = new SpriteSheet[51];
            openPack("/1");
            if ((font = loadSprite(0)) != null) {
               // Builds images for every palette the font has, so later setPalette calls can
               // switch colours freely, then calls releaseBuffers on it.
               for (int i = 0; i < font.paletteCount; i++) {
                  font.buildImages(i, 0, -1, -1);
               }

               font.releaseBuffers();
            }

            closePack();
            loadSounds();
            hasBlood = GloftASC2.instance.getAppProperty("HAS-BLOOD").equals("1");
            Dialog.init(GloftASC2.instance, GloftASC2.display, 128, 160);
            String censored;
            if ((censored = GloftASC2.instance.getAppProperty("GL-Censored")) != null) {
               // The property counts as set only when it reads "true" after trimming and
               // lower-casing.
               Actor.censored = censored.trim().toLowerCase().compareTo("true") == 0;
            }

            setState(1);
            break;
         }
         // Startup loading spread over 50 frames: frame 1 reads the save and the sine table, frame
         // 16 the first two text groups, frame 31 the sheets kept for the whole session, and from
         // frame 50 on it goes to state 26.
         case 1:
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            menuIndex = 1;

            try {
               if (splashImage == null) {
                  splashImage = Image.createImage("/logo.png");
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
            // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 128x160 screen.
            graphics.drawImage(splashImage, 64, 80, 3);
            drawProgressBar(frameCount, 50);
            if (frameCount == 1) {
               // Reads the stored record into saveData; on a first run nothing is stored and
               // saveData stays zeroed, so difficulty and hints read as 0.
               syncSave(false);
               difficulty = readByte(saveData, 8);
               shownHints = readByte(saveData, 10);
               openPack("/12");
               seekEntry(0);
               sinTable = new int[256];

               for (int i = 0; i < 256; i++) {
                  sinTable[i] = readPackInt();
               }

               closePack();
            } else if (frameCount == 16) {
               loadTexts(1);
               loadTexts(0);
            } else if (frameCount == 31) {
               openPack("/2");
               sprites[15] = loadSprite(15);
               if (sprites[15] != null) {
                  sprites[15].buildImages(0, 0, -1, -1);
                  sprites[15].releaseBuffers();
               }

               sprites[14] = loadSprite(14);
               sprites[49] = loadSprite(49);
               sprites[49].buildImages(0, 0, -1, -1);
               sprites[49].releaseBuffers();
               closePack();
               // Must follow the loading of sprites[49] above, because the menu icons take that
               // sheet.
               initMenuIcons();
               (speakerIcon = new Actor()).sheet = sprites[15];
               speakerIcon.x = 8;
            } else if (frameCount >= 50) {
               splashImage = null;
               setState(26);
            }

            System.gc();
            break;
         case 2: {
            // cheat code entry on the main menu
            boolean cheatEntered;
            if (isKeyPressed(cheatKeys[cheatStep])) {
               if (++cheatStep == cheatKeys.length) {
                  cheatStep = 0;
                  playMusic(6);
                  clearKeys();
                  cheatEntered = true;
               } else {
                  cheatEntered = false;
               }
            } else {
               if (anyKeyPressed()) {
                  cheatStep = 0;
               }

               cheatEntered = false;
            }

            // Completing the key sequence toggles cheat mode; any other key restarts the sequence
            // from its first key.
            if (cheatEntered) {
               Actor.cheatMode = !Actor.cheatMode;
            }

            if (!confirmOpen) {
               drawMenuBackground(0);
               font.setPalette(0);
               int menuY;
               // Vertical position of the first menu row; menus 0, 3 and 4 sit 5 pixels higher
               // than the rest.
               if (menuId != 2) {
                  if (menuId == 4) {
                     menuY = 80;
                  } else if (menuId == 0 || menuId == 3) {
                     menuY = 80;
                  } else {
                     menuY = 85;
                  }
               } else {
                  menuY = 85;
               }

               drawMenu(menuId, 64, menuY);
               font.setPalette(0);
            }

            if (confirmOpen) {
               updateConfirmDialog();
            } else {
               // Caps the level list at the end of the chosen group: with unlockedLevels 4 in
               // group 0 (starting at 0, next group at 7) lastLevel is 4, giving four selectable
               // rows.
               int lastLevel = unlockedLevels - 1 < levelGroupStarts[levelGroup + 1] ? unlockedLevels : levelGroupStarts[levelGroup + 1];
               handleMenuNavigation(menuId == 2 ? lastLevel - levelGroupStarts[levelGroup] : menus[menuId].length);
            }

            handleMenuInput(menuId);
            break;
         }
         // Best-score table: three rows of the seven per-level scores starting at menuIndex, plus
         // the total of all seven for the chosen difficulty.
         case 4: {
            drawMenuBackground(0);
            font.setPalette(1);
            font.drawString(graphics, getText(0, 5), 64, 48, 17);
            font.setPalette(0);
            font.drawString(graphics, getText(0, 47 + scoreDifficulty), 64, 66, 3);
            sprites[15].drawAnimFrame(graphics, 38, frameCount % 2, 24, 68, 0, 0, 0);
            sprites[15].drawAnimFrame(graphics, 38, frameCount % 2, 104, 68, 1, 0, 0);
            int total = 0;

            for (int row = 0; row < 3; row++) {
               // Each score sits at 46 + scoreDifficulty * 14 + level * 2: difficulty 1, level 2
               // reads bytes 64 and 65.
               font.drawString(graphics, new StringBuffer().append(getMenuText(2, 0)).append(" ").append(menuIndex + row + 1).toString(), 13,
                     60 + row * 15 + 20, 20);
               font.drawString(graphics, new StringBuffer().append("").append(readShort(saveData, 46 + scoreDifficulty * 14 + (menuIndex + row << 1)))
                     .toString(), 115, 60 + row * 15 + 20, 24);
            }

            for (int row = 0; row < 7; row++) {
               total += readShort(saveData, 46 + scoreDifficulty * 14 + (row << 1));
            }

            graphics.setColor(11534336);
            if (menuIndex > 0) {
               graphics.fillTriangle(64, 75, 62, 77, 66, 77);
            }

            if (menuIndex < 4) {
               graphics.fillTriangle(64, 125, 62, 123, 66, 123);
            }

            graphics.setColor(16777215);
            font.drawString(graphics, getText(0, 24), 13, 135, 20);
            font.drawString(graphics, new StringBuffer().append("").append(total).toString(), 115, 135, 24);
            drawSoftkeys(getText(0, 17), "");
            // The 16388 mask (code 1 or KEY_NUM2) and the 33024 mask (code 2 or KEY_NUM8) scroll
            // between 0 and 4, so the three rows never pass the seventh level.
            if (isKeyPressed(16388)) {
               if (menuIndex > 0) {
                  menuIndex--;
               }
               break;
            }

            if (isKeyPressed(33024)) {
               if (menuIndex < 4) {
                  menuIndex++;
               }
               break;
            }

            // The 8256 mask (code 4 or KEY_NUM6) and the 4112 mask (code 3 or KEY_NUM4) cycle the
            // difficulty table through 0, 1 and 2 in both directions.
            if (isKeyPressed(8256)) {
               scoreDifficulty = ++scoreDifficulty % 3;
               break;
            }

            if (isKeyPressed(4112)) {
               if (--scoreDifficulty < 0) {
                  scoreDifficulty = 2;
               }
               break;
            }

            if (isKeyPressed(131072)) {
               setState(2);
            }
            break;
         }
         // Seven pages of text 60 to 66 in a framed box; the page number wraps at both ends and
         // the 131072 key returns to the screen that opened it.
         case 5: {
            drawMenuBackground(-1);
            drawMenuFrame(999, 33, 0);
            font.setPalette(1);
            font.drawString(graphics, getText(0, 6), 64, 12, 17);
            font.setPalette(0);
            int style = font.getTextStyle();
            font.setTextStyle(5);
            font.drawText(graphics, getText(0, 60 + menuIndex), 64, 30, 17);
            font.setTextStyle(style);
            font.drawText(graphics, new StringBuffer().append(menuIndex + 1).append(" / ").append(7).toString(), 64, 140, 33);
            graphics.fillTriangle(41, 135, 44, 133, 44, 137);
            graphics.fillTriangle(87, 135, 84, 133, 84, 137);
            drawSoftkeys(getText(0, 17), null);
            if (isKeyPressed(8256)) {
               menuIndex = ++menuIndex % 7;
            } else if (isKeyPressed(4112)) {
               if (menuIndex < 1) {
                  menuIndex = 6;
               } else {
                  menuIndex = menuIndex - 1;
               }
            }

            if (isKeyPressed(131072)) {
               // Goes back to previousScreenState, which setState recorded when this screen
               // opened.
               setState(previousScreenState);
               menuIndex = 0;
               menuScroll = 0;
            }
            break;
         }
         case 6:
         case 20:
            drawScrollingText();
            break;
         // Forwards the latched keys to Dialog as the numbers Dialog.handleKey takes, checked in a
         // fixed priority order so only one is sent per frame.
         case 7: {
            Dialog.paint(graphics);
            int key = 0;
            if (isKeyPressed(16388)) {
               key = 21;
            } else if (isKeyPressed(33024)) {
               key = 32;
            } else if (isKeyPressed(4112)) {
               key = 23;
            } else if (isKeyPressed(8256)) {
               key = 24;
            } else if (isKeyPressed(131072)) {
               key = 26;
            } else if (isKeyPressed(327712)) {
               key = 25;
            }

            // A true result leaves the screen: the track saved in resumeMusic is restarted if
            // there is one, else the menu track 2.
            if (Dialog.handleKey(key)) {
               setState(2);
               if (resumeMusic >= 0) {
                  playMusic(resumeMusic);
                  break;
               }

               playMusic(2);
            }
            break;
         }
         case 8:
            updateGame();
            break;
         // Level loading: loadLevelStep does one step per frame while the bar fills for 66 frames;
         // afterwards a blinking prompt waits for the 65568 mask (code 5 or KEY_NUM5).
         case 9:
            drawMenuBackground(-1);
            graphics.setClip(0, 0, 128, 160);
            if (frameCount <= 66) {
               menuIcons[2].x = 64;
               menuIcons[2].y = 135;
               menuIcons[2].setAction(2);
               menuIcons[2].animate(0, 0);
               menuIcons[2].advance();
               drawProgressBar(frameCount, 66);
            } else {
               if (frameCount % 10 < 5) {
                  font.drawString(graphics, getText(0, 9), 64, 148, 17);
               }

               sprites[49].drawFrame(graphics, 29, 64, 135, 0, 0, 0);
            }

            if (frameCount > 1) {
               graphics.setClip(0, 0, 128, 160);
               font.setTextStyle(4);
               font.drawText(graphics, getText(2 + level, 0), 64, 70, 3);
            }

            // The key is only checked once loadLevelStep reports completion. Clearing the short at
            // save offset 15 drops any checkpoint stored by an earlier attempt, so the level
            // starts from its beginning.
            if (loadLevelStep(frameCount) && isKeyPressed(65568)) {
               writeShort(saveData, 15, (short) 0);
               maxHealth = savedMaxHealth;
               healthBarLength = savedHealthBarLength;
               collected = savedCollected;
               Actor.lifeValues[1] = maxHealth;
               resetCamera();
               initHud();
               letterbox = 80;
               targetLetterbox = 0;
               levelHints = 0;
               setState(8);
               // Applied after setState(8), which from state 9 starts the level music and clears
               // the timer and per-level counters; level 6 uses fixed hit values instead of the
               // difficulty tables.
               applyUpgrades(level);
               if (level == 6) {
                  Actor.hitStrength = 3;
                  Actor.hitTolerance = 3;
               } else {
                  Actor.hitStrength = Actor.hitStrengths[difficulty];
                  Actor.hitTolerance = Actor.hitTolerances[difficulty];
               }
            }

            System.gc();
            break;
         // State 12 is the two-choice prompt that updateGame opens when the level timer runs out;
         // state 13 shows text 71 + menuIndex with two softkeys.
         case 12:
         case 13: {
            if (screenState != 12) {
               font.setTextStyle(4);
            }

            drawMenuBackground(0);
            font.setPalette(1);
            if (screenState == 12) {
               handleMenuNavigation(menus[5].length);
               drawMenuFrame(5, 95, 20);
               drawMenuItems(5, 64, 95);
               font.drawString(graphics, getText(0, 75), 64, 40, 3);
            } else {
               font.drawText(graphics, getText(0, 71 + menuIndex), 64, 80, 3);
            }

            if (screenState == 12) {
               font.setPalette(0);
               font.drawText(graphics, getText(0, 26), 64, 67, 3);
               // Index 0 of menu 5 retries from the last checkpoint through startLevel(true); the
               // other choice unloads the level and returns to the main menu.
               if (isKeyPressed(327712)) {
                  if (menuIndex == 0) {
                     menuIndex = 0;
                     clearKeys();
                     startLevel(true);
                     break;
                  }

                  clearKeys();
                  unloadLevel();
                  menuIndex = 0;
                  setState(2);
                  menuScroll = 0;
               }
               break;
            }

            font.setPalette(0);
            font.drawText(graphics, getText(0, 26), 64, 120, 3);
            drawSoftkeys(getText(0, 15), getText(0, 14));
            if (isKeyPressed(131072)) {
               unloadLevel();
               setState(2);
               break;
            }

            if (isKeyPressed(262144)) {
               startLevel(true);
            }
            break;
         }
         // In-game menu (menu 1) opened from play; its confirmation prompts replace the list while
         // confirmOpen is set.
         case 14:
            if (!confirmOpen) {
               drawMenuBackground(-1);
               if (titleImage != null) {
                  titleImage = null;
               }

               font.setPalette(0);
               drawMenu(1, 64, 39);
            }

            if (confirmOpen) {
               updateConfirmDialog();
            }

            if (anyKeyPressed()) {
               frameCount = 0;
            }

            if (!confirmOpen) {
               handleMenuNavigation(menus[1].length);
            }

            handleMenuInput(1);
            break;
         case 15:
            drawLevelResults();
            break;
         // Draws the play view without updating actors, and calls collectItem once per frame while
         // this screen is shown.
         case 17:
            drawGame();
            collectItem();
            break;
         case 18:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setClip(0, 0, 128, 160);
            if (titleImage == null) {
               loadTitleImage();
            }

            try {
               openPack("/1");
               // The first image of the title sheet is detached into titleBackground, so setting
               // titleBackground to null later lets the image be collected even though titleSheet
               // stays referenced.
               if (titleSheet == null) {
                  (titleSheet = loadSprite(1)).buildImages(0, 0, -1, -1);
                  titleBackground = titleSheet.images[0][0];
                  titleSheet.images[0][0] = null;
               }

               closePack();
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            graphics.drawImage(titleBackground, 0, 0, 0);
            graphics.drawImage(titleImage, 64, 0, 17);
            font.setPalette(3);
            if (frameCount % 10 > 5) {
               font.drawString(graphics, getText(0, 9), 64, 135, 17);
            }

            if (isKeyPressed(65568)) {
               if (titleBackground != null) {
                  titleBackground = null;
               }

               setState(2);
               loadTitleImage();
            }
            break;
         case 19:
            font.setPalette(1);
            font.drawString(graphics, getText(0, 86), 64, 60, 17);
            font.setPalette(0);
            if (frameCount % 10 < 5) {
               font.drawText(graphics, getText(0, 87), 64, 120, 17);
            }

            font.drawString(graphics, getText(0, 67 + menuIndex), 64, 38, 17);
            drawSoftkeys(getText(0, 17), getText(0, 16));
            if (isKeyPressed(327712)) {
               // A group can only be entered when its first level index is below unlockedLevels;
               // the right key likewise stops at the last unlocked group.
               if (levelGroupStarts[menuIndex] < unlockedLevels) {
                  levelGroup = menuIndex;
                  menuIndex = 0;
                  setState(2);
                  menuId = 2;
               }
               break;
            }

            if (isKeyPressed(131072)) {
               setState(2);
               break;
            }

            if (isKeyPressed(4112) && menuIndex > 0) {
               menuIndex--;
               break;
            }

            if (isKeyPressed(8256) && menuIndex < 2 && unlockedLevels > levelGroupStarts[menuIndex + 1]) {
               menuIndex++;
            }
            break;
         case 21:
            graphics.setClip(0, 0, 128, 160);
            drawGame();
            switch (dialogType) {
            case 0:
            case 4:
            case 5: {
               int height = font.getTextHeight(dialogLines[0]);
               // Places the single-line box above the 11-pixel softkey bar with a 2-pixel gap.
               int top = 160 - height - 11 - 2;
               drawDialogBox(0, top, 128, height);
               font.drawText(graphics, dialogLines[0], 64, top + height / 2, 3);
               drawSoftkeys(getText(0, 19), null);
               if (isKeyPressed(131072)) {
                  if (dialogType == 5) {
                     setState(15);
                     break;
                  }

                  setState(8);
               }
               break;
            }
            case 1:
            case 2:
            case 3: {
               font.setTextStyle(3);
               int height = font.getTextHeight(dialogLines[dialogLine]);
               int top;
               // Style 1 puts the box at the bottom with portrait action 34, style 2 at the top
               // with action 32, any other style at the top with action 33.
               if (dialogStyles[dialogLine] == 1) {
                  top = 160 - height - 11 - 2;
                  speakerIcon.setAction(34);
                  speakerIcon.y = top + 8;
               } else if (dialogStyles[dialogLine] == 2) {
                  top = 2;
                  speakerIcon.setAction(32);
                  speakerIcon.y = 10;
               } else {
                  top = 2;
                  speakerIcon.setAction(33);
                  speakerIcon.y = 10;
               }

               drawDialogBox(0, top, 128, height);
               speakerIcon.animate(0, 0);
               font.drawText(graphics, dialogLines[dialogLine], 28, top + 3, 20);
               drawSoftkeys(getText(0, 19), getText(0, 16));
               // The select mask shows the next line; the 131072 key jumps to the end, which runs
               // the completion code below in the same frame.
               if (isKeyPressed(327712)) {
                  if (dialogLine < dialogLineCount) {
                     dialogLine++;
                  }
               } else if (isKeyPressed(131072)) {
                  dialogLine = dialogLineCount;
               }

               if (dialogLine == dialogLineCount) {
                  // Type 1 returns to play, except on level 7 where it ends the run and goes to
                  // the main menu; type 3 opens the results screen.
                  if (dialogType == 1) {
                     if (level == 7) {
                        level = 0;
                        unloadLevel();
                        setState(2);
                     } else {
                        setState(8);
                     }
                  } else if (dialogType == 3) {
                     setState(15);
                  } else {
                     // cutsceneInterrupted, set when a cutscene opened this dialog, is cleared so
                     // the cutscene resumes; a one-line dialog clears it early, which lets the
                     // pendingCutscene branch run as well.
                     if (cutsceneInterrupted && dialogLineCount == 1) {
                        cutsceneInterrupted = false;
                     }

                     if (cutsceneInterrupted) {
                        cutsceneInterrupted = false;
                     } else if (pendingCutscene > -1) {
                        startCutscene(pendingCutscene);
                     } else if (Actor.opponent != null && Actor.opponent.type == 21 && Actor.opponent.action == 0) {
                        Actor.opponent.setAction(1);
                     }

                     setState(8);
                  }
               }

               font.resetTextStyle();
               break;
            }
            default:
               break;
            }

            hudDirty = true;
            break;
         case 23:
            drawMenuBackground(0);
            handleMenuNavigation(menus[5].length);
            drawMenu(5, 64, 100);
            graphics.setClip(0, 0, 128, 160);
            font.setPalette(1);
            font.drawString(graphics, getText(0, 23), 64, 62, 17);
            font.setPalette(0);
            font.drawString(graphics, getText(0, 20), 64, 86, 3);
            // Choosing index 0 enables sound and starts track 2 before the title screen, so the
            // title already plays music.
            if (isKeyPressed(327712)) {
               if (menuIndex == 0) {
                  soundEnabled = true;
                  playMusic(2);
               } else {
                  soundEnabled = false;
               }

               setState(18);
            }
            break;
         case 24:
            drawScrollingText();
            break;
         // Splash sequence: frames 0 to 49 show the image and text 79, frames 50 to 74 and 75 to
         // 99 each show one half of text 81, then state 23 opens.
         case 26:
            graphics.setClip(0, 0, 128, 160);

            try {
               if (splashImage == null) {
                  splashImage = Image.createImage("/u.png");
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            if (frameCount < 50) {
               graphics.setColor(0);
               font.setPalette(3);
            } else {
               graphics.setColor(16777215);
               font.setPalette(0);
            }

            graphics.fillRect(0, 0, 128, 160);
            if (frameCount < 50) {
               graphics.drawImage(splashImage, 64, 40, 3);
               font.drawText(graphics, getText(0, 79), 64, 116, 3);
               break;
            }

            if (frameCount < 50) {
               font.drawText(graphics, getText(0, 79), 64, 80, 3);
               break;
            }

            if (frameCount < 100) {
               String[] parts = SpriteSheet.wrapLines(getText(0, 81), 10);
               if (frameCount < 75) {
                  font.drawText(graphics, parts[0], 64, 80, 3);
                  break;
               }

               if (frameCount < 100) {
                  font.drawText(graphics, parts[1], 64, 80, 3);
               }
               break;
            }

            setState(23);
            splashImage = null;
            break;
         case 27:
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
            font.setTextStyle(4);
            font.drawText(graphics, getText(0, 85), 64, 80, 3);
            drawSoftkeys("", getText(0, 16));
            // Only when Dialog is available does the select key open state 7, marking hint bit 16
            // and saving first; otherwise it returns to the main menu.
            if (isKeyPressed(327712)) {
               if (Dialog.isAvailable()) {
                  markHint(16);
                  writeByte(saveData, 10, (byte) shownHints);
                  syncSave(true);
                  setState(7);
                  Dialog.setStatus(new StringBuffer().append(getText(0, 25)).append("...").toString(), 0);
                  break;
               }

               setState(2);
            }
            break;
         // Lazily creates the type 12 actor used to draw the emote bubble above the hero.
         case 28:
            if (emoteActor == null) {
               (emoteActor = new Actor()).type = 12;
               emoteActor.sheet = sprites[11];
            }

            // Shows the emote 33 pixels above the hero for 30 frames; for animations 1 and 7,
            // holding the 16388 mask confirms it early and returns to play with emoteConfirmed
            // set.
            if (emoteAnim != -1 && sprites[11] != null && frameCount < 30) {
               targetLetterbox = 17;
               drawGame();
               emoteActor.x = hero.x;
               emoteActor.y = hero.y - 33;
               emoteActor.setAction(emoteAnim);
               overlayActive = false;
               emoteActor.draw();
               overlayActive = true;
               if (emoteAnim != 1 && emoteAnim != 7 || !isKeyHeld(16388)) {
                  break;
               }

               emoteConfirmed = true;
               setState(8);
               targetLetterbox = 0;
               break;
            }

            // Timeout or missing sheet: the emote is dropped unconfirmed and play resumes with the
            // letterbox opening.
            targetLetterbox = 0;
            emoteAnim = -1;
            emoteConfirmed = false;
            clearKeys();
            setState(8);
            break;
         // New-game overwrite prompt: the 262144 key (code 6) resets progress byte 14 to 0, saves
         // and opens the difficulty menu; the 131072 key (code 7) only returns.
         case 30:
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
            font.setTextStyle(4);
            font.drawText(graphics, getText(0, 89), 64, 80, 3);
            drawSoftkeys(getText(0, 15), getText(0, 14));
            if (isKeyPressed(131072)) {
               setState(2);
               break;
            }

            if (isKeyPressed(262144)) {
               setState(2);
               level = 0;
               writeByte(saveData, 14, level);
               syncSave(true);
               savedMaxHealth = 60;
               savedHealthBarLength = 42;
               savedCollected = 0;
               // menuId is assigned after setState(2) because setState chooses its own menu for
               // state 2.
               menuId = 4;
               difficulty = readByte(saveData, 8);
            }
            break;
         default:
            break;
         }

         // Drops the Graphics reference after drawing so no helper draws outside paint().
         graphics = null;
         // latch this frame's key state
         if (keysPressed != 0) {
            lastPressed = keysPressed;
            framesSincePress = 0;
         }

         // framesSincePress counts frames since the last frame that had presses; isKeyTapped
         // accepts a repeat within 5.
         framesSincePress++;
         // holdFrames restarts at -1 whenever the held set changes and counts up while keys stay
         // held, so it reads 0 on the first frame of a new combination.
         if (keysHeld != pendingHeld) {
            holdFrames = -1;
         }

         if (keysHeld != 0) {
            holdFrames++;
         }

         // The pending masks become this frame's state for the next paint, and presses and
         // releases are consumed so each is seen for one frame only.
         keysHeld = pendingHeld;
         keysPressed = pendingPressed;
         keysReleased = pendingReleased;
         pendingPressed = 0;
         pendingReleased = 0;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      if (frameCount % 15 == 1) {
         System.gc();
      }
   }

   /**
    * Levels 0 and 1 use track 0, levels 2 to 5 track 1, all later levels track 3.
    */
   private static void playLevelMusic() {
      if (level < 2) {
         playMusic(0);
         return;
      }

      if (level >= 2 && level <= 5) {
         playMusic(1);
         return;
      }

      playMusic(3);
   }

   public static void setState(int newState) {
      // Music per target: state 9 stops it, states 12 and 13 switch to track 5, state 15 to track
      // 4, and entering state 8 or 21 from the loading screen starts the level track and clears
      // the timer and per-level counters.
      if (newState == 9) {
         stopMusic();
      } else if (newState != 12 && newState != 13) {
         if (newState == 15) {
            stopMusic();
            playMusic(4);
         } else if (newState != 8 && newState != 21 || screenState != 9) {
            // Returning to play when the previous screen was 17 resumes state 17 instead.
            if (newState == 8 && previousScreenState == 17) {
               newState = 17;
            }
         } else {
            playLevelMusic();
            timerActive = false;
            timerEnd = -1L;
            levelEventCount = 0;
            levelEventTotal = 0;
            levelCollected = 0;
            checkpointCollected = 0;
         }
      } else {
         stopMusic();
         playMusic(5);
      }

      // Scrolling-text screens get a 128x134 buffer: a 112-pixel text area plus 22 pixels, with
      // scrolling starting at the bottom of the buffer.
      if (newState == 6 || newState == 20 || newState == 24) {
         textAreaHeight = 112;
         textBufferHeight = 22 + textAreaHeight;
         textBufferGraphics = (textBuffer = Image.createImage(128, textBufferHeight)).getGraphics();
         textLayoutDirty = true;
         textScrollY = textBufferHeight;
      }

      if (newState == 6) {
         String credits = getText(0, 27);
         String version = GloftASC2.instance.getAppProperty("MIDlet-Version");
         int pos;
         if ((pos = credits.indexOf("X.X.X")) != -1) {
            textCache[0][27] = new StringBuffer().append(credits.substring(0, pos)).append(" ").append(version)
                  .append(credits.substring(pos + 5)).toString();
         }
      }

      // Progress byte 14: a non-zero level nibble with a clear completion nibble selects menu 3,
      // which holds code 2; otherwise menu 0.
      if (newState == 2) {
         if ((readByte(saveData, 14) & 0xf) != 0) {
            if ((readByte(saveData, 14) & 0xf0) <= 0) {
               menuId = 3;
            } else {
               menuId = 0;
            }
         } else {
            menuId = 0;
         }

         menuIndex = 0;
         menuScroll = 0;
         // Coming from another menu-type screen keeps the current music; from any other screen the
         // menu track 2 is restarted.
         switch (screenState) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 18:
         case 19:
         case 20:
         case 30:
            break;
         default:
            stopMusic();
            playMusic(2);
            break;
         }
      }

      // Remembers the track only for tracks 10, 21, 19, 3 and 2 and only while playing, so
      // entering play or showNotify can restart it; the music stops either way.
      if (newState == 14 || newState == 7) {
         if ((currentMusic == 10 || currentMusic == 21 || currentMusic == 19 || currentMusic == 3 || currentMusic == 2) && musicPlayer != null
               && musicPlayer.getState() == Player.STARTED) {
            resumeMusic = currentMusic;
         }

         stopMusic();
      }

      // Frees the title images before screens that do not draw them, to leave memory for Dialog
      // and level loading.
      if (newState == 7) {
         titleBackground = null;
         titleImage = null;
         System.gc();
      }

      if (newState == 9) {
         resetStats();
         titleImage = null;
         titleBackground = null;
      }

      if (newState == 5) {
         sprites[14].cacheIndex = -1;
      }

      // overlayActive is true only for screens drawn on top of the play view.
      overlayActive = false;
      if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16 || newState == 28) {
         overlayActive = true;
      }

      if (newState == 8 && resumeMusic >= 0 && screenState == 14) {
         playMusic(resumeMusic);
      }

      // frameCount restarts so the next paint sees 1, and clearKeys discards this frame's latched
      // keys so the key that caused the change cannot act again on the new screen.
      frameCount = 0;
      previousScreenState = screenState;
      screenState = newState;
      clearKeys();
   }

   public final void run() {
      setFullScreenMode(true);

      // Runs until screenState becomes 11, then destroys the MIDlet.
      while (screenState != 11) {
         frameStartTime = System.currentTimeMillis();
         if (!paused) {
            repaint();
            serviceRepaints();
         }

         // Yields while the elapsed time is not negative and below 66 ms, capping the loop at
         // roughly 15 frames per second even when a frame took less than a millisecond.
         while ((frameElapsed = System.currentTimeMillis() - frameStartTime) >= 0L && frameElapsed < 66L) {
            Thread.yield();
         }

         // Play time accumulates in stats[2] in milliseconds, only on the play screen and outside
         // cutscenes.
         if (screenState == 8 && !isCutscenePlaying() && System.currentTimeMillis() > frameStartTime) {
            stats[2] = (int) (stats[2] + (System.currentTimeMillis() - frameStartTime));
         }
      }

      GloftASC2.instance.destroyApp(true);
   }

   public final void resume() {
      if (paused) {
         setFullScreenMode(true);
         paused = false;
      }
   }

   public static void stopSound() {
      stopMusic();
   }

   private static void clipTo(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   /**
    * Zeroes all scroll state and snaps onto the hero; hero must already exist, because a snap
    * dereferences it.
    */
   private static void resetCamera() {
      scrollY = 0;
      scrollX = 0;
      targetScrollY = 0;
      targetScrollX = 0;
      scrollStepY = 0;
      scrollStepX = 0;
      cameraLocked = false;
      scrollSpeedX = 0;
      updateCamera(cameraSnap);
   }

   public static void updateCamera(int mode) {
      // A snap makes the hero the camera subject again and forgets the opponent, focus zone and
      // reset offsets.
      if ((mode & cameraSnap) != 0) {
         hero.resetFocus();
         cameraActor = hero;
         Actor.opponent = null;
         focusActor = null;
         scrollResetY = 0;
         scrollResetX = 0;
      }

      // While cameraLocked is set the target logic is skipped, but the map clamps, shake and
      // viewRect update below still apply.
      if (!cameraLocked) {
         boolean fastFollow;
         int action = cameraActor.action;
         // Type 4 in action 6 is centred horizontally, 64 pixels being half the view width.
         if (cameraActor.type == 4 && action == 6) {
            targetScrollX = cameraActor.x - 64;
            fastFollow = true;
         } else {
            boolean fixedX = false;
            boolean fixedY = false;
            // fastFollow lists hero actions that force a horizontal step every frame even when
            // speedX is 0.
            fastFollow = cameraActor == hero && (Actor.heroLocked || action == 97 || action == 94 || action == 96 || action == 50 || action == 51
                  || action == 78 || action == 102 || action == 105 || action == 106 || action == 126 || action == 125
                  || action == 65 || action == 66 || action == 67 || action == 81 || action == 61 || action == 64
                  || (action == 42 || action == 43 || action == 45) && cameraActor.linked != null && cameraActor.linked.type == 17);
            // A focus zone with an anchor fixes the view relative to the subject: the offset is
            // cameraAnchor[2] - focusActor.x and the target is cameraActor.x minus that offset.
            // Mode 0 fixes both axes; mode 2 fixes each axis only for offsets above 1, and an
            // offset of exactly 1 freezes that axis at its current target.
            if (focusActor != null && focusActor.cameraAnchor != null) {
               switch (focusActor.zoneMode) {
               case 0:
                  targetScrollX = cameraActor.x - (focusActor.cameraAnchor[2] - focusActor.x);
                  targetScrollY = cameraActor.y - (focusActor.cameraAnchor[3] - focusActor.y);
                  fastFollow = true;
                  fixedY = true;
                  fixedX = true;
                  break;
               case 2: {
                  int offsetX = focusActor.cameraAnchor[2] - focusActor.x;
                  int offsetY = focusActor.cameraAnchor[3] - focusActor.y;
                  if (offsetX == 1) {
                     fixedX = true;
                  } else if (offsetX > 1) {
                     targetScrollX = cameraActor.x - offsetX;
                     fixedX = true;
                  }

                  if (offsetY == 1) {
                     fixedY = true;
                     break;
                  }

                  if (offsetY > 1) {
                     targetScrollY = cameraActor.y - offsetY;
                     fixedY = true;
                  }
                  break;
               }
               default:
                  break;
               }
            }

            // An opponent within 64 pixels (128 when it is heldActor) centres the view between
            // both: hero at 300 and opponent at 340 gives 640 / 2 - 64 = 256. Listed hero actions
            // centre on the subject; otherwise it sits 96 pixels from the left when facing left
            // and 32 when facing right, leaving room ahead.
            if (!fixedX) {
               targetScrollX = Actor.opponent != null && (Math.abs(Actor.opponent.x - cameraActor.x) < 64 || Actor.opponent == Actor.heldActor && Math.abs(Actor.opponent.x - cameraActor.x) < 128)
                     ? (Actor.opponent.x + cameraActor.x) / 2 - 64
                     : cameraActor == hero && (action == 50 || action == 51 || action == 78 || action == 126 || action == 125
                     || action == 102 || action == 105 || action == 106 || action == 65 || action == 66 || action == 67
                     || action == 35 || action == 81 || action == 94 || action == 61
                     || (action == 42 || action == 43 || action == 45) && cameraActor.linked != null && cameraActor.linked.type == 17) ? cameraActor.x - 64
                     : cameraActor.facingLeft ? cameraActor.x - 96 : cameraActor.x - 32;
            }

            // Without lookUp or a snap most actions keep the previous vertical target; actions 32
            // and 33 and the listed ones place the subject 71 pixels down, action 55 95 pixels
            // down, and actions 208 and 209 target y + 71. lookUp or a snap places it 98 pixels
            // down.
            if (!fixedY) {
               if (!Actor.lookUp && (mode & cameraSnap) == 0) {
                  if (action != 209 && action != 208) {
                     if (action != 32 && action != 33) {
                        if (action != 56 && action != 102 && action != 105 && action != 106 && action != 48
                              && action != 49 && action != 50 && action != 51 && action != 52 && action != 78
                              && action != 79 && action != 94 && action != 61
                              && (action != 42 || cameraActor.linked == null || cameraActor.linked.type != 17)
                              && (Actor.platform == null || Actor.platform.type != 4 || Actor.platform.action != 58)) {
                           if (action == 55) {
                              targetScrollY = cameraActor.y - 95;
                           }
                        } else {
                           targetScrollY = cameraActor.y - 71;
                        }
                     } else {
                        targetScrollY = cameraActor.y - 71;
                     }
                  } else {
                     targetScrollY = cameraActor.y + 71;
                  }
               } else {
                  targetScrollY = cameraActor.y - 98;
               }

               // The subject's visualBounds are then kept 20 pixels inside the 143-pixel view:
               // with visualBounds[1] at 50 and a target of 40, 50 < 60, so the target becomes 30.
               if (cameraActor.visualBounds[1] < targetScrollY + 20) {
                  targetScrollY = cameraActor.visualBounds[1] - 20;
               } else if (cameraActor.visualBounds[3] > targetScrollY + 143 - 20) {
                  targetScrollY = cameraActor.visualBounds[3] + 20 - 143;
               }
            }

            // A mode 1 zone confines the target to its bounds rectangle, left and top winning when
            // the zone is smaller than the view.
            if (focusActor != null && focusActor.bounds != null && focusActor.zoneMode == 1) {
               int left = focusActor.bounds[0];
               int top = focusActor.bounds[1];
               int right = focusActor.bounds[2];
               int bottom = focusActor.bounds[3];
               if (targetScrollX < left) {
                  targetScrollX = left;
               } else if (targetScrollX + 128 > right) {
                  targetScrollX = right - 128;
               }

               if (targetScrollY < top) {
                  targetScrollY = top;
               } else if (targetScrollY + 143 > bottom) {
                  targetScrollY = bottom - 143;
               }
            }

            // the camera eases in again after the hero turns around
            if (lastFocusCode != cameraActor.direction) {
               if (scrollSpeedX < 14) {
                  scrollSpeedX++;
               }
            } else {
               scrollSpeedX = 7;
            }

            lastFocusCode = cameraActor.direction;
         }

         // A snap jumps to the target and clears all four scroll limits; otherwise the view moves
         // by clampStep towards it.
         if ((mode & cameraSnap) != 0) {
            scrollX = targetScrollX;
            scrollY = targetScrollY;
            scrollStepX = 0;
            scrollStepY = 0;
            maxScrollY = 0;
            maxScrollX = 0;
            minScrollY = 0;
            minScrollX = 0;
         } else {
            // Horizontally the view moves only when the subject moves, cameraForceX is set, an
            // opponent is engaged or fastFollow holds; each step is half the remaining distance,
            // capped by scrollSpeedX horizontally and 14 vertically.
            if (cameraActor.speedX == 0 && (mode & cameraForceX) == 0 && Actor.opponent == null && !fastFollow) {
               scrollStepX = 0;
            } else {
               scrollStepX = clampStep(targetScrollX - scrollX, scrollSpeedX);
            }

            scrollStepY = clampStep(targetScrollY - scrollY, 14);
            scrollX += scrollStepX;
            scrollY += scrollStepY;
         }
      }

      if (Actor.cheatMode && Actor.centerCamera) {
         scrollX = cameraActor.x - 64;
         scrollY = cameraActor.y - 71;
      }

      // Keeps the view inside the map, 0 to mapPixelWidth - 128 and 0 to mapPixelHeight - 143.
      if (scrollX < 0) {
         scrollX = 0;
      } else if (scrollX > mapPixelWidth - 128) {
         scrollX = mapPixelWidth - 128;
      }

      if (scrollY < 0) {
         scrollY = 0;
      } else if (scrollY > mapPixelHeight - 143) {
         scrollY = mapPixelHeight - 143;
      }

      // A limit of 0 means unset; a cutscene may move the camera past the limits.
      if (!isCutscenePlaying()) {
         if (minScrollX > 0 && scrollX < minScrollX) {
            scrollX = minScrollX;
         } else if (maxScrollX > 0 && scrollX > maxScrollX - 128) {
            scrollX = maxScrollX - 128;
         }

         if (minScrollY > 0 && scrollY < minScrollY) {
            scrollY = minScrollY;
         } else if (maxScrollY > 0 && scrollY > maxScrollY - 143) {
            scrollY = maxScrollY - 143;
         }
      }

      // screen shake alternates the vertical offset each frame
      if (shakeTimer > 0) {
         // Odd timer values negate the offset: a timer of 4 adds +4, -3, +2 and -1 over four
         // frames. It is applied after clamping, so the view can briefly leave the map.
         int offset = shakeTimer;
         if ((shakeTimer & 1) != 0) {
            offset = -offset;
         }

         scrollY += offset;
         shakeTimer--;
      }

      // viewRect always reflects the final scroll, shake included.
      viewRect[0] = scrollX;
      viewRect[1] = scrollY;
      viewRect[2] = scrollX + 128;
      viewRect[3] = scrollY + 143;
   }

   private static int clampStep(int delta, int limit) {
      int step;
      // Returns half of delta, truncated toward zero and limited to +/-limit: delta 40 with limit
      // 14 gives 14, delta 9 gives 4, delta 1 gives 0, so the camera settles up to one pixel short
      // of its target.
      if ((step = delta / 2) > limit) {
         step = limit;
      } else if (step < -limit) {
         step = -limit;
      }

      return step;
   }

   public static void enterZone(Actor zone) {
      focusActor = zone;
      // Bounds are world pixels divided by 10 to get tiles. For bounds x 100 to 200, columns 9,
      // 10, 20 and 21 are made solid for rows top to bottom - 1, walling the zone on both sides of
      // each border.
      if (zone.zoneMode == 1) {
         int left = focusActor.bounds[0] / 10;
         int top = focusActor.bounds[1] / 10;
         int right = focusActor.bounds[2] / 10;
         int bottom = focusActor.bounds[3] / 10;
         // wall off the zone borders until it is left
         if (left != 0 && right != 0) {
            for (int row = top; row < bottom; row++) {
               blockTile(left, row, 20);
               blockTile(left - 1, row, 20);
               blockTile(right, row, 20);
               blockTile(right + 1, row, 20);
            }
         }

         if (top != 0 && bottom != 0) {
            for (int col = left; col < right; col++) {
               blockTile(col, top, 20);
               blockTile(col, top - 1, 20);
               blockTile(col, bottom, 20);
               blockTile(col, bottom + 1, 20);
            }
         }
      }
   }

   public static void leaveZone() {
      // Only mode 1 zones blocked tiles, so only they restore; focusActor must be non-null when
      // this is called.
      if (focusActor.zoneMode == 1) {
         restoreTiles();
      }

      focusActor = null;
   }

   private static void blockTile(int col, int row, int value) {
      int index;
      // Indexes at or past the end of the map are ignored; each blocked tile pushes its old value
      // and its index so restoreTiles can undo it.
      if ((index = col + row * mapWidth) >= collisionMap.length) {
         return;
      }

      tileUndoStack[++tileUndoTop] = collisionMap[index];
      tileUndoStack[++tileUndoTop] = index;
      collisionMap[index] = 20;
   }

   private static void restoreTiles() {
      // Pops pairs in reverse order, so a tile blocked twice ends with the value it had before the
      // first block.
      while (tileUndoTop > 0) {
         int index = tileUndoStack[tileUndoTop--];
         collisionMap[index] = (byte) tileUndoStack[tileUndoTop--];
      }
   }

   static void shake(int amount) {
      // A positive amount also sets shakeUp; a negative amount shakes for -amount frames with
      // shakeUp cleared.
      if (amount > 0) {
         shakeTimer = amount;
         shakeUp = true;
         return;
      }

      shakeTimer = -amount;
      shakeUp = false;
   }

   private static void drawSoftkeys(String right, String left) {
      // Draws the 11-pixel softkey bar at y 149; the left label is anchored at the bottom-left
      // corner and the right label at the bottom-right. A null or empty literal skips a label.
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(16777215);
      font.setPalette(0);
      graphics.setColor(11316396);
      graphics.fillRect(0, 149, 128, 11);
      if (left != null && left != "") {
         font.drawString(graphics, left, 1, 159, 36);
      }

      if (right != null && right != "") {
         font.drawString(graphics, right, 127, 159, 40);
      }
   }

   /**
    * Confirmation prompt over menu 5, where index 0 accepts. Action 8 saves and sets state 11,
    * which stops run(); action 12 restarts the level from its start; action 0 unloads and returns
    * to the main menu; action 11 does nothing here. The hero flags are cleared so the next play
    * starts unlocked.
    */
   private static void updateConfirmDialog() {
      drawMenuBackground(0);
      handleMenuNavigation(menus[5].length);
      drawMenu(5, 64, 100);
      graphics.setClip(0, 0, 128, 160);
      String question = getText(0, 13);
      font.drawString(graphics, question, 64, 86, 3);
      if (isKeyPressed(327712)) {
         if (menuIndex == 0) {
            clearKeys();
            if (confirmAction == 8) {
               confirmOpen = false;
               menuIndex = 0;
               screenState = 11;
               syncSave(true);
            } else if (confirmAction != 11) {
               if (confirmAction == 12) {
                  confirmOpen = false;
                  menuIndex = 0;
                  startLevel(false);
                  Actor.heroLocked = false;
                  Actor.heroHolding = false;
                  Actor.heroCarrying = false;
                  Actor.inputBlocked = false;
               } else if (confirmAction == 0) {
                  confirmOpen = false;
                  menuIndex = 0;
                  menuScroll = 0;
                  unloadLevel();
                  setState(2);
                  Actor.heroLocked = false;
                  Actor.heroHolding = false;
                  Actor.heroCarrying = false;
                  Actor.inputBlocked = false;
               }
            }
         } else {
            confirmOpen = false;
            menuIndex = 0;
            clearKeys();
         }

         confirmAction = -1;
      }

      // The 131072 key always cancels, whichever action opened the prompt.
      if (isKeyPressed(131072)) {
         confirmAction = -1;
         confirmOpen = false;
         menuIndex = 0;
         clearKeys();
      }
   }

   /**
    * Loads the title image from pack /1 and detaches it from its sheet, so the image lives only as
    * long as titleImage.
    */
   private static void loadTitleImage() {
      try {
         openPack("/1");
         (titleSheet = loadSprite(2)).buildImages(0, 0, -1, -1);
         titleImage = titleSheet.images[0][0];
         titleSheet.images[0][0] = null;
         titleSheet = null;
         closePack();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Insertion sort by depth: the new actor goes before the first entry whose depth is not
    * smaller, so among equal depths the latest added is drawn first, underneath. drawCount is
    * reset by drawGame each frame.
    */
   private static void addToDrawList(Actor actor) {
      int pos;
      for (pos = 0; pos < drawCount && drawList[pos].depth < actor.depth; pos++) {}

      for (int i = drawCount; i > pos; i--) {
         drawList[i] = drawList[i - 1];
      }

      drawList[pos] = actor;
      drawCount++;
   }

   private static void updateGame() {
      // Expiry of the level timer opens the state 12 prompt; the check needs timerEnd to be an
      // absolute deadline.
      if (!paused && timerActive && timerEnd - System.currentTimeMillis() <= 0L) {
         setState(12);
      }

      // KEY_STAR toggles centerCamera, which updateCamera only honours in cheat mode.
      if (isKeyPressed(2048)) {
         Actor.centerCamera = !Actor.centerCamera;
      }

      // During a cutscene only the scripts run; otherwise the hero and then every eligible actor
      // update, each followed by its linked actor and attachment.
      if (isCutscenePlaying()) {
         updateCutscenes();
      } else {
         hero.update();
         if (hero.linked != null) {
            hero.linked.update();
         }

         if (hero.attachment != null) {
            hero.attachment.update();
         }

         // On level kind 5, entering a zone sets its flag once and marks matching actors inside it
         // with 0x10 so they update regardless of awareness; leaving clears the flag, unmarks them
         // and unlinks their linked actors.
         if (levelTypes[level] == 5) {
            for (int zone = 0; zone < triggerZoneCount; zone++) {
               int[] area = triggerZones[zone];
               if (Actor.overlaps(area, hero.bounds)) {
                  if (triggerZones[zone][4] == 0) {
                     triggerZones[zone][4] = 1;

                     for (int i = 0; i < actorCount; i++) {
                        Actor other = actors[i];
                        if (other != null && (other.flags & 0x100) == 0 && (other.type == 17 && other.action == 28
                              || other.type == 9 && other.action == 39
                              || other.type == 4 && (other.action == 47 || other.action == 49)) && Actor.overlaps(area, other.bounds)
                              && (other.flags & 0x10) == 0) {
                           other.flags |= 0x10;
                        }
                     }
                  }
               } else if (triggerZones[zone][4] != 0) {
                  triggerZones[zone][4] = 0;

                  for (int i = 0; i < actorCount; i++) {
                     Actor other = actors[i];
                     if (other != null && (other.flags & 0x100) == 0 && other.type != 22 && Actor.overlaps(area, other.bounds)
                           && (other.flags & 0x10) != 0) {
                        other.flags &= ~0x10;
                        if (other.linked != null) {
                           other.linked.flags &= ~0x100;
                           other.linked = null;
                        }
                     }
                  }
               }
            }
         }

         // An actor updates when it lacks 0x100 and either has awareness below 2 without 0x20, or
         // carries 0x10. The slot is checked again after update() because removeActor nulls slots.
         for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && (actors[i].flags & 0x100) == 0
                  && (actors[i].awareness < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
               actors[i].update();
               if (actors[i] != null && actors[i].linked != null) {
                  actors[i].linked.update();
               }

               if (actors[i] != null && actors[i].attachment != null) {
                  actors[i].attachment.update();
               }
            }
         }
      }

      // Runs the remaining cutscene frames within this paint; dialogs requested by the script are
      // suppressed while cutsceneSkip is set.
      if (cutsceneSkip) {
         while (isCutscenePlaying()) {
            updateCutscenes();
         }

         cutsceneSkip = false;
      }

      drawGame();
      // The 262144 key (code 6) opens the in-game menu and turns the timer deadline into remaining
      // milliseconds.
      if (isKeyPressed(262144)) {
         menuIndex = 0;
         setState(14);
         if (timerActive) {
            timerEnd -= System.currentTimeMillis();
         }
      }

      // The camera moves after drawing, so each frame shows the scroll computed on the previous
      // frame.
      updateCamera(cameraFollow);
   }

   private static void drawGame() {
      int camX = scrollX;
      int camY = scrollY;
      // A negative camY is lowered by 10 before dividing so the row rounds down rather than toward
      // zero: camY -5 gives row -1 instead of 0. It is restored right after.
      if (camY < 0) {
         camY -= 10;
      }

      int minCol;
      int firstCol = minCol = camX / 10;
      int maxCol;
      int lastCol = maxCol = (camX + 128 - 1) / 10;
      int minRow = camY / 10;
      int maxRow = (camY + 143 - 1) / 10;
      if (camY < 0) {
         camY += 10;
      }

      // Columns are clamped to the top layer's size; rows may stay negative only on level kind 3.
      if (minCol < 0) {
         minCol = 0;
         firstCol = 0;
      } else if (minCol > topMapWidth - 1) {
         minCol = topMapWidth - 1;
      }

      if (minRow < 0 && levelTypes[level] != 3) {
         minRow = 0;
      } else if (minRow > topMapHeight - 1) {
         minRow = topMapHeight - 1;
      }

      // A shake may carry the view past the map's last row, which has no tiles to draw.
      if (maxRow > topMapHeight - 1) {
         maxRow = topMapHeight - 1;
      }

      // only redraw the tile columns and rows that scrolled into view
      if (!mapDirty && (minCol != drawnMinCol || maxCol != drawnMaxCol)) {
         // When the new column range overlaps the cached one, only the missing columns are drawn
         // for all visible rows, and firstCol or lastCol is narrowed to the cached columns so the
         // row pass below does not draw them twice. Without overlap the whole view is redrawn.
         if (maxCol >= drawnMinCol && minCol <= drawnMaxCol) {
            if (minCol < drawnMinCol) {
               firstCol = drawnMinCol;
               drawTiles(minCol, minRow, drawnMinCol - 1, maxRow);
            } else if (maxCol > drawnMaxCol) {
               lastCol = drawnMaxCol;
               drawTiles(drawnMaxCol + 1, minRow, maxCol, maxRow);
            }
         } else {
            mapDirty = true;
         }
      }

      // Same for rows, restricted to the columns already handled above.
      if (!mapDirty && (minRow != drawnMinRow || maxRow != drawnMaxRow)) {
         if (maxRow >= drawnMinRow && minRow <= drawnMaxRow) {
            if (minRow < drawnMinRow) {
               drawTiles(firstCol, minRow, lastCol, drawnMinRow - 1);
            } else if (maxRow > drawnMaxRow) {
               drawTiles(firstCol, drawnMaxRow + 1, lastCol, maxRow);
            }
         } else {
            mapDirty = true;
         }
      }

      if (mapDirty) {
         mapDirty = false;
         drawTiles(minCol, minRow, maxCol, maxRow);
      }

      drawnMinCol = minCol;
      drawnMinRow = minRow;
      drawnMaxCol = maxCol;
      drawnMaxRow = maxRow;
      int bufferY = camY;
      int bufferX = camX;
      // A negative bufferY is moved into 0 to 159 so the modulo below yields a buffer coordinate.
      if (bufferY < 0) {
         bufferY = bufferY % 160 + 160;
      }

      // the map buffer wraps around, so the view may need up to four pieces
      int srcX = bufferX % 140;
      // Example: camX 100 gives srcX 100 and endX 228 % 140 = 88, so buffer columns 100 to 139 go
      // to screen x 0 to 39 and buffer columns 0 to 87 to screen x 40 to 127.
      int srcY = bufferY % 160;
      int endX = (bufferX + 128) % 140;
      int endY = (bufferY + 143) % 160;
      if (endX > srcX) {
         if (endY > srcY) {
            blitMapBuffer(srcX, srcY, 128, 143, 0, 17);
         } else {
            blitMapBuffer(srcX, srcY, 128, 143 - endY, 0, 17);
            blitMapBuffer(srcX, 0, 128, endY, 0, 160 - endY);
         }
      } else if (endY > srcY) {
         blitMapBuffer(srcX, srcY, 128 - endX, 143, 0, 17);
         blitMapBuffer(0, srcY, endX, 143, 128 - endX, 17);
      } else {
         blitMapBuffer(srcX, srcY, 128 - endX, 143 - endY, 0, 17);
         blitMapBuffer(srcX, 0, 128 - endX, endY, 0, 160 - endY);
         blitMapBuffer(0, srcY, endX, 143 - endY, 128 - endX, 17);
         blitMapBuffer(0, 0, endX, endY, 128 - endX, 160 - endY);
      }

      clipTo(0, 17, 128, 143);
      // Builds the draw list: actors failing updateVisibility without 0x10 or 0x100 are left out
      // and an off-screen held actor is released; types 22 and 2 are never drawn and type 12 is
      // hidden during cutscenes.
      drawCount = 0;

      for (int i = 0; i < actorCount; i++) {
         if (actors[i] != null) {
            Actor actor;
            if (!(actor = actors[i]).updateVisibility() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
               if (actor == Actor.heldActor) {
                  Actor.heldActor.release();
                  Actor.heldActor = null;
                  Actor.heldOffsetY = 0;
                  Actor.heldOffsetX = 0;
               }
            } else if (actor.type != 22 && actor.type != 2 && (!isCutscenePlaying() || actor.type != 12)) {
               addToDrawList(actor);
            }
         }
      }

      // Temporary cutscene actors are drawn when visible and not flagged 0x80.
      if (isCutscenePlaying()) {
         for (int i = 0; i < cutsceneActorCount; i++) {
            Actor actor;
            if (cutsceneActors[i] != null && (actor = cutsceneActors[i]).updateVisibility() && (actor.flags & 0x80) == 0) {
               addToDrawList(actor);
            }
         }
      }

      // The hero goes in last, which places it under other actors of equal depth.
      if ((hero.flags & 0x80) == 0) {
         addToDrawList(hero);
      }

      for (int i = 0; i < drawCount; i++) {
         Actor actor;
         (actor = drawList[i]).draw();
         if (actor.attachment != null && actor.attachment.updateVisibility() && (actor.attachment.flags & 0x80) == 0) {
            actor.attachment.draw();
         }

         // Bar width is health * 78 / 900, so 900 fills 78 pixels and 450 fills 39. Below 90 it
         // flashes red and white on alternate frames, below 450 it is yellow, otherwise green.
         if (actor.type == 21 && actor.action != 14 && actor.action != 0 && !isCutscenePlaying() && screenState == 8) {
            sprites[15].drawFrame(graphics, 4, 65, 150, 0, 0, 0);
            if (actor.health < 90) {
               graphics.setColor(frameCount % 2 == 0 ? 16711680 : 16777215);
               graphics.fillRect(27, 149, actor.health * 78 / 900, 2);
            } else if (actor.health < 450) {
               graphics.setColor(16776960);
               graphics.fillRect(27, 149, actor.health * 78 / 900, 2);
            } else {
               graphics.setColor(65280);
               graphics.fillRect(27, 149, actor.health * 78 / 900, 2);
            }
         }

         if (actor.type == 16) {
            if ((actor.variant == 0 && actor.action != 17 || actor.variant == 1 && actor.action != 27) && !isCutscenePlaying()) {
               sprites[15].drawFrame(graphics, 4, 65, 150, 0, 0, 0);
               if (actor.health < 90) {
                  graphics.setColor(frameCount % 2 == 0 ? 16711680 : 16777215);
                  graphics.fillRect(27, 149, actor.health * 78 / 900, 2);
               } else if (actor.health < 450) {
                  graphics.setColor(16776960);
                  graphics.fillRect(27, 149, actor.health * 78 / 900, 2);
               } else {
                  graphics.setColor(65280);
                  graphics.fillRect(27, 149, actor.health * 78 / 900, 2);
               }

               sprites[15].drawFrame(graphics, 92, 16, 148, 0, 0, 0);
            }

            // In action 19 a 50-pixel bar floats between the actor and the hero: bossHealth * 50 /
            // 40 fills from the left when the hero is right of the actor and from the right
            // otherwise.
            if (actor.variant == 0 && actor.action == 19) {
               int barX = (actor.x + hero.x) / 2 - scrollX - 25;
               int barY = actor.y - 40 - scrollY + 17;
               int fill = Actor.bossHealth * 50 / 40;
               graphics.setColor(16777215);
               graphics.drawRect(barX, barY, 52, 2);
               if (hero.x > actor.x) {
                  graphics.setColor(16711680);
                  graphics.fillRect(barX + 1, barY + 1, fill, 1);
               } else {
                  graphics.setColor(16711680);
                  graphics.fillRect(barX + 50 - fill + 1, barY + 1, fill, 1);
               }
            }
         } else if (actor.type == 0 && (actor.action == 137 || actor.action == 156 && actor.linked != null)) {
            int[] area = actor.bounds;
            graphics.setColor(16777215);
            if (actor.action == 156) {
               graphics.drawRect(area[0] - scrollX, area[1] - scrollY + 12, 22, 3);
               graphics.setColor(16711680);
               graphics.fillRect(area[0] - scrollX + 1, area[1] - scrollY + 13, Actor.bossHealth * 20 / 40, 2);
            } else {
               graphics.drawRect(area[0] - scrollX, area[1] - scrollY - 20, 22, 3);
               graphics.setColor(16711680);
               graphics.fillRect(area[0] - scrollX + 1, area[1] - scrollY - 19, Actor.bossHealth * 20 / 40, 2);
            }
         } else if (actor.type == 4 && actor.action == 24) {
            graphics.setColor(8355711);
            graphics.fillRect(40, 40, 40, 2);
            graphics.setColor(16777215);
            graphics.drawRect(39, 39, 41, 3);
            graphics.setColor(55296);
            graphics.fillRect(40, 40, actor.progress * 40 / actor.progressMax, 2);
            actor.sheet.drawFrame(graphics, 0, 40, 30, 0, 0, 0);
         } else if (actor.type == 4 && actor.action == 40) {
            int[] area = actor.bounds;
            graphics.setColor(16777215);
            graphics.drawRect(area[0] - scrollX, area[1] - scrollY + 15, 22, 3);
            graphics.setColor(16711680);
            graphics.fillRect(area[0] - scrollX + 1, area[1] - scrollY + 16, Actor.bossHealth * 20 / 40, 2);
         } else if (actor.type == 9 && actor.mode == 1 && actor.action != 28 && actor.action != 25 && actor.action != 0) {
            int[] area = actor.bounds;
            graphics.setColor(16777215);
            graphics.drawRect(actor.x - 10 - scrollX, area[1] - scrollY - 10 + 17, 21, 3);
            int color;
            if (actor.health > Actor.enemyMaxHealth[difficulty] >> 1) {
               color = 65280;
            } else {
               color = frameCount % 2 == 0 ? 16711680 : 16777215;
            }

            graphics.setColor(color);
            graphics.fillRect(actor.x - 10 - scrollX + 1, area[1] - scrollY - 9 + 17, actor.health * 20 / Actor.enemyMaxHealth[difficulty], 2);
         } else if (actor.type == 19 && actor.mode == 1) {
            int[] area = actor.bounds;
            graphics.setColor(16777215);
            graphics.drawRect(area[0] - scrollX, area[1] - scrollY - 10 + 17, 21, 3);
            int color;
            if (actor.health > Actor.heavyMaxHealth[difficulty] >> 1) {
               color = 65280;
            } else {
               color = frameCount % 2 == 0 ? 16711680 : 16777215;
            }

            graphics.setColor(color);
            graphics.fillRect(area[0] - scrollX + 1, area[1] - scrollY - 9 + 17, actor.health * 20 / Actor.heavyMaxHealth[difficulty], 2);
         } else if (actor.type == 17 && actor.action == 1 && actor.progress > 0) {
            graphics.setColor(8355711);
            graphics.fillRect(40, 50, 40, 4);
            graphics.setColor(16777215);
            graphics.drawRect(39, 49, 41, 5);
            graphics.setColor(55296);
            graphics.fillRect(40, 50, actor.progress * 40 / 60, 4);
            sprites[15].drawFrame(graphics, 21, 40, 50, 0, 0, 0);
         }
      }

      if (!isCutscenePlaying()) {
         // The HUD strip redraws only when hudDirty is set or the bar-extension animation (actions
         // 27 and 28) is running.
         if (hudDirty || hudActor.action == 27 || hudActor.action == 28) {
            graphics.setClip(0, 0, 128, 17);
            graphics.setColor(16777215);
            graphics.fillRect(0, 1, 128, 15);
            graphics.setColor(5100522);
            graphics.fillRect(0, 0, 128, 1);
            graphics.fillRect(0, 16, 128, 1);
            graphics.setColor(5100522);
            if (maxHealth == 0) {
               maxHealth = 60;
            }

            // health bar extension animation
            if (hudActor.action == 27 || hudActor.action == 28) {
               // The extension plays sound 15 on its second frame; when it finishes maxHealth
               // grows by 20 and the bar by 14 pixels (60/42 becomes 80/56), capped at 100, and
               // the HUD switches to the action with one more segment.
               if (hudActor.animFrame == 1 && hudActor.frameTimer == 0) {
                  playMusic(15);
               }

               if (hudActor.isAnimationDone()) {
                  if ((maxHealth += 20) > 100) {
                     maxHealth = 100;
                  } else {
                     healthBarLength += 14;
                  }

                  Actor.lifeValues[1] = maxHealth;
                  if (hudActor.action == 27) {
                     hudActor.setAction(13);
                  } else {
                     hudActor.setAction(14);
                  }
               }
            }

            // Current life never exceeds maxHealth.
            if (Actor.lifeValues[1] > maxHealth) {
               Actor.lifeValues[1] = maxHealth;
            }

            // The clip width shows the life share of the bar: life 30 of 60 with length 42 gives
            // 30 * 42 / 60 + 30 / 20 = 22 pixels of the segments below.
            graphics.setClip(18, 7, Actor.lifeValues[1] * healthBarLength / maxHealth + Actor.lifeValues[1] / 20, 2);

            // Action 12 draws 3 segments, 13 draws 4 and 14 draws 5, each 12 pixels wide every 15
            // pixels.
            for (int segment = 0; segment < 3 + hudActor.action - 12; segment++) {
               graphics.fillRect(18 + segment * 15, 7, 12, 2);
            }

            graphics.setClip(0, 0, 128, 160);
            hudActor.animate(0, 0);
            hudActor.advance();
            hudDirty = false;
            graphics.setClip(95, 0, 33, 17);
            graphics.setColor(16777215);
            graphics.fillRect(95, 1, 33, 15);
            sprites[15].drawFrame(graphics, 94, 95, 8, 0, 0, 0);
            // The counter shows only the last digit of the total items, since every tenth item is
            // spent on a bar extension.
            font.drawString(graphics, new StringBuffer().append(" ").append((collected + levelCollected) % 10).toString(), 109, 8, 6);
         }

         // The message covers the lower 45 pixels until messageTimer reaches 0; clearing it marks
         // the HUD dirty so the area gets repainted.
         if (message != null && messageTimer != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 115, 128, 45);
            font.drawText(graphics, message, 64, 122, 17);
            if (messageTimer > 0) {
               messageTimer--;
            }

            if (messageTimer == 0) {
               message = null;
               hudDirty = true;
            }
         }

         if (screenState != 21) {
            graphics.setClip(0, 154, 10, 6);
            graphics.setColor(11534336);
            graphics.fillTriangle(9, 154, 5, 158, 1, 154);
         }

         // Shows (timerEnd - now) / 1000 whole seconds, which is only meaningful while timerEnd is
         // an absolute deadline, so it is hidden on screen 14.
         if (!paused && timerActive && screenState != 14) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(83, 19, 45, 15);
            graphics.setColor(16776960);
            graphics.drawRect(83, 18, 45, 15);
            font.drawString(graphics, new StringBuffer().append(getText(0, 91)).append(":")
                  .append((timerEnd - System.currentTimeMillis()) / 1000L).toString(), 106, 26, 3);
         }
      }

      // letterbox bars slide towards their target height
      if (targetLetterbox != letterbox) {
         int delta;
         // Steps of 17 pixels, snapping within 17: going from 80 to 0 gives 63, 46, 29, 12 and
         // then 0.
         if ((delta = targetLetterbox - letterbox) > -17 && delta < 17) {
            letterbox = targetLetterbox;
         } else {
            letterbox += delta > 0 ? 17 : -17;
         }
      }

      graphics.setClip(0, 0, 128, 160);
      if (letterbox > 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, letterbox);
         graphics.fillRect(0, 160 - letterbox, 128, letterbox);
         // Bars of 17 pixels or less overlap the HUD strip, so the HUD is marked for redrawing.
         if (letterbox <= 17) {
            hudDirty = true;
         }
      }

      if (isCutscenePlaying()) {
         drawSoftkeys(getText(0, 19), "");
      }
   }

   public static void addStat(int stat) {
      stats[stat]++;
   }

   private static void resetStats() {
      for (int i = 0; i < 5; i++) {
         stats[i] = 0;
      }
   }

   private static void drawLevelResults() {
      int score = clearBonus[difficulty];
      int kills = stats[0];
      // Frame 1 folds this level's items into collected and unloads the level; the rest of the
      // screen reads only stats and counters, which unloadLevel leaves untouched.
      if (frameCount == 1) {
         collected += levelCollected;
         levelCollected = 0;
         unloadLevel();
      }

      graphics.setClip(0, 0, 128, 160);
      drawMenuBackground(-1);
      font.setPalette(1);
      font.drawString(graphics, getText(0, 76), 64, 7, 17);
      font.setPalette(0);

      // Row labels appear one every 5 frames.
      for (int row = 0; row < 5; row++) {
         if (frameCount > row * 5) {
            font.drawString(graphics, getText(0, row + 51), 9, 30 + row * 13, 6);
         }
      }

      if (frameCount > 0) {
         font.drawString(graphics, new StringBuffer().append("").append(kills).toString(), 119, 30, 10);
         // score is rebuilt every frame from the rows already revealed, so the total climbs as
         // rows appear. At difficulty 0 with stats[0] 3, 2 items and 200 s on a level other than 2
         // or 5: 200 + 150 + 100 + 100 + 200 = 750.
         score += kills * unitBonus[difficulty];
      }

      if (frameCount > 5) {
         font.drawString(graphics, new StringBuffer().append("").append(stats[1]).toString(), 119, 43, 10);
      }

      if (frameCount > 10) {
         int items;
         if ((items = collected - savedCollected) < 0) {
            items += 4;
         }

         font.drawString(graphics, new StringBuffer().append("").append(items).toString(), 119, 56, 10);
         score += items * unitBonus[difficulty];
      }

      if (frameCount > 15) {
         font.drawString(graphics, new StringBuffer().append("").append(stats[3]).toString(), 119, 69, 10);
      }

      if (frameCount > 20) {
         int seconds = stats[2] / 1000;
         int timeBonus = 0;
         // Time bonus tiers: under 180 s, under 300 s, under 600 s, none after that.
         if (seconds < 180) {
            timeBonus = fastTimeBonus[difficulty];
         } else if (seconds < 300) {
            timeBonus = mediumTimeBonus[difficulty];
         } else if (seconds < 600) {
            timeBonus = slowTimeBonus[difficulty];
         }

         // Formats minutes, then seconds padded to two digits: 65 s prints as 1'05".
         String time = new StringBuffer().append(seconds / 60).append("'").toString();
         int rest;
         if ((rest = seconds % 60) < 0) {
            rest = -rest;
         }

         if (rest < 10) {
            time = new StringBuffer().append(time).append("0").toString();
         }

         font.drawString(graphics, new StringBuffer().append(time).append(rest).append("\"").toString(), 120, 82, 10);
         score += timeBonus;
      }

      int rows = 5;
      // Levels 2 and 5 omit the extra completion row, so the total row moves up.
      if (level != 2 && level != 5) {
         if (frameCount > 25) {
            font.drawString(graphics, getText(0, 77), 9, 95, 6);
            font.drawString(graphics, "1", 119, 95, 10);
            score += clearBonus[difficulty];
         }

         rows++;
      }

      font.drawString(graphics, getText(0, 56), 9, 30 + 13 * (rows + 1), 6);
      font.drawString(graphics, new StringBuffer().append("").append(score).toString(), 119, 30 + 13 * (rows + 1), 10);
      drawSoftkeys(getText(0, 78), getText(0, 16));
      // The 458784 mask (codes 5, 6, 7 or KEY_NUM5) closes the screen: the best score at 46 +
      // difficulty * 14 + level * 2 is raised if beaten, then level advances.
      if (isKeyPressed(458784)) {
         if (score > readShort(saveData, 46 + difficulty * 14 + (level << 1))) {
            writeShort(saveData, 46 + difficulty * 14 + (level << 1), (short) score);
         }

         // For levels that have a successor, the health, bar, items, difficulty and hints become
         // the saved baseline, progress is raised if needed, and the save is written.
         if (++level < 7) {
            savedMaxHealth = maxHealth;
            savedHealthBarLength = healthBarLength;
            savedCollected = collected;
            writeByte(saveData, 8, difficulty);
            writeByte(saveData, 10, shownHints);
            if (readByte(saveData, 14) < level) {
               writeByte(saveData, 14, level);
            }

            writeShort(saveData, 40, (short) maxHealth);
            writeShort(saveData, 42, (short) healthBarLength);
            writeShort(saveData, 44, (short) collected);
            writeShort(saveData, 32, (short) 0);
            syncSave(true);
         } else {
            // After the last level, byte 14 becomes 0x10 | 6, which setState(2) reads as
            // completed, difficulty rises by one up to 2, and the save is written.
            writeByte(saveData, 14, 0x10 | level - 1);
            if (difficulty < 2) {
               writeByte(saveData, 8, difficulty + 1);
            }

            syncSave(true);
         }

         // The select keys load the next level or, after the last, show state 24's text; the
         // 131072 key returns to the main menu.
         if (isKeyPressed(327712)) {
            if (level < 7) {
               setState(9);
               return;
            }

            level = 0;
            menuIndex = 0;
            setState(24);
            return;
         }

         if (isKeyPressed(131072)) {
            setState(2);
         }
      }
   }

   private static void drawProgressBar(int value, int total) {
      // A 64-pixel bar with percentage text: value 25 of 50 fills 32 pixels and prints 50%.
      graphics.setClip(32, 142, 64, 22);
      graphics.setColor(4737096);
      graphics.fillRect(32, 142, 64, 2);
      if (value > 0) {
         graphics.setColor(16711680);
         graphics.fillRect(32, 142, (value << 6) / total, 2);
      }

      font.drawString(graphics, new StringBuffer().append("").append(value * 100 / total).append("%").toString(), 64, 148, 17);
   }

   private static void applyUpgrades(int count) {
      // Adds levelUpgrades entries count - 1 down to 0: for count 5 that is 2 followed by four 0s.
      // Level 8 then removes ability bits 1, 2 and 4.
      Actor.upgradeLevel = 0;
      if (count > 0) {
         Actor.setUpgradeLevel(1);
      }

      Actor.weapons = 0;
      Actor.abilities = 0;

      while (count-- > 0) {
         Actor.addUpgrade(levelUpgrades[count]);
      }

      if (level == 8) {
         Actor.abilities = Actor.abilities & ~1 & ~2 & ~4;
      }
   }

   private static void initMenuIcons() {
      try {
         // The menu table is chosen here once, during startup loading, based on
         // Dialog.isAvailable().
         if (!Dialog.isAvailable()) {
            menus = menusWithoutShop;
         } else {
            // Menus 0 and 3 then take rows 6 and 7, which add the link row that they hide when
            // Dialog has no link.
            menus[0] = menus[6];
            menus[3] = menus[7];
         }

         for (int i = 0; i < 4; i++) {
            menuIcons[i] = new Actor();
            menuIcons[i].sheet = sprites[49];
            if (i == 1) {
               menuIcons[1].setAction(1);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private static void popMenu() {
      // Restores the screen, menu and selection saved by action 3; it must follow a push.
      screenState = menuStackStates[menuStackTop];
      menuId = menuStackIds[menuStackTop];
      menuIndex = menuStackIndexes[menuStackTop];
      menuStackTop--;
   }

   private static void handleMenuInput(int menu) {
      // While a prompt is open through this path, the 131072 key closes it and the 262144 key runs
      // the selected item's own code (8, 12 or 0).
      if (confirmOpen) {
         if (isKeyPressed(131072)) {
            confirmOpen = false;
            frameCount = 0;
            return;
         }

         if (isKeyPressed(262144)) {
            confirmOpen = false;
            if (menus[menu][menuIndex] == 8) {
               screenState = 11;
               return;
            }

            if (menus[menu][menuIndex] == 12) {
               startLevel(false);
               Actor.heroLocked = false;
               Actor.heroHolding = false;
               Actor.heroCarrying = false;
               return;
            }

            if (menus[menu][menuIndex] == 0) {
               unloadLevel();
               setState(2);
               Actor.heroLocked = false;
               Actor.heroHolding = false;
               Actor.heroCarrying = false;
               return;
            }
         }
      } else if (isKeyPressed(131072)) {
         // The 131072 key leaves the level list back to the pushed menu, leaves the difficulty
         // list for the main menu, and from the in-game menu resumes play, turning remaining timer
         // milliseconds back into a deadline.
         if (menu == 2) {
            popMenu();
            menuScroll = 0;
            menuIndex = 0;
            return;
         }

         if (menu == 4) {
            setState(2);
            return;
         }

         if (menu == 1) {
            setState(8);
            if (timerActive) {
               timerEnd += System.currentTimeMillis();
            }

            hudDirty = true;
            return;
         }
      } else if (isKeyPressed(327712)) {
         // The level index is the row plus the group's first level; any stored checkpoint is
         // cleared before loading.
         if (menu == 2) {
            titleImage = null;
            titleBackground = null;
            System.gc();
            level = menuIndex + levelGroupStarts[levelGroup];
            writeShort(saveData, 15, (short) 0);
            popMenu();
            menuIndex = 0;
            setState(9);
            return;
         }

         // The selected row becomes the difficulty, and state 20's scrolling text runs before
         // loading.
         if (menu == 4) {
            titleImage = null;
            titleBackground = null;
            difficulty = menuIndex;
            writeByte(saveData, 15, (byte) difficulty);
            writeShort(saveData, 15, (short) 0);
            setState(20);
            menuIndex = 1;
            menuId = 1;
            return;
         }

         switch (menus[menu][menuIndex]) {
         case 0:
            confirmOpen = true;
            menuIndex = 1;
            confirmAction = 0;
            break;
         // With saved progress the overwrite prompt (state 30) opens first; otherwise progress is
         // reset and the difficulty list opens.
         case 1:
            if (readByte(saveData, 14) > 0) {
               setState(30);
               break;
            }

            level = 0;
            writeByte(saveData, 14, level);
            syncSave(true);
            savedMaxHealth = 60;
            savedHealthBarLength = 42;
            savedCollected = 0;
            menuId = 4;
            break;
         case 2:
            titleImage = null;
            titleBackground = null;
            // Continues from the level nibble of byte 14; a stored health or bar length of 0 is
            // replaced by the defaults 60 and 42.
            level = readByte(saveData, 14) & 0xf;
            if ((savedMaxHealth = (byte) readShort(saveData, 40)) == 0) {
               savedMaxHealth = 60;
            }

            if ((savedHealthBarLength = (byte) readShort(saveData, 42)) == 0) {
               savedHealthBarLength = 42;
            }

            savedCollected = readShort(saveData, 44);
            difficulty = readByte(saveData, 8);
            shownHints = readByte(saveData, 10);
            menuIndex = 0;
            setState(9);
            break;
         case 3:
            // Opens the level list, pushing the current menu so the back key can return to it.
            menuStackTop++;
            menuStackStates[menuStackTop] = screenState;
            menuStackIds[menuStackTop] = menuId;
            menuStackIndexes[menuStackTop] = menuIndex;
            menuIndex = 0;
            menuIndex = 0;
            if (Actor.cheatMode) {
               unlockedLevels = 7;
            } else {
               // unlockedLevels is one more than the saved level: a saved 3 unlocks four entries.
               unlockedLevels = (readByte(saveData, 14) & 0xf) + 1;
            }

            menuId = 2;
            break;
         case 5:
            setState(4);
            menuIndex = 0;
            break;
         case 6:
            menuIndex = 0;
            setState(5);
            break;
         case 7:
            setState(6);
            break;
         case 8:
            confirmOpen = true;
            menuIndex = 1;
            confirmAction = 8;
            break;
         case 11:
            setState(8);
            menuIndex = 0;
            confirmAction = 11;
            hudDirty = true;
            if (timerActive) {
               timerEnd += System.currentTimeMillis();
            }
            break;
         case 12:
            confirmOpen = true;
            menuIndex = 1;
            confirmAction = 12;
            hudDirty = true;
            break;
         case 23:
            // Turning sound off stops the player and clears currentMusic; turning it on starts
            // track 6 in the in-game menu and track 2 elsewhere.
            soundEnabled = !soundEnabled;
            frameCount = 0;
            if (!soundEnabled) {
               stopMusic();
               currentMusic = -1;
               break;
            }

            if (soundEnabled) {
               if (menu == 1) {
                  playMusic(6);
                  break;
               }

               playMusic(2);
            }
            break;
         case 45:
            if (Dialog.isAvailable()) {
               markHint(16);
               writeByte(saveData, 10, (byte) shownHints);
               syncSave(true);
               setState(7);
               Dialog.setStatus(new StringBuffer().append(getText(0, 25)).append("...").toString(), 0);
            }
            break;
         case 108:
            if (Dialog.hasLink()) {
               stopMusic();
               Dialog.openLink();
            }
            break;
         default:
            break;
         }

         // Every action except the sound toggle requests sound 11, which plays only when no track
         // is currently playing.
         if (menus[menu][menuIndex] != 23) {
            playMusic(11);
         }
      }
   }

   private static void initHud() {
      hudActor = null;
      (hudActor = new Actor()).sheet = sprites[15];
      // The HUD action matches the number of bar segments: 12 for 60 health, 13 for 80, 14
      // otherwise.
      if (maxHealth == 60) {
         hudActor.setAction(12);
      } else if (maxHealth == 80) {
         hudActor.setAction(13);
      } else {
         hudActor.setAction(14);
      }

      hudActor.x = 0;
      hudActor.y = 0;
      hudCounter = 0;
      Actor.comboIndex = -1;
      Actor.comboActive = false;
      (hudIcon = new Actor()).sheet = sprites[15];
   }

   public static void collectItem() {
      levelCollected++;
      // every tenth item extends the health bar
      if ((collected + levelCollected) % 10 == 0 && collected + levelCollected > 0) {
         if (isHintNew(8)) {
            markHint(8);
            if (showDialog(0, 0, 59, -1)) {
               setState(21);
            }
         }

         if (maxHealth == 60) {
            hudActor.setAction(27);
         } else if (maxHealth == 80) {
            hudActor.setAction(28);
         }
      } else if (isHintNew(4)) {
         markHint(4);
         if (showDialog(0, 0, 58, -1)) {
            setState(21);
         }
      }

      hudDirty = true;
   }

   private static void drawTiles(int minCol, int minRow, int maxCol, int maxRow) {
      // Draws both layers into mapBuffer at cell (col % 14, row % 16) * 10, the grid drawGame
      // copies from; the top layer is drawn first and the bottom layer over it.
      for (int row = minRow; row <= maxRow; row++) {
         int bufferRow = row % 16;

         for (int col = minCol; col <= maxCol; col++) {
            int bufferCol = col % 14;
            if (levelTypes[level] != 5) {
               int index = col + row * topMapWidth;
               // Tile 255 marks an empty cell and is skipped, leaving that buffer cell as it was.
               if ((topMap[index] & 0xff) != 255) {
                  int flip = 0;
                  int tile = topMap[index] & 0xff;
                  int bits;
                  // two flip bits per tile, four tiles per byte
                  if ((bits = (topFlips[index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3) != 0) {
                     // Example: index 6 reads flip byte 1 shifted right by (3 - 2) * 2 = 2, so the
                     // first tile of each byte uses its top two bits; the low bit gives flip 1 and
                     // the high bit flip 2.
                     if ((bits & 1) != 0) {
                        flip = 1;
                     }

                     if ((bits & 2) != 0) {
                        flip |= 2;
                     }
                  }

                  topTileset.drawTile(mapGraphics, tile, bufferCol * 10, bufferRow * 10, flip);
               }
            }

            int index = col + row * topMapWidth;
            // An out-of-range index is logged and sets state 11, so run() exits after this frame.
            if (index < 0 || index >= bottomMap.length) {
               System.out.println(new StringBuffer().append("invalid bottom map index : ").append(index).toString());
               screenState = 11;
            }

            if ((bottomMap[index] & 0xff) != 255) {
               int flip = 0;
               int tile = bottomMap[index] & 0xff;
               int bits;
               if ((bits = (bottomFlips[index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3) != 0) {
                  if ((bits & 1) != 0) {
                     flip = 1;
                  }

                  if ((bits & 2) != 0) {
                     flip |= 2;
                  }
               }

               bottomTileset.drawTile(mapGraphics, tile, bufferCol * 10, bufferRow * 10, flip);
            }
         }
      }
   }

   private static void blitMapBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
      // Clips to the destination rectangle and draws the whole buffer offset so that buffer point
      // (srcX, srcY) lands at (destX, destY).
      clipTo(destX, destY, width, height);
      graphics.drawImage(mapBuffer, destX - srcX, destY - srcY, 0);
   }

   public static int alertEnemies(Actor source) {
      for (int i = 0; i < actorCount; i++) {
         // Sends event 10 with the source position to every other type 1 actor with awareness of 1
         // or less; the result is always 0.
         if (actors[i] != null && actors[i] != source && actors[i].type == 1 && actors[i].awareness <= 1) {
            actors[i].sendEvent(10, source.x, source.y, source);
         }
      }

      return 0;
   }

   public static void addActor(Actor actor) {
      // saveIndex -98 marks an actor that did not come from level data. Freed slots are reused
      // first; when the array is full the actor is dropped.
      actor.saveIndex = -98;
      if (freeSlotCount > 0) {
         actors[freeSlots[--freeSlotCount]] = actor;
         return;
      }

      if (actorCount >= maxActors) {
         return;
      }

      actors[actorCount++] = actor;
   }

   public static void removeActor(Actor actor) {
      if (actor == null) {
         return;
      }

      for (int i = 0; i < actorCount; i++) {
         if (actors[i] == actor) {
            // Actors from level data are marked -99 in actorStates; the slot goes onto freeSlots
            // for addActor to reuse.
            if (actor.saveIndex != -98) {
               actorStates[actor.saveIndex] = -99;
            }

            actors[i].dispose();
            actors[i] = null;
            freeSlots[freeSlotCount++] = i;
            return;
         }
      }
   }

   public static Actor findActor(int id) {
      // The hero is checked first because it is not stored in actors.
      if (hero != null && hero.id == id) {
         return hero;
      }

      for (int i = 0; i < actorCount; i++) {
         if (actors[i] != null && actors[i].id == id) {
            return actors[i];
         }
      }

      return null;
   }

   public static void saveActorState(Actor actor, int slot) {
      // Slot layout: action and animFrame as bytes, x and y as shorts, mode and flags as ints, all
      // little-endian, 14 bytes in total.
      actorSaveData[slot * 14] = (byte) actor.action;
      actorSaveData[slot * 14 + 1] = (byte) actor.animFrame;
      writeShort(actorSaveData, slot * 14 + 2, (short) actor.x);
      writeShort(actorSaveData, slot * 14 + 4, (short) actor.y);
      writeInt(actorSaveData, slot * 14 + 6, actor.mode);
      writeInt(actorSaveData, slot * 14 + 10, actor.flags);
   }

   private static void spawnActors(boolean restore) {
      // levelData records are a count byte followed by that many two-byte values; params[0] is the
      // actor type.
      short[] params = new short[20];
      int pos = 0;
      Actor.resetStatics();
      triggerZoneCount = 0;
      triggerZones = new int[10][];
      if (!restore) {
         for (int i = 0; i < maxActors; i++) {
            actorStates[i] = 0;
         }
      }

      int saveIndex = 0;

      while (pos < levelData.length) {
         byte count = levelData[pos++];

         for (int i = 0; i < count; i++) {
            // Each value is low byte first; the high byte is not masked, so it carries the sign.
            params[i] = (short) ((levelData[pos++] & 0xff) + (levelData[pos++] << 8));
         }

         Actor actor;
         // Every actor of non-zero type gets the next save index. A fresh start records its
         // initial state; a resume skips records marked -99 and restores the stored action, frame,
         // position, mode and flags.
         if ((actor = new Actor(params)).type != 0) {
            actor.saveIndex = saveIndex++;
            if (!restore) {
               saveActorState(actor, saveIndex - 1);
            } else {
               if (actorSaveData[(saveIndex - 1) * 14] == -99) {
                  continue;
               }

               int slot = saveIndex - 1;
               actor.action = actorSaveData[slot * 14];
               actor.animFrame = actorSaveData[slot * 14 + 1];
               actor.x = readShort(actorSaveData, slot * 14 + 2);
               actor.y = readShort(actorSaveData, slot * 14 + 4);
               actor.mode = readInt(actorSaveData, slot * 14 + 6);
               actor.flags = readInt(actorSaveData, slot * 14 + 10);
            }
         }

         actor.init(params);
         // The first type 0 record becomes the hero and is kept out of actors; type 23 actors are
         // initialised but never added.
         if (actor.type == 0) {
            if (hero == null) {
               hero = actor;
            }
            continue;
         }

         if (actor.type != 23) {
            addActor(actor);
            // clearActors empties freeSlots before spawning, so addActor appends and the new actor
            // is the last slot.
            actors[actorCount - 1].saveIndex = saveIndex - 1;
         }
      }

      Actor.activeRange = actorRange;
   }

   private static void clearActors() {
      for (int i = 0; i < actorCount; i++) {
         if (actors[i] != null) {
            actors[i].dispose();
            actors[i] = null;
         }
      }

      actorCount = 0;
      freeSlotCount = 0;
      hero = null;
      linkedActor = null;
      focusActor = null;
      message = null;
      restoreTiles();
   }

   // loads one piece of the level per frame; returns true once everything is loaded
   private static boolean loadLevelStep(int step) {
      try {
         // One step per frame from state 9: 1 texts, 2 map buffer, 3 maps, 4 to 7 tilesets, 8
         // layout and cutscene scripts, 9 sprite usage scan, 10 to 60 sheets 0 to 50, 61 enemy,
         // item and bonus sheets, 62 image building, 65 spawning; from 66 on it returns true. An
         // exception only makes that frame return false.
         if (step == 1) {
            loadTexts(2 + level);
            return false;
         }

         if (step == 2) {
            // The map buffer survives between levels only if unloadLevel did not run; marking it
            // dirty forces a full tile redraw.
            if (mapBuffer == null) {
               mapBuffer = Image.createImage(140, 160);
            }

            if (mapGraphics == null) {
               mapGraphics = mapBuffer.getGraphics();
            }

            mapDirty = true;
            return false;
         }

         if (step == 3) {
            loadMaps(level);
            return false;
         }

         if (step < 8) {
            int part = step - 4;
            if (part == 0) {
               openPack("/11");
               // The bottom tileset is entry tilesetIds[level * 2] of pack /11 and the top one
               // entry level * 2 + 1; level kind 5 has no top layer.
               bottomTileset = loadSprite(tilesetIds[level << 1]);
            } else if (part == 1) {
               if (levelTypes[level] != 5) {
                  topTileset = loadSprite(tilesetIds[(level << 1) + 1]);
               }

               mapDirty = true;
               closePack();
            } else if (part == 2) {
               byte palette = tilesetPalettes[level << 1];
               bottomTileset.setPalette(palette);
               bottomTileset.buildImages(palette, 0, -1, -1);
               bottomTileset.releaseBuffers();
            } else if (part == 3) {
               if (levelTypes[level] != 5) {
                  byte palette = tilesetPalettes[(level << 1) + 1];
                  topTileset.setPalette(palette);
                  topTileset.buildImages(palette, 0, -1, -1);
                  topTileset.releaseBuffers();
               }

               SpriteSheet.allocateCache(1, 25);
            }

            System.gc();
            return false;
         }

         if (step == 8) {
            openPack(levelPacks[level]);
            byte[] layout = readEntry(0);
            byte[] script = readEntry(7);
            closePack();
            levelData = layout;
            // Script layout: byte 0 is the scene count; each scene has a 2-byte id, a track-count
            // byte and two skipped bytes. Each track has a type byte, one skipped byte, 2 more
            // bytes for types 2 and 3, a 2-byte key count, then keys made of a 2-byte frame, a
            // command-count byte and commands.
            int pos = 0;
            pos++;
            short count;
            cutscenes = new byte[count = (short) script[0]][][];
            cutsceneIds = new short[count];
            cutsceneTrackPos = new int[count][];

            // split the script into per-track byte blocks
            for (int scene = 0; scene < count; scene++) {
               cutsceneIds[scene] = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
               pos += 2;
               byte trackCount = script[pos++];
               pos += 2;
               cutscenes[scene] = new byte[trackCount][];
               cutsceneTrackPos[scene] = new int[trackCount];

               for (int track = 0; track < trackCount; track++) {
                  int start = pos;
                  byte trackType = script[pos++];
                  pos++;
                  switch (trackType) {
                  case 2:
                     pos += 2;
                     break;
                  case 3:
                     pos += 2;
                     break;
                  default:
                     break;
                  }

                  short keyCount = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                  pos += 2;
                  int keysStart = pos;

                  for (int key = 0; key < keyCount; key++) {
                     pos += 2;
                     byte commandCount = script[pos++];

                     for (int command = 0; command < commandCount; command++) {
                        byte code;
                        // Codes of 100 or more have fixed sizes from commandSizes; the others are
                        // sized by code group, matching how updateCutscenes reads them.
                        if ((code = script[pos++]) >= 100) {
                           pos += commandSize(code);
                        } else {
                           switch (code) {
                           case 11:
                           case 12:
                           case 21:
                           case 31:
                           case 41:
                              pos += 2;
                              pos += 2;
                              break;
                           case 22:
                           case 32:
                           case 42:
                              pos++;
                              break;
                           case 23:
                           case 24:
                           case 43:
                           case 44:
                              pos += 4;
                              break;
                           case 34:
                           case 35:
                           case 36:
                              // Codes 34 to 36 carry an actor id plus one to three 2-byte
                              // arguments (4, 6 or 8 bytes); codes 37 to 39 carry one to three
                              // arguments (2, 4 or 6 bytes).
                              pos += ((code - 34) % 3 + 1 << 1) + 2;
                              break;
                           case 37:
                           case 38:
                           case 39:
                              pos += (code - 34) % 3 + 1 << 1;
                              break;
                           default:
                              break;
                           }
                        }
                     }
                  }

                  // Each track is copied with two extra bytes holding the offset of its first key,
                  // low byte first, which resetCutscenes reads to rewind the track.
                  int length = pos - start;
                  cutscenes[scene][track] = new byte[length + 2];
                  cutsceneTrackPos[scene][track] = keysStart - start;
                  System.arraycopy(script, start, cutscenes[scene][track], 0, length);
                  cutscenes[scene][track][length] = (byte) cutsceneTrackPos[scene][track];
                  cutscenes[scene][track][length + 1] = (byte) (cutsceneTrackPos[scene][track] >> 8);
               }
            }

            cutsceneFrames = new short[count];
            resetCutscenes();
            return false;
         }

         if (step == 9) {
            openPack("/2");

            for (int i = 0; i < 51; i++) {
               spriteUsed[i] = 0;
            }

            for (int i = 0; i < 11; i++) {
               enemyUsed[i] = 0;
            }

            for (int i = 0; i < 11; i++) {
               itemUsed[i] = 0;
            }

            for (int i = 0; i < 3; i++) {
               bonusUsed[i] = 0;
            }

            short[] params = new short[20];
            int pos = 0;

            // mark the sprite sheets the level's actors need
            while (pos < levelData.length) {
               // Scans the layout so only sheets used by its actors load: spriteForType maps the
               // type to a sheet, and for types 3, 4 and 17 params[11] selects an enemy, item or
               // bonus sheet.
               byte count = levelData[pos++];

               for (int i = 0; i < count; i++) {
                  params[i] = (short) ((levelData[pos++] & 0xff) + (levelData[pos++] << 8));
               }

               if (params[0] < Actor.spriteForType.length && Actor.spriteForType[params[0]] != -1) {
                  spriteUsed[Actor.spriteForType[params[0]]] = 1;
               }

               if (params[0] == 3) {
                  enemyUsed[params[11]] = 1;
               }

               if (params[0] == 4) {
                  itemUsed[params[11]] = 1;
               }

               if (params[0] == 17) {
                  bonusUsed[params[11]] = 1;
               }
            }

            return false;
         }

         if (step < 61) {
            int id = step - 10;
            if (spriteUsed[id] == 1) {
               sprites[id] = loadSprite(id);
               // Sheets outside the listed ids only get buildPalette(0); ids 0, 5, 8, 11, 21, 48
               // and 50 get full images at step 62, and ids 3, 4 and 17 get neither here.
               if (id != 4 && id != 3 && id != 17 && id != 0 && id != 48 && id != 8 && id != 11 && id != 5
                     && id != 50 && id != 21) {
                  sprites[id].buildPalette(0);
                  return false;
               }
            }

            return false;
         }

         if (step == 61) {
            // Enemy sheets are entries 22 to 32, item sheets 33 to 43 and bonus sheets 44 to 46 of
            // pack /2.
            for (int i = 0; i < 11; i++) {
               if (enemyUsed[i] == 1) {
                  SpriteSheet.enemySheets[i] = loadSprite(i + 22);
                  SpriteSheet.enemySheets[i].buildPalette(0);
               }
            }

            for (int i = 0; i < 11; i++) {
               if (itemUsed[i] == 1) {
                  SpriteSheet.itemSheets[i] = loadSprite(i + 33);
                  SpriteSheet.itemSheets[i].buildPalette(0);
               }
            }

            for (int i = 0; i < 3; i++) {
               if (bonusUsed[i] == 1) {
                  SpriteSheet.bonusSheets[i] = loadSprite(i + 44);
                  SpriteSheet.bonusSheets[i].buildPalette(0);
               }
            }

            sprites[6] = loadSprite(6);
            sprites[12] = loadSprite(12);
            sprites[6].buildPalette(0);
            sprites[12].buildPalette(0);
            SpriteSheet.allocateCache(0, 40);
            closePack();
            return false;
         }

         if (step == 62) {
            if (sprites[0] != null) {
               sprites[0].buildImages(0, 0, -1, -1);
               sprites[0].releaseBuffers();
            }

            if (sprites[48] != null) {
               sprites[48].buildImages(0, 0, -1, -1);
               sprites[48].releaseBuffers();
            }

            if (sprites[8] != null) {
               sprites[8].buildImages(0, 0, -1, -1);
               sprites[8].releaseBuffers();
            }

            if (sprites[11] != null) {
               sprites[11].buildImages(0, 0, -1, -1);
               sprites[11].releaseBuffers();
            }

            if (sprites[5] != null) {
               sprites[5].buildImages(0, 0, -1, -1);
               sprites[5].releaseBuffers();
            }

            if (sprites[50] != null) {
               sprites[50].buildImages(0, 0, -1, -1);
               sprites[50].releaseBuffers();
            }

            if (sprites[21] != null) {
               sprites[21].buildImages(0, 0, -1, -1);
               sprites[21].releaseBuffers();
            }

            return false;
         }

         if (step == 63 || step == 64) {
            return false;
         }

         // Spawning needs levelData from step 8 and the maps from step 3.
         if (step == 65) {
            spawnActors(false);
            return false;
         }

         if (step <= 65) {
            return false;
         }

         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   private static void unloadLevel() {
      // Drops everything tied to the level; sheets 14, 15 and 49 and text groups 0 and 1 stay
      // because menus and the HUD of later levels use them.
      clearActors();
      levelData = null;
      mapGraphics = null;
      mapBuffer = null;
      Actor.resetStatics();
      cutscenes = null;
      cutsceneIds = null;
      cutsceneFrames = null;
      cutsceneTrackPos = null;
      System.gc();
      freeMaps();
      bottomTileset = null;
      topTileset = null;
      if (specialActor != null) {
         specialActor.sheet = null;
         specialActor = null;
      }

      if (hudActor != null) {
         hudActor.sheet = null;
         hudActor = null;
      }

      for (int i = 0; i < 51; i++) {
         if (sprites[i] != null && i != 15 && i != 14 && i != 49) {
            sprites[i] = null;
         }
      }

      for (int i = 0; i < maxActors; i++) {
         if (drawList[i] != null) {
            drawList[i].sheet = null;
            drawList[i] = null;
         }
      }

      for (int i = 2; i < 9; i++) {
         textCache[i] = null;
      }

      if (cameraActor != null) {
         cameraActor.sheet = null;
      }

      cameraActor = null;
      hudIcon = null;

      for (int i = 0; i < 11; i++) {
         SpriteSheet.enemySheets[i] = null;
      }

      for (int i = 0; i < 11; i++) {
         SpriteSheet.itemSheets[i] = null;
      }

      for (int i = 0; i < 3; i++) {
         SpriteSheet.bonusSheets[i] = null;
      }

      triggerZoneCount = 0;
      triggerZones = null;
      SpriteSheet.clearCache(0);
      SpriteSheet.clearCache(1);
      System.gc();
   }

   private static void startLevel(boolean resume) {
      stopMusic();
      clearActors();
      spawnActors(resume);
      // Only a full restart reloads the maps, so a resume keeps collisionMap as it was, including
      // setTile changes; a map read failure is ignored.
      if (!resume) {
         freeMaps();
         System.gc();

         try {
            loadMaps(level);
         } catch (Exception ex) {
         }
      }

      for (int i = 0; i < SpriteSheet.cachedImages[0].length; i++) {
         SpriteSheet.cachedImages[0][i] = null;
      }

      // A resume counts one more in stats[1]; a stored checkpoint (non-zero short at 15) then
      // overrides position, abilities, weapons, stats, health and items.
      if (resume) {
         addStat(1);
         // a stored checkpoint overrides the level start
         if (readShort(saveData, 15) != 0) {
            hero.x = readShort(saveData, 16);
            hero.y = readShort(saveData, 18);
            hero.facingLeft = readShort(saveData, 20) == 1;
            Actor.abilities = readShort(saveData, 22);
            Actor.weapons = readShort(saveData, 24);
            stats[0] = readShort(saveData, 32);
            stats[3] = readShort(saveData, 34);
            // The checkpoint keeps play time in seconds and stats[2] in milliseconds.
            stats[2] = readShort(saveData, 36) * 1000;
            maxHealth = (byte) readShort(saveData, 26);
            healthBarLength = (byte) readShort(saveData, 28);
            collected = (byte) readShort(saveData, 30);
            if (specialActor != null) {
               // specialActor in action 20 widens the activity range to 350, otherwise it is 280.
               if (specialActor.action == 20) {
                  specialRange = 62;
                  Actor.activeRange = 350;
                  actorRange = 350;
               } else {
                  specialRange = 50;
                  Actor.activeRange = 280;
                  actorRange = 280;
               }
            }
         } else {
            resetStats();
            applyUpgrades(level);
            maxHealth = savedMaxHealth;
            healthBarLength = savedHealthBarLength;
            collected = savedCollected;
            specialActor = null;
         }
      } else {
         resetStats();
         applyUpgrades(level);
         writeShort(saveData, 15, (short) 0);
         maxHealth = savedMaxHealth;
         healthBarLength = savedHealthBarLength;
         collected = savedCollected;
         specialActor = null;
      }

      Actor.lifeValues[1] = maxHealth;
      resetCutscenes();
      resetCamera();
      initHud();
      levelHints = 0;
      Actor.hitStrength = Actor.hitStrengths[difficulty];
      Actor.hitTolerance = Actor.hitTolerances[difficulty];
      setState(8);
      hudDirty = true;
      playLevelMusic();
      // A resume restarts the timer from its full duration when there is no timerActor or it is in
      // action 6; otherwise the timer is cleared.
      if (resume && (timerActor == null || timerActor.action == 6)) {
         timerEnd = timerDuration + System.currentTimeMillis();
      } else {
         timerActive = false;
         timerEnd = -1L;
      }

      levelEventCount = 0;
      levelEventTotal = 0;
      Actor.lastCheckpoint = -1;
      if (!resume) {
         levelCollected = 0;
         checkpointCollected = 0;
         return;
      }

      // A resume restores the item count reached at the checkpoint.
      levelCollected = checkpointCollected;
   }

   private static byte[] readMap(int entry) throws IOException {
      // The map's width and height are the first two shorts of the entry that follows it; the
      // shared mapWidth and mapHeight take them.
      byte[] data = readEntry(entry);
      seekEntry(entry + 1);
      mapWidth = readPackShort();
      mapHeight = readPackShort();
      return data;
   }

   private static void loadMaps(int levelIndex) throws IOException {
      // The top layer comes from entries 8 to 10, the collision map from 1 and 2, the bottom layer
      // from 4 to 6; level kind 5 takes its top-layer size from the collision map.
      if (levelTypes[levelIndex] != 5) {
         openPack(topLayerPacks[levelIndex]);
         topMap = readMap(8);
         topFlips = readEntry(10);
         topMapWidth = mapWidth;
         topMapHeight = mapHeight;
         layerWidth = mapWidth;
         closePack();
      }

      openPack(levelPacks[levelIndex]);
      collisionMap = readMap(1);
      if (levelTypes[levelIndex] == 5) {
         topMapWidth = mapWidth;
         topMapHeight = mapHeight;
      }

      bottomMap = readMap(4);
      bottomFlips = readEntry(6);
      mapPixelWidth = mapWidth * 10;
      mapPixelHeight = mapHeight * 10;
      closePack();

      // Collision value -1 (byte 255) is treated as empty.
      for (int i = 0; i < collisionMap.length; i++) {
         if (collisionMap[i] == -1) {
            collisionMap[i] = 0;
         }
      }

      // The undo stack referred to the old map and is discarded.
      tileUndoTop = -1;
   }

   private static void freeMaps() {
      bottomMap = null;
      bottomFlips = null;
      collisionMap = null;
      topMap = null;
      topFlips = null;
   }

   public static int getTile(int col, int row) {
      // Cells left or right of the map, below it, or above it read as 20, the value blockTile
      // writes.
      if (col >= 0 && col < mapWidth && row < mapHeight) {
         if (row < 0) {
            return 20;
         }

         return collisionMap[col + row * mapWidth];
      }

      return 20;
   }

   public static void setTile(int col, int row, int value) {
      if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
         collisionMap[col + row * mapWidth] = (byte) value;
      }
   }

   public static int sin(int angle) {
      // Any angle in degrees is folded into 0 to 359, then scaled to the 256 entries: 90 maps to
      // index 90 * 256 / 360 = 64.
      for (; angle < 0; angle += 360) {}

      return sinTable[(angle % 360 << 8) / 360];
   }

   public static int cos(int angle) {
      // cos(0) reads sin(90), index 64.
      return sin(90 - angle);
   }

   public static int randomRange(int min, int max) {
      // Returns min up to max - 1 for max > min: min 2 and max 5 give 2 + value % 3, so 2 to 4.
      // Equal bounds return max.
      if (max != min) {
         int value;
         if ((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min);
      }

      return max;
   }

   // octagonal approximation of the vector length
   public static int distance(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      }

      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      // Example: dx = dy = 100 gives 200 - 50 - 25 + 12 = 137, against a true length of about 141;
      // with one component 0 the other is returned exactly.
      int shorter = dx > dy ? dy : dx;
      return dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
   }

   // maps a vector to one of seven direction steps from up to down
   public static int direction(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }

      if (dx == 0) {
         if (dy > 0) {
            return 6;
         }

         return 0;
      }

      if (dy == 0) {
         return 3;
      }

      // slope is |dy| * 256 / |dx|: dx 10 and dy 10 give 256, between 215 and 443, so 5 when dy is
      // positive and 1 otherwise.
      int slope;
      if ((slope = (dy << 8) / dx) < 0) {
         slope = -slope;
      }

      if (slope <= 90) {
         return 3;
      }

      if (slope <= 215) {
         if (dy > 0) {
            return 4;
         }

         return 2;
      }

      if (slope <= 443) {
         if (dy > 0) {
            return 5;
         }

         return 1;
      }

      if (dy > 0) {
         return 6;
      }

      return 0;
   }

   private static SpriteSheet loadSprite(int entry) throws IOException {
      // Reads the entry from whichever pack is currently open.
      SpriteSheet sheet = new SpriteSheet();
      sheet.loadData(readEntry(entry), 0, entry);
      return sheet;
   }

   public static SpriteSheet getSprite(int id) {
      return sprites[id];
   }

   private static void loadTexts(int group) throws IOException {
      openPack("/10");
      // The entry starts with a little-endian int count, then count int offsets relative to the
      // string area that begins at 4 + count * 4: with count 3 the strings start at byte 16.
      textData[group] = readEntry(group);
      closePack();
      byte[] data = textData[group];
      int count = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[0] & 0xff;
      textOffsets[group] = new short[count + 1];
      int pos = 4;
      int base = 4 + (count << 2);
      textOffsets[group][0] = (short) base;

      for (int i = 0; i < count; i++) {
         textOffsets[group][i + 1] = (short) (base + ((data[pos + 3] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16
               | (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff));
         pos += 4;
      }
   }

   static String getText(int group, int index) {
      // Returns "" for out-of-range indexes, empty strings and decoding failures; strings are
      // UTF-8.
      if (index >= 0 && index < textOffsets[group].length) {
         int length;
         if ((length = (textOffsets[group][index + 1] & 0xffff) - (textOffsets[group][index] & 0xffff)) == 0) {
            return "";
         }

         try {
            return new String(textData[group], textOffsets[group][index], length, "UTF-8");
         } catch (Exception ex) {
            return "";
         }
      }

      return "";
   }

   static int writeByte(byte[] buffer, int pos, int value) {
      // All multi-byte values are little-endian; each writer returns the position after the value.
      buffer[pos++] = (byte) value;
      return pos;
   }

   static int writeShort(byte[] buffer, int pos, short value) {
      buffer[pos++] = (byte) value;
      buffer[pos++] = (byte) (value >>> 8);
      return pos;
   }

   private static int writeInt(byte[] buffer, int pos, int value) {
      buffer[pos++] = (byte) value;
      buffer[pos++] = (byte) (value >>> 8);
      buffer[pos++] = (byte) (value >>> 16);
      buffer[pos++] = (byte) (value >>> 24);
      return pos;
   }

   static byte readByte(byte[] buffer, int pos) {
      return buffer[pos];
   }

   private static short readShort(byte[] buffer, int pos) {
      // The result is sign-extended, so values from 32768 to 65535 read back negative.
      return (short) (buffer[pos++] & 0xff | (buffer[pos] & 0xff) << 8);
   }

   private static int readInt(byte[] buffer, int pos) {
      return buffer[pos++] & 0xff | (buffer[pos++] & 0xff) << 8 | (buffer[pos++] & 0xff) << 16 | (buffer[pos] & 0xff) << 24;
   }

   // packs may be split into several resource files: name, name.1, name.2 ...
   private static void openPack(String name) throws IOException {
      // Opening the pack that is already named returns at once, even after closePack; seekEntry
      // then reopens the stream from the kept chunk tables.
      if (packName != null && name.compareTo(packName) == 0) {
         return;
      }

      if (packStream != null) {
         closePack();
      }

      packName = name;
      packStream = name.getClass().getResourceAsStream(packName);
      // Header: entry count, chunk count, then the first entry of each chunk, all shorts; chunk
      // 0's offset table follows.
      packEntryCount = (short) readPackShort();
      chunkFirstEntries = new short[chunkCount = (short) readPackShort()];

      for (int i = 0; i < chunkCount; i++) {
         chunkFirstEntries[i] = (short) readPackShort();
      }

      currentChunk = 0;
      readEntryOffsets();
   }

   private static void readEntryOffsets() throws IOException {
      int count;
      // The last chunk holds the remaining entries; one extra offset lets the last entry's size be
      // computed.
      if (currentChunk == chunkCount - 1) {
         count = packEntryCount - chunkFirstEntries[currentChunk];
      } else {
         count = chunkFirstEntries[currentChunk + 1] - chunkFirstEntries[currentChunk];
      }

      entryOffsets = new int[count + 1];

      for (int i = 0; i < count + 1; i++) {
         entryOffsets[i] = readPackInt();
      }
   }

   private static void closePack() throws IOException {
      // packName and the chunk tables are kept, so seekEntry can reopen the same pack.
      if (packStream != null) {
         packStream.close();
         packStream = null;
      }

      packPosition = 0;
      System.gc();
   }

   private static int seekEntry(int entry) throws IOException {
      int chunk;
      // Picks the last chunk whose first entry is not above the requested one: with
      // chunkFirstEntries {0, 40}, entry 45 is chunk 1, index 5 of its table.
      for (chunk = chunkCount - 1; chunk >= 0 && chunkFirstEntries[chunk] > entry; chunk--) {}

      if (currentChunk != chunk) {
         currentChunk = chunk;
         closePack();
         if (currentChunk == 0) {
            // Reopening chunk 0 skips its header shorts before reading the offset table.
            packStream = packName.getClass().getResourceAsStream(packName);
            readPackShort();
            readPackShort();

            for (int i = 0; i < chunkCount; i++) {
               readPackShort();
            }
         } else {
            packStream = packName.getClass().getResourceAsStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
         }

         readEntryOffsets();
      } else if (packStream == null) {
         if (currentChunk == 0) {
            packStream = packName.getClass().getResourceAsStream(packName);
         } else {
            packStream = packName.getClass().getResourceAsStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
         }
      }

      int index = entry - chunkFirstEntries[currentChunk];
      int offset = entryOffsets[index];
      // One byte precedes every entry's data, so the size is the offset difference minus 1;
      // readPackByte below consumes that byte.
      int size = entryOffsets[index + 1] - entryOffsets[index] - 1;
      int target = offset;
      // Offsets are positions from the start of the chunk resource: seeking forward skips the
      // difference, seeking backward reopens the stream and skips from 0.
      if (packPosition != target) {
         if (packPosition > target) {
            closePack();
            if (currentChunk == 0) {
               packStream = packName.getClass().getResourceAsStream(packName);
            } else {
               packStream = packName.getClass()
                     .getResourceAsStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
            }
         } else {
            target -= packPosition;
         }

         skipBytes(target);
      }

      readPackByte();
      return size;
   }

   private static byte[] readEntry(int entry) throws IOException {
      int size;
      // An entry whose offsets differ by 1 or less gives a negative size and returns null.
      if ((size = seekEntry(entry)) < 0) {
         return null;
      }

      byte[] data;
      readFully(data = new byte[size], 0, data.length);
      return data;
   }

   private static void skipBytes(int count) throws IOException {
      if (count == 0) {
         return;
      }

      // Skips by reading into a shared 256-byte buffer, so packPosition stays in step with the
      // stream.
      if (skipBuffer == null) {
         skipBuffer = new byte[256];
      }

      for (; count > 256; count -= 256) {
         readFully(skipBuffer, 0, 256);
      }

      if (count > 0) {
         readFully(skipBuffer, 0, count);
      }
   }

   private static int readPackByte() throws IOException {
      int value;
      // End of stream returns -1 without advancing packPosition.
      if ((value = packStream.read()) >= 0) {
         packPosition++;
      }

      return value;
   }

   private static int readPackShort() throws IOException {
      return readPackByte() & 0xff | (readPackByte() & 0xff) << 8;
   }

   private static int readPackInt() throws IOException {
      return readPackByte() & 0xff | (readPackByte() & 0xff) << 8 | ((readPackByte() & 0xff) << 16 | (readPackByte() & 0xff) << 24);
   }

   private static int readFully(byte[] buffer, int offset, int length) throws IOException {
      int pos = 0;
      int remaining = length;

      // Loops until the requested bytes arrive, since a single read may return fewer.
      while (remaining > 0) {
         int read = packStream.read(buffer, pos, remaining);
         remaining -= read;
         pos += read;
      }

      packPosition += length;
      return length;
   }

   private static String getMenuText(int menu, int item) {
      // Labels come from text group 0 at the value stored in the menu row.
      return getText(0, menus[menu][item]);
   }

   private static void drawMenuBackground(int top) {
      graphics.setClip(0, 0, 128, 160);

      // vertical grey gradient, brightest in the middle
      for (int line = 0; line < 160; line++) {
         if (line < 80) {
            graphics.setColor(200 + line * 55 / 80 | 200 + line * 55 / 80 << 8 | 200 + line * 55 / 80 << 16);
         } else {
            graphics.setColor(255 - 55 * (line - 80) / 80 | 255 - 55 * (line - 80) / 80 << 8 | 255 - 55 * (line - 80) / 80 << 16);
         }

         graphics.drawLine(0, line, 128, line);
      }

      // Only a top of 0 draws the title image, and never on screens 12 to 14.
      if (top == 0 && screenState != 12 && screenState != 13 && screenState != 14) {
         if (titleImage == null) {
            loadTitleImage();
         }

         if (top > 160) {
            graphics.drawImage(titleBackground, 0, 0, 0);
            top -= 160;
         }

         graphics.drawImage(titleImage, 64, top, 17);
      }
   }

   private static void drawMenuFrame(int menu, int y, int extra) {
      // Id 999 is the fixed 131-pixel frame with the two arrow icons used by state 5; other ids
      // outside 0 to 5 draw nothing.
      if (menu != 0 && menu != 1 && menu != 2 && menu != 3 && menu != 4 && menu != 5) {
         if (menu == 999) {
            int top = y - 28;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRoundRect(1, top - 6, 125, 131, 10, 10);
            graphics.setColor(8421504);
            graphics.drawRoundRect(1, top - 6, 125, 131, 10, 10);
            graphics.setColor(8421504);
            graphics.drawRect(7, top, 113, 119);
            graphics.fillRect(7, top, 113, 119);
            graphics.setColor(11534336);
            graphics.drawRect(7, top, 113, 15);
            graphics.fillRect(7, top, 113, 15);
            sprites[49].drawFrame(graphics, 0, 64, top, 0, 0, 0);
            menuIcons[2].x = -1;
            menuIcons[2].y = 94;
            menuIcons[2].setAction(3);
            menuIcons[2].animate(0, 0);
            menuIcons[2].advance();
            menuIcons[3].x = 129;
            menuIcons[3].y = 94;
            menuIcons[3].setAction(4);
            menuIcons[3].animate(0, 0);
            menuIcons[3].advance();
         }

         return;
      }

      int header = 28;
      // Menu 5 adds extra + 15 pixels of header room above its rows for the question text.
      if (menu == 5) {
         header = 28 + (extra + 15);
      }

      int top = y - header;
      int rows = menus[menu].length;
      // Menus 0 and 3 show at most visibleMenuRows rows and turn on menuScrolling; the level list
      // always shows visibleLevelRows rows.
      if (menu != 0 && menu != 3) {
         menuScrolling = false;
      } else {
         menuScrolling = true;
         if (rows > visibleMenuRows) {
            rows = visibleMenuRows;
         }
      }

      if (menu == 2) {
         rows = visibleLevelRows;
      }

      // Height is 16 pixels per row plus the header minus 7: the in-game menu's 6 rows with header
      // 28 give 117.
      int height = (rows << 4) + header - 7;
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(16777215);
      graphics.fillRoundRect(1, top - 6, 125, height + 11, 10, 10);
      graphics.setColor(8421504);
      graphics.drawRoundRect(1, top - 6, 125, height - 1 + 12, 10, 10);
      graphics.setColor(8421504);
      graphics.drawRect(6, top - 1, 115, height - 1 + 1);
      graphics.fillRect(6, top - 1, 115, height - 1 + 1);
      graphics.setColor(11534336);
      graphics.drawRect(7, top, 113, 15);
      graphics.fillRect(7, top, 113, 15);
      sprites[49].drawFrame(graphics, 0, 64, top, 0, 0, 0);
   }

   private static void drawMenu(int menu, int x, int y) {
      drawMenuFrame(menu, y, 0);
      drawMenuItems(menu, 64, y);
   }

   private static void drawMenuItems(int menu, int x, int y) {
      // Rows are drawn 15 pixels left of the given x.
      x -= 15;
      if (menu == 2) {
         font.setPalette(1);
         font.drawString(graphics, getText(0, 3), 64, y - 20 - 3, 17);
         font.setPalette(0);
         int lastLevel = unlockedLevels - 1 < levelGroupStarts[levelGroup + 1] ? unlockedLevels : levelGroupStarts[levelGroup + 1];
         int shown = 0;

         // Rows before menuIndex - (visibleLevelRows - 1) are skipped and shift y up by 16 each:
         // with menuIndex 4 and 3 visible rows, rows 0 and 1 are skipped and row 2 lands at the
         // original y.
         for (int item = 0; item < lastLevel - levelGroupStarts[levelGroup]; item++) {
            if (menuIndex - item > visibleLevelRows - 1) {
               y -= 16;
            } else {
               shown++;
               if (shown <= visibleLevelRows) {
                  int rowY = y + item * 16;
                  if (menuIndex == item) {
                     graphics.setColor(16777215);
                     graphics.fillRect(7, rowY - 7, 114, 15);
                     graphics.setColor(11534336);
                     graphics.fillTriangle(11, rowY + 2, 11, rowY - 4, 14, rowY - 1);
                     // Icon frames item + 19 mark the selected row and item + 9 the others.
                     sprites[49].drawFrame(graphics, item + 19, 24, rowY - 7 + 2, 0, 0, 0);
                  } else {
                     graphics.setColor(11053224);
                     graphics.fillRect(7, rowY - 7, 114, 15);
                     sprites[49].drawFrame(graphics, item + 9, 24, rowY - 7 + 2, 0, 0, 0);
                  }

                  String label = new StringBuffer().append(getMenuText(2, 0)).append(" ").append(item + levelGroupStarts[levelGroup] + 1).toString();
                  font.setPalette(menuIndex == item ? 2 : 0);
                  font.drawString(graphics, label, 54, rowY, 6);
                  if (lastLevel - levelGroupStarts[levelGroup] > visibleLevelRows) {
                     graphics.setColor(11534336);
                     graphics.fillTriangle(111, 85, 114, 82, 117, 85);
                  }

                  if (lastLevel - levelGroupStarts[levelGroup] > visibleLevelRows) {
                     graphics.setColor(11534336);
                     graphics.fillTriangle(111, 85 + 16 * (visibleLevelRows - 1), 114, 85 + 16 * (visibleLevelRows - 1) + 3, 117,
                           85 + 16 * (visibleLevelRows - 1));
                  }
               }
            }
         }
      } else {
         int titleId = -1;
         switch (menu) {
         case 0:
            titleId = 0;
            break;
         case 1:
            titleId = 78;
            break;
         case 3:
            titleId = 0;
            break;
         default:
            break;
         }

         if (titleId != -1) {
            font.setPalette(1);
            font.drawString(graphics, getText(0, titleId), 64, y - 20 - 3, 17);
            font.setPalette(0);
         }

         int shown = 0;
         int end;
         // With scrolling, rows from menuScroll up to visibleMenuRows are drawn; otherwise all
         // rows, with menuScroll reset.
         if (menuScrolling) {
            end = menuScroll + visibleMenuRows;
         } else {
            end = menus[menu].length;
            menuScroll = 0;
         }

         for (int item = menuScroll; item < menus[menu].length && item < end; item++) {
            // Menus 0 and 3 hide code 45 unless Dialog is available and code 108 unless Dialog has
            // a link; hidden rows take no vertical space.
            if (menu != 0 && menu != 3 || (Dialog.isAvailable() || menus[menu][item] != 45) && (Dialog.hasLink() || menus[menu][item] != 108)) {
               int textX = x;
               if (menu == 0 || menu == 1 || menu == 3) {
                  textX = x - 10;
               }

               if (menu == 0 || menu == 3) {
                  textX -= 10;
               }

               int rowY = y + shown * 16;
               if (menuIndex == item) {
                  graphics.setColor(16777215);
                  graphics.fillRect(7, rowY - 7, 114, 15);
                  graphics.setColor(11534336);
                  graphics.fillTriangle(11, rowY + 2, 11, rowY - 4, 14, rowY - 1);
                  sprites[49].drawFrame(graphics, item + 19, 19, rowY - 7 + 2, 0, 0, 0);
               } else {
                  graphics.setColor(11053224);
                  graphics.fillRect(7, rowY - 7, 114, 15);
                  sprites[49].drawFrame(graphics, item + 9, 19, rowY - 7 + 2, 0, 0, 0);
               }

               String label = getMenuText(menu, item);
               font.setPalette(menuIndex == item ? 2 : 0);
               // Rows for code 45 or 108 on menus 0 and 3 use palette 1 when not selected.
               if ((menu == 0 || menu == 3) && (Dialog.isAvailable() && menus[menu][item] == 45 || Dialog.hasLink() && menus[menu][item] == 108)) {
                  font.setPalette(menuIndex == item ? 2 : 1);
               }

               if (menus[menu][item] == 23) {
                  if (menu == 1) {
                     font.drawString(graphics, new StringBuffer().append(label).append(": ").append(soundEnabled ? getText(0, 21) : getText(0, 22))
                           .toString(), textX, rowY, 6);
                  } else {
                     font.drawString(graphics, new StringBuffer().append(label).append(": ").append(soundEnabled ? getText(0, 21) : getText(0, 22))
                           .toString(), textX, rowY, 6);
                  }
               } else if (menu == 4) {
                  int palette = font.getPalette();
                  // On the difficulty list the third row uses palette 4 until difficulty reaches
                  // 2, the same condition that keeps navigation from reaching it.
                  if (item == 2 && difficulty < 2 && menu == 4) {
                     font.setPalette(4);
                  }

                  font.drawString(graphics, label, textX, rowY, 6);
                  font.setPalette(palette);
               } else if (Dialog.isAvailable() && menus[menu][item] == 45) {
                  // long shop label scrolls inside its slot
                  font.measureWidth(label);
                  // Restarts once the label has scrolled to within 50 pixels of its end: a
                  // 100-pixel label resets when marqueeOffset reaches 100, and labels of 65 pixels
                  // or less never move.
                  if ((marqueeOffset >> 1) - SpriteSheet.textWidth >= -50) {
                     marqueeOffset = 0;
                  }

                  if (SpriteSheet.textWidth > 65) {
                     marqueeOffset++;
                  }

                  graphics.setClip(textX, rowY - 8, 65, 16);
                  font.drawString(graphics, label, textX - (marqueeOffset >> 1), rowY, 6);
                  graphics.setClip(0, 0, 128, 160);
               } else if (menu == 5) {
                  font.drawString(graphics, label, 64, rowY, 3);
               } else {
                  font.drawString(graphics, label, textX, rowY, 6);
               }

               // The marker beside code 45 blinks until hint bit 16 is set.
               if ((menu == 0 || menu == 3) && Dialog.isAvailable() && menus[menu][item] == 45 && isHintNew(16) && frameCount % 10 < 5) {
                  sprites[15].drawFrame(graphics, 95, 94, rowY - 3, 0, 0, 0);
               }

               shown++;
               if (menuScrolling) {
                  // With scrolling the row counter wraps every visibleMenuRows rows.
                  shown %= visibleMenuRows;
               }

               if (menu == 0 || menu == 3) {
                  graphics.setColor(11534336);
                  graphics.fillTriangle(113, y, 116, y - 3, 119, y);
                  graphics.fillTriangle(113, y + 16 * (visibleLevelRows - 1), 116, y + 16 * (visibleLevelRows - 1) + 3, 119, y + 16 * (visibleLevelRows - 1));
               }
            }
         }
      }

      // The right softkey label only appears on menus 1, 2 and 4 or while a prompt is open.
      drawSoftkeys(menu != 1 && menu != 2 && menu != 4 && !confirmOpen ? null : getText(0, 17), getText(0, 16));
   }

   private static void handleMenuNavigation(int count) {
      if (count <= 0) {
         return;
      }

      if (isKeyPressed(16388)) {
         // The difficulty list wraps between 0 and 1, or 0 and 2 once difficulty is 2.
         if (menuId == 4) {
            if (--menuIndex < 0) {
               menuIndex = difficulty == 2 ? 2 : 1;
            }
            return;
         }

         // Moving up from the first row wraps to the last and scrolls so the last rows are
         // visible; moving above the scroll window scrolls it up one row.
         if (--menuIndex < 0) {
            menuIndex = count - 1;
            menuScroll = count - visibleMenuRows;
         } else {
            menuIndex %= count;
         }

         if (menuIndex < menuScroll) {
            menuScroll--;
         }

         // skip entries that are hidden on this device
         if ((menuId == 0 || menuId == 3) && (!Dialog.isAvailable() && menus[menuId][menuIndex] == 45 || !Dialog.hasLink() && menus[menuId][menuIndex] == 108)) {
            // A hidden row on menus 0 and 3 is skipped by stepping once more in the same
            // direction, so two adjacent hidden rows are not handled.
            menuIndex = (menuIndex += count - 1) % count;
            return;
         }
      } else if (isKeyPressed(33024)) {
         if (menuId == 4) {
            if (++menuIndex > (difficulty == 2 ? 2 : 1)) {
               menuIndex = 0;
            }
            return;
         }

         // With 8 rows and 3 visible, moving from index 2 to 3 raises menuScroll to 1; the scroll
         // never passes count - visibleMenuRows, and wrapping to 0 resets it.
         if ((menuIndex = ++menuIndex % count) >= visibleMenuRows && ++menuScroll + visibleMenuRows > count) {
            menuScroll--;
         }

         if (menuIndex == 0) {
            menuScroll = 0;
         }

         if ((menuId == 0 || menuId == 3) && (!Dialog.isAvailable() && menus[menuId][menuIndex] == 45 || !Dialog.hasLink() && menus[menuId][menuIndex] == 108)) {
            menuIndex = ++menuIndex % count;
         }
      }
   }

   private static void resetCutscenes() {
      // Marks every scene as not started and rewinds each track to the offset in its two trailing
      // bytes; must run after the scripts are loaded.
      cutsceneInterrupted = false;

      for (int i = 0; i < cutsceneFrames.length; i++) {
         cutsceneFrames[i] = -1;
      }

      for (int scene = 0; scene < cutsceneIds.length; scene++) {
         byte[][] tracks = cutscenes[scene];

         for (int track = 0; track < tracks.length; track++) {
            byte[] data = tracks[track];
            cutsceneTrackPos[scene][track] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
         }
      }
   }

   public static void startCutscene(int scene) {
      // Locks the camera for the script, starts at frame 0 and narrows the view with 17-pixel
      // bars; keys pressed so far are discarded.
      pendingCutscene = scene;
      cameraLocked = true;
      cutsceneFrames[scene] = 0;
      targetLetterbox = 17;
      clearKeys();
   }

   public static int findCutscene(int id) {
      // Maps a script id to its scene index, -1 when none.
      for (int i = 0; i < cutsceneIds.length; i++) {
         if (cutsceneIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   private static boolean isCutscenePlaying() {
      // A dialog opened by a script pauses every scene until state 21 clears cutsceneInterrupted.
      if (cutsceneInterrupted) {
         return false;
      }

      if (cutsceneFrames != null) {
         for (int i = 0; i < cutsceneFrames.length; i++) {
            if (cutsceneFrames[i] >= 0) {
               return true;
            }
         }
      }

      return false;
   }

   private static void updateCutscenes() {
      // A running timer is cancelled as soon as a script plays.
      if (timerActive) {
         timerActive = false;
         timerEnd = -1L;
      }

      if (cutsceneInterrupted) {
         return;
      }

      Actor skipTarget = null;
      // The 131072 key requests a skip, which updateGame carries out after this call.
      if (isKeyPressed(131072)) {
         cutsceneSkip = true;
      }

      for (int scene = 0; scene < cutsceneIds.length; scene++) {
         if (cutsceneFrames[scene] >= 0) {
            boolean finished = true;
            byte[][] tracks = cutscenes[scene];
            // The frame is read before incrementing, so the first call after startCutscene runs
            // frame 0.
            short frame = cutsceneFrames[scene]++;

            for (int track = 0; track < tracks.length; track++) {
               Actor target = null;
               byte[] data = tracks[track];
               // Each track only examines the key at its current position; a track that reached
               // its trailing bytes is done.
               if (cutsceneTrackPos[scene][track] < data.length - 2) {
                  byte trackType;
                  // type 1 moves the camera, 2 drives a level actor, 3 a temporary one
                  switch (trackType = data[0]) {
                  case 2:
                     target = findActor((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                     break;
                  case 3: {
                     short spawnType = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                     // The id combines spawn type, scene and track: type 5, scene 1, track 2 gives
                     // 5 * 65536 + 256 + 2 = 327938, so the same temporary actor is found on later
                     // frames.
                     int spawnId = (spawnType << 16) + (scene << 8) + track;
                     Actor existing = null;

                     for (int i = 0; i < cutsceneActorCount; i++) {
                        if (cutsceneActors[i] != null && cutsceneActors[i].id == spawnId) {
                           existing = cutsceneActors[i];
                           break;
                        }
                     }

                     target = existing;
                     if (existing == null) {
                        // spawnObject leaves the new actor in Actor.lastSpawned, which is taken
                        // and cleared here; at most 10 are tracked for removal and drawing.
                        hero.spawnObject(0, spawnType, 0, 200);
                        target = Actor.lastSpawned;
                        Actor.lastSpawned = null;
                        target.id = spawnId;
                        target.facingLeft = false;
                        if (cutsceneActorCount < maxCutsceneActors) {
                           cutsceneActors[cutsceneActorCount++] = target;
                        }
                     }
                     break;
                  }
                  default:
                     break;
                  }

                  int pos = cutsceneTrackPos[scene][track];
                  int destX = 0;
                  int destY = 0;
                  short targetFrame = -1;
                  short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                  pos += 2;
                  byte commandCount = data[pos++];

                  for (int command = 0; command < commandCount; command++) {
                     byte code;
                     // Commands coded 100 and above act only on the exact key frame: 100 moves a
                     // level actor with moveTo, 104 starts a shake; the rest are skipped by size.
                     if ((code = data[pos++]) >= 100) {
                        int argPos = pos;
                        int size = commandSize(code);
                        if (frame == keyFrame) {
                           switch (code) {
                           case 100: {
                              short actorId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                              argPos += 2;
                              short moveX = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                              argPos += 2;
                              short moveY = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                              findActor(actorId).moveTo(moveX, moveY);
                              break;
                           }
                           case 104:
                              shake((short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)));
                              break;
                           default:
                              break;
                           }
                        }

                        pos += size;
                     } else {
                        switch (code) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41: {
                           short pointX = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                           pos += 2;
                           short pointY = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                           pos += 2;
                           // Until the key frame arrives, a position command sets the destination
                           // and target frame for the interpolation below; code 12 centres the
                           // view on the point and codes 11 and 12 clamp it to the map.
                           if (frame <= keyFrame) {
                              destX = pointX;
                              destY = pointY;
                              if (code == 12) {
                                 destX -= 64;
                                 destY -= 71;
                              }

                              if (code == 11 || code == 12) {
                                 if (destX < 0) {
                                    destX = 0;
                                 } else if (destX > mapPixelWidth - 128) {
                                    destX = mapPixelWidth - 128;
                                 }

                                 if (destY < 0) {
                                    destY = 0;
                                 } else if (destY > mapPixelHeight - 143) {
                                    destY = mapPixelHeight - 143;
                                 }
                              }

                              targetFrame = keyFrame;
                           }

                           // A temporary actor is placed at a frame-0 key's position immediately.
                           if (trackType == 3 && frame == 0 && keyFrame == 0) {
                              target.x = pointX;
                              target.y = pointY;
                           }
                           continue;
                        }
                        case 22:
                        case 32:
                        case 42:
                           if (keyFrame <= frame) {
                              int anim;
                              // Animation numbers are stored as unsigned bytes.
                              if ((anim = data[pos]) < 0) {
                                 anim += 256;
                              }

                              target.setAction(anim);
                           }

                           pos++;
                           continue;
                        case 23:
                        case 43:
                           if (keyFrame <= frame) {
                              // Codes 23 and 43 set the flag bits taken from bits >> 16 and copy
                              // flag bit 0 into facingLeft; codes 24 and 44 clear those bits.
                              int bits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                              target.flags |= bits >> 16;
                              target.facingLeft = (target.flags & 1) != 0;
                           }

                           pos += 4;
                           continue;
                        case 24:
                        case 44:
                           if (keyFrame <= frame) {
                              int bits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                              target.flags &= ~(bits >> 16);
                           }

                           pos += 4;
                           continue;
                        case 34:
                        case 35:
                        case 36: {
                           // Codes 34 to 36 read an actor id into skipTarget; their arguments are
                           // then read and skipped, because a non-null skipTarget is only cleared.
                           int actorId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                           pos += 2;
                           skipTarget = findActor(actorId);
                           break;
                        }
                        case 37:
                        case 38:
                        case 39:
                           break;
                        default:
                           continue;
                        }

                        // Number of 2-byte arguments: (code - 34) % 3 + 1, so 37 takes one, 38 two
                        // and 39 three.
                        int argCount = (code - 34) % 3 + 1;
                        int thirdArg = -1;
                        int secondArg = -1;
                        int firstArg = -1;
                        if (argCount >= 1) {
                           firstArg = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                           pos += 2;
                        }

                        if (argCount >= 2) {
                           secondArg = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                           pos += 2;
                        }

                        if (argCount >= 3) {
                           thirdArg = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                           pos += 2;
                        }

                        if (skipTarget != null) {
                           skipTarget = null;
                        } else if (keyFrame == frame) {
                           // On its key frame, code 38 sets the letterbox to 80, 17 or 0 or opens
                           // the results screen; code 39 with first argument 0 shows dialog lines
                           // secondArg to thirdArg of the level's text group.
                           if (argCount != 1) {
                              if (argCount == 2) {
                                 switch (firstArg) {
                                 case 0:
                                    targetLetterbox = 80;
                                    break;
                                 case 1:
                                    targetLetterbox = 17;
                                    break;
                                 case 2:
                                    targetLetterbox = 0;
                                    break;
                                 case 3:
                                    setState(15);
                                    break;
                                 default:
                                    break;
                                 }
                              } else if (argCount == 3) {
                                 switch (firstArg) {
                                 case 0:
                                    if (!cutsceneSkip && showDialog(2, 2 + level, secondArg, thirdArg)) {
                                       setState(21);
                                       cutsceneInterrupted = true;
                                    }
                                    break;
                                 default:
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  }

                  // The track advances once its key frame is reached; before that the same key is
                  // read again next frame.
                  if (keyFrame == frame) {
                     cutsceneTrackPos[scene][track] = pos;
                  } else if (keyFrame < frame) {
                     cutsceneTrackPos[scene][track] = pos;
                  }

                  if (cutsceneTrackPos[scene][track] < data.length - 2) {
                     finished = false;
                  } else if (trackType == 3) {
                     removeActor(target);
                  }

                  // move linearly towards the next key position
                  if (targetFrame >= 0) {
                     // Each frame covers its share of the remaining distance: from 0 towards 100
                     // with the key at frame 4, frame 0 moves 100 / 5 = 20 and frame 1 moves 80 /
                     // 4 = 20, arriving at 100 on frame 4.
                     if (trackType == 1) {
                        scrollX += (destX - scrollX) / (targetFrame - frame + 1);
                        scrollY += (destY - scrollY) / (targetFrame - frame + 1);
                     } else {
                        target.x += (destX - target.x) / (targetFrame - frame + 1);
                        target.y += (destY - target.y) / (targetFrame - frame + 1);
                        target.updateVisibility();
                     }
                  }
               }
            }

            // A finished scene is marked -2 so it is neither playing nor restartable by
            // resetCutscenes' -1 check, the camera is unlocked and the bars open; a hero in action
            // 16 gets a horizontal speed of 1280 in its facing direction.
            if (finished) {
               cameraLocked = false;
               cutsceneFrames[scene] = -2;
               targetLetterbox = 0;

               for (int i = 0; i < cutsceneActorCount; i++) {
                  cutsceneActors[i] = null;
               }

               cutsceneActorCount = 0;
               if (hero.action == 16) {
                  hero.speedX = hero.facingLeft ? -1280 : 1280;
               }
            }
         }
      }
   }

   private static int commandSize(int code) {
      // Valid only for codes 100 to 104.
      return commandSizes[code - 100];
   }

   public static void syncSave(boolean write) {
      try {
         RecordStore store;
         // A single 512-byte record: with no record yet, a read leaves saveData as is and a write
         // adds record 1; afterwards record 1 is overwritten or read. Record-store errors are
         // ignored.
         if ((store = RecordStore.openRecordStore("/assassin.sav", true)).getNumRecords() <= 0) {
            if (!write) {
               store.closeRecordStore();
               return;
            }

            store.addRecord(saveData, 0, 512);
         } else if (write) {
            store.setRecord(1, saveData, 0, 512);
         } else {
            store.getRecord(1, saveData, 0);
         }

         store.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   public static boolean isHintNew(int hint) {
      if ((shownHints & hint) == 0) {
         return true;
      }

      return false;
   }

   public static void markHint(int hint) {
      // Only the low 8 bits are stored, matching the single save byte that holds shownHints.
      shownHints |= hint & 0xff;
   }

   public static boolean isLevelHintNew(int hint) {
      if ((levelHints & hint) == 0) {
         return true;
      }

      return false;
   }

   public static void markLevelHint(int hint) {
      levelHints |= hint & 0xff;
   }

   private static int mapKey(int keyCode) {
      // Codes 1 to 7 are compared by absolute value so negative device codes map to the same bits.
      // Masks elsewhere combine these bits: 16388 = 16384 | 4 for code 1 or KEY_NUM2, 327712 =
      // 262144 | 65536 | 32 for codes 6, 5 or KEY_NUM5.
      switch (Math.abs(keyCode)) {
      case 1:
         return 16384;
      case 2:
         return 32768;
      case 3:
         return 4096;
      case 4:
         return 8192;
      case 5:
         return 65536;
      case 6:
         return 262144;
      case 7:
         return 131072;
      case KEY_POUND:
         return 1024;
      case KEY_STAR:
         return 2048;
      case KEY_NUM0:
         return 1;
      case KEY_NUM1:
         return 2;
      case KEY_NUM2:
         return 4;
      case KEY_NUM3:
         return 8;
      case KEY_NUM4:
         return 16;
      case KEY_NUM5:
         return 32;
      case KEY_NUM6:
         return 64;
      case KEY_NUM7:
         return 128;
      case KEY_NUM8:
         return 256;
      case KEY_NUM9:
         return 512;
      default:
         return 0;
      }
   }

   protected final void keyPressed(int keyCode) {
      pendingPressed |= mapKey(keyCode);
      // On the play screen a running cutscene only accepts a lone 131072 press, and blocked input
      // only accepts a lone KEY_NUM5, code 6 or code 5; anything else clears all keys.
      if (isCutscenePlaying() && pendingPressed != 131072 && screenState == 8 || screenState == 8 && Actor.inputBlocked && pendingPressed != 32 && pendingPressed != 262144 && pendingPressed != 65536) {
         clearKeys();
         return;
      }

      keysHeld |= pendingPressed;
      pendingHeld |= pendingPressed;
   }

   protected final void keyReleased(int keyCode) {
      // Any release drops every held key, so holding two keys and releasing one ends both; a press
      // not yet latched is kept, so a tap within one frame is still seen.
      pendingHeld = 0;
      keysHeld = 0;
      pendingReleased |= mapKey(keyCode);
   }

   public static boolean isKeyHeld(int keys) {
      if ((keysHeld & keys) != 0) {
         return true;
      }

      return false;
   }

   public static boolean isKeyPressed(int keys) {
      if ((keysPressed & keys) != 0) {
         return true;
      }

      return false;
   }

   public static boolean isKeyReleased(int keys) {
      if ((keysReleased & keys) != 0) {
         return true;
      }

      return false;
   }

   public static boolean isKeyTapped(int keys) {
      // True when the pressed keys equal the last non-empty press and fewer than 5 frames have
      // passed, so a quick repeat of the same key reads as a tap.
      if ((keysPressed & keys) != 0 && keysPressed == lastPressed && framesSincePress < 5) {
         return true;
      }

      return false;
   }

   private static boolean anyKeyPressed() {
      if (keysPressed != 0) {
         return true;
      }

      return false;
   }

   public static void clearKeys() {
      // Clears both the latched and the pending masks, so nothing pressed before the call is seen
      // afterwards.
      pendingHeld = 0;
      keysHeld = 0;
      keysPressed = 0;
      keysReleased = 0;
      pendingPressed = 0;
      pendingReleased = 0;
   }

   private static void drawScrollingText() {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 128, 160);
      graphics.setClip(0, 0, 128, 149);
      graphics.setClip(0, 22, 128, textAreaHeight);
      // The text is chosen once per visit: text 27 with the MIDlet version replacing "$VVV" for
      // state 6, text 70 for state 24, text 32 otherwise.
      if (scrollText == null) {
         scrollText = getText(0, 32);
         if (screenState == 6) {
            int pos = (scrollText = getText(0, 27)).indexOf("$VVV");
            scrollText = new StringBuffer().append(scrollText.substring(0, pos))
                  .append(GloftASC2.instance.getAppProperty("MIDlet-Version"))
                  .append(scrollText.substring(pos + 4)).toString();
         } else if (screenState == 24) {
            scrollText = getText(0, 70);
         }
      }

      String text = scrollText;
      int scrollY = textScrollY;
      // Line slots in the wrapping text buffer: (112 / 14 + 1) * 14 = 126 pixels, nine 14-pixel
      // lines.
      int bufferHeight = (textAreaHeight / 14 + 1) * 14;
      if (textLayoutDirty) {
         layoutText(text);
         textLayoutDirty = false;
      }

      // render the newly exposed line into the wrapping buffer
      boolean restart;
      int line;
      // The line at the bottom edge is (134 - textScrollY) / 14, advancing every 14 frames; after
      // lineCount + 9 lines have passed the scroll restarts from the bottom.
      if ((line = (textBufferHeight - scrollY) / 14) >= lineCount + textBufferHeight / 14) {
         restart = true;
      } else {
         int lineY = line * 14 % bufferHeight;
         textBufferGraphics.setColor(16777215);
         textBufferGraphics.fillRect(0, lineY, 128, 14);
         // Lines after the first skip their break character, or both characters of a \n marker.
         if (lineStarts[line] >= 0 && lineStarts[line] < text.length() && text.charAt(lineStarts[line]) == '\\') {
            SpriteSheet.setTextRange(lineStarts[line] + (line > 0 ? 2 : 0), lineStarts[line + 1]);
         } else {
            SpriteSheet.setTextRange(lineStarts[line] + (line > 0 ? 1 : 0), lineStarts[line + 1]);
         }

         font.drawString(textBufferGraphics, text, 64, lineY + 2, 17);
         // The buffer is copied at the scroll offset, plus a second copy below when the first does
         // not reach the bottom of the text area.
         int offset = (scrollY - 22) % bufferHeight;
         graphics.drawImage(textBuffer, 0, offset + 22, 20);
         if (offset + bufferHeight < textAreaHeight) {
            graphics.drawImage(textBuffer, 0, offset + 22 + bufferHeight, 20);
         }

         restart = false;
      }

      textScrollY--;
      if (restart) {
         textScrollY = textBufferHeight;
      }

      SpriteSheet.textStart = -1;
      SpriteSheet.textEnd = -1;
      font.setPalette(0);
      drawSoftkeys(screenState == 24 ? "" : getText(0, 17), screenState == 6 ? "" : getText(0, 16));
      if (isKeyPressed(262144) && screenState == 20) {
         setState(9);
         freeTextBuffer();
         scrollText = null;
         textStyle = -1;
         return;
      }

      if (isKeyPressed(262144) && screenState == 24) {
         // On difficulty 1, text 109 is shown once more before leaving the final text.
         if (!scrollText.equals(getText(0, 109)) && difficulty == 1) {
            scrollText = getText(0, 109);
            textScrollY = textBufferHeight;
            textLayoutDirty = true;
            return;
         }

         if (Dialog.isAvailable()) {
            setState(27);
         } else {
            setState(2);
         }

         freeTextBuffer();
         scrollText = null;
         textStyle = -1;
         return;
      }

      // Holding the 65568 mask scrolls five pixels per frame instead of one.
      if (isKeyHeld(65568)) {
         textScrollY -= 4;
         return;
      }

      if (isKeyPressed(131072) && screenState != 24) {
         setState(2);
         freeTextBuffer();
         menuScroll = 0;
         scrollText = null;
         textStyle = -1;
      }
   }

   private static void freeTextBuffer() {
      textBuffer = null;
      textBufferGraphics = null;
      System.gc();
   }

   // splits the text into lines of about 25 characters, honouring \n markers
   private static void layoutText(String text) {
      int lines = 0;
      int lineLength = 0;
      int length = text.length();
      int[] breaks = new int[200];

      for (int i = 0; i < lineStarts.length; i++) {
         lineStarts[i] = 0;
      }

      lineStarts[0] = -1;
      lineCount = 0;

      for (int i = 0; i < length; i++) {
         // The first \digit marker sets textStyle; without one it becomes 0 after the loop.
         if (textStyle == -1 && text.charAt(i) == '\\' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
            textStyle = text.charAt(i + 1) - 48;
         }

         // A \n marker within the first 25 characters of a line forces a break there.
         if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N') && lineLength <= 25) {
            breaks[lines++] = i;
            lineStarts[lines] = i;
            lineLength = 0;
            i++;
         } else {
            // Past 25 characters, a space, a \n or the end of the text backs up to the previous
            // space; with none since the last break the line is cut at 25 characters past that
            // break.
            if ((text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N')
                  || text.charAt(i) == ' ' || i == length - 1) && lineLength > 25) {
               do {
                  i--;
               } while (text.charAt(i) != ' ' && i > (lines > 0 ? breaks[lines - 1] : 0));

               if (i == (lines > 0 ? breaks[lines - 1] : 0)) {
                  i = (lines > 0 ? breaks[lines - 1] : 0) + lineLength;
               }

               breaks[lines++] = i;
               lineStarts[lines] = i;
               lineLength = 0;
               if (text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N')) {
                  i++;
               }
               continue;
            }

            lineLength++;
         }
      }

      if (textStyle == -1) {
         textStyle = 0;
      }

      // The text length closes the last line, and lineCount counts all lines.
      breaks[lines++] = length;
      lineStarts[lines] = text.length();
      lineCount = lines;
   }

   private static void loadSounds() {
      try {
         // Preloads the flagged sounds from pack /13 so playing them needs no pack access; errors
         // leave them unloaded.
         openPack("/13");

         for (int i = 0; i < 22; i++) {
            if (cachedSounds[i]) {
               soundStreams[i] = new ByteArrayInputStream(readEntry(i));
            }
         }

         closePack();
      } catch (Exception ex) {
      }
   }

   public static void playMusic(int track) {
      if (track != -1 && soundEnabled) {
         // A new track only starts when no player exists or the current one is not playing, so a
         // request during playback is dropped.
         if (musicPlayer == null || musicPlayer.getState() != Player.STARTED) {
            if (musicPlayer != null) {
               stopMusic();
               currentMusic = -1;
               System.gc();
            }

            currentMusic = track;

            try {
               InputStream stream;
               if (!cachedSounds[track]) {
                  openPack("/13");
                  stream = new ByteArrayInputStream(readEntry(track));
                  closePack();
               } else {
                  (stream = soundStreams[track]).reset();
               }

               (musicPlayer = Manager.createPlayer(stream, "audio/midi")).realize();
               stream.close();
            } catch (Exception ex) {
            }

            try {
               // Each track plays once, and a successful start clears any pending resumeMusic.
               musicPlayer.setLoopCount(1);
               musicPlayer.start();
               resumeMusic = -1;
            } catch (Exception ex) {
            }
         }
      }
   }

   public static void stopMusic() {
      try {
         if (musicPlayer != null) {
            // A playing player is stopped, a prefetched one deallocated, then it is closed and
            // released.
            if (musicPlayer.getState() == Player.STARTED) {
               musicPlayer.stop();
            }

            if (musicPlayer.getState() == Player.PREFETCHED) {
               musicPlayer.deallocate();
            }

            musicPlayer.close();
            musicPlayer = null;
         }
      } catch (Exception ex) {
      }
   }

   public static boolean showDialog(int type, int textGroup, int first, int last) {
      // Returns false without changes when first is -1; callers enter state 21 only on true.
      if (first == -1) {
         return false;
      }

      dialogType = type;
      if (type != 0 && type != 4 && type != 5 && type != 7) {
         // Multi-line types show lines first to last, at least one line and at most 15.
         if (last < first) {
            last = first;
         }

         dialogLineCount = last - first + 1;

         // a leading digit selects the speaker style of the line
         for (int i = 0; i < dialogLineCount; i++) {
            String line;
            // A leading digit on a line is its style and is cut off; lines without one get style
            // 4, drawn at the top like style 0.
            if ((line = getText(textGroup, first + i)).charAt(0) >= '0' && line.charAt(0) <= '9') {
               dialogStyles[i] = line.charAt(0) - 48;
               dialogLines[i] = line.substring(1, line.length());
            } else {
               dialogStyles[i] = 4;
               dialogLines[i] = line.substring(0, line.length());
            }
         }

         dialogLine = 0;
      } else {
         dialogLines[0] = getText(textGroup, first);
      }

      return true;
   }

   private static void drawDialogBox(int x, int y, int width, int height) {
      // Always spans the full 128-pixel width whatever x and width are passed, with a two-line
      // border above and below the box.
      graphics.setColor(16777215);
      graphics.fillRect(0, y, 128, height);
      graphics.setColor(5100522);
      graphics.drawLine(0, y - 2, 128, y - 2);
      graphics.drawLine(0, y + height + 1, 128, y + height + 1);
      graphics.setColor(3306690);
      graphics.drawLine(0, y - 1, 128, y - 1);
      graphics.drawLine(0, y + height, 128, y + height);
   }
}
