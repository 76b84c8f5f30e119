package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J25: the manager's profile shows his name, his club and, page by page, his past seasons. */
public class ManagerProfileTest
{
    @Test
    public void profileShowsNameClubAndPastSeasonsPageByPage() throws Exception
    {
        Career.start();
        Career.playSeason();
        Career.playSeason();
        Career.open(20);

        assertEquals("S.Taylor", Career.text(FrameDecoder.slotValues[0]));
        assertEquals("England", Career.text(FrameDecoder.slotValues[1]));
        byte[] league = GameState.records[GameState.ownBlock];
        assertEquals(new String(league, 18 + 88 * GameState.ownRecord, 16).trim(), Career.text(FrameDecoder.slotValues[2]).trim());
        assertSeason(0);

        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, FrameDecoder.slotValues[3]);
        assertSeason(1);
        GameRunner.press(GameRunner.UP);
        assertSeason(0);
    }

    /** The page shows the season that many seasons back: position, cup and league cup rounds. */
    private static void assertSeason(int back) throws Exception
    {
        byte[] row = GameState.pastSeasons[back];
        assertEquals(row[0], FrameDecoder.slotValues[4]);
        assertEquals(round(115, row[1]), Career.text(FrameDecoder.slotValues[5]));
        assertEquals(round(129, row[2]), Career.text(FrameDecoder.slotValues[6]));
    }

    private static String round(int text, int round)
    {
        if (round < 0)
        {
            return "-";
        }
        CharSlice slice = ImageLoader.load(text + round, null);
        return new String(slice.chars, 0, slice.length());
    }
}
