import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * EventScript's event flags, on its own state (no MIDlet runs in this JVM).
 */
public class StoryRulesTest {

    @Test
    public void anEventFiresOnceExceptEventSixAndItsFlagIsKeptInItsWord() {
        // resetAll(true) clears every flag word, so the flags set in earlier tests do not leak
        // into this one.
        EventScript.resetAll(true);
        EventScript.startEvent(24);
        // The first firing of event 24 sets speed to 1, and setting speed back to -1 shows whether
        // a second firing runs again.
        assertEquals(1, EventScript.speed);
        assertTrue(EventScript.isFlagSet(24));
        EventScript.speed = -1;
        EventScript.startEvent(24);
        assertEquals("a fired event does nothing again", -1, EventScript.speed);
        // Event 6 only marks a step done and is never remembered, so it can fire each time.
        EventScript.startEvent(6);
        assertFalse(EventScript.isFlagSet(6));
        // Events 32 to 63 and 64 up live in flagsMid and flagsHigh, which a save keeps.
        EventScript.startEvent(47);
        EventScript.startEvent(77);
        // Bits are laid out by event number, 64 to a word: event 24 is bit 24 of flagsLow, 47 is
        // bit 47 - 32 = 15 of flagsMid and 77 is bit 77 - 64 = 13 of flagsHigh.
        assertEquals(1L << 24, EventScript.flagsLow);
        assertEquals(1L << 15, EventScript.flagsMid);
        assertEquals(1L << 13, EventScript.flagsHigh);
        EventScript.resetAll(true);
        assertFalse(EventScript.isFlagSet(77));
    }
}
