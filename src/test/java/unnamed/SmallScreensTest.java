package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J26: the smaller screens of a career open by key presses with content from the game's state,
 * and their entries do what the code's steps say: the board (11) by the new season's message,
 * the training plan (18, steps 117-119, screen commands 51/52) by the office's Training entry,
 * whose plan the next match's tactics take, match preparation (63, step 76) from the match
 * preview with its routes to the information (37), the league table (104), the season (105)
 * and help (62, step 72), and the news (43) by a friendly's result message.
 */
public class SmallScreensTest
{
    /** From the club office: the inbox, its newest message, then the screen its link names. */
    private static void followNewestMessage() throws Exception
    {
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.SOFT_LEFT);
    }

    @Test
    public void smallerScreensShowTheCareersStateAndRoute() throws Exception
    {
        Career.start();

        // the new season's message from the board leads to the board: pleased (code 9) with a
        // club first in a table with no games
        followNewestMessage();
        assertEquals(11, FrameDecoder.currentMode);
        assertEquals(2, FrameDecoder.slotValues[10]);
        GameRunner.press(GameRunner.SOFT_RIGHT);

        for (int i = 0; i < 5; i++)
        {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        assertEquals(18, FrameDecoder.currentMode);
        assertEquals("opens on the defence", 1, FrameDecoder.slotValues[52]);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(2, FrameDecoder.slotValues[52]);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, FrameDecoder.slotValues[50]);
        assertEquals("the second drill skips the first", 2, FrameDecoder.slotValues[51]);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(5, FrameDecoder.currentMode);
        assertEquals(1, GameState.savedCursor[8]);
        assertEquals(2, GameState.savedCursor[10]);
        Career.onGame(() -> GameState.setPosition(0, GameState.mentality, GameState.anchor));
        assertEquals("the midfield plays the plan", 1, GameState.positionSlots[8]);
        assertEquals(2, GameState.positionSlots[10]);

        // Continue (an event on the way answered) to the friendly's preview, then its preparation
        for (int i = 0; i < 5; i++)
        {
            GameRunner.press(GameRunner.UP);
        }
        GameRunner.press(GameRunner.LEFT);
        Career.continueToMatchDay();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 66, 5000);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(63, FrameDecoder.currentMode);
        assertEquals("substitutions allowed", 3, FrameDecoder.slotValues[0]);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(37, FrameDecoder.currentMode);
        assertEquals("the career's information text", 526, FrameDecoder.slotValues[15]);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(63, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(59, FrameDecoder.currentMode);
        assertTrue(Career.text(17).length() > 0);
        assertEquals(String.valueOf(GameState.leaguePosition()), Career.text(25));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(63, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(62, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(62, FrameDecoder.currentMode);
        assertEquals(24, FrameDecoder.slotValues[8]);
        assertEquals(28, FrameDecoder.slotValues[10]);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(63, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(28, FrameDecoder.currentMode);
        assertEquals("the table goes back to 63", 63, FrameDecoder.langTable[17]);

        // the friendly ends (a goalless draw: not a loss); its message leads to the good news
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(5, FrameDecoder.currentMode);
        Career.onGame(() -> GameState.setMode(6));
        followNewestMessage();
        assertEquals(43, FrameDecoder.currentMode);
        assertEquals(39, FrameDecoder.slotValues[58]);
    }
}
