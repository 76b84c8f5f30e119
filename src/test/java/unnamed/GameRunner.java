package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game headless from its start class, as MicroEmulator runs it, and
 * presses keys on its canvas. One game per JVM (the pom forks a JVM per test class).
 */
final class GameRunner
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", GameMIDlet.class.getName()});
        waitFor(() -> SDKMIDlet.a != null && Display.getDisplay(SDKMIDlet.a).getCurrent() instanceof GameCanvas, 10000);
        canvas = (GameCanvas)Display.getDisplay(SDKMIDlet.a).getCurrent();
    }

    /** Starts the game and takes the first choices (English, sound on) to the main menu. */
    static void toMainMenu() throws Exception
    {
        start();
        waitFor(() -> state() == 1, 20000);
        press(FIRE);
        waitFor(() -> FrameDecoder.currentMode == 1, 5000);
        press(FIRE);
        waitFor(() -> state() == 4, 20000);
    }

    /** GameController's state: 1 the first menu, 2 logos, 4 the main menus, 5 loading a match. */
    static int state() throws Exception
    {
        java.lang.reflect.Field field = GameController.class.getDeclaredField("state");
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** Presses and releases a key, then lets the game run a few frames, however slow they come. */
    static void press(int key) throws Exception
    {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(3);
    }

    /** Waits until the game has run n more frames. */
    static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            long time = GameController.lastTime;
            waitFor(() -> GameController.lastTime != time, 10000);
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
