package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Reads the resources shipped in the jar by name. They are stored plain, so nothing is unpacked.
 */
public final class ResourceLoader
{
    /** Filled from resource id 0 at start-up; nothing reads them yet. */
    public static int sampleCount;
    public static int[] samples;

    /** Names by resource id; id 0 is kept free. */
    static Vector names = new Vector();

    static
    {
        names.addElement(null);
    }

    /** The whole resource, or null when it is absent. */
    public static byte[] readResource(String name)
    {
        try
        {
            InputStream in = ResourceLoader.class.getResourceAsStream(name);
            if (in == null)
            {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The byte length of the resource (0 when it is absent). */
    public static int resourceLength(String name)
    {
        byte[] data = readResource(name);
        return data == null ? 0 : data.length;
    }

    /** A number Decompressor.decompress reads the resource by, or -1 when it is absent. */
    public static int resourceId(String name)
    {
        if (readResource(name) == null)
        {
            return -1;
        }
        int id = names.indexOf(name);
        if (id < 0)
        {
            id = names.size();
            names.addElement(name);
        }
        return id;
    }

    /** The PNG resource as an image, or null when it is absent or can't be decoded. */
    public static ImageHolder loadImage(String name)
    {
        try
        {
            byte[] data = readResource(name);
            ImageHolder holder = new ImageHolder();
            holder.setImage(Image.createImage(data, 0, data.length));
            return holder;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The resource as big-endian 16-bit values, or null when it is absent. */
    public static short[] loadShorts(String name, boolean flag)
    {
        byte[] data = readResource(name);
        if (data == null)
        {
            return null;
        }
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = (short)((data[2 * i] & 255) << 8 | data[2 * i + 1] & 255);
        }
        return values;
    }

    /** The resource as big-endian 32-bit values, or null when it is absent. */
    public static int[] loadInts(String name, boolean flag)
    {
        byte[] data = readResource(name);
        if (data == null)
        {
            return null;
        }
        int[] values = new int[data.length >> 2];
        for (int i = 0; i < values.length; i++)
        {
            int p = 4 * i;
            values[i] = (data[p] & 255) << 24 | (data[p + 1] & 255) << 16 | (data[p + 2] & 255) << 8 | data[p + 3] & 255;
        }
        return values;
    }

    /** As Decompressor.load. */
    public static byte[] decompress(String name, byte[] buf, int off)
    {
        return Decompressor.load(name, buf, off);
    }
}
