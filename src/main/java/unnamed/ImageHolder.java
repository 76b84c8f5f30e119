/*
 * Wraps a MIDP Image. setImage casts whatever it gets to Image, and createGraphics returns a new
 * GraphicsWrapper that draws onto that image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder
{
    Image image;

    public final void setImage(Object o)
    {
        image = (Image)o;
    }

    public final GraphicsWrapper createGraphics()
    {
        GraphicsWrapper wrapper = new GraphicsWrapper();
        wrapper.setGraphics(image.getGraphics());
        return wrapper;
    }

    public final int getWidth()
    {
        return image.getWidth();
    }

    public final int getHeight()
    {
        return image.getHeight();
    }
}
