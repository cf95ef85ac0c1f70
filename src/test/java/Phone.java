import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless device, as its own launcher
 * does, with the system class loader so the tests see the game's static state, and records in
 * memory. Keys go to the canvas as the phone would send them.
 */
final class Phone {

    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    private Phone() {
    }

    static synchronized void start() {
        if (!started) {
            started = true;
            Thread t = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "MV"}));
            t.setDaemon(true);
            t.start();
        }
        waitFor("the canvas", () -> GameCanvas.instance != null);
    }

    /** From the start to the title menu: sound on, the intro slides skipped. */
    static void toTitle() {
        start();
        waitFor("the sound prompt", () -> GameCanvas.gameState == 8 && GameCanvas.currentState == 1);
        press(FIRE);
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
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState != 3 && System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == 12) {
                press(FIRE);
            }
            sleep(100);
        }
        waitFor("play", () -> GameCanvas.gameState == 3);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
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
        sleep(120);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(250);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
