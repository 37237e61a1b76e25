/*
 * Checks saving. A stage run left through Exit on the pause menu is offered at the next start and
 * comes back with its stage, score, elapsed time and board. A game refused at the offer, or ended
 * by time running out, leaves no save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/* A game left by exit is saved and offered at the next start */
public class SaveTest extends MidletHarness {

   @Test
   public void gameLeftByExitComesBack() throws Exception {
      start(true);
      toMenu(false);
      // stage 2, one pair taken, a minute and more played
      key(DOWN);
      key(FIRE);
      waitFor(screen, "currentScreen", 28);
      key(FIRE);
      // Clearing stage 1 and pressing FIRE twice shows stage 2 and starts it.
      clearBoard();
      key(FIRE);
      key(FIRE);
      pickPair(0);
      // Backdating by 65 seconds pushes the elapsed time past a minute.
      canvas.gameTime -= 65000;
      waitForAtLeast(canvas, "elapsedTime", 65000);
      int score = canvas.score;
      long elapsed = canvas.elapsedTime;
      // The board is copied so the comparison after restart uses the values from before the exit.
      int[][][] board = copy((int[][][]) get(canvas, "board"));
      exitFromPause();

      restart();
      // Screen 1 offers the saved game, and FIRE answers Yes.
      waitFor(screen, "currentScreen", 1);
      key(FIRE);
      assertEquals(20, screen.currentScreen);
      assertEquals(1, screen.gameStage);
      assertEquals(score, canvas.score);
      assertEquals(elapsed, canvas.elapsedTime);
      assertTrue(Arrays.deepEquals(board, (int[][][]) get(canvas, "board")));
      // the game goes on from there
      key(FIRE);
      assertFalse(canvas.inGame);
      // The restored clock carries on from the saved elapsed time.
      assertTrue(System.currentTimeMillis() - canvas.gameTime >= elapsed);
      clearBoard();
      key(FIRE);
      assertEquals(2, screen.gameStage);
   }

   @Test
   public void droppedOrEndedGameIsNotOffered() throws Exception {
      start(false);
      toMenu(false);
      playLevel(0);
      pickPair(0);
      exitFromPause();
      restart();
      waitFor(screen, "currentScreen", 1);
      // Answering No deletes the game store.
      key(DOWN);
      key(FIRE);
      assertFalse(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores())
         .contains("game"));
      titleToMenu();
      // a game that ended is not saved
      playLevel(0);
      canvas.gameTime -= 600000;
      waitFor(screen, "currentScreen", 21);
      key(FIRE);
      // After time up, FIRE returns to the menu, and UP wraps from the first line to Exit.
      key(UP);
      key(FIRE);
      ended();
      restart();
      waitFor(screen, "currentScreen", 5);
      assertFalse(canvas.hasSavedGame);
   }

   private static int[][][] copy(int[][][] board) {
      int[][][] copy = new int[board.length][][];
      // A deep copy: cloning each int row copies its values, so later changes to the board do not
      // reach the copy.
      for (int layer = 0; layer < board.length; layer++) {
         copy[layer] = new int[board[layer].length][];
         for (int row = 0; row < board[layer].length; row++)
            copy[layer][row] = (int[]) board[layer][row].clone();
      }
      return copy;
   }
}
