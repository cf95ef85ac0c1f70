import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless device, as its own launcher
 * does, with the system class loader so the tests see the game's static state, and records in
 * memory. Keys go to the canvas as the phone would send them.
 */
final class Phone {

    /**
     * Negative codes, as the phone sends for its game and soft keys. The digit keys use their
     * character codes.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    private Phone() {
    }

    /**
     * synchronized with the started flag, so the MIDlet is launched only once per JVM. The daemon
     * thread does not keep the JVM alive after the tests.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            Thread t = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "MV"}));
            t.setDaemon(true);
            t.start();
        }
        // The wait also runs when the MIDlet is already started, until its canvas exists.
        waitFor("the canvas", () -> GameCanvas.instance != null);
    }

    /** From the start to the title menu: sound on, the intro slides skipped. */
    static void toTitle() {
        start();
        waitFor("the sound prompt", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 1);
        press(FIRE);
        // Fire is pressed through the intro slides (state 4) until the title menu shows (state 8,
        // sub-state 2).
        while (!(GameCanvas.gameState == 8 && GameCanvas.currentState == 2)) {
            waitFor("the intro or the title", () -> GameCanvas.gameState == 4 || GameCanvas.gameState == 8);
            if (GameCanvas.gameState == 4) {
                press(FIRE);
            }
        }
    }

    /** From the title menu into a new game: New game, a key at the intro text, the loading. */
    static void newGame() {
        toTitle();
        press(FIRE);
        long end = System.currentTimeMillis() + 40000;
        // State 12 waits for a key. After 40 s the waitFor below fails the test.
        while (GameCanvas.gameState != 3 && System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == 12) {
                press(FIRE);
            }
            sleep(100);
        }
        waitFor("play", () -> GameCanvas.gameState == 3);
    }

    /**
     * From the title into a new game started after the title code 84838484: no introduction
     * script, every world flag set (the mini map opens), units 0 to 4 on the board.
     */
    static void cheatGame() {
        toTitle();
        // Character codes of the title code's digits '8', '4' and '3'.
        for (int key : new int[] {56, 52, 56, 51, 56, 52, 56, 52}) {
            press(key);
        }
        choose(214);
        long end = System.currentTimeMillis() + 40000;
        while (GameCanvas.gameState != 3 && System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == 12) {
                press(FIRE);
            }
            sleep(100);
        }
        waitFor("the board", () -> GameCanvas.gameState == 3 && World.units != null && World.unitsInPlay > 0);
        // 10000 gold and no running script show that the code took effect.
        if (World.getGold() != 10000 || EventScript.isActive()) {
            throw new AssertionError("the title code did not take");
        }
        sleep(500);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 40000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that is already true returns even
        // with a timeout of 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        // Held for 120 ms, which covers several frames. The 250 ms after release lets the game
        // react.
        sleep(120);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(250);
    }

    /**
     * Pages a message or text page to its end and closes it with 5. A popup takes no key before
     * it has been shown for 1000 ms of game time.
     */
    static void readAndClose() {
        for (int i = 0; i < 20 && GameCanvas.autoScroll; i++) {
            press(DOWN);
        }
        // 1100 ms is more than the 1000 ms a popup must be shown before it takes a key.
        sleep(1100);
        waitFor("the message read", () -> !Sfx.active || Sfx.isFinished(), 10000);
        press('5');
    }

    /**
     * Holds the game thread, as a call does, so that the test thread runs game code alone; 5
     * lets the game go on.
     */
    static void holdGame() {
        GameCanvas.instance.hideNotify();
        sleep(300);
    }

    /** The code of the highlighted menu entry (GameCanvas.scriptCodes at the cursor). */
    static int entry() {
        return GameCanvas.scriptCodes[(Integer) field(GameCanvas.class, "scriptPos")];
    }

    /** A static field the game keeps private. */
    static Object field(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the menu cursor down to the entry with this code and selects it. */
    static void choose(int code) {
        // At most 12 steps down. The check after the loop fails if the entry never came up.
        for (int i = 0; i < 12 && entry() != code; i++) {
            press(DOWN);
        }
        if (entry() != code) {
            throw new AssertionError("no menu entry " + code + " in state " + GameCanvas.currentState);
        }
        press(FIRE);
    }

    /** In play, the right soft key until the in-game menu opens (a story step may hold keys). */
    static void openMenu() {
        for (int i = 0; i < 40 && GameCanvas.gameState != 9; i++) {
            press(SOFT_RIGHT);
        }
        waitFor("the in-game menu", () -> GameCanvas.gameState == 9 && GameCanvas.currentState == 10);
    }

    /** From play through the menu's quit-to-title page; the game is saved on the way. */
    static void quitToTitle() {
        openMenu();
        // The quit entry's code depends on flag 10.
        choose(EventScript.isFlagSet(10) ? 208 : 209);
        press(FIRE);
    }

    /** Whether the MIDlet has ended itself (MIDlet.notifyDestroyed sets this flag). */
    static boolean destroyed() {
        try {
            java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            // destroyed is an instance field of the running MIDlet.
            return f.getBoolean(GameCanvas.midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The phone's screen as the game last painted it (the headless device keeps the canvas in
     * one image), one RGB value per pixel, row by row.
     */
    static int[] screen() {
        try {
            Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
            java.lang.reflect.Field f = org.microemu.device.j2se.J2SEDeviceDisplay.class.getDeclaredField("context");
            f.setAccessible(true);
            org.microemu.device.j2se.J2SEMutableImage image = (org.microemu.device.j2se.J2SEMutableImage)
                    ((org.microemu.EmulatorContext) f.get(display)).getDisplayComponent().getDisplayImage();
            java.awt.image.BufferedImage shot = (java.awt.image.BufferedImage) image.getImage();
            int[] px = shot.getRGB(0, 0, shot.getWidth(), shot.getHeight(), null, 0, shot.getWidth());
            // The alpha byte is cleared so that pixels compare with 24-bit colours.
            for (int i = 0; i < px.length; i++) {
                px[i] &= 0xFFFFFF;
            }
            return px;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt status is restored, because sleep clears it when it throws.
            Thread.currentThread().interrupt();
        }
    }
}
