package unnamed;

/**
 * The name editor of screen 64. edit() puts one text buffer under the editor; from then on the
 * keypad edits it on the game's own screen by multi-tap (2 = a b c 2, ..., 9 = w x y z 9,
 * 0 = space 0, 1 = . - ' 1; pressing the same key again within a second changes the last
 * letter), LEFT or CLEAR deletes the last character, and a word starts with a capital. Keys the
 * editor takes are kept from the menus (isBlockedKey). After each change ready is set, and the
 * screen copies the text back with copyChars.
 */
public final class TextInput
{
    public static boolean ready;
    private static final String[] KEYS = {" 0", ".-'1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static final int LEFT = 4;
    private static final int CLEAR = 8388608;
    private static char[] text;
    private static int length;
    private static int lastDigit = -1;
    private static int tapCount;
    private static long lastTime;

    /** Edits buffer[offset, offset+len), at most max characters; inputMode is not used. */
    public static void edit(char[] buffer, int offset, int len, int inputMode, int max)
    {
        text = new char[max];
        length = Math.min(len, max);
        System.arraycopy(buffer, offset, text, 0, length);
        lastDigit = -1;
        ready = false;
    }

    /** Writes the text to target at offset, with a 0 after it when there is room. */
    public static void copyChars(char[] target, int offset, boolean last)
    {
        System.arraycopy(text, 0, target, offset, length);
        if (offset + length < target.length)
        {
            target[offset + length] = 0;
        }
    }

    /** Handles a key (a GameCanvas key flag); true when the editor took it. */
    public static boolean isBlockedKey(int keyFlag)
    {
        if (text == null)
        {
            return false;
        }
        if (keyFlag == LEFT || keyFlag == CLEAR)
        {
            if (length > 0)
            {
                --length;
                ready = true;
            }
            lastDigit = -1;
            return true;
        }
        int digit = 0;
        while (digit < 10 && keyFlag != 128 << digit)
        {
            ++digit;
        }
        if (digit == 10)
        {
            return false;
        }
        long now = System.currentTimeMillis();
        if (digit == lastDigit && now - lastTime < 1000)
        {
            tapCount = (tapCount + 1) % KEYS[digit].length();
            --length;
        }
        else if (length < text.length)
        {
            tapCount = 0;
        }
        else
        {
            return true;
        }
        char c = KEYS[digit].charAt(tapCount);
        if (length == 0 || text[length - 1] == ' ')
        {
            c = Character.toUpperCase(c);
        }
        text[length++] = c;
        lastDigit = digit;
        lastTime = now;
        ready = true;
        return true;
    }
}
