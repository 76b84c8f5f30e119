package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * J13: a quick match loads in GameController state 5 (every replay and pitch file must load, or
 * the loading screen loops), then a chance is replayed the way MatchSimulator.updateTiming starts
 * one: HighlightPlayer.pickEntry, setMode and screen 42. The pitch view shows the ball moving for
 * the length of the clip, then the game is back on the commentary, screen 31.
 */
public class HighlightTest
{
    private static final int BALL = 0xfafafa;

    /** Runs on the game's own thread, between two frames. */
    private static void onGameThread(final Runnable task) throws Exception
    {
        final boolean[] done = {false};
        Display.getDisplay(SDKMIDlet.a).callSerially(() -> {
            task.run();
            synchronized (done)
            {
                done[0] = true;
                done.notify();
            }
        });
        synchronized (done)
        {
            while (!done[0])
            {
                done.wait();
            }
        }
    }

    /** The pitch view (y 78..295) as the canvas paints it now. */
    private static int[] pitchView() throws Exception
    {
        final Image image = Image.createImage(240, 320);
        onGameThread(() -> GameRunner.canvas.paint(image.getGraphics()));
        int[] rgb = new int[240 * 218];
        image.getRGB(rgb, 0, 240, 0, 78, 240, 218);
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    private static int ballAt(int[] view)
    {
        for (int i = 0; i < view.length; i++)
        {
            if (view[i] == BALL)
            {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aChanceIsReplayedOnThePitchViewThenTheCommentaryGoesOn() throws Exception
    {
        GameRunner.toMainMenu();
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor(() -> FrameDecoder.currentMode == 26, 5000);

        // the match preview (command 67 prepares the match), then step 28: load and kick off
        onGameThread(() -> {
            FrameDecoder.changeMode(67, false);
            FrameDecoder.runCommand(1, 67, 0, 28);
        });
        GameRunner.waitFor(() -> GameRunner.state() == 4 && FrameDecoder.currentMode == 31, 10000);
        assertTrue("highlights are on by default", HighlightPlayer.isUnlocked());

        // a goal after a cross from the left wing (zone 42), set up by another player
        final int[] clip = {0};
        onGameThread(() -> {
            clip[0] = HighlightPlayer.pickEntry(0x2000000, 42, 5, 7, 2);
            HighlightPlayer.clipIndex = Math.abs(clip[0]) - 1;
            HighlightPlayer.setMode(0, 1, clip[0] < 0 ? 1 : 0);
            FrameDecoder.changeMode(42, false);
        });
        assertNotEquals("a clip for the chance", 0, clip[0]);
        long start = System.currentTimeMillis();
        assertEquals(10, GameState.screenType);

        // the ball is drawn on the pitch view and moves (it may pass behind a player)
        Set<Integer> places = new HashSet<Integer>();
        int seen = 0;
        for (int i = 0; i < 6; i++)
        {
            Thread.sleep(300);
            int ball = ballAt(pitchView());
            if (ball >= 0)
            {
                seen++;
                places.add(ball);
            }
        }
        assertEquals("still replaying", 1, HighlightPlayer.state);
        assertTrue("the ball is on the pitch view", seen >= 4);
        assertTrue("the ball moves", places.size() >= 3);

        GameRunner.waitFor(() -> HighlightPlayer.state == 0, 10000);
        // the clip has 44 frames, one per tick of 70 ms
        assertTrue("played for the clip's length", System.currentTimeMillis() - start > 40 * 70);
        assertEquals(31, FrameDecoder.currentMode);
        assertEquals("the match goes on", 1, GameState.screenType);
    }
}
