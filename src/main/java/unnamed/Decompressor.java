package unnamed;

import java.io.IOException;

/**
 * Reads a resource by name or by the id ResourceLoader.resourceId gave it. Resources are stored
 * plain, so "decompressing" is a plain read.
 */
public final class Decompressor
{
    private byte[] data;
    private int position;

    /** Opens resource id; throws when there is none. */
    public Decompressor(int resourceId) throws IOException
    {
        if ((data = decompress(resourceId)) == null)
        {
            throw new IOException("no resource " + resourceId);
        }
    }

    public int getLength()
    {
        return data.length;
    }

    /** The next big-endian 32-bit value. */
    public int readInt()
    {
        int p = position;
        position += 4;
        return (data[p] & 255) << 24 | (data[p + 1] & 255) << 16 | (data[p + 2] & 255) << 8 | data[p + 3] & 255;
    }

    /** The bytes of resource id, or null when it has no name or is absent. */
    public static byte[] decompress(int id)
    {
        String name = (String)ResourceLoader.names.elementAt(id);
        return name == null ? null : ResourceLoader.readResource(name);
    }

    /**
     * The resource's bytes, copied into buf at off when buf is given (then buf is returned), or
     * null when the resource is absent.
     */
    public static byte[] load(String name, byte[] buf, int off)
    {
        byte[] data = ResourceLoader.readResource(name);
        if (data == null || buf == null)
        {
            return data;
        }
        System.arraycopy(data, 0, buf, off, data.length);
        return buf;
    }
}
