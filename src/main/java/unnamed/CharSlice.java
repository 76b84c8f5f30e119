package unnamed;

/**
 * A small growable run of chars: the texts the menus draw, and the builder they are put
 * together in.
 */
public final class CharSlice
{
    char[] chars;
    int length;

    public CharSlice()
    {
        chars = new char[16];
    }

    /** An empty slice; the kind is always 0 and is not kept. */
    public CharSlice(byte kind)
    {
        this();
    }

    /** A copy of src[off, off+len). */
    public CharSlice(char[] src, int off, int len)
    {
        chars = new char[len];
        System.arraycopy(src, off, chars, 0, len);
        length = len;
    }

    public int length()
    {
        return length;
    }

    public char charAt(int index)
    {
        return chars[index];
    }

    public CharSlice slice(int start, int end)
    {
        return new CharSlice(chars, start, end - start);
    }

    public CharSlice copy()
    {
        return new CharSlice(chars, 0, length);
    }

    /** Grows with '\0' or cuts the slice to len chars. */
    public void setLength(int len)
    {
        ensure(len);
        for (int i = length; i < len; i++)
        {
            chars[i] = '\0';
        }
        length = len;
    }

    public void setCharAt(int index, char ch)
    {
        chars[index] = ch;
    }

    public void appendText(String text)
    {
        int n = text.length();
        ensure(length + n);
        text.getChars(0, n, chars, length);
        length += n;
    }

    public void appendSlice(CharSlice slice)
    {
        ensure(length + slice.length);
        System.arraycopy(slice.chars, 0, chars, length, slice.length);
        length += slice.length;
    }

    public void appendInt(int value)
    {
        appendText(String.valueOf(value));
    }

    /**
     * A new slice in which every '\\' followed by a char c is replaced by table[c - '0']. The
     * escape stays as it is where that entry is out of range or null.
     */
    public CharSlice withPalette(CharSlice[] table)
    {
        CharSlice out = new CharSlice();
        for (int i = 0; i < length; i++)
        {
            int k;
            if (chars[i] == '\\' && i + 1 < length && (k = chars[i + 1] - '0') >= 0 && k < table.length && table[k] != null)
            {
                out.appendSlice(table[k]);
                i++;
            }
            else
            {
                out.ensure(out.length + 1);
                out.chars[out.length++] = chars[i];
            }
        }
        return out;
    }

    private void ensure(int len)
    {
        if (len > chars.length)
        {
            char[] bigger = new char[Math.max(len, chars.length * 2)];
            System.arraycopy(chars, 0, bigger, 0, length);
            chars = bigger;
        }
    }
}
