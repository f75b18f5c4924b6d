import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound resources "/" + prefix + id + ".wav" through MMAPI, one player per id.
 */
public final class SoundPlayer {

    /** 资源名前缀 */
    private String prefix;

    /** 正在播放的声音 */
    Hashtable players = new Hashtable();

    public SoundPlayer(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Starts id for loops plays (-1 without end). A player of id already playing is not stopped,
     * so callers stop it first.
     */
    public final void play(int id, int loops) {
        try {
            // Example: prefix "m" and id 6 open "/m6.wav".
            Player p = Manager.createPlayer(GameMain.openStream(prefix + id + ".wav"), "audio/x-wav");
            p.realize();
            p.setLoopCount(loops);
            p.start();
            // The player is stored only once start succeeds. A failed play leaves no entry, so
            // stop does nothing for that id.
            players.put(new Integer(id), p);
        } catch (Exception e) {
            System.out.println("play() " + prefix + id);
        }
    }

    public final void stop(int id) {
        Player p = (Player)players.remove(new Integer(id));
        // A closed player cannot play again, so each play builds a new one.
        if (p != null)
            p.close();
    }

    public final void playEffect(int id) {
        // Restarts an effect that is still sounding instead of layering a second copy over it.
        stop(id);
        play(id, 1);
    }
}
