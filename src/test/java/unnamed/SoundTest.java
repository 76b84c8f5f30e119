package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J6: with the sound turned off in the options, a match asks for no sound at all. */
public class SoundTest
{
    @Test
    public void soundOffInOptionsSilencesTheMatch() throws Exception
    {
        // the sound option (second row) to off, then ChallengeTest.OPTIONS from the second row on
        ChallengeTest.bootToChallenge(new int[] {-2, -4, -2, -2, -4, -2, -4, -4, -2, -5});
        assertEquals(1, FrameDecoder.langTable[1]);
        GameRunner.press(GameRunner.FIRE);
        ChallengeTest.step(28);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 31 && MatchSimulator.phase != 0, 10000);
        GameRunner.waitFor(() -> MatchSimulator.phase == 0, 60000);
        assertTrue(ChallengeTest.sounds.isEmpty());
    }
}
