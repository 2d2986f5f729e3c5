/*
 * Wraps one MIDP media Player, built from a ResourceLoader stream or a class resource and set to
 * loop forever. play starts it at once, or on a thread that retries until it starts. stop ends
 * playback and frees resources for reuse, while dispose closes the player and drops it.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
    public Player player;
    private Thread playThread;
    private boolean looping;

    public MusicPlayer(ResourceLoader resourceLoader, String fileName, String mediaType) {
        this.player = this.createPlayer(resourceLoader, fileName, mediaType);
    }

    public MusicPlayer(String midiResource) {
        try {
            // Exceptions are swallowed, so player may be null or unrealized afterwards.
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(midiResource), "audio/midi");
            this.player.setLoopCount(-1);
            this.player.realize();
        } catch (Exception e) {
        }
    }

    private Player createPlayer(ResourceLoader resourceLoader, String fileName, String mediaType) {
        Player mediaPlayer = null;

        try {
            mediaPlayer = Manager.createPlayer(resourceLoader.openStream(fileName), mediaType);
            mediaPlayer.realize();
            mediaPlayer.setLoopCount(-1);
        } catch (MediaException ex) {
        } catch (IOException io) {
        }
        // Null if creation failed, and unrealized if realize threw after creation.
        return mediaPlayer;
    }

    /**
     * Runs on the thread started by play(true). It repeats prefetch and start, with a pause after
     * a failed try, until the player reports STARTED, stop is called or there is no player.
     */
    public final void run() {
        while (this.looping && this.player != null) {
            try {
                this.player.prefetch();
                this.player.start();
                if (this.player.getState() == Player.STARTED) {
                    // Ends the loop once started. A try that throws waits 100 ms and then tries
                    // again.
                    this.looping = false;
                }
            } catch (Exception ex) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    public final void play(boolean loop) {
        // Does nothing while soundFlags[0] is 0.
        if (GameCanvas.soundFlags[0] == 0) return;

        if (loop) {
            // looping must be set before the thread starts, since run exits at once while it is
            // false.
            this.looping = true;
            this.playThread = new Thread(this);
            this.playThread.start();
        } else {
            try {
                this.player.prefetch();
                this.player.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Ends the retries of play(true), stops the player only when it is started, then releases its
     * resources. It can be prefetched again later.
     */
    public final void stop() {
        this.looping = false;
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the player and sets it to null. After that, stop and play(false) throw inside their
     * try blocks and play(true) exits at once, so none of them affect playback.
     */
    public final void dispose() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
            this.player = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
