/*
 * Boots the game through GameRunner and picks entries by key presses: the second entry on the
 * first screen, then the third entry on the next. Once the game reaches state 4 it checks the
 * active language, the main menu's title text and two settings in langTable. The text helper turns
 * an ImageLoader slice into a String.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J1-J3: the first start, from the start class and by key presses, to the main menu. */
public class BootTest
{
    private static String text(int id)
    {
        CharSlice slice = ImageLoader.load(id, null);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < slice.length(); i++)
        {
            out.append(slice.charAt(i));
        }
        return out.toString();
    }

    @Test
    public void secondLanguageChosenAtBootIsTheMainMenusLanguage() throws Exception
    {
        GameRunner.start();
        GameRunner.waitFor(() -> GameRunner.state() == 1, 20000);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        // Waiting for mode 1 makes the next presses land on the second screen, not on the first.
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 1, 5000);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> GameRunner.state() == 4, 20000);
        // One DOWN from the first entry picked index 1, the second language.
        assertEquals(1, FrameDecoder.activeIndex);
        assertEquals("Menu principal", text(900));
        assertEquals(1, FrameDecoder.langTable[0]);
        assertEquals("music off with the third sound choice", 1, FrameDecoder.langTable[1]);
    }
}
