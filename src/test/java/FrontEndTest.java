import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front-end jobs in the order a player meets them, from the MIDlet's start to its end: one
 * MIDlet runs for the whole class, so each test goes on from where the previous one left it.
 * Keys go in as the phone sends them; the game's own state comes out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * The key codes of the keypad digits equal the character codes: '2' is 50, '5' is 53, '8' is
     * 56.
     */
    static final int KEY_2 = 50, KEY_5 = 53, KEY_8 = 56;

    static Object get(String name) {
        return Phone.field(GameCanvas.class, name);
    }

    /** Moves the cursor one entry with this key and waits until the game has moved it. */
    static void step(int key) {
        // The entry is read before the key so the wait below can tell when the game has acted on
        // it.
        int before = Phone.entry();
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        // A key that leaves the cursor where it was fails the test after 3 s.
        Phone.waitFor("the cursor to move", () -> Phone.entry() != before, 3000);
    }

    /** The codes of the entries the cursor visits, from the highlighted one, once round. */
    static int[] walk() {
        int first = Phone.entry();
        // Twenty slots bound the walk, so a page that never comes back to its first entry still
        // ends.
        int[] seen = new int[20];
        int n = 0;
        do {
            seen[n++] = Phone.entry();
            step(Phone.DOWN);
        } while (Phone.entry() != first && n < seen.length);
        // Only the n entries seen are returned, in the order the cursor met them.
        int[] out = new int[n];
        System.arraycopy(seen, 0, out, 0, n);
        return out;
    }

    /** Moves the cursor of the current page onto the entry with this code. */
    static void moveTo(int code) {
        // Twelve steps at most; the assertion then fails if the code is not on the page.
        for (int i = 0; i < 12 && Phone.entry() != code; i++) {
            step(Phone.DOWN);
        }
        assertEquals(code, Phone.entry());
    }

    /** Keys typed one after the other, a frame or so apart. */
    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            // A digit's character is passed as its key code.
            GameCanvas.instance.keyPressed(c);
            GameCanvas.instance.keyReleased(c);
            Phone.sleep(100);
        }
        // The extra wait lets the game handle the last key before the caller checks the result.
        Phone.sleep(200);
    }

    static void waitPage(int state) {
        // A menu page is gameState 8 with the page number in currentState.
        Phone.waitFor("menu page " + state, () -> GameCanvas.gameState == 8 && GameCanvas.currentState == state);
    }

    @Test
    public void t01SplashShowsItsPictureOnItsOwnColourThenTheSoundPrompt() {
        Phone.start();
        Phone.waitFor("the splash", () -> GameCanvas.gameState == 1 && get("splashImage") != null, 5000);
        assertEquals(0x3C963C, get("splashColor"));
        // a key during the splash is not queued: the key masks are not set yet
        Phone.press(Phone.FIRE);
        // Timed from when the splash is seen, with a key already pressed, the prompt still comes
        // more than a second later, so the key did not cut the splash short.
        long shown = System.currentTimeMillis();
        Phone.waitFor("the sound prompt", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 1);
        assertTrue(System.currentTimeMillis() - shown > 1000);
    }

    @Test
    public void t02SoundPromptSetsTheSoundAndStartsTheIntro() {
        waitPage(1);
        // The prompt opens on 104; one step down gives 105, and choosing it leaves the sound off
        // and starts the intro (state 4).
        assertEquals(104, Phone.entry());
        step(Phone.DOWN);
        assertEquals(105, Phone.entry());
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.isSoundOnFlag());
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    public void t03IntroSlidesAreSkippedWithTheRightSoftKey() {
        assertEquals(4, GameCanvas.gameState);
        Phone.sleep(300);
        GameCanvas.instance.keyPressed(Phone.SOFT_RIGHT);
        GameCanvas.instance.keyReleased(Phone.SOFT_RIGHT);
        // the captioned slide would stay 3 s: skipped, the slides end at once
        Phone.waitFor("the slides to end", () -> GameCanvas.gameState != 4, 1000);
        waitPage(2);
    }

    @Test
    public void t04TitleListsNewGameTheGmg2PagesSoundHelpAndExit() {
        waitPage(2);
        // The title is read only once its loading has finished (running back to 0).
        Phone.waitFor("the title's loading", () -> (Byte) get("running") == 0);
        // no saved game: no Continue; 219/220 are the gmg2 pages; 102 is labelled 106 (one language)
        assertFalse(GameCanvas.hasContinue);
        assertArrayEquals(new int[] {214, 219, 220, 102, 103, 100}, walk());
    }

    @Test
    public void t05OptionsTurnTheSoundOnAndOff() {
        moveTo(102);
        Phone.press(Phone.FIRE);
        waitPage(4);
        assertEquals(105, Phone.entry());      // the cursor starts on the current setting
        // Up to 104 turns the sound on; choosing it returns to the title.
        step(Phone.UP);
        Phone.press(Phone.FIRE);
        waitPage(2);
        assertTrue(GameCanvas.isSoundOnFlag());
        // With the sound on, the title music starts: track 32768.
        Phone.waitFor("the title music (so0)", () -> (Integer) Phone.field(GameView.class, "currentTrack") == 32768);
        // The cursor is still on 102, so fire opens the options again, now on 104.
        Phone.press(Phone.FIRE);
        waitPage(4);
        assertEquals(104, Phone.entry());
        Phone.press(Phone.SOFT_RIGHT);      // back leaves the setting as it was
        waitPage(2);
        assertTrue(GameCanvas.isSoundOnFlag());
    }

    @Test
    public void t06HelpTopicsAndAboutArePagedTextAndBackReturns() {
        moveTo(103);
        Phone.press(Phone.FIRE);
        waitPage(6);
        // The walk ends back on 118, so the cursor is on it when fire opens page 19.
        assertArrayEquals(new int[] {118, 122, 125, 216}, walk());
        Phone.press(Phone.FIRE);
        waitPage(19);
        Phone.press(Phone.FIRE);            // select does nothing on a text page
        waitPage(19);
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(6);
        moveTo(216);
        Phone.press(Phone.FIRE);
        waitPage(7);
        assertEquals(0, get("scrollPos"));
        // Key 8 scrolls down one page (pageSize) and key 2 back to 0.
        Phone.press(KEY_8);
        int page = (Integer) get("pageSize");
        assertTrue(page > 0);
        assertEquals(page, get("scrollPos"));
        Phone.press(KEY_2);
        assertEquals(0, get("scrollPos"));
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(6);
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(2);
    }

    @Test
    public void t07ExtraPageOpensOverTheMenuAndTheLinkAsksFirst() {
        moveTo(219);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);            // the menu is frozen under the page
        assertEquals(219, Phone.entry());
        // The right soft key closes the page; after it the cursor moves again.
        Phone.press(Phone.SOFT_RIGHT);
        step(Phone.DOWN);
        assertEquals(220, Phone.entry());
        Phone.press(Phone.FIRE);            // the link prompt
        Phone.press(Phone.FIRE);            // fire does nothing there, only the soft keys
        Phone.press(Phone.DOWN);
        assertEquals(220, Phone.entry());
        // Declining must not end the game: nothing asks the MIDlet to exit until the prompt is
        // confirmed.
        assertFalse(GameView.isExitRequested());
        Phone.press(Phone.SOFT_RIGHT);
        step(Phone.DOWN);
        assertEquals(102, Phone.entry());
    }

    /** From play back to the title through the in-game menu; leaving saves the game. */
    static void quitToTitle() {
        Phone.quitToTitle();
        waitPage(2);
        Phone.waitFor("the title's loading", () -> (Byte) get("running") == 0);
    }

    @Test
    public void t08ContinueIsOfferedOnceAGameIsSavedAndLoadsIt() {
        moveTo(214);
        Phone.press(Phone.FIRE);
        // A new game first shows its text (state 12); fire leaves it for play (state 3).
        Phone.waitFor("the new game's text", () -> GameCanvas.gameState == 12 && (Byte) get("running") == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> GameCanvas.gameState == 3);
        quitToTitle();
        // Leaving play wrote record 0, and the title now opens on Continue (215).
        assertTrue(World.hasRecord(0));
        assertEquals(215, Phone.entry());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the saved game", () -> GameCanvas.gameState == 3);
        // Back on the title, so the next test starts where it expects.
        quitToTitle();
    }

    @Test
    public void t10CheatCodesAreTypedOnTheTitleOnly() {
        moveTo(214);
        // Four 8s move the cursor 214, 219, 220, 102, 103; the code sets cheat flag 1.
        type("84838484");
        assertEquals(1, get("cheatFlags"));
        assertEquals(103, Phone.entry());      // each 8 also moved the cursor down
        Phone.press(Phone.FIRE);
        waitPage(6);
        type("61363848");
        assertEquals(1, get("cheatFlags")); // digits count on the title only
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(2);
        // The second code adds flag 2 only on the title: 1 | 2 gives 3.
        type("61363848");
        assertEquals(3, get("cheatFlags"));
    }

    @Test
    public void t11HiddenGamePausesUntilFiveIsPressed() {
        waitPage(2);
        int before = Phone.entry();
        // a call screen hides the game, then the game is shown again
        Display display = Display.getDisplay(GameCanvas.midlet);
        display.setCurrent(new Form("Call"));
        // Hiding the canvas pauses the game (stateFlags 3) before it is shown again.
        Phone.waitFor("the pause", () -> (Integer) get("stateFlags") == 3);
        display.setCurrent(GameCanvas.instance);
        Phone.waitFor("the game shown", () -> GameCanvas.instance.isShown());
        // While paused, moving and choosing do nothing; only key 5 resumes (stateFlags 5).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, get("stateFlags"));
        assertEquals(before, Phone.entry());
        Phone.press(KEY_5);
        assertEquals(5, get("stateFlags"));
        step(Phone.DOWN);
        assertTrue(before != Phone.entry());
    }

    @Test
    public void t12FailedSaveShowsANoticeUntilFive() throws Exception {
        // Opened with createIfNecessary false, so the store must already exist from the earlier
        // saves.
        RecordStore store = RecordStore.openRecordStore("VIVIRMS", false);
        store.deleteRecord(2);              // the settings record: the next save fails
        store.closeRecordStore();
        moveTo(102);
        Phone.press(Phone.FIRE);
        waitPage(4);
        Phone.press(Phone.FIRE);            // the choice is saved with the settings
        // The failed save shows its notice (saveState 2); fire and down leave it up, key 5 clears
        // it.
        Phone.waitFor("the notice", () -> GameView.saveState == 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameView.saveState);
        Phone.press(KEY_5);
        assertEquals(0, GameView.saveState);
        waitPage(2);
    }

    @Test
    public void t13ExitAsksThenPlaysTheExitSlidesAndEndsTheMidlet() {
        moveTo(100);
        Phone.press(Phone.FIRE);
        waitPage(8);
        // The right soft key declines the exit prompt; the second time fire confirms it.
        Phone.press(Phone.SOFT_RIGHT);
        waitPage(2);
        Phone.press(Phone.FIRE);
        waitPage(8);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exit slides", () -> GameCanvas.gameState == 5);
        // Up to 10 s for the exit slides to end and the MIDlet to be destroyed.
        Phone.waitFor("the MIDlet destroyed", Phone::destroyed, 10000);
        assertEquals(0, get("stateFlags"));     // the loop has ended
    }
}
