package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/*
 * The start: the game's own MIDlet. It creates GameCanvas, shows it, starts it once and drives the
 * frame loop on the display's event thread, so that logic and painting never overlap: each tick
 * dispatches the queued key events, runs one logic step at the game time and repaints.
 */
public final class GameMIDlet extends SDKMIDlet implements Runnable
{
    private static final int TICK = 70;
    private GameCanvas canvas;
    private Timer timer;
    private boolean queued;

    protected final void startApp()
    {
        if(canvas != null)
        {
            a();
            return;
        }
        a = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                if(!queued)
                {
                    queued = true;
                    Display.getDisplay(GameMIDlet.this).callSerially(GameMIDlet.this);
                }
            }
        }, TICK, TICK);
    }

    protected final void pauseApp()
    {
        b();
    }

    protected final void destroyApp(boolean unconditional)
    {
        if(timer != null)
        {
            timer.cancel();
        }
    }

    public final void a()
    {
        if(a_3)
        {
            super.a();
            GameCanvas.resetInput();
            canvas.listener.resume();
        }
    }

    public final void b()
    {
        if(!a_3)
        {
            super.b();
            canvas.listener.pause();
        }
    }

    public final void run()
    {
        queued = false;
        if(!a_3)
        {
            canvas.dispatchEvents();
            canvas.listener.onTime(System.currentTimeMillis() - a_4);
            canvas.repaint();
        }
    }
}
