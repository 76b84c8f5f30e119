package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import com.ea.sdk.SDKMIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J15 and J16 before a match, by key presses on the career's squad screen 36 and tactics screen
 * 34: two squad places swap and stay swapped without losing anyone, a role is given, the
 * formation and settings are stored on leaving.
 */
public class SquadTest
{
    @BeforeClass
    public static void career() throws Exception
    {
        boot();
        // the first commit's entries: step 77 makes a new career, step 27 starts it
        ui(() -> {
            FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 77);
            FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 27);
        });
    }

    /** Starts the game and takes the first choices of the first menus (stored ones are skipped). */
    static void boot() throws Exception
    {
        GameRunner.toMainMenu();
        Thread.sleep(500);
    }

    /** Runs on the game's thread, between two frames, and lets a frame be drawn. */
    static void ui(Runnable action) throws Exception
    {
        final Object[] done = {null};
        Display.getDisplay(SDKMIDlet.a).callSerially(() -> {
            try
            {
                action.run();
                done[0] = "";
            }
            catch (Throwable e)
            {
                done[0] = e;
            }
        });
        GameRunner.waitFor(() -> done[0] != null, 5000);
        if (done[0] instanceof Throwable)
        {
            throw new AssertionError(done[0]);
        }
        // a new screen takes keys once it has been drawn
        Thread.sleep(300);
    }

    private static byte[] club()
    {
        return GameState.records[GameState.ownBlock];
    }

    private static int at(int offset)
    {
        return EventForwarder.readShortBE(club(), 18 + 88 * GameState.ownRecord + offset);
    }

    private static int[] squad()
    {
        int[] ids = new int[20];
        for (int i = 0; i < 20; i++)
        {
            ids[i] = at(40 + 2 * i);
        }
        return ids;
    }

    private static void press(int key, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            GameRunner.press(key);
        }
    }

    @Test
    public void twoPlacesSwapKeepingEveryPlayerAndTheRoles() throws Exception
    {
        ui(() -> FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 81));
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 36, 5000);
        int[] before = squad();
        int captain = at(80);
        int place = 0;
        while (before[place] != captain)
        {
            place++;
        }
        // the captain's place, then the bench's place 12
        press(GameRunner.DOWN, place);
        GameRunner.press(GameRunner.FIRE);
        press(GameRunner.DOWN, 12 - place);
        GameRunner.press(GameRunner.FIRE);

        int[] after = squad();
        assertEquals(before[12], after[place]);
        assertEquals(before[place], after[12]);
        assertEquals("the captaincy stays in the eleven", before[12], at(80));
        int[] a = after.clone();
        int[] b = before.clone();
        Arrays.sort(a);
        Arrays.sort(b);
        assertArrayEquals("nobody lost or doubled", b, a);

        // away and back: the list still shows the swap (its rows are the decoded squad)
        GameRunner.press(GameRunner.SOFT_RIGHT);
        ui(() -> FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 81));
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 36, 5000);
        assertArrayEquals(after, squad());
        for (int i = 0; i < 20; i++)
        {
            byte[] player = MatchSimulator.decodeRecord(after[i], null);
            assertArrayEquals(Arrays.copyOf(player, 16), Arrays.copyOf(GameState.homeSquad[i], 16));
        }

        // column Roles, second row: Vice-captain
        press(GameRunner.LEFT, 2);
        assertEquals(3, FrameDecoder.slotValues[16]);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(16, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(36, FrameDecoder.currentMode);
        assertEquals(after[1], at(82));
        assertEquals("shown as vice-captain in the row", 1, FrameDecoder.slotValues[149 + 1]);
    }

    @Test
    public void anotherClubsPlayerOpensInItsDetails() throws Exception
    {
        ui(() -> {
            // the manager's first player tired in his last match
            MatchSimulator.playerStats[0][2] = 12800;
            GameState.browsedBlock = GameState.ownBlock;
            GameState.browsedRecord = (byte) (GameState.ownRecord + 1);
            FrameDecoder.changeMode(35, false);
        });
        // its rows show their own fitness (byte 28), not a stat of the manager's squad
        byte[] first = MatchSimulator.decodeRecord(GameState.playerId(GameState.browsedBlock, GameState.browsedRecord, 0), null);
        assertEquals(first[28] << 8, FrameDecoder.slotValues[206]);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(13, FrameDecoder.currentMode);
        short id = GameState.playerId(GameState.browsedBlock, GameState.browsedRecord, 1);
        assertArrayEquals(Arrays.copyOf(MatchSimulator.decodeRecord(id, null), 24), Arrays.copyOf(GameState.stateData, 24));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(35, FrameDecoder.currentMode);
    }

    @Test
    public void tacticsAreStoredOnLeaving() throws Exception
    {
        int formation = club()[18 + 88 * GameState.ownRecord + 36];
        int mentality = GameState.mentality;
        ui(() -> FrameDecoder.changeMode(34, false));
        String diagram = Arrays.deepToString(GameState.offsetTable);
        GameRunner.press(GameRunner.RIGHT);
        assertNotEquals("the diagram follows the formation", diagram, Arrays.deepToString(GameState.offsetTable));
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertNotEquals(34, FrameDecoder.currentMode);
        assertEquals((formation + 1) % 12, club()[18 + 88 * GameState.ownRecord + 36]);
        assertEquals((mentality + 1) % 6, GameState.mentality);
    }
}
