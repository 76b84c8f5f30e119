/*
 * Checks GameState's transfer and money rules on the shipped archive, which is loaded afresh
 * before each test so that moved players and changed counts do not carry over. The helpers read a
 * club straight from its block: each record is 88 bytes from offset 18, with the squad size at
 * byte 35 and up to 20 big-endian player ids from byte 40. Outcomes are read back from the squads,
 * the balance and the newest inbox message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under transfers and money (J21, J22) on the shipped database: which bids a club
 * takes, what a purchase or a sale does to both squads and to the balance, which offer a sale
 * completes, what the search gives, and what days and matches earn and cost.
 */
public class TransferRulesTest
{
    private static int own;

    @BeforeClass
    public static void load()
    {
        GameState.init();
    }

    @Before
    public void newCareer()
    {
        GameState.loadArchive("/leagueandteamdata.bin");
        GameState.initDefaults();
        MatchSimulator.stage = 0;
        MatchSimulator.loadPlayerRatings(GameState.homeSquad, GameState.records, GameState.ownBlock, GameState.ownRecord);
        own = 18 + 88 * GameState.ownRecord;
        // With this, the balance that funds() sums starts at 10,000,000, as the refused-bid test
        // asserts.
        GameState.incomeMain = 10000000;
    }

    private static short id(int block, int record, int slot)
    {
        // Slot 3 of record 1, for example, is read from bytes 152 and 153.
        return EventForwarder.readShortBE(GameState.records[block], 18 + 88 * record + 40 + 2 * slot);
    }

    private static int size(int block, int record)
    {
        return GameState.records[block][18 + 88 * record + 35];
    }

    private static int funds()
    {
        return GameState.incomeMain + GameState.incomeBonus + GameState.incomeExtra + GameState.incomeOther
            - GameState.costWages - GameState.costOther;
    }

    /** The manager's squad loses its last player, so that there is a free place. */
    private static void freePlace()
    {
        // Both bytes of slot 19 become -1, so it reads back as id -1, the empty slot; the size
        // byte drops to 19.
        GameState.records[GameState.ownBlock][own + 40 + 38] = -1;
        GameState.records[GameState.ownBlock][own + 40 + 39] = -1;
        GameState.records[GameState.ownBlock][own + 35] = 19;
    }

    private static void bid(short id, int amount)
    {
        GameState.applyAction(id, GameState.ownBlock, GameState.ownRecord, 0, amount);
    }

    private static short[] lastMessage()
    {
        // writePos is the next place to write in the ring of 20, so one back is the newest:
        // writePos 0 gives 19.
        return GameState.messages[(GameState.writePos + 19) % 20];
    }

    private static int value(short id)
    {
        return MatchSimulator.decodeRecord(id, null)[27];
    }

    @Test
    public void bidBelowTheValueIsTurnedDown()
    {
        freePlace();
        short id = id(0, 0, 5);
        bid(id, value(id) - 1);
        // The player stays with block 0, record 0; the size, the balance and message kind 10 show
        // the refusal.
        assertEquals(0, GameState.findClub(id));
        assertEquals(19, size(GameState.ownBlock, GameState.ownRecord));
        assertEquals(10000000, funds());
        assertEquals("turned down", 10, lastMessage()[3]);
    }

    @Test
    public void acceptedBidMovesThePlayerAndCostsTheFee()
    {
        freePlace();
        short id = id(0, 0, 1);
        short last = id(0, 0, 19);
        bid(id, value(id));
        assertEquals(19, GameState.slotIndex(GameState.ownBlock, GameState.ownRecord, id));
        assertEquals(20, size(GameState.ownBlock, GameState.ownRecord));
        // The seller fills the hole from its last slot, which is then emptied.
        assertEquals("the seller's last player takes the place", last, id(0, 0, 1));
        assertEquals(19, size(0, 0));
        assertEquals(-1, id(0, 0, 19));
        short[] roles = MatchSimulator.readRoles((short) 0, (short) 0);
        for (int k = 0; k < 4; k++)
        {
            assertTrue("no role stays with the player who left", roles[k] != id);
        }
        // A fee is the value times 250,000: value 12 costs 3,000,000.
        assertEquals(10000000 - value(id) * 250000, funds());
        assertEquals("accepted", 9, lastMessage()[3]);
        assertEquals(id, lastMessage()[8]);
        assertEquals(1, lastMessage()[7]);
    }

    @Test
    public void bidIsTurnedDownWithoutAPlaceOrMoneyOrWhenTheSellerWouldKeepFourteen()
    {
        short id = id(0, 0, 5);
        bid(id, value(id));
        assertEquals("no free place", 0, GameState.findClub(id));
        freePlace();
        // One more than the room for the fee, so the balance falls one short of it.
        GameState.costWages = 10000000 - value(id) * 250000 + 1;
        bid(id, value(id));
        assertEquals("not enough money", 0, GameState.findClub(id));
        GameState.costWages = 0;
        // Only the seller's count byte changes: with 14 the bid is refused, with 15 it goes
        // through.
        GameState.records[0][18 + 35] = 14;
        bid(id, value(id));
        assertEquals("the seller keeps only 14", 0, GameState.findClub(id));
        GameState.records[0][18 + 35] = 15;
        bid(id, value(id));
        // findClub packs the block into the low byte and the record above it.
        assertEquals(GameState.ownBlock | GameState.ownRecord << 8, GameState.findClub(id));
    }

    @Test
    public void saleCompletesOnlyTheOfferForThePlayerOfTheOpenedMessage()
    {
        short listed = id(GameState.ownBlock, GameState.ownRecord, 3);
        short other = id(GameState.ownBlock, GameState.ownRecord, 4);
        GameState.playerFlags[listed] |= 1;
        GameState.setMode(2);
        GameState.update(0);
        assertEquals(listed, GameState.rankC);
        // The offer is the value plus a quarter of it rounded up: value 10 gives 10 + 13/4 = 13.
        assertEquals(value(listed) + (value(listed) + 3) / 4, GameState.bonus);
        short[] offer = lastMessage();
        assertEquals(2, offer[11]);
        assertEquals(14, offer[10]);
        assertEquals(listed, offer[8]);

        GameState.recordId = other;
        // Result 1 leaves the squad as it was: while recordId holds another player, even the offer
        // for the listed one is not completed.
        assertEquals(1, GameState.acceptOffer(GameState.rankA, GameState.rankB, other));
        assertEquals(1, GameState.acceptOffer(GameState.rankA, GameState.rankB, listed));
        assertEquals(20, size(GameState.ownBlock, GameState.ownRecord));
        GameState.recordId = listed;
        // Once recordId names the listed player, the sale goes through: findClub finds him in no
        // club, and his listing bit is cleared.
        assertEquals(0, GameState.acceptOffer(GameState.rankA, GameState.rankB, listed));
        assertEquals(-1, GameState.findClub(listed));
        assertEquals(19, size(GameState.ownBlock, GameState.ownRecord));
        assertEquals(0, GameState.playerFlags[listed] & 1);
    }

    @Test
    public void searchKeepsToItsLeagueKindValueAttributesAndAges()
    {
        FrameDecoder.saveData = new byte[7];
        // The search reads these FrameDecoder fields as its screen would leave them; each result
        // must be outside the manager's club and meet the byte limits asserted below.
        FrameDecoder.musicId = GameState.teamCount;
        FrameDecoder.teamIndex = 1;
        FrameDecoder.selectedSlot = 3;
        FrameDecoder.saveData[0] = 80;
        GameState.setFilter(1);
        assertTrue(GameState.menuEntries > 0);
        for (int i = 0; i < GameState.menuEntries; i++)
        {
            byte[] player = MatchSimulator.decodeRecord(GameState.entryIds[i], null);
            int club = GameState.findClub(GameState.entryIds[i]);
            assertTrue(club != (GameState.ownBlock | GameState.ownRecord << 8));
            assertTrue(player[24] != 0 && player[16] >= 80 && player[26] <= 23 && player[27] <= 16);
        }
        FrameDecoder.musicId = 0;
        FrameDecoder.matchIndex = 2;
        FrameDecoder.teamIndex = 0;
        FrameDecoder.selectedSlot = 19;
        FrameDecoder.saveData[0] = 0;
        GameState.setFilter(0);
        assertEquals("the club's two goalkeepers", 2, GameState.menuEntries);
        assertEquals(2, GameState.findClub(GameState.entryIds[1]) >> 8);
    }

    @Test
    public void daysCostWagesAndHomeMatchesEarn()
    {
        int wages = 0;
        for (int i = 0; i < 20; i++)
        {
            wages += GameState.homeSquad[i][27];
        }
        GameState.setMode(2);
        GameState.update(0);
        // A day costs the summed byte 27 of the 20 players, times 1000 over 7, truncated: a sum of
        // 140 costs 20,000.
        assertEquals(wages * 1000 / 7, GameState.costWages);

        MatchSimulator.homeSide = 0;
        GameState.matchInfo[5] = 1;
        GameState.matchStats[0] = 2;
        GameState.matchStats[1] = 0;
        GameState.setMode(6);
        // Byte 34 is read unsigned and earns 20,000 per unit at home: a stored -56 reads 200 and
        // earns 4,000,000.
        assertEquals((GameState.records[GameState.ownBlock][own + 34] & 255) * 20000, GameState.incomeBonus);
        assertEquals(100000, GameState.incomeExtra);

        MatchSimulator.homeSide = 1;
        GameState.setMode(6);
        // With homeSide 1 and the same score, a second setMode(6) changes neither total.
        assertEquals("an away defeat earns nothing", 100000, GameState.incomeExtra);
        assertEquals((GameState.records[GameState.ownBlock][own + 34] & 255) * 20000, GameState.incomeBonus);
    }
}
