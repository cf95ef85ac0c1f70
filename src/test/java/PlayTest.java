import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game as the player starts it: New game, a key at the intro text, the loading, then the
 * garden. The introduction (script 0) opens with its popups and camera moves and then gives the
 * cursor to the player beside unit 0, who selects the unit, picks it up and drops it. The tests
 * run in this order on the one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** The units' placeholder colour (sprite sheet 2), the HUD bar's grey and the text's white. */
    static final int UNIT = 0xE6821E, BAR = 0x808080, TEXT = 0xFFFFFF;

    /**
     * The new game, its popups closed until the board takes the player's keys and the
     * introduction (script 0) waits at its pan for the player to pick up unit 0.
     */
    static void onBoard() {
        // A game is started only once; the tests run in name order on the same game.
        if (World.units == null) {
            Phone.newGame();
        }
        // A 60 s cap ends the loop if script 0 never reaches its pan; the assertion after it then
        // fails.
        long end = System.currentTimeMillis() + 60000;
        // Loops while a popup is up, the script is dirty, touchState is -1, or script 0 is not yet
        // at command type 1.
        while ((Sfx.active || EventScript.dirty || BoardScreen.touchState == -1
                || EventScript.getScriptId() != 0 || EventScript.cmdType != 1)
                && System.currentTimeMillis() < end) {
            if (Sfx.active) {
                // A popup takes no key in its first second, and closes once paged to its end.
                Phone.sleep(1100);
                // Four DOWN presses page the popup to its end before FIRE closes it.
                for (int i = 0; i < 4; i++) {
                    Phone.press(Phone.DOWN);
                }
                Phone.press(Phone.FIRE);
            } else {
                Phone.sleep(50);
            }
        }
        assertTrue("the board takes keys", !Sfx.active && !EventScript.dirty);
    }

    /** Pixels of this colour on the screen inside the box (clipped to the board). */
    static int count(int rgb, int x, int y, int w, int h) {
        int[] px = Phone.screen();
        int n = 0;
        // Rows are clipped to the board's height and columns to the canvas width, so a box partly
        // off the board counts only its visible pixels.
        for (int j = Math.max(0, y); j < Math.min(BoardScreen.boardHeight, y + h); j++) {
            for (int i = Math.max(0, x); i < Math.min(GameCanvas.width, x + w); i++) {
                // The screen is row-major, with rows GameCanvas.width pixels apart.
                n += px[j * GameCanvas.width + i] == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Pixels of the unit's colour where unit i's figure stands on the screen. */
    static int drawn(int i) {
        Actor a = World.units[i].actor;
        return count(UNIT, a.screenX, a.screenY, a.boxW, a.boxH);
    }

    @Test
    public void a_newGameShowsTheGardenWithItsUnits() {
        onBoard();
        assertEquals(3, GameCanvas.gameState);
        // Each cell is 16 pixels wide.
        assertEquals(GameView.mapWidth * 16, World.worldWidth);
        assertTrue(GameView.mapWidth >= 46 && GameView.mapHeight >= 41);
        for (int i = 0; i < 5; i++) {
            Actor a = World.units[i].actor;
            assertTrue("unit " + i + " in play", World.units[i].isActive());
            assertTrue("unit " + i + " on a cell", a.tileX >= 0 && a.tileX < GameView.mapWidth && a.tileY >= 0);
        }
        assertTrue(World.unitsInPlay >= 5);
        // More than 100 pixels of the unit colour means the figure is on screen.
        Phone.waitFor("unit 0 drawn on the board", () -> drawn(0) > 100, 10000);
    }

    @Test
    public void b_restingOnAUnitSelectsItAndTheHudShowsItsLevelAndName() {
        onBoard();
        assertEquals(-1, BoardScreen.selectedIndex);
        // Before any selection the top bar shows none of its grey.
        assertEquals(0, count(BAR, 0, 0, GameCanvas.width, 15));
        // A step down brings the cursor over unit 0; once it rests there the unit is selected.
        Phone.press(Phone.DOWN);
        Phone.waitFor("the selection", () -> BoardScreen.selectedIndex == 0, 3000);
        assertEquals(1, BoardScreen.touchState);
        assertTrue(World.units[0].getLabel().length() > 0);
        // The top bar slides in: the level digits on its left, the name in its middle.
        int w = GameCanvas.width;
        // Over five full rows of grey across the 15-pixel band means the bar has slid in.
        Phone.waitFor("the top bar", () -> count(BAR, 0, 0, w, 15) > w * 5, 3000);
        // The level is looked for in the left quarter and the name in the middle half, w/4 to
        // 3w/4.
        Phone.waitFor("the level", () -> count(TEXT, 0, 0, w / 4, 15) > 10, 3000);
        Phone.waitFor("the name", () -> count(TEXT, w / 4, 0, w / 2, 15) > 10, 3000);
    }

    @Test
    public void c_fireCarriesTheUnitAndASecondFireDropsItOnAnotherCell() {
        onBoard();
        // The previous test may already have left unit 0 selected.
        if (BoardScreen.selectedIndex == -1) {
            Phone.press(Phone.DOWN);
            Phone.waitFor("the selection", () -> BoardScreen.selectedIndex == 0, 3000);
        }
        Actor a = World.units[0].actor;
        int col = a.tileX;
        int row = a.tileY;
        Phone.press(Phone.FIRE);
        assertEquals(2, BoardScreen.touchState);
        // Carried: off the ground, drawn at the cursor.
        assertEquals(-10, a.tileX);
        int x = BoardScreen.touchX;
        // Four steps left are enough to leave the unit's column, which the drop checks.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue(BoardScreen.touchX < x);
        int dropCol = GameUtils.pixelToTileX(BoardScreen.touchX);
        Phone.press(Phone.FIRE);
        // On the ground again, in the cell under the cursor.
        assertEquals(dropCol, a.tileX);
        assertNotEquals(col, a.tileX);
        // The cursor moved only left, so the row stays the same.
        assertEquals(row, a.tileY);
        Phone.waitFor("selected again after the drop", () -> BoardScreen.touchState == 1, 3000);
        assertEquals(0, BoardScreen.selectedIndex);
        Phone.waitFor("unit 0 drawn at its new place", () -> drawn(0) > 100, 3000);
    }
}
