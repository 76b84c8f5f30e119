/*
 * Unpacks per-slot records in GameState.slotBytes, each starting at 18 plus 88 times its row, into
 * layout values, palette colours and a shirt sprite. Layout loading copies six values from
 * GameState.layoutValues into GameState and derived entries of charWidths. Colour helpers map
 * record bytes through GameState.colorPalette. All state is static and shared, so GameState
 * arrays, langTable and charWidths must be filled first.
 */
package unnamed;

final class FrameDecoder {
    
    private static int bitPos;
    private static byte[] packedData;
    private static int cursorY;
    private static Sprite[] sprites;
    public static int[] langTable;
    public static int[] charWidths;

    /**
     * Entries hold six values, three per row k; for k=1, i=2 reading starts at (1*3+2)*6 = 30. The
     * fifth value picks which side becomes the active slot, and charWidths 51 to 56 are written as
     * mirrored pairs.
     */
    private static void loadBlockLayout(int k, int i)
    {
        int j2 = (k * 3 + i) * 6;
        GameState.charBuffer = GameState.layoutValues[j2++];
        GameState.leftRow = GameState.layoutValues[j2++];
        GameState.rightIndex = GameState.layoutValues[j2++];
        GameState.rightRow = GameState.layoutValues[j2++];
        int k2 = GameState.layoutValues[j2++];
        GameState.optionLevel = GameState.layoutValues[j2++];
        int leftBase = 18 + 88 * GameState.leftRow;
        charWidths[2] = GameState.slotBytes[GameState.charBuffer][leftBase + 39];
        int rightBase = 18 + 88 * GameState.rightRow;
        charWidths[5] = GameState.slotBytes[GameState.rightIndex][rightBase + 39];
        if(k2 == 0)
        {
            GameState.activeSlot = GameState.charBuffer;
            GameState.activeIndex = GameState.leftRow;
            charWidths[51] = 2;
            charWidths[54] = 0;
            charWidths[52] = 1;
            charWidths[55] = 0;
            setIconA(GameState.slotBytes[GameState.charBuffer][leftBase + 38]);
            setIconB(GameState.slotBytes[GameState.rightIndex][rightBase + 38]);
            charWidths[53] = 21;
            charWidths[56] = 22;
        } else
        {
            GameState.activeSlot = GameState.rightIndex;
            GameState.activeIndex = GameState.rightRow;
            charWidths[51] = 0;
            charWidths[54] = 2;
            charWidths[52] = 0;
            charWidths[55] = 1;
            setIconA(GameState.slotBytes[GameState.rightIndex][rightBase + 38]);
            setIconB(GameState.slotBytes[GameState.charBuffer][leftBase + 38]);
            charWidths[53] = 22;
            charWidths[56] = 21;
        }
        // Reset first so a clear bit k leaves 0, not a value from an earlier call.
        charWidths[57] = 0;
        if((langTable[i + 21] & 1 << k) != 0)
            charWidths[57] = 1;
    }

    private static void loadShirtSprite(int animIndex, int blockIndex){
        int colors[] = new int[5];
        int pair[] = new int[2];
        fillSlotValues(colors, animIndex, blockIndex, 0);

        // Three zero bytes, then 4 colours times 3 shades times 3 bytes: 3 + 36 = 39.
        byte shirtPalette[] = new byte[39];
        int i = 0;
        for(int l = 0; l < 3; l++)
            shirtPalette[i++] = 0;

        for(int i1 = 0; i1 < 4; i1++) {
            for(int j1 = 0; j1 < 3; j1++) {
                for(int k1 = 0; k1 < 3; k1++) {
                    // take the colour's bytes from the highest to the lowest, each row darker
                    shirtPalette[i] = (byte)(colors[i1] >> (-(k1 - 2) << 3));
                    // Shade j1 subtracts (50 - 5*j1)*j1, that is 0, 45 or 80, clamped at 0: a byte
                    // of 60 gives 60, 15, 0.
                    if((shirtPalette[i] & 0xff) - (50 - j1 * 5) * j1 < 0)
                        shirtPalette[i] = 0;
                    else
                        shirtPalette[i] -= (50 - j1 * 5) * j1;
                    i++;
                }
            }
        }
        sprites[2] = Sprite.load("/m_shirt.spr", shirtPalette, 0, 13, 1, false);
    }

    /**
     * Field l shifts every offset. out[0] and out[1] share one byte. Mode 1 copies out[3] into
     * out[1], mode 0 the reverse, and any other mode leaves both.
     */
    public static void fillSlotValues(int[] out, int i, int j, int l){
        int k = 18 + j * 88;
        byte mirrorMode = GameState.slotBytes[i][k + 28 + l];
        out[1] = GameState.colorPalette[GameState.slotBytes[i][(k + 24) + l]];
        out[3] = GameState.colorPalette[GameState.slotBytes[i][(k + 25) + l]];
        out[0] = GameState.colorPalette[GameState.slotBytes[i][(k + 24) + l]];
        out[4] = GameState.colorPalette[GameState.slotBytes[i][(k + 27) + l]];
        out[2] = GameState.colorPalette[GameState.slotBytes[i][(k + 26) + l]];
        if(mirrorMode == 1)
            out[1] = out[3];
        else
        if(mirrorMode == 0)
            out[3] = out[1];
    }

    /**
     * Tries pairs (0,0), (0,5), (5,0) while colours keep matching. pages ends as the first failing
     * pair, or (5,5) after three matches, and needs at least two elements.
     */
    public static void resolveMatch(int i, int j, int k, int l, int[] pages) {
        int j1 = j * 88 + 18;
        int k1 = l * 88 + 18;
        pages[0] = 0;
        pages[1] = 0;

        if(matchesMask(readSlotValue(GameState.slotBytes[i], j1, pages[0]), readSlotValue(GameState.slotBytes[k], k1, pages[1]))) {
            pages[1] = 5;
            if(matchesMask(readSlotValue(GameState.slotBytes[i], j1, pages[0]), readSlotValue(GameState.slotBytes[k], k1, pages[1]))) {
                pages[0] = 5;
                pages[1] = 0;
                if(matchesMask(readSlotValue(GameState.slotBytes[i], j1, pages[0]), readSlotValue(GameState.slotBytes[k], k1, pages[1]))) {
                    pages[0] = 5;
                    pages[1] = 5;
                }
            }
        }
    }

    private static int readSlotValue(byte[] slot, int offset, int page){
        int i1 = 0;
        // Masking to six bits keeps the index within 0 to 63.
        i1 = slot[i1 + (offset + 24 + page)] & 0x3f;
        return GameState.colorPalette[i1];
    }

    public static boolean matchesMask(int i, int j){
        // Compares the top two bits of each low byte: 0x40FF00 and 0x7FC03F both give 0x40C000.
        if((i & 0xc0c0c0) == (j & 0xc0c0c0))
            return true;
        else
            return false;
    }

    private static int predictValue(byte[] slot, int i) {
        int j = 0;
        if(i >= 10)
            i = slot[24];
        // Cases 1 to 3 average with integer division, so 10, 11, 12 give 11. Other cases return 0.
        switch(GameState.commandD[i]){
            case 0: {
                j = slot[20];
                break;
            }
            case 1: {
                j = (slot[19] + slot[22] + slot[17]) / 3;
                break;
            }
            case 2: {
                j = (slot[18] + slot[20] + slot[21]) / 3;
                break;
            }
            case 3: {
                j = (slot[16] + slot[22] + slot[17]) / 3;
                break;
            }
            default:
                break;
        }
        return j;
    }
}
