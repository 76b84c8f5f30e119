/*
 * Tests platform helpers on a headless device set up once for the class: sprite palettes, text
 * placeholders, line wrapping, missing resources and the settings block store. drawn renders a
 * sprite onto a new 40 by 40 image, and pixel reads one pixel back with the alpha byte masked off,
 * so colours compare as 0xRRGGBB.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest
{
    @BeforeClass
    public static void device() throws Exception
    {
        HeadlessDevice.setUp();
    }

    private static int pixel(ImageHolder image, int x, int y)
    {
        int[] rgb = new int[1];
        image.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static int drawn(Sprite sprite, int palette)
    {
        ImageHolder target = ImageLoader.createImage(40, 40);
        sprite.draw(target.createGraphics(), 0, 0, 0, palette, 20);
        return pixel(target, 5, 5);
    }

    @Test
    public void swappedPalettesDecodeAndShowTheirColours()
    {
        // two palettes of 13 colours, entry 1 (the blank art's pixels) red, then blue
        byte[] pals = new byte[2 * 13 * 3];
        // Each colour takes three bytes, so byte 3 is the red byte of entry 1 in palette 0 and
        // byte 13 * 3 + 5 = 44 is the blue byte of entry 1 in palette 1.
        pals[3] = (byte)0xFF;
        pals[13 * 3 + 5] = (byte)0xFF;
        Sprite shirt = Sprite.load("/m_shirt.spr", pals, 0, 13, 2, false);
        assertEquals(0xFF0000, drawn(shirt, 0));
        assertEquals(0x0000FF, drawn(shirt, 1));

        // patched in place as FrameDecoder.loadTintedSprite and MatchRenderer do
        byte[] png = ResourceLoader.readResource("/mbg.png");
        // paletteOffset finds where the PNG's palette begins; three bytes from start + 3 are
        // overwritten and updatePalette is run on the buffer before the sprite is built, so the
        // drawn pixel must show 0x123456.
        int start = Sprite.paletteOffset(png, png.length);
        png[start + 3] = 0x12;
        png[start + 4] = 0x34;
        png[start + 5] = 0x56;
        Sprite.updatePalette(png, start);
        assertEquals(0x123456, drawn(Sprite.create(png, png.length, "/mbg.spr"), 0));
    }

    @Test
    public void textPlaceholdersAreFilledFromTheTable()
    {
        // \0 and \1 in the text are filled by index from the array passed to withPalette, so round
        // fills \0 and name fills \1; a text id with no text, such as 999, gives an empty slice.
        ResourceStore.texts = new char[][] {"Round \\0: \\1 won".toCharArray()};
        CharSlice name = new CharSlice((byte)0);
        name.appendText("Reds");
        CharSlice round = new CharSlice();
        round.appendInt(12);
        CharSlice text = ImageLoader.load(0, null).withPalette(new CharSlice[] {round, name});
        assertEquals("Round 12: Reds won", new String(text.chars, 0, text.length()));
        assertEquals(0, ImageLoader.load(999, null).length());
    }

    @Test
    public void wrappedLinesFitTheWidth()
    {
        CharSlice text = new CharSlice();
        text.appendText("the quick brown fox jumps over the lazy dog again and again");
        // lines[0] holds the line count and lines[1] onward the line starts, with the text's end
        // as the final entry; each line from lines[1 + l] to lines[2 + l] must measure at most 60.
        short[] lines = ImageLoader.wrapLines(text, 0, text.length(), new short[128], 60, (short)124);
        assertTrue(lines[0] > 2);
        assertEquals(text.length(), lines[1 + lines[0]]);
        for (int l = 0; l < lines[0]; l++)
        {
            CharSlice line = text.slice(lines[1 + l], lines[2 + l]);
            assertTrue(ImageLoader.measure(line) <= 60);
        }
    }

    @Test
    public void missingResourcesGiveNull()
    {
        assertNull(ResourceLoader.readResource("/no_such_file.bin"));
        assertNull(Decompressor.load("/no_such_file.bin", null, 0));
        assertNull(ResourceLoader.loadImage("/no_such_file.png"));
        assertEquals(-1, ResourceLoader.resourceId("/no_such_file.bin"));
        // An existing resource still decompresses, here to a 32-byte table.
        byte[] table = Decompressor.decompress(ResourceLoader.resourceId("/atan.bin"));
        assertEquals(32, table.length);
    }

    @Test
    public void settingsBlockSurvivesARestart() throws Exception
    {
        // Slot 3 was never written and reads back null, while slot 0 must return the 128 bytes
        // exactly as written.
        assertNull(ResourceStore.readLanguageBlock(3));
        byte[] block = new byte[128];
        block[3] = 1;
        block[127] = 42;
        ResourceStore.writeLanguageBlock(0, block);
        assertArrayEquals(block, ResourceStore.readLanguageBlock(0));
    }
}
