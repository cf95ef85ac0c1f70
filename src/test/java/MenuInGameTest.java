/*
 * Exercises the in-game menu in one game started through Phone.cheatGame for the whole class. Each
 * test opens the menu, visits a page and goes back to play through resume, so every test leaves
 * the game in play for the next one. The checks compare the game's state before and after: the
 * units, the play time, the collection's rows and the settings record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu in a game without the story, so that no story step holds the keys. */
public class MenuInGameTest {

    @BeforeClass
    public static void play() {
        Phone.cheatGame();
    }

    /**
     * Back does not leave page 10, so choosing entry 210 is the way back. The method waits first
     * for the menu and then for gameState 3.
     */
    private static void resume() {
        Phone.waitFor("the menu", () -> GameCanvas.currentState == 10);
        Phone.choose(210);
        Phone.waitFor("play", () -> GameCanvas.gameState == 3);
    }

    @Test
    public void resumeReturnsToTheSameGarden() {
        // The camera starts below units 1 to 4: up until they are in view.
        for (int i = 0; i < 12 && unitPixels() < 100; i++) {
            Phone.press(Phone.UP);
        }
        Phone.waitFor("the units drawn on the board", () -> unitPixels() > 100, 3000);
        Phone.openMenu();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back is blocked on the menu", 10, GameCanvas.currentState);
        // The array is cloned so that the identity check after resume compares against the units
        // as they were, not against the same live array.
        Enemy[] units = World.units.clone();
        String[] names = new String[30];
        for (int i = 0; i < 30; i++) {
            names[i] = units[i].getName();
        }
        int unitsInPlay = World.unitsInPlay;
        long time = World.playTime;

        resume();
        for (int i = 0; i < 30; i++) {
            // assertSame shows that resume kept the very same unit objects rather than new ones.
            assertSame(units[i], World.units[i]);
            assertEquals(names[i], World.units[i].getName());
        }
        assertEquals(unitsInPlay, World.unitsInPlay);
        assertTrue("play time goes on", World.playTime >= time);
        Phone.waitFor("the units drawn on the board again", () -> unitPixels() > 100, 3000);
    }

    /** Pixels of the units' colour where units 0 to 4 stand on the board (PlayTest.drawn). */
    private static int unitPixels() {
        // Sums PlayTest.drawn over units 0 to 4; a total above 100 counts as drawn.
        int n = 0;
        for (int i = 0; i < 5; i++) {
            n += PlayTest.drawn(i);
        }
        return n;
    }

    @Test
    public void theCollectionPagesThroughThe33KindsWithUnknownOnesMasked() throws Exception {
        // Only kind 3 is marked known, so row 3 of the 33 shows code 304 and every other row shows
        // the masked 371.
        World.setItem(3, 1, false);
        Phone.press('*');
        Phone.waitFor("the collection", () -> GameCanvas.gameState == 9 && GameCanvas.currentState == 11);
        for (int j = 0; j < 33; j++) {
            assertEquals("row " + j, j == 3 ? 304 : 371, GameCanvas.scriptCodes[GameCanvas.scriptStart + j]);
        }
        Phone.press(Phone.DOWN);
        // DOWN and UP turn whole pages here: index 0 to 1 and back again.
        assertEquals(1, Phone.field(GameCanvas.class, "pageIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.field(GameCanvas.class, "pageIndex"));
        Phone.press('*');
        Phone.waitFor("play", () -> GameCanvas.gameState == 3);

        Phone.openMenu();
        // Entry 132 opens the same collection page from the menu, and back then returns to page
        // 10, not to play.
        Phone.choose(132);
        assertEquals(11, GameCanvas.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        resume();
    }

    @Test
    public void optionsHoldTheSoundAndTheTwoWaySetting() {
        Phone.openMenu();
        Phone.choose(102);
        assertEquals(3, GameCanvas.currentState);
        Phone.choose(110);
        assertEquals(13, GameCanvas.currentState);
        // The cursor's code is 110 plus World.selected; for example, selection 2 puts it on 112.
        assertEquals("the cursor on the current choice", 110 + World.selected, Phone.entry());
        Phone.choose(112);
        assertEquals(3, GameCanvas.currentState);
        assertEquals(2, World.selected);
        // The selection is changed in memory and the settings record is read again, so the 2 that
        // remains can only have come from storage.
        World.select(1);
        World.loadSettings(1);
        assertEquals("the setting is in the settings record", 2, World.selected);

        Phone.choose(106);
        assertEquals(4, GameCanvas.currentState);
        Phone.choose(105);
        assertEquals(3, GameCanvas.currentState);
        assertEquals(false, GameCanvas.isSoundOnFlag());
        Phone.press(Phone.SOFT_RIGHT);
        resume();
    }

    @Test
    public void helpOpensItsTopicsAndBackReturnsToTheMenu() {
        Phone.openMenu();
        Phone.choose(103);
        assertEquals(6, GameCanvas.currentState);
        Phone.choose(118);
        assertEquals(19, GameCanvas.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, GameCanvas.currentState);
        // Three downs landing back on 118 rule out the title's four topics, one of which is About.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("About is not offered in game", 118, Phone.entry());
        Phone.press(Phone.SOFT_RIGHT);
        resume();
    }
}
