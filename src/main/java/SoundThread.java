/**
 * The sound worker that GameView.startSoundThread starts: it runs GameView's playback loop.
 */
public class SoundThread implements Runnable {

    public void run() {
        // The worker thread ends when the playback loop returns.
        GameView.playbackLoop();
    }
}
