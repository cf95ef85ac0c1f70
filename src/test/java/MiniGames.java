import java.lang.reflect.Field;

/**
 * What the mini-game tests share: a garden to play in, the player's moves on the board (cursor,
 * carry, drop), the start of a unit's mini-game with 0, and a look at MatchGame's private state.
 */
final class MiniGames {

    /** Map object kinds that set a unit to an action offering mode 0, 1 and 3 (tools/GenResources). */
    static final int FETCH_PROP = 7, BOX_PROP = 33, MEMORY_PROP = 32;

    /**
     * Set once the garden is ready. Every later call returns at once.
     */
    private static boolean ready;

    private MiniGames() {
    }

    /**
     * Once per JVM: a new game started with the title's cheat code, so that no tutorial runs, and
     * tech 50 (the last timed story event, which opens the mini-games) fired.
     */
    static void garden() {
        if (ready) {
            return;
        }
        Phone.cheatGame();
        Phone.waitFor("the garden", () -> GameCanvas.gameState == 3 && World.units != null && BoardScreen.boardCursor != null);
        Phone.sleep(500);
        EventScript.startEvent(50);
        ready = true;
    }

    static int cursorY() {
        // touchY is private to BoardScreen and is read by reflection. touchX is public.
        return (Integer) Phone.field(BoardScreen.class, "touchY");
    }

    private static int dx(Actor a) {
        // The target point is the middle of the actor's box across, and two thirds of the way down
        // it (20 px on a 30 px box).
        return a.screenX + a.boxW / 2 - BoardScreen.touchX;
    }

    private static int dy(Actor a) {
        return a.screenY + a.boxH * 2 / 3 - cursorY();
    }

    /** One step of the cursor (or of the camera near the edges): the key is held for one frame. */
    static void tap(int key) {
        // A snapshot of the cursor and the camera. The key is released as soon as either moves, or
        // after 500 ms, so one call makes one step.
        int x = BoardScreen.touchX, y = cursorY(), cx = GameView.cameraX, cy = GameView.cameraY;
        GameCanvas.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 500;
        while (x == BoardScreen.touchX && y == cursorY() && cx == GameView.cameraX && cy == GameView.cameraY
                && System.currentTimeMillis() < end) {
            Phone.sleep(2);
        }
        GameCanvas.instance.keyReleased(key);
        Phone.sleep(70);
    }

    /** Holds an arrow key (the cursor moves on every frame) until the distance left is short. */
    private static void hold(int key, java.util.function.IntSupplier distance) {
        GameCanvas.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        // The key is released within 30 px of the target, because a held key moves the cursor
        // every frame and would overshoot. The taps that follow do the rest.
        while (Math.abs(distance.getAsInt()) > 30 && System.currentTimeMillis() < end) {
            Phone.sleep(2);
        }
        GameCanvas.instance.keyReleased(key);
        Phone.sleep(100);
    }

    /** Moves the board cursor with the arrow keys until it is over the actor's middle. */
    static void cursorOnto(Actor a) {
        // A held key is used only for a gap of more than 40 px. Smaller gaps go straight to single
        // taps.
        if (Math.abs(dx(a)) > 40) {
            hold(dx(a) > 0 ? Phone.RIGHT : Phone.LEFT, () -> dx(a));
        }
        if (Math.abs(dy(a)) > 40) {
            hold(dy(a) > 0 ? Phone.DOWN : Phone.UP, () -> dy(a));
        }
        // At most 60 taps, each along the axis with the larger gap, until both gaps are within 6
        // px.
        for (int i = 0; i < 60; i++) {
            int dx = dx(a);
            int dy = dy(a);
            if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) {
                return;
            }
            tap(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP));
        }
        throw new AssertionError("the cursor did not reach the object");
    }

    static Actor prop(int kind) {
        for (Actor a : World.props) {
            if (a != null && a.getType() == kind) {
                return a;
            }
        }
        throw new AssertionError("no map object of kind " + kind);
    }

    /** Rests the cursor on the unit until the board selects it. */
    static void select(int unit) {
        Phone.sleep(300);
        // touchState 1 with this index means the unit is already selected, so the cursor is not
        // moved.
        if (BoardScreen.selectedIndex == unit && BoardScreen.touchState == 1) {
            return;
        }
        cursorOnto(World.units[unit].actor);
        // A short move, still over the unit: the board selects after a rest of 200 to 500 ms.
        tap(Phone.RIGHT);
        Phone.waitFor("the unit selected", () -> BoardScreen.selectedIndex == unit, 3000);
    }

    /** Picks the unit up with 5 and drops it on the map object with 5: the unit acts on it. */
    static void carryTo(int unit, int kind) {
        carryTo(unit, prop(kind));
    }

    /** Picks the unit up with 5 and drops it on the actor (a map object or a unit) with 5. */
    static void carryTo(int unit, Actor target) {
        select(unit);
        key('5');
        // touchState 2 means a unit is being carried.
        Phone.waitFor("the unit carried", () -> BoardScreen.touchState == 2, 3000);
        cursorOnto(target);
        key('5');
        Phone.waitFor("the unit dropped", () -> BoardScreen.touchState != 2, 3000);
    }

    /** A short key press: held for a little more than one frame of the game's loop. */
    static void key(int code) {
        GameCanvas.instance.keyPressed(code);
        Phone.sleep(90);
        GameCanvas.instance.keyReleased(code);
        Phone.sleep(60);
    }

    /** Closes the open popups: 8 pages to the end, 5 closes. */
    static void closePopups() {
        // The loop stops after 20 rounds even if a popup stays open.
        for (int i = 0; i < 20 && Sfx.active; i++) {
            key(Phone.DOWN);
            key('5');
        }
    }

    /**
     * The player's way into a mini-game: the unit is set to an action on the map object, it is
     * selected and offers the game (offeredGame), and 0 starts it. Returns once the intro is up.
     */
    static void start(int unit, int kind, int mode) {
        // Up to 4 tries while no game is active. A wrong offer fails at once instead of retrying.
        for (int tries = 0; tries < 4 && !MatchGame.active; tries++) {
            carryTo(unit, kind);
            if (World.units[unit].offeredGame != mode) {
                throw new AssertionError("the unit offers " + World.units[unit].offeredGame + ", not " + mode);
            }
            // The first time, a dialog tells about 0 (event 13), while the action runs on.
            Phone.sleep(300);
            if (EventScript.isFlagSet(23) && !EventScript.isFlagSet(13)) {
                Phone.waitFor("the hint about 0", () -> Sfx.active, 3000);
            }
            closePopups();
            // The offer is checked again because the action may have ended while the popups were
            // being closed.
            if (World.units[unit].offeredGame == mode) {
                key('0');
            }
        }
        Phone.waitFor("the intro", () -> MatchGame.active && Sfx.active && !BoardScreen.isTransitioning(), 5000);
    }

    /**
     * A quicker way in for the rule tests: the selected unit is given the action (as UnitAi does
     * on a drop) and 0 starts its game. Returns once the intro is up.
     */
    static void startWith(int unit, int code) {
        select(unit);
        for (int tries = 0; tries < 4 && !MatchGame.active; tries++) {
            // The sprite data and the unit are refreshed after the type change so that the board
            // shows the new action.
            World.units[unit].setType(code);
            SpriteData.refresh(unit);
            World.units[unit].refresh();
            Phone.sleep(200);
            if (!EventScript.isFlagSet(13)) {
                Phone.waitFor("the hint about 0", () -> Sfx.active, 3000);
            }
            closePopups();
            key('0');
        }
        Phone.waitFor("the intro", () -> MatchGame.active && Sfx.active && !BoardScreen.isTransitioning(), 5000);
    }

    static Object get(String name) {
        return Phone.field(MatchGame.class, name);
    }

    static int getInt(String name) {
        // Going through Number reads byte, short, int and long fields alike.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = MatchGame.class.getDeclaredField(name);
            f.setAccessible(true);
            // A null target, because the field is static.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Plays the box game to its end: 5 once for each lit box that is green (with true) or not
     * green (with false).
     */
    static void playBoxes(boolean green) {
        while (!MatchGame.busy) {
            int[] boxes = (int[]) get("boxState");
            int lit = getInt("boxIndex");
            long left = ((Long) get("boxTimer")).longValue();
            // boxes is null until the game sets it up. The 200 ms margin is the same as in
            // MiniGameRulesTest.take.
            if (boxes != null && lit >= 0 && (boxes[lit] == 1) == green && left > 200L) {
                key('5');
            }
            Phone.sleep(20);
        }
    }

    /** Waits for the result popup of the game that runs (busy is set when it ends). */
    static int result(long millis) {
        Phone.waitFor("the result", () -> MatchGame.busy && Sfx.active, millis);
        return Sfx.getCurrentId();
    }

    /** Closes the result: the wipe goes back to the garden and the game is torn down. */
    static void backToGarden() {
        closePopups();
        Phone.waitFor("the garden again", () -> !MatchGame.active && !BoardScreen.isTransitioning(), 5000);
    }

    /** Ends the game that runs on its timer, and goes back to the garden. */
    static void endOnTime() {
        closePopups();
        // A time of 0 ends the game at its next update, just as the clock would.
        MatchGame.timeLeft = 0L;
        result(3000);
        backToGarden();
    }
}
