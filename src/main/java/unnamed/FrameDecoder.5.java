/*
 * Drives a mode-based state machine over a packed data blob. changeMode commits the results of the
 * mode being left into langTable and GameState, according to lastCommand. It then finds the new
 * mode's entry through the header's mode table, decodes its viewport, two counter groups and
 * per-mode values into charWidths, and hands off to handleCommand. pushState/popState and
 * runTemporaryState copy the decoded registers into frameTable slots, so a mode can run on top of
 * another and be undone. Language settings persist as a 128-byte block, and a few helpers draw a
 * top panel and a progress bar from the same data.
 */
package unnamed;

final class FrameDecoder {

    private static int[][]      frameTable;          // saved VM state slots: 17 registers followed by the 10 counters
    private static boolean      loaded;              // a state has been saved by pushState
    private static int          bitPos;              // mode that was active when pushState saved the state
    private static boolean      bottomPanelVisible;  // set by runTemporaryState
    private static Text[][]     textTables;
    private static Text         textEntry;
    public static int           lastCommand;
    private static StringBuffer textBuffer;
    private static StringBuffer lineBuffer;
    private static byte[]       packedData;          // bytecode blob
    private static int          cursor;              // read pointer into packedData
    private static int          cursorY;             // section offset from the header at +4
    private static int          chunkStart;          // section offset from the header at +6
    private static int          chunkEnd;            // section offset from the header at +8
    private static int          matchCount;          // offset of the current mode's entry, -1 when the mode has none
    private static byte[]       commandData;
    /**
     * Bytes read right after the entry list; computeAdvance uses lastPhase - phase as a fallback
     * page size.
     */
    private static int          phase;
    private static int          lastPhase;
    private static short[]      actionCodes = new short[2];   // viewport x and y
    private static Text         currentImage;
    private static char[]       charBuffer;
    private static GraphicsWrapper canvas;
    private static Sprite[]     sprites;
    private static short[]      shortData;
    private static int          animFrame2;
    private static int          animDelay;
    private static int          animCount;
    private static int          animFlag;
    public static int[]         langTable;           // 32-cell language/save state table (slot 0 = activeIndex, 1 = music, 2 = sound; whole table is persisted by saveLanguage/loadLanguage)
    public static int[]         charWidths;
    private static byte[]       charData;
    private static int          cursorPos;
    /**
     * Byte at entry+8, read on every mode change.
     */
    private static int          fadeTarget;
    private static boolean      dirtyFlag;
    private static int          lastStep;
    private static int          lastCount;
    /**
     * Mode whose entry is decoded; during changeMode's commit switch it still names the mode being
     * left.
     */
    public static int           currentMode;
    private static int          baseTick;
    private static int[]        counters = new int[10];   // two groups of five values
    private static Picture      gfxFactory;
    private static GraphicsWrapper activeSlot;
    /**
     * Zero until initPanel derives it; drawProgress uses it as a vertical pixel offset.
     */
    private static int          countryCode;
    /**
     * Cache of the last sprite and frame passed to selectSpriteFrame.
     */
    private static int          cellX;
    private static int          cellY;
    /**
     * Starts at -1, so mode 55's language check differs from any non-negative stored index.
     */
    public static int           activeIndex = -1;
    private static Text         cursorTile = new Text((byte) 0);
    private static byte[]       songId = null;
    public static char[]        titleChars;
    public static char[]        hintChars;
    public static char[]        footerBuffer;
    private static char[]       labelBufferA;
    private static char[]       hintChars2;
    private static char[]       altChars;
    private static int          pageSize;
    private static int          bDialogPending;
    private static int          dialogOption;
    public static int           menuCount;
    public static int           menuSelection;
    public static int           menuOffset;
    private static byte         dirX;
    private static byte         resetPending;
    private static byte         reloadPending;
    private static char[]       glyphChars;
    public static byte          statusFlag;

    private static void loadEntries(boolean save) {
        // Does nothing for a mode with no entry. The list starts at entry+9 with a length byte;
        // dividing by 6 gives the count, each entry being an index byte, a flags byte and a
        // readDataInt value. cursor is saved and restored because these reads advance the shared
        // read pointer.
        if (matchCount >= 0) {
            int savedCursor = cursor;
            cursor = (cursor = matchCount) + 9;
            int count = readDataByte() / 6;
            for (int i = 0; i < count; i++) {
                int index   = readDataByte();
                int flags   = readDataByte();
                // The flags byte is kept in charData for every entry, whether saving or loading.
                charData[index] = (byte) flags;
                int value   = readDataInt();
                if ((flags & 0x40) != 0) {              // table-indirect entry (bit 6): value is an index into langTable
                    if (save) {
                        langTable[value] = charWidths[index];   // save mode: write out to table
                    } else {
                        charWidths[index] = langTable[value];   // load mode: read back from table
                    }
                } else {
                    // Example: index 5, flags 0x00, value 300 sets charWidths[5] to 300 on load;
                    // with flags 0x40 and value 13 it copies langTable[13] instead.
                    if (!save) {
                        charWidths[index] = value;    // load mode: read literal value
                    }
                }
            }   // save mode with literal flags: nothing to write back
            cursor = savedCursor;
        }
    }
    private static void setViewport(int x, int y) {
        // The short cast keeps the low 16 bits, so big-endian values above 32767 read back
        // negative.
        actionCodes[0] = (short) x;
        actionCodes[1] = (short) y;
    }
    public static void pushState(int mode)                 // save current VM state and switch to mode
    {
        // Only the first push snapshots slot 0 and records the mode. Nested pushes before popState
        // just switch mode again, so popState returns to the state before the first push.
        if (!loaded) {
            saveState(0);
            bitPos = currentMode;
            loaded = true;
        }
        // keep=true skips the leave-mode commits and leaves charWidths/charData uncleared.
        changeMode(mode, true);
    }
    public static void popState()                         // restore saved state
    {
        // Without a prior pushState nothing is restored. baseTick takes the restored mode, as
        // changeMode sets it on entry.
        if (loaded) {
            restoreState(0);
            loaded = false;
            baseTick = currentMode;
        }
    }
    private static void runTemporaryState(int mode)    // run mode on top of the current state, keep its state in slot 1, then restore slot 0
    {
        // The temporary mode's handleCommand runs inside changeMode. Its resulting registers are
        // parked in slot 1, and the caller's state comes back from slot 0. loaded is not touched,
        // yet slot 0 is overwritten here.
        saveState(0);
        bottomPanelVisible = true;
        changeMode(mode, true);
        saveState(1);
        restoreState(0);
    }
    private static void saveState(int slot) {
        // Each slot is a 27-int row. Indices 0-16 hold the scalar registers in a fixed order that
        // restoreState reads back the same way, and 17-26 hold both counter groups, so a new
        // register must be added to both methods.
        frameTable[slot][0]    = animFrame2;
        frameTable[slot][1]    = animCount;
        frameTable[slot][2]    = cursorPos;
        // Stored as 1 or 0; restoreState treats anything other than 1 as false.
        if (dirtyFlag) {
            frameTable[slot][3] = 1;
        } else {
            frameTable[slot][3] = 0;
        }
        frameTable[slot][4]    = lastStep;
        frameTable[slot][5]    = currentMode;
        frameTable[slot][6]    = cursorY;
        frameTable[slot][7]    = chunkStart;
        frameTable[slot][8]    = chunkEnd;
        frameTable[slot][9]    = cursor;
        frameTable[slot][10]   = matchCount;
        frameTable[slot][11]   = fadeTarget;
        frameTable[slot][12]   = animDelay;
        // Viewport shorts are widened here and narrowed back on restore, so they survive
        // unchanged.
        frameTable[slot][13]   = actionCodes[0];
        frameTable[slot][14]   = actionCodes[1];
        frameTable[slot][15]   = phase;
        frameTable[slot][16]   = lastPhase;
        for (int i = 0; i < 10; i++) {
            frameTable[slot][i + 17] = counters[i];   // store the 10 counter values
        }
    }
    private static void restoreState(int slot) {
        animFrame2    = frameTable[slot][0];
        animCount     = frameTable[slot][1];
        cursorPos    = frameTable[slot][2];
        if (frameTable[slot][3] == 1) {
            dirtyFlag = true;
        } else {
            dirtyFlag = false;
        }
        lastStep   = frameTable[slot][4];
        currentMode     = frameTable[slot][5];
        cursorY    = frameTable[slot][6];
        chunkStart     = frameTable[slot][7];
        chunkEnd     = frameTable[slot][8];
        cursor     = frameTable[slot][9];
        matchCount    = frameTable[slot][10];
        fadeTarget   = frameTable[slot][11];
        animDelay   = frameTable[slot][12];
        actionCodes[0]      = (short) frameTable[slot][13];
        actionCodes[1]      = (short) frameTable[slot][14];
        phase = frameTable[slot][15];
        lastPhase   = frameTable[slot][16];
        for (int i = 0; i < 10; i++) {
            counters[i] = frameTable[slot][i + 17];
        }    // restore the 10 counter values
        animFlag  = -1;
    }    // reset transient animation flag
    public static void changeMode(int newMode, boolean keep) {
        // baseTick takes the requested mode before the redirect below, which sets it again if mode
        // 0 becomes 2.
        baseTick      = newMode;
        // A full transition drops any pending snapshot and lets the mode being left commit its
        // results, chosen by lastCommand.
        if (!keep) {
            int soundReq;
            // Clearing loaded means a later popState won't restore a snapshot taken before this
            // transition.
            loaded       = false;
            bottomPanelVisible  = false;
            int command      = lastCommand;
            int mode       = currentMode;
            switch (command) {
                case 1:
                    switch (mode) {
                        case 68:
                            GameState.setMode(3);
                            break;
                        case 16:
                            if (GameState.musicFlag == 1) {
                                loadPhase(Match.teamRows(0), Match.teamRows(1), 1);
                            }
                            break;
                        case 5:
                            menuCount = menuSelection = 0;
                            // The byte cast keeps only the low 8 bits, so a cursor position of 200
                            // is stored as -56.
                            langTable[13] = (byte) cursorPos;
                            break;
                        case 64:
                            langTable[18] = (byte) cursorPos;
                            break;
                        case 38:
                            // resetPending takes precedence over reloadPending; each flag is
                            // cleared once acted on, so its reload happens once.
                            if (resetPending == 1) {
                                resetPending = 0;
                                loadPhase(Match.teamRows(0), Match.teamRows(1), 1);
                                Match.prepareRound(64);
                            } else if (reloadPending == 1) {
                                reloadPending = 0;
                                loadPhase(Match.teamRows(0), Match.teamRows(1), 1);
                            }
                            langTable[14] = (byte) bDialogPending;
                            langTable[15] = (byte) dialogOption;
                            langTable[16] = (byte) cursorPos;
                            break;
                        case 35:
                        case 36:
                            langTable[14] = (byte) bDialogPending;
                            langTable[15] = (byte) dialogOption;
                            langTable[16] = (byte) cursorPos;
                            songId = null;
                            break;
                        case 63:
                        case 9:
                        case 23:
                            // Records which of these modes was left, since currentMode is
                            // overwritten below.
                            lastCount = currentMode;
                            break;
                        case 27:
                            // Fills the argument block and applies it, leaving index 2 as it was.
                            // Mode 26 below differs only in writing the constant 4 at index 5
                            // instead of lives.
                            GameState.commandArgs[0] = 2;
                            GameState.commandArgs[1] = 0;
                            GameState.commandArgs[3] = (short) GameState.posX;
                            GameState.commandArgs[4] = (short) GameState.posY;
                            GameState.commandArgs[5] = (short) GameState.lives;
                            GameState.commandArgs[6] = (short) GameState.health;
                            GameState.commandArgs[7] = (short) GameState.score;
                            GameState.apply();
                            break;
                        case 34:
                            GameState.stateA = (byte) charWidths[17];
                            // Per-slot byte position: with currentSlot 2 this is 18 + 176 + 36 =
                            // 230 in the current bank's array.
                            int soundCommand = 18 + GameState.currentSlot * 88 + 36;
                            GameState.slots[GameState.currentBank][soundCommand] = (byte) (int) (charWidths[16] & 0xff);
                            GameState.stateB = (byte) (int) (charWidths[18] & 0xff);
                            GameState.stateC = (byte) (int) (charWidths[19] & 0xff);
                            break;
                        case 33:
                            soundReq = 18 + GameState.currentSlot * 88 + 36;
                            // Changes are detected only while Match.phase is nonzero. Each
                            // differing group triggers its own prepareRound call before the new
                            // values are written, and the write happens either way.
                            if (Match.phase != 0) {
                                if (GameState.stateA != charWidths[17] || GameState.stateB != charWidths[18] || GameState.stateC != charWidths[19]) {
                                    Match.prepareRound(131072);
                                }
                                if ((GameState.slots[GameState.currentBank][soundReq] & 0xff) != charWidths[16]) {
                                    Match.prepareRound(262144);
                                }
                            }
                            GameState.stateA = (byte) charWidths[17];
                            GameState.slots[GameState.currentBank][soundReq] = (byte) (charWidths[16] & 0xff);
                            GameState.stateB = (byte) (int) (charWidths[18] & 0xff);
                            GameState.stateC = (byte) (int) (charWidths[19] & 0xff);
                            break;
                        case 26:
                            GameState.commandArgs[0] = 2;
                            GameState.commandArgs[1] = 0;
                            GameState.commandArgs[3] = (short) GameState.posX;
                            GameState.commandArgs[4] = (short) GameState.posY;
                            GameState.commandArgs[5] = 4;
                            GameState.commandArgs[6] = (short) GameState.health;
                            GameState.commandArgs[7] = (short) GameState.score;
                            GameState.apply();
                            break;
                        case 12:
                            // dirX is charWidths[7] plus one, so 2 gives 3.
                            dirX = (byte) (charWidths[7] + 1);
                            break;
                        case 55:
                            // The assignment inside the call updates activeIndex before the chars,
                            // country strings and glyphs are reloaded and copied into the text
                            // buffers.
                            if (activeIndex != langTable[0]) {
                                ResourceStore.setLanguageIndex(ResourceStore.findLanguageIndex(activeIndex = langTable[0]));
                                ResourceStore.loadLanguageChars(activeIndex, cursorTile);
                                loadCountryStrings();
                                loadGlyphs();
                                copyText(titleChars, 0, 542, 0);    // copy the three string groups into their text buffers
                                copyText(labelBufferA, 0, 542, 0);
                                copyText(hintChars, 0, 542, 1);
                                copyText(hintChars2, 0, 542, 1);
                                copyText(footerBuffer, 0, 542, 2);
                                copyText(altChars, 0, 542, 2);
                            }
                            // Runs even when the language is unchanged, so the sound flags are
                            // persisted too.
                            saveLanguage();
                            break;
                    }
                    break;
                case 2:
                    switch (mode) {
                        case 0:
                            // On command 2, leaving mode 0 always reloads the language in
                            // langTable[0], without the string and glyph reload done by mode 55.
                            ResourceStore.setLanguageIndex(ResourceStore.findLanguageIndex(activeIndex = langTable[0]));
                            ResourceStore.loadLanguageChars(activeIndex, cursorTile);
                            break;
                    }
                    break;
            }
        }
        // After command 1, a request for mode 0 becomes mode 2 when Settings reports a menu
        // result.
        if (lastCommand == 1 && newMode == 0 && Settings.isMenuResult()) {
            newMode      = 2;
            baseTick    = 2;
        }
        // Animation and cursor registers start fresh on every change, keep or not.
        animDelay  = 0;
        animFrame2 = 0;
        animCount  = 0;
        cursorPos = 0;
        dirtyFlag  = false;
        lastStep = -1;
        animFlag   = -1;
        currentMode      = newMode;
        cursorY = packedData[4] & 0xFF | (packedData[5] & 0xFF) << 8;    // 16-bit little-endian header field at +4
        chunkStart     = packedData[6] & 0xFF | (packedData[7] & 0xFF) << 8;    // 16-bit little-endian header field at +6
        chunkEnd     = packedData[8] & 0xFF | (packedData[9] & 0xFF) << 8;    // 16-bit little-endian header field at +8
        cursor      = packedData[2] & 0xFF | (packedData[3] & 0xFF) << 8;    // mode table offset, 16-bit little-endian header field at +2
        // Header +2 points at a count byte followed by one 2-byte little-endian offset per mode;
        // modes at or past the count have no entry. Example: with count 5 at 0x20, mode 3 reads
        // its offset from 0x27 and 0x28.
        if (currentMode < (packedData[cursor] & 0xFF)) {
            cursor++;
            int offset = packedData[cursor + (currentMode << 1)] & 0xFF | (packedData[cursor + (currentMode << 1) + 1] & 0xFF) << 8;
            // matchCount keeps the entry start for loadEntries and the viewport reads below.
            matchCount = offset;
            cursor      = offset;
            cursor  = offset + 8;
            fadeTarget = readDataByte();
            // Entry+9 holds the length of the list that loadEntries parses. It is skipped here, so
            // phase and lastPhase sit right after that list.
            offset = readDataByte();
            cursor = cursor + offset;     // skip the variable-length block
            phase = readDataByte();
            lastPhase = readDataByte();
            // Viewport x and y are big-endian 16-bit values at entry+2 and +4, unlike the
            // little-endian header fields.
            setViewport((packedData[matchCount + 2] & 0xFF) << 8 | packedData[matchCount + 3] & 0xFF, (packedData[matchCount + 4] & 0xFF) << 8 | packedData[matchCount + 5] & 0xFF);
            int group = 0;
            int index      = 0;
            // Each group holds position, current table value, max (-1 when absent), a 16-bit
            // parameter and its table offset. A length byte of 0 leaves the group absent and
            // consumes only that byte. Otherwise the length covers the max byte, the parameter and
            // a table of 2-byte values spanning length-3 bytes.
            while (group < 2) {
                counters[index]     = 0;
                counters[index + 1] = 0;
                counters[index + 2] = -1;
                int length;
                if ((length = readDataByte()) > 0) {
                    counters[index + 2] = readDataByte();   // max
                    counters[index + 3] = packedData[cursor] & 0xFF | (packedData[cursor + 1] & 0xFF) << 8;
                    cursor += 2;
                    counters[index + 4] = cursor;
                    cursor += length - 3;
                }
                group++;
                index += 5;
            }
        } else {
            matchCount = -1;    // no frame entry for mode -> mode with no state
        }
        if (!keep) {
            // Only a full transition clears all 256 values and flags; with keep=true, values not
            // listed in the new entry survive.
            for (int i = 0; i < 256; i++) {
                charWidths[i] = 0;
                charData[i] = 0;    // zero the 256 global flag bytes
            }
        }
        // Listed values override the cleared ones, and handleCommand then runs with the new
        // registers in place.
        loadEntries(false);
        handleCommand(lastCommand, currentMode);
    }

    private static void stepAnimation(int mask, int step, int index) {
        // Groups with max 0 or absent (-1) never step. Bit step in mask moves the position down
        // and bit 2*step moves it up, each clamped to 0..max, so both bits together cancel.
        // Example: step 4, mask 8, position 2, max 2 stays at 2.
        if (counters[index + 2] > 0) {
            if ((mask & step) != 0) {
                counters[index]--;
                if (counters[index] < 0) {
                    counters[index] = 0;
                }
            }
            if ((mask & (step + step)) != 0) {
                counters[index]++;
                if (counters[index]  > counters[index + 2]) {
                    counters[index]  = counters[index + 2];
                }
            }
            // The current value is re-read from the group's table, little-endian: with the table
            // at 0x100 and position 3 it comes from bytes 0x106 and 0x107.
            counters[index + 1] = packedData[counters[index + 4] + (counters[index] << 1)] & 0xFF | (packedData[counters[index + 4] + (counters[index] << 1) + 1] & 0xFF) << 8;
        }
    }
    // Reads the 32 big-endian cells of block 0 into langTable and applies the sound settings from cells 1 and 2.
    private static boolean loadLanguage() {
        // Returns true only when block 0 exists and all 128 bytes decode. A missing or short
        // block, or any exception, yields false, and a short block leaves langTable partly filled.
        boolean failed = false;
        try {
            byte[] data;
            if ((data = ResourceStore.readLanguageBlock(0)) != null) {
                int offset = 0;
                for (int i = 0; i < 32; i++, offset += 4) {
                    langTable[i] = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
                }
                activeIndex = langTable[0];
                new StringBuffer().append("Loaded language ").append(activeIndex).toString();
                // A stored 0 means on, so the cells are inverted into booleans.
                Settings.setMusic(langTable[1] == 0);
                Settings.setSoundEnabled(langTable[2] == 0);
            } else {
                failed = true;
            }
        }
        catch (Exception e) {
            failed = true;
        }
        if (!failed) {
            return true;
        }
        return false;
    }
    // Big-endian serialize all 32 language cells and write them to block 0; mirrors the sound flags into cells 1/2 before the write.
    public static boolean saveLanguage() {
        boolean failed = false;
        // Cell 0 always takes activeIndex, and cells 1 and 2 are recomputed with 0 meaning on, so
        // callers need not update them first. Each cell becomes four big-endian bytes: 0x01020304
        // is written as 01 02 03 04.
        byte[] data = new byte[128];
        langTable[0] = activeIndex;
        langTable[1] = Settings.isSoundPlaying() ? 0 : 1;
        langTable[2] = Settings.isSoundEnabled() ? 0 : 1;
        for (int offset = 0, i = 0; i < 32; i++, offset += 4) {
            int value = langTable[i];
            data[offset] = (byte) (value >> 24);
            data[offset + 1] = (byte) (value >> 16);
            data[offset + 2] = (byte) (value >> 8);
            data[offset + 3] = (byte) value;
        }
        try {
            ResourceStore.writeLanguageBlock(0, data);
        }
        catch (Exception e) {
            // The result is false only when the write throws.
            failed = true;
        }
        if (!failed) {
            return true;
        }
        return false;
    }
    public static void initPanel(int panelIndex, int extra) {
        // Runs only while countryCode is 0; once it is nonzero, later calls draw nothing. It
        // blanks a 240x32 strip on activeSlot, draws text 2 at x 120 and derives countryCode from
        // the panel's 6-byte record at chunkEnd.
        if (countryCode == 0) {
            canvas = activeSlot;
            canvas.setClip(0, 0, 240, 32);
            canvas.setColor(0);
            canvas.fillRect(0, 0, 240, 32);
            currentImage = getImage(2, 0);
            int length = currentImage.length();
            drawImage(120, 0, panelIndex, currentImage, length, 0, 17);
            // Unsigned byte +1 plus signed byte +4: bytes 20 and -4 give 16, while a sum of 0 lets
            // the panel be drawn again next call.
            countryCode = (packedData[chunkEnd + panelIndex * 6 + 1] & 0xFF) + packedData[chunkEnd + panelIndex * 6 + 4];
        }
    }
    public static void drawProgress(GraphicsWrapper g, int value, int max) {
        // countryCode shifts the frame and bar down by that many pixels, and when it is positive
        // the gfxFactory image is drawn first at y 288.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        if (countryCode > 0) {
            g.drawImage(gfxFactory, 0, 288, 20);
        }
        g.drawRect(58, 290 + countryCode, 123, 5);
        // Nothing is filled for value 0 or less. value is clamped to max and scaled to a 120-pixel
        // bar inside the 123-wide frame: value 25 of 50 fills 60 pixels.
        if (value > 0) {
            if (value > max) {
                value = max;
            }
            int barWidth = value * 120 / max;
            g.fillRect(60, 292 + countryCode, barWidth, 2);
        }
    }
    private static boolean selectLanguage(int language) {
        // Loads the header, then looks up the language. A negative lookup result becomes an index
        // as -1 minus it (-3 gives 2), and this is flagged in the return value. Any exception is
        // swallowed, returning the flag as set so far.
        boolean reordered = false;
        try {
            ResourceStore.setHeader(ResourceLoader.decompress("/hdr", null, 0));
            int idx;
            boolean isReordered = ((idx = ResourceStore.findLanguageIndex(language)) < 0);
            if (isReordered) {
                idx = -1 - idx;
                reordered = true;
            }
            // The index goes into activeIndex and langTable[0] before the store is switched and
            // its chars are loaded.
            activeIndex = langTable[0] = idx;
            ResourceStore.setLanguageIndex(idx);
            new StringBuffer().append("Lang ").append(idx).append(" sel ").append(reordered).toString();
            ResourceStore.setMode(1);
            ResourceStore.loadLanguageChars(idx, cursorTile);
        }
        catch (Exception ignore) {
        }
        return reordered;
    }
    private static void selectSpriteFrame(int spriteId, int frameId) {
        // Repeated calls with the same pair skip getFrame; the sprite comes from byte 0 of the
        // 6-byte record at chunkEnd + spriteId*6.
        if (spriteId != cellX || frameId != cellY) {
            sprites[packedData[chunkEnd + spriteId * 6] & 0xFF].getFrame(frameId);
            cellX = spriteId;
            cellY = frameId;
        }
    }
    public static Object[] getStatusItems() {
        // chunkEnd is re-read from the header, so this doesn't depend on a prior changeMode. All
        // items come from the sprite named by record 0: frame 0 at positions 0, 1, 3 and 4, and
        // frame 1 at position 2.
        chunkEnd = (packedData[8] & 0xFF) | ((packedData[9] & 0xFF) << 8);
        Object[] items = new Object[5];
        items[0] = sprites[packedData[chunkEnd] & 0xFF].getFrame(0);
        items[1] = items[0];
        items[2] = sprites[packedData[chunkEnd] & 0xFF].getFrame(1);
        items[3] = items[0];
        items[4] = items[1];
        return items;
    }
    private static void loadGlyphs() {
        // glyphChars always holds one char: the first of text 413, or a space when that text is
        // empty.
        currentImage = getImage(413, 0);
        glyphChars = new char[1];
        if (currentImage.length() == 0) {
            glyphChars[0] = ' ';
        } else {
            glyphChars[0] = currentImage.charAt(0);
        }
    }
    private static void computeAdvance() {
        // counters[7] is the second group's max, -1 when that group is absent, and then pageSize
        // is the phase span. Otherwise the group's current table value plus its parameter is
        // divided by its second table entry: with 10, 50 and 20 that gives 1 + 60/20 = 4.
        if (counters[7] == -1) {
            pageSize = lastPhase - phase;
        } else {
            int stepSize = packedData[counters[9] + 2] & 0xFF | (packedData[counters[9] + 2 + 1] & 0xFF) << 8;
            pageSize = 1 + (counters[6] + counters[8]) / stepSize;
        }
    }
}
