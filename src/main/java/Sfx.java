/*
 * Keeps a fixed table of pending popups, a short display queue chosen by priority, and the one
 * popup on screen. addUnit stores an entry in a free slot and may rebuild the queue. update opens
 * the next queued entry while nothing is shown, counts display time while one is, and rebuilds the
 * queue after 30 s of idling. handleKey dismisses, expands or picks from the shown popup, and
 * render draws it. All state is static and shared; init must run before any other call, and reset
 * frees everything, so init is needed again afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class Sfx
{

    /**
     * Number of queue slots; it also caps how many entries fillQueue can place.
     */
    public static final byte QUEUE_LIMIT = 4;
    public static final byte GROUP_LIMIT = 4;

    /**
     * Size of the unit table and of the group table; addUnit returns -1 once all slots are in use.
     */
    public static final byte MAX_UNITS = 50;

    static {
        String[] names = { "vv29", "vv30" };
    }

    // per unit: id, priority, text id, type, layout mode, extra
    private static int[][] units;

    /**
     * Holds unit slot indices in display order; -1 marks an empty slot. removeUnit clears any slot
     * pointing at a removed unit.
     */
    private static int[] queue;

    // per group: owner unit index, then up to GROUP_LIMIT script codes
    private static int[][] groups;

    /**
     * Slot of the unit that render, handleKey and the getters read. nextQueued sets it and
     * removeUnit puts it back to 0.
     */
    private static int currentIndex;

    /**
     * True while a popup is open; update and the next-popup logic in handleKey only advance the
     * queue while it is false.
     */
    public static boolean active;

    /**
     * Offset from GameCanvas.scriptStart into GameCanvas.scriptCodes for the highlighted choice of
     * a type-3 popup.
     */
    public static int selectionIndex;

    /**
     * Accumulates active time so that garbage collection runs at most about once a second.
     */
    private static long gcTimer;

    /**
     * Grows only while no popup is shown, nothing is queued and units still wait; at 30000 ms
     * update rebuilds the queue and zeroes it.
     */
    public static long idleTime;

    /**
     * Time the current popup has been open; isFinished compares it with 1000 ms, and only a
     * non-reopen openPopup resets it.
     */
    private static long elapsedTime;

    /**
     * Latched by isFinished and cleared by openPopup; while set, update stops auto-scrolling.
     */
    public static boolean finished;
    private static Sprite effectA, effectB;
    /**
     * Pixel size of the frame drawn by render, set by openPopup and by the type-2 expansion in
     * handleKey.
     */
    private static int popupWidth, popupHeight;


    public static void init() {
        // Column 0 is the unit id; -1 marks a free slot, which addUnit and every scan rely on.
        units = new int[MAX_UNITS][6];
        for (int i = 0; i < units.length; i++)
            units[i][0] = -1;
        queue = new int[QUEUE_LIMIT];
        for (int i = 0; i < queue.length; i++)
            queue[i] = -1;
        // Each row is the owner slot followed by GROUP_LIMIT codes, all -1 when unused.
        groups = new int[MAX_UNITS][GROUP_LIMIT + 1];
        for (int i = 0; i < groups.length; i++)
            for (int j = 0; j < groups[i].length; j++)
                groups[i][j] = -1;
        selectionIndex = 0;
        idleTime = 0;
        elapsedTime = 0;
        effectA = Sprite.create(32);
        effectB = Sprite.create(32);
        effectA.setFrame(0);
        effectB.setFrame(0);
        effectA.start();
        effectB.start();
        // Moves effectB 300 ms ahead so the two sprites are not in step.
        effectB.update(300L);
    }


    /**
     * Once true, the result stays true until openPopup clears it. It is false while the list
     * auto-scrolls with no mini-game open, and otherwise needs 1000 ms of active time.
     */
    public static boolean isFinished()
    {
        if (finished) {
            return true;
        }
        if (!World.isMiniGameOpen() && GameCanvas.autoScroll) {
            return false;
        }
        // In this event state handleKey treats key 7 as the dismiss key, so the timed finish is
        // held back.
        if (EventScript.isFlagSet(45) && EventScript.getScriptId() == 74) {
            return false;
        }
        // The result is stored, so once 1000 ms have passed later calls return true at once.
        finished = elapsedTime >= 1000; return finished;
    }


    public static void update(long elapsed)
    {
        // Turning auto-scroll off here stops the list moving once the popup can be dismissed.
        if (finished) {
            GameCanvas.autoScroll = false;
        }
        if (GameCanvas.autoScroll)
            GameCanvas.updateList(elapsed, 0);

        if (!active)
        {
            // Nothing queued: either idle with pending units, or nothing to do.
            if (!hasQueuedUnits())
            {
                boolean hasUnits = false;
                for (int i = 0; i < units.length; i++) {
                    if (units[i][0] != -1) {
                        hasUnits = true;
                        break;
                    }
                }
                if (!hasUnits) return;

                // idleTime is still above 30000 when fillQueue runs, so fillQueue does not narrow
                // to the idle-only level 7.
                if ((idleTime += elapsed) > 30000 && !EventScript.isActive())
                    if (!BoardScreen.isTransitioning()) {
                        clearQueue();
                        fillQueue();
                        idleTime = 0;
                    }
                return;
            }
            // nextQueued sets currentIndex, which openPopup reads to pick layout, type and sound.
            int index; if ((index = nextQueued()) != -1) {
                openPopup(new int[] { units[index][0] }, false);
            }
            return;
        }

        // Counting starts only after the popup is open; the first frames after openPopup add to
        // the zero it set.
        elapsedTime += elapsed;

        if (isFinished()) {
            GameCanvas.setButtons(21, 22);
        }
        if ((gcTimer += elapsed) > 1000) {
            gcTimer = 0;
            GameUtils.collectGarbage();
        }
        // Only types 1 and 4 animate, matching the types for which render draws effectB.
        if (units[currentIndex][3] == 1 || units[currentIndex][3] == 4)
        {
            effectA.update(elapsed);
            effectB.update(elapsed);
        }
    }


    /**
     * Scrolls the shown list, then handles confirm keys 5 and 4, the special key 7, pause key 6,
     * and key clearing.
     */
    public static void handleKey(int dx, int dy, int keyCode)
    {
        GameCanvas.scrollBy(dx, dy);

        if (units[currentIndex][3] == 3) {
            GameCanvas.scrollSelection(dx, dy);
        }
        // While event flag 45 is set and script 74 runs, only key 7 dismisses; keys 5 and 4 fall
        // through without acting.
        if (EventScript.isFlagSet(45) && EventScript.getScriptId() == 74)
        {
            if (keyCode == 7) {
                removeUnit(currentIndex);
                GameCanvas.toggleMenu();
                return;
            }
        }
        else if (keyCode == 5 || keyCode == 4)
        {
            // Confirm is ignored until isFinished reports the popup has been shown long enough.
            if (!isFinished()) {
                return;
            }
            if (units[currentIndex][3] == 2) {
                // Takes the last group owned by the current slot; if none owns it, group 0 stays
                // selected.
                int groupIndex = 0;
                for (int i = 0; i < groups.length; i++) {
                    if (groups[i][0] == currentIndex) {
                        groupIndex = i;
                    }
                }
                int codeCount = 0;
                // Codes stop at the first -1, so at most GROUP_LIMIT are copied.
                for (int j = 1; j < groups[groupIndex].length && groups[groupIndex][j] != -1; j++) {
                    codeCount++;
                }
                short[] script = new short[codeCount];
                for (int i = 0; i < codeCount; i++) {
                    script[i] = (short)groups[groupIndex][i + 1];
                }
                int viewWidth = GameUtils.getScreenWidth();
                int viewHeight = GameUtils.getScreenHeight();
                GameCanvas.setScript(script);
                GameCanvas.listWidth = viewWidth;
                GameCanvas.listHeight = viewHeight;
                popupWidth = viewWidth;
                popupHeight = viewHeight;
                // The unit becomes a full-screen type 3 in place, so the next confirm reaches
                // activateSelected and render draws the script panel.
                units[currentIndex][4] = 4;
                units[currentIndex][3] = 3;
                // With one code there is nothing to choose, so it is taken at once.
                if (codeCount == 1) {
                    selectionIndex = 0;
                    activateSelected();
                    return;
                }
                // Keeps the popup marked open so the block below does not chain another popup.
                active = true;
            }
            else if (units[currentIndex][3] == 3) {
                activateSelected();
            }
            else
            {
                // Inside a mini-game, MatchGame.busy decides between playing music and starting a
                // board wipe with sound 1; text id 100 skips the music.
                if (World.isMiniGameOpen()) {
                    if (!BoardScreen.isTransitioning() && !MatchGame.busy && units[currentIndex][2] != 100) {
                        MatchGame.playMusic();
                    } else if (MatchGame.busy) {
                        BoardScreen.startWipe();
                        GameCanvas.refreshSoundA();
                        World.playSound(1, true);
                    }
                }
                if (units[currentIndex][3] == 1)
                {
                    // Event 36 is started first, event 15 only once flag 36 is set; unit id 338
                    // also starts event 42.
                    if (!EventScript.isFlagSet(36)) {
                        EventScript.startEvent(36);
                    } else if (!EventScript.isFlagSet(15)) {
                        EventScript.startEvent(15);
                    }
                    if (units[currentIndex][0] == 338) {
                        EventScript.startEvent(42);
                    }
                }
                if (units[currentIndex][3] == 4) {
                    EventScript.startEvent(37);
                }
                // Dismissing frees the slot, drops it from the queue and resets currentIndex to 0.
                removeUnit(currentIndex);
            }

            // The next popup opens in the same key press only in board mode 0 with no countdown
            // (-1); otherwise update opens it on a later frame.
            if (BoardScreen.mode == 0 && !active && BoardScreen.countdownLeft == -1L)
            {
                if (hasQueuedUnits())
                {
                    int index; if ((index = nextQueued()) != -1) {
                        openPopup(new int[] { units[index][0] }, false);
                        // Clears the confirm press so the new popup does not see it.
                        GameCanvas.clearKeys();
                    }
                }
                else if (EventScript.isActive())
                    EventScript.update(0L);
            }
            // With no popup left outside mini-games and transitions, event 17 is started once, and
            // after that sound 1 plays unless script 61 runs or the event script is waiting.
            if (!active && !World.isMiniGameOpen() && !BoardScreen.isTransitioning())
            {
                if (!EventScript.isFlagSet(17)) {
                    EventScript.startEvent(17);
                }
                else if (EventScript.getScriptId() != 61 && !EventScript.waitFlag) {
                    World.playSound(1, true);
                }
            }

        }
        // Type 3 takes key 6 for itself, so pause is not offered there.
        if (keyCode == 6 && units[currentIndex][3] != 3) {
            GameCanvas.pauseGame();
        }
        // Drops consumed presses so one press does not act on two frames.
        if (keyCode == 5 || keyCode == 4 || keyCode == 8 || dy != 0) {
            GameCanvas.clearKeys();
        }
    }


    public static int getActiveMode()
    {
        if (active) {
            return units[currentIndex][4];
        }
        return -1;
    }


    public static void render(Graphics g)
    {
        int x, y;

        // Layouts 1 and 4 sit at the origin, 2 is centred on the board, and others are centred
        // below a 15-pixel band; e.g. screenW 240 and popupWidth 192 give x 24, and screenHeight
        // 320 with popupHeight 256 gives y 305/2-128+15 = 39.
        switch (units[currentIndex][4])
        {
        case 1: // full screen
        case 4: x = y = 0;
            break;
        case 2: // centered
            x = BoardScreen.screenW / 2 - popupWidth / 2;
            y = BoardScreen.screenHeight / 2 - popupHeight / 2;
            break;
        default:
            x = BoardScreen.screenW / 2 - popupWidth / 2;
            y = (BoardScreen.screenHeight - 15) / 2 - popupHeight / 2 + 15;
            break;
        }

        final int ICON_X = x + 5;
        final int ICON_Y = y + 5;
        GameCanvas.drawFrame(g, x, y, popupWidth, popupHeight);
        // The title id is looked up once and reused for the drawing at the end.
        int titleId, linesCount = measureLines(titleId = getTitleId(), popupWidth);
        // Content starts below the title: the first line adds lineHeight plus a 5-pixel gap, a
        // second line adds lineHeight.
        if (linesCount >= 1) y += GameView.lineHeight + 5;
        if (linesCount >= 2) y += GameView.lineHeight;
        // The panel leaves room for an icon 17 width plus 1 pixel on both sides, and loses the
        // title lines and 20 pixels of height.
        if (units[currentIndex][3] == 3)
            GameCanvas.drawScriptPanel(g, y, GameCanvas.listWidth - 2 * (1 + GameCanvas.iconsLarge[17].getWidth()), GameCanvas.listHeight - 15 - 5 - linesCount * GameView.lineHeight);
        else
            GameCanvas.drawList(g, x, y);

        int flagIcon = -1;
        switch (units[currentIndex][3])
        {
        case 1: case 4: flagIcon = 12; break;
        case 0: if (units[currentIndex][4] != 2 || World.isMiniGameOpen()) {
            if (units[currentIndex][2] == -3) flagIcon = 15;
            else if (units[currentIndex][2] == -2) flagIcon = 14;
        }
        break;
        case 2: flagIcon = units[currentIndex][2] != -4 ? 14 : 12; break;
        // A type-3 list with text id -1 shows the icon of the World.items row whose code matches
        // the highlighted choice, in column 4; otherwise icon 11.
        case 3: if (units[currentIndex][2] == -1)
        {
            flagIcon = 11;
            short selectedCode = GameCanvas.scriptCodes[GameCanvas.scriptStart + selectionIndex];
            for (int i = 0; i < World.items.length; i++)
            {
                if (World.items[i][1] == selectedCode) {
                    flagIcon = World.items[i][4];
                }
            }
        }
        else flagIcon = 11;
        break;
        case 5: flagIcon = units[currentIndex][2] == -4 || units[currentIndex][2] == -5 ? 12 : units[currentIndex][2] == -3 ? 15 : 14; break;
        }
        if (flagIcon != -1)
        {
            // The clip is reset to the whole screen so the icon is not cut by the clip drawFrame
            // or drawList leaves.
            g.setClip(0, 0, GameUtils.getScreenWidth(), GameUtils.getScreenHeight());
            g.drawImage(GameCanvas.iconsLarge[flagIcon], ICON_X, ICON_Y, Graphics.TOP | Graphics.LEFT);
        }
        // flagIcon is 12 for types 1 and 4, so the sprite is centred on that icon.
        if (units[currentIndex][3] == 4 || units[currentIndex][3] == 1)
            effectB.draw(g, ICON_X + GameCanvas.iconsLarge[flagIcon].getWidth() / 2, ICON_Y + GameCanvas.iconsLarge[flagIcon].getHeight() / 2);
        // The title sits right of an icon-12-wide gap and is limited to two lines.
        if (titleId != -1)
            GameView.drawTextWrapped(g, titleId, ICON_X + GameCanvas.iconsLarge[12].getWidth() + GameView.spaceWidth, ICON_Y, GameCanvas.listWidth - ICON_X - GameCanvas.iconsLarge[12].getWidth() - GameView.spaceWidth, GameView.lineHeight << 1, 0, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * After this every table is null, so any call except init fails until init runs again.
     */
    public static void reset()
    {
        if (units != null)
        {
            for (int i = 0; i < units.length; i++) {
                units[i] = null;
            }
            units = null;
        }
        queue = null;
        if (groups != null)
        {
            for (int i = 0; i < groups.length; i++) {
                groups[i] = null;
            }
            groups = null;
        }
        if (effectA != null)
        {
            effectA.dispose();
            effectA = null;
        }
        if (effectB != null)
        {
            effectB.dispose();
            effectB = null;
        }
        active = false;
    }


    /**
     * Frees a slot, clears what hangs off it, and restores the buttons for the board mode.
     */
    private static void removeUnit(int index)
    {
        if (units[index][3] == 4)
        {
            for (int i = 0; i < World.items.length; i++)
            {
                // Type-4 unit ids come from column 2 of World.items, so this drops the inventory
                // rows that share that id.
                if (World.items[i][2] == units[index][0]) {
                    World.removeItem(i);
                }
            }
        }

        // Only the id is cleared, so the type read below is still the removed unit's.
        units[index][0] = -1;

        for (int i = 0; i < queue.length; i++)
        {
            if (queue[i] == index) {
                queue[i] = -1;
            }
        }

        // Later reads then use slot 0 until nextQueued or activateSelected sets a new index.
        currentIndex = 0;

        if (units[index][3] == 3)
        {
            for (int j = 0; j < groups.length; j++)
            {
                if (groups[j][0] == index) {
                    groups[j][0] = -1;
                    for (int k = 1; k <= GROUP_LIMIT; k++)
                        groups[j][k] = -1;

                    // Ends the scan after the first group of this owner.
                    j = groups.length;
                }
            }
            // The script list is refilled after the chooser's group is cleared.
            GameCanvas.fillScript();
        }
        active = false;
        if (BoardScreen.mode == 1) {
            GameCanvas.setButtons(23, 22);
            GameCanvas.selectKeyMasks(-1);
            GameCanvas.selectKeyMasks(2);
        }
        else
        {
            GameCanvas.setButtons(13, 22);
        }
        GameView.resetTileView();
    }

    /**
     * Turns the highlighted code into a new unit, closes the chooser, and opens the new unit at
     * once if it is type 4.
     */
    private static void activateSelected() {
        int addedIndex = -1;
        // Type-4 units store the inventory row index as their text id; getTitleId and openPopup
        // index World.items with it.
        short selectedCode = GameCanvas.scriptCodes[GameCanvas.scriptStart + selectionIndex];
        // Text id -4 marks a chooser whose picks become type-5 units; other choosers look the code
        // up in World.items.
        if (units[currentIndex][2] != -4)
        {
            for (int i = 0; i < World.items.length; i++) {
                if (World.items[i][1] == selectedCode)
                {
                    // A pick made in the event script's choice popup gets priority 0, which
                    // fillQueue still takes while a script runs; others get 1.
                    if (currentIndex == EventScript.choiceUnitIndex) {
                        addedIndex = addUnit(World.items[i][2], 0, i, 4, 4);
                    } else {
                        addedIndex = addUnit(World.items[i][2], 1, i, 4, 4);
                    }
                    break;
                }
            }
        }
        else
        {
            // The new id is the code plus one, priority 3, and the chooser's extra value is
            // carried over.
            addUnit(selectedCode + 1, 3, -4, 5, 4, units[currentIndex][5]);
        }
        // Removing after adding means the new unit cannot reuse the chooser's slot.
        removeUnit(currentIndex);
        selectionIndex = 0;

        // addUnit returns a negative code when the unit could not be added
        if (addedIndex >= 0 && units[addedIndex][3] == 4) {
            // Set after removeUnit, which would have reset it to 0.
            currentIndex = addedIndex;
            openPopup(new int[] { units[currentIndex][0] }, false);
            GameCanvas.clearKeys();
        }
    }


    /**
     * Same as the six-argument form with extra set to -1.
     */
    public static int addUnit(int unitId, int unitPriority, int textId, int type,
            int layout)
    {
        return addUnit(unitId, unitPriority, textId, type, layout, -1);
    }
    /**
     * Stores a unit in the first free slot and returns that slot, -2 if the id is already present,
     * or -1 if the table is full.
     */
    public static int addUnit(int unitId, int unitPriority, int textId, int type,
            int layout, int extra)
    {
        for (int i = 0; i < units.length; i++) {
            if (units[i][0] == unitId) {
                return -2;
            }
        }

        int freeIndex = -1;
        for (int j = 0; j < units.length; j++)
        {
            if (units[j][0] == -1)
            {
                freeIndex = j;
                j = units.length;
            }
        }

        if (freeIndex == -1) {
            return -1;
        }

        // Layout 0 is stored as layout 2.
        if (layout == 0) {
            layout = 2;
        }

        units[freeIndex][0] = unitId;
        units[freeIndex][1] = unitPriority;
        units[freeIndex][2] = textId;
        units[freeIndex][3] = type;
        units[freeIndex][4] = layout;
        units[freeIndex][5] = extra;

        // The queue is considered only if its last slot is free or the new priority is a lower
        // number than that entry's; e.g. last entry at priority 3 and a new one at 1 qualifies.
        if ((queue[QUEUE_LIMIT - 1] == -1 || unitPriority < units[queue[QUEUE_LIMIT - 1]][1]))
        {
            boolean miniGameOpen = World.isMiniGameOpen();
            // These cases match the priority ranges fillQueue uses: 8 while a mini-game is open, 7
            // when not idle, 0 during an event script.
            if (miniGameOpen && unitPriority == 8 || !miniGameOpen
                    && !BoardScreen.isTransitioning()
                    && (unitPriority == 7 || idleTime == 0 &&
                    !EventScript.isActive() ||
                    EventScript.isActive() && unitPriority == 0))
            {
                // The queue is rebuilt, not patched, so the new unit takes its place by priority
                // and slot order.
                clearQueue();
                fillQueue();
            }
            return freeIndex;
        }
        return freeIndex;
    }


    /**
     * Appends code to the group owned by ownerIndex, or starts a group for it in a free row.
     */
    public static void addToGroup(int ownerIndex, int code)
    {
        int groupIndex = 0;
        boolean found = false;
        for (int j = 0; j < groups.length; j++)
        {
            // Remembers the last free row seen; if none is free, row 0 is taken over.
            if (groups[j][0] == -1) {
                groupIndex = j;
            }
            if (groups[j][0] == ownerIndex) {
                groupIndex = j;
                found = true;
                j = groups.length;
            }
        }

        if (found)
        {
            // When all GROUP_LIMIT slots are taken, code is dropped.
            for (int k = 1; k <= GROUP_LIMIT; k++)
            {
                if (groups[groupIndex][k] == -1)
                {
                    groups[groupIndex][k] = code;
                    k = GROUP_LIMIT + 1;
                }
            }
        }
        else
        {
            // A new group starts with its first code; rows keep a stale code in later columns only
            // if a prior owner's row was not cleared.
            groups[groupIndex][0] = ownerIndex;
            groups[groupIndex][1] = code;
        }
    }


    /**
     * Empties every slot; fillQueue writes only what it fills, so callers clear first.
     */
    private static void clearQueue()
    {
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
    }


    /**
     * Rebuilds the queue from scratch: event script running takes only priority 0, a mini-game open
     * only 8, idle time between 0 and 30000 ms only 7, otherwise 0 through 7. Within a level units
     * go in slot order, and at most QUEUE_LIMIT entries are kept.
     */
    private static void fillQueue()
    {
        // index is the first free queue slot; each priority level fills from there in slot order.
        int index = 0;
        int maxPriority = 7;
        int minPriority = 0;
        // getScriptId() not equal to -1 limits the range to 0 to 0.
        if (EventScript.getScriptId() != -1)
        {
            maxPriority = 0;
        }
        else if (World.isMiniGameOpen())
        {
            maxPriority = 8;
            minPriority = 8;
        }
        else if (idleTime > 0 && idleTime < 30000)
        {
            maxPriority = 7;
            minPriority = 7;
        }

        // E.g. slot 2 at priority 1 and slots 5 and 9 at priority 0 give a queue of 5, 9, 2, -1.
        for (int priorityNum = minPriority; priorityNum <= maxPriority; priorityNum++)
        {
            if (index >= QUEUE_LIMIT) {
                return;
            }
            int temp = index;
            for (int i = 0; i < units.length; i++)
            {
                if (units[i][0] != -1)
                {
                    if (units[i][1] == priorityNum)
                    {
                        if (temp >= QUEUE_LIMIT) {
                            break;
                        }
                        queue[temp] = i;
                        temp++;
                    }
                }
            }
            index = temp;
        }
    }


    public static boolean hasQueuedUnits()
    {
        for (int i = 0; i < queue.length; i++)
        {
            // While a script runs, only priority-0 entries count as queued.
            if (queue[i] != -1 && (EventScript.getScriptId() == -1 || units[queue[i]][1] == 0)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reports whether any live unit, or any queued one, is of type 4; the argument is not read.
     */
    public static boolean hasWaitingUnit(int value)
    {
        for (int i = 0; i < units.length; i++) {
            if (units[i][0] != -1 && units[i][3] == 4) {
                return true;
            }
        }
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] != -1 && units[queue[i]][3] == 4) {
                return true;
            }
        }
        return false;
    }


    private static int nextQueued()
    {
        for (int i = 0; i < queue.length; i++)
        {
            if (queue[i] != -1) {
                // Returns the first queued slot and makes it current; the entry stays queued until
                // removeUnit clears it.
                return currentIndex = queue[i];
            }
        }
        return -1;
    }


    /**
     * These getters read the current slot without checking active.
     */
    public static int getCurrentKind()
    {
        return units[currentIndex][3];
    }
    public static int getCurrentId()
    {
        return units[currentIndex][0];
    }
    public static int getCurrentLayout()
    {
        return units[currentIndex][4];
    }
    public static int getCurrentExtra()
    {
        return units[currentIndex][5];
    }

    private static int measureLines(int titleId, int width)
    {
        if (titleId < 0) return 0;
        // Width left for the title after the 5-pixel margin, the icon 12 width and a space.
        return GameView.getLineCount(titleId, width - 5 - GameCanvas.iconsLarge[12].getWidth() - GameView.spaceWidth);
    }
    /**
     * Type 0 has no title, type 2 has one only with text id -4, and type 4 uses the code column of
     * its World.items row.
     */
    private static int getTitleId()
    {
        if (units[currentIndex][3] == 0) return -1;
        if (units[currentIndex][3] == 2 && units[currentIndex][2] != -4)
        {
            return -1;
        }

        switch (units[currentIndex][3])
        {
        case 1:
        case 4: return units[currentIndex][3] == 1 ? 372 : World.items[units[currentIndex][2]][1];
        case 3: return units[currentIndex][2] == -1 ? 164 : 373;
        case 6: return 417;
        case 2: if (units[currentIndex][2] == -4) return 374; break;
        case 5: return 374;
        }
        return -1;
    }
    /**
     * Sizes and opens the current unit's popup; reopen keeps the timer, buttons and sound.
     */
    private static void openPopup(int[] args, boolean reopen)
    {
        int width = 0, height = 0, maxWidth = 0, maxHeight = 0;
        // Clearing finished and restarting auto-scroll make a reopened popup wait again for
        // isFinished.
        finished = false;
        GameCanvas.autoScroll = true;
        switch (units[currentIndex][4])
        {
        case 0: // 4/5 screen
            // Four fifths of the board, e.g. 240 wide gives 192.
            width = 4 * BoardScreen.screenW / 5;
            height = 4 * BoardScreen.screenHeight / 5;
            maxWidth = BoardScreen.screenW;
            // Matches the 15-pixel band that render leaves above non-centred layouts.
            maxHeight = BoardScreen.screenHeight - 15;
            popupWidth = width;
            popupHeight = height;
            break;
        case 1: // full screen
            height = maxHeight = BoardScreen.screenHeight;
            width = maxWidth = BoardScreen.screenW;
            popupWidth = width;
            popupHeight = height;
            break;
        case 2: // centered
            width = 4 * BoardScreen.screenW / 5;
            height = 4 * BoardScreen.screenHeight / 5;
            maxWidth = BoardScreen.screenW;
            maxHeight = BoardScreen.screenHeight;
            popupWidth = width;
            popupHeight = height;
            break;
        case 4: // текущий размер экрана
            width = maxWidth = GameUtils.getScreenWidth();
            height = GameUtils.getScreenHeight();
            height -= 15;
            maxHeight = height;
            popupWidth = GameUtils.getScreenWidth();
            popupHeight = GameUtils.getScreenHeight();
            break;
        }

        // The title is measured at the starting width, and its lines come off the space given to
        // the list.
        int linesCount = measureLines(getTitleId(), width);
        if (linesCount >= 1)
        {
            height -= GameView.lineHeight;
            maxHeight -= GameView.lineHeight;
            height -= 5;
            maxHeight -= 5;
            if (linesCount >= 2) {
                height -= GameView.lineHeight;
                maxHeight -= GameView.lineHeight;
            }
        }
        if (units[currentIndex][3] == 4)
        {
            // A type-4 popup lists the World.items column-2 value of its row, and maxHeight is
            // held at height so the list cannot grow taller.
            args = new int[] { World.items[units[currentIndex][2]][2] };
            maxHeight = height;
        }

        active = true;
        GameView.resetTileView();
        GameCanvas.setList(args, width, height, maxWidth, maxHeight, 1);
        // For layouts other than 4, a list that came out larger than asked sets the frame size,
        // with the title height added back.
        if ((GameCanvas.listWidth > width || GameCanvas.listHeight > height) && units[currentIndex][4] != 4)
        {
            popupWidth = GameCanvas.listWidth;
            popupHeight = GameCanvas.listHeight;
            if (linesCount >= 1) {
                popupHeight += GameView.lineHeight;
                popupHeight += 5;
                if (linesCount >= 2)
                {
                    popupHeight += GameView.lineHeight;
                }
            }
        }
        // The frame never exceeds the screen.
        if (popupWidth > GameUtils.getScreenWidth()) {
            popupWidth = GameUtils.getScreenWidth();
        }
        if (popupHeight > GameUtils.getScreenHeight()) {
            popupHeight = GameUtils.getScreenHeight();
        }
        // A reopen keeps elapsedTime and the buttons, so the one-second delay before
        // dismissal is not restarted.
        if (!reopen)
        {
            elapsedTime = 0;
            GameCanvas.setButtons(-1, 22);
            // Game state 10 and text id 100 suppress the sound cue and the playback stop.
            if (GameCanvas.gameState != 10 && units[currentIndex][2] != 100)
            {
                // Each type stops current playback before its cue; types 0 and 5 at priority 8
                // skip the cue unless the text id is -1 or -5.
                switch (units[currentIndex][3])
                {
                case 0: case 5:
                    if (units[currentIndex][2] == -1) {
                        GameView.stopCurrentPlayback();
                        World.playSound(6, true);
                    }
                    else if (units[currentIndex][2] == -5)
                    {
                        GameView.stopCurrentPlayback();
                        World.playSound(14, true);
                    }
                    else if (units[currentIndex][2] == -3)
                    {
                        if (units[currentIndex][1] != 8) {
                            GameView.stopCurrentPlayback();
                            World.playSound(13, true);
                        }
                    }
                    else if (units[currentIndex][1] != 8) {
                        GameView.stopCurrentPlayback();
                        World.playSound(14, true);
                    }
                    break;
                case 1: GameView.stopCurrentPlayback(); World.playSound(12, true);
                    break;
                case 2: case 4: GameView.stopCurrentPlayback();
                    if (units[currentIndex][2] != -4) {
                        World.playSound(5, true);
                    }
                    else World.playSound(14, true);
                    break;
                case 6: GameView.stopCurrentPlayback();
                    World.playSound(6, true);
                    break;
                }
            }
        }
        // Types 4 and 1 block World while shown, except unit id 338.
        if ((units[currentIndex][3] == 4 || units[currentIndex][3] == 1)
            && units[currentIndex][0] != 338)
        {
            World.setBlocked(true);
        }

        // Clears input so the press that opened the popup is not taken as a confirm.
        GameCanvas.clearKeys();
    }

    /**
     * Re-runs the sizing of an open popup without restarting its one-second timer or its sound;
     * nothing happens when no popup is open.
     */
    public static void reopenCurrent()
    {
        if (active) {
            openPopup(new int[] { units[currentIndex][0] }, true);
        }
    }

}
