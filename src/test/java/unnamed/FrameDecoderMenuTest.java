package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/**
 * One menu file, built by hand below, read through FrameDecoder: changeMode finds the mode's
 * entry with the data cursor, drawLayers and decodeFrame walk the screen tree with the script
 * position, scanNode walks it again with the data cursor, and processInput reads the entry
 * table the walk found. If the two read positions stop agreeing on the layout, the entry table
 * lands elsewhere and the key does not change the mode.
 */
public class FrameDecoderMenuTest {

    // header: mode table 0x11, template table 0x36, element chunk 0x45..0x45, sprite list 0x57
    private static final int[] MENU = {
        0x00, 0x00, 0x11, 0x00, 0x36, 0x00, 0x45, 0x00, 0x45, 0x00, 0x00, 0x00, 0x57, 0x00, 0x00, 0x00,
        0x00,
        // 0x11 mode table: two modes, both on the entry at 0x16
        0x02, 0x16, 0x00, 0x16, 0x00,
        // 0x16 mode entry: font, palette, two text ids, no background, insets, no cursor,
        // empty value list, firstScrollRow, scrollRowEnd, two absent counter groups
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        // 0x24 root: marked instance of template 0, box 240x320, no patches
        0x83, 0x00, 0x00, 0x00, 0x00, 0xF0, 0x00, 0x40, 0x01, 0x00, 0x00,
        // 0x2F entry table: header (no screen command), 2 bytes: FIRE (group 4) goes to mode 0
        0x00, 0x00, 0x00, 0xFF, 0x02, 0x41, 0x00,
        // 0x36 template table: template 0 at 0x38
        0x38, 0x00,
        // 0x38 template: ignored byte, no patches, a leaf with no element
        0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00,
        // 0x45 font table (three records), 0x57 sprite list (none)
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0x00,
    };

    private static Field field(String name) throws Exception {
        Field f = FrameDecoder.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = FrameDecoder.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void screenTreeAndEntryTableOfAModeAreFound() throws Exception {
        byte[] data = new byte[MENU.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) MENU[i];
        }
        FrameDecoder.menuNumber = 3;
        field("packedData").set(null, data);
        field("elementData").set(null, new byte[0]);
        FrameDecoder.slotValues = new int[256];
        field("charData").set(null, new byte[256]);

        FrameDecoder.changeMode(1, false);
        call("drawLayers", new Class<?>[] {boolean.class, boolean.class}, false, true);

        assertEquals(0x2F, field("entryTableOffset").getInt(null));
        assertEquals(0x36, field("readPosition").getInt(null));
        assertEquals(0x2F, call("findTargetOffset", new Class<?>[] {int.class}, 0));

        FrameDecoder.processInput(16, false);
        assertEquals(0, FrameDecoder.currentMode);
    }
}
