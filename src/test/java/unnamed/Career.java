package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

/**
 * Test helper: runs code on the game's thread (where the frame loop runs) and starts a career
 * through the first commit's own entries, as the career menus do: step 77 (new career), 109
 * (default manager name), 27 (commit), 71 (club colours), then the club office (screen 5).
 */
final class Career
{
    interface Action
    {
        void run() throws Exception;
    }

    static void onGame(final Action action) throws Exception
    {
        final Object lock = new Object();
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(SDKMIDlet.a).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    action.run();
                }
                catch (Throwable t)
                {
                    failure[0] = t;
                }
                synchronized (lock)
                {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });
        synchronized (lock)
        {
            while (!done[0])
            {
                lock.wait(1000);
            }
        }
        if (failure[0] != null)
        {
            throw new AssertionError(failure[0]);
        }
    }

    static void step(final int step) throws Exception
    {
        onGame(() -> FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, step));
    }

    /** Boots to the main menu and starts a career at the first club; ends on screen 5. */
    static void start() throws Exception
    {
        GameRunner.toMainMenu();
        begin();
    }

    /** Starts a career at the first club from the main menu or the club office; ends on screen 5. */
    static void begin() throws Exception
    {
        step(77);
        step(109);
        step(27);
        step(71);
        open(5);
    }

    /**
     * Plays the days to the end of the season as the frame loop would, going on after each stop
     * (matches are not played, special events take their last option).
     */
    static void playSeason() throws Exception
    {
        onGame(() -> {
            int season = GameState.seasonOffset;
            while (GameState.seasonOffset == season)
            {
                if (GameState.screenType == 11)
                {
                    FrameDecoder.langTable[27] = 3;
                    FrameDecoder.runCommand(1, FrameDecoder.currentMode, 0, 121);
                }
                GameState.setMode(2);
                GameState.update(0);
            }
            GameState.setMode(3);
        });
    }

    /**
     * Continue in the club office (its highlighted entry): the days run to the next match day,
     * each special event on the way (screen 54) answered with its first option, also one raised
     * the day before, whose answer opens the match's preview (step 121), from which Back goes to
     * the office, until the office shows that day (its slots are refreshed after the day step).
     */
    static void continueToMatchDay() throws Exception
    {
        GameRunner.press(GameRunner.FIRE);
        while (!GameState.skipAllowed || FrameDecoder.currentMode == 54)
        {
            GameRunner.waitFor(() -> GameState.skipAllowed || FrameDecoder.currentMode == 54, 10000);
            if (FrameDecoder.currentMode == 54)
            {
                GameRunner.press(GameRunner.FIRE);
            }
        }
        if (FrameDecoder.currentMode == 66)
        {
            GameRunner.press(GameRunner.SOFT_RIGHT);
            GameRunner.waitFor(() -> FrameDecoder.currentMode == 5, 5000);
        }
        GameRunner.waitFor(() -> GameState.getRound(GameState.currentDay) == FrameDecoder.slotValues[230], 5000);
    }

    /** Opens a screen as the club office's entries do, and lets it be drawn (keys need that). */
    static void open(final int screen) throws Exception
    {
        onGame(() -> FrameDecoder.changeMode(screen, false));
        Thread.sleep(300);
    }

    /** A text of buffers[0], where screens find their dynamic texts. */
    static String text(int slot) throws Exception
    {
        java.lang.reflect.Field field = FrameDecoder.class.getDeclaredField("buffers");
        field.setAccessible(true);
        CharSlice slice = ((CharSlice[][]) field.get(null))[0][slot];
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < slice.length(); i++)
        {
            out.append(slice.charAt(i));
        }
        return out.toString();
    }
}
