/*
 * Runs one menu command per call: runCommand handles only state 1, and the step argument picks the
 * action. Most actions change shared static fields, such as the cursor, the paging window, the
 * pending slot selection and the numbered slots of charWidths and langTable that serve as settings
 * and flags. They also change GameData and Match state, then finish by calling changeMode,
 * pushState, popState or buildScreen to switch or redraw the screen. Some steps chain into others,
 * either by calling runCommand again with another step or by falling through into the next case,
 * so the order of those cases matters. Step 60 picks two slots and step 91 acts on the pair it
 * stored in frame and optionLevel, so step 91 relies on step 60 having run first.
 */
package unnamed;

final class FrameDecoder {
	/**
	 * Passed as the first argument to handleKey when steps 100 and 101 move the cursor.
	 */
	public static int lastCommand;
	/**
	 * Screen id that redraw steps hand back to buildScreen and changeMode; steps 21, 46 and 23
	 * also copy it into detailCommand, lastCount and baseTick so the screen can be restored later.
	 */
	public static int currentMode;
	/**
	 * When this equals 38, steps 37 to 40 write the chosen id into Match.teamScores for the home
	 * side instead of into the team's block bytes.
	 */
	private static int bitPos;
	/**
	 * Set in step 60 to the higher of the two chosen slot indices; step 91 reads it as the
	 * incoming slot.
	 */
	public static int frame;
	/**
	 * Set by step 2 to the command value when that command is in its fixed list; step 6 later
	 * passes it to changeMode.
	 */
	public static int displayOffset;
	/**
	 * Reset to 0 by steps 70 and 77 when the data archive is reloaded.
	 */
	private static int gameTicks;
	/**
	 * Set in step 60 to the lower of the two chosen slot indices; step 91 reads it as the outgoing
	 * slot.
	 */
	public static int optionLevel;
	/**
	 * Slot index of the first pick in a two-step slot swap, or -1 while no pick is pending; steps
	 * 23 and 60 set it on the first pick and reset it after the second.
	 */
	private static byte dragSource;
	/**
	 * Text buffer that step 109 fills and steps 100, 101 and 108 check for emptiness over its
	 * first 8 characters.
	 */
	public static char[] titleChars;
	private static char[] labelBufferA;
	/**
	 * Checked over its first 8 characters before the cursor may move on screen 64; an empty result
	 * sends the user to state 50 with charWidths[10] set to 0.
	 */
	public static char[] hintChars;
	private static char[] hintChars2;
	/**
	 * Checked over its first 11 characters; an empty result sends the user to state 50 with
	 * charWidths[10] set to 2.
	 */
	public static char[] footerBuffer;
	private static char[] altChars;
	/**
	 * Holds a 34-byte copy of GameData.stateData, taken while a first pick in step 23 is pending,
	 * and is set back to null once the second pick arrives.
	 */
	private static byte[] altData;
	/**
	 * Index of the highlighted list row; it indexes entries, entryFlags, GameData.records and
	 * GameData.entryIds, and steps 30 to 33 reset it to the new pageOffset.
	 */
	private static int bitsJ;
	private static byte[] commandData;
	/**
	 * When true, steps 23 clear it and run a temporary state (53 on the first pick, 52 on the
	 * second) before redrawing.
	 */
	private static boolean bottomPanelVisible;
	/**
	 * Value copied into cursorPos whenever steps 30 to 33 jump a whole page.
	 */
	private static int phase;
	/**
	 * Two action codes; step 23, 60, 112 and 113 write slot 0 with 20 while a pick is pending, 252
	 * when none is, and 597 or 4 for the special modes, while step 95 reads slot 1 to choose a
	 * route.
	 */
	private static short[] actionCodes;
	/**
	 * Rows indexed by bitsJ; step 48 reads columns 0 and 6 as a record and block index and columns
	 * 1 and 7 as the other record and block.
	 */
	private static short[][] entries;
	/**
	 * Rows indexed by the values in entryFlags; step 125 adjusts column 32 of each row and clamps
	 * it to 0..100.
	 */
	private static byte[][] entryTable;
	/**
	 * Maps a list position to a row of GameData.records, entryTable and Match.playerStats; step 60
	 * uses it to find the record of the highlighted row.
	 */
	private static byte[] entryFlags;
	/**
	 * Per-entry column, added to level*4 to index GameData.bonusTable in step 125, and reset to 0
	 * once applied.
	 */
	private static int[] entryOffsets;
	/**
	 * Receives pageOffset in step 21 so the list page can be restored later.
	 */
	public static int menuCount;
	/**
	 * Receives bitsJ in step 21 so the highlighted row can be restored later.
	 */
	public static int menuSelection;
	/**
	 * Step 46 reads index 11 as a kind (2 or 8) and the low byte of index 10 as the screen to
	 * open.
	 */
	private static short currentRecord[];
	/**
	 * Set to 1 at the end of step 91 after a substitution has been recorded.
	 */
	private static byte flagPending;
	private static Panel panel;
	private static StringBuffer textBuffer;
	private static int listLength;
	/**
	 * Image slots; step 71 replaces slots 5 and 7 with tinted images.
	 */
	private static Sprite[] sprites;
	/**
	 * Shared int settings; step 19 cycles over 0..5, 17 holds a screen id for step 95, 20 is
	 * compared with a team code in step 26 and cleared in step 82, and step 50 copies 4 and 5 into
	 * 11 and 12.
	 */
	public static int[] langTable;
	/**
	 * Shared int slots used as settings and flags, for example 7 wraps over 0..119, 16 holds a
	 * mode cycled over 0..5, 253 and 254 mark the page-up and page-down arrows, and 164 onward
	 * hold percentages stepped by 10.
	 */
	public static int[] charWidths;
	/**
	 * Cursor row on the current screen; steps 14 and 15 use it to pick a percentage slot, and
	 * steps 100 and 101 move it over 0..2.
	 */
	private static int cursorPos;
	/**
	 * Screen saved by step 46 before it opens a type-8 record; steps 96 and 97 treat the value 23
	 * as a special origin.
	 */
	private static int lastCount;
	/**
	 * Receives currentMode each time step 23 runs a temporary state for the bottom panel.
	 */
	private static int baseTick;
	/**
	 * Number of rows one page shows; together with pageOffset and itemCount it sets the paging
	 * window.
	 */
	private static int pageSize;
	/**
	 * Index of the first shown row; the paging steps keep it between 0 and itemCount - pageSize.
	 */
	private static int pageOffset;
	/**
	 * Total row count; the page arrows are shown only when it exceeds pageSize.
	 */
	private static int itemCount;
	/**
	 * Last argument of GameData.applyAction in step 22.
	 */
	private static byte dirX;
	/**
	 * Receives the cursor row in step 72.
	 */
	private static byte dirY;
	/**
	 * Screen that step 44 passes to changeMode.
	 */
	private static byte commandA;
	/**
	 * Screen that step 45 passes to changeMode.
	 */
	private static byte commandB;
	/**
	 * Screen that step 49 passes to changeMode; step 96 sets it to 28 before it opens screen 35.
	 */
	private static byte backState;
	/**
	 * Screen that step 93 returns to; step 21 sets it to the current screen and step 46 clears it.
	 */
	private static byte detailCommand;
	/**
	 * Screen that step 54 passes to changeMode.
	 */
	private static byte commandD;
	/**
	 * Set to 1 by step 60 after two slots of the same group have swapped sort keys.
	 */
	private static byte flagSecond;
	/**
	 * List row that step 48 last used to choose the view.
	 */
	private static byte lastSlotIndex;
	/**
	 * Id last chosen from a list, either from GameData.entryIds or from getRating; steps 37 to 40
	 * store it as two bytes, high byte first.
	 */
	private static short lastAction;
	/**
	 * Toggled by step 92, which sets charWidths[22] to 17 when true and to 10 when false.
	 */
	private static boolean hasSelection;
	/**
	 * Set by step 96 to the highlighted row and by step 68 to the last page index.
	 */
	private static int scrollTarget;
	/**
	 * Set to 100 by steps 25 and 127 after the player ratings have loaded.
	 */
	private static int percentValue;
	
	static {
    	// Both action code slots must exist before any step writes slot 0 or step 95 reads slot 1.
    	actionCodes = new short[2];
		altData = null;
	}

    /**
     * Carries out one command; only state 1 does anything, and step picks the action, while
     * command is the screen the input came from and decides several branches. Steps that match no
     * case, and cases that reach a break, end with no effect.
     */
    public static void runCommand(int state, int command, int extra, int step) {
        // Every state other than 1 falls out of this switch and returns with nothing done.
        switch (state) {
            case 1: {
                switch (step) {
                    case 2: {
                        // Pushes state 44 first; then, only for the listed commands, stores the
                        // command so that step 6 can return to it. Every other command leaves
                        // displayOffset as it was.
                        pushState(44);
                        switch (command) {
                            case 32:
                            case 31:
                            case 41:
                            case 39:
                            case 38:
                            case 33:
                            case 30:
                            case 42:
                                displayOffset = command;
                            default:
                                break;
                        }
                        return;
                    }
                    // Steps charWidths[7] down within 0..119, wrapping 0 to 119, then redraws.
                    case 3: {
                        if (--charWidths[7] < 0) {
                            charWidths[7] = 119;
                        }
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Steps charWidths[7] up within 0..119; for example 119 becomes 120 and wraps
                    // to 0.
                    case 4: {
                        if (++charWidths[7] >= 120) {
                            charWidths[7] = 0;
                        }
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 5: {
                        // Leaves the pushed state, then re-enters the current screen through
                        // changeMode so it is rebuilt.
                        popState();
                        changeMode(currentMode, false);
                        return;
                    }
                    case 6: {
                        changeMode(displayOffset, false);
                        return;
                    }
                    case 7: {
                        // Records 2 as the pending mode and pushes state 46 before switching
                        // GameData to mode 9.
                        GameData.pendingMode = 2;
                        pushState(46);
                        GameData.setMode(9);
                        return;
                    }
                    case 8: {
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 9: {
                        Media.stop();
                        GameData.screenType = 1;
                        return;
                    }
                    // With a stage running, goes to screen 67; otherwise, only when screenType is
                    // 3, goes to screen 66 if skipping is allowed, or sets mode 2 if not.
                    case 10: {
                        if (Match.stage != 0) {
                            changeMode(67, false);
                            return;
                        }
                        if (GameData.screenType != 3) break;
                        if (GameData.skipAllowed) {
                            changeMode(66, false);
                            return;
                        }
                        GameData.setMode(2);
                        return;
                    }
                    // Sets mode 3 and clears skipAllowed, stops media, then runs step 18 to
                    // release resources. With a stage running it goes to screen 0; otherwise it
                    // runs step 70 to reload the data and opens screen 5, so the release must come
                    // before the reload.
                    case 11: {
                        GameData.setMode(3);
                        GameData.skipAllowed = false;
                        Media.stop();
                        runCommand(state, command, extra, 18);
                        if (Match.stage != 0) {
                            changeMode(0, false);
                            return;
                        }
                        runCommand(state, command, extra, 70);
                        changeMode(5, false);
                        return;
                    }
                    // Lowers the percentage at slot 164 + cursorPos by 10, and a negative result
                    // wraps to 100, so 0 becomes -10 and then 100. The display slot is 21 +
                    // cursorPos; for cursorPos 2 the value is slot 166 and the text goes to the
                    // place held in charWidths[23].
                    case 14: {
                        charWidths[cursorPos + 164] -= 10;
                        charWidths[cursorPos + 164] = charWidths[cursorPos + 164] < 0 ? 100 : charWidths[cursorPos + 164];
                        // A value of 0 shows text 492 instead of the number.
                        if (charWidths[cursorPos + 164] == 0) {
                            writeTextId(492, 0, charWidths[25 + cursorPos - 4]);
                            return;
                        }
                        writeInt(charWidths[cursorPos + 164], charWidths[25 + cursorPos - 4]);
                        return;
                    }
                    // Raises the percentage by 10 and passes it through MathUtil.zeroIfGreater
                    // with limit 100; a 0 result shows text 492 as in step 14.
                    case 15: {
                        charWidths[cursorPos + 164] += 10;
                        charWidths[cursorPos + 164] = MathUtil.zeroIfGreater(charWidths[cursorPos + 164], 100);
                        if (charWidths[cursorPos + 164] == 0) {
                            writeTextId(492, 0, charWidths[25 + cursorPos - 4]);
                            return;
                        }
                        writeInt(charWidths[cursorPos + 164], charWidths[25 + cursorPos - 4]);
                        return;
                    }
                    // Moves the page up one row, then recomputes the arrows. The arrows show only
                    // when itemCount exceeds pageSize; slot 253 marks rows above and slot 254 rows
                    // below. For example with 12 items, a page of 5 and offset 6, both arrows
                    // show.
                    case 16: {
                        if (pageOffset > 0) {
                            pageOffset = Bounds.clamp(--pageOffset, 0);
                        }
                        charWidths[253] = 0;
                        charWidths[254] = 0;
                        if (itemCount > pageSize) {
                            if (pageOffset > 0) {
                                charWidths[253] = 1;
                            }
                            if (pageOffset + pageSize < itemCount) {
                                charWidths[254] = 1;
                            }
                        }
                        refreshEntries(command);
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Moves the page down one row while rows remain below; with 12 items, a page
                    // of 5 and offset 6 it goes to 7, where 7 + 5 = 12 leaves only the up arrow.
                    case 17: {
                        if (pageOffset + pageSize < itemCount) {
                            ++pageOffset;
                        }
                        charWidths[253] = 0;
                        charWidths[254] = 0;
                        if (itemCount > pageSize) {
                            if (pageOffset > 0) {
                                charWidths[253] = 1;
                            }
                            if (pageOffset + pageSize < itemCount) {
                                charWidths[254] = 1;
                            }
                        }
                        refreshEntries(command);
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Releases media and loader resources; step 11 runs this before it reloads the
                    // data.
                    case 18: {
                        Media.release();
                        Loader.releaseResources();
                        return;
                    }
                    case 19: {
                        pushState(48);
                        return;
                    }
                    // Reloads the entries; only when the command was 48 is the language saved as
                    // well.
                    case 20: {
                        loadEntries(true);
                        if (command != 48) break;
                        saveLanguage();
                        return;
                    }
                    // Decodes the record of the highlighted entry into stateData and remembers the
                    // id, row, page and screen, so that step 93 can return here.
                    case 21: {
                        GameData.stateData = Match.decodeRecord(lastAction = GameData.entryIds[bitsJ], GameData.stateData);
                        menuSelection = bitsJ;
                        menuCount = pageOffset;
                        detailCommand = (byte) currentMode;
                        return;
                    }
                    case 22: {
                        GameData.applyAction(lastAction, GameData.blockIndex, GameData.recordIndex, charWidths[21], dirX);
                        return;
                    }
                    // Records whose field 31 has any of its low three bits set cannot be picked.
                    // Mode 3 of charWidths[16] opens state 16 for rows below 11, mode 4 flips the
                    // entry's toggle, and any other mode runs the two-pick swap.
                    case 23: {
                        if ((GameData.records[bitsJ][31] & 7) != 0) {
                            return;
                        }
                        if (charWidths[16] == 3) {
                            if (bitsJ >= 11) break;
                            pushState(16);
                            return;
                        }
                        if (charWidths[16] == 4) {
                            GameData.toggles[lastAction] ^= 1;
                            buildScreen(currentMode, 0);
                            return;
                        }
                        // First pick: remembers the row, shows the pending code 20, swaps the
                        // panel flags in charWidths[8] and [9], and keeps a 34-byte copy of
                        // stateData.
                        if (dragSource == -1) {
                            dragSource = (byte) bitsJ;
                            actionCodes[0] = 20;
                            if (bottomPanelVisible) {
                                bottomPanelVisible = false;
                                runTemporaryState(53);
                                baseTick = currentMode;
                            }
                            charWidths[8] = 1;
                            charWidths[9] = 0;
                            altData = new byte[34];
                            System.arraycopy(GameData.stateData, 0, altData, 0, 34);
                        } else {
                            altData = null;
                            // Picking the same row twice cancels the selection without swapping
                            // anything.
                            if (dragSource == bitsJ) {
                                dragSource = -1;
                            } else {
                                // swap the two selected slots, lower index first
                                int low = dragSource;
                                // Puts the two rows in order so that low is always below high
                                // before the swap.
                                int high = bitsJ;
                                if (low > high) {
                                    int swap = low;
                                    low = high;
                                    high = swap;
                                }
                                // Runs only when one row is below 11 and the other at 11 or above.
                                // Each of the four two-byte ids at offsets 80 to 87 of the team
                                // record that equals the low row's id is replaced with the high
                                // row's id. All ids are read before the swap changes them.
                                if (low < 11 && high >= 11) {
                                    // Team records start at byte 18 and take 88 bytes each, so
                                    // recordIndex 1 starts at byte 106.
                                    int off = 18 + GameData.recordIndex * 88;
                                    int home1 = ((GameData.blocks[GameData.blockIndex][off + 80] & 255) << 8) | (GameData.blocks[GameData.blockIndex][off + 81] & 255);
                                    int home2 = ((GameData.blocks[GameData.blockIndex][off + 84] & 255) << 8) | (GameData.blocks[GameData.blockIndex][off + 85] & 255);
                                    int away1 = ((GameData.blocks[GameData.blockIndex][off + 82] & 255) << 8) | (GameData.blocks[GameData.blockIndex][off + 83] & 255);
                                    int away2 = ((GameData.blocks[GameData.blockIndex][off + 86] & 255) << 8) | (GameData.blocks[GameData.blockIndex][off + 87] & 255);
                                    int slot1 = GameData.getRating(GameData.blockIndex, GameData.recordIndex, low);
                                    int slot2 = GameData.getRating(GameData.blockIndex, GameData.recordIndex, high);
                                    if (slot1 == home1) {
                                        GameData.blocks[GameData.blockIndex][off + 80] = (byte)(slot2 >> 8);
                                        GameData.blocks[GameData.blockIndex][off + 81] = (byte)slot2;
                                    }
                                    if (slot1 == home2) {
                                        GameData.blocks[GameData.blockIndex][off + 84] = (byte)(slot2 >> 8);
                                        GameData.blocks[GameData.blockIndex][off + 85] = (byte)slot2;
                                    }
                                    if (slot1 == away1) {
                                        GameData.blocks[GameData.blockIndex][off + 82] = (byte)(slot2 >> 8);
                                        GameData.blocks[GameData.blockIndex][off + 83] = (byte)slot2;
                                    }
                                    if (slot1 == away2) {
                                        GameData.blocks[GameData.blockIndex][off + 86] = (byte)(slot2 >> 8);
                                        GameData.blocks[GameData.blockIndex][off + 87] = (byte)slot2;
                                    }
                                }
                                // Each slot owns two bytes from offset 40 of the team record, so
                                // slot 3 of record 1 is bytes 112 and 113. Both bytes swap, and so
                                // do the matching rows of GameData.records, so the two stay
                                // aligned.
                                int base = 18 + 88 * GameData.recordIndex;
                                byte tmp = GameData.blocks[GameData.blockIndex][base + 40 + (low << 1)];
                                GameData.blocks[GameData.blockIndex][base + 40 + (low << 1)] = GameData.blocks[GameData.blockIndex][base + 40 + (high << 1)];
                                GameData.blocks[GameData.blockIndex][base + 40 + (high << 1)] = tmp;
                                tmp = GameData.blocks[GameData.blockIndex][base + 41 + (low << 1)];
                                GameData.blocks[GameData.blockIndex][base + 41 + (low << 1)] = GameData.blocks[GameData.blockIndex][base + 41 + (high << 1)];
                                GameData.blocks[GameData.blockIndex][base + 41 + (high << 1)] = tmp;
                                byte[] rtmp = GameData.records[low];
                                GameData.records[low] = GameData.records[high];
                                GameData.records[high] = rtmp;
                                dragSource = -1;
                            }
                            // After the second pick the panel, if shown, is refreshed from the id
                            // now in the highlighted row. Then the pending code returns to 252 and
                            // the panel flags flip back.
                            if (bottomPanelVisible) {
                                GameData.stateData = Match.decodeRecord(lastAction = GameData.getRating(GameData.blockIndex, GameData.recordIndex, bitsJ), GameData.stateData);
                                bottomPanelVisible = false;
                                runTemporaryState(52);
                                baseTick = currentMode;
                            }
                            charWidths[8] = 0;
                            charWidths[9] = 1;
                            actionCodes[0] = (short) 252;
                        }
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 24: {
                        // Opens page 4 only when the current screen is 64.
                        if (currentMode == 64) {
                            PageView.showPage(4);
                            return;
                        }
                        break;
                    }
                    // Starts stage 1, reloads the archive and returns to the default team before
                    // the ratings load.
                    case 25: {
                        Match.stage = 1;
                        GameData.loadArchive("/leagueandteamdata.bin");
                        GameData.recordIndex = GameData.defaultRecord;
                        GameData.blockIndex = GameData.defaultBlock;
                        Match.loadPlayerRatings(GameData.records, GameData.blocks, GameData.blockIndex, GameData.recordIndex);
                        percentValue = 100;
                        return;
                    }
                    // When Status.isReady(1) is false and langTable[20] holds 10 in its low byte
                    // with the team code above it, goes to screen 4; for team code 2 that value is
                    // 10 | 512 = 522. Every other case goes to screen 3.
                    case 26: {
                        boolean bl = !Status.isReady(1);
                        if (bl) {
                            if (langTable[20] == (10 | GameData.teamCode << 8)) {
                                changeMode(4, false);
                                return;
                            }
                            changeMode(3, false);
                            return;
                        }
                        changeMode(3, false);
                        return;
                    }
                    // Ends the stage and commits the game data.
                    case 27: {
                        Match.stage = 0;
                        GameData.commit();
                        return;
                    }
                    case 28: {
                        Controller.setState(5);
                        return;
                    }
                    case 29: {
                        GameData.refreshRequested = true;
                        return;
                    }
                    // Jumps one page up, clamped at 0, so offset 3 with a page of 5 gives max(-2,
                    // 0) = 0. The highlighted row follows the offset and the cursor is reset from
                    // phase.
                    case 30: {
                        bitsJ = pageOffset = MathUtil.max(pageOffset -= pageSize, 0);
                        updateFlags();
                        cursorPos = phase;
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Jumps one page down only when there is more than one page, stopping at the
                    // last full page; with 12 items, a page of 5 and offset 5, min(10, 7) gives 7.
                    case 31: {
                        if (itemCount > pageSize) {
                            bitsJ = pageOffset = MathUtil.min(pageOffset += pageSize, itemCount - pageSize);
                            cursorPos = phase;
                            updateFlags();
                            buildScreen(currentMode, 0);
                            return;
                        }
                        break;
                    }
                    // Same jump as step 30 but it leaves the arrow flags as they are.
                    case 32: {
                        bitsJ = pageOffset = MathUtil.max(pageOffset -= pageSize, 0);
                        cursorPos = phase;
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Same as step 31 without updateFlags; it ends at the break, which returns as
                    // well.
                    case 33: {
                        if (itemCount > pageSize) {
                            bitsJ = pageOffset = MathUtil.min(pageOffset += pageSize, itemCount - pageSize);
                            cursorPos = phase;
                            buildScreen(currentMode, 0);
                        }
                        break;
                    }
                    // Runs only from detail screen 10 with command 14. The looked-up slot keeps
                    // the block in its low byte and the record in the next byte, and both must
                    // match the current team, whose byte 35 must be above 14.
                    case 35: {
                        if (detailCommand != 10 || command != 14) break;
                        int slot = GameData.lookupSlot(lastAction);
                        if ((byte) slot != GameData.blockIndex || (byte) (slot >> 8) != GameData.recordIndex || GameData.blocks[GameData.blockIndex][18 + GameData.recordIndex * 88 + 35] <= 14) return;
                        // The bonus is added, times 250000, only when the rating at rankA, rankB
                        // and rankC is 0; then the ranks and the bonus reset and screen 5 opens.
                        if (GameData.getRating(GameData.rankA, GameData.rankB, GameData.rankC) == 0) {
                            GameData.score += 250000 * GameData.bonus;
                        }
                        GameData.rankA = 0;
                        GameData.rankB = 0;
                        GameData.rankC = 0;
                        GameData.bonus = 0;
                        changeMode(5, false);
                        return;
                    }
                    // Steps 37 to 40 each store lastAction into one of four places, high byte
                    // first. When bitPos is 38 the place is Match.teamScores[homeSide][0..3];
                    // otherwise it is the team record at offsets 80, 82, 84 and 86. For example
                    // 0x0123 is stored as 0x01 then 0x23, and slots 57 to 60 of charWidths are set
                    // as a written flag.
                    case 37: {
                        if (bitPos == 38) {
                            Match.teamScores[Match.homeSide][0] = lastAction;
                        } else {
                            int dstOffset = 18 + GameData.recordIndex * 88 + 80;
                            GameData.blocks[GameData.blockIndex][dstOffset] = (byte) (lastAction >> 8);
                            GameData.blocks[GameData.blockIndex][dstOffset + 1] = (byte) lastAction;
                        }
                        charWidths[57] = 1;
                        return;
                    }
                    case 38: {
                        if (bitPos == 38) {
                            Match.teamScores[Match.homeSide][1] = lastAction;
                        } else {
                            int dstOffset = 18 + GameData.recordIndex * 88 + 82;
                            GameData.blocks[GameData.blockIndex][dstOffset] = (byte) (lastAction >> 8);
                            GameData.blocks[GameData.blockIndex][dstOffset + 1] = (byte) lastAction;
                        }
                        charWidths[58] = 1;
                        return;
                    }
                    case 39: {
                        if (bitPos == 38) {
                            Match.teamScores[Match.homeSide][2] = lastAction;
                        } else {
                            int dstOffset = 18 + GameData.recordIndex * 88 + 84;
                            GameData.blocks[GameData.blockIndex][dstOffset] = (byte) (lastAction >> 8);
                            GameData.blocks[GameData.blockIndex][dstOffset + 1] = (byte) lastAction;
                        }
                        charWidths[59] = 1;
                        return;
                    }
                    case 40: {
                        if (bitPos == 38) {
                            Match.teamScores[Match.homeSide][3] = lastAction;
                        } else {
                            int dstOffset = 18 + GameData.recordIndex * 88 + 86;
                            GameData.blocks[GameData.blockIndex][dstOffset] = (byte) (lastAction >> 8);
                            GameData.blocks[GameData.blockIndex][dstOffset + 1] = (byte) lastAction;
                        }
                        charWidths[60] = 1;
                        return;
                    }
                    case 42: {
                        popState();
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 43: {
                        // Points the view at the player's own team.
                        GameData.viewBlock = GameData.blockIndex;
                        GameData.viewRecord = GameData.recordIndex;
                        return;
                    }
                    case 44: {
                        changeMode(commandA, false);
                        return;
                    }
                    case 45: {
                        changeMode(commandB, false);
                        return;
                    }
                    case 46: {
                        // A type-2 record with a nonzero target opens that screen. A type-8 record
                        // first saves the current screen in lastCount; when its target is 36 it
                        // also sets charWidths[16] to mode 4.
                        if (currentRecord[11] == 2 && (currentRecord[10] & 255) != 0) {
                            detailCommand = 0;
                            changeMode(currentRecord[10] & 255, false);
                            return;
                        }
                        if (currentRecord[11] != 8) break;
                        detailCommand = 0;
                        lastCount = currentMode;
                        changeMode(currentRecord[10] & 255, false);
                        if ((currentRecord[10] & 255) != 36) break;
                        charWidths[16] = 4;
                        return;
                    }
                    case 48: {
                        // When column 0 of the row and column 6 match the player's own record and
                        // block, the view goes to the other team in columns 7 and 1; otherwise it
                        // goes to the team in columns 6 and 0.
                        if (entries[bitsJ][0] == GameData.recordIndex && entries[bitsJ][6] == GameData.blockIndex) {
                            GameData.viewBlock = (byte) entries[bitsJ][7];
                            GameData.viewRecord = (byte) entries[bitsJ][1];
                            lastSlotIndex = (byte) bitsJ;
                            return;
                        }
                        GameData.viewBlock = (byte) entries[bitsJ][6];
                        GameData.viewRecord = (byte) entries[bitsJ][0];
                        lastSlotIndex = (byte) bitsJ;
                        return;
                    }
                    case 49: {
                        changeMode(backState, false);
                        return;
                    }
                    case 50: {
                        // Copies langTable 4 and 5 into 11 and 12 before it sets mode 1 and opens
                        // screen 31.
                        langTable[11] = langTable[4];
                        langTable[12] = langTable[5];
                        GameData.setMode(1);
                        changeMode(31, false);
                        return;
                    }
                    case 54: {
                        changeMode(commandD, false);
                        return;
                    }
                    case 58: {
                        // Does nothing while action code 4 is showing. When screenType is 1 and
                        // periodIndex is not 1, it opens screen 31 and advances the phase;
                        // otherwise it opens screen 5.
                        if (actionCodes[0] == 4) return;
                        if (Match.periodIndex != 1 && GameData.screenType == 1) {
                            changeMode(31, false);
                            Match.advancePhase(1);
                            return;
                        }
                        changeMode(5, false);
                        return;
                    }
                    case 60: {
                        // Handles a pick in the slot list. Rows whose record has any of the low
                        // three bits of field 31 set are ignored, and mode 3 of charWidths[16]
                        // stores the id and opens state 16 for rows below 11.
                        boolean rejected = false;
                        if ((GameData.records[entryFlags[bitsJ]][31] & 7) != 0) {
                            return;
                        }
                        int gid = GameData.getRating(GameData.blockIndex, GameData.recordIndex, bitsJ);
                        if (charWidths[16] == 3) {
                            if (bitsJ >= 11) break;
                            lastAction = (short)gid;
                            pushState(16);
                            return;
                        }
                        // An id found among the first lockedCount entries of lockedPlayers marks
                        // the pick as rejected.
                        for (int i = 0; i < GameData.lockedCount; ++i) {
                            if (gid != GameData.lockedPlayers[i]) continue;
                            rejected = true;
                        }
                        if (dragSource == -1) {
                            // A first pick is taken only outside the running phase 0, when
                            // periodIndex is not 4, when the id is not rejected and when lockCount
                            // is below lockedCount.
                            if ((Match.phase != 0 || !Match.matchRunning) && Match.periodIndex != 4 && !rejected
                                    && GameData.lockCount < GameData.lockedCount) {
                                dragSource = (byte) bitsJ;
                                actionCodes[0] = 20;
                            }
                        } else if (bitsJ == dragSource) {
                            dragSource = -1;
                            actionCodes[0] = (short) 252;
                        } else if (!rejected) {
                            int temp;
                            frame = dragSource;
                            optionLevel = bitsJ;
                            actionCodes[0] = (short) 252;
                            // Orders the pair so that frame holds the higher index and optionLevel
                            // the lower.
                            if (frame < optionLevel) {
                                temp = frame;
                                frame = optionLevel;
                                optionLevel = temp;
                            }
                            // A pair that crosses index 11 is a substitution, left to state 47 and
                            // step 91, and only while the lock count allows; if it is not allowed,
                            // dragSource stays set. A pair on the same side just swaps the two
                            // sort keys.
                            if (frame >= 11 && optionLevel < 11) {
                                if (GameData.lockCount < GameData.lockedCount) {
                                    dragSource = -1;
                                    pushState(47);
                                }
                            } else {
                                temp = GameData.sortKeys[0][frame];
                                GameData.sortKeys[0][frame] = GameData.sortKeys[0][optionLevel];
                                GameData.sortKeys[0][optionLevel] = (byte) temp;
                                dragSource = -1;
                                flagSecond = 1;
                            }
                        }
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 68: {
                        GameData.viewBlock = GameData.blockIndex;
                        GameData.viewRecord = GameData.recordIndex;
                        // Points the view at the player's own team and sets scrollTarget to the
                        // last page index.
                        scrollTarget = GameData.getPageCount() - 1;
                        return;
                    }
                    case 69: {
                        GameData.refreshRequested = true;
                        return;
                    }
                    case 70: {
                        // Clears gameTicks, sets screenType 3 and reloads the archive with default
                        // values before the ratings load, then ends the stage. There is no return,
                        // so it goes on into step 71 to reload the team images.
                        gameTicks = 0;
                        GameData.screenType = 3;
                        GameData.loadArchive("/leagueandteamdata.bin");
                        GameData.initDefaults();
                        GameData.finishLoad();
                        Match.loadPlayerRatings(GameData.records, GameData.blocks, GameData.blockIndex, GameData.recordIndex);
                        Match.stage = 0;
                        // continues with case 71
                    }
                    case 71: {
                    	// The low six bits of byte 24 of the team record index sizeTable, so a
                    	// byte of 69 gives 5.
                    	int off = 18 + GameData.recordIndex * 88;
                    	int blockIdx = GameData.blocks[GameData.blockIndex][off + 24];
                    	blockIdx = blockIdx & 63;
                        // Each old image is dropped before its tinted copy loads, and System.gc
                        // then runs once both images have been replaced.
                        sprites[7] = null;
                        sprites[7] = loadTintedSprite("/mbg", GameData.sizeTable[blockIdx], 0);
                        sprites[5] = null;
                        sprites[5] = loadTintedSprite("/icons_selected", GameData.sizeTable[blockIdx], 15);
                        loadShirtSprite(GameData.blockIndex, GameData.recordIndex);
                        setIconA(GameData.blocks[GameData.blockIndex][off + 38]);
                        System.gc();
                        return;
                    }
                    case 72: {
                        dirY = (byte) cursorPos;
                        return;
                    }
                    case 75: {
                        // Runs only when screenType is 1. In periods 1 and 3 with unequal best
                        // scores, or in period 4, it sets mode 6 and opens screen 5; otherwise it
                        // opens screen 31 and advances the phase.
                        if (GameData.screenType == 1) {
                            boolean bl = false;
                            switch (Match.periodIndex) {
                                case 1:
                                case 3: {
                                    if (GameData.bestScores[0] == GameData.bestScores[1]) break;
                                    bl = true;
                                    break;
                                }
                                case 4: {
                                    bl = true;
                                    break;
                                }
                            }
                            if (bl) {
                                GameData.setMode(6);
                                changeMode(5, false);
                                return;
                            }
                            changeMode(31, false);
                            Match.advancePhase(1);
                            return;
                        }
                        break;
                    }
                    case 76: {
                        if (GameData.screenType != 1) {
                            changeMode(63, false);
                            return;
                        }
                        break;
                    }
                    case 77: {
                        // Clears gameTicks, points the view at block 0 record 0, then reloads the
                        // archive with default values.
                        gameTicks = 0;
                        GameData.viewBlock = 0;
                        GameData.viewRecord = 0;
                        GameData.loadArchive("/leagueandteamdata.bin");
                        GameData.initDefaults();
                        return;
                    }
                    case 78: {
                        // Screen 5 when no stage is running, screen 6 otherwise.
                        changeMode(Match.stage == 0 ? 5 : 6, false);
                        return;
                    }
                    case 80: {
                        // Cursor rows 0 and 1 lead to screen 6 when a stage is running and to
                        // screen 5 when none is; any other row does nothing.
                        if (Match.stage != 0) {
                            if (cursorPos == 0) {
                                changeMode(6, false);
                                return;
                            }
                            if (cursorPos == 1) {
                                changeMode(6, false);
                                return;
                            }
                            break;
                        }
                        if (cursorPos == 0) {
                            changeMode(5, false);
                            return;
                        }
                        if (cursorPos == 1) {
                            changeMode(5, false);
                            return;
                        }
                        break;
                    }
                    case 81: {
                        changeMode(36, false);
                        return;
                    }
                    case 82: {
                        // Clears langTable[20] before the language settings are saved.
                        langTable[20] = 0;
                        saveLanguage();
                        return;
                    }
                    case 83: {
                        Controller.playSound(1);
                        return;
                    }
                    case 84: {
                        Controller.playSound(2);
                        return;
                    }
                    case 85: {
                        Controller.playSound(3);
                        return;
                    }
                    case 86: {
                        Controller.playSound(4);
                        return;
                    }
                    case 87: {
                        Controller.playSound(5);
                        Controller.resumeSound();
                        return;
                    }
                    case 88: {
                        return;
                    }
                    case 98: {
                        // Screen types 1 and 6 open screen 31 and type 10 opens screen 42, and
                        // each then pushes state 44; every other type goes to screen 0 with
                        // nothing pushed.
                        if (GameData.screenType == 1 || GameData.screenType == 6 || GameData.screenType == 10) {
                            if (GameData.screenType == 10) {
                                changeMode(42, false);
                            } else {
                                changeMode(31, false);
                            }
                            pushState(44);
                        } else {
                            changeMode(0, false);
                        }
                        return;
                    }
                    case 89: {
                        Controller.playSound(0);
                        return;
                    }
                    case 91: {
                        // Claims the first lockedPlayers slot holding a negative value for the
                        // outgoing id, then counts the lock; the array must hold such a slot or
                        // the search runs past its end. isHome is 0 when the current team is the
                        // one stored as lastRecord and lastBlock.
                        int slot;
                        for (slot = 0; GameData.lockedPlayers[slot] >= 0; slot++) {}
                        GameData.lockedPlayers[slot] = GameData.getRating(GameData.blockIndex, GameData.recordIndex, optionLevel);
                        GameData.lockCount++;
                        short gid = GameData.getRating(GameData.blockIndex, GameData.recordIndex, optionLevel);
                        short v = GameData.getRating(GameData.blockIndex, GameData.recordIndex, frame);
                        int isHome = 1;
                        if (GameData.lastRecord == GameData.recordIndex && GameData.lastBlock == GameData.blockIndex) {
                            isHome = 0;
                        }
                        // Logs event 3 for the lower slot's id and event 4 for the higher slot's
                        // id, both timed at roundStart + periodOffset.
                        Match.appendRecord(3, gid, isHome, Match.roundStart + Match.periodOffset);
                        Match.appendRecord(4, v, isHome, Match.roundStart + Match.periodOffset);
                        byte outKey = GameData.sortKeys[0][frame];
                        byte inKey = GameData.sortKeys[0][optionLevel];
                        // A stats row with a negative value at column 1 is filled from
                        // evaluateTeam on the viewed team's block, and its column 0 is set to 600.
                        if (Match.playerStats[outKey][1] < 0) {
                            int off = 18 + GameData.viewRecord * 88 + 36;
                            byte blockId = GameData.blocks[GameData.viewBlock][off];
                            Match.playerStats[outKey][1] = (short)Match.evaluateTeam(GameData.records[outKey], GameData.getBlockRating(blockId, optionLevel));
                            Match.playerStats[outKey][0] = 600;
                        }
                        // All four team ids are read before any write, so every place that held
                        // the outgoing id gets the incoming one.
                        short h0 = Match.teamScores[isHome][0];
                        short h2 = Match.teamScores[isHome][2];
                        short h1 = Match.teamScores[isHome][1];
                        short h3 = Match.teamScores[isHome][3];
                        short rOut = GameData.getRating(GameData.blockIndex, GameData.recordIndex, optionLevel);
                        short rIn = GameData.getRating(GameData.blockIndex, GameData.recordIndex, frame);
                        if (rOut == h0) {
                        	Match.teamScores[isHome][0] = rIn;
                        }
                        if (rOut == h2) {
                        	Match.teamScores[isHome][2] = rIn;
                        }
                        if (rOut == h1) {
                        	Match.teamScores[isHome][1] = rIn;
                        }
                        if (rOut == h3) {
                        	Match.teamScores[isHome][3] = rIn;
                        }
                        // Marks the substitution as pending and swaps the two sort keys so that
                        // the slot order matches the change.
                        flagPending = (byte) 1;
                        GameData.sortKeys[0][frame] = inKey;
                        GameData.sortKeys[0][optionLevel] = outKey;
                        return;
                    }
                    case 92: {
                        // Flips hasSelection and writes the matching width, 17 or 10, into
                        // charWidths[22].
                        if (hasSelection = !hasSelection) {
                            charWidths[22] = 17;
                            return;
                        }
                        charWidths[22] = 10;
                        return;
                    }
                    case 93: {
                        StringBuffer buf = new StringBuffer().append("go back from player details  menu ");
                        buf.append(detailCommand);
                        // Returns to the detail caller's screen and clears it, so a second back
                        // has no stored target.
                        changeMode(detailCommand, false);
                        detailCommand = 0;
                        return;
                    }
                    case 94: {
                        // Opens screen 12 only when lastAction maps to a slot.
                        if (GameData.lookupSlot(lastAction) != -1) {
                            changeMode(12, false);
                            return;
                        }
                        break;
                    }
                    case 95: {
                        // Code 551 runs step 68 and opens screen 28, but only in period 1; code 5
                        // opens the screen stored in langTable[17].
                        if (actionCodes[1] == 551) {
                            if (Match.periodIndex == 1) {
                                runCommand(state, command, extra, 68);
                                changeMode(28, false);
                                return;
                            }
                            break;
                        }
                        if (actionCodes[1] == 5) {
                            changeMode(langTable[17], false);
                            return;
                        }
                        break;
                    }
                    case 96: {
                        // Ignored when the list was reached from screen 23. Otherwise it views the
                        // highlighted sub-entry's record, sets 28 as the screen to go back to and
                        // opens screen 35.
                        if (lastCount == 23) break;
                        scrollTarget = bitsJ;
                        GameData.viewRecord = (byte) GameData.subEntries[GameData.viewBlock][bitsJ][0];
                        backState = 28;
                        changeMode(35, false);
                        return;
                    }
                    case 97: {
                        if (lastCount == 23) {
                            changeMode(23, false);
                            return;
                        }
                        changeMode(63, false);
                        return;
                    }
                    case 99: {
                        pushState(49);
                        return;
                    }
                    case 100:
                    case 101:
                    case 108: {
                        // Works only on screen 64. Before the cursor may move or the screen
                        // continue, all three text buffers must be non-empty; the first empty one
                        // pushes state 50, with charWidths[10] set to 0, 1 or 2 to name it.
                        if (currentMode != 64) break;
                        if (charLength(hintChars, 0, 8) == 0) {
                            Controller.clearKeys();
                            pushState(50);
                            charWidths[10] = 0;
                            return;
                        }
                        if (charLength(titleChars, 0, 8) == 0) {
                            Controller.clearKeys();
                            pushState(50);
                            charWidths[10] = 1;
                            return;
                        }
                        if (charLength(footerBuffer, 0, 11) == 0) {
                            Controller.clearKeys();
                            pushState(50);
                            charWidths[10] = 2;
                            return;
                        }
                        int oldCursor = cursorPos;
                        // Step 100 moves the cursor up and wraps 0 to 2; step 101 moves it down
                        // through zeroIfGreater with limit 2; step 108 opens screen 65. handleKey
                        // gets the old and new row, with 4 or 8 as the direction.
                        if (step == 100) {
                            cursorPos = cursorPos - 1;
                            cursorPos = cursorPos < 0 ? 2 : cursorPos;
                            handleKey(lastCommand, currentMode, oldCursor, cursorPos, 4);
                            return;
                        }
                        if (step == 101) {
                            cursorPos = MathUtil.zeroIfGreater(cursorPos + 1, 2);
                            handleKey(lastCommand, currentMode, oldCursor, cursorPos, 8);
                            return;
                        }
                        if (step != 108) return;
                        changeMode(65, false);
                        return;
                    }
                    case 102: {
                        popState();
                        return;
                    }
                    case 103: {
                        if (Match.stage != 0) {
                            changeMode(6, false);
                            return;
                        }
                        changeMode(5, false);
                        return;
                    }
                    case 104: {
                        // Sets screen 63 as the target that step 95 later opens for code 5.
                        langTable[17] = 63;
                        return;
                    }
                    case 105: {
                        // Opens screen 59 only when screenType is 3.
                        if (GameData.screenType != 3) break;
                        changeMode(59, false);
                        return;
                    }
                    case 106: {
                        // Phase 0 in a period other than 0 or 2 opens screen 30; otherwise 38.
                        // Step 107 makes the same test between screens 31 and 33.
                        if (Match.phase == 0 && Match.periodIndex != 0 && Match.periodIndex != 2) {
                            changeMode(30, false);
                            return;
                        }
                        changeMode(38, false);
                        return;
                    }
                    case 107: {
                        if (Match.phase == 0 && Match.periodIndex != 0 && Match.periodIndex != 2) {
                            changeMode(31, false);
                            return;
                        }
                        changeMode(33, false);
                        return;
                    }
                    case 109: {
                        // Fills each pair of text buffers from text 542, using parts 0, 1 and 2,
                        // before it opens the screen that checks them.
                        copyText(titleChars, 0, 542, 0);
                        copyText(labelBufferA, 0, 542, 0);
                        copyText(hintChars, 0, 542, 1);
                        copyText(hintChars2, 0, 542, 1);
                        copyText(footerBuffer, 0, 542, 2);
                        copyText(altChars, 0, 542, 2);
                        changeMode(64, false);
                        return;
                    }
                    case 111: {
                        Controller.setState(8);
                        return;
                    }
                    case 112: {
                        // Cycles charWidths[16] forward over 0..5 and skips values the command
                        // does not allow. Mode 4 is allowed only for command 36, and command 35
                        // refuses 0 to 2, so from 3 with command 35 it skips 4 and stops at 5.
                        // Modes 3 and 5 are always allowed, so the loop ends.
                        boolean accepted;
                        do {
                            accepted = true;
                            charWidths[16]++;
                            if (charWidths[16] >= 6) {
                                charWidths[16] = 0;
                            }
                            if (command != 36 && charWidths[16] == 4 || command == 35 && (charWidths[16] == 0 || charWidths[16] == 1 || charWidths[16] == 2)) {
                                accepted = false;
                            }
                        } while (!accepted);
                        // Command 35 only changes the mode. For other commands mode 3 shows 597 on
                        // rows below 11 and 4 on other rows, and mode 4 shows 597. Otherwise 4
                        // shows during a running phase 0 of command 38 or in period 4, 252 shows
                        // with no pending pick, and 20 shows while a pick is pending.
                        if (command == 35) return;
                        switch (charWidths[16]) {
                            case 3: {
                                if (bitsJ < 11) {
                                    actionCodes[0] = 597;
                                    return;
                                }
                                actionCodes[0] = 4;
                                return;
                            }
                            case 4: {
                                actionCodes[0] = 597;
                                return;
                            }
                        }
                        if (command == 38 && (Match.phase == 0 && Match.matchRunning || Match.periodIndex == 4)) {
                            actionCodes[0] = 4;
                            return;
                        }
                        if (dragSource == -1) {
                            actionCodes[0] = (short) 252;
                            return;
                        }
                        actionCodes[0] = 20;
                        return;
                    }
                    case 113: {
                        // Same as step 112 but cycles backwards, so 0 wraps to 5.
                        boolean accepted;
                        do {
                            accepted = true;
                            charWidths[16]--;
                            if (charWidths[16] < 0) {
                                charWidths[16] = 5;
                            }
                            if (command != 36 && charWidths[16] == 4 || command == 35 && (charWidths[16] == 0 || charWidths[16] == 1 || charWidths[16] == 2)) {
                                accepted = false;
                            }
                        } while (!accepted);
                        if (command == 35) return;
                        switch (charWidths[16]) {
                            case 3: {
                                if (bitsJ < 11) {
                                    actionCodes[0] = 597;
                                    return;
                                }
                                actionCodes[0] = 4;
                                return;
                            }
                            case 4: {
                                actionCodes[0] = 597;
                                return;
                            }
                        }
                        if (command == 38 && (Match.phase == 0 && Match.matchRunning || Match.periodIndex == 4)) {
                            actionCodes[0] = 4;
                            return;
                        }
                        if (dragSource == -1) {
                            actionCodes[0] = (short) 252;
                            return;
                        }
                        actionCodes[0] = 20;
                        return;
                    }
                    case 114: {
                        // Opens the screen chosen by langTable[19]. Value 0 depends on the phase:
                        // phase 2 only clears a pending redraw, while phase 0 clears it and then
                        // follows step 126 when a period and a stage are active, or opens screen
                        // 40 otherwise.
                        switch (langTable[19]) {
                            case 1: {
                                changeMode(38, false);
                                return;
                            }
                            case 0: {
                                if (Match.phase == 2) {
                                    if (!GameData.pendingRedraw) break;
                                    GameData.pendingRedraw = false;
                                    return;
                                }
                                if (Match.phase != 0) break;
                                GameData.pendingRedraw = false;
                                if (Match.periodIndex != 0 && Match.stage != 0) {
                                    // handled the same way as case 126
                                    runCommand(state, command, extra, 126);
                                    return;
                                }
                                changeMode(40, false);
                                return;
                            }
                            case 2: {
                                changeMode(39, false);
                                return;
                            }
                            case 3: {
                                changeMode(33, false);
                                return;
                            }
                            case 4: {
                                changeMode(30, false);
                                return;
                            }
                            case 5: {
                                changeMode(41, false);
                                return;
                            }
                        }
                        break;
                    }
                    case 115: {
                        // Moves langTable[19] down within 0..5, wrapping below 0 to 5, and asks
                        // for a redraw unless the result is 0.
                        langTable[19] = langTable[19] - 1;
                        if (langTable[19] < 0) {
                        	langTable[19] = 5;
                        }
                        if (langTable[19] != 0) {
                            GameData.pendingRedraw = true;
                            return;
                        }
                        break;
                    }
                    case 116: {
                        // Moves langTable[19] up within 0..5, wrapping 6 to 0, and asks for a
                        // redraw unless the result is 0.
                        langTable[19] = langTable[19] + 1;
                        if (langTable[19] >= 6) {
                        	langTable[19] = 0;
                        }
                        if (langTable[19] != 0) {
                            GameData.pendingRedraw = true;
                            return;
                        }
                        break;
                    }
                    case 117: {
                        // Saves the cursor values of the current group into four bytes of
                        // savedCursor from charWidths[52] * 4, so group 2 writes bytes 8 to 11.
                        // Each value is narrowed to a byte.
                        int offset = charWidths[52] << 2;
                        GameData.savedCursor[offset] = (byte) charWidths[50];
                        GameData.savedCursor[offset + 1] = (byte) charWidths[53];
                        offset += 2;
                        GameData.savedCursor[offset] = (byte) charWidths[51];
                        GameData.savedCursor[offset + 1] = (byte) charWidths[54];
                        return;
                    }
                    case 118: {
                        // Saves the current group first so nothing is lost, then steps the group
                        // down within 0..3 and loads its four saved values.
                        runCommand(state, command, extra, 117);
                        charWidths[52]--;
                        if (charWidths[52] < 0) {
                            charWidths[52] = 3;
                        }
                        int offset = charWidths[52] << 2;
                        charWidths[50] = GameData.savedCursor[offset];
                        charWidths[53] = GameData.savedCursor[offset + 1];
                        offset += 2;
                        charWidths[51] = GameData.savedCursor[offset];
                        charWidths[54] = GameData.savedCursor[offset + 1];
                        return;
                    }
                    case 119: {
                        // Like step 118, but steps the group up and wraps 4 to 0.
                        runCommand(state, command, extra, 117);
                        charWidths[52]++;
                        if (charWidths[52] >= 4) {
                            charWidths[52] = 0;
                        }
                        int offset = charWidths[52] << 2;
                        charWidths[50] = GameData.savedCursor[offset];
                        charWidths[53] = GameData.savedCursor[offset + 1];
                        offset += 2;
                        charWidths[51] = GameData.savedCursor[offset];
                        charWidths[54] = GameData.savedCursor[offset + 1];
                        return;
                    }
                    case 120: {
                        // Event type 3 pushes state 54; any other type just leaves the pushed
                        // state.
                        switch (GameData.eventArgs[0]) {
                            case 3: {
                                pushState(54);
                                return;
                            }
                        }
                        popState();
                        return;
                    }
                    case 121: {
                        // Applies the event and leaves its state. For screen type 11 it then sets
                        // mode 3 and opens screen 66 when skipping is allowed, or sets mode 2
                        // otherwise.
                        GameData.applyEvent(GameData.eventArgs[2]);
                        popState();
                        if (GameData.screenType == 11) {
                            if (GameData.skipAllowed) {
                                GameData.setMode(3);
                                changeMode(66, false);
                                return;
                            }
                            GameData.setMode(2);
                            return;
                        }
                        break;
                    }
                    case 122:
                    case 123:
                    case 124: {
                        // Steps 122, 123 and 124 choose filters 0, 1 and 2.
                        GameData.setFilter(step - 122);
                        GameData.setMode(2);
                        popState();
                        return;
                    }
                    case 125: {
                        // Adds a form bonus to column 32 of each of the first 20 entries. The
                        // level is playerStats column 0 divided by 250, with 4 lowered to 3, so
                        // 600 gives 2 and 1000 gives 3. Level 2 with offset 1 reads bonusTable[9],
                        // and the result is clamped to 0..100. There is no return, so it goes on
                        // into step 126.
                        for (int i = 0; i < 20; i++) {
                            byte entry = entryFlags[i];
                            int level;
                            if ((level = Match.playerStats[entry][0] / 250) == 4) {
                                level--;
                            }
                            entryTable[entry][32] += GameData.bonusTable[(level << 2) + entryOffsets[i]];
                            if (entryTable[entry][32] < 0) {
                                entryTable[entry][32] = 0;
                            } else if (entryTable[entry][32] > 100) {
                                entryTable[entry][32] = 100;
                            }
                            entryOffsets[i] = 0;
                        }
                        // continues with case 126
                    }
                    case 126: {
                        short sel = GameData.selection[5];
                        // With a stage running, a stopped match advances the phase and opens
                        // screen 31, and a running match sets mode 3 and opens screen 68.
                        if (Match.stage != 0) {
                            int next;
                            if (!Match.matchRunning) {
                                next = 31;
                                Match.advancePhase(1);
                            } else {
                                next = 68;
                                GameData.setMode(3);
                            }
                            changeMode(next, false);
                            return;
                        }
                        // With no stage, the next screen comes from modeTable at sel * 5 +
                        // periodIndex, so sel 4 in period 2 reads entry 22. Selection 1 also
                        // stores 5 in langTable[17].
                        int nextMode = GameData.modeTable[sel * 5 + Match.periodIndex] & 255;
                        int mode;
                        if (sel == 1) {
                            langTable[17] = 5;
                            if (Match.periodIndex == 1) {
                                mode = 6;
                                GameData.setMode(mode);
                            }
                        } else if (sel == 4 || sel == 0) {
                            // Selections 0 and 4 advance the phase in period 0; selection 0 in
                            // period 1 sets mode 6.
                            if (Match.periodIndex == 0) {
                                Match.advancePhase(1);
                            } else if (Match.periodIndex == 1 && sel == 0) {
                                mode = sel == 0 ? 6 : 3;
                                GameData.setMode(mode);
                            }
                        }
                        changeMode(nextMode, false);
                        return;
                    }
                    case 127: {
                        // Starts stage 2 and loads the player ratings for the current team.
                        Match.stage = 2;
                        Match.loadPlayerRatings(GameData.records, GameData.blocks, GameData.blockIndex, GameData.recordIndex);
                        percentValue = 100;
                        return;
                    }
                }
                // Every state-1 step whose case reaches a break, or matches no case, returns here
                // with no further action.
                return;
            }
        }
    }
}
