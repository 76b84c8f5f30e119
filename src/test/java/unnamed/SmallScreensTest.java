package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J26: the smaller screens of a career open with content from the game's state, and their
 * entries do what the code's steps say: the board (11), the training plan (18, steps 117-119,
 * screen commands 51/52) that the next match's tactics take, the news (43), help (62, step 72),
 * match preparation (63) with its routes 104/105/97/76 to the league table, the season (59)
 * and the information (37).
 */
public class SmallScreensTest
{
    @Test
    public void smallerScreensShowTheCareersStateAndRoute() throws Exception
    {
        Career.start();

        // a new season: the club is first in a table with no games, and nothing was lost
        Career.open(11);
        assertEquals("the board is pleased (code 9)", 2, FrameDecoder.charWidths[10]);
        Career.open(43);
        assertEquals("good news", 39, FrameDecoder.charWidths[58]);

        Career.open(18);
        assertEquals("opens on the defence", 1, FrameDecoder.charWidths[52]);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(2, FrameDecoder.charWidths[52]);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, FrameDecoder.charWidths[50]);
        assertEquals("the second drill skips the first", 2, FrameDecoder.charWidths[51]);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(5, FrameDecoder.currentMode);
        assertEquals(1, GameState.savedCursor[8]);
        assertEquals(2, GameState.savedCursor[10]);
        Career.onGame(() -> GameState.setPosition(0, GameState.stateA, GameState.anchor));
        assertEquals("the midfield plays the plan", 1, GameState.positionSlots[8]);
        assertEquals(2, GameState.positionSlots[10]);

        Career.open(62);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(62, FrameDecoder.currentMode);
        assertEquals(24, FrameDecoder.charWidths[8]);
        assertEquals(28, FrameDecoder.charWidths[10]);

        Career.open(63);
        assertEquals("substitutions allowed", 3, FrameDecoder.charWidths[0]);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(37, FrameDecoder.currentMode);
        assertEquals("the career's information text", 526, FrameDecoder.charWidths[15]);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(63, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(59, FrameDecoder.currentMode);
        assertTrue(Career.text(17).length() > 0);
        assertEquals(String.valueOf(GameState.getPageCount()), Career.text(25));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(63, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(28, FrameDecoder.currentMode);
        assertEquals("the table goes back to 63", 63, FrameDecoder.langTable[17]);
    }
}
