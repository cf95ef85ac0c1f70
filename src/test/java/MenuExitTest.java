/*
 * Exits from the in-game menu of a new game, then checks that record 0 was saved, Continue is
 * offered and the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuExitTest {

    @Test
    public void exitFromTheMenuSavesTheRunningGameAndEnds() {
        Phone.newGame();
        Phone.waitFor("the garden", () -> World.units != null && World.unitCountText.length() > 0);
        Phone.openMenu();
        // Story flag 10 decides the exit entry and its page: 100 leads to page 8, 101 to page 16.
        Phone.choose(EventScript.isFlagSet(10) ? 100 : 101);
        assertEquals(EventScript.isFlagSet(10) ? 8 : 16, GameCanvas.currentState);
        Phone.press(Phone.FIRE);

        assertTrue(World.hasRecord(0));
        assertTrue(GameCanvas.hasContinue);
        Phone.waitFor("the end", Phone::destroyed);
    }
}
