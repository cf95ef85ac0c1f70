/**
 * GameCanvas's loading worker. startWorker starts it and waits for ready; every 250 ms it runs
 * one tick of the loading animation (GameCanvas.tickLoadingScreen) and repaints, until stopWorker
 * sets stopping, which the worker clears again as it ends.
 */
public class Ticker implements Runnable {

    public volatile boolean ready;
    public volatile boolean stopping;
    private final GameCanvas canvas;

    public Ticker(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // Set before the first tick, so startWorker can stop waiting as soon as the thread runs.
        ready = true;
        while (!stopping) {
            GameCanvas.tickLoadingScreen();
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                // An interrupt only cuts the pause short; stopping alone ends the loop.
                Thread.sleep(250L);
            } catch (InterruptedException _ex) {
            }
        }
        stopping = false;
    }
}
