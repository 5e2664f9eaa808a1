import javax.microedition.lcdui.Graphics;

/**
 * Every actor of the game, the hero included, and the icons the menus, the HUD and the dialogs
 * animate. An actor draws the animation given by action from its sheet, one frame per
 * animFrame, each shown for the frame's duration in paint frames. Positions are world pixels,
 * x the centre and y the feet; speeds are in 1/256 pixels a frame.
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
   /**
    * Life a blow of the hero takes from an enemy, and how well the hero takes an enemy's blow:
    * a blow takes 30 / hitTolerance life. GameState picks them per difficulty from the tables.
    */
   static int hitStrength;
   static int hitTolerance;
   static int[] hitStrengths = new int[]{4, 3, 2};
   static int[] hitTolerances = new int[]{6, 4, 3};
   static int[] enemyMaxHealth = new int[]{6, 9, 12};
   static int[] heavyMaxHealth = new int[]{12, 18, 24};
   /**
    * The enemy engaged with the hero, which the camera keeps in view with it.
    */
   static Actor opponent;
   /**
    * Blows chained in quick succession: -1 and false when none, then 0, 1 and 2.
    */
   static int comboIndex = -1;
   static boolean comboActive;
   /**
    * What the hero may do on a level, granted by GameState.applyUpgrades: upgradeLevel 1 chains
    * blows into combos; ability bits 1 double jump, 2 dash, 4 jump kick, 8 charged blow; every
    * weapon lengthens and strengthens the blow.
    */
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

   // Actions; the sheets number their animations the same way.
   static final int STAND = 0, WALK = 1, JUMP = 2, FALL = 3, CROUCH = 4, STRIKE = 5, HURT = 8, DEAD = 9, DASH = 10, KICK = 11, CHARGE = 12,
         LOOK_UP = 13, DEFEATED = 25, GRABBED = 137, WORKING = 156, CLINCH = 36, PUSHING = 38;
   // Item kinds, layout params[5] of type 4: 0 collected, 1 struck, 2 carried, 3 a task, 4 a platform.
   private static final int STRUCK = 1, CARRIED = 2, TASK = 3, RIDDEN = 4;
   // Item actions: GameState draws the push bar over a crate in 40 and the task bar in 24, so
   // they idle in 39 and 23 until pushed or worked.
   private static final int CRATE = 39, PUSHED = 40, TASK_IDLE = 23, WORKED = 24;
   // Tile values of the collision map: 1 ground, 2 a platform landed on from above, 3 a pit.
   private static final int GROUND = 1, PLATFORM = 2, PIT = 3, WALL = 20;
   private static final int GRAVITY = 160, MAX_FALL = 2048, JUMP_SPEED = -2300, WALK_SPEED = 768, DASH_SPEED = 1536;
   // Keys, as GameState's masks.
   private static final int LEFT_KEY = 4112, RIGHT_KEY = 8256, UP_KEY = 16388, DOWN_KEY = 33024, FIRE_KEY = 65568;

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
   private short[] params;
   private int speedY;
   private int fractionX;
   private int fractionY;
   private int lastX;
   private int lastY;
   private boolean onGround;
   private int halfWidth = 5;
   private int height = 22;
   private int timer;
   private int cooldown;
   private int strikes;
   private int homeX;
   // Frames left to a temporary actor, 0 for one that stays.
   private int lifetime;
   // Animations of a variant sheet (types 3, 4 and 17) start at sheetVariant * variantAnims.
   private int sheetVariant;
   private int variantAnims;
   private static boolean doubleJumped;
   // What the hero struggles with: an enemy that grabbed it, a boss, a crate or a bonus.
   private static Actor struggleWith;
   private static int struggleTimer;
   private static int invulnerable;
   private static int comboTimer;
   private static int chargeFrames;

   Actor() {
   }

   /**
    * Reads a layout record: 0 the type, 1 and 2 the position, 3 the id, 4 the variant, 5 the kind
    * (triggers) or 1 to face left, 6 and 7 a width and height (triggers, zones) or the patrol
    * range (enemies), 8 to 10 values of the type, 11 the variant sheet of types 3, 4 and 17.
    */
   Actor(short[] params) {
      this.params = new short[12];
      System.arraycopy(params, 0, this.params, 0, 12);
      type = params[0];
      x = params[1];
      y = params[2];
      id = params[3];
      variant = params[4];
      facingLeft = type != 2 && params[5] == 1;
   }

   /**
    * Sets up what the type needs; action, frame, position, mode and flags may already have been
    * restored from a checkpoint.
    */
   void init(short[] params) {
      if (spriteForType[type] != -1) {
         sheet = GameState.getSprite(spriteForType[type]);
      }

      homeX = params[1];
      lastX = x;
      lastY = y;
      depth = 10;
      switch (type) {
      case 0:
         halfWidth = 5;
         height = 22;
         break;
      case 3:
         sheetVariant = params[11];
         variantAnims = 32;
         health = enemyMaxHealth[GameState.difficulty];
         break;
      case 1:
         // A guard sleeps at its post until an alert reaches it.
         if (mode == 0) {
            flags |= 0x20;
         }

         health = enemyMaxHealth[GameState.difficulty];
         break;
      case 4:
         sheetVariant = params[11];
         variantAnims = 64;
         depth = 5;
         halfWidth = params[5] == STRUCK || params[5] == CARRIED ? 7 : params[5] == RIDDEN ? 15 : 4;
         height = params[5] == STRUCK || params[5] == CARRIED ? 14 : 8;
         progressMax = params[8];
         if (action == 0) {
            action = params[5] == STRUCK ? CRATE : params[5] == TASK ? TASK_IDLE : params[5] == RIDDEN ? 58 : 0;
         }
         break;
      case 16:
      case 21:
         halfWidth = 9;
         height = 30;
         health = 900;
         if (type == 16 && variant == 1) {
            GameState.specialActor = this;
         }

         if (type == 21) {
            // A mark floats above the waiting boss and goes with it.
            spawnObject(8, 12, 0, 0);
            attachment = lastSpawned;
            lastSpawned = null;
         }
         break;
      case 9:
         halfWidth = 6;
         height = 24;
         health = enemyMaxHealth[GameState.difficulty];
         break;
      case 17:
         sheetVariant = params[11];
         variantAnims = 32;
         halfWidth = 6;
         height = 12;
         progressMax = 60;
         break;
      case 19:
         halfWidth = 8;
         height = 26;
         health = heavyMaxHealth[GameState.difficulty];
         break;
      case 2:
         // A timer start restored while its section ran, or after it was finished.
         if (params[5] == 7 && (action == 6 || action == 7)) {
            GameState.timerActor = this;
            GameState.timerActive = action == 6;
         }
         break;
      case 22:
         zoneMode = params[5];
         cameraAnchor = new int[]{0, 0, params[8], params[9]};
         break;
      case 23:
         // Level settings: the timed section's length in seconds.
         GameState.timerDuration = params[8] * 1000L;
         GameState.timerActor = null;
         GameState.timerActive = false;
         break;
      case 12:
         // Sparks and marks show over the fighters they are spawned on.
         depth = 11;
         break;
      default:
         break;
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

      restartAction(a);
   }

   private void restartAction(int a) {
      action = a;
      animFrame = 0;
      frameTimer = 0;
      animationDone = false;
   }

   private int animation() {
      return action + sheetVariant * variantAnims;
   }

   void animate(int dx, int dy) {
      if (sheet != null) {
         sheet.drawAnimFrame(graphics, animation(), animFrame, x + dx, y + dy, facingLeft ? 1 : 0, 0, 0);
      }
   }

   // Steps the frame timer by one paint frame; past the last frame the animation starts over.
   void advance() {
      if (sheet == null) {
         return;
      }

      if (++frameTimer >= sheet.getFrameDuration(animation(), animFrame)) {
         frameTimer = 0;
         if (++animFrame >= sheet.getAnimLength(animation())) {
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
    * Refreshes bounds (the body, or a trigger's area) and visualBounds (the frame drawn) in world
    * pixels, and awareness from the view: 0 inside it, 1 within activeRange of it, 2 beyond.
    * Returns whether the actor is in view.
    */
   boolean updateVisibility() {
      if (sheet != null) {
         sheet.getFrameTransform(box, animation(), animFrame, 0, facingLeft ? 1 : 0, 0, 0);
      } else {
         box[0] = -halfWidth;
         box[1] = -height;
         box[2] = halfWidth;
         box[3] = 0;
      }

      visualBounds[0] = x + box[0];
      visualBounds[1] = y + box[1];
      visualBounds[2] = x + box[2];
      visualBounds[3] = y + box[3];
      if (params != null && (type == 2 || type == 22)) {
         bounds[0] = x - params[6] / 2;
         bounds[1] = y - params[7];
         bounds[2] = x + params[6] / 2;
         bounds[3] = y;
      } else {
         bounds[0] = x - halfWidth;
         bounds[1] = y - height;
         bounds[2] = x + halfWidth;
         bounds[3] = y;
      }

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
      if (opponent == this) {
         opponent = null;
      }

      sheet = null;
      linked = null;
      attachment = null;
      cameraAnchor = null;
   }

   void update() {
      // A script or a checkpoint may have moved the actor; the fractions only follow its own moves.
      if (x != lastX || y != lastY) {
         fractionX = 0;
         fractionY = 0;
      }

      if (lifetime > 0 && --lifetime == 0) {
         GameState.removeActor(this);
         return;
      }

      switch (type) {
      case 0:
         updateHero();
         break;
      case 2:
         updateTrigger();
         break;
      case 22:
         updateZone();
         break;
      case 1:
      case 3:
      case 9:
      case 16:
      case 19:
      case 21:
         updateEnemy();
         break;
      case 4:
         updateItem();
         break;
      default:
         break;
      }

      lastX = x;
      lastY = y;
      updateVisibility();
   }

   private static boolean solid(int tile) {
      return tile == GROUND || tile == PIT || tile == WALL;
   }

   // The tile under a world pixel; pixels left of or above the map read as the wall.
   private static int tileAt(int px, int py) {
      if (px < 0 || py < 0) {
         return WALL;
      }

      return GameState.getTile(px / 10, py / 10);
   }

   /**
    * Moves by speedX and speedY against the collision map: walls stop the body, ground and
    * platforms (from above) are landed on, and the head stops under ground.
    */
   private void move() {
      int total = (x << 8) + fractionX + speedX;
      int nx = total >> 8;
      fractionX = total & 255;
      if (nx != x) {
         int edge = nx > x ? nx + halfWidth - 1 : nx - halfWidth;
         for (int py = y - height; py < y; py += 10) {
            if (solid(tileAt(edge, py)) || solid(tileAt(edge, y - 1))) {
               nx = nx > x ? edge / 10 * 10 - halfWidth : (edge < 0 ? 0 : edge / 10 * 10 + 10) + halfWidth;
               speedX = 0;
               fractionX = 0;
               break;
            }
         }
      }

      x = nx;
      onGround = speedY >= 0 && y % 10 == 0 && standsOn(y / 10);
      if (onGround) {
         speedY = 0;
         fractionY = 0;
         return;
      }

      if (speedY < MAX_FALL) {
         speedY += GRAVITY;
      }

      total = (y << 8) + fractionY + speedY;
      int ny = total >> 8;
      fractionY = total & 255;
      if (ny > y && (ny - 1) / 10 > (y - 1) / 10 && standsOn((ny - 1) / 10)) {
         ny = (ny - 1) / 10 * 10;
         speedY = 0;
         fractionY = 0;
         onGround = true;
      } else if (ny < y && floorTen(ny - height) < floorTen(y - height)) {
         int row = floorTen(ny - height);
         if (solid(tileAt(x - halfWidth, row * 10)) || solid(tileAt(x + halfWidth - 1, row * 10))) {
            ny = row * 10 + 10 + height;
            speedY = 0;
            fractionY = 0;
         }
      }

      y = ny;
   }

   // Whether ground or a platform lies in the given row under the body.
   private boolean standsOn(int row) {
      int left = tileAt(x - halfWidth, row * 10);
      int right = tileAt(x + halfWidth - 1, row * 10);
      return solid(left) || left == PLATFORM || solid(right) || right == PLATFORM;
   }

   private static int floorTen(int value) {
      return value < 0 ? -1 : value / 10;
   }

   // The tile under the middle of the feet.
   private int ground() {
      return tileAt(x, y);
   }

   private void updateHero() {
      direction = facingLeft ? -1 : 1;
      if (invulnerable > 0) {
         invulnerable--;
      }

      if (action == DEAD) {
         speedX = 0;
         move();
         // State 13 shows text 71 + menuIndex: 71 defeated, 72 fallen into a pit.
         if (++timer == 25) {
            GameState.menuIndex = ground() == PIT ? 1 : 0;
            GameState.setState(13);
         }
         return;
      }

      // Action 16 runs on out of a scene at the speed the scene's end gave, slowing to a stand.
      if (action == 16) {
         heroLocked = speedX != 0;
         speedX = speedX > 0 ? Math.max(0, speedX - 96) : Math.min(0, speedX + 96);
         if (speedX == 0) {
            restartAction(STAND);
         }

         move();
         return;
      }

      if (struggleWith != null) {
         struggle();
         return;
      }

      if (comboTimer > 0 && --comboTimer == 0) {
         comboIndex = -1;
         comboActive = false;
      }

      boolean left = GameState.isKeyHeld(LEFT_KEY);
      boolean right = GameState.isKeyHeld(RIGHT_KEY);
      boolean striking = action >= STRIKE && action <= STRIKE + 2 || action == KICK;
      if (action == HURT) {
         if (++timer > 6) {
            restartAction(STAND);
         }
      } else if (GameState.isKeyPressed(FIRE_KEY) && !heroCarrying) {
         Actor bonus = touching(17);
         if (bonus != null && bonus.mode == 0 && onGround) {
            startStruggle(bonus, WORKING, 4);
            linked = bonus;
            bonus.flags |= 0x100;
            bonus.setAction(1);
         } else {
            strike();
         }
      } else if (striking && isAnimationDone()) {
         restartAction(onGround ? STAND : FALL);
      } else if (!striking) {
         walk(left, right);
      }

      // A held fire key charges a blow that is let go with the key.
      if ((abilities & 8) != 0 && GameState.isKeyHeld(FIRE_KEY)) {
         if (++chargeFrames == 12) {
            restartAction(CHARGE);
         }
      } else if (chargeFrames >= 12 && GameState.isKeyReleased(FIRE_KEY)) {
         chargeFrames = 0;
         hitEnemies(2 * blowStrength(), 4);
         GameState.shake(4);
      } else {
         chargeFrames = 0;
      }

      move();
      ride();
      if (heldActor != null) {
         heldActor.x = x + (facingLeft ? -heldOffsetX : heldOffsetX);
         heldActor.y = y + heldOffsetY;
         heldActor.facingLeft = !facingLeft;
      }

      lookUp = action == LOOK_UP;
      if (ground() == PIT && onGround) {
         // A fall ends the life, in cheat mode too.
         lifeValues[1] = 0;
         hurt(0, true);
      }
   }

   private void walk(boolean left, boolean right) {
      int speed = action == DASH && timer-- > 0 ? DASH_SPEED : WALK_SPEED;
      if (left != right) {
         facingLeft = left;
         // A quick second press of a direction dashes.
         if ((abilities & 2) != 0 && onGround && GameState.isKeyTapped(left ? LEFT_KEY : RIGHT_KEY)) {
            restartAction(DASH);
            timer = 6;
            speed = DASH_SPEED;
         }

         speedX = left ? -speed : speed;
      } else {
         speedX = 0;
      }

      if (GameState.isKeyPressed(UP_KEY) && (onGround || (abilities & 1) != 0 && !doubleJumped)) {
         doubleJumped = !onGround;
         speedY = JUMP_SPEED;
         restartAction(JUMP);
         onGround = false;
      } else if (onGround && GameState.isKeyPressed(DOWN_KEY) && pickUp()) {
         speedX = 0;
      } else if (onGround) {
         doubleJumped = false;
         if (GameState.isKeyHeld(DOWN_KEY)) {
            speedX = 0;
            setAction(CROUCH);
         } else if (speedX == 0 && GameState.isKeyHeld(UP_KEY) && GameState.holdFrames > 10) {
            setAction(LOOK_UP);
         } else if (action != DASH || timer <= 0) {
            setAction(speedX != 0 ? WALK : STAND);
         }
      } else if (speedY > 0 && action != DASH) {
         setAction(FALL);
      }
   }

   private int blowStrength() {
      return hitStrength + weapons;
   }

   // A blow in front; in the air with the jump kick it strikes below. Quick blows chain.
   private void strike() {
      if (!onGround && (abilities & 4) == 0) {
         return;
      }

      if (upgradeLevel > 0 && comboTimer > 0 && comboIndex < 2) {
         comboIndex++;
      } else {
         comboIndex = 0;
      }

      comboActive = comboIndex > 0;
      comboTimer = 10;
      speedX = 0;
      restartAction(onGround ? STRIKE + comboIndex : KICK);
      if (!hitEnemies(blowStrength() + comboIndex, 0)) {
         comboIndex = -1;
         comboActive = false;
      }
   }

   /**
    * Strikes the enemies in reach in front of the hero; returns whether any was hit.
    */
   private boolean hitEnemies(int strength, int extraReach) {
      int reach = 14 + 4 * weapons + extraReach;
      // Its own box: a spark spawned for a hit refreshes the shared one.
      int[] blow = {facingLeft ? x - halfWidth - reach : x, y - height, facingLeft ? x : x + halfWidth + reach, y};
      boolean hit = false;
      for (int i = 0; i < GameState.actorCount; i++) {
         Actor other = GameState.actors[i];
         if (other != null && other.isEnemy() && other.mode != 2 && overlaps(blow, other.bounds)) {
            other.takeBlow(strength, this);
            other.spawnObject(0, 12, 0, 6);
            GameState.addActor(lastSpawned);
            lastSpawned = null;
            hit = true;
         } else if (other != null && other.type == 4 && other.action == CRATE && overlaps(blow, other.bounds) && onGround) {
            // A blow at a heavy crate starts pushing it over.
            startStruggle(other, PUSHING, 10);
            other.restartAction(PUSHED);
            return true;
         }
      }

      return hit;
   }

   private boolean isEnemy() {
      return type == 1 || type == 3 || type == 9 || type == 16 || type == 19 || type == 21;
   }

   // The hero takes a blow of the given life; at 0 it falls and state 13 follows.
   private void hurt(int amount, boolean always) {
      if (!always && invulnerable > 0 || action == DEAD) {
         return;
      }

      if (!cheatMode) {
         lifeValues[1] -= amount;
         GameState.hudDirty = true;
      }

      timer = 0;
      if (lifeValues[1] <= 0) {
         lifeValues[1] = 0;
         restartAction(DEAD);
         speedX = 0;
         opponent = null;
         return;
      }

      invulnerable = 20;
      speedX = 0;
      restartAction(HURT);
   }

   // Patrols around home, engages the hero in sight, strikes in reach, falls at 0 health.
   private void updateEnemy() {
      Actor hero = GameState.hero;
      if (attachment != null) {
         attachment.x = x;
         attachment.y = y - height - 2;
      }

      // A defeated boss stays where it fell.
      if (mode == 2) {
         if (++timer > 20 && type != 16 && type != 21) {
            GameState.removeActor(this);
         }
         return;
      }

      if (cooldown > 0) {
         cooldown--;
      }

      int dx = hero.x - x;
      boolean inSight = Math.abs(dx) < 90 && Math.abs(hero.y - y) < 30 && hero.action != DEAD;

      if (type == 21 && action == 0) {
         // The boss waits for the hero and speaks; state 21 starts its fight when the lines end.
         if (mode == 0 && Math.abs(dx) < 100 && hero.action != DEAD) {
            mode = 1;
            opponent = this;
            GameState.pendingCutscene = -1;
            if (GameState.showDialog(2, 2 + GameState.level, params[8], params[9])) {
               GameState.setState(21);
            }
         }

         move();
         return;
      }

      if (struggleWith == this) {
         speedX = 0;
      } else if (action == 20) {
         // The charge runs at the hero and stops after 15 frames or on reaching it.
         if (++timer > 15 || Math.abs(dx) < halfWidth + 10) {
            if (Math.abs(dx) < halfWidth + 10) {
               hero.hurt(60 / hitTolerance, false);
            }

            restartAction(STAND);
         }
      } else if (action == HURT) {
         // An enemy reels for ten frames, in which the hero may take hold of it.
         if (++timer > 9) {
            restartAction(STAND);
         }
      } else if (action == STRIKE) {
         // The blow lands on the strike's fourth frame if the hero is still in reach; every
         // second one of a heavy soldier or the first boss grabs the hero into a struggle.
         if (++timer == 4 && Math.abs(dx) < halfWidth + 18 && Math.abs(hero.y - y) < 20) {
            if ((type == 19 || type == 16 && variant == 0) && (++strikes & 1) == 0 && hero.onGround && hero.action != HURT) {
               hero.startStruggle(this, type == 19 ? GRABBED : CLINCH, 20);
               restartAction(type == 19 ? STAND : 19);
               cooldown = 40;
               move();
               return;
            }

            hero.hurt((type == 19 ? 45 : type == 16 || type == 21 ? 60 : 30) / hitTolerance, false);
         }

         if (timer > 8) {
            restartAction(STAND);
         }
      } else if (inSight) {
         mode = 1;
         if (opponent == null || Math.abs(opponent.x - hero.x) > Math.abs(dx)) {
            opponent = this;
         }

         facingLeft = dx < 0;
         if (type == 16 && variant == 1 && cooldown == 0 && Math.abs(dx) > 50 && groundAhead()) {
            GameState.specialActor = this;
            restartAction(20);
            timer = 0;
            cooldown = 40;
            speedX = facingLeft ? -DASH_SPEED : DASH_SPEED;
         } else if (Math.abs(dx) > halfWidth + 14) {
            speedX = groundAhead() ? facingLeft ? -WALK_SPEED / 2 : WALK_SPEED / 2 : 0;
            setAction(speedX != 0 ? WALK : STAND);
         } else {
            speedX = 0;
            if (cooldown == 0) {
               restartAction(STRIKE);
               timer = 0;
               cooldown = type == 19 ? 30 : type == 16 ? 25 : 20;
            } else {
               setAction(STAND);
            }
         }
      } else {
         if (mode == 1 && opponent == this) {
            opponent = null;
         }

         mode = 0;
         patrol();
      }

      if (action != WALK && action != 20) {
         speedX = 0;
      }

      // The level's special actor widens the range in which actors move while it charges.
      if (GameState.specialActor == this) {
         activeRange = action == 20 ? 350 : 280;
      }

      move();
   }

   // Whether the next step is on ground, not over a gap or a pit, and not into a wall.
   private boolean groundAhead() {
      int ahead = x + (facingLeft ? -halfWidth - 2 : halfWidth + 2);
      int floor = tileAt(ahead, y);
      return (floor == GROUND || floor == PLATFORM || floor == WALL) && !solid(tileAt(ahead, y - 5));
   }

   // Walks to and fro within params[6] of home, turning at walls and edges.
   private void patrol() {
      if (facingLeft && x < homeX - params[6] || !facingLeft && x > homeX + params[6] || !groundAhead()) {
         facingLeft = !facingLeft;
      }

      speedX = facingLeft ? -WALK_SPEED / 3 : WALK_SPEED / 3;
      setAction(WALK);
   }

   // A blow of the hero: health falls, and at 0 the enemy is defeated and counted.
   // Bosses take 25 times a blow against their 900 health.
   private void takeBlow(int strength, Actor from) {
      health -= type == 16 || type == 21 ? strength * 25 : strength;
      opponent = this;
      mode = 1;
      flags &= ~0x20;
      facingLeft = from.x < x;
      timer = 0;
      if (health > 0) {
         if (type != 16 && type != 21) {
            restartAction(HURT);
         } else if (action == 0) {
            restartAction(1);
         }
         return;
      }

      health = 0;
      mode = 2;
      speedX = 0;
      restartAction(type == 9 ? DEFEATED : type == 21 ? 14 : type == 16 ? (variant == 0 ? 17 : 27) : DEAD);
      opponent = null;
      GameState.addStat(0);
   }

   /**
    * Event 10, an alert that alertEnemies sends: a sleeping guard wakes and heads for the noise.
    */
   void sendEvent(int event, int fromX, int fromY, Actor source) {
      if (event == 10 && mode != 2) {
         flags &= ~0x20;
         mode = 1;
         homeX = fromX;
         facingLeft = fromX < x;
      }
   }

   /**
    * Starts a struggle of the hero's, shown by the given action: fire presses fill bossHealth,
    * which falls on its own; at 40 the hero wins, at 0 it loses.
    */
   private void startStruggle(Actor with, int stance, int start) {
      struggleWith = with;
      struggleTimer = 0;
      bossHealth = start;
      inputBlocked = true;
      speedX = 0;
      restartAction(stance);
   }

   private void struggle() {
      Actor with = struggleWith;
      if (GameState.isKeyPressed(FIRE_KEY)) {
         bossHealth += 4;
      } else if ((++struggleTimer & 1) == 0) {
         bossHealth--;
      }

      if (with.type == 17) {
         with.progress = bossHealth * 60 / 40;
      }

      if (bossHealth > 0 && bossHealth < 40) {
         move();
         return;
      }

      boolean won = bossHealth >= 40;
      bossHealth = won ? 40 : 0;
      struggleWith = null;
      inputBlocked = false;
      restartAction(STAND);
      linked = null;
      with.flags &= ~0x100;
      if (with.type == 17) {
         // A worked bonus gives an item and counts as found.
         with.setAction(0);
         if (won) {
            with.mode = 1;
            GameState.removeActor(with);
            GameState.collectItem();
            GameState.addStat(3);
         }
      } else if (with.type == 4) {
         // A crate pushed over breaks with a noise that wakes the guards in range.
         if (won) {
            GameState.removeActor(with);
            GameState.addStat(3);
            GameState.alertEnemies(this);
            GameState.shake(4);
         } else {
            with.restartAction(CRATE);
         }
      } else if (won) {
         with.restartAction(STAND);
         with.takeBlow(with.type == 16 ? 12 : 2 * blowStrength(), this);
      } else {
         with.restartAction(STAND);
         hurt(45 / hitTolerance, true);
      }

      move();
   }

   // The first actor of the type whose body the hero's meets.
   private Actor touching(int kind) {
      for (int i = 0; i < GameState.actorCount; i++) {
         Actor other = GameState.actors[i];
         if (other != null && other.type == kind && overlaps(bounds, other.bounds)) {
            return other;
         }
      }

      return null;
   }

   /**
    * The down key: drops what the hero carries or throws what it holds; else picks up a crate
    * it touches, or holds an enemy reeling in front of it. Returns whether it did any.
    */
   private boolean pickUp() {
      if (heroCarrying) {
         Actor crate = GameState.cameraActor;
         crate.restartAction(0);
         crate.x = x + (facingLeft ? -14 : 14);
         crate.y = y;
         heroCarrying = false;
         GameState.cameraActor = this;
         return true;
      }

      if (heroHolding) {
         Actor held = heldActor;
         heldActor = null;
         heldOffsetX = 0;
         held.release();
         held.takeBlow(blowStrength(), this);
         return true;
      }

      Actor crate = touching(4);
      if (crate != null && crate.params[5] == CARRIED && crate.action == 0) {
         crate.restartAction(6);
         heroCarrying = true;
         GameState.cameraActor = crate;
         return true;
      }

      for (int i = 0; i < GameState.actorCount; i++) {
         Actor other = GameState.actors[i];
         if (other != null && other.isEnemy() && other.action == HURT && other.type != 16 && other.type != 21 && Math.abs(other.x - x) < 24
               && Math.abs(other.y - y) < 10) {
            heroHolding = true;
            heldActor = other;
            heldOffsetX = 14;
            heldOffsetY = -4;
            other.flags |= 0x100;
            other.restartAction(HURT);
            return true;
         }
      }

      return false;
   }

   // Let go by the hero, or by GameState once off screen.
   void release() {
      flags &= ~0x100;
      heroHolding = false;
      y -= heldOffsetY;
   }

   // Lands on a moving platform from above and rides it.
   private void ride() {
      platform = null;
      if (speedY < 0) {
         return;
      }

      for (int i = 0; i < GameState.actorCount; i++) {
         Actor other = GameState.actors[i];
         if (other != null && other.type == 4 && other.action == 58 && x > other.x - 15 && x < other.x + 15 && y >= other.y - 6
               && lastY <= other.y - 4) {
            y = other.y - 6;
            speedY = 0;
            fractionY = 0;
            onGround = true;
            platform = other;
            return;
         }
      }
   }

   /**
    * Items by kind: a plain one is collected when touched, a carried crate goes with the hero, a
    * task fills while the hero holds fire at it, a platform shuttles within params[6] of home.
    */
   private void updateItem() {
      Actor hero = GameState.hero;
      switch (params[5]) {
      case CARRIED:
         if (action == 6) {
            x = hero.x + (hero.facingLeft ? -8 : 8);
            y = hero.y - 12;
         }
         break;
      case TASK:
         if (action != 25) {
            setAction(overlaps(bounds, hero.bounds) && GameState.isKeyHeld(FIRE_KEY) ? WORKED : TASK_IDLE);
            if (action == WORKED && ++progress >= progressMax) {
               restartAction(25);
               GameState.collectItem();
            }
         }
         break;
      case RIDDEN:
         int step = facingLeft ? -1 : 1;
         if (x + step < homeX - params[6] || x + step > homeX + params[6]) {
            facingLeft = !facingLeft;
            step = -step;
         }

         x += step;
         if (platform == this) {
            hero.x += step;
         }
         break;
      case STRUCK:
         break;
      default:
         if (action == 0 && overlaps(bounds, hero.bounds) && hero.action != DEAD) {
            GameState.removeActor(this);
            GameState.collectItem();
            GameState.playMusic(7);
         }
         break;
      }
   }

   /**
    * A trigger fires once when the hero enters its area; params[5] is its kind: 0 the scene
    * params[8], 1 the one-line hint params[8] of the level's texts under hint bit params[9], 2 the
    * level's end, 3 a checkpoint, 4 the dialog of lines params[8] to params[9], 6 a climb to
    * params[8], params[9] that the emote prompt asks for, 7 and 8 the start and end of the timed
    * section.
    */
   private void updateTrigger() {
      Actor hero = GameState.hero;
      boolean inside = overlaps(bounds, hero.bounds) && hero.action != DEAD;
      if (mode == 3) {
         // The emote prompt has been answered.
         mode = GameState.emoteConfirmed ? 1 : 4;
         if (GameState.emoteConfirmed) {
            hero.x = params[8];
            hero.y = params[9];
         }

         GameState.emoteConfirmed = false;
         GameState.emoteAnim = -1;
      } else if (mode == 4 && !inside) {
         mode = 0;
      }

      if (mode != 0 || !inside) {
         return;
      }

      mode = 1;
      switch (params[5]) {
      case 0:
         GameState.startCutscene(GameState.findCutscene(params[8]));
         break;
      case 1:
         if (GameState.isLevelHintNew(1 << params[9])) {
            GameState.markLevelHint(1 << params[9]);
            if (GameState.showDialog(0, 2 + GameState.level, params[8], -1)) {
               GameState.setState(21);
            }
         }
         break;
      case 2:
         GameState.setState(15);
         break;
      case 3:
         takeCheckpoint();
         break;
      case 4:
         if (GameState.showDialog(1, 2 + GameState.level, params[8], params[9])) {
            GameState.setState(21);
         }
         break;
      case 6:
         mode = 3;
         GameState.emoteAnim = 1;
         GameState.emoteConfirmed = false;
         GameState.setState(28);
         break;
      case 7:
         GameState.timerActor = this;
         restartAction(6);
         GameState.timerActive = true;
         GameState.timerEnd = System.currentTimeMillis() + GameState.timerDuration;
         break;
      case 8:
         if (GameState.timerActive && GameState.timerActor != null) {
            GameState.timerActor.action = 7;
         }

         GameState.timerActive = false;
         GameState.timerEnd = -1L;
         break;
      default:
         break;
      }
   }

   /**
    * A camera zone: entered when the hero is well inside its bounds, left when the hero is out of
    * them; a mode 1 zone walls its borders and is left, for good, once no enemy in it stands.
    */
   private void updateZone() {
      Actor hero = GameState.hero;
      boolean inside = hero.x > bounds[0] + 15 && hero.x < bounds[2] - 15 && hero.y > bounds[1] && hero.y <= bounds[3];
      if (GameState.focusActor == this) {
         if (zoneMode == 1 ? cleared() : !inside) {
            GameState.leaveZone();
            mode = zoneMode == 1 ? 1 : 0;
         }
      } else if (inside && mode == 0 && GameState.focusActor == null) {
         GameState.enterZone(this);
      }
   }

   private boolean cleared() {
      for (int i = 0; i < GameState.actorCount; i++) {
         Actor other = GameState.actors[i];
         if (other != null && other.isEnemy() && other.mode != 2 && other.x > bounds[0] && other.x < bounds[2]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Writes what startLevel(true) reads back: save short 15 the checkpoint, 16 to 36 the hero and
    * the level's counts, and each level actor's state, removed ones marked -99; then saves.
    */
   private void takeCheckpoint() {
      Actor hero = GameState.hero;
      byte[] save = GameState.saveData;
      lastCheckpoint = saveIndex;
      GameState.writeShort(save, 15, (short) (saveIndex + 1));
      GameState.writeShort(save, 16, (short) hero.x);
      GameState.writeShort(save, 18, (short) hero.y);
      GameState.writeShort(save, 20, (short) (hero.facingLeft ? 1 : 0));
      GameState.writeShort(save, 22, (short) abilities);
      GameState.writeShort(save, 24, (short) weapons);
      GameState.writeShort(save, 26, GameState.maxHealth);
      GameState.writeShort(save, 28, GameState.healthBarLength);
      GameState.writeShort(save, 30, (short) GameState.collected);
      GameState.writeShort(save, 32, (short) GameState.stats[0]);
      GameState.writeShort(save, 34, (short) GameState.stats[3]);
      GameState.writeShort(save, 36, (short) (GameState.stats[2] / 1000));
      GameState.checkpointCollected = GameState.levelCollected;
      for (int i = 0; i < GameState.actorCount; i++) {
         Actor other = GameState.actors[i];
         if (other != null && other.saveIndex >= 0) {
            GameState.saveActorState(other, other.saveIndex);
         }
      }

      for (int i = 0; i < GameState.maxActors; i++) {
         if (GameState.actorStates[i] == -99) {
            GameState.actorSaveData[i * 14] = -99;
         }
      }

      GameState.syncSave(true);
      GameState.message = GameState.getText(1, 0);
      GameState.messageTimer = 20;
      // The first checkpoint ever explains itself.
      if (GameState.isHintNew(1)) {
         GameState.markHint(1);
         if (GameState.showDialog(0, 1, 3, -1)) {
            GameState.setState(21);
         }
      }
   }

   // Script code 100: the actor is put at the point.
   void moveTo(int toX, int toY) {
      x = toX;
      y = toY;
      updateVisibility();
   }

   /**
    * Makes an actor of the type at this one's position, facing the same way, in action a, drawn
    * from variant sheet sheetIndex, that removes itself after life frames once added to the
    * level (0 for never); it is left in lastSpawned for the caller to add or track.
    */
   void spawnObject(int a, int spawnType, int sheetIndex, int life) {
      short[] record = {(short) spawnType, (short) x, (short) y, 0, 0, 0, 0, 0, 0, 0, 0, (short) sheetIndex};
      Actor spawned = new Actor(record);
      spawned.init(record);
      spawned.facingLeft = facingLeft;
      spawned.restartAction(a);
      spawned.lifetime = life;
      spawned.saveIndex = -98;
      lastSpawned = spawned;
   }

   // Clears the camera tweaks when the camera snaps back to the hero.
   void resetFocus() {
      lookUp = false;
   }

   static void setUpgradeLevel(int n) {
      upgradeLevel = n;
   }

   // Code 0 grants the next ability bit, code 2 one more weapon.
   static void addUpgrade(int code) {
      if (code == 2) {
         weapons++;
      } else if (code == 0) {
         int bit = 1;
         while ((abilities & bit) != 0 && bit < 8) {
            bit <<= 1;
         }

         abilities |= bit;
      }
   }

   // Forgets the level's engagements, holds and timers before actors spawn or the level unloads.
   static void resetStatics() {
      opponent = null;
      heldActor = null;
      heldOffsetX = 0;
      heldOffsetY = 0;
      platform = null;
      lastSpawned = null;
      heroLocked = false;
      heroHolding = false;
      heroCarrying = false;
      inputBlocked = false;
      lookUp = false;
      bossHealth = 0;
      comboIndex = -1;
      comboActive = false;
      comboTimer = 0;
      invulnerable = 0;
      chargeFrames = 0;
      struggleWith = null;
   }
}
