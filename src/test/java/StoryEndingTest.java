import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A script step that times out jumps; the special sequence (script 55) and its full-screen text
 * (gameState 15); the ending World starts after it (script 61, the finale of gameState 14, then
 * the title).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryEndingTest {

    @Test
    public void a_aTimedOutAreaStepJumpsToItsTargetRow() {
        Phone.newGame();
        Phone.waitFor("the first message", () -> Sfx.active);
        Phone.readAndClose();
        Phone.waitFor("the message closed", () -> !Sfx.active, 5000);
        // The game thread is held while the script table is changed and the event is started.
        Phone.holdGame();
        EventScript.resetAll(false);
        // The original row is put back in the finally block, so later tests run the unchanged
        // script.
        short[] row = GameCanvas.scriptData[64];
        try {
            // Script 64 (event 20) as one marked-area step of 1 s whose jump target is row 73, a
            // last pause with no timer: it ends once no unit does a one-off action (event 6).
            GameCanvas.scriptData[64] = new short[] {0x200, 0, 45, 0, 40, 1, 73};
            EventScript.startEvent(20);
            assertEquals(64, EventScript.getScriptId());
            assertEquals(2, EventScript.cmdType);
            Phone.press('5');
            Phone.waitFor("the jump to the pause row", () -> EventScript.cmdType == 3, 5000);
            // The last pause ends only when no unit is doing a one-off action, hence the longer
            // wait.
            Phone.waitFor("the end of the script", () -> !EventScript.isActive(), 15000);
            assertTrue("script 64's end fires event 73", EventScript.isFlagSet(73));
        } finally {
            GameCanvas.scriptData[64] = row;
        }
    }

    @Test
    public void b_theSpecialSequenceEndsOnAFullScreenTextThatFiveCloses() {
        // UnitAi's call when a unit reaches the special place (kind 17), with the game thread held.
        Phone.holdGame();
        EventScript.restartScript();
        assertEquals(55, EventScript.getScriptId());
        Phone.press('5');
        Phone.waitFor("the text page", () -> GameCanvas.gameState == 15, 30000);
        assertEquals(29, World.getPhase());
        Phone.waitFor("the camera", () -> World.hasFlag(11), 5000);
        Phone.readAndClose();
        Phone.waitFor("the garden", () -> GameCanvas.gameState == 3, 5000);
        assertTrue(EventScript.isFlagSet(19));
    }

    @Test
    public void c_theEndingFollowsWithTheFinaleAndReturnsToTheTitle() {
        // Script 61 may already have ended and handed over to the finale.
        Phone.waitFor("script 61", () -> EventScript.getScriptId() == 61 || GameCanvas.gameState == 14, 5000);
        Phone.waitFor("the closing message", () -> Sfx.active || GameCanvas.gameState == 14, 10000);
        // The closing message may already have closed by the time this check runs.
        if (Sfx.active) {
            assertEquals(268, Sfx.getCurrentId());
            Phone.readAndClose();
        }
        Phone.waitFor("the finale", () -> GameCanvas.gameState == 14, 10000);
        Phone.waitFor("the spotlight", () -> World.hasFlag(15), 5000);
        // The pause lets the finale run before 5 is pressed.
        Phone.sleep(2500);
        Phone.press('5');
        Phone.waitFor("the title", () -> GameCanvas.gameState == 8, 10000);
        // After the ending there is nothing left to continue.
        assertFalse(GameCanvas.hasContinue);
    }
}
