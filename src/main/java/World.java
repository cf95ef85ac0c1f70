import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game model and the in-game loop. All state is static: the 30 unit slots, the map objects
 * read from map "m0", the world flags, stats, item table, money and play time, and the session
 * that ties them to the board. GameCanvas calls only update(dt) and paint(g) while gameState is
 * 3; the first update of a game sets the session up (map, units, board) and endSession() tears it down.
 *
 * The record store "VIVIRMS" holds the saved game in slot 0 and the settings in slot 1
 * (GameView.readRecord/writeRecord). Rows of the map count from the bottom, as everywhere else.
 */
public final class World {

    /** Number of unit slots; every caller loops up to 30. */
    private static final int UNIT_COUNT = 30;
    /** Units 0 to 4 are in play from the start; the others join later (event 63, script step 8). */
    private static final int START_UNITS = 5;
    /**
     * When all 200 slots hold objects, addProp drops a new one without notice.
     */
    private static final int MAX_PROPS = 200;
    private static final int EFFECTS_PER_KIND = 4;
    /** Actor kinds of the mini-game panel and of script 55's marker. */
    private static final int KIND_PANEL = -7;
    private static final int KIND_MARKER = -8;
    private static final int STAT_COUNT = 11;
    private static final int AMOUNT_COUNT = 8;
    private static final int FLAG_COUNT = 32;
    /** World flag 0: the mini map may be opened (set when the introduction ends). */
    private static final int FLAG_MAP = 0;
    private static final int TIMER_COUNT = 8;
    /** Rows and columns of the item table: [0] amount, [1] script code, [2] owner id, [3] kind, [4] icon, [5] state. */
    private static final int ITEM_ROWS = 45;
    private static final int ITEM_COLUMNS = 6;
    /** The collection list of GameCanvas shows 33 entries (texts 301 to 333). */
    private static final int COLLECTION_SIZE = 33;
    /**
     * Leads both records and seeds the checksum, so a different value makes every stored record
     * unreadable.
     */
    private static final int SAVE_MAGIC = 0x56495652;
    /**
     * readGame refuses a record of any other version; the field order of writeGame and readGame
     * has to stay in step with it.
     */
    private static final int SAVE_VERSION = 3;
    private static final int SLOT_GAME = 0;
    private static final int SLOT_SETTINGS = 1;
    /** Cells of the first units when no script places them (the same cells event 0 uses). */
    private static final int[][] START_CELLS = {{45, 6}, {23, 25}, {27, 25}, {25, 21}, {28, 23}};

    /** The 30 unit slots; null outside a session. */
    public static Enemy[] units;
    /** Preview unit of the unit editor (BoardScreen mode 2). */
    public static Enemy editorPreview;
    /** Preview unit of the pause menu (GameCanvas states 8 and 18). */
    public static Enemy pausePreview;
    /** Reference creature of the colour mini-game (MatchGame mode 3). */
    public static Enemy mainEnemy;
    /** Map objects that are not units; elements may be null. */
    public static Actor[] props;
    /** HUD object of mini-game mode 1. */
    public static Actor hudPanel;
    /** Marker that script 55 blinks. */
    public static Actor marker;
    /** Stand-in drawn by the closing sequence (script 61) when no unit is focused. */
    public static Sprite[] displays;
    /** The item table, ITEM_ROWS rows of ITEM_COLUMNS values. */
    public static int[][] items;

    /** Units in play (0 to 30). */
    public static int unitsInPlay;
    /** First unit slot not yet in play; event 63 fills it and the next one. */
    public static int nextUnitSlot;
    /** Clearing quota of UnitAi: -1 = not built, and the number cleared under it. */
    public static int clearQuota = -1;
    public static int clearedCount;
    /** 1, 2 or 3 picks the first line of the closing dialogue; 0 keeps the scripted one. */
    public static int heroType;
    /** World size in pixels (cells are 16 px); never 0 once a session runs. */
    public static int worldWidth;
    public static int worldHeight;
    public static String unitCountText = "";
    public static String goldText = "";
    /** Play time of this game in ms. */
    public static long playTime;
    /** Minutes factor of the timed texts. */
    public static int timeScale = 1;
    /** Reward factor of the mini-games. */
    public static int multiplier = 1;
    /** Written by MatchGame.start: how long the unit that played (restingUnit) rests after it. */
    public static long restTime;
    /**
     * -1 means no unit is resting.
     */
    public static int restingUnit = -1;
    public static int currentMode = -1;
    /** Option chosen on menu page 13 (1 or 2). */
    public static int selected = 1;
    /** Setting written by the pause pages 8 and 18. */
    public static boolean dialogOpen;

    private static boolean managerReady;
    private static boolean sessionReady;
    private static boolean viewReady;
    private static boolean tutorial = true;
    private static boolean pendingRestore;
    private static boolean cheat;
    private static boolean blocked;
    private static boolean locked;
    private static boolean everSaved;
    private static boolean[] inPlay = new boolean[UNIT_COUNT];
    private static boolean[] flags = new boolean[FLAG_COUNT];
    private static int[] stats = new int[STAT_COUNT];
    private static int[] amounts = new int[AMOUNT_COUNT];
    private static long[] timers = new long[TIMER_COUNT];
    private static int phase;
    private static int gold = 100;
    private static int score;
    private static int stage;
    private static int volume;
    private static int effect;
    private static long effectLeft;
    /**
     * One past the highest prop slot ever filled; slots below it may be null.
     */
    private static int propCount;
    private static byte[] tileKinds;
    private static int tileColumns;
    private static int tileRows;
    private static Actor lastSpawned;
    private static Vector spawned = new Vector();
    /**
     * Room for 16 queued event ids; queueEvent drops further ones until runQueuedEvents empties
     * the queue.
     */
    private static int[] queuedEvents = new int[16];
    private static int queuedCount;

    private World() {
    }

    // ------------------------------------------------------------------------------------------
    // The loop
    // ------------------------------------------------------------------------------------------

    /**
     * One frame of play (GameCanvas gameState 3). The first frame of a game only sets the session
     * up; after resumeTitle's resumePlay() the board is initialised again before the frame runs.
     */
    public static void update(long dt) {
        // The setup frame returns at once: no play time, timers or keys are counted on it.
        if (!sessionReady) {
            setupSession();
            return;
        }
        if (!viewReady) {
            initView();
        }
        // Play time and timers also run while a mini-game is open.
        playTime += dt;
        updateTimers(dt);
        GameCanvas.dispatchKeys();
        if (!isMiniGameOpen()) {
            EventScript.update(dt);
            // The unit back from a mini-game keeps its end pose for restTime ms before UnitAi
            // chooses for it again.
            restTime = restTime > dt ? restTime - dt : 0L;
            for (int i = 0; i < UNIT_COUNT; i++) {
                // Slots out of play keep their unit object, but they neither choose nor update.
                if (units == null || units[i] == null || !inPlay[i]) {
                    continue;
                }
                // The unit the player carries, and the one playing a mini-game, make no choices;
                // nor does any unit while script 67 places its pair and holds the others.
                // A unit busy with an action that is not its target finishes it first: UnitAi
                // chooses again once it is idle, and counts a target's retry timer down meanwhile.
                if (!MatchGame.isSelected(i) && !(i == BoardScreen.selectedIndex && BoardScreen.touchState == 2)
                        && (units[i].target != -1 || units[i].currentAction == -1) && !(i == restingUnit && restTime > 0L)
                        && EventScript.getScriptId() != 67) {
                    UnitAi.updateUnit(i, dt);
                }
                // The unit is updated even in a frame where it made no choice, so its current
                // action keeps running.
                if (units != null && units[i] != null) {
                    units[i].update(dt);
                }
            }
            // Story: a pause step with no timer (script 0 rows 23, 25 and 49, scripts 51 and 67)
            // goes on once no unit is busy with a one-off action (event 6 can fire each time).
            if (EventScript.isActive() && EventScript.cmdType == 3 && !isActing()) {
                EventScript.startEvent(6);
            }
            // While the wipe runs the queue is kept, and its events fire on the first frame
            // without it.
            if (!BoardScreen.isTransitioning()) {
                runQueuedEvents();
            }
            GameView.updateScrolling(dt);
        }
        // The board updates even while a mini-game is open, for its wipe and popups.
        BoardScreen.update(dt);
        // A block set by setBlocked lasts until no Sfx popup is active.
        if (blocked && !Sfx.active) {
            blocked = false;
        }
        // Story: the special sequence's page read (phase 29, flag 11) completes the game; back in
        // the garden the ending starts (script 61, then the finale of gameState 14).
        if (phase == 29 && flags[11] && !EventScript.isActive() && !Sfx.active && GameCanvas.gameState == 3) {
            EventScript.startEnding();
        }
        // Rebuilt every frame, also while a mini-game is open.
        refreshTexts();
    }

    /**
     * Draws one frame of play: the tile map with its objects and the board on top, or the
     * mini-game while one is open.
     */
    public static void paint(Graphics g) {
        // The clip is widened to the whole screen first, so the black fill covers all of it
        // whatever clip the last frame left.
        if (!sessionReady || !viewReady) {
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            return;
        }
        if (isMiniGameOpen()) {
            MatchGame.paint(g);
            // BoardScreen adds the wipe and the centred popups; a full-screen popup (the intro
            // with its difficulty pips, the round notices) is drawn by MatchGame itself.
            if (BoardScreen.isTransitioning() || !Sfx.active || Sfx.getCurrentLayout() != 1) {
                BoardScreen.paint(g);
            }
            return;
        }
        // The scroll is applied before the tiles and the board are drawn, so both use this frame's
        // camera.
        GameView.applyScroll();
        GameView.renderTiles(g);
        BoardScreen.paint(g);
    }

    /**
     * Loads the map, creates the units and the helper objects, restores the saved game or starts
     * a new one, and initialises the board. BoardScreen.init needs worldWidth/Height and the
     * units, so the order matters.
     */
    private static void setupSession() {
        if (!managerReady) {
            // Made once per run: managerReady survives endSession, so later sessions reuse the
            // manager.
            new SpriteManager();
            managerReady = true;
        }
        GameView.resetMapState();
        spawned.removeAllElements();
        lastSpawned = null;
        props = new Actor[MAX_PROPS];
        propCount = 0;
        GameView.loadMap(0, 0);
        // Cells are 16 px: a map 46 cells wide gives 46 << 4 = 736 px.
        worldWidth = GameView.mapWidth << 4;
        worldHeight = GameView.mapHeight << 4;
        // An empty map falls back to the screen size, so worldWidth and worldHeight are never 0.
        if (worldWidth <= 0) {
            worldWidth = GameUtils.getScreenWidth();
        }
        if (worldHeight <= 0) {
            worldHeight = GameUtils.getScreenHeight();
        }
        // Needs the map just loaded: it reads mapWidth, mapHeight and the tiles.
        readTileKinds();
        if (GameCanvas.scoreTable == null) {
            GameCanvas.loadScores();
        }
        // The units and the item table have to exist before readGame or newGame writes into them.
        createObjects();
        boolean restored = false;
        // A restore is tried once; if the record is missing or refused, a new game starts instead.
        if (pendingRestore) {
            pendingRestore = false;
            restored = readGame();
        }
        if (!restored) {
            newGame();
        }
        UnitAi.resetForce();
        // sessionReady is still false here, so initView leaves the camera where BoardScreen.init
        // puts it.
        initView();
        // A restored game keeps the story flags readGame loaded; only a new game clears them.
        if (!restored) {
            EventScript.resetAll(true);
            if (tutorial && !cheat) {
                // Event 0 places units 0 to 4 and starts the introduction (script 0).
                EventScript.startEvent(0);
            }
        }
        // Brings inPlay, the Roster and unitsInPlay in line with the game just loaded or started;
        // sessionReady is set only after that.
        recountUnits();
        sortSprites();
        sessionReady = true;
    }

    /**
     * The board part of the session; runs again after resumePlay() because resumeTitle clears Sfx,
     * which BoardScreen.init sets up again.
     */
    private static void initView() {
        // On a resume the camera stays where the player left it: BoardScreen.init would move it
        // to its start place, away from the units.
        int camX = GameView.cameraX;
        int camY = GameView.cameraY;
        // Read before BoardScreen.init, so a unit carried before the menu can be put back in hand
        // below.
        int held = BoardScreen.touchState == 2 ? BoardScreen.selectedIndex : -1;
        BoardScreen.init();
        if (sessionReady) {
            GameView.setScrollTarget(camX, camY, 0L);
            GameView.updateScrolling(0L);
        }
        if (sessionReady && held != -1) {
            // A unit carried when the menu opened is still in hand (it stands on no cell).
            BoardScreen.selectedIndex = held;
            BoardScreen.setTouchState((short) 2);
        }
        GameView.resetTileView();
        viewReady = true;
    }

    private static void createObjects() {
        units = new Enemy[UNIT_COUNT];
        for (int i = 0; i < UNIT_COUNT; i++) {
            // The last argument alternates with the slot: 0 for even slots, 1 for odd ones.
            units[i] = new Enemy(-1, -1, 0, i & 1);
            // The first units live in the garden; the later ones arrive as visitors (event 63,
            // script step 8) and are not friendly until they have settled in.
            units[i].setFriendly(i < START_UNITS);
        }
        editorPreview = new Enemy(-1, -1, 0, 0);
        pausePreview = new Enemy(-1, -1, 0, 0);
        mainEnemy = new Enemy(-1, -1, 1, 0);
        // The mini-game panel is drawn by MatchGame itself, so it stays off the map's list.
        hudPanel = new Actor(0, KIND_PANEL);
        // Cell (-10, -10) is off the map, the same place used by units out of play and by the save
        // for units without an actor.
        hudPanel.setTile(-10, -10);
        // The delivery spot of mini-game mode 0, drawn beside its bonus cell.
        MatchGame.deliverySpot = Sprite.create(16);
        MatchGame.deliverySpot.setFrame(3);
        marker = Actor.create(0, KIND_MARKER);
        marker.setTile(-10, -10);
        displays = new Sprite[1];
        displays[0] = Sprite.create(32);
        // Filled by newGame or readGame.
        items = new int[ITEM_ROWS][ITEM_COLUMNS];
    }

    /**
     * Default state of a new game: units 0 to 4 in play on their start cells, the others off the
     * map; empty table, stats at their start values.
     */
    private static void newGame() {
        for (int i = 0; i < FLAG_COUNT; i++) {
            flags[i] = false;
        }
        for (int i = 0; i < STAT_COUNT; i++) {
            stats[i] = 0;
        }
        for (int i = 0; i < AMOUNT_COUNT; i++) {
            amounts[i] = 0;
        }
        for (int i = 0; i < TIMER_COUNT; i++) {
            timers[i] = 0L;
        }
        // An empty row: amount 0 and every other column -1.
        for (int row = 0; row < ITEM_ROWS; row++) {
            clearItemRow(row);
        }
        // Story: the helper card (item 0) whose code 167 the hero choice of script 0 offers; Sfx
        // opens it as an item card (title 167, text 168) and drops the row when it is closed.
        items[0][1] = 167;
        items[0][2] = 168;
        items[0][4] = 11;
        phase = 0;
        gold = 100;
        score = 0;
        stage = 0;
        heroType = 0;
        playTime = 0L;
        clearQuota = -1;
        clearedCount = 0;
        queuedCount = 0;
        blocked = false;
        locked = false;
        // With nextUnitSlot at 5, recountUnits puts exactly slots 0 to 4 in play.
        nextUnitSlot = START_UNITS;
        for (int i = 0; i < UNIT_COUNT; i++) {
            inPlay[i] = i < START_UNITS;
            if (i < START_UNITS) {
                units[i].setTile(START_CELLS[i][0], START_CELLS[i][1]);
            } else {
                units[i].setTile(-10, -10);
            }
        }
        // The cheat start sets every flag, the mini map flag included.
        if (cheat) {
            for (int i = 0; i < FLAG_COUNT; i++) {
                flags[i] = true;
            }
            gold = 10000;
        } else if (!tutorial) {
            flags[FLAG_MAP] = true;
        }
    }

    /**
     * Tears the session down when a running game is left: map, board, popups and units.
     */
    public static void endSession() {
        // Cleared first: from here update sets a new session up, and paint only clears the screen.
        sessionReady = false;
        viewReady = false;
        if (MatchGame.active) {
            // A mini-game left open closes without its result.
            MatchGame.active = false;
            MatchGame.busy = false;
            MatchGame.mode = -1;
            Sprite.setBounds(0, 0, GameCanvas.width, GameCanvas.height);
        }
        // The map state exists only once a SpriteManager was made; managerReady stays true, so the
        // next session makes no new manager.
        if (managerReady) {
            GameView.resetMapState();
        }
        BoardScreen.release();
        BoardScreen.releaseArrows();
        Sfx.reset();
        if (units != null) {
            for (int i = 0; i < UNIT_COUNT; i++) {
                units[i] = null;
            }
        }
        units = null;
        props = null;
        propCount = 0;
        editorPreview = null;
        pausePreview = null;
        mainEnemy = null;
        hudPanel = null;
        marker = null;
        displays = null;
        tileKinds = null;
        spawned.removeAllElements();
        lastSpawned = null;
        queuedCount = 0;
        blocked = false;
    }

    /**
     * Called when play resumes from the pause menu, right before Sfx.reset(): the board is set up
     * again on the next update, the game state stays.
     */
    public static void resumePlay() {
        // The next update runs initView again with sessionReady still true, so the camera and a
        // carried unit are kept.
        viewReady = false;
        blocked = false;
    }

    /**
     * Back to the free board after the post-event-18 screen.
     */
    public static void clearBoard() {
        BoardScreen.setTouchState((short) 0);
        GameView.resetTileView();
        GameView.markDirty();
    }

    /**
     * End of the introduction (script 0): the tutorial is over and the mini map opens; the
     * units are counted and sorted again.
     */
    public static void endIntroduction() {
        tutorial = false;
        // The mini map (key 5) opens from here on.
        setFlag(FLAG_MAP, true);
        recountUnits();
        sortSprites();
        GameView.markDirty();
    }

    /**
     * The tutorial rebuilds the world after event 2.
     */
    public static void rebuild() {
        recountUnits();
        sortSprites();
        GameView.markDirty();
    }

    /**
     * Counts the units in play again: every slot below nextUnitSlot plus freed units.
     */
    public static void recountUnits() {
        int n = 0;
        Roster.clear();
        for (int i = 0; i < UNIT_COUNT; i++) {
            // Slots below nextUnitSlot are always put in play; the others keep what spawnNextUnit
            // or releaseUnit set, as inPlay is never cleared here.
            if (i < nextUnitSlot) {
                inPlay[i] = true;
            }
            if (units == null || units[i] == null) {
                continue;
            }
            // A removed unit stays in inPlay but leaves the Roster and the count.
            if (inPlay[i] && !units[i].removed) {
                units[i].setActive(true);
                Roster.add(i);
                n++;
            } else {
                units[i].setActive(false);
            }
        }
        unitsInPlay = n;
    }

    /**
     * Puts the actors of the units back in draw order after they were placed.
     */
    public static void sortSprites() {
        if (units == null) {
            return;
        }
        for (int i = 0; i < UNIT_COUNT; i++) {
            // Only actors with a board sprite are re-sorted.
            if (units[i] != null && units[i].actor != null && units[i].actor.boardSprite > 0) {
                SpriteManager.resortObject(units[i].actor);
            }
        }
    }

    private static void refreshTexts() {
        unitCountText = "" + unitsInPlay;
        goldText = "" + gold;
    }

    private static void updateTimers(long dt) {
        for (int i = 0; i < TIMER_COUNT; i++) {
            // Timers at 0 stay at 0; a running one stops at 0 rather than going negative.
            if (timers[i] > 0L) {
                timers[i] -= dt;
                if (timers[i] < 0L) {
                    timers[i] = 0L;
                }
            }
        }
        if (effectLeft > 0L) {
            effectLeft -= dt;
            // When the 500 ms of applyEffect run out, the effect ends and the map is redrawn.
            if (effectLeft <= 0L) {
                effectLeft = 0L;
                effect = 0;
                GameView.markDirty();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Session and settings calls of GameCanvas
    // ------------------------------------------------------------------------------------------

    /**
     * True when record slot (0 = saved game, 1 = settings) holds data.
     */
    public static boolean hasRecord(int slot) {
        // Only the checksum is tested here; the magic is checked by each record's reader.
        return readChecked(slot) != null;
    }

    /**
     * Text id of the label on the collection screen: 335 once all 33 entries are known, else 334.
     */
    public static int getCollectionTextId() {
        int known = 0;
        for (int j = 0; j < COLLECTION_SIZE; j++) {
            if (isEquipped(j) || isOwned(j)) {
                known++;
            }
        }
        // Counts only entries 0 to 32 of the 45 item rows; all 33 known gives 335.
        return known >= COLLECTION_SIZE ? 335 : 334;
    }

    public static void select(int n) {
        selected = n;
    }

    /**
     * Tutorial on (new game) or off (continue, cheat start).
     */
    public static void setTutorial(boolean on) {
        tutorial = on;
        cheat = false;
    }

    /**
     * Wipes the saved game before a new one.
     */
    public static void wipeSavedGame() {
        pendingRestore = false;
        // An empty record makes readChecked return null, so hasRecord(0) is false from here on.
        writeEmpty(SLOT_GAME);
        GameCanvas.hasContinue = false;
    }

    /**
     * Cheat start: every world flag set and plenty of money.
     */
    public static void enableCheat() {
        cheat = true;
    }

    /**
     * Continue: the saved game is loaded when the session is set up.
     */
    public static void restore() {
        pendingRestore = true;
        cheat = false;
    }

    /**
     * Loads the settings record: sound, language, option, pause setting and whether a game was
     * ever saved.
     */
    public static void loadSettings(int slot) {
        // A failure ends reading silently; fields already read keep their new values.
        try {
            ByteArrayInputStream bytes = readChecked(slot);
            if (bytes == null) {
                return;
            }
            DataInputStream in = new DataInputStream(bytes);
            // A record without the magic is ignored, and the settings stay as they are.
            if (in.readInt() != SAVE_MAGIC) {
                return;
            }
            // Read in the order saveSettings writes them: sound, language, option, pause setting,
            // everSaved.
            GameCanvas.setSoundOnFlag(in.readBoolean());
            int language = in.readInt();
            selected = in.readInt();
            dialogOpen = in.readBoolean();
            everSaved = in.readBoolean();
            GameCanvas.hasSave = everSaved;
            // The language prompt is skipped once settings exist, so the saved language (or the
            // first one, when there are several) is chosen here.
            int languages = GameView.stringTable != null ? GameView.stringTable.length : 0;
            // With a single language and an out-of-range index, the selection is left as it is.
            if (language >= 0 && language < languages) {
                GameCanvas.selectIndex(language);
            } else if (languages > 1) {
                GameCanvas.selectIndex(0);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the settings record.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SAVE_MAGIC);
            out.writeBoolean(GameCanvas.isSoundOnFlag());
            out.writeInt(GameCanvas.selectedIndex);
            out.writeInt(selected);
            out.writeBoolean(dialogOpen);
            out.writeBoolean(everSaved);
            out.flush();
            // writeChecked appends the checksum to this stream before storing it.
            writeChecked(SLOT_SETTINGS, bytes);
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Saves the running game before it is left.
     */
    public static void saveGame() {
        // Outside a session there are no units to save.
        if (!sessionReady) {
            return;
        }
        if (writeGame()) {
            everSaved = true;
            GameCanvas.hasSave = true;
            GameCanvas.hasContinue = true;
            saveSettings();
        } else {
            // After a failed write the store refuses reads as well, so there is nothing to
            // continue in this session.
            GameCanvas.hasContinue = false;
        }
    }

    /**
     * Drops the saved game: after the finale, and when a new game is confirmed over it.
     */
    public static void dropSavedGame() {
        writeEmpty(SLOT_GAME);
        GameCanvas.hasContinue = false;
    }

    private static void writeEmpty(int slot) {
        GameView.writeRecord(slot, new ByteArrayOutputStream());
    }

    /**
     * Writes a record with a checksum of its bytes at the end, so that a damaged record is
     * refused as a whole before any of it is read.
     */
    private static boolean writeChecked(int slot, ByteArrayOutputStream bytes) {
        // The checksum covers only the bytes written so far; its four bytes then follow, high byte
        // first, e.g. 0x01020304 adds 01 02 03 04.
        int sum = checksum(bytes.toByteArray(), bytes.size());
        for (int shift = 24; shift >= 0; shift -= 8) {
            bytes.write(sum >>> shift);
        }
        // Returns what GameView.writeRecord reports; saveGame relies on it to set hasContinue.
        return GameView.writeRecord(slot, bytes);
    }

    /**
     * The record's bytes without the checksum, or null when the record is empty, too short or
     * its checksum does not match.
     */
    private static ByteArrayInputStream readChecked(int slot) {
        ByteArrayInputStream in = GameView.readRecord(slot);
        // n is the data length without the 4 checksum bytes; an empty record gives -4, and a
        // record of 4 bytes or fewer gives at most 0, both refused.
        int n = in == null ? 0 : in.available() - 4;
        if (n <= 0) {
            return null;
        }
        byte[] data = new byte[n + 4];
        in.read(data, 0, data.length);
        int sum = 0;
        // Rebuilds the stored sum high byte first, the order writeChecked wrote it in.
        for (int i = n; i < n + 4; i++) {
            sum = sum << 8 | data[i] & 0xff;
        }
        // The stream ends before the checksum, so readers see only the data.
        return sum == checksum(data, n) ? new ByteArrayInputStream(data, 0, n) : null;
    }

    private static int checksum(byte[] data, int n) {
        // Seeded with SAVE_MAGIC; each byte multiplies by 31 and adds, wrapping in int arithmetic.
        // For bytes {1, 2} the sum is (SAVE_MAGIC * 31 + 1) * 31 + 2.
        int sum = SAVE_MAGIC;
        for (int i = 0; i < n; i++) {
            sum = sum * 31 + (data[i] & 0xff);
        }
        return sum;
    }

    /**
     * Game record: world state, the story flags of EventScript and every unit's place.
     */
    private static boolean writeGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // readGame reads the fields back in exactly this order and width; a change here needs
            // the same change there and a new SAVE_VERSION.
            out.writeInt(SAVE_MAGIC);
            out.writeInt(SAVE_VERSION);
            out.writeLong(EventScript.flagsLow);
            out.writeLong(EventScript.flagsMid);
            out.writeLong(EventScript.flagsHigh);
            for (int i = 0; i < FLAG_COUNT; i++) {
                out.writeBoolean(flags[i]);
            }
            for (int i = 0; i < STAT_COUNT; i++) {
                out.writeInt(stats[i]);
            }
            for (int i = 0; i < AMOUNT_COUNT; i++) {
                out.writeInt(amounts[i]);
            }
            for (int row = 0; row < ITEM_ROWS; row++) {
                for (int col = 0; col < ITEM_COLUMNS; col++) {
                    out.writeInt(items[row][col]);
                }
            }
            out.writeInt(phase);
            out.writeInt(gold);
            out.writeInt(score);
            out.writeInt(stage);
            out.writeInt(heroType);
            out.writeInt(nextUnitSlot);
            out.writeLong(playTime);
            for (int i = 0; i < UNIT_COUNT; i++) {
                Enemy unit = units[i];
                out.writeBoolean(inPlay[i]);
                // A unit without an actor is saved at the off-map cell (-10, -10).
                out.writeInt(unit.actor != null ? unit.actor.tileX : -10);
                out.writeInt(unit.actor != null ? unit.actor.tileY : -10);
                out.writeInt(unit.partner);
                out.writeInt(unit.heldItem);
                out.writeInt(unit.xp);
                // The name is trimmed, so surrounding spaces are not kept; writeUTF throws for
                // names above 65535 encoded bytes, which fails the whole save.
                out.writeUTF(unit.getName().trim());
                out.writeInt(unit.getSide());
                out.writeInt(unit.energy);
                // The slot count is not stored: reading assumes units have as many slots as when
                // the game was saved.
                for (int k = 0; k < unit.slots.length; k++) {
                    out.writeShort(unit.slots[k]);
                }
                out.writeInt(unit.getAttack());
                out.writeInt(unit.getDefense());
                out.writeInt(unit.getMana());
                out.writeInt(unit.getSpeed());
                out.writeInt(unit.getLuck());
                out.writeBoolean(unit.isSpecial());
                out.writeBoolean(unit.removed);
                out.writeBoolean(unit.isFriendly());
                out.writeInt(unit.getInnate());
            }
            out.flush();
            boolean written = writeChecked(SLOT_GAME, bytes);
            out.close();
            return written;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean readGame() {
        try {
            ByteArrayInputStream bytes = readChecked(SLOT_GAME);
            if (bytes == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(bytes);
            // A record of another layout is refused before any state is changed.
            if (in.readInt() != SAVE_MAGIC || in.readInt() != SAVE_VERSION) {
                return false;
            }
            // The fired story events come back as they were; resetAll(true) would clear them.
            EventScript.resetAll(false);
            EventScript.flagsLow = in.readLong();
            EventScript.flagsMid = in.readLong();
            EventScript.flagsHigh = in.readLong();
            for (int i = 0; i < FLAG_COUNT; i++) {
                flags[i] = in.readBoolean();
            }
            for (int i = 0; i < STAT_COUNT; i++) {
                stats[i] = in.readInt();
            }
            for (int i = 0; i < AMOUNT_COUNT; i++) {
                amounts[i] = in.readInt();
            }
            for (int row = 0; row < ITEM_ROWS; row++) {
                for (int col = 0; col < ITEM_COLUMNS; col++) {
                    items[row][col] = in.readInt();
                }
            }
            phase = in.readInt();
            gold = in.readInt();
            score = in.readInt();
            stage = in.readInt();
            heroType = in.readInt();
            nextUnitSlot = in.readInt();
            playTime = in.readLong();
            for (int i = 0; i < UNIT_COUNT; i++) {
                inPlay[i] = in.readBoolean();
                int col = in.readInt();
                int row = in.readInt();
                units[i].setTile(col, row);
                units[i].partner = in.readInt();
                units[i].heldItem = in.readInt();
                units[i].xp = in.readInt();
                units[i].setName(in.readUTF());
                units[i].setSide(in.readInt());
                units[i].energy = in.readInt();
                for (int k = 0; k < units[i].slots.length; k++) {
                    units[i].slots[k] = in.readShort();
                }
                units[i].setAttack(in.readInt());
                units[i].setDefense(in.readInt());
                units[i].setMana(in.readInt());
                units[i].setSpeed(in.readInt());
                units[i].setLuck(in.readInt());
                units[i].setSpecial(in.readBoolean());
                units[i].removed = in.readBoolean();
                units[i].setFriendly(in.readBoolean());
                units[i].setInnate(in.readInt());
            }
            in.close();
            // The quota, the cleared count and the event queue are not saved and start over.
            clearQuota = -1;
            clearedCount = 0;
            queuedCount = 0;
            // A restored game never runs the tutorial again.
            tutorial = false;
            // An introduction saved half-way does not run again, so its end state is given.
            flags[FLAG_MAP] = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Map objects
    // ------------------------------------------------------------------------------------------

    /**
     * Called by GameView.loadMap for every object of map "m0": kind (signed byte), sprite sheet, cell
     * and the object's table (actionTable: [0] action code, [1..3] footer message per
     * variant).
     */
    public static void addEntity(int kind, int spriteId, int col, int row, short[] data) {
        // The high byte of the entity id is the object's kind, the low byte its sprite sheet
        // (0 = none).
        Actor actor = Actor.create(spriteId, (byte) kind);
        actor.actionTable = data;
        actor.setTile(col, row);
        addProp(actor);
    }

    private static void addProp(Actor actor) {
        if (props == null) {
            props = new Actor[MAX_PROPS];
        }
        // Takes the first empty slot; propCount only grows, to one past the highest slot used.
        for (int i = 0; i < props.length; i++) {
            if (props[i] == null) {
                props[i] = actor;
                if (i >= propCount) {
                    propCount = i + 1;
                }
                return;
            }
        }
    }

    /**
     * Spawns a map object of kind at a cell, (offsetX, offsetY) being the pixel offset inside the cell. The
     * script's targets (area true, offset 8, 8: the cell's middle) stand on their packed cell, as
     * the restricted area of the step after them expects (script 0 rows 5 and 9).
     */
    public static void spawnSprite(int kind, int col, int row, int offsetX, int offsetY, boolean area) {
        // Kinds from 0 up and from -17 down are kept as map objects; -16 to -1 are short effects
        // kept in spawned and reused.
        boolean lasting = kind >= 0 || kind <= -17;
        Actor actor = lasting ? null : reusableEffect(kind);
        if (actor == null) {
            actor = Actor.create(0, kind);
            if (lasting) {
                addProp(actor);
            } else {
                spawned.addElement(actor);
            }
        }
        actor.setTile(col, row);
        actor.offsetX = offsetX;
        actor.offsetY = offsetY;
        actor.reset();
        // Remembered for getLastSpawned, which the tutorial arrows follow.
        lastSpawned = actor;
        if (actor.boardSprite > 0) {
            SpriteManager.resortObject(actor);
        }
        GameView.markDirty();
    }

    /**
     * Effects (splashes, drop marks) end by themselves; their actors are used again, at most
     * EFFECTS_PER_KIND of one kind, the oldest first.
     */
    private static Actor reusableEffect(int kind) {
        int same = 0;
        Actor oldest = null;
        for (int i = 0; i < spawned.size(); i++) {
            Actor actor = (Actor) spawned.elementAt(i);
            if (actor.getType() == kind) {
                // A finished effect moves to the end of the list, so spawned stays ordered from
                // least to most recently used.
                if (actor.sprite == null || actor.sprite.isDone()) {
                    // Returning right after the removal keeps the shifted indexes from mattering.
                    spawned.removeElementAt(i);
                    spawned.addElement(actor);
                    return actor;
                }
                if (oldest == null) {
                    oldest = actor;
                }
                same++;
            }
        }
        // With 4 of a kind still running, the oldest restarts; with 3, null makes spawnSprite
        // create a fourth.
        if (same >= EFFECTS_PER_KIND) {
            spawned.removeElement(oldest);
            spawned.addElement(oldest);
            return oldest;
        }
        return null;
    }

    /**
     * Script step 8, type -6: the next unit that is not in play yet joins at a free cell near the
     * middle of the board.
     */
    public static void spawnNextUnit() {
        // Nothing happens once all 30 slots have joined.
        if (units == null || nextUnitSlot >= UNIT_COUNT) {
            return;
        }
        int col = GameUtils.pixelToTileX(BoardScreen.boardWidth / 2);
        int row = GameUtils.pixelToTileY(BoardScreen.boardHeight / 2);
        int x = col;
        int y = row;
        // Up to 20 random cells within 3 of the middle are tried; if none is walkable, the last
        // one tried is used anyway.
        for (int tries = 0; tries < 20 && !isWalkable(x, y); tries++) {
            x = col + GameUtils.randomRange(-3, 3);
            y = row + GameUtils.randomRange(-3, 3);
        }
        units[nextUnitSlot].setTile(x, y);
        inPlay[nextUnitSlot] = true;
        // Units join in slot order.
        nextUnitSlot++;
        recountUnits();
        sortSprites();
    }

    /**
     * True when n units from firstSlot on exist and are not in play yet.
     */
    public static boolean canPlace(int n, int firstSlot, int a, int b) {
        // For example, n = 2 with firstSlot 29 runs past slot 29 and gives false.
        if (units == null || firstSlot < 0 || firstSlot + n > UNIT_COUNT) {
            return false;
        }
        for (int i = firstSlot; i < firstSlot + n; i++) {
            if (units[i] == null || inPlay[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A captive unit that a free unit released takes part in play again.
     */
    public static void releaseUnit(int idx) {
        if (idx >= 0 && idx < UNIT_COUNT) {
            inPlay[idx] = true;
            recountUnits();
        }
    }

    /**
     * Number of map objects of a kind.
     */
    public static int countOfKind(int kind) {
        int n = 0;
        if (props != null) {
            for (int i = 0; i < propCount; i++) {
                if (props[i] != null && props[i].getType() == kind) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Number of map objects.
     */
    public static int getTotal() {
        int n = 0;
        if (props != null) {
            for (int i = 0; i < propCount; i++) {
                if (props[i] != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * A spawned object (effect, marker) overlapping the box in screen pixels, or null.
     */
    public static Actor findActorAt(int x, int y, int w, int h) {
        // Searched newest first, so among overlapping objects the most recently spawned wins.
        for (int i = spawned.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) spawned.elementAt(i);
            if (actor != null && actor.overlaps(x, y, w, h) == 1) {
                return actor;
            }
        }
        return null;
    }

    /**
     * The object the tutorial arrows point at: the last one spawned, or null.
     */
    public static Actor getLastSpawned() {
        return lastSpawned;
    }

    // ------------------------------------------------------------------------------------------
    // Cells
    // ------------------------------------------------------------------------------------------

    /**
     * Terrain kind of every cell, from the first sprite of the cell's base tile (tile set "t"):
     * 1 water, 2 not walkable, 3 and 4 special ground, anything else plain.
     */
    private static void readTileKinds() {
        tileColumns = GameView.mapWidth;
        tileRows = GameView.mapHeight;
        tileKinds = new byte[tileColumns * tileRows];
        for (int col = 0; col < tileColumns; col++) {
            for (int row = 0; row < tileRows; row++) {
                int kind = 0;
                try {
                    kind = GameView.getTileSprite(col, row);
                } catch (Exception e) {
                }
                // Row-major: with 46 columns, cell (3, 2) is entry 2 * 46 + 3 = 95. Values outside
                // 1 to 4, and cells whose sprite cannot be read, count as plain (0).
                tileKinds[row * tileColumns + col] = (byte) (kind >= 1 && kind <= 4 ? kind : 0);
            }
        }
    }

    /**
     * True when the cell (rows from the bottom) is of terrain kind; cells outside the map count
     * as kind 2 (not walkable).
     */
    public static boolean hasTile(int col, int row, int kind) {
        // Before readTileKinds, or after endSession, every cell reports kind 2, so nothing is
        // walkable.
        if (tileKinds == null || col < 0 || row < 0 || col >= tileColumns || row >= tileRows) {
            return kind == 2;
        }
        return tileKinds[row * tileColumns + col] == kind;
    }

    public static boolean isWalkable(int col, int row) {
        // Bounded by the loaded map's size as well as by the kind table.
        return col >= 0 && col < GameView.mapWidth && row >= 0 && row < GameView.mapHeight
                && !hasTile(col, row, 2);
    }

    // ------------------------------------------------------------------------------------------
    // Units
    // ------------------------------------------------------------------------------------------

    /**
     * True while a unit in play does an action that does not repeat (a script's or a drop's).
     */
    private static boolean isActing() {
        for (int i = 0; units != null && i < UNIT_COUNT; i++) {
            // Idle units (-1) and units doing their repeating action do not count.
            if (inPlay[i] && units[i] != null && units[i].currentAction != -1 && units[i].currentAction != units[i].action) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAvailable(int i) {
        return units != null && units[i] != null && inPlay[i] && units[i].isActive() && !units[i].isDone();
    }

    /**
     * Next unit in play after from (-1 = the first), cyclic.
     */
    public static int nextUnit(int from) {
        for (int step = 1; step <= UNIT_COUNT; step++) {
            // A from of -1 starts the search at slot 0; from 29 the first step wraps to 0. If no
            // unit is available, firstInPlay's answer comes back, which ignores isActive and
            // isDone.
            int i = ((from < 0 ? -1 : from) + step) % UNIT_COUNT;
            if (isAvailable(i)) {
                return i;
            }
        }
        return firstInPlay(from);
    }

    /**
     * Previous unit in play before from, cyclic.
     */
    public static int prevUnit(int from) {
        for (int step = 1; step <= UNIT_COUNT; step++) {
            // Adding 60 keeps the operand positive: from 0, step 1 gives (0 - 1 + 60) % 30 = 29. A
            // negative from counts as 0, so the search starts at 29.
            int i = ((from < 0 ? 0 : from) - step + UNIT_COUNT * 2) % UNIT_COUNT;
            if (isAvailable(i)) {
                return i;
            }
        }
        return firstInPlay(from);
    }

    private static int firstInPlay(int from) {
        for (int i = 0; i < UNIT_COUNT; i++) {
            if (units != null && units[i] != null && inPlay[i]) {
                return i;
            }
        }
        // With no unit in play, from comes back unchanged (0 for a negative from).
        return from < 0 ? 0 : from;
    }

    /**
     * Highest index to roll for the pause preview: units in play minus 1 (0 when none).
     */
    public static short maxAvailableIndex(boolean a, boolean b) {
        int n = 0;
        for (int i = 0; i < UNIT_COUNT; i++) {
            if (isAvailable(i)) {
                n++;
            }
        }
        // 5 available units give 4.
        return (short) (n > 0 ? n - 1 : 0);
    }

    /**
     * Slot of the n-th unit in play, or -1.
     */
    public static int nthAvailable(int n) {
        for (int i = 0; i < UNIT_COUNT; i++) {
            if (isAvailable(i)) {
                // n counts from 0: n = 0 is the first available unit.
                if (n == 0) {
                    return i;
                }
                n--;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------
    // Flags, stats, items, money
    // ------------------------------------------------------------------------------------------

    public static boolean hasFlag(int f) {
        return f >= 0 && f < FLAG_COUNT && flags[f];
    }

    public static void setFlag(int f, boolean on) {
        if (f >= 0 && f < FLAG_COUNT) {
            flags[f] = on;
        }
    }

    public static int getPhase() {
        return phase;
    }

    public static void setPhase(int p) {
        phase = p;
    }

    /**
     * Progress of need i, 0 to 1000 (1000 = complete), negative when not available.
     */
    public static int getStat(int i) {
        return i >= 0 && i < STAT_COUNT ? stats[i] : -1;
    }

    /**
     * Mini-game mode 1 reward: stat k grows by v, up to 1000.
     */
    public static void addToStat(int k, int v) {
        // A stat below 0 stays unavailable; the others are kept within 0 to 1000, e.g. 950 + 100
        // gives 1000.
        if (k >= 0 && k < STAT_COUNT && stats[k] >= 0) {
            stats[k] = Math.min(1000, Math.max(0, stats[k] + v));
        }
    }

    /**
     * Amount of resource k (shown by the dynamic texts 0 to 4 and 18).
     */
    public static int getAmount(int k) {
        return k >= 0 && k < AMOUNT_COUNT ? amounts[k] : 0;
    }

    /**
     * Mini-game mode 0 reward: resource k changes by delta (never below 0).
     */
    public static void addToAmount(int k, int delta) {
        if (k >= 0 && k < AMOUNT_COUNT) {
            // A negative delta stops at 0: 3 - 5 gives 0.
            amounts[k] = Math.max(0, amounts[k] + delta);
        }
    }

    public static boolean hasItem(int i) {
        return i >= 0 && i < ITEM_ROWS && items != null && items[i][0] > 0;
    }

    /**
     * Adds amount of item i; notify also shows its news.
     */
    public static void setItem(int i, int amount, boolean notify) {
        if (i >= 0 && i < ITEM_ROWS && items != null) {
            // A negative amount takes items away, down to 0.
            items[i][0] = Math.max(0, items[i][0] + amount);
            if (notify) {
                GameView.markDirty();
                // Story: the news of the item (type 1, text 336 + i). Closing it fires event 36,
                // then 15, and 42 for 338 (item 2): what the scripts' give-item steps wait for.
                Sfx.addUnit(336 + i, 0, -1, 1, 2);
            }
        }
    }

    /**
     * Drops a row of the item table.
     */
    public static void removeItem(int row) {
        if (items != null && row >= 0 && row < ITEM_ROWS) {
            clearItemRow(row);
        }
    }

    private static void clearItemRow(int row) {
        items[row][0] = 0;
        for (int col = 1; col < ITEM_COLUMNS; col++) {
            items[row][col] = -1;
        }
    }

    /**
     * Entry j of the collection list is in use (state 3 in the item table).
     */
    public static boolean isEquipped(int j) {
        return items != null && j >= 0 && j < ITEM_ROWS && items[j][5] == 3;
    }

    /**
     * Entry j of the collection list is owned.
     */
    public static boolean isOwned(int j) {
        return hasItem(j);
    }

    public static int getGold() {
        // Reports at least 1 even when gold is 0 or below; goldText shows the real value.
        return gold > 0 ? gold : 1;
    }

    /**
     * Mini-game mode 3 reward: the gold won (the tier's amount plus a share of the gold held) is
     * added.
     */
    public static void addGold(int g) {
        gold += g;
    }

    public static void addScore(int points, int kind) {
        score += points;
    }

    public static int getScore() {
        return score;
    }

    public static int getStage() {
        return stage;
    }

    /**
     * Level of facility k: how many objects of that kind stand on the map.
     */
    public static int getLevel(int k) {
        return countOfKind(k);
    }

    /**
     * Units in play, against the 30 slots of getCapacity.
     */
    public static int getCount() {
        return unitsInPlay;
    }

    public static int getCapacity() {
        return UNIT_COUNT;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void selectHero(int v) {
        heroType = v;
    }

    /**
     * HUD icon for a carried unit over an object of kind: 1 over an item prop, else none.
     */
    public static int iconForType(int kind) {
        switch (kind) {
            case 2:
            case 18:
            case 22:
            case 23:
            case 24:
            case 25:
            case 31:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Teardown of a mini-game's resources (2 after mode 1, 3 after mode 3); counts the stage.
     */
    public static void releaseLevel(int k) {
        // Every teardown counts, whatever k is.
        stage++;
        GameUtils.collectGarbage();
        // Story: a box game (mode 1) names the pair's first unit (EventScript.setFirstUnit); once the
        // hints are over (event 50) the pairing scene follows it, once (event 41, script 67), when
        // the board is back: its news is queued only while no wipe runs.
        if (k == 2 && EventScript.isFlagSet(50)) {
            queueEvent(41, true);
        }
    }

    public static void setVolume(int v) {
        volume = v;
    }

    public static void setTimer(int id, int ms) {
        if (id >= 0 && id < TIMER_COUNT) {
            timers[id] = ms;
        }
    }

    public static void applyEffect(int id) {
        effect = id;
        // The effect lasts 500 ms; updateTimers clears it.
        effectLeft = 500L;
        GameView.markDirty();
    }

    // ------------------------------------------------------------------------------------------
    // Sound and UI gates
    // ------------------------------------------------------------------------------------------

    /**
     * Sound cue id (jingles with true, effects with false).
     */
    public static void playSound(int id, boolean b) {
        GameCanvas.playSound(id);
    }

    /**
     * An event of UnitAi (27, 29, 30, 32) or of a box game's end (41), fired in EventScript after
     * the units moved, on the first frame that no wipe runs. EventScript fires each event once;
     * flag is not used.
     */
    public static void queueEvent(int id, boolean flag) {
        // Beyond 16 pending ids, new ones are dropped.
        if (queuedCount < queuedEvents.length) {
            queuedEvents[queuedCount++] = id;
        }
    }

    private static void runQueuedEvents() {
        // The count is taken and reset before firing, so events queued while these start wait for
        // a later run instead of firing in this loop.
        int n = queuedCount;
        queuedCount = 0;
        for (int i = 0; i < n; i++) {
            EventScript.startEvent(queuedEvents[i]);
        }
    }

    /**
     * True while a mini-game is open (from MatchGame.start until its teardown).
     */
    public static boolean isMiniGameOpen() {
        return MatchGame.active;
    }

    public static void setBlocked(boolean b) {
        blocked = b;
    }

    /**
     * The world is busy while a popup blocks play, a mini-game is open or the wipe runs.
     */
    public static boolean isBusy() {
        // Outside a session the world is never busy.
        return sessionReady && (blocked || isMiniGameOpen() || BoardScreen.isTransitioning());
    }

    public static boolean isHidden() {
        return sessionReady && BoardScreen.isTransitioning();
    }
}
