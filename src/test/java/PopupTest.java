import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sfx's popups in play: the tutorial's first message pages and closes with 5 once read, and the
 * hero choice's question becomes a pick list whose choice opens the item card.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PopupTest {

    @Test
    public void a_storyMessagePagesAndClosesWithFiveOnceRead() {
        Phone.newGame();
        // Id 259 is the first message of a new game.
        Phone.waitFor("the first message", () -> Sfx.active && Sfx.getCurrentId() == 259);
        // At once, and before it is read to the end, 5 does nothing.
        Phone.press('5');
        assertTrue(Sfx.active);
        // Past the first second, in which a popup takes no key.
        Phone.sleep(1200);
        assertTrue("a long message waits to be paged", GameCanvas.autoScroll);
        Phone.press('5');
        assertTrue(Sfx.active);
        // Pages at most 20 times, so a message that never reaches its end fails the assertion
        // instead of looping on.
        for (int i = 0; i < 20 && GameCanvas.autoScroll; i++) {
            Phone.press(Phone.DOWN);
        }
        assertFalse(GameCanvas.autoScroll);
        Phone.press('5');
        assertFalse(Sfx.active);
        // The script goes on: the camera tour of script 0.
        assertEquals(0, EventScript.getScriptId());
    }

    @Test
    public void b_questionBecomesAPickListWhoseChoiceOpensTheItemCard() {
        // Goes on in the game the previous test left, with its first message closed.
        Phone.waitFor("the first message closed", () -> !Sfx.active);
        // The hero choice of script 0 (step 14): question 163 whose group holds code 167.
        EventScript.choiceUnitIndex = Sfx.addUnit(163, 0, -1, 2, 0);
        Sfx.addToGroup(EventScript.choiceUnitIndex, 167);
        Phone.waitFor("the question", () -> Sfx.active && Sfx.getCurrentId() == 163);
        assertEquals(2, Sfx.getCurrentKind());
        Phone.sleep(1200);
        // After the first second, 5 answers the question.
        Phone.press('5');
        // A single code is chosen at once: the card of item row 0 (title 167, text 168).
        Phone.waitFor("the item card", () -> Sfx.active && Sfx.getCurrentKind() == 4);
        assertEquals(168, Sfx.getCurrentId());
        Phone.sleep(1200);
        Phone.press('5');
        Phone.waitFor("the card closed", () -> !Sfx.active || Sfx.getCurrentId() != 168);
        assertTrue("closing a card fires event 37", EventScript.isFlagSet(37));
        // Item row 0 is dropped once its card closes, so its code names no item afterwards.
        assertEquals("the card's row is dropped", -1, World.items[0][1]);
    }

    @Test
    public void c_aChoiceThatNamesNoItemOpensNoCard() {
        // The story's next messages are read and closed.
        MiniGames.closePopups();
        // A card waits in slot 0: during the script only priority 0 is shown.
        assertEquals(0, Sfx.addUnit(168, 2, 0, 4, 4));
        // The question again: its code 167 names no item now that the card's row is dropped.
        EventScript.choiceUnitIndex = Sfx.addUnit(163, 0, -1, 2, 0);
        Sfx.addToGroup(EventScript.choiceUnitIndex, 167);
        Phone.waitFor("the question", () -> Sfx.active && Sfx.getCurrentId() == 163);
        Phone.sleep(1200);
        Phone.press('5');
        // The card in slot 0 must not open from a choice whose code names no item.
        assertFalse("the waiting card is not opened", Sfx.active && Sfx.getCurrentId() == 168);
    }
}
