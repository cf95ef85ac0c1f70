/*
 * Plays a new game, moves and renames unit 2 and sets one bit in the mid and high story-flag
 * words, then leaves to the title. It backs out of the New game confirmation (state 9) with the
 * save kept. It then clears the live flags, chooses Continue and checks that units, names, places
 * and flags come back from the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aGameLeftToTheTitleComesBackWithItsUnitsTheirPlacesAndTheStoryFlags() {
        Phone.newGame();
        Phone.waitFor("the garden", () -> World.units != null && World.unitCountText.length() > 0);
        Enemy[] before = World.units;
        before[2].setTile(30, 20);
        before[2].setName("ZORA");
        EventScript.flagsMid |= 1L << 3;
        EventScript.flagsHigh |= 1L << 2;
        long low = EventScript.flagsLow;
        String name0 = before[0].getName();
        int innate3 = before[3].getInnate();

        Phone.quitToTitle();
        Phone.waitFor("the title", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 2);
        assertEquals("Continue is the first entry", 215, Phone.entry());

        // New game over the save asks first; back leaves the save as it was.
        Phone.press(Phone.DOWN);
        // DOWN has moved from Continue to New game, and FIRE over an existing save opens the
        // confirmation instead of starting.
        Phone.press(Phone.FIRE);
        assertEquals(9, GameCanvas.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.currentState);
        assertTrue(World.hasRecord(0));

        // Zeroed so that any flag values seen after Continue can only come from the record.
        EventScript.flagsLow = EventScript.flagsMid = EventScript.flagsHigh = 0L;
        World.unitCountText = "";
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the continued garden", () -> GameCanvas.gameState == 3 && World.unitCountText.length() > 0);
        // A new units array shows that the units were rebuilt from the save rather than kept in
        // memory.
        assertNotSame(before, World.units);
        assertEquals(30, World.units[2].actor.tileX);
        assertEquals(20, World.units[2].actor.tileY);
        // trim allows for spaces around the name as it is read back.
        assertEquals("ZORA", World.units[2].getName().trim());
        assertEquals(name0, World.units[0].getName());
        assertEquals(innate3, World.units[3].getInnate());
        assertEquals(low, EventScript.flagsLow);
        assertEquals(1L << 3, EventScript.flagsMid & 1L << 3);
        assertEquals(1L << 2, EventScript.flagsHigh & 1L << 2);
    }
}
