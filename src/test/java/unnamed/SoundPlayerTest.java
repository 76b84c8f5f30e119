/*
 * Checks the sound player against a Lifecycle stub that hands it sound data: a counting stub shows
 * that play asks for a sound only while the player is enabled, and a stub returning a small WAV
 * shows that play and stopAll raise nothing.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPlayerTest
{
    /**
     * Counts loadSound calls; JUnit makes a new test instance for each test, so the count starts
     * at zero in each.
     */
    private int asked;

    @Test
    public void playsOnlyWhileEnabled()
    {
        SoundPlayer player = SoundPlayer.getInstance();
        player.attach(new Lifecycle()
        {
            public byte[] loadSound(int soundId)
            {
                ++asked;
                return null;
            }
        });
        player.setEnabled(false);
        assertFalse(player.isEnabled());
        player.play(1);
        assertEquals(0, asked);

        player.setEnabled(true);
        assertTrue(player.isEnabled());
        player.play(1);
        assertEquals(1, asked);
    }

    /** A silent 8 kHz 8-bit mono WAV of 8 samples. */
    private static byte[] wav()
    {
        byte[] b = new byte[52];
        System.arraycopy("RIFF\0\0\0\0WAVEfmt ".getBytes(), 0, b, 0, 16);
        byte[] fmt = {16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0};
        System.arraycopy(fmt, 0, b, 16, 20);
        System.arraycopy("data".getBytes(), 0, b, 36, 4);
        // The RIFF size field is the 52-byte file less its first 8 bytes.
        b[4] = 44;
        b[40] = 8;
        for (int i = 44; i < 52; ++i)
        {
            b[i] = (byte)0x80;
        }
        return b;
    }

    @Test
    public void noAudioDeviceIsNoError()
    {
        SoundPlayer player = SoundPlayer.getInstance();
        player.attach(new Lifecycle()
        {
            public byte[] loadSound(int soundId)
            {
                return wav();
            }
        });
        player.setEnabled(true);
        // No assertion follows: the test passes as long as play and stopAll throw nothing.
        player.play(3);
        player.stopAll();
    }
}
