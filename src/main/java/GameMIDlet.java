import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the canvas and runs its loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet {
    static GameMIDlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
