/*
 * Checks what happens when writing the saved game fails on the way back to the title. A notice
 * stays up until 5 is pressed, and the title then offers no Continue. A game is started, left and
 * continued first so that a saved record exists. Deleting record 1 from the VIVIRMS store then
 * makes the next write fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveFailureTest {

    @Test
    public void aFailedWriteShowsTheNoticeUntil5AndContinueGoes() throws Exception {
        Phone.newGame();
        Phone.waitFor("the garden", () -> World.units != null && World.unitCountText.length() > 0);
        Phone.quitToTitle();
        Phone.waitFor("the title", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 2);
        // Cleared so that the wait below only passes once the continued game has filled it in
        // again.
        World.unitCountText = "";
        Phone.choose(215);
        Phone.waitFor("the continued garden", () -> GameCanvas.gameState == 3 && World.unitCountText.length() > 0);
        // The game's record goes missing from the store, so writing it fails.
        RecordStore store = RecordStore.openRecordStore("VIVIRMS", false);
        store.deleteRecord(1);
        store.closeRecordStore();

        Phone.quitToTitle();
        Phone.waitFor("the notice", () -> GameView.saveState != 0);
        Phone.sleep(300);
        // Kept so that the check below can show that FIRE and DOWN left the screen state untouched
        // while the notice was up.
        int state = GameCanvas.currentState;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertTrue("other keys leave the notice up", GameView.saveState != 0);
        assertEquals(state, GameCanvas.currentState);

        Phone.press('5');
        assertEquals(0, GameView.saveState);
        Phone.waitFor("the title", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 2);
        // After the failed write the title treats the game as unsaved, so New game (214) is the
        // first entry.
        assertFalse(GameCanvas.hasContinue);
        assertEquals(214, Phone.entry());
    }
}
