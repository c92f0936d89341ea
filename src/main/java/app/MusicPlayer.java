package app;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the music tracks ("/" + name + ".wav"), one at a time for the whole game. A phone or a
// machine with no sound device plays nothing and the game goes on.
public final class MusicPlayer {

    /**
     * Static, so every MusicPlayer shares one track. load stops whatever is playing first.
     */
    private static Player player;

    /** Plays a track; loop repeats it until stopped. The last argument is not used here. */
    public void play(String name, boolean loop, int count) {
        load(name, loop, count);
        try {
            player.start();
        } catch (Throwable e) {
            // A failed start drops the player, so a later stop has nothing to close.
            player = null;
        }
    }

    /** Readies a track without starting it; the sound question at the start decides. */
    public void load(String name, boolean loop, int count) {
        stop();
        try {
            InputStream in = MusicPlayer.class.getResourceAsStream("/" + name + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            // A loop count of -1 repeats until stopped; 1 plays the track once.
            player.setLoopCount(loop ? -1 : 1);
        } catch (Throwable e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
