/*
 * Drives TextInput through edit and isBlockedKey and reads the edited text back through copyChars,
 * to check multi-tap entry, deletion and the length limit.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextInputTest
{
    /**
     * Digit keys are single bits from 128 up, shifted by the digit: KEY_2 is 512 and KEY_5 is
     * 4096.
     */
    private static final int KEY_2 = 128 << 2, KEY_5 = 128 << 5, KEY_0 = 128, LEFT = 4, FIRE = 16;

    private static String copy(int size)
    {
        char[] out = new char[size];
        TextInput.copyChars(out, 0, false);
        int n = 0;
        // The copied text ends at the first zero char or at the array's end.
        while (n < size && out[n] != 0)
        {
            ++n;
        }
        return new String(out, 0, n);
    }

    @Test
    public void multiTapEditsTheName()
    {
        TextInput.edit("Al".toCharArray(), 0, 2, 1, 8);
        assertFalse(TextInput.ready);
        assertTrue(TextInput.isBlockedKey(KEY_2));
        assertTrue(TextInput.isBlockedKey(KEY_2));
        assertTrue(TextInput.isBlockedKey(KEY_2));
        assertTrue(TextInput.ready);
        assertEquals("Alc", copy(18));
        assertTrue(TextInput.isBlockedKey(KEY_0));
        assertTrue(TextInput.isBlockedKey(KEY_5));
        assertEquals("Alc J", copy(18));
        assertTrue(TextInput.isBlockedKey(LEFT));
        assertEquals("Alc ", copy(18));
        assertFalse("the menus keep fire", TextInput.isBlockedKey(FIRE));
    }

    @Test
    public void keepsWithinTheLimit()
    {
        TextInput.edit("Abcdefgh".toCharArray(), 0, 8, 1, 8);
        // The key is still taken, yet the full text gains nothing.
        assertTrue(TextInput.isBlockedKey(KEY_5));
        assertEquals("Abcdefgh", copy(8));
    }
}
