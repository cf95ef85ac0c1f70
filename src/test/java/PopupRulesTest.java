import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of Sfx's popup queue, on its own tables (no MIDlet runs in this JVM).
 */
public class PopupRulesTest {

    @Before
    public void emptyQueue() {
        // With idle time 0 no popup counts as recent, so every priority may be queued.
        Sfx.init();
        Sfx.idleTime = 0;
    }

    private static int[] queuedPriorities() throws Exception {
        // Reads the private tables: a queue entry is a row index into units, or -1 when the slot
        // is empty; column 1 of a row is its priority.
        int[] queue = (int[]) Phone.field(Sfx.class, "queue");
        int[][] units = (int[][]) Phone.field(Sfx.class, "units");
        int[] priorities = new int[queue.length];
        for (int i = 0; i < queue.length; i++) {
            priorities[i] = queue[i] == -1 ? -1 : units[queue[i]][1];
        }
        return priorities;
    }

    @Test
    public void theQueueTakesTheFourMostUrgentPopupsInPriorityOrder() throws Exception {
        // Lower numbers are more urgent; the queue holds four, so 5 and 7 are left out.
        int[] priorities = {7, 3, 0, 5, 1, 2};
        for (int i = 0; i < priorities.length; i++) {
            assertTrue(Sfx.addUnit(258 + i, priorities[i], -1, 0, 4) >= 0);
        }
        assertArrayEquals(new int[] {0, 1, 2, 3}, queuedPriorities());
        assertTrue(Sfx.hasQueuedUnits());
    }

    @Test
    public void aRecentPopupOnlyLetsPriorityOneSevenIn() throws Exception {
        // Shortly after a popup (idle 0 to 30 s) only priority 7 is queued.
        Sfx.idleTime = 5000;
        Sfx.addUnit(258, 2, -1, 0, 4);
        assertFalse(Sfx.hasQueuedUnits());
        Sfx.addUnit(259, 7, -1, 0, 4);
        assertArrayEquals(new int[] {7, -1, -1, -1}, queuedPriorities());
    }

    @Test
    public void aPopupIsStoredOnceAndAtMostFiftyAreKept() {
        int first = Sfx.addUnit(258, 0, -1, 0, 4);
        // A second add of the same id gives -2, even with another priority.
        assertEquals(-2, Sfx.addUnit(258, 3, -1, 0, 4));
        // Each new popup takes a slot after the first one, up to MAX_UNITS.
        for (int i = 1; i < Sfx.MAX_UNITS; i++) {
            assertTrue(Sfx.addUnit(1000 + i, 7, -1, 0, 4) > first);
        }
        // With every slot taken, a further add gives -1.
        assertEquals(-1, Sfx.addUnit(2000, 0, -1, 0, 4));
    }

    @Test
    public void aQueuedPopupIsAWaitingCardOnlyWhenItIsACard() throws Exception {
        // Slots 0 to 2 by priority 0, 2 and 1: the card in slot 1 stands third in the queue.
        Sfx.addUnit(258, 0, -1, 0, 4);
        Sfx.addUnit(259, 2, -1, 4, 4);
        Sfx.addUnit(260, 1, -1, 0, 4);
        // The queued card of kind 4 counts as waiting.
        assertTrue(Sfx.hasWaitingUnit(0));
        // The card is closed as removeUnit closes it: its id and its queue entry are cleared, its
        // row keeps the rest. The two plain popups stay queued.
        ((int[][]) Phone.field(Sfx.class, "units"))[1][0] = -1;
        ((int[]) Phone.field(Sfx.class, "queue"))[2] = -1;
        assertArrayEquals(new int[] {0, 1, -1, -1}, queuedPriorities());
        assertFalse(Sfx.hasWaitingUnit(0));
    }
}
