/*
 * Passes every lifecycle, timing, draw and key call from the canvas to a GameController built from
 * that same canvas, so the canvas only sees the EventSink interface. The class also holds static
 * helpers for clamping, checked time differences and reading big- or little-endian integers from
 * arrays.
 */
package unnamed;

public final class EventForwarder implements EventSink
{
    private GameController target;
    EventForwarder(){}

    public static int min(int first, int second)
    {
        if(first > second)
        {
            return second;
        }
        return first;
    }

    public static int max(int first, int second)
    {
        if(first < second)
        {
            return second;
        }
        return first;
    }

    public static int zeroIfGreater(int value, int limit)
    {
        if(value > limit)
        {
            return 0;
        }
        return value;
    }

    /**
     * Subtracts end from start and keeps the result only if it fits in 0..65535; otherwise it
     * returns 5000. For example, start 1200 and end 1000 gives 200, but start 1000 and end 1200
     * gives -200, which fails the mask check and becomes 5000.
     */
    public static int timeDifference(long start, long end)
    {
        int diff = (int)(start - end);
        if(diff != (diff & 0xFFFF))
        {
            new StringBuffer().append("Failed sanity check: ").append(diff).append(" (").append(start).append(",").append(end).append(")").toString();
            diff = 5000;
        }
        return diff;
    }

    /**
     * Little-endian: data[i] is the lowest byte, so bytes 01 02 00 00 give 0x0201 = 513.
     */
    public static int readIntLE(byte[] data, int i)
    {
        return (data[i + 3] & 0xff) << 24 | (data[i + 2] & 0xff) << 16 | (data[i + 1] & 0xff) << 8 | data[i] & 0xff;
    }

    public static int readIntBE(byte[] data, int i)
    {
        return (data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff;
    }

    public static short readShortBE(byte[] data, int i)
    {
        return (short)((data[i] & 0xff) << 8 | data[i + 1] & 0xff);
    }

    /**
     * Only the low 8 bits of each of the two shorts are used, just as with bytes in readShortBE.
     */
    public static short readShortFromArray(short[] values, int i)
    {
        return (short)((values[i] & 0xff) << 8 | values[i + 1] & 0xff);
    }

    public EventForwarder(GameCanvas canvas)
    {
        target = new GameController(canvas);
    }

    public final void tick()
    {
        target.tick();
    }

    public final void onTime(long time)
    {
        target.onTime(time);
    }

    public final void onDraw(GraphicsWrapper frame)
    {
        target.onDraw(frame);
    }

    public final void resume()
    {
        target.resume();
    }

    public final void pause()
    {
        target.pause();
    }

    public final void onEvent(int key, long time)
    {
        target.onEvent(key, time);
    }

    public final void onEventRelease(int key, long time)
    {
        target.onEventRelease(key, time);
    }
}
