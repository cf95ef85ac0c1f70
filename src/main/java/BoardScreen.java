/*
 * Runs the board screen: a key-driven cursor over a scrolling tile view that picks up, carries and
 * drops units, plus an overview mini map (mode 1), a unit editor (mode 2), a HUD with a scrolling
 * footer message and a circular wipe into and out of the match mini-game. init must run first,
 * because it loads boardCursor and touchHint and computes every layout position that the other
 * methods read. Each frame update(deltaMs) advances the timers, hit-tests under the cursor to pick
 * the message and icon, and keeps the selection valid. handleKey routes input by mode and overlay,
 * and paint draws the cursor, tutorial arrows, mini map, editor, HUD and wipe. All state is static
 * and shared: selectedIndex indexes World.units, touchState is the cursor's pick-up state, changed
 * only through setTouchState, and mode chooses which input and paint paths run.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardScreen {
    /**
     * Screen mode: 0 is the board, 1 the mini map (entered with key 5), 2 the unit editor (entered
     * through openEditor). update, handleKey and paint each branch on it.
     */
    public static int mode;
    /**
     * Cursor state: 0 free, 1 a unit selected and followed by the camera, 2 a unit carried at the
     * cursor, 3 the drop animation, which update turns back into 1 once the cursor animation ends.
     * It is -1 until init sets 0.
     */
    public static short touchState = -1;
    /**
     * Cursor sprite, loaded in init. setTouchState picks its animation, and paintMenu reuses it as
     * the row pointer in the editor.
     */
    public static Sprite boardCursor;
    /**
     * Cursor centre in view pixels. moveCursorTo keeps it at least half a hit box inside the view.
     */
    public static int touchX;
    private static int touchY;
    /**
     * Hit box width used by findActorAt, the selection test and the dirty rectangles around the
     * cursor.
     */
    public static int cursorW;
    private static int cursorH;
    /**
     * Set by handleKey when a direction is pressed and read in update to decide between counting
     * idle time and hold time.
     */
    private static boolean pressed = false;
    /**
     * Time since the last direction input. In state 0 a unit is selected only while this is
     * between 200 and 500 ms.
     */
    private static long idleMillis;
    /**
     * Time a direction has been held. update turns it into dragStep.
     */
    private static long holdMillis;
    /**
     * Extra pixels per move, added to the fixed 10-pixel step in handleBoardKey. It ranges from 0
     * to 20.
     */
    private static int dragStep;
    /**
     * Index into World.units, or -1 when nothing is selected. Many paths index
     * World.units[selectedIndex] without a check, so they are only reached while this is not
     * -1.
     */
    public static int selectedIndex = -1;
    /**
     * Cursor travel since the current unit was selected, in pixels, reset to 0 on selection. When
     * either axis reaches 20 the unit is dropped from selection and the cursor is moved beside it.
     */
    private static short dragX;
    private static short dragY;
    /**
     * Duration passed to the camera scroll when following the selected unit. While it is above 0,
     * moveCursorTo never scrolls the camera, so a running scroll isn't interrupted.
     */
    private static long dwellMillis;
    /**
     * The selected unit's currentAction, saved when a match starts, because the unit's command is
     * cleared right after.
     */
    public static int matchAction;
    /**
     * Editor row, 0 to 4: 0 switches the unit, 1 to 3 are stats, 4 is the name.
     */
    private static int menuIndex;
    /**
     * Top of the stat rows under the editor panel: screen height minus 90.
     */
    private static int panelTop;
    private static int menuMidY;
    /**
     * Editor layout values. They stay -1 until resetNameInput computes them the first time, and
     * are not recomputed after that.
     */
    private static int rowGap = -1;
    private static int itemWidth = -1;
    private static int itemSpacing = -1;
    private static int menuX;
    /**
     * Loops from 0 to 500 ms in the editor and sets how far the row arrows have moved out.
     */
    private static long pulseMillis;
    /**
     * False while the editor moves between rows, true while left and right change the value of the
     * current row.
     */
    private static boolean editMode;
    private static int nameIndex;
    /**
     * The name being edited, 5 letters, filled by resetNameInput. Up and down change the letter at
     * nameIndex.
     */
    private static char[] nameChars;
    /**
     * Cleared by paint while a touch hint stands near the cursor, so the direction arrows are not
     * drawn over it. updateBlink also stops blinking them then.
     */
    private static boolean showArrows;
    /**
     * Vertical slide of the top info bar, 0 hidden to 15 shown. paintHud draws the bar and its
     * icons relative to it.
     */
    private static int barY = 0;
    /**
     * HUD column positions computed once in init from the screen width and icon sizes. labelX is
     * -1 when the unit label has no room.
     */
    public static int iconLeftX;
    private static int iconRightX;
    public static int statX1;
    public static int statX2;
    public static int statX3;
    private static int labelX;
    public static int labelWidth;
    private static int barStartX;
    private static int barStep;
    private static int pad;
    public static int rightEdgeX;
    public static int footerY;
    public static int footerTextY;
    /**
     * Pixels the footer message has scrolled. It restarts at 0 when the message changes or has
     * scrolled fully past.
     */
    public static int messageScroll = 0;
    private static int messageWidth = 0;
    public static int messageId = -1;
    /**
     * Size of a unit dot on the mini map: 3 percent of the shorter screen side. ringW and ringH
     * scale the marked places from it.
     */
    private static int markerSize;
    private static int ringW;
    private static int ringH;
    /**
     * The selected dot's pulse: pulseOffset rises from 0 to markerSize and back, pulseTime counts
     * ms in the current half, and pulseDir is negative while shrinking.
     */
    private static int pulseOffset;
    private static int pulseDir;
    private static int pulseTime;
    private static int separatorX;
    private static int separator2X;
    private static int levelIconX;
    private static int levelTextX;
    public static int screenW;
    /**
     * Size of the board view: the full width, and the height minus the 30-pixel footer. boardWidth
     * and boardHeight copy it for the camera math.
     */
    private static int viewW;
    private static int viewH;
    public static int boardWidth;
    public static int boardHeight;
    /**
     * Width and height of the middle zone, 55 percent of the view, in which the cursor moves
     * without scrolling the camera.
     */
    private static int xMargin;
    private static int yMargin;
    /**
     * True while key 9 may start a match for the selected unit. update recomputes it each board
     * frame.
     */
    private static boolean commandReady;
    /**
     * Tutorial arrows, created only when GameCanvas.hasArrows(), so every use checks them for
     * null. touchHint is always created.
     */
    private static Actor horizontalArrow;
    private static Actor verticalArrow;
    private static Actor touchHint;
    /**
     * Blink timers: the arrows' and the touch hint's labels toggle every 500 ms.
     */
    private static long arrowBlinkMs;
    private static boolean arrowVisible;
    private static boolean hintDrawn;
    private static long hintBlinkMs;
    public static boolean hintVisible;
    /**
     * Type of the actor last found under the cursor, or -1.
     */
    public static int targetType;
    /**
     * Set by lockInput. It stops key input reaching the board and editor and hides the cursor
     * overlays, while blink drives the slot icons.
     */
    private static boolean inputLocked;
    private static long blinkMs;
    private static boolean blink;
    /**
     * Start countdown: countdownLeft counts 3000 ms down to -1, which means not running. While it
     * runs, update only repaints and paint blacks out the screen.
     */
    public static boolean countdownActive;
    private static long countdownBlinkMs;
    public static boolean countdownBlinkOn;
    public static long countdownLeft;
    /**
     * Icon row that paintHud shows instead of the unit's own, or -1. update resets it each board
     * frame and sets it while carrying.
     */
    private static int overrideIcon;
    /**
     * Wipe transition: the radius grows from 0 to wipeMaxRadius and shrinks back, each half
     * lasting 800 ms. wipeMs is -1 when finished.
     */
    private static int wipeRadius;
    private static long wipeMs;
    private static int wipeMaxRadius;
    private static boolean wipeOpen;
    private static boolean transitioning = false;
    /**
     * Set once per wipe, at the moment the circle is fullest and the match is entered or left.
     */
    public static boolean transitionStarted;

    /**
     * Must run before any other method: it loads the sprites and fixes every layout value for the
     * current screen size.
     */
    public static void init() {
        GameCanvas.setLayout(0);
        screenW = GameUtils.getScreenWidth();
        screenHeight = GameUtils.getScreenHeight();
        viewW = GameUtils.getScreenWidth();
        viewH = GameUtils.getScreenHeight() - 30;
        boardWidth = viewW;
        boardHeight = viewH;
        // With a 240-pixel view, xMargin is 132, so the cursor moves freely from x 54 to x 186 and
        // the camera scrolls beyond that.
        xMargin = viewW * 55 / 100;
        yMargin = viewH * 55 / 100;
        panelTop = GameUtils.getScreenHeight() - 90;
        menuMidY = 15 + panelTop / 2;
        pad = 8;
        // footerY is screen height minus 7 and footerTextY is 15 above it. On a 320-pixel screen
        // that is 313 and 298.
        footerTextY = (footerY = GameUtils.getScreenHeight() - 7) - 15;
        // For a 240x320 screen, markerSize is 240*3/100 = 7, ringW 21 and ringH 14.
        ringW = (markerSize = Math.min(GameUtils.getScreenHeight(), GameUtils.getScreenWidth()) * 3 / 100) * 3;
        ringH = markerSize << 1;
        // The cursor hit box is the cursor sprite's bounds plus 5 pixels each way.
        cursorW = (boardCursor = Sprite.load(1)).getBounds()[2] + 5;
        cursorH = boardCursor.getBounds()[3] + 5;
        setTouchState((short) 0);
        // The cursor starts at the centre of the board view.
        moveCursorTo(0 + boardWidth / 2, 0 + boardHeight / 2);
        // Resets the mini map pulse to its start.
        try {
            pulseOffset = 0;
            pulseDir = 0;
            pulseTime = 0;
        } catch (Exception e) {
        }
        mode = 0;
        Sfx.init();
        GameCanvas.loadFrame();
        GameCanvas.loadImages(2);
        if (GameCanvas.iconsLarge == null) {
            GameCanvas.loadIcons();
        }
        // Width of one digit, used below to reserve space for numbers.
        int digitWidth = GameView.measureText(GameView.encodeText("0"));
        // Splits the width left over by the two footer icons and 8 digits into thirds. With a 240
        // screen, 16-pixel icons and 6-pixel digits: (240 - 80) / 3 = 53 for iconLeftX, and
        // iconRightX = 106 + 16 + 18 = 140.
        iconRightX = ((iconLeftX = (GameUtils.getScreenWidth() - (GameCanvas.iconsLarge[0].getWidth()
                + GameCanvas.iconsLarge[9].getWidth() + (digitWidth << 3))) / 3) << 1)
                + GameCanvas.iconsLarge[0].getWidth() + digitWidth * 3;
        // The stat column starts after the widest label among texts 0 to 3 and 391.
        int maxLabel = 0;
        for (int stat = 0; stat <= 3; stat++) {
            int width = GameView.getTextWidth(stat);
            if (maxLabel < width) {
                maxLabel = width;
            }
        }
        int width = GameView.getTextWidth(391);
        if (maxLabel < width) {
            maxLabel = width;
        }
        // Gap between the three slot columns, sharing the width left of 48 pixels beyond the
        // label.
        int gap = (GameUtils.getScreenWidth() - maxLabel - 48) / 3;
        int columnX;
        statX1 = (columnX = maxLabel + digitWidth) + 24;
        statX2 = columnX + 24 + gap;
        statX3 = columnX + 24 + (gap << 1);
        // When the columns would be closer than a third of icon 12's width, the last column is
        // pinned 4 pixels from the right edge and the middle one is centred between the first and
        // the last.
        if (statX2 - statX1 < GameCanvas.iconsLarge[12].getWidth() / 3) {
            statX3 = GameUtils.getScreenWidth() - 4 - GameCanvas.iconsLarge[12].getWidth();
            statX2 = columnX + 24 + (statX3 - statX1) / 2;
        }
        // Level text starts so that two digits centre near x 20; the level icon follows the two
        // digits and the first separator follows that icon.
        separatorX = (levelIconX = (levelTextX = 20 - digitWidth / 2) + (digitWidth << 1))
                + GameCanvas.iconsLarge[19].getWidth();
        // The unit label is given the width of "WWWW.".
        labelWidth = GameView.measureText(GameView.encodeText("WWWW."));
        separator2X = (labelX = separatorX + 4) + labelWidth;
        // The room right of the second separator is split into 5 steps for the energy gauge
        // markers.
        int step = (GameUtils.getScreenWidth() - (separator2X + 4 + 2)) / 5;
        int start;
        barStartX = start = separator2X + 4 + GameCanvas.iconsLarge[1].getWidth() / 2;
        // If the fifth marker would reach the 4-pixel right margin, the label is dropped (labelX
        // -1) and the markers take its space. paintHud then skips the label and the second
        // separator.
        if (start + (step << 2) >= GameUtils.getScreenWidth() - 4) {
            step = (labelWidth = GameUtils.getScreenWidth() - labelX) / 5;
            barStartX = labelX + 4;
            labelX = -1;
        }
        barStep = step;
        // A step wider than the marker icon is cut to the icon width and the markers are
        // right-aligned: barStartX = width - 1 - 5 * barStep, with the label and second separator
        // moved to meet them.
        if (step > GameCanvas.iconsLarge[1].getWidth()) {
            barStep = GameCanvas.iconsLarge[1].getWidth();
            labelWidth = (barStartX = GameUtils.getScreenWidth() - 1 - 5 * barStep) - labelX;
            separator2X = barStartX - GameCanvas.iconsLarge[1].getWidth() / 2 - 2;
        }
        rightEdgeX = GameUtils.getScreenWidth() - 48;
        GameCanvas.setButtons(13, 22);
        commandReady = false;
        // Clips sprites and the view to the board area above the footer.
        Sprite.setBounds(0, 0, boardWidth, boardHeight);
        GameView.setViewportSize(0, 0, boardWidth, boardHeight);
        if (GameCanvas.hasArrows()) {
            (horizontalArrow = Actor.create(0, -9)).sprite = Sprite.load(13);
            horizontalArrow.setState(0);
            horizontalArrow.sprite.setBuffered(true);
            (verticalArrow = Actor.create(0, -9)).sprite = Sprite.load(13);
            verticalArrow.setState(0);
            verticalArrow.sprite.setBuffered(true);
        }
        (touchHint = Actor.create(0, -10)).sprite = Sprite.load(36);
        touchHint.setState(0);
        touchHint.reset();
        touchHint.sprite.setBuffered(true);
        touchHint.setTile(-10, -10);
        arrowBlinkMs = 500L;
        arrowVisible = true;
        hintDrawn = false;
        hintBlinkMs = 500L;
        hintVisible = true;
        selectedIndex = -1;
        targetType = -1;
        inputLocked = false;
        blink = true;
        countdownActive = false;
        countdownBlinkOn = true;
        countdownLeft = -1L;
        wipeMs = -1L;
        overrideIcon = -1;
        // Puts the camera on world point (400, 400), clamped to the world, and applies it with no
        // scroll delay.
        clampCamera(400, 400);
        GameView.updateScrolling(0L);
    }

    /**
     * Changing to a different id restarts the scroll. Setting the same id again leaves it running.
     * -1 clears the message, and its width is then not measured.
     */
    public static void setMessage(int id) {
        if (messageId != id) {
            messageScroll = 0;
            messageId = id;
            if (id != -1) {
                messageWidth = GameView.getTextWidth(messageId);
            }
        }
    }

    /**
     * Chooses the footer message for the selected unit in priority order. A unit with hp above 0
     * shows 9 when energy + 40 > maxEnergy + 3, else 8: with maxEnergy 100, energy 64 gives 104 >
     * 103 and so 9, and 63 gives 8. Otherwise a busy unit shows 24, then the unit's own hint, then
     * 15 outside the mini map.
     */
    private static void updateSelectionMessage() {
        if (selectedIndex != -1) {
            if (World.units[selectedIndex].getHp() > 0) {
                if (World.units[selectedIndex].energy + 40 > World.units[selectedIndex].maxEnergy + 3) {
                    setMessage(9);
                    return;
                }
                setMessage(8);
                return;
            }
            if (World.units[selectedIndex].isBusy()) {
                setMessage(24);
                return;
            }
            int hint;
            if ((hint = World.units[selectedIndex].hint) == 43 && World.hasFlag(20)) {
                hint = 14;
            }
            if (hint > 0) {
                setMessage(hint);
                return;
            }
            if (mode != 1) {
                setMessage(15);
            }
        }
    }

    /**
     * Called once per frame with the elapsed ms. Later steps return early for the countdown, a
     * script step, the mini-game, a transition and the editor, so the order of the blocks sets
     * what runs.
     */
    public static void update(long deltaMs) {
        if (countdownActive) {
            // The countdown blink is on for 300 ms and off for 100 ms.
            if ((countdownBlinkMs -= deltaMs) <= 0L) {
                if (countdownBlinkOn) {
                    countdownBlinkOn = false;
                    countdownBlinkMs = 100L;
                } else {
                    countdownBlinkOn = true;
                    countdownBlinkMs = 300L;
                }
            }
            // When the countdown runs out it becomes -1 and the whole view is redrawn.
            if (countdownLeft > 0L && (countdownLeft -= deltaMs) <= 0L) {
                countdownLeft = -1L;
                GameView.markDirty();
            }
        }
        // While the countdown runs, nothing else on the board advances.
        if (countdownLeft != -1L) {
            GameCanvas.instance.repaint();
            return;
        }
        if (mode == 1) {
            // pulse of the selected unit's marker on the mini map
            pulseOffset = (pulseTime = (int) (pulseTime + deltaMs)) * markerSize / 600;
            if (pulseDir < 0) {
                pulseOffset = markerSize - pulseOffset;
            }
            if (pulseDir >= 0 && pulseOffset >= markerSize) {
                pulseDir = -1;
                pulseTime = 0;
                pulseOffset = markerSize;
            }
            if (pulseDir < 0 && pulseOffset <= 0) {
                pulseDir = 1;
                pulseTime = 0;
                pulseOffset = 0;
            }
            // A selected unit that is no longer active or is done is swapped for the next one.
            if (selectedIndex != -1 && World.units[selectedIndex] != null
                    && (!World.units[selectedIndex].isActive() || World.units[selectedIndex].isDone())) {
                stepSelection(1);
            }
        }
        if (mode == 1 || mode == 2) {
            if (mode == 2 && !editMode) {
                setMessage(120);
            } else {
                updateSelectionMessage();
            }
        }
        if (messageId != -1) {
            // The message restarts once it has scrolled past its own width plus rightEdgeX, less 4
            // space widths.
            if (messageScroll > messageWidth + rightEdgeX - 4 * GameView.spaceWidth) {
                messageScroll = 0;
            } else if (deltaMs > 0L) {
                // One pixel for each whole 60 ms, and at least one a frame: 66 ms gives 1 pixel.
                messageScroll = (int) (messageScroll + Math.max(1L, deltaMs / 60L));
            }
        }
        // While a script step holds the board (EventScript.dirty), except step types 3 and 11, the
        // rest of the update is skipped.
        if (EventScript.dirty && EventScript.cmdType != 3 && EventScript.cmdType != 11) {
            return;
        }
        // Sound and effects advance here only on the board.
        if (mode == 0) {
            Sfx.update(deltaMs);
        }
        // While the mini-game is open it gets the frame. Match modes 1 and 3 and active effects
        // repaint normally; the rest repaint the full screen. Outside the mini map the bar is
        // hidden and the board update stops.
        if (World.isMiniGameOpen()) {
            MatchGame.update(deltaMs);
            pressed = false;
            if (MatchGame.mode != 3 && MatchGame.mode != 1 && !Sfx.active) {
                GameCanvas.repaintFull();
            } else {
                GameCanvas.instance.repaint();
            }
            if (mode != 1) {
                barY = 0;
                return;
            }
        } else if (transitioning) {
            updateWipe(deltaMs);
            if (selectedIndex != -1) {
                focusOn(selectedIndex);
                return;
            }
        } else {
            if (mode == 0) {
                // Marks the cursor's current area for redraw, and in state 2 also the carried
                // unit's sprite and overlay, so their old positions are repainted.
                markSpriteDirty(boardCursor);
                if (touchState == 2) {
                    markSpriteDirty(World.units[selectedIndex].actor.sprite);
                    if (World.units[selectedIndex].actor.overlay != null) {
                        markSpriteDirty(World.units[selectedIndex].actor.overlay);
                    }
                }
            }
            pressed = false;
            // The hover logic below runs only on the board, mode 0.
            if (mode != 1 && mode != 2) {
                overrideIcon = -1;
                switch (touchState) {
                    case 0: {
                        Actor target;
                        // Nothing selected: anyUnit is true, so any unit under the cursor is found
                        // first. With no actor there, a tile of type 4 under the top-left of the
                        // cursor box shows message 242.
                        if ((target = findActorAt(null, true)) == null) {
                            int left = touchX - cursorW / 2;
                            int top = touchY - cursorH / 2;
                            if (World.hasTile(GameUtils.pixelToTileX(left), GameUtils.pixelToTileY(top), 4)) {
                                setMessage(242);
                                break;
                            }
                            setMessage(-1);
                            break;
                        }
                        switch (target.getType()) {
                            case -5:
                            // Finds which of the 30 unit slots owns the actor under the cursor.
                            case Enemy.KIND_UNIT: {
                                int unitIndex = -1;
                                for (int index = 0; index < 30; index++) {
                                    if (World.units[index] != null && World.units[index].actor == target) {
                                        unitIndex = index;
                                        break;
                                    }
                                }
                                // A blocked unit shows message 237 and cannot be selected.
                                if (World.units[unitIndex].isBlocked()) {
                                    targetType = target.getType();
                                    setMessage(237);
                                    break;
                                }
                                // No selection while the unit's current action has code 95, or
                                // before the cursor has rested 200 ms, or after 500 ms of resting,
                                // so a unit is picked only in that short window after stopping on
                                // it.
                                if (World.units[unitIndex].currentAction != -1
                                        && GameCanvas.actionCodes[World.units[unitIndex].currentAction] == 95
                                        || idleMillis < 200L || idleMillis > 500L) {
                                    break;
                                }
                                // The selection box is 28 wide and 26 tall: from (screenX, screenY
                                // + 8) to (screenX + 28, screenY + 34). The cursor box must
                                // overlap it.
                                int right = target.screenX;
                                int bottom = target.screenY;
                                int left = right;
                                right += 28;
                                int top = bottom + 8;
                                bottom += 34;
                                if (touchY - cursorH / 2 <= bottom && touchY + cursorH / 2 >= top
                                        && touchX + cursorW / 2 >= left && touchX - cursorW / 2 <= right) {
                                    // Selects the unit: state 1, drag travel reset, message
                                    // chosen. The unit's current action picks the sound: category
                                    // 1 plays 22, code 503 plays 19, code 559 plays 33.
                                    selectedIndex = unitIndex;
                                    setTouchState((short) 1);
                                    dragX = 0;
                                    dragY = 0;
                                    targetType = target.getType();
                                    updateSelectionMessage();
                                    if (World.units[selectedIndex].currentAction != -1) {
                                        if (UnitAi.categoryOf(World.units[selectedIndex].currentAction) == 1) {
                                            World.playSound(22, false);
                                        } else if (GameCanvas.actionCodes[World.units[selectedIndex].currentAction] == 503) {
                                            World.playSound(19, false);
                                        } else if (GameCanvas.actionCodes[World.units[selectedIndex].currentAction] == 559) {
                                            World.playSound(33, false);
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                targetType = target.getType();
                                int message;
                                if ((message = messageIdFor(target)) > 0) {
                                    setMessage(message);
                                    break;
                                }
                                setMessage(-1);
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                        updateSelectionMessage();
                        break;
                    // Carrying a unit: the carried unit itself is excluded from the hit test.
                    // Nothing is under the cursor: a type-4 tile shows 242 with icon row 0, and a
                    // type-3 tile with flag 8 sets icon row 3.
                    case 2: {
                        dwellMillis = 0L;
                        Actor target;
                        if ((target = findActorAt(World.units[selectedIndex].actor, false)) == null) {
                            int left = touchX - cursorW / 2;
                            int top = touchY - cursorH / 2;
                            if (World.hasTile(GameUtils.pixelToTileX(left), GameUtils.pixelToTileY(top), 4)) {
                                setMessage(242);
                                overrideIcon = 0;
                                break;
                            }
                            if (World.hasTile(GameUtils.pixelToTileX(left), GameUtils.pixelToTileY(top), 3)
                                    && World.hasFlag(8)) {
                                overrideIcon = 3;
                            }
                            setMessage(-1);
                            break;
                        }
                        targetType = target.getType();
                        int message;
                        if ((message = messageIdFor(target)) > 0) {
                            setMessage(message);
                        } else {
                            setMessage(-1);
                        }
                        // A grown-up unit hovering over another unit shows row 3 if that unit is
                        // busy and not done, and row 2 if it is on the other side and not done.
                        // Any other target takes its row from World.iconForType.
                        if (World.units[selectedIndex].isAdult() && target.getType() == Enemy.KIND_UNIT) {
                            int other = UnitAi.findUnitIndex(target);
                            if (World.units[other].isBusy() && !World.units[other].isDone()) {
                                overrideIcon = 3;
                                break;
                            }
                            if (World.units[other].getSide() != World.units[selectedIndex].getSide()
                                    && !World.units[other].isDone()) {
                                overrideIcon = 2;
                            }
                            break;
                        }
                        overrideIcon = World.iconForType(target.getType());
                        break;
                    }
                    default:
                        break;
                }
            }
            GameCanvas.instance.repaint();
            if (!pressed) {
                idleMillis += deltaMs;
                holdMillis = 0L;
            } else if ((holdMillis += deltaMs) >= 3000L && holdMillis <= 4500L) {
                dragStep = (int) ((holdMillis - 3000L) * 10L * 200L) / 100 / 1500;
            } else if (holdMillis > 4500L) {
                dragStep = 20;
            } else {
                dragStep = 0;
            }
            if (!Sfx.active) {
                // In the editor only the cursor animation and the 500 ms arrow pulse advance.
                if (mode == 2) {
                    boardCursor.update(deltaMs);
                    if ((pulseMillis += deltaMs) > 500L) {
                        pulseMillis = 0L;
                    }
                    return;
                }
                int offeredGame = selectedIndex != -1 ? World.units[selectedIndex].offeredGame : -1;
                // commandReady needs tech 50, the board mode, no script step holding the board, and
                // a selected unit whose offeredGame is 0, 1 or 3.
                if (commandReady = EventScript.isFlagSet(50) && mode == 0 && !EventScript.dirty && selectedIndex != -1
                        && offeredGame != -1 && (offeredGame == 0 || offeredGame == 3 || offeredGame == 1)) {
                    if (selectedIndex != -1) {
                        EventScript.startEvent(23);
                    }
                    if (World.units[selectedIndex].offeredGame == 2 && World.getStage() <= 2) {
                        commandReady = false;
                    }
                }
                if (mode != 0) {
                    return;
                }
                // Keeps the selection valid each board frame. An unusable unit is released in
                // state 1 and removed from play in state 2.
                switch (touchState) {
                    case 1:
                        // Follows the selected unit with the cursor and camera.
                        focusOn(selectedIndex);
                        // Deselect once the unit is removed, or is defeated while the ending
                        // (EventScript.isEndingRunning) is not running.
                        if (!World.units[selectedIndex].removed
                                && (!World.units[selectedIndex].isDone() || EventScript.isEndingRunning())) {
                            break;
                        }
                        setTouchState((short) 0);
                        selectedIndex = -1;
                        break;
                    case 2: {
                        if (!World.units[selectedIndex].removed
                                && (!World.units[selectedIndex].isDone() || EventScript.isEndingRunning())) {
                            // A carried unit that is still valid keeps animation 9 and states 9993
                            // and 9992, in case something else changed them.
                            if (World.units[selectedIndex].actor.sprite.getAnim() != 9) {
                                World.units[selectedIndex].clearCmd();
                                World.units[selectedIndex].setAnim(9, true);
                                World.units[selectedIndex].setState(9993, false);
                                World.units[selectedIndex].setState(9992, true);
                            }
                            break;
                        }
                        // The index is kept because deselect clears selectedIndex. The unit is
                        // placed at the cursor, given type 95, taken off the roster and detached.
                        int index = selectedIndex;
                        deselect();
                        World.units[index].setType(95);
                        Roster.remove(index);
                        World.units[index].detach();
                        break;
                    }
                    case 3:
                        // State 3 lasts as long as the cursor's drop animation; then the unit is
                        // simply selected again.
                        focusOn(selectedIndex);
                        if (!boardCursor.isPlaying()) {
                            setTouchState((short) 1);
                        }
                        break;
                    default:
                        break;
                }
                boardCursor.update(deltaMs);
                // The top bar hides only when nothing is selected and no message is set. Otherwise
                // it slides in by deltaMs * 30 / 2 / 250 pixels: 50 ms gives 3, so it is fully
                // shown after about 250 ms.
                if (selectedIndex == -1 && (selectedIndex != -1 || messageId == -1)) {
                    if (barY != 0) {
                        barY = 0;
                        GameView.markDirty();
                    }
                } else {
                    if (barY < 15) {
                        barY = (int) (barY + deltaMs * 30L / 2L / 250L);
                    }
                    if (barY > 15) {
                        barY = 15;
                    }
                }
                updateBlink(deltaMs);
            }
        }
    }

    /**
     * Routes one input: dx and dy are the direction, each -1, 0 or 1, and key is the action code.
     * Overlays come first (countdown, effects, mini-game), then the current mode. Key 6 pauses
     * after any of them.
     */
    public static void handleKey(int dx, int dy, int key) {
        // All input is ignored while the current script step has type 3 or 13.
        if (EventScript.cmdType != 3 && EventScript.cmdType != 13) {
            if (EventScript.dirty) {
                return;
            }
            if (transitioning) {
                return;
            }
            // During the countdown only key 5 works: if flag 0 is set, it stops the countdown and
            // opens the mini map at once.
            if (countdownLeft != -1L) {
                if (key == 5) {
                    if (!World.hasFlag(0)) {
                        return;
                    }
                    if (selectedIndex == -1) {
                        setMessage(256);
                    }
                    barY = 15;
                    mode = 1;
                    GameCanvas.setButtons(21, 22);
                    stopCountdown();
                    GameCanvas.clearKeys();
                    GameCanvas.setLayout(2);
                }
                return;
            }
            // Any direction resets the idle timer unless input is locked.
            if (!inputLocked && (dx != 0 || dy != 0)) {
                idleMillis = 0L;
                pressed = true;
            }
            // Effects take all input while active. When they close during game state 3, the view
            // is redrawn and pending keys dropped.
            if (Sfx.active) {
                Sfx.handleKey(dx, dy, key);
                if (!Sfx.active && GameCanvas.gameState == 3) {
                    GameView.markDirty();
                    GameCanvas.clearKeys();
                }
                return;
            }
            if (World.isMiniGameOpen()) {
                MatchGame.handleInput(dx, dy, key);
            } else if (!inputLocked) {
                switch (mode) {
                    case 0:
                        handleBoardKey(dx, dy, key);
                        break;
                    case 1: {
                        // On the mini map, left and right step through the units; up and down do
                        // nothing.
                        if (dy == 0) {
                            stepSelection(dx);
                            if (key != 5 && key != 4) {
                                // Keys 5 and 4 never reach this line, so only a direction or key 8
                                // clears the pending keys here.
                                if (dx != 0 || key == 5 || key == 4 || key == 8) {
                                    GameCanvas.clearKeys();
                                }
                                // Key 8 on the mini map opens the editor, first dropping a carried
                                // unit at the cursor.
                                if (key == 8) {
                                    if (touchState == 2) {
                                        setTouchState((short) 3);
                                        placeUnitAtCursor(selectedIndex);
                                        World.units[selectedIndex].clearCmd();
                                    }
                                    openEditor();
                                }
                                break;
                            }
                            // Keys 5 and 4 go back to the board. A selected unit that is not
                            // carried is selected again and the camera jumps to it with no delay.
                            mode = 0;
                            GameCanvas.setButtons(13, 22);
                            if (selectedIndex != -1 && touchState != 2) {
                                setTouchState((short) 1);
                                moveCameraToActor(World.units[selectedIndex].actor, 0L);
                                dwellMillis = 0L;
                            }
                            GameView.markDirty();
                            GameCanvas.clearKeys();
                            GameCanvas.setLayout(0);
                        }
                        break;
                    }
                    case 2: {
                        // In the editor, key 8 closes it and keys 4 and 5 switch between choosing
                        // a row and changing it. Leaving change mode on rows 2 or 3 moves the
                        // pointer back to row 1.
                        if (key == 8) {
                            closeEditor();
                        }
                        if (key == 4 || key == 5) {
                            editMode = !editMode;
                            nameIndex = 0;
                            if (!editMode && (menuIndex == 3 || menuIndex == 2)) {
                                menuIndex = 1;
                            }
                        }
                        // Moving between rows skips the ones that cannot be chosen: from row 4
                        // upward a unit that is not grown up passes 3, 2 and 1 and lands on 0; a
                        // grown-up one lands on 1.
                        if (dy != 0 && !editMode && dx == 0) {
                            menuIndex += dy;
                            if (!selectedIsAdult()) {
                                // Skip the rows that cannot be picked. A unit that is not grown
                                // up cannot pick row 1 either. The result is then clamped to
                                // 0..4.
                                while (menuIndex == 1 || menuIndex == 3 || menuIndex == 2) {
                                    menuIndex += dy;
                                }
                            } else {
                                while (menuIndex == 3 || menuIndex == 2) {
                                    menuIndex += dy;
                                }
                            }
                            if (menuIndex > 4) {
                                menuIndex = 4;
                            }
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }
                        }
                        // In change mode, up and down move between rows 1 and 3, but only when the
                        // pointer is already on one of them.
                        if (dy != 0 && editMode && menuIndex != 4 && menuIndex != 0 && dx == 0) {
                            if ((menuIndex += dy) > 3) {
                                menuIndex = 3;
                            }
                            if (menuIndex < 1) {
                                menuIndex = 1;
                            }
                        }
                        // Left and right change the current row's value. On row 4, up and down
                        // also act, since they edit the name.
                        if (editMode && (dy == 0 || menuIndex == 4)) {
                            int side = World.units[selectedIndex].getSide();
                            // Row 0 changes which unit is edited and reloads the name buffer and
                            // preview.
                            if (menuIndex == 0) {
                                stepSelection(dx);
                                resetNameInput();
                            } else if (menuIndex == 1) {
                                // Row 1 edits defense (stat 5, range 0..3) for a unit that is not
                                // grown up. Otherwise it edits attack with a range that depends
                                // on the side.
                                if (!World.units[selectedIndex].isAdult()) {
                                    adjustStat(dx, 5, 3, 0);
                                } else if (side == 1) {
                                    adjustStat(dx, 1, 8, 4);
                                } else {
                                    adjustStat(dx, 1, 3, 0);
                                }
                            } else if (menuIndex == 1) {
                                if (side == 1) {
                                    adjustStat(dx, 1, 8, 4);
                                } else {
                                    adjustStat(dx, 1, 3, 0);
                                }
                            } else if (menuIndex == 2) {
                                if (side == 1) {
                                    adjustStat(dx, 8, 3, 2);
                                } else {
                                    adjustStat(dx, 8, 1, 0);
                                }
                            } else if (menuIndex == 3) {
                                adjustStat(dx, 13, 1, 0);
                            } else if (menuIndex == 4) {
                                // name editing: left/right picks a letter, up/down cycles it
                                if (dx == 0 || dy == 0) {
                                    if (dx != 0) {
                                        if (dx > 0 && nameIndex < nameChars.length - 1) {
                                            nameIndex++;
                                        } else if (dx < 0 && nameIndex > 0) {
                                            nameIndex--;
                                        }
                                    } else if (dy != 0) {
                                        // Up moves the letter forward: a space becomes 'A', 'Z'
                                        // becomes a space, except the first letter, which wraps
                                        // from 'Z' to 'A'. Down does the reverse: the first letter
                                        // wraps from 'A' to 'Z' and the others go from 'A' to a
                                        // space.
                                        if (dy < 0) {
                                            if (nameIndex == 0 && nameChars[nameIndex] == 'Z' || nameChars[nameIndex] == ' ') {
                                                nameChars[nameIndex] = 'A';
                                            } else if (nameChars[nameIndex] >= 'Z') {
                                                nameChars[nameIndex] = ' ';
                                            } else {
                                                nameChars[nameIndex]++;
                                            }
                                        } else if (nameIndex == 0 && nameChars[nameIndex] == 'A' || nameChars[nameIndex] == ' ') {
                                            nameChars[nameIndex] = 'Z';
                                        } else if (nameChars[nameIndex] <= 'A') {
                                            nameChars[nameIndex] = ' ';
                                        } else {
                                            nameChars[nameIndex]--;
                                        }
                                        // Each change is written at once to both the preview and
                                        // the unit.
                                        World.editorPreview.setName(String.valueOf(nameChars));
                                        World.units[selectedIndex].setName(String.valueOf(nameChars));
                                    }
                                }
                            }
                        }
                        // Any input in the editor clears the pending keys, so a held key acts only
                        // once.
                        if (dx == 0 && dy == 0 && key == 0) {
                            break;
                        }
                        GameCanvas.clearKeys();
                        break;
                    }
                    default:
                        break;
                }
            }
            if (key == 6) {
                GameCanvas.pauseGame();
            }
        }
    }

    /**
     * Same as World.units[selectedIndex].isAdult(); it needs a selected unit.
     */
    private static boolean selectedIsAdult() {
        if (!World.units[selectedIndex].isAdult()) {
            return false;
        }
        return true;
    }

    /**
     * Needs selectedIndex to be set. A carried unit is put down at the cursor first, so it is not
     * left off the map.
     */
    public static void deselect() {
        if (touchState == 2) {
            placeUnitAtCursor(selectedIndex);
        }
        setTouchState((short) 0);
        World.units[selectedIndex].clearCmd();
        selectedIndex = -1;
        commandReady = false;
    }

    /**
     * Board input: moves the cursor, drops the selection after a long enough drag, and handles
     * keys 4 (pick up or drop), 5 (mini map), 7 (menu), 8 (editor) and 9 (start a match).
     */
    private static void handleBoardKey(int dx, int dy, int key) {
        drag: {
            if (dx != 0 || dy != 0) {
                // Each press moves 10 pixels plus dragStep: with dragStep 10, one right press
                // moves 20 pixels.
                int stepY = touchY + dy * 10;
                int stepX = touchX + dx * 10;
                int newY = stepY + dy * dragStep;
                int newX = stepX + dx * dragStep;
                // During a script step of type 2 the cursor must stay inside the step's tile
                // rectangle. A move that would leave it is ignored.
                if (EventScript.cmdType == 2) {
                    int col = GameUtils.pixelToTileX(newX);
                    int row;
                    if ((row = GameUtils.pixelToTileY(newY)) >= EventScript.areaMinRow && row <= EventScript.areaMaxRow
                            && col >= EventScript.areaMinCol && col <= EventScript.areaMaxCol) {
                        moveCursorTo(newX, newY);
                    }
                } else {
                    moveCursorTo(newX, newY);
                }
                // Only the 10-pixel base step counts towards the drag, so two presses on one axis
                // reach the 20-pixel limit.
                if (touchState == 1) {
                    dragX += dx * 10;
                    dragY += dy * 10;
                    if (GameUtils.abs(dragX) >= 20 || GameUtils.abs(dragY) >= 20) {
                        // dragged far enough: drop the selection and put the cursor beside the unit
                        int cursorX = touchX;
                        int cursorY = touchY;
                        short unitX = World.units[selectedIndex].actor.screenX;
                        int unitY = World.units[selectedIndex].actor.screenY;
                        unitY += 8;
                        boolean horizontal = GameUtils.abs(dragX) - GameUtils.abs(dragY) > 0;
                        // The cursor goes just outside the unit's 28x26 selection box on the side
                        // it was dragged to, one pixel clear, so the next hover does not select
                        // the same unit again at once.
                        if (dragX > 0 && horizontal) {
                            cursorX = unitX + 28 + cursorW / 2 + 1;
                            cursorY = unitY + 13;
                        } else if (dragX < 0 && horizontal) {
                            cursorX = unitX - cursorW / 2 - 1;
                            cursorY = unitY + 13;
                        } else if (dragY > 0) {
                            cursorX = unitX + 14;
                            cursorY = unitY + 26 + cursorH / 2 + 1;
                        } else if (dragY < 0) {
                            cursorX = unitX + 14;
                            cursorY = unitY - cursorH / 2 - 1;
                        }
                        // If that spot would leave the script's allowed area, the last step is
                        // taken back from the drag and the selection stays.
                        if (EventScript.cmdType == 2) {
                            int col = GameUtils.pixelToTileX(cursorX);
                            int row;
                            if ((row = GameUtils.pixelToTileY(cursorY)) < EventScript.areaMinRow || row > EventScript.areaMaxRow
                                    || col < EventScript.areaMinCol || col > EventScript.areaMaxCol) {
                                dragX -= dx * 10;
                                dragY -= dy * 10;
                                break drag;
                            }
                        }
                        setTouchState((short) 0);
                        moveCursorTo(cursorX, cursorY);
                        selectedIndex = -1;
                        dwellMillis = 0L;
                        setMessage(-1);
                        GameView.resetScroll();
                    }
                }
            }
        }
        // Key 7 opens the game menu, except while a script is active.
        if (key == 7) {
            if (EventScript.isActive()) {
                return;
            }
            GameCanvas.toggleMenu();
        }
        if (key == 4) {
            // Picks up the selected unit: state 1 becomes 2.
            if (touchState == 1) {
                boolean alerted = false;
                // A unit holding an item (heldItem) shows it as an effect and starts story event 53
                // when it is picked up, and counts as alerted.
                if (World.units[selectedIndex].heldItem != 0) {
                    World.spawnSprite(-17 - World.units[selectedIndex].heldItem,
                            World.units[selectedIndex].actor.tileX,
                            World.units[selectedIndex].actor.tileY + 1,
                            World.units[selectedIndex].actor.offsetX,
                            World.units[selectedIndex].actor.offsetY - 2, false);
                    EventScript.startEvent(53);
                    alerted = true;
                    World.playSound(25, false);
                }
                short art;
                // The unit is also alerted when its current action has code 14 or one in 689 to
                // 737, or when it has a partner whose current action has code 804.
                if (World.units[selectedIndex].currentAction != -1
                        && ((art = GameCanvas.actionCodes[World.units[selectedIndex].currentAction]) == 14
                                || art >= 689 && art <= 737
                                || World.units[selectedIndex].partner != -1
                                        && GameCanvas.actionCodes[World.units[World.units[selectedIndex].partner].currentAction] == 804)) {
                    World.playSound(25, false);
                    alerted = true;
                }
                setTouchState((short) 2);
                // Picking up from a tile of type 1 leaves effect -4 where the unit stood.
                if (World.hasTile(World.units[selectedIndex].actor.tileX,
                        World.units[selectedIndex].actor.tileY + 1, 1)) {
                    World.spawnSprite(-4,
                            World.units[selectedIndex].actor.tileX,
                            World.units[selectedIndex].actor.tileY + 1,
                            World.units[selectedIndex].actor.offsetX,
                            World.units[selectedIndex].actor.offsetY - 2, false);
                }
                // Marks the unit's old box for redraw before it leaves the map.
                GameView.addDirtyRect(
                        World.units[selectedIndex].actor.screenX,
                        World.units[selectedIndex].actor.screenY,
                        World.units[selectedIndex].actor.boxW,
                        World.units[selectedIndex].actor.boxH);
                World.units[selectedIndex].clearCmd();
                World.units[selectedIndex].setLink(-1);
                World.units[selectedIndex].setAnim(9, true);
                // An alerted unit gets link 9994 and state 9993; a calm one gets state 9993 off
                // and 9992 on.
                if (alerted) {
                    World.units[selectedIndex].setLink(9994);
                    World.units[selectedIndex].setState(9993, true);
                } else {
                    World.units[selectedIndex].setState(9993, false);
                    World.units[selectedIndex].setState(9992, true);
                }
                // While carried, the unit's actor is parked at tile (-10, -10); paint draws it at
                // the cursor instead.
                World.units[selectedIndex].actor.setTile(-10, -10);
                setMessage(-1);
                GameView.resetScroll();
                // During a script, the first pick-up starts event 7; after flag 2 is set, a later
                // one starts event 24 once.
                if (EventScript.isActive()) {
                    if (!EventScript.isFlagSet(7)) {
                        EventScript.startEvent(7);
                    } else if (EventScript.isFlagSet(2) && !EventScript.isFlagSet(24)) {
                        EventScript.startEvent(24);
                    }
                }
            } else if (touchState == 2) {
                GameView.resetScroll();
                setTouchState((short) 3);
                placeUnitAtCursor(selectedIndex);
                World.units[selectedIndex].clearCmd();
                // Dropping unit 0 onto a tile of type 1 while script 0 runs suspends that script
                // (script 51 takes over and resumes it later) and skips the normal drop.
                if (EventScript.getScriptId() == 0 && selectedIndex == 0
                        && World.hasTile(World.units[selectedIndex].actor.tileX,
                                World.units[selectedIndex].actor.tileY + 1, 1)) {
                    EventScript.suspendScript();
                    World.playSound(27, false);
                    return;
                }
                // Find the drop target before moveSelectedToWalkable moves the unit out of a blocked
                // tile.
                Actor target = findActorAt(World.units[selectedIndex].actor, false);
                moveSelectedToWalkable();
                World.units[selectedIndex].actor.setOffset(World.units[selectedIndex].actor.offsetX, 7);
                World.units[selectedIndex].clearCmd();
                // The unit then picks its next action from the target it was dropped on, which may
                // be null.
                UnitAi.chooseAction(selectedIndex, target);
                // The landing effect is -2, or -4 on a tile of type 1.
                int effect = -2;
                if (World.hasTile(World.units[selectedIndex].actor.tileX,
                        World.units[selectedIndex].actor.tileY + 1, 1)) {
                    effect = -4;
                }
                World.spawnSprite(effect,
                        World.units[selectedIndex].actor.tileX,
                        World.units[selectedIndex].actor.tileY + 1,
                        World.units[selectedIndex].actor.offsetX,
                        World.units[selectedIndex].actor.offsetY - 2, false);
            }
        }
        if (key == 8) {
            if (EventScript.isActive()) {
                return;
            }
            // Key 8 opens the editor, first putting a carried unit down on a walkable tile.
            if (touchState == 2) {
                setTouchState((short) 3);
                placeUnitAtCursor(selectedIndex);
                World.units[selectedIndex].clearCmd();
                moveSelectedToWalkable();
            }
            openEditor();
        }
        // Key 5 opens the mini map; it needs flag 0 and no active script. With nothing selected it
        // shows message 256.
        if (key == 5) {
            if (!World.hasFlag(0)) {
                return;
            }
            if (EventScript.isActive()) {
                return;
            }
            if (selectedIndex == -1) {
                setMessage(256);
            }
            barY = 15;
            mode = 1;
            GameCanvas.setButtons(21, 22);
            stopCountdown();
            GameCanvas.clearKeys();
            GameCanvas.setLayout(2);
        }
        // Key 9 starts the match the unit offers: the unit's action is saved and cleared, message
        // 390 shown and the wipe started.
        if (commandReady && key == 9 && selectedIndex != -1 && World.units[selectedIndex].offeredGame != -1) {
            MatchGame.start(World.units[selectedIndex].offeredGame);
            matchAction = World.units[selectedIndex].currentAction;
            World.units[selectedIndex].clearCmd();
            World.units[selectedIndex].targetLink = -1;
            commandReady = false;
            setMessage(390);
            startWipe();
        }
        // Keys 4, 5 and 8 are cleared after handling so they act once; other keys are left.
        if (key != 5 && key != 4 && key != 8) {
            return;
        }
        GameCanvas.clearKeys();
    }

    /**
     * Opens the unit editor (mode 2). It needs tech 12, and when nothing is selected it needs
     * units in play and then picks the first unit.
     */
    private static void openEditor() {
        // Tech 12 is read through EventScript.isFlagSet.
        if (!EventScript.isFlagSet(12)) {
            return;
        }
        if (selectedIndex == -1) {
            if (World.unitsInPlay == 0) {
                return;
            }
            selectedIndex = World.nextUnit(-1);
        }
        menuIndex = 0;
        editMode = false;
        nameIndex = 0;
        // Moves the cursor to the unit and scrolls the view to its tile before loading its data
        // into the editor.
        focusOn(selectedIndex);
        GameView.scrollToTile(World.units[selectedIndex].actor.tileX,
                World.units[selectedIndex].actor.tileY);
        resetNameInput();
        barY = 15;
        mode = 2;
        setMessage(120);
        GameCanvas.setButtons(23, 22);
    }

    private static void moveSelectedToWalkable() {
        placeUnit(World.units[selectedIndex]);
    }

    /**
     * Moves a unit whose tile below is not walkable to the nearest walkable tile upward, checking
     * the same column, then right, then left at each distance. Off the top-left corner it is put
     * at (0, 0) with command 652.
     */
    public static void placeUnit(Enemy unit) {
        // row is the tile just below the unit, the one it stands on.
        byte col = unit.actor.tileX;
        int row = unit.actor.tileY + 1;
        if (!isWalkable(col, row)) {
            if (col < 0 && row <= 0) {
                unit.actor.setTile(0, 0);
                unit.setType(652);
                return;
            }
            // search upwards, widening sideways, for the nearest free tile
            int distance = 1;
            // The search ends at the top of the map; with no walkable tile up to there the unit stays.
            while (row - distance >= 0) {
                if (isWalkable(col, row - distance)) {
                    unit.actor.setTile(col, row - distance);
                    return;
                }
                if (isWalkable(col + distance, row - distance)) {
                    unit.actor.setTile(col + distance, row - distance);
                    return;
                }
                if (isWalkable(col - distance, row - distance)) {
                    unit.actor.setTile(col - distance, row - distance);
                    return;
                }
                distance++;
            }
        }
    }

    /**
     * A tile is walkable when it lies inside the map and has no tile of type 2.
     */
    public static boolean isWalkable(int col, int row) {
        if (col < 0 || col >= GameView.mapWidth) {
            return false;
        }
        if (row < 0 || row >= GameView.mapHeight) {
            return false;
        }
        if (World.hasTile(col, row, 2)) {
            return false;
        }
        return true;
    }

    /**
     * Steps the selection forward or back, dropping a carried unit first. Does nothing with no
     * units in play or dir 0.
     */
    private static void stepSelection(int dir) {
        if (World.unitsInPlay == 0) {
            return;
        }
        if (dir != 0) {
            if (touchState == 2) {
                setTouchState((short) 3);
                placeUnitAtCursor(selectedIndex);
                World.units[selectedIndex].clearCmd();
                moveSelectedToWalkable();
            }
            // World.nextUnit and prevUnit choose the next unit in play after or before the current
            // one.
            if (dir > 0) {
                selectedIndex = World.nextUnit(selectedIndex);
            } else {
                selectedIndex = World.prevUnit(selectedIndex);
            }
            updateSelectionMessage();
        }
    }

    /**
     * Changes one stat by ±1 within min..max, wrapping at both ends. On a wrap the carry goes on
     * into the stat that follows. The change is written to both the editor preview and the selected
     * unit.
     */
    private static void adjustStat(int dir, int stat, int max, int min) {
        // dir 0 changes nothing. The current value is read first; a stat not listed starts from 0.
        if (dir != 0) {
            int value = 0;
            switch (stat) {
                case 1:
                    value = World.units[selectedIndex].getAttack();
                    break;
                case 5:
                    value = World.units[selectedIndex].getDefense();
                    break;
                case 8:
                    value = World.units[selectedIndex].getMana();
                    break;
                case 10:
                    value = World.units[selectedIndex].getSpeed();
                    break;
                case 13:
                    value = World.units[selectedIndex].getLuck();
                    break;
                case 15:
                    value = World.units[selectedIndex].isSpecial() ? 1 : 0;
                    break;
                default:
                    break;
            }
            if (dir > 0) {
                value++;
            } else {
                value--;
            }
            boolean over = value > max;
            boolean under = value < min;
            // Worked example: an adult on side 1 with attack 8 and dir +1 gets 9 > 8, so defense
            // (stat 5, 0 to 3) steps first and attack wraps to 4. Defense at 3 wraps to 0 with no
            // further carry.
            if (over || under) {
                // wrapping one stat carries over into the next one
                if (stat == 1) {
                    // Carries: attack into defense, speed into luck, mana into special. Defense,
                    // luck and special carry nowhere.
                    adjustStat(dir, 5, 3, 0);
                } else if (stat == 10) {
                    adjustStat(dir, 13, 1, 0);
                } else if (stat == 8 && max == 3) {
                    adjustStat(dir, 15, 1, 0);
                } else if (stat == 8 && max == 1) {
                    adjustStat(dir, 15, 1, 0);
                }
            }
            // A wrap lands on the opposite bound: past max gives min, below min gives max.
            int result;
            if (dir > 0) {
                result = over ? min : value;
            } else {
                result = under ? max : value;
            }
            // Defense and luck set the modified mark to true; the others set it to false.
            switch (stat) {
                case 1:
                    World.editorPreview.setAttack(result);
                    World.units[selectedIndex].setAttack(result);
                    World.editorPreview.setModified(false);
                    World.units[selectedIndex].setModified(false);
                    break;
                case 5:
                    World.editorPreview.setDefense(result);
                    World.units[selectedIndex].setDefense(result);
                    World.editorPreview.setModified(true);
                    World.units[selectedIndex].setModified(true);
                    break;
                case 8:
                    World.editorPreview.setMana(result);
                    World.units[selectedIndex].setMana(result);
                    World.editorPreview.setModified(false);
                    World.units[selectedIndex].setModified(false);
                    break;
                case 10:
                    World.editorPreview.setSpeed(result);
                    World.units[selectedIndex].setSpeed(result);
                    World.editorPreview.setModified(false);
                    World.units[selectedIndex].setModified(false);
                    break;
                case 13:
                    World.editorPreview.setLuck(result);
                    World.units[selectedIndex].setLuck(result);
                    World.editorPreview.setModified(true);
                    World.units[selectedIndex].setModified(true);
                    break;
                case 15: {
                    boolean special = result != 0;
                    World.editorPreview.setSpecial(special);
                    World.units[selectedIndex].setSpecial(special);
                    World.editorPreview.setModified(false);
                    World.units[selectedIndex].setModified(false);
                    break;
                }
                default:
                    break;
            }
            // Resets the preview's actor so it is redrawn with the new values.
            World.editorPreview.actor.reset();
        }
    }

    /**
     * Fills in the 5-letter name buffer, padded with spaces, and copies the selected unit into the
     * editor preview. It also computes the editor layout once.
     */
    public static void resetNameInput() {
        // The unit's name must have at least nameSlots.length characters and nameSlots.length must
        // be at most 5, or the copy below throws.
        nameChars = new char[5];
        for (int index = 0; index < 5; index++) {
            nameChars[index] = ' ';
        }
        for (int index = 0; index < World.units[selectedIndex].nameSlots.length; index++) {
            nameChars[index] = World.units[selectedIndex].getName().charAt(index);
        }
        World.editorPreview.setName(World.units[selectedIndex].getName());
        World.editorPreview.xp = World.units[selectedIndex].xp;
        World.editorPreview.actor.setVisible(false);
        World.editorPreview.setSpeed(World.units[selectedIndex].getSpeed());
        World.editorPreview.setLuck(World.units[selectedIndex].getLuck());
        World.editorPreview.setSide(World.units[selectedIndex].getSide());
        World.editorPreview.setName(World.units[selectedIndex].getName());
        // The four slots are cleared before the unit's slots are copied in.
        World.editorPreview.setSlot(0, (short) 0);
        World.editorPreview.setSlot(1, (short) 0);
        World.editorPreview.setSlot(2, (short) 0);
        World.editorPreview.setSlot(3, (short) 0);
        World.editorPreview.setSlot(0, World.units[selectedIndex].slots[0]);
        World.editorPreview.setSlot(1, World.units[selectedIndex].slots[1]);
        World.editorPreview.setSlot(2, World.units[selectedIndex].slots[2]);
        World.editorPreview.setSlot(3, World.units[selectedIndex].slots[3]);
        World.editorPreview.setMana(World.units[selectedIndex].getMana());
        World.editorPreview.setAttack(World.units[selectedIndex].getAttack());
        World.editorPreview.setDefense(World.units[selectedIndex].getDefense());
        World.editorPreview.setSpecial(World.units[selectedIndex].isSpecial());
        // The preview's type is set from the unit's hp.
        World.editorPreview.setType(World.units[selectedIndex].getHp());
        World.editorPreview.setBusy(World.units[selectedIndex].isBusy());
        World.editorPreview.setModified(true);
        World.editorPreview.setAnim(4, true);
        // Example: panelTop 230, icon 16 tall and line height 14 give rowGap (230 - 58) / 4 = 43.
        // menuX is the smaller of 14 left of centre and the left edge of the spaced-out name.
        if (rowGap == -1) {
            int height = 28 + GameCanvas.iconsLarge[0].getHeight() + GameView.lineHeight;
            rowGap = (panelTop - height) / 4;
            itemWidth = 14;
            itemSpacing = 21;
            int nameX = GameUtils.getScreenWidth() / 2 - GameView.measureText(GameView.encodeText("W W W W W")) / 2;
            menuX = GameUtils.getScreenWidth() / 2 - itemWidth;
            if (nameX < menuX) {
                menuX = nameX;
            }
        }
        // The cursor takes animation 4 to serve as the editor's row pointer.
        boardCursor.setAnim(4);
        boardCursor.startAnim();
    }

    /**
     * Returns the footer message for a target, or -1. Item props show 236 when their count is 0
     * and are hidden when it is negative. Otherwise the id is taken from the actor's
     * actionTable, falling back to the type's default frames.
     */
    private static int messageIdFor(Actor target) {
        // Any exception while reading the tables is swallowed, and the id read so far, or -1, is
        // returned.
        short message = -1;
        if (target == null) {
            return -1;
        }
        try {
            // Actors without an actionTable have no message.
            if (target.actionTable == null) {
                return -1;
            }
            switch (target.getType()) {
                // Type 31 after action 668 is usable shows a message chosen by score: above 6000
                // gives 244, below 4500 gives 245, anything between gives 243, for example 5000.
                case -14:
                    return 236;
                case 2:
                    if (World.getStat(0) < 0) {
                        return -1;
                    }
                    if (World.getStat(0) == 0) {
                        return 236;
                    }
                    break;
                case 18:
                    if (World.getStat(5) < 0) {
                        return -1;
                    }
                    if (World.getStat(5) == 0) {
                        return 236;
                    }
                    break;
                case 22:
                    if (World.getStat(1) < 0) {
                        return -1;
                    }
                    if (World.getStat(1) == 0) {
                        return 236;
                    }
                    break;
                case 23:
                    if (World.getStat(2) < 0) {
                        return -1;
                    }
                    if (World.getStat(2) == 0) {
                        return 236;
                    }
                    break;
                case 24:
                    if (World.getStat(3) < 0) {
                        return -1;
                    }
                    if (World.getStat(3) == 0) {
                        return 236;
                    }
                    break;
                case 25:
                    if (World.getStat(4) < 0) {
                        return -1;
                    }
                    if (World.getStat(4) == 0) {
                        return 236;
                    }
                    break;
                case 26:
                    if (World.hasFlag(20)) {
                        return 14;
                    }
                    break;
                case 31:
                    if (UnitAi.canUse(668)) {
                        if (World.getScore() > 6000) {
                            return 244;
                        }
                        if (World.getScore() < 4500) {
                            return 245;
                        }
                        return 243;
                    }
                    break;
                default:
                    break;
            }
            short[] defaults;
            // The entry for each variant is at actionTable[1 + variant]. -1 there means use the
            // default table for the type.
            if (target.actionTable.length > 1 && (message = target.actionTable[1 + variantFor(target)]) == -1
                    && (defaults = GameUtils.getDefaultActionTable(target.getType())) != null) {
                // A default table that is null leaves the -1 read from the actor.
                message = defaults[1 + variantFor(target)];
            }
        } catch (Exception e) {
        }
        return message;
    }

    /**
     * Picks 0, 1 or 2 from quest and inventory progress, to index the target's actionTable.
     */
    private static int variantFor(Actor target) {
        // 0 is the default for every type not listed.
        int variant = 0;
        switch (target.getType()) {
            case 2:
                if (UnitAi.canUse(167)) {
                    variant = 1;
                }
                break;
            case 3:
                if (!UnitAi.canUse(30)) {
                    variant = 1;
                }
                break;
            case 6:
                if (!World.hasItem(4)) {
                    variant = 2;
                    break;
                }
                if (World.getLevel(2) == 0) {
                    variant = 1;
                }
                break;
            case 17:
                if (!World.hasFlag(20)) {
                    variant = 2;
                    break;
                }
                if (World.unitsInPlay < 30) {
                    variant = 1;
                }
                break;
            case 18:
                if (UnitAi.canUse(380)) {
                    variant = 1;
                }
                break;
            case 21:
                if (World.hasFlag(13)) {
                    if (World.getLevel(3) == 0) {
                        variant = 1;
                    }
                    break;
                }
                variant = 2;
                break;
            case 22:
                if (UnitAi.canUse(209)) {
                    variant = 1;
                }
                break;
            case 23:
                if (UnitAi.canUse(251)) {
                    variant = 1;
                }
                break;
            case 24:
                if (UnitAi.canUse(294)) {
                    variant = 1;
                }
                break;
            case 25:
                if (UnitAi.canUse(337)) {
                    variant = 1;
                }
                break;
            case 28:
                // Type 28 checks in order: action 79 gives 0, then 43 gives 1, then 160 gives 2,
                // else 0.
                if (UnitAi.canUse(79)) {
                    variant = 0;
                    break;
                }
                if (UnitAi.canUse(43)) {
                    variant = 1;
                    break;
                }
                if (UnitAi.canUse(160)) {
                    variant = 2;
                }
                break;
            case 31:
                if (UnitAi.canUse(460)) {
                    variant = 1;
                    break;
                }
                if (UnitAi.canUse(668)) {
                    variant = 0;
                    break;
                }
                variant = 2;
                break;
            case 36:
            case 37:
                if (UnitAi.canUse(443)) {
                    variant = 1;
                    break;
                }
                variant = 2;
                break;
            default:
                break;
        }
        return variant;
    }

    /**
     * Puts the cursor on the unit. The camera follows only in state 1 and outside script step type
     * 1.
     */
    public static void focusOn(int index) {
        moveCursorTo(GameUtils.getPixelX(World.units[index].actor),
                GameUtils.getPixelY(World.units[index].actor));
        if (EventScript.cmdType != 1 && touchState == 1) {
            int delay;
            // A non-zero dwellMillis is replaced by the scroll delay GameView reports, so it runs
            // down with the scroll. Once it reaches 0 it stays 0 and the camera goes straight to
            // the unit.
            if ((delay = (int) GameView.getScrollDelay()) >= 0 && dwellMillis != 0L) {
                dwellMillis = delay;
            }
            moveCameraToActor(World.units[index].actor, dwellMillis);
        }
    }

    /**
     * Converts the actor's tile to world pixels, 16 per tile, with rows counted from the bottom:
     * with mapHeight 20 and tileY 5, y is (20 - 5 - 2) * 16 = 208.
     */
    public static void moveCameraToActor(Actor actor, long durationMs) {
        int x = actor.tileX << 4;
        int y = GameView.mapHeight - actor.tileY - 1 - 1 << 4;
        scrollCamera(x + actor.offsetX, y - actor.offsetY, durationMs);
    }

    /**
     * Clamps the wanted view centre so the view stays inside the world, then sets the camera
     * offset that puts that point at the view centre. With boardWidth 240, x 50 is raised to 120
     * and the offset becomes 0.
     */
    private static void scrollCamera(int x, int y, long durationMs) {
        if (x < boardWidth / 2) {
            x = boardWidth / 2;
        }
        if (x > World.worldWidth - boardWidth / 2) {
            x = World.worldWidth - boardWidth / 2;
        }
        if (y < boardHeight / 2) {
            y = boardHeight / 2;
        }
        if (y > World.worldHeight - boardHeight / 2) {
            y = World.worldHeight - boardHeight / 2;
        }
        GameView.setScrollTarget(-x + boardWidth / 2, -y + boardHeight / 2, durationMs);
    }

    /**
     * Aims at the middle of the tile, 8 pixels into it, with rows counted from the bottom.
     */
    public static void centerCameraOnTile(int col, int row, long durationMs) {
        scrollCamera((col << 4) + 8, 16 * (GameView.mapHeight - row - 1) + 8, durationMs);
    }

    /**
     * World x at the centre of the view, since the camera offset is the negated world position of
     * the view's left edge.
     */
    private static int viewCenterX() {
        return -GameView.cameraX + boardWidth / 2;
    }

    private static int viewCenterY() {
        return -GameView.cameraY + boardHeight / 2;
    }

    /**
     * Converts the cursor from view pixels to world pixels and moves the unit there.
     */
    private static void placeUnitAtCursor(int index) {
        GameUtils.setActorPosition(World.units[index].actor,
                viewCenterX() + touchX - boardWidth / 2,
                viewCenterY() + touchY - boardHeight / 2);
    }

    /**
     * Hit test under the cursor box. Unit actors come first (a defeated one, or any unit when
     * anyUnit is set, returns at once). Then visible props, then World.findActorAt, and
     * last the first live unit that was found.
     */
    public static Actor findActorAt(Actor exclude, boolean anyUnit) {
        int x = touchX - cursorW / 2;
        int y = touchY - cursorH / 2;
        int w = cursorW;
        int h = cursorH;
        Actor match = null;
        for (int i = 0; i < 30; i++) {
            if (World.units[i] != null && World.units[i].actor != null) {
                Actor actor = World.units[i].actor;
                if (exclude != actor && actor.overlaps(x, y, w, h) == 1) {
                    if (World.units[i].isDone() || anyUnit) {
                        return actor;
                    }
                    if (match == null) {
                        match = actor;
                    }
                }
            }
        }
        // A prop of types 2, 18 or 22 to 25 is skipped while its world stat is -1.
        int count = World.props.length;
        for (int i = 0; i < count; i++) {
            Actor prop;
            if ((prop = World.props[i]) != null && prop.overlaps(x, y, w, h) == 1) {
                switch (prop.getType()) {
                    case 2:
                        if (World.getStat(0) == -1) {
                            continue;
                        }
                        break;
                    case 18:
                        if (World.getStat(5) != -1) {
                            break;
                        }
                        continue;
                    case 22:
                        if (World.getStat(1) == -1) {
                            continue;
                        }
                        break;
                    case 23:
                        if (World.getStat(2) == -1) {
                            continue;
                        }
                        break;
                    case 24:
                        if (World.getStat(3) == -1) {
                            continue;
                        }
                        break;
                    case 25:
                        if (World.getStat(4) == -1) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                return prop;
            }
        }
        Actor found;
        if ((found = World.findActorAt(x, y, w, h)) != null) {
            return found;
        }
        return match;
    }

    /**
     * Sets the cursor animation that goes with each state. States 1 and 3 start dwellMillis at
     * 1000 and state 0 sets it to 0.
     */
    public static void setTouchState(short state) {
        switch (state) {
            case 0:
                boardCursor.setAnim(0);
                boardCursor.stopAnim();
                dwellMillis = 0L;
                break;
            case 1:
                boardCursor.setAnim(1);
                boardCursor.startAnim();
                dwellMillis = 1000L;
                break;
            case 2:
                boardCursor.setAnim(2);
                // The carrying animation shows one still frame and does not loop.
                boardCursor.setStill();
                boardCursor.setLooping(false);
                break;
            case 3:
                boardCursor.setAnim(3);
                boardCursor.rewind();
                dwellMillis = 1000L;
                break;
            default:
                break;
        }
        touchState = state;
    }

    /**
     * Same clamping as scrollCamera but with a zero duration, so the camera moves at once.
     */
    private static void clampCamera(int x, int y) {
        if (x <= boardWidth / 2) {
            x = boardWidth / 2;
        }
        if (x >= World.worldWidth - boardWidth / 2) {
            x = World.worldWidth - boardWidth / 2;
        }
        if (y <= boardHeight / 2) {
            y = boardHeight / 2;
        }
        if (y >= World.worldHeight - boardHeight / 2) {
            y = World.worldHeight - boardHeight / 2;
        }
        scrollCamera(x, y, 0L);
    }

    public static void moveCursorTo(int x, int y) {
        // Moves the cursor, or the camera when the cursor leaves the middle zone. Nothing happens
        // when the spot is unchanged.
        if (touchX == x && touchY == y) {
            return;
        }
        // While the script has a target, the camera never scrolls and the cursor always moves.
        if (!EventScript.hasTarget) {
            int checkY = y;
            int deltaX = x - touchX;
            int deltaY = checkY - touchY;
            boolean scroll;
            // The first move from (0, 0) never scrolls.
            if ((deltaX != 0 || deltaY != 0) && (touchX != 0 || touchY != 0)) {
                // With a unit selected and the cursor moving up, the top of the cursor sprite is
                // checked instead of the requested y.
                if (selectedIndex != -1 && checkY <= touchY) {
                    checkY = boardCursor.getBounds()[1];
                }
                int nextX = viewCenterX() + deltaX;
                int nextY = viewCenterY() + deltaY;
                boolean scrollX = false;
                boolean scrollY = false;
                if (deltaX != 0) {
                    // With a 240-pixel view and xMargin 132, moving right past x 186 or left past
                    // x 54 scrolls. Scrolling is cancelled when the view centre would pass the
                    // world edge.
                    if (deltaX > 0 && x > (0 + boardWidth + xMargin) / 2) {
                        scrollX = true;
                    }
                    if (deltaX < 0 && x < (0 + boardWidth - xMargin) / 2) {
                        scrollX = true;
                    }
                    if (nextX < boardWidth / 2) {
                        scrollX = false;
                    }
                    if (nextX > World.worldWidth - boardWidth / 2) {
                        scrollX = false;
                    }
                }
                if (deltaY != 0) {
                    if (deltaY < 0 && checkY < (0 + boardHeight - yMargin) / 2) {
                        scrollY = true;
                    }
                    if (deltaY > 0 && checkY > (0 + boardHeight + yMargin) / 2) {
                        scrollY = true;
                    }
                    if (nextY < boardHeight / 2) {
                        scrollY = false;
                    }
                    if (nextY > World.worldHeight - boardHeight / 2) {
                        scrollY = false;
                    }
                }
                // No scrolling while dwellMillis is above 0, so the follow scroll is not
                // disturbed.
                scroll = dwellMillis <= 0L && (scrollX || scrollY);
            } else {
                scroll = false;
            }
            if (scroll) {
                // near the edge of the view: move the camera instead of the cursor
                clampCamera(viewCenterX() + deltaX, viewCenterY() + deltaY);
                return;
            }
        }
        // The old cursor box is marked for redraw before the move and the new one after.
        GameView.addDirtyRect(touchX - cursorW / 2, touchY - cursorH / 2, cursorW, cursorH);
        // With a unit selected, the cursor cannot move up while its sprite's top is already within
        // half a box of the view's top.
        if (selectedIndex != -1 && y < touchY && boardCursor.getBounds()[1] < 0 + cursorH / 2) {
            y = touchY;
        }
        touchX = x;
        touchY = y;
        // Clamps the cursor so its whole hit box stays inside the view.
        if (touchX < 0 + cursorW / 2) {
            touchX = 0 + cursorW / 2;
        }
        if (touchX > viewW - cursorW / 2) {
            touchX = viewW - cursorW / 2;
        }
        if (touchY < 0 + cursorH / 2) {
            touchY = 0 + cursorH / 2;
        }
        if (touchY > viewH - cursorH / 2) {
            touchY = viewH - cursorH / 2;
        }
        GameView.addDirtyRect(touchX - cursorW / 2, touchY - cursorH / 2, cursorW, cursorH);
    }

    /**
     * Draws the board overlays and HUD. The view itself is drawn elsewhere. Nothing is drawn over
     * effects in mode 4.
     */
    public static void paint(Graphics g) {
        if (!Sfx.active || Sfx.getActiveMode() != 4) {
            g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
            // The countdown shows a black screen only.
            if (countdownLeft != -1L) {
                g.setColor(0);
                GameUtils.fillArea(g, 0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
                return;
            }
            // Cleared here and set again by paintTouchHint, so updateBlink knows whether a hint
            // was drawn this frame.
            hintDrawn = false;
            if (!World.isMiniGameOpen()) {
                // Fills any band between the view and the footer.
                if (viewH < GameUtils.getScreenHeight()) {
                    g.setColor(20334);
                    GameUtils.fillArea(g, 0, viewH, GameUtils.getScreenWidth(), GameUtils.getScreenHeight() - viewH - 30);
                }
                if (boardWidth != GameUtils.getScreenWidth()) {
                    g.setColor(20334);
                    GameUtils.fillArea(g, 0, 0, 0, GameUtils.getScreenHeight() - 30);
                    GameUtils.fillArea(g, viewW, 0, GameUtils.getScreenWidth() - viewW, GameUtils.getScreenHeight() - 30);
                }
            }
            if (!World.isMiniGameOpen()) {
                showArrows = true;
                guide: {
                    // The cursor, the carried unit and the tutorial hints are drawn only on the
                    // free board with no input lock, while no script step holds the board or a unit
                    // is being carried.
                    if ((!EventScript.dirty || touchState == 2) && EventScript.cmdType != 13 && (mode == 0 && !Sfx.active)
                            && !inputLocked) {
                        // The carried unit is drawn at the cursor, since its actor is parked off
                        // the map.
                        if (selectedIndex != -1 && touchState == 2) {
                            World.units[selectedIndex].actor.paint(g, touchX, touchY);
                        }
                        // A selected unit standing on a type-1 tile draws the cursor 20 pixels
                        // lower.
                        int lift = 0;
                        if (touchState == 1) {
                            lift = World.hasTile(World.units[selectedIndex].actor.tileX,
                                    World.units[selectedIndex].actor.tileY + 1, 1) ? 20 : 0;
                        }
                        boardCursor.draw(g, touchX, touchY + lift);
                        if (EventScript.isActive()) {
                            Actor target;
                            // While carrying, a target of type -11 or 3 under the cursor, before
                            // flag 5, shows hint 5 at the unit's bottom-right and hides the
                            // arrows.
                            if (touchState == 2 && !EventScript.isFlagSet(5)
                                    && (target = findActorAt(World.units[selectedIndex].actor, false)) != null) {
                                if (target.getType() == -11) {
                                    showArrows = false;
                                    paintTouchHint(g, 5, touchX, touchY, 3);
                                }
                                if (target.getType() == 3) {
                                    showArrows = false;
                                    paintTouchHint(g, 5, touchX, touchY, 3);
                                }
                            }
                            // Selected, before flag 4: hint 5 at the unit's top-right.
                            if (touchState == 1 && !EventScript.isFlagSet(4)) {
                                paintTouchHint(g, 5, touchX, touchY, 1);
                            }
                            if (horizontalArrow != null && verticalArrow != null) {
                                horizontalArrow.setVisible(true);
                                verticalArrow.setVisible(true);
                                if (EventScript.speed != -1 && showArrows) {
                                    // arrows pointing from the cursor towards the tutorial goal
                                    int goalX = 0;
                                    int goalY = 0;
                                    // EventScript.speed picks the goal: 0 means unit 0, shown only
                                    // while not carrying; 1 means the last spawned actor, shown
                                    // only while carrying. The labelled break skips the arrows
                                    // otherwise.
                                    if (EventScript.speed == 0) {
                                        if (touchState == 2) {
                                            break guide;
                                        }
                                        goalX = GameUtils.tileToScreenX(World.units[0].actor.tileX)
                                                + World.units[0].actor.offsetX;
                                        goalY = GameUtils.tileToScreenY(World.units[0].actor.tileY)
                                                - World.units[0].actor.offsetY;
                                    } else if (EventScript.speed == 1) {
                                        if (touchState != 2) {
                                            break guide;
                                        }
                                        Actor player;
                                        if ((player = World.getLastSpawned()) != null) {
                                            goalX = GameUtils.tileToScreenX(player.tileX) + player.offsetX;
                                            goalY = GameUtils.tileToScreenY(player.tileY) - player.offsetY;
                                        }
                                    }
                                    short[] bounds;
                                    // Arrows sit one cursor width from the cursor, level with the
                                    // middle of the cursor sprite.
                                    int centerY = (bounds = boardCursor.getBounds())[1] + bounds[3] / 2;
                                    g.setColor(255);
                                    int leftX = touchX - cursorW;
                                    int leftY = centerY;
                                    int rightX = touchX + cursorW;
                                    int rightY = centerY;
                                    int upX = touchX;
                                    int upY = centerY - cursorW;
                                    int downX = touchX;
                                    int downY = centerY + cursorW;
                                    // A goal more than half a cursor width away on an axis gets an
                                    // arrow on that axis, so up to two arrows show. The vertical
                                    // test also uses cursorW.
                                    if (touchX > goalX + cursorW / 2) {
                                        if (goalY < touchY - cursorW / 2) {
                                            paintLeftArrow(g, leftX, leftY);
                                            paintUpArrow(g, upX, upY);
                                        } else if (goalY > touchY + cursorW / 2) {
                                            paintLeftArrow(g, leftX, leftY);
                                            paintDownArrow(g, downX, downY);
                                        } else {
                                            paintLeftArrow(g, leftX, leftY);
                                        }
                                    } else if (touchX < goalX - cursorW / 2) {
                                        if (goalY < touchY - cursorW / 2) {
                                            paintRightArrow(g, rightX, rightY);
                                            paintUpArrow(g, upX, upY);
                                        } else if (goalY > touchY + cursorW / 2) {
                                            paintRightArrow(g, rightX, rightY);
                                            paintDownArrow(g, downX, downY);
                                        } else {
                                            paintRightArrow(g, rightX, rightY);
                                        }
                                    } else if (goalY < touchY - cursorW / 2) {
                                        paintUpArrow(g, upX, upY);
                                    } else if (goalY > touchY + cursorW / 2) {
                                        paintDownArrow(g, downX, downY);
                                    }
                                }
                            }
                        }
                    }
                }
                paintMiniMap(g);
                if (mode == 2) {
                    paintMenu(g);
                }
                // When a match can be started, hint 0 is drawn at the selected unit's top-left.
                // Outside scripts and with no match ready the blinking overlays are hidden.
                if (commandReady) {
                    if (mode == 0) {
                        paintTouchHint(g, 0, 0, 0, 0);
                    }
                } else if (!EventScript.isActive()) {
                    pauseBlinkers();
                }
                paintHud(g);
                if (transitioning) {
                    paintWipe(g);
                }
            } else if (transitioning) {
                paintWipe(g);
            }
        }
        if (Sfx.active && !transitioning) {
            Sfx.render(g);
        }
    }

    /**
     * Drops the sprites and the name buffer. init must run again before the screen is used.
     */
    public static void release() {
        if (boardCursor != null) {
            boardCursor.release();
        }
        boardCursor = null;
        nameChars = null;
        horizontalArrow = null;
        verticalArrow = null;
        touchHint = null;
        selectedIndex = -1;
    }

    /**
     * Draws the footer, the top bar and the message. While a script step holds the board it draws
     * only the black bars.
     */
    private static void paintHud(Graphics g) {
        g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
        if (EventScript.dirty) {
            g.setColor(0);
            int band;
            // While a script step holds the board, black bars the height of the HUD band cover
            // the top and bottom.
            int barHeight = (band = GameUtils.getScreenHeight() - viewH) > 0 ? band : 0;
            GameUtils.fillArea(g, 0, 0, GameUtils.getScreenWidth(), barHeight);
            GameUtils.fillArea(g, 0, GameUtils.getScreenHeight() - barHeight, GameUtils.getScreenWidth(), barHeight);
            return;
        }
        if (mode != 2) {
            GameCanvas.drawScrollBar(g, GameUtils.getScreenHeight() - 15, false);
            GameCanvas.drawScrollBar(g, GameUtils.getScreenHeight() - 30, false);
            GameCanvas.drawScrollBarEdge(g, GameUtils.getScreenHeight() - 30, false);
        }
        // The top bar is drawn at barY - 15, so it slides down from above the screen as barY grows
        // to 15.
        if (!Sfx.active || mode == 1) {
            GameCanvas.drawScrollBar(g, barY - 15, true);
            GameCanvas.drawScrollBarEdge(g, barY - 15, true);
        }
        if (selectedIndex != -1) {
            int icon;
            // The stat row shown is the unit's own unless update set overrideIcon.
            if (overrideIcon == -1) {
                icon = World.units[selectedIndex].getShownStatRow();
            } else {
                icon = overrideIcon;
            }
            if (mode != 2) {
                paintStatRow(g, icon, footerTextY);
            }
            if (!Sfx.active) {
                g.setColor(20334);
                // Side 0 shows icon 3; other sides show icon 4.
                if (World.units[selectedIndex].getSide() == 0) {
                    g.drawImage(GameCanvas.iconsLarge[3], GameCanvas.edgeMargin, barY - pad, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(GameCanvas.iconsLarge[4], GameCanvas.edgeMargin, barY - pad, Graphics.HCENTER | Graphics.VCENTER);
                }
                // One level per 20 xp, written with two digits: xp 95 shows "04".
                int level = World.units[selectedIndex].xp / 20;
                GameView.drawText(g, (level < 10 ? "0" : "") + level, levelTextX, barY - pad, 6);
                g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
                g.drawImage(GameCanvas.iconsLarge[19], levelIconX, barY - pad, Graphics.VCENTER | Graphics.LEFT);
                if (labelX != -1) {
                    String label;
                    int labelW = GameView.measureText(GameView.encodeText(label = World.units[selectedIndex].getLabel()));
                    GameView.drawText(g, label, labelX + (labelWidth - labelW) / 2, barY - pad, 6);
                    g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
                }
                g.drawImage(GameCanvas.iconsSmall[2], separatorX, barY, Graphics.BOTTOM | Graphics.LEFT);
                if (labelX != -1) {
                    g.drawImage(GameCanvas.iconsSmall[2], separator2X, barY, Graphics.BOTTOM | Graphics.LEFT);
                }
                // Five gauge markers, 20 percent each. A marker is full above its midpoint and
                // half-filled below it: at 45 percent, markers 0 and 1 are full, marker 2 is half
                // and 3 and 4 are empty.
                byte gauge = World.units[selectedIndex].getEnergyPercent();
                for (int i = 0; i < 5; i++) {
                    paintGaugeMarker(g, true, barStartX + i * barStep, 2);
                    if (gauge > i * 20) {
                        paintGaugeMarker(g, gauge > i * 20 + 10, barStartX + i * barStep, 1);
                    }
                }
            }
        } else {
            // With nothing selected, the footer shows the unit count and the gold instead.
            g.drawImage(GameCanvas.iconsLarge[0], iconLeftX, footerTextY, Graphics.VCENTER | Graphics.LEFT);
            GameView.drawText(g, World.unitCountText, iconLeftX + GameCanvas.iconsLarge[0].getWidth(), footerTextY, 6);
            g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
            g.drawImage(GameCanvas.iconsLarge[9], iconRightX, footerTextY, Graphics.VCENTER | Graphics.LEFT);
            GameView.drawText(g, World.goldText, iconRightX + GameCanvas.iconsLarge[9].getWidth(), footerTextY, 6);
        }
        g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
        // The message box spans the footer's lowest 15 pixels, 24 pixels in from each side.
        int messageW = GameUtils.getScreenWidth() - 48;
        g.setColor(197692);
        GameUtils.fillArea(g, 24, GameUtils.getScreenHeight() - 15 + 1, messageW, 14);
        g.setColor(4753067);
        g.drawLine(24, GameUtils.getScreenHeight() - 15 + 1, 24, GameUtils.getScreenHeight());
        g.drawLine(GameUtils.getScreenWidth() - 24 - 1, GameUtils.getScreenHeight() - 15 + 1,
                GameUtils.getScreenWidth() - 24 - 1, GameUtils.getScreenHeight());
        if (messageId != -1) {
            // With a unit selected the message scrolls in the footer. Otherwise it goes in the top
            // bar: it scrolls if wider than the screen less 4, or is centred.
            if (selectedIndex != -1) {
                GameView.drawTextAligned(g, messageId, rightEdgeX - messageScroll, footerY, 6);
            } else if (!Sfx.active) {
                if (messageWidth > GameUtils.getScreenWidth() - 4) {
                    GameView.drawTextAligned(g, messageId, rightEdgeX - messageScroll, barY - 15, 20);
                } else {
                    GameView.drawTextAligned(g, messageId, GameUtils.getScreenWidth() / 2, barY - 15, 17);
                }
            }
            g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
        }
        GameCanvas.drawScrollBarEdge(g, GameUtils.getScreenHeight() - 15, false);
    }

    /**
     * Clips to the whole icon when full, or its left half, so a half gauge step shows half a
     * marker.
     */
    private static void paintGaugeMarker(Graphics g, boolean full, int x, int icon) {
        g.setClip(x - GameCanvas.iconsLarge[icon].getWidth() / 2,
                barY - pad - GameCanvas.iconsLarge[icon].getHeight() / 2,
                GameCanvas.iconsLarge[icon].getWidth() / (full ? 1 : 2),
                GameCanvas.iconsLarge[icon].getHeight());
        g.drawImage(GameCanvas.iconsLarge[icon], x, barY - pad, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws icon id + 5 and text id, then three slot icons. A slot the unit has shows icon 12, or
     * icon 11 while blink is off, so owned slots flash during an input lock.
     */
    private static void paintStatRow(Graphics g, int id, int y) {
        g.drawImage(GameCanvas.iconsLarge[id + 5], GameCanvas.edgeMargin, y, Graphics.HCENTER | Graphics.VCENTER);
        GameView.drawTextAligned(g, id, 24, y, 6);
        g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
        int iconId = 11;
        if (World.units[selectedIndex].hasSlot(id) && blink) {
            iconId = 12;
        }
        g.drawImage(GameCanvas.iconsLarge[iconId], statX1, y, Graphics.VCENTER | Graphics.LEFT);
        iconId = 11;
        if (World.units[selectedIndex].hasSlotB(id) && blink) {
            iconId = 12;
        }
        g.drawImage(GameCanvas.iconsLarge[iconId], statX2, y, Graphics.VCENTER | Graphics.LEFT);
        iconId = 11;
        if (World.units[selectedIndex].hasSlotC(id) && blink) {
            iconId = 12;
        }
        g.drawImage(GameCanvas.iconsLarge[iconId], statX3, y, Graphics.VCENTER | Graphics.LEFT);
    }

    private static void markSpriteDirty(Sprite sprite) {
        short[] bounds;
        GameView.addDirtyRect((bounds = sprite.getBounds())[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Drawn only in mode 1. The world is scaled onto a frame the full screen width wide, and
     * shapes are placed at fixed percentages of that frame.
     */
    private static void paintMiniMap(Graphics g) {
        if (mode != 1) {
            return;
        }
        int mapW = GameUtils.getScreenWidth();
        int mapH = GameUtils.getScreenHeight() - 30 - 15 + 2;
        int cx = GameUtils.getScreenWidth() / 2;
        int cy = GameUtils.getScreenHeight() - 30 - mapH / 2;
        GameCanvas.drawFrame(g, 0, 14, mapW, mapH);
        g.setColor(16777215);
        int mapLeft = cx - mapW / 2;
        int mapTop = cy - mapH / 2;
        g.drawLine(1, mapTop + mapH * 90 / 100, mapLeft + mapW * 63 / 100, mapTop + mapH * 96 / 100);
        g.drawLine(mapLeft + mapW * 63 / 100, mapTop + mapH * 96 / 100, mapLeft + mapW * 92 / 100, mapTop + mapH * 77 / 100);
        g.drawLine(mapLeft + mapW * 92 / 100, mapTop + mapH * 77 / 100, mapLeft + mapW * 78 / 100, mapTop + mapH * 61 / 100);
        g.drawLine(mapLeft + mapW * 78 / 100, mapTop + mapH * 61 / 100, mapLeft + mapW * 90 / 100, mapTop + mapH * 54 / 100);
        g.drawLine(mapLeft + mapW * 90 / 100, mapTop + mapH * 54 / 100, mapLeft + mapW * 97 / 100, mapTop + mapH * 65 / 100);
        g.drawLine(mapLeft + mapW * 97 / 100, mapTop + mapH * 65 / 100, mapLeft + mapW, mapTop + mapH * 60 / 100);
        g.drawLine(mapLeft + mapW * 90 / 100, mapTop + mapH * 83 / 100, mapLeft + mapW * 95 / 100, mapTop + mapH * 85 / 100);
        g.drawLine(mapLeft + mapW * 95 / 100, mapTop + mapH * 85 / 100, mapLeft + mapW * 94 / 100, mapTop + mapH * 90 / 100);
        g.drawLine(mapLeft + mapW * 94 / 100, mapTop + mapH * 90 / 100, mapLeft + mapW * 87 / 100, mapTop + mapH * 90 / 100);
        g.drawLine(mapLeft + mapW * 87 / 100, mapTop + mapH * 90 / 100, mapLeft + mapW * 90 / 100, mapTop + mapH * 83 / 100);
        g.drawRect(mapLeft + mapW * 45 / 100 - ringW / 2, mapTop + mapH * 8 / 100 - ringH / 2, ringW, ringH);
        g.drawRect(mapLeft + mapW * 50 / 100 - ringW / 2, mapTop + mapH * 51 / 100 - ringH / 2, ringW, ringH);
        g.drawRect(mapLeft + mapW * 8 / 100 - ringW / 2, mapTop + mapH * 63 / 100 - ringH / 2, ringW, ringH);
        g.drawLine(mapLeft + mapW * 37 / 100 - ringW / 2, mapH * 54 / 100 + ringH / 2,
                mapLeft + mapW * 37 / 100 + ringW / 2, mapH * 54 / 100 + ringH / 2);
        g.drawLine(mapLeft + mapW * 37 / 100 - ringW / 2, mapH * 54 / 100 + ringH,
                mapLeft + mapW * 37 / 100 + ringW / 2, mapH * 54 / 100 + ringH);
        // This mark needs both flag 13 and item 11.
        if (World.hasFlag(13) && World.hasItem(11)) {
            g.drawRect(mapLeft + mapW * 85 / 100 - ringW / 2, mapTop + mapH * 11 / 100 - ringH / 2, ringW, ringH);
        }
        if (World.items[44][5] == 3) {
            g.setColor(65280);
            g.drawLine(mapLeft + mapW * 91 / 100, mapTop + mapH * 86 / 100, mapLeft + mapW * 93 / 100, mapTop + mapH * 88 / 100);
            g.drawLine(mapLeft + mapW * 94 / 100, mapTop + mapH * 86 / 100, mapLeft + mapW * 90 / 100, mapTop + mapH * 89 / 100);
            g.setColor(16777215);
        }
        // Each of these marks shows when its world stat equals 1000.
        if (World.getStat(0) == 1000) {
            g.drawRect(mapLeft + mapW * 20 / 100 - ringW / 4, mapTop + mapH * 41 / 100 - ringH / 4, ringW / 2, ringH / 2);
        }
        if (World.getStat(1) == 1000) {
            g.drawRect(mapLeft + mapW * 21 / 100 - ringW / 4, mapTop + mapH * 73 / 100 - ringH / 4, ringW / 2, ringH / 2);
        }
        if (World.getStat(2) == 1000) {
            g.drawRect(mapLeft + mapW * 68 / 100 - ringW / 4, mapTop + mapH * 49 / 100 - ringH / 4, ringW / 2, ringH / 2);
        }
        if (World.getStat(3) == 1000) {
            g.drawRect(mapLeft + mapW * 79 / 100 - ringW / 4, mapTop + mapH * 33 / 100 - ringH / 4, ringW / 2, ringH / 2);
        }
        if (World.getStat(4) == 1000) {
            g.drawRect(mapLeft + mapW * 82 / 100 - ringW / 4, mapTop + mapH * 21 / 100 - ringH / 4, ringW / 2, ringH / 2);
        }
        if (World.getStat(5) == 1000) {
            g.drawRect(mapLeft + mapW * 47 / 100 - ringW / 4, mapTop + mapH * 37 / 100 - ringH / 4, ringW / 2, ringH / 2);
        }
        // Active units not yet done get a dot; the selected unit's dot is red-coloured and the
        // others a second colour.
        for (int i = 0; i < 30; i++) {
            if (World.units[i] != null && World.units[i].isActive() && !World.units[i].isDone()) {
                if (i == selectedIndex) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777011);
                }
                int px;
                int py;
                // A carried unit's dot follows the cursor's world position, since its actor is
                // parked off the map.
                if (i == selectedIndex && touchState == 2) {
                    g.setColor(16711680);
                    px = viewCenterX() + touchX - boardWidth / 2;
                    py = viewCenterY() + touchY - boardHeight / 2;
                } else {
                    px = (World.units[i].actor.tileX << 4) + World.units[i].actor.offsetX;
                    py = (GameView.mapHeight - World.units[i].actor.tileY - 1 << 4) - World.units[i].actor.offsetY;
                }
                int size = markerSize;
                // The selected dot grows by pulseOffset around its centre, so it pulses.
                if (i == selectedIndex) {
                    GameUtils.fillArea(g,
                            cx - mapW / 2 + px * mapW / World.worldWidth - pulseOffset / 2,
                            cy - mapH / 2 + py * mapH / World.worldHeight - pulseOffset / 2,
                            size + pulseOffset, size + pulseOffset);
                } else {
                    GameUtils.fillArea(g,
                            cx - mapW / 2 + px * mapW / World.worldWidth,
                            cy - mapH / 2 + py * mapH / World.worldHeight,
                            size, size);
                }
            }
        }
    }

    /**
     * Draws the editor panel: the preview unit, its name spelled with spaces, the row pointer or
     * change arrows, and the unit's stat rows under panelTop, one every 15 pixels.
     */
    private static void paintMenu(Graphics g) {
        GameCanvas.drawFrame(g, 0, 14, screenW, panelTop + 2);
        g.drawImage(GameCanvas.iconsLarge[0], GameUtils.getScreenWidth() / 2, 15 + rowGap, Graphics.TOP | Graphics.HCENTER);
        World.editorPreview.actor.paint(g, GameUtils.getScreenWidth() / 2, panelTop + 15 - 2 * rowGap - GameView.lineHeight);
        String name = "";
        // Builds "A B C D E": the letter for index i is at character 2*i.
        for (int i = 0; i < 5; i++) {
            if (i < nameChars.length) {
                name += nameChars[i];
            } else {
                name += " ";
            }
            if (i != 4) {
                name += " ";
            }
        }
        GameView.drawText(g, name, GameUtils.getScreenWidth() / 2, panelTop + 15 - rowGap, 33);
        g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
        int rowY = 0;
        // When choosing rows, only the rows that can be chosen get a dot, and the cursor sprite
        // marks the current one.
        if (!editMode) {
            for (int item = 0; item <= 4; item++) {
                if (item != 2 && item != 3 && (selectedIsAdult() || item != 1)) {
                    switch (item) {
                        case 0:
                            rowY = 15 + rowGap + GameCanvas.iconsLarge[0].getHeight() / 2;
                            break;
                        case 1:
                            rowY = menuMidY;
                            break;
                        case 4:
                            rowY = panelTop + 15 - rowGap - GameView.lineHeight / 2;
                            break;
                        default:
                            break;
                    }
                    g.setColor(298435);
                    GameUtils.fillArea(g, menuX, rowY - 1, 2, 2);
                    if (item == menuIndex) {
                        boardCursor.draw(g, menuX, rowY);
                    }
                }
            }
        } else {
            for (int item = 0; item <= 4; item++) {
                int offset = 0;
                switch (item) {
                    case 0:
                        rowY = 15 + rowGap + GameCanvas.iconsLarge[0].getHeight() / 2;
                        offset = GameCanvas.iconsLarge[0].getWidth() << 1;
                        break;
                    case 1:
                        rowY = menuMidY - itemSpacing / 2;
                        offset = itemWidth;
                        break;
                    case 2:
                        rowY = menuMidY;
                        offset = itemWidth;
                        break;
                    case 3:
                        rowY = menuMidY + itemSpacing / 2;
                        offset = itemWidth;
                        break;
                    case 4:
                        rowY = menuMidY + 2 * rowGap;
                        break;
                    default:
                        break;
                }
                if (item == menuIndex && item == 0) {
                    // Row 0's arrows move outward by up to one arrow width over each 500 ms of
                    // pulseMillis.
                    int pulse = (int) (offset + GameCanvas.iconsLarge[18].getWidth() * pulseMillis / 500L);
                    GameCanvas.drawArrowRight(g, GameUtils.getScreenWidth() / 2 + pulse, rowY);
                    GameCanvas.drawArrowLeft(g, GameUtils.getScreenWidth() / 2 - pulse, rowY);
                } else if (item != 4 && item != 0) {
                    if (selectedIsAdult()) {
                        if (menuIndex != 4 && menuIndex != 0) {
                            g.setColor(156038);
                            GameUtils.fillArea(g, GameUtils.getScreenWidth() / 2 + offset, rowY - 1, 2, 2);
                            GameUtils.fillArea(g, GameUtils.getScreenWidth() / 2 - offset - 1, rowY - 1, 2, 2);
                        }
                        if (item == menuIndex) {
                            int pulse = (int) (offset + GameCanvas.iconsLarge[18].getWidth() * pulseMillis / 500L)
                                    + GameCanvas.iconsLarge[18].getWidth() / 2;
                            GameCanvas.drawArrowLeft(g, GameUtils.getScreenWidth() / 2 + pulse + 1, rowY);
                            GameCanvas.drawArrowRight(g, GameUtils.getScreenWidth() / 2 - pulse, rowY);
                        }
                    }
                } else if (item == menuIndex && item == 4) {
                    // The arrows above and below the name are placed at the width of the text
                    // before letter nameIndex, that is nameIndex * 2 characters.
                    int nameWidth = GameView.measureText(GameView.encodeText(name));
                    int cursorOffset = GameView.measureText(GameView.encodeText(name.substring(0, nameIndex << 1)));
                    GameCanvas.drawArrowDown(g, GameUtils.getScreenWidth() / 2 - nameWidth / 2 + cursorOffset,
                            panelTop + 15 - rowGap + 1);
                    GameCanvas.drawArrowUp(g, GameUtils.getScreenWidth() / 2 - nameWidth / 2 + cursorOffset,
                            panelTop + 15 - rowGap - GameView.lineHeight - 1);
                }
            }
        }
        g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
        for (int i = 0; i < World.units[selectedIndex].slots.length; i++) {
            if (i != World.units[selectedIndex].slots.length) {
                GameCanvas.drawScrollBar(g, (i + 1) * 30 / 2 + panelTop, false);
                GameCanvas.drawScrollBarEdge(g, (i + 1) * 30 / 2 + panelTop, false);
            }
            paintStatRow(g, i, (i + 1) * 30 / 2 + panelTop + GameCanvas.iconsLarge[12].getHeight() / 2 + 1);
        }
    }

    /**
     * Starts the opening half of the wipe. The largest radius is 1.5 times half the screen
     * diagonal: on 240x320, half the diagonal is sqrt(14400 + 25600) = 200, so it grows to 300 and
     * covers every corner.
     */
    public static void startWipe() {
        wipeRadius = 0;
        wipeMs = 0L;
        wipeOpen = true;
        transitioning = true;
        transitionStarted = false;
        int radius = GameUtils.sqrt(GameUtils.getScreenWidth() / 2 * GameUtils.getScreenWidth() / 2
                + GameUtils.getScreenHeight() / 2 * GameUtils.getScreenHeight() / 2);
        wipeMaxRadius = radius + radius / 2;
    }

    /**
     * Two 800 ms halves: the circle grows, then shrinks. When the growing half ends, with the
     * screen covered, the mini-game is entered (intro shown) or left (exit, soft keys restored)
     * once. After the shrinking half the wipe ends.
     */
    public static void updateWipe(long delta) {
        if (wipeMs >= 800L) {
            if (!wipeOpen) {
                transitioning = false;
                wipeMs = -1L;
                transitionStarted = false;
                return;
            }
            wipeMs = 0L;
            wipeOpen = false;
            if (!transitionStarted) {
                transitionStarted = true;
                if (World.isMiniGameOpen() && !MatchGame.busy) {
                    MatchGame.showIntro();
                } else if (World.isMiniGameOpen() && MatchGame.busy) {
                    try {
                        MatchGame.exit();
                    } catch (Exception e) {
                    }
                    MatchGame.busy = false;
                    GameCanvas.setButtons(13, 22);
                }
            }
        }
        // The radius is linear in time: with a maximum of 300, 400 ms gives 150 growing, or 150
        // left while shrinking.
        wipeRadius = (int) ((wipeMs += delta) * wipeMaxRadius) / 800;
        if (!wipeOpen) {
            wipeRadius = wipeMaxRadius - wipeRadius;
        }
    }

    public static boolean isTransitioning() {
        return transitioning;
    }

    /**
     * A full circle in one colour with three smaller offset circles on top, sized 80, 60 and 48
     * percent of the current radius.
     */
    public static void paintWipe(Graphics g) {
        g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
        g.setColor(18017);
        int cx = GameUtils.getScreenWidth() / 2;
        int cy = GameUtils.getScreenHeight() / 2;
        int radius = wipeRadius;
        g.fillArc(cx - radius, cy - radius, radius << 1, radius << 1, 0, 360);
        for (int i = 2; i < 5; i++) {
            int ringX;
            int ringY;
            int r;
            switch (i) {
                case 2:
                    g.setColor(13898);
                    ringX = GameUtils.getScreenWidth() / 2 - 8 * wipeRadius / 100;
                    ringY = GameUtils.getScreenHeight() / 2 - 8 * wipeRadius / 100;
                    r = 80 * wipeRadius / 100;
                    break;
                case 3:
                    g.setColor(21106);
                    ringX = GameUtils.getScreenWidth() / 2 + 4 * wipeRadius / 100;
                    ringY = GameUtils.getScreenHeight() / 2 + 4 * wipeRadius / 100;
                    r = 60 * wipeRadius / 100;
                    break;
                default:
                    g.setColor(13898);
                    ringX = GameUtils.getScreenWidth() / 2 - 3 * wipeRadius / 100;
                    ringY = GameUtils.getScreenHeight() / 2 - 3 * wipeRadius / 100;
                    r = 48 * wipeRadius / 100;
                    break;
            }
            g.fillArc(ringX - r, ringY - r, r << 1, r << 1, 0, 360);
        }
    }

    /**
     * corner picks where on the selected unit the hint goes: 0 top-left, 1 top-right, 2
     * bottom-left, 3 bottom-right, with sides 1 and 3 moved out by half the hint's width. Other
     * values keep the x and y passed in. It needs a selected unit.
     */
    private static void paintTouchHint(Graphics g, int labelId, int x, int y, int corner) {
        switch (corner) {
            case 0:
                x = World.units[selectedIndex].actor.screenX;
                y = World.units[selectedIndex].actor.screenY;
                break;
            case 1:
                x = World.units[selectedIndex].actor.screenX + World.units[selectedIndex].actor.boxW
                        + touchHint.sprite.getBounds()[2] / 2;
                y = World.units[selectedIndex].actor.screenY;
                break;
            case 2:
                x = World.units[selectedIndex].actor.screenX;
                y = World.units[selectedIndex].actor.screenY + World.units[selectedIndex].actor.boxH;
                break;
            case 3:
                x = World.units[selectedIndex].actor.screenX + World.units[selectedIndex].actor.boxW
                        + touchHint.sprite.getBounds()[2] / 2;
                y = World.units[selectedIndex].actor.screenY + World.units[selectedIndex].actor.boxH;
                break;
            default:
                break;
        }
        // The hint's actor is hidden while painted directly here; the label blinks with
        // hintVisible.
        touchHint.setVisible(false);
        touchHint.paint(g, x, y);
        if (hintVisible) {
            drawLabel(g, labelId, x, y);
        }
        hintDrawn = true;
    }

    private static void paintLeftArrow(Graphics g, int x, int y) {
        // Switches the arrow's animation only when it isn't already the left one, so a running
        // animation is not restarted each frame.
        if (!horizontalArrow.sprite.hasAnim(3330)) {
            horizontalArrow.setPair(null, null);
            horizontalArrow.setItem(3330, -1);
        }
        horizontalArrow.setVisible(false);
        horizontalArrow.paint(g, x, y);
        if (arrowVisible) {
            drawLabel(g, 4, x, y);
        }
    }

    private static void paintRightArrow(Graphics g, int x, int y) {
        if (!horizontalArrow.sprite.hasAnim(3332)) {
            horizontalArrow.setPair(null, null);
            horizontalArrow.setItem(3332, -1);
        }
        horizontalArrow.setVisible(false);
        horizontalArrow.paint(g, x, y);
        if (arrowVisible) {
            drawLabel(g, 6, x, y);
        }
    }

    private static void paintUpArrow(Graphics g, int x, int y) {
        if (!verticalArrow.sprite.hasAnim(3329)) {
            verticalArrow.setPair(null, null);
            verticalArrow.setItem(3329, -1);
        }
        verticalArrow.setVisible(false);
        verticalArrow.paint(g, x, y);
        if (arrowVisible) {
            drawLabel(g, 2, x, y);
        }
    }

    private static void paintDownArrow(Graphics g, int x, int y) {
        if (!verticalArrow.sprite.hasAnim(3331)) {
            verticalArrow.setPair(null, null);
            verticalArrow.setItem(3331, -1);
        }
        verticalArrow.setVisible(false);
        verticalArrow.paint(g, x, y);
        if (arrowVisible) {
            drawLabel(g, 8, x, y);
        }
    }

    /**
     * Makes the overlay actors visible again when paint stops drawing them itself.
     */
    public static void pauseBlinkers() {
        if (horizontalArrow != null) {
            horizontalArrow.setVisible(true);
            verticalArrow.setVisible(true);
        }
        touchHint.setVisible(true);
    }

    public static void releaseArrows() {
        horizontalArrow = null;
        verticalArrow = null;
    }

    private static void drawLabel(Graphics g, int textId, int x, int y) {
        GameView.drawTextAligned(g, textId, x, y, 3);
        g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
    }

    /**
     * Blinks the arrow and hint labels every 500 ms while they are shown; otherwise the timers
     * reset with the labels visible.
     */
    private static void updateBlink(long deltaMs) {
        if (EventScript.speed != -1 && showArrows) {
            if ((arrowBlinkMs -= deltaMs) <= 0L) {
                arrowBlinkMs = 500L;
                arrowVisible = !arrowVisible;
            }
            if (horizontalArrow != null) {
                markSpriteDirty(horizontalArrow.sprite);
                markSpriteDirty(verticalArrow.sprite);
            }
        } else {
            arrowBlinkMs = 500L;
            arrowVisible = true;
        }
        // No hint drawn this frame means GameCanvas shows soft key 13 steadily.
        hintLocked = !hintDrawn;
        if (hintDrawn) {
            if ((hintBlinkMs -= deltaMs) <= 0L) {
                hintBlinkMs = 500L;
                hintVisible = !hintVisible;
            }
            markSpriteDirty(touchHint.sprite);
            return;
        }
        hintBlinkMs = 500L;
        hintVisible = true;
    }

    /**
     * Locks input and starts the slot blink: 300 ms on, 100 ms off, advanced by updateLockBlink.
     */
    public static void lockInput() {
        inputLocked = true;
        blinkMs = 300L;
        blink = true;
    }

    public static void updateLockBlink(long deltaMs) {
        if ((blinkMs -= deltaMs) <= 0L) {
            if (blink) {
                blink = false;
                blinkMs = 100L;
                return;
            }
            blink = true;
            blinkMs = 300L;
        }
    }

    /**
     * Unlocking leaves blink on, so slot icons show steadily.
     */
    public static void unlockInput() {
        inputLocked = false;
        blink = true;
    }

    /**
     * Starts a 3-second countdown with a blackout. Key 5 can skip it to the mini map.
     */
    public static void startCountdown() {
        countdownActive = true;
        countdownBlinkMs = 300L;
        countdownBlinkOn = true;
        countdownLeft = 3000L;
        hintLocked = true;
    }

    private static void stopCountdown() {
        countdownActive = false;
        countdownBlinkOn = true;
        countdownLeft = -1L;
        GameView.markDirty();
    }

    public static void setOverrideIcon(int icon) {
        overrideIcon = icon;
    }

    /**
     * Full screen height, set in init next to screenW (boardHeight is 30 pixels less).
     */
    public static int screenHeight;
    /**
     * True while the touch hint is not blinking (no hint was drawn, or the countdown hides the
     * board). GameCanvas then shows soft key 13 steadily instead of blinking it with hintVisible.
     */
    public static boolean hintLocked = true;

    /**
     * Leaves the unit editor (mode 2) for the board: key 8 there, and resuming the game.
     */
    public static void closeEditor() {
        World.editorPreview.actor.setVisible(true);
        // The edited unit stays selected in state 1, so the camera follows it again at once.
        setTouchState((short) 1);
        editMode = false;
        dwellMillis = 0L;
        GameView.markDirty();
        mode = 0;
        GameCanvas.setButtons(13, 22);
        GameCanvas.clearKeys();
        GameCanvas.setLayout(0);
    }
}
