import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MidletStartTest {

    @Test
    public void startAppShowsTheCanvasAndRunsItsLoop() {
        Phone.start();
        // The loop leaves the boot state on its own: loading, splash, then the sound prompt.
        Phone.waitFor("the sound prompt", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 1);
        // Starting the MIDlet sets both statics: the MIDlet itself and the canvas shown on its
        // display.
        assertTrue(GameCanvas.midlet instanceof MV);
        assertSame(GameCanvas.instance, Display.getDisplay(GameCanvas.midlet).getCurrent());
    }
}
