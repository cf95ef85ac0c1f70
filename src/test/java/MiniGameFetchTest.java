import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-game mode 0, the fetch game: started from a unit acting on a fetch object, played with the
 * keypad to a win, its rewards in the world, and a second game lost on time.
 */
public class MiniGameFetchTest {

    /** Points and carrying speed of the item kinds 2 to 8 (MatchGame's itemTable). */
    private static final int[] POINTS = {0, 0, 1, 2, 5, 6, 4, 10, 8};
    /**
     * Indexed by item kind; kinds 0 and 1 are never fetched (only kind 2 and up is).
     */
    private static final int[] SPEED = {50, 50, 50, 50, 30, 30, 50, 12, 50};

    private static int cellX(int cell) {
        // Cells 0 to 8 run row by row, three to a row: cell 5 is column 2 of row 1.
        return MiniGames.getInt("gridX0") + cell % 3 * (MiniGames.getInt("gridX1") - MiniGames.getInt("gridX0"));
    }

    private static int cellY(int cell) {
        return MiniGames.getInt("gridY0") + cell / 3 * (MiniGames.getInt("gridY3") - MiniGames.getInt("gridY0"));
    }

    /** Time in ms to walk between two points: both axes move at full speed. */
    private static int walk(int x0, int y0, int x1, int y1, int speed) {
        // The longer axis decides: 100 px across and 40 down at 50 px/s take 2000 ms.
        return Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 1000 / speed;
    }

    /**
     * One step of a player: take the item carried to the bonus cell, or fetch the item that
     * gives the most points per second of walking.
     */
    private static void playStep() {
        int[] cells = (int[]) MiniGames.get("cellStates");
        // Keys are sent only while play is idle: a grid shown, phase 0 and no target pending.
        if (cells == null || MiniGames.getInt("phase") != 0 || MiniGames.getInt("pendingTarget") != -1) {
            return;
        }
        int bonus = MiniGames.getInt("bonusSlot");
        if (MiniGames.getInt("carriedItem") != 0) {
            // Keys '1' to '9' pick cells 0 to 8.
            MiniGames.key('1' + bonus);
            return;
        }
        int x = MiniGames.getInt("playerX");
        int y = MiniGames.getInt("playerY") - 16;
        int best = -1;
        double bestValue = 0;
        for (int cell = 0; cell < 9; cell++) {
            int kind = cells[cell];
            if (kind >= 2) {
                // Walking at 50, 500 ms at the cell, then carrying at the kind's speed to the
                // bonus cell.
                int ms = walk(x, y, cellX(cell), cellY(cell), 50) + 500
                        + walk(cellX(cell), cellY(cell), cellX(bonus), cellY(bonus), SPEED[kind]);
                // Points per millisecond, so a near low item can beat a far high one.
                double value = POINTS[kind] / (double) ms;
                if (value > bestValue) {
                    bestValue = value;
                    best = cell;
                }
            }
        }
        if (best != -1) {
            MiniGames.key('1' + best);
        }
    }

    @Test
    public void fetchGameFromAUnitIsWonThenLost() {
        MiniGames.garden();
        Enemy unit = World.units[1];
        int startAmount = World.getAmount(0);
        int startScore = World.getScore();
        short startStat = unit.slots[0];

        MiniGames.start(1, MiniGames.FETCH_PROP, 0);
        assertEquals(0, MatchGame.mode);
        assertEquals(377, Sfx.getCurrentId());
        assertEquals("the first play is easy", 0, MiniGames.getInt("difficulty"));
        MiniGames.closePopups();
        assertEquals(20, MatchGame.goalScore);
        // The loop also stops once the game is busy, as when it has started to end.
        while (MatchGame.score < MatchGame.goalScore && !MatchGame.busy) {
            // The clock is held while the test plays, so that a slow machine still reaches the goal.
            MatchGame.timeLeft = Math.max(MatchGame.timeLeft, 5000L);
            playStep();
            Phone.sleep(100);
        }
        // The goal is reached: the clock is moved on to its last second.
        MatchGame.timeLeft = 1000L;
        int won = MiniGames.result(5000);
        int score = MatchGame.score;
        assertTrue("score " + score, score >= 20);
        // A score of 40 or more gives result 383, the plain win 382.
        assertEquals(score >= 40 ? 383 : 382, won);
        // The reward: the score to resource 0 and to the world's score, stat row 0 of the unit.
        assertEquals(startAmount + score, World.getAmount(0));
        assertEquals(startScore + score, World.getScore());
        // The win adds twice itemStats[1][3] to stat row 0 of the unit.
        assertEquals(startStat + 2 * GameCanvas.itemStats[1][3], unit.slots[0]);
        MiniGames.backToGarden();
        assertTrue("a happy pose", unit.actor.sprite.hasAnim(27) || unit.actor.sprite.hasAnim(28));

        MiniGames.start(1, MiniGames.FETCH_PROP, 0);
        MiniGames.closePopups();
        // Nothing is fetched; the clock is moved on to its last second.
        MatchGame.timeLeft = 1000L;
        assertEquals(389, MiniGames.result(5000));
        assertFalse(MatchGame.score >= MatchGame.goalScore);
        MiniGames.backToGarden();
        assertTrue("a sad pose", unit.actor.sprite.hasAnim(10));
        // The lost game leaves resource 0 as the win left it.
        assertEquals(startAmount + score, World.getAmount(0));
    }
}
