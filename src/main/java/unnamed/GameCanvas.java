/*
 * Turns MIDP key callbacks into bit flags and timed events, and drives an EventSink with them. Key
 * callbacks record events in a 16-slot ring buffer and OR flags into per-frame masks.
 * dispatchEvents, called once per frame, folds those masks into pressedKeys and then sends the
 * buffered presses and releases to the listener in order. start creates the listener and the
 * drawing frame. paint then hands that frame to the listener's onDraw.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
    private static GameCanvas instance = null;
    private GraphicsWrapper frame;
    public EventSink listener;
    /**
     * The three arrays form one ring buffer indexed together. readIndex == writeIndex means empty,
     * so at most 15 events are pending at once.
     */
    private int[] eventTypes = new int[16];
    private int[] eventKeys = new int[16];
    private long[] eventTimes = new long[16];
    private int writeIndex = 0;
    private int readIndex = 0;
    /**
     * Bit masks built from keyToFlag. They are static, so every canvas instance shares them.
     */
    private static int pressedKeys;
    private static int pressedNow;
    private static int repeatedNow;
    private static int releasedNow;
    /**
     * While this is above zero, key callbacks are ignored. Each dispatchEvents call lowers it by
     * one.
     */
    private static int lockCount;
    private boolean started = false;

    public final int getWidth()
    {
        // The size is fixed at 240x320 whatever the real display is.
        return 240;
    }

    public final int getHeight()
    {
        return 320;
    }

    public GameCanvas()
    {
        instance = this;
    }

    public final void dispatchEvents()
    {
        if(lockCount > 0)
        {
            lockCount--;
        }
        // First clears the keys released since the last dispatch, then adds the ones pressed. A
        // key tapped and released between two dispatches therefore still shows as held for this
        // frame. The releasedNow &= pressedNow step keeps its release bit, so the next dispatch
        // (with pressedNow now 0) clears it from pressedKeys.
        pressedKeys = (pressedKeys & ~releasedNow) | pressedNow;
        releasedNow &= pressedNow;
        pressedNow = 0;
        repeatedNow = 0;
        while(writeIndex != readIndex)
        {
            int type = eventTypes[readIndex];
            // Types 3 and 4 would pass the raw key code through. Other types are converted to a
            // flag first.
            int value = eventTypes[readIndex] != 3 && eventTypes[readIndex] != 4 ? keyToFlag(eventKeys[readIndex]) : eventKeys[readIndex];
            long time = eventTimes[readIndex];
            readIndex++;
            if(readIndex == 16)
            {
                readIndex = 0;
            }
            if(type == 1)//press
            {
                listener.onEvent(value, time);
            }
            if(type == 2)//release
            {
                listener.onEventRelease(value, time);
            }
        }
    }

    /**
     * Maps a key code to a single-bit flag, and the first matching test wins. Digits 48..57 map to
     * 128 << (key - 48), so '3' (51) gives 1024. Star gives 131072, pound gives 262144, and
     * unmapped codes give 0.
     */
    private static int keyToFlag(int key)
    {
        if(key == -1024)
        {
            return 128;
        }
        if(key == -1024)
        {
            return 256;
        }
        if(key == -1024)
        {
            return 512;
        }
        if(key == -1024)
        {
            return 1024;
        }
        if(key == -1024)
        {
            return 2048;
        }
        if(key == -1024)
        {
            return 4096;
        }
        if(key == -1024)
        {
            return 8192;
        }
        if(key == -1024)
        {
            return 16384;
        }
        if(key == -1024)
        {
            return 32768;
        }
        if(key == -1024)
        {
            return 65536;
        }
        if(key == -1024)
        {
            return 131072;
        }
        if(key == -1024)
        {
            return 262144;
        }
        if(key == -1024)
        {
            return 16;
        }
        if(key == -1024)
        {
            return 4;
        }
        if(key == -1024)
        {
            return 8;
        }
        if(key == -1024)
        {
            return 1;
        }
        if(key == -1024)
        {
            return 2;
        }
        if(key == -11)
        {
            return 524288;
        }
        if(key == -1024)
        {
            return 8388608;
        }
        if(key == -1024)
        {
            return 67108864;
        }
        if(key == -1024)
        {
            return 134217728;
        }
        if(key == -1024)
        {
            return 268435456;
        }
        if(key == -1024)
        {
            return 536870912;
        }
        if(key == -1024)
        {
            return 1073741824;
        }
        if(key == -1024)
        {
            return Integer.MIN_VALUE;
        }
        if(key == -1024)
        {
            return 67108864;
        }
        if(key == -1024)
        {
            return 134217728;
        }
        if(key == -1024)
        {
            return 268435456;
        }
        if(key == -1024)
        {
            return 536870912;
        }
        if(key == -1024)
        {
            return 1073741824;
        }
        if(key == -1024)
        {
            return Integer.MIN_VALUE;
        }
        if(key == -1)
        {
            return 1;
        }
        if(key == -2)
        {
            return 2;
        }
        if(key == -3)
        {
            return 4;
        }
        if(key == -4)
        {
            return 8;
        }
        if(key == -5)
        {
            return 16;
        }
        if(key == -6)
        {
            return 32;
        }
        if(key == -8)
        {
            return 8388608;
        }
        if(key == -7)
        {
            return 64;
        }
        if(key == -13)
        {
            return 2097152;
        }
        if(key == -14)
        {
            return 4194304;
        }
        if(key == -11)
        {
            return 524288;
        }
        //digit keys 0-9
        if(key >= 48 && key <= 57)
        {
            return 128 << key - 48;
        }
        if(key == 42)//key star
        {
            return 131072;
        }
        if(key == 35)//key pound
        {
            return 262144;
        }
        return 0;
    }

    public static void resetInput()
    {
        lockCount = 0;
        pressedKeys = 0;
        pressedNow = 0;
        repeatedNow = 0;
        releasedNow = 0;
        // Empties the event buffer by moving the write index onto the read index. This needs a
        // GameCanvas to have been constructed, because instance is used here.
        instance.writeIndex = instance.readIndex;
    }

    protected final void keyPressed(int key)
    {
        if(lockCount > 0)
        {
            return;
        }
        // The event time is the current time minus SDKMIDlet.a.a_4, not the raw clock.
        queueEvent(1, key, System.currentTimeMillis() - SDKMIDlet.a.a_4);
        pressedNow |= keyToFlag(key);
    }

    protected final void keyReleased(int key)
    {
        if(lockCount > 0)
        {
            return;
        }
        releasedNow |= keyToFlag(key);
        queueEvent(2, key, System.currentTimeMillis() - SDKMIDlet.a.a_4);
    }

    protected final void keyRepeated(int key)
    {
        if(lockCount > 0)
        {
            return;
        }
        // Repeats only set a flag; they are never queued, so the listener gets no repeat events.
        repeatedNow |= keyToFlag(key);
    }

    private void queueEvent(int type, int key, long time)
    {
        eventTypes[writeIndex] = type;
        eventKeys[writeIndex] = key;
        eventTimes[writeIndex] = time;
        writeIndex++;
        if(writeIndex == 16)
        {
            writeIndex = 0;
        }
        //on overflow the oldest event is dropped
        if(writeIndex == readIndex)
        {
            readIndex++;
            if(readIndex == 16)
            {
                readIndex = 0;
            }
        }
    }

    protected final void paint(Graphics graphics)
    {
        if(listener != null && frame != null)
        {
            // No drawing happens while SDKMIDlet.a.a_3 is set.
            if(SDKMIDlet.a.a_3)
            {
                return;
            }
            frame.setGraphics(graphics);
            try
            {
                // ImageLoader.beginFrame runs before each onDraw on the same frame.
                ImageLoader.beginFrame(frame);
                listener.onDraw(frame);
            } catch(Exception e)
            {
                //drawing errors are ignored
            }
        }

    }

    public final void start()
    {
        // Repeated calls do nothing, so only one listener and one frame are ever created. paint
        // stays a no-op until frame is assigned at the end.
        if(started)
        {
            return;
        }
        listener = new EventForwarder(this);
        listener.tick();
        setFullScreenMode(true);
        frame = ImageLoader.createFrame();
        started = true;
    }

    protected final void hideNotify()
    {
        SDKMIDlet.a.b();
    }

    protected final void showNotify()
    {
        SDKMIDlet.a.a();
    }
}
