import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The free board of a game started with the title code (no introduction holds the cursor or
 * the camera): the cursor and the camera, and the rules that picking up and dropping rest on,
 * the ground of the map and its walkable cells. The ground cells named here are those the
 * resource generator lays out (tools/GenResources.java, TERRAIN).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayBoardTest {

    /** Play on the free board, nothing selected. */
    static void onBoard() {
        // The tests share one game and run in name order, so each starts from whatever board the
        // test before it left.
        inGame();
        // Waits until nothing is selected or carried and no popup is up, so the keys reach the
        // cursor.
        Phone.waitFor("the board", () -> BoardScreen.touchState == 0 && !Sfx.active);
    }

    static void inGame() {
        // A game is started only when none exists; units stay non-null for the later tests of the
        // run.
        if (World.units == null) {
            Phone.cheatGame();
        }
    }

    /** Holds a key down as long as the player would, then lets it go. */
    static void hold(int keyCode, long millis) {
        GameCanvas.instance.keyPressed(keyCode);
        Phone.sleep(millis);
        GameCanvas.instance.keyReleased(keyCode);
        // The pause after release lets the last move settle before the caller reads the cursor or
        // camera.
        Phone.sleep(250);
    }

    @Test
    public void a_arrowsMoveTheCursorAndTheCameraFollowsAtTheEdges() {
        onBoard();
        // The camera first comes to rest on its start place.
        int camera;
        // Waits until the camera stands still over a 500 ms span and is not scrolling, so the next
        // check compares against its resting place.
        do {
            camera = GameView.cameraX;
            Phone.sleep(500);
        } while (camera != GameView.cameraX || GameView.isScrolling());
        int x = BoardScreen.touchX;
        Phone.press(Phone.RIGHT);
        // Away from the edges the cursor moves and the map stays.
        assertTrue(BoardScreen.touchX > x);
        assertEquals(camera, GameView.cameraX);
        // Held: past the right margin the map scrolls instead, up to the world's right edge; then
        // the cursor goes on to the border of the board.
        hold(Phone.RIGHT, 5000);
        // cameraX is the map's offset, so -cameraX is how far the map has scrolled; a full scroll
        // is the world width less the board width.
        int right = World.worldWidth - BoardScreen.boardWidth;
        // The map may stop short of the edge by under a cell of 32 pixels: with a world 736 wide
        // and a board 240 wide, -cameraX lies in 465..496.
        assertTrue(-GameView.cameraX > right - 32 && -GameView.cameraX <= right);
        // The cursor's centre stops half a cursor short of the board's right border.
        assertEquals(BoardScreen.boardWidth - BoardScreen.cursorW / 2, BoardScreen.touchX);
        hold(Phone.UP, 6000);
        assertTrue(-GameView.cameraY >= 0 && -GameView.cameraY < 32);
        assertEquals(BoardScreen.cursorW / 2, MiniGames.cursorY());
    }

    @Test
    public void b_tileQueriesReadTheGroundOfTheMap() {
        onBoard();
        // water, bushes, ground of kinds 3 and 4, grass
        assertTrue(World.hasTile(31, 15, 1));
        assertTrue(World.hasTile(6, 31, 2));
        assertTrue(World.hasTile(18, 27, 3));
        assertTrue(World.hasTile(8, 21, 4));
        // Cell (23,25) holds none of the four kinds, and (31,15) holds kind 1 and no other.
        for (int kind = 1; kind <= 4; kind++) {
            assertFalse(World.hasTile(23, 25, kind));
            assertEquals(kind == 1, World.hasTile(31, 15, kind));
        }
        // Off the map every cell counts as kind 2 and as nothing else.
        assertTrue(World.hasTile(-1, 5, 2));
        // mapWidth and mapHeight are the first column and row past the map.
        assertTrue(World.hasTile(GameView.mapWidth, 5, 2));
        assertTrue(World.hasTile(5, GameView.mapHeight, 2));
        assertFalse(World.hasTile(-1, 5, 1));
    }

    @Test
    public void c_cellsAreWalkableInsideTheMapExceptInBushes() {
        onBoard();
        // One cell past each side, so the ring off the map is checked as well.
        for (int col = -1; col <= GameView.mapWidth; col++) {
            for (int row = -1; row <= GameView.mapHeight; row++) {
                boolean inside = col >= 0 && col < GameView.mapWidth && row >= 0 && row < GameView.mapHeight;
                boolean walkable = inside && !World.hasTile(col, row, 2);
                assertEquals(col + "," + row, walkable, BoardScreen.isWalkable(col, row));
                // Both walkable checks must agree on every cell.
                assertEquals(col + "," + row, walkable, World.isWalkable(col, row));
            }
        }
        assertTrue(BoardScreen.isWalkable(31, 15));
        assertFalse(BoardScreen.isWalkable(6, 31));
    }

    @Test
    public void d_fireOverBareGroundPicksNothingUp() {
        onBoard();
        // The cursor starts over no actor, so fire has nothing to pick up.
        assertNull(BoardScreen.findActorAt(null, true));
        Phone.press(Phone.FIRE);
        assertEquals(0, BoardScreen.touchState);
        assertEquals(-1, BoardScreen.selectedIndex);
        // A carried unit has tileX -10, so every one of the first five units must still be on the
        // ground.
        for (int i = 0; i < 5; i++) {
            assertTrue(World.units[i].actor.tileX >= 0);
        }
    }

    @Test
    public void e_aUnitDroppedInBushesLandsOnTheNearestWalkableCell() {
        onBoard();
        // Unit 1 beside the bushes of columns 15-16, rows 9-11, the camera on them, the cursor on
        // the unit (as the scripts place them).
        Enemy unit = World.units[1];
        unit.setTile(18, 10);
        BoardScreen.centerCameraOnTile(17, 10, 0L);
        Phone.sleep(300);
        // Twenty pixels above the unit, so the single DOWN step lands the cursor on it.
        BoardScreen.moveCursorTo(GameUtils.getPixelX(unit.actor), GameUtils.getPixelY(unit.actor) - 20);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the selection", () -> BoardScreen.selectedIndex == 1, 3000);
        Phone.press(Phone.FIRE);
        assertEquals(2, BoardScreen.touchState);
        // The cell a figure stands on is one row below its tile row, and the bush and walkable
        // checks below use the same offset.
        while (!World.hasTile(GameUtils.pixelToTileX(BoardScreen.touchX), GameUtils.pixelToTileY(MiniGames.cursorY()) + 1, 2)) {
            Phone.press(Phone.LEFT);
            // Stops the loop with a failure if the cursor reaches the left border or passes column
            // 15 without meeting the bushes.
            assertTrue("the cursor reaches the bushes", BoardScreen.touchX > 0 && GameUtils.pixelToTileX(BoardScreen.touchX) >= 15);
        }
        Phone.press(Phone.FIRE);
        Actor a = unit.actor;
        assertTrue("on the ground", a.tileX >= 0);
        assertFalse("not in the bushes", World.hasTile(a.tileX, a.tileY + 1, 2));
        assertTrue(BoardScreen.isWalkable(a.tileX, a.tileY + 1));
    }

    @Test
    public void f_aUnitWithNoWalkableCellAboveItStaysWhereItIs() {
        inGame();
        // A unit not in play, left of the map: every cell up to the top is off the map.
        Enemy unit = World.units[29];
        unit.actor.setTile(-3, 1);
        BoardScreen.placeUnit(unit);
        assertEquals(-3, unit.actor.tileX);
        assertEquals(1, unit.actor.tileY);
        // Sent back off the ground to -10, the tileX a carried unit has.
        unit.actor.setTile(-10, -10);
    }

    @Test
    public void g_theFooterLineScrollsOnShortAndLongFrames() {
        inGame();
        // In the menu the world stands still. A first frame lets the board pick its footer line,
        // shown from its start; then one frame of 100 ms and one of 33 ms move it on.
        Phone.openMenu();
        // The first frame lets the board pick its line; the scroll is then reset so only the next
        // two frames count.
        BoardScreen.update(65L);
        BoardScreen.messageScroll = 0;
        BoardScreen.update(100L);
        BoardScreen.update(33L);
        // The 100 ms frame and the 33 ms frame together move the line by 2.
        assertEquals(2, BoardScreen.messageScroll);
        Phone.choose(210);
    }
}
