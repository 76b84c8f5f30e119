package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Makes images and graphics targets, and draws the texts of the current language with a MIDP Font
 * through GraphicsWrapper's Graphics. The current font
 * and colour are chosen by Sprite.getFrame(palette) on a menu's font sprite.
 */
public final class ImageLoader
{
    /** Text colours by font palette: white, yellow, black, grey, light blue, red, green, orange. */
    static final int[] colours = {0xFFFFFF, 0xFFFF00, 0x000000, 0x808080, 0x80C0FF, 0xFF4040, 0x40FF40, 0xFF8000};

    /** The current font (null until a font sprite picks one: then the default font) and colour. */
    static Font font;
    static int colour = 0xFFFFFF;

    private static GraphicsWrapper target;
    private static int variant;

    public static GraphicsWrapper createFrame()
    {
        return new GraphicsWrapper();
    }

    /** A blank mutable image. */
    public static ImageHolder createImage(int width, int height)
    {
        ImageHolder holder = new ImageHolder();
        holder.setImage(Image.createImage(width, height));
        return holder;
    }

    public static ImageHolder decode(byte[] data, int off, int len)
    {
        ImageHolder holder = new ImageHolder();
        holder.setImage(Image.createImage(data, off, len));
        return holder;
    }

    /** Texts are drawn on g from now on; the current font stays. */
    public static void beginFrame(GraphicsWrapper g)
    {
        target = g;
    }

    /** The screen set now shown (2 main menu, 3 start-up menu, 4 more-games menu). */
    public static void setVariant(int value)
    {
        variant = value;
    }

    /** Text textId of the current language; empty when there is none. */
    public static CharSlice load(int textId, CharSlice reuse)
    {
        char[][] texts = ResourceStore.texts;
        if (texts == null || textId < 0 || textId >= texts.length)
        {
            return new CharSlice((byte)0);
        }
        return new CharSlice(texts[textId], 0, texts[textId].length);
    }

    /** Draws t[start, start+len) at (x, y); every MIDP anchor works, VCENTER included. */
    public static void draw(CharSlice t, int start, int len, int x, int y, int anchor)
    {
        Graphics g = target.graphics;
        Font f = currentFont();
        g.setFont(f);
        g.setColor(colour);
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= f.charsWidth(t.chars, start, len) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= f.charsWidth(t.chars, start, len);
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= f.getHeight() >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= f.getHeight();
        }
        else if ((anchor & Graphics.BASELINE) != 0)
        {
            y -= f.getBaselinePosition();
        }
        g.drawChars(t.chars, start, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Word-wraps t[start, start+len) to maxWidth pixels in the current font, breaking at spaces,
     * at '\n' and inside words too long for a line. Result: [0] line count, [1+L] start of line L,
     * [1+count] end of the last line.
     */
    public static short[] wrapLines(CharSlice t, int start, int len, short[] reuse, int maxWidth, short maxLines)
    {
        short[] lines = reuse != null && reuse.length >= maxLines + 2 ? reuse : new short[maxLines + 2];
        Font f = currentFont();
        char[] c = t.chars;
        int end = start + len;
        int pos = start;
        int count = 0;
        while (pos < end && count < maxLines)
        {
            lines[1 + count] = (short)pos;
            int i = pos;
            int space = -1;
            while (i < end && c[i] != '\n')
            {
                if (c[i] == ' ')
                {
                    space = i;
                }
                if (i > pos && f.charsWidth(c, pos, i + 1 - pos) > maxWidth)
                {
                    break;
                }
                i++;
            }
            if (i < end && c[i] != '\n' && space > pos)
            {
                i = space;
            }
            pos = i < end && (c[i] == '\n' || c[i] == ' ') ? i + 1 : i;
            count++;
        }
        lines[0] = (short)count;
        lines[1 + count] = (short)pos;
        return lines;
    }

    /** Line height in pixels. */
    public static int lineHeight()
    {
        return currentFont().getHeight();
    }

    /** Draws count lines of a wrapLines result from index firstIdx, one lineHeight() apart. */
    public static void drawLines(CharSlice t, short[] lines, int firstIdx, int count, int x, int y, int anchor)
    {
        for (int i = 0; i < count; i++)
        {
            int lineStart = lines[firstIdx + i];
            int lineEnd = lines[firstIdx + i + 1];
            while (lineEnd > lineStart && t.chars[lineEnd - 1] <= ' ')
            {
                lineEnd--;
            }
            draw(t, lineStart, lineEnd - lineStart, x, y + i * lineHeight(), anchor);
        }
    }

    /** Width of t in pixels in the current font. */
    public static int measure(CharSlice t)
    {
        return currentFont().charsWidth(t.chars, 0, t.length);
    }

    private static Font currentFont()
    {
        return font != null ? font : Font.getDefaultFont();
    }
}
