package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** J10: a career saved into RMS records 1-4 by GameState, last when a match day ends, reads back the same through finishLoad; one saved where the days stopped at a match day, also after an event on its eve, brings that match back. */
public class CareerSaveTest
{
    private static String name(char[] chars)
    {
        int n = 0;
        while (chars[n] != 0)
        {
            n++;
        }
        return new String(chars, 0, n);
    }

    private static String career()
    {
        StringBuffer out = new StringBuffer();
        out.append(name(FrameDecoder.titleChars)).append(' ').append(name(FrameDecoder.hintChars)).append(' ')
            .append(name(FrameDecoder.footerBuffer)).append(' ').append(GameState.ownBlock).append(' ')
            .append(GameState.ownRecord).append(' ').append(GameState.currentDay).append(' ')
            .append(GameState.incomeMain).append(GameState.incomeBonus).append(GameState.incomeExtra).append(GameState.incomeOther).append(GameState.costWages).append(GameState.costOther).append(' ').append(GameState.cupRound).append(' ')
            .append(GameState.leagueCupRound).append(' ').append(GameState.turn);
        Object[] parts = {GameState.records, GameState.friendlies, GameState.scheduleRows, GameState.leagueTables,
            GameState.leagueCupBracket, GameState.cupBracket, GameState.lastResults, GameState.messages, GameState.homeSquad};
        return out.append(Arrays.deepToString(parts)).toString();
    }

    /** The game starts again and reads the saved career back (finishLoad). */
    private static void restart()
    {
        GameState.reset();
        GameState.loadArchive("/leagueandteamdata.bin");
        GameState.initDefaults();
        GameState.finishLoad();
    }

    @Test
    public void savedCareerReadsBackEqual() throws Exception
    {
        // menus 2 and 1 as the game has them when a match is set up, records held in memory
        GameStateTest.loadMenus();
        FrameDecoder.titleChars = new char[18];
        FrameDecoder.hintChars = new char[18];
        FrameDecoder.footerBuffer = new char[24];
        "Ann".getChars(0, 3, FrameDecoder.titleChars, 0);
        "Lee".getChars(0, 3, FrameDecoder.hintChars, 0);
        "Wales".getChars(0, 5, FrameDecoder.footerBuffer, 0);
        GameState.init();
        GameState.loadArchive("/leagueandteamdata.bin");
        GameState.initDefaults();
        GameState.browsedBlock = 1;
        GameState.browsedRecord = 2;
        GameState.commit();
        GameState.homeSquad[3][32] = 77;

        // play on: the days run to the manager's next match (or a special event) until the third
        // friendly is played (the career is saved at each stop)
        for (int stop = 0; stop < 5 || GameState.friendlies[2][3] < 0; stop++)
        {
            GameState.setMode(2);
            while (GameState.screenType == 2)
            {
                GameState.update(0);
            }
        }

        // the next league match day is played: 2-1 to the home club, its gate and prize money and
        // the rest of the day's results, then the club office, where the day ends
        GameStateTest.advanceTo(1);
        GameState.matchStats[0] = 2;
        GameState.matchStats[1] = 1;
        GameState.setMode(6);
        GameState.setMode(3);

        String saved = career();
        assertTrue("results were played", GameState.friendlies[2][3] >= 0);

        GameState.loadArchive("/leagueandteamdata.bin");
        GameState.initDefaults();
        FrameDecoder.titleChars = new char[18];
        FrameDecoder.hintChars = new char[18];
        FrameDecoder.footerBuffer = new char[24];
        GameState.homeSquad[3][32] = 0;
        assertFalse(saved.equals(career()));
        GameState.finishLoad();
        assertEquals(saved, career());
        assertFalse("the match day is over", GameState.skipAllowed);

        // the days stop at the next league match day, where the career is saved; the game starts
        // again and continues it: the office's Continue opens that match's preview, still unplayed
        GameStateTest.advanceTo(1);
        restart();
        FrameDecoder.changeMode(5, false);
        FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 10);
        assertEquals(66, FrameDecoder.currentMode);

        boolean waiting = false;

        for (short[] row : GameState.scheduleRows)
        {
            waiting |= row != null && row[2] == GameState.currentDay && row[9] < 0;
        }

        assertTrue(waiting);

        // the days run on to the next league match day with a special event each day (the seed
        // set so that dayEvent's draw comes up); the one raised on its eve is answered as step
        // 121 does: the career is saved on the match day with the answer, and a restart has both
        int matchDay = Integer.MAX_VALUE;

        for (short[] row : GameState.scheduleRows)
        {
            if (row != null && row[2] > GameState.currentDay)
            {
                matchDay = Math.min(matchDay, row[2]);
            }
        }

        long seed = GameStateTest.eventSeed();

        while (GameState.currentDay != matchDay)
        {
            GameState.setMode(2);
            RandomSource.seed = seed;
            GameState.update(0);
        }

        FrameDecoder.langTable[27] = 0;
        FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 121);
        String answered = career();
        restart();
        assertEquals(answered, career());
    }
}
