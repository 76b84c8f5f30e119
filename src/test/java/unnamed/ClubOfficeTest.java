package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J19: in a career, Continue in the club office moves the days on to the next match day and its preview; the table and the cup's ties show. */
public class ClubOfficeTest
{
    @Test
    public void continueRunsTheDaysToTheNextMatchAndOpensItsPreview() throws Exception
    {
        GameRunner.toMainMenu();
        // main menu -> Career -> Continue career -> Continue
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 5, 5000);
        short start = GameState.currentDay;

        Career.continueToMatchDay();
        assertEquals(GameState.friendlies[0][2], GameState.currentDay);
        assertTrue(GameState.currentDay > start);

        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 66, 5000);
        assertEquals(0, GameState.matchInfo[5]);
        assertEquals(GameState.ownRecord, GameState.matchInfo[3]);
        assertEquals(GameState.ownBlock, GameState.matchInfo[6]);

        // back in the office, the league table shows the manager's league, his club marked
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 5, 5000);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 28, 5000);
        assertEquals(GameState.ownBlock, GameState.browsedBlock);
        int marked = 0;

        for (int row = 0; row < 8; row++)
        {
            marked += FrameDecoder.slotValues[2 + 2 * row] == 1 ? 1 : 0;
        }

        assertEquals(1, marked);

        // the cup's first round has sixteen ties, fourteen shown at a time: down scrolls to the last
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 5, 5000);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(22, FrameDecoder.currentMode);
        assertEquals(1, FrameDecoder.slotValues[254]);
        String third = Career.text(FrameDecoder.slotValues[12]);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(third, Career.text(FrameDecoder.slotValues[0]));
        assertEquals("no tie left below", 0, FrameDecoder.slotValues[254]);
    }
}
