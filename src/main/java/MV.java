import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the one GameCanvas, makes it current and starts its
 * run() loop on a thread of its own; later calls, after the phone paused the game, show it
 * again on its pause screen, which key 5 leaves.
 */
public class MV extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // The canvas is null only on the first call. Later calls only make the existing canvas
        // current again.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // The loop runs on its own thread so that startApp returns to the platform.
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseIfNeeded();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
