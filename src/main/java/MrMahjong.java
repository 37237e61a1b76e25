/*
 * Builds the board canvas on construction, shows it and runs it on its own thread at first start,
 * then sets its quit flag when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MrMahjong extends MIDlet {
    public MahjongBoardCanvas game;
    public Thread gameThread = null;

    public void startApp() {
        // startApp may run again after a pause, so the thread is started only once.
        if (gameThread == null) {
            Display.getDisplay(this).setCurrent(game);
            gameThread = new Thread(game);
            gameThread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // flag the game loop to stop
        game.quit = true;
    }
    public MrMahjong() {
        game = new MahjongBoardCanvas(this);
    }
}
