package unnamed;

/**
 * The game's random numbers and its sine table. The table holds 512 steps to a full circle in
 * 16.16 fixed point (128 is a quarter turn); GameController builds it from /sintab.bin.
 */
public final class RandomSource
{
    public static int[] table;
    public static long seed;

    public static int sin(int angle)
    {
        return table[angle & 511];
    }

    public static int cos(int angle)
    {
        return table[(angle + 128) & 511];
    }

    /** One step of a 48-bit linear congruential generator. */
    public static void advance()
    {
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
    }

    /** Steps the generator and returns its upper 32 bits; callers mask the value they need. */
    public static int next()
    {
        advance();
        return (int)(seed >>> 16);
    }
}
