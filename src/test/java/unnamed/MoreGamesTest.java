/*
 * Walks from the main menu to More games by key presses, then reads the controller's private menu
 * and its fields by reflection. It checks the listed entries against the shipped /moregames text,
 * that the cursor moves, and that going back returns to state 4 and mode 2.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** J4: the main menu offers More games; its list holds the shipped entries; keys move; back returns. */
public class MoreGamesTest
{
    /**
     * Reads a non-public field by reflection; a null owner reads a static field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void moreGamesOpensMovesAndGoesBack() throws Exception
    {
        GameRunner.toMainMenu();
        assertEquals(2, FrameDecoder.currentMode);
        // Four DOWN presses from the main menu's first entry reach More games, and FIRE then opens
        // it as state 8.
        for (int i = 0; i < 4; i++)
        {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        assertEquals(8, GameRunner.state());

        MenuScreen menu = (MenuScreen)field(null, GameController.class, "menu");
        String[] entries = (String[])field(menu, MenuScreen.class, "entries");
        String shipped = new String(ResourceLoader.readResource("/moregames"), "UTF-8");
        assertTrue(entries.length > 1);
        for (String entry : entries)
        {
            // Each entry must appear as a whole line of the shipped text, between two line breaks.
            assertTrue(entry, shipped.contains("\n" + entry + "\n"));
        }
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, field(menu, MenuScreen.class, "selected"));

        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(4, GameRunner.state());
        assertEquals(2, FrameDecoder.currentMode);
    }
}
