package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A sprite: frames cut from one indexed PNG, with one image per palette. NAME.spr (big-endian):
 * u8 version 1, u8 N frames, N x {s16 x, s16 y, u16 w, u16 h, s16 offset x, s16 offset y}, u8 P
 * extra palettes, u8 C colours per palette, P*C*3 RGB bytes. A palette replaces PLTE entries
 * 0..C-1 of NAME.png; the chunk's CRC-32 is then recomputed, as the PNG decoder checks it.
 */
public final class Sprite
{
    private static int[] crcTable;

    private ImageHolder[] images;
    /** Six values per frame: x, y, w, h, offset x, offset y. */
    private int[] frames;
    private int count;

    private Sprite(byte[] spr)
    {
        count = spr[1] & 255;
        frames = new int[count * 6];
        for (int i = 0; i < frames.length; i++)
        {
            int value = (spr[2 + 2 * i] & 255) << 8 | spr[3 + 2 * i] & 255;
            int field = i % 6;
            frames[i] = field == 2 || field == 3 ? value : (short)value;
        }
    }

    /** NAME.spr and NAME.png; the name may carry ".spr" or not. Palette 0 is the PNG's own. */
    public static Sprite load(String sprName)
    {
        String base = sprName.endsWith(".spr") ? sprName.substring(0, sprName.length() - 4) : sprName;
        byte[] png = ResourceLoader.readResource(base + ".png");
        return create(png, png.length, base + ".spr");
    }

    /**
     * The sprite with palCount images: image p has PLTE entries 0..colorsPerPal-1 taken from
     * pals[palOff + p*colorsPerPal*3 ...] (as many as the PLTE has). flag is not needed: entry 0
     * stays transparent through tRNS.
     */
    public static Sprite load(String sprName, byte[] pals, int palOff, int colorsPerPal, int palCount, boolean flag)
    {
        String base = sprName.endsWith(".spr") ? sprName.substring(0, sprName.length() - 4) : sprName;
        byte[] png = ResourceLoader.readResource(base + ".png");
        Sprite sprite = new Sprite(ResourceLoader.readResource(base + ".spr"));
        sprite.images = new ImageHolder[palCount];
        for (int p = 0; p < palCount; p++)
        {
            sprite.images[p] = recolour(png, png.length, pals, palOff + p * colorsPerPal * 3, colorsPerPal);
        }
        return sprite;
    }

    /** The sprite of PNG bytes png[0, pngLen) (palette 0) and the frame table in sprName. */
    public static Sprite create(byte[] png, int pngLen, String sprName)
    {
        byte[] spr = ResourceLoader.readResource(sprName);
        Sprite sprite = new Sprite(spr);
        int p = 2 + sprite.count * 12;
        int extra = spr[p] & 255;
        int colours = spr[p + 1] & 255;
        sprite.images = new ImageHolder[1 + extra];
        sprite.images[0] = ImageLoader.decode(png, 0, pngLen);
        for (int i = 1; i <= extra; i++)
        {
            sprite.images[i] = recolour(png, pngLen, spr, p + 2 + (i - 1) * colours * 3, colours);
        }
        return sprite;
    }

    private static ImageHolder recolour(byte[] png, int len, byte[] pals, int off, int colours)
    {
        byte[] copy = new byte[len];
        System.arraycopy(png, 0, copy, 0, len);
        int start = paletteOffset(copy, len);
        int entries = ((copy[start - 6] & 255) << 8 | copy[start - 5] & 255) / 3;
        System.arraycopy(pals, off, copy, start, Math.min(colours, entries) * 3);
        updatePalette(copy, start);
        return ImageLoader.decode(copy, 0, len);
    }

    /** Offset of the PLTE chunk's data in png[0, len), or -1 when it has none. */
    public static int paletteOffset(byte[] png, int len)
    {
        for (int p = 8; p + 8 <= len; p += 12 + ((png[p] & 255) << 24 | (png[p + 1] & 255) << 16 | (png[p + 2] & 255) << 8 | png[p + 3] & 255))
        {
            if (png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E')
            {
                return p + 8;
            }
        }
        return -1;
    }

    /** Stores the CRC-32 of the PLTE chunk whose data starts at start after its data. */
    public static void updatePalette(byte[] png, int start)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int len = (png[start - 8] & 255) << 24 | (png[start - 7] & 255) << 16 | (png[start - 6] & 255) << 8 | png[start - 5] & 255;
        int crc = -1;
        for (int i = start - 4; i < start + len; i++)
        {
            crc = crcTable[(crc ^ png[i]) & 255] ^ (crc >>> 8);
        }
        crc = ~crc;
        int p = start + len;
        png[p] = (byte)(crc >> 24);
        png[p + 1] = (byte)(crc >> 16);
        png[p + 2] = (byte)(crc >> 8);
        png[p + 3] = (byte)crc;
    }

    /**
     * Draws frame of image palette at (x, y) plus the frame's offset. A frame out of range draws
     * nothing; a palette out of range draws palette 0. An anchor without a horizontal or a
     * vertical part takes LEFT or TOP for it, as MIDP's drawRegion wants both.
     */
    public void draw(GraphicsWrapper g, int x, int y, int frame, int palette, int anchor)
    {
        if (frame < 0 || frame >= count)
        {
            return;
        }
        if (palette < 0 || palette >= images.length)
        {
            palette = 0;
        }
        if ((anchor & 13) == 0)
        {
            anchor |= 4;
        }
        if ((anchor & 50) == 0)
        {
            anchor |= 16;
        }
        int base = frame * 6;
        g.drawRegion(images[palette], frames[base], frames[base + 1], frames[base + 2], frames[base + 3], 0, x + frames[base + 4], y + frames[base + 5], anchor);
    }

    /** Width of the frame, at least 1 (also for a frame out of range). */
    public int frameWidth(int frame)
    {
        return frame >= 0 && frame < count && frames[frame * 6 + 2] > 0 ? frames[frame * 6 + 2] : 1;
    }

    /** Height of the frame, at least 1 (also for a frame out of range). */
    public int frameHeight(int frame)
    {
        return frame >= 0 && frame < count && frames[frame * 6 + 3] > 0 ? frames[frame * 6 + 3] : 1;
    }

    public int frameOffsetX(int frame)
    {
        return frames[frame * 6 + 4];
    }

    public int frameOffsetY(int frame)
    {
        return frames[frame * 6 + 5];
    }

    public int frameCount()
    {
        return count;
    }

    /**
     * Makes this font sprite and palette the text font of ImageLoader: frame 0's height picks the
     * size (under 12 small, under 18 medium, else large), the palette picks the colour from
     * ImageLoader.colours. Returns the Font.
     */
    public Object getFrame(int palette)
    {
        int height = frameHeight(0);
        ImageLoader.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, height < 12 ? Font.SIZE_SMALL : height < 18 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        ImageLoader.colour = ImageLoader.colours[palette & 7];
        return ImageLoader.font;
    }

    public void release()
    {
        images = null;
    }
}
