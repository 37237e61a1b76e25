/*
 * Base for the tests. It launches the MIDlet in the MicroEmulator headless runner with an
 * in-memory record store and reaches the canvas and screen controller through reflection. The key
 * helper presses a key, waits until the game loop has taken it by watching the canvas's input
 * flags, then releases it, so each test moves step by step with the loop thread. Every wait is
 * bounded by 15 seconds. restart starts the MIDlet again in the same emulator, keeping its record
 * stores, and stop ends the game thread after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/* Starts the MIDlet in the Headless emulator as the phone does and drives its canvas */
public abstract class MidletHarness {

   /* Key Codes */
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
   /**
    * The MIDP codes of keys 2, 8, 4, 6 and 5, which match the help text's "2 4 6 8: move  5:
    * pick". STAR and POUND are '*' and '#'.
    */
   static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
   static final int STAR = 42, POUND = 35;

   MrMahjong midlet;
   MahjongBoardCanvas canvas;
   ScreenController screen;

   /* Start a new emulator with the MIDlet; "cheats" starts it with Cheats: on */
   final void start(boolean cheats) throws Exception {
      List args = new ArrayList(Arrays.asList(new String[] {
         "--rms", "memory", "--appclassloader", "system" }));
      if (cheats) {
         // A temporary JAD holding only this property makes getAppProperty("Cheats") return "on".
         File jad = File.createTempFile("cheats", ".jad");
         jad.deleteOnExit();
         FileWriter out = new FileWriter(jad);
         out.write("Cheats: on\n");
         out.close();
         args.add("--propertiesjad");
         args.add(jad.getPath());
      }
      args.add("MrMahjong");
      Headless.main((String[]) args.toArray(new String[0]));
      attach();
   }

   /* Start the MIDlet again in the same emulator, which keeps its record store */
   final void restart() {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      attach();
   }

   private void attach() {
      midlet = (MrMahjong) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.game;
      // screen is a field of the canvas, read through reflection.
      screen = (ScreenController) get(canvas, "screen");
   }

   /* Start up to the main menu, answering the sound question */
   final void toMenu(boolean sound) {
      // The sound question starts with "Yes" highlighted, so DOWN moves to "No".
      waitFor(screen, "currentScreen", 2);
      if (!sound)
         key(DOWN);
      key(FIRE);
      titleToMenu();
   }

   final void titleToMenu() {
      waitFor(screen, "currentScreen", 5);
      canvas.keyPressed(FIRE);
      canvas.keyReleased(FIRE);
      waitFor(screen, "currentScreen", 6);
   }

   /* The cheat key clears the board */
   final void clearBoard() {
      // The clear key only clears the board when cheats are on. Screen 24 is "Board cleared".
      canvas.keyPressed(POUND);
      canvas.keyReleased(POUND);
      waitFor(screen, "currentScreen", 24);
   }

   /* Start a single game of a level and play it */
   final void playLevel(int level) {
      // FIRE on menu choice 0 opens the level list, and each DOWN moves one level. Screen 28 shows
      // the board's tile count, and the next FIRE starts play, after which inGame is false.
      key(FIRE);
      waitFor(screen, "currentScreen", 7);
      for (int i = 0; i < level; i++)
         key(DOWN);
      key(FIRE);
      waitFor(screen, "currentScreen", 28);
      key(FIRE);
      waitFor(canvas, "inGame", false);
   }

   /* Exit from the pause menu; the loop ends, shuts down and notifies */
   final void exitFromPause() throws Exception {
      key(SOFT_RIGHT);
      waitFor(screen, "currentScreen", 9);
      key(DOWN);
      key(FIRE);
      ended();
   }

   final void ended() throws Exception {
      // The join is bounded, then the thread must be dead and the emulator must no longer hold
      // this MIDlet as current.
      midlet.gameThread.join(10000);
      assertFalse(midlet.gameThread.isAlive());
      assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
   }

   /* Press and release a key once the game loop has taken it */
   final void key(int code) {
      // Each key waits on the flag the loop clears once it has taken that key. STAR and POUND have
      // no flag, so they are released at once. After FIRE outside a game, the helper also waits
      // for fireHeld to clear.
      canvas.keyPressed(code);
      if (code == SOFT_LEFT) {
         waitFor(canvas, "softLeftHeld", false);
      } else if (code == SOFT_RIGHT) {
         waitFor(canvas, "softRightHeld", false);
      } else if (code == FIRE) {
         waitFor(canvas, "selectHeld", false);
      } else if (code != STAR && code != POUND) {
         waitFor(canvas, "inputActive", false);
      }
      canvas.keyReleased(code);
      if (code == FIRE && !canvas.inGame)
         waitFor(canvas, "fireHeld", false);
   }

   /* Put the hand on a board position (layer << 16 | row << 8 | column) and pick it */
   final void pick(int pos) {
      set(canvas, "cursorLayer", new Integer((pos >> 16) & 0xFF));
      set(canvas, "cursorRow", new Integer((pos >> 8) & 0xFF));
      set(canvas, "cursorCol", new Integer(pos & 0xFF));
      // With the cursor fields set directly, FIRE picks the tile at pos. For example, 0x010203 is
      // layer 1, row 2, column 3.
      key(FIRE);
   }

   /* Pick both tiles of a listed pair and wait until the board is still again */
   final void pickPair(int index) {
      // pairList holds the two positions of each free pair next to each other, so index and index
      // + 1 form one pair.
      pick(pairEntry(index));
      pick(pairEntry(index + 1));
      settle();
   }

   final void settle() {
      long end = System.currentTimeMillis() + 15000;
      // The board counts as still only after two frames in a row with no removal, no fade and no
      // refresh pending. Any busy frame resets the count. This wait ends at 15 seconds without
      // failing.
      for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; ) {
         nextFrame();
         if (String.valueOf(get(canvas, "removeStage")).equals("0")
            && String.valueOf(get(canvas, "fadeStage")).equals("0")
            && !((Boolean) get(canvas, "refreshPending")).booleanValue()) {
            quiet++;
         } else {
            quiet = 0;
         }
      }
   }

   final int pairEntry(int index) {
      return ((Integer) ((java.util.Vector) get(canvas, "pairList")).elementAt(index)).intValue();
   }

   final int tile(int pos) {
      // The position is unpacked the same way as in pick.
      return ((int[][][]) get(canvas, "board"))[(pos >> 16) & 0xFF][(pos >> 8) & 0xFF][pos & 0xFF];
   }

   /* Wait, with a bound, until a field holds a value */
   final void waitFor(Object target, String field, Object value) {
      long end = System.currentTimeMillis() + 15000;
      while (System.currentTimeMillis() < end) {
         // String forms are compared so that a byte field holding 6 matches an int 6, and Boolean
         // or Byte values match too.
         if (String.valueOf(get(target, field)).equals(String.valueOf(value)))
            return;
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
         }
      }
      // On timeout, the assertion reports the field's last value.
      assertEquals(field, String.valueOf(value), String.valueOf(get(target, field)));
   }

   /* Wait until the game loop has ended a frame */
   final void nextFrame() {
      // lastFrameTime moving past its current value shows a frame has ended.
      long frame = ((Long) get(canvas, "lastFrameTime")).longValue();
      waitForAtLeast(canvas, "lastFrameTime", frame + 1);
   }

   final void waitForAtLeast(Object target, String field, long least) {
      long end = System.currentTimeMillis() + 15000;
      while (((Number) get(target, field)).longValue() < least) {
         // Fails, naming the field, once 15 seconds have passed.
         assertTrue(field, System.currentTimeMillis() < end);
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
         }
      }
   }

   /* Whether the music of a resource plays */
   final boolean musicPlays(String path) {
      Player player = (Player) get(canvas, "player");
      // The music counts as playing only if the canvas holds this path and its player is in the
      // STARTED state.
      return path.equals(get(canvas, "musicPath")) && player != null
         && player.getState() == Player.STARTED;
   }

   static Object get(Object target, String name) {
      try {
         // getDeclaredField looks only in the object's own class, not in its superclasses.
         Field field = target.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(target);
      } catch (Exception e) {
         fail(e.toString());
         return null;
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         Field field = target.getClass().getDeclaredField(name);
         field.setAccessible(true);
         field.set(target, value);
      } catch (Exception e) {
         fail(e.toString());
      }
   }

   @After
   public final void stop() throws Exception {
      if (canvas != null) {
         // Setting quit ends the loop. The bounded join keeps teardown from hanging.
         canvas.quit = true;
         midlet.gameThread.join(10000);
      }
   }
}
