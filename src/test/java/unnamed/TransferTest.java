package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J21-J23 by key presses in a career started through the first commit's own entries (steps 77
 * and 27): a listed player sold from the offer in the inbox, a bid raised and made from the
 * transfer list, the money on the finance screen, the 14-player rule of a sale, and a search
 * value of screen 17 kept, down from the list's last player to its age choices. Screens of other
 * jobs (hub, inbox, squad listing) are entered through their own entries (changeMode, step 46, the
 * listing flag).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransferTest
{
    private static final int L = GameRunner.LEFT, R = GameRunner.RIGHT, D = GameRunner.DOWN;

    interface Action
    {
        void run() throws Exception;
    }

    /** Runs game code on the game's own thread, between frames. */
    private static void onGame(final Action action) throws Exception
    {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(SDKMIDlet.a).callSerially(() -> {
            try
            {
                action.run();
            }
            catch (Throwable e)
            {
                failure[0] = e;
            }
            done[0] = true;
        });
        GameRunner.waitFor(() -> done[0], 5000);
        if (failure[0] != null)
        {
            throw new AssertionError(failure[0]);
        }
    }

    private static void open(int mode) throws Exception
    {
        onGame(() -> FrameDecoder.changeMode(mode, false));
        shown(mode);
    }

    /** A screen takes keys once it has been drawn: drawing it sets the entry table its keys are read from. */
    private static void shown(int mode) throws Exception
    {
        GameRunner.waitFor(() -> FrameDecoder.currentMode == mode && (Integer) field("entryTableOffset") > 0, 2000);
    }

    private static void keys(int... keys) throws Exception
    {
        for (int key : keys)
        {
            GameRunner.press(key);
        }
    }

    private static Object field(String name) throws Exception
    {
        Field f = FrameDecoder.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The text of a dynamic slot as the screen shows it. */
    private static String slot(int index) throws Exception
    {
        CharSlice text = ((CharSlice[][]) field("buffers"))[0][index];
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            out.append(text.charAt(i));
        }
        return out.toString();
    }

    private static int squad()
    {
        return GameState.records[GameState.ownBlock][18 + 88 * GameState.ownRecord + 35];
    }

    private static short squadId(int slot)
    {
        return GameState.playerId(GameState.ownBlock, GameState.ownRecord, slot);
    }

    /**
     * The player is listed, one day passes (the days run for a frame, then a key stops them at the
     * hub), the offer's message is opened and followed to the player (step 46).
     */
    private static void offerFor(short id) throws Exception
    {
        onGame(() -> {
            GameState.playerFlags[id] |= 1;
            GameState.setMode(2);
            GameState.update(0);
            GameState.onKey(0);
        });
        open(9);
        open(10);
        onGame(() -> FrameDecoder.runCommand(1, 10, 0, 46));
        shown(14);
    }

    @BeforeClass
    public static void newCareer() throws Exception
    {
        GameRunner.toMainMenu();
        onGame(() -> {
            FrameDecoder.runCommand(1, 7, 0, 77);
            FrameDecoder.runCommand(1, 7, 0, 27);
            FrameDecoder.changeMode(5, false);
        });
    }

    @Test
    public void a_soldPlayerLeavesAndBoughtPlayerArrivesWithTheMoneyOnTheFinanceScreen() throws Exception
    {
        short sold = squadId(19);
        offerFor(sold);
        int fee = GameState.bonus * 250000;
        assertEquals("Sell is offered", 487, ((short[]) field("actionCodes"))[0]);
        keys(GameRunner.SOFT_LEFT);
        assertEquals(5, FrameDecoder.currentMode);
        assertEquals(19, squad());
        assertEquals(-1, GameState.findClub(sold));
        assertEquals(fee, GameState.incomeOther);

        // search outfield players of the next club, open the first, raise the bid by one step and make it
        open(17);
        keys(D, R, D, R, GameRunner.SOFT_LEFT);
        assertEquals(29, FrameDecoder.currentMode);
        assertTrue(GameState.menuEntries > 0);
        short bought = GameState.entryIds[0];
        keys(GameRunner.FIRE);
        assertEquals(13, FrameDecoder.currentMode);
        keys(GameRunner.FIRE);
        assertEquals(12, FrameDecoder.currentMode);
        int value = GameState.stateData[27];
        keys(R, GameRunner.SOFT_LEFT);
        assertEquals(15, FrameDecoder.currentMode);
        keys(GameRunner.FIRE);
        assertEquals(19, GameState.slotIndex(GameState.ownBlock, GameState.ownRecord, bought));
        assertEquals(20, squad());
        assertEquals((value + 1) * 250000, GameState.costOther);
        assertEquals("the answer in the inbox: accepted", 9, GameState.messages[(GameState.writePos + 19) % 20][3]);

        open(19);
        int balance = 3000000 + fee - (value + 1) * 250000 - GameState.costWages;
        assertEquals(String.valueOf(balance), slot(30).replace(",", ""));
        assertEquals(String.valueOf((value + 1) * 250000), slot(34).replace(",", ""));
    }

    @Test
    public void b_saleIsRefusedWhileTheSquadHasOnlyFourteen() throws Exception
    {
        int base = 18 + 88 * GameState.ownRecord;
        onGame(() -> {
            for (int i = 14; i < 20; i++)
            {
                GameState.records[GameState.ownBlock][base + 40 + 2 * i] = -1;
                GameState.records[GameState.ownBlock][base + 41 + 2 * i] = -1;
            }
            GameState.records[GameState.ownBlock][base + 35] = 14;
        });
        short listed = squadId(13);
        offerFor(listed);
        assertEquals("no Sell with 14", 4, ((short[]) field("actionCodes"))[0]);
        int before = GameState.incomeOther;
        keys(GameRunner.SOFT_LEFT);
        assertEquals(14, squad());
        assertEquals(13, GameState.slotIndex(GameState.ownBlock, GameState.ownRecord, listed));
        assertEquals(before, GameState.incomeOther);
    }

    @Test
    public void c_searchValueChangedStaysChanged() throws Exception
    {
        open(17);
        keys(D, D, D, D, R, R, R);
        assertEquals(30, FrameDecoder.slotValues[168]);
        assertEquals("30", slot(FrameDecoder.slotValues[25]));
        keys(GameRunner.SOFT_RIGHT);
        assertEquals(5, FrameDecoder.currentMode);
        open(17);
        assertEquals(30, FrameDecoder.slotValues[168]);
        assertEquals("30", slot(FrameDecoder.slotValues[25]));
    }

    @Test
    public void d_downFromTheLastListedPlayerGoesToTheAgeChoices() throws Exception
    {
        open(17);
        keys(D, R, GameRunner.SOFT_LEFT);
        assertEquals(29, FrameDecoder.currentMode);
        for (int i = 1; i < GameState.menuEntries; i++)
        {
            keys(D);
        }
        keys(D);
        assertEquals("the row of All ages, under the six listed", 6, field("cursorPos"));
    }
}
