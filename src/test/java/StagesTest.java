/*
 * Plays a whole stage run with the cheat key: stages 0 to 2 with 44, 88 and 144 tiles and screen
 * 20 between them. It then checks the all-stages screen and its music, and that one key returns to
 * the menu in single-game mode with the player released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/* Stages: every level in order, then the end of the run */
public class StagesTest extends MidletHarness {

   @Test
   public void stagesRunThroughEveryLevel() throws Exception {
      start(true);
      toMenu(true);
      key(DOWN);
      key(FIRE);
      waitFor(screen, "currentScreen", 28);
      assertEquals(1, screen.gameMode);
      int[] counts = { 44, 88, 144 };
      for (int stage = 0; stage < counts.length; stage++) {
         assertEquals(stage, screen.gameStage);
         assertEquals(counts[stage], canvas.tileCount);
         key(FIRE);
         clearBoard();
         key(FIRE);
         if (stage + 1 < counts.length)
            assertEquals(20, screen.currentScreen);
      }
      assertEquals(27, screen.currentScreen);
      waitFor(canvas, "musicPath", "/cleared.mid");
      canvas.keyPressed(FIRE);
      canvas.keyReleased(FIRE);
      assertEquals(6, screen.currentScreen);
      assertEquals(0, screen.gameMode);
      assertNull(get(canvas, "player"));
   }
}
