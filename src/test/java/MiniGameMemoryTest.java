import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-game mode 3, the memory game: started from a unit acting on a memory object, won over
 * its two rounds by picking only the things not shown before, its rewards in the world, and a
 * second game lost at once by a wrong pick.
 */
public class MiniGameMemoryTest {

    /** Moves the board cursor to the cell with the arrow keys and picks it with 5. */
    private static void pick(int cell) {
        // The cell index runs row by row, three cells wide, so cell 7 is column 1, row 2. The
        // column is set first, then the row, one key per step.
        while (MiniGames.getInt("cursorCol") != cell % 3) {
            MiniGames.key(MiniGames.getInt("cursorCol") < cell % 3 ? Phone.RIGHT : Phone.LEFT);
        }
        while (MiniGames.getInt("cursorRow") != cell / 3) {
            MiniGames.key(MiniGames.getInt("cursorRow") < cell / 3 ? Phone.DOWN : Phone.UP);
        }
        MiniGames.key('5');
    }

    /** The first cell in the given state (0 new, 1 shown before, 3 the altered creature), or -1. */
    private static int cellIn(int... states) {
        int[][] grid = (int[][]) MiniGames.get("grid");
        // Before the game builds its grid this finds nothing and returns -1. Column 3 of a cell's
        // entry holds its state.
        for (int cell = 0; grid != null && cell < 9; cell++) {
            for (int state : states) {
                if (grid[cell][3] == state) {
                    return cell;
                }
            }
        }
        return -1;
    }

    /** Waits for the pick phase of a round: the things are shown for 4 s, then notice 381. */
    private static void toPickPhase() {
        Phone.waitFor("the notice 381", () -> Sfx.active && Sfx.getCurrentId() == 381, 8000);
        MiniGames.closePopups();
        Phone.waitFor("the pick phase", () -> MiniGames.getInt("phase") == 1 && cellIn(0, 3) != -1, 3000);
    }

    @Test
    public void memoryGameFromAUnitIsWonThenLost() {
        MiniGames.garden();
        Enemy unit = World.units[4];
        int gold = World.getGold();
        short startRow = unit.slots[3];

        MiniGames.start(4, MiniGames.MEMORY_PROP, 3);
        assertEquals(3, MatchGame.mode);
        assertEquals(380, Sfx.getCurrentId());
        assertEquals(2, MatchGame.totalRounds);
        MiniGames.closePopups();
        for (int round = 1; round <= 2; round++) {
            assertEquals(round, MatchGame.round);
            toPickPhase();
            // The search runs again after every pick, because a pick changes the grid. The loop
            // stops when no new or altered thing is left, or when busy shows that the round or the
            // game has ended.
            for (int cell; (cell = cellIn(0, 3)) != -1 && !MatchGame.busy;) {
                pick(cell);
            }
            if (round == 1) {
                // The notice of round 2 shows the new things.
                Phone.waitFor("round 2", () -> Sfx.active && Sfx.getCurrentId() == 380, 3000);
                MiniGames.closePopups();
            }
        }
        assertEquals(388, MiniGames.result(3000));
        // The reward: gold (the tier's amount plus 1 % of the gold held), stat row 3 of the unit.
        int won = GameCanvas.itemStats[18][0] + Math.max(1, gold / 100);
        assertEquals(gold + won, World.getGold());
        // The bonus is the win as a percent of the gold held: 150 won on 10000 held gives 1. The
        // gold held must not be 0.
        assertEquals(won * 100 / gold, MatchGame.bonusScore);
        // Each of the two won rounds adds the tier's row-3 amount once.
        assertEquals(startRow + 2 * GameCanvas.itemStats[18][3], unit.slots[3]);
        MiniGames.backToGarden();
        assertTrue("a happy pose", unit.actor.sprite.hasAnim(27) || unit.actor.sprite.hasAnim(28));

        // A thing shown before is picked: the game is lost at once.
        MiniGames.start(4, MiniGames.MEMORY_PROP, 3);
        MiniGames.closePopups();
        toPickPhase();
        pick(cellIn(1));
        // The loss comes at once (the pick phase would last 30 s).
        assertEquals(389, MiniGames.result(2000));
        MiniGames.backToGarden();
        assertTrue("a sad pose", unit.actor.sprite.hasAnim(10));
        // A lost game leaves the gold as the first game left it.
        assertEquals(gold + won, World.getGold());
    }

    @Test
    public void theGardenObjectsAreFoundByTheirHandlesAfterTheDepthSort() {
        MiniGames.garden();
        // In the menu nothing moves; the walks so far have sorted the objects by depth.
        Phone.openMenu();
        Actor[] objects = (Actor[]) Phone.field(SpriteManager.class, "objects");
        for (Actor a : objects) {
            if (a != null) {
                assertSame(a, SpriteManager.getObject(a.boardSprite));
            }
        }
        Phone.choose(210);
    }
}
