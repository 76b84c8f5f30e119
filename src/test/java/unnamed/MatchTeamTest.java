/*
 * Drives a quick match through the game's UI thread and key presses, then checks game state
 * directly. kickOff boots the game once for the class and waits for screen 31 with the simulator
 * in phase 2, so all tests share that one running match and changes made by one test stay in place
 * for the next. open selects a screen of the match's choice wheel by setting langTable[19] before
 * step 114 runs, and logged searches the simulator's event records for a player.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J14 and J16 during a quick match, by key presses on the substitutions screen 38 and the
 * tactics screen 33: three substitutions, no fourth, and a formation used for the rest of the
 * match.
 */
public class MatchTeamTest
{
    @BeforeClass
    public static void kickOff() throws Exception
    {
        SquadTest.boot();
        // Quick match (step 25, club choice 26), no highlights; the first commit's entries to the
        // preview (leaving 26 applies the pair, 67 prepares the match) and the kick-off (step 28)
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 26, 5000);
        SquadTest.ui(() -> {
            FrameDecoder.langTable[26] = 1;
            FrameDecoder.changeMode(67, false);
            FrameDecoder.runCommand(1, 67, 0, 28);
        });
        // Waits up to 30000 for the match screen 31 and simulator phase 2, so every test starts
        // from a match already in play.
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 31 && MatchSimulator.phase == 2, 30000);
    }

    /** Opens a screen of the match's choice wheel (step 114). */
    private static void open(int choice, int mode) throws Exception
    {
        SquadTest.ui(() -> {
            // The choice is written into langTable[19] on the UI thread before step 114 runs
            // there; the assert then checks which screen opened.
            FrameDecoder.langTable[19] = choice;
            FrameDecoder.runCommand(1, 31, 0, 114);
        });
        assertEquals(mode, FrameDecoder.currentMode);
    }

    /**
     * Sends the same key the given number of times; zero or a negative count sends nothing.
     */
    private static void press(int key, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            GameRunner.press(key);
        }
    }

    /**
     * Each record in recordBuffer takes five shorts: slot 0 holds the type and slots 1 and 2 the
     * high and low bytes of the player id, each masked to 8 bits and cast back to short so
     * negative ids still match. Only the first writeCount records are searched; bytes 0x01 and
     * 0x2C, for example, give id 300.
     */
    private static boolean logged(int type, short id)
    {
        for (int i = 0; i < MatchSimulator.writeCount; i++)
        {
            short[] r = MatchSimulator.recordBuffer;
            if (r[5 * i] == type && (short) ((r[5 * i + 1] & 255) << 8 | r[5 * i + 2] & 255) == id)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void threeSubstitutionsAndNoMore() throws Exception
    {
        open(1, 38);
        // Substitution k swaps the starter in place k with the bench player in place 10 + k: k
        // DOWN presses pick the starter and 10 more pick his replacement, so k = 2 swaps places 2
        // and 12.
        for (int k = 1; k <= 3; k++)
        {
            short off = GameState.playerId(GameState.ownBlock, GameState.ownRecord, k);
            short on = GameState.playerId(GameState.ownBlock, GameState.ownRecord, 10 + k);
            press(GameRunner.DOWN, k);
            GameRunner.press(GameRunner.FIRE);
            press(GameRunner.DOWN, 10);
            GameRunner.press(GameRunner.FIRE);
            // The second FIRE opens confirmation screen 47 and a third returns to 38 with the swap
            // made, after which lockCount equals the number of substitutions done.
            assertEquals("confirm", 47, FrameDecoder.currentMode);
            GameRunner.press(GameRunner.FIRE);
            assertEquals(38, FrameDecoder.currentMode);
            assertEquals(k, GameState.lockCount);
            assertEquals("on the pitch", on, GameState.playerId(GameState.ownBlock, GameState.ownRecord, k));
            assertEquals(off, GameState.playerId(GameState.ownBlock, GameState.ownRecord, 10 + k));
            // The player going off is logged with event type 3 and the player coming on with type
            // 4.
            assertTrue(logged(3, off));
            assertTrue(logged(4, on));
            // the event list finds each player's row through his slot
            byte[] row = GameState.homeSquad[GameState.lineups[0][GameState.slotIndex(GameState.ownBlock, GameState.ownRecord, on)]];
            // Only the first 16 bytes of the decoded record and the squad row are compared.
            assertArrayEquals(Arrays.copyOf(MatchSimulator.decodeRecord(on, null), 16), Arrays.copyOf(row, 16));
        }
        assertFalse(GameState.hasAvailableSubs());

        // A fourth attempt, place 4 with its substitute, gets no confirmation screen: the screen
        // stays 38, lockCount stays 3 and the starter keeps place 4.
        short starter = GameState.playerId(GameState.ownBlock, GameState.ownRecord, 4);
        press(GameRunner.DOWN, 4);
        GameRunner.press(GameRunner.FIRE);
        press(GameRunner.DOWN, 10);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("no fourth substitution", 38, FrameDecoder.currentMode);
        assertEquals(3, GameState.lockCount);
        assertEquals(starter, GameState.playerId(GameState.ownBlock, GameState.ownRecord, 4));

        // SOFT_RIGHT leaves the substitutions screen for match screen 31.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(31, FrameDecoder.currentMode);
    }

    @Test
    public void aPlayerSentOffInAPlaceOutOfSquadOrderTiresNoMore() throws Exception
    {
        // recordIdleTime is not public, so it is reached by reflection.
        java.lang.reflect.Method idleTick = MatchSimulator.class.getDeclaredMethod("recordIdleTime");
        idleTick.setAccessible(true);
        // A two-element array carries the stamina before and after out of the lambda, which can
        // only capture effectively final locals.
        int[] stamina = new int[2];
        SquadTest.ui(() -> {
            // place 5 is taken by squad row 15, who is sent off; then one idle tick
            byte[] lineup = GameState.lineups[0];
            byte out = lineup[5], in = lineup[15];
            // Byte 31 of the player's squad row is saved, set to 4 for the tick and then put back,
            // as are lineup places 5 and 15, so the shared match continues unchanged after a
            // normal run.
            byte status = GameState.homeSquad[in][31];
            lineup[5] = in;
            lineup[15] = out;
            GameState.homeSquad[in][31] = 4;
            stamina[0] = MatchSimulator.playerStats[in][2];
            try
            {
                idleTick.invoke(null);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            stamina[1] = MatchSimulator.playerStats[in][2];
            GameState.homeSquad[in][31] = status;
            lineup[5] = out;
            lineup[15] = in;
        });
        // Stamina is playerStats[in][2]; equal values before and after the tick show the sent-off
        // player did not tire.
        assertEquals(stamina[0], stamina[1]);
    }

    @Test
    public void aNewFormationIsPlayedOn() throws Exception
    {
        // The own club's formation is byte 36 of its 88-byte record, and records start at offset
        // 18: record 2, for example, gives 18 + 176 + 36 = 230.
        int at = 18 + 88 * GameState.ownRecord + 36;
        int formation = GameState.records[GameState.ownBlock][at];
        open(3, 33);
        // The printed offsetTable is kept so the test can show that the RIGHT press redraws the
        // diagram.
        String diagram = Arrays.deepToString(GameState.offsetTable);
        GameRunner.press(GameRunner.RIGHT);
        assertNotEquals("shown", diagram, Arrays.deepToString(GameState.offsetTable));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(31, FrameDecoder.currentMode);
        // One RIGHT moves to the next of 12 formations and wraps, so formation 11 becomes 0.
        assertEquals((formation + 1) % 12, GameState.records[GameState.ownBlock][at]);
        // The simulator picks up the new formation later, so the test waits on the first or second
        // team's field, chosen by homeSide.
        GameRunner.waitFor(() -> (MatchSimulator.homeSide == 0 ? GameState.firstTeamFormation : GameState.secondTeamFormation) == (formation + 1) % 12, 3000);
    }
}
