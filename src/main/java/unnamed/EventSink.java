/*
 * Callbacks the canvas drives: per-frame tick and draw, pause and resume, and timed key press and
 * release.
 */
package unnamed;

public interface EventSink
{
    public void tick();
    public void pause();
    public void resume();
    public void onTime(long time);
    public void onDraw(GraphicsWrapper frame);
    public void onEvent(int key, long time);
    public void onEventRelease(int key, long time);
}
