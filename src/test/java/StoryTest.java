import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story of a new game: script 0 (camera tour, messages, the cursor held to the marked area,
 * the asked drop), then the timed hints, the units acting from event 19 and the black-out
 * countdown.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * The cursor's map column, taken from BoardScreen.touchX in pixels.
     */
    private static int cursorCol() {
        return GameUtils.pixelToTileX(BoardScreen.touchX);
    }

    private static int cursorRow() {
        return GameUtils.pixelToTileY(MiniGames.cursorY());
    }

    /** Moves the cursor with the arrow keys until it is over the cell (or cannot get closer). */
    private static void cursorTo(int col, int row) {
        // At most 40 presses, so a cursor held back by a marked area ends the loop instead of
        // hanging it. Columns are matched first, then rows; UP raises the row number because rows
        // count from the bottom.
        for (int n = 0; n < 40 && (cursorCol() != col || cursorRow() != row); n++) {
            Phone.press(cursorCol() < col ? Phone.RIGHT : cursorCol() > col ? Phone.LEFT
                    : cursorRow() < row ? Phone.UP : Phone.DOWN);
        }
    }

    private static void readAndClose() {
        Phone.waitFor("a message", () -> Sfx.active, 40000);
        Phone.readAndClose();
    }

    @Test
    public void a_newGameRunsScript0AndTheAskedDropMovesItOn() {
        Phone.newGame();
        Phone.waitFor("the first message", () -> Sfx.active);
        assertEquals(0, EventScript.getScriptId());
        assertEquals(259, Sfx.getCurrentId());
        readAndClose();
        // Step 1 brings a unit and waits 2 s. Unit 0 dropped into water then suspends script 0
        // (BoardScreen): script 51 runs, and script 0 goes on after the spawn, not repeating it.
        Phone.waitFor("the spawn step", () -> (Integer) Phone.field(EventScript.class, "stepIndex") == 1);
        // The short wait lets the spawn land before nextUnitSlot is read. Otherwise the count
        // taken here could be one short and the later check would fail.
        Phone.sleep(300);
        int placed = (Integer) Phone.field(World.class, "nextUnitSlot");
        Phone.holdGame();
        EventScript.suspendScript();
        assertEquals(51, EventScript.getScriptId());
        Phone.press('5');
        Phone.waitFor("script 0 again", () -> EventScript.getScriptId() == 0);
        // An unchanged nextUnitSlot shows that the resumed script 0 did not spawn its unit a
        // second time.
        assertEquals(placed, Phone.field(World.class, "nextUnitSlot"));
        // The camera tour (steps 1 to 6), then message 260.
        Phone.waitFor("message 260", () -> Sfx.active && Sfx.getCurrentId() == 260, 40000);
        readAndClose();
        Phone.waitFor("the pan that asks for unit 0", () -> EventScript.cmdType == 1);
        cursorTo(45, 7);
        Phone.waitFor("the cursor over unit 0", () -> BoardScreen.touchState == 1 && BoardScreen.selectedIndex == 0);
        Phone.press(Phone.FIRE);
        assertTrue("the pick-up fires event 7", EventScript.isFlagSet(7));
        Phone.waitFor("the marked area", () -> EventScript.cmdType == 2);
        // The cursor stays in columns 40 to 50, rows 4 to 12.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(cursorCol() >= EventScript.areaMinCol);
        cursorTo(45, 11);
        Phone.press(Phone.FIRE);
        assertTrue("the drop on the marked thing fires event 2", EventScript.isFlagSet(2));
        Phone.waitFor("the next step", () -> EventScript.cmdType != 2);
        Phone.waitFor("message 263", () -> Sfx.active && Sfx.getCurrentId() == 263, 20000);
    }

    @Test
    public void b_afterTheStoryTheTimedHintsFollowAndTheUnitsAct() {
        // This relies on test a having left message 263 open. NAME_ASCENDING makes a run first.
        readAndClose();
        // The end of script 0 (EventScript.update, case 0) fires event 21; the script stops here.
        EventScript.resetAll(false);
        EventScript.startEvent(21);
        // Event 21 alone does not let the units act; event 19 comes only with the second hint.
        assertFalse(EventScript.isFlagSet(19));
        Phone.waitFor("hint 281 after 10 s", () -> Sfx.active && Sfx.getCurrentId() == 281, 15000);
        readAndClose();
        Phone.waitFor("hint 282 after 5 s more", () -> Sfx.active && Sfx.getCurrentId() == 282, 10000);
        assertTrue("event 10 lets the units act (event 19)", EventScript.isFlagSet(19));
        readAndClose();
        Phone.waitFor("a unit acting by itself", () -> {
            // Units 1 to 4 only; unit 0 is not counted.
            for (int i = 1; i < 5; i++) {
                if (World.units[i].currentAction != -1) {
                    return true;
                }
            }
            return false;
        }, 15000);
    }

    @Test
    public void c_theBlackOutCountdownEndsAfterThreeSeconds() {
        BoardScreen.startCountdown();
        // -1 means no countdown runs.
        assertNotEquals(-1L, BoardScreen.countdownLeft);
        Phone.press(Phone.FIRE);
        assertNotEquals("other keys do nothing", -1L, BoardScreen.countdownLeft);
        Phone.waitFor("the garden again", () -> BoardScreen.countdownLeft == -1L, 5000);
        // The left soft key shows the map icon only once the mini map is open to the player.
        World.setFlag(0, false);
        GameCanvas.setButtons(13, 22);
        assertEquals(-1, Phone.field(GameCanvas.class, "leftButton"));
        World.setFlag(0, true);
        GameCanvas.setButtons(13, 22);
        assertEquals(13, Phone.field(GameCanvas.class, "leftButton"));
    }
}
