package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's six short sounds through javax.microedition.media. The sound bytes come from
 * the attached Lifecycle. setEnabled is the music setting: while it is off nothing is played.
 * A phone without sound (no audio device, no player for WAV) plays nothing and throws nothing.
 */
public final class SoundPlayer
{
    private static SoundPlayer instance;
    private Lifecycle source;
    private boolean enabled = true;
    private byte[][] sounds = new byte[6][];
    private Player[] players = new Player[6];

    private SoundPlayer()
    {
    }

    public static SoundPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void attach(Lifecycle lifecycle)
    {
        source = lifecycle;
    }

    public void play(int id)
    {
        if (!enabled || source == null)
        {
            return;
        }
        try
        {
            byte[] data = sounds[id] != null ? sounds[id] : source.loadSound(id);
            if (data == null)
            {
                return;
            }
            close(id);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            players[id] = player;
            player.realize();
            player.prefetch();
            player.start();
        }
        catch (Throwable t)
        {
            // no sound on this phone
        }
    }

    public void stopAll()
    {
        for (int id = 0; id < players.length; ++id)
        {
            close(id);
        }
    }

    /** Keeps the bytes of sound id, so play does not ask for them again. */
    public void preload(int id)
    {
        if (source != null && sounds[id] == null)
        {
            sounds[id] = source.loadSound(id);
        }
    }

    public void release(int id)
    {
        close(id);
        sounds[id] = null;
    }

    /**
     * The sound-effects setting's own signal: GameController calls it only while that setting is
     * on, with a goal in a match and with the sms sound (menu step 87). It is a short vibration.
     */
    public void vibrate()
    {
        try
        {
            Display.getDisplay(SDKMIDlet.a).vibrate(200);
        }
        catch (Throwable t)
        {
            // a phone without vibration
        }
    }

    public void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
        {
            stopAll();
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    private void close(int id)
    {
        Player player = players[id];
        players[id] = null;
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Throwable t)
            {
                // already closed
            }
        }
    }
}
