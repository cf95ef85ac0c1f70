import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The title's link entry: confirming the prompt hands the gmg2 address to the phone through
 * MIDlet.platformRequest, and the game then ends (a class of its own: it ends the MIDlet).
 */
public class FrontEndLinkTest {

    @Test
    public void confirmedLinkGoesToThePhoneAndTheGameEnds() {
        StringBuffer asked = new StringBuffer();
        // MicroEmulator's headless device reports a platform request as an info message
        Message.addListener((level, title, text, thrown) -> asked.append(text));
        Phone.toTitle();
        // At most eight steps down to reach the link entry (220), so a title without it fails on
        // the assertion below instead of looping.
        for (int i = 0; i < 8 && Phone.entry() != 220; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Fire only opened the prompt; the left soft key confirms it, since fire does nothing on
        // the prompt.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet destroyed", Phone::destroyed);
        // The request is waited for apart from the MIDlet's end, since its message need not come
        // first.
        Phone.waitFor("the request", () -> asked.length() > 0);
        assertTrue(asked.toString(), asked.toString().endsWith("http://example.com/"));
        assertEquals(220, Phone.entry());
    }
}
