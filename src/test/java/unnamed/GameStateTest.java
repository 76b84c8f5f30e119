package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A career match and a cup tie played from the shipped data (/leagueandteamdata.bin, /pdN.bin,
 * /tree.bin, /config.bin) by MatchSimulator, with GameState setting up the match and taking the
 * results. The loop stands in for the menus: it moves the clock, lets GameState.update play the
 * match, and at each break starts the next period as the continue step (FrameDecoder 58/75) does.
 */
public class GameStateTest
{
    /** Menus 2 and then 1 loaded as GameController's states 10, 0 and 3 load them (state 3 takes the status items between steps 0 and 1): MatchSimulator opens screens of menu 1. */
    @BeforeClass
    public static void loadMenus() throws Exception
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
                FrameDecoder.loadPhase(menu, step, -1);

                if (menu == 1 && step == 0)
                {
                    FrameDecoder.getStatusItems();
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

            GameState.prepareMatch();

            if (GameState.matchInfo[5] == type)
            {
                return;
            }
        }

        fail("no match of type " + type);
    }

    private static void playToEnd()
    {
        // the kick-off step: match mode, commentary screen
        FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 50);

        for (int tick = 0; tick < 20000; tick++)
        {
            GameController.lastTime += 3000;
            GameState.update(GameController.lastTime);

            if (MatchSimulator.phase == 0)
            {
                if (MatchSimulator.matchRunning)
                {
                    GameState.setMode(6);
                    return;
                }

                MatchSimulator.advancePhase(1);
            }
        }

        fail("the match did not end");
    }

    private static short[] tableRow(int block, int record)
    {
        for (int i = 0; i < GameState.subEntries[block].length; i++)
        {
            if (GameState.subEntries[block][i][0] == record)
            {
                return GameState.subEntries[block][i];
            }
        }

        return null;
    }

    @Test
    public void leagueMatchIsPlayedToFullTimeAndCountsInTheTable()
    {
        RandomSource.seed = 7;
        newCareer();
        advanceTo(1);
        playToEnd();
        int home = GameState.matchStats[0];
        int away = GameState.matchStats[1];
        assertEquals(1, MatchSimulator.periodIndex);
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
    public void drawnCupTieGoesThroughExtraTimeAndPenaltiesToAWinnerWhoMovesOn()
    {
        for (int seed = 1; seed < 400; seed++)
        {
            RandomSource.seed = seed;
            newCareer();
            advanceTo(2);
            short[] tie = GameState.extraRows[0];
            playToEnd();

            if (MatchSimulator.periodIndex != 4)
            {
                continue;
            }

            // level after 90 and after 120 minutes, decided on penalties
            assertEquals(2, tie[9]);
            assertTrue(tie[3] != tie[4]);
            assertEquals(1, GameState.cupRound);
            int winner = tie[3] > tie[4] ? 0 : 1;
            boolean found = false;

            for (int k = 16; k < 24; k++)
            {
                short[] next = GameState.pageB[k];

                for (int side = 0; side < 2; side++)
                {
                    found |= next[6 + side] == tie[6 + winner] && next[side] == tie[winner];
                    assertFalse(next[6 + side] == tie[7 - winner] && next[side] == tie[1 - winner]);
                }
            }

            assertTrue(found);
            boolean ownWon = tie[6 + winner] == GameState.side && tie[winner] == GameState.playerIndex;
            assertEquals(ownWon, GameState.extraRows[1] != null);
            return;
        }

        fail("no cup tie went to penalties");
    }
}
