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
      canvas.keyPressed(UP);
      canvas.keyReleased(UP);
      assertEquals(6, screen.currentScreen);
      assertNull(get(canvas, "player"));
      for (int i = 0; i < 4; i++)
         key(DOWN);
      key(FIRE);
      ended();
      assertTrue(canvas.quit);
   }
}
