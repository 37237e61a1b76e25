/*
 * Checks start-up: the sound question, the splash fading into the title and its music, menu
 * wrapping and Exit, the help and options screens with the volume bounds, and that the sound
 * answer and options survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Start, the questions at start, the menus and exit */
public class StartTest extends MidletHarness {

   @Test
   public void splashTitleMenuAndExit() throws Exception {
      start(false);
      waitFor(screen, "currentScreen", 2);
      key(FIRE);
      assertTrue(screen.soundEnabled);
      // the splash fades in and out, then the title plays its music
      waitFor(canvas, "fadeStep", new Byte((byte) 1));
      waitFor(screen, "currentScreen", 5);
      assertTrue(canvas.fadingOut);
      waitFor(canvas, "musicPath", "/title.mid");
      assertNotNull(get(canvas, "player"));
      // Any key leaves the title for the menu and releases the player.
      canvas.keyPressed(UP);
      canvas.keyReleased(UP);
      assertEquals(6, screen.currentScreen);
      assertNull(get(canvas, "player"));
      // Four DOWNs reach Exit, the fifth line of the menu.
      for (int i = 0; i < 4; i++)
         key(DOWN);
      key(FIRE);
      ended();
      assertTrue(canvas.quit);
   }

   @Test
   public void soundAnswerAndOptionsAreKeptAcrossStarts() throws Exception {
      start(false);
      toMenu(false);
      assertFalse(screen.soundEnabled);
      assertNull(get(canvas, "player"));
      // options: vibration off, volume up to its top
      key(DOWN);
      key(DOWN);
      key(FIRE);
      key(DOWN);
      key(LEFT);
      key(DOWN);
      for (int i = 0; i < 3; i++)
         key(RIGHT);
      assertFalse(screen.vibrationEnabled);
      assertEquals(5, screen.volume);
      key(SOFT_RIGHT);
      // Back on the menu the highlight is on the first line, so UP wraps it to Exit.
      key(UP);
      key(FIRE);
      ended();
      // sound off: no question, straight to the splash
      restart();
      waitFor(screen, "currentScreen", 5);
      assertFalse(screen.soundEnabled);
      assertFalse(screen.vibrationEnabled);
      assertEquals(5, screen.volume);
   }

   @Test
   public void helpAndOptionsReturnToTheMenu() throws Exception {
      start(false);
      toMenu(true);
      for (int i = 0; i < 3; i++)
         key(DOWN);
      key(FIRE);
      assertEquals(15, screen.currentScreen);
      key(FIRE);
      assertEquals(6, screen.currentScreen);
      // up wraps from the first line to the last
      key(UP);
      key(UP);
      key(FIRE);
      assertEquals(15, screen.currentScreen);
      key(SOFT_RIGHT);
      assertEquals(6, screen.currentScreen);
      // options: sound off with select, volume kept within 0 to 5
      key(DOWN);
      key(DOWN);
      key(FIRE);
      assertEquals(8, screen.currentScreen);
      // FIRE on the Sound line flips sound off.
      key(FIRE);
      assertFalse(screen.soundEnabled);
      // UP from the Sound line wraps to Volume. Four LEFTs from 3 stop at 0.
      key(UP);
      for (int i = 0; i < 4; i++)
         key(LEFT);
      assertEquals(0, screen.volume);
      key(SOFT_RIGHT);
      assertEquals(6, screen.currentScreen);
   }
}
