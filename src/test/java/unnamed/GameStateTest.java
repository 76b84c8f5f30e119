package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J12, J19, J20: a league match and a cup tie of a career played from the start class through
 * the shipped data (/leagueandteamdata.bin, /pdN.bin, /tree.bin, /config.bin). The test moves
 * the match clock on at once instead of waiting for it; at each break the keys take the break
 * screens as a player does: Continue on the commentary, Done on the team talk, then Continue on
 * the league's fixtures (step 58) or the cup's ties (step 75), which start the next period or end
 * the match day in the club office. The helpers below set up careers for SeasonTest.
 */
public class GameStateTest
{
    /** One game for both matches, highlights off (options from the main menu), at the main menu. */
    @BeforeClass
    public static void boot() throws Exception
    {
        GameRunner.toMainMenu();
        for (int key : new int[] {GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE})
        {
            GameRunner.press(key);
        }
        for (int key : ChallengeTest.OPTIONS)
        {
            GameRunner.press(key);
        }
        assertEquals(1, FrameDecoder.langTable[26]);
    }

    /** Menus 2 and then 1 loaded as GameController's states 10, 0 and 3 load them (state 3 takes the status items between steps 0 and 1): MatchSimulator opens screens of menu 1. */
    static void loadMenus() throws Exception
    {
        HeadlessDevice.setUp();
        FrameDecoder.init(null);
        GameState.init();

        for (int menu = 2; menu > 0; menu--)
        {
            FrameDecoder.unload();
            GameController.skipFrames = 0;

            for (int step = 0; step < 3; step++)
            {
                FrameDecoder.loadMenu(menu, step, -1);

                if (menu == 1 && step == 0)
                {
                    FrameDecoder.getMenuFonts();
                }
            }
        }

        assertEquals(0, GameController.skipFrames);
    }

    /** A new career at the default club. */
    static void newCareer()
    {
        GameState.init();
        GameState.loadArchive("/leagueandteamdata.bin");
        GameState.initDefaults();
        MatchSimulator.stage = 0;
    }

    /** A seed whose first draw raises dayEvent's special event on a day the days run. */
    static long eventSeed()
    {
        long seed = 0;

        do
        {
            RandomSource.seed = ++seed;
        }
        while ((RandomSource.next() & 15) != 0);

        return seed;
    }

    /** Moves the days on until the manager's club plays a match of that type, and sets it up. */
    static void advanceTo(int type)
    {
        for (int guard = 0; guard < 400; guard++)
        {
            GameState.setMode(2);

            while (GameState.screenType == 2)
            {
                GameState.update(0);
            }

            // a special event on the way takes its last option (step 121): the days go on, or
            // stop at the match day on its eve
            if (GameState.screenType == 11)
            {
                FrameDecoder.langTable[27] = 3;
                FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 121);
            }

            GameState.prepareMatch();

            if (GameState.screenType == 3 && GameState.matchInfo[5] == type)
            {
                return;
            }
        }

        fail("no match of type " + type);
    }

    /** A new career (its draws from the seed), its days moved on to a match of that type, in the club office. */
    private static void careerAtMatch(long seed, int type) throws Exception
    {
        Career.onGame(() -> RandomSource.seed = seed);
        Career.begin();
        Career.onGame(() -> advanceTo(type));
        Career.open(5);
    }

    /** From the club office on the match day: Continue to the preview, Continue to kick-off. */
    private static void kickOff() throws Exception
    {
        GameRunner.press(GameRunner.FIRE);
        assertEquals(66, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 31 && MatchSimulator.phase != 0, 10000);
    }

    /** The period is played to its end on the commentary screen, the clock moved on three seconds a frame. */
    private static void playPeriod() throws Exception
    {
        Career.onGame(() -> {
            for (int tick = 0; tick < 20000 && MatchSimulator.phase != 0; tick++)
            {
                GameController.lastTime += 3000;
                GameState.update(GameController.lastTime);
            }
        });
        assertEquals(0, MatchSimulator.phase);
        GameRunner.frames(3);
    }

    /** At the break: Continue on the commentary opens the team talk, Done opens the match type's break screen. */
    private static void toBreakScreen(int screen) throws Exception
    {
        GameRunner.press(GameRunner.FIRE);
        assertEquals(40, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(screen, FrameDecoder.currentMode);
    }

    private static short[] tableRow(int block, int record)
    {
        for (int i = 0; i < GameState.leagueTables[block].length; i++)
        {
            if (GameState.leagueTables[block][i][0] == record)
            {
                return GameState.leagueTables[block][i];
            }
        }

        return null;
    }

    @Test
    public void leagueMatchIsPlayedByKeysToFullTimeAndCountsInTheTable() throws Exception
    {
        careerAtMatch(7, 1);
        kickOff();
        playPeriod();
        // half-time: the fixtures, whose Continue starts the second half
        toBreakScreen(23);
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(31, FrameDecoder.currentMode);
        assertEquals(1, MatchSimulator.periodIndex);
        playPeriod();
        toBreakScreen(23);
        assertEquals("the match is over", 6, GameState.screenType);
        int home = GameState.matchStats[0];
        int away = GameState.matchStats[1];

        // full time: "Table" opens the league table, Back the club office, where the day ends
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(28, FrameDecoder.currentMode);
        assertEquals(GameState.ownBlock, GameState.browsedBlock);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(5, FrameDecoder.currentMode);
        assertEquals(3, GameState.screenType);
        short[] row = null;

        for (int r = 0; r < GameState.scheduleRows.length; r++)
        {
            if (GameState.scheduleRows[r][2] == GameState.currentDay)
            {
                row = GameState.scheduleRows[r];
            }
        }

        assertEquals(home, row[3]);
        assertEquals(away, row[4]);
        short[] first = tableRow(GameState.firstTeamBlock, GameState.firstTeamRecord);
        short[] second = tableRow(GameState.secondTeamBlock, GameState.secondTeamRecord);
        assertEquals(1, first[1]);
        assertEquals(1, second[1]);
        assertEquals(home > away ? 3 : (home == away ? 1 : 0), first[2] * 3 + first[3]);
        assertEquals(away > home ? 3 : (home == away ? 1 : 0), second[2] * 3 + second[3]);
        assertEquals(home - away, first[5]);
    }

    @Test
    public void drawnCupTieGoesThroughExtraTimeAndPenaltiesToAWinnerWhoMovesOn() throws Exception
    {
        for (long seed = 1; seed < 60; seed++)
        {
            careerAtMatch(seed, 2);
            short[] tie = GameState.ownCupTies[0];
            kickOff();

            // at each break the cup's ties: Continue goes on while the tie is level after 90 and
            // 120 minutes, and ends the match day in the club office once it is decided
            while (GameState.screenType == 1)
            {
                playPeriod();
                int period = MatchSimulator.periodIndex;
                boolean decided = MatchSimulator.matchRunning;
                assertEquals(decided, period == 4 || (period & 1) == 1 && GameState.matchStats[0] != GameState.matchStats[1]);
                toBreakScreen(22);
                GameRunner.press(GameRunner.SOFT_LEFT);
                assertEquals(decided ? 5 : 31, FrameDecoder.currentMode);
                assertEquals(decided ? -1 : period + 1, MatchSimulator.periodIndex);
            }

            assertEquals(3, GameState.screenType);
            assertEquals(1, GameState.cupRound);

            if (tie[9] != 2)
            {
                continue;
            }

            // level after 90 and after 120 minutes, decided on penalties
            assertTrue(tie[3] != tie[4]);
            int winner = tie[3] > tie[4] ? 0 : 1;
            boolean found = false;

            for (int k = 16; k < 24; k++)
            {
                short[] next = GameState.cupBracket[k];

                for (int side = 0; side < 2; side++)
                {
                    found |= next[6 + side] == tie[6 + winner] && next[side] == tie[winner];
                    assertFalse(next[6 + side] == tie[7 - winner] && next[side] == tie[1 - winner]);
                }
            }

            assertTrue(found);
            boolean ownWon = tie[6 + winner] == GameState.ownBlock && tie[winner] == GameState.ownRecord;
            assertEquals(ownWon, GameState.ownCupTies[1] != null);
            return;
        }

        fail("no cup tie went to penalties");
    }
}
