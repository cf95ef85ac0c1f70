/*
 * Turns sound off in the options (state 4, entry 105), forces the flag back on and reruns
 * start-up. It then checks that the stored setting is read again and that the prompt's cursor
 * starts on No.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theSoundSettingIsWrittenWhenChangedAndReadAgainAtStart() {
        Phone.toTitle();
        Phone.choose(102);
        assertEquals(4, GameCanvas.currentState);
        Phone.choose(105);
        Phone.waitFor("the title", () -> GameCanvas.currentState == 2);
        assertFalse(GameCanvas.isSoundOnFlag());

        // A new start: the flag back at its default, then the start-up code runs again.
        GameCanvas.setSoundOnFlag(true);
        GameCanvas.gameState = 2;
        Phone.waitFor("the sound prompt", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 1);
        assertFalse(GameCanvas.isSoundOnFlag());
        assertEquals("the prompt's cursor on No", 105, Phone.entry());
    }
}
