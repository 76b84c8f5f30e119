package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J10, J11: a new career by key presses, with a typed name and a chosen club, reaches the hub; Continue brings it back. */
public class CareerTest
{
    /** Text in slot of the screen's text buffers (what the screen shows there). */
    private static String shown(int slot) throws Exception
    {
        java.lang.reflect.Field field = FrameDecoder.class.getDeclaredField("buffers");
        field.setAccessible(true);
        CharSlice text = ((CharSlice[][]) field.get(null))[0][slot];
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            out.append(text.charAt(i));
        }
        return out.toString();
    }

    private static void type(int... keys) throws Exception
    {
        for (int key : keys)
        {
            GameRunner.press(key);
        }
    }

    @Test
    public void newCareerTakesTheTypedNameAndTheChosenClub() throws Exception
    {
        GameRunner.toMainMenu();
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 64, 5000);
        // keys reach the name screen once it has been drawn
        GameRunner.frames(2);

        // an emptied first name is refused
        type(GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(50, FrameDecoder.currentMode);
        assertEquals("the first name is the empty field", 1, FrameDecoder.slotValues[10]);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(64, FrameDecoder.currentMode);

        // "Al" (2: a, 5 5 5: j k l), then the surname "Ng" (6 6: m n, 4: g) for "Taylor"
        type('2', '5', '5', '5');
        GameRunner.press(GameRunner.DOWN);
        type(GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT);
        type('6', '6', '4');
        GameRunner.press(GameRunner.FIRE);
        assertEquals(65, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(25, FrameDecoder.currentMode);

        // the next league, then its second club
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 5, 5000);
        assertEquals(1, GameState.ownBlock);
        assertEquals(1, GameState.ownRecord);
        assertEquals("Al", shown(0));
        assertEquals("A.Ng", shown(8));
        byte[] league = GameState.records[1];
        int length = 0;
        while (league[18 + 88 + length] != 0)
        {
            length++;
        }
        assertEquals(new String(league, 18 + 88, length, "UTF-8"), shown(2));
        assertTrue("the new career is saved", RecordStorage.hasRecord(1));

        // Continue from the main menu brings the saved manager and club back
        java.util.Arrays.fill(FrameDecoder.titleChars, (char) 0);
        java.util.Arrays.fill(FrameDecoder.hintChars, (char) 0);
        GameState.ownBlock = 0;
        GameState.ownRecord = 0;
        // the office's Main menu entry (from Continue: right to Inbox, up to the last row)
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("the main menu", 2, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(3, FrameDecoder.currentMode);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 5, 5000);
        assertEquals(1, GameState.ownBlock);
        assertEquals(1, GameState.ownRecord);
        assertEquals("A.Ng", shown(8));
    }
}
