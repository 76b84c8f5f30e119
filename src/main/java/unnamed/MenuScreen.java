package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "more games" menu: the entries of one section of /moregames shown as a list. /moregames is
 * UTF-8 text: a line "[name]" starts the section that open("name") shows, and every other
 * non-empty line is one entry of it. UP/DOWN (or 2/8) move the highlight; the right soft key or
 * BACK closes the menu. A subclass paints the background (render).
 */
public abstract class MenuScreen
{
    private static final int MARGIN = 24;
    private Object[] fonts;
    private String text;
    private String[] entries = new String[0];
    private boolean shown;
    private int selected;
    private int top;

    public abstract void render(GraphicsWrapper g);

    /**
     * The menu fonts (FrameDecoder.getMenuFonts): entries are drawn in fonts[0], the highlighted
     * one in fonts[2].
     */
    public void setFonts(Object[] fonts)
    {
        this.fonts = fonts;
    }

    public void setData(byte[] data)
    {
        text = null;
        if (data != null)
        {
            try
            {
                text = new String(data, "UTF-8");
            }
            catch (Exception e)
            {
                // every MIDP phone reads UTF-8
            }
        }
    }

    /** True when /moregames has at least one entry. */
    public boolean isLoaded()
    {
        return entries(null).length > 0;
    }

    public void open(String section)
    {
        entries = entries(section);
        selected = 0;
        top = 0;
        shown = true;
    }

    public boolean isReady()
    {
        return shown;
    }

    /** Scrolls the list so that the highlighted entry is in view. */
    public void update()
    {
        int rows = (320 - 2 * MARGIN) / rowHeight(font(0));
        if (selected < top)
        {
            top = selected;
        }
        if (selected >= top + rows)
        {
            top = selected - rows + 1;
        }
    }

    public void draw(GraphicsWrapper g)
    {
        render(g);
        Graphics graphics = g.graphics;
        int rowHeight = rowHeight(font(0));
        for (int i = top; i < entries.length && MARGIN + (i - top + 1) * rowHeight <= 320 - MARGIN; ++i)
        {
            int y = MARGIN + (i - top) * rowHeight;
            graphics.setFont(font(i == selected ? 2 : 0));
            if (i == selected)
            {
                graphics.setColor(0x204080);
                graphics.fillRect(8, y, 224, rowHeight);
            }
            graphics.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
            graphics.drawString(entries[i], 120, y + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** keyFlags: a GameCanvas key flag. */
    public void onKey(int keyFlags)
    {
        if ((keyFlags & (1 | 512)) != 0 && selected > 0)
        {
            --selected;
        }
        if ((keyFlags & (2 | 32768)) != 0 && selected < entries.length - 1)
        {
            ++selected;
        }
        if ((keyFlags & (64 | 524288)) != 0)
        {
            shown = false;
        }
    }

    private Font font(int item)
    {
        return (Font)fonts[item];
    }

    private static int rowHeight(Font font)
    {
        return font.getHeight() + 6;
    }

    /** The entries of the named section, or of all sections when name is null. */
    private String[] entries(String name)
    {
        Vector found = new Vector();
        boolean inSection = false;
        int start = 0;
        while (text != null && start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.startsWith("[") && line.endsWith("]"))
            {
                inSection = name == null || name.equals(line.substring(1, line.length() - 1));
            }
            else if (line.length() > 0 && inSection)
            {
                found.addElement(line);
            }
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }
}
