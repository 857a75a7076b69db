package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one looping MIDI track from the jar at a time. Media errors (no sound
 * device, a missing track) leave the game silent and are not reported.
 */
public class MidiPlayer {
    private Player player;
    private InputStream source;
    private int volume = 100;

    /** Replaces the current track with the one at path. */
    public void load(String path, String type) {
        stop();
        if (player != null) {
            player.close();
            player = null;
        }
        close();
        try {
            source = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(source, type);
            player.realize();
            player.setLoopCount(-1);
            setVolume(volume);
        } catch (Exception e) {
            player = null;
        }
    }

    public void open(String path, String type) {
        load(path, type);
    }

    /** Level 0 to 100; it is kept for the tracks loaded later. */
    public void setVolume(int level) {
        volume = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    /** Moves the track to the given media time in microseconds. */
    public void setPosition(int time) {
        try {
            if (player != null) {
                player.setMediaTime(time);
            }
        } catch (Exception e) {
        }
    }

    public void prefetch() {
        try {
            if (player != null) {
                player.prefetch();
            }
        } catch (Exception e) {
        }
    }

    public void prepare() {
        prefetch();
    }

    public void start() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public void play() {
        start();
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /** Closes the stream the track was read from; the loaded track plays on. */
    public void close() {
        try {
            if (source != null) {
                source.close();
            }
        } catch (Exception e) {
        }
        source = null;
    }
}
