/*
 * Runs the menu and message screens around the mahjong board. It keeps the current screen number,
 * the highlighted line and the settings, draws the screen's text, and turns key actions into
 * screen changes or into calls on the canvas that start, restore, resume or quit a game.
 * showScreen sets how many lines can be chosen, and draw, the move methods and select all rely on
 * that count, so a screen must always be entered through showScreen. Settings, and the game while
 * a board is in play, go to two record stores in shutdown and are read back by loadSavedGame in
 * the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ScreenController {

   /* Screens Without A Fixed Number */
   private static final byte LEVELS = 7;
   /**
    * Only screens 7 to 9 have names. The other screen numbers appear bare in showScreen, text and
    * select, and must be kept the same in all three.
    */
   private static final byte OPTIONS = 8;
   private static final byte PAUSE = 9;

   /* Tiles per level */
   private static final int[] LEVEL_TILES = { 44, 88, 144 };

   /* Music */
   private static final String TITLE_MUSIC = "/title.mid";
   private static final String GAME_MUSIC = "/game.mid";
   private static final String CLEARED_MUSIC = "/cleared.mid";

   /* Record Stores */
   private static final String SETTINGS_STORE = "settings";
   /**
    * When there is no game to keep, this store is deleted rather than emptied, so a missing store
    * is how loadSavedGame sees "no saved game".
    */
   private static final String GAME_STORE = "game";

   /**
    * The height of this font spaces the lines in draw.
    */
   private static final Font FONT = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);

   /* Screen State */
   public byte currentScreen;
   /**
    * gameMode is 0 for a single level and 1 for a run of stages. gameStage counts the stages of a
    * run from 0.
    */
   public byte gameMode, gameStage;
   /**
    * Index into LEVEL_TILES, handed to canvas.startGame and canvas.restoreGame.
    */
   private byte level;
   /**
    * choice runs from 0 to items - 1. items is how many of the screen's last text lines can be
    * chosen, and 0 when none can.
    */
   private int choice, items;
   // a board is in play or paused, and is saved on exit
   private boolean playing;

   /* Settings */
   public int volume = 3;
   public boolean soundEnabled = true;
   public boolean vibrationEnabled = true;
   public boolean cheatsEnabled;

   private MahjongBoardCanvas canvas;

   /* Main Constructor */
   public ScreenController(MahjongBoardCanvas canvas) {
      this.canvas = canvas;
      // Only the exact value "on" turns cheats on. A missing property gives null, which does not
      // equal "on".
      cheatsEnabled = "on".equals(canvas.midlet.getAppProperty("Cheats"));
   }

   /* Show A Screen */
   public final void showScreen(byte id) {
      // Every screen change puts the highlight back on the first line that can be chosen.
      currentScreen = id;
      choice = 0;
      switch (id) {
         // These are the Yes/No lines of screens 1 and 2 and the Continue/Exit lines of the pause
         // screen.
         case 1: case 2: case PAUSE: items = 2; break;
         case 6: items = 5; break;
         case LEVELS: items = LEVEL_TILES.length; break;
         case OPTIONS: items = 3; break;
         default: items = 0;
      }
      // Time up, board cleared, no pair left and all stages cleared end the board. Clearing
      // playing here makes shutdown delete the saved game rather than write it.
      if (id == 21 || id == 24 || id == 25 || id == 27) {
         // the board has ended
         playing = false;
         canvas.stopMusic();
      }
      // playMusic gets true as its last argument for the title and game music, and false only for
      // the cleared tune.
      if (id == 5) {
         canvas.playMusic(TITLE_MUSIC, volume, true);
      } else if (id == 27) {
         canvas.playMusic(CLEARED_MUSIC, volume, false);
      }
   }

   /* Screen Text, The Choices Last */
   private final String[] text() {
      String score = "Score: " + canvas.score;
      switch (currentScreen) {
         case 1: return new String[] { "Continue last", "game?", "Yes", "No" };
         case 2: return new String[] { "Sound on?", "Yes", "No" };
         case 5: return new String[] { "Mahjong", "", "Press any key" };
         case 6: return new String[] { "Mahjong", "Single game", "Stages",
            "Options", "Help", "Exit" };
         case LEVELS:
            // One heading plus one line per entry of LEVEL_TILES, for example "Level 2: 88 tiles".
            // Adding an entry there also adds a line here and a menu item.
            String[] levels = new String[LEVEL_TILES.length + 1];
            levels[0] = "Single game";
            for (int i = 0; i < LEVEL_TILES.length; i++)
               levels[i + 1] = "Level " + (i + 1) + ": " + LEVEL_TILES[i] + " tiles";
            return levels;
         case OPTIONS: return new String[] { "Options",
            "Sound: " + (soundEnabled ? "on" : "off"),
            "Vibration: " + (vibrationEnabled ? "on" : "off"),
            "Volume: " + volume };
         case 15: return new String[] { "Help", "Take away pairs of",
            "free, matching tiles.", "Free: nothing on it,",
            "left or right open.", "2 4 6 8: move  5: pick",
            "Left soft: hint", "*: undo", "Right soft: pause" };
         // Shown before a board starts. Single games show the level and stage runs show the stage,
         // both counted from 1.
         case 20: case 28: return new String[] {
            gameMode == 0 ? "Level " + (level + 1) : "Stage " + (gameStage + 1),
            canvas.tileCount + " tiles", "", "Press 5 to play" };
         case PAUSE: return new String[] { "Pause", "Continue", "Exit" };
         case 21: return new String[] { "Time is up", score };
         case 24:
            // For example, 65,000 ms gives 65 seconds and the text "1:05". The ":0" pads seconds
            // below 10.
            long seconds = canvas.elapsedTime / 1000;
            return new String[] { "Board cleared", score, "Time: " + seconds / 60
               + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60 };
         case 25: return new String[] { "No pair left", score };
         case 27: return new String[] { "All stages", "cleared", score };
      }
      return new String[0];
   }

   /* Draw The Current Screen */
   public final void draw(Graphics g) {
      String[] text = text();
      int lineHeight = FONT.getHeight();
      // The clip is reset first so that an earlier, smaller clip cannot cut the full-screen black
      // fill.
      g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
      g.setFont(FONT);
      g.setColor(255, 255, 255);
      for (int line = 0; line < text.length; line++) {
         int y = 2 + line * lineHeight;
         if (items > 0 && line == text.length - items + choice)
            g.drawString(">", 2, y, Graphics.LEFT | Graphics.TOP);
         g.drawString(text[line], 10, y, Graphics.LEFT | Graphics.TOP);
      }
   }

   /* Menu Movement */
   public final void moveUp() {
      // Adding items - 1 instead of subtracting 1 keeps the result non-negative: from 0 with 5
      // items it gives 4, the last line. Screens with no items ignore the move.
      if (items > 0)
         choice = (choice + items - 1) % items;
   }

   public final void moveDown() {
      if (items > 0)
         choice = (choice + 1) % items;
   }

   public final void moveLeft() {
      change(-1);
   }

   public final void moveRight() {
      change(1);
   }

   /* Change The Chosen Option */
   private final void change(int step) {
      // Left and right only act on the options screen.
      if (currentScreen != OPTIONS)
         return;
      // Sound and vibration flip whichever way is pressed. Volume moves by the step and is held to
      // 0 to 5, so 5 + 1 stays 5 and 0 - 1 stays 0.
      if (choice == 0) {
         soundEnabled = !soundEnabled;
      } else if (choice == 1) {
         vibrationEnabled = !vibrationEnabled;
      } else {
         volume = Math.max(0, Math.min(5, volume + step));
      }
   }

   /* Confirm The Chosen Line */
   public final void select() {
      switch (currentScreen) {
         case 1:
            // Choice 0 (Yes) restores the saved game. No deletes the save, then asks about sound
            // unless sound is already off, in which case it only clears canvas.inGame.
            if (choice == 0) {
               canvas.fadingOut = true;
               canvas.restoreGame(level);
            } else {
               remove(GAME_STORE);
               if (soundEnabled) {
                  showScreen((byte) 2);
               } else {
                  canvas.inGame = false;
               }
            }
            break;
         case 2:
            // Only "Yes" at choice 0 turns sound on.
            soundEnabled = (choice == 0);
            canvas.inGame = false;
            break;
         case 6:
            if (choice == 0) {
               showScreen(LEVELS);
            } else if (choice == 1) {
               gameMode = 1;
               // A stage run always begins at level index 0.
               gameStage = level = 0;
               canvas.startGame(level);
            } else if (choice == 2) {
               showScreen(OPTIONS);
            } else if (choice == 3) {
               showScreen((byte) 15);
            } else {
               canvas.quit = true;
            }
            break;
         case LEVELS:
            gameMode = 0;
            // The level lines can be chosen in LEVEL_TILES order, so the highlighted line's index
            // is the level index.
            level = (byte) choice;
            canvas.startGame(level);
            break;
         case OPTIONS:
            // Selecting an option acts like pressing right: it flips sound or vibration, or raises
            // the volume by one.
            moveRight();
            break;
         case 15: case 21: case 25:
            showScreen((byte) 6);
            break;
         case 20: case 28:
            long now = System.currentTimeMillis();
            // Backdating gameTime by the time already played lets the clock carry on from
            // elapsedTime. For example, 65,000 ms puts gameTime 65 seconds before now.
            canvas.gameTime = now - canvas.elapsedTime;
            canvas.lastMatchTime = now;
            // From here until an ending screen, shutdown saves the board.
            playing = true;
            play();
            break;
         case PAUSE:
            if (choice == 0) {
               canvas.resume();
               play();
            } else {
               canvas.quit = true;
            }
            break;
         case 24:
            if (gameMode == 0) {
               showScreen((byte) 6);
            } else if (gameStage + 1 < LEVEL_TILES.length) {
               level = ++gameStage;
               canvas.startGame(level);
            } else {
               showScreen((byte) 27);
            }
            break;
      }
   }

   /* Return From A Screen */
   public final void back() {
      // Back on the pause screen acts as Continue by forcing choice 0 before selecting. Levels,
      // options and help return to the menu, and every other screen ignores back.
      if (currentScreen == PAUSE) {
         choice = 0;
         select();
      } else if (currentScreen == LEVELS || currentScreen == OPTIONS
         || currentScreen == 15) {
         showScreen((byte) 6);
      }
   }

   /* Hand The Screen To The Board */
   private final void play() {
      // The controller is left on the pause screen with Continue highlighted, and canvas.inGame is
      // cleared while the board is played.
      canvas.redrawHeader = true;
      canvas.dirty = false;
      canvas.playMusic(GAME_MUSIC, volume, true);
      showScreen(PAUSE);
      canvas.inGame = false;
   }

   /* The Stage Run Ends */
   public final void acceptPrompt() {
      // Ends a stage run by going back to single-game mode at stage 0.
      gameMode = 0;
      gameStage = 0;
   }

   /* Read Settings And The Saved Game */
   public final boolean loadSavedGame() {
      // Settings are read first and on their own: a missing settings store keeps the defaults.
      // Only a missing game store returns false. Any read error also returns false, leaving in
      // place the fields already read.
      try {
         DataInputStream in = read(SETTINGS_STORE);
         if (in != null) {
            soundEnabled = in.readBoolean();
            vibrationEnabled = in.readBoolean();
            volume = in.readInt();
         }
         in = read(GAME_STORE);
         if (in == null)
            return false;
         // The fields must stay in exactly the order shutdown writes them.
         level = in.readByte();
         gameMode = in.readByte();
         gameStage = in.readByte();
         canvas.score = in.readInt();
         canvas.prevScore = in.readInt();
         canvas.elapsedTime = in.readLong();
         canvas.timeUsed = in.readInt();
         canvas.bonusUsed = in.readInt();
         canvas.bonusCharges = in.readByte();
         // A move count comes first, then that many ints, pushed in saved order so the stack keeps
         // its original order.
         for (int moves = in.readInt(); moves > 0; moves--)
            canvas.moveStack.push(new Integer(in.readInt()));
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /* Write Settings, And The Game While One Is In Play */
   public final void shutdown() {
      // Settings are always written. Any failure is swallowed so shutdown never throws.
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(soundEnabled);
         out.writeBoolean(vibrationEnabled);
         out.writeInt(volume);
         write(SETTINGS_STORE, bytes);
         if (playing) {
            // The buffer is reused after the settings are stored. DataOutputStream keeps no buffer
            // of its own, so the game record holds only the game fields.
            bytes.reset();
            out.writeByte(level);
            out.writeByte(gameMode);
            out.writeByte(gameStage);
            out.writeInt(canvas.score);
            out.writeInt(canvas.prevScore);
            out.writeLong(canvas.elapsedTime);
            out.writeInt(canvas.timeUsed);
            out.writeInt(canvas.bonusUsed);
            out.writeByte(canvas.bonusCharges);
            out.writeInt(canvas.moveStack.size());
            // Moves are written from index 0 upward, the order loadSavedGame pushes them back in.
            for (int i = 0; i < canvas.moveStack.size(); i++)
               out.writeInt(((Integer) canvas.moveStack.elementAt(i)).intValue());
            write(GAME_STORE, bytes);
         } else {
            // With no board in play, the old save is removed so it is not offered at the next
            // start.
            remove(GAME_STORE);
         }
      } catch (Exception e) {
      }
   }

   /* Record Store Access */
   private static DataInputStream read(String name) {
      try {
         // Opening with false does not create the store, so a missing store ends in the catch and
         // gives null.
         RecordStore store = RecordStore.openRecordStore(name, false);
         // write always leaves a single record in a fresh store, which is record ID 1.
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         return new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception e) {
         return null;
      }
   }

   private static void write(String name, ByteArrayOutputStream bytes)
      throws Exception {
      // Deleting first means the new store's only record gets ID 1, the one read asks for.
      remove(name);
      RecordStore store = RecordStore.openRecordStore(name, true);
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
      store.closeRecordStore();
   }

   private static void remove(String name) {
      try {
         // A failure, such as the store not existing, is ignored.
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
   }
}
