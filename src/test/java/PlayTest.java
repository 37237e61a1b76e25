/*
 * End-to-end tests of play on the board. They cover each level's tile count and clearing, cursor
 * wrapping, picking, wrong and matching pairs, scoring with the multiplier, undo during removal,
 * hints, the cheat key with cheats off, the two losing ends, and pausing or hiding the MIDlet.
 * Each test drives the MIDlet through the harness keys and checks the canvas's private fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/* The levels, play on the board, its ends, pause and the MIDlet hidden */
public class PlayTest extends MidletHarness {

   /**
    * The same tile counts as ScreenController's LEVEL_TILES.
    */
   private static final int[] COUNTS = { 44, 88, 144 };

   @Test
   public void eachLevelDealsItsCountWithAPairAndClears() throws Exception {
      start(true);
      toMenu(false);
      for (int level = 0; level < COUNTS.length; level++) {
         playLevel(level);
         assertEquals(COUNTS[level], canvas.tileCount);
         // Screen 9, the pause screen, is current while a board is played.
         assertEquals(9, screen.currentScreen);
         assertTrue(((Integer) get(canvas, "pairCount")).intValue() > 0);
         clearBoard();
         // Clearing counts every tile of the level as matched.
         assertEquals(new Integer(COUNTS[level]), get(canvas, "matchedCount"));
         key(FIRE);
         assertEquals(6, screen.currentScreen);
      }
   }

   @Test
   public void handPicksMatchesHintsAndUndoes() throws Exception {
      start(false);
      toMenu(false);
      playLevel(0);
      // the hand starts on the first tile and wraps at the edges
      assertEquals(new Integer(2), get(canvas, "cursorCol"));
      key(LEFT);
      assertEquals(new Integer(16), get(canvas, "cursorCol"));
      key(RIGHT);
      key(UP);
      assertEquals(new Integer(8), get(canvas, "cursorRow"));
      key(DOWN);
      assertEquals(new Integer(0), get(canvas, "cursorRow"));
      // pick and unpick the free tile under the hand
      int first = 2;
      key(FIRE);
      // Bit 0x100 marks a picked tile, and the bits below it hold the face.
      assertTrue((tile(first) & 0x100) != 0);
      key(FIRE);
      assertEquals(0, tile(first) & 0x100);

      // a wrong pair is unpicked and vibrates: faces below 35 match only themselves
      int a = pairEntry(0), b = -1;
      // a must have a face below 35, and b a different face below 35. While a's face is 35 or
      // more, a moves on to the next listed entry.
      for (int i = 1; b < 0; i++) {
         if (tile(pairEntry(i)) < 35 && tile(pairEntry(i)) != tile(a) && tile(a) < 35)
            b = pairEntry(i);
         else if (tile(a) >= 35)
            a = pairEntry(i);
      }
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // The vibration call only prints, so standard output is captured to see it.
      System.setOut(new PrintStream(printed, true));
      try {
         pick(a);
         pick(b);
      } finally {
         // Standard output is restored even if a pick fails.
         System.setOut(out);
      }
      assertTrue(printed.toString().indexOf("startVibra") >= 0);
      assertEquals(0, tile(a) & 0x100);
      assertEquals(0, tile(b) & 0x100);

      // a matching pair is removed and scored, a quick second one with a multiplier
      a = pairEntry(0);
      b = pairEntry(1);
      // A removed tile reads 0, and each pair pushes two moves.
      pickPair(0);
      assertEquals(0, tile(a));
      assertEquals(0, tile(b));
      assertEquals(2, canvas.moveStack.size());
      int firstScore = canvas.score;
      assertTrue(firstScore > 0);
      a = pairEntry(0);
      b = pairEntry(1);
      int face = tile(a);
      pick(a);
      pick(b);
      // The second pair is picked right after the first, so the multiplier exceeds 1, and the
      // score rises by multiplier × pairValue over prevScore.
      int multiplier = ((Integer) get(canvas, "multiplier")).intValue();
      assertTrue(multiplier > 1);
      assertEquals(firstScore, canvas.prevScore);
      assertEquals(firstScore + multiplier * ((Integer) get(canvas, "pairValue")).intValue(),
         canvas.score);

      // undo, pressed while the pair is still being removed, puts it back with the score before it
      canvas.keyPressed(STAR);
      // The undo has taken the second pair back once matchedCount is 2 again.
      waitFor(canvas, "matchedCount", new Integer(2));
      canvas.keyReleased(STAR);
      settle();
      // The face comes back. The pick bit is ignored here.
      assertEquals(face, tile(a) & ~0x100);
      assertEquals(firstScore, canvas.score);
      assertEquals(2, canvas.moveStack.size());
      // after an undo no earlier pair shares a suit with one of faces 1-9
      int low = 0;
      // Steps by two entries to the first pair whose face is 1 to 9.
      while ((tile(pairEntry(low)) & ~0x100) > 9)
         low += 2;
      // Backdating the last match by 10 seconds makes this pair score with multiplier 1.
      canvas.lastMatchTime -= 10000;
      pickPair(low);
      assertEquals(new Integer(1), get(canvas, "multiplier"));

      // the hint blinks the free pairs in turn
      key(SOFT_LEFT);
      assertEquals(new Integer(pairEntry(0)), get(canvas, "hintPosA"));
      assertEquals(new Integer(pairEntry(1)), get(canvas, "hintPosB"));
      // When hintBlink reaches 1, the next frame shows the hinted tile with its pick bit set.
      waitFor(canvas, "hintBlink", new Byte((byte) 1));
      nextFrame();
      assertTrue((tile(pairEntry(0)) & 0x100) != 0);
      key(SOFT_LEFT);
      assertEquals(new Integer(pairEntry(2)), get(canvas, "hintPosA"));

      // the clear key does nothing while cheats are off
      canvas.keyPressed(POUND);
      canvas.keyReleased(POUND);
      nextFrame();
      // Still 4 matched tiles, from the two pairs left after the undo.
      assertEquals(new Integer(4), get(canvas, "matchedCount"));
   }

   @Test
   public void timeOutAndNoPairLeftEndTheGame() throws Exception {
      start(false);
      toMenu(false);
      playLevel(0);
      // Backdating the start by 600,000 ms, ten minutes, brings screen 21, "Time is up".
      canvas.gameTime -= 600000;
      waitFor(screen, "currentScreen", 21);
      key(FIRE);
      assertEquals(6, screen.currentScreen);
      // on this board, taking the last listed pair each time leaves no pair
      playLevel(0);
      // Picks the last listed pair while the board is in play, until no pair is left.
      while (screen.currentScreen == 9)
         pickPair(((Integer) get(canvas, "pairCount")).intValue() * 2 - 2);
      assertEquals(25, screen.currentScreen);
      assertTrue(((Integer) get(canvas, "matchedCount")).intValue() < 44);
      key(FIRE);
      assertEquals(6, screen.currentScreen);
   }

   @Test
   public void pauseAndHideResumeTimeAndMusic() throws Exception {
      start(false);
      toMenu(true);
      playLevel(0);
      assertTrue(musicPlays("/game.mid"));
      key(SOFT_RIGHT);
      assertEquals(9, screen.currentScreen);
      assertNull(get(canvas, "player"));
      long gameTime = canvas.gameTime;
      // Backdating the pause start by 5 seconds means resuming must move gameTime forward by at
      // least 5,000 ms, so paused time is not counted.
      canvas.pauseStart -= 5000;
      key(FIRE);
      assertFalse(canvas.inGame);
      assertTrue(canvas.gameTime - gameTime >= 5000);
      assertTrue(musicPlays("/game.mid"));
      // the phone hides the MIDlet and shows it again
      canvas.hideNotify();
      assertNull(get(canvas, "player"));
      gameTime = canvas.gameTime;
      canvas.pauseStart -= 5000;
      canvas.showNotify();
      assertTrue(canvas.gameTime - gameTime >= 5000);
      // Waits until the loop has restarted the music before checking it plays.
      waitFor(canvas, "musicRestart", false);
      settle();
      assertTrue(musicPlays("/game.mid"));
      // hidden and shown again in the pause menu, the game stays paused until Continue
      key(SOFT_RIGHT);
      canvas.hideNotify();
      canvas.showNotify();
      gameTime = canvas.gameTime;
      canvas.pauseStart -= 5000;
      key(FIRE);
      assertTrue(canvas.gameTime - gameTime >= 5000);
   }
}
