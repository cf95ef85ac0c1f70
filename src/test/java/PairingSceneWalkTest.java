import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pairing scene (script 67) holds its pair where it places it: a unit makes no choice of its
 * own while the scene runs. The scene comes once a game (its new map object stays where the pair
 * stands), so this case has a JVM of its own beside PairingSceneTest.
 */
public class PairingSceneWalkTest {

    @Test
    public void theSecondUnitGivenAnActionOfItsOwnOnItsWalkStaysBesideTheFirst() {
        MiniGames.garden();
        // Event 41 starts the scene, as after a box game; the first pick-up's event 7 is past.
        Phone.holdGame();
        EventScript.flagsLow |= 1L << 7;
        EventScript.startEvent(41);
        Phone.press('5');
        Enemy unitB = World.units[(Integer) Phone.field(EventScript.class, "unitB")];
        // The popups are closed until the script reaches step type 11, or after 100 rounds.
        for (int i = 0; i < 100 && EventScript.cmdType != 11; i++) {
            MiniGames.closePopups();
            Phone.sleep(100);
        }
        // While row 69 walks it to (12,26), it takes an action that it keeps as its target, as
        // UnitAi keeps a pick once its quota of cleared targets is spent. The action's object
        // (kind 1) is at (32,27), out of the view.
        Phone.holdGame();
        unitB.setType(771);
        // The current action becomes the unit's target. With the quota at 0, it keeps that pick.
        unitB.target = unitB.currentAction;
        World.clearQuota = 0;
        Phone.press('5');
        for (int i = 0; i < 100 && EventScript.cmdType != 1; i++) {
            MiniGames.closePopups();
            Phone.sleep(200);
        }
        // The action (about 2.5 s) and the pause before a retry (1 to 4 s) are over.
        Phone.sleep(7000);
        assertEquals(12, unitB.actor.tileX);
        assertEquals(26, unitB.actor.tileY);
        MiniGames.carryTo(EventScript.unitA, unitB.actor);
        assertTrue(EventScript.isFlagSet(43));
        Phone.waitFor("the end of the scene", () -> EventScript.getScriptId() != 67, 20000);
    }
}
