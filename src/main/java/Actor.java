import javax.microedition.lcdui.Graphics;

/**
 * Every actor of the game, the hero included, and the icons the menus, the HUD and the dialogs
 * animate. An actor draws the animation given by action from its sheet, one frame per
 * animFrame, each shown for the frame's duration in paint frames.
 */
final class Actor {
   /**
    * The Graphics of the current paint, set by GameState.paint before anything is drawn.
    */
   static Graphics graphics;
   static boolean censored;
   static boolean cheatMode;
   static boolean centerCamera;
   /**
    * Sheet of pack /2 drawn for each layout type, -1 for types that are never drawn.
    */
   static int[] spriteForType = new int[]{0, 1, -1, 3, 4, -1, -1, -1, -1, 5, -1, -1, 11, -1, -1, -1, 21, 17, -1, 8, -1, 48, -1, -1};
   /**
    * Index 1 is the hero's life, drawn by the HUD against GameState.maxHealth.
    */
   static int[] lifeValues = new int[2];
   static int hitStrength;
   static int hitTolerance;
   static int[] hitStrengths = new int[]{2, 3, 4};
   static int[] hitTolerances = new int[]{4, 3, 2};
   static int[] enemyMaxHealth = new int[]{6, 9, 12};
   static int[] heavyMaxHealth = new int[]{12, 18, 24};
   static Actor opponent;
   static int comboIndex = -1;
   static boolean comboActive;
   static int upgradeLevel;
   static int weapons;
   static int abilities;
   static boolean heroLocked;
   static boolean heroHolding;
   static boolean heroCarrying;
   static boolean inputBlocked;
   static boolean lookUp;
   static Actor heldActor;
   static int heldOffsetX;
   static int heldOffsetY;
   static Actor platform;
   static Actor lastSpawned;
   static int lastCheckpoint = -1;
   static int bossHealth;
   static int activeRange = 280;

   SpriteSheet sheet;
   int type;
   int variant;
   int id;
   int saveIndex;
   int x;
   int y;
   int action;
   int animFrame;
   int frameTimer;
   int depth;
   boolean facingLeft;
   int flags;
   int mode;
   int health;
   int speedX;
   int direction;
   int progress;
   int progressMax;
   int awareness;
   int zoneMode;
   int[] cameraAnchor;
   int[] bounds = new int[4];
   int[] visualBounds = new int[4];
   Actor linked;
   Actor attachment;
   private boolean animationDone;
   private static int[] box = new int[4];

   Actor() {
   }

   /**
    * Reads a layout record: params[0] is the type, 1 and 2 the position, 3 the id and 4 the
    * variant.
    */
   Actor(short[] params) {
      type = params[0];
      x = params[1];
      y = params[2];
      id = params[3];
      variant = params[4];
   }

   void init(short[] params) {
      if (spriteForType[type] != -1) {
         sheet = GameState.getSprite(spriteForType[type]);
      }

      updateVisibility();
   }

   /**
    * Starts animation a from its first frame; asking again for the running animation keeps it
    * going, since screens set their icons' action every frame.
    */
   void setAction(int a) {
      if (a == action && sheet != null) {
         return;
      }

      action = a;
      animFrame = 0;
      frameTimer = 0;
      animationDone = false;
   }

   void animate(int dx, int dy) {
      if (sheet != null) {
         sheet.drawAnimFrame(graphics, action, animFrame, x + dx, y + dy, facingLeft ? 1 : 0, 0, 0);
      }
   }

   // Steps the frame timer by one paint frame; past the last frame the animation starts over.
   void advance() {
      if (sheet == null) {
         return;
      }

      if (++frameTimer >= sheet.getFrameDuration(action, animFrame)) {
         frameTimer = 0;
         if (++animFrame >= sheet.getAnimLength(action)) {
            animFrame = 0;
            animationDone = true;
         }
      }
   }

   boolean isAnimationDone() {
      return animationDone;
   }

   // Draws at the world position in the play view, which starts 17 pixels down below the HUD.
   void draw() {
      if ((flags & 0x80) == 0) {
         animate(-GameState.scrollX, 17 - GameState.scrollY);
      }

      advance();
   }

   /**
    * Refreshes bounds and visualBounds from the current frame's box and awareness from the view:
    * 0 inside it, 1 within activeRange of it, 2 beyond. Returns whether the actor is in view.
    */
   boolean updateVisibility() {
      if (sheet != null) {
         sheet.getFrameTransform(box, action, animFrame, 0, facingLeft ? 1 : 0, 0, 0);
      } else {
         box[0] = -5;
         box[1] = -20;
         box[2] = 5;
         box[3] = 0;
      }

      visualBounds[0] = bounds[0] = x + box[0];
      visualBounds[1] = bounds[1] = y + box[1];
      visualBounds[2] = bounds[2] = x + box[2];
      visualBounds[3] = bounds[3] = y + box[3];
      int[] view = GameState.viewRect;
      if (overlaps(visualBounds, view)) {
         awareness = 0;
         return true;
      }

      if (visualBounds[2] > view[0] - activeRange && visualBounds[0] < view[2] + activeRange && visualBounds[3] > view[1] - activeRange
            && visualBounds[1] < view[3] + activeRange) {
         awareness = 1;
      } else {
         awareness = 2;
      }

      return false;
   }

   // Two left, top, right, bottom rectangles meet.
   static boolean overlaps(int[] a, int[] b) {
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   void dispose() {
      sheet = null;
      linked = null;
      attachment = null;
      cameraAnchor = null;
   }

   void update() {
   }

   void sendEvent(int event, int fromX, int fromY, Actor source) {
   }

   void moveTo(int toX, int toY) {
   }

   void spawnObject(int a, int spawnType, int b, int c) {
   }

   void release() {
   }

   void resetFocus() {
   }

   static void setUpgradeLevel(int n) {
      upgradeLevel = n;
   }

   static void addUpgrade(int code) {
   }

   static void resetStatics() {
   }
}
