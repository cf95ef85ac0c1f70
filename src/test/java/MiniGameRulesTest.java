import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the mini-games: the points of each item kind in the fetch game, and the bounds of
 * the box game's energy bar.
 */
public class MiniGameRulesTest {

    /** A fetch action (code 30) and a box action (code 188) of the action table. */
    private static final int FETCH = 30, BOXES = 188;
    private static final int UNIT = 3;

    @BeforeClass
    public static void garden() {
        MiniGames.garden();
        // The pairing scene that follows the first box game is the story's; taken as seen.
        EventScript.flagsMid |= 1L << (41 - 32);
    }

    @Test
    public void eachItemKindScoresItsPoints() {
        MiniGames.startWith(UNIT, FETCH);
        MiniGames.closePopups();
        int[] cells = (int[]) MiniGames.get("cellStates");
        int bonus = MiniGames.getInt("bonusSlot");
        // kind, points: a small thing, a large one and one in between, at three carrying speeds
        int[][] kinds = {{3, 2}, {5, 6}, {6, 4}};
        for (int[] k : kinds) {
            // Each delivery gets a fresh 30000 ms, so the timer cannot end the game partway
            // through the list.
            MatchGame.timeLeft = 30000L;
            // The item lies in the centre cell, the unit walks there (5), takes it and carries
            // it to the bonus cell.
            cells[4] = k[0];
            int before = MatchGame.score;
            int world = World.getScore();
            MiniGames.key('5');
            Phone.waitFor("the item taken", () -> MiniGames.getInt("carriedItem") != 0 && MiniGames.getInt("phase") == 0, 5000);
            // The digit key one above the bonus slot: slot 0 is key '1' and slot 8 is key '9'.
            MiniGames.key('1' + bonus);
            Phone.waitFor("the item delivered", () -> MatchGame.score != before, 8000);
            assertEquals("kind " + k[0], before + k[1], MatchGame.score);
            assertEquals(world + k[1], World.getScore());
        }
        MiniGames.endOnTime();
    }

    @Test
    public void onTheMiddleDifficultyAKindWithoutLifetimeStaysAndEmptyCellsAreNotCounted() {
        // Past the first play of the fetch game, 40 points in stat row 0 give difficulty 1.
        Enemy unit = World.units[UNIT];
        short row = unit.slots[0];
        EventScript.startEvent(68);
        unit.setSlot(0, (short) 40);
        MiniGames.startWith(UNIT, FETCH);
        MiniGames.closePopups();
        assertEquals(1, MiniGames.getInt("difficulty"));
        // Kind 2 lies in the centre cell as a spawn leaves it: its lifetime on difficulty 1 is -1.
        int[] cells = (int[]) MiniGames.get("cellStates");
        ((long[]) MiniGames.get("cellTimers"))[4] = -1L;
        cells[4] = 2;
        // The count is raised by hand because the cell was written directly and not spawned.
        MiniGames.set("filledCells", Integer.valueOf(MiniGames.getInt("filledCells") + 1));
        // A full second passes, which is long enough for a kind with a lifetime to have left.
        Phone.sleep(1000);
        assertEquals(2, cells[4]);
        int filled = MiniGames.getInt("filledCells");
        assertTrue("filled cells " + filled, filled >= 2 && filled <= 9);
        // Stat row 0 is restored so that the tests after this one get their usual difficulty.
        unit.setSlot(0, row);
        MiniGames.endOnTime();
    }

    /**
     * Takes the lit box once it is of the given state (1 green +5, 0 brown -2, 2 red -10), with
     * the energy bar set just before.
     */
    private static void take(int state, int energy) {
        Phone.waitFor("a lit box " + state, () -> {
            int[] boxes = (int[]) MiniGames.get("boxState");
            int lit = MiniGames.getInt("boxIndex");
            // More than 200 ms must be left on the box, so the press, which takes about 150 ms,
            // lands while the box is still lit.
            return lit >= 0 && boxes[lit] == state && ((Long) MiniGames.get("boxTimer")).longValue() > 200L;
        }, 20000);
        // The bar is set just before the press, so it has almost no time to drain.
        MiniGames.set("energy", Integer.valueOf(energy));
        MiniGames.key('5');
    }

    @Test
    public void theEnergyBarIsWonAtSixtyAndLostAtZero() {
        MiniGames.startWith(UNIT, BOXES);
        MiniGames.closePopups();
        take(1, 57);
        // 57 + 5 reaches the top: won at once (the bar may have drained by 1 or 2 meanwhile).
        int result = MiniGames.result(1000);
        int energy = MiniGames.getInt("energy");
        MiniGames.backToGarden();
        assertTrue(result == 384 || result == 385);
        // 57 + 5 = 62, less 0 to 2 of draining.
        assertTrue("energy " + energy, energy >= 60 && energy <= 62);

        MiniGames.startWith(UNIT, BOXES);
        MiniGames.closePopups();
        take(2, 8);
        // 8 - 10 is below the bottom: lost on the next update.
        result = MiniGames.result(1000);
        energy = MiniGames.getInt("energy");
        MiniGames.backToGarden();
        assertEquals(389, result);
        // 8 - 10 = -2, less up to 2 of draining before the next update.
        assertTrue("energy " + energy, energy <= -2 && energy >= -4);
    }
}
