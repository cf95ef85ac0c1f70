/*
 * Runs three timed mini-games for the unit chosen on the board: mode 0 walks the unit between nine
 * grid cells to pick up spawning items and carry them to a delivery spot for points, mode 1 fills
 * an energy bar by taking boxes from a sweeping row of five, and mode 3 shows coloured items and
 * then asks the player to pick out only the new ones. start sets up the chosen mode from the unit
 * and a difficulty of 0 to 2, then update, handleInput and paint read and change the same static
 * fields. Several fields (phase, arrived, filledCells, itemImages, the grid coordinates) are
 * shared between modes, so only one game can be set up at a time. exit works in two calls: the
 * first, while busy is false, grants rewards and queues the result unit, and the next releases the
 * mode's data and restores the unit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchGame {
   /**
    * While true, update skips the mode 0, mode 1 and colour-game logic. The first exit call sets
    * it, and start clears it.
    */
   public static boolean busy;
   /**
    * paint draws only while this is true, and exit returns at once while it is false.
    */
   public static boolean active = false;
   /**
    * -1 when no game is set up; 0, 1 and 3 select the game, and any other value matches none of
    * the mode branches.
    */
   public static int mode = -1;
   /**
    * The unit taken from World.units at BoardScreen.selectedIndex. exit sets it back to null as
    * its last steps.
    */
   private static Enemy player;
   /**
    * Index of that unit, or -1 when nothing was selected. It is passed to every Sfx.addUnit call
    * and compared in isSelected.
    */
   private static int entryId;
   /**
    * Action code of the unit's current action, or -1. In exit, mode 0 uses value 116 to pick the
    * upward search for a return cell, and mode 1 passes it to setType.
    */
   private static int levelId;
   /**
    * Tile the unit stood on before the game; exit puts it back one row below this point.
    */
   private static int startX;
   private static int startY;
   /**
    * Set on a win when mode 0 scores at least twice the goal or mode 1 ends with perfectRun. It
    * adds 1 to the result unit id.
    */
   private static boolean specialUnlocked;
   /**
    * Actor's screen point, recomputed at the start of each mode 0 update before any movement.
    */
   private static int playerX;
   private static int playerY;
   /**
    * Screen point where the current walk began; moveToward snaps the actor once it leaves the span
    * from here to the target.
    */
   private static int moveStartX;
   private static int moveStartY;
   /**
    * Mode 0: 0 while walking, 1 while a pick-up or delivery animation runs. Mode 3: 0 while items
    * are shown, 1 while the player picks.
    */
   private static int phase;
   /**
    * Entries 0 and 1 are drawn under every cell; entries 2 and 3 are tiled in turn as the mode 0
    * background.
    */
   private static Image[] cellImages;
   /**
    * Cell 0 to 8 that the actor is walking to, or -1 when it is not walking.
    */
   private static int pendingTarget;
   /**
    * Cell reached most recently. The phase 1 logic in update acts on this cell.
    */
   private static int lastTarget;
   /**
    * Cell that holds the delivery spot (state 1). 3 * randomRange(1, 3) - 1 gives 2, 5 or 8 for
    * rolls 1, 2 or 3, so the spot is always in the right column.
    */
   private static int bonusSlot;
   // Set when the actor reached its target; the colour game reuses it to mark that the special cell was placed.
   private static boolean arrived;
   /**
    * Per cell: 0 empty, 1 delivery spot, 2 to 8 an item kind used as an index into itemTable,
    * lifetimeTable and itemImages.
    */
   private static int[] cellStates;
   /**
    * Milliseconds left before the cell's content expires. Each walking-phase update lowers every
    * entry, empty cells included.
    */
   private static long[] cellTimers;
   /**
    * Per difficulty, the weight of each of the nine cells when an item spawns. Every row sums to
    * 100, e.g. 5+15+5+15+20+15+5+15+5 on difficulty 0, so the running total always reaches the
    * roll.
    */
   private static int[][] chanceTable = new int[][]{{5, 15, 5, 15, 20, 15, 5, 15, 5}, {10, 10, 10, 10, 20, 10, 10, 10, 10}, {12, 10, 12, 10, 12, 10, 12, 10, 12}};
   /**
    * Screen height minus the 30-pixel HUD; mode 3 recomputes it in initColorGame.
    */
   private static int playHeight;
   /**
    * The nine cell centres, in row-major order: cell n sits at column n % 3 and row n / 3. Mode 3
    * reuses them for its pick grid.
    */
   private static int gridX0;
   private static int gridY0;
   private static int gridX1;
   private static int gridY1;
   private static int gridX2;
   private static int gridY2;
   private static int gridX3;
   private static int gridY3;
   private static int gridX4;
   private static int gridY4;
   private static int gridX5;
   private static int gridY5;
   private static int gridX6;
   private static int gridY6;
   private static int gridX7;
   private static int gridY7;
   private static int gridX8;
   private static int gridY8;
   // Lifetime of a spawned item per difficulty and item kind.
   private static int[][] lifetimeTable = new int[][]{{-1, -1, -1, -1, -1, -1, -1, 3000, -1}, {-1, -1, -1, 7000, 7000, 7000, 7000, 3000, 7000}, {-1, -1, 5000, 5000, 6000, 4000, 5000, 3000, 5000}};
   // Per item kind: spawn weight, score, speed class.
   private static int[][] itemTable = new int[][]{{-1, -1, -1}, {-1, -1, -1}, {8, 1, 2}, {20, 2, 2}, {18, 5, 1}, {18, 6, 1}, {18, 4, 2}, {10, 10, 0}, {8, 8, -1}};
   /**
    * Indexed by item kind; entries 0 and 1 are never loaded and stay null.
    */
   private static Image[] itemImages;
   /**
    * Vertical offset between images 10007 and 10011. It is added when any kind other than 2 is
    * drawn over the kind-2 image.
    */
   private static int itemOffset;
   /**
    * Drawn at the delivery cell, one sixth of the screen width to the right of the cell centre.
    */
   public static Sprite deliverySpot;
   /**
    * Per-axis speed given to the actor: 50 normal, 30 for speed class 1, 12 for speed class 0, and
    * -1 while frozen by a special item, which also blocks input.
    */
   private static int moveSpeed;
   /**
    * Set once either axis is within 5 pixels of the target. From then on moveToward gives neither
    * axis a new direction.
    */
   private static boolean aligned;
   /**
    * Milliseconds left of an effect from item kind 8, or -1 when none is running.
    */
   private static long bonusTimer;
   /**
    * Mode 0: non-empty cells, delivery spot included, so it starts at 1 and spawning stops at 9.
    * Mode 3: new cells the player still has to pick.
    */
   private static int filledCells;
   /**
    * Item kind being carried, or 0 when the hands are empty.
    */
   private static int carriedItem;
   /**
    * Frame saved before a pick-up, delivery or sleep animation, so it can be restored afterwards.
    */
   private static int savedPose;
   private static int difficulty;
   /**
    * Mode 0 points from deliveries, compared with goalScore when time runs out.
    */
   public static int score;
   /**
    * Milliseconds left in the current game or phase. Mode 3 resets it at each phase change.
    */
   public static long timeLeft;
   private static boolean won;
   /**
    * Counts down the 500 ms pick-up animation before the item is taken.
    */
   private static long pickupTimer;
   /**
    * Counts up from 0 after each spawn attempt; an item may spawn once it reaches spawnInterval.
    */
   private static long spawnTimer;
   public static int goalScore;
   /**
    * Reward amount worked out in the first exit call.
    */
   public static int bonusScore;
   private static int spawnInterval;
   /**
    * Mode 3 cells: [0] kind (0 item image, 1 scene sprite, 2 enemy figure, -1 empty), [1] image or
    * sprite index, [2] colour, [3] status (0 new in the pick phase, 1 shown before, 2 picked, 3
    * the altered figure, -1 cleared).
    */
   private static int[][] grid;
   /**
    * Cell colours. Only the first colorCount entries are ever rolled.
    */
   private static int[] palette;
   private static int colorCount;
   /**
    * Item id and colour pairs already placed; an entry whose [0] is -1 is free.
    */
   private static int[][] usedPairs;
   /**
    * Which of the five enemy stats (0 to 4) the altered figure differs in.
    */
   private static int statIndex;
   /**
    * Cells placed in the show phase; the pick phase adds totalCount - shownCount new ones.
    */
   private static int shownCount;
   /**
    * Slot of the next drawn cell in the show-phase layout. It advances once per drawn cell and
    * wraps at shownCount.
    */
   private static int drawIndex;
   private static int totalCount;
   public static int totalRounds;
   public static int round;
   /**
    * 0 to 2. Only value 2 lets fillGrid place an enemy figure.
    */
   private static int boardMode;
   /**
    * Slots 0 to 5 hold scene-object sprites found by type, and slot 6 the pointer sprite, whose
    * isDone result gates picking.
    */
   private static Sprite[] sprites;
   /**
    * Pick cursor column and row, each kept in the range 0 to 2.
    */
   private static int cursorCol;
   private static int cursorRow;
   /**
    * Row positions of the pick grid: topY is the first row, and bottomY - topY is the row step.
    */
   private static int topY;
   private static int bottomY;
   /**
    * Copy of World.mainEnemy that differs in one stat; it is painted for cells with status 3.
    */
   private static Enemy bot;
   /**
    * Set while the round notice is queued. The next qualifying update clears it and switches
    * phase, and paintColorGame hides the cells meanwhile.
    */
   private static boolean noticeQueued;
   /**
    * Mode 1 meter: a win at 60, a loss once it drops to 0 or below.
    */
   private static int energy;
   /**
    * Counts down energyInterval milliseconds between drains.
    */
   private static long energyTimer;
   /**
    * Screen rectangle of the energy bar, set up in start.
    */
   private static int barTop;
   private static int barHeight;
   private static int barWidth;
   private static int barX;
   /**
    * Five boxes: -1 hidden, 0 plain, 1 energy, 2 penalty.
    */
   private static int[] boxState;
   /**
    * Sweep direction of the lit box, 1 to the right and -1 to the left. boxIndex runs from -1 to
    * 4.
    */
   private static int boxDir;
   private static long boxTimer;
   private static int boxIndex;
   /**
    * Gap that lets five box icons and six equal gaps span the screen width.
    */
   private static int boxSpacing;
   private static int boxRowY;
   private static int energyInterval;
   /**
    * Cleared by taking any plain or penalty box.
    */
   private static boolean perfectRun;
   private static Image[] boardImages;
   private static boolean outOfEnergy;
   /**
    * Ten popup slots: kind (-1 free), x position and age in milliseconds.
    */
   private static int[] popupState;
   private static int[] popupX;
   private static long[] popupTimer;

   /**
    * Uses the unit at BoardScreen.selectedIndex. Its current action, if any, is mapped through
    * GameCanvas.actionCodes into levelId.
    */
   public static void start(int newMode) {
      mode = newMode;
      entryId = -1;
      levelId = -1;
      if (BoardScreen.selectedIndex != -1) {
         player = World.units[BoardScreen.selectedIndex];
         entryId = BoardScreen.selectedIndex;
         if (player.currentAction != -1) {
            levelId = GameCanvas.actionCodes[player.currentAction];
         } else {
            levelId = -1;
         }

         startX = player.actor.tileX;
         startY = player.actor.tileY;
      }

      // player is only assigned above when BoardScreen.selectedIndex is not -1, and this line
      // needs it. Difficulty is 2 if canPlayHard, 1 if canPlayMedium, otherwise 0.
      if (player.canPlayHard(newMode)) {
         difficulty = 2;
      } else if (player.canPlayMedium(newMode)) {
         difficulty = 1;
      } else {
         difficulty = 0;
      }

      // The first time a mode is played, its event flag (mode + 68) is still clear, so difficulty
      // is forced to 0 and the event is started.
      if (!EventScript.isFlagSet(newMode + 68)) {
         difficulty = 0;
         EventScript.startEvent(newMode + 68);
      }

      GameCanvas.stopSound(1);
      // World gets a 2000 ms rest time and the playing unit's index before the mode-specific
      // setup.
      World.restTime = 2000L;
      World.restingUnit = BoardScreen.selectedIndex;
      World.currentMode = mode;
      if (mode == 0) {
         // The play area is the view minus the 30-pixel HUD. Columns sit at 1/6, 1/2 and 5/6 of
         // the width, and rows at 7 plus 1/6, 1/2 and 5/6 of that height. For a 176x208 view:
         // playHeight = 178, columns 29, 88 and 146, rows 36, 96 and 155.
         playHeight = GameUtils.getScreenHeight() - 30;
         gridX0 = GameUtils.getScreenWidth() / 6;
         gridY0 = 7 + playHeight / 6;
         gridX1 = GameUtils.getScreenWidth() / 2;
         gridY1 = gridY0;
         gridX2 = GameUtils.getScreenWidth() * 5 / 6;
         gridY2 = gridY0;
         gridX3 = gridX0;
         gridY3 = 7 + playHeight / 2;
         gridX4 = gridX1;
         gridY4 = gridY3;
         gridX5 = gridX2;
         gridY5 = gridY3;
         gridX6 = gridX0;
         gridY6 = 7 + playHeight * 5 / 6;
         gridX7 = gridX1;
         gridY7 = gridY6;
         gridX8 = gridX2;
         gridY8 = gridY6;
         // Entries 0 and 1 share image 124 and entries 2 and 3 share image 61; paint uses the
         // first pair for cell bases and the second pair for tiling.
         cellImages = new Image[4];
         cellImages[0] = GameView.getImage(124);
         cellImages[1] = GameView.getImage(124);
         cellImages[2] = GameView.getImage(61);
         cellImages[3] = GameView.getImage(61);
         // The actor goes on the centre cell, 16 pixels above its y, the same offset moveToward
         // uses when it snaps.
         GameUtils.setActorTile(player.actor, gridX4, gridY4 - 16);
         pendingTarget = -1;
         lastTarget = 4;
         phase = 0;
         arrived = false;
         bonusSlot = 3 * GameUtils.randomRange(1, 3) - 1;
         // Both arrays get nine entries. The loop empties every cell and then marks the delivery
         // spot.
         cellTimers = new long[(cellStates = new int[9]).length];

         for(int cell = 0; cell < cellStates.length; ++cell) {
            cellStates[cell] = 0;
            cellTimers[cell] = 0L;
            if (cell == bonusSlot) {
               cellStates[cell] = 1;
            }
         }

         // Starts at 1 because the delivery spot already fills one cell.
         filledCells = 1;
         carriedItem = 0;
         savedPose = 0;
         moveSpeed = 50;
         pickupTimer = 500L;
         bonusTimer = -1L;
         score = 0;
         // Easy gives 30 s for 20 points, medium 40 s for 30, and hard 60 s for 50 with shorter
         // spawn gaps.
         if (difficulty == 0) {
            timeLeft = 30000L;
            goalScore = 20;
            spawnInterval = GameUtils.randomRange(2000, 3000);
         } else if (difficulty == 1) {
            timeLeft = 40000L;
            goalScore = 30;
            spawnInterval = GameUtils.randomRange(1500, 2000);
         } else {
            timeLeft = 60000L;
            goalScore = 50;
            spawnInterval = GameUtils.randomRange(1500, 2000);
            // Only on hard does the delivery spot itself get a 25–35 s lifetime; when it expires,
            // clearSlot moves it to another right-column cell.
            cellTimers[bonusSlot] = GameUtils.randomRange(25000, 35000);
         }

         // Starting at spawnInterval makes the first spawn check succeed at once.
         spawnTimer = spawnInterval;
         itemImages = new Image[9];
         // Each item kind maps to one sheet image; carryItem and paint use the same image ids.
         itemImages[2] = player.actor.sheet.loadImage(10007);
         itemImages[3] = player.actor.sheet.loadImage(10013);
         itemImages[4] = player.actor.sheet.loadImage(10011);
         itemImages[5] = player.actor.sheet.loadImage(10012);
         itemImages[6] = player.actor.sheet.loadImage(10010);
         itemImages[7] = player.actor.sheet.loadImage(10009);
         itemImages[8] = player.actor.sheet.loadImage(10008);
         // Offset between images 10007 and 10011, used to stack other items on the kind-2 image.
         itemOffset = player.actor.sheet.getOffset(10007, 10011);
         aligned = false;
         aligned = false;
      }

      // Mode 1 starts with half energy (30 of 60), so it takes 30 net points either way to win or
      // lose.
      if (mode == 1) {
         outOfEnergy = false;
         int areaHeight = GameUtils.getScreenHeight() - 30;
         energy = 30;
         // The bar starts a third of the way down the play area and is half of it tall.
         barTop = areaHeight / 3;
         barHeight = areaHeight / 2;
         barWidth = GameCanvas.iconsLarge[14].getWidth() - 4;
         // Always adds 1 to 5, so barWidth becomes the next multiple of 5 above its value. For a
         // 20-pixel icon: 16 becomes 20, so barX = width - 50 and the inner fill is inset by
         // exactly 4 pixels each side.
         barWidth += 5 - barWidth % 5;
         barX = GameUtils.getScreenWidth() - barWidth * 5 / 2;
         // On difficulties 0 and 1 a drain comes every 2 s (20%), 3 s (50%) or 4 s (30%). On hard
         // it comes every 1.3 s (10%), 1.6 s (50%) or 2 s (40%).
         int roll = GameUtils.randomRange(0, 100);
         if (difficulty == 0) {
            if (roll < 20) {
               energyInterval = 2000;
            } else if (roll < 70) {
               energyInterval = 3000;
            } else {
               energyInterval = 4000;
            }
         } else if (difficulty == 1) {
            if (roll < 20) {
               energyInterval = 2000;
            } else if (roll < 70) {
               energyInterval = 3000;
            } else {
               energyInterval = 4000;
            }
         } else if (difficulty == 2) {
            if (roll < 10) {
               energyInterval = 1300;
            } else if (roll < 60) {
               energyInterval = 1600;
            } else {
               energyInterval = 2000;
            }
         }

         energyTimer = energyInterval;
         // The actor stands centred, 32 pixels above five-sixths of the play area; paint puts the
         // HUD panel relative to the same point.
         GameUtils.setActorTile(player.actor, GameUtils.getScreenWidth() / 2, areaHeight * 5 / 6 - 32);
         // perfectRun stays true only if every box taken is an energy box (state 1). At a win it
         // grants a bonus of 20 and the special result.
         perfectRun = true;
         // All five boxes start hidden.
         boxState = new int[5];

         for(int box = 0; box < 5; ++box) {
            boxState[box] = -1;
         }

         boxDir = 1;
         rollBoxTimer();
         // With boxIndex at -1 and boxDir 1, the first timer expiry lights box 0.
         boxIndex = -1;
         // Box i is drawn at boxSpacing * (i + 1) + iconWidth * i. For a 24-pixel icon on a
         // 176-pixel screen, the gap is (176 - 120) / 6 = 9, so the boxes start at 9, 42, 75, 108
         // and 141.
         boxSpacing = (GameUtils.getScreenWidth() - GameCanvas.iconsLarge[16].getWidth() * 5) / 6;
         boxRowY = GameUtils.getScreenHeight() - 22;
         boardImages = new Image[3];
         boardImages[0] = GameView.getImage(40);
         boardImages[1] = GameView.getImage(42);
         boardImages[2] = GameView.getImage(43);
         // The HUD panel is emptied and two item ids are set to -1 before play begins.
         World.hudPanel.setPair(null, null);
         World.hudPanel.setItem(4101, -1);
         World.hudPanel.setItem(4100, -1);
         // Ten popup slots, all marked free.
         popupState = new int[10];
         popupTimer = new long[10];
         popupX = new int[10];

         for(int popup = 0; popup < 10; ++popup) {
            popupState[popup] = -1;
            popupTimer[popup] = 0L;
            popupX[popup] = 0;
         }
      }

      if (mode == 3) {
         initColorGame();
      }

      // Shared ending for every mode: set the pose, pause board blinkers, then mark the game
      // active and not yet won.
      restorePose();
      BoardScreen.pauseBlinkers();
      busy = false;
      active = true;
      won = false;
      specialUnlocked = false;
      GameCanvas.refreshSoundB();
   }

   /**
    * Mode 0 starts idle and mode 1 starts in the work pose; other modes keep the current pose.
    */
   public static void restorePose() {
      if (mode == 0) {
         player.setAnim(Enemy.POSE_IDLE, true);
      }

      if (mode == 1) {
         player.setAnim(Enemy.POSE_WORK, true);
      }

   }

   public static void showIntro() {
      // Mode 3 gets 380, which equals 377 + mode, so each mode's intro id is 377 + mode.
      if (mode != 3) {
         Sfx.addUnit(377 + mode, 8, -1, 0, 1, entryId);
      } else {
         Sfx.addUnit(380, 8, -1, 0, 1, entryId);
      }

   }

   /**
    * While a board wipe runs, only the wipe advances, and while an Sfx unit is active, nothing
    * runs. Otherwise the footer message is cleared and the current mode's logic runs.
    */
   public static void update(long elapsed) {
      if (BoardScreen.isTransitioning()) {
         BoardScreen.updateWipe(elapsed);
      } else if (!Sfx.active) {
         BoardScreen.setMessage(-1);
         if (mode == 0) {
            if (!busy) {
               // playerX and playerY are the actor's screen point, with the same +16 offset that
               // moveToward adds to targets.
               playerX = GameUtils.tileToScreenX(player.actor.tileX) + player.actor.offsetX;
               playerY = GameUtils.tileToScreenY(player.actor.tileY) + (16 - player.actor.heightOffset);
               // When time reaches 0, the game is won only if score has reached goalScore; endGame
               // then starts the result.
               timeLeft -= elapsed;
               if (timeLeft <= 0L) {
                  won = score >= goalScore;
                  endGame();
               } else {
                  // The actor animates every update, even while frozen or in phase 1.
                  player.actor.advance(elapsed);
                  // When a timed bonus ends, normal speed returns. If the actor is still playing
                  // the frozen loop, the saved pose is restored.
                  if (bonusTimer != -1L) {
                     bonusTimer -= elapsed;
                     if (bonusTimer <= 0L) {
                        moveSpeed = 50;
                        bonusTimer = -1L;
                        if (player.isBusy()) {
                           player.setAnim(savedPose, true);
                           player.setLooping(false);
                        }
                     }
                  }

                  // While frozen (-1), the walking and delivery logic is skipped and the else
                  // branch keeps the sleep pose.
                  if (moveSpeed != -1) {
                     if (phase != 1) {
                        switch(pendingTarget) {
                        case 0:
                           moveToward(playerX, playerY, gridX0, gridY0);
                           break;
                        case 1:
                           moveToward(playerX, playerY, gridX1, gridY1);
                           break;
                        case 2:
                           moveToward(playerX, playerY, gridX2, gridY2);
                           break;
                        case 3:
                           moveToward(playerX, playerY, gridX3, gridY3);
                           break;
                        case 4:
                           moveToward(playerX, playerY, gridX4, gridY4);
                           break;
                        case 5:
                           moveToward(playerX, playerY, gridX5, gridY5);
                           break;
                        case 6:
                           moveToward(playerX, playerY, gridX6, gridY6);
                           break;
                        case 7:
                           moveToward(playerX, playerY, gridX7, gridY7);
                           break;
                        case 8:
                           moveToward(playerX, playerY, gridX8, gridY8);
                           break;
                        default:
                           break;
                        }

                        // moveToward set arrived, so the walk ended this update.
                        if (arrived) {
                           if (phase == 0) {
                              // On arrival with empty hands (carriedItem 0) at a cell holding an
                              // item (state 2 to 8), the pick-up animation starts. savedPose keeps
                              // the current pose so resetTurn can restore it.
                              if (cellStates[pendingTarget] != 1 && cellStates[pendingTarget] != 0 && carriedItem == 0) {
                                 savedPose = player.actor.sprite.nextFrame();
                                 player.setAnim(Enemy.POSE_WORK, true);
                                 phase = 1;
                              }

                              // Reaching the delivery spot while carrying starts the delivery
                              // animation. Reaching an empty cell, or an item cell while carrying,
                              // only ends the walk.
                              if (cellStates[pendingTarget] == 1 && carriedItem != 0) {
                                 savedPose = player.actor.sprite.nextFrame();
                                 player.setAnim(Enemy.POSE_DELIVER, true);
                                 phase = 1;
                              }
                           }

                           // pendingTarget becomes -1, so later updates stop calling moveToward
                           // until a new key is pressed.
                           lastTarget = pendingTarget;
                           pendingTarget = -1;
                           arrived = false;
                        }
                     } else if (cellStates[lastTarget] != 1) {
                        carriedItem = cellStates[lastTarget];
                        pickupTimer -= elapsed;
                        if (pickupTimer <= 0L) {
                           int slot = lastTarget;
                           // Image 10007 is always carried first; kinds 3 to 8 then add their own
                           // image, so kind 2 carries only 10007.
                           player.carryItem(10007, true);
                           switch(cellStates[slot]) {
                           case 3:
                              player.carryItem(10013, true);
                              break;
                           case 4:
                              player.carryItem(10011, true);
                              break;
                           case 5:
                              player.carryItem(10012, true);
                              break;
                           case 6:
                              player.carryItem(10010, true);
                              break;
                           case 7:
                              player.carryItem(10009, true);
                              break;
                           case 8:
                              player.carryItem(10008, true);
                              break;
                           default:
                              break;
                           }

                           // The item's speed class sets the walking speed unless a kind-8 effect
                           // is running. For example, kind 7 has class 0, so the actor slows to
                           // 12; kind 8 has class -1 and leaves the speed unchanged.
                           int speedClass = itemTable[cellStates[slot]][2];
                           if (bonusTimer == -1L) {
                              switch(speedClass) {
                              case 0:
                                 moveSpeed = 12;
                                 break;
                              case 1:
                                 moveSpeed = 30;
                                 break;
                              case 2:
                                 moveSpeed = 50;
                                 break;
                              default:
                                 break;
                              }
                           }

                           // clearSlot empties the cell and lowers filledCells; resetTurn returns
                           // to walking with the saved pose.
                           clearSlot(slot);
                           resetTurn();
                        }
                     } else {
                        // Phase 1 on the delivery spot: the delivery completes in a single update,
                        // with normal speed restored before any kind-8 effect.
                        resetTurn();
                        int item = carriedItem;
                        moveSpeed = 50;
                        player.resetAnim();
                        // Points come from itemTable. Kind 8 keeps its 8 points unless it rolls
                        // case 0, which gives 20.
                        int points = itemTable[item][1];
                        if (item == 8) {
                           // Kind 8 effects: 0 gives 20 points at speed 30; 1 keeps speed 50 for
                           // 10 s, since speed classes are ignored while bonusTimer runs; 2 sets
                           // speed 12 for 10 s; 3 adds 20 s to the clock; 4 freezes the actor for
                           // 5 s.
                           switch(GameUtils.randomRange(0, 4)) {
                           case 0:
                              moveSpeed = 30;
                              points = 20;
                              break;
                           case 1:
                              moveSpeed = 50;
                              bonusTimer = 10000L;
                              break;
                           case 2:
                              moveSpeed = 12;
                              bonusTimer = 10000L;
                              break;
                           case 3:
                              moveSpeed = 30;
                              timeLeft += 20000L;
                              break;
                           case 4:
                              moveSpeed = -1;
                              bonusTimer = 5000L;
                              player.setLooping(true);
                              break;
                           default:
                              break;
                           }
                        }

                        carriedItem = 0;
                        // Only kinds 0 and 1 have -1 points in itemTable; every delivered kind
                        // from 2 to 8 scores.
                        if (points != -1) {
                           score += points;
                           World.addScore(points, 4);
                        }
                     }
                  } else {
                     // Runs on every frozen update, so savedPose is refreshed each time.
                     savedPose = player.actor.sprite.nextFrame();
                     player.setAnim(Enemy.POSE_SLEEP, true);
                  }

                  // Spawning and expiry pause while a pick-up or delivery animation runs.
                  if (phase != 1) {
                     spawnTimer += elapsed;
                     // spawnTimer counts up and starts at spawnInterval, so the first spawn happens on
                     // the first update.
                     if (spawnTimer >= spawnInterval) {
                        if (filledCells < 9) {
                           // The roll is compared with running cell weights, and the first empty
                           // cell whose running weight reaches it gets the item. On difficulty 0 a
                           // roll of 22 passes 5 and 20 and reaches 25 at cell 2; if cell 2 is
                           // full, cell 3 (40) is tried. If no later cell is empty, nothing
                           // spawns.
                           int roll = GameUtils.randomRange(0, 100);
                           int chance = 0;

                           for(int cell = 0; cell < cellStates.length; ++cell) {
                              chance += chanceTable[difficulty][cell];
                              if (roll <= chance && cellStates[cell] == 0) {
                                 int itemRoll = GameUtils.randomRange(0, 100);
                                 int weight = 0;

                                 // Item kind by running weights 8, 28, 46, 64, 82, 92 and 100 for
                                 // kinds 2 to 8. An itemRoll of 30 passes 28 and stops at 46,
                                 // giving kind 4.
                                 for(int kind = 2; kind <= 8; ++kind) {
                                    weight += itemTable[kind][0];
                                    if (itemRoll <= weight) {
                                       // Lifetime -1 never counts as expired. On easy only kind 7
                                       // gets a real lifetime (3000 ms).
                                       cellTimers[cell] = lifetimeTable[difficulty][kind];
                                       cellStates[cell] = kind;
                                       ++filledCells;
                                       break;
                                    }
                                 }
                                 break;
                              }
                           }
                        }

                        // Reset after every check, even when no cell received an item.
                        spawnTimer = 0L;
                     }

                     // Every timer keeps falling, but an empty cell is never removed because its
                     // lifetime entry is -1.
                     for(int cell = 0; cell < cellTimers.length; ++cell) {
                        cellTimers[cell] -= elapsed;
                        // On difficulty 0 only an expired kind 7 is removed. On difficulty 1 every
                        // expired cell except the bonus is removed. On difficulty 2 every expired
                        // cell is removed, and clearSlot moves the bonus. Empty cells and kinds
                        // whose lifetime is -1 never expire.
                        if (cellTimers[cell] <= 0L && (cellStates[cell] == 1 || lifetimeTable[difficulty][cellStates[cell]] != -1) && (difficulty == 0 ? cellStates[cell] == 7 : difficulty != 1 || cellStates[cell] != 1)) {
                           clearSlot(cell);
                        }
                     }
                  }
               }
            }
         }

         // Mode 1 runs only while exit has not started.
         if (mode == 1 && !busy) {
            player.actor.advance(elapsed);
            // Each drain takes 1 energy, or 2 on difficulty 1.
            energyTimer -= elapsed;
            if (energyTimer <= 0L) {
               if (difficulty == 0) {
                  --energy;
               } else if (difficulty == 1) {
                  energy -= 2;
               } else {
                  --energy;
               }

               energyTimer = energyInterval;
            }

            // The lit box sweeps right, leaving each passed box as a plain box. At box 4 it turns,
            // hides box 4 and re-rolls box 3. Sweeping left, it hides each box it leaves, and at
            // -1 it turns right again with box 0.
            boxTimer -= elapsed;
            if (boxTimer <= 0L) {
               rollBoxTimer();
               if (boxDir == 1) {
                  if (boxIndex == 4) {
                     boxDir = -1;
                     boxState[boxIndex] = -1;
                     --boxIndex;
                     rollBoxState(boxIndex);
                  } else {
                     if (boxIndex > -1) {
                        boxState[boxIndex] = 0;
                     }

                     ++boxIndex;
                     rollBoxState(boxIndex);
                  }
               } else if (boxIndex == -1) {
                  boxDir = 1;
                  ++boxIndex;
                  rollBoxState(boxIndex);
               } else {
                  boxState[boxIndex] = -1;
                  --boxIndex;
                  if (boxIndex >= 0) {
                     rollBoxState(boxIndex);
                  }
               }
            }

            // Each popup lives 300 ms. Its age grows each update until it reaches 300, and the
            // slot is then freed.
            for(int popup = 0; popup < 10; ++popup) {
               if (popupState[popup] != -1) {
                  if (popupTimer[popup] >= 300L) {
                     popupState[popup] = -1;
                     popupTimer[popup] = 0L;
                     popupX[popup] = 0;
                  } else {
                     popupTimer[popup] += elapsed;
                  }
               }
            }

            // Energy at 0 or below sets outOfEnergy, and the game ends as lost on the following update.
            // Reaching 60 ends it as won at once.
            if (outOfEnergy) {
               won = false;
               endGame();
            } else {
               if (energy <= 0) {
                  outOfEnergy = true;
               }

               if (energy >= 60) {
                  won = true;
                  endGame();
               }
            }
         }

         if (mode == 3) {
            updateColorGame(elapsed);
         }

      }
   }

   /**
    * Mode 0 keys 10 to 18 send the actor to cell key - 10, and keys 4 and 14 send it to the
    * centre. Input is refused while the actor is frozen, during phase 1, for key 5, and for a key
    * that names the cell already being walked to.
    */
   public static void handleInput(int deltaCol, int deltaRow, int key) {
      if (mode == 0) {
         if ((bonusTimer == -1L || moveSpeed != -1) && phase != 1 && key != 5 && pendingTarget != key - 10 && (key != 4 || pendingTarget != 4)) {
            switch(key) {
            case 4:
            case 14:
               pendingTarget = 4;
               chooseAnimation(gridX4, gridY4);
               break;
            case 10:
               pendingTarget = 0;
               chooseAnimation(gridX0, gridY0);
               break;
            case 11:
               pendingTarget = 1;
               chooseAnimation(gridX1, gridY1);
               break;
            case 12:
               pendingTarget = 2;
               chooseAnimation(gridX2, gridY2);
               break;
            case 13:
               pendingTarget = 3;
               chooseAnimation(gridX3, gridY3);
               break;
            case 15:
               pendingTarget = 5;
               chooseAnimation(gridX5, gridY5);
               break;
            case 16:
               pendingTarget = 6;
               chooseAnimation(gridX6, gridY6);
               break;
            case 17:
               pendingTarget = 7;
               chooseAnimation(gridX7, gridY7);
               break;
            case 18:
               pendingTarget = 8;
               chooseAnimation(gridX8, gridY8);
               break;
            default:
               break;
            }

            // moveStartX and moveStartY record the start point that moveToward uses to decide when the
            // actor has left the path and must snap.
            if (key >= 10 && key <= 18 || key == 4) {
               moveStartX = GameUtils.tileToScreenX(player.actor.tileX) + player.actor.offsetX;
               moveStartY = GameUtils.tileToScreenY(player.actor.tileY) + (16 - player.actor.heightOffset);
            }

            // Clearing the direction and alignment makes moveToward choose a fresh direction
            // toward the new target.
            player.actor.dirX = 0;
            player.actor.dirY = 0;
            aligned = false;
            aligned = false;
         }
      }

      if (mode == 1) {
         // Key 4 takes the lit box: +5 energy for an energy box, -10 for a penalty box, -2 for a
         // plain box. The popup appears at the box's x, and boxTimer 0 moves the sweep on the next
         // update.
         switch(key) {
         case 4:
            if (boxIndex != -1) {
               if (boxState[boxIndex] == 1) {
                  energy += 5;
                  addPopup(1, boxSpacing * (boxIndex + 1) + GameCanvas.iconsLarge[16].getWidth() * boxIndex);
               } else if (boxState[boxIndex] == 2) {
                  energy -= 10;
                  perfectRun = false;
                  addPopup(2, boxSpacing * (boxIndex + 1) + GameCanvas.iconsLarge[16].getWidth() * boxIndex);
               } else if (boxState[boxIndex] == 0) {
                  energy -= 2;
                  perfectRun = false;
                  addPopup(0, boxSpacing * (boxIndex + 1) + GameCanvas.iconsLarge[16].getWidth() * boxIndex);
               }

               boxTimer = 0L;
            }

            // Keys are cleared after every mode 1 key except 5.
            GameCanvas.clearKeys();
            break;
         case 5:
            timeLeft = 0L;
            break;
         default:
            GameCanvas.clearKeys();
            break;
         }
      }

      if (mode == 3) {
         // Moving and picking work only in the pick phase and while the pointer sprite's isDone
         // returns false.
         boolean ready = !sprites[6].isDone();
         if (phase == 1 && ready) {
            if (deltaCol != 0 || deltaRow != 0) {
               cursorCol += deltaCol;
               if (cursorCol > 2) {
                  cursorCol = 2;
               }

               if (cursorCol < 0) {
                  cursorCol = 0;
               }

               cursorRow += deltaRow;
               if (cursorRow > 2) {
                  cursorRow = 2;
               }

               if (cursorRow < 0) {
                  cursorRow = 0;
               }
            }

            switch(key) {
            case 4:
            case 14:
               // The cursor maps to a cell in row-major order; column 2, row 1 gives cell 5.
               int cell = cursorCol + cursorRow * 3;
               // A new cell (0) or the altered figure (3) counts as a correct pick: status 2, one
               // fewer left, pointer started. Picking a cell shown before (1) loses at once.
               // Picked or cleared cells do nothing.
               if (grid[cell][3] != 0 && grid[cell][3] != 3) {
                  if (grid[cell][3] == 1) {
                     won = false;
                     timeLeft = 0L;
                  }
               } else {
                  grid[cell][3] = 2;
                  --filledCells;
                  sprites[6].setActive(true);
               }
               break;
            default:
               break;
            }
         }

         // Keys are cleared after any direction or key, in either phase.
         if (deltaCol != 0 || deltaRow != 0 || key != 0) {
            GameCanvas.clearKeys();
         }

      }
   }

   /**
    * Drawn while an Sfx unit with layout 1 is showing. The three icons show difficulty: icon 12
    * for each level up to the current one and icon 11 for the rest, so the first is always 12.
    */
   private static void paintOverlay(Graphics g) {
      if (Sfx.active && Sfx.getCurrentLayout() == 1) {
         paintHud(g);
         Sfx.render(g);
         GameView.drawTextAligned(g, 391, 24, BoardScreen.footerTextY, 6);
         g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
         int icon = 11;
         if (difficulty >= 0) {
            icon = 12;
         }

         g.drawImage(GameCanvas.iconsLarge[icon], BoardScreen.statX1, BoardScreen.footerTextY, Graphics.VCENTER | Graphics.LEFT);
         icon = 11;
         if (difficulty >= 1) {
            icon = 12;
         }

         g.drawImage(GameCanvas.iconsLarge[icon], BoardScreen.statX2, BoardScreen.footerTextY, Graphics.VCENTER | Graphics.LEFT);
         icon = 11;
         if (difficulty >= 2) {
            icon = 12;
         }

         g.drawImage(GameCanvas.iconsLarge[icon], BoardScreen.statX3, BoardScreen.footerTextY, Graphics.VCENTER | Graphics.LEFT);
      }

   }

   public static void paint(Graphics g) {
      if (active) {
         // During a wipe, the overlay is drawn only once the transition has started; the game
         // board itself is not drawn.
         if (BoardScreen.isTransitioning()) {
            if (BoardScreen.transitionStarted) {
               paintOverlay(g);
            }

         } else if (Sfx.active && Sfx.getCurrentLayout() == 1) {
            paintOverlay(g);
         } else {
            if (mode == 0) {
               g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
               int tileX = 0;
               int tileY = 0;
               // Background tiles start at entry 2 and alternate 2 and 3. The alternation
               // continues across row breaks, so rows do not all start with the same tile.
               int tile = 2;

               // Tile the background until the board area is covered.
               while(true) {
                  g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
                  g.drawImage(cellImages[tile], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                  tileX += 16;
                  if (tileX >= BoardScreen.screenW) {
                     tileY += 16;
                     if (tileY >= BoardScreen.screenHeight) {
                        break;
                     }

                     tileX = 0;
                  }

                  ++tile;
                  if (tile >= cellImages.length) {
                     tile = 2;
                  }
               }

               // Cell positions use the column step gridX1 - gridX0 and the row step gridY3 -
               // gridY0. Cell 7 is column 1, row 2, so it uses the middle x and bottom y.
               for(int cell = 0; cell < cellStates.length; ++cell) {
                  g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
                  int cellX = gridX0 + cell % 3 * (gridX1 - gridX0);
                  int cellY = gridY0 + cell / 3 * (gridY3 - gridY0);
                  // Two base images, 8 pixels left and right of every cell centre.
                  g.drawImage(cellImages[0], cellX - 8, cellY, Graphics.HCENTER | Graphics.VCENTER);
                  g.drawImage(cellImages[1], cellX + 8, cellY, Graphics.HCENTER | Graphics.VCENTER);
                  switch(cellStates[cell]) {
                  case 0:
                     break;
                  case 1:
                     // bonusSlot is only ever 2, 5 or 8, so the three branches cover every
                     // delivery cell.
                     int bonusX = 0;
                     int bonusY = 0;
                     if (cell == 2) {
                        bonusX = gridX2;
                        bonusY = gridY2;
                     } else if (cell == 5) {
                        bonusX = gridX5;
                        bonusY = gridY5;
                     } else if (cell == 8) {
                        bonusX = gridX8;
                        bonusY = gridY8;
                     }

                     deliverySpot.draw(g, bonusX + GameUtils.getScreenWidth() / 6, bonusY);
                     // On easy, the cell number (cell + 1) is drawn on the delivery spot while
                     // carrying and on item cells while not carrying.
                     if (difficulty == 0 && carriedItem != 0) {
                        GameView.drawNumber(g, cell + 1, cellX - 10, cellY - 10, 3);
                     }
                     break;
                  default:
                     // Kinds other than 2 are drawn over the kind-2 image, raised by itemOffset;
                     // kind 2 alone is drawn without offset.
                     int offset = itemOffset;
                     if (cellStates[cell] != 2) {
                        g.drawImage(itemImages[2], cellX, cellY, Graphics.BOTTOM | Graphics.HCENTER);
                     } else {
                        offset = 0;
                     }

                     g.drawImage(itemImages[cellStates[cell]], cellX, cellY + offset, Graphics.BOTTOM | Graphics.HCENTER);
                     if (difficulty == 0 && carriedItem == 0) {
                        GameView.drawNumber(g, cell + 1, cellX - 10, cellY - 10, 3);
                     }
                     break;
                  }

                  g.setColor(1203864);
               }

               g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
               GameUtils.drawActor(g, player.actor);
               GameView.markDirty();
               paintHud(g);
               g.drawImage(GameCanvas.iconsLarge[9], BoardScreen.iconLeftX, BoardScreen.footerTextY, Graphics.VCENTER | Graphics.LEFT);
               GameView.drawTextAligned(g, 375, BoardScreen.iconLeftX + GameCanvas.iconsLarge[9].getWidth(), BoardScreen.footerTextY, 6);
               g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
               // The time icon sits near the right edge but never further left than the end of the
               // score text: timeX is the larger of the two x values.
               int rightX = GameUtils.getScreenWidth() - (BoardScreen.iconLeftX << 1) - GameCanvas.iconsLarge[20].getWidth();
               int textEnd = BoardScreen.iconLeftX + GameCanvas.iconsLarge[9].getWidth() + GameView.getTextWidth(375);
               int timeX = textEnd >= rightX ? textEnd : rightX;
               g.drawImage(GameCanvas.iconsLarge[20], timeX, BoardScreen.footerTextY, Graphics.VCENTER | Graphics.LEFT);
               GameView.drawTextAligned(g, 376, timeX + GameCanvas.iconsLarge[20].getWidth(), BoardScreen.footerTextY, 6);
               g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
            }

            if (mode == 1) {
               g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
               int tileX = 0;
               int tileY = 0;
               int tile = 0;

               // Tile the background over the whole screen.
               while(true) {
                  g.drawImage(boardImages[tile], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                  tileX += 16;
                  if (tileX >= GameUtils.getScreenWidth()) {
                     tileY += 16;
                     if (tileY >= GameUtils.getScreenHeight()) {
                        break;
                     }

                     tileX = 0;
                  }

                  ++tile;
                  if (tile >= boardImages.length) {
                     tile = 0;
                  }
               }

               GameCanvas.paintBackdrop(g);
               g.drawImage(GameCanvas.backdrop, GameUtils.getScreenWidth() - GameCanvas.backdrop.getWidth(), GameUtils.getScreenHeight() - 30 - GameCanvas.backdrop.getHeight(), Graphics.TOP | Graphics.LEFT);
               if (GameCanvas.hudSprite != null) {
                  GameCanvas.hudSprite.draw(g, GameCanvas.hudSprite.getSize()[2] / 2, GameUtils.getScreenHeight() / 2);
               }

               // The HUD panel is centred above the actor, half the actor's frame height above its
               // standing point.
               World.hudPanel.paint(g, GameUtils.getScreenWidth() / 2, (GameUtils.getScreenHeight() - 30) * 5 / 6 - player.actor.frameHeight / 2);
               GameUtils.drawActor(g, player.actor);
               g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
               int fill;
               // fill uses a whole percentage first: with barHeight 89 and energy 30, 30 * 100 /
               // 60 = 50, and 89 * 50 / 100 = 44. Energy 60 skips the formula so the full bar
               // shows without rounding loss.
               if (energy == 60) {
                  fill = barHeight;
               } else {
                  fill = barHeight * (energy * 100 / 60) / 100;
               }

               // Background, side borders, then the fill, inset by barWidth / 5 on each side and
               // growing up from the bar's bottom.
               g.setColor(18789);
               GameUtils.fillArea(g, barX, barTop, barWidth, barHeight);
               g.setColor(12805384);
               g.drawLine(barX, barTop, barX, barTop + barHeight - 1);
               g.drawLine(barX + barWidth - 1, barTop, barX + barWidth - 1, barTop + barHeight - 1);
               g.setColor(15719698);
               int inset = barWidth / 5;
               GameUtils.fillArea(g, barX + inset, barTop + barHeight - fill, barWidth - (inset << 1), fill);
               g.drawImage(GameCanvas.iconsLarge[14], barX + barWidth / 2, barTop - GameCanvas.iconsLarge[14].getHeight() / 3, Graphics.HCENTER | Graphics.VCENTER);
               g.drawImage(GameCanvas.iconsLarge[15], barX + barWidth / 2, barTop + barHeight, Graphics.HCENTER | Graphics.VCENTER);
               // Arrows on both sides mark the current fill level.
               GameCanvas.drawArrowLeft(g, barX + barWidth, barTop + barHeight - fill + 1);
               GameCanvas.drawArrowRight(g, barX, barTop + barHeight - fill);
               paintHud(g);

               // Each visible box draws the icon for its state; hidden boxes (-1) draw nothing.
               for(int box = 0; box < boxState.length; ++box) {
                  if (boxIndex == box) {
                     GameCanvas.iconsLarge[16].getWidth();
                  }

                  switch(boxState[box]) {
                  case 0:
                     g.drawImage(GameCanvas.iconsLarge[16], boxSpacing * (box + 1) + GameCanvas.iconsLarge[16].getWidth() * box, boxRowY, Graphics.VCENTER | Graphics.LEFT);
                     break;
                  case 1:
                     g.drawImage(GameCanvas.iconsLarge[14], boxSpacing * (box + 1) + GameCanvas.iconsLarge[14].getWidth() * box, boxRowY, Graphics.VCENTER | Graphics.LEFT);
                     break;
                  case 2:
                     g.drawImage(GameCanvas.iconsLarge[15], boxSpacing * (box + 1) + GameCanvas.iconsLarge[15].getWidth() * box, boxRowY, Graphics.VCENTER | Graphics.LEFT);
                     break;
                  default:
                     break;
                  }
               }

               for(int popup = 0; popup < 10; ++popup) {
                  if (popupState[popup] != -1) {
                     // Popups rise 15 pixels over their 300 ms lifetime.
                     int popupY = (int)(boxRowY - 15L * popupTimer[popup] / 300L);
                     switch(popupState[popup]) {
                     case 0:
                        g.drawImage(GameCanvas.iconsLarge[16], popupX[popup], popupY, Graphics.VCENTER | Graphics.LEFT);
                        break;
                     case 1:
                        g.drawImage(GameCanvas.iconsLarge[14], popupX[popup], popupY, Graphics.VCENTER | Graphics.LEFT);
                        break;
                     case 2:
                        g.drawImage(GameCanvas.iconsLarge[15], popupX[popup], popupY, Graphics.VCENTER | Graphics.LEFT);
                        break;
                     default:
                        break;
                     }
                  }
               }
            }

            if (mode == 3) {
               paintColorGame(g);
            }

         }
      }
   }

   /**
    * Does nothing when no game is active.
    */
   public static void exit() {
      if (!active) {
         return;
      }

      if (!busy) {
         busy = true;
         // Rewards are granted only on a win; the result sound and unit are queued either way.
         if (won) {
            // tier equals the difficulty. The match action's resource is reduced by
            // itemStats[row][tier], the unit's stat 0 grows by twice itemStats[row][3], and the
            // score is added to amount 0. The special result needs twice the goal, e.g. 100 points
            // on hard.
            if (mode == 0) {
               int tier;
               if (difficulty == 0) {
                  tier = 0;
               } else if (difficulty == 1) {
                  tier = 1;
               } else {
                  tier = 2;
               }

               bonusScore = score;
               if (score >= goalScore << 1) {
                  specialUnlocked = true;
               }

               // The action code at BoardScreen.matchAction picks which resource row pays for the
               // game.
               switch(GameCanvas.actionCodes[BoardScreen.matchAction]) {
               case 30:
                  World.addToAmount(1, -GameCanvas.itemStats[1][tier]);
                  player.addStat(0, (short)(GameCanvas.itemStats[1][3] << 1));
                  break;
               case 64:
                  World.addToAmount(2, -GameCanvas.itemStats[2][tier]);
                  player.addStat(0, (short)(GameCanvas.itemStats[2][3] << 1));
                  break;
               case 79:
                  World.addToAmount(4, -GameCanvas.itemStats[4][tier]);
                  player.addStat(0, (short)(GameCanvas.itemStats[4][3] << 1));
                  break;
               case 116:
                  World.addToAmount(5, -GameCanvas.itemStats[5][tier]);
                  player.addStat(0, (short)(GameCanvas.itemStats[5][3] << 1));
                  break;
               case 424:
                  World.addToAmount(3, -GameCanvas.itemStats[3][tier]);
                  player.addStat(0, (short)(GameCanvas.itemStats[3][3] << 1));
                  break;
               default:
                  break;
               }

               World.addToAmount(0, bonusScore);
               GameCanvas.stopSound(2);
            }

            if (mode == 1) {
               int tier;
               if (difficulty == 0) {
                  tier = 0;
               } else if (difficulty == 1) {
                  tier = 1;
               } else {
                  tier = 2;
               }

               // bonusScore is twice itemStats[row][tier] plus 20 for a perfect run, then divided
               // by 10 and multiplied by World.multiplier. With itemStats 15 and a perfect run: 30
               // + 20 = 50, then 5 times the multiplier.
               int perfectBonus = 0;
               if (perfectRun) {
                  perfectBonus = 20;
                  specialUnlocked = true;
               }

               EventScript.setFirstUnit(entryId);
               switch(GameCanvas.actionCodes[BoardScreen.matchAction]) {
               case 167:
               case 188:
                  bonusScore = (GameCanvas.itemStats[8][tier] << 1) + perfectBonus;
                  World.addToStat(0, bonusScore);
                  player.addStat(1, (short)(GameCanvas.itemStats[8][3] << 1));
                  break;
               case 209:
               case 230:
                  bonusScore = (GameCanvas.itemStats[9][tier] << 1) + perfectBonus;
                  World.addToStat(1, bonusScore);
                  player.addStat(1, (short)(GameCanvas.itemStats[9][3] << 1));
                  break;
               case 251:
               case 273:
                  bonusScore = (GameCanvas.itemStats[10][tier] << 1) + perfectBonus;
                  World.addToStat(2, bonusScore);
                  player.addStat(1, (short)(GameCanvas.itemStats[10][3] << 1));
                  break;
               case 294:
               case 316:
                  bonusScore = (GameCanvas.itemStats[11][tier] << 1) + perfectBonus;
                  World.addToStat(3, bonusScore);
                  player.addStat(1, (short)(GameCanvas.itemStats[11][3] << 1));
                  break;
               case 337:
               case 359:
                  bonusScore = (GameCanvas.itemStats[12][tier] << 1) + perfectBonus;
                  World.addToStat(4, bonusScore);
                  player.addStat(1, (short)(GameCanvas.itemStats[12][3] << 1));
                  break;
               case 380:
               case 401:
                  bonusScore = (GameCanvas.itemStats[13][tier] << 1) + perfectBonus;
                  World.addToStat(5, bonusScore);
                  player.addStat(1, (short)(GameCanvas.itemStats[13][3] << 1));
                  break;
               case 460:
                  bonusScore = (GameCanvas.itemStats[15][tier] << 1) + perfectBonus;
                  World.addToStat(7, bonusScore);
                  player.addStat(1, (short)(GameCanvas.itemStats[15][3] << 1));
                  break;
               // These actions give no reward score and raise the unit's stat from row 7 only.
               case 831:
               case 845:
               case 859:
               case 873:
               case 887:
                  bonusScore = 0;
                  player.addStat(1, (short)(GameCanvas.itemStats[7][3] << 1));
                  break;
               default:
                  break;
               }

               bonusScore = bonusScore / 10 * World.multiplier;
               GameCanvas.stopSound(9);
            }

            if (mode == 3) {
               // Owning item 20 cancels the gold reward, but the stat gain still applies.
               boolean ownsItem = World.hasItem(20);
               int gold = 0;
               if (ownsItem) {
                  bonusScore = 0;
               } else {
                  gold = World.getGold();
               }

               // New gold is itemStats[18][tier] plus 1% (easy), 2% (medium) or 5% (hard) of
               // current gold, at least 1. bonusScore is that amount as a percentage of current
               // gold: with 500 gold on easy, the extra is 5.
               if (difficulty == 0) {
                  if (!ownsItem) {
                     int extra = gold / 100 > 0 ? gold / 100 : 1;
                     int newGold = GameCanvas.itemStats[18][0] + extra;
                     bonusScore = newGold * 100 / gold;
                     World.addGold(newGold);
                  }

                  player.addStat(3, (short)(GameCanvas.itemStats[18][3] << 1));
               } else if (difficulty == 1) {
                  if (!ownsItem) {
                     int extra = gold / 50 > 0 ? gold / 50 : 1;
                     int newGold = GameCanvas.itemStats[18][1] + extra;
                     bonusScore = newGold * 100 / gold;
                     World.addGold(newGold);
                  }

                  player.addStat(3, (short)(GameCanvas.itemStats[18][3] << 1));
               } else {
                  if (!ownsItem) {
                     int extra = gold / 20 > 0 ? gold / 20 : 1;
                     int newGold = GameCanvas.itemStats[18][2] + extra;
                     bonusScore = newGold * 100 / gold;
                     World.addGold(newGold);
                  }

                  player.addStat(3, (short)(GameCanvas.itemStats[18][3] << 1));
               }

               // The percentage is scaled by World.multiplier and then capped at 100.
               bonusScore *= World.multiplier;
               GameCanvas.stopSound(3);
               bonusScore = bonusScore > 100 ? 100 : bonusScore;
            }
         }

         // Any current playback stops, then the win or loss sound starts.
         GameView.stopCurrentPlayback();
         if (won) {
            World.playSound(11, true);
         } else {
            World.playSound(10, true);
         }

         int specialOffset = 0;
         if (specialUnlocked) {
            specialOffset = 1;
         }

         // Result unit ids are 382 + 2*mode, plus 1 for the special result, on a win, and 389 on a
         // loss. Mode 1 taking only energy boxes gives 385.
         Sfx.addUnit(won ? 382 + (mode << 1) + specialOffset : 389, 8, won ? -2 : -3, 0, 2, entryId);
         return;
      }

      // Second call (busy already true): releases the mode's data and restores the unit.
      if (mode == 0) {
         cellStates = null;
         cellTimers = null;
         cellImages = null;

         // Entries are cleared but the array itself is kept.
         for(int i = 0; i < itemImages.length; ++i) {
            itemImages[i] = null;
         }

         // For level 116 the return cell is searched further up from the start, one row at a
         // time, for a cell whose terrain kind is neither 1 nor 2. Once startY reaches 50, it
         // falls back to (23, 5).
         switch(levelId) {
         case 116:
            do {
               ++startY;
               if (startY + 1 > 50) {
                  startX = 23;
                  startY = 5;
                  break;
               }
            } while(World.hasTile(startX, startY, 1) || World.hasTile(startX, startY, 2));

            // The unit returns one row below the chosen cell, so the fallback puts it at (23, 6).
            player.setCell(startX, startY + 1);
            break;
         default:
            player.setCell(startX, startY + 1);
            break;
         }
      }

      // The unit's type goes back to its saved action code and its sprite data is refreshed before
      // a pose is chosen from the match action.
      if (mode == 1) {
         World.units[entryId].setType(levelId);
         SpriteData.refresh(entryId);
         World.units[entryId].refresh();
         switch(GameCanvas.actionCodes[BoardScreen.matchAction]) {
         case 167:
         case 188:
         case 831:
            SpriteData.showPose(entryId, 3);
            break;
         case 209:
         case 230:
         case 845:
            SpriteData.showPose(entryId, 2);
            break;
         case 251:
         case 273:
         case 859:
            SpriteData.showPose(entryId, 10);
            break;
         case 294:
         case 316:
         case 873:
            SpriteData.showPose(entryId, 11);
            break;
         case 337:
         case 359:
         case 887:
            SpriteData.showPose(entryId, 12);
            break;
         case 380:
         case 401:
            SpriteData.showPose(entryId, 13);
            break;
         case 460:
            SpriteData.showPose(entryId, 14);
            break;
         default:
            break;
         }

         // Releases the boxes, background tiles and popups, along with World level data 2.
         boxState = null;

         for(int i = 0; i < boardImages.length; ++i) {
            boardImages[i] = null;
         }

         boardImages = null;
         World.releaseLevel(2);
         popupState = null;
         popupTimer = null;
         popupX = null;
      }

      if (mode == 3) {
         // Releases the grid, pair list, palette, item images and sprite slots, and resets the bot
         // if one was made.
         for(int i = 0; i < grid.length; ++i) {
            grid[i] = null;
         }

         grid = null;

         for(int i = 0; i < usedPairs.length; ++i) {
            usedPairs[i] = null;
         }

         usedPairs = null;
         palette = null;

         for(int i = 0; i < itemImages.length; ++i) {
            itemImages[i] = null;
         }

         for(int i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
         }

         cellStates = null;
         if (bot != null) {
            bot.reset();
         }

         // Sprite bounds go back to the board screen size that initColorGame replaced.
         Sprite.setBounds(0, 0, BoardScreen.screenW, BoardScreen.screenHeight);
         World.releaseLevel(3);
      }

      // On a win the unit plays pose 27 or 28 at random; on a loss it plays the sad pose. The pose
      // does not loop.
      if (player != null) {
         player.stopAnim();
         player.actor.dirX = 0;
         player.actor.dirY = 0;
         if (won) {
            if (GameUtils.randomRange(0, 1) == 1) {
               player.setAnim(27, true);
            } else {
               player.setAnim(28, true);
            }
         } else {
            player.setAnim(Enemy.POSE_SAD, true);
         }

         player.setLooping(false);
      }

      // Clearing mode and player and setting active false ends the game.
      mode = -1;
      player = null;
      active = false;
   }

   /**
    * Each mode has its own music track: 2, 9 or 3.
    */
   public static void playMusic() {
      if (mode == 0) {
         World.playSound(2, true);
      }

      if (mode == 1) {
         World.playSound(9, true);
      }

      if (mode == 3) {
         World.playSound(3, true);
      }

   }

   /**
    * Runs the first exit call (rewards and result), then sets the buttons and volume for the
    * result screen.
    */
   private static void endGame() {
      exit();
      GameCanvas.setButtons(13, 22);
      World.setVolume(3);
   }

   public static boolean isSelected(int id) {
      // True only in modes 0 and 1, and only for the playing unit's index.
      if (mode == -1) {
         return false;
      } else if (mode == 0) {
         if (entryId == id) {
            return true;
         }

         return false;
      } else if (mode == 1) {
         if (id == entryId) {
            return true;
         }

         return false;
      } else if (mode == 3) {
         return false;
      } else {
         return false;
      }
   }

   private static void clearSlot(int cell) {
      // From the shown callers, a delivery spot reaches here only on hard, through expiry. It is
      // then moved, while item cells lower filledCells.
      if (cellStates[cell] == 1) {
         if (difficulty == 2) {
            int slot;
            // Move the bonus to another of the right-column cells.
            while((slot = 3 * GameUtils.randomRange(1, 3) - 1) == bonusSlot) {
            }

            bonusSlot = slot;
            cellStates[bonusSlot] = 1;
            cellTimers[bonusSlot] = GameUtils.randomRange(25000, 35000);
         }
      } else {
         --filledCells;
      }

      // The cell passed in always ends empty. On hard the spot has already been moved, so this
      // clears the old spot.
      cellStates[cell] = 0;
   }

   /**
    * This returns to the walking phase and restores the pose saved in savedPose. pickupTimer is
    * reset for the next pick-up.
    */
   private static void resetTurn() {
      // Called when a pick-up finishes and at the start of each delivery.
      phase = 0;
      arrived = false;
      pickupTimer = 500L;
      player.setAnim(savedPose, true);
   }

   /**
    * targetY is shifted by 16 to match the +16 in playerY. The snap puts the tile at targetY - 32,
    * which is the cell's y - 16, the same offset start uses for the centre cell.
    */
   private static void moveToward(int posX, int posY, int targetX, int targetY) {
      // Direction is chosen per axis only while that axis is idle and neither axis is aligned. The
      // y axis uses the opposite sign to x: a target below posY gives a positive dirY.
      targetY += 16;
      if (player.actor.dirX == 0 && !aligned) {
         if (posX > targetX) {
            player.actor.dirX = (short)(-moveSpeed);
         } else if (posX < targetX) {
            player.actor.dirX = (short)moveSpeed;
         }
      }

      if (player.actor.dirY == 0 && !aligned) {
         if (posY < targetY) {
            player.actor.dirY = (short)(-moveSpeed);
         } else if (posY > targetY) {
            player.actor.dirY = (short)moveSpeed;
         }
      }

      // An axis within 5 pixels stops. Setting aligned also stops the other axis from getting a
      // new direction.
      if (GameUtils.abs(posX - targetX) <= 5) {
         aligned = true;
         player.actor.dirX = 0;
      }

      if (GameUtils.abs(posY - targetY) <= 5) {
         aligned = true;
         player.actor.dirY = 0;
      }

      // Snap onto the target once the actor leaves the span between its start point and the target.
      if ((posX < moveStartX - 10 || posX > targetX + 10) && (posX < targetX - 10 || posX > moveStartX + 10) || (posY < moveStartY - 10 || posY > targetY + 10) && (posY < targetY - 10 || posY > moveStartY + 10)) {
         GameUtils.setActorTile(player.actor, targetX, targetY - 32);
         player.actor.dirX = 0;
         player.actor.dirY = 0;
      }

      // With both axes stopped the walk is over: a random pose of 0 or 1 is set and arrived is
      // raised for update.
      if (player.actor.dirX == 0 && player.actor.dirY == 0) {
         player.setAnim(GameUtils.randomRange(0, 1), true);
         arrived = true;
         aligned = false;
         aligned = false;
      }

   }

   /**
    * The animation is chosen by the target's quadrant relative to the actor's current screen point
    * (playerX, playerY).
    */
   private static void chooseAnimation(int targetX, int targetY) {
      // Comparisons are strict, so a target at the same x uses pair 6 or 5, and one at the same y
      // uses pair 4 or 5.
      if (playerX < targetX) {
         if (playerY > targetY) {
            player.playAnimPair(7, 7);
         } else {
            player.playAnimPair(4, 4);
         }

      } else if (playerY > targetY) {
         player.playAnimPair(6, 6);
      } else {
         player.playAnimPair(5, 5);
      }
   }

   private static void rollBoxTimer() {
      // Delay before the lit box moves on: 500 or 700 ms on easy, 400 to 600 on medium, 300 to 600
      // on hard, each about equally likely.
      int roll = GameUtils.randomRange(0, 100);
      if (difficulty == 0) {
         if (roll < 50) {
            boxTimer = 500L;
         } else {
            boxTimer = 700L;
         }

      } else if (difficulty == 1) {
         if (roll < 33) {
            boxTimer = 400L;
         } else if (roll < 66) {
            boxTimer = 500L;
         } else {
            boxTimer = 600L;
         }

      } else {
         if (difficulty == 2) {
            if (roll < 25) {
               boxTimer = 300L;
            } else if (roll < 50) {
               boxTimer = 400L;
            } else if (roll < 75) {
               boxTimer = 500L;
            } else {
               boxTimer = 600L;
            }
         }

      }
   }

   private static void rollBoxState(int index) {
      // Rolls below 45 give an energy box, 45 to 79 a plain box, and higher rolls a penalty box.
      int roll = GameUtils.randomRange(0, 100);
      if (roll < 45) {
         boxState[index] = 1;
      } else if (roll < 80) {
         boxState[index] = 0;
      } else {
         boxState[index] = 2;
      }

   }

   private static void addPopup(int kind, int x) {
      int slot;
      // Finds the first free popup slot. When all ten are in use, slot 0 is overwritten.
      for(slot = 0; slot < 10 && popupState[slot] != -1; ++slot) {
      }

      if (slot == 10) {
         slot = 0;
      }

      popupState[slot] = kind;
      popupTimer[slot] = 0L;
      popupX[slot] = x;
   }

   private static void initColorGame() {
      // Same cell centres as mode 0, so the pick grid uses the same columns.
      playHeight = GameUtils.getScreenHeight() - 30;
      gridX0 = GameUtils.getScreenWidth() / 6;
      gridY0 = 7 + playHeight / 6;
      gridX1 = GameUtils.getScreenWidth() / 2;
      gridY1 = gridY0;
      gridX2 = GameUtils.getScreenWidth() * 5 / 6;
      gridY2 = gridY0;
      gridX3 = gridX0;
      gridY3 = 7 + playHeight / 2;
      gridX4 = gridX1;
      gridY4 = gridY3;
      gridX5 = gridX2;
      gridY5 = gridY3;
      gridX6 = gridX0;
      gridY6 = 7 + playHeight * 5 / 6;
      gridX7 = gridX1;
      gridY7 = gridY6;
      gridX8 = gridX2;
      gridY8 = gridY6;
      // Pick-phase rows start 8 pixels below the mode 0 rows. bottomY equals the middle row, so
      // the row step is playHeight/2 - playHeight/6 - 8.
      topY = 15 + playHeight / 6;
      bottomY = 7 + playHeight / 2;
      grid = new int[9][4];
      phase = 0;
      timeLeft = 4000L;
      // Six slots, of which five colours are set; colorCount of at most 5 limits rolls to the
      // first entries.
      palette = new int[6];
      palette[0] = 6724095;
      palette[1] = 16751052;
      palette[2] = 16772659;
      palette[3] = 6750054;
      palette[4] = 16647429;
      itemImages = new Image[9];
      itemImages[2] = player.actor.sheet.loadImage(10007);
      itemImages[3] = player.actor.sheet.loadImage(10013);
      itemImages[4] = player.actor.sheet.loadImage(10011);
      itemImages[5] = player.actor.sheet.loadImage(10012);
      itemImages[6] = player.actor.sheet.loadImage(10010);
      itemImages[7] = player.actor.sheet.loadImage(10009);
      itemImages[8] = player.actor.sheet.loadImage(10008);
      sprites = new Sprite[7];
      SpriteManager.firstObject();

      // Scene objects are sorted into sprite slots by type. Slot 6 takes the pointer sprite on
      // every pass of the loop.
      for(int index = 0; index < SpriteManager.count(); ++index) {
         Actor object;
         if ((object = SpriteManager.getObject(index)) != null) {
            switch(object.getType()) {
            case 3:
               sprites[0] = object.sprite;
               object.setTile(1025, -1);
               break;
            case 7:
               sprites[1] = object.sprite;
               break;
            case 32:
               sprites[5] = object.sprite;
               break;
            case 33:
               sprites[4] = object.sprite;
               break;
            case 34:
               sprites[3] = object.sprite;
               break;
            case 35:
               sprites[2] = object.sprite;
               break;
            default:
               break;
            }
         }

         sprites[6] = GameScene.pointerSprite;
         sprites[6].setFrame(0);
         sprites[6].setVisible(true);
      }

      itemOffset = player.actor.sheet.getOffset(10007, 10011);
      // Easy and medium show 2 of 4 items on a plain board in the first round. Hard shows 3 of 6
      // with boardMode 1, and later rounds raise these values.
      if (difficulty == 0) {
         colorCount = GameUtils.randomRange(2, 3);
         shownCount = GameUtils.randomRange(2, 2);
         totalCount = GameUtils.randomRange(4, 4);
         totalRounds = 2;
         boardMode = 0;
      } else if (difficulty == 1) {
         colorCount = GameUtils.randomRange(2, 3);
         shownCount = GameUtils.randomRange(2, 2);
         totalCount = GameUtils.randomRange(4, 4);
         totalRounds = 2;
         boardMode = 0;
      } else {
         colorCount = GameUtils.randomRange(3, 4);
         shownCount = GameUtils.randomRange(3, 3);
         totalCount = GameUtils.randomRange(6, 6);
         totalRounds = 2;
         boardMode = 1;
      }

      // Nine pair slots, all marked free.
      usedPairs = new int[9][2];

      for(int i = 0; i < usedPairs.length; ++i) {
         usedPairs[i][0] = -1;
      }

      arrived = false;
      // The bot starts frozen; only the pick-phase figure unfreezes it.
      bot = new Enemy(-1, -1, 1, GameUtils.randomRange(0, 1));
      bot.actor.setFrozen(true);
      // In phase 0 fillGrid clears every cell and places shownCount items.
      fillGrid();
      cursorCol = 0;
      cursorRow = 0;
      // Picking starts at the top-left cell, with nothing left to pick. won starts true and a
      // wrong pick clears it.
      BoardScreen.setTouchState((short)1);
      filledCells = 0;
      won = true;
      drawIndex = 0;
      noticeQueued = false;
      round = 1;
      Sprite.setBounds(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
   }

   private static void updateColorGame(long elapsed) {
      if (!busy) {
         // The clock runs in both phases, so the show phase lasts 4 s before its notice.
         timeLeft -= elapsed;
         if (phase == 0) {
            if (timeLeft <= 0L) {
               // noticeQueued marks that the round notice was queued. The next update with time
               // expired starts the pick phase, with 30, 20 or 15 s depending on difficulty.
               if (!noticeQueued) {
                  Sfx.addUnit(381, 8, 100, 0, 1, entryId);
                  BoardScreen.setMessage(390);
                  noticeQueued = true;
               } else {
                  if (difficulty == 0) {
                     timeLeft = 30000L;
                  } else if (difficulty == 1) {
                     timeLeft = 20000L;
                  } else {
                     timeLeft = 15000L;
                  }

                  phase = 1;
                  arrived = false;
                  fillGrid();
                  noticeQueued = false;
               }
            }
         } else {
            // The pick phase updates the cursor and pointer sprites every frame.
            if (phase == 1) {
               // usedPairs is cleared on every pick-phase update. The phase-0 fillGrid below
               // therefore starts with an empty list.
               for(int i = 0; i < usedPairs.length; ++i) {
                  usedPairs[i][0] = -1;
               }

               BoardScreen.boardCursor.update(elapsed);
               sprites[6].update(elapsed);
               // A round ends once every new cell is picked and the pointer's isDone returns
               // false. The first pass queues the notice, advances the round and wins after
               // totalRounds; the next pass starts the 4 s show phase of the next round.
               if (filledCells <= 0 && !sprites[6].isDone()) {
                  if (!noticeQueued) {
                     for(int i = 0; i < usedPairs.length; ++i) {
                        usedPairs[i][0] = -1;
                     }

                     ++round;
                     if (round > totalRounds) {
                        won = true;
                        endGame();
                        return;
                     }

                     // From round 2, medium shows 3 of 6 and hard shows 4 of 9 with enemy figures
                     // allowed; easy keeps its first-round values.
                     if (difficulty == 1) {
                        colorCount = GameUtils.randomRange(3, 4);
                        shownCount = GameUtils.randomRange(3, 3);
                        totalCount = GameUtils.randomRange(6, 6);
                        boardMode = 1;
                     } else if (difficulty == 2) {
                        colorCount = GameUtils.randomRange(4, 5);
                        shownCount = GameUtils.randomRange(4, 4);
                        totalCount = GameUtils.randomRange(9, 9);
                        boardMode = 2;
                     }

                     Sfx.addUnit(380, 8, 100, 0, 1, entryId);
                     BoardScreen.setMessage(390);
                     noticeQueued = true;
                  } else {
                     phase = 0;
                     timeLeft = 4000L;
                     fillGrid();
                     noticeQueued = false;
                  }
               }

               // The pointer stays active only while its isDone returns false.
               sprites[6].setActive(!sprites[6].isDone());
            }

            // The pick phase ends when its clock runs out, or at once after a wrong pick, which
            // sets timeLeft to 0.
            if (timeLeft <= 0L) {
               endGame();
            }

         }
      }
   }

   private static void fillGrid() {
      // Pick phase: each shown cell moves to a random free cell and is marked status 1, so its old
      // spot is freed first.
      if (phase == 1) {
         // Shuffle the shown cells to new free positions.
         for(int cell = 0; cell < grid.length; ++cell) {
            if (grid[cell][0] != -1) {
               int kind = grid[cell][0];
               clearCell(cell);
               int target;
               do {
                  target = GameUtils.randomRange(0, grid.length - 1);
               } while(grid[target][0] != -1);

               grid[target][0] = kind;
               grid[target][1] = grid[cell][1];
               grid[target][2] = grid[cell][2];
               grid[target][3] = 1;
            }
         }
      } else {
         for(int cell = 0; cell < grid.length; ++cell) {
            clearCell(cell);
         }
      }

      for(int placed = 0; placed < grid.length; ++placed) {
         // New cells stop at shownCount in the show phase and at totalCount - shownCount in the
         // pick phase. Easy round 1 shows 2, then adds 2 new ones to pick.
         if (phase == 1 && placed == totalCount - shownCount || phase == 0 && placed == shownCount) {
            return;
         }

         if (phase == 1) {
            // Each new pick-phase cell is one more that must be picked.
            ++filledCells;
         }

         int target;
         // Keeps rolling until it finds an empty cell; totalCount is at most 9, the grid size.
         do {
            target = GameUtils.randomRange(0, grid.length - 1);
         } while(grid[target][0] != -1);

         boolean taken;
         int itemId;
         int color;
         do {
            taken = false;
            // itemId runs from 2 to 9 + 7 - 2 = 14. Ids below 9 are item images (kind 0), and ids
            // 9 to 14 are scene sprites 0 to 5 (kind 1). For example, 11 gives sprite 2.
            itemId = GameUtils.randomRange(2, itemImages.length + sprites.length - 2);
            color = palette[GameUtils.randomRange(0, colorCount - 1)];

            // An item and colour pair already listed in usedPairs is rolled again, so no two cells
            // look alike. On the switch to phase 1, usedPairs still holds the pairs shown in phase
            // 0, so a new cell cannot copy a shown one. Phase-1 updates clear the list afterwards.
            for(int i = 0; i < usedPairs.length; ++i) {
               if (usedPairs[i][0] == itemId && usedPairs[i][1] == color) {
                  taken = true;
               }
            }
         } while(taken);

         // The new pair goes into the first free slot of usedPairs.
         for(int i = 0; i < usedPairs.length; ++i) {
            if (usedPairs[i][0] == -1) {
               usedPairs[i][0] = itemId;
               usedPairs[i][1] = color;
               break;
            }
         }

         grid[target][2] = color;
         grid[target][0] = itemId < itemImages.length ? 0 : 1;
         // On boardMode 2, arrived keeps the board to one enemy figure. In the pick phase it
         // always replaces the rolled cell; in the show phase it does so unless the roll is 0.
         if (boardMode == 2 && !arrived) {
            if (GameUtils.randomRange(0, 100) > 0 || phase == 1) {
               grid[target][0] = 2;
            }

            arrived = true;
         }

         grid[target][3] = 0;
         switch(grid[target][0]) {
         case 0:
            grid[target][1] = itemId;
            break;
         case 1:
            grid[target][1] = itemId - itemImages.length;
            break;
         case 2:
            if (phase == 1) {
               // The bot runs the main enemy's offered game and steps until stat statIndex differs
               // from the main enemy's. The other four stats and the level are then copied, so
               // only that stat differs.
               bot.actor.setFrozen(false);
               bot.startScript(World.mainEnemy.getOfferedGame());
               do {
                  bot.advanceStep();
               } while(statIndex == 0 && bot.getStatA() == World.mainEnemy.getStatA() || statIndex == 1 && bot.getStatB() == World.mainEnemy.getStatB() || statIndex == 2 && bot.getStatC() == World.mainEnemy.getStatC() || statIndex == 3 && bot.getStatD() == World.mainEnemy.getStatD() || statIndex == 4 && bot.getStatE() == World.mainEnemy.getStatE());

               if (statIndex != 0) {
                  bot.setStatA(World.mainEnemy.getStatA());
               }

               if (statIndex != 1) {
                  bot.setStatB(World.mainEnemy.getStatB());
               }

               if (statIndex != 2) {
                  bot.setStatC(World.mainEnemy.getStatC());
               }

               if (statIndex != 3) {
                  bot.setStatD(World.mainEnemy.getStatD());
               }

               if (statIndex != 4) {
                  bot.setStatE(World.mainEnemy.getStatE());
               }

               bot.setLevel(World.mainEnemy.getLevel());
               bot.enable(true);
               // Status 3 makes the altered figure a correct pick in handleInput.
               grid[target][3] = 3;
            } else {
               // statIndex becomes 0 here, so the loop condition is false and the main enemy steps
               // once.
               grid[target][1] = 0;
               statIndex = grid[target][1];
               do {
                  World.mainEnemy.advanceStep();
               } while(statIndex == 1 && World.mainEnemy.getStatA() == 4);

               World.mainEnemy.enable(true);
               bot.actor.setFrozen(true);
            }

            // Both figures play pose 4, whichever of them is painted.
            World.mainEnemy.setAnim(4, true);
            bot.setAnim(4, true);
            break;
         default:
            break;
         }
      }

   }

   private static void clearCell(int cell) {
      // Only the kind and status are reset; the index and colour stay until the cell is reused.
      grid[cell][0] = -1;
      grid[cell][3] = -1;
   }

   private static void paintColorGame(Graphics g) {
      // The frame leaves the bottom 22 pixels free. Cells are hidden while an Sfx unit or the
      // round notice is showing.
      GameCanvas.drawFrame(g, 0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight() - 22);
      if (!Sfx.active && !noticeQueued) {
         for(int cell = 0; cell < grid.length; ++cell) {
            int cellX = 0;
            int cellY = 0;
            g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
            if (phase == 1) {
               // On a 176x208 screen, playHeight 178 gives topY 44 and bottomY 96, so pick rows
               // sit at 44, 96 and 148.
               cellX = gridX0 + cell % 3 * (gridX1 - gridX0);
               cellY = topY + cell / 3 * (bottomY - topY);
            } else {
               // Show-phase slots are laid out around the screen centre by drawIndex. With 2 shown
               // and a column step of 59, slot 0 is at x 117 and slot 1 at x 58. Only non-empty
               // cells advance drawIndex.
               switch(shownCount) {
               case 1:
                  cellX = GameUtils.getScreenWidth() / 2;
                  cellY = GameUtils.getScreenHeight() / 2;
                  break;
               case 2:
                  cellX = GameUtils.getScreenWidth() / 2 + (gridX1 - gridX0) / 2 - drawIndex * (gridX1 - gridX0);
                  cellY = GameUtils.getScreenHeight() / 2;
                  break;
               case 3:
                  cellX = GameUtils.getScreenWidth() / 2 - (gridX1 - gridX0) / 2 + drawIndex * (gridX1 - gridX0) / 2;
                  cellY = GameUtils.getScreenHeight() / 2;
                  break;
               case 4:
                  cellX = GameUtils.getScreenWidth() / 2 - (gridX1 - gridX0) / 2 + drawIndex % 2 * (gridX1 - gridX0);
                  cellY = GameUtils.getScreenHeight() / 2 - (bottomY - topY) / 2 + drawIndex / 2 * (bottomY - topY);
                  break;
               default:
                  break;
               }
            }

            // Each item sits on a filled circle of half the column step in diameter, in the cell's
            // colour.
            int size = (gridX1 - gridX0) / 2;
            // Picked cells (status 2) are not drawn and are cleared here.
            if (grid[cell][3] != 2) {
               g.setColor(grid[cell][2]);
               switch(grid[cell][0]) {
               case 0:
                  int offset = itemOffset;
                  g.fillArc(cellX - size / 2, cellY - size / 2 + offset, size, size, 0, 360);
                  if (grid[cell][1] != 2) {
                     g.drawImage(itemImages[2], cellX, cellY, Graphics.BOTTOM | Graphics.HCENTER);
                  } else {
                     offset = 0;
                  }

                  g.drawImage(itemImages[grid[cell][1]], cellX, cellY + offset, Graphics.BOTTOM | Graphics.HCENTER);
                  ++drawIndex;
                  if (drawIndex > shownCount - 1) {
                     drawIndex = 0;
                  }
                  break;
               case 1:
                  g.fillArc(cellX - size / 2, cellY - size / 2 - 4, size, size, 0, 360);
                  sprites[grid[cell][1]].draw(g, cellX, cellY - 8);
                  ++drawIndex;
                  if (drawIndex > shownCount - 1) {
                     drawIndex = 0;
                  }
                  break;
               case 2:
                  // The altered figure is drawn from the bot; a figure shown earlier uses the main
                  // enemy.
                  if (grid[cell][3] == 3) {
                     bot.actor.paint(g, cellX, cellY);
                  } else {
                     World.mainEnemy.actor.paint(g, cellX, cellY);
                  }

                  ++drawIndex;
                  if (drawIndex > shownCount - 1) {
                     drawIndex = 0;
                  }
                  break;
               default:
                  break;
               }
            } else {
               clearCell(cell);
            }
         }

         g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
         if (phase == 1) {
            // The cursor is drawn a quarter row step below the selected cell centre, and the
            // pointer sprite at the centre itself.
            int cursorOffset = (bottomY - topY) / 4;
            int pointerX = gridX0 + cursorCol * (gridX1 - gridX0);
            int pointerY = topY + cursorRow * (bottomY - topY);
            BoardScreen.boardCursor.draw(g, pointerX, pointerY + cursorOffset);
            sprites[6].draw(g, pointerX, pointerY);
         }
      }

      paintHud(g);
      // The time icon and text stay at a fixed place near the right edge.
      g.drawImage(GameCanvas.iconsLarge[20], GameUtils.getScreenWidth() - (BoardScreen.iconLeftX << 1) - GameCanvas.iconsLarge[20].getWidth(), BoardScreen.footerTextY, Graphics.VCENTER | Graphics.LEFT);
      GameView.drawTextAligned(g, 376, GameUtils.getScreenWidth() - (BoardScreen.iconLeftX << 1), BoardScreen.footerTextY, 6);
      g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
   }

   private static void paintHud(Graphics g) {
      // Draws two scroll-bar rows, 30 and 15 pixels above the bottom, and fills the footer strip
      // 24 pixels in from each side with two border lines.
      GameCanvas.drawScrollBar(g, GameUtils.getScreenHeight() - 15, false);
      GameCanvas.drawScrollBar(g, GameUtils.getScreenHeight() - 30, false);
      GameCanvas.drawScrollBarEdge(g, GameUtils.getScreenHeight() - 30, false);
      int width = GameUtils.getScreenWidth() - 48;
      g.setColor(197692);
      GameUtils.fillArea(g, 24, GameUtils.getScreenHeight() - 15 + 1, width, 14);
      g.setColor(4753067);
      g.drawLine(24, GameUtils.getScreenHeight() - 15 + 1, 24, GameUtils.getScreenHeight());
      g.drawLine(GameUtils.getScreenWidth() - 24 - 1, GameUtils.getScreenHeight() - 15 + 1, GameUtils.getScreenWidth() - 24 - 1, GameUtils.getScreenHeight());
      // A message is drawn scrolled left from BoardScreen.rightEdgeX by BoardScreen.messageScroll.
      if (BoardScreen.messageId != -1) {
         GameView.drawTextAligned(g, BoardScreen.messageId, BoardScreen.rightEdgeX - BoardScreen.messageScroll, BoardScreen.footerY, 6);
         g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
      }

      GameCanvas.drawScrollBarEdge(g, GameUtils.getScreenHeight() - 15, false);
   }
}
