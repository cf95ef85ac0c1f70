/*
 * Runs JUnit cases, in name order, on a game that stays running across them: each case first
 * brings the board back to free play with onBoard, opens the mini map with the left soft key and
 * drives it with key codes. What the map shows is read from a fresh paint of BoardScreen into an
 * image, either as a pixel count of one colour or as a count of separate blocks of that colour.
 * The cases check selection stepping, the dots, the return to the board, the world-flag gate and a
 * carried unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The mini map (BoardScreen mode 1) in a game started with the title code, where world flag 0
 * is set and units 0 to 4 stand on the board. Keys go in as the phone sends them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniMapTest {

    /**
     * 52, 53 and 54 are the character codes of '4', '5' and '6'; the colours are 24-bit values,
     * matched after screen() strips alpha.
     */
    static final int KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, RED = 0xFF0000, YELLOW = 0xFFFF33;

    /** Play on the free board (mode 0), no popup open. */
    static void onBoard() {
        // Only the first case starts a game; later cases reuse it, which is why the name order is
        // fixed.
        if (World.units == null) {
            Phone.cheatGame();
        }
        // Each round pages down once and presses 5, until no popup remains.
        while (Sfx.active) {
            Phone.press(Phone.DOWN);
            Phone.press(KEY_5);
        }
        // A case that left the map open is closed here, before mode 0 is asserted.
        if (BoardScreen.mode == 1) {
            Phone.press(KEY_5);
        }
        assertEquals(0, BoardScreen.mode);
    }

    /** Left soft; presses of it closer than 500 ms apart are dropped by the canvas. */
    static void leftSoft() {
        Phone.sleep(500);
        Phone.press(Phone.SOFT_LEFT);
    }

    /** The board as BoardScreen paints it now, one RGB value per pixel. */
    static int[] screen() {
        int w = GameCanvas.width, h = GameCanvas.height;
        Image image = Image.createImage(w, h);
        BoardScreen.paint(image.getGraphics());
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            // Dropping the alpha byte lets pixels equal the 0xRRGGBB constants.
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    /** Number of separate blocks of this colour on the board as it paints now. */
    static int blocks(int rgb) {
        int[] px = screen();
        int w = GameCanvas.width;
        int n = 0;
        // Each pixel is zeroed when pushed, so it is pushed at most once and the stack cannot
        // overflow.
        int[] stack = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            if (px[i] != rgb) {
                continue;
            }
            n++;
            int top = 0;
            stack[top++] = i;
            px[i] = 0;
            while (top > 0) {
                int p = stack[--top];
                int[] next = {p - 1, p + 1, p - w, p + w};
                for (int q : next) {
                    // The column test rejects a side step that wraps a row: with w = 240, p = 240
                    // (column 0) and q = 239 (column 239) differ by 239.
                    if (q >= 0 && q < px.length && Math.abs(q % w - p % w) <= 1 && px[q] == rgb) {
                        px[q] = 0;
                        stack[top++] = q;
                    }
                }
            }
        }
        return n;
    }

    static int available() {
        int n = 0;
        for (int i = 0; i < 30; i++) {
            // The units case a expects as dots: the selected one red, the rest yellow.
            if (World.units[i] != null && World.units[i].isActive() && !World.units[i].isDone()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void a_leftSoftShowsTheMapAndSixMovesTheRedDotThenFiveReturnsOnThatUnit() {
        onBoard();
        leftSoft();
        assertEquals("left soft opens the mini map", 1, BoardScreen.mode);
        Phone.press(KEY_6);
        int first = BoardScreen.selectedIndex;
        assertEquals("one red dot", 1, blocks(RED));
        assertEquals("one yellow dot for each other unit", available() - 1, blocks(YELLOW));
        Phone.press(KEY_6);
        int second = BoardScreen.selectedIndex;
        assertNotEquals("6 selects the next unit", first, second);
        assertEquals(World.nextUnit(first), second);
        int[] sizes = new int[6];
        boolean pulses = false;
        for (int i = 0; i < sizes.length; i++) {
            // Six samples 110 ms apart; any later red pixel count that differs from the first
            // shows the pulse.
            sizes[i] = pixels(RED);
            pulses |= i > 0 && sizes[i] != sizes[0];
            Phone.sleep(110);
        }
        assertTrue("the red dot pulses", pulses);

        Phone.press(KEY_5);
        assertEquals("5 returns to the board", 0, BoardScreen.mode);
        assertEquals("with that unit selected", second, BoardScreen.selectedIndex);
        Enemy unit = World.units[second];
        Phone.waitFor("the camera on the unit", () -> {
            int x = (unit.actor.tileX << 4) + unit.actor.offsetX + GameView.cameraX;
            // Minus binds before the shift, so this is (mapHeight - tileY - 2) << 4: rows counted
            // from the map's bottom, 16 pixels per tile.
            int y = (GameView.mapHeight - unit.actor.tileY - 2 << 4) - unit.actor.offsetY + GameView.cameraY;
            return x >= 0 && x < BoardScreen.boardWidth && y >= 0 && y < BoardScreen.boardHeight;
        }, 3000);
    }

    @Test
    public void b_theMapOpensOnlyWithWorldFlagZero() {
        onBoard();
        World.setFlag(0, false);
        leftSoft();
        assertEquals("no map without flag 0", 0, BoardScreen.mode);
        // The flag is set again so the later cases can open the map.
        World.setFlag(0, true);
        leftSoft();
        assertEquals(1, BoardScreen.mode);
        Phone.press(KEY_5);
    }

    @Test
    public void c_aCarriedUnitStaysCarriedOnTheMapUntilTheSelectionMoves() {
        onBoard();
        leftSoft();
        Phone.press(KEY_6);
        Phone.press(KEY_5);
        int carried = BoardScreen.selectedIndex;
        Phone.press(KEY_5);
        assertEquals("5 picks the unit up", 2, BoardScreen.touchState);
        leftSoft();
        Phone.sleep(300);
        assertEquals(1, BoardScreen.mode);
        assertEquals("still carried", 2, BoardScreen.touchState);
        assertEquals(carried, BoardScreen.selectedIndex);
        assertEquals("drawn red at the cursor", 1, blocks(RED));
        Phone.press(KEY_6);
        assertNotEquals("6 drops it and selects the next unit", 2, BoardScreen.touchState);
        assertEquals(World.nextUnit(carried), BoardScreen.selectedIndex);
        Phone.press(KEY_5);
    }

    @Test
    public void d_steppingSkipsFinishedAndOffMapUnits() {
        onBoard();
        // Unit 2 gets action code 95 and unit 3 is detached; the step from 1 must then land on 4.
        World.units[2].setType(95);
        World.units[3].detach();
        leftSoft();
        // Steps forward from wherever the previous case left the selection.
        while (BoardScreen.selectedIndex != 1) {
            Phone.press(KEY_6);
        }
        Phone.press(KEY_6);
        assertEquals("finished unit 2 and removed unit 3 are skipped", 4, BoardScreen.selectedIndex);
        Phone.press(KEY_6);
        assertEquals("units 5 to 29, not yet on the map, are skipped", 0, BoardScreen.selectedIndex);
        Phone.press(KEY_4);
        assertEquals("4 steps back", 4, BoardScreen.selectedIndex);
        // The left arrow steps back too: from 4 past 3 and 2 to 1.
        Phone.press(Phone.LEFT);
        assertEquals(1, BoardScreen.selectedIndex);
        Phone.press(KEY_5);
    }

    /**
     * Counts matching pixels without grouping them, so the red dot's size can be compared over
     * time.
     */
    static int pixels(int rgb) {
        int n = 0;
        for (int p : screen()) {
            if (p == rgb) {
                n++;
            }
        }
        return n;
    }
}
