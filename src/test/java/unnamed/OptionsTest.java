package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J5: an option changed from the main menu is kept in the settings block for the next start. */
public class OptionsTest
{
    @Test
    public void musicSwitchedOffInOptionsIsStored() throws Exception
    {
        GameRunner.toMainMenu();
        for (int i = 0; i < 3; i++)
        {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 48, 5000);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor(() -> FrameDecoder.currentMode != 48, 5000);
        byte[] block = ResourceStore.readLanguageBlock(0);
        assertEquals("music off is cell 1 = 1", 1, EventForwarder.readIntBE(block, 4));
        assertEquals("sound still on", 0, EventForwarder.readIntBE(block, 8));
    }
}
