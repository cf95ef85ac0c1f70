import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules UnitAi's jobs rest on, checked on the units of a running game while the phone has
 * paused it (so the game loop does not decide for the units meanwhile). The game is started
 * with the title's cheat code: no introduction, every world flag set.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitAiRulesTest {

    /** actionCodes index of action 503, a target any unit may retry. */
    static final int TARGET = Enemy.indexOf(503);

    @BeforeClass
    public static void startAndPause() {
        Phone.cheatGame();
        Phone.holdGame();
    }

    @Test
    public void aTargetIsRetriedWhenItsTimerRunsOutAndDroppedPastTheCapOrQuota() {
        Enemy unit = World.units[2];
        unit.reset();
        // The clearing quota is used up.
        World.clearQuota = 0;
        World.clearedCount = 0;
        unit.target = TARGET;
        unit.timer = 1000;
        unit.actionCount = 0;
        // 400 of the 1000 ms pass: 600 remain and no action starts yet. The next 600 ms run the
        // timer out and the target is retried.
        UnitAi.updateUnit(2, 400);
        assertEquals(600, unit.timer);
        assertEquals(-1, unit.currentAction);
        UnitAi.updateUnit(2, 600);
        assertEquals(TARGET, unit.currentAction);
        assertEquals(1, unit.actionCount);
        assertTrue(unit.timer > 0);
        // Past the cap (7 to 15 actions) the target is remembered in lastTarget and dropped.
        unit.actionCount = 16;
        UnitAi.updateUnit(2, 0);
        assertEquals(-1, unit.target);
        assertEquals(TARGET, unit.lastTarget);
        assertEquals(0, unit.actionCount);
        // With fewer than 50 objects of kind 0 a new quota of a third of all objects is built,
        // and targets are cleared under it.
        World.clearQuota = -1;
        unit.target = TARGET;
        UnitAi.updateUnit(2, 0);
        // The quota is getTotal() / 3; for example, 90 objects give 30. With a quota above 0 the
        // target is cleared. A total under 3 gives a quota of 0, and the target stays.
        assertEquals(World.getTotal() / 3, World.clearQuota);
        assertEquals(World.clearQuota > 0 ? -1 : TARGET, unit.target);
    }

    @Test
    public void bTheDefaultPickFollowsTheWeightsOfUsableActions() {
        // Event 19 lets units act. It is cleared in finally so that tests c and d start without it
        // even when an assertion fails.
        EventScript.startEvent(19);
        try {
            int[] seen = pickDefaults(2020);
            // Rolls 0..100: 0 takes 0-20, 575 21-40, 585 41-45, 597 46-65, 620 66-80, 665 81-95.
            // 585 is not usable (world flag 29), so its rolls go to 597; 665 needs stat 10 at 1000.
            assertShare(seen[0], 21);
            // 575 takes rolls 21 to 40, which is 20 values. 597 has its own 20 (46 to 65) plus the
            // 5 of 585, which makes 25.
            assertShare(seen[575], 20);
            assertEquals(0, seen[585]);
            assertShare(seen[597], 25);
            assertShare(seen[620], 15);
            assertEquals(0, seen[665]);
            // Stat 10 at 1000 makes 665 usable; a fresh 2020 picks are then counted.
            World.addToStat(10, 1000);
            assertShare(pickDefaults(2020)[665], 15);
        } finally {
            EventScript.clearFlag(19);
        }
    }

    @Test
    public void cARefusalPlays753AndKeepsItsReason() {
        Enemy visitor = World.units[5];
        assertFalse(visitor.isFriendly());
        // Not friendly: reason 7, and event 40 tells why.
        assertRefused(5, World.props[0].getType() == 2 ? World.props[0] : object(2), 7);
        assertTrue(EventScript.isFlagSet(40));
        // An action that is not possible: 160 needs stat 8 at 1000.
        assertRefused(1, object(28), 75);
        // An action that needs an item: 460 needs item 7.
        assertRefused(1, object(31), 12);
        // A friendly unit meeting a visitor.
        visitor.setTile(25, 24);
        // Unit 1 is put on 24, 24 by assertRefused, so the visitor at 25, 24 is on the next cell.
        assertRefused(1, visitor.actor, 16);
        // A unit that is done (action 95).
        World.units[3].setType(95);
        assertRefused(3, object(2), 22);
        // Unit 3 gets its normal type back so that test d finds an ordinary unit.
        World.units[3].reset();
    }

    @Test
    public void dTheFirstUseOfAnActionFamilyFiresItsUnlockEvent() {
        // What some families need is given first, so that a refusal (753) does not take the place
        // of the first use.
        World.setItem(7, 1, true);
        World.setItem(13, 1, true);
        if (World.countOfKind(3) == 0) {
            World.spawnSprite(3, 10, 10, 0, 0, false);
        }
        // {object kind (or its own action code when negative), event, the two codes of the family}
        int[][] families = {
            {2, 26, 167, 167}, {22, 27, 209, 230}, {23, 28, 251, 273}, {24, 29, 294, 316},
            {25, 30, 337, 359}, {18, 31, 380, 401}, {31, 32, 460, 460}, {-443, 33, 443, 443},
            {-424, 34, 424, 424}, {-64, 35, 64, 64},
        };
        for (int[] f : families) {
            int code = f[2];
            int unit = unitFor(code);
            // Each family must be locked before its first use, so the checks below show that this
            // one use fired the event and unlocked the code.
            assertFalse(EventScript.isFlagSet(f[1]));
            assertFalse("usable before " + f[1], UnitAi.canUse(code));
            Actor thing = f[0] >= 0 ? object(f[0]) : object(0);
            // A negative first value puts the code itself in the object's table [0], so the object
            // asks for that code rather than leaving it to its kind.
            if (f[0] < 0) {
                thing.actionTable = new short[] {(short) -f[0], -1, -1, -1};
            }
            UnitAi.chooseAction(unit, thing);
            int done = UnitAiTest.code(World.units[unit]);
            // Either code of the family counts as its first use.
            assertTrue("code " + done + " for " + code, done == f[2] || done == f[3]);
            assertTrue("event " + f[1], EventScript.isFlagSet(f[1]));
            assertTrue("usable after " + f[1], UnitAi.canUse(code));
        }
    }

    /** Lets unit 2 pick its default action n times; counts the codes picked (none at 999). */
    static int[] pickDefaults(int n) {
        // Codes index the array directly up to 998; no action (-1) is counted at 999.
        int[] seen = new int[1000];
        Enemy unit = World.units[2];
        for (int i = 0; i < n; i++) {
            unit.reset();
            unit.target = -1;
            // A remembered target makes the unit take the weighted default pick.
            unit.lastTarget = TARGET;
            unit.defaultPicks = 0;
            UnitAi.updateUnit(2, 0);
            int code = UnitAiTest.code(unit);
            seen[code < 0 ? 999 : code]++;
        }
        return seen;
    }

    static void assertShare(int count, int percentOf101) {
        // Picks are scaled to 101 rolls: count / 2020 * 101 = count / 20, so 420 picks read as 21.
        // Four either way is allowed.
        double share = count / 2020.0 * 101;
        assertTrue(count + " picks, share " + share + " for " + percentOf101, Math.abs(share - percentOf101) < 4);
    }

    static void assertRefused(int unit, Actor thing, int reason) {
        World.units[unit].setTile(24, 24);
        UnitAi.chooseAction(unit, thing);
        assertEquals(753, UnitAiTest.code(World.units[unit]));
        assertEquals(reason, World.units[unit].hint);
        assertEquals(-1, World.units[unit].target);
    }

    /** A map object of the kind near the middle of the garden (not on the map's list). */
    static Actor object(int kind) {
        Actor thing = new Actor(0, kind);
        thing.setTile(24, 24);
        // Table entry 0 set to 0 lets the object's kind decide the action.
        thing.actionTable = new short[] {0, -1, -1, -1};
        return thing;
    }

    /**
     * A friendly unit that the checks of resolveAction let do code: one with trait 0 for 424,
     * trait 1 for 443 and effect 0 for 64.
     */
    static int unitFor(int code) {
        // The first of units 0 to 29 that has the trait or effect the code needs.
        for (int i = 0; i < 30; i++) {
            Enemy u = World.units[i];
            if (code == 424 && !u.hasTrait(0) || code == 443 && !u.hasTrait(1) || code == 64 && !u.hasEffect(0)) {
                continue;
            }
            // Made friendly so that refusal reason 7 does not apply.
            u.setFriendly(true);
            u.reset();
            // A grass cell: the ground under a unit may decide its action instead.
            u.setTile(24, 24);
            return i;
        }
        throw new AssertionError("no unit for " + code);
    }
}
