import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The difficulty (0, 1 or 2) a unit gets in a mini-game: easy on the first play of a mode, then
 * from the unit's stat row of that mode, with the fetch game's time and goal that follow.
 */
public class MiniGameDifficultyTest {

    /** A fetch action (code 30) of the action table. */
    private static final int FETCH = 30;
    private static final int UNIT = 3;

    @Test
    public void difficultyComesFromTheUnitsStatRowAfterAnEasyFirstPlay() {
        MiniGames.garden();
        Enemy unit = World.units[UNIT];
        // The first play of a mode (event 68 + mode not yet fired) is easy whatever the unit knows.
        unit.setSlot(0, (short) 500);
        MiniGames.startWith(UNIT, FETCH);
        assertEquals(0, MiniGames.getInt("difficulty"));
        MiniGames.endOnTime();
        // Then the unit's stat row 0 decides: 40 points light its first icon, 120 the second.
        int[][] cases = {{39, 0, 30000, 20}, {40, 1, 40000, 30}, {120, 2, 60000, 50}};
        for (int[] c : cases) {
            unit.setSlot(0, (short) c[0]);
            MiniGames.startWith(UNIT, FETCH);
            assertEquals("difficulty for " + c[0], c[1], MiniGames.getInt("difficulty"));
            assertEquals(c[2], MatchGame.timeLeft);
            assertEquals(c[3], MatchGame.goalScore);
            MiniGames.endOnTime();
        }
        // The slot is cleared so later tests do not inherit the last value.
        unit.setSlot(0, (short) 0);
    }
}
