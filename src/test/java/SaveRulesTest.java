/*
 * Checks that Continue (entry 215) is offered only when the saved record reads back whole. A fresh
 * title shows entry 214 first, and choosing it starts a game that is then left to the title. The
 * record written there is read back, and three altered copies are each written and refused at a
 * rebuilt title: one with a bit flipped, one cut 7 bytes short and one empty. Writing back the
 * untouched bytes brings Continue again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SaveRulesTest {

    @Test
    public void continueIsOfferedOnlyForAnIntactSavedGame() {
        Phone.toTitle();
        assertFalse("no save, no Continue", GameCanvas.hasContinue);
        assertEquals(214, Phone.entry());

        Phone.choose(214);
        // Either the intro text (state 12) comes first and FIRE moves past it, or play (state 3)
        // starts straight away, so both paths end the loop.
        while (GameCanvas.gameState != 3) {
            Phone.waitFor("the intro text or play", () -> GameCanvas.gameState == 12 || GameCanvas.gameState == 3);
            if (GameCanvas.gameState == 12) {
                Phone.press(Phone.FIRE);
            }
        }
        Phone.waitFor("the garden", () -> World.units != null && World.unitCountText.length() > 0);
        Phone.quitToTitle();
        Phone.waitFor("the title", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 2);
        assertEquals(215, Phone.entry());

        // available() on a byte stream gives the bytes left, which here is the whole record.
        ByteArrayInputStream in = GameView.readRecord(0);
        byte[] saved = new byte[in.available()];
        in.read(saved, 0, saved.length);

        byte[] flipped = saved.clone();
        // XOR with 4 flips one bit of the middle byte, for example byte 50 of a 100-byte record.
        flipped[saved.length / 2] ^= 4;
        assertRefused(flipped, "one byte changed");
        byte[] cut = new byte[saved.length - 7];
        System.arraycopy(saved, 0, cut, 0, cut.length);
        assertRefused(cut, "cut short");
        assertRefused(new byte[0], "empty");

        // The intact bytes go back last, so the title that follows must offer Continue again.
        write(saved);
        restartTitle();
        assertTrue(GameCanvas.hasContinue);
    }

    private static void assertRefused(byte[] record, String what) {
        write(record);
        restartTitle();
        assertFalse(what, GameCanvas.hasContinue);
        assertEquals(what, 214, Phone.entry());
    }

    /**
     * writeRecord must report success, so each refusal above comes from reading the record, not
     * from writing it.
     */
    private static void write(byte[] record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(record, 0, record.length);
        assertTrue(GameView.writeRecord(0, out));
    }

    /** Runs the start-up code that builds the title again and goes on to the title menu. */
    private static void restartTitle() {
        // State 2 makes the start-up code run again, up to the sound prompt.
        GameCanvas.gameState = 2;
        Phone.waitFor("the sound prompt", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 1);
        Phone.press(Phone.FIRE);
        // The intro (state 4) may come before the title menu, and FIRE moves past it.
        while (!(GameCanvas.gameState == 8 && GameCanvas.currentState == 2)) {
            Phone.waitFor("the intro or the title", () -> GameCanvas.gameState == 4 || GameCanvas.gameState == 8);
            if (GameCanvas.gameState == 4) {
                Phone.press(Phone.FIRE);
            }
        }
    }
}
