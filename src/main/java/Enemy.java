/**
 * One unit of the village: every slot of World.units, the editor preview World.editorPreview, the pause
 * preview World.pausePreview, the colour game's World.mainEnemy and its bot. A unit has a map object
 * (actor) that holds its cell, its offset inside the cell and its sprite; everything else lives
 * here: name, side, age (xp), appearance values, the learned points per stat row (slots), the
 * innate traits, skills and effects, the partner, the held item, the status flags 9990..9994,
 * and the action it performs.
 *
 * An action is an index into GameCanvas.actionCodes (currentAction; -1 = none). Its code is the
 * value found there, and the step count of the code (the distance to the next entry of the
 * table) gives its length. setType(code) chooses the action, SpriteData.refresh(i) recomputes the
 * unit's action data and refresh() starts it: the pose of the action is played, and when its
 * time is up the action ends, the pair link of a pair action is dropped and the unit goes back
 * to its idle pose, or restarts the action the scripts asked it to repeat (action). Walking
 * (moveTo, walkTo) moves the actor a few pixels per frame towards the cell and delays the pose
 * of the action until the unit arrives. World.update calls update(dt) once per frame for each
 * unit; EventScript's walking step calls step() itself, and step() runs only once per frame.
 */
public class Enemy {

    /** Actor kind of a unit (BoardScreen picks units by the kinds -1 and -5). */
    static final int KIND_UNIT = -1;
    /** Sprite sheet of the units (resource "spr2"). */
    static final int UNIT_SPRITE = 2;
    /** Pixel offset of a unit that stands on a cell (x to the right, y upward). */
    static final int CELL_X = 8;
    static final int CELL_Y = 0;
    /** Walking speed in pixels per frame. */
    static final int WALK_SPEED = 2;
    /** Milliseconds per step of an action's behaviour table entry. */
    static final int STEP_MS = 300;
    /** Shortest time an action is shown, in milliseconds. */
    static final int MIN_ACTION_MS = 1500;
    /** Milliseconds of play per unit of xp (20 xp are one year of age). */
    static final int AGE_MS = 6000;
    /** Age in years from which a unit is grown up. */
    static final int ADULT_AGE = 16;
    /** Points of a stat row that light its first, second and third icon. */
    static final int[] ROW_LEVELS = {40, 120, 240};
    /** Milliseconds on the map after which a visitor has settled in (is friendly). */
    static final int SETTLE_MS = 120000;
    /**
     * The kind of map object where the action with a code is done, as {code, kind} pairs: the
     * objects UnitAi.canUse counts for the code, or whose kind UnitAi.chooseAction turns into it.
     */
    static final short[] WORK_PLACES = {620, 0, 30, 1, 665, 1, 771, 1, 656, 1, 64, 2, 167, 2, 188, 2, 831, 2,
        209, 22, 230, 22, 845, 22, 251, 23, 273, 23, 859, 23, 294, 24, 316, 24, 873, 24, 337, 25, 359, 25,
        887, 25, 380, 18, 401, 18, 424, 3, 79, 4, 153, 28, 43, 28, 160, 28, 460, 31, 668, 31, 443, 36, 590, 17};
    /** Length of a timed state (the time counter shown by text 12), in weeks. */
    static final int TERM = 40;

    /** Poses of the unit sprite. */
    static final int POSE_IDLE = 0;
    static final int POSE_STAND = 1;
    static final int POSE_DELIVER = 3;
    static final int POSE_CHEER = 4;
    static final int POSE_WALK_RIGHT = 4;
    static final int POSE_WALK_LEFT = 5;
    static final int POSE_WALK_RIGHT_UP = 7;
    static final int POSE_SLEEP = 8;
    static final int POSE_SAD = 10;
    static final int POSE_WORK = 19;

    private static final String NAME_START = "BDFGHKLMNPRSTVZ";
    private static final String NAME_VOWEL = "AEIOU";

    // The map object and the drawable of a preview.
    public Actor actor;
    public Sprite sprite;

    // The action: currentAction is the one running, target the one UnitAi retries after timer
    // runs out, action the one a script keeps repeating, targetLink/secondarySlot the one the
    // board and the HUD fall back on. All are actionCodes indexes, -1 = none.
    public int currentAction = -1;
    public int target = -1;
    public int action = -1;
    public int targetLink = -1;
    public int secondarySlot = -1;
    public long timer;
    public int actionCount;
    public int lastTarget = -1;
    public int defaultPicks;
    public int hint = -1;
    public int actionSteps;

    // Pairing, carried item, offered mini-game.
    public int partner = -1;
    public boolean engaged;
    public int heldItem;
    /** The mini-game the unit offers while it acts: its action's category (0, 1, 3 MatchGame's modes), -1 idle. */
    public int offeredGame = -1;
    public boolean removed;

    // Position as a cell (kept equal to actor.tileX/tileY).
    public int posX = -1;
    public int posY = -1;

    // Age, energy, the timed state, learned points per stat row, name letters.
    public int xp;
    public int energy = 100;
    public int maxEnergy = 100;
    public int capacity = TERM;
    public int usage = TERM;
    public long elapsedTime;
    public short[] slots = new short[4];
    public char[] nameSlots = new char[5];

    private String name = "";
    private int side;
    private boolean friendly;
    private int settleMillis;
    private boolean[] traits = new boolean[4];
    private boolean[] skills = new boolean[4];
    private boolean[] effects = new boolean[4];
    private boolean stunned;
    private boolean captive;
    private boolean locked;
    private boolean hidden;
    private boolean busy;
    private boolean active = true;
    private boolean modified;
    private boolean enabled = true;
    private int hp;
    private int breed;
    private int timerCount;

    // Appearance: the editor values and the colour game's genome share them.
    private int attack;
    private int defense;
    private int mana;
    private int speed;
    private int luck;
    private boolean special;

    // Values the pause preview copies from a unit.
    private int iconId;
    private int level;
    private int rank;
    private int power;
    private int count;
    private int value;
    private int flags;

    // Status flags 9990..9994 as bits, the overlay link, overlay frames per layer.
    private int stateBits;
    private int link = -1;
    private short[] layerFrames = new short[3];

    // Running action and walk.
    private int actionTime;
    private int actionPose = -1;
    private boolean pending;
    private int pose = -1;
    private boolean looping = true;
    private int carryAnim = -1;
    private int destX = -1;
    private int destY = -1;
    private boolean walking;
    private boolean stepped;
    private int priority;
    private int phase;
    private int ageMillis;
    private int energyMillis;
    private int scriptId = -1;
    private int scriptStep;

    /**
     * A unit on cell (col, row), or off the map when col or row is negative. breed is 0 for a
     * unit of the village and 1 for a creature a mini-game makes for itself; side is 0 or 1.
     */
    public Enemy(int col, int row, int breed, int side) {
        // Any side but 0 counts as 1.
        this.side = side == 0 ? 0 : 1;
        this.breed = breed;
        friendly = true;
        // Actor.create registers the actor, so the unit is on SpriteManager's list from the start;
        // sprite is the actor's own sprite.
        actor = Actor.create(UNIT_SPRITE, KIND_UNIT);
        sprite = actor.sprite;
        name = makeName();
        // Ages are drawn from ADULT_AGE + 2 years up, at 20 xp per year, so a new unit is grown up
        // at once. Example: 20 years is 400 xp.
        xp = 20 * GameUtils.randomRange(ADULT_AGE + 2, 35);
        energy = GameUtils.randomRange(60, maxEnergy);
        for (int i = 0; i < 4; i++) {
            traits[i] = GameUtils.randomRange(0, 99) < 50;
            skills[i] = GameUtils.randomRange(0, 99) < 50;
            effects[i] = GameUtils.randomRange(0, 99) < 35;
        }
        // Every unit can join a partner; the other skills stay random.
        skills[2] = true;
        rollLook();
        // A negative column or row parks the actor at (-10, -10). From there moveTo puts the unit
        // on its cell directly instead of walking.
        if (col >= 0 && row >= 0) {
            setTile(col, row);
        } else {
            actor.setTile(-10, -10);
        }
        setAnim(POSE_IDLE, true);
    }

    // ----------------------------------------------------------------------------------------
    // Actions

    /**
     * actionCodes index of an action code, or -1 when the value is no action code. Code 0 (the
     * wait) has two entries; the second one, which has steps, is taken.
     */
    static int indexOf(int code) {
        short[] table = GameCanvas.actionCodes;
        // The search runs from the end, so of several entries equal to code the last one is
        // returned.
        for (int i = table.length - 1; i >= 0; i--) {
            if (table[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Action code of a actionCodes index, or -1.
     */
    static int codeOf(int index) {
        if (index < 0 || index >= GameCanvas.actionCodes.length) {
            return -1;
        }
        return GameCanvas.actionCodes[index];
    }

    /**
     * Number of behaviour steps of the action at index: up to the next start offset, or to the
     * end of the 936-step table after the last one. At least 1.
     */
    static int stepsOf(int index) {
        short[] table = GameCanvas.actionCodes;
        if (index < 0 || index >= table.length) {
            return 1;
        }
        // Each entry of actionCodes is both an action's code and the start of its steps, and the
        // next entry ends them. Example: entries 30 and 43 in a row give 13 steps. A next entry
        // not above this one still gives 1 step.
        int end = index + 1 < table.length ? table[index + 1] : 936;
        int steps = end - table[index];
        return steps < 1 ? 1 : steps;
    }

    /**
     * Milliseconds an action of so many steps lasts.
     */
    static int durationOf(int steps) {
        // Example: 3 steps are 900 ms, raised to 1500; 10 steps are 3000 ms.
        int ms = steps * STEP_MS;
        return ms < MIN_ACTION_MS ? MIN_ACTION_MS : ms;
    }

    /**
     * Pose the unit plays while it performs the action at index.
     */
    static int poseOf(int index) {
        // These codes have fixed poses and are tested before the category. Index -1 gives code -1,
        // which falls through to the idle pose below.
        switch (codeOf(index)) {
            case 0:
                return POSE_IDLE;
            case 95:
            case 753:
                return POSE_SAD;
            case 761:
                return POSE_STAND;
            case 140:
                return POSE_SLEEP;
            default:
                break;
        }
        if (index < 0) {
            return POSE_IDLE;
        }
        switch (UnitAi.categoryOf(index)) {
            case 0:
                return POSE_WORK;
            case 1:
                return POSE_DELIVER;
            case 2:
                return POSE_CHEER;
            case 3:
                return POSE_SLEEP;
            default:
                return POSE_STAND;
        }
    }

    /**
     * Gives the unit the action with this code (not an index): currentAction becomes the code's
     * actionCodes index, or -1 when the value is no code. The action starts in refresh(), or at
     * the next update() when no refresh follows.
     */
    public void setType(int code) {
        // A value that is no code leaves currentAction at -1, and prepareAction then clears
        // pending and offeredGame.
        currentAction = indexOf(code);
        prepareAction();
    }

    /**
     * Gives the unit the action at this actionCodes index directly (script step 7).
     */
    public void setActionIndex(int index) {
        currentAction = index >= 0 && index < GameCanvas.actionCodes.length ? index : -1;
        prepareAction();
    }

    private void prepareAction() {
        actionSteps = stepsOf(currentAction);
        actionTime = durationOf(actionSteps);
        actionPose = poseOf(currentAction);
        // pending makes the next update() walk to work and start the action, unless refresh() is
        // called first.
        pending = currentAction != -1;
        hint = -1;
        offeredGame = currentAction == -1 ? -1 : UnitAi.categoryOf(currentAction);
    }

    /**
     * Starts the action set last: its pose plays (after the walk, if the unit walks) and its
     * time runs.
     */
    public void refresh() {
        if (currentAction == -1) {
            pending = false;
            return;
        }
        if (actionSteps <= 0) {
            actionSteps = stepsOf(currentAction);
        }
        actionTime = durationOf(actionSteps);
        pending = false;
        // The timer exceeds the action's time by a random 1 to 4 seconds, the pause before UnitAi
        // tries the target again.
        timer = actionTime + GameUtils.randomRange(1000, 4000);
        // While the unit walks, the pose waits; step() plays actionPose on arrival.
        if (!walking) {
            setAnim(actionPose, true);
        }
    }

    /**
     * Starts the persistent target (a actionCodes index) that UnitAi retries: the action runs,
     * and the timer is loaded so that UnitAi tries again once it is over and a pause has passed.
     */
    public void startAction(int targetIndex) {
        currentAction = targetIndex;
        prepareAction();
        // goToWork must run before refresh. It sets walking, which keeps refresh from playing the
        // pose before the unit has arrived.
        goToWork();
        refresh();
    }

    /**
     * A unit of the village that starts an action of its own (UnitAi set it without starting it,
     * or retries its target) walks to the nearest map object where that action is done, or
     * strolls to a free cell nearby. Waits, refusals and pair actions stay where the unit stands.
     */
    private void goToWork() {
        int code = codeOf(currentAction);
        // Units that stay where they stand: already walking, not present, the wait (0), codes 95,
        // 753 and 761, a unit with a partner, and category 2.
        if (walking || !isActive() || code <= 0 || code == 95 || code == 753 || code == 761
                || partner != -1 || UnitAi.categoryOf(currentAction) == 2) {
            return;
        }
        // -99 marks a code with no work place; then no object is searched and the unit strolls.
        int kind = -99;
        for (int i = 0; i < WORK_PLACES.length; i += 2) {
            // There is no break: if a code appeared twice, its last pair would decide the kind.
            if (WORK_PLACES[i] == code) {
                kind = WORK_PLACES[i + 1];
            }
        }
        Actor place = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; kind != -99 && World.props != null && i < World.props.length; i++) {
            Actor p = World.props[i];
            // Distance is in cells (columns plus rows). Objects of other kinds get best, so they
            // never win; of equally near objects the first is kept.
            int d = p == null || p.getType() != kind ? best
                    : GameUtils.abs(p.tileX - actor.tileX) + GameUtils.abs(p.tileY - actor.tileY);
            if (d < best) {
                best = d;
                place = p;
            }
        }
        // Beside the object (units that do the same there do not stand on one cell), or nearby.
        int reach = place != null ? 1 : 3;
        // A unit already on or next to the object stays and works where it is.
        if (place != null && best <= reach) {
            return;
        }
        int col = (place != null ? place.tileX : actor.tileX) + GameUtils.randomRange(-reach, reach);
        int row = (place != null ? place.tileY : actor.tileY) + GameUtils.randomRange(-reach, reach);
        // The cell and the one above it must both be walkable. If the random cell beside the
        // object fails, the object's own cell is tried.
        if (place != null && !(World.isWalkable(col, row) && World.isWalkable(col, row + 1))) {
            col = place.tileX;
            row = place.tileY;
        }
        // If neither cell passes, the unit does not walk and performs the action where it stands.
        if (World.isWalkable(col, row) && World.isWalkable(col, row + 1)) {
            moveTo(col, row);
        }
    }

    /**
     * Stops the current action and walk. The targets (target, action) stay.
     */
    public void reset() {
        // target and action are kept so UnitAi and the scripts can start them again.
        currentAction = -1;
        offeredGame = -1;
        actionTime = 0;
        pending = false;
        partner = -1;
        engaged = false;
        walking = false;
        destX = -1;
        destY = -1;
        carryAnim = -1;
        setMoving(0, 0);
    }

    /**
     * The board's stop: the action, the walk and the retried targets end, and an item the unit
     * held has been put down by the caller.
     */
    public void clearCmd() {
        reset();
        target = -1;
        targetLink = -1;
        hint = -1;
        heldItem = 0;
    }

    /**
     * Takes a unit that left the village off the map.
     */
    public void detach() {
        reset();
        target = -1;
        action = -1;
        removed = true;
        active = false;
        actor.setTile(-10, -10);
        posX = -10;
        posY = -10;
    }

    private void finishAction() {
        int code = codeOf(currentAction);
        int category = currentAction == -1 ? -1 : UnitAi.categoryOf(currentAction);
        // && binds tighter than ||, so this reads code 14 or 689..737, and then the side and
        // counter tests apply. timerCount 0 keeps a running term from being restarted.
        if ((code == 14 || code >= 689 && code <= 737) && side == 1 && timerCount == 0) {
            // A joined pair of resident units expects a newcomer: the side-1 unit counts the
            // term shown by text 12.
            timerCount = 1;
            usage = capacity;
            elapsedTime = 0L;
        }
        // Pair actions drop the link when they end, and the pair overlay on layer 2 is cleared.
        if (category == 2 || code == 821 || code == 826 || code == 915 || code == 926) {
            partner = -1;
            engaged = false;
            layerFrames[2] = 0;
        }
        // A finished action teaches the stat row of its category.
        if (category >= 0 && category < slots.length) {
            // The points are added before the next action is chosen, so a repeated action teaches
            // every time it ends. Example: 4 points per end, so 10 ends reach 40, the row's first
            // icon.
            addStat(category, (short) 4);
        }
        // A repeated action that differs from the one ending is prepared anew; the same one only
        // gets fresh time.
        if (action != -1 && action != currentAction) {
            currentAction = action;
            prepareAction();
            refresh();
            return;
        }
        if (action != -1) {
            refresh();
            return;
        }
        currentAction = -1;
        offeredGame = -1;
        actionPose = -1;
        if (!walking) {
            setAnim(POSE_IDLE, true);
        }
    }

    /**
     * One frame of the unit: a pending action starts, the walk advances, the action's time runs
     * out, energy and age change, and the timed state counts.
     */
    public void update(long dt) {
        // The action starts before step(), so a unit that sets off walking moves in this same
        // frame.
        if (pending) {
            goToWork();
            refresh();
        }
        // Because of the short-circuit, the settling time only counts while the unit is an active
        // visitor.
        if (!friendly && isActive() && (settleMillis += (int) dt) >= SETTLE_MS) {
            friendly = true;
        }
        // If a script already called step() this frame, the walk does not advance twice; the flag
        // is then cleared for the next frame.
        if (!stepped) {
            step();
        }
        stepped = false;
        // The action's time stands still while the unit walks to its place.
        if (currentAction != -1 && !walking) {
            actionTime -= (int) dt;
            if (actionTime <= 0) {
                finishAction();
            }
        }
        energyMillis += (int) dt;
        // Once per second an acting unit loses 1 energy and an idle one gains 2, up to maxEnergy.
        // Example: an idle unit at 99 ends at 100.
        if (energyMillis >= 1000) {
            energyMillis -= 1000;
            if (currentAction != -1 && energy > 0) {
                --energy;
            } else if (currentAction == -1 && energy < maxEnergy) {
                energy += 2;
                if (energy > maxEnergy) {
                    energy = maxEnergy;
                }
            }
        }
        // The village units grow older; a mini-game's creature does not.
        ageMillis += breed == 0 ? (int) dt : 0;
        // 6000 ms per xp and 20 xp per year make one year of age every 2 minutes of play.
        if (ageMillis >= AGE_MS) {
            ageMillis -= AGE_MS;
            ++xp;
        }
        if (timerCount > 0) {
            elapsedTime += dt;
            // remaining is TERM less the weeks already used; with capacity and usage both 40 it is
            // 40. The term ends after remaining times World.timeScale minutes.
            int remaining = TERM - (capacity - usage);
            if (elapsedTime / 60000L >= (long) remaining * World.timeScale) {
                timerCount = 0;
                elapsedTime = 0L;
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Cells and walking

    /**
     * Puts the unit on a cell at once (the walk stops).
     */
    public void setTile(int col, int row) {
        // actor.setTile zeroes the motion, and setOffset then puts the foot 8 pixels into the
        // cell's 16.
        walking = false;
        destX = -1;
        destY = -1;
        actor.setTile(col, row);
        actor.setOffset(CELL_X, CELL_Y);
        posX = col;
        posY = row;
        setMoving(0, 0);
    }

    /**
     * MatchGame puts the player back on its cell.
     */
    public void setCell(int col, int row) {
        setTile(col, row);
    }

    /**
     * UnitAi puts the unit on its partner's cell.
     */
    public void setPosition(int col, int row) {
        setTile(col, row);
    }

    /**
     * Walks to a cell; the action set meanwhile plays when the unit arrives.
     */
    public void moveTo(int col, int row) {
        // An actor parked off the map (negative cells) is put on the cell at once, instead of
        // walking in from the park.
        if (actor.tileX < 0 || actor.tileY < 0) {
            setTile(col, row);
            return;
        }
        // The destination is in map pixels: col 5 gives 5 * 16 + 8 = 88.
        destX = (col << 4) + CELL_X;
        destY = (row << 4) + CELL_Y;
        walking = true;
        // The motion shows at once, so that a script step that tests it does not end before
        // the first step().
        int x = (actor.tileX << 4) + actor.offsetX;
        int y = (actor.tileY << 4) + actor.offsetY;
        // The walk goes across first: vertical motion is only set once the column is reached, as
        // in step().
        setMoving(x == destX ? 0 : destX > x ? WALK_SPEED : -WALK_SPEED,
                x != destX || y == destY ? 0 : destY > y ? WALK_SPEED : -WALK_SPEED);
    }

    /**
     * The scripts' walk to a cell (EventScript step 11, then step() each frame).
     */
    public void walkTo(int col, int row) {
        moveTo(col, row);
    }

    /**
     * One frame of the walk: the actor moves WALK_SPEED pixels towards the destination, first
     * across, then along the column; actor.moveX/moveY hold the motion and are 0 on arrival.
     */
    public void step() {
        stepped = true;
        if (!walking) {
            setMoving(0, 0);
            return;
        }
        int x = (actor.tileX << 4) + actor.offsetX;
        int y = (actor.tileY << 4) + actor.offsetY;
        int dx = 0;
        int dy = 0;
        if (x != destX) {
            // The step is clamped to the distance left, so the walk stops exactly on the
            // destination.
            dx = destX > x ? Math.min(WALK_SPEED, destX - x) : -Math.min(WALK_SPEED, x - destX);
        } else if (y != destY) {
            dy = destY > y ? Math.min(WALK_SPEED, destY - y) : -Math.min(WALK_SPEED, y - destY);
        }
        // On arrival, an action that is set starts its pose now; otherwise the unit stands.
        if (dx == 0 && dy == 0) {
            walking = false;
            setMoving(0, 0);
            posX = actor.tileX;
            posY = actor.tileY;
            setAnim(currentAction != -1 && actionPose != -1 ? actionPose : POSE_STAND, true);
            return;
        }
        int walkPose;
        if (dx > 0) {
            walkPose = POSE_WALK_RIGHT;
        } else if (dx < 0) {
            walkPose = POSE_WALK_LEFT;
        } else if (dy > 0) {
            walkPose = POSE_WALK_RIGHT_UP;
        } else {
            walkPose = POSE_WALK_LEFT;
        }
        // The walk pose is only set when the direction changes, so its animation does not restart
        // every frame.
        if (pose != walkPose) {
            setAnim(walkPose, true);
        }
        x += dx;
        y += dy;
        int col = x >> 4;
        int row = y >> 4;
        // actor.setTile, which also zeroes moveX/moveY, only runs on a change of cell; setMoving
        // below sets the motion again either way.
        if (col != actor.tileX || row != actor.tileY) {
            actor.setTile(col, row);
        }
        actor.setOffset(x - (col << 4), y - (row << 4));
        posX = col;
        posY = row;
        setMoving(dx, dy);
    }

    private void setMoving(int dx, int dy) {
        actor.moveX = (short) dx;
        actor.moveY = (short) dy;
    }

    /**
     * Draw layer of the walking unit (scripts raise it above others).
     */
    public void setPriority(short p) {
        priority = p;
        actor.priority = p;
        SpriteManager.resortObject(actor);
    }

    /**
     * Phase of a pair action (UnitAi sets 0 when the unit joins its partner).
     */
    public void setPhase(int p) {
        phase = p;
    }

    // ----------------------------------------------------------------------------------------
    // Poses and overlays

    /**
     * Plays a pose of the unit sprite (looping when loop is true) without changing the action.
     */
    public void setAnim(int pose, boolean loop) {
        this.pose = pose;
        looping = loop;
        Sprite s = actor.sprite;
        if (s != null) {
            s.setAnim(pose);
            s.setLooping(loop);
            s.startAnim();
        }
        // sprite is only filled in when empty, so a preview's own sprite is kept.
        if (sprite == null) {
            sprite = s;
        }
    }

    /**
     * The walk pose pair of the colour game (body and overlay share the direction).
     */
    public void playAnimPair(int a, int b) {
        setAnim(a, true);
        layerFrames[1] = (short) b;
    }

    /**
     * The item the player carries in the catch game (image id of the actor's sheet).
     */
    public void carryItem(int animId, boolean loop) {
        carryAnim = animId;
        looping = loop;
        // The carried item is drawn with the figure, in front of it.
        actor.setPair(actor.sheet.loadImage(animId), null);
    }

    /**
     * Ends the carrying of the catch game and plays the pose again.
     */
    public void resetAnim() {
        carryAnim = -1;
        actor.setPair(null, null);
        // A unit that never had a pose goes back to idle.
        setAnim(pose < 0 ? POSE_IDLE : pose, looping);
    }

    public void stopAnim() {
        carryAnim = -1;
        actor.setPair(null, null);
        walking = false;
        setMoving(0, 0);
        if (actor.sprite != null) {
            actor.sprite.stopAnim();
        }
    }

    public void setLooping(boolean b) {
        looping = b;
        if (actor.sprite != null) {
            actor.sprite.setLooping(b);
        }
    }

    /**
     * Overlay frame of a layer: 5 on layer 2 for a pair, 1 when the pair's sides differ.
     */
    public void setAnimationFrame(int layer, short frame) {
        if (layer >= 0 && layer < layerFrames.length) {
            layerFrames[layer] = frame;
        }
    }

    /**
     * Overlay icon (9994 when the unit was alerted on pick-up, -1 none).
     */
    public void setLink(int id) {
        link = id;
    }

    /**
     * Status flags 9990..9994, kept as bits in stateBits.
     */
    public void setState(int id, boolean on) {
        // Flag 9990 is bit 0 and 9994 is bit 4 (value 16). Ids outside 9990..10021 are ignored.
        int bit = id - 9990;
        if (bit < 0 || bit > 31) {
            return;
        }
        if (on) {
            stateBits |= 1 << bit;
        } else {
            stateBits &= ~(1 << bit);
        }
    }

    // ----------------------------------------------------------------------------------------
    // State tests

    /**
     * Present in the village: in play, not taken away, not hidden. A unit the player carries is
     * off the map's cells but still present (the mini map shows it at the cursor).
     */
    public boolean isActive() {
        return active && !removed && !hidden;
    }

    public boolean isDone() {
        return removed || codeOf(currentAction) == 95;
    }

    public boolean isSelectable() {
        return isActive() && !isDone() && !locked && !captive;
    }

    public boolean isBlocked() {
        return locked || hidden || captive;
    }

    public boolean isBusy() {
        // A looping sleep pose counts as busy even when busy is false.
        return busy || looping && pose == POSE_SLEEP;
    }

    public boolean isStunned() {
        return stunned;
    }

    public boolean isCaptive() {
        return captive;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isFriendly() {
        return friendly;
    }

    public void setHidden(boolean h) {
        hidden = h;
    }

    public void setBusy(boolean b) {
        busy = b;
    }

    public void setActive(boolean b) {
        active = b;
    }

    /**
     * The innate traits, skills and effects as bits 0-3, 4-7 and 8-11, for the saved game.
     */
    public int getInnate() {
        int bits = 0;
        for (int i = 0; i < 4; i++) {
            // Example: traits[0], skills[1] and effects[3] give 1 | 32 | 2048 = 2081.
            bits |= (traits[i] ? 1 << i : 0) | (skills[i] ? 16 << i : 0) | (effects[i] ? 256 << i : 0);
        }
        return bits;
    }

    public void setInnate(int bits) {
        for (int i = 0; i < 4; i++) {
            // Bits above 11 are ignored.
            traits[i] = (bits & 1 << i) != 0;
            skills[i] = (bits & 16 << i) != 0;
            effects[i] = (bits & 256 << i) != 0;
        }
    }

    /**
     * A resident (true) or a visitor that has not settled in yet (false): a visitor becomes a
     * resident after SETTLE_MS on the map.
     */
    public void setFriendly(boolean b) {
        friendly = b;
        // Setting the flag restarts the settling time.
        settleMillis = 0;
    }

    public int getHp() {
        return hp;
    }

    public int getTimerCount() {
        return timerCount;
    }

    /**
     * Whether the unit may pair with unit other: both present, on different sides, grown up and
     * free.
     */
    public boolean canTarget(int other) {
        // World.units has 30 slots, and a unit never pairs with itself.
        if (other < 0 || other >= 30 || World.units[other] == null || World.units[other] == this) {
            return false;
        }
        Enemy o = World.units[other];
        // partner may already be other, so a pair that has started still qualifies.
        return o.isActive() && !o.isDone() && o.side != side && o.partner == -1
                && (partner == -1 || partner == other) && isAdult() && o.isAdult();
    }

    /**
     * Percent chance that a meeting with unit other ends in a pair: higher with shared traits.
     */
    public int getChance(int other) {
        // The chance starts at 30, gains 10 for each trait both units have or both lack, and loses
        // 20 when either has energy below 30. Example: three equal traits and one tired unit give
        // 40. An unknown other keeps 30.
        int chance = 30;
        if (other >= 0 && other < 30 && World.units[other] != null) {
            Enemy o = World.units[other];
            for (int i = 0; i < 4; i++) {
                if (traits[i] == o.traits[i]) {
                    chance += 10;
                }
            }
            if (o.energy < 30 || energy < 30) {
                chance -= 20;
            }
        }
        return chance < 0 ? 0 : chance;
    }

    /**
     * Hard mini-game of a mode: the unit's stat row has its second icon.
     */
    public boolean canPlayHard(int mode) {
        return hasSlotB(mode);
    }

    /**
     * Medium mini-game of a mode: the unit's stat row has its first icon.
     */
    public boolean canPlayMedium(int mode) {
        return hasSlot(mode);
    }

    // ----------------------------------------------------------------------------------------
    // Traits and stat rows

    public boolean hasTrait(int i) {
        return i >= 0 && i < 4 && traits[i];
    }

    public boolean hasSkill(int i) {
        return i >= 0 && i < 4 && skills[i];
    }

    public boolean hasEffect(int i) {
        return i >= 0 && i < 4 && effects[i];
    }

    private int rowLevel(int id) {
        if (id < 0 || id >= slots.length) {
            return 0;
        }
        int lv = 0;
        // Example: 130 points pass 40 and 120 but not 240, which is level 2.
        while (lv < ROW_LEVELS.length && slots[id] >= ROW_LEVELS[lv]) {
            ++lv;
        }
        return lv;
    }

    public boolean hasSlot(int id) {
        return rowLevel(id) >= 1;
    }

    public boolean hasSlotB(int id) {
        return rowLevel(id) >= 2;
    }

    public boolean hasSlotC(int id) {
        return rowLevel(id) >= 3;
    }

    /**
     * Adds points to stat row k (the mini-games reward rows 0, 1 and 3).
     */
    public void addStat(int k, short v) {
        if (k < 0 || k >= slots.length) {
            return;
        }
        // The sum is taken as an int so it can be clamped to 0..32767 before the cast back to
        // short.
        int sum = slots[k] + v;
        slots[k] = (short) (sum > Short.MAX_VALUE ? Short.MAX_VALUE : sum < 0 ? 0 : sum);
    }

    public void setSlot(int i, short v) {
        if (i >= 0 && i < slots.length) {
            slots[i] = v;
        }
    }

    /**
     * Stat row shown in the HUD: the category of the running action, else the best row.
     */
    public int getShownStatRow() {
        if (currentAction != -1) {
            int category = UnitAi.categoryOf(currentAction);
            if (category >= 0 && category < 4) {
                return category;
            }
        }
        int best = 0;
        // On a tie the lower row wins.
        for (int i = 1; i < slots.length; i++) {
            if (slots[i] > slots[best]) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Grown up: pairs, and the editor's first row changes the first look value.
     */
    public boolean isAdult() {
        return xp / 20 >= ADULT_AGE;
    }

    /**
     * The energy gauge, 0..100.
     */
    public byte getEnergyPercent() {
        if (maxEnergy <= 0) {
            return 0;
        }
        // Example: energy 45 of maxEnergy 60 is 75.
        int v = energy * 100 / maxEnergy;
        return (byte) (v < 0 ? 0 : v > 100 ? 100 : v);
    }

    // ----------------------------------------------------------------------------------------
    // Name and side

    private static String makeName() {
        // The letters alternate, starting with a consonant; at most 5 are drawn, which fits
        // nameSlots.
        int len = GameUtils.randomRange(3, 5);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            String set = (i & 1) == 0 ? NAME_START : NAME_VOWEL;
            sb.append(set.charAt(GameUtils.randomRange(0, set.length() - 1)));
        }
        return sb.toString();
    }

    /**
     * The name padded with spaces to the five letters of nameSlots.
     */
    public String getName() {
        StringBuffer sb = new StringBuffer(name);
        while (sb.length() < nameSlots.length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public void setName(String n) {
        // Names are stored in upper case and cut to five letters; nameSlots is padded with spaces.
        String s = n == null ? "" : n.toUpperCase();
        if (s.length() > nameSlots.length) {
            s = s.substring(0, nameSlots.length);
        }
        name = s;
        for (int i = 0; i < nameSlots.length; i++) {
            nameSlots[i] = i < s.length() ? s.charAt(i) : ' ';
        }
    }

    /**
     * HUD label: the trimmed name, at most four letters and a dot when longer.
     */
    public String getLabel() {
        String n = name.trim();
        // Example: "BALOR" becomes "BALO.".
        if (n.length() > 4) {
            return n.substring(0, 4) + ".";
        }
        return n;
    }

    public int getSide() {
        return side;
    }

    public void setSide(int s) {
        side = s == 0 ? 0 : 1;
    }

    /**
     * Age in years of a new unit (script event 63).
     */
    public void setAge(short years) {
        // At 20 xp per year, 16 years is 320 xp, which is grown up.
        xp = years * 20;
    }

    // ----------------------------------------------------------------------------------------
    // Appearance (editor values) and the colour game's genome

    private void rollLook() {
        // Side 1 draws attack from 4 to 8 and mana from 2 to 3; side 0 draws attack from 0 to 3
        // and mana from 0 to 1.
        attack = side == 1 ? GameUtils.randomRange(4, 8) : GameUtils.randomRange(0, 3);
        defense = GameUtils.randomRange(0, 3);
        mana = side == 1 ? GameUtils.randomRange(2, 3) : GameUtils.randomRange(0, 1);
        speed = GameUtils.randomRange(0, 3);
        luck = GameUtils.randomRange(0, 1);
        special = GameUtils.randomRange(0, 1) == 1;
    }

    public int getAttack() {
        return attack;
    }

    public void setAttack(int v) {
        attack = v;
    }

    public int getDefense() {
        return defense;
    }

    public void setDefense(int v) {
        defense = v;
    }

    public int getMana() {
        return mana;
    }

    public void setMana(int v) {
        mana = v;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int v) {
        speed = v;
    }

    public int getLuck() {
        return luck;
    }

    public void setLuck(int v) {
        luck = v;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean b) {
        special = b;
    }

    /**
     * Whether the editor's last change was to the colour values (only kept).
     */
    public void setModified(boolean b) {
        modified = b;
    }

    public int getStatA() {
        return attack;
    }

    public void setStatA(int v) {
        attack = v;
    }

    public int getStatB() {
        return defense;
    }

    public void setStatB(int v) {
        defense = v;
    }

    public int getStatC() {
        return mana;
    }

    public void setStatC(int v) {
        mana = v;
    }

    public int getStatD() {
        return speed;
    }

    public void setStatD(int v) {
        speed = v;
    }

    public int getStatE() {
        return luck;
    }

    public void setStatE(int v) {
        luck = v;
    }

    /**
     * Starts a genome sequence of the colour game from a seed.
     */
    public void startScript(int id) {
        scriptId = id;
        scriptStep = 0;
    }

    /**
     * Next genome of the sequence: the look is rolled again until at least one value differs.
     */
    public void advanceStep() {
        int a = attack;
        int b = defense;
        int c = mana;
        int d = speed;
        int e = luck;
        // special is not compared, so each step of the sequence changes at least one of the five
        // values.
        do {
            rollLook();
        } while (a == attack && b == defense && c == mana && d == speed && e == luck);
        ++scriptStep;
    }

    /**
     * After the genome was set the look is built again.
     */
    public void enable(boolean b) {
        enabled = b;
        // enable(false) only records the flag, and the mark stays.
        if (b) {
            // The look shows as a mark over the head, one of 13 (sheet 47): a creature that
            // differs from another in one value only always shows another mark.
            actor.overlay = Sprite.load(47);
            // Example: attack 5, defense 1, mana 2, speed 0 and luck 1 give 5 + 3 + 10 + 0 + 11 =
            // 29, which is mark 3. A fresh overlay is loaded on each call, and actor.reset()
            // restarts the figure and repaints it.
            actor.overlay.setFrame((attack + 3 * defense + 5 * mana + 7 * speed + 11 * luck) % 13);
            actor.reset();
        }
    }

    public int getOfferedGame() {
        return offeredGame;
    }

    // ----------------------------------------------------------------------------------------
    // Values the pause preview copies

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int v) {
        iconId = v;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int v) {
        level = v;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int v) {
        rank = v;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int v) {
        power = v;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int v) {
        count = v;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int v) {
        value = v;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int v) {
        flags = v;
    }
}
