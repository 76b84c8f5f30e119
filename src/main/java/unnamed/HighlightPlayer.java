/*
 * Plays back recorded match clips from resource files. load(0) reads an index of 4-byte entries
 * plus one clip file per entry, and load(1) reads a 54-zone lookup table. pickEntry filters the
 * index to choose a clip, play selects it, and update, called each frame, decodes the next frame
 * of the clip into table, ball and the MatchRenderer camera. All state is static: reset must run
 * before update writes into table and ball, and pickEntry needs both load stages done.
 */
package unnamed;

public final class HighlightPlayer
{
    private static int blockCount;
    /**
     * Indexed [side 0..1][slot 0..10][field]. Fields 0-2 hold the position, 4, 6, 7 and 8 hold
     * unpacked attributes, and x and y are set to sentinel for players missing from a frame.
     */
    public static int[][][] table;
    private static int position;
    private static int length;
    private static byte[][] segments;
    private static int[] segmentLengths;
    public static int clipIndex;
    private static int stepCounter;
    public static int state;
    /**
     * Four-byte marker that starts each frame inside a clip.
     */
    private static int sentinel = -1426063361;
    private static byte[] headerData;
    /**
     * A byte with all three top bits set marks another player record.
     */
    private static int mask = 224;
    private static int[] zoneWideBits;
    private static int[] zoneClasses;
    private static int[] zoneHalves;
    private static byte[] currentData;
    public static int[] ball;
    private static int posX = 0;
    private static int posY = 0;
    private static int posZ = 0;
    public static int attackSide = 0;
    public static boolean mirrorY = false;
    public static boolean mirrorX = false;

    public static void reset()
    {
        // Arrays are replaced rather than cleared, so references obtained earlier no longer see
        // updates.
        table = new int[2][11][10];
        ball = new int[6];
        position = 0;
        length = 0;
        clipIndex = 0;
        blockCount = 0;
        stepCounter = 0;
    }

    public static void load(int stage)
    {
        try
        {
            switch(stage)
            {
                case 0:
                    if((headerData = ResourceLoader.readResource("/hlinfo.bin")) != null)
                    {
                        // Each index entry is 4 bytes, and clip n is read from /hl<n>.bin.
                        blockCount = headerData.length / 4;
                        HighlightPlayer.segments = new byte[blockCount][];
                        HighlightPlayer.segmentLengths = new int[blockCount];
                        for(int block = 0; block < blockCount; block++)
                        {
                            HighlightPlayer.segments[block] = ResourceLoader.readResource(new StringBuffer().append("/hl").append(block).append(".bin").toString());
                            HighlightPlayer.segmentLengths[block] = HighlightPlayer.segments[block].length;
                        }
                    }
                    break;
                case 1:
                    byte[] zoneData;
                    if((zoneData = ResourceLoader.readResource("/hllook.bin")) != null)
                    {
                        int idx = 0;
                        // 54 zones of 3 bytes each: wide bit, class and half.
                        HighlightPlayer.zoneWideBits = new int[54];
                        HighlightPlayer.zoneClasses = new int[54];
                        HighlightPlayer.zoneHalves = new int[54];
                        for(int i = 0; i < 54; i++)
                        {
                            HighlightPlayer.zoneWideBits[i] = zoneData[idx++] & 0xff;
                            HighlightPlayer.zoneClasses[i] = zoneData[idx++] & 0xff;
                            HighlightPlayer.zoneHalves[i] = zoneData[idx++] & 0xff;
                        }
                    }
                    break;
            }
        }
        catch(Exception e)
        {
            // Any failure while loading, including out-of-memory, only sets
            // GameController.skipFrames to 1 and leaves partial data in place.
            GameController.skipFrames = 1;
        }
        catch(OutOfMemoryError e)
        {
            GameController.skipFrames = 1;
        }
        catch(Error e)
        {
            GameController.skipFrames = 1;
        }
    }

    public static void release()
    {
        HighlightPlayer.zoneHalves = null;
        HighlightPlayer.zoneClasses = null;
        HighlightPlayer.zoneWideBits = null;
        HighlightPlayer.currentData = null;
        if(HighlightPlayer.segments != null)
        {
            for(int block = 0; block < blockCount; block++)
            {
                HighlightPlayer.segments[block] = null;
            }

        }
        HighlightPlayer.segments = null;
        HighlightPlayer.segmentLengths = null;
        HighlightPlayer.headerData = null;
    }

    public static void update()
    {
        switch(state)
        {
            case 0:
                break;
            case 1:
                boolean found = false;
                // Scans byte by byte from the current position for the next frame marker.
                while(position < length - 4)
                {
                    if(readInt() == sentinel)
                    {
                        found = true;
                        break;
                    }
                    position++;
                }
                if(readInt() == sentinel)
                {
                    found = true;
                }
                if(found)
                {
                    // Frame layout after the marker: camera x and y (2 bytes each), packed ball
                    // position (4 bytes), one byte for ball[4], then player records.
                    position += 4;
                    short cameraX = readShort();
                    position += 2;
                    short cameraY = readShort();
                    position += 2;
                    MatchRenderer.mirrorProject(cameraX, cameraY, 0);
                    MatchRenderer.cameraPos[0] = MatchRenderer.screenPos[0];
                    MatchRenderer.cameraPos[1] = MatchRenderer.screenPos[1];
                    decodePosition(readInt());
                    position += 4;
                    ball[0] = posX;
                    ball[1] = posY;
                    ball[2] = posZ;
                    ball[4] = readByte() & 0xff;
                    position++;
                    for(int side = 0; side < 2; side++)
                    {
                        for(int slot = 0; slot < 11; slot++)
                        {
                            int[] row;
                            (row = table[side][slot])[0] = sentinel;
                            row[1] = sentinel;
                        }

                    }
                    while((readByte() & mask) == mask)
                    {
                        // The byte that passed the mask test is itself the record code: bit 0
                        // picks the side and bits 1-4 pick the slot.
                        byte code = readByte();
                        position++;
                        int[] row = table[code & 1][code >> 1 & 0xf];
                        decodePosition(readInt());
                        position += 4;
                        row[0] = posX;
                        row[1] = posY;
                        row[2] = posZ;
                        short packed = readShort();
                        position += 2;
                        // The 16-bit value splits 7/6/3. For example, 2589 = 5*512 + 3*8 + 5 gives
                        // row[4]=5, row[6]=3 and row[7]=row[8]=5<<5=160. A 6-bit value of 63 is
                        // stored as -1.
                        row[4] = packed >> 9 & 0x7f;
                        row[6] = packed >> 3 & 0x3f;
                        row[8] = row[7] = (packed & 7) << 5;
                        if(row[6] == 63)
                        {
                            row[6] = -1;
                        }
                    }
                }
                // With no marker left, the clip has ended and the camera is not updated for this
                // call.
                if(!found)
                {
                    setState(2);
                    break;
                }
                MatchRenderer.updateCamera();
                MatchRenderer.sortDrawOrder();
                break;
            case 2:
                stepCounter++;
                // setState zeroes the counter, so the fourth call in state 2 performs the switch
                // back to screen type 1 and mode 31.
                if(stepCounter > 3)
                {
                    GameState.screenType = 1;
                    FrameDecoder.changeMode(31, false);
                    setState(0);
                    MatchSimulator.updateTiming();
                }
                break;
        }
    }

    private static void setState(int newState)
    {
        HighlightPlayer.state = newState;
        new StringBuffer().append("Set highlight state to ").append(newState).toString();
        stepCounter = 0;
    }

    public static void play(int index)
    {
        new StringBuffer().append("Play highlight ").append(index).toString();
        if(blockCount > 0)
        {
            HighlightPlayer.currentData = segments[index % blockCount];
            HighlightPlayer.length = segmentLengths[index % blockCount];
            // Reading starts at offset 1, skipping the clip's first byte. When no clips are
            // loaded, the state stays unchanged.
            position = 1;
            setState(1);
        }
    }

    public static void stop()
    {
        setState(0);
    }

    //unpacks 12-bit x, 12-bit y and 8-bit z
    private static void decodePosition(int packed)
    {
        // x and y are 12-bit fields scaled by 16, and z is an 8-bit field scaled by 8. For
        // example, 0x00100208 gives x=16, y=32, z=64.
        posX = (packed >> 20 & 0xfff) << 4;
        posY = (packed >> 8 & 0xfff) << 4;
        posZ = (packed & 0xff) << 3;
    }

    private static int readInt()
    {
        // The bound is strict: a 4-byte value ending exactly at length reads as 0. With length 10,
        // position 6 returns 0.
        if(position + 4 < length)
        {
            return (currentData[position] & 0xff) << 24 | (currentData[position + 1] & 0xff) << 16 | (currentData[position + 2] & 0xff) << 8 | 
                    currentData[position + 3] & 0xff;
        }
        return 0;
    }

    private static short readShort()
    {
        if(position + 2 < length)
        {
            return (short)((currentData[position] & 0xff) << 8 | currentData[position + 1] & 0xff);
        }
        return 0;
    }

    private static byte readByte()
    {
        if(position + 1 < length)
        {
            return currentData[position];
        }
        return 0;
    }

    public static void setMode(int attackSide, int other, int mirrored)
    {
        HighlightPlayer.attackSide = attackSide;
        // Both axes start mirrored for side 1, both flip again when other is not the opposite
        // side, and mirrored alone flips x. For example, (0, 0, 1) gives mirrorY true and mirrorX
        // false.
        if(attackSide == 1)
        {
            mirrorY = true;
            mirrorX = true;
        }
        else
        {
            mirrorY = false;
            mirrorX = false;
        }
        if(other != 1 - attackSide)
        {
            mirrorY = !mirrorY;
            mirrorX = !mirrorX;
        }
        if(mirrored != 0)
        {
            mirrorX = !mirrorX;
        }
    }

    public static boolean isUnlocked()
    {
        // Depends only on FrameDecoder.langTable[26] being 0.
        if(FrameDecoder.langTable[26] == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Narrows the index in four stages, returning 0 as soon as a stage leaves nothing. Header
     * bytes per entry: byte 0 is the type, byte 1 has bit 0 for half and bit 1 for two-player,
     * byte 2 has the low nibble as class plus bit 0x10, and byte 3 is the kind. The result is the
     * clip number plus one, negated when the zone's half differs from the entry's half bit.
     */
    public static int pickEntry(int flags, int zone, int setUpSlot, int finishSlot, int kind)
    {
        int[] indices = new int[blockCount];
        int[] firstMatches = new int[blockCount];
        int firstCount = 0;
        for(int i = 0; i < blockCount; i++)
        {
            indices[i] = i;
        }

        //determine HL entry type
        int typeCode;
        // When several of these flag bits are set, the first tested one takes priority.
        if((flags & 0x2000000) != 0)
        {
            typeCode = 1;
        }
        else if((flags & 0x4000000) != 0)
        {
            typeCode = 16;
        }
        else if((flags & 0x8000000) != 0)
        {
            typeCode = 4;
        }
        else
        {
            typeCode = 2;
        }

        //filter entries by type
        for(int i = 0; i < blockCount; i++)
        {
            if(headerData[indices[i] << 2] == typeCode)
            {
                firstMatches[firstCount] = indices[i];
                firstCount++;
            }
        }
        if(firstCount == 0)
        {
            return 0;
        }
        int[] secondMatches = new int[firstCount];
        int secondCount = 0;

        //determine kind code
        byte kindCode;
        // Only kinds 3 and 5 are matched exactly. Every other kind matches entries whose kind byte
        // is 0.
        if((kindCode = (byte)kind) != 3 && kindCode != 5)
        {
            kindCode = 0;
        }

        //filter entries by kind code
        for(int i = 0; i < firstCount; i++)
        {
            if(headerData[(firstMatches[i] << 2) + 3] == kindCode)
            {
                secondMatches[secondCount] = firstMatches[i];
                secondCount++;
            }
        }
        if(secondCount == 0)
        {
            return 0;
        }
        int[] thirdMatches = new int[secondCount];
        int thirdCount = 0;
        // Clips are filtered on whether the two slots differ.
        int twoPlayers = setUpSlot != finishSlot ? 1 : 0;

        //filter entries by twoPlayers flag
        for(int i = 0; i < secondCount; i++)
        {
            if(((headerData[(secondMatches[i] << 2) + 1] & 2) != 0 ? 1 : 0) == twoPlayers)
            {
                thirdMatches[thirdCount] = secondMatches[i];
                thirdCount++;
            }
        }
        if(thirdCount == 0)
        {
            return 0;
        }
        int[] fourthMatches = new int[thirdCount];
        int fourthCount = 0;
        int wideBit = zoneWideBits[zone];
        int zoneClass = zoneClasses[zone];
        // Kinds 3 and 5 ignore the zone's class and require class 6 or 7 instead.
        if(kindCode == 3)
        {
            zoneClass = 6;
        }
        else if(kindCode == 5)
        {
            zoneClass = 7;
        }
        for(int i = 0; i < thirdCount; i++)
        {
            if((headerData[(thirdMatches[i] << 2) + 2] & 0xf) == zoneClass)
            {
                fourthMatches[fourthCount] = thirdMatches[i];
                fourthCount++;
                continue;
            }
            // A near match is accepted when bit 0x10 equals the zone's wide value and the entry
            // class lies within one of zoneClass. With zoneClass 4, classes 3, 4 and 5 pass, since
            // shifted is then 0..2.
            if((headerData[(thirdMatches[i] << 2) + 2] & 0x10) == wideBit)
            {
                int shifted;
                if((shifted = (headerData[(thirdMatches[i] << 2) + 2] & 0xf) + 1 - zoneClass) >= 0 && shifted <= 2)
                {
                    fourthMatches[fourthCount] = thirdMatches[i];
                    fourthCount++;
                }
            }
        }
        if(fourthCount == 0)
        {
            return 0;
        }
        int chosen;
        if(fourthCount > 1)
        {
            // Uses the low 16 bits of the random value modulo the match count.
            chosen = fourthMatches[(RandomSource.next() & 0xffff) % fourthCount];
        }
        else
        {
            chosen = fourthMatches[0];
        }
        // Shifting to one-based lets 0 mean that no clip was found. For example, clip 2 becomes 3,
        // or -3 when the halves differ.
        ++chosen;
        //negative result marks a mirrored entry
        if(zoneHalves[zone] != (headerData[(chosen - 1 << 2) + 1] & 1))
        {
            chosen = -chosen;
        }
        return chosen;
    }
}
