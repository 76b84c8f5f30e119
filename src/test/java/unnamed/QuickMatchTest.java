package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * J8, J12, J17, J18: a quick match from the start class by key presses. Two clubs other than the
 * defaults, the preview, the commentary with its minute and score, the break screens, a team
 * talk at half time and the result screen. Highlights off and the fastest match speed, through
 * the options.
 */
public class QuickMatchTest
{
    private static String text(int slot) throws Exception
    {
        Field field = FrameDecoder.class.getDeclaredField("buffers");
        field.setAccessible(true);
        CharSlice slice = ((CharSlice[][]) field.get(null))[0][slot];
        StringBuffer out = new StringBuffer();
        if (slice == null)
        {
            return ""; // the game is rebuilding the screen's texts this moment
        }
        for (int i = 0; i < slice.length(); i++)
        {
            out.append(slice.charAt(i));
        }
        return out.toString();
    }

    private static String clubName(int block, int record)
    {
        byte[] data = GameState.records[block];
        int offset = 18 + 88 * record;
        int length = 0;
        while (length < 16 && data[offset + length] != 0)
        {
            length++;
        }
        return new String(data, offset, length);
    }

    private static void open(int mode) throws Exception
    {
        GameRunner.waitFor(() -> FrameDecoder.currentMode == mode, 10000);
    }

    /** Turns the break wheel of screen 31 to a choice and opens it. */
    private static void wheel(int choice, int mode) throws Exception
    {
        while (FrameDecoder.langTable[19] != choice)
        {
            GameRunner.press(GameRunner.RIGHT);
        }
        GameRunner.press(GameRunner.FIRE);
        open(mode);
    }

    private static String score()
    {
        return GameState.matchStats[0] + "-" + GameState.matchStats[1];
    }

    @Test
    public void quickMatchIsPlayedFromTheMainMenuToTheResultScreen() throws Exception
    {
        GameRunner.toMainMenu();

        // options: highlights off, match speed fast
        for (int i = 0; i < 3; i++)
        {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        open(48);
        int[] keys = {GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.RIGHT, GameRunner.DOWN, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.SOFT_RIGHT};
        for (int key : keys)
        {
            GameRunner.press(key);
        }
        assertEquals(1, FrameDecoder.langTable[26]);
        assertEquals(2, FrameDecoder.langTable[3]);

        // the clubs: First Division club 2 at home, First Division club 1 away
        GameRunner.press(GameRunner.FIRE);
        open(26);
        keys = new int[] {GameRunner.RIGHT, GameRunner.DOWN, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.DOWN, GameRunner.RIGHT, GameRunner.DOWN, GameRunner.RIGHT};
        for (int key : keys)
        {
            GameRunner.press(key);
        }
        assertEquals(1, GameState.firstTeam);
        assertEquals(2, GameState.firstIndex);
        assertEquals(1, GameState.secondTeam);
        assertEquals(1, GameState.secondIndex);
        GameRunner.press(GameRunner.FIRE);
        open(67);
        assertEquals(clubName(1, 2), text(FrameDecoder.slotValues[10]));
        assertEquals(clubName(1, 1), text(FrameDecoder.slotValues[11]));

        // kick-off: the commentary runs, the minute moves and the score line follows the goals
        GameRunner.press(GameRunner.FIRE);
        open(31);
        int minute = -1;
        while (MatchSimulator.phase != 0)
        {
            if (!score().equals(text(28)))
            {
                GameRunner.waitFor(() -> score().equals(text(28)), 2000);
            }
            if (text(27).length() > 0)
            {
                minute = Math.max(minute, Integer.parseInt(text(27)));
            }
            Thread.sleep(200);
        }
        assertEquals(0, MatchSimulator.periodIndex);
        assertTrue(minute >= 40);
        assertFalse(text(FrameDecoder.slotValues[16]).length() == 0);

        // half time: ratings (the break wheel's choice 2) as the match's first screen build on the
        // home club without an exception (buildScreen prints and drops one), then statistics,
        // territory and events of this match
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        Career.onGame(() -> FrameDecoder.changeMode(39, false));
        System.setErr(err);
        assertEquals("", log.toString());
        assertEquals(GameState.firstTeam, GameState.browsedBlock);
        assertEquals(GameState.firstIndex, GameState.browsedRecord);
        byte player = GameState.lineups[0][0];
        assertEquals(MatchSimulator.playerStats[player][0] / 100, FrameDecoder.slotValues[127]);
        Thread.sleep(300);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        open(31);
        wheel(4, 30);
        assertEquals(GameState.matchStats[2], FrameDecoder.slotValues[168]);
        assertEquals(GameState.matchStats[7], FrameDecoder.slotValues[175]);
        assertEquals(score(), text(28));
        GameRunner.press(GameRunner.SOFT_LEFT);
        open(32);
        int total = 0;
        for (int i = 12; i < 18; i++)
        {
            total += GameState.matchStats[i];
        }
        int first = (GameState.matchStats[12] + GameState.matchStats[13]) * 100 / total;
        int second = (GameState.matchStats[14] + GameState.matchStats[15]) * 100 / total;
        String third = String.valueOf(100 - first - second);
        GameRunner.waitFor(() -> text(30).equals(third), 2000);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        open(31);
        wheel(5, 41);
        for (int row = 0; row < MatchSimulator.writeCount && row < 10; row++)
        {
            assertEquals(MatchSimulator.recordBuffer[row * 5 + 4], FrameDecoder.slotValues[233 + row]);
        }
        GameRunner.press(GameRunner.SOFT_RIGHT);
        open(31);

        // team talk: the keeper is fired up, the second half starts
        int morale = GameState.homeSquad[player][32];
        int level = Math.min(MatchSimulator.playerStats[player][0] / 250, 3);
        wheel(0, 40);
        for (int i = 0; i < 3; i++)
        {
            GameRunner.press(GameRunner.RIGHT);
        }
        GameRunner.press(GameRunner.SOFT_LEFT);
        open(31);
        assertEquals(Math.max(0, Math.min(100, morale + GameState.bonusTable[level * 4 + 3])), GameState.homeSquad[player][32]);
        assertEquals(1, MatchSimulator.periodIndex);

        // full time: the result screen agrees with the statistics screen
        GameRunner.waitFor(() -> MatchSimulator.phase == 0, 60000);
        wheel(4, 30);
        String line = text(28);
        assertEquals(score(), line);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        open(31);
        wheel(0, 68);
        assertEquals(line, text(28));
        int difference = GameState.matchStats[0] - GameState.matchStats[1];
        assertEquals(difference > 0 ? 0 : difference == 0 ? 1 : 2, FrameDecoder.slotValues[15] / 3);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 0 || FrameDecoder.currentMode == 2, 5000);
    }
}
