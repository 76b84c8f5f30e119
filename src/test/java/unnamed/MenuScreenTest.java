/*
 * Tests MenuScreen's loading and key handling without a display, using an anonymous subclass whose
 * render draws nothing.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuScreenTest
{
    private static MenuScreen menu(String data)
    {
        MenuScreen menu = new MenuScreen()
        {
            public void render(GraphicsWrapper g)
            {
            }
        };
        // Null data is passed as null rather than as bytes, so the unloaded case can be tested.
        menu.setData(data == null ? null : data.getBytes());
        return menu;
    }

    @Test
    public void loadedOnlyWithEntries()
    {
        // A menu counts as loaded only when its section has at least one entry; a header followed
        // by blank lines is not enough.
        assertFalse(menu(null).isLoaded());
        assertFalse(menu("[mnu]\n\n").isLoaded());
        assertTrue(menu("[mnu]\nOne game\n").isLoaded());
    }

    @Test
    public void backCloses()
    {
        MenuScreen menu = menu("[mnu]\nOne\nTwo\n");
        menu.open("mnu");
        assertTrue(menu.isReady());
        // Key code 2 keeps the open menu ready, while 64 closes it.
        menu.onKey(2);
        assertTrue(menu.isReady());
        menu.onKey(64);
        assertFalse(menu.isReady());
    }
}
