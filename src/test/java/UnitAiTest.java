import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of UnitAi in a running game: a unit carried and dropped with the keys reacts to what
 * it lands on, and after event 19 the units act on their own. The game is started with the
 * title's cheat code, so no introduction runs; the last test lets the units act on their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitAiTest {

    @BeforeClass
    public static void start() {
        Phone.cheatGame();
    }

    @Test
    public void aFriendlyUnitDroppedOnAnObjectStartsItsAction() {
        Actor bowl = prop(2);
        drop(1, bowl);
        Enemy unit = World.units[1];
        // 167 is the code of the kind 2 family, whose first use fires event 26.
        assertEquals(167, code(unit));
        // The first use of the action family fires its unlock event.
        assertTrue(EventScript.isFlagSet(26));
        Phone.waitFor("the walk onto the object", () -> unit.actor.tileX == bowl.tileX && unit.actor.tileY == bowl.tileY);
    }

    @Test
    public void bAnUnfriendlyUnitIsRefusedWithItsReason() {
        // Event 63 brings two visitors, who are not friendly yet.
        EventScript.startEvent(63);
        Phone.waitFor("the visitors", () -> World.units[5].isActive());
        Enemy visitor = World.units[5];
        drop(5, prop(2));
        assertEquals(753, code(visitor));
        assertEquals(7, visitor.hint);
        assertTrue(EventScript.isFlagSet(40));
        // UnitAi queues event 30 with a refusal; the next frame fires it in EventScript.
        Phone.waitFor("the queued event", () -> EventScript.isFlagSet(30), 1000);
        // Event 40's message tells why the first time; the board's hint shows the kept reason.
        drop(6, prop(2));
        // Message 7 is the text of refusal reason 7.
        Phone.waitFor("the hint", () -> BoardScreen.messageId == 7, 1000);
        assertEquals(753, code(World.units[6]));
    }

    @Test
    public void cTwoUnitsWithStatsAt1000CanPair() {
        for (int k = 0; k <= 4; k++) {
            World.addToStat(k, 1000);
        }
        // Units 3 and 4 are on different sides; whether a meeting pairs them is left to chance.
        for (int i = 0; i < 12 && World.units[3].partner == -1; i++) {
            drop(3, World.units[4].actor);
        }
        assertEquals(4, World.units[3].partner);
        assertEquals(3, World.units[4].partner);
        int pair = code(World.units[3]);
        // A pairing code is 14 or lies in 689 to 737, and both partners must perform the same one.
        assertTrue(pair == 14 || pair >= 689 && pair <= 737);
        assertEquals(pair, code(World.units[4]));
    }

    @Test
    public void dAfterEvent19IdleUnitsWalkAndChangeActivities() {
        EventScript.startEvent(19);
        int[] changes = new int[5];
        int[] last = new int[5];
        int[] startX = new int[5];
        int[] startY = new int[5];
        for (int i = 0; i < 5; i++) {
            last[i] = code(World.units[i]);
            startX[i] = World.units[i].actor.tileX;
            startY[i] = World.units[i].actor.tileY;
        }
        // Unit 0 starts at the far end of the map (45, 6) and may still be on its way.
        long end = System.currentTimeMillis() + 25000;
        // Waits until every unit has changed enough times and three units have walked, or until 25
        // s have passed.
        while (System.currentTimeMillis() < end && !(changes[0] >= 1 && changes[1] >= 2 && changes[2] >= 2
                && changes[3] >= 2 && changes[4] >= 2 && walked(startX, startY) >= 3)) {
            // Sampled every 50 ms, so an activity shorter than that can go uncounted.
            Phone.sleep(50);
            for (int i = 0; i < 5; i++) {
                if (code(World.units[i]) != last[i]) {
                    changes[i]++;
                    last[i] = code(World.units[i]);
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            // Unit 0 needs only one change, as it may spend the time walking from (45, 6).
            assertTrue("unit " + i + " changed activity " + changes[i] + " times", changes[i] >= (i == 0 ? 1 : 2));
        }
        assertTrue(walked(startX, startY) + " units walked", walked(startX, startY) >= 3);
    }

    /** How many of units 0 to 4 stand elsewhere than on the cells given. */
    static int walked(int[] x, int[] y) {
        int n = 0;
        for (int i = 0; i < 5; i++) {
            if (World.units[i].actor.tileX != x[i] || World.units[i].actor.tileY != y[i]) {
                n++;
            }
        }
        return n;
    }

    /** The action code the unit performs, -1 none. */
    static int code(Enemy unit) {
        // currentAction indexes GameCanvas.actionCodes; -1 means no action.
        return unit.currentAction == -1 ? -1 : GameCanvas.actionCodes[unit.currentAction];
    }

    static Actor prop(int kind) {
        for (int i = 0; i < World.props.length; i++) {
            if (World.props[i] != null && World.props[i].getType() == kind) {
                return World.props[i];
            }
        }
        throw new AssertionError("no object of kind " + kind + " on the map");
    }

    /**
     * Picks unit up with fire once the cursor rests on it, and drops it with fire on target. The
     * camera is centred on each and the cursor put on it, as the board's own focus does.
     */
    static void drop(int unit, Actor target) {
        closePopups();
        Actor actor = World.units[unit].actor;
        // Up to 10 tries. A try succeeds once the unit is selected and touchState is 1, the cursor
        // resting on it.
        for (int i = 0; i < 10 && !(BoardScreen.selectedIndex == unit && BoardScreen.touchState == 1); i++) {
            if (BoardScreen.selectedIndex != -1) {
                // Another selection is dropped first, or the board would not take this unit.
                BoardScreen.deselect();
            }
            // The board selects the unit the cursor rests on from 200 to 500 ms after an arrow key.
            BoardScreen.moveCameraToActor(actor, 0);
            Phone.sleep(200);
            // The short LEFT press is the arrow key after which the board selects what the cursor
            // rests on.
            GameCanvas.instance.keyPressed(Phone.LEFT);
            Phone.sleep(120);
            GameCanvas.instance.keyReleased(Phone.LEFT);
            Phone.sleep(70);
            aim(actor, 14, 20, null);
            Phone.sleep(300);
        }
        assertEquals("selected", unit, BoardScreen.selectedIndex);
        closePopups();
        Phone.press(Phone.FIRE);
        // touchState 2 means a unit is carried.
        assertEquals("carried", 2, BoardScreen.touchState);
        BoardScreen.moveCameraToActor(target, 0);
        Phone.sleep(200);
        // The target's box centre; the carried unit is passed so that the lookup is made with it
        // in hand.
        aim(target, target.boxW / 2, target.boxH / 2, actor);
        Phone.press(Phone.FIRE);
        // Any state but 2 means the drop was taken.
        assertNotEquals("dropped", 2, BoardScreen.touchState);
    }

    /** Centres the camera on the actor and puts the cursor on it, until the board finds it there. */
    static void aim(Actor actor, int dx, int dy, Actor carried) {
        // The camera is moved again only from the second try, since the caller has already centred
        // it.
        for (int i = 0; i < 10 && BoardScreen.findActorAt(carried, carried == null) != actor; i++) {
            if (i > 0) {
                BoardScreen.moveCameraToActor(actor, 0);
                Phone.sleep(200);
            }
            BoardScreen.moveCursorTo(actor.screenX + dx, actor.screenY + dy);
            Phone.sleep(70);
        }
    }

    static void closePopups() {
        Phone.sleep(300);
        // Each fire press closes one message, until none is open.
        while (Sfx.active) {
            Phone.press(Phone.FIRE);
        }
    }

}
