import javax.microedition.lcdui.Graphics;

/**
 * Interprets script commands and tracks which story events have fired.
 */
final class EventScript {

    // Active script and its current step
    private static int scriptId = -1;
    private static int stepIndex;
    // Command type (high byte) and flags (low byte) of the current step
    public static short cmdType;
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
    // Parameters of the screen step
    public static int paramX;
    public static int paramY;
    public static int paramZ;
    public static int paramW;
    private static long stepTimer;
    // Step to continue with when a screen step has timed out
    private static int jumpIndex;
    // Step index before the last jump
    private static int returnIndex;
    // Step at which script 0 is resumed by script 51
    private static int pendingIndex;
    // Remembered map tile used by camera steps
    private static int spotX;
    private static int spotY;
    // True until the dialog lines queued by a step have been handled
    private static boolean waitingSfx;
    // Set while execution is deferred until the dialog and the map view are idle
    private static boolean suspended;
    public static int speed;
    // Fired events 0..31
    public static long flagsLow;
    // Fired events 32..63
    public static long flagsMid;
    // Fired events 64 and up
    public static long flagsHigh;
    // Countdown that fires the next of events 22, 10, 48 and 50
    private static long timeoutA;
    // Countdown that fires event 13
    private static long timeoutB;
    public static boolean waitFlag;
    // Countdown that fires event 63
    private static long timeoutC;
    // Countdown that fires event 74
    private static long timeoutD;
    // Countdown that fires event 76
    private static long timeoutE;
    // Countdown that fires event 78
    private static long timeoutF;
    // Blink state of the marker in script 55
    private static boolean soundToggle = true;
    // Last 200 ms interval in which the marker was toggled
    private static int beatCounter;
    // Current phase of the closing sequence
    private static int phase;
    // Remaining time in the current phase
    private static long phaseTimer;
    public static int focusUnit;
    public static boolean menuFlag;
    // The two units paired up by script 67
    public static int unitA;
    private static int unitB;
    public static boolean choiceFlag;
    public static boolean readyFlag;
    public static int unitC;
    // Id returned by the dialog started from an environment step
    public static int lastSfxId;

    /**
     * Clears the script state, optionally together with all event flags.
     */
    public static void resetAll(boolean event) {
        if (event) {
            // With false, only the script state is reset and the fired events are kept.
            setFlagsAll(false);
        }
        clearState();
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

    public static void resetStep() {
        // Unlike resetAll, this always clears the event flags but keeps focusUnit, menuFlag,
        // readyFlag, unitC and waitFlag.
        setFlagsAll(false);
        clearState();
        pendingIndex = -1;
        suspended = false;
        unitA = -1;
        unitB = -1;
        choiceFlag = false;
    }

    private static void clearState() {
        scriptId = -1;
        stepIndex = -1;
        cmdType = -1;
        cmdSub = -1;
        returnIndex = -1;
        spotX = -1;
        spotY = -1;
        lastSfxId = -1;
        clearTimers();
    }

    private static void clearTimers() {
        dirty = false;
        targetSet = false;
        hasTarget = false;
        paramZ = -1;
        paramW = -1;
        paramX = -1;
        paramY = -1;
        timer = -1;
        stepTimer = -1;
        jumpIndex = -1;
        stepDone = false;
        timeoutA = -1;
        timeoutB = -1;
        waitingSfx = false;
        speed = -1;
        timeoutC = -1;
        timeoutD = -1;
        timeoutE = -1;
        timeoutF = -1;
    }

    public static void setFlagsAll(boolean v) {
        if (v) {
            // -1 has every bit set, so all events 0..191 read as fired.
            flagsLow = -1;
            flagsMid = -1;
            flagsHigh = -1;
        } else {
            flagsLow = 0;
            flagsMid = 0;
            flagsHigh = 0;
        }
    }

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
        // -1 is passed as the argument, which only event 79 forwards to its dialog.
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
            flagsHigh |= (1 << (event - 64));
        } else if (event >= 32) {
            flagsMid |= (1 << (event - 32));
        } else {
            flagsLow |= (1 << event);
        }

        // Special cases that also clear themselves
        switch (event) {
            // Event 6 drops its bit right after setting it, so it is never remembered and can fire
            // again each time. Its side effect (marking the step done) still runs.
            case 6:
                flagsLow &= ~(1 << event);
                break;
            default:
                break;
        }

        // Execute the side effect for this event
        switch (event) {
            case 0:
                if (World.sprites != null) {
                    World.sprites[0].setTile(45, 6);
                    World.sprites[1].setTile(23, 25);
                    World.sprites[2].setTile(27, 25);
                    World.sprites[3].setTile(25, 21);
                    World.sprites[4].setTile(28, 23);
                    for (int i = 0; i < 30; i++) {
                        if (World.sprites[i] == null) {
                            continue;
                        }
                        World.sprites[i].reset();
                        World.sprites[i].action = -1;
                        if (World.sprites[i].isSelectable()) {
                            World.sprites[i].setState(9993, true);
                        }
                        World.sprites[i].setAnim(0, true);
                    }
                    World.sprites[0].setAnim(8, true);

                    MapView.selectedIndex = -1;
                    startScript(0);
                }
                break;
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
            case 4:
                World.refresh();
                stepDone = true;
                break;
            case 8:
                timeoutC = 50000;
                break;
            case 9:
                World.sprites[1].reset();
                World.sprites[1].setAnim(19, true);
                stepDone = true;
                break;
            case 10:
                Dialog.play(282, 2, -1, 0, 0);
                triggerEvent(19, -1);
                triggerEvent(38, -1);
                triggerEvent(47, -1);
                break;
            case 11:
                stepDone = true;
                break;
            case 12:
                timeoutA = 5000;
                break;
            case 13:
                Dialog.play(284, 7, -1, 0, 0);
                break;
            case 16:
                Dialog.play(291, 2, -1, 0, 4);
                Dialog.play(262, 2, -1, 0, 0);
                break;
            case 17:
                World.setFlag(8, true);
                break;
            case 18: {
                Game.gameState = -666;
                MapView.reset();
                phase = 0;
                int[] itemList = new int[] {
                    365
                };
                Game.setList(itemList, Utils.getViewX(), Utils.getViewY(), Utils.getViewX(), Utils.getViewY(), 1);
                Game.autoScroll = true;
                Dialog.looping = false;
                Game.setButtons(-1, -1);
                Game.gameState = 15;
                break;
            }
            case 20:
                readyFlag = false;
                startScript(64);
                break;
            case 21:
                timeoutA = 10000;
                break;
            case 22:
                Dialog.play(281, 2, -1, 0, 4);
                triggerEvent(12, -1);
                break;
            case 23:
                timeoutB = 1000;
                break;
            case 24:
                speed = 1;
                break;
            case 25:
                Dialog.play(271, 7, -1, 0, 0);
                break;
            case 36:
                stepDone = true;
                break;
            case 37:
                World.sprites[3].reset();
                World.sprites[3].setAnim(503);
                SpriteData.refresh(3);
                World.sprites[3].flush();
                World.sprites[3].action = World.sprites[3].defaultAction;
                stepDone = true;
                break;
            case 39:
                Dialog.play(285, 7, -1, 0, 0);
                break;
            case 40:
                Dialog.play(287, 7, -1, 0, 0);
                break;
            case 41:
                chooseTarget();
                break;
            case 43:
                stepDone = true;
                // unitA and unitB must have been set by chooseTarget before this event fires.
                World.sprites[unitA].reset();
                World.sprites[unitA].setAnim(0, true);
                World.sprites[unitA].setTile(10, 26);
                World.sprites[unitB].reset();
                World.sprites[unitB].setAnim(1, true);
                World.sprites[unitB].setTile(11, 26);
                break;
            case 44:
                stepDone = true;
                if (!World.hasItem(3)) {
                    World.setItem(3, 1, true);
                }
                break;
            case 46:
                MapView.showPanel();
                break;
            case 47:
                timeoutA = 90000;
                break;
            case 48:
                startScript(74);
                break;
            case 49:
                timeoutA = 60000;
                break;
            case 50:
                break;
            case 52:
                Dialog.play(297, 7, -1, 0, 0);
                break;
            case 53:
                Dialog.play(290, 7, -1, 0, 0);
                break;
            case 54:
                Dialog.play(289, 7, -1, 0, 0);
                break;
            case 55:
            case 56:
            case 57:
            case 58:
                Dialog.play(269, 7, -1, 0, 4);
                break;
            case 61:
                Dialog.play(298, 7, -1, 0, 0);
                break;
            case 62:
                Dialog.play(294, 7, -1, 0, 4);
                break;
            case 63:
                Dialog.play(288, 2, -1, 0, 4);
                if (World.canPlace(2, World.spriteBase, 0, 1)) {
                    for (int i = World.spriteBase; i <= World.spriteBase + 1; i++) {
                        // Each new sprite goes into area 8 or 34 at random. SpriteData.bounds
                        // holds four values per area: left, top, right and bottom.
                        int index = Utils.randomRange(0, 1) == 0 ? 8 : 34;
                        int xx;
                        int yy;
                        // Pick a random free tile inside the chosen area
                        do {
                            // w runs from 1 to the area width, so xx lies between left and right
                            // inclusive. The same applies to h and yy.
                            int w = Utils.randomRange(1, SpriteData.bounds[(index << 2) + 2] - SpriteData.bounds[(index << 2) + 0] + 1);
                            int h = Utils.randomRange(1, SpriteData.bounds[(index << 2) + 3] - SpriteData.bounds[(index << 2) + 1] + 1);

                            xx = SpriteData.bounds[(index << 2) + 0] + w - 1;
                            yy = SpriteData.bounds[(index << 2) + 1] + h - 1;
                        } while (World.isBlocked(xx, yy, 2));
                        World.sprites[i].setTile(xx, yy);
                        World.sprites[i].setFrame((short) Utils.randomRange(18, 35));
                        World.sprites[i].setAnim(761);
                        SpriteData.refresh(i);
                        World.sprites[i].flush();
                    }
                    // spriteBase moves past the two sprites just placed, so the next placement
                    // uses fresh slots.
                    World.spriteBase += 2;
                    World.relayout();
                    World.sortSprites();
                }
                break;
            case 64:
                World.setPhase(24);
                break;
            case 65:
                Dialog.play(293, 2, -1, 0, 4);
                break;
            case 67:
                World.setPhase(28);
                break;
            case 72:
                Dialog.play(295, 7, -1, 0, 0);
                break;
            case 73:
                // A value of 0 fires event 74 on the next idle tick.
                timeoutD = 0;
                break;
            case 74:
                Dialog.play(296, 2, -1, 0, 4);
                break;
            case 75:
                timeoutE = 2000;
                break;
            case 76:
                Dialog.play(280, 2, -1, 0, 4);
                for (int i = 0; i < 30; i++) {
                    if (World.sprites[i] != null && World.sprites[i].isActive() && !World.sprites[i].isDone()
                            && World.sprites[i].isSelectable()) {
                        World.sprites[i].reset();
                        World.sprites[i].setAnim(568);
                        SpriteData.refresh(i);
                        World.sprites[i].flush();
                    }
                }
                break;
            case 77:
                timeoutF = 60000;
                break;
            case 78:
                Dialog.play(299, 2, -1, 0, 4);
                break;
            case 79:
                Dialog.play(300, 2, -1, 0, 4, arg);
                break;
            case 80:
                Dialog.play(292, 2, -1, 0, 4);
                break;
            case 82:
                Game.refreshSoundA();
                break;
            default:
                break;
        }
    }

    /**
     * Determines if the given event has already fired.
     */
    public static boolean isFlagSet(int event) {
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
        return scriptId;
    }

    /**
     * Initiates execution of the specified script.
     */
    private static void startScript(int id) {
        // Bail out if the ID is invalid
        if (id < 0 || id >= Game.scriptData.length) {
            return;
        }

        // Reset execution pointer
        scriptId = id;
        // The script id doubles as the index of its first row in Game.scriptData, so all scripts
        // share one table and a script's steps are the consecutive rows that follow it. Ids
        // outside the table are rejected above.
        stepIndex = id;

        // Defer execution while a dialog is open or the map view is busy
        if (Dialog.paused || MapView.mode != 0) {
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
            if (!Dialog.paused && MapView.mode == 0) {
                suspended = false;
                loadStep();
                runStep();
            }
            return;
        }

        // No script running: tick the event timers
        if (scriptId == -1 || stepIndex == -1) {
            // timeoutA only counts down while no dialog is paused and the world is idle. If it
            // expires while the map view is busy, it is held at 0 so it fires on the first tick
            // with mode 0.
            if (timeoutA != -1 && !Dialog.paused && !World.isBusy()
                    && (timeoutA -= dt) <= 0) {
                if (MapView.mode == 0) {
                    timeoutA = -1;
                    // Each expiry fires the first of events 22, 10, 48 and 50 not yet fired, and
                    // several of them rearm the timer. For example, event 22 triggers 12, which
                    // sets 5000 ms; the next expiry fires 10, which triggers 47 (90000 ms). Event
                    // 48 then starts script 74, whose end fires 49 (60000 ms), and the final
                    // expiry fires 50.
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
                    timeoutA = 0;
                }
            }

            // These countdowns keep decreasing below zero while the map view is busy. The
            // condition therefore stays true and the event fires on the first idle tick.
            if (timeoutB != -1 && (timeoutB -= dt) <= 0 && MapView.mode == 0) {
                timeoutB = -1;
                if (!isFlagSet(13)) {
                    triggerEvent(13, -1);
                }
            }

            if (timeoutC != -1 && (timeoutC -= dt) <= 0 && MapView.mode == 0) {
                timeoutC = -1;
                if (!isFlagSet(63)) {
                    triggerEvent(63, -1);
                }
            }

            if (timeoutD != -1 && (timeoutD -= dt) <= 0 && MapView.mode == 0) {
                timeoutD = -1;
                if (!isFlagSet(74)) {
                    triggerEvent(74, -1);
                }
            }

            if (timeoutE != -1 && (timeoutE -= dt) <= 0 && MapView.mode == 0) {
                timeoutE = -1;
                if (!isFlagSet(76)) {
                    triggerEvent(76, -1);
                }
            }

            if (timeoutF != -1 && (timeoutF -= dt) <= 0 && MapView.mode == 0) {
                timeoutF = -1;
                if (!isFlagSet(78)) {
                    triggerEvent(78, -1);
                }
            }
            return;
        }

        // Advance the current step if it has completed
        if (isStepComplete()) {
            if (dirty) {
                Renderer.resetTileView();
            }

            // If more script steps remain, move to the next and continue
            if (cmdSub != 1 && stepIndex < Game.scriptData.length - 1) {
                // jumpIndex is only set when a screen step (type 2) times out. The index being
                // left is kept in returnIndex, which spawn steps of script 0 compare against to
                // skip rows already done.
                if (jumpIndex == -1) {
                    stepIndex++;
                } else {
                    returnIndex = stepIndex;
                    stepIndex = jumpIndex;
                }
                // The timers are cleared before the next step is loaded, so every step starts with
                // its countdowns at -1 and its camera target unset. loadStep must come before
                // runStep, because runStep dispatches on the cmdType that loadStep decodes.
                clearTimers();
                loadStep();
                runStep();
                return;
            }

            // Store the ID of the completed script
            int id = scriptId;
            // The state is cleared before the follow-up switch. Scripts started from there (script
            // 0 resumed by 51, or scripts started through triggerEvent) are therefore not wiped
            // afterwards.
            clearState();
            int n = 0;

            switch (id) {
                case 0:
                    triggerEvent(21, -1);
                    MapView.prepare();
                    World.sprites[0].setAnim(30);
                    SpriteData.refresh(0);
                    World.sprites[0].flush();
                    World.sprites[0].action = World.sprites[0].defaultAction;
                    World.loadLevel();
                    break;

                case 51:
                    // Resume script 0 at the saved step
                    scriptId = 0;
                    stepIndex = pendingIndex;
                    pendingIndex = -1;
                    loadStep();
                    runStep();
                    break;

                case 53:
                    timeoutA = 60000;
                    break;

                case 55:
                    for (int j = 0; j < 30; j++) {
                        if (World.sprites[j] == null || !World.sprites[j].isActive()
                                || World.sprites[j].isDone()) {
                            continue;
                        }
                        World.sprites[j].reset();
                        World.sprites[j].action = -1;
                    }
                    triggerEvent(18, -1);
                    break;

                case 61:
                    Game.gameState = 14;
                    MapView.reset();
                    phase = 0;
                    Game.setButtons(-1, -1);
                    break;

                case 64:
                    triggerEvent(73, -1);
                    break;

                case 67:
                    for (int j = 0; j < 30; j++) {
                        if (World.sprites[j] != null && World.sprites[j].isActive() && !World.sprites[j].isLocked()) {
                            World.sprites[j].actor.setBlocked(false);
                        }
                    }
                    triggerEvent(19, -1);
                    triggerEvent(8, -1);
                    break;

                case 74:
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
                    if (scriptId == 61) {
                        MapView.centerOn(MapView.viewWidth / 2, MapView.viewHeight / 2);
                        // Duration columns hold seconds and are converted to milliseconds here.
                        MapView.moveTo(World.sprites[focusUnit].actor, Game.scriptData[stepIndex][3] * 1000);
                    } else if (scriptId == 64) {
                        if (Game.scriptData[stepIndex][2] == -1) {
                            MapView.moveTo(World.sprites[unitC].actor, Game.scriptData[stepIndex][3] * 1000);
                        } else {
                            MapView.moveTo(spotX, spotY, (long) (Game.scriptData[stepIndex][3] * 1000));
                        }
                    } else {
                        // x in high byte, y in low byte
                        int xx = Game.scriptData[stepIndex][2] >> 8;
                        int yy = Game.scriptData[stepIndex][2] & 0xFF;
                        // -1 means the remembered spot
                        if (xx == -1 || yy == -1) {
                            xx = spotX;
                            yy = spotY;
                        }
                        MapView.moveTo(xx, yy, (long) (Game.scriptData[stepIndex][3] * 1000));
                    }
                    targetSet = true;
                }

                // Begin countdown for the prescribed number of seconds
                if (targetSet && Renderer.getScrollDelay() < 0 && timer == -1) {
                    if (Game.scriptData[stepIndex].length > 4) {
                        // Seconds -> milliseconds
                        timer = Game.scriptData[stepIndex][4] * 1000;
                    } else {
                        timer = 0;
                    }
                }

                // Countdowns are clamped at 0 because 0 means "elapsed" and -1 means "unused".
                // isStepComplete tests for exactly 0, so a countdown left negative could not
                // complete.
                if (timer >= 0) {
                    timer -= dt;
                    if (timer < 0) {
                        timer = 0;
                    }
                }
                break;

            case 2:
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
                if (timer != -1) {
                    timer -= dt;
                    if (timer < 0) {
                        timer = 0;
                    }
                }
                break;

            case 5:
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
                        timer -= dt;
                        if (timer < 0) {
                            timer = 0;
                        }
                        MapView.animate(dt);
                        break;
                    case 55:
                        if (timer != -1) {
                            // Toggle the marker every 200 ms
                            if (beatCounter != (int) timer / 200) {
                                beatCounter = (int) timer / 200;
                                // The assignment flips the blink state before it is tested, so the
                                // marker alternates on every 200 ms boundary.
                                if (soundToggle = !soundToggle) {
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
                if ((unit = Game.scriptData[stepIndex][2]) != -1) {
                    if (unit == -2) {
                        unit = unitB;
                    }
                    World.sprites[unit].step();
                    break;
                }
                for (int j = 0; j < 30; j++) {
                    if (World.sprites[j] != null) {
                        World.sprites[j].step();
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
        int m = 0;
        int n = 0;

        switch (cmdType) {
            // Camera step
            case 0:
                if (Game.scriptData[stepIndex][1] != -2) {
                    if (Game.scriptData[stepIndex][1] == -1) {
                        // Remember the tile at the center of the view
                        int tileX = Utils.toTileX(MapView.viewWidth / 2);
                        int tileY = Utils.toTileY(MapView.viewHeight / 2);
                        spotX = tileX;
                        spotY = tileY;
                    } else {
                        MapView.moveTo(Game.scriptData[stepIndex][1] >> 8, Game.scriptData[stepIndex][1] & 0xFF, 0L);
                    }
                }
                dirty = true;
                if (MapView.selectionMode != 0 && scriptId != 61) {
                    int selected = MapView.selectedIndex;
                    MapView.clearSelection();
                    World.sprites[selected].setAnim(1, true);
                    if (scriptId == 0 && World.isBlocked(World.sprites[selected].actor.tileX,
                            World.sprites[selected].actor.tileY + 1, 1)) {
                        World.sprites[selected].setAnim(759);
                        SpriteData.refresh(selected);
                        World.sprites[selected].flush();
                        spotX = World.sprites[selected].posX;
                        spotY = World.sprites[selected].posY + 1;
                    }
                }
                break;

            // Pan the camera at the given speed to the given position.
            case 1: {
                m = Game.scriptData[stepIndex][1];
                // x in high byte, y in low byte
                int xx = m >> 8;
                int yy = m & 0xFF;

                // View position in percent of the view size
                int x = Game.scriptData[stepIndex][2];
                int y = Game.scriptData[stepIndex][3];
                int s = x;
                int t = y;
                // Defaults to the center if invalid
                if (x == -1 || y == -1) {
                    s = MapView.viewWidth / 2;
                    t = MapView.viewHeight / 2;
                } else {
                    // The view position is given in percent, e.g. x 25 in a 240 pixel wide view
                    // centers on pixel 60.
                    s = MapView.viewWidth * s / 100;
                    t = MapView.viewHeight * t / 100;
                }
                MapView.centerOn(s, t);

                // Move camera to target
                MapView.moveTo(xx, yy, 0L);
                // Set scrolling speed
                speed = Game.scriptData[stepIndex][4];
                hasTarget = true;

                if (scriptId == 0 && !isFlagSet(7)) {
                    waitFlag = true;
                }
                break;
            }

            case 2:
                paramX = Game.scriptData[stepIndex][1];
                paramY = Game.scriptData[stepIndex][2];
                paramZ = Game.scriptData[stepIndex][3];
                paramW = Game.scriptData[stepIndex][4];

                // Optional timeout in seconds before the step jumps
                if (Game.scriptData[stepIndex].length > 6) {
                    stepTimer = Game.scriptData[stepIndex][5] * 1000;
                    speed = Game.scriptData[stepIndex][6];
                } else {
                    speed = Game.scriptData[stepIndex][5];
                }
                break;

            case 3: {
                dirty = true;
                short value;
                // A value of -8 in column 1 permanently rewrites this row of the shared table into
                // a camera step: no start move, target 0x2D06 (tile 45,6), a move of 8 s and a
                // hold of 1 s. Later runs of this row take the camera path directly. The return
                // skips the tile refresh at the end of runStep.
                if (Game.scriptData[stepIndex].length > 1 && (value = Game.scriptData[stepIndex][1]) < 0 && value == -8) {
                    // Turn this step into a camera step
                    dirty = true;
                    cmdType = 0;
                    Game.scriptData[stepIndex] = new short[5];
                    Game.scriptData[stepIndex][0] = cmdType;
                    Game.scriptData[stepIndex][1] = -1;
                    Game.scriptData[stepIndex][2] = 11526;
                    Game.scriptData[stepIndex][3] = 8;
                    Game.scriptData[stepIndex][4] = 1;
                    return;
                }
                if (Game.scriptData[stepIndex].length > 2) {
                    timer = Game.scriptData[stepIndex][2] * 1000;
                }
                break;
            }

            // Show dialog lines
            case 4: {
                int sfx;
                sfx = Game.scriptData[stepIndex][1];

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
                    MapView.setFocus(-1);
                }
                Dialog.play(sfx, 0, -1, 0, Game.scriptData[stepIndex][3], MapView.selectedIndex);

                // Queue all directly following dialog steps as well
                int next = stepIndex;
                short cmd = cmdType;
                short subCmd = cmdSub;
                // Every following type 4 row is queued at once, up to a row flagged as last.
                // stepIndex is left on the last queued row, so completion advances past all of
                // them together.
                while (subCmd != 1 && cmd == 4) {
                    next++;
                    cmd = (short) (Game.scriptData[next][0] >> 8);
                    subCmd = (short) (Game.scriptData[next][0] & 0xFF);
                    if (cmd == 4) {
                        Dialog.play(Game.scriptData[next][1], 0, -1, 0, Game.scriptData[next][3], MapView.selectedIndex);
                        stepIndex = next;
                    }
                }

                // Completion requires waitingSfx to be false, and it is only cleared once the
                // dialog has been seen paused. The step therefore cannot end before the queued
                // lines have started.
                waitingSfx = true;

                if (Game.scriptData[stepIndex][1] == 279) {
                    startEvent(45);
                }
                break;
            }

            // Play animation and wait for completion
            case 5: {
                dirty = true;
                timer = Game.scriptData[stepIndex][2] * 1000;
                boolean dir = true;
                // A negative duration selects the reverse direction. Case 5 in update only counts
                // down while timer is above -1, so completion then depends on the mover state
                // instead of the clock.
                if (timer < 0) {
                    dir = false;
                }
                if (Game.scriptData[stepIndex][3] != -1) {
                    int unit;
                    if (getScriptId() == 61) {
                        unit = focusUnit;
                    } else {
                        unit = Game.scriptData[stepIndex][3];
                    }
                    World.sprites[unit].setAnim(Game.scriptData[stepIndex][1], dir);
                    // A negative duration also stops the movement
                    if (!dir) {
                        World.sprites[unit].actor.mover.stop();
                    }
                } else {
                    int i;
                    for (i = 0; i < 30; i++) {
                        if (World.sprites[i] != null) {
                            World.sprites[i].setAnim(Game.scriptData[stepIndex][1], dir);
                        }
                    }
                }

                break;
            }

            // Place units on a map tile
            case 6:
                dirty = true;
                // x in high byte
                m = Game.scriptData[stepIndex][1] >> 8;
                // y in low byte
                n = Game.scriptData[stepIndex][1] & 0xFF;
                if (Game.scriptData[stepIndex].length > 2) {
                    short index = Game.scriptData[stepIndex][2];
                    World.sprites[index].setTile(m, n);
                } else {
                    // Move up to the given number of active units except the selected one
                    int i;
                    // Only active, unfinished units other than the selected one are moved. Script
                    // 55 moves at most 10 of them, the other scripts up to all 30.
                    int j = 30;
                    if (getScriptId() == 55) {
                        j = 10;
                    }
                    for (i = 0; i < 30; i++) {
                        if (World.sprites[i] != null && World.sprites[i].isActive() && !World.sprites[i].isDone() && i != MapView.selectedIndex) {
                            World.sprites[i].setTile(m, n);
                            j--;
                        }
                        if (j == 0) {
                            break;
                        }
                    }
                }
                break;

            // Change the graphics of units
            case 7:
                dirty = true;
                // Column 2 (if present and not -1) selects one unit; otherwise all eligible units
                // change, within the same cap as unit placement. Column 3 other than -1 restarts
                // the default action.
                if (Game.scriptData[stepIndex].length > 2 && Game.scriptData[stepIndex][2] != -1) {
                    short index = Game.scriptData[stepIndex][2];
                    World.sprites[index].reset();
                    World.sprites[index].setImage((int) Game.scriptData[stepIndex][1]);
                    SpriteData.refresh(index);
                    World.sprites[index].flush();
                    // Restart default animation
                    if (Game.scriptData[stepIndex][3] != -1) {
                        World.sprites[index].action = World.sprites[index].defaultAction;
                    }
                } else {
                    int i;
                    int j = 30;
                    if (getScriptId() == 55) {
                        j = 10;
                    }
                    for (i = 0; i < 30; i++) {
                        if (World.sprites[i] != null && World.sprites[i].isActive() && !World.sprites[i].isDone() && i != MapView.selectedIndex) {
                            World.sprites[i].reset();
                            World.sprites[i].setImage((int) Game.scriptData[stepIndex][1]);
                            SpriteData.refresh(i);
                            World.sprites[i].flush();
                            // Restart default animation
                            if (Game.scriptData[stepIndex][3] != -1) {
                                World.sprites[i].action = World.sprites[i].defaultAction;
                            }
                            j--;
                        }
                        if (j == 0) {
                            break;
                        }
                    }
                }
                break;

            // Spawn sprites
            case 8: {
                // Skip ahead when resuming script 0
                if (scriptId == 0 && (pendingIndex != -1 || stepIndex < returnIndex)) {
                    stepIndex++;
                    loadStep();
                    runStep();
                    pendingIndex = -1;
                    break;
                }

                m = 0;
                n = 0;
                if (Game.scriptData[stepIndex][1] != -1) {
                    // x in high byte
                    m = Game.scriptData[stepIndex][1] >> 8;
                    // y in low byte
                    n = Game.scriptData[stepIndex][1] & 0xFF;
                }

                int type = Game.scriptData[stepIndex][2];

                if (type == -6) {
                    MapView.moveTo(m, n, 0L);
                    Spawner.spawnRandomUnit();
                    dirty = true;
                } else if (type == -13) {
                    // Type -13 spawns beside both paired units, two tiles below each one's top and
                    // covering the rest of its height.
                    World.spawnSprite(-13, World.sprites[unitA].actor.tileX, World.sprites[unitA].actor.tileY + 2,
                            World.sprites[unitA].actor.width, World.sprites[unitA].actor.height - 2, false);
                    World.spawnSprite(-13, World.sprites[unitB].actor.tileX, World.sprites[unitB].actor.tileY + 2,
                            World.sprites[unitB].actor.width, World.sprites[unitB].actor.height - 2, false);
                } else {
                    // Any other type spawns in an 8×8 area at the packed tile, or at tile 0,0 when
                    // column 1 is -1.
                    World.spawnSprite(type, m, n, 8, 8, true);
                }

                if (Game.scriptData[stepIndex].length > 3) {
                    // Delay before processing the next step
                    timer = Game.scriptData[stepIndex][3] * 1000;
                    dirty = true;
                }
                break;
            }

            case 9:
                updateIntro();
                break;

            // Move units and release them
            case 10: {
                dirty = true;
                short unit = Game.scriptData[stepIndex][1];
                short x = Game.scriptData[stepIndex][2];
                short y = Game.scriptData[stepIndex][3];
                short z = Game.scriptData[stepIndex][4];
                // Delay in seconds
                timer = Game.scriptData[stepIndex][5] * 1000;
                // A unit of -1 applies the position to every selectable unit.
                if (unit != -1) {
                    SpriteData.setSpritePos(unit, (short) x, (short) y, (short) z);
                    World.sprites[unit].actor.release();
                } else {
                    for (int i = 0; i < 30; i++) {
                        if (World.sprites[i] == null || !World.sprites[i].isSelectable()) {
                            continue;
                        }
                        SpriteData.setSpritePos(i, (short) x, (short) y, (short) z);
                        World.sprites[i].actor.release();
                    }
                }
                break;
            }

            // Let units walk to a tile
            case 11: {
                dirty = true;
                // x in high byte
                int xpos = Game.scriptData[stepIndex][1] >> 8;
                // y in low byte
                int ypos = Game.scriptData[stepIndex][1] & 0xFF;
                short p = Game.scriptData[stepIndex][3];
                int unit;
                // -2 stands for the second unit paired up by script 67.
                if ((unit = Game.scriptData[stepIndex][2]) != -1) {
                    if (unit == -2) {
                        unit = unitB;
                    }
                    World.sprites[unit].setPriority(p);
                    World.sprites[unit].walkTo(xpos, ypos);
                    // Optionally select the unit
                    if (Game.scriptData[stepIndex].length > 4) {
                        if (Game.scriptData[stepIndex][4] == 1) {
                            MapView.setMode((short) 1);
                            MapView.selectedIndex = unit;
                        }
                    }
                } else {
                    for (int i = 0; i < 30; i++) {
                        if (World.sprites[i] != null) {
                            World.sprites[i].setPriority(p);
                            World.sprites[i].walkTo(xpos, ypos);
                        }
                    }
                }
                break;
            }

            // Add the given item to the party inventory
            case 12:
                m = Game.scriptData[stepIndex][1];
                // Amount of the item Id to get
                n = Game.scriptData[stepIndex][2];
                World.setItem(m, n, true);
                break;

            // Pause execution for the given number of seconds
            case 13:
                timer = Game.scriptData[stepIndex][1] * 1000;
                dirty = false;
                MapView.clearSelection();
                MapView.selectedSpot = -1;
                break;

            case 14:
                // selectHero is only called when column 1 is 1.
                if (Game.scriptData[stepIndex][1] == 1) {
                    World.selectHero(Game.scriptData[stepIndex][1]);
                }
                // The dialog id is kept in lastSfxId so the dialog can be addressed after this
                // step.
                lastSfxId = Dialog.play(163, 0, -1, 2, 0);
                Dialog.setParam(lastSfxId, Game.scriptData[stepIndex][2]);
                break;

            // Block for the given number of seconds
            case 15:
                timer = Game.scriptData[stepIndex][1] * 1000;
                Game.startWorker();
                try {
                    // This blocks the calling thread for the whole duration. The worker is started
                    // around the sleep, and the step completes immediately afterwards.
                    Thread.sleep(timer);
                } catch (Exception e) {
                }
                Game.stopWorker();
                dirty = true;
                if (scriptId == 0) {
                    MapView.selectedIndex = 1;
                    World.sprites[1].setTile(12, 23);
                    MapView.moveTo(World.sprites[1].actor, 0L);
                    World.sprites[1].setAnim(656);
                    SpriteData.refresh(1);
                    World.sprites[1].flush();
                }
                break;

            default:
                break;
        }

        if (dirty) {
            Renderer.resetTileView();
        }
    }

    /**
     * Determines whether the current command has finished executing.
     */
    private static boolean isStepComplete() {
        switch (cmdType) {
            // Continue until movement ends and countdown elapses
            case 0:
                // After the hold, the camera is snapped onto the target tile so the next step
                // starts from an exact position.
                if (targetSet && Renderer.getScrollDelay() < 0 && timer == 0) {
                    if (scriptId != 61 && scriptId != 64) {
                        int x = Game.scriptData[stepIndex][2] >> 8;
                        int y = Game.scriptData[stepIndex][2] & 0xFF;
                        if (x == -1 || y == -1) {
                            x = spotX;
                            y = spotY;
                        }
                        MapView.centerOn(MapView.viewWidth / 2, MapView.viewHeight / 2);
                        MapView.moveTo(x, y, 0L);
                    }
                    return true;
                }
                break;

            // Ends when an event marks the step as done
            case 1:
                return stepDone;

            case 2:
                if (stepTimer == 0) {
                    // Continue at the jump target
                    jumpIndex = Game.scriptData[stepIndex][6];
                    return true;
                }
                return stepDone;

            case 3: {
                boolean done;
                if (timer == 0) {
                    done = true;
                } else {
                    done = stepDone;
                }
                if (done) {
                    // When the pause ends, the view is recentered on the selected unit, if any.
                    MapView.centerOn(MapView.viewWidth / 2, MapView.viewHeight / 2);
                    if (MapView.selectedIndex != -1) {
                        MapView.moveTo(World.sprites[MapView.selectedIndex].actor, 0L);
                    }
                }
                return done;
            }

            // End when the dialog has been closed
            case 4:
                if (!Dialog.paused && !waitingSfx && !Dialog.isPlaying()) {
                    if (scriptId == 61 && focusUnit == -1) {
                        // In script 61 with no focused unit, the dialog step is marked as last, so
                        // the script ends after this dialog.
                        cmdSub = 1;
                    }
                    return true;
                }

                if (Dialog.paused && waitingSfx) {
                    waitingSfx = false;

                    if (Dialog.lastPlayed() == 260) {
                        triggerEvent(82, -1);
                    }
                }
                break;

            // End when animation completes for the given unit
            case 5:
                if (timer == 0) {
                    if (Game.scriptData[stepIndex][3] != -1) {
                        short unit = Game.scriptData[stepIndex][3];
                        if (Game.scriptData[stepIndex][4] == 0) {
                            World.sprites[unit].reset();
                        }
                    } else {
                        int i;
                        for (i = 0; i < 30; i++) {
                            if (World.sprites[i] == null) {
                                continue;
                            }
                            if (Game.scriptData[stepIndex][4] == 0) {
                                World.sprites[i].reset();
                            }
                        }
                    }
                    return true;
                } else if (timer < 0) {
                    if (Game.scriptData[stepIndex][3] != -1) {
                        int unit;
                        if (scriptId == 61) {
                            unit = focusUnit;
                        } else {
                            unit = Game.scriptData[stepIndex][3];
                        }
                        if (World.sprites[unit].actor.mover.isStopped() != true) {
                            return true;
                        }
                        return false;
                    }
                    for (int i = 0; i < 30; i++) {
                        if (World.sprites[i] != null) {
                            if (World.sprites[i].actor.mover.isStopped() != true) {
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
                if (timer > 0 && !stepDone) {
                    return false;
                }

                // Pair up the two units of script 67
                if (scriptId == 67) {
                    // Both units point at each other, and which one gets animation 915 or 926
                    // depends on the side of unitB.
                    World.sprites[unitB].partner = unitA;
                    World.sprites[unitA].partner = unitB;
                    if (World.sprites[unitB].getSide() == 1) {
                        World.sprites[unitB].setAnim(915);
                        World.sprites[unitA].setAnim(926);
                    } else {
                        World.sprites[unitB].setAnim(926);
                        World.sprites[unitA].setAnim(915);
                    }
                    SpriteData.refresh(unitB);
                    SpriteData.refresh(unitA);
                    World.sprites[unitB].flush();
                    World.sprites[unitA].flush();
                }
                return true;

            case 9:
                switch (scriptId) {
                    case 0:
                        if (timer == 0) {
                            MapView.hideAll();
                            World.sprites[0].reset();
                            World.sprites[0].setAnim(30);
                            SpriteData.refresh(0);
                            World.sprites[0].flush();
                            World.sprites[0].action = World.sprites[0].defaultAction;
                            return true;
                        }
                        break;
                    case 55:
                        if (timer == 0) {
                            soundToggle = false;
                            World.setPhase(29);
                            for (int j = 0; j < 30; j++) {
                                if (World.sprites[j] == null || !World.sprites[j].isActive() || World.sprites[j].isDone() || !World.sprites[j].isSelectable()) {
                                    continue;
                                }
                                World.sprites[j].setAnim(27, true);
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
                if ((unit = Game.scriptData[stepIndex][2]) != -1) {
                    if (unit == -2) {
                        unit = unitB;
                    }
                    // A unit has arrived when its move vector is zero, and it is then set back to
                    // animation 1.
                    if (World.sprites[unit].actor.moveX != 0 || World.sprites[unit].actor.moveY != 0) {
                        return false;
                    }
                    World.sprites[unit].setAnim(1, true);
                    return true;
                } else {
                    boolean b2 = false;
                    int i;
                    for (i = 0; i < 30; i++) {
                        if (World.sprites[i] == null) {
                            continue;
                        }
                        World.sprites[i].setAnim(1, true);
                        // The step completes as soon as any one sprite has stopped moving.
                        if (World.sprites[i].actor.moveX == 0 && World.sprites[i].actor.moveY == 0) {
                            b2 = true;
                        }
                    }
                    if (b2) {
                        for (i = 0; i < 30; i++) {
                            if (World.sprites[i] == null) {
                                continue;
                            }
                            World.sprites[i].setAnim(1, true);
                        }
                    }
                    return b2;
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
                if (stepDone && scriptId == 0) {
                    World.sprites[1].setTile(20, 23);
                    World.sprites[1].setAnim(0, true);
                    World.sprites[0].reset();
                    World.sprites[0].action = -1;
                    World.sprites[0].setTile(4, 14);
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
        cmdType = (short) (Game.scriptData[stepIndex][0] >> 8);
        cmdSub = (short) (Game.scriptData[stepIndex][0] & 0xFF);
    }

    /**
     * Determines if a script is active.
     *
     * @return <code>true</code> if a script is running, <code>false</code>
     * otherwise.
     */
    public static boolean isActive() {
        if (scriptId != -1) {
            return true;
        }
        return false;
    }

    public static void suspendScript() {
        if (stepTimer != -1) {
            // If the current screen step has a timeout, script 0 later resumes at that step's jump
            // target (column 6). Otherwise it resumes at the interrupted step itself.
            pendingIndex = Game.scriptData[stepIndex][6];
        } else {
            pendingIndex = stepIndex;
        }
        clearState();
        startScript(51);
    }

    public static void restartScript() {
        // 0x80000 is bit 19 of flagsLow, so this re-arms event 19 before script 55 runs.
        flagsLow &= ~0x80000L;
        startScript(55);
    }

    /**
     * Starts script 61, preparing the display when no unit is focused.
     */
    public static void openMenu() {
        menuFlag = false;
        // With no focused unit, the first display is shown in mode 11 and used in place of a unit
        // during the closing sequence.
        if (focusUnit == -1) {
            World.displays[0].setMode(11);
            World.displays[0].reset();
            World.displays[0].show();
        }
        startScript(61);
    }

    private static void chooseTarget() {
        if (MapView.selectedIndex != -1) {
            MapView.clearSelection();
        }

        choiceFlag = false;
        // Clears event 19 (bit 19 of flagsLow) so it can fire again when script 67 ends.
        flagsLow &= ~0x80000L;

        // Use the first usable unit if the current one is not usable
        if (unitA == -1 || World.sprites[unitA] == null || World.sprites[unitA].isDone() || !World.sprites[unitA].isActive()) {
            for (int j = 0; j < 30; j++) {
                if (World.sprites[j] == null || World.sprites[j].isDone() || !World.sprites[j].isActive() || !World.sprites[j].isSelectable()) {
                    continue;
                }
                unitA = j;

                World.sprites[unitA].reset();
                World.sprites[unitA].setHidden(false);
                World.sprites[unitA].setTile(10, 26);
                World.sprites[unitA].setAnim(0, true);
                World.sprites[unitA].setState(9992, false);
                World.sprites[unitA].setState(9993, false);
                World.sprites[unitA].action = -1;
                break;
            }
        } else {
            World.sprites[unitA].reset();
            World.sprites[unitA].setTile(10, 26);
            World.sprites[unitA].setAnim(0, true);
            World.sprites[unitA].setState(9992, false);
            World.sprites[unitA].setState(9993, false);
            World.sprites[unitA].action = -1;
        }

        int i;
        // The partner has to be on the other side
        int j = World.sprites[unitA].getSide() == 0 ? 1 : 0;
        for (i = 0; i < 30; i++) {
            if (World.sprites[i] == null || !World.sprites[i].isActive() || World.sprites[i].isLocked()) {
                continue;
            }

            // Only the first matching unit is taken, so unitB must be -1 beforehand. If none is
            // found, script 67 is not started.
            if (World.sprites[i].getSide() == j && World.sprites[i].isSelectable() && !World.sprites[i].isDone() && unitB == -1) {
                unitB = i;
            } else {
                if (i != unitA) {
                    World.sprites[i].actor.setBlocked(true);
                }
            }
        }

        if (unitB != -1) {
            World.sprites[unitB].reset();
            World.sprites[unitB].setTile(17, 27);
            World.sprites[unitB].setAnim(1, true);
            World.sprites[unitB].setState(9992, false);
            World.sprites[unitB].setState(9993, false);
            World.sprites[unitB].action = -1;
            World.sprites[unitB].setHidden(false);
            MapView.moveTo(11, 29, 0L);
            startScript(67);
        }
    }

    /**
     * Sets the first unit unless script 67 is running.
     */
    public static void setGroup(int i) {
        // While script 67 runs, the pair stays fixed.
        if (scriptId != 67) {
            unitA = i;
        }
    }

    /**
     * Starts an intro step of the active script.
     */
    private static void updateIntro() {
        switch (scriptId) {
            case 0:
                timer = Game.scriptData[stepIndex][1] * 1000;
                MapView.hide();
                for (int i = 1; i < 5; i++) {
                    World.sprites[i].setAnim(8, true);
                }
                break;
            case 55:
                timer = 3000;
                dirty = true;
                soundToggle = true;
                // Starting from 3000 ms, the interval index is 3000 / 200 = 15 and drops to 0. The
                // marker is therefore toggled about 15 times before the step ends.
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
        if (focusUnit == -1) {
            World.displays[0].update(dt);
        }

        switch (phase) {
            case 0:
                MapView.update(dt);

                // The closing sequence waits for the camera, holds for 1 s in phase 1 and another
                // 1 s in phase 2, and then stays in phase 4 waiting for a key.
                if (!MapView.isMoving()) {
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
                Game.setButtons(21, -1);
                break;

            default:
                break;
        }
        Game.dispatchKeys();
    }

    /**
     * Processes button actions.
     */
    public static void onKey(int k) {
        // Keys are ignored until the sequence has reached its final phase.
        if (phase != 4) {
            return;
        }

        switch (k) {
            case 4:
            case 5:
            case 14:
                Game.pauseRequested = true;
                Game.restartGame();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the closing sequence.
     */
    public static void paint(Graphics graphics) {
        short priority;
        short xPosition, yPosition;
        if (focusUnit != -1) {
            priority = World.sprites[focusUnit].actor.pixelX;
            xPosition = World.sprites[focusUnit].actor.pixelY;
            yPosition = World.sprites[focusUnit].actor.pixelZ;
        } else {
            // Elements 1 to 3 of the display position are used for the shadow.
            priority = World.displays[0].getPosition()[1];
            xPosition = World.displays[0].getPosition()[2];
            yPosition = World.displays[0].getPosition()[3];
        }

        switch (phase) {
            case 0:
                // With a focused unit, the screen is only cleared when the map view asks for a
                // redraw.
                if (MapView.redraw || focusUnit == -1) {
                    Game.clearScreen(graphics);
                }
                MapView.paint(graphics);
                break;

            case 1:
                Game.clearScreen(graphics);
                break;

            case 2:
                Game.clearScreen(graphics);

                paintShadow(graphics, priority, xPosition, yPosition);
                break;

            case 3:
                Game.clearScreen(graphics);

                paintShadow(graphics, priority, xPosition, yPosition);
                break;

            case 4:
                Game.clearScreen(graphics);

                paintShadow(graphics, priority, xPosition, yPosition);

                o_drawPrompt(graphics);

                // Re-enable entire screen for drawing
                graphics.setClip(0, 0, Utils.getViewX(), Utils.getViewY());

                // Anchor 3 is HCENTER | VCENTER in MIDP Graphics.
                graphics.drawImage(Game.iconsLarge[21], Game.edgeMargin, Game.height - Game.edgeMargin, 3);

                Game.drawButtons(graphics, Game.height - Game.edgeMargin);
                break;

            default:
                break;
        }
        if (focusUnit != -1) {
            Utils.drawActor(graphics, World.sprites[focusUnit].actor);
        } else {
            World.displays[0].paint(graphics, Utils.getViewX() / 2, Utils.getViewY() / 2);
        }
    }

    // Shows the prompt text
    private static void o_drawPrompt(Graphics graphics) {
        Renderer.drawText(graphics, 0x10B, Utils.getViewX() / 2, Utils.getViewY() / 4, 3);
    }

    private static void paintShadow(Graphics g, short xPosition, short yPosition, short priority) {
        g.setColor(0x00002838);
        Utils.fillArea(g, Utils.getViewX() / 2 - priority, 0, priority
                << 1, xPosition + priority * 3 / 4);

        g.setColor(0x000182A0);
        g.fillArc(Utils.getViewX() / 2 - priority, xPosition + priority * 3 / 4 - yPosition / 2,
                priority << 1, yPosition, 0, 360);
    }

    public static boolean isMenuScript() {
        if (scriptId == 61 || Game.gameState == 14) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Advances the screen shown after event 18.
     */
    public static void updateTransition(long dt) {
        switch (phase) {
            case 0:
                MapView.update(dt);
                if (!MapView.isMoving()) {
                    phase = 4;

                    World.setFlag(11, true);
                }
                break;
            case 4:
                // The buttons only appear once auto-scrolling has stopped.
                if (!Game.autoScroll) {
                    Game.setButtons(21, -1);
                }

                Game.dispatchKeys();
                break;
            default:
                break;
        }

        Game.updateList(dt, 0);
    }

    /**
     * Processes touch actions.
     */
    public static void onPointer(int x, int y, int action) {
        if (phase != 4) {
            return;
        }

        // The scroll is applied before the action. Leaving the screen is only allowed once
        // auto-scrolling has stopped.
        Game.scrollBy(x, y);

        switch (action) {
            case 4:
            case 5:
            case 14:
                if (!Game.autoScroll) {
                    Game.gameState = 3;

                    Utils.collectGarbage();

                    triggerEvent(19, -1);

                    World.clearBoard();

                    Game.setButtons(13, 22);
                }
                break;
            default:
                break;
        }
        Game.clearKeys();
    }

    /**
     * Draws the screen shown after event 18.
     */
    public static void paintTransition(Graphics g) {
        switch (phase) {
            case 0:
                if (MapView.redraw) {
                    Game.clearScreen(g);
                }
                MapView.paint(g);
                break;

            case 4:
                Game.drawSplash(g, null);

                Game.drawButtons(g, Game.height - Game.edgeMargin);
                break;

            default:
                break;
        }
    }
}
