/*
 * Runs a tile-matching board game on a full-screen canvas. A background thread calls update about
 * every 63 ms with the elapsed milliseconds; update advances the timers and animations and turns
 * the held-key flags set by keyPressed and keyReleased into cursor moves, picks, hints and undo.
 * The board is a 5x15x19 grid of face numbers read from a per-level resource and dealt with a
 * Random seeded per level, so a level always deals the same faces. After every change findPairs
 * rebuilds the list of free matching pairs and ends the round when none is left. When inGame is
 * true, both painting and input go to the ScreenController; when it is false they go to the board,
 * and dirty, skipRedraw and redrawHeader decide how much of the board paint redraws.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Each match is scored by face value with a multiplier. A match made without a hint also freezes
 * the countdown for eight seconds through bonusCharges. Matched picks are pushed on moveStack so
 * that restoreGame can rebuild a board by removing them again.
 */
public final class MahjongBoardCanvas extends FullCanvas
   implements Runnable {

   /* Board Image IDs per level */
   public static final byte[] imageIds = { 0, 1, 2 };
   
   /* Cursor Key Enumeration */
   private static final int CURSOR_UP = 0;
   private static final int CURSOR_DOWN = 1;
   private static final int CURSOR_LEFT = 2;
   private static final int CURSOR_RIGHT = 3;
   
   /* Game Times */
   private static final long WELCOME_TIME = 60;
   /**
    * All times are milliseconds compared against the delta passed to update. HINT_TIME paces hint
    * blinks, MOVE_TIME the removal animation frames, BONUS_TIME the window for the quick-match
    * multiplier, DELAY_TIME the wait before a held direction repeats, and REPEAT_TIME the repeat
    * interval after that.
    */
   private static final long HINT_TIME = 300;
   private static final long MOVE_TIME = 60;
   private static final long BONUS_TIME = 8000;
   private static final long DELAY_TIME = 500;
   private static final long REPEAT_TIME = 60;
   
   /* Random seeds per level */
   public static final char[] LEVEL_SEEDS = { 6, 5, 306 };

   /* Game Variables */
   private int[][][] board;
   /**
    * Pixel position of grid cell (0,0) on layer 0, computed by loadLayout so that the dealt layout
    * is centred on screen.
    */
   private int originY;
   private int originX;
   /**
    * Copies still to deal for each face index 0..41 while loadLayout assigns faces; the face
    * stored on the board is the index plus one.
    */
   private byte[] pieceCounts;
   /**
    * Bounding box of occupied cells over all layers; moveCursor wraps the cursor inside it.
    */
   private int minRow, maxRow, minCol, maxCol;
   /**
    * Set by nextHint; the next match made while it is set earns no score and no bonus charges, and
    * it sets hintUsed.
    */
   public boolean hintMode;
   /**
    * True while the pair at hintPosA and hintPosB is blinking, either as a hint or as a pair just
    * restored by undo.
    */
   private boolean pairHighlighted;
   /**
    * Latch that lets a held select pick only once; paint also uses it to show the grabbing hand
    * frame.
    */
   private boolean fireHeld;
   /**
    * Asks the next update to rerun findPairs, after a removal animation or an undo.
    */
   private boolean refreshPending;
   /**
    * Set by the pound key when cheats are enabled; the next update then clears the board through
    * resetBoard.
    */
   private boolean clearPending;
   /**
    * Set by a match made in hint mode. The next scoreMove then skips its multiplier, and undoMove
    * keeps the score and the charges.
    */
   private boolean hintUsed;
   private int pieceTotal;
   /**
    * matchedCount counts removed tiles, so it grows by two per pair; pairCount is the number of
    * pairs held in pairList.
    */
   private int matchedCount, pairCount;
   public int tileCount;
   public int score, prevScore;
   /**
    * Results of the last scoreMove, shown by the drawScore pop-up.
    */
   private int multiplier, pairValue;
   /**
    * highlightLayer is the lowest layer that a partial (dirty) paint redraws from; lower layers
    * are left as already drawn.
    */
   private int cursorLayer, highlightLayer;
   private int cursorRow, cursorCol;
   /**
    * Zero means no pick. Otherwise the value is face<<24 | layer<<16 | row<<8 | column, and since
    * faces start at 1 a real pick is never zero.
    */
   private int firstPick, secondPick;
   /**
    * The pair being animated away; update zeroes both board cells when removeStage finishes.
    */
   private int animFirst, animSecond;
   /**
    * lastFirst and lastSecond hold the last matched pair in pick format, for undo and for the
    * multiplier. Their faces are also shown in the corner preview.
    */
   public int lastFirst, lastSecond;
   public int lastFirstFace, lastSecondFace;
   /**
    * The bars are kept in thousandths of a pixel: a full bar is barUnit*1000, where barUnit is the
    * gold image width, and barStep is the drop per second of play.
    */
   private int timeLeftBar, bonusBar, barUnit, barStep;
   public int screenWidth, screenHeight;
   /**
    * bonusCharges are seconds of frozen time still owed; bonusUsed counts seconds paid from
    * charges, and timeUsed counts seconds charged to the bar.
    */
   public byte bonusCharges;
   public int bonusUsed, timeUsed;
   private short fadeLevel;
   private long lastFrameTime;
   /**
    * Time of the last scored match, used for the BONUS_TIME multiplier; resume shifts it forward
    * by the paused span.
    */
   public long lastMatchTime;
   /**
    * Counts down by every delta in update, even below zero; key repeat compares it against zero.
    */
   private long inputHoldTimer;
   private long stageTimer = WELCOME_TIME;
   /**
    * These accumulators advance only while the board is live and unpaused.
    */
   private long secondTimer, hintTimer, removeTimer;
   /**
    * gameTime acts as a start timestamp: update computes elapsedTime as now minus gameTime.
    */
   public long pauseStart, elapsedTime, gameTime;
   private ScreenController screen;
   private Random random;
   /**
    * A flat list in which entries 2i and 2i+1 are the two positions (layer<<16 | row<<8 | column)
    * of pair i, without a face byte.
    */
   private Vector pairList;
   /**
    * For each match the first pick is pushed, then the second, both in pick format with the face
    * in the top byte.
    */
   public Stack moveStack;
   /**
    * Even index in pairList of the pair that nextHint shows next.
    */
   private int hintIndex;
   private int hintPosA, hintPosB;
   /**
    * hintBlink counts blink toggles. fadeStep is the splash phase: 0 fades in, 1 holds, 2 fades
    * out.
    */
   private byte hintBlink, fadeStep;

   /* Handle Held Keys */
   private boolean leftHeld, rightHeld, upHeld, downHeld,
      selectHeld, softLeftHeld, softRightHeld, starHeld;
      
   /* Soft Keys */
   private int softKeyLeft, softKeyRight;

   /* Midlet Reference */
   public MrMahjong midlet;

   /* Background Music */
   private Player player = null;
   /**
    * Recorded only by a successful playMusic, so update can start the same tune again after
    * showNotify sets musicRestart.
    */
   private String musicPath = null;
   private boolean musicLoop = false;
   public boolean musicRestart = false;

   /* State Management */
   private boolean paused = false;
   /**
    * True from a key press until the first update that acts on it, or until a key release; it
    * makes the first move of a press immediate.
    */
   private boolean inputActive = false;
   /**
    * Set when the splash ends and never cleared, so paint uses it to choose the board branch over
    * the splash.
    */
   public boolean fadingOut = false;
   public boolean quit = false;
   public boolean inGame = false;
   public boolean hasSavedGame = false;
   /**
    * Handshake flag: waitForRepaint clears it and spins until paint sets it.
    */
   private boolean repaintDone = false;
   // only the timer panel is redrawn on the next paint
   public boolean skipRedraw = false;
   // partial (ie, only changed items) redraw until next full frame paint
   public boolean dirty = false;
   // allows redraw of the score panel on the next full paint
   public boolean redrawHeader = true;
   /**
    * Gates drawTimers and the corner preview; every match sets it back to true.
    */
   private boolean showHints;
   
   /* State caches for faster load */
   private byte currentImageId = -1;

   /* Graphics */
   private Image background;
   private Image tileImage;
   private Image selectedTileImage;
   private Image numberImage;
   private Image pointsImage;
   public Image boardImage;
   private Image menuImage;
   private Image goldImage;
   private Image rotImage;
   private Image handImage;
   private Image stoneDecImage;
   private Image arrowImage;
   private Image explosionImage;
   /**
    * animFrame counts removal ticks, and the explosion and score pop-up are drawn only while it is
    * 1..6. removeStage and fadeStage run 1..3 for the two removal phases, and 0 means idle.
    */
   private byte animFrame, fadeStage, removeStage;

   /* Main Constructor */
   public MahjongBoardCanvas(MrMahjong midlet) {
      // All images load inside one try, so the first resource that fails stops the loading of the
      // rest.
      super();
      this.midlet = midlet;
      screenWidth = getWidth();
      screenHeight = getHeight();
      try {
         background = Image.createImage("/splash.png");
         tileImage = Image.createImage("/normal.png");
         selectedTileImage = Image.createImage("/selected.png");
         numberImage = Image.createImage("/numbers.png");
         pointsImage = Image.createImage("/points.png");
         menuImage = Image.createImage("/menue.png");
         goldImage = Image.createImage("/gold.png");
         rotImage = Image.createImage("/rot.png");
         handImage = Image.createImage("/hand.png");
         stoneDecImage = Image.createImage("/stonedec.png");
         arrowImage = Image.createImage("/arrow.png");
         explosionImage = Image.createImage("/exp.png");
      } catch (Exception e) {
      }
      
      // control setup
      try {
         // Soft-key codes come from the Key1 and Key2 application properties; a missing or
         // non-numeric value makes parseInt throw, and fixed default codes are used instead.
         softKeyLeft = Integer.parseInt(midlet.getAppProperty("Key1")); 
         softKeyRight = Integer.parseInt(midlet.getAppProperty("Key2"));
      } catch (Exception e) {
         softKeyLeft = -6;
         softKeyRight = -7;
      }
      
      // initialize program vars
      barUnit = goldImage.getWidth();
      lastFrameTime = gameTime = lastMatchTime = elapsedTime = secondTimer = 0;
      refreshPending = hintMode = pairHighlighted = inGame = fireHeld = false;
      screen = new ScreenController(this);
      random = new Random();
      pairList = new Vector();
      moveStack = new Stack();
      pieceCounts = new byte[42];
      // Indexed [layer][row][column]: 0 is empty, 1..42 is a face, and bit 0x100 marks a selected
      // or highlighted tile.
      board = new int[5][15][19];
      showHints = true;
   }
   
   /* Pause Game */
   private void markPause() {
      // Only the first call records pauseStart, so nested pauses keep the earliest start.
      if (!paused) {
         pauseStart = System.currentTimeMillis();
         paused = true;
      }
   }
   
   /* Resume Game */
   public final void resume() {
      // Moves gameTime and lastMatchTime forward by the pause. After a 5000 ms pause both grow by
      // 5000, so neither the clock nor the quick-match window counts the paused time.
      if (paused) {
         long now = System.currentTimeMillis();
         gameTime += now - pauseStart;
         lastMatchTime += now - pauseStart;
         pauseStart = 0;
         paused = false; 
      }
   }
   
   /* New Game */
   public final void startGame(byte level) {
      // reset all game defaults
      secondTimer = gameTime = lastMatchTime = elapsedTime = lastFrameTime = 0;
      // A new game clears the score, the bonus state and the undo history before the same-seed
      // deal.
      prevScore = score = 0;
      bonusCharges = 0;
      timeUsed = bonusUsed = 0;
      lastSecond = lastFirst = secondPick = firstPick = 0;
      lastFirstFace = lastSecondFace = 0;
      fadeStage = removeStage = animFrame = 0;
      matchedCount = highlightLayer = 0;
      refreshPending = paused = hintMode = pairHighlighted = inGame = fireHeld = false;
      // clear the move history
      moveStack.removeAllElements();
      // prime random seed
      random.setSeed(LEVEL_SEEDS[level]);
      // load layout
      loadLayout(level);
      // initialize pairs
      findPairs();
      // paint UI
      redrawHeader = true;
      // inGame is still false here, so this synchronous paint draws the full board and header once
      // before a screen is shown over it.
      dirty = false;
      waitForRepaint();
      // Screen 28 is chosen when gameMode is 0, or when gameMode is 1 and gameStage is 0; screen
      // 20 is chosen in every other case.
      if ((screen.gameMode != 0) && (screen.gameMode != 1 || screen.gameStage != 0)) {
         screen.showScreen((byte) 20);
      } else {
         screen.showScreen((byte) 28);
      }
      inGame = true;
   }
   
   /* Restore Saved Game */
   public final void restoreGame(byte level) {
      // reset all game defaults
      secondTimer = lastFrameTime = 0;
      refreshPending = paused = pairHighlighted = inGame = fireHeld = false;
      // explosion/removal animation off
      animFrame = fadeStage = removeStage = 0;
      secondPick = firstPick = 0;
      matchedCount = highlightLayer = 0;
      // prime random seed
      random.setSeed(LEVEL_SEEDS[level]);
      // load layout
      loadLayout(level);
      // remove the tiles already matched, taken from moveStack
      int arrSize = moveStack.size();
      // Reseeding and reloading deal exactly the faces of the first deal, so zeroing every stored
      // position brings back the saved board. matchedCount grows by one per stored pick, which
      // equals the number of tiles removed.
      for (int i = 0; i < arrSize; i++) {
         int pos = ((Integer) moveStack.elementAt(i)).intValue();
         board[(pos & 0xFF0000) >> 16][(pos & 0xFF00) >> 8][pos & 0xFF] = 0;
         matchedCount++;
      }
      // initialize pairs
      findPairs();
      // paint UI
      redrawHeader = true;
      dirty = false;
      waitForRepaint();
      if ((screen.gameMode != 0) && (screen.gameMode != 1 || screen.gameStage != 0)) {
         screen.showScreen((byte) 20);
      } else {
         screen.showScreen((byte) 28);
      }
      inGame = true;
   }

   /* Timer Methods */
   private final void update(long delta) {
      // Each step below that changes the picture sets this, so the call ends with at most one
      // synchronous repaint.
      boolean shouldRepaint = false;
      // timer accumulation
      if (!inGame && !paused) {
         // These clocks stop while a screen is shown or the game is paused, so hints, removal
         // frames and play seconds freeze with them.
         hintTimer += delta;
         removeTimer += delta;
         secondTimer += delta;
      }
      // This counts down on every frame, so the key-repeat delay keeps running even while the
      // board is frozen.
      inputHoldTimer -= delta;

      // Splash phase; it runs only until fadingOut is set, and it is skipped whenever a screen is
      // active.
      if (!fadingOut && !inGame) {
         // do welcome screen animation
         if ((stageTimer -= delta) <= 0L) {
            // Trace: in phase 0, +15 per 60 ms tick reaches 255 after 17 ticks, then the level
            // holds for 1000 ms. Phase 1 subtracts 15 once and moves to phase 2. Phase 2 subtracts
            // 15 per tick from 240 down to -15, and then the splash hands over to screen 5.
            if (fadeStep == 0) {
               fadeLevel += 15;
            } else {
               fadeLevel -= 15;
            }
            if ((fadeStep == 0) && (fadeLevel >= 255)) {
               fadeStep++;
               stageTimer = 1000L;
            } else if (fadeStep == 1) {
               stageTimer = WELCOME_TIME;
               fadeStep++;
            } else if (fadeStep == 2 && fadeLevel < 0) {
               // Dropping the splash image and collecting garbage frees its memory before the game
               // images are used.
               background = null;
               System.gc();
               fadeLevel = 0;
               repaint();
               fadingOut = true;
               inGame = true;
               screen.showScreen((byte) 5);
               repaint();
               return;
            }
            repaint();
            return;
         }
      } else {
         // timer accumulation
         if (!inGame && secondTimer >= 1000L) {
            // accumulate this second we've played
            secondTimer -= 1000L;
            // determine the new elapsedTime
            elapsedTime = System.currentTimeMillis() - gameTime;
            // Seconds paid from bonus charges are left out, so the bar resumes where it froze. For
            // example, after 30 s with 8 charges used, 22 s are charged to it.
            int timeInSeconds = (int) (elapsedTime / 1000) - bonusUsed;
            if (bonusCharges > 0) {
               // While charges remain, the gold bar is computed from the frozen timeUsed, so it
               // does not shrink. The red bonus bar reaches past it by barStep per remaining
               // charge, capped at a full bar.
               timeLeftBar = (barUnit * 1000) - (barStep * timeUsed);
               if ((bonusBar = timeLeftBar + (barStep * bonusCharges)) > (barUnit * 1000))
                  bonusBar = (barUnit * 1000);
               bonusCharges--;
               bonusUsed++;
            } else {
               // Without charges, the bar drops by barStep for each charged second. For example,
               // with barUnit 50 and 44 tiles, barStep is 277, so 50000 thousandths last about 181
               // s.
               timeLeftBar = (barUnit * 1000) - (barStep * timeInSeconds);
               bonusBar = 0;
               timeUsed = timeInSeconds;
            }
            // handle out of time event
            if (timeLeftBar <= 0) {
               gameTime = 0L;
               bonusBar = timeLeftBar = 0;
               vibrate();
               inGame = true;
               screen.showScreen((byte) 21);
               repaint();
               return;
            }
            // skipRedraw asks paint for the timer panel only; any later step in this call that
            // needs more clears it again.
            skipRedraw = shouldRepaint = true;
         }
         // blink selected tiles as hint
         if (pairHighlighted) {
            // Trace: blinkHint sees hintBlink 1..6 over six ticks of 300 ms, alternating
            // highlighted and plain and ending plain. When the count passes 5, the blinking stops.
            if (hintTimer >= HINT_TIME) {
               if (hintBlink++ > 5) {
                  pairHighlighted = false;
               } else {
                  // change tile at hintPosN to have tile # or background
                  blinkHint();
                  hintTimer = 0L;
               }
               skipRedraw = false;
               shouldRepaint = true;
            }
         }
         // rebuild pairs after a move
         if (refreshPending) {
            // The pair list is rebuilt only after the removed cells are zeroed, and findPairs may
            // switch to a win or no-moves screen.
            refreshPending = false;
            findPairs();
            skipRedraw = false;
            shouldRepaint = true;
            redrawHeader = true;
         }
         // the clear key removes the pairs
         if (clearPending) {
            // The flag is cleared first, so resetBoard runs only once per pound press.
            clearPending = false;
            resetBoard();
         }
         // restart music after the application is shown again
         if (musicRestart) {
            // The tune is restarted from the path, volume and loop flag of the last playMusic, and
            // the header is redrawn with it.
            musicRestart = false;
            skipRedraw = false;
            shouldRepaint = true;
            redrawHeader = true;
            playMusic(musicPath, screen.volume, musicLoop);
         }
         // play tile removal & smoke puff animation
         if (removeStage != 0) {
            // Trace: removeStage takes values 1, 2 and 3, one per MOVE_TIME. Because the compare
            // sees the old value, the third tick ends it, zeroes both cells and starts fadeStage.
            // fadeStage then takes three ticks of its own and sets refreshPending. Over these six
            // ticks animFrame goes from 1 to 7.
            if (removeTimer >= MOVE_TIME) {
               removeTimer = 0L;
               animFrame++;
               if (removeStage++ > 2) {
                  removeStage = 0;
                  fadeStage = 1;
                  board[(animFirst & 0xFF0000) >> 16][(animFirst & 0xFF00) >> 8][animFirst & 0xFF] = 0;
                  board[(animSecond & 0xFF0000) >> 16][(animSecond & 0xFF00) >> 8][animSecond & 0xFF] = 0;
               }
               skipRedraw = false;
               shouldRepaint = true;
            }
         } else if (fadeStage != 0) {
            if (removeTimer >= MOVE_TIME) {
               removeTimer = 0L;
               animFrame++;
               if (fadeStage++ > 2) {
                  fadeStage = 0;
                  refreshPending = true;
               }
               skipRedraw = false;
               shouldRepaint = true;
            }
         }
         // A select works only on a free tile. selectTile returns true when it has already
         // repainted, so the repaint here covers only the case where it did nothing.
         if (!inGame && !fireHeld && selectHeld
            && isFree(cursorLayer, cursorRow, cursorCol)) {
            fireHeld = true;
            if (!selectTile()) {
               skipRedraw = false;
               shouldRepaint = true;
            }
         } else if (!inGame && fireHeld && !selectHeld) {
            // Releasing select drops the latch, and the hand returns to its idle or hover frame.
            fireHeld = false;
            skipRedraw = false;
            shouldRepaint = true;
         }
         // selectHeld is consumed in this same call, so the latch above drops on the next update.
         // On screen 15 select acts as back.
         if (selectHeld || softLeftHeld) {
            if (inGame) {
               if (selectHeld && screen.currentScreen == 15) {
                  screen.back();
               } else {
                  screen.select();
               }
            } else {
               if (softLeftHeld)
                  nextHint();
            }
            selectHeld = softLeftHeld = false;
            skipRedraw = false;
            shouldRepaint = true;
         } else if (softRightHeld) {
            // The right soft key on the board gives control to the ScreenController, stops the
            // music and stops the clock.
            if (inGame) {
               screen.back();
            } else {
               inGame = true;
               stopMusic();
               markPause();
            }
            softRightHeld = false;
            skipRedraw = false;
            shouldRepaint = true;
         } else if ((!upHeld && !downHeld && !leftHeld && !rightHeld)
            || (!inputActive && inputHoldTimer > 0L)) {
            // no cursor move now; the undo key may still act
            if (starHeld) {
               // A held undo key repeats undoMove on every frame, but undoMove clears lastFirst,
               // so only one pair is restored per match.
               undoMove();
               skipRedraw = false;
               shouldRepaint = true;
            }
         } else {
            // Trace: the press moves at once and leaves the 500 ms delay set in keyPressed. After
            // about eight frames of 63 ms the timer is at or below zero, so the cursor moves and
            // the timer is reset to 60. The next frame takes it below zero again, so held moves
            // then repeat every frame.
            if (!inputActive && (inputHoldTimer <= 0L))
               inputHoldTimer = REPEAT_TIME;
            inputActive = false;
            if (upHeld) {
               if (inGame) {
                  screen.moveUp();
               } else {
                  moveCursor(CURSOR_UP);
               } 
            } else if (downHeld) {
               if (inGame) {
                  screen.moveDown();
               } else {
                  moveCursor(CURSOR_DOWN);
               } 
            } else if (leftHeld) {
               if (inGame) {
                  screen.moveLeft();
               } else {
                  moveCursor(CURSOR_LEFT);
               }
            } else if (rightHeld) {
               if (inGame) {
                  screen.moveRight();
               } else {
                  moveCursor(CURSOR_RIGHT);
               }
            }
            skipRedraw = false;
            shouldRepaint = true;
         }
      }
      // waitForRepaint blocks until paint has run, so the next update sees the flags that paint
      // reset.
      if (shouldRepaint) {
         waitForRepaint();
      }
   }
   
   /* External File Reader */
   private final boolean loadLayout(int level) {
      // The box starts inverted, so the first dealt tile sets all four bounds.
      minRow = 14;
      minCol = 18;
      maxCol = maxRow = 0;
      int maxY = 0;
      int maxX = 0;
      // blank the board
      for (int layer = 0; layer < 5; layer++) {
         for (int row = 0; row < 15; row++) {
            for (int column = 0; column < 19; column++) {
               board[layer][row][column] = 0;
            }
         }
      }
   
      // reset the tile counts
      for (int item = 0; item < 42; item++)
         pieceCounts[item] = 0;

      // The resource named "/" + level holds 3-byte records of layer, row and column; each record
      // marks a cell with 1, and the values must lie inside the grid.
      try {
         // read the levels data from file into our layout
         byte[] coords = new byte[3];
         InputStream in = getClass().getResourceAsStream("/" + level);
         tileCount = 0;
         while (in.read(coords) != -1) {
            board[coords[0]][coords[1]][coords[2]] = 1;
            tileCount++;
         }
         in.close();

         // The counts sum exactly to the tile count. For 44 tiles, faces 1-18 come twice and faces
         // 35-42 once. For 88 tiles, faces 1-9 and 19-27 come four times and faces 35-42 twice.
         // For 144 tiles, faces 1-34 come four times and faces 35-42 once. The single faces still
         // pair up because matches joins 35-38 and 39-42.
         for (int tile = 0; tile < 42; tile++) {
            switch (tileCount) {
               case 44:
                  if (tile < 9) {
                     pieceCounts[tile] = 2;
                  } else if ((tile > 8) && (tile < 18)) {
                     pieceCounts[tile] = 2;
                  } else if (tile > 33) {
                     pieceCounts[tile] = 1;
                  }
                  break;
               case 88:
                  if (tile < 9) {
                     pieceCounts[tile] = 4;
                  } else if ((tile > 17) && (tile < 27)) {
                     pieceCounts[tile] = 4;
                  } else if (tile > 33) {
                     pieceCounts[tile] = 2;
                  }
                  break;
               case 144:
                  if (tile < 34) {
                     pieceCounts[tile] = 4;
                  } else {
                     pieceCounts[tile] = 1;
                  }
                  break;
               default:
                  // Any other tile count returns false before a face is dealt.
                  return false;
            }
         }
   
         pieceTotal = 0;
         for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < 15; row++) {
               for (int column = 0; column < 19; column++) {
                  if (board[layer][row][column] == 1) {
                     // assign a tile #
                     byte tileNumber;
                     // Draws a face index until one with copies left appears. Because the counts
                     // match the number of marked cells, a face is still available for every cell.
                     do {
                        tileNumber = (byte) (Math.abs(random.nextInt()) % 42);
                     } while (pieceCounts[tileNumber] == 0);
                     pieceCounts[tileNumber]--;
                     // The face is stored plus one, so 0 keeps meaning an empty cell.
                     board[layer][row][column] = tileNumber + 1;
                     // start the cursor on the first tile
                     if (pieceTotal == 0) {
                        cursorRow = row;
                        cursorCol = column;
                        cursorLayer = layer;
                     }
                     pieceTotal++;
                     // The extents use the same layer shifts as drawPiece, with columns 6 px apart
                     // and each layer one pixel right and two up.
                     maxX = Math.max(maxX, 6 * column + 1 * layer);
                     maxY = Math.max(maxY, 9 * row - 2 * layer);
                     minRow = Math.min(minRow, row);
                     maxRow = Math.max(maxRow, row);
                     minCol = Math.min(minCol, column);
                     maxCol = Math.max(maxCol, column);
                  } else {
                     // clear unassigned spot
                     board[layer][row][column] = 0;
                  }
               }
            }
         }
      } catch (Exception e) {
      }
      // Adding the 13 px tile width gives the full layout width, which is centred horizontally.
      // The layout is centred vertically in the area below a 27 px top band.
      maxX += 13;
      originX = (screenWidth - maxX) >> 1;
      maxY += 1;
      originY = 27
         + ((screenHeight - 27 - maxY) >> 1);
      
      // reset time bars
      bonusBar = 0;
      // The bar starts full. barStep sets the play time: barUnit*100/18 per second makes a full
      // bar last about 180 s for 44 tiles, /36 about 360 s for 88 tiles, and /60 about 600 s for
      // 144 tiles.
      timeLeftBar = barUnit * 1000;
      switch (tileCount) {
         case 44:
            barStep = (barUnit * 100) / 18;
            break;
         case 88:
            barStep = (barUnit * 100) / 36;
            break;
         case 144:
            barStep = (barUnit * 100) / 60;
            break;
      }
      
      // load board layout image
      try {
         // The board image is reloaded only when the level's image id changes or no image is held,
         // and the old one is released first.
         if (currentImageId != imageIds[level] || boardImage == null) {
            boardImage = null;
            System.gc();
            currentImageId = imageIds[level];
            boardImage = Image.createImage("/" 
               + currentImageId + ".png");
         }
      } catch (Exception e) { }
      return true;
   }

   /* Main Thread */
   public final void run() {
      // A saved game opens screen 1; otherwise, with sound enabled, screen 2 is shown. In both
      // cases inGame is set, so the splash does not run; if neither applies, the splash fade plays
      // first.
      hasSavedGame = screen.loadSavedGame();
      if (hasSavedGame) {
         inGame = true;
         screen.showScreen((byte) 1);
         waitForRepaint();
      } else if (screen.soundEnabled) {
         inGame = true;
         screen.showScreen((byte) 2);
         waitForRepaint();
      }
      while (!quit) {
         try {
            // Each frame is padded with sleep to 63 ms, and lastFrameTime is taken after the
            // update so the next delta includes the sleep.
            long time = System.currentTimeMillis();
            long delta = time - lastFrameTime;
            update(delta);
            lastFrameTime = System.currentTimeMillis();
            time = lastFrameTime - time;
            if (time < 63L)
               Thread.sleep(63L - time);
         } catch (Exception e) {
         }
      }
      // After quit is set, music is stopped, the ScreenController shuts down and the MIDlet is
      // destroyed.
      if (screen.soundEnabled)
         stopMusic();
      screen.shutdown();
      midlet.notifyDestroyed();
   }
   
   /* Force a displayable repaint */
   public final void waitForRepaint() {
      // repaintDone is cleared before the request, so the loop exits only after a paint that
      // started after this call.
      repaintDone = false;
      repaint();
      serviceRepaints();
      try {
         while (!repaintDone)
            Thread.sleep(1);
      } catch (Exception e) { }
   }

   /* Graphics Methods */
   public final void paint(Graphics g) {
      if (inGame) {
         screen.draw(g);
      } else if (!fadingOut) {
         g.setColor(fadeLevel, fadeLevel, fadeLevel);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (background != null)
            g.drawImage(background, screenWidth >> 1, 
               screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
      } else if (skipRedraw) {
         // skipRedraw repaints only the timer panel over the existing frame.
         drawTimers(g);
      } else {
         // A full paint (not dirty) redraws the board image, resets highlightLayer to the bottom
         // layer and, if requested, the header with tiles left, pairs left and score. A dirty
         // paint redraws only tiles from highlightLayer up, over what is already on screen.
         if (!dirty) {
            highlightLayer = 0;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (boardImage != null)
               g.drawImage(boardImage, 0, menuImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            if (redrawHeader) {
               g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
               drawDigits(g, 13, 4, pieceTotal - matchedCount, 3);
               drawDigits(g, 43, 4, pairCount, 2);
               drawDigits(g, 71, 4, score, 6);
               redrawHeader = false;
            }
         }
         drawTimers(g);
         drawBoard(g);
         
         // The same placement as drawPiece, except that rows step 8 px here.
         int handX = originX + (cursorCol * 6) + (cursorLayer * 1);
         int handY = originY + (cursorRow * 8) - (cursorLayer * 2);
         // Hand frame 2 shows while select is latched, frame 1 shows over a free tile, and frame 0
         // shows otherwise.
         if (fireHeld) {
            drawHand(g, handX, handY + 7, 2);
         } else if (board[cursorLayer][cursorRow][cursorCol] != 0
            && isFree(cursorLayer, cursorRow, cursorCol)) {
            drawHand(g, handX, handY + 7, 1);
         } else {
            drawHand(g, handX, handY + 7, 0);
         }
            
         if (!dirty) {
            // frames runs 0, 2, ..., 10. Three 8x8 puffs spread 3 px per step to the left and
            // right of centre while rising, and the image is shifted up by frames*8 to pick a
            // strip of explosionImage. The score pop-up rises one pixel per frame.
            if (animFrame > 0 && animFrame < 7) {
               int frames = (animFrame - 1) * 2;
               g.setClip(handX + 7 - (frames * 3), handY - 10 - (frames * 3), 8, 8);
               g.drawImage(explosionImage, handX + 7 - (frames * 3), 
                  (handY - 10 - (frames * 3)) - (frames * 8), Graphics.LEFT | Graphics.TOP);
               g.setClip(handX + 7, handY - 10 - (frames * 3), 8, 8);
               g.drawImage(explosionImage, handX + 7,
                  (handY - 10 - (frames * 3)) - (frames * 8), Graphics.LEFT | Graphics.TOP);
               g.setClip(handX + 7 + (frames * 3), handY - 10 - (frames * 3), 8, 8);
               g.drawImage(explosionImage, handX + 7 + (frames * 3),
                  (handY - 10 - (frames * 3)) - (frames * 8), Graphics.LEFT | Graphics.TOP);
               drawScore(g, handX, handY - animFrame);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(arrowImage, screenWidth - 10, screenHeight - 8, Graphics.LEFT | Graphics.TOP);
            if (showHints) {
               // The corner shows stone frames while the removed pair fades, and otherwise the
               // faces of the last matched pair until undo clears them.
               if (removeStage != 0 || fadeStage != 0) {
                  if (fadeStage != 0) {
                     drawStone(g, 110, 0, 3 - fadeStage);
                     drawStone(g, 115, 5, 3 - fadeStage);
                  }
               } else {
                  if (lastFirstFace != 0 && lastSecondFace != 0) {
                     drawTile(g, 110, 2, lastFirstFace - 1, false);
                     drawTile(g, 115, 7, lastSecondFace - 1, false);
                  }
               }
            }
         }
      }
      // These flags apply to a single paint. Setting repaintDone last releases waitForRepaint.
      skipRedraw = dirty = false;
      repaintDone = true;
   }
   
   /* Application Manager Interaction */
   public final void hideNotify() {
      // The clock is paused and the music stopped whenever the canvas is hidden.
      if (!paused) {
         markPause();
      }
      stopMusic();
   }
   public final void showNotify() {
      // Music restarts only if the board itself was live when hidden. Play resumes unless a screen
      // is active and it is screen 9, which keeps the game paused.
      if (!inGame && paused)
         musicRestart = true;
      if (paused && (!inGame || screen.currentScreen != 9))
         resume(); 
   }
   
   /* Utility Methods */
   private void vibrate() {
      // Vibration failures are ignored, since not every device can vibrate.
      if (screen.vibrationEnabled) {
         try {
            DeviceControl.startVibra(50, 250L);
         } catch (Exception e) {}
      }
   }
   
   public final void playMusic(String path, int level, boolean loop) {
      // Nothing plays with sound off or with an empty path, and any previous player is released
      // first.
      if (!screen.soundEnabled || null == path || path.length() == 0)
         return;
      stopMusic();
      try {
         player = Manager.createPlayer(
            getClass().getResourceAsStream(path),
            "audio/midi");
         // A loop count of -1 makes the player repeat without end.
         player.setLoopCount(loop ? -1 : 1);
         player.realize();
         try {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
               // level*20 maps a setting of 5 to VolumeControl's maximum of 100.
               vc.setLevel(level * 20);
            }
         } catch (Exception e) { }
         player.prefetch();
         player.start();
         // The path and loop flag are recorded only after start succeeds, so musicRestart replays
         // only a tune that really played.
         musicPath = path;
         musicLoop = loop;
      } catch (Exception e) { }
   }
   
   public final void stopMusic() {
      // The player is stopped, deallocated and closed, and the field is then cleared, so repeated
      // calls do nothing.
      if (player != null) {
         try {
            player.stop();
            player.deallocate();
            player.close();
         } catch (Exception e) { }
         player = null;
      }
   }
   
   private final void drawPiece(Graphics g, int layer, int row, int column) {
      int x = originX + (column * 6) + (layer * 1);
      int y = originY + (row * 8) - (layer * 2);
      // Bit 0x100 is the selection flag; masking it off leaves the face, and subtracting one gives
      // the sprite index.
      boolean selected = ((board[layer][row][column] & 0x100) != 0);
      int tileNumber = (board[layer][row][column] & ~0x100) - 1;
      // During removal the selected pair is drawn as stone frames 0..2 instead of tiles.
      if (removeStage != 0 && selected) {
         drawStone(g, x, y - 2, removeStage - 1);
      } else {
         drawTile(g, x, y, tileNumber, selected);
      }
   }

   private final void drawBoard(Graphics g) {
      // Layers are drawn from highlightLayer upward. Within a layer, diagonals are drawn from the
      // top-right corner toward the bottom-left, so tiles lower and further left are painted over
      // their neighbours.
      for (int layer = highlightLayer; layer < 5; layer++) {
         // diagonals starting on the last column, one per row
         for (int startRow = 0; startRow < 15; startRow++) {
            int displayRow = startRow;
            int displayColumn = 18;
            // decrement both back down, as long as neither is < 0
            while (displayColumn >= 0 && displayRow >= 0) {
               if (board[layer][displayRow][displayColumn] != 0)
                  drawPiece(g, layer, displayRow, displayColumn);
               displayColumn--;
               displayRow--;
            }
         }
         // now the diagonals starting on the last row
         for (int startColumn = 17; startColumn >= 0; startColumn--) {
            int displayColumn = startColumn;
            int displayRow = 14;
            // decrement both back down, as long as neither is < 0
            while (displayRow >= 0 && displayColumn >= 0) {
               if (board[layer][displayRow][displayColumn] != 0)
                  drawPiece(g, layer, displayRow, displayColumn);
               displayRow--;
               displayColumn--;
            }
         }
      }
   }

   private final void drawTimers(Graphics g) {
      if (!showHints) return;
      // When the header is not being fully redrawn, the old clock digits and bar area are blacked
      // out first so that shorter bars leave no trace.
      if (skipRedraw || !redrawHeader) {
         g.setColor(0, 0, 0);
         g.fillRect(13, 15, 25, 6);
         g.fillRect(42, 15, rotImage.getWidth(),
            rotImage.getHeight());
      }
      // Shows mm:ss. A glyph from numberImage is clipped into the cell at x 23 only on even
      // seconds, so it blinks.
      drawDigits(g, 13, 15, (int) (elapsedTime / 60000L), 2);
      int seconds = (int) ((elapsedTime % 60000L) / 1000);
      if (seconds % 2 == 0) {
         g.setClip(23, 15, 6, 6);
         g.drawImage(numberImage, -38, 15,
            Graphics.LEFT | Graphics.TOP);
      }
      drawDigits(g, 26, 15, seconds, 2);
      // Draw bonus bar
      if (bonusBar > 0) {
         // The red bonus bar is drawn first and the gold bar over it, so red shows only for the
         // part past the remaining time.
         g.setClip(42, 15, bonusBar / 1000, 6);
         g.drawImage(rotImage, 42, 15, Graphics.LEFT | Graphics.TOP);
      }
      // Draw time bar
      g.setClip(42, 15, timeLeftBar / 1000, 6);
      g.drawImage(goldImage, 42, 15, Graphics.LEFT | Graphics.TOP);
   }
   
   /**
    * numberImage is a strip of 6 px digits. Drawing starts at the rightmost cell and works left.
    * For example, 57 with 2 digits draws 7 at x+6 and then 5 at x; 7 with 2 digits shows as 07,
    * and higher digits beyond the count are dropped.
    */
   private final void drawDigits(Graphics g, int x, int y, int number, int digits) {
      int factor = 1;
      int mod = 10;
      int posX = x + ((digits - 1) * 6);
      for (int x2 = 0; x2 < digits; x2++) {
         g.setClip(posX, y, 6, 6);
         g.drawImage(numberImage, posX
            - ((number % mod) / factor) * 6, y,
            Graphics.LEFT | Graphics.TOP);
         posX -= 6;
         factor = mod;
         mod *= 10;
      }
   }
   
   /**
    * Digits come from pointsImage, whose glyphs are 9 px wide. The loop counts the digits of
    * pairValue, and the width check keeps the pop-up on screen.
    */
   private final void drawScore(Graphics g, int x, int y) {
      int factor = 1;
      int mod = 10;
      int size = 0;
      int temp = pairValue;
      
      while (temp >= 1) {
         size++;
         temp /= 10;
      }
      int width;
      if (multiplier > 1) {
         width = (9 * (size + 2));
      } else {
         width = (9 * (size - 1));
      }
      if ((x + width) > screenWidth)
         x = screenWidth - width;
      
      int posX = x + ((size - 1) * 9);
      for (int x2 = 0; x2 < size; x2++) {
         g.setClip(posX, y, 9, 12);
         g.drawImage(pointsImage, posX
            - ((pairValue % mod) / factor) * 9, y,
            Graphics.LEFT | Graphics.TOP);
         posX -= 9;
         factor = mod;
         mod *= 10;
      }
      // With a multiplier, glyph 10 is drawn one cell after the value, followed by the multiplier
      // digit.
      if (multiplier > 1) {
         posX += 9 * (size + 1);
         g.setClip(posX, y, 9, 12);
         g.drawImage(pointsImage, posX
            - (10 * 9), y,
            Graphics.LEFT | Graphics.TOP);
         posX += 9;
         g.setClip(posX, y, 9, 12);
         g.drawImage(pointsImage, posX
            - (multiplier * 9), y,
            Graphics.LEFT | Graphics.TOP);
      }
   }

   public final void drawTile(Graphics g, int displayX, int displayY,
      int tileNumber, boolean selected) {
      // The sheet holds 14 sprites of 13x18 per row. For example, face 16 gives index 15, which is
      // at column 1, row 1, an offset of (13, 18).
      int tileLeft = (tileNumber % 14)
         * 13;
      int tileTop = (tileNumber / 14)
         * 18;
      g.setClip(displayX, displayY, 13, 18);
      if (selected) {
         g.drawImage(selectedTileImage, displayX - tileLeft, displayY
            - tileTop, Graphics.LEFT | Graphics.TOP);
      } else {
         g.drawImage(tileImage, displayX - tileLeft, displayY - tileTop,
            Graphics.LEFT | Graphics.TOP);
      }
   }
   
   private final void drawHand(Graphics g, int displayX, int displayY,
      int frame) {
      // The hand image is a strip of 18 px frames.
      g.setClip(displayX, displayY, 18, handImage.getHeight());
      g.drawImage(handImage, displayX - (frame * 18), displayY, Graphics.LEFT | Graphics.TOP);
   }
   
   private final void drawStone(Graphics g, int displayX, int displayY,
      int frame) {
      // The stone image is a strip of 13 px frames, each 20 px tall.
      g.setClip(displayX, displayY, 13, 20);
      g.drawImage(stoneDecImage, displayX - (frame * 13), displayY, Graphics.LEFT | Graphics.TOP);
   }
   
   public final void keyPressed(int keyCode) {
      // A key code of 0 is ignored on both press and release.
      if (keyCode == 0)
         return;
      
      // On screen 5 any key stops the music and moves on to screen 6.
      if (inGame && screen.currentScreen == 5) {
         stopMusic();
         inGame = true;
         screen.showScreen((byte) 6);
         waitForRepaint();
         return;
      }
      
      // Every press restarts the repeat delay and marks the first move as due, so update acts once
      // and then waits 500 ms.
      inputHoldTimer = DELAY_TIME;
      inputActive = true;
      
      // Soft keys are tested before the keypad, so their codes win if they collide with another
      // key.
      if (keyCode == softKeyLeft) {
         softLeftHeld = true;
         return;
      } else if (keyCode == softKeyRight) {
         softRightHeld = true;
         return;
      } else {
         
         // Check keypad digits, undo and clear keys
         //--------------------------------------------------
         if (keyCode == KEY_NUM2) {
            upHeld = true;
         } else if (keyCode == KEY_NUM8) {
            downHeld = true;
         } else if (keyCode == KEY_NUM4) {
            leftHeld = true;
         } else if (keyCode == KEY_NUM6) {
            rightHeld = true;
         } else if (keyCode == KEY_NUM5) {
            selectHeld = true;
         } else if (keyCode == KEY_STAR) {
            starHeld = true;
         } else if (keyCode == KEY_POUND) {
            // The pound key does nothing unless cheats are enabled.
            if (screen.cheatsEnabled)
               clearPending = true;
         //--------------------------------------------------
         // Check game keys via gameActions
         } else {
            // Other keys are mapped through getGameAction, so arrow keys and fire act like 2, 8,
            // 4, 6 and 5.
            int keyAction = getGameAction(keyCode);
            if (keyAction == UP) {
               upHeld = true;
            } else if (keyAction == DOWN) {
               downHeld = true;
            } else if (keyAction == LEFT) {
               leftHeld = true;
            } else if (keyAction == RIGHT) {
               rightHeld = true;
            } else if (keyAction == FIRE) {
               selectHeld = true;
            }
         }
      }
      // On screen 27 select accepts the prompt, stops the music and moves on to screen 6 at once,
      // without waiting for update.
      if (inGame && selectHeld && screen.currentScreen == 27) {
         // music off
         inputActive = false;
         selectHeld = false;
         stopMusic();
         screen.acceptPrompt();
         inGame = true;
         screen.showScreen((byte) 6);
         waitForRepaint();
      }
   }
   
   public final void keyReleased(int keyCode) {
      // Any release makes the next held-direction move wait for inputHoldTimer to run out.
      inputActive = false;
      if (keyCode == 0)
         return;
         
      if (keyCode == softKeyLeft) {
         softLeftHeld = false;
      } else if (keyCode == softKeyRight) {
         softRightHeld = false;
      } else {

         // Check keypad digits and undo key
         //--------------------------------------------------
         if (keyCode == KEY_NUM2) {
            upHeld = false;
            return;
         } else if (keyCode == KEY_NUM8) {
            downHeld = false;
            return;
         } else if (keyCode == KEY_NUM4) {
            leftHeld = false;
            return;
         } else if (keyCode == KEY_NUM6) {
            rightHeld = false;
            return;
         } else if (keyCode == KEY_NUM5) {
            selectHeld = false;
            return;
         } else if (keyCode == KEY_STAR) {
            starHeld = false;
            return;
         //--------------------------------------------------
         // Check game keys via gameActions
         } else {
            int keyAction = getGameAction(keyCode);
            if (keyAction == UP) {
               upHeld = false;
            } else if (keyAction == DOWN) {
               downHeld = false;
            } else if (keyAction == LEFT) {
               leftHeld = false;
            } else if (keyAction == RIGHT) {
               rightHeld = false;
            } else if (keyAction == FIRE) {
               selectHeld = false;
            }
         }
      }
   }

   /* Check layer for free piece (one that does not have any other
    blocking tiles on or around it) */
   private final boolean isFree(int layer, int row, int column) {
      // A cell is free only if it holds a face; the check ignores the selection bit.
      if ((board[layer][row][column] & ~0x100) == 0) {
         return false;
      }
      // Horizontal neighbours sit two columns away, and a tile in the row above or below also
      // blocks a side. Columns 0, 1, 17 and 18 skip the side test.
      if ((column > 1) && (column < 17)) {
         boolean leftOpen, rightOpen;
         // Check left
         leftOpen = true;
         if (row > 0 && board[layer][row - 1][column - 2] != 0) {
            leftOpen = false;
         } else if (board[layer][row][column - 2] != 0) {
            leftOpen = false;
         } else if (row < 14 && board[layer][row + 1][column - 2]
            != 0) {
            leftOpen = false;
         }
         // Check right
         rightOpen = true;
         if (row > 0 && board[layer][row - 1][column + 2] != 0) {
            rightOpen = false;
         } else if (board[layer][row][column + 2] != 0) {
            rightOpen = false;
         } else if (row < 14 && board[layer][row + 1][column + 2]
            != 0) {
            rightOpen = false;
         }
         // A tile blocked on both sides is not free; one open side is enough.
         if (!leftOpen && !rightOpen)
            return false;
      }
      // Any tile on a higher layer within one row and one column blocks it; the 3x3 window is
      // clipped to the grid.
      while (layer < 4) {
         layer++;
         for (int row2 = row - 1; row2 <= row + 1; row2++) {
            for (int column2 = column - 1; column2 <= column + 1; column2++) {
               if (row2 < 0 || column2 < 0 || row2 >= 15
                  || column2 >= 19)
                  continue;
               if (board[layer][row2][column2] != 0)
                  return false;
            }
         }
      }
      return true;
   }

   /**
    * The selection bit is ignored. Faces 35-38 match one another, faces 39 and up match one
    * another, and every other face matches only itself.
    */
   private static boolean matches(int tileValue, int nextTileValue) {
      int tile1 = (tileValue & ~0x100);
      int tile2 = (nextTileValue & ~0x100);
      
      // tiles 35 to 38 all match each other
      if (tile1 >= 35 && tile1 < 39 && tile2 >= 35 && tile2 < 39) {
         return true;
      }
      // tiles from 39 up all match each other
      if (tile1 >= 39 && tile2 >= 39) {
         return true;
      }
      // exact matches
      if (tile1 == tile2) {
         return true;
      }
      
      return false;
   }
   
   /**
    * Returns the first face of the group: 1-9, 10-18, 19-27, 28-31, 32-34, 35-38 or 39 and up.
    * scoreMove compares the groups for its x3 multiplier.
    */
   private static int groupStart(int value) {
      int tileValue = (value & ~0x100);
      if (tileValue < 10) {
         return 1;
      } else if (tileValue < 19) {
         return 10;
      } else if (tileValue < 28) {
         return 19;
      } else if (tileValue < 32) {
         return 28;
      } else if (tileValue < 35) {
         return 32;
      } else if (tileValue < 39) {
         return 35;
      } else {
         return 39;
      }
      
   }

   /**
    * Every free tile is compared with every other free tile, from the top layer down, and addPair
    * drops the reverse of each pair it has already stored.
    */
   private final void findPairs() {
      pairCount = 0;
      hintIndex = 0;
      pairList.removeAllElements();
      
      //  Walk from top layer to lowest layer, collecting every
      //  matching pair of free tiles
      for (int layer = 4; layer >= 0; layer--) {
         for (int row = 0; row < 15; row++) {
            for (int column = 0; column < 19; column++) {
               if (board[layer][row][column] != 0) {
                  if (isFree(layer, row, column)) {
                     findMatchesFor(layer, row, column);
                  }
               }
            }
         }
      }
   
      // The cleared board is tested first, so an empty board shows screen 24 rather than the
      // no-pairs screen 25. Both stop the clock.
      if (matchedCount == pieceTotal) {
         gameTime = 0L;
         waitForRepaint();
         inGame = true;
         screen.showScreen((byte) 24);
      } else if (pairCount == 0) {
         gameTime = 0L;
         vibrate();
         waitForRepaint();
         inGame = true;
         screen.showScreen((byte) 25);
      }
   }

   /**
    * The linear scan finds a pair already stored in either order, because each pair is found from
    * both of its tiles.
    */
   private final void addPair(int tile1, int tile2) {
      int listSize = pairList.size();
      // check for reverse/dupe
      for (int idx = 0; idx < listSize; idx += 2) {
         int current1 = ((Integer) pairList.elementAt(idx)).intValue();
         int current2 = ((Integer) pairList.elementAt(idx + 1)).intValue();
         if (current1 == tile1 && current2 == tile2
            || current1 == tile2 && current2 == tile1) {
            return;
         }
      }
   
      pairList.addElement(new Integer(tile1));
      pairList.addElement(new Integer(tile2));
      pairCount++;
   }

   private final void findMatchesFor(int layer, int row, int column) {
      // Positions in pairList carry no face byte, unlike picks.
      int pos1 = ((layer & 0xFF) << 16) | ((row & 0xFF) << 8) | (column & 0xFF);
      for (int checkLayer = 4; checkLayer >= 0; checkLayer--) {
         for (int checkRow = 0; checkRow < 15; checkRow++) {
            for (int checkCol = 0; checkCol < 19; checkCol++) {
               if (board[checkLayer][checkRow][checkCol] == 0)
                  continue;
               if (checkLayer == layer && checkRow == row
                  && checkCol == column)
                  continue;
               if (!isFree(checkLayer, checkRow, checkCol))
                  continue;
               if (matches(board[checkLayer][checkRow][checkCol],
                     board[layer][row][column])) {
                  int pos2 = ((checkLayer & 0xFF) << 16)
                     | ((checkRow & 0xFF) << 8) | (checkCol & 0xFF);
                  addPair(pos1, pos2);
               }
            }
         }
      }
   }

   private final boolean selectTile() {
      // A blinking hint is cleared first, so its highlighted tiles do not count as picks.
      if (pairHighlighted) {
         board[(hintPosA & 0xFF0000) >> 16][(hintPosA & 0xFF00) >> 8][hintPosA & 0xFF] &= ~0x100;
         board[(hintPosB & 0xFF0000) >> 16][(hintPosB & 0xFF00) >> 8][hintPosB & 0xFF] &= ~0x100;
         pairHighlighted = false;
      }
      // Picks are ignored while a pair is being removed. Returning false makes update repaint the
      // cleared hint.
      if (removeStage != 0 || fadeStage != 0)
         return false;
   
      if (isFree(cursorLayer, cursorRow, cursorCol)) {
         // Selecting a tile that is already picked unpicks it and clears any pending pick.
         if ((board[cursorLayer][cursorRow][cursorCol] & 0x100) != 0) {
            board[cursorLayer][cursorRow][cursorCol] &= ~0x100;
            firstPick = secondPick = 0;
            highlightLayer = cursorLayer;
            dirty = true;
            repaint();
            serviceRepaints();
         } else {
            board[cursorLayer][cursorRow][cursorCol] |= 0x100;
            // Select the first tile in a matching pair
            if (firstPick == 0) {
               highlightLayer = cursorLayer;
               // The face is packed into the top byte, so the match test needs no board lookup.
               firstPick = (((board[cursorLayer][cursorRow][cursorCol] & ~0x100)
                  & 0xFF) << 24)
                  | ((cursorLayer & 0xFF) << 16)
                  | ((cursorRow & 0xFF) << 8) | (cursorCol & 0xFF);
            } else {
               // Select second tile in a matching pair
               highlightLayer = Math.min(cursorLayer, highlightLayer);
               secondPick = (((board[cursorLayer][cursorRow][cursorCol] & ~0x100)
                  & 0xFF) << 24)
                  | ((cursorLayer & 0xFF) << 16)
                  | ((cursorRow & 0xFF) << 8) | (cursorCol & 0xFF);
            }
            if (firstPick != 0 && secondPick != 0) {
               // The arithmetic shift is enough here because faces stay below 128.
               if (matches((firstPick & ~0xFFFFFF) >> 24, (secondPick & ~0xFFFFFF) >> 24)) {
                  // The faces are read from the board with the selection bit masked off, for undo,
                  // scoring and the corner preview.
                  lastFirstFace = (board[(firstPick & 0xFF0000) >> 16][(firstPick & 0xFF00) >> 8][firstPick & 0xFF] & ~0x100);
                  lastSecondFace = (board[(secondPick & 0xFF0000) >> 16][(secondPick & 0xFF00) >> 8][secondPick & 0xFF] & ~0x100);
                  moveStack.push(new Integer(firstPick));
                  moveStack.push(new Integer(secondPick));
                  matchedCount += 2;
                  // Only matches made without a hint earn eight frozen seconds and points.
                  if (!hintMode) {
                     bonusCharges += 8;
                     scoreMove();
                  }
                  animFirst = firstPick;
                  animSecond = secondPick;
                  lastFirst = firstPick;
                  lastSecond = secondPick;
                  firstPick = secondPick = 0;
                  // Setting the timer to MOVE_TIME makes the first removal tick happen on the next
                  // update.
                  removeTimer = MOVE_TIME;
                  removeStage = 1;
                  if (!hintMode) {
                     animFrame = 1;
                  } else {
                     // Starting at -10, six ticks reach only -4, so a hinted match shows no
                     // explosion and no score pop-up.
                     animFrame = -10;
                     hintUsed = true;
                     hintMode = false;
                  }
                  redrawHeader = true;
                  showHints = true;
                  dirty = false;
                  repaint();
                  serviceRepaints();
               } else {
                  // On a mismatch both picks are cleared and the device vibrates.
                  board[(firstPick & 0xFF0000) >> 16][(firstPick & 0xFF00) >> 8][firstPick & 0xFF] &= ~0x100;
                  board[(secondPick & 0xFF0000) >> 16][(secondPick & 0xFF00) >> 8][secondPick & 0xFF] &= ~0x100;
                  firstPick = secondPick = 0;
                  dirty = true;
                  vibrate();
                  repaint();
                  serviceRepaints();
               }
            } else {
               dirty = true;
               repaint();
               serviceRepaints();
            }
         }
         // True means the cursor tile was free and this method repainted.
         return true;
      }
      return false;
   }

   private void nextHint() {
      // Hints wait until the pair list has been rebuilt and no removal is running.
      if (refreshPending || removeStage != 0 || fadeStage != 0)
         return;
      if (pairCount > 0) {
         hintMode = true;
         // Pending picks are cleared so the hinted pair is the only highlight.
         if (firstPick != 0) {
            board[(firstPick & 0xFF0000) >> 16][(firstPick & 0xFF00) >> 8][firstPick & 0xFF] &= ~0x100;
            firstPick = 0;
         }
         if (secondPick != 0) {
            board[(secondPick & 0xFF0000) >> 16][(secondPick & 0xFF00) >> 8][secondPick & 0xFF] &= ~0x100;
            secondPick = 0;
         }
         if (pairHighlighted) {
            board[(hintPosA & 0xFF0000) >> 16][(hintPosA & 0xFF00) >> 8][hintPosA & 0xFF] &= ~0x100;
            board[(hintPosB & 0xFF0000) >> 16][(hintPosB & 0xFF00) >> 8][hintPosB & 0xFF] &= ~0x100;
            pairHighlighted = false;
            highlightLayer = Math.min(((hintPosA & 0xFF0000) >> 16),
               ((hintPosB & 0xFF0000) >> 16));
            dirty = true;
            waitForRepaint();
         }
         // Cycles through the pairs. For example, with 3 pairs (size 6), after the pair at index 4
         // hintIndex becomes 6, which is above 4, so it wraps to 0.
         hintPosA = ((Integer) pairList.elementAt(hintIndex)).intValue();
         hintPosB = ((Integer) pairList.elementAt(hintIndex + 1)).intValue();
         hintIndex += 2;
         if (hintIndex > pairList.size() - 2) {
            hintIndex = 0;
         }
         pairHighlighted = true;
         hintBlink = 0;
         // Setting the timer to HINT_TIME makes the first blink happen on the next update.
         hintTimer = HINT_TIME;
      }
   }

   private final void blinkHint() {
      // An odd count highlights the pair and an even count clears it, and the partial repaint
      // starts at the lower of the two layers.
      if ((hintBlink % 2) != 0) {
         board[(hintPosA & 0xFF0000) >> 16][(hintPosA & 0xFF00) >> 8][hintPosA & 0xFF] |= 0x100;
         board[(hintPosB & 0xFF0000) >> 16][(hintPosB & 0xFF00) >> 8][hintPosB & 0xFF] |= 0x100;
      } else {
         board[(hintPosA & 0xFF0000) >> 16][(hintPosA & 0xFF00) >> 8][hintPosA & 0xFF] &= ~0x100;
         board[(hintPosB & 0xFF0000) >> 16][(hintPosB & 0xFF00) >> 8][hintPosB & 0xFF] &= ~0x100;
      }
      highlightLayer = Math.min(((hintPosA & 0xFF0000) >> 16),
         ((hintPosB & 0xFF0000) >> 16));
      dirty = true;
   }

   private void undoMove() {
      // Undo needs at least one matched pair and does nothing during removeStage.
      if (matchedCount < 2 || removeStage != 0)
         return;
      if (lastFirst != 0) {
         if (pairHighlighted) {
            board[(hintPosA & 0xFF0000) >> 16][(hintPosA & 0xFF00) >> 8][hintPosA & 0xFF] &= ~0x100;
            board[(hintPosB & 0xFF0000) >> 16][(hintPosB & 0xFF00) >> 8][hintPosB & 0xFF] &= ~0x100;
            pairHighlighted = false;
            highlightLayer = Math.min(((hintPosA & 0xFF0000) >> 16),
               ((hintPosB & 0xFF0000) >> 16));
            dirty = true;
            waitForRepaint();
         }
         // The pair returns with the selection bit set and then blinks like a hint at the same
         // positions.
         board[(lastFirst & 0xFF0000) >> 16][(lastFirst & 0xFF00) >> 8][lastFirst & 0xFF]
            = (lastFirstFace | 0x100);
         board[(lastSecond & 0xFF0000) >> 16][(lastSecond & 0xFF00) >> 8][lastSecond & 0xFF]
            = (lastSecondFace | 0x100);
         highlightLayer = Math.min(((lastFirst & 0xFF0000) >> 16),
            ((lastSecond & 0xFF0000) >> 16));
         // The two pushes of the last match are removed, so a later restoreGame will not remove
         // these tiles.
         moveStack.pop();
         moveStack.pop();
         matchedCount -= 2;
         // After a hinted match no points or charges were given, so nothing is taken back.
         if (!hintUsed)
            score = prevScore;
         lastFirstFace = lastSecondFace = 0;
         hintPosA = lastFirst;
         hintPosB = lastSecond;
         // Clearing lastFirst allows only one undo per match.
         lastSecond = lastFirst = 0;
         if (!hintUsed)
            bonusCharges -= 8;
         pairHighlighted = true;
         refreshPending = true;
         hintBlink = 0;
         hintTimer = HINT_TIME;
      }
   }

   private final void scoreMove() {
      // Once the score reaches the 99999999 cap, no more points are added.
      if (score >= 99999999) return;
      prevScore = score;
      multiplier = 1;
      long time = System.currentTimeMillis();
      // scoreMove runs before lastFirst is updated, so lastFirst still holds the previous match
      // while lastFirstFace holds the current one. With at least one earlier pair, a matching face
      // gives x5, the same group gives x3, and a match within 8000 ms gives x2.
      if (!hintUsed) {
         if (matchedCount >= 4) {
            int firstPickValue = (lastFirst & ~0xFFFFFF) >> 24;
            if (matches(firstPickValue, lastFirstFace)) {
               multiplier = 5;
            } else if (firstPickValue != 0
               && groupStart(firstPickValue) == groupStart(lastFirstFace)) {
               multiplier = 3;
            } else if (time - lastMatchTime <= BONUS_TIME) {
               multiplier = 2;
            }
         }
      }
      // Faces 1-9 score their own value, 10-18 score 11-19, and 19-27 score 21-29; 28-31 score 80,
      // 32-34 score 100, and the rest score 50. For example, face 7 after face 5 is in the same
      // group, so it scores 7x3 = 21.
      if (lastFirstFace < 10) {
         pairValue = lastFirstFace;
      } else if (lastFirstFace < 19) {
         pairValue = 10 + 1 + (lastFirstFace - 10);
      } else if (lastFirstFace < 28) {
         pairValue = 10 + 10 + 1 + (lastFirstFace - 19);
      } else if (lastFirstFace < 32) {
         pairValue = 80;
      } else if (lastFirstFace < 35) {
         pairValue = 100;
      } else if (lastFirstFace < 39) {
         pairValue = 50;
      } else {
         pairValue = 50;
      }
      score += pairValue * multiplier;
      if (score > 99999999)
         score = 99999999;
      lastMatchTime = System.currentTimeMillis();
      hintUsed = false;
   }

   /* Cyclic Movement */
   private final boolean moveCursor(int direction) {
      // Each direction steps one cell and wraps inside the bounding box.
      switch (direction) {
         case CURSOR_UP:
            cursorRow--;
            if (cursorRow < minRow)
               cursorRow = maxRow;
            break;
         case CURSOR_DOWN:
            cursorRow++;
            if (cursorRow > maxRow)
               cursorRow = minRow;
            break;
         case CURSOR_LEFT:
            cursorCol--;
            if (cursorCol < minCol)
               cursorCol = maxCol;
            break;
         case CURSOR_RIGHT:
            cursorCol++;
            if (cursorCol > maxCol)
               cursorCol = minCol;
            break;
      }
      // The layers are searched from the top for a free tile at the cell or a direct neighbour;
      // the row and column stay on the target cell. If none is found, the old layer is restored
      // and false is returned.
      int oldLayer = cursorLayer;
      cursorLayer = 5;
      while (cursorLayer-- > 0) {
         if (isFree(cursorLayer, cursorRow, cursorCol)) {
            return true;
         } else if (cursorCol > minCol
            && isFree(cursorLayer, cursorRow, cursorCol - 1)) {
            return true;
         } else if (cursorCol < maxCol
            && isFree(cursorLayer, cursorRow, cursorCol + 1)) {
            return true;
         } else if (cursorRow > minRow
            && isFree(cursorLayer, cursorRow - 1, cursorCol)) {
            return true;
         } else if (cursorRow < maxRow
            && isFree(cursorLayer, cursorRow + 1, cursorCol)) {
            return true;
         }
      }
      cursorLayer = oldLayer;
      return false;
   }
   
   /* Remove matching pairs until none is left */
   private void resetBoard() {
      // Pending picks are cleared first so that no stray selection bit remains.
      if (firstPick != 0) {
         board[(firstPick & 0xFF0000) >> 16][(firstPick & 0xFF00) >> 8][firstPick & 0xFF] &= ~0x100;
         firstPick = 0;
      }
      if (secondPick != 0) {
         board[(secondPick & 0xFF0000) >> 16][(secondPick & 0xFF00) >> 8][secondPick & 0xFF] &= ~0x100;
         secondPick = 0;
      }
      // Each pass highlights the first listed pair, paints it, zeroes it and rebuilds the pairs,
      // until findPairs finds none. These removals are not pushed on moveStack and earn no score.
      while (pairCount > 0) {
         int a = ((Integer) pairList.elementAt(0)).intValue();
         int b = ((Integer) pairList.elementAt(1)).intValue();
         board[(a & 0xFF0000) >> 16][(a & 0xFF00) >> 8][a & 0xFF] |= 0x100;
         board[(b & 0xFF0000) >> 16][(b & 0xFF00) >> 8][b & 0xFF] |= 0x100;
         highlightLayer = Math.min(((a & 0xFF0000) >> 16),
            ((b & 0xFF0000) >> 16));
         repaint();
         serviceRepaints();
         board[(a & 0xFF0000) >> 16][(a & 0xFF00) >> 8][a & 0xFF] = 0;
         board[(b & 0xFF0000) >> 16][(b & 0xFF00) >> 8][b & 0xFF] = 0;
         matchedCount += 2;
         findPairs();
         repaint();
         serviceRepaints();
      }
   }
}
