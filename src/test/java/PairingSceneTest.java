import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story's pairing scene (event 41, script 67): a box game played after the timed hints is
 * followed, once the board is back in the garden, by the scene's news, the walk and message 283;
 * one unit of the pair dropped on the other (UnitAi fires event 43) pairs them, and the script
 * ends (events 19 and 8).
 */
public class PairingSceneTest {

    @Test
    public void aBoxGameAfterTheHintsIsFollowedByThePairingScene() {
        MiniGames.garden();
        // As after the introduction, whose first pick-up fired event 7 (its flag only: the pick-up
        // also ended the step that waited for it).
        EventScript.flagsLow |= 1L << 7;
        MiniGames.start(2, MiniGames.BOX_PROP, 1);
        MiniGames.closePopups();
        // Lost quickly: only the boxes that are not green are taken.
        MiniGames.playBoxes(false);
        MiniGames.result(3000);
        MiniGames.backToGarden();

        Phone.waitFor("the scene's news", () -> Sfx.active && Sfx.getCurrentId() == 338, 5000);
        assertEquals(67, EventScript.getScriptId());
        // The news, the walk and message 283, each closed in turn, up to the step that waits for
        // the pair.
        for (int i = 0; i < 100 && EventScript.cmdType != 1; i++) {
            MiniGames.closePopups();
            Phone.sleep(200);
        }
        // unitB is private and is read by reflection. unitA is public.
        int b = (Integer) Phone.field(EventScript.class, "unitB");
        MiniGames.carryTo(EventScript.unitA, World.units[b].actor);
        assertTrue("the drop on the other unit fires event 43", EventScript.isFlagSet(43));
        Phone.waitFor("the end of the scene", () -> EventScript.getScriptId() != 67, 20000);
        assertTrue(EventScript.isFlagSet(19));
        assertTrue(EventScript.isFlagSet(8));
    }
}
