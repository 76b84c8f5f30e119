/*
 * Fills the shared text slots and the integer table `charWidths` that a screen is drawn from,
 * reading global state in GameState and GameData. `buildScreen` first writes a fixed header of
 * entries addressed by index, then sets `bufferCounts[0]` to 30 so that later writes with target
 * -1 append after them. After each append it records `bufferCounts[0] - 1` in `charWidths`, so the
 * screen can find that string. It runs one pass per visible screen (an optional overlay from
 * `bitPos`, an optional panel from `frameTable[1][5]`, then the current screen), and finally adds
 * match-event names when a pass asked for them.
 */
package unnamed;

/**
 * All state is static and shared across calls, so every call to `buildScreen` overwrites the
 * `charWidths` positions and text slots written by the previous call instead of starting from a
 * fresh table.
 */
final class FrameDecoder {
    /**
     * Only `frameTable[1][5]` is read here: it names the screen built on the panel pass when
     * `bottomPanelVisible` is set.
     */
    private static int[][] frameTable;
    /**
     * When true, `buildScreen` adds an extra first pass that builds the screen numbered by
     * `bitPos` before the current one.
     */
    private static boolean loaded;
    /**
     * Screen number used for the first pass when `loaded` is true; it is only consulted under that
     * flag.
     */
    private static int bitPos;
    /**
     * Adds the pass for the screen in `frameTable[1][5]`, counted into `screenCount` together with
     * `loaded`.
     */
    private static boolean bottomPanelVisible;
    /**
     * Element 0 is the running count of text slots; it is reset to 0 at the start of a build and
     * set to 30 after the header, and every append is located by reading it back minus one.
     */
    private static int[] bufferCounts;
    /**
     * Staging area for char-array text: its length is set and each char is put in, then
     * `storeBuffer` files the staged text into a slot, so each staging must be stored before the
     * next `setLength`.
     */
    private static CharSink buffer;
    private static int cursorPos;
    private static int cursorY;
    /**
     * Element 0 is set to 4 by screens 12 to 14 when `lookupSlot` returns a negative value for
     * `lastAction`.
     */
    private static short[] actionCodes = new short[2];
    private static char[] charBuffer;
    /**
     * Shared integer table read by the screens: it holds both plain values and indices of text
     * slots recorded just after an append. Different screens reuse the same low positions, so
     * later passes overwrite earlier ones there.
     */
    public static int[] charWidths;
    /**
     * Selects which of the three name fields screen 64 shows from its edit copy: 0, 1 and 2 pick
     * `labelBufferA`, `hintChars2` and `altChars`; any other value shows all three committed
     * buffers.
     */
    private static int editField;
    private static boolean dirtyFlag;
    public static int currentMode;
    private static int[] stateValues = new int[8];
    private static int[] frameBuffer;
    /**
     * Written as a single appended slot by screen 61.
     */
    private static String statusText;
    private static byte[] altData = null;
    /**
     * Row source for screen 24, indexed by `row + pageOffset`; each row is read at positions 0 to
     * 4, 6, 7 and 8.
     */
    private static short[][] hintRows;
    public static char[] titleChars;
    public static char[] hintChars;
    public static char[] footerBuffer;
    private static char[] labelBufferA;
    private static char[] hintChars2;
    private static char[] altChars;
    /**
     * Formatted into the fixed header slot 29.
     */
    private static int bestTime;
    /**
     * Most list screens draw at most `pageSize` rows starting at item `pageOffset`, and also stop
     * at `itemCount`. For example, offset 8, size 5 and count 10 give rows 0 and 1, showing items
     * 8 and 9.
     */
    private static int pageSize;
    /**
     * Absolute item index of the highlighted row: screen 9 compares it with `pageOffset + row`,
     * screen 10 reads `cellTable` at it, and screen 29 shows it plus one.
     */
    private static int selectedRow;
    private static int pageOffset;
    private static int itemCount;
    public static int frame;
    public static int optionLevel;
    private static byte phase;
    private static byte dragSource;
    private static short lastAction;
    private static char[] glyphChars;
    /**
     * Filled only by screen 9 with the twenty history rows, newest first; screen 10 reads it at
     * `selectedRow`, so screen 10 relies on a screen 9 build having run in this or an earlier
     * call.
     */
    private static short[][] cellTable;
    private static short[] currentRecord;
    public static byte hudMode;
    public static byte difficultyLevel;
    private static byte flagState;
    /**
     * Row tables chosen by screens 35 to 40: `awayRows` with `altRows[1]` by default, or
     * `playerRows` with `altRows[0]` when the defender is the current player on the current side.
     */
    private static byte[][] entryTable;
    private static byte[] entryFlags;
    private static int[] colWidths;

    /**
     * Runs the header, every screen pass and the event block in one try block, so an exception
     * stops the build part-way: the slots and `charWidths` positions written before the failure
     * keep their new values and later ones keep the old. The `previous` argument isn't read.
     */
    private static void buildScreen(int current, int previous) {
        int needsEvent = 0;
        // Worked example: with `charWidths[10]` equal to 4, this is (4 + 1) * 1000000 = 5000000,
        // which is formatted into header slot 6.
        int scaledBase = (charWidths[10] + 1) * 1000000;
        int elapsed = 0;
        try {
            bufferCounts[0] = 0;
            // `charLength` is given a limit of 8 here, which bounds how many chars are staged.
            // Each copy goes through `buffer` and is stored before the next one is staged.
            int titleLength = charLength(titleChars, 0, 8);
            buffer.setLength(titleLength);
            for (int k = 0; k < titleLength; k++) {
                buffer.putChar(k, titleChars[k]);
            }
            storeBuffer(0, 0);
            int hintLength = charLength(hintChars, 0, 8);
            buffer.setLength(hintLength);
            for (int k = 0; k < hintLength; k++) {
                buffer.putChar(k, hintChars[k]);
            }
            storeBuffer(0, 1);
            // When `side` is below `slotCount`, the name of block `playerIndex` in that side's
            // record goes into slot 2; otherwise message 436 is shown instead.
            if (GameState.side < GameState.slotCount) {
                int len = 0;
                // Each record holds blocks of 88 bytes starting at byte 18, with up to 16 name
                // bytes at the start of each. For example, `playerIndex` 2 gives offset 18 + 176 =
                // 194, and the byte read below lies at 194 + 39 = 233.
                int offset = 18 + 88 * GameState.playerIndex;
                // Counts name bytes up to the first zero, stopping at 16 so a name that fills all
                // sixteen bytes isn't read past its field.
                for (; GameState.records[GameState.side][offset + len] != 0 && len < 16; len++) {}
                writeUtf8Text(GameState.records[GameState.side], offset, len, 0, 2, false);
                offset += 39;
                charWidths[245] = GameState.records[GameState.side][offset];
            } else {
                writeTextId(436, 0, 2);
            }
            writeTextId(444, getOrdinalIndex(GameState.playerOf(GameState.cursor)), 3);
            writeTextId(414, 0, 4);
            // The assignment inside the call also stores the sum in `GameState.totalScore`, which
            // screen 19 later formats. For example, base 100, skill 20, form 30 and tactic 10,
            // less penalty 5 and bonusScore 15, gives 140.
            writeString(formatNumber(GameState.totalScore = GameState.baseScore + GameState.skillScore + GameState.formScore
                    + GameState.tacticScore - GameState.penalty - GameState.bonusScore, glyphChars), 0, 5);
            writeString(formatNumber(scaledBase, glyphChars), 0, 6);
            // Scales `stats[27]` by 250000 before formatting; for example, 3 becomes 750000.
            writeString(formatNumber(GameState.stats[27] * 250000, glyphChars), 0, 7);
            String displayName;
            // With a non-empty first title char, the name is that char, a dot and the hint text
            // limited by `charLength`. For example, title 'A' and hint "Bcd" give "A.Bcd".
            // Otherwise it is the hint text up to its first zero char.
            if (titleChars != null && titleChars[0] != '\0') {
                int nameLength = charLength(hintChars, 0, 8);
                String lastName = new String(hintChars, 0, nameLength);
                displayName = new StringBuffer().append("").append(titleChars[0]).append(".").append(lastName).toString();
            } else {
                int nameLength;
                // This branch has no length limit and scans until it meets a zero char, so
                // `hintChars` must contain one.
                for (nameLength = 0; hintChars[nameLength] != '\0'; nameLength++) {}
                displayName = new String(hintChars, 0, nameLength);
            }
            writeString(displayName, 0, 8);
            // The cursor's values are kept in `charWidths` 248, 230 and 231; 230 and 231 are also
            // written into header slots 23 and 24 near the end of the header.
            colWidths[1] = GameState.scoreOf(GameState.cursor) - 1;
            charWidths[1] = ByteUtil.max(charWidths[1], 0);
            charWidths[248] = GameState.scoreOf(GameState.cursor) - 1;
            charWidths[230] = GameState.playerOf(GameState.cursor);
            charWidths[231] = toFullYear(GameState.nameOf(GameState.cursor));
            // A negative `selectedSlot` leaves slot 9 as a single space instead of the name stored
            // at the start of `stats`.
            if (GameState.selectedSlot >= 0) {
                byte[] stats = GameState.stats;
                int len;
                for (len = 0; stats[len] != 0 && len < 16; len++) {}
                writeUtf8Text(stats, 0, len, 0, 9, true);
            } else {
                writeString(" ", 0, 9);
            }
            int pendingLength = 0;
            // A pending slot equal to `GameState.EMPTY` shows variant `pendingPlayer` of message
            // 134; any other value reads the name of block `pendingPlayer` from that slot's
            // record.
            if (GameState.pendingSlot == GameState.EMPTY) {
                writeTextId(134, GameState.pendingPlayer, 10);
            } else {
                int offset = 18 + 88 * GameState.pendingPlayer;
                for (; GameState.records[GameState.pendingSlot][offset + pendingLength] != 0 && pendingLength < 16; pendingLength++) {}
                writeUtf8Text(GameState.records[GameState.pendingSlot], offset, pendingLength, 0, 10, false);
            }
            writeString(formatNumber(GameState.bonus * 250000, glyphChars), 0, 11);
            // Fills slots 12 to 16 from the five `slotStates` entries, rotated so the entry at
            // index `turn` comes first. For example, `turn` 3 visits entries 3, 4, 0, 1 and 2.
            for (int row = 0; row < 5; row++) {
                int slot = (row + GameState.turn) % 5;
                if (GameState.slotStates[slot][4] != -1) {
                    int diff;
                    // The sign of element 0 minus element 1 picks variant 0 (positive), 1
                    // (negative) or 2 (equal) of message 139. An element 4 of -1 shows message 508
                    // instead.
                    if ((diff = GameState.slotStates[slot][0] - GameState.slotStates[slot][1]) > 0) {
                        writeTextId(139, 0, row + 12);
                    } else if (diff < 0) {
                        writeTextId(139, 1, row + 12);
                    } else {
                        writeTextId(139, 2, row + 12);
                    }
                } else {
                    writeTextId(508, 0, row + 12);
                }
            }
            // `elapsed` is only read from GameState at stage 0; at other stages it stays 0, and
            // that 0 is what header slot 25 receives.
            if (GameData.stage == 0) {
                elapsed = GameState.elapsed();
                writeTextId(444, getOrdinalIndex(elapsed), 17);
            } else {
                writeString("", 0, 17);
            }
            // Slot 18 holds the side's own name, read from the first 16 bytes of its record. The
            // null check on `records` guards this branch only, not the earlier reads.
            if (GameState.records != null && GameState.side < GameState.slotCount) {
                int len;
                for (len = 0; GameState.records[GameState.side][len] != 0 && len < 16; len++) {}
                writeUtf8Text(GameState.records[GameState.side], 0, len, 0, 18, false);
            } else {
                writeTextId(436, 0, 18);
            }
            // Uses the same 250000 scale as slots 7 and 11: `charWidths[7]` equal to 1 shows as
            // 500000.
            writeString(formatNumber((charWidths[7] + 1) * 250000, glyphChars), 0, 19);
            writeString(" ", 0, 20);
            // Slots 21 and 22 show the names matching the ids that `statAt` gives for
            // `optionLevel` and `frame`. Both must be non-negative and `altRows` must exist;
            // otherwise both slots are cleared.
            if (frame >= 0 && optionLevel >= 0 && GameState.altRows != null) {
                short firstId = GameState.statAt(GameState.side, GameState.playerIndex, optionLevel);
                // The id list starts 40 bytes into the block. For example, `playerIndex` 1 gives
                // 18 + 88 + 40 = 146, and entry k is read as a big-endian short at 146 + 2k.
                int firstOffset = 18 + 88 * GameState.playerIndex + 40;
                int firstFound = 0;
                int secondFound = 0;
                // All twenty ids are checked and each match rewrites slot 21, so when an id
                // appears more than once the last match's row name is what remains.
                for (int k = 0; k < 20; k++) {
                    if (ByteUtil.readShortBE(GameState.records[GameState.side], firstOffset + (k << 1)) == firstId) {
                        int rowLength = textLength(GameState.playerRows[k], 0, 16);
                        writeUtf8Text(GameState.playerRows[k], 0, rowLength, 0, 21, true);
                        firstFound = 1;
                    }
                }
                short secondId = GameState.statAt(GameState.side, GameState.playerIndex, frame);
                int secondOffset = 18 + 88 * GameState.playerIndex + 40;
                for (int k = 0; k < 20; k++) {
                    if (ByteUtil.readShortBE(GameState.records[GameState.side], secondOffset + (k << 1)) == secondId) {
                        int rowLength = textLength(GameState.playerRows[k], 0, 16);
                        writeUtf8Text(GameState.playerRows[k], 0, rowLength, 0, 22, true);
                        secondFound = 1;
                    }
                }
                // The found flags clear a slot only when no id matched, so a slot never keeps the
                // previous build's name.
                if (firstFound == 0) {
                    writeString("", 0, 21);
                }
                if (secondFound == 0) {
                    writeString("", 0, 22);
                }
            } else {
                writeString("", 0, 21);
                writeString("", 0, 22);
            }
            // Header slots 23 to 27 carry plain numbers: the two cursor values saved above,
            // `elapsed` and `charWidths[7]`.
            writeInt(charWidths[230], 23);
            writeInt(charWidths[231], 24);
            writeInt(elapsed, 25);
            writeInt(charWidths[7], 27);
            writeString("", 0, -1);
            writeString(formatNumber(bestTime, glyphChars), 0, 29);
            // From here on, writes with target -1 are treated as appends after the fixed slots, so
            // the first appended entry is at index 30.
            bufferCounts[0] = 30;
            // Overlay screens are built first, the current screen last.
            int screenCount = 1;
            if (loaded) {
                screenCount++;
            }
            if (bottomPanelVisible) {
                screenCount++;
            }
            // With `loaded` and `bottomPanelVisible` both set there are three passes: screen
            // `bitPos`, then `frameTable[1][5]`, then `current`. With only `loaded` set there are
            // two passes: `bitPos`, then `current`.
            for (int pass = 0; pass < screenCount; pass++) {
                int screen;
                if (pass == 0 && loaded) {
                    screen = bitPos;
                } else if (pass == 1 && bottomPanelVisible) {
                    screen = frameTable[1][5];
                } else {
                    screen = current;
                }
                // All passes write into the same `charWidths` table. Where two screens use the
                // same position, such as 0 to 5, the value from the later pass stays, and the
                // event block after the loop can overwrite positions 0 to 5 once more.
                switch (screen) {
                    case 9:
                        {
                            // Copies the history ring newest first: the index starts one before
                            // `writePos` and wraps from -1 to 19. For example, `writePos` 3 gives
                            // rows 2, 1, 0, 19, 18 and so on.
                            cellTable = new short[20][];
                            int historyIndex = GameState.writePos - 1;
                            for (int k = 0; k < 20; k++) {
                                if (historyIndex < 0) {
                                    historyIndex = 19;
                                }
                                cellTable[k] = GameState.historyRows[historyIndex];
                                historyIndex--;
                            }
                            charWidths[46] = 0;
                            for (int row = 0; row < pageSize && row + pageOffset < itemCount; row++) {
                                short[] entry = cellTable[row + pageOffset];
                                // Each visible row uses four positions starting at row * 4; row 2
                                // uses 8 to 11. The first is `entry[7] + 2`, less 2 when the row
                                // is `selectedRow`, so the selected row shows the raw `entry[7]`.
                                charWidths[0 + (row << 2)] = entry[7] + 2;
                                if (pageOffset + row == selectedRow) {
                                    charWidths[0 + (row << 2)] -= 2;
                                }
                                // After each append, `bufferCounts[0] - 1` is taken as the slot
                                // just written and stored in the row's next position, so a screen
                                // can look the text up by row.
                                writeTextId(163, entry[3], -1);
                                charWidths[1 + (row << 2)] = bufferCounts[0] - 1;
                                // Positions 164 to 166 are filled immediately before
                                // `writeScoreLine`, so whatever that call reads from them sees
                                // this entry's values; screens 10 and 24 follow the same order.
                                charWidths[164] = GameState.playerOf(entry[1]);
                                charWidths[165] = GameState.scoreOf(entry[1]);
                                charWidths[166] = toFullYear(GameState.nameOf(entry[1]));
                                writeScoreLine();
                                charWidths[2 + (row << 2)] = bufferCounts[0] - 1;
                                writeTextId(176, entry[4], -1);
                                charWidths[3 + (row << 2)] = bufferCounts[0] - 1;
                            }
                            break;
                        }
                    case 10:
                        // The three extra slots 30 to 32 are written only when the current
                        // record's element 11 is 7; otherwise those slots keep whatever an earlier
                        // pass or build left.
                        if (currentRecord != null && currentRecord[11] == 7) {
                            // Joins two shorts into one unsigned 32-bit value, with element 8 as
                            // the high half. For example, 1 and 2 give 65538.
                            writeString(formatNumber((currentRecord[8] & 0xffff) << 16 | currentRecord[9] & 0xffff, glyphChars), 0, 30);
                            short recordValue;
                            writeInt(recordValue = currentRecord[10], 31);
                            writeTextId(444, getOrdinalIndex(recordValue), 32);
                        }
                        charWidths[7] = 163;
                        // Reads the `cellTable` row at `selectedRow`, which exists only after a
                        // screen 9 build has filled `cellTable`.
                        charWidths[8] = cellTable[selectedRow][3];
                        charWidths[164] = GameState.playerOf(cellTable[selectedRow][1]);
                        charWidths[165] = GameState.scoreOf(cellTable[selectedRow][1]);
                        charWidths[166] = toFullYear(GameState.nameOf(cellTable[selectedRow][1]));
                        writeScoreLine();
                        charWidths[11] = bufferCounts[0] - 1;
                        break;
                    case 12:
                    case 13:
                    case 14:
                        {
                            // These four numbers and the name from `stats` are appended in this
                            // order, so the screen finds them as consecutive slots, with the
                            // name's index in position 3.
                            writeInt(charWidths[232], -1);
                            writeInt(charWidths[218], -1);
                            writeInt(charWidths[219], -1);
                            writeInt(charWidths[222], -1);
                            int statsLength;
                            for (statsLength = 0; GameState.stats[statsLength] != 0 && statsLength < 16; statsLength++) {}
                            writeUtf8Text(GameState.stats, 0, statsLength, 0, -1, true);
                            charWidths[3] = bufferCounts[0] - 1;
                            int slotInfo;
                            // `lookupSlot` packs the side into the low byte and the block index
                            // into the next byte. For example, 0x0302 gives side 2 and offset 18 +
                            // 88 * 3 = 282. A negative result takes the other branch.
                            int slotSide = (slotInfo = GameState.lookupSlot(lastAction)) & 0xff;
                            int slotOffset = 18 + 88 * (slotInfo >> 8 & 0xff);
                            if (slotInfo >= 0) {
                                int slotLength;
                                for (slotLength = 0; GameState.records[slotSide][slotOffset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                                writeUtf8Text(GameState.records[slotSide], slotOffset, slotLength, 0, -1, false);
                                charWidths[4] = bufferCounts[0] - 1;
                            } else {
                                // When there is no slot, `actionCodes[0]` is set to 4 and message
                                // 547 is appended so that position 4 still points at a valid slot.
                                actionCodes[0] = 4;
                                writeTextId(547, 0, -1);
                                charWidths[4] = bufferCounts[0] - 1;
                            }
                            // Strings in `stringPool` are length-prefixed: the byte at
                            // `poolOffset` gives the count, and the text starts one byte later.
                            int poolOffset = GameData.recordOffset(GameState.stats[25]);
                            writeUtf8Text(GameData.stringPool, poolOffset + 1, GameData.stringPool[poolOffset], 0, -1, false);
                            charWidths[19] = bufferCounts[0] - 1;
                            break;
                        }
                    case 17:
                        // A `defenderSide` equal to `slotCount` means there is no record: both
                        // name positions get message 436 so that 87 and 88 are always set.
                        if (GameState.defenderSide == GameState.slotCount) {
                            writeTextId(436, 0, -1);
                            charWidths[87] = bufferCounts[0] - 1;
                            writeTextId(436, 0, -1);
                            charWidths[88] = bufferCounts[0] - 1;
                        } else {
                            int len;
                            for (len = 0; GameState.records[GameState.defenderSide][len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[GameState.defenderSide], 0, len, 0, -1, false);
                            charWidths[87] = bufferCounts[0] - 1;
                            // Byte 16 of the side's record is compared with `defenderSlot`; on a
                            // match the second name is message 436 rather than the block name.
                            short ownSlot = (short) GameState.records[GameState.defenderSide][16];
                            if (GameState.defenderSlot == ownSlot) {
                                writeTextId(436, 0, -1);
                                charWidths[88] = bufferCounts[0] - 1;
                            } else {
                                int offset = 18 + 88 * GameState.defenderSlot;
                                int slotLength;
                                for (slotLength = 0; GameState.records[GameState.defenderSide][offset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                                writeUtf8Text(GameState.records[GameState.defenderSide], offset, slotLength, 0, -1, false);
                                charWidths[88] = bufferCounts[0] - 1;
                            }
                        }
                        // Reads values from positions 168 to 174 and records the slots in
                        // positions 25 to 31. A zero value is shown as message 492, any other as
                        // the number.
                        for (int k = 0; k < 7; k++) {
                            if (charWidths[k + 164 + 4] == 0) {
                                writeTextId(492, 0, -1);
                                charWidths[k + 25] = bufferCounts[0] - 1;
                            } else {
                                writeInt(charWidths[k + 164 + 4], -1);
                                charWidths[k + 25] = bufferCounts[0] - 1;
                            }
                        }
                        break;
                    case 19:
                        // Each score goes into fixed slots 30 to 35, and positions 0 to 5 get the
                        // plain numbers 0 to 5 alongside. The total is the value stored while the
                        // header was built.
                        writeString(formatNumber(GameState.totalScore, glyphChars), 0, 30);
                        charWidths[0] = 0;
                        writeString(formatNumber(GameState.skillScore, glyphChars), 0, 31);
                        charWidths[1] = 1;
                        writeString(formatNumber(GameState.formScore, glyphChars), 0, 32);
                        charWidths[2] = 2;
                        writeString(formatNumber(GameState.tacticScore, glyphChars), 0, 33);
                        charWidths[3] = 3;
                        writeString(formatNumber(GameState.bonusScore, glyphChars), 0, 34);
                        charWidths[4] = 4;
                        writeString(formatNumber(GameState.penalty, glyphChars), 0, 35);
                        charWidths[5] = 5;
                        break;
                    case 20:
                        {
                            // `flagState` is copied first and is also the index into `rowBytes`,
                            // which is only read when `flagState` is below 5.
                            charWidths[3] = flagState;
                            writeString(displayName, 0, -1);
                            charWidths[0] = bufferCounts[0] - 1;
                            int footerLength = charLength(footerBuffer, 0, 11);
                            buffer.setLength(footerLength);
                            for (int k = 0; k < footerLength; k++) {
                                buffer.putChar(k, footerBuffer[k]);
                            }
                            storeBuffer(0, -1);
                            charWidths[1] = bufferCounts[0] - 1;
                            // When `side` is `EMPTY`, message 134 is used; otherwise the block
                            // name is read and position 12 is also set to 57.
                            if (GameState.side == GameState.EMPTY) {
                                writeTextId(134, GameState.playerIndex, -1);
                                charWidths[2] = bufferCounts[0] - 1;
                            } else {
                                int len = 0;
                                int offset = 18 + 88 * GameState.playerIndex;
                                for (; GameState.records[GameState.side][offset + len] != 0 && len < 16; len++) {}
                                writeUtf8Text(GameState.records[GameState.side], offset, len, 0, -1, false);
                                charWidths[2] = bufferCounts[0] - 1;
                                charWidths[12] = 57;
                            }
                            byte[] rowData;
                            // In each of the three bytes of the row, -1 means absent: position 4
                            // becomes 24, and positions 5 and 6 point at a "-" slot instead of
                            // messages 115 and 129.
                            if (flagState < 5 && (rowData = GameState.rowBytes[flagState]) != null) {
                                if (rowData[0] == -1) {
                                    charWidths[4] = 24;
                                } else {
                                    charWidths[4] = rowData[0];
                                }
                                if (rowData[1] == -1) {
                                    writeString("-", 0, -1);
                                    charWidths[5] = bufferCounts[0] - 1;
                                } else {
                                    writeTextId(115, rowData[1], -1);
                                    charWidths[5] = bufferCounts[0] - 1;
                                }
                                if (rowData[2] == -1) {
                                    writeString("-", 0, -1);
                                    charWidths[6] = bufferCounts[0] - 1;
                                } else {
                                    writeTextId(129, rowData[2], -1);
                                    charWidths[6] = bufferCounts[0] - 1;
                                }
                            }
                            break;
                        }
                    case 21:
                        {
                            // `difficultyLevel` picks a start index into `pageA` (0, 8, 12 or 14);
                            // any other value keeps 0. For example, level 2 with `pageOffset` 1
                            // gives row 0 from `pageA[13]`.
                            int baseIndex = 0;
                            switch (difficultyLevel) {
                                case 0:
                                    baseIndex = 0;
                                    break;
                                case 1:
                                    baseIndex = 8;
                                    break;
                                case 2:
                                    baseIndex = 12;
                                    break;
                                case 3:
                                    baseIndex = 14;
                                    break;
                                default:
                                    break;
                            }
                            new StringBuffer().append("Scroll:").append(pageOffset).append(",").append(pageSize).append(",").append(itemCount)
                                    .toString();
                            // Each row fills six positions starting at row * 6; row 1 uses 6 to
                            // 11. They hold two name slots, two number slots, and two flags for
                            // the current player.
                            for (int row = 0; row < pageSize && row + pageOffset < itemCount; row++) {
                                new StringBuffer().append("Add ").append(row).toString();
                                short[] entry;
                                // Elements 0 and 1 are block indices and elements 6 and 7 are side
                                // indices into `records`; elements 3 and 4 are numbers.
                                short firstPlayer = (entry = GameState.pageA[baseIndex + row + pageOffset])[0];
                                short secondPlayer = entry[1];
                                short firstTeam = entry[6];
                                short secondTeam = entry[7];
                                int firstOffset = 18 + firstPlayer * 88;
                                int firstLength;
                                for (firstLength = 0; GameState.records[firstTeam][firstOffset + firstLength] != 0 && firstLength < 16; firstLength++) {}
                                writeUtf8Text(GameState.records[firstTeam], firstOffset, firstLength, 0, -1, false);
                                charWidths[0 + row * 6] = bufferCounts[0] - 1;
                                int secondOffset = 18 + secondPlayer * 88;
                                int secondLength;
                                for (secondLength = 0; GameState.records[secondTeam][secondOffset + secondLength] != 0 && secondLength < 16; secondLength++) {}
                                writeUtf8Text(GameState.records[secondTeam], secondOffset, secondLength, 0, -1, false);
                                charWidths[0 + row * 6 + 1] = bufferCounts[0] - 1;
                                // Both numbers are shown only if neither is -1; otherwise two
                                // empty slots are appended so the row's positions still point at
                                // existing slots.
                                if (entry[3] != -1 && entry[4] != -1) {
                                    charWidths[162] = entry[3];
                                    writeInt(charWidths[162], -1);
                                    charWidths[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    charWidths[163] = entry[4];
                                    writeInt(charWidths[163], -1);
                                    charWidths[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                } else {
                                    writeString("", 0, -1);
                                    charWidths[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    writeString("", 0, -1);
                                    charWidths[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                }
                                // A flag is 1 when its side and index pair equals the current
                                // `side` and `playerIndex`, so at most the matching half of a row
                                // is marked.
                                if (entry[6] == GameState.side && entry[0] == GameState.playerIndex) {
                                    charWidths[0 + row * 6 + 4] = 1;
                                } else {
                                    charWidths[0 + row * 6 + 4] = 0;
                                }
                                if (entry[7] == GameState.side && entry[1] == GameState.playerIndex) {
                                    charWidths[0 + row * 6 + 5] = 1;
                                } else {
                                    charWidths[0 + row * 6 + 5] = 0;
                                }
                            }
                            break;
                        }
                    case 22:
                        {
                            // Same row layout as screen 21, but the start index into `pageB` comes
                            // from `hudMode`: 0, 16, 24, 28 or 30.
                            int baseIndex = 0;
                            switch (hudMode) {
                                case 0:
                                    baseIndex = 0;
                                    break;
                                case 1:
                                    baseIndex = 16;
                                    break;
                                case 2:
                                    baseIndex = 24;
                                    break;
                                case 3:
                                    baseIndex = 28;
                                    break;
                                case 4:
                                    baseIndex = 30;
                                    break;
                                default:
                                    break;
                            }
                            // `row + pageOffset < pageOffset + pageSize` reduces to `row <
                            // pageSize`, so the row limit is the same as in the other lists.
                            for (int row = 0; row + pageOffset < pageOffset + pageSize && row + pageOffset < itemCount; row++) {
                                short[] entry;
                                short firstPlayer = (entry = GameState.pageB[baseIndex + row + pageOffset])[0];
                                short secondPlayer = entry[1];
                                short firstTeam = entry[6];
                                short secondTeam = entry[7];
                                int firstOffset = 18 + firstPlayer * 88;
                                int firstLength;
                                for (firstLength = 0; GameState.records[firstTeam][firstOffset + firstLength] != 0 && firstLength < 16; firstLength++) {}
                                writeUtf8Text(GameState.records[firstTeam], firstOffset, firstLength, 0, -1, false);
                                charWidths[0 + row * 6] = bufferCounts[0] - 1;
                                int secondOffset = 18 + secondPlayer * 88;
                                int secondLength;
                                for (secondLength = 0; GameState.records[secondTeam][secondOffset + secondLength] != 0 && secondLength < 16; secondLength++) {}
                                writeUtf8Text(GameState.records[secondTeam], secondOffset, secondLength, 0, -1, false);
                                charWidths[0 + row * 6 + 1] = bufferCounts[0] - 1;
                                if (entry[3] != -1 && entry[4] != -1) {
                                    charWidths[162] = entry[3];
                                    writeInt(charWidths[162], -1);
                                    charWidths[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    charWidths[163] = entry[4];
                                    writeInt(charWidths[163], -1);
                                    charWidths[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                } else {
                                    writeString("", 0, -1);
                                    charWidths[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    writeString("", 0, -1);
                                    charWidths[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                }
                                if (entry[6] == GameState.side && entry[0] == GameState.playerIndex) {
                                    charWidths[0 + row * 6 + 4] = 1;
                                } else {
                                    charWidths[0 + row * 6 + 4] = 0;
                                }
                                if (entry[7] == GameState.side && entry[1] == GameState.playerIndex) {
                                    charWidths[0 + row * 6 + 5] = 1;
                                } else {
                                    charWidths[0 + row * 6 + 5] = 0;
                                }
                            }
                            break;
                        }
                    case 23:
                        {
                            // Rows come from `rowSetsA` for the current side, and both names are
                            // read from that side's record, so elements 6 and 7 are only used for
                            // the flags.
                            byte team = GameState.side;
                            for (int row = 0; row + pageOffset < pageOffset + pageSize && row + pageOffset < itemCount; row++) {
                                short[] entry;
                                short firstPlayer = (entry = GameState.rowSetsA[team][row + pageOffset])[0];
                                short secondPlayer = entry[1];
                                int firstOffset = 18 + firstPlayer * 88;
                                int firstLength;
                                for (firstLength = 0; GameState.records[team][firstOffset + firstLength] != 0 && firstLength < 16; firstLength++) {}
                                writeUtf8Text(GameState.records[team], firstOffset, firstLength, 0, -1, false);
                                charWidths[0 + row * 6] = bufferCounts[0] - 1;
                                int secondOffset = 18 + secondPlayer * 88;
                                int secondLength;
                                for (secondLength = 0; GameState.records[team][secondOffset + secondLength] != 0 && secondLength < 16; secondLength++) {}
                                writeUtf8Text(GameState.records[team], secondOffset, secondLength, 0, -1, false);
                                charWidths[0 + row * 6 + 1] = bufferCounts[0] - 1;
                                if (entry[3] != -1 && entry[4] != -1) {
                                    charWidths[162] = entry[3];
                                    writeInt(charWidths[162], -1);
                                    charWidths[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    charWidths[163] = entry[4];
                                    writeInt(charWidths[163], -1);
                                    charWidths[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                } else {
                                    writeString("", 0, -1);
                                    charWidths[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    writeString("", 0, -1);
                                    charWidths[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                }
                                if (entry[6] == GameState.side && entry[0] == GameState.playerIndex) {
                                    charWidths[0 + row * 6 + 4] = 1;
                                } else {
                                    charWidths[0 + row * 6 + 4] = 0;
                                }
                                if (entry[7] == GameState.side && entry[1] == GameState.playerIndex) {
                                    charWidths[0 + row * 6 + 5] = 1;
                                } else {
                                    charWidths[0 + row * 6 + 5] = 0;
                                }
                            }
                            break;
                        }
                    case 24:
                        for (int row = 0; row + pageOffset < pageOffset + pageSize && row + pageOffset < itemCount; row++) {
                            short[] entry;
                            // Each row uses five positions starting at row * 5. When the first
                            // participant is the current player on the current side, the row shows
                            // the second participant instead, and position +2 gets 312 rather than
                            // 313.
                            short player = (entry = hintRows[row + pageOffset])[0];
                            short team = entry[6];
                            if (player == GameState.playerIndex && team == GameState.side) {
                                team = entry[7];
                                player = entry[1];
                                charWidths[0 + row * 5 + 2] = 312;
                            } else {
                                charWidths[0 + row * 5 + 2] = 313;
                            }
                            // Position +4 takes element 8 as it is; position `row + 70` separately
                            // flags whether the number pair below exists.
                            charWidths[0 + row * 5 + 4] = entry[8];
                            if (team == GameState.EMPTY) {
                                writeTextId(134, player, -1);
                                charWidths[0 + row * 5] = bufferCounts[0] - 1;
                            } else {
                                // Unlike the other lists, a fixed 16 bytes are passed rather than
                                // a length scanned up to the first zero.
                                writeUtf8Text(GameState.records[team], 18 + player * 88, 16, 0, -1, false);
                                charWidths[0 + row * 5] = bufferCounts[0] - 1;
                            }
                            // Both values go into positions 228 and 229 just before `writeHeader`,
                            // and the row is marked 1 in `row + 70`; when either value is -1,
                            // message 4 is used and the mark is 0.
                            if (entry[3] != -1 && entry[4] != -1) {
                                charWidths[228] = entry[3];
                                charWidths[229] = entry[4];
                                writeHeader(-1);
                                charWidths[0 + row * 5 + 1] = bufferCounts[0] - 1;
                                charWidths[row + 70] = 1;
                            } else {
                                writeTextId(4, 0, -1);
                                charWidths[0 + row * 5 + 1] = bufferCounts[0] - 1;
                                charWidths[row + 70] = 0;
                            }
                            charWidths[164] = GameState.playerOf(entry[2]);
                            charWidths[165] = GameState.scoreOf(entry[2]);
                            charWidths[166] = toFullYear(GameState.nameOf(entry[2]));
                            writeScoreLine();
                            charWidths[0 + row * 5 + 3] = bufferCounts[0] - 1;
                        }
                        break;
                    case 25:
                        {
                            // Shows the defender's side name and block name in positions 87 and
                            // 88, like screen 17, but with no `EMPTY` branch: `defenderSide` must
                            // index a record here.
                            int len;
                            for (len = 0; GameState.records[GameState.defenderSide][len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[GameState.defenderSide], 0, len, 0, -1, false);
                            charWidths[87] = bufferCounts[0] - 1;
                            int offset = 18 + 88 * GameState.defenderSlot;
                            int slotLength;
                            for (slotLength = 0; GameState.records[GameState.defenderSide][offset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                            writeUtf8Text(GameState.records[GameState.defenderSide], offset, slotLength, 0, -1, false);
                            charWidths[88] = bufferCounts[0] - 1;
                            int slotOffset = 18 + 88 * GameState.defenderSlot;
                            // Byte 39 of the defender's block goes into position 245, which the
                            // header had set from the current player's block; this pass runs
                            // later, so it replaces that value.
                            charWidths[245] = GameState.records[GameState.defenderSide][slotOffset + 39];
                            break;
                        }
                    case 26:
                    case 27:
                        {
                            // Two independent side and index pairs fill positions 0 and 1, then 3
                            // and 4. An `EMPTY` side shows message 411 and variant `cursorPlayer`
                            // of message 134 instead of record names.
                            if (GameState.cursorSide == GameState.EMPTY) {
                                writeTextId(411, 0, -1);
                                charWidths[0] = bufferCounts[0] - 1;
                                writeTextId(134, GameState.cursorPlayer, -1);
                                charWidths[1] = bufferCounts[0] - 1;
                            } else {
                                int len;
                                for (len = 0; GameState.records[GameState.cursorSide][len] != 0 && len < 16; len++) {}
                                writeUtf8Text(GameState.records[GameState.cursorSide], 0, len, 0, -1, false);
                                charWidths[0] = bufferCounts[0] - 1;
                                int offset = 18 + 88 * GameState.cursorPlayer;
                                int slotLength;
                                for (slotLength = 0; GameState.records[GameState.cursorSide][offset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                                writeUtf8Text(GameState.records[GameState.cursorSide], offset, slotLength, 0, -1, false);
                                charWidths[1] = bufferCounts[0] - 1;
                            }
                            if (GameState.cursorSide2 == GameState.EMPTY) {
                                writeTextId(411, 0, -1);
                                charWidths[3] = bufferCounts[0] - 1;
                                writeTextId(134, GameState.cursorPlayer2, -1);
                                charWidths[4] = bufferCounts[0] - 1;
                            } else {
                                int len;
                                for (len = 0; GameState.records[GameState.cursorSide2][len] != 0 && len < 16; len++) {}
                                writeUtf8Text(GameState.records[GameState.cursorSide2], 0, len, 0, -1, false);
                                charWidths[3] = bufferCounts[0] - 1;
                                int offset = 18 + 88 * GameState.cursorPlayer2;
                                int slotLength;
                                for (slotLength = 0; GameState.records[GameState.cursorSide2][offset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                                writeUtf8Text(GameState.records[GameState.cursorSide2], offset, slotLength, 0, -1, false);
                                charWidths[4] = bufferCounts[0] - 1;
                            }
                            break;
                        }
                    case 28:
                        {
                            // Position 0 gets the defender's side name; each row then uses two
                            // positions from 1 + row * 2 and seven from 102 + row * 7.
                            byte team = GameState.defenderSide;
                            int statRow = 0;
                            int len;
                            for (len = 0; GameState.records[team][len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[team], 0, len, 0, -1, false);
                            charWidths[0] = bufferCounts[0] - 1;
                            for (int row = 0; row < pageSize && row + pageOffset < itemCount; row++) {
                                short[] entry = GameState.rowSetsB[team][row + pageOffset];
                                int offset = 18 + 88 * entry[0];
                                writeUtf8Text(GameState.records[team], offset, 16, 0, -1, false);
                                charWidths[1 + (row << 1)] = bufferCounts[0] - 1;
                                // Marker 1 means the current player, and 5 means one of the last
                                // three items. For example, with `itemCount` 20, items 17 to 19
                                // get 5 unless one is the current player.
                                if (entry[0] == (short) GameState.playerIndex && team == GameState.side) {
                                    charWidths[1 + (row << 1) + 1] = 1;
                                } else if (row + pageOffset >= itemCount - 3 && row + pageOffset < itemCount) {
                                    charWidths[1 + (row << 1) + 1] = 5;
                                } else {
                                    charWidths[1 + (row << 1) + 1] = 0;
                                }
                                // Position +0 is the 1-based item number, +1 to +5 copy entry
                                // elements 1 to 5, and +6 is `entry[2] * 3 + entry[3]`. For
                                // example, 4 and 2 give 14.
                                charWidths[102 + statRow * 7] = row + pageOffset + 1;
                                charWidths[102 + statRow * 7 + 1] = entry[1];
                                charWidths[102 + statRow * 7 + 2] = entry[2];
                                charWidths[102 + statRow * 7 + 3] = entry[3];
                                charWidths[102 + statRow * 7 + 4] = entry[4];
                                charWidths[102 + statRow * 7 + 5] = entry[5];
                                charWidths[102 + statRow * 7 + 6] = entry[2] * 3 + entry[3];
                                statRow++;
                            }
                            break;
                        }
                    case 29:
                        // Positions 226 and 227 hold the selected item number (1-based) and the
                        // total count, also shown in slots 30 and 31.
                        charWidths[226] = selectedRow + 1;
                        writeInt(charWidths[226], 30);
                        charWidths[227] = itemCount;
                        writeInt(charWidths[227], 31);
                        for (int row = 0; row < pageSize && row + pageOffset < itemCount; row++) {
                            int nameLength = textLength(GameState.slotRecords[row], 0, 16);
                            writeUtf8Text(GameState.slotRecords[row], 0, nameLength, 0, -1, true);
                            charWidths[1 + (row << 1)] = bufferCounts[0] - 1;
                            // Bytes 19 and 18 of each record are side and block indices, read
                            // unsigned. A value of 255 in either means there is no link and
                            // message 547 is shown.
                            int team = GameState.slotRecords[row][19] & 0xff;
                            int player = GameState.slotRecords[row][18] & 0xff;
                            if (team != 255 && player != 255) {
                                int offset = 18 + player * 88;
                                int teamLength = textLength(GameState.records[team], offset, 16);
                                writeUtf8Text(GameState.records[team], offset, teamLength, 0, -1, false);
                            } else {
                                writeTextId(547, 0, -1);
                            }
                            charWidths[1 + (row << 1) + 1] = bufferCounts[0] - 1;
                        }
                        break;
                    case 30:
                    case 33:
                    case 42:
                    case 44:
                    case 47:
                    case 48:
                    case 49:
                        // These screens add nothing themselves; they only set `needsEvent`, so the
                        // event names are appended after every pass has run.
                        needsEvent = 1;
                        break;
                    case 31:
                        needsEvent = 1;
                        if (GameState.matchTable != null) {
                            // `matchTable` is walked past `teamCount` blocks, each a 4-byte length
                            // followed by that many bytes. For example, lengths 10 and 6 move
                            // `position` from 4 to 18 and then to 28. The text size is read at 28
                            // and the text starts at 32.
                            int position = 4;
                            for (int k = 0; k < GameData.teamCount; k++) {
                                position += ByteUtil.readIntBE(GameState.matchTable, position) + 4;
                            }
                            int textSize = ByteUtil.readIntBE(GameState.matchTable, position);
                            position += 4;
                            writeWrappedText(GameState.matchTable, position, textSize, 0, -1);
                        } else {
                            writeString("", 0, -1);
                        }
                        // Position 16 points at the wrapped text or at the empty slot, and
                        // position 17 is set to 1 in both cases.
                        charWidths[16] = bufferCounts[0] - 1;
                        charWidths[17] = 1;
                        break;
                    case 32:
                        // Shows `charWidths[187]` in slot 30; like the other screens in this group
                        // it also requests the event names.
                        writeInt(charWidths[187], 30);
                        needsEvent = 1;
                        break;
                    case 35:
                    case 36:
                    case 38:
                    case 39:
                    case 40:
                        needsEvent = 1;
                        // Builds the squad list for the defender's block. Screen 35 also shows
                        // that block's name in position 10, and screens 35 and 36 take their four
                        // marked ids from the record rather than from `teamScores`.
                        if (GameState.records != null) {
                            writeInt(0, 30);
                            if (screen == 35) {
                                int nameLength = 0;
                                if (GameState.defenderSide == GameState.EMPTY) {
                                    writeTextId(134, GameState.defenderSlot, -1);
                                } else {
                                    int offset = 18 + 88 * GameState.defenderSlot;
                                    for (; GameState.records[GameState.defenderSide][offset + nameLength] != 0 && nameLength < 16; nameLength++) {}
                                    writeUtf8Text(GameState.records[GameState.defenderSide], offset, nameLength, 0, -1, false);
                                }
                                charWidths[10] = bufferCounts[0] - 1;
                            }
                            int playerOffset = 18 + GameState.defenderSlot * 88;
                            short firstMarked;
                            short secondMarked;
                            short thirdMarked;
                            short fourthMarked;
                            // Screens 38 to 40 take the four ids from `GameData.teamScores` for
                            // `homeSide`; note the order used here: elements 3, 1, 2 and 0 feed
                            // first, second, third and fourth.
                            if (screen != 35 && screen != 36) {
                                int home = GameData.homeSide;
                                firstMarked = GameData.teamScores[home][3];
                                secondMarked = GameData.teamScores[home][1];
                                fourthMarked = GameData.teamScores[home][0];
                                thirdMarked = GameData.teamScores[home][2];
                            } else {
                                byte[] record = GameState.records[GameState.defenderSide];
                                // Each id is a big-endian short in the block's bytes 80 to 87. For
                                // example, bytes 0x01 and 0x2C read as 300.
                                firstMarked = (short) ((record[playerOffset + 86] & 0xff) << 8 | record[playerOffset + 87] & 0xff);
                                secondMarked = (short) ((record[playerOffset + 82] & 0xff) << 8 | record[playerOffset + 83] & 0xff);
                                thirdMarked = (short) ((record[playerOffset + 84] & 0xff) << 8 | record[playerOffset + 85] & 0xff);
                                fourthMarked = (short) ((record[playerOffset + 80] & 0xff) << 8 | record[playerOffset + 81] & 0xff);
                            }
                            int formationOffset = 18 + GameState.defenderSlot * 88;
                            byte formation = GameState.records[GameState.defenderSide][formationOffset + 36];
                            new StringBuffer().append("Formation: ").append(formation).toString();
                            // The choice made here is also tested again per row, since only the
                            // current player's own rows carry the extra values read below.
                            entryTable = GameState.awayRows;
                            entryFlags = GameState.altRows[1];
                            if (GameState.defenderSide == GameState.side && GameState.defenderSlot == GameState.playerIndex) {
                                entryTable = GameState.playerRows;
                                entryFlags = GameState.altRows[0];
                            }
                            // Per-row values use positions `row + base`, with bases 17, 28, 61 and
                            // every 11 from there up to 193, so rows 0 to 10 fit before one block
                            // reaches the next.
                            for (int row = 0; row + pageOffset < pageOffset + pageSize && row + pageOffset < itemCount; row++) {
                                charWidths[row + 61] = GameData.tacticTable[formation][row + pageOffset];
                                byte statIndex = 0;
                                byte[] playerData;
                                short playerId;
                                if (GameState.defenderSide == GameState.side && GameState.defenderSlot == GameState.playerIndex) {
                                    // Screens 35 and 36 read the table row directly and mark
                                    // `statIndex` as -1. Screens 38 to 40 map the row through
                                    // `entryFlags` first and keep the mapped index for the
                                    // `playerStats` lookups.
                                    if (screen != 38 && screen != 39 && screen != 40) {
                                        playerData = entryTable[row + pageOffset];
                                        statIndex = -1;
                                    } else {
                                        byte mapped = entryFlags[row + pageOffset];
                                        playerData = entryTable[mapped];
                                        statIndex = mapped;
                                    }
                                    playerId = GameState.statAt(GameState.side, GameState.playerIndex, row + pageOffset);
                                    if (currentMode == 38) {
                                        charWidths[row + 72] = playerData[31];
                                        charWidths[row + 193] = GameData.playerStats[statIndex][5];
                                    } else {
                                        charWidths[row + 72] = playerData[31];
                                        charWidths[row + 193] = GameState.flagBits(playerData[30]);
                                    }
                                    charWidths[row + 94] = 0;
                                    // Bit value 4 of byte 30 sets the flag in `row + 94`; rows
                                    // that aren't the current player's get 0 in positions 72, 193
                                    // and 94.
                                    if ((playerData[30] & 4) != 0) {
                                        charWidths[row + 94] = 1;
                                    }
                                } else {
                                    playerData = GameData.decodeRecord(playerId = GameState.statAt(GameState.defenderSide, GameState.defenderSlot, row + pageOffset), GameState.stats);
                                    charWidths[row + 72] = 0;
                                    charWidths[row + 193] = 0;
                                    charWidths[row + 94] = 0;
                                }
                                writeUtf8Text(playerData, 0, 16, 0, -1, true);
                                charWidths[row + 83] = bufferCounts[0] - 1;
                                byte attribute = playerData[24];
                                charWidths[row + 17] = attribute;
                                // `readSlotValue` is given the tactic entry just stored in `row +
                                // 61`, so that position must be set first.
                                int slotValue = readSlotValue(playerData, charWidths[row + 61]);
                                charWidths[row + 182] = slotValue;
                                // With a mapped index the value comes from element 2 of
                                // `playerStats`; otherwise it is byte 28 shifted left by 8. For
                                // example, 3 becomes 768.
                                if (statIndex >= 0) {
                                    charWidths[row + 206] = GameData.playerStats[statIndex][2];
                                } else {
                                    charWidths[row + 206] = playerData[28] << 8;
                                }
                                // Every screen but 39 sets four 0 or 1 flags, one per marked id.
                                // Screen 39 shows element 0 of `playerStats` divided by 100, which
                                // Java truncates toward zero (-250 gives -2), and chooses variant
                                // 1 of message 496 for negative values.
                                if (screen != 39) {
                                    charWidths[row + 138] = firstMarked == playerId ? 1 : 0;
                                    charWidths[row + 149] = secondMarked == playerId ? 1 : 0;
                                    charWidths[row + 160] = thirdMarked == playerId ? 1 : 0;
                                    charWidths[row + 171] = fourthMarked == playerId ? 1 : 0;
                                } else if (screen == 39) {
                                    charWidths[row + 127] = GameData.playerStats[statIndex][0] / 100;
                                    writeInt(charWidths[row + 127], 30);
                                    if (GameData.playerStats[statIndex][0] < 0) {
                                        writeTextId(496, 1, -1);
                                        charWidths[row + 116] = bufferCounts[0] - 1;
                                    } else {
                                        writeTextId(496, 0, -1);
                                        charWidths[row + 116] = bufferCounts[0] - 1;
                                    }
                                }
                                // The row at the `dragSource` index gets 1; other rows get 5 when
                                // the low three bits of byte 31 are non-zero, and 0 when they are
                                // zero.
                                if (dragSource != row + pageOffset) {
                                    if ((playerData[31] & 7) == 0) {
                                        charWidths[row + 28] = 0;
                                    } else {
                                        charWidths[row + 28] = 5;
                                    }
                                } else {
                                    charWidths[row + 28] = 1;
                                }
                                // Row colour by rating
                                switch (GameState.ratingOf(formation, row + pageOffset)) {
                                    // Ratings 0 to 4 each store a fixed value in `row + 105`; any
                                    // other rating leaves that position unchanged from before.
                                    case 0:
                                        charWidths[row + 105] = 12355349;
                                        break;
                                    case 1:
                                        charWidths[row + 105] = 1094478;
                                        break;
                                    case 2:
                                        charWidths[row + 105] = 2663930;
                                        break;
                                    case 3:
                                        charWidths[row + 105] = 15478582;
                                        break;
                                    case 4:
                                        charWidths[row + 105] = 1118240;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 41:
                        needsEvent = 1;
                        if (GameState.records != null) {
                            new StringBuffer().append("Dynamic: ").append(pageOffset).append(",").append(pageSize).append(",").append(itemCount)
                                    .toString();
                            // Each list item is five bytes in `recordBuffer`: number, big-endian
                            // id, side, flags. For example, item 3 uses bytes 15 to 19.
                            for (int row = 0; row < pageSize && row + pageOffset < itemCount; row++) {
                                int entryIndex = pageOffset + row;
                                short recordId = ByteUtil.readShortFromArray(GameData.recordBuffer, entryIndex * 5 + 1);
                                short team = GameData.recordBuffer[entryIndex * 5 + 3];
                                int flags = GameData.recordBuffer[entryIndex * 5 + 4] & 0xff;
                                short number = GameData.recordBuffer[entryIndex * 5];
                                int rowIndex;
                                // Side 0 looks up the id between `rangeStartA` and `rangeStartB`,
                                // and any other side between C and D.
                                if (team == 0) {
                                    rowIndex = GameState.slotIndex(GameState.rangeStartA, GameState.rangeStartB, recordId);
                                } else {
                                    rowIndex = GameState.slotIndex(GameState.rangeStartC, GameState.rangeStartD, recordId);
                                }
                                charWidths[row + 42] = 0;
                                // For the home side the found index is remapped through
                                // `altRows[0]` before the name lookup, and `row + 42` is set to 1.
                                if (team == GameData.homeSide) {
                                    rowIndex = GameState.altRows[0][rowIndex];
                                    charWidths[row + 42] = 1;
                                }
                                writeUtf8Text(GameData.teamRows(team)[rowIndex], 0, 16, 0, -1, true);
                                charWidths[19 + (row << 1)] = bufferCounts[0] - 1;
                                charWidths[18 + (row << 1)] = number;
                                charWidths[row + 233] = flags;
                            }
                        }
                        break;
                    case 52:
                        {
                            // Values from `stats` fill slot 30 and positions 11 to 13: element 26
                            // as a number, the name at the start, variant element 24 of message
                            // 207, and the pool string for element 25.
                            charWidths[232] = GameState.stats[26];
                            writeInt(charWidths[232], 30);
                            int statsLength;
                            for (statsLength = 0; GameState.stats[statsLength] != 0 && statsLength < 16; statsLength++) {}
                            writeUtf8Text(GameState.stats, 0, statsLength, 0, -1, true);
                            charWidths[11] = bufferCounts[0] - 1;
                            writeTextId(207, GameState.stats[24], -1);
                            charWidths[12] = bufferCounts[0] - 1;
                            int poolOffset = GameData.recordOffset(GameState.stats[25]);
                            writeUtf8Text(GameData.stringPool, poolOffset + 1, GameData.stringPool[poolOffset], 0, -1, false);
                            charWidths[13] = bufferCounts[0] - 1;
                            break;
                        }
                    case 53:
                        // Positions 39 to 43 get 7 to 11 when `stats[24]` is zero and 0 to 4
                        // otherwise; positions 45 to 49 copy `stats` elements 16 to 20.
                        for (int k = 0; k < 5; k++) {
                            if (GameState.stats[24] == 0) {
                                charWidths[k + 39] = k + 7;
                            } else {
                                charWidths[k + 39] = k;
                            }
                            charWidths[k + 45] = GameState.stats[k + 16];
                        }
                        break;
                    case 54:
                        {
                            int len = 0;
                            // The row index comes from `slotIndex` with `recordIds[5]`, and
                            // positions 100 to 103 pick variants of message 616 for slots 31 to
                            // 34.
                            int rowIndex = GameState.slotIndex(GameState.side, GameState.playerIndex, GameState.recordIds[5]);
                            for (; GameState.playerRows[rowIndex][len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.playerRows[rowIndex], 0, len, 0, 30, true);
                            writeTextId(616, charWidths[100], 31);
                            writeTextId(616, charWidths[101], 32);
                            writeTextId(616, charWidths[102], 33);
                            writeTextId(616, charWidths[103], 34);
                            break;
                        }
                    case 61:
                        writeString(statusText, 0, -1);
                        break;
                    case 64:
                    case 65:
                        {
                            // Screen 65 forces the index to -1, so all three fields show their
                            // committed buffers and none shows an edit copy.
                            int editIndex = editField;
                            if (screen == 65) {
                                editIndex = -1;
                            }
                            char[] firstChars;
                            int firstLength = charLength(firstChars = editIndex == 0 ? labelBufferA : titleChars, 0, 8);
                            buffer.setLength(firstLength);
                            for (int k = 0; k < firstLength; k++) {
                                buffer.putChar(k, firstChars[k]);
                            }
                            storeBuffer(0, -1);
                            charWidths[0] = bufferCounts[0] - 1;
                            char[] secondChars;
                            int secondLength = charLength(secondChars = editIndex == 1 ? hintChars2 : hintChars, 0, 8);
                            buffer.setLength(secondLength);
                            for (int k = 0; k < secondLength; k++) {
                                buffer.putChar(k, secondChars[k]);
                            }
                            storeBuffer(0, -1);
                            charWidths[1] = bufferCounts[0] - 1;
                            char[] thirdChars;
                            // The third field is limited to 11 chars, against 8 for the first two.
                            int thirdLength = charLength(thirdChars = editIndex == 2 ? altChars : footerBuffer, 0, 11);
                            buffer.setLength(thirdLength);
                            for (int k = 0; k < thirdLength; k++) {
                                buffer.putChar(k, thirdChars[k]);
                            }
                            storeBuffer(0, -1);
                            charWidths[2] = bufferCounts[0] - 1;
                            break;
                        }
                    case 66:
                    case 67:
                        // `getStat6` and `getStat7` give side indices and `getStat3` and
                        // `getStat4` block indices; an `EMPTY` side uses message 134 with the
                        // index as variant.
                        if (getStat6() == GameState.EMPTY) {
                            writeTextId(134, getStat3(), -1);
                            charWidths[10] = bufferCounts[0] - 1;
                        } else {
                            int offset = 18 + 88 * getStat3();
                            int len;
                            for (len = 0; GameState.records[getStat6()][offset + len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[getStat6()], offset, len, 0, -1, false);
                            charWidths[10] = bufferCounts[0] - 1;
                        }
                        if (getStat7() == GameState.EMPTY) {
                            writeTextId(134, getStat4(), -1);
                            charWidths[11] = bufferCounts[0] - 1;
                        } else {
                            int offset = 18 + 88 * getStat4();
                            int len;
                            for (len = 0; GameState.records[getStat7()][offset + len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[getStat7()], offset, len, 0, -1, false);
                            charWidths[11] = bufferCounts[0] - 1;
                        }
                        // Masking with 3 keeps position 12 in the range 0 to 3.
                        charWidths[12] = getStat5() & 3;
                        break;
                    default:
                        break;
                }
            }
            short[] event;
            // Runs once after all passes, so it overwrites positions 0 to 5 set by any pass. It
            // needs a requesting screen and an `actionEvent` whose element 0 is 2.
            if (needsEvent == 1 && (event = GameState.actionEvent) != null && event[0] == 2) {
                if (event[6] == GameState.EMPTY) {
                    writeTextId(134, event[3], -1);
                    charWidths[0] = bufferCounts[0] - 1;
                } else {
                    int len = 0;
                    // These names start 16 bytes into the block and are limited to 8 bytes, unlike
                    // the 16-byte names at the start of the block.
                    int offset = 18 + 88 * event[3] + 16;
                    for (; GameState.records[event[6]][offset + len] != 0 && len < 8; len++) {}
                    writeUtf8Text(GameState.records[event[6]], offset, len, 0, -1, false);
                    charWidths[0] = bufferCounts[0] - 1;
                }
                if (event[7] == GameState.EMPTY) {
                    writeTextId(134, event[4], -1);
                    charWidths[1] = bufferCounts[0] - 1;
                } else {
                    int len = 0;
                    int offset = 18 + 88 * event[4] + 16;
                    for (; GameState.records[event[7]][offset + len] != 0 && len < 8; len++) {}
                    writeUtf8Text(GameState.records[event[7]], offset, len, 0, -1, false);
                    charWidths[1] = bufferCounts[0] - 1;
                }
                // When the first participant is the current player on the current side, positions
                // 2 and 4 get 21 and 22; otherwise they are swapped.
                if (event[3] == GameState.playerIndex && event[6] == GameState.side) {
                    charWidths[2] = 21;
                    charWidths[4] = 22;
                } else {
                    charWidths[2] = 22;
                    charWidths[4] = 21;
                }
                // Byte 39 of each participant's block, at 18 + 88 * index + 39, goes into
                // positions 3 and 5.
                int firstOffset = 18 + 88 * event[3] + 39;
                charWidths[3] = GameState.records[event[6]][firstOffset];
                int secondOffset = 18 + 88 * event[4] + 39;
                charWidths[5] = GameState.records[event[7]][secondOffset];
            }
            return;
        } catch (Exception e) {
            // The exception is printed and the method returns normally, so callers get no sign
            // that the build stopped early.
            e.printStackTrace();
            new StringBuffer().append("Index = ").append(bufferCounts[0]).toString();
            return;
        }
    }
}
