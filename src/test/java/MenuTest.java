import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of the menu pages (GameCanvas's scriptCodes lists): the cursor moves over the
 * entries that apply and wraps at both ends, and the back key (right soft) goes back one page at
 * a time to the entry that opened it, except where a page has no way back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void onTheTitle() {
        Phone.toTitle();
    }

    /** Moves the cursor one entry with this key and waits until the game has moved it. */
    static void step(int key) {
        int before = Phone.entry();
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        Phone.waitFor("the cursor to move", () -> Phone.entry() != before, 3000);
    }

    static int[] walk(int key) {
        int first = Phone.entry();
        int[] seen = new int[20];
        int n = 0;
        do {
            seen[n++] = Phone.entry();
            step(key);
        } while (Phone.entry() != first && n < seen.length);
        int[] out = new int[n];
        System.arraycopy(seen, 0, out, 0, n);
        return out;
    }

    static void waitPage(int state) {
        Phone.waitFor("menu page " + state, () -> GameCanvas.gameState == 8 && GameCanvas.currentState == state);
    }

    static void moveTo(int code) {
        for (int i = 0; i < 12 && Phone.entry() != code; i++) {
            step(Phone.DOWN);
        }
        assertEquals(code, Phone.entry());
    }

    @Test
    public void a_cursorVisitsTheEntriesThatApplyAndWrapsBothWays() {
        waitPage(2);
        assertArrayEquals(new int[] {214, 219, 220, 102, 103, 100}, walk(Phone.DOWN));
        // Up visits the same entries in reverse, wrapping from 214 to 100.
        assertArrayEquals(new int[] {214, 100, 103, 102, 220, 219}, walk(Phone.UP));
        // an entry that does not apply is passed over: the first gmg2 choice switched off, and
        // Continue once a saved game is known; the title lays itself out again when it returns
        GameView.choiceEnabled[0] = false;
        GameCanvas.hasContinue = true;
        moveTo(103);
        Phone.press(Phone.FIRE);
        waitPage(6);
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(2);
        // Continue (215) now comes first and the switched-off 219 is skipped.
        moveTo(215);
        assertArrayEquals(new int[] {215, 214, 220, 102, 103, 100}, walk(Phone.DOWN));
        // The flags are restored and the title laid out again, so the next tests see the original
        // list.
        GameView.choiceEnabled[0] = true;
        GameCanvas.hasContinue = false;
        moveTo(103);
        Phone.press(Phone.FIRE);
        waitPage(6);
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(2);
    }

    @Test
    public void b_backGoesUpOnePageAtATimeToTheEntryThatOpenedIt() {
        moveTo(103);
        Phone.press(Phone.FIRE);
        waitPage(6);
        assertEquals(118, Phone.entry());
        moveTo(125);
        Phone.press(Phone.FIRE);
        // Topic 125 opens page 21.
        waitPage(21);
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(6);
        assertEquals(125, Phone.entry());
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(2);
        assertEquals(103, Phone.entry());
        // the title is the bottom of the history: back does nothing there
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(2);
        assertEquals(103, Phone.entry());
    }

    @Test
    public void c_aQuestionWithoutWayBackKeepsTheBackKeyAway() {
        // a game was saved before but none is left to continue: New game asks first (227)
        GameCanvas.hasSave = true;
        moveTo(214);
        Phone.press(Phone.FIRE);
        // The question opens on 104 (page 22).
        waitPage(22);
        assertEquals(104, Phone.entry());
        Phone.press(Phone.SOFT_RIGHT);
        // The pause gives the ignored back key time to act before the page is checked.
        Phone.sleep(300);
        waitPage(22);
        step(Phone.DOWN);
        assertEquals(105, Phone.entry());
    }
}
