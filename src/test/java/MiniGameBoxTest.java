import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-game mode 1, the box game: started from a unit acting on a box object, won by taking only
 * the lit green boxes, its rewards in the world, and a second game lost by taking the others.
 */
public class MiniGameBoxTest {

    @Test
    public void boxGameFromAUnitIsWonThenLost() {
        MiniGames.garden();
        // The story's pairing scene (event 41) follows the first box game; it is taken as seen,
        // so that the second game can start at once.
        EventScript.flagsMid |= 1L << (41 - 32);
        Enemy unit = World.units[2];
        int startStat = World.getStat(0);
        short startRow = unit.slots[1];

        MiniGames.start(2, MiniGames.BOX_PROP, 1);
        assertEquals(1, MatchGame.mode);
        assertEquals(378, Sfx.getCurrentId());
        MiniGames.closePopups();
        // The box game starts with 30 energy; a win leaves at least 60 and a loss none.
        assertEquals(30, MiniGames.getInt("energy"));
        MiniGames.playBoxes(true);
        // Only green boxes were taken: the special result and its bonus of 20.
        assertEquals(385, MiniGames.result(3000));
        assertTrue(MiniGames.getInt("energy") >= 60);
        // Worked with itemStats[8][0] = 15: bonus 50, score 50 / 10 * multiplier, so 5 times the
        // multiplier.
        int bonus = 2 * GameCanvas.itemStats[8][0] + 20;
        assertEquals(bonus / 10 * World.multiplier, MatchGame.bonusScore);
        // The reward: stat 0 of the world, stat row 1 of the unit.
        assertEquals(Math.min(1000, startStat + bonus), World.getStat(0));
        assertEquals(startRow + 2 * GameCanvas.itemStats[8][3], unit.slots[1]);
        MiniGames.backToGarden();
        assertTrue("a happy pose", unit.actor.sprite.hasAnim(27) || unit.actor.sprite.hasAnim(28));

        MiniGames.start(2, MiniGames.BOX_PROP, 1);
        MiniGames.closePopups();
        MiniGames.playBoxes(false);
        assertEquals(389, MiniGames.result(3000));
        assertTrue(MiniGames.getInt("energy") <= 0);
        MiniGames.backToGarden();
        assertTrue("a sad pose", unit.actor.sprite.hasAnim(10));
        // The lost game gives no reward: stat 0 stays where the win left it.
        assertEquals(Math.min(1000, startStat + bonus), World.getStat(0));
    }
}
