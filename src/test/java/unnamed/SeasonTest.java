package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J19/J20: the league table and the cups of a career, moved on as the game does it: the days by
 * GameState.setMode(2) and update, the manager's results by MatchSimulator.handleMatchState (the
 * engine's own entry at the end of each period), the rest of the day by GameState.setMode(6).
 */
public class SeasonTest
{
    /** Menu 1 loaded as the game has it when a match is set up (GameState.prepareMatch tints its match bars). */
    @BeforeClass
    public static void loadMenus() throws Exception
    {
        GameStateTest.loadMenus();
    }

    private static void newCareer()
    {
        RandomSource.seed = 11;
        GameStateTest.newCareer();
    }

    /** The manager's match ends: goals of the first (home) and second club, then the match is over. */
    private static void finish(int home, int away, int period)
    {
        GameState.matchStats[0] = (byte) home;
        GameState.matchStats[1] = (byte) away;
        MatchSimulator.handleMatchState(period);
    }

    /** The competition messages (type 8) of a day, each checked to link to screen; returns how many. */
    private static int links(int day, int screen)
    {
        int count = 0;

        for (short[] message : GameState.messages)
        {
            if (message[0] == 1 && message[11] == 8 && message[1] == day)
            {
                assertEquals(screen, message[10]);
                count++;
            }
        }

        return count;
    }

    private static int points(short[] entry)
    {
        return 3 * entry[2] + entry[3];
    }

    @Test
    public void tableOrdersTheClubsByPointsThenGoalDifferenceAfterEachRound()
    {
        newCareer();
        int block = GameState.ownBlock;
        int clubs = GameState.records[block][16];
        int[] pts = new int[clubs];
        int[] diff = new int[clubs];

        for (int round = 0; round < 4; round++)
        {
            GameStateTest.advanceTo(1);
            boolean ownHome = GameState.firstTeamBlock == GameState.ownBlock && GameState.firstTeamRecord == GameState.ownRecord;
            // the manager wins the first two rounds 3-1 and draws the others 2-2
            finish(round < 2 ? (ownHome ? 3 : 1) : 2, round < 2 ? (ownHome ? 1 : 3) : 2, 0);
            finish(round < 2 ? (ownHome ? 3 : 1) : 2, round < 2 ? (ownHome ? 1 : 3) : 2, 1);
            GameState.setMode(6);

            // every match of the round is played; the standings follow from the results
            for (int k = 0; k < GameState.squadSizes[block]; k++)
            {
                short[] match = GameState.scoreTable[block][k];
                assertTrue(match[3] >= 0 && match[4] >= 0);
                int home = match[0], away = match[1];
                pts[home] += match[3] > match[4] ? 3 : (match[3] == match[4] ? 1 : 0);
                pts[away] += match[4] > match[3] ? 3 : (match[3] == match[4] ? 1 : 0);
                diff[home] += match[3] - match[4];
                diff[away] += match[4] - match[3];
            }

            short[][] table = GameState.leagueTables[block];

            for (int i = 0; i < clubs; i++)
            {
                assertEquals(round + 1, table[i][1]);
                assertEquals(pts[table[i][0]], points(table[i]));
                assertEquals(diff[table[i][0]], table[i][5]);

                if (i > 0)
                {
                    assertTrue(points(table[i - 1]) > points(table[i])
                            || points(table[i - 1]) == points(table[i]) && table[i - 1][5] >= table[i][5]);
                }
            }
        }

        // 3 + 3 + 1 + 1
        assertEquals(8, pts[GameState.ownRecord]);
        assertEquals(GameState.leaguePosition() - 1, position(GameState.leagueTables[block], GameState.ownRecord));
    }

    private static int position(short[][] table, int record)
    {
        for (int i = 0; i < table.length; i++)
        {
            if (table[i][0] == record)
            {
                return i;
            }
        }

        return -1;
    }

    @Test
    public void cupRoundWinnersMoveOnAndALostTieEndsTheRun()
    {
        newCareer();
        GameStateTest.advanceTo(2);
        assertEquals(0, GameState.cupRound);
        short[] tie = GameState.ownCupTies[0];
        int own = tie[6] == GameState.ownBlock && tie[0] == GameState.ownRecord ? 0 : 1;
        // level after 90 and 120 minutes: no winner yet, the match goes on
        finish(1, 1, 0);
        finish(1, 1, 1);
        assertFalse(MatchSimulator.matchRunning);
        assertEquals(0, GameState.cupRound);
        finish(2, 2, 2);
        finish(2, 2, 3);
        assertFalse(MatchSimulator.matchRunning);
        // the manager's club wins on penalties
        finish(own == 0 ? 6 : 5, own == 0 ? 5 : 6, 4);
        assertTrue(MatchSimulator.matchRunning);
        assertEquals(2, tie[9]);
        assertEquals(1, GameState.cupRound);

        // the day's event draw would raise an event, but the match day ends in the club office
        // (step 75), whose Continue runs the days
        long seed = GameStateTest.eventSeed();

        RandomSource.seed = seed;
        GameState.setMode(6);
        FrameDecoder.changeMode(5, false);
        GameState.update(0);
        FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 10);
        assertEquals(2, GameState.screenType);

        // every tie of round 0 has a winner, and round 1 pairs the winners of ties 2k and 2k + 1
        for (int k = 0; k < 8; k++)
        {
            short[] next = GameState.cupBracket[16 + k];

            for (int side = 0; side < 2; side++)
            {
                short[] fed = GameState.cupBracket[2 * k + side];
                assertTrue(fed[3] != fed[4]);
                int winner = fed[3] > fed[4] ? 0 : 1;
                assertEquals(fed[winner], next[side]);
                assertEquals(fed[6 + winner], next[6 + side]);
            }
        }

        assertNotNull(GameState.ownCupTies[1]);
        assertEquals(1, GameState.cupDrawnRound);

        // the cup's messages of the tie's day, its result and the next round's draw, link to the
        // cup's screen 22
        assertEquals(2, links(tie[2], 22));

        // the league cup's tie is won 1-0: its result and next round link to its screen 21
        GameStateTest.advanceTo(3);
        short[] leagueTie = GameState.ownLeagueCupTies[0];
        own = leagueTie[6] == GameState.ownBlock && leagueTie[0] == GameState.ownRecord ? 0 : 1;
        finish(1 - own, own, 0);
        finish(1 - own, own, 1);
        GameState.setMode(6);
        assertEquals(2, links(leagueTie[2], 21));

        // round 1 lost in normal time: no tie in round 2
        GameStateTest.advanceTo(2);
        assertTrue(GameState.isCupTie((short) GameState.ownTeamId, (short) GameState.opponentTeamId, 1));
        own = GameState.ownCupTies[1][6] == GameState.ownBlock && GameState.ownCupTies[1][0] == GameState.ownRecord ? 0 : 1;
        finish(own == 0 ? 0 : 1, own == 0 ? 1 : 0, 0);
        finish(own == 0 ? 0 : 1, own == 0 ? 1 : 0, 1);
        assertEquals(2, GameState.cupRound);
        assertNull(GameState.ownCupTies[2]);
        assertEquals(1, GameState.ownCupLastRound);
    }
}
