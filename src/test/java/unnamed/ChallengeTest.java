package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * J9: a challenge chosen by key presses is played; the result screen marks it won only when the
 * player's club won, the mark is saved with the settings and shown by the challenge screen after
 * the settings are read again as at a start. J6: with sound on, the whistles and the crowd or boo
 * are asked for. The match is started and continued with steps 28 and 126, which the match
 * screens run.
 */
public class ChallengeTest
{
    static final Vector<Integer> sounds = new Vector<Integer>();

    /** Runs a menu step on the game's thread, as an entry of the current screen would. */
    static void step(final int step) throws Exception
    {
        final boolean[] done = new boolean[1];
        Display.getDisplay(SDKMIDlet.a).callSerially(() -> {
            FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, step);
            done[0] = true;
        });
        GameRunner.waitFor(() -> done[0], 2000);
    }

    /** In the options: no highlights, fast matches, back to the main menu. */
    static final int[] OPTIONS = {-2, -2, -2, -4, -2, -4, -4, -2, -5};

    /**
     * Boots with sound on, presses the given keys in the options (opened from the main menu),
     * then opens challenge 1.
     */
    static void bootToChallenge(int[] options) throws Exception
    {
        GameRunner.toMainMenu();
        SoundPlayer.getInstance().attach(id -> {
            sounds.addElement(id);
            return null;
        });
        for (int key : new int[] {-2, -2, -2, -5})
        {
            GameRunner.press(key);
        }
        assertEquals(48, FrameDecoder.currentMode);
        for (int key : options)
        {
            GameRunner.press(key);
        }
        for (int key : new int[] {-2, -2, -5})
        {
            GameRunner.press(key);
        }
        assertEquals(8, FrameDecoder.currentMode);
        assertEquals(2, MatchSimulator.stage);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(27, FrameDecoder.currentMode);
    }

    /** Plays the match to its result screen. */
    static void playToResult() throws Exception
    {
        step(28);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 31 && MatchSimulator.phase != 0, 10000);
        while (true)
        {
            GameRunner.waitFor(() -> MatchSimulator.phase == 0, 60000);
            if (MatchSimulator.matchRunning)
            {
                break;
            }
            step(126);
            GameRunner.waitFor(() -> MatchSimulator.phase != 0, 5000);
        }
        GameRunner.waitFor(() -> sounds.contains(3) || sounds.contains(4), 3000);
        step(126);
        assertEquals(68, FrameDecoder.currentMode);
    }

    @Test
    public void wonChallengeIsMarkedSavedAndShown() throws Exception
    {
        bootToChallenge(OPTIONS);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(0, FrameDecoder.slotValues[57]);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(67, FrameDecoder.currentMode);
        // challenge 1, match 2 (a league match): the fixture of layoutValues[6..11] is the next match
        byte[] c = GameState.layoutValues;
        assertArrayEquals(new short[] {c[7], c[9], c[11], c[6], c[8]},
            new short[] {GameState.matchInfo[3], GameState.matchInfo[4], GameState.matchInfo[5], GameState.matchInfo[6], GameState.matchInfo[7]});

        playToResult();
        int own = c[10];
        boolean won = GameState.matchStats[own] > GameState.matchStats[1 - own];
        assertEquals(won ? 1 : 0, FrameDecoder.langTable[22] & 1);
        assertTrue(sounds.contains(1) && sounds.contains(2));

        final boolean[] done = new boolean[1];
        Display.getDisplay(SDKMIDlet.a).callSerially(() -> {
            try
            {
                FrameDecoder.langTable[22] = 0;
                Method load = FrameDecoder.class.getDeclaredMethod("loadLanguage");
                load.setAccessible(true);
                load.invoke(null);
                FrameDecoder.changeMode(27, false);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            done[0] = true;
        });
        GameRunner.waitFor(() -> done[0], 2000);
        assertEquals(won ? 1 : 0, FrameDecoder.slotValues[57]);
    }
}
