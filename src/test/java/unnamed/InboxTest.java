package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J24: as the days of a career run, a special event stops them (screen 54); the option picked
 * by key presses changes what its text says, its money goes to the club's funds (not to the
 * transfer fees received); the message that tells of it arrives in the inbox, opens, and its
 * link leads to the player's record.
 */
public class InboxTest
{
    /** The option picked for each event set; sets 1 and 3 move money, by FUNDS units of 5000 times the event's amount. */
    private static final int[] OPTION = {0, 3, 0, 0};
    private static final int[] FUNDS = {0, 1, 0, -2};

    @Test
    public void eventChoiceActsAndItsMessageLeadsToThePlayer() throws Exception
    {
        Career.start();
        long end = System.currentTimeMillis() + 60000;
        while (FrameDecoder.currentMode != 54 || FUNDS[GameState.eventData[1]] == 0)
        {
            if (FrameDecoder.currentMode == 54)
            {
                // an event without money takes its first option, and the days go on
                Thread.sleep(300);
                GameRunner.press(GameRunner.FIRE);
            }
            // the club office's "continue" after each stop (no match is played here)
            Career.onGame(() -> {
                if (GameState.screenType == 3)
                {
                    GameState.setMode(2);
                }
            });
            assertTrue("no special event with money in a minute of days", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Thread.sleep(300);

        int set = GameState.eventData[1];
        short player = GameState.eventData[4];
        int slot = GameState.slotIndex(GameState.ownBlock, GameState.ownRecord, player);
        int fees = GameState.incomeOther;
        int funds = fundsBeforeWages();
        int amount = GameState.eventData[2];
        int[] morale = new int[20];
        for (int i = 0; i < 20; i++)
        {
            morale[i] = GameState.homeSquad[i][32];
        }
        assertEquals(GameState.eventData[4], GameState.recordIds[5]);
        assertEquals("the option as the screen shows it", text(616 + 4 * set + OPTION[set]), Career.text(31 + OPTION[set]));

        for (int i = 0; i < OPTION[set]; i++)
        {
            GameRunner.press(GameRunner.DOWN);
        }
        int written = GameState.writePos;
        GameRunner.canvas.keyPressed(GameRunner.FIRE);
        // the answer is the next message (the days go on at once and may bring another event)
        GameRunner.waitFor(() -> GameState.writePos != written, 5000);
        GameRunner.canvas.keyReleased(GameRunner.FIRE);
        // a key in the club office stops the days
        Career.onGame(() -> GameState.onKey(GameRunner.UP));
        // the money moves the balance (the wages of the days that passed aside); transfer fees
        // received stay what they were
        assertEquals(fees, GameState.incomeOther);
        assertEquals(funds + FUNDS[set] * amount * 5000, fundsBeforeWages());

        if (set == 1) // "Share it: funds up, a bit happier"
        {
            assertTrue(GameState.homeSquad[slot][32] > morale[slot]);
        }
        else // "Hold it: funds down, squad happier"
        {
            for (int i = 0; i < 20; i++)
            {
                assertTrue(GameState.homeSquad[i][32] > morale[i]);
            }
        }

        while (FrameDecoder.currentMode == 54)
        {
            GameRunner.press(GameRunner.FIRE);
            Career.onGame(() -> GameState.onKey(GameRunner.UP));
        }

        // the message of the event, counted from the newest
        int row = 0;
        while (GameState.messages[(GameState.writePos + 19 - row) % 20][8] != player)
        {
            row++;
        }
        Career.open(9);
        for (int i = 0; i < row; i++)
        {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        assertEquals(10, FrameDecoder.currentMode);
        assertEquals(player, GameState.recordId);
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(56, FrameDecoder.currentMode);
        assertEquals(player, GameState.recordId);
    }

    private static int fundsBeforeWages()
    {
        return GameState.incomeMain + GameState.incomeBonus + GameState.incomeExtra + GameState.incomeOther - GameState.costOther;
    }

    private static String text(int id)
    {
        CharSlice slice = ImageLoader.load(id, null);
        return new String(slice.chars, 0, slice.length());
    }
}
