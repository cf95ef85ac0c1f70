/*
 * Runs scripted story sequences and keeps a bit set of the story events that have fired. Each
 * script is a run of consecutive rows in the shared table GameCanvas.scriptData, and the first
 * value of a row packs the command type and its flags. triggerEvent records an event once and
 * applies its side effect, which may start a script, arm a countdown, queue dialog through Sfx, or
 * set stepDone so that a waiting step can finish. update is called every tick and does one of
 * three things: it resumes a deferred start, ticks the event countdowns while no script runs, or
 * asks isStepComplete whether the current step is done and then either advances through loadStep
 * and runStep or runs the finished script's closing action. A step's one-time action is in
 * runStep, its per-tick work is in update, and its end test is in isStepComplete; all three switch
 * on cmdType. The finale and transition methods drive two separate screens through the shared
 * phase counter.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Interprets script commands and tracks which story events have fired.
 */
final class EventScript {

    // Active script and its current step
    private static int scriptId = -1;
    /**
     * This is an index into GameCanvas.scriptData, not an offset within the script. startScript
     * sets it to the script id, and afterwards it moves forward one row at a time or jumps to
     * jumpIndex.
     */
    private static int stepIndex;
    // Command type (high byte) and flags (low byte) of the current step
    public static short cmdType;
    /**
     * A value of 1 marks a row as the last step of its script. update then ends the script instead
     * of advancing, and a run of dialog rows stops queueing lines there.
     */
    private static short cmdSub;
    // Set by events that let a waiting step finish
    private static boolean stepDone;
    // Set once the camera target of a camera step has been assigned
    private static boolean targetSet;
    // True when the tile view should be refreshed
    public static boolean dirty;
    // Set by the camera scroll step
    public static boolean hasTarget;
    // Countdown of the current step, -1 when unused
    private static long timer;
    // Tile area of the screen step that the cursor must stay in
    public static int areaMinCol;
    /**
     * All four are -1 whenever clearTimers runs, and only a type 2 step assigns them from its row.
     */
    public static int areaMaxCol;
    public static int areaMinRow;
    public static int areaMaxRow;
    /**
     * Countdown in milliseconds for the optional timeout of a type 2 step, and -1 when the row has
     * none. When it reaches 0, isStepComplete takes the jump stored in value 6 of the row.
     * suspendScript also checks whether it is set when choosing the row to resume at.
     */
    private static long stepTimer;
    // Step to continue with when a screen step has timed out
    private static int jumpIndex;
    // Step index before the last jump
    private static int returnIndex;
    // Step at which script 0 is resumed by script 51
    private static int pendingIndex;
    // Remembered map tile used by camera steps
    private static int spotX;
    /**
     * Set together with spotX, either from the tile at the center of the view or from the unit
     * selected in script 0.
     */
    private static int spotY;
    // True until the dialog lines queued by a step have been handled
    private static boolean waitingSfx;
    // Set while execution is deferred until the dialog and the map view are idle
    private static boolean suspended;
    /**
     * Copied from value 4 of a type 1 row or from a type 2 row, and set to 1 by event 24.
     */
    public static int speed;
    // Fired events 0..31
    public static long flagsLow;
    // Fired events 32..63
    public static long flagsMid;
    // Fired events 64 and up
    public static long flagsHigh;
    // Countdown that fires the next of events 22, 10, 48 and 50
    private static long chainTimeout;
    // Countdown that fires event 13
    private static long event13Timeout;
    /**
     * Set by a pan step of script 0 while event 7 has not fired yet, and cleared again by event 2.
     */
    public static boolean waitFlag;
    // Countdown that fires event 63
    private static long event63Timeout;
    // Countdown that fires event 74
    private static long event74Timeout;
    // Countdown that fires event 76
    private static long event76Timeout;
    // Countdown that fires event 78
    private static long event78Timeout;
    // Blink state of the marker in script 55
    private static boolean markerHidden = true;
    // Last 200 ms interval in which the marker was toggled
    private static int beatCounter;
    // Current phase of the closing sequence
    private static int phase;
    // Remaining time in the current phase
    private static long phaseTimer;
    /**
     * Unit shown in the closing sequence, or -1 to use World.displays[0] instead. In script 61 it
     * also replaces the unit named in type 0 and type 5 rows.
     */
    public static int focusUnit;
    /**
     * Cleared on reset and when the ending starts.
     */
    public static boolean menuFlag;
    // The two units paired up by script 67
    public static int unitA;
    /**
     * Partner of unitA from the other side, chosen by chooseTarget. A unit value of -2 in a type
     * 11 row refers to it.
     */
    private static int unitB;
    /**
     * Cleared by chooseTarget and by the resets.
     */
    public static boolean choiceFlag;
    /**
     * Cleared by event 20 just before it starts script 64.
     */
    public static boolean readyFlag;
    /**
     * Unit the camera follows in a type 0 step of script 64 when value 2 of the row is -1.
     */
    public static int unitC;
    // Sfx slot of the choice popup added by the last type 14 step
    public static int choiceUnitIndex;

    /**
     * Clears the script state, optionally together with all event flags.
     */
    public static void resetAll(boolean resetFlags) {
        // With false the fired events are kept, so the script state can be cleared without losing
        // story progress.
        if (resetFlags) {
            setFlagsAll(false);
        }
        clearState();
        // These fields are reset here rather than in clearState because clearState also runs at
        // the end of every script, and pendingIndex and the unit choices must still be available
        // after that.
        pendingIndex = -1;
        suspended = false;
        unitA = -1;
        unitB = -1;
        focusUnit = -1;
        choiceFlag = false;
        readyFlag = false;
        menuFlag = false;
        unitC = -1;
        waitFlag = false;
    }

    /**
     * Works like resetAll(true), except that focusUnit, menuFlag, readyFlag, unitC and waitFlag
     * keep their values.
     */
    public static void resetStep() {
        setFlagsAll(false);
        clearState();
        pendingIndex = -1;
        suspended = false;
        unitA = -1;
        unitB = -1;
        choiceFlag = false;
    }

    /**
     * Stops the active script: with scriptId and stepIndex at -1, update takes its idle branch.
     * The closing actions in update run after this call, so any countdown they arm, such as
     * chainTimeout for script 53, survives.
     */
    private static void clearState() {
        scriptId = -1;
        stepIndex = -1;
        cmdType = -1;
        cmdSub = -1;
        returnIndex = -1;
        spotX = -1;
        spotY = -1;
        choiceUnitIndex = -1;
        clearTimers();
    }

    /**
     * Resets the per-step state between steps. It also clears every event countdown, so moving to
     * a new step drops any countdown that was armed while the script ran.
     */
    private static void clearTimers() {
        dirty = false;
        targetSet = false;
        hasTarget = false;
        areaMinRow = -1;
        areaMaxRow = -1;
        areaMinCol = -1;
        areaMaxCol = -1;
        timer = -1;
        stepTimer = -1;
        jumpIndex = -1;
        stepDone = false;
        chainTimeout = -1;
        event13Timeout = -1;
        waitingSfx = false;
        speed = -1;
        event63Timeout = -1;
        event74Timeout = -1;
        event76Timeout = -1;
        event78Timeout = -1;
    }

    /**
     * -1 has every bit set, so true marks all events as fired at once, and triggerEvent then
     * ignores each of them until its bit is cleared.
     */
    public static void setFlagsAll(boolean v) {
        if (v) {
            flagsLow = -1;
            flagsMid = -1;
            flagsHigh = -1;
        } else {
            flagsLow = 0;
            flagsMid = 0;
            flagsHigh = 0;
        }
    }

    /**
     * Uses the same three-way split as isFlagSet. Events from 64 go to flagsHigh shifted down by
     * 64, events 32..63 go to flagsMid shifted down by 32, and the rest go to flagsLow. For
     * example, event 40 clears bit 8 of flagsMid.
     */
    public static void clearFlag(int f) {
        if (f >= 64) {
            flagsHigh &= ~(1 << (f - 64));
        } else if (f >= 32) {
            flagsMid &= ~(1 << (f - 32));
        } else {
            flagsLow &= ~(1 << f);
        }
    }

    /**
     * Fires the given event.
     */
    public static void startEvent(int f) {
        // Only event 79 makes use of the argument, so passing -1 loses nothing for the other
        // events.
        triggerEvent(f, -1);
    }

    /**
     * Marks the event as fired and performs its side effects.
     */
    public static void triggerEvent(int event, int arg) {
        // Ignore duplicate triggers
        if (isFlagSet(event)) {
            return;
        }

        clearFlag(event);

        // Set the new event bit
        if (event >= 64) {
            // For example, event 70 sets bit 6 of flagsHigh and event 40 sets bit 8 of flagsMid.
            flagsHigh |= (1 << (event - 64));
        } else if (event >= 32) {
            flagsMid |= (1 << (event - 32));
        } else {
            flagsLow |= (1 << event);
        }

        // Special cases that also clear themselves
        switch (event) {
            // Event 6 loses its bit right after it is set, so isFlagSet(6) stays false and the
            // event can fire again; its side effect below still runs each time.
            case 6:
                flagsLow &= ~(1 << event);
                break;
            default:
                break;
        }

        // Execute the side effect for this event
        switch (event) {
            // Places the first five units on fixed tiles, resets every existing unit in slots
            // 0..29, gives the selectable ones state 9993, and then starts script 0. When
            // World.units is null none of this happens, but the event bit stays set.
            case 0:
                if (World.units != null) {
                    World.units[0].setTile(45, 6);
                    World.units[1].setTile(23, 25);
                    World.units[2].setTile(27, 25);
                    World.units[3].setTile(25, 21);
                    World.units[4].setTile(28, 23);
                    for (int i = 0; i < 30; i++) {
                        if (World.units[i] == null) {
                            continue;
                        }
                        World.units[i].reset();
                        World.units[i].action = -1;
                        if (World.units[i].isSelectable()) {
                            World.units[i].setState(9993, true);
                        }
                        World.units[i].setAnim(0, true);
                    }
                    // Runs after the loop, so it replaces the animation 0 that the loop just gave
                    // unit 0.
                    World.units[0].setAnim(8, true);

                    BoardScreen.selectedIndex = -1;
                    startScript(0);
                }
                break;
            // These events only release a step that waits on stepDone, which is the case for types
            // 1, 2, 3, 8, 12 and 14.
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 14:
            case 15:
            case 42:
            case 81:
                stepDone = true;
                break;
            case 2:
                waitFlag = false;
                stepDone = true;
                break;
            // Saves the settings before it releases the waiting step.
            case 4:
                World.saveSettings();
                stepDone = true;
                break;
            // Arms event 63 for 50000 ms. That countdown only runs on ticks when no script is
            // active.
            case 8:
                event63Timeout = 50000;
                break;
            case 9:
                // Resets unit 1 and gives it animation 19 before it releases the waiting step.
                World.units[1].reset();
                World.units[1].setAnim(19, true);
                stepDone = true;
                break;
            // Queues dialog 282, then fires events 19, 38 and 47 in that order. Event 47 re-arms
            // chainTimeout for 90000 ms, which continues the chain.
            case 10:
                Sfx.addUnit(282, 2, -1, 0, 0);
                triggerEvent(19, -1);
                triggerEvent(38, -1);
                triggerEvent(47, -1);
                break;
            case 11:
                stepDone = true;
                break;
            // chainTimeout fires the next unfired event in the chain once 5000 ms have passed on
            // idle ticks.
            case 12:
                chainTimeout = 5000;
                break;
            case 13:
                Sfx.addUnit(284, 7, -1, 0, 0);
                break;
            case 16:
                Sfx.addUnit(291, 2, -1, 0, 4);
                Sfx.addUnit(262, 2, -1, 0, 0);
                break;
            case 17:
                World.setFlag(8, true);
                break;
            // Switches to the transition screen. gameState is -666 while the screen is set up and
            // 15 afterwards, and phase 0 lets updateTransition scroll until the view stops.
            case 18: {
                GameCanvas.gameState = -666;
                GameView.resetViewport();
                phase = 0;
                GameCanvas.setList(new int[] { 365 }, GameUtils.getScreenWidth(), GameUtils.getScreenHeight(), GameUtils.getScreenWidth(), GameUtils.getScreenHeight(), 1);
                GameCanvas.autoScroll = true;
                Sfx.finished = false;
                GameCanvas.setButtons(-1, -1);
                GameCanvas.gameState = 15;
                break;
            }
            // readyFlag is cleared before script 64 starts, and that script fires event 73 when it
            // ends.
            case 20:
                readyFlag = false;
                startScript(64);
                break;
            case 21:
                chainTimeout = 10000;
                break;
            // Queues dialog 281 and fires event 12, which re-arms chainTimeout for 5000 ms so that
            // the chain moves on to event 10.
            case 22:
                Sfx.addUnit(281, 2, -1, 0, 4);
                triggerEvent(12, -1);
                break;
            // Event 13 fires after 1000 ms of idle ticks, and its only effect is dialog 284.
            case 23:
                event13Timeout = 1000;
                break;
            case 24:
                speed = 1;
                break;
            case 25:
                Sfx.addUnit(271, 7, -1, 0, 0);
                break;
            case 36:
                stepDone = true;
                break;
            // Turns unit 3 into type 503, refreshes its sprite data and the unit, restarts its
            // default action, and then releases the waiting step.
            case 37:
                World.units[3].reset();
                World.units[3].setType(503);
                SpriteData.refresh(3);
                World.units[3].refresh();
                World.units[3].action = World.units[3].currentAction;
                stepDone = true;
                break;
            case 39:
                Sfx.addUnit(285, 7, -1, 0, 0);
                break;
            case 40:
                Sfx.addUnit(287, 7, -1, 0, 0);
                break;
            // Sets up the pair of units for script 67.
            case 41:
                chooseTarget();
                break;
            // Needs unitA and unitB to hold valid slots, as chooseTarget leaves them. It puts the
            // pair side by side on tiles 10,26 and 11,26.
            case 43:
                stepDone = true;
                World.units[unitA].reset();
                World.units[unitA].setAnim(0, true);
                World.units[unitA].setTile(10, 26);
                World.units[unitB].reset();
                World.units[unitB].setAnim(1, true);
                World.units[unitB].setTile(11, 26);
                break;
            // Gives item 3 only if the party does not have it yet.
            case 44:
                stepDone = true;
                if (!World.hasItem(3)) {
                    World.setItem(3, 1, true);
                }
                break;
            case 46:
                BoardScreen.pauseBlinkers();
                break;
            case 47:
                chainTimeout = 90000;
                break;
            // Script 74 fires event 49 when it ends, and event 49 re-arms the chain for 60000 ms.
            case 48:
                startScript(74);
                break;
            case 49:
                chainTimeout = 60000;
                break;
            // Event 50 is the last link of the chain; it only records its bit and arms nothing.
            case 50:
                break;
            case 52:
                Sfx.addUnit(297, 7, -1, 0, 0);
                break;
            case 53:
                Sfx.addUnit(290, 7, -1, 0, 0);
                break;
            case 54:
                Sfx.addUnit(289, 7, -1, 0, 0);
                break;
            // The four events share one dialog line.
            case 55:
            case 56:
            case 57:
            case 58:
                Sfx.addUnit(269, 7, -1, 0, 4);
                break;
            case 61:
                Sfx.addUnit(298, 7, -1, 0, 0);
                break;
            case 62:
                Sfx.addUnit(294, 7, -1, 0, 4);
                break;
            // Places two new units in slot World.nextUnitSlot and the slot after it, but only when
            // World.canPlace allows it. Each unit lands on a free tile inside one of two
            // rectangles, gets an age from GameUtils.randomRange(18, 35) and type 761.
            case 63:
                Sfx.addUnit(288, 2, -1, 0, 4);
                if (World.canPlace(2, World.nextUnitSlot, 0, 1)) {
                    for (int i = World.nextUnitSlot; i <= World.nextUnitSlot + 1; i++) {
                        // Rectangle 8 or 34 of SpriteData.bounds. Each rectangle is stored as four
                        // values starting at index * 4: min x, min y, max x, max y.
                        int index = GameUtils.randomRange(0, 1) == 0 ? 8 : 34;
                        int xx;
                        int yy;
                        // Pick a random free tile inside the chosen area
                        do {
                            int w = GameUtils.randomRange(1, SpriteData.bounds[(index << 2) + 2] - SpriteData.bounds[(index << 2) + 0] + 1);
                            int h = GameUtils.randomRange(1, SpriteData.bounds[(index << 2) + 3] - SpriteData.bounds[(index << 2) + 1] + 1);

                            // w starts at 1, so xx = min x + w - 1 and w = 1 gives the left edge.
                            // For bounds 10..14, the range passed for w is 1..5.
                            xx = SpriteData.bounds[(index << 2) + 0] + w - 1;
                            yy = SpriteData.bounds[(index << 2) + 1] + h - 1;
                        } while (World.hasTile(xx, yy, 2));
                        // The draw is repeated while World.hasTile(xx, yy, 2) is true, so the unit
                        // only lands on a tile where that check fails.
                        World.units[i].setTile(xx, yy);
                        World.units[i].setAge((short) GameUtils.randomRange(18, 35));
                        World.units[i].setType(761);
                        SpriteData.refresh(i);
                        World.units[i].refresh();
                    }
                    // nextUnitSlot moves past the two units just placed, so the next placement
                    // uses fresh slots.
                    World.nextUnitSlot += 2;
                    // Runs after the slot counter has moved, so the recount and the sort both see
                    // the two new units.
                    World.recountUnits();
                    World.sortSprites();
                }
                break;
            case 64:
                World.setPhase(24);
                break;
            case 65:
                Sfx.addUnit(293, 2, -1, 0, 4);
                break;
            case 67:
                World.setPhase(28);
                break;
            case 72:
                Sfx.addUnit(295, 7, -1, 0, 0);
                break;
            // A value of 0 makes event 74 fire on the first idle tick with map mode 0, with no
            // delay.
            case 73:
                event74Timeout = 0;
                break;
            case 74:
                Sfx.addUnit(296, 2, -1, 0, 4);
                break;
            // Event 76 fires after 2000 ms of idle ticks.
            case 75:
                event76Timeout = 2000;
                break;
            // Queues dialog 280 and turns every active, unfinished and selectable unit into type
            // 568.
            case 76:
                Sfx.addUnit(280, 2, -1, 0, 4);
                for (int i = 0; i < 30; i++) {
                    if (World.units[i] != null && World.units[i].isActive() && !World.units[i].isDone()
                            && World.units[i].isSelectable()) {
                        World.units[i].reset();
                        World.units[i].setType(568);
                        SpriteData.refresh(i);
                        World.units[i].refresh();
                    }
                }
                break;
            // Event 78 fires after 60000 ms of idle ticks.
            case 77:
                event78Timeout = 60000;
                break;
            case 78:
                Sfx.addUnit(299, 2, -1, 0, 4);
                break;
            case 79:
                // The only event that passes its argument on to Sfx.
                Sfx.addUnit(300, 2, -1, 0, 4, arg);
                break;
            case 80:
                Sfx.addUnit(292, 2, -1, 0, 4);
                break;
            case 82:
                // Fired from a type 4 step when the open dialog has id 260.
                GameCanvas.refreshSoundA();
                break;
            default:
                break;
        }
    }

    /**
     * Determines if the given event has already fired.
     */
    public static boolean isFlagSet(int event) {
        // Shifts the chosen word right and tests its lowest bit. For example, event 70 tests bit 6
        // of flagsHigh.
        if (event >= 64) {
            if (((flagsHigh >> (event - 64)) & 1) == 1) {
                return true;
            }
        } else if (event >= 32) {
            if (((flagsMid >> (event - 32)) & 1) == 1) {
                return true;
            }
        } else {
            if (((flagsLow >> event) & 1) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ID of the active script, or -1 if none is running.
     */
    public static int getScriptId() {
        // Still returns the id while a start is deferred.
        return scriptId;
    }

    /**
     * Initiates execution of the specified script.
     */
    private static void startScript(int id) {
        // Bail out if the ID is invalid
        if (id < 0 || id >= GameCanvas.scriptData.length) {
            return;
        }

        // Reset execution pointer
        scriptId = id;
        // The script id doubles as the index of its first row in GameCanvas.scriptData, so all scripts
        // share one table and a script's steps are the consecutive rows that follow it. Ids
        // outside the table are rejected above.
        stepIndex = id;

        // Defer execution while a dialog is open or the map view is busy
        if (Sfx.active || BoardScreen.mode != 0) {
            // update retries on each tick and loads the step only once Sfx is inactive and
            // BoardScreen.mode is 0. Because scriptId is already set, isActive reports true in the
            // meantime.
            suspended = true;
            return;
        }

        // Load and execute the first command immediately
        loadStep();
        runStep();
    }

    /**
     * Advances the active script by the given delta time.
     */
    public static void update(long dt) {
        // Resume deferred execution once nothing blocks it anymore
        if (suspended) {
            // The step is loaded only once both the dialog and the map view are idle.
            if (!Sfx.active && BoardScreen.mode == 0) {
                suspended = false;
                loadStep();
                runStep();
            }
            // While a start is deferred nothing else runs, not even the event countdowns.
            return;
        }

        // No script running: tick the event timers
        if (scriptId == -1 || stepIndex == -1) {
            // chainTimeout only counts down while no dialog is open and the world is idle. If it
            // expires while the map view is busy, it is held at 0 so it fires on the first tick
            // with mode 0.
            if (chainTimeout != -1 && !Sfx.active && !World.isBusy()
                    && (chainTimeout -= dt) <= 0) {
                // Example of the whole chain: the first expiry fires 22, which re-arms 5000 ms
                // through event 12; the next fires 10, which re-arms 90000 ms through 47; the next
                // fires 48, which starts script 74, and the end of that script re-arms 60000 ms
                // through 49; the last fires 50, which arms nothing.
                if (BoardScreen.mode == 0) {
                    // Set to -1 before the trigger so that the fired event can arm it again;
                    // setting it afterwards would throw the new value away.
                    chainTimeout = -1;
                    if (!isFlagSet(22)) {
                        triggerEvent(22, -1);
                    } else if (!isFlagSet(10)) {
                        triggerEvent(10, -1);
                    } else if (!isFlagSet(48)) {
                        triggerEvent(48, -1);
                    } else if (!isFlagSet(50)) {
                        triggerEvent(50, -1);
                    }
                } else {
                    chainTimeout = 0;
                }
            }

            // These countdowns stop at zero while the map view is busy. The condition therefore
            // stays true and the event fires on the first idle tick.
            if (event13Timeout != -1 && (event13Timeout = Math.max(event13Timeout - dt, 0)) <= 0 && BoardScreen.mode == 0) {
                event13Timeout = -1;
                if (!isFlagSet(13)) {
                    triggerEvent(13, -1);
                }
            }

            // Armed for 50000 ms by event 8, and event 63 adds two units.
            if (event63Timeout != -1 && (event63Timeout = Math.max(event63Timeout - dt, 0)) <= 0 && BoardScreen.mode == 0) {
                event63Timeout = -1;
                if (!isFlagSet(63)) {
                    triggerEvent(63, -1);
                }
            }

            // Armed with 0 by event 73, so it fires on the first idle tick in map mode 0.
            if (event74Timeout != -1 && (event74Timeout = Math.max(event74Timeout - dt, 0)) <= 0 && BoardScreen.mode == 0) {
                event74Timeout = -1;
                if (!isFlagSet(74)) {
                    triggerEvent(74, -1);
                }
            }

            // Armed for 2000 ms by event 75.
            if (event76Timeout != -1 && (event76Timeout = Math.max(event76Timeout - dt, 0)) <= 0 && BoardScreen.mode == 0) {
                event76Timeout = -1;
                if (!isFlagSet(76)) {
                    triggerEvent(76, -1);
                }
            }

            // Armed for 60000 ms by event 77.
            if (event78Timeout != -1 && (event78Timeout = Math.max(event78Timeout - dt, 0)) <= 0 && BoardScreen.mode == 0) {
                event78Timeout = -1;
                if (!isFlagSet(78)) {
                    triggerEvent(78, -1);
                }
            }
            // Returning here keeps the step code below from reading scriptData with a stepIndex of
            // -1.
            return;
        }

        // Advance the current step if it has completed
        if (isStepComplete()) {
            // The finishing step may have set dirty, so the tile view is refreshed once more
            // before clearTimers resets the flag.
            if (dirty) {
                GameView.resetTileView();
            }

            // If more script steps remain, move to the next and continue
            if (cmdSub != 1 && stepIndex < GameCanvas.scriptData.length - 1) {
                // A jump left by a timed-out type 2 step replaces the normal increment.
                // returnIndex keeps the row that jumped, so that a later type 8 step of script 0
                // can skip the rows before it.
                if (jumpIndex == -1) {
                    stepIndex++;
                } else {
                    returnIndex = stepIndex;
                    stepIndex = jumpIndex;
                }
                // Runs before loadStep and runStep so the new step starts with timer, stepTimer,
                // jumpIndex and stepDone reset. A stepDone left over from the previous step would
                // end the new one at once.
                clearTimers();
                loadStep();
                runStep();
                return;
            }

            // Store the ID of the completed script
            int id = scriptId;
            clearState();

            switch (id) {
                case 0:
                    // Event 21 arms chainTimeout for 10000 ms. Unit 0 then becomes type 30 with
                    // its default action, and the introduction ends.
                    triggerEvent(21, -1);
                    BoardScreen.startCountdown();
                    World.units[0].setType(30);
                    SpriteData.refresh(0);
                    World.units[0].refresh();
                    World.units[0].action = World.units[0].currentAction;
                    World.endIntroduction();
                    break;

                case 51:
                    // Resume script 0 at the saved step
                    scriptId = 0;
                    // pendingIndex comes from suspendScript: either the row that was interrupted
                    // or, if a type 2 timeout was pending, that row's jump target.
                    stepIndex = pendingIndex;
                    loadStep();
                    runStep();
                    // Cleared only after runStep because a type 8 row of script 0 reads it to skip
                    // ahead while resuming.
                    pendingIndex = -1;
                    break;

                case 53:
                    // Re-arms the chain, so its next event fires after 60000 ms of idle ticks.
                    chainTimeout = 60000;
                    break;

                case 55:
                    // Every active, unfinished unit is reset and loses its action before event 18
                    // opens the transition screen.
                    for (int j = 0; j < 30; j++) {
                        if (World.units[j] == null || !World.units[j].isActive()
                                || World.units[j].isDone()) {
                            continue;
                        }
                        World.units[j].reset();
                        World.units[j].action = -1;
                    }
                    triggerEvent(18, -1);
                    break;

                case 61:
                    // gameState 14 makes isEndingRunning report true, and phase 0 lets
                    // updateFinale start with the scroll.
                    GameCanvas.gameState = 14;
                    GameView.resetViewport();
                    phase = 0;
                    GameCanvas.setButtons(-1, -1);
                    break;

                case 64:
                    // Event 73 sets event 74 to fire on the next idle tick.
                    triggerEvent(73, -1);
                    break;

                case 67:
                    // Unfreezes the active, unlocked units that chooseTarget froze. It then fires
                    // event 19, and event 8, which arms event 63 for 50000 ms.
                    for (int j = 0; j < 30; j++) {
                        if (World.units[j] != null && World.units[j].isActive() && !World.units[j].isLocked()) {
                            World.units[j].actor.setFrozen(false);
                        }
                    }
                    triggerEvent(19, -1);
                    triggerEvent(8, -1);
                    break;

                case 74:
                    // Event 49 re-arms the chain for 60000 ms.
                    triggerEvent(49, -1);
                    break;

                default:
                    break;
            }
            return;
        }

        // Execute script logic for the active step
        switch (cmdType) {
            // Move the camera and hold it for the given number of seconds
            case 0:
                // Set the camera target if not already set
                if (!targetSet) {
                    // The target is set only once per step. Script 61 follows focusUnit, script 64
                    // follows unitC or the remembered spot, and every other script centers on a
                    // packed tile. Value 3 of the row, times 1000, is passed to each camera call.
                    if (scriptId == 61) {
                        BoardScreen.moveCursorTo(BoardScreen.boardWidth / 2, BoardScreen.boardHeight / 2);
                        BoardScreen.moveCameraToActor(World.units[focusUnit].actor, GameCanvas.scriptData[stepIndex][3] * 1000);
                    } else if (scriptId == 64) {
                        if (GameCanvas.scriptData[stepIndex][2] == -1) {
                            BoardScreen.moveCameraToActor(World.units[unitC].actor, GameCanvas.scriptData[stepIndex][3] * 1000);
                        } else {
                            BoardScreen.centerCameraOnTile(spotX, spotY, GameCanvas.scriptData[stepIndex][3] * 1000);
                        }
                    } else {
                        // x in high byte, y in low byte
                        int xx = GameCanvas.scriptData[stepIndex][2] >> 8;
                        // For example, a value of 0x0A05 gives x 10 and y 5. A row value of -1
                        // shifts to an xx of -1, because the arithmetic shift keeps the sign, and
                        // that selects the remembered spot.
                        int yy = GameCanvas.scriptData[stepIndex][2] & 0xFF;
                        // -1 means the remembered spot
                        if (xx == -1 || yy == -1) {
                            xx = spotX;
                            yy = spotY;
                        }
                        BoardScreen.centerCameraOnTile(xx, yy, GameCanvas.scriptData[stepIndex][3] * 1000);
                    }
                    targetSet = true;
                }

                // Begin countdown for the prescribed number of seconds
                if (targetSet && GameView.getScrollDelay() < 0 && timer == -1) {
                    // The hold countdown starts only after the scroll has ended, once
                    // getScrollDelay is below 0, and it starts just once because timer then leaves
                    // -1. A row with only four values holds for 0 ms.
                    if (GameCanvas.scriptData[stepIndex].length > 4) {
                        // Seconds -> milliseconds
                        timer = GameCanvas.scriptData[stepIndex][4] * 1000;
                    } else {
                        timer = 0;
                    }
                }

                // Clamped at 0 because isStepComplete waits for exactly 0.
                if (timer >= 0) {
                    timer -= dt;
                    if (timer < 0) {
                        timer = 0;
                    }
                }
                break;

            case 2:
                // Only a type 2 row with a timeout sets stepTimer. At 0 the step ends through the
                // jump in isStepComplete.
                if (stepTimer != -1) {
                    stepTimer -= dt;
                    if (stepTimer < 0) {
                        stepTimer = 0;
                    }
                }
                break;

            case 3:
            case 8:
            case 10:
            case 13:
                // Clamped at 0. Types 3 and 8 can still end earlier through stepDone.
                if (timer != -1) {
                    timer -= dt;
                    if (timer < 0) {
                        timer = 0;
                    }
                }
                break;

            case 5:
                // Only durations of 0 or more tick. For example, a duration of -1 gives -1000,
                // which stays unchanged, and isStepComplete then watches the unit's mover instead.
                if (timer > -1) {
                    timer -= dt;
                    if (timer < 0) {
                        timer = 0;
                    }
                }
                break;

            case 9:
                switch (scriptId) {
                    case 0:
                        // In script 0 the countdown comes from updateIntro, and the lock blink
                        // advances on the same tick.
                        timer -= dt;
                        if (timer < 0) {
                            timer = 0;
                        }
                        BoardScreen.updateLockBlink(dt);
                        break;
                    case 55:
                        if (timer != -1) {
                            // Toggle the marker every 200 ms
                            if (beatCounter != (int) timer / 200) {
                                beatCounter = (int) timer / 200;
                                // The assignment flips markerHidden first, and the marker's
                                // visibility then follows the new value.
                                if (markerHidden = !markerHidden) {
                                    World.marker.setVisible(false);
                                } else {
                                    World.marker.setVisible(true);
                                }
                            }
                            timer -= dt;
                            if (timer < 0) {
                                timer = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Keep the units walking towards their targets
            case 11: {
                int unit;
                // Value 2 of the row picks one unit: -2 means unitB, and -1 means every unit. step
                // is called on each tick so that the walk goes on.
                if ((unit = GameCanvas.scriptData[stepIndex][2]) != -1) {
                    if (unit == -2) {
                        unit = unitB;
                    }
                    World.units[unit].step();
                    break;
                }
                for (int j = 0; j < 30; j++) {
                    if (World.units[j] != null) {
                        World.units[j].step();
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Starts executing the step that was loaded last.
     */
    private static void runStep() {
        // Scratch values for the packed tile coordinates used by several step types.
        int m = 0;
        int n = 0;

        switch (cmdType) {
            // Camera step
            case 0:
                // Value 1 of the row: -2 leaves the view as it is, -1 remembers the tile at the
                // view center in spotX and spotY, and any other value is a packed tile the camera
                // centers on with no delay.
                if (GameCanvas.scriptData[stepIndex][1] != -2) {
                    if (GameCanvas.scriptData[stepIndex][1] == -1) {
                        // Remember the tile at the center of the view
                        spotX = GameUtils.pixelToTileX(BoardScreen.boardWidth / 2);
                        spotY = GameUtils.pixelToTileY(BoardScreen.boardHeight / 2);
                    } else {
                        BoardScreen.centerCameraOnTile(GameCanvas.scriptData[stepIndex][1] >> 8, GameCanvas.scriptData[stepIndex][1] & 0xFF, 0L);
                    }
                }
                dirty = true;
                // If a unit is being touched (outside script 61), it is deselected and gets
                // animation 1. In script 0, if World.hasTile(..., 1) is true for the tile below
                // it, the unit becomes type 759 and its posX and posY + 1 become the remembered
                // spot.
                if (BoardScreen.touchState != 0 && scriptId != 61) {
                    int selected = BoardScreen.selectedIndex;
                    BoardScreen.deselect();
                    World.units[selected].setAnim(1, true);
                    if (scriptId == 0 && World.hasTile(World.units[selected].actor.tileX,
                            World.units[selected].actor.tileY + 1, 1)) {
                        World.units[selected].setType(759);
                        SpriteData.refresh(selected);
                        World.units[selected].refresh();
                        spotX = World.units[selected].posX;
                        spotY = World.units[selected].posY + 1;
                    }
                }
                break;

            // Pan the camera at the given speed to the given position.
            case 1: {
                // Row layout: value 1 is the packed tile to center on, values 2 and 3 are the
                // cursor position in percent of the board size, and value 4 is the scroll speed.
                m = GameCanvas.scriptData[stepIndex][1];
                // x in high byte, y in low byte
                int xx = m >> 8;
                int yy = m & 0xFF;

                // View position in percent of the view size
                int x = GameCanvas.scriptData[stepIndex][2];
                int y = GameCanvas.scriptData[stepIndex][3];
                int s = x;
                int t = y;
                // Defaults to the center if invalid
                if (x == -1 || y == -1) {
                    s = BoardScreen.boardWidth / 2;
                    t = BoardScreen.boardHeight / 2;
                } else {
                    // For example, 50 and 25 on a 240 by 320 board put the cursor at 120, 80.
                    s = BoardScreen.boardWidth * s / 100;
                    t = BoardScreen.boardHeight * t / 100;
                }
                BoardScreen.moveCursorTo(s, t);

                // Move camera to target
                BoardScreen.centerCameraOnTile(xx, yy, 0L);
                // Set scrolling speed
                speed = GameCanvas.scriptData[stepIndex][4];
                // The step itself then waits for an event to set stepDone.
                hasTarget = true;

                // Only while event 7 has not fired, and event 2 clears the flag again.
                if (scriptId == 0 && !isFlagSet(7)) {
                    waitFlag = true;
                }
                break;
            }

            case 2:
                // Values 1 to 4 of the row set the tile area the cursor must stay in.
                areaMinCol = GameCanvas.scriptData[stepIndex][1];
                areaMaxCol = GameCanvas.scriptData[stepIndex][2];
                areaMinRow = GameCanvas.scriptData[stepIndex][3];
                areaMaxRow = GameCanvas.scriptData[stepIndex][4];

                // Optional timeout in seconds before the step jumps
                if (GameCanvas.scriptData[stepIndex].length > 6) {
                    stepTimer = GameCanvas.scriptData[stepIndex][5] * 1000;
                    speed = GameCanvas.scriptData[stepIndex][6];
                } else {
                    speed = GameCanvas.scriptData[stepIndex][5];
                }
                break;

            case 3: {
                dirty = true;
                short value;
                // A row whose value 1 is -8 is rewritten in place as a five-value camera row with
                // a fixed packed tile. This run and every later run of the same row therefore take
                // the camera path, and the early return skips the tile view refresh at the end.
                if (GameCanvas.scriptData[stepIndex].length > 1 && (value = GameCanvas.scriptData[stepIndex][1]) < 0 && value == -8) {
                    // Turn this step into a camera step
                    dirty = true;
                    cmdType = 0;
                    GameCanvas.scriptData[stepIndex] = new short[5];
                    GameCanvas.scriptData[stepIndex][0] = cmdType;
                    GameCanvas.scriptData[stepIndex][1] = -1;
                    GameCanvas.scriptData[stepIndex][2] = 11526;
                    GameCanvas.scriptData[stepIndex][3] = 8;
                    GameCanvas.scriptData[stepIndex][4] = 1;
                    return;
                }
                // Value 2 is a timeout in seconds. Without it, timer stays -1 and only stepDone
                // can end the step.
                if (GameCanvas.scriptData[stepIndex].length > 2) {
                    timer = GameCanvas.scriptData[stepIndex][2] * 1000;
                }
                break;
            }

            // Show dialog lines
            case 4: {
                int sfx;
                sfx = GameCanvas.scriptData[stepIndex][1];

                // Replace the line depending on the hero type
                if (scriptId == 61) {
                    if (World.heroType == 1) {
                        sfx = 268;
                    } else if (World.heroType == 2) {
                        sfx = 261;
                    } else if (World.heroType == 3) {
                        sfx = 258;
                    }
                } else if (scriptId == 67) {
                    BoardScreen.setOverrideIcon(-1);
                }
                // Value 3 of the row and the selected unit index are passed along with the line.
                Sfx.addUnit(sfx, 0, -1, 0, GameCanvas.scriptData[stepIndex][3], BoardScreen.selectedIndex);

                // Queue all directly following dialog steps as well
                int next = stepIndex;
                short cmd = cmdType;
                short subCmd = cmdSub;
                while (subCmd != 1 && cmd == 4) {
                    next++;
                    cmd = (short) (GameCanvas.scriptData[next][0] >> 8);
                    subCmd = (short) (GameCanvas.scriptData[next][0] & 0xFF);
                    if (cmd == 4) {
                        Sfx.addUnit(GameCanvas.scriptData[next][1], 0, -1, 0, GameCanvas.scriptData[next][3], BoardScreen.selectedIndex);
                        stepIndex = next;
                        // Copied so that a queued line marked last also ends the script.
                        cmdSub = subCmd;
                    }
                }

                // Completion requires waitingSfx to be false, and it is only cleared once the
                // dialog has been seen open. The step therefore cannot end before the queued
                // lines have started.
                waitingSfx = true;

                // Checked on the last queued row, because stepIndex has already moved there.
                if (GameCanvas.scriptData[stepIndex][1] == 279) {
                    startEvent(45);
                }
                break;
            }

            // Play animation and wait for completion
            case 5: {
                // Row layout: value 1 is the animation, value 2 the duration in seconds (negative
                // means wait on the mover), value 3 the unit or -1 for all, and value 4 set to 0
                // resets the units at the end.
                dirty = true;
                timer = GameCanvas.scriptData[stepIndex][2] * 1000;
                boolean dir = true;
                if (timer < 0) {
                    dir = false;
                }
                if (GameCanvas.scriptData[stepIndex][3] != -1) {
                    int unit;
                    // In script 61, focusUnit replaces the unit given in the row.
                    if (getScriptId() == 61) {
                        unit = focusUnit;
                    } else {
                        unit = GameCanvas.scriptData[stepIndex][3];
                    }
                    World.units[unit].setAnim(GameCanvas.scriptData[stepIndex][1], dir);
                    // A negative duration also stops the movement
                    if (!dir) {
                        World.units[unit].actor.mover.stop();
                    }
                } else {
                    int i;
                    for (i = 0; i < 30; i++) {
                        if (World.units[i] != null) {
                            World.units[i].setAnim(GameCanvas.scriptData[stepIndex][1], dir);
                        }
                    }
                }

                break;
            }

            // Place units on a map tile
            case 6:
                dirty = true;
                // x in high byte
                m = GameCanvas.scriptData[stepIndex][1] >> 8;
                // y in low byte
                n = GameCanvas.scriptData[stepIndex][1] & 0xFF;
                // Value 2, if present, names the single unit to move. Otherwise up to 30 active,
                // unfinished units other than the selected one are moved, or 10 in script 55.
                if (GameCanvas.scriptData[stepIndex].length > 2) {
                    World.units[GameCanvas.scriptData[stepIndex][2]].setTile(m, n);
                } else {
                    // Move up to the given number of active units except the selected one
                    int i;
                    int remaining = 30;
                    if (getScriptId() == 55) {
                        remaining = 10;
                    }
                    for (i = 0; i < 30; i++) {
                        if (World.units[i] != null && World.units[i].isActive() && !World.units[i].isDone() && i != BoardScreen.selectedIndex) {
                            World.units[i].setTile(m, n);
                            remaining--;
                        }
                        // Checked after the move, so in script 55 the loop stops right after the
                        // tenth unit.
                        if (remaining == 0) {
                            break;
                        }
                    }
                }
                break;

            // Change the graphics of units
            case 7:
                dirty = true;
                // Row layout: value 1 is the action index, value 2 the unit (if absent or -1, many
                // units are changed), and value 3 not equal to -1 restarts the default action.
                if (GameCanvas.scriptData[stepIndex].length > 2 && GameCanvas.scriptData[stepIndex][2] != -1) {
                    short index = GameCanvas.scriptData[stepIndex][2];
                    World.units[index].reset();
                    World.units[index].setActionIndex(GameCanvas.scriptData[stepIndex][1]);
                    SpriteData.refresh(index);
                    World.units[index].refresh();
                    // Restart default animation
                    if (GameCanvas.scriptData[stepIndex][3] != -1) {
                        World.units[index].action = World.units[index].currentAction;
                    }
                } else {
                    int i;
                    int remaining = 30;
                    // Same limit as the placement step: 10 units in script 55 and 30 otherwise,
                    // skipping the selected unit.
                    if (getScriptId() == 55) {
                        remaining = 10;
                    }
                    for (i = 0; i < 30; i++) {
                        if (World.units[i] != null && World.units[i].isActive() && !World.units[i].isDone() && i != BoardScreen.selectedIndex) {
                            World.units[i].reset();
                            World.units[i].setActionIndex(GameCanvas.scriptData[stepIndex][1]);
                            SpriteData.refresh(i);
                            World.units[i].refresh();
                            // Restart default animation
                            if (GameCanvas.scriptData[stepIndex][3] != -1) {
                                World.units[i].action = World.units[i].currentAction;
                            }
                            remaining--;
                        }
                        if (remaining == 0) {
                            break;
                        }
                    }
                }
                break;

            // Spawn sprites
            case 8: {
                // Skip ahead when resuming script 0
                if (scriptId == 0 && (pendingIndex != -1 || stepIndex < returnIndex)) {
                    // pendingIndex is cleared only after the nested runStep returns, so every
                    // consecutive type 8 row is skipped and the first row of another type runs.
                    stepIndex++;
                    loadStep();
                    runStep();
                    pendingIndex = -1;
                    break;
                }

                m = 0;
                n = 0;
                // With -1 the coordinates stay at tile 0,0.
                if (GameCanvas.scriptData[stepIndex][1] != -1) {
                    // x in high byte
                    m = GameCanvas.scriptData[stepIndex][1] >> 8;
                    // y in low byte
                    n = GameCanvas.scriptData[stepIndex][1] & 0xFF;
                }

                int type = GameCanvas.scriptData[stepIndex][2];

                // -6 centers the camera and spawns the next unit. -13 spawns a sprite at each unit
                // of the pair, two tiles lower and with the y offset reduced by 2. Any other value
                // is a sprite type placed at the packed tile.
                if (type == -6) {
                    BoardScreen.centerCameraOnTile(m, n, 0L);
                    World.spawnNextUnit();
                    dirty = true;
                } else if (type == -13) {
                    World.spawnSprite(-13, World.units[unitA].actor.tileX, World.units[unitA].actor.tileY + 2,
                            World.units[unitA].actor.offsetX, World.units[unitA].actor.offsetY - 2, false);
                    World.spawnSprite(-13, World.units[unitB].actor.tileX, World.units[unitB].actor.tileY + 2,
                            World.units[unitB].actor.offsetX, World.units[unitB].actor.offsetY - 2, false);
                } else {
                    World.spawnSprite(type, m, n, 8, 8, true);
                }

                // Without value 3, timer stays -1 and isStepComplete ends the step at once.
                if (GameCanvas.scriptData[stepIndex].length > 3) {
                    // Delay before processing the next step
                    timer = GameCanvas.scriptData[stepIndex][3] * 1000;
                    dirty = true;
                }
                break;
            }

            case 9:
                updateIntro();
                break;

            // Move units and sort them in again
            case 10: {
                // Row layout: value 1 is the unit or -1 for every selectable unit, values 2 to 4
                // are the position given to SpriteData.setSpritePos, and value 5 is the wait in
                // seconds; each moved actor is sorted in again.
                dirty = true;
                short unit = GameCanvas.scriptData[stepIndex][1];
                short x = GameCanvas.scriptData[stepIndex][2];
                short y = GameCanvas.scriptData[stepIndex][3];
                short z = GameCanvas.scriptData[stepIndex][4];
                // Delay in seconds
                timer = GameCanvas.scriptData[stepIndex][5] * 1000;
                if (unit != -1) {
                    SpriteData.setSpritePos(unit, x, y, z);
                    World.units[unit].actor.resort();
                } else {
                    for (int i = 0; i < 30; i++) {
                        if (World.units[i] == null || !World.units[i].isSelectable()) {
                            continue;
                        }
                        SpriteData.setSpritePos(i, x, y, z);
                        World.units[i].actor.resort();
                    }
                }
                break;
            }

            // Let units walk to a tile
            case 11: {
                // Row layout: value 1 is the packed target tile, value 2 the unit (-2 for unitB,
                // -1 for all), value 3 the priority, and value 4, if it is 1, selects the walking
                // unit.
                dirty = true;
                // x in high byte
                int xpos = GameCanvas.scriptData[stepIndex][1] >> 8;
                // y in low byte
                int ypos = GameCanvas.scriptData[stepIndex][1] & 0xFF;
                short p = GameCanvas.scriptData[stepIndex][3];
                int unit;
                if ((unit = GameCanvas.scriptData[stepIndex][2]) != -1) {
                    if (unit == -2) {
                        unit = unitB;
                    }
                    World.units[unit].setPriority(p);
                    World.units[unit].walkTo(xpos, ypos);
                    // Optionally select the unit
                    if (GameCanvas.scriptData[stepIndex].length > 4) {
                        if (GameCanvas.scriptData[stepIndex][4] == 1) {
                            // Touch state 1 together with selectedIndex makes the walking unit the
                            // selected one.
                            BoardScreen.setTouchState((short) 1);
                            BoardScreen.selectedIndex = unit;
                        }
                    }
                } else {
                    for (int i = 0; i < 30; i++) {
                        if (World.units[i] != null) {
                            World.units[i].setPriority(p);
                            World.units[i].walkTo(xpos, ypos);
                        }
                    }
                }
                break;
            }

            // Add the given item to the party inventory
            case 12:
                // The item is given at once, but the step only ends when some event sets stepDone.
                m = GameCanvas.scriptData[stepIndex][1];
                // Amount of the item Id to get
                n = GameCanvas.scriptData[stepIndex][2];
                World.setItem(m, n, true);
                break;

            // Pause execution for the given number of seconds
            case 13:
                timer = GameCanvas.scriptData[stepIndex][1] * 1000;
                // Cleared so that no tile refresh happens. The selection and the target type are
                // dropped before the pause starts.
                dirty = false;
                BoardScreen.deselect();
                BoardScreen.targetType = -1;
                break;

            case 14:
                // World.selectHero is called only when value 1 is 1, and then with 1. The step
                // ends on stepDone.
                if (GameCanvas.scriptData[stepIndex][1] == 1) {
                    World.selectHero(GameCanvas.scriptData[stepIndex][1]);
                }
                // The popup's slot index is kept in choiceUnitIndex so the popup can be addressed after this
                // step.
                choiceUnitIndex = Sfx.addUnit(163, 0, -1, 2, 0);
                Sfx.addToGroup(choiceUnitIndex, GameCanvas.scriptData[stepIndex][2]);
                break;

            // Block for the given number of seconds
            case 15:
                // Blocks the calling thread for the whole duration with Thread.sleep between
                // startWorker and stopWorker, and an interruption is ignored. isStepComplete ends
                // the step on the next update.
                timer = GameCanvas.scriptData[stepIndex][1] * 1000;
                GameCanvas.startWorker();
                try {
                    Thread.sleep(timer);
                } catch (Exception e) {
                }
                GameCanvas.stopWorker();
                dirty = true;
                // In script 0, unit 1 then moves to tile 12,23, becomes the selected unit with
                // type 656, and the camera snaps to it.
                if (scriptId == 0) {
                    BoardScreen.selectedIndex = 1;
                    World.units[1].setTile(12, 23);
                    BoardScreen.moveCameraToActor(World.units[1].actor, 0L);
                    World.units[1].setType(656);
                    SpriteData.refresh(1);
                    World.units[1].refresh();
                }
                break;

            default:
                break;
        }

        // One refresh for the whole step. The early return of a rewritten type 3 row skips it.
        if (dirty) {
            GameView.resetTileView();
        }
    }

    /**
     * Determines whether the current command has finished executing.
     */
    private static boolean isStepComplete() {
        switch (cmdType) {
            // Continue until movement ends and countdown elapses
            case 0:
                // Needs the target to be set, the scroll to be finished and the hold countdown at
                // exactly 0. Outside scripts 61 and 64 it then re-centers on the same tile with no
                // delay and puts the cursor back at the board center.
                if (targetSet && GameView.getScrollDelay() < 0 && timer == 0) {
                    if (scriptId != 61 && scriptId != 64) {
                        int x = GameCanvas.scriptData[stepIndex][2] >> 8;
                        int y = GameCanvas.scriptData[stepIndex][2] & 0xFF;
                        if (x == -1 || y == -1) {
                            x = spotX;
                            y = spotY;
                        }
                        BoardScreen.moveCursorTo(BoardScreen.boardWidth / 2, BoardScreen.boardHeight / 2);
                        BoardScreen.centerCameraOnTile(x, y, 0L);
                    }
                    return true;
                }
                break;

            // Ends when an event marks the step as done
            case 1:
                return stepDone;

            case 2:
                // The timeout takes priority over stepDone. update then continues at the jumpIndex
                // read from value 6 instead of the next row.
                if (stepTimer == 0) {
                    // Continue at the jump target
                    jumpIndex = GameCanvas.scriptData[stepIndex][6];
                    return true;
                }
                return stepDone;

            case 3: {
                boolean done;
                // A timer of -1 (no timeout) never equals 0, so such a step waits for stepDone.
                if (timer == 0) {
                    done = true;
                } else {
                    done = stepDone;
                }
                if (done) {
                    // On completion the cursor goes back to the board center and the camera snaps
                    // to the selected unit, if there is one.
                    BoardScreen.moveCursorTo(BoardScreen.boardWidth / 2, BoardScreen.boardHeight / 2);
                    if (BoardScreen.selectedIndex != -1) {
                        BoardScreen.moveCameraToActor(World.units[BoardScreen.selectedIndex].actor, 0L);
                    }
                }
                return done;
            }

            // End when the dialog has been closed
            case 4:
                if (!Sfx.active && !waitingSfx && !Sfx.hasQueuedUnits()) {
                    // In script 61 without a focused unit, the forced subtype 1 ends the script
                    // after this dialog.
                    if (scriptId == 61 && focusUnit == -1) {
                        cmdSub = 1;
                    }
                    return true;
                }

                if (Sfx.active && waitingSfx) {
                    // Cleared on the first tick the dialog is seen open. If that dialog's id is
                    // 260, event 82 fires.
                    waitingSfx = false;

                    if (Sfx.getCurrentId() == 260) {
                        triggerEvent(82, -1);
                    }
                }
                break;

            // End when animation completes for the given unit
            case 5:
                // A duration of 0 or more ends when the countdown reaches 0. Value 4 equal to 0
                // then resets the named unit, or every unit.
                if (timer == 0) {
                    if (GameCanvas.scriptData[stepIndex][3] != -1) {
                        short unit = GameCanvas.scriptData[stepIndex][3];
                        if (GameCanvas.scriptData[stepIndex][4] == 0) {
                            World.units[unit].reset();
                        }
                    } else {
                        int i;
                        for (i = 0; i < 30; i++) {
                            if (World.units[i] == null) {
                                continue;
                            }
                            if (GameCanvas.scriptData[stepIndex][4] == 0) {
                                World.units[i].reset();
                            }
                        }
                    }
                    return true;
                } else if (timer < 0) {
                    if (GameCanvas.scriptData[stepIndex][3] != -1) {
                        int unit;
                        if (scriptId == 61) {
                            unit = focusUnit;
                        } else {
                            unit = GameCanvas.scriptData[stepIndex][3];
                        }
                        // With a negative duration the result is true while the mover is not
                        // stopped and false once it is.
                        if (World.units[unit].actor.mover.isStopped() != true) {
                            return true;
                        }
                        return false;
                    }
                    // With no unit given, only the first non-null slot is checked, because both
                    // branches return.
                    for (int i = 0; i < 30; i++) {
                        if (World.units[i] != null) {
                            if (World.units[i].actor.mover.isStopped() != true) {
                                return true;
                            }
                            return false;
                        }
                    }
                }
                break;

            case 6:
                return true;

            case 7:
                return true;

            // End when countdown elapses
            case 8:
                // Waits while the countdown runs unless stepDone is set. A timer of -1 or 0 ends
                // the step at once.
                if (timer > 0 && !stepDone) {
                    return false;
                }

                // Pair up the two units of script 67
                if (scriptId == 67) {
                    World.units[unitB].partner = unitA;
                    World.units[unitA].partner = unitB;
                    // unitB gets type 915 when it is on side 1 and type 926 otherwise, and unitA
                    // gets the other type.
                    if (World.units[unitB].getSide() == 1) {
                        World.units[unitB].setType(915);
                        World.units[unitA].setType(926);
                    } else {
                        World.units[unitB].setType(926);
                        World.units[unitA].setType(915);
                    }
                    SpriteData.refresh(unitB);
                    SpriteData.refresh(unitA);
                    World.units[unitB].refresh();
                    World.units[unitA].refresh();
                }
                return true;

            case 9:
                switch (scriptId) {
                    case 0:
                        // In script 0, reaching 0 unlocks input and turns unit 0 back into type 30
                        // with its default action.
                        if (timer == 0) {
                            BoardScreen.unlockInput();
                            World.units[0].reset();
                            World.units[0].setType(30);
                            SpriteData.refresh(0);
                            World.units[0].refresh();
                            World.units[0].action = World.units[0].currentAction;
                            return true;
                        }
                        break;
                    case 55:
                        // In script 55, reaching 0 resets markerHidden, sets World phase 29 and
                        // gives the selectable units animation 27. In any other script a type 9
                        // step never ends.
                        if (timer == 0) {
                            markerHidden = false;
                            World.setPhase(29);
                            for (int j = 0; j < 30; j++) {
                                if (World.units[j] == null || !World.units[j].isActive() || World.units[j].isDone() || !World.units[j].isSelectable()) {
                                    continue;
                                }
                                World.units[j].setAnim(27, true);
                            }
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;

            // End when countdown elapses
            case 10:
                if (timer <= 0) {
                    return true;
                }
                return false;

            // End once movement completes for the given unit
            case 11: {
                int unit;
                // A single unit ends once both moveX and moveY are 0, and it then gets animation
                // 1.
                if ((unit = GameCanvas.scriptData[stepIndex][2]) != -1) {
                    if (unit == -2) {
                        unit = unitB;
                    }
                    if (World.units[unit].actor.moveX != 0 || World.units[unit].actor.moveY != 0) {
                        return false;
                    }
                    World.units[unit].setAnim(1, true);
                    return true;
                } else {
                    // For all units, each one gets animation 1 on every check, and the step ends
                    // as soon as any one unit has stopped.
                    boolean anyStopped = false;
                    int i;
                    for (i = 0; i < 30; i++) {
                        if (World.units[i] == null) {
                            continue;
                        }
                        World.units[i].setAnim(1, true);
                        if (World.units[i].actor.moveX == 0 && World.units[i].actor.moveY == 0) {
                            anyStopped = true;
                        }
                    }
                    if (anyStopped) {
                        for (i = 0; i < 30; i++) {
                            if (World.units[i] == null) {
                                continue;
                            }
                            World.units[i].setAnim(1, true);
                        }
                    }
                    return anyStopped;
                }
            }

            case 12:
                return stepDone;

            // End when countdown elapses
            case 13:
                if (timer <= 0) {
                    return true;
                }
                return false;

            case 14:
                // When script 0 ends this step, unit 1 goes to tile 20,23 and unit 0 is reset and
                // moved to tile 4,14.
                if (stepDone && scriptId == 0) {
                    World.units[1].setTile(20, 23);
                    World.units[1].setAnim(0, true);
                    World.units[0].reset();
                    World.units[0].action = -1;
                    World.units[0].setTile(4, 14);
                }
                return stepDone;

            // The step already waited while it ran
            case 15:
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Reads the command type and flags of the current step.
     */
    private static void loadStep() {
        // Extract type and subtype from encoded byte
        cmdType = (short) (GameCanvas.scriptData[stepIndex][0] >> 8);
        // For example, a first value of 0x0401 gives type 4 and subtype 1: a dialog row that ends
        // its script.
        cmdSub = (short) (GameCanvas.scriptData[stepIndex][0] & 0xFF);
    }

    /**
     * Determines if a script is active.
     *
     * @return <code>true</code> if a script is running, <code>false</code>
     * otherwise.
     */
    public static boolean isActive() {
        // A deferred start also counts as active, because startScript sets scriptId before it
        // defers.
        if (scriptId != -1) {
            return true;
        }
        return false;
    }

    public static void suspendScript() {
        // Interrupts the running script with script 51 and records where script 0 will continue:
        // the jump row of a type 2 step with a timeout, otherwise the current row. Resuming always
        // continues script 0, and pendingIndex survives the clearState call.
        if (stepTimer != -1) {
            pendingIndex = GameCanvas.scriptData[stepIndex][6];
        } else {
            pendingIndex = stepIndex;
        }
        clearState();
        startScript(51);
    }

    public static void restartScript() {
        // 0x80000 is bit 19, so event 19 counts as not fired again before script 55 starts.
        flagsLow &= ~0x80000L;
        startScript(55);
    }

    /**
     * Starts script 61, preparing the display when no unit is focused.
     */
    public static void startEnding() {
        menuFlag = false;
        // Without a focused unit, the first display is switched to mode 11 and shown; the finale
        // draws it in place of a unit.
        if (focusUnit == -1) {
            World.displays[0].setMode(11);
            World.displays[0].reset();
            World.displays[0].show();
        }
        startScript(61);
    }

    private static void chooseTarget() {
        // Builds the pair for script 67. unitA is kept if it is still usable; otherwise the first
        // active, unfinished, selectable unit takes its place on tile 10,26. Script 67 starts only
        // when a partner is found.
        if (BoardScreen.selectedIndex != -1) {
            BoardScreen.deselect();
        }

        choiceFlag = false;
        // Bit 19 is cleared here as well, so event 19 can fire again.
        flagsLow &= ~0x80000L;

        // Use the first usable unit if the current one is not usable
        if (unitA == -1 || World.units[unitA] == null || World.units[unitA].isDone() || !World.units[unitA].isActive()) {
            for (int j = 0; j < 30; j++) {
                if (World.units[j] == null || World.units[j].isDone() || !World.units[j].isActive() || !World.units[j].isSelectable()) {
                    continue;
                }
                unitA = j;

                World.units[unitA].reset();
                World.units[unitA].setHidden(false);
                World.units[unitA].setTile(10, 26);
                World.units[unitA].setAnim(0, true);
                World.units[unitA].setState(9992, false);
                World.units[unitA].setState(9993, false);
                World.units[unitA].action = -1;
                break;
            }
        } else {
            World.units[unitA].reset();
            World.units[unitA].setTile(10, 26);
            World.units[unitA].setAnim(0, true);
            World.units[unitA].setState(9992, false);
            World.units[unitA].setState(9993, false);
            World.units[unitA].action = -1;
        }

        int i;
        // The partner has to be on the other side
        int partnerSide = World.units[unitA].getSide() == 0 ? 1 : 0;
        for (i = 0; i < 30; i++) {
            if (World.units[i] == null || !World.units[i].isActive() || World.units[i].isLocked()) {
                continue;
            }

            // unitB is filled only while it is still -1, so the first match wins. Every other
            // active, unlocked unit except unitA is frozen, including later units of the partner
            // side.
            if (World.units[i].getSide() == partnerSide && World.units[i].isSelectable() && !World.units[i].isDone() && unitB == -1) {
                unitB = i;
            } else {
                if (i != unitA) {
                    World.units[i].actor.setFrozen(true);
                }
            }
        }

        if (unitB != -1) {
            World.units[unitB].reset();
            World.units[unitB].setTile(17, 27);
            World.units[unitB].setAnim(1, true);
            World.units[unitB].setState(9992, false);
            World.units[unitB].setState(9993, false);
            World.units[unitB].action = -1;
            World.units[unitB].setHidden(false);
            BoardScreen.centerCameraOnTile(11, 29, 0L);
            startScript(67);
        }
    }

    /**
     * Sets the first unit unless script 67 is running.
     */
    public static void setFirstUnit(int unit) {
        // While script 67 runs the pair is fixed, so the call is ignored.
        if (scriptId != 67) {
            unitA = unit;
        }
    }

    /**
     * Starts an intro step of the active script.
     */
    private static void updateIntro() {
        // Called from runStep for type 9 rows. Script 0 waits value 1 seconds with input locked
        // and units 1 to 4 on animation 8. Script 55 runs a fixed 3000 ms blink with beatCounter
        // set to 15, so the first toggle comes at the next 200 ms boundary.
        switch (scriptId) {
            case 0:
                timer = GameCanvas.scriptData[stepIndex][1] * 1000;
                BoardScreen.lockInput();
                for (int i = 1; i < 5; i++) {
                    World.units[i].setAnim(8, true);
                }
                break;
            case 55:
                timer = 3000;
                dirty = true;
                markerHidden = true;
                beatCounter = (int) timer / 200;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the closing sequence started by script 61.
     */
    public static void updateFinale(long dt) {
        // Phase 0 scrolls until the view stops and then sets World flag 15. Phases 1 and 2 last
        // 1000 ms each, so the buttons of phase 4 appear about 2 s after the scroll ends.
        if (focusUnit == -1) {
            World.displays[0].update(dt);
        }

        switch (phase) {
            case 0:
                GameView.updateScrolling(dt);

                if (!GameView.isScrolling()) {
                    phase = 1;
                    phaseTimer = 1000;

                    World.setFlag(15, true);
                }
                break;

            case 1:
                phaseTimer -= dt;
                if (phaseTimer <= 0) {
                    phase = 2;
                    phaseTimer = 1000;
                }
                break;

            case 2:
                phaseTimer -= dt;
                if (phaseTimer <= 0) {
                    phase = 4;
                }
                break;

            case 3:
                phaseTimer -= dt;
                if (phaseTimer <= 0) {
                    phase = 4;
                }
                break;

            case 4:
                GameCanvas.setButtons(21, -1);
                break;

            default:
                break;
        }
        // Keys are dispatched on every tick, but onKey ignores them until phase 4.
        GameCanvas.dispatchKeys();
    }

    /**
     * Processes button actions.
     */
    public static void onKey(int k) {
        // Keys 4, 5 and 14 restart the game once the buttons are shown.
        if (phase != 4) {
            return;
        }

        switch (k) {
            case 4:
            case 5:
            case 14:
                GameCanvas.pauseRequested = true;
                GameCanvas.restartGame();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the closing sequence.
     */
    public static void paint(Graphics graphics) {
        short shadowTop;
        short shadowHeight, shadowRadius;
        // The shadow size comes from the focused unit's actor, or else from values 1 to 3 of the
        // display's shadow.
        if (focusUnit != -1) {
            shadowTop = World.units[focusUnit].actor.shadowTop;
            shadowHeight = World.units[focusUnit].actor.shadowHeight;
            shadowRadius = World.units[focusUnit].actor.shadowRadius;
        } else {
            // Elements 1 to 3 of the display's shadow (getShadow) are used.
            shadowTop = World.displays[0].getShadow()[1];
            shadowHeight = World.displays[0].getShadow()[2];
            shadowRadius = World.displays[0].getShadow()[3];
        }

        switch (phase) {
            case 0:
                // Cleared when a full redraw is due, and always when the display is shown instead
                // of a unit.
                if (GameView.fullRedraw || focusUnit == -1) {
                    GameCanvas.clearScreen(graphics);
                }
                // The camera moves here as World.paint moves it in play (phase 0 waits for it).
                GameView.applyScroll();
                GameView.renderTiles(graphics);
                break;

            case 1:
                GameCanvas.clearScreen(graphics);
                break;

            case 2:
                GameCanvas.clearScreen(graphics);

                paintShadow(graphics, shadowTop, shadowHeight, shadowRadius);
                break;

            case 3:
                GameCanvas.clearScreen(graphics);

                paintShadow(graphics, shadowTop, shadowHeight, shadowRadius);
                break;

            case 4:
                GameCanvas.clearScreen(graphics);

                paintShadow(graphics, shadowTop, shadowHeight, shadowRadius);

                drawPrompt(graphics);

                // Re-enable entire screen for drawing
                graphics.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());

                // The icon is centered on the corner point given by edgeMargin at the bottom left
                // of the screen.
                graphics.drawImage(GameCanvas.iconsLarge[21], GameCanvas.edgeMargin, GameCanvas.height - GameCanvas.edgeMargin, Graphics.HCENTER | Graphics.VCENTER);

                GameCanvas.drawButtons(graphics, GameCanvas.height - GameCanvas.edgeMargin);
                break;

            default:
                break;
        }
        // Drawn after the phase content, so the unit or display appears on top of the shadow.
        if (focusUnit != -1) {
            GameUtils.drawActor(graphics, World.units[focusUnit].actor);
        } else {
            World.displays[0].draw(graphics, GameUtils.getScreenWidth() / 2, GameUtils.getScreenHeight() / 2);
        }
    }

    // Shows the prompt text
    private static void drawPrompt(Graphics graphics) {
        // Text 0x10B, centered horizontally at a quarter of the screen height.
        GameView.drawTextAligned(graphics, 0x10B, GameUtils.getScreenWidth() / 2, GameUtils.getScreenHeight() / 4, 3);
    }

    private static void paintShadow(Graphics g, short top, short ellipseHeight, short radius) {
        g.setColor(0x00002838);
        // Draws a column 2 * radius wide from the top of the screen down to top + 3/4 radius, then
        // an ellipse of the given height centered on the column's lower edge. For example, radius
        // 40, top 100 and height 20 on a 240 wide screen give a rectangle over x 80 to 160 with
        // height 130 and an ellipse spanning y 120 to 140.
        GameUtils.fillArea(g, GameUtils.getScreenWidth() / 2 - radius, 0, radius
                << 1, top + radius * 3 / 4);

        g.setColor(0x000182A0);
        g.fillArc(GameUtils.getScreenWidth() / 2 - radius, top + radius * 3 / 4 - ellipseHeight / 2,
                radius << 1, ellipseHeight, 0, 360);
    }

    public static boolean isEndingRunning() {
        // gameState 14 keeps this true after script 61 has ended and cleared scriptId.
        if (scriptId == 61 || GameCanvas.gameState == 14) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Advances the screen shown after event 18.
     */
    public static void updateTransition(long dt) {
        // Phase 0 scrolls until the view stops, then sets World flag 11 and goes to phase 4. In
        // phase 4 the buttons appear once autoScroll is off. updateList runs on every tick in
        // every phase.
        switch (phase) {
            case 0:
                GameView.updateScrolling(dt);
                if (!GameView.isScrolling()) {
                    phase = 4;

                    World.setFlag(11, true);
                }
                break;
            case 4:
                if (!GameCanvas.autoScroll) {
                    GameCanvas.setButtons(21, -1);
                }

                GameCanvas.dispatchKeys();
                break;
            default:
                break;
        }

        GameCanvas.updateList(dt, 0);
    }

    /**
     * Processes keys on the screen shown after event 18.
     */
    public static void onTransitionKey(int dx, int dy, int key) {
        // Scrolling and the confirm keys only act in phase 4, and clearKeys runs only then.
        if (phase != 4) {
            return;
        }

        GameCanvas.scrollBy(dx, dy);

        switch (key) {
            case 4:
            case 5:
            case 14:
                // Leaving to gameState 3 is possible only after auto scrolling has stopped. It
                // fires event 19 and clears the board.
                if (!GameCanvas.autoScroll) {
                    GameCanvas.gameState = 3;

                    GameUtils.collectGarbage();

                    triggerEvent(19, -1);

                    World.clearBoard();

                    GameCanvas.setButtons(13, 22);
                }
                break;
            default:
                break;
        }
        GameCanvas.clearKeys();
    }

    /**
     * Draws the screen shown after event 18.
     */
    public static void paintTransition(Graphics g) {
        // Phase 0 draws the scrolling tiles as in play, and phase 4 draws the splash with the
        // buttons.
        switch (phase) {
            case 0:
                if (GameView.fullRedraw) {
                    GameCanvas.clearScreen(g);
                }
                GameView.applyScroll();
                GameView.renderTiles(g);
                break;

            case 4:
                GameCanvas.drawSplash(g, null);

                GameCanvas.drawButtons(g, GameCanvas.height - GameCanvas.edgeMargin);
                break;

            default:
                break;
        }
    }
}
