/*
 * Loads, holds and releases the resources of one numbered menu. init runs once and sets up the
 * shared text buffers, an offscreen 240x32 image, the language choice and two pools of 100 slices.
 * loadMenu is then called with step 0, 1 and 2 in that order for a menu: step 0 reads the menu
 * file and its sprites, step 1 adds country text and bar sprites for menu 1, and step 2 allocates
 * per-menu buffers and switches the mode. unload drops all of it, so a later step 2 needs a fresh
 * step 0. Any failure during loading only sets GameController.skipFrames to 1.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

final class FrameDecoder {
    public static byte[] ordinalTable;
    /**
     * Only `frameTable[1][5]` is read by `buildScreen`: it names the screen built on the panel pass when
     * `bottomPanelVisible` is set.
     */
    private static int[][] frameTable;
    /**
     * When true, `buildScreen` adds an extra first pass that builds the screen numbered by
     * `underlyingMode` before the current one.
     */
    private static boolean statePushed;
    private static int loadState;
    /**
     * Cleared just before handleKey runs. If it is still false afterwards, the scroll-window
     * lookup runs; if it is true, that lookup is skipped for this frame.
     * Set to true by handleKey for codes 21 to 23 and for every navigation code, whether or not
     * the selection moved.
     */
    private static boolean dirty;
    private static boolean countryLoaded = false;
    private static boolean paused;
    private static CharSlice[][] buffers;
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
    private static CharSlice buffer;
    /**
     * Selects which menu set the switches below serve. Only value 1 has screen commands and direct
     * mode toggles, and values 1 and 2 have exit actions. Any other value leaves the table entries
     * as the only handling.
     * Passed as the first argument to handleKey when steps 100 and 101 move the cursor.
     */
    public static int menuNumber;
    private static StringBuffer logBuffer;
    private static StringBuffer textBuffer;
    /**
     * Holds the screen data that the entry tables and the 16-bit position tables read here come
     * from.
     * Read as little-endian 32-bit words at offsets from findTargetOffset; handleKey pulls signed
     * row steps out of bit fields in these words.
     */
    private static byte[] packedData;
   /**
    * Read position in packedData. decodeFrame advances it as it consumes node bytes, and it moves
    * it to a shared subtree and back when handling instance nodes.
    */
    private static int readPosition;
   /**
    * Read position used by scanNode and findTargetOffset, kept apart from readPosition so a search
    * does not disturb decoding.
    */
    private static int cursor;
    private static int subtreeTable;
    private static int chunkStart;
    private static int chunkEnd;
    private static int modeEntry;
   /**
    * Element descriptors. The first bytes form a table of 16-bit little-endian offsets, with entry
    * i at bytes 2i and 2i+1, pointing at the type byte of element i.
    */
    private static byte[] elementData;
    private static int scanPhase;
    private static int scrollRowEnd;
   /**
    * Result of the last findTargetOffset call. It stays -1 when no marked node with the requested
    * index is reached.
    */
    private static int foundOffset;
    /**
     * processInput writes only index 0, by screens 34 and 31.
     * Two action codes for the current screen; each command may overwrite one or both entries, and
     * an entry it does not touch keeps its earlier value.
     * Two action codes; step 23, 60, 112 and 113 write slot 0 with 20 while a pick is pending, 252
     * when none is, and 597 or 4 for the special modes, while step 95 reads slot 1 to choose a
     * route.
     * Element 0 is set to 4 by screens 12 to 14 when `findClub` returns a negative value for
     * `lastAction`.
     */
    private static short[] actionCodes = new short[2];
    private static CharSlice currentImage;
    private static char[] charBuffer;
    private static GraphicsWrapper targetGraphics;
	/**
	 * Image slots; step 71 replaces slots 5 and 7 with tinted images.
	 */
    private static Sprite[] sprites;
    private static short[] lineBreaks;
    private static int firstLine;
    private static int lineCount;
    private static int visibleLines;
    private static int animFlag;
    /**
     * Indices 13 to 16, 18, 21 onward, 24 and 25 are read by handleCommand; 14, 15 and 16 hold a saved list
     * position, and the bits set at 21 onward are followed by saveLanguage.
     * Shared int settings; step 19 cycles over 0..5, 17 holds a screen id for step 95, 20 is
     * compared with a team code in step 26 and cleared in step 82, and step 50 copies 4 and 5 into
     * 11 and 12.
     */
    public static int[] langTable;
    /**
     * Holds the menu's option values, flags and display values by slot number. Slots 253 and 254
     * are the earlier-page and later-page flags set by every paging path here.
     * Per-screen value table written by slot number; the highest slot written here is 254, so the
     * array needs at least 255 entries. Slots 253 and 254 are set to 1 when rows lie above or
     * below the visible page.
     * Shared int slots used as settings and flags, for example 7 wraps over 0..119, 16 holds a
     * mode cycled over 0..5, 253 and 254 mark the page-up and page-down arrows, and 164 onward
     * hold percentages stepped by 10.
     * Shared integer table read by the screens: it holds both plain values and indices of text
     * slots recorded just after an append. Different screens reuse the same low positions, so
     * later passes overwrite earlier ones there.
     */
    public static int[] slotValues;
    /**
     * For each option slot the low six bits give its value count, and bit 128 chooses wrapping
     * over clamping in actions 4 and 5.
     */
    private static byte[] charData;
    /**
     * Cursor row on the current screen; steps 14 and 15 use it to pick a percentage slot, and
     * steps 100 and 101 move it over 0..2.
     * The row the cursor last moved to inside the scrolling region, updated as handleKey scrolls
     * past either end.
     * Selects which of the three name fields screen 64 shows from its edit copy: 0, 1 and 2 pick
     * `labelBufferA`, `hintChars2` and `altChars`; any other value shows all three committed
     * buffers.
     */
    private static int cursorPos;
    private static int entryTableOffset;
    private static boolean stepPending;
    /**
     * Holds the mode saved by entry actions 0/1, which actions 2/3 return to.
     * Menu remembered on entry to list screens; the values 13 and 14 make the list screens restore
     * their old position from langTable.
     * Screen saved by step 46 before it opens a type-8 record; steps 96 and 97 treat the value 23
     * as a special origin.
     */
    private static int returnMode;
	/**
	 * The mode changeMode last switched to; callers put it back after runTemporaryState.
	 * Receives currentMode each time step 23 runs a temporary state for the bottom panel.
	 */
    private static int frontMode;
    public static int highlightIndex;
    private static int highlightTime;
    /**
     * processInput uses only indices 5..9, as the scroll window: current page, page start, last page,
     * span and table offset. A negative counters[7] selects frame scrolling instead.
     * Scroll state read by decodeFrame: index 1 is the x scroll, 6 the y scroll, and 8 the visible
     * height, which is checked only when index 7 is positive.
     */
    private static int[] counters = new int[10];
   /**
    * Slots 0-3 hold the box of the node being decoded. Slots 4-7 hold the box of the last
    * container node, because the array is shared across the recursion.
    */
    private static int[] argBuffer = new int[8];
    private static boolean levelStarted;
    private static ImageHolder gfxFactory;
    private static GraphicsWrapper activeSlot;
   /**
    * ARGB pixels for translucent type 5 fills. It must hold at least width times height entries.
    */
    private static int[] frameBuffer;
    /**
     * Cache of the last sprite and frame passed to selectSpriteFrame.
     */
    private static int cachedSprite;
    private static int cachedFrame;
    /**
     * Starts at -1, so mode 55's language check differs from any non-negative stored index.
     * Starts at -1 until set elsewhere.
     */
    public static int activeIndex = -1;
    private static CharSlice spareSlice = new CharSlice((byte) 0);
    /**
     * Written as a single appended slot by screen 61.
     */
    private static String versionText;
    private static Sprite[] buttonSprites = null;
    private static Sprite[] arrowSprites = null;
    private static int indexA = 0;
    private static int indexB = 0;
    /**
     * Holds a 34-byte copy of GameState.stateData, taken while a first pick in step 23 is pending,
     * and is set back to null once the second pick arrives.
     * When non-null and dragSource is not -1, drawWidget kind 4 reads its bar value from this
     * array instead of GameState.stateData.
     */
    private static byte[] altData = null;
    private static String[] localeSuffixes = new String[]{"_en", "_fr", "_it", "_de", "_es"};
    /**
     * Rows indexed by selectedIndex; step 48 reads columns 0 and 6 as a record and block index and columns
     * 1 and 7 as the other record and block.
     * Row source for screen 24, indexed by `row + pageOffset`; each row is read at positions 0 to
     * 4, 6, 7 and 8.
     */
    private static short[][] entries = new short[60][];
    public static long lastActionTime = 0L;
    /**
     * Text buffer that step 109 fills and steps 100, 101 and 108 check for emptiness over its
     * first 8 characters.
     * These three zero-terminated buffers hold at most 8, 8 and 11 characters; handleKey code 64
     * passes those limits when it shifts them.
     */
    public static char[] titleChars;
	/**
	 * Checked over its first 8 characters before the cursor may move on screen 64; an empty result
	 * sends the user to state 50 with slotValues[10] set to 0.
	 */
    public static char[] hintChars;
	/**
	 * Checked over its first 11 characters; an empty result sends the user to state 50 with
	 * slotValues[10] set to 2.
	 */
    public static char[] footerBuffer;
    private static char[] labelBufferA;
    private static char[] hintChars2;
    private static char[] altChars;
    /**
     * Formatted into the fixed header slot 29.
     */
    private static int attendance = '\u7530';
    private static int timeLimit;
	/**
	 * Set by step 2 to the command value when that command is in its fixed list; step 6 later
	 * passes it to changeMode.
	 */
    public static int pausedMode;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int listTop;
    private static int listSize;
	/**
	 * Receives selectedIndex in step 21 so the highlighted row can be restored later.
	 */
    public static int menuSelection;
	/**
	 * Receives pageOffset in step 21 so the list page can be restored later.
	 */
    public static int menuCount;
    public static int menuTop;
    public static int menuBottom;
    private static byte menuState;
    private static byte prevMenuState;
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
    private static byte pendingState;
    private static byte focusRow;
    /**
     * Slot index of the first pick in a two-step slot swap, or -1 while no pick is pending; steps
     * 23 and 60 set it on the first pick and reset it after the second.
     * -1 means no drag source; any other value is compared with selectedIndex in drawWidget kind
     * 4.
     */
    private static byte dragSource;
    private static byte focusColumn;
    public static byte musicId;
    public static byte matchIndex;
    public static byte teamIndex;
    public static byte selectedSlot;
    private static byte scrollRow = 0;
    private static byte scrollColumn = 0;
    private static byte scrollStep = 0;
    private static byte blinkState;
	/**
	 * Last argument of GameState.applyAction in step 22.
	 */
    private static byte dirX;
	/**
	 * Receives the cursor row in step 72.
	 */
    private static byte dirY;
    private static byte keyRepeat;
    private static long keyTime;
    private static byte inputMode;
    private static short tickCounter;
    private static int[] wheelBox;
    private static short[] leftBarBox;
    private static short[] rightBarBox;
    private static char[] nameChars;
    private static int[] hitBounds;
    private static boolean hitTestEnabled;
    private static int[][] backupRows;
    private static short[][] layoutRows;
    private static short[] layoutData;
    public static byte[] saveData;
    /**
     * First row shown on the command 28 list; it is clamped so that a full page still fits.
     * Set by step 96 to the highlighted row and by step 68 to the last page index.
     */
    private static int scrollTarget;
    public static byte hudMode;
    public static byte difficultyLevel;
    private static byte pageIndex;
    /**
     * Rows indexed by the values in entryFlags; step 125 adjusts column 32 of each row and clamps
     * it to 0..100.
     * entryFlags maps a visible row, taken as base plus pageOffset, to an index into entryTable.
     * Bytes 32 and 33 of the chosen entry drive drawWidget kind 5, sub 1.
     * Row tables chosen by screens 35 to 40: `awaySquad` with `lineups[1]` by default, or
     * `homeSquad` with `lineups[0]` when the defender is the current player on the current side.
     */
    private static byte[][] entryTable;
    private static byte[] entryBytes;
    /**
     * Per-entry column, added to level*4 to index GameState.bonusTable in step 125, and reset to 0
     * once applied.
     * refreshEntries copies 11 of these at a time, starting at pageOffset, so the array must hold
     * at least pageOffset plus 11 values.
     */
    private static int[] entryOffsets;
	/**
	 * Pairs of values; entry `tickerItem*2` goes to slotValues[246] and entry `tickerItem*2+1` goes to
	 * slotValues[247].
	 */
    private static int[] tickerValues = new int[]{299, 0, 403, 0, 435, 0, 449, 0, 57, 0, 435, 0};
    private static int frameStep;
    private static int scratch;
    private static long startTime;
    private static long endTime;
    private static int animFrame = 0;

    static {
        int[] stepSizes = {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2};
    }

    public static void init(GameCanvas canvas) {
        logBuffer = new StringBuffer(32);
        textBuffer = new StringBuffer(32);
        // One 240x32 image is created here and activeSlot keeps the graphics context that draws
        // into it.
        activeSlot = (gfxFactory = ImageLoader.createImage(240, 32)).createGraphics();
        langTable = new int[32];
        for (int i = 0; i < 32; i++) {
            langTable[i] = 0;
        }
        // When loadLanguage returns true, the first langTable entry becomes the language index;
        // otherwise the current activeIndex (initially -1) is passed on. Whenever selectLanguage
        // returns true, the selected item is reset to 0.
        if (selectLanguage(loadLanguage() ? langTable[0] : activeIndex))
            GameController.selectedItem = 0;

        buffer = new CharSlice();
        // Two lists of 100 slices are created up front, each with a zero count in bufferCounts.
        buffers = new CharSlice[2][100];
        bufferCounts = new int[2];
        for (int list = 0; list < 2; list++) {
            bufferCounts[list] = 0;
            for (int j = 0; j < 100; j++) {
                buffers[list][j] = new CharSlice((byte) 0);
            }

        }

        // The text stays empty unless step 2 of menu 1 finds a MIDlet-Version attribute.
        versionText = "";
    }

    /**
     * menu is the menu number, step picks the stage, and mode is used only by step 2, where a
     * negative value means the mode stored in the menu file. Every Exception and Error is
     * caught, so a failed step returns normally with skipFrames set to 1.
     */
    public static void loadMenu(int menu, int step, int mode) {
        try {
            switch (step) {
            case 0:
                menuNumber = menu;
                charBuffer = new char[128];
                slotValues = new int[256];
                charData = new byte[256];
                frameTable = new int[3][27];
                lineBreaks = new short[128];
                currentImage = new CharSlice((byte) 0);
                cachedSprite = -1;
                cachedFrame = -1;
                levelStarted = false;
                // menu file name carries the menu number as two digits
                logBuffer.setLength(0);
                // Characters 5 and 6 of "/menu00.bin" are the two zeros, so menu 12 gives
                // "/menu12.bin". This holds only for 0 to 99, because a value of 100 or more puts
                // a non-digit at index 5.
                logBuffer.insert(0, "/menu00.bin");
                logBuffer.setCharAt(5, (char) (('0' + menuNumber / 10)));
                logBuffer.setCharAt(6, (char) (('0' + menuNumber % 10)));
                packedData = ResourceLoader.readResource(logBuffer.toString());
                if (menuNumber == 1)
                    ImageLoader.setVariant(2);
                else if (menuNumber == 2) {
                    ImageLoader.setVariant(3);
                }
                // The flags are a little-endian 16-bit word: bytes 0x34 at 12 and 0x12 at 13 give
                // 0x1234.
                readPosition = (packedData[12] & 0xFF) | (packedData[13] & 0xFF) << 8;
                int spriteCount;

                // Each sprite entry in the script carries three strings: a name, an optional data
                // resource path, and a third one.
                sprites = new Sprite[spriteCount = readScriptByte()];
                for (int slot = 0; slot < spriteCount; slot++) {
                    readString(logBuffer);
                    readString(textBuffer);
                    // An empty name leaves the slot null, which is why unload checks each slot
                    // before releasing it.
                    if (logBuffer.length() > 0) {
                        if (textBuffer.length() > 0) {
                            byte[] data = ResourceLoader.readResource(textBuffer.toString());
                            // Bytes 4 and 5 hold a little-endian frame width after an 8-byte
                            // header. For example, a width of 96 gives pixWidth 32, and a 968-byte
                            // resource gives (968-8)/96 = 10.
                            int frameWidth = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
                            int pixWidth = frameWidth / 3;
                            int palAndFrames = (data.length - 8) / frameWidth;
                            sprites[slot] = Sprite.load(logBuffer.toString(), data, 8, pixWidth, palAndFrames, true);
                        } else if ((menu == 1 && slot == 7) || (menu == 2 && slot == 4)) {
                            sprites[slot] = loadTintedSprite("/mbg", 4751129, 0);
                        } else {
                            sprites[slot] = Sprite.load(logBuffer.toString());
                        }
                    }
                    // The third string is read only to move the script position to the next entry,
                    // and the next loop pass overwrites it.
                    readString(logBuffer);
                }
                break;
            case 1:
                // Only menu 1 loads country text and two copies each of the colour bar and arrow
                // sprites, then sets indexA to 1 and indexB to 2.
                if (menu == 1) {
                    loadCountryStrings();
                    buttonSprites = new Sprite[2];
                    arrowSprites = new Sprite[2];
                    for (int i = 0; i < 2; ++i) {
                        buttonSprites[i] = Sprite.load("/match_colour_bar.spr");
                        arrowSprites[i] = Sprite.load("/match_arrow.spr");
                    }
                    indexA = 1;
                    indexB = 2;
                }
                break;
            case 2:
                // The command buffer size is the little-endian word at bytes 8-9 minus the one at
                // bytes 6-7, so 0x0200 - 0x0100 gives 256 bytes. A negative difference throws when
                // the array is created, and the catch below turns that into skipFrames.
                int commandSize = ((packedData[8] & 0xFF) | (packedData[9] & 0xFF) << 8) - ((packedData[6] & 0xFF) | (packedData[7] & 0xFF) << 8);
                elementData = new byte[commandSize];
                // The menu number comes from menuNumber, which step 0 set, and not from the menu
                // argument, so step 0 must have run first.
                int loadedMenu = menuNumber;
                int startMode = mode;
                // The frame buffer holds 76,800 ints, one for each pixel of 320x240.
                frameBuffer = new int[320 * 240];
                levelStarted = true;
                new StringBuffer().append("load on create in").append(loadedMenu).toString();
                switch (loadedMenu) {
                case 1:
                    String ver = SDKMIDlet.a("MIDlet-Version");
                    if (ver != null) {
                        versionText = ver;
                    }
                    hudMode = 0;
                    difficultyLevel = 0;
                    hitBounds = new int[40];
                    backupRows = new int[5][8];
                    leftBarBox = new short[8];
                    rightBarBox = new short[8];
                    GameState.stateBytes = new byte[11];
                    commandA = 5;
                    commandB = 29;
                    backState = 28;
                    musicId = GameState.defaultMusicId;
                    matchIndex = 0;
                    menuSelection = 0;
                    menuCount = 0;
                    selectedSlot = 9;
                    scrollTarget = 0;
                    wheelBox = new int[4];
                    saveData = new byte[7];
                    // All seven bytes of saveData start at zero.
                    for (int i = 0; i < 7; ++i) {
                        saveData[i] = 0;
                    }
                    dragSource = -1;
                    titleChars = new char[18];
                    labelBufferA = new char[18];
                    hintChars = new char[18];
                    hintChars2 = new char[18];
                    footerBuffer = new char[24];
                    altChars = new char[24];
                    loadGlyphs();
                    entryOffsets = new int[20];
                    // These twenty offsets exist only for menu 1, and unload drops them again for
                    // that menu.
                    for (int i = 0; i < 20; i++)
                        entryOffsets[i] = 0;
                    break;
                default:
                    break;
                }
                // a negative mode falls back to the one stored in the menu file
                if (startMode < 0) {
                    // The stored mode is an unsigned byte at offset 16, so it lies between 0 and
                    // 255.
                    startMode = packedData[16] & 0xFF;
                }
                changeMode(startMode, false);
                if (menuNumber == 1) {
                    writeTextId(4, 0, 26);
                }
                break;
            default:
                break;
            }
        }
        catch (Exception e) {
            GameController.skipFrames = 1;
        } catch (OutOfMemoryError e) {
            GameController.skipFrames = 1;
        } catch (Error e) {
            GameController.skipFrames = 1;
        }
    }

    /**
     * Clears the export data and all sprite references, releases loaded sprites, and nulls every
     * per-menu buffer. It checks each array for null first, so it can run after a partial or
     * failed load.
     */
    public static void unload() {
        GameState.exportData = null;
        int i;
        if (buttonSprites != null) {
            for (i = 0; i < 2; i++) {
                buttonSprites[i] = null;
            }

            buttonSprites = null;
        }

        if (arrowSprites != null) {
            for (i = 0; i < 2; i++) {
                arrowSprites[i] = null;
            }

            arrowSprites = null;
        }
        // Per-menu cleanup runs only when a menu file was loaded: menu 1 drops its entry offsets
        // and menu 2 calls initPanel(2, 2).
        if (packedData != null) {
            switch (menuNumber) {
                case 1:
                    entryOffsets = null;
                    break;
                case 2:
                    initPanel(2, 2);
                    break;
                default:
                    break;
            }
        }
        if (sprites != null) {
            for (i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }

        sprites = null;
        packedData = null;
        currentImage = null;
        elementData = null;
        charBuffer = null;
        lineBreaks = null;
        slotValues = null;
        charData = null;
        frameBuffer = null;
        frameTable = null;
    }

    /**
     * Loads the export and country resources for the active language and records in countryLoaded
     * whether the export data is usable.
     */
    private static void loadCountryStrings() {
        GameState.exportData = null;
        if (activeIndex >= 0) {
            // The suffix is picked by activeIndex, so 1 reads "/export_fr.fmx" and
            // "/country_fr.bin". An index of 5 or more throws, and loadMenu catches it.
            GameState.exportData = ResourceLoader.readResource(new StringBuffer().append("/export").append((localeSuffixes[activeIndex])).append(".fmx").toString());
            MatchSimulator.loadTextData(new StringBuffer().append("/country").append(localeSuffixes[activeIndex]).append(".bin").toString());
        }
        // countryCode is reset before initPanel(2, 2) runs.
        countryCode = 0;
        initPanel(2, 2);
        // A loaded export whose byte 3 is zero clears countryLoaded. When no export was read, as
        // with a negative activeIndex, the test fails and countryLoaded still ends up true.
        if (GameState.exportData != null && GameState.exportData[3] == 0) {
            countryLoaded = false;
            return;
        }
        countryLoaded = true;
    }

    /*
     * Runs one frame of menu input and the per-frame menu updates, driven by a key bitmask in which
     * each bit is one key group. processInput first reads the current screen's entry table, starting
     * at entryTableOffset, from the packed data. It matches entries against the pressed groups to change mode,
     * step option values in slotValues, set langTable slots or queue commands. It then runs the
     * screen's own command, handles exit requests, moves the cursor and scroll window, and steps
     * animations. After that it updates the timers, blink states and a rotating fade display. All
     * state lives in static fields shared with the rest of the class and with GameState, MatchSimulator and
     * GameController, so the order of these steps decides what each later step sees.
     */

    /**
     * Takes the raw key bits for this frame. forceEvent first pushes state 44 when the mode is 31
     * or 42, saving that mode in pausedMode, and clears GameController.needsRedraw. Bit 512 is
     * resolved before any table entry is read.
     */
    public static void processInput(int inputState, boolean forceEvent) {
        if (forceEvent) {
            if (currentMode == 31 || currentMode == 42) {
                pausedMode = currentMode;
                pushState(44);
            }
            GameController.needsRedraw = false;
        }

        // Bit 512 is only a direct mode toggle for menu 1: modes 0 and 2 go to 60, and 60 goes
        // back to 0. Whether or not it was used, bit 512 is removed before the entry table sees
        // the keys.
        if ((inputState & 512) != 0) {
            int targetMode = -1;
            switch (menuNumber) {
                case 1:
                    switch (currentMode) {
                        case 0:
                        case 2:
                            targetMode = 60;
                            break;
                        case 60:
                            targetMode = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            int handled;
            if (targetMode == -1) {
                handled = 0;
            } else {
                changeMode(targetMode, false);
                handled = 1;
            }
            if (handled == 0) {
                // When nothing was switched, the press is passed on as bit 32, so table entries
                // listening on group 5 can still react to it.
                inputState |= 32;
            }
            inputState &= -513;
        }

        // Bit 16 always brings bit 64 with it, so handlers that test 64 also fire for 16. The
        // screen 35 confirm test (mask 80) relies on this.
        if ((inputState & 16) != 0) {
            inputState |= 64;
        }

        int keys = inputState;
        // Action 10 entries append here and run after the whole table is read. With nine slots,
        // one screen's table can queue at most nine commands per frame.
        int[] commandQueue = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        int queued = 0;
        // Breaking out of this block on an exit request skips the cursor, scroll and animation
        // steps. The per-frame updates after the block still run.
        inputHandling:
        {
            // entryTableOffset is the start of the current screen's entry table, and zero means there is
            // none. Without a table, the scroll and animation handling further down still runs.
            if (entryTableOffset > 0) {
                // cursor is set to entryTableOffset right before the header and entries are read.
                cursor = entryTableOffset;
                int exitRequested = 0;
                int exitCode = 0;
                int nextMode = -1;
                int handledGroups = 0;
                int header = readDataInt();
                // The top byte of the header selects the screen command; 255 means none. The lower
                // 24 bits hold the four cursor steps used further down.
                int screenCommand = header >>> 24;

                // Each entry: flags (action in the low nibble, key group in bits 4-6), a value,
                // an optional condition pair and an optional target slot.
                for (int remaining = readDataByte(); remaining > 0; remaining -= 2) {
                    int flags = readDataByte();
                    int value = readDataByte();
                    int extra = 0;
                    if ((flags & 128) != 0) {
                        int conditionIndex = readDataByte();
                        extra = readDataByte();
                        remaining -= 2;
                        // If the condition slot in slotValues is zero, the second byte of the pair
                        // replaces value. Otherwise the original value stays, and extra holds the
                        // pair's byte until an action 7-9 overwrites it with its target slot.
                        if (slotValues[conditionIndex] == 0) {
                            value = extra;
                        }
                    }
                    int action = flags & 15;
                    int group = flags >> 4 & 7;
                    // Actions 7, 8 and 9 read their own trailing byte into extra. This overwrites
                    // any byte read for the condition, so the langTable slot always comes from the
                    // entry's last byte.
                    if (action == 7 || action == 9 || action == 8) {
                        extra = readDataByte();
                        remaining--;
                    }
                    // The entry applies only when its group bit is still set in keys. Example:
                    // group 3 needs bit 8.
                    if ((keys & 1 << group) != 0) {
                        switch (action) {
                            case 0:
                                // Action 0 reloads the entries and then falls through to action 1.
                                // Both remember the current mode in returnMode and request a switch
                                // to value.
                                loadEntries(true);
                            case 1:
                                returnMode = currentMode;
                                nextMode = value;
                                break;
                            case 2:
                                // Action 2 reloads and falls through to action 3. Both request a
                                // return to the mode saved in returnMode by an earlier action 0 or
                                // 1.
                                loadEntries(true);
                            case 3:
                                nextMode = returnMode;
                                break;
                            case 4:
                                // Steps an option forward. The low six bits of charData give the
                                // option count, and bit 128 chooses wrapping over clamping.
                                // Example: count 3, value 2 becomes 3, which wraps to 0, or clamps
                                // to 2 without bit 128.
                                slotValues[value] = slotValues[value] + 1;
                                if (slotValues[value] >= (charData[value] & 63)) {
                                    if ((charData[value] & 128) == 0) {
                                        slotValues[value] = (charData[value] & 63) - 1;
                                    } else {
                                        slotValues[value] = slotValues[value] - (charData[value] & 63);
                                    }
                                }
                                buildScreen(currentMode, 0);
                                break;
                            case 5:
                                // Steps an option back with the same rules. Example: count 3,
                                // value 0 becomes -1, which wraps to 2 with bit 128 set, or clamps
                                // to 0 without it.
                                slotValues[value] = slotValues[value] - 1;
                                if (slotValues[value] < 0) {
                                    if ((charData[value] & 128) == 0) {
                                        slotValues[value] = 0;
                                    } else {
                                        slotValues[value] = (charData[value] & 63) - 1;
                                    }
                                }
                                buildScreen(currentMode, 0);
                                break;
                            case 6:
                                // Only records the exit here. The exit is acted on after the
                                // screen command and the mode change below.
                                exitRequested = 1;
                                exitCode = value;
                                loadEntries(true);
                                break;
                            case 7:
                            case 8:
                            case 9:
                                langTable[extra] = value;
                                break;
                            case 10:
                                commandQueue[queued++] = value;
                                break;
                            default:
                                break;
                        }
                        // Marks the group as consumed. These bits are later removed from keys, so
                        // the cursor and animation steps do not act on the same press again.
                        handledGroups |= 1 << group;
                    }
                }

                // Queued commands run in table order, all with the mode captured before any mode
                // change of this frame.
                if (queued > 0) {
                    int screen = currentMode;
                    for (int index = 0; index < queued; index++) {
                        runCommand(menuNumber, screen, keys, commandQueue[index]);
                    }
                }

                if (screenCommand != 255) {
                    int menu = menuNumber;
                    int screen = currentMode;
                    switch (menu) {
                        case 1:
                            // Screen commands run after the entries. Values that entries stepped
                            // in this frame, such as slotValues[50] or [241], are read already
                            // changed.
                            switch (screenCommand) {
                                case 27:
                                    if ((keys & 3) != 0) {
                                        // Either stepping key (bits 1 or 2) reapplies the colours
                                        // from langTable[24] and slotValues[50], then rebuilds the
                                        // screen.
                                        loadBlockLayout(langTable[24], slotValues[50]);
                                        buildScreen(screen, 0);
                                    }
                                    break;
                                case 28:
                                case 36:
                                    if ((keys & 1) != 0) {
                                        // Bit 1 steps the team back and bit 2 steps it forward,
                                        // wrapping over teamCount. The & 255 treats the byte as
                                        // unsigned. Example: teamCount 8, index 0 back gives -1,
                                        // which becomes 7, and 7 % 8 = 7. Only the backward step
                                        // sets backState to 28.
                                        if (--GameState.browsedBlock < 0) {
                                            GameState.browsedBlock = (byte) (GameState.teamCount - 1);
                                        }
                                        backState = 28;
                                        GameState.browsedBlock = (byte) ((GameState.browsedBlock & 255) % GameState.teamCount);
                                        scrollTarget = 0;
                                        handleCommand(menu, screen);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        GameState.browsedBlock = (byte) ((++GameState.browsedBlock & 255) % GameState.teamCount);
                                        scrollTarget = 0;
                                        handleCommand(menu, screen);
                                    }
                                    break;
                                case 29:
                                    if ((keys & 1) != 0) {
                                        // Changing team resets the player to the first one. Team
                                        // records keep the player count at byte 16 and 88-byte
                                        // player blocks from byte 18. Byte 38 of a block feeds
                                        // setIconA; for player 0 that is byte 56.
                                        GameState.browsedRecord = 0;
                                        if (--GameState.browsedBlock < 0) {
                                            GameState.browsedBlock = (byte) (GameState.teamCount - 1);
                                        }
                                        GameState.browsedBlock = (byte) ((GameState.browsedBlock & 255) % GameState.teamCount);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.browsedRecord;
                                        setIconA(GameState.records[GameState.browsedBlock][offset + 38]);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        GameState.browsedRecord = 0;
                                        GameState.browsedBlock = (byte) ((++GameState.browsedBlock & 255) % GameState.teamCount);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.browsedRecord;
                                        setIconA(GameState.records[GameState.browsedBlock][offset + 38]);
                                    }
                                    break;
                                case 30:
                                    if ((keys & 1) != 0) {
                                        // Steps the player within the team's count from byte 16,
                                        // wrapping both ways. Example: count 5, player 4 forward
                                        // gives 5 % 5 = 0.
                                        short count = (short) GameState.records[GameState.browsedBlock][16];
                                        if (--GameState.browsedRecord < 0) {
                                            GameState.browsedRecord = (byte) (count - 1);
                                        }
                                        GameState.browsedRecord = (byte) ((GameState.browsedRecord & 255) % count);
                                        buildScreen(screen, 0);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        short count = (short) GameState.records[GameState.browsedBlock][16];
                                        GameState.browsedRecord = (byte) ((++GameState.browsedRecord & 255) % count);
                                        buildScreen(screen, 0);
                                    }
                                    break;
                                case 31:
                                    // The team index here runs 0..teamCount inclusive, and the
                                    // extra slot teamCount has player 0. Real teams set
                                    // ownRecord to their player count. Example: teamCount 4,
                                    // index 3 forward gives 4 % 5 = 4, which is at least 4, so
                                    // player 0; forward again gives 0.
                                    if ((keys & 1) != 0) {
                                        if (--GameState.browsedBlock < 0) {
                                            GameState.browsedBlock = GameState.teamCount;
                                            GameState.browsedRecord = 0;
                                        } else {
                                            GameState.browsedRecord = GameState.records[GameState.browsedBlock][16];
                                        }
                                        buildScreen(screen, 0);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        if ((GameState.browsedBlock = (byte) ((++GameState.browsedBlock & 255) % (GameState.teamCount + 1))) >= GameState.teamCount) {
                                            GameState.browsedRecord = 0;
                                        } else {
                                            GameState.browsedRecord = GameState.records[GameState.browsedBlock][16];
                                        }
                                        buildScreen(screen, 0);
                                    }
                                    break;
                                case 32:
                                    // Does nothing while the extra team slot teamCount is
                                    // selected. Otherwise the player index runs 0..count, one past
                                    // the last player. It steps over the entry equal to
                                    // GameState.ownBlock/ownRecord, so the current player is
                                    // not offered.
                                    if (GameState.browsedBlock != GameState.teamCount + 1 - 1) {
                                        if ((keys & 1) != 0) {
                                            short count = (short) GameState.records[GameState.browsedBlock][16];
                                            GameState.browsedRecord--;
                                            if (GameState.ownBlock == GameState.browsedBlock && GameState.ownRecord == GameState.browsedRecord) {
                                                GameState.browsedRecord--;
                                            }
                                            if (GameState.browsedRecord < 0) {
                                                GameState.browsedRecord = (byte) count;
                                            }
                                            buildScreen(screen, 0);
                                        } else if ((keys & 2) != 0) {
                                            short count = (short) GameState.records[GameState.browsedBlock][16];
                                            GameState.browsedRecord = (byte) ((++GameState.browsedRecord & 255) % (count + 1));
                                            if (GameState.ownBlock == GameState.browsedBlock && GameState.ownRecord == GameState.browsedRecord) {
                                                GameState.browsedRecord++;
                                            }
                                            buildScreen(screen, 0);
                                        }
                                    }
                                    break;
                                case 33:
                                    if ((keys & 3) != 0) {
                                        int first;
                                        if (slotValues[9] != 0) {
                                            first = 4;
                                        } else {
                                            first = 11;
                                        }
                                        // Fills slots 18..24 with seven consecutive values.
                                        // Example: slotValues[9] non-zero gives 4..10, otherwise
                                        // 11..17.
                                        slotValues[18] = first;
                                        slotValues[19] = first + 1;
                                        slotValues[20] = first + 2;
                                        slotValues[21] = first + 3;
                                        slotValues[22] = first + 4;
                                        slotValues[23] = first + 5;
                                        slotValues[24] = first + 6;
                                    }
                                    break;
                                case 34:
                                    // Confirm is bit 256, or on screen 35 bit 16 or 64. In every
                                    // branch the mode being left is saved in detailCommand, and
                                    // the chosen player id goes into lastAction and
                                    // GameState.stateData.
                                    if ((keys & 256) != 0 || screen == 35 && (keys & 80) != 0) {
                                        if (GameState.screenType == 1) {
                                            detailCommand = (byte) currentMode;
                                            GameState.stateData = MatchSimulator.decodeRecord(lastAction = GameState.playerId(GameState.ownBlock, GameState.ownRecord, selectedIndex), GameState.stateData);
                                            changeMode(14, false);
                                        } else if (MatchSimulator.stage != 0 && GameState.screenType != 1 || GameState.browsedBlock == GameState.ownBlock && GameState.browsedRecord == GameState.ownRecord) {
                                            detailCommand = (byte) currentMode;
                                            GameState.stateData = MatchSimulator.decodeRecord(lastAction = GameState.playerId(GameState.ownBlock, GameState.ownRecord, selectedIndex), GameState.stateData);
                                            changeMode(14, false);
                                        } else {
                                            detailCommand = (byte) currentMode;
                                            GameState.stateData = MatchSimulator.decodeRecord(lastAction = GameState.playerId(GameState.browsedBlock, GameState.browsedRecord, selectedIndex), GameState.stateData);
                                            changeMode(13, false);
                                        }
                                    }
                                    // Bits 4 and 8 give the row the selection would move to, one
                                    // down or up. When slotValues[16] is 3, that row decides
                                    // actionCodes[0]: below 11 gives one code, otherwise the
                                    // other. selectedIndex itself is not changed here.
                                    if (screen != 35 && (keys & 12) != 0) {
                                        int row = selectedIndex;
                                        if ((keys & 8) != 0) {
                                            row++;
                                        } else {
                                            row--;
                                        }
                                        if (slotValues[16] == 3) {
                                            if (row < 11) {
                                                actionCodes[0] = 597;
                                            } else {
                                                actionCodes[0] = 4;
                                            }
                                        }
                                    }
                                    break;
                                case 39:
                                    if ((keys & 4) != 0) {
                                        // flagState pages between 0 and pageCount, capped at 4.
                                        // Slots 253 and 254 show whether another page exists
                                        // before or after. Example: pageCount 6, flagState 3
                                        // forward gives 4, which hits the cap and clears 254.
                                        flagState--;
                                        slotValues[253] = 1;
                                        if (flagState <= 0) {
                                            slotValues[253] = 0;
                                            flagState = 0;
                                        }
                                        if (GameState.pageCount > 0) {
                                            slotValues[254] = 1;
                                        }
                                        buildScreen(screen, 0);
                                        break;
                                    }
                                    if ((keys & 8) != 0) {
                                        flagState++;
                                        slotValues[254] = 1;
                                        if (flagState >= GameState.pageCount) {
                                            slotValues[254] = 0;
                                            flagState = GameState.pageCount;
                                        } else if (flagState >= 4) {
                                            slotValues[254] = 0;
                                            flagState = 4;
                                        }
                                        if (GameState.pageCount > 0) {
                                            slotValues[253] = 1;
                                        }
                                        buildScreen(screen, 0);
                                    }
                                    break;
                                case 51:
                                    if ((keys & 1) != 0) {
                                        // Two digits 0..9 that must differ. Each step repeats
                                        // until it lands on a value the other slot does not hold.
                                        // Example: [50] = 3, [51] = 4, forward gives 4, which
                                        // repeats to 5. With ten values and only one excluded, the
                                        // loop always ends.
                                        do {
                                            slotValues[50]--;
                                            if (slotValues[50] < 0) {
                                                slotValues[50] = 9;
                                            }
                                            slotValues[50] = slotValues[50] % 10;
                                        } while (slotValues[50] == slotValues[51]);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        do {
                                            slotValues[50]++;
                                            slotValues[50] = slotValues[50] % 10;
                                        } while (slotValues[50] == slotValues[51]);
                                    }
                                    break;
                                case 52:
                                    if ((keys & 1) != 0) {
                                        do {
                                            slotValues[51]--;
                                            if (slotValues[51] < 0) {
                                                slotValues[51] = 9;
                                            }
                                            slotValues[51] = slotValues[51] % 10;
                                        } while (slotValues[50] == slotValues[51]);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        do {
                                            slotValues[51]++;
                                            slotValues[51] = slotValues[51] % 10;
                                        } while (slotValues[50] == slotValues[51]);
                                    }
                                    break;
                                case 55:
                                    if ((keys & 3) != 0) {
                                        // A zero in slotValues[241] turns music on and starts
                                        // track 0; any other value stops music and disables it.
                                        // The entries have already run, so this reads the slot
                                        // after any change they made this frame.
                                        if (slotValues[241] == 0) {
                                            GameController.setMusic(true);
                                            GameController.playSound(0);
                                        } else {
                                            GameController.stopAllSounds();
                                            GameController.setMusic(false);
                                        }
                                    }
                                    break;
                                case 56:
                                    if ((keys & 3) != 0) {
                                        // A zero in slotValues[242] enables sound and plays a
                                        // sample; any other value disables sound.
                                        if (slotValues[242] == 0) {
                                            GameController.setSoundEnabled(true);
                                            GameController.playSound(0);
                                        } else {
                                            GameController.setSoundEnabled(false);
                                        }
                                    }
                                    break;
                                case 66:
                                    {
                                        // hudMode runs 0..hudModeCount inclusive and wraps both
                                        // ways. The mode switches to 22 only when the value
                                        // actually changed, so a count of zero never triggers a
                                        // switch.
                                        byte previousHudMode = hudMode;
                                        if ((keys & 1) != 0) {
                                            if (--hudMode < 0) {
                                                hudMode = GameState.cupDrawnRound;
                                            }
                                            if (previousHudMode != hudMode) {
                                                changeMode(22, false);
                                            }
                                            break;
                                        }
                                        if ((keys & 2) != 0) {
                                            hudMode = (byte) ((++hudMode & 255) % (GameState.cupDrawnRound + 1));
                                            if (previousHudMode != hudMode) {
                                                changeMode(22, false);
                                            }
                                        }
                                        break;
                                    }
                                case 67:
                                    {
                                        // Same scheme for difficultyLevel over 0..difficultyCount,
                                        // switching to mode 21 only on a real change.
                                        byte previousDifficulty = difficultyLevel;
                                        if ((keys & 1) != 0) {
                                            if (--difficultyLevel < 0) {
                                                difficultyLevel = GameState.leagueCupDrawnRound;
                                            }
                                            if (previousDifficulty != difficultyLevel) {
                                                changeMode(21, false);
                                            }
                                            break;
                                        }
                                        if ((keys & 2) != 0) {
                                            difficultyLevel = (byte) ((++difficultyLevel & 255) % (GameState.leagueCupDrawnRound + 1));
                                            if (previousDifficulty != difficultyLevel) {
                                                changeMode(21, false);
                                            }
                                        }
                                        break;
                                    }
                                case 72:
                                    if ((keys & 1) != 0) {
                                        // Cycles the home team over selectableTeams and resets its
                                        // player. Byte 38 of the first player block sets the home
                                        // colour and byte 39 goes into slotValues[2]. Byte 39 is
                                        // 57 for player 0.
                                        GameState.firstIndex = 0;
                                        if (--GameState.firstTeam < 0) {
                                            GameState.firstTeam = (byte) (GameState.selectableTeams - 1);
                                        }
                                        GameState.refreshHome(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.firstIndex;
                                        setIconA(GameState.records[GameState.firstTeam][offset + 38]);
                                        slotValues[2] = GameState.records[GameState.firstTeam][offset + 39];
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        GameState.firstIndex = 0;
                                        GameState.firstTeam = (byte) (++GameState.firstTeam % GameState.selectableTeams);
                                        GameState.refreshHome(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.firstIndex;
                                        setIconA(GameState.records[GameState.firstTeam][offset + 38]);
                                        slotValues[2] = GameState.records[GameState.firstTeam][offset + 39];
                                    }
                                    break;
                                case 73:
                                    if ((keys & 1) != 0) {
                                        // Cycles the home player within the team's count, keeping
                                        // slotValues[2] in step with byte 39 of the new block.
                                        // Example: player 3 reads byte 18 + 264 + 39 = 321. The
                                        // backward step refreshes with false and the forward step
                                        // with true.
                                        short count = (short) GameState.records[GameState.firstTeam][16];
                                        if (--GameState.firstIndex < 0) {
                                            GameState.firstIndex = (byte) (count - 1);
                                        }
                                        GameState.firstIndex = (byte) ((GameState.firstIndex & 255) % count);
                                        GameState.refreshHome(false);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.firstIndex;
                                        slotValues[2] = GameState.records[GameState.firstTeam][offset + 39];
                                        setIconA(GameState.records[GameState.firstTeam][offset + 38]);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        short count = (short) GameState.records[GameState.firstTeam][16];
                                        GameState.firstIndex = (byte) (++GameState.firstIndex % count);
                                        GameState.refreshHome(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.firstIndex;
                                        slotValues[2] = GameState.records[GameState.firstTeam][offset + 39];
                                        setIconA(GameState.records[GameState.firstTeam][offset + 38]);
                                    }
                                    break;
                                case 74:
                                    if ((keys & 1) != 0) {
                                        // Mirrors the home team case for the away side, writing
                                        // the away colour and slotValues[5].
                                        GameState.secondIndex = 0;
                                        if (--GameState.secondTeam < 0) {
                                            GameState.secondTeam = (byte) (GameState.selectableTeams - 1);
                                        }
                                        GameState.refreshAway(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.secondIndex;
                                        setIconB(GameState.records[GameState.secondTeam][offset + 38]);
                                        slotValues[5] = GameState.records[GameState.secondTeam][offset + 39];
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        GameState.secondIndex = 0;
                                        GameState.secondTeam = (byte) (++GameState.secondTeam % GameState.selectableTeams);
                                        GameState.refreshAway(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.secondIndex;
                                        setIconB(GameState.records[GameState.secondTeam][offset + 38]);
                                        slotValues[5] = GameState.records[GameState.secondTeam][offset + 39];
                                    }
                                    break;
                                case 75:
                                    if ((keys & 1) != 0) {
                                        // Mirrors the home player case for the away side. The
                                        // backward step refreshes with false and the forward step
                                        // with true.
                                        short count = (short) GameState.records[GameState.secondTeam][16];
                                        if (--GameState.secondIndex < 0) {
                                            GameState.secondIndex = (byte) (count - 1);
                                        }
                                        GameState.secondIndex = (byte) ((GameState.secondIndex & 255) % count);
                                        GameState.refreshAway(false);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.secondIndex;
                                        slotValues[5] = GameState.records[GameState.secondTeam][offset + 39];
                                        setIconB(GameState.records[GameState.secondTeam][offset + 38]);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        short count = (short) GameState.records[GameState.secondTeam][16];
                                        GameState.secondIndex = (byte) (++GameState.secondIndex % count);
                                        GameState.refreshAway(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * GameState.secondIndex;
                                        slotValues[5] = GameState.records[GameState.secondTeam][offset + 39];
                                        setIconB(GameState.records[GameState.secondTeam][offset + 38]);
                                    }
                                    break;
                                case 125:
                                    if ((keys & 3) != 0) {
                                        // Copies the eleven slots 217..227 into entryOffsets
                                        // starting at pageOffset. Example: pageOffset 11 fills
                                        // indices 11..21.
                                        for (int index = 0; index < 11; index++) {
                                            entryOffsets[pageOffset + index] = slotValues[index + 217];
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Consumed groups are removed before the mode change and before the cursor and
                // animation steps, so only unclaimed keys move the cursor.
                keys &= ~handledGroups;
                if (nextMode >= 0) {
                    changeMode(nextMode, false);
                }

                // The exit runs after any requested mode change. Menu 1 with code 1 calls
                // SDKMIDlet.c().
                if (exitRequested != 0) {
                    int menu = menuNumber;
                    switch (menu) {
                        case 1:
                            switch (exitCode) {
                                case 1:
                                    SDKMIDlet.c();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (exitCode) {
                                case 0:
                                    {
                                        // A zero in langTable[1] or langTable[2] means music or
                                        // sound on. These are applied before the canvas moves to
                                        // state 2 and the game starts.
                                        if (langTable[1] == 0) {
                                            GameController.setMusic(true);
                                        } else {
                                            GameController.setMusic(false);
                                        }
                                        if (langTable[2] == 0) {
                                            GameController.setSoundEnabled(true);
                                        } else {
                                            GameController.setSoundEnabled(false);
                                        }
                                        GameController.setState(2);
                                        saveLanguage();
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break inputHandling;
                }

                // Cursor movement only happens when fadeTarget is non-zero. Only the first pressed
                // key among bits 4, 8, 1 and 2, in that order, applies.
                if (fadeTarget != 0) {
                    int previousCursor = cursorPos;
                    int pressedKey = 0;
                    // The header packs a signed 6-bit step for each direction key.
                    if ((keys & 4) != 0) {
                        // Bits 0-5 hold the step for key 4, bits 6-11 for key 8, bits 12-17 for
                        // key 1 and bits 18-23 for key 2. The shift pair sign-extends the field,
                        // so a field of 63 gives -1 and a field of 3 gives +3.
                        cursorPos += header << 26 >> 26;
                        pressedKey = 4;
                    } else if ((keys & 8) != 0) {
                        cursorPos += header << 20 >> 26;
                        pressedKey = 8;
                    } else if ((keys & 1) != 0) {
                        cursorPos += header << 14 >> 26;
                        pressedKey = 1;
                    } else if ((keys & 2) != 0) {
                        cursorPos += header << 8 >> 26;
                        pressedKey = 2;
                    }

                    dirty = false;
                    // handleKey gets the old and new cursor positions and the key, and its result
                    // becomes the cursor.
                    cursorPos = handleKey(menuNumber, currentMode, previousCursor, cursorPos, pressedKey);

                    // counters[9] is the packedData offset of a table of 16-bit little-endian
                    // positions. counters[5] is the current page, [6] its start, [7] the last page
                    // and [8] the page span. Only cursor values from firstScrollRow up to scrollRowEnd have an
                    // entry. Example: bytes 0x34, 0x12 give 0x1234.
                    if (!dirty && counters[7] > 0) {
                        if (cursorPos >= firstScrollRow && cursorPos < scrollRowEnd) {
                            int position = (packedData[counters[9] + ((cursorPos - firstScrollRow) << 1)] & 255) | ((packedData[counters[9] + ((cursorPos - firstScrollRow) << 1) + 1] & 255) << 8);
                            // Moves the page back while the cursor's position is above the page
                            // start, or forward while it is beyond start plus span. The page stays
                            // within 0..counters[7] and its start is reloaded each step.
                            while (position < counters[6] && counters[5] > 0) {
                                counters[5] = counters[5] - 1;
                                counters[6] = (packedData[counters[9] + (counters[5] << 1)] & 255) | ((packedData[counters[9] + (counters[5] << 1) + 1] & 255) << 8);
                            }
                            while (position > counters[6] + counters[8] && counters[5] < counters[7]) {
                                counters[5] = counters[5] + 1;
                                counters[6] = (packedData[counters[9] + (counters[5] << 1)] & 255) | ((packedData[counters[9] + (counters[5] << 1) + 1] & 255) << 8);
                            }
                        }
                        // Slot 253 flags that an earlier page exists and slot 254 that a later one
                        // does. The same pair is used by the other paging code here.
                        if (counters[5] > 0) {
                            slotValues[253] = 1;
                        } else {
                            slotValues[253] = 0;
                        }
                        if (counters[5] < counters[7]) {
                            slotValues[254] = 1;
                        } else {
                            slotValues[254] = 0;
                        }
                    }
                }
            }

            // A negative counters[7] switches to frame scrolling. Key 4 moves firstLine back by
            // visibleLines and key 8 moves it forward. The result stays at 0 or above, and a forward
            // step is taken only while the new value stays below lineCount. Example: frame 3,
            // count 4 back gives -1, which becomes 0.
            if (counters[7] < 0) {
                if ((keys & 4) != 0) {
                    int frame = firstLine - visibleLines;
                    firstLine = frame;
                    if (frame < 0) {
                        firstLine = 0;
                    }
                }
                if ((keys & 8) != 0 && firstLine + visibleLines < lineCount) {
                    firstLine = firstLine + visibleLines;
                }
                if (lineCount > 1) {
                    if (firstLine > 0) {
                        slotValues[253] = 1;
                    } else {
                        slotValues[253] = 0;
                    }
                    if (firstLine + visibleLines < lineCount) {
                        slotValues[254] = 1;
                    } else {
                        slotValues[254] = 0;
                    }
                }
            }
            // Both animation steps get keys without the groups the entries consumed. The second
            // step is skipped while fading and on modes 41, 21, 22 and 23.
            stepAnimation(keys, 1, 0);
            if (fadeTarget == 0 && currentMode != 41 && currentMode != 21 && currentMode != 22 && currentMode != 23) {
                stepAnimation(keys, 4, 5);
                if (counters[7] > 0) {
                    if (counters[5] > 0) {
                        slotValues[253] = 1;
                    } else {
                        slotValues[253] = 0;
                    }
                    if (counters[5] < counters[7]) {
                        slotValues[254] = 1;
                    } else {
                        slotValues[254] = 0;
                    }
                }
            }
        }

        int screen = currentMode;
        // All timers below use the same timestamp from GameController.lastTime, so one frame makes
        // consistent decisions.
        long now = GameController.lastTime;
        GameState.update(now);
        HighlightPlayer.update();
        // On these list screens blinkState flips at most once per 1000 ms. The timer restarts on
        // each flip.
        if ((screen == 36 || screen == 38 || screen == 35 || screen == 52 || screen == 53) && EventForwarder.timeDifference(now, lastPressTime) > 1000) {
            lastPressTime = now;
            blinkState ^= 1;
        }
        if (screen == 5) {
            // On screen 5 slot 18 mirrors the cursor. A zero cursor is replaced by 14 unless
            // GameState.hasValue is set.
            if (cursorPos != 0 || GameState.hasValue) {
                slotValues[18] = cursorPos;
            } else {
                slotValues[18] = 14;
            }
        }
        // level acts as a one-shot request and is cleared at once. Within 10000 ms of
        // lastActionTime it toggles slot 239 at most once per second; later it forces slot 239 to
        // 0.
        if (level == 1) {
            level = 0;
            if (EventForwarder.timeDifference(now, lastActionTime) < 10000) {
                if (EventForwarder.timeDifference(now, frameTicks) > 1000) {
                    frameTicks = now;
                    slotValues[239] = slotValues[239] ^ 1;
                }
            } else {
                slotValues[239] = 0;
            }

        }
        // Mode 31 recomputes its codes every frame from langTable[19], MatchSimulator.phase and
        // GameState.locked. It sets combo, and the slot 17/18 pair follows MatchSimulator.blinkOn.
        if (currentMode == 31) {
            if (langTable[19] == 0) {
                if (MatchSimulator.phase == 0) {
                    actionCodes[0] = 480 + 60;
                } else if (GameState.locked) {
                    actionCodes[0] = 202 + 64;
                } else {
                    actionCodes[0] = 4 + 0;
                }
            } else {
                actionCodes[0] = 200 + 52;
            }
            if (GameState.locked) {
                slotValues[19] = 200 + 65;
            } else {
                slotValues[19] = 240 + 1;
            }
            combo = 1;
            slotValues[17] = MatchSimulator.blinkOn == 0 ? 1 : 2;
            slotValues[18] = MatchSimulator.blinkOn == 0 ? 2708765 : 5259296;
        }
        // Rotating display: tickerState 0 waits 3000 ms, or moves at once to 0 when selectMode is 2.
        // A new value fades tickerPercent out by 10 per frame, swaps tickerItem at 0 and fades back
        // in. Example: 100 to 0 takes ten frames.
        if (tickerShown == 1) {
            if (MatchSimulator.stage == 0) {
                switch (tickerState) {
                    case 0:
                        if (EventForwarder.timeDifference(now, startTime) > 3000 || GameState.screenType == 2) {
                            if (GameState.screenType == 2) {
                                nextTickerItem = 0;
                            } else {
                                nextTickerItem = EventForwarder.zeroIfGreater(tickerItem + 1, 4);
                            }
                            // If the next value equals the current one, only the wait restarts and
                            // no fade runs.
                            if (tickerItem == nextTickerItem) {
                                startTime = now;
                            } else {
                                tickerState = 1;
                            }
                        }

                        break;
                    case 1:
                        tickerPercent = tickerPercent - 10;
                        if (tickerPercent <= 0) {
                            tickerPercent = 0;
                            tickerState = 2;
                            tickerItem = nextTickerItem;
                            startTime = now;
                        }

                        break;
                    case 2:
                        tickerPercent = tickerPercent + 10;
                        if (tickerPercent >= 100) {
                            tickerPercent = 100;
                            tickerState = 0;
                        }

                        break;
                    default:
                        break;
                }

            } else {
                // Once a match has started the display is held at value 5 and fully shown.
                tickerItem = 5;
                tickerPercent = 100;
            }
        }

        if (currentMode == 36 || currentMode == 38 || currentMode == 35 || currentMode == 40) {
            // On these screens the highlight slots 204/205 mark whether the selected row is
            // dragSource.
            if (selectedIndex == dragSource) {
                slotValues[204] = 2;
                slotValues[205] = 16711680;
            } else {
                slotValues[204] = 3;
                slotValues[205] = 16776960;
            }
        }
        if (currentMode == 28) {
            int row = selectedIndex - pageOffset;
            // Each row keeps a flag pair starting at slot 2, and slot 2 + 2 * row is tested.
            // Example: selectedIndex 7 with pageOffset 4 gives row 3 and reads slot 8.
            if (slotValues[1 + (row << 1) + 1] == 1) {
                slotValues[204] = 2;
            } else {
                slotValues[204] = 3;
            }
        }

    }

    /**
     * Bytes read right after the entry list; computeAdvance uses scrollRowEnd - firstScrollRow as a fallback
     * page size.
     * Value copied into cursorPos whenever steps 30 to 33 jump a whole page.
     * Together with scrollRowEnd, bounds the scrolling rows as the half-open range [firstScrollRow,
     * scrollRowEnd); handleKey compares the touched row and the returned row against it.
     */
    private static int firstScrollRow;
    /**
     * Byte at entry+8, read on every mode change.
     */
    private static int fadeTarget;
    /**
     * Mode whose entry is decoded; during changeMode's commit switch it still names the mode being
     * left.
     * Screen id that redraw steps hand back to buildScreen and changeMode; steps 21, 46 and 23
     * also copy it into detailCommand, returnMode and frontMode so the screen can be restored later.
     */
    public static int currentMode;
    public static long frameTicks;
    /**
     * Index of the highlighted list row; it indexes entries, entryFlags, GameState.homeSquad and
     * GameState.entryIds, and steps 30 to 33 reset it to the new pageOffset.
     * Absolute item index of the highlighted row: screen 9 compares it with `pageOffset + row`,
     * screen 10 reads `cellTable` at it, and screen 29 shows it plus one.
     */
    private static int selectedIndex;
	/**
	 * Index of the first shown row; the paging steps keep it between 0 and itemCount - pageSize.
	 */
    private static int pageOffset;
    /**
     * Command of the list that a detail screen returns to; 0 means not yet chosen.
     * Screen that step 93 returns to; step 21 sets it to the current screen and step 46 clears it.
     */
    private static byte detailCommand;
    private static byte tickerShown;
    private static byte level;
    private static byte combo;
    private static long lastPressTime;
    /**
     * Id of the last record decoded through this class; commands 16, 56, 13 and 14 compare against
     * it or restore it.
     * Id last chosen from a list, either from GameState.entryIds or from playerId; steps 37 to 40
     * store it as two bytes, high byte first.
     * Slot returned by GameState.lookup for the selected item, stored when code 36 decodes that
     * item's record.
     */
    private static short lastAction;
    /**
     * The current page for screen 39, kept between 0 and the smaller of GameState.pageCount and 4.
     */
    private static byte flagState;
	/**
	 * Reset to 0 by steps 70 and 77 when the data archive is reloaded.
	 */
    private static int tickerItem;
    private static int nextTickerItem;
	/**
	 * Set to 100 by steps 25 and 127 after the player ratings have loaded.
	 */
    private static int tickerPercent;
    /**
     * State of the rotating display: 0 waits, 1 fades out, 2 fades in. Any other value leaves it
     * idle.
     */
    private static int tickerState;

    /*
     * Draws the screen from packed layer scripts and element records. drawScreen chooses which states
     * to switch between with saveState and restoreState, and how many times to call drawLayers.
     * drawLayers reads a layer header from packedData at readPosition, draws an optional background element
     * and two corner images, then adds overlays that depend on currentMode: segmented bars, a progress
     * mark, three percentage columns and an animated sprite. Element records in elementData start with
     * a type byte; measureWidth and measureHeight recurse through composite records, stepping with
     * elementSize, and drawGrid uses them to tile a three-by-three grid. All state is static and
     * shared, and canvas must be set before any helper draws.
     */
    /**
     * When true, steps 23 clear it and run a temporary state (53 on the first pick, 52 on the
     * second) before redrawing.
     * Adds the pass for the screen in `frameTable[1][5]`, counted into `screenCount` together with
     * `statePushed`.
     */
    private static boolean bottomPanelVisible;

    private static GraphicsWrapper canvas;
   /**
    * Running node counter shared by list hooks 19, 29, 41 and 42. decodeFrame increments it but
    * never resets it.
    */
    private static int nodeCounter;
    private static byte backupSaved;

	/**
	 * Toggled by step 92, which sets slotValues[22] to 17 when true and to 10 when false.
	 */
    private static boolean hasSelection;

    /**
     * canvas is stored first because every helper draws onto it. With neither flag set, only the
     * final drawLayers(true, true) runs. With statePushed set, saveState(2) and restoreState(0) run
     * before an extra pass whose first flag is currentMode == frontMode. With bottomPanelVisible
     * set, a panel pass runs between saveState(0) and restoreState(1), and restoreState(0) follows
     * it.
     */
    public static void drawScreen(GraphicsWrapper screen) {
        canvas = screen;
        if (statePushed || bottomPanelVisible) {
            if (statePushed) {
                saveState(2);
                restoreState(0);
            }
            drawLayers(currentMode == frontMode, true);
            if (bottomPanelVisible) {
                saveState(0);
                restoreState(1);
                drawLayers(false, true);
                restoreState(0);
            }
            // When only bottomPanelVisible is set, the method ends here and skips the final pass,
            // because restoreState(2) would have nothing saved to match it.
            if (!statePushed) return;
            restoreState(2);
        }
        drawLayers(true, true);
    }

    /**
     * Does nothing while modeEntry is negative. Otherwise modeEntry is the offset of the layer
     * header in packedData. nodeCounter and tickerShown are cleared on every call, even when modeEntry
     * is negative.
     */
    private static void drawLayers(boolean firstPass, boolean secondPass) {
        int orient, palette, bgIndex, bars;
        int skip;

        nodeCounter = 0;

        tickerShown = 0;

        if (modeEntry >= 0) {
            readPosition = modeEntry;

            // Layer header: only some of its bytes are used, the rest are skipped
            orient = readScriptByte();
            palette = readScriptByte();
            readScriptByte();
            readScriptByte();
            readScriptByte();
            readScriptByte();
            // bgIndex 0xff means there is no background. bars holds two nibbles: low is the
            // horizontal inset, high is the vertical inset. For 0x35 the left image is drawn at
            // (5, 317) and the right one at (235, 317).
            bgIndex = readScriptByte();
            bars = readScriptByte();
            readScriptByte();
            // Three sections of variable length follow the fixed bytes, and each is skipped by its
            // length byte. The first also has two more bytes, so readPosition ends just past the header.
            skip = readScriptByte();
            readPosition += skip;
            readPosition += 2;
            skip = readScriptByte();
            readPosition += skip;
            skip = readScriptByte();
            readPosition += skip;

            copyPendingData();

            decodeFrame(0, 0, 0, 0, true, false);
            if (firstPass) {
                if (bgIndex != 0xff) {
                    copyPendingData();
                    int bgElement, bgHeight;
                    // bgIndex picks a little-endian 16-bit entry in elementData, and that entry is
                    // the index of the background element's record. For example, bgIndex 3
                    // combines bytes 6 and 7.
                    bgHeight = measureHeight(bgElement = (elementData[bgIndex << 1] & 0xff) | ((elementData[(bgIndex << 1) + 1] & 0xff) << 8));
                    // The background is bottom-aligned across the full 240-pixel width, so an
                    // element 40 high starts at y 280.
                    drawElement(bgElement, true, 0, 320 - bgHeight, 240, bgHeight, 0);
                }

                canvas.setClip(0, 0, 240, 320);
                currentImage = getImage(actionCodes[0], 0);
                int imageLength = currentImage.length();
                // The left and right images mirror each other's inset from the two sides. Both
                // come from actionCodes and both use the header's orient and palette.
                drawImage(bars & 0xf, 320 - (bars >> 4), orient, currentImage, imageLength, palette, 0x24);

                currentImage = getImage(actionCodes[1], 0);
                imageLength = currentImage.length();
                drawImage(240 - (bars & 0xf), 320 - (bars >> 4), orient, currentImage, imageLength, palette, 0x28);
            }

            int mode = currentMode;
            long now = GameController.lastTime;
            int[] slots = {0, 0, 0, 0, 0, 0};

            // For these modes, the two segmented bars sit in the leftBarBox and rightBarBox
            // rectangles. Each bar is inset 5 pixels on each side (width minus 10) and moved 2
            // pixels down.
            if (mode == 30
                    || mode == 31
                    || mode == 32
                    || mode == 33
                    || mode == 38
                    || mode == 41
                    || mode == 39
                    || mode == 40
                    || mode == 42) {
                canvas.setClip(0, 0, 240, 320);
                drawSegmentedBar(leftBarBox[0] + 5,
                        leftBarBox[1] + 2,
                        leftBarBox[2] - 10,
                        buttonSprites[0], 0, 1, 2);
                drawSegmentedBar(rightBarBox[0] + 5,
                        rightBarBox[1] + 2,
                        rightBarBox[2] - 10,
                        buttonSprites[1], 0, 1, 2);
            }

            if ((mode == 14
                    || mode == 13)
                    && hasSelection) {
                // The mark is centred in the wheelBox rectangle, at (x + w/2, y + h/2).
                drawHexWheel(canvas,
                        wheelBox[0] + wheelBox[2] / 2,
                        wheelBox[1] + wheelBox[3] / 2, 0);
            }

            if (backupSaved == 1) {
                // backupSaved is a one-shot flag. It is cleared here, so this overlay draws only
                // on the first frame after it is set.
                backupSaved = 0;

                // Elements 4 to 7 of backupRows[0] give the rectangle as left, top, width, height.
                int left = backupRows[0][4];
                int top = backupRows[0][5];
                int width = backupRows[0][6];
                int height = backupRows[0][7];

                int innerX = left + 10;
                int innerY = top + height
                        - 18 + Integer.parseInt("0");
                // barLength treats ballPosition as a percentage of innerW. A width of 120 gives
                // innerW 100, and level 40 then gives barLength 40.
                int innerW, barLength = (innerW = width - 20)
                        * MatchSimulator.ballPosition / 100;

                canvas.setClip(0, 0, 240, 320);

                if (currentMode == 31) {
                    // Clip the bar to the filled part on one side, to the empty part on the other
                    if (MatchSimulator.side == 0) {
                        // Side 0 clips to the filled part, from innerX to innerX + barLength. The
                        // other side clips to the remainder, so each side shows a different part
                        // of the bar.
                        canvas.setClip(innerX, innerY, barLength, 320 - innerY);
                        drawSegmentedBar(innerX, innerY, innerW, buttonSprites[0], 0, 1, 2);
                    } else {
                        canvas.setClip(innerX + barLength, innerY, innerW - barLength, 320 - innerY);
                        drawSegmentedBar(innerX, innerY, innerW, buttonSprites[1], 0, 1, 2);
                    }
                    // The clip is reset before the marker so that the marker, drawn at the fill
                    // boundary, is not cut off.
                    canvas.setClip(0, 0, 240, 320);

                    sprites[11].draw(canvas, innerX + barLength, innerY + (
                            buttonSprites[0].frameHeight(1) >> 1), 0, 0, 3);

                } else if (combo != 0) {
                    // In modes other than 31, a non-zero combo draws image 265 centred in the same
                    // rectangle, one pixel up.
                    drawSpriteAt(canvas, left + (width >> 1),
                            top + (height >> 1) - 1, 1, 1, 265, 0, 3);
                }
            }
            if (mode == 32) {
                int left = backupRows[1][4];
                int top = backupRows[1][5];
                int width = backupRows[1][6];
                int height = backupRows[1][7];

                // The rectangle is split into three columns whose centres are at step2 + i * step.
                // With width 180, step is 60, step2 is 30, and the centres are at left + 30, 90
                // and 150.
                int step = width / 3;
                int step2 = width / 6;

                canvas.setClip(0, 0, 240, 320);

                int total = 0;
                int share = 0;

                // total sums matchStats[12..17]. Column i uses the pair at 12 + 2i and 13 + 2i,
                // because i + 6 << 1 parses as (i + 6) << 1.
                for (int i = 0; i < 6; i++) {
                    total = total + GameState.matchStats[i + 12];
                }

                for (int i = 0; i < 3; i++) {
                    if (i == 0) {
                        // Arrows are drawn only beside the outer columns. Each column gets a pair
                        // offset 6 pixels either way, at a quarter and at half of the height.
                        arrowSprites[0].draw(canvas, step2 + i * step + left - 6,
                                top + (height >> 2), 0, 0, 3);
                        arrowSprites[0].draw(canvas,
                                step2 + i * step + left + 6, top
                                        + (height >> 1), 0, 0, 3);
                    } else if (i == 2) {
                        arrowSprites[1].draw(canvas,
                                step2 + i * step + left + 6, top
                                        + (height >> 2), 1, 0, 3);
                        arrowSprites[1].draw(canvas, step2 + i * step
                                + left - 6, top + (height >> 1), 1, 0, 3);
                    }

                    // The last share takes the remainder so the percentages add up to 100
                    if (i != 2 || total <= 0) {
                        // slotValues[187] is reused here as a scratch value. With total 7 and
                        // pairs summing to 2 and 3, the shares are 200/7 = 28 and 300/7 = 42, and
                        // the last column gets 100 - 70 = 30. When total is 0, the divisor becomes
                        // 1 and the last share is computed directly, not as a remainder.
                        slotValues[187] = GameState.matchStats[i + 6 << 1]
                                + GameState.matchStats[(i + 6 << 1) + 1];
                        slotValues[187] *= 100;
                        slotValues[187] /= (total == 0) ? 1 : total;

                        share = share + slotValues[187];
                    } else {
                        slotValues[187] = 100 - share;
                    }
                    writeInt(slotValues[187], 30);
                    // Image 253 is drawn at the column centre, one eighth of the height above the
                    // bottom.
                    drawSpriteAt(canvas, step2 + i * step + left,
                            top + height - (height >> 3), 0, 0, 253, 0, 0x21);
                }
            }

            if ((mode == 36
                    || mode == 35
                    || mode == 38)
                    && blinkState == 1) {
                // When blinkState is 1 in these modes, image 498 appears at (4, 296).
                drawSpriteAt(canvas, 4, 296, 0, 4, 498, 0, 0x24);
            }

            if (mode == 5 && GameState.screenType == 2) {
                int x = hitBounds[0] + 3;
                int y = hitBounds[1] + 6;

                // The frame advances once timeDifference of now and endTime exceeds 200, wrapping
                // modulo frameCount. endTime then moves to now, so the rate does not depend on how
                // often drawing happens.
                if (EventForwarder.timeDifference(now, endTime) > 200) {
                    animFrame = (animFrame + 1) % sprites[1].frameCount();
                    endTime = now;
                }
                sprites[1].draw(canvas, x, y, animFrame, 0, 3);
            }
        }
    }

    /**
     * Sets canvas before drawing, so callers may pass a different target. spriteId and frameId
     * go through drawImage to selectSpriteFrame.
     */
    private static void drawSpriteAt(GraphicsWrapper screen, int x, int y, int spriteId, int frameId, int imageId, int imageOffset, int anchor) {
        canvas = screen;
        currentImage = getImage(imageId, imageOffset);
        int imageLength = currentImage.length();
        drawImage(x, y, spriteId, currentImage, imageLength, frameId, anchor);
    }

    /**
     * Reads bytes from readPosition until a zero byte and turns each byte into one char. readPosition is left
     * just past the terminator. The buffer is emptied first, and inserting at the running index
     * appends in order.
     */
    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);

        int index = 0;

        char ch;
        while ((ch = (char) readScriptByte()) != '\0') {
            buffer.insert(index, ch);
            index++;
        }

        return buffer.toString();
    }

    /**
     * Uses cursor, not readPosition, so data reads and script reads keep separate positions in
     * packedData.
     */
    private static int readDataByte() {
        int value = packedData[cursor] & 0xff;
        cursor++;
        return value;
    }

    // Little-endian 32-bit value
    private static int readDataInt() {
        // Bytes 01 02 00 00 give 0x0201, which is 513.
        int value = (packedData[cursor] & 0xff)
                | ((packedData[cursor + 1] & 0xff) << 8)
                | ((packedData[cursor + 2] & 0xff) << 16)
                | ((packedData[cursor + 3] & 0xff) << 24);
        cursor += 4;
        return value;
    }

    /**
     * Has no bounds check, so reading past the end of packedData throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int readScriptByte() {
        int value = packedData[readPosition] & 0xff;
        readPosition++;
        return value;
    }

    // Ids with the top bit set refer to the preloaded buffers, the others are loaded by id
    private static CharSlice getImage(int imageId, int imageOffset) {
        CharSlice result = null;
        if (((imageId & 0x8000) != 0)) {
            imageId &= 0x7fff;
            int length = buffers[imageId][imageOffset].length();
            result = buffers[imageId][imageOffset].slice(0, length);
        } else {
            result = ImageLoader.load(imageId + imageOffset, null);
        }
        return result.withPalette(buffers[0]);
    }

    /**
     * x and y are the draw position, used with anchor. The whole image, from 0 to
     * imageLength, is drawn after the canvas is prepared and a frame is selected.
     */
    private static void drawImage(int x, int y, int spriteId, CharSlice image, int imageLength, int frameId, int anchor) {
        ImageLoader.beginFrame(canvas);
        selectSpriteFrame(spriteId, frameId);
        ImageLoader.draw(image, 0, imageLength, x, y, anchor);
    }

    // Writes the decimal digits of value into charBuffer and returns how many characters were written
    private static int formatNumber(int value, int digits, int pad) {
        int len = 0;

        if (value < 0) {
            charBuffer[0] = '-';
            value = -value;
            len = 1;
        }

        int divisor = 1;
        for (int i = digits - 1; i > 0; i--) {
            divisor *= 10;
        }

        for (int i = digits; i > 0; i--) {
            int digit = (value / divisor) % 10;

            if (i == 1 || pad != 0 || digit != 0) {
                charBuffer[len] = (char) (digit + '0');
                pad = 1;
                len++;
            }

            divisor /= 10;
        }

        return len;
    }

    // Draws a grid whose middle row and column are repeated to fill the given size
    private static void drawGrid(int index, int x, int y, int width, int height, int cols, int rows) {
        int[] colWidths = {0, 0, 0};
        int[] rowHeights = {0, 0, 0};
        index = index + 2;
        int startIndex = index;

        for (int r = 0; r < rows; r += 1) {
            for (int c = 0; c < cols; c += 1) {
                if (r == 0) {
                    colWidths[c] = measureWidth(index);
                }
                if (c == 0) {
                    rowHeights[r] = measureHeight(index);
                }
                index += elementSize(index);
            }
        }

        int cellIndex = startIndex;
        int cellY = y;

        for (int rr = 0; rr < rows; rr += 1) {
            int span = 1;
            int spanAdjust = 0;

            if (rr == 1) {
                // With height 100, edge rows 10 high and a middle row 16 high, span is 80/16 + 1 =
                // 6 and spanAdjust is 16. The second tile then lands on the first, and the last
                // tile ends exactly where the bottom row starts.
                span = (height - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
                spanAdjust = cellY + span * rowHeights[rr] - (y + height - rowHeights[2]);
            }

            int rowStart = cellIndex;

            for (; span > 0; span -= 1) {
                int cellX = x;
                cellIndex = rowStart;

                for (int cc = 0; cc < cols; cc += 1) {
                    int cspan = 1;
                    int cspanAdjust = 0;

                    if (cc == 1) {
                        cspan = (width - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
                        // This mirrors the row logic: the middle column repeats, and its overlap
                        // is absorbed after the first copy.
                        cspanAdjust = cellX + cspan * (colWidths[cc]) - (x + width - colWidths[2]);
                    }

                    for (; cspan > 0; cspan -= 1) {
                        drawElement(cellIndex, false, cellX, cellY, colWidths[cc], rowHeights[rr], 0);
                        cellX += colWidths[cc] - cspanAdjust;
                        cspanAdjust = 0;
                    }

                    if (cc == 1) {
                        // Snapping to the start of the right column removes any rounding left by
                        // the repeated tiles.
                        cellX = x + width - colWidths[2];
                    }

                    // rowStart rewinds cellIndex for each repeat of a row. After the final copy,
                    // cellIndex stays past the row's records, ready for the next row.
                    cellIndex += elementSize(cellIndex);
                }

                cellY += rowHeights[rr] - spanAdjust;
                spanAdjust = 0;
            }

            if (rr == 1) {
                cellY = y + height - rowHeights[2];
            }
        }
    }

    /**
     * Switches on the type byte. Sizes come from offsets 2 and 3, or from a sprite frame, and
     * unknown types return 0. Types 4 and 10 sum three consecutive child widths. Type 11 takes
     * only its first child. Type 6 multiplies a frame width by the count at offset 3.
     */
    private static int measureWidth(int index) {
        int width = 0;

        switch (elementData[index] & 0xff) {
            case 1:
                width = sprites[elementData[index + 2] & 0xff].frameWidth(elementData[index + 3] & 0xff);
                break;
            case 3:
                width = sprites[elementData[index + 2] & 0xff].frameWidth(0);
                break;
            case 4:
                index += 2;

                for (int i = 0; i < 3; i += 1) {
                    width += measureWidth(index);
                    index += elementSize(index);
                }

                break;
            case 5:
                width = elementData[index + 2] & 0xff;
                break;
            case 6:
                width = (sprites[elementData[index + 2] & 0xff].frameWidth(0))
                        * (elementData[index + 3] & 0xff);
                break;
            case 7:
            case 8:
            case 12:
                width = elementData[index + 2] & 0xff;
                break;
            case 11:
                index += 2;
                width = (width + measureWidth(index));
                break;
            case 10:
                index += 2;

                for (int i = 0; i < 3; i += 1) {
                    width = (width + measureWidth(index));
                    index += elementSize(index);
                }

                break;
            case 16:
                width = elementData[index + 3] & 0xff;
        }

        return width;
    }

    /**
     * Mirrors measureWidth, with the roles of 10 and 11 swapped. Type 4 adds the first height of
     * each of three rows, skipping three records per row, which matches a three-by-three layout.
     * Type 16 reads its height at offset 5.
     */
    private static int measureHeight(int index) {
        int height = 0;

        switch (elementData[index] & 0xff) {
            case 1:
                height = sprites[elementData[index + 2] & 0xff].frameHeight(elementData[index + 3] & 0xff);
                break;
            case 3:
                height = sprites[elementData[index + 2] & 0xff].frameHeight(0);
                break;
            case 4:
                index += 2;

                for (int i = 0; i < 3; i += 1) {
                    height += measureHeight(index);

                    for (int j = 0; j < 3; j += 1) {
                        index += elementSize(index);
                    }
                }

                break;
            case 5:
                height = elementData[index + 3] & 0xff;
                break;
            case 6:
                height = sprites[elementData[index + 2] & 0xff].frameHeight(0);
                break;
            case 7:
            case 8:
            case 12:
                height = elementData[index + 3] & 0xff;
                break;
            case 10:
                index += 2;
                height = (height + measureHeight(index));
                break;
            case 11:
                index += 2;

                for (int i = 0; i < 3; i += 1) {
                    height = (height + measureHeight(index));
                    index += elementSize(index);
                }

                break;
            case 16:
                height = elementData[index + 5] & 0xff;
        }

        return height;
    }

    /*
     * Decodes a packed screen tree stored in packedData and draws its nodes on canvas, using element
     * descriptors kept in elementData. decodeFrame walks the nodes recursively: it reads each node's
     * box from packedData at readPosition, runs hooks chosen by menuNumber and the node's hook byte, and
     * passes the element's offset to drawElement, which switches on the element's type byte. Instance
     * nodes first reset elementData from the packed chunk with copyPendingData, patch it with
     * decodeRecords, decode a shared subtree, and then reset it again. scanNode and findTargetOffset
     * step through the same byte layout without drawing, to find the position of the n-th marked node.
     * All state is static and is shared by every call, including the recursive ones.
     */
   /**
    * When this equals 38, steps 37 to 40 write the chosen id into MatchSimulator.teamRoles for the home
    * side instead of into the team's block bytes.
    * Screen number used for the first pass when `statePushed` is true; it is only consulted under that
    * flag.
    */
   private static int underlyingMode;
   /**
    * Cache key for the type 8 text layout: element offset shifted by 24, variant shifted by 16,
    * and the 16-bit text id.
    */
   private static int currentKey;
   /**
    * Set while an instance node is the highlighted one. It switches nodes to their alternate
    * element index and enables the second set of patches.
    */
   private static boolean instanceHighlighted;
	/**
	 * Total row count; the page arrows are shown only when it exceeds pageSize.
	 */
   private static int itemCount;
   private static int columnCount;
   /**
    * Extra x shift set by hook 8 or screen-2 hook 1. Every drawn node picks it up until a hook 9
    * or screen-2 hook 2 node consumes it.
    */
   private static int pendingOffset;

   // Draws the element stored at elementData[index] inside the given box; align selects the horizontal alignment.
   private static void drawElement(int index, boolean useBoxSize, int x, int y, int width, int height, int align) {
      canvas.setClip(x, y, width, height);
      int anchor;
      // With alignment 1 the anchor x becomes the right edge of the box, and with 2 it becomes the
      // centre. Anchor 8, 1 or 4 is then passed to the sprite and text draw calls.
      if (align == 1) {
         x += width;
         anchor = 8;
      } else if (align == 2) {
         x += width / 2;
         anchor = 1;
      } else {
         anchor = 4;
      }

      int value;
      int length;
      switch(elementData[index] & 255) {
      case 1:
         if (elementData[index + 1] != 0) {
            // The clip is reset to the full 240 by 320 area, so the sprite is not cut off by the
            // element's box.
            canvas.setClip(0, 0, 240, 320);
            sprites[elementData[index + 2] & 255].draw(canvas, x, y,
                  elementData[index + 3] & 255, elementData[index + 4] & 255,
                  anchor);
         }
         break;
      case 2:
      case 9:
      case 13:
      case 14:
      case 15:
      default:
         break;
      case 3:
         if (elementData[index + 1] != 0) {
            sprites[elementData[index + 2] & 255].draw(canvas, x, y, 0,
                  elementData[index + 3] & 255, anchor);
         }
         break;
      case 4:
         if (elementData[index + 1] != 0) {
            // Types 4, 10 and 11 are containers that lay out child elements in 3x3, 3x1 and 1x3
            // grids through drawGrid.
            drawGrid(index, x, y, width, height, 3, 3);
         }
         break;
      case 5:
         if ((elementData[index + 1] & 1) != 0) {
            // drawElement gets useBoxSize false when the node's hook byte is exactly 2. The box size
            // then comes from the element's own bytes 2 and 3 instead of the node.
            if (!useBoxSize) {
               width = elementData[index + 2] & 255;
               height = elementData[index + 3] & 255;
            }

            canvas.setClip(0, 0, 240, 320);
            // A centred anchor shifts x left by half the width, because fillRect and drawRect take
            // a top-left corner.
            if ((anchor & 1) != 0) {
               x -= width >> 1;
            }

            // A negative byte 13 (high bit set) draws a solid shadow offset by one pixel, in the
            // colour from bytes 10-12.
            if (elementData[index + 13] < 0) {
               canvas.setColor(packRgb(elementData[index + 10],
                     elementData[index + 11], elementData[index + 12]));
               canvas.fillRect(x + 1, y + 1, width, height);
            }

            // Flag bit 4 insets the box by one pixel on each side, but only for boxes wider than
            // 32 pixels.
            if ((elementData[index + 1] & 4) != 0 && width > 32) {
               ++x;
               ++y;
               width -= 2;
               height -= 2;
            }

            // When a level has started and alpha byte 14 is not 255, the box is filled pixel by
            // pixel with that alpha through drawRgb. No outline is drawn in that case.
            if (levelStarted
                  && (elementData[index + 14] & 255) != 255) {
               value = 0;

               while(true) {
                  if (value >= width * height) {
                     canvas.drawRgb(frameBuffer, width, x, y, width,
                           height);
                     break;
                  }

                  frameBuffer[value] = (elementData[index + 14] & 255) << 24
                        | (elementData[index + 4] & 255) << 16
                        | (elementData[index + 5] & 255) << 8
                        | elementData[index + 6] & 255;
                  ++value;
               }
            } else {
               // Flag bit 2 leaves the box hollow. The outline uses width-1 and height-1 so it
               // stays inside the box.
               if ((elementData[index + 1] & 2) == 0) {
                  canvas.setColor(packRgb(elementData[index + 4],
                        elementData[index + 5], elementData[index + 6]));
                  canvas.fillRect(x, y, width, height);
               }

               canvas.setColor(packRgb(elementData[index + 7],
                     elementData[index + 8], elementData[index + 9]));
               canvas.drawRect(x, y, width - 1, height - 1);
            }
         }
         break;
      case 6:
         if (elementData[index + 1] != 0) {
            // Bytes 5-8 hold a big-endian value and byte 4 holds its maximum. A smaller value
            // narrows the clip proportionally: for example, value 25 of 100 on an 80-pixel box
            // shows 20 pixels.
            if ((value = (elementData[index + 5] & 255) << 24
                  | (elementData[index + 6] & 255) << 16
                  | (elementData[index + 7] & 255) << 8
                  | elementData[index + 8] & 255) < elementData[index + 4]) {
               width = width * value / elementData[index + 4];
            }

            canvas.setClip(x, y, width, height);

            // Draws as many copies of the sprite frame as byte 3 says. Each copy moves x right by
            // the width of the drawn frame, byte 9.
            for(value = elementData[index + 3] & 255; value > 0; --value) {
               sprites[elementData[index + 2] & 255].draw(canvas, x, y, 0,
                     elementData[index + 9] & 255, anchor);
               x += sprites[elementData[index + 2] & 255]
                     .frameWidth(elementData[index + 9] & 255);
            }
         }
         break;
      case 7:
         if (elementData[index + 1] != 0) {
            // The text is looked up by a 16-bit id in bytes 4-5 and a variant in byte 6. Byte 7
            // selects the font and byte 8 is passed as the second selectSpriteFrame argument or to
            // drawImage.
            length = (currentImage = getImage((elementData[index + 4] & 255)
                  << 8 | elementData[index + 5] & 255,
                  elementData[index + 6] & 255)).length();
            drawImage(x, y, elementData[index + 7] & 255,
                  currentImage, length, elementData[index + 8] & 255, anchor | 16);
         }
         break;
      case 8:
         if (elementData[index + 1] != 0) {
            length = (currentImage = getImage((elementData[index + 4] & 255)
                  << 8 | elementData[index + 5] & 255,
                  elementData[index + 6] & 255)).length();
            // Text layout is recomputed only when the element or its text changes.
            if (currentKey != (index << 24
                  | ((elementData[index + 4] & 255) << 8
                  | elementData[index + 5] & 255)
                  | (elementData[index + 6] & 255) << 16)) {
               currentKey = index << 24 | ((elementData[index + 4] & 255) << 8
                     | elementData[index + 5] & 255)
                     | (elementData[index + 6] & 255) << 16;
               selectSpriteFrame(elementData[index + 7] & 255, 0);
               // Splits the text into lines for the box width. Entry 0 of the result is kept as
               // the total, and the box height divided by ImageLoader.lineHeight() is kept as the
               // visible count.
               lineBreaks = ImageLoader.wrapLines(currentImage, 0, length,
                     lineBreaks, width, (short)124);
               lineCount = lineBreaks[0];
               visibleLines = height / ImageLoader.lineHeight();
            }

            // Drawing starts at line firstLine+1. The count comes from RandomSource.range of the
            // visible count and the lines left after firstLine.
            value = firstLine;
            ImageLoader.beginFrame(canvas);
            selectSpriteFrame(elementData[index + 7] & 255, elementData[index + 8] & 255);
            ImageLoader.drawLines(currentImage, lineBreaks, value + 1,
                  EventForwarder.min(visibleLines, lineCount - value), x, y,
                  anchor | 16);
         }
         break;
      case 10:
         if (elementData[index + 1] != 0) {
            drawGrid(index, x, y, width, height, 3, 1);
         }
         break;
      case 11:
         if (elementData[index + 1] != 0) {
            drawGrid(index, x, y, width, height, 1, 3);
         }
         break;
      case 12:
         if (elementData[index + 1] != 0) {
            // formatNumber writes the 32-bit value from bytes 6-9 into charBuffer and returns the
            // number of characters. Only that prefix is drawn.
            length = formatNumber((elementData[index + 6] & 255) << 24
                  | (elementData[index + 7] & 255) << 16
                  | (elementData[index + 8] & 255) << 8
                  | elementData[index + 9] & 255,
                  elementData[index + 2], elementData[index + 3]);
            drawImage(x, y, elementData[index + 4] & 255,
                  new CharSlice(charBuffer, 0, length), length,
                  elementData[index + 5] & 255, anchor | 16);
         }
         break;
      case 16:
         if (elementData[index + 1] != 0) {
            value = elementData[index + 2] & 255;
            length = elementData[index + 3] & 255;
            // Byte 4 selects the widget, bytes 2-3 give its width and height, and four big-endian
            // 32-bit values follow from bytes 5-20.
            drawWidget(
                  elementData[index + 4] & 255,
                  x, y, value, length, 
                  (elementData[index + 5] & 255) << 24
                  | (elementData[index + 6] & 255) << 16
                  | (elementData[index + 7] & 255) << 8
                  | elementData[index + 8] & 255, 
                  (elementData[index + 9] & 255) << 24
                  | (elementData[index + 10] & 255) << 16
                  | (elementData[index + 11] & 255) << 8
                  | elementData[index + 12] & 255, 
                  (elementData[index + 13] & 255) << 24
                  | (elementData[index + 14] & 255) << 16
                  | (elementData[index + 15] & 255) << 8
                  | elementData[index + 16] & 255, 
                  (elementData[index + 17] & 255) << 24
                  | (elementData[index + 18] & 255) << 16
                  | (elementData[index + 19] & 255) << 8
                  | elementData[index + 20] & 255
            );
         }
         break;
      }

   }

   private static int packRgb(int red, int green, int blue) {
      // Only the low byte of each component is kept, so signed bytes from elementData map to
      // 0-255.
      return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
   }

   // Byte length of the element stored at elementData[index].
   private static int elementSize(int index) {
      // Must match the bytes drawElement reads for each type. For example, type 5 reads offsets 0
      // to 14, which gives 15. Types not listed measure 0.
      int size = 0;
      switch(elementData[index] & 255) {
      case 1:
         size = 5;
         break;
      case 2:
      case 9:
      case 13:
      case 14:
      case 15:
      default:
         break;
      case 3:
         size = 4;
         break;
      case 4:
         // Containers count a two-byte header, then add the size of the element at index+2 once per
         // child. That same position is measured on every pass, so a 3x3 grid whose first child is
         // type 3 comes to 2 + 9*4 = 38.
         index += 2;
         size += 2;

         for(int i = 0; i < 9; ++i) {
            size += elementSize(index);
         }
         break;
      case 5:
         size = 15;
         break;
      case 6:
      case 12:
         size = 10;
         break;
      case 7:
         size = 9;
         break;
      case 8:
         size = 13;
         break;
      case 10:
      case 11:
         index += 2;
         size += 2;

         for(int i = 0; i < 3; ++i) {
            size += elementSize(index);
         }
         break;
      case 16:
         size = 21;
      }

      return size;
   }

   private static void copyPendingData() {
      // Copies the unpatched descriptors for the current chunk over the start of elementData. This
      // undoes earlier patches before new records are applied.
      int length = chunkEnd - chunkStart;
      System.arraycopy(packedData, chunkStart, elementData, 0, length);
   }

   // Reads patch records and, when apply is set, writes their bytes into elementData.
   private static void decodeRecords(boolean apply) {
      // The first byte is the record count. Each record then reads an element index, a byte offset
      // within that element and a header byte.
      int count = readScriptByte();

      for(int i = 0; i < count; ++i) {
         int element = readScriptByte();
         // The target position is the element's table offset plus the offset byte plus one. The +1
         // skips the type byte, so offset 0 patches byte 1.
         int target = readScriptByte() + 1
               + (elementData[element << 1] & 255
                     | (elementData[(element << 1) + 1] & 255) << 8);
         int header = readScriptByte();
         int source = 0;
         // Header bit 128 takes the values from slotValues at the index in the next byte instead
         // of from the stream. The low three bits give how many bytes to write, from 0 to 7.
         if ((header & 128) != 0) {
            source = readScriptByte();
         }

         for(int written = 0; written < (header & 7); ++target) {
            int value;
            if ((header & 128) != 0) {
               // Bytes are taken from the most significant end. With count 2 and a value of
               // 0x1234, the loop writes 0x12 and then 0x34.
               value = slotValues[source] >> (-1 - written + (header & 7) << 3) & 255;
            } else {
               // The byte is read even when writing is off, so the stream position stays in step.
               value = readScriptByte();
            }

            if (apply) {
               elementData[target] = (byte)value;
            }

            ++written;
         }
      }

   }

   private static int findTargetOffset(int target) {
      foundOffset = -1;
      // A negative modeEntry means there is no data to search. In that case -1 is returned
      // without moving the cursor.
      if (modeEntry >= 0) {
         cursor = modeEntry;
         // Skips a fixed 9-byte header, a block whose length is read at the cursor, 2 more bytes
         // and two more such blocks, which leaves the cursor at the root node.
         cursor += 9;
         int length = readDataByte();
         cursor += length;
         cursor += 2;
         length = readDataByte();
         cursor += length;
         length = readDataByte();
         cursor += length;
         scanNode(target, 0);
      }

      return foundOffset;
   }

   // Walks one node of the layout tree; records the cursor of the target-th marked node in foundOffset.
   private static int scanNode(int target, int count) {
      int flags = readDataByte();
      cursor += 8;
      int children;
      if ((flags & 3) < 2) {
         children = readDataByte();
         // Each optional byte flagged in bits 128, 64 and 32 takes one position, just as
         // decodeFrame reads one byte for each.
         if ((flags & 128) != 0) {
            ++cursor;
         }

         if ((flags & 64) != 0) {
            ++cursor;
         }

         if ((flags & 32) != 0) {
            ++cursor;
         }
      } else {
         if ((flags & 3) == 3) {
            ++cursor;
            int records = readDataByte();

            // Skips patch records with the decodeRecords layout: two bytes, then a header. A
            // header with bit 128 is followed by one index byte, otherwise by as many value bytes
            // as its low three bits say.
            for(int i = 0; i < records; ++i) {
               cursor += 2;
               int header;
               if (((header = readDataByte()) & 128) != 0) {
                  ++cursor;
               } else if ((header & 128) == 0) {
                  cursor += header & 7;
               }
            }

            // Only instance nodes with bit 128 are counted. The n-th one records the cursor where
            // its 4 bytes and length-prefixed block begin.
            if ((flags & 128) != 0) {
               if (target == count) {
                  foundOffset = cursor;
               }

               cursor += 4;
               int length = readDataByte();
               cursor += length;
               ++count;
            }

            return count;
         }

         // Leaf nodes carry an element index and a hook byte and have no children.
         cursor += 2;
         children = 0;
      }

      for(int i = 0; i < children; ++i) {
         count = scanNode(target, count);
      }

      // Returns the count of marked nodes seen so far, so sibling subtrees continue the numbering.
      return count;
   }

   // Decodes one node of the screen tree, applies its per-mode hooks and draws it when draw is set.
   private static int decodeFrame(int count, int scrollFlags, int originX, int originY, boolean draw, boolean highlighted) {
      int flags = readScriptByte();

      int i;
      int hookByte;
      int children;
      for(i = 0; i < 4; ++i) {
         // The box is read as four 16-bit little-endian values: x, y, width and height, relative
         // to the parent origin.
         hookByte = packedData[readPosition] & 255 | (packedData[readPosition + 1] & 255) << 8;
         readPosition += 2;
         argBuffer[i] = hookByte;
      }

      // The scroll is applied once, to this node, and children inherit only the hidden flag.
      // Example: y scroll 50 and node y 30 give -20, which is hidden when counters[7] is positive.
      if ((scrollFlags & 1) != 0) {
         scrollFlags = 0;
         argBuffer[0] -= counters[1];
         argBuffer[1] -= counters[6];
         if (counters[7] > 0 && (argBuffer[1] < 0 || argBuffer[1] >= counters[8])) {
            scrollFlags = 2;
         }
      }

      argBuffer[0] += originX;
      argBuffer[1] += originY;
      // The scrolled position becomes the origin passed to this node's children. Hooks change only
      // argBuffer, so they never move the children.
      originX = argBuffer[0];
      originY = argBuffer[1];
      if ((flags & 3) < 2) {
         hookByte = 255;
         i = 255;
         children = readScriptByte();
         if ((flags & 128) != 0) {
            i = readScriptByte();
         }

         if ((flags & 64) != 0) {
            hookByte = readScriptByte();
         }

         // While an instance is highlighted, the alternate element index from the bit-64 byte
         // replaces the normal one.
         if (instanceHighlighted && hookByte != 255) {
            i = hookByte;
         }

         // The bit-32 byte is consumed but then overwritten with 0. Its presence turns on
         // scrolling for the children.
         if ((flags & 32) != 0) {
            hookByte = readScriptByte();
            scrollFlags = 1;
         }

         // Bit 16 shifts only the children's origin by the x scroll, not this node's own box.
         if ((flags & 16) != 0) {
            originX -= counters[1];
         }

         // Saves this container's box into slots 4-7, where hooks in later nodes read it as the
         // parent box.
         System.arraycopy(argBuffer, 0, argBuffer, 4, 4);
         hookByte = 0;
      } else {
         if ((flags & 3) == 3) {
            children = readScriptByte();
            copyPendingData();
            decodeRecords(true);
            if ((flags & 128) != 0) {
               // An instance is highlighted when no fadeTarget is set or when its marked index
               // equals cursorPos. Its position is stored in entryTableOffset only if the mode has not
               // changed.
               if (fadeTarget == 0 || cursorPos == count) {
                  instanceHighlighted = true;
                  if (currentMode == frontMode) {
                     entryTableOffset = readPosition;
                  }
               }

               readPosition += 4;
               i = readScriptByte();
               readPosition += i;
               ++count;
            }

            hookByte = readPosition;
            // Jumps to the shared subtree through a 16-bit little-endian table at subtreeTable indexed
            // by the subtree byte read into children. readPosition is saved first (in hookByte) and
            // restored afterwards, so decoding resumes after the instance.
            readPosition = packedData[subtreeTable + (children << 1)] & 255 | (packedData[subtreeTable + (children << 1) + 1] & 255) << 8;
            readScriptByte();
            // The second record set is always read but applied only when highlighted. The base
            // data is then restored so the patches do not leak to siblings.
            decodeRecords(instanceHighlighted);
            if (draw) {
               decodeFrame(count, scrollFlags, originX, originY, draw, instanceHighlighted);
            }

            instanceHighlighted = false;
            copyPendingData();
            readPosition = hookByte;
            return count;
         }

         i = readScriptByte();
         hookByte = readScriptByte();
         children = 0;
      }

      boolean visible = true;
      if (i != 255 && (scrollFlags & 2) == 0) {
         // Looks up the element's offset in elementData. The upper six bits of the hook byte pick
         // a hook for the current menuNumber, and the low two bits pick the alignment.
         int element = elementData[i << 1] & 255 | (elementData[(i << 1) + 1] & 255) << 8;
         i = menuNumber;
         int hook = hookByte >> 2;
         switch(i) {
         case 1:
            switch(hook) {
            case 4:
               wheelBox[0] = argBuffer[4];
               wheelBox[1] = argBuffer[5];
               break;
            case 5:
               // Width that leaves equal margins: with a stored x of 20 it gives 240 - 40 = 200.
               wheelBox[2] = 240 - 2 * wheelBox[0];
               wheelBox[3] = argBuffer[5] - wheelBox[1];
               break;
            case 6:
               for(i = 0; i < 8; ++i) {
                  leftBarBox[i] = (short)argBuffer[i];
               }
               break;
            case 7:
               for(i = 0; i < 8; ++i) {
                  rightBarBox[i] = (short)argBuffer[i];
               }
               break;
            case 8:
               if (highlighted) {
                  pendingOffset = 16;
               }
               break;
            case 9:
               if (pendingOffset > 0) {
                  argBuffer[0] += pendingOffset;
                  pendingOffset = 0;
               }
               break;
            case 10:
               for(i = 0; i < 4; ++i) {
                  // Takes the parent box and moves it down two pixels.
                  argBuffer[i] = argBuffer[i + 4];
               }

               ++argBuffer[1];
               ++argBuffer[1];
               break;
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 25:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 55:
            case 57:
            default:
               break;
            case 12:
               // Publishes two tickerValues values indexed by tickerItem, so patch records with bit
               // 128 can read them from slotValues.
               slotValues[246] = tickerValues[tickerItem << 1];
               slotValues[247] = tickerValues[(tickerItem << 1) + 1];
               switch(tickerState) {
               case 1:
                  // Slides the node off-screen in proportion to what is missing from 100:
                  // tickerPercent 75 moves it 60 pixels.
                  argBuffer[0] -= 240 * (100 - tickerPercent) / 100;
                  break;
               case 2:
                  argBuffer[0] += 240 * (100 - tickerPercent) / 100;
               }

               --argBuffer[0];
               tickerShown = 1;
               argBuffer[1] = argBuffer[1];
               break;
            case 13:
               ++argBuffer[0];
               ++argBuffer[0];
               ++argBuffer[1];
               break;
            case 19:
               if (nodeCounter == 0) {
                  // The centre of the parent box is recorded only for the first counted node. A
                  // parent at 10,20 of size 40 by 30 gives 30,35.
                  hitBounds[nodeCounter << 1] = argBuffer[4] + (argBuffer[6] >> 1);
                  hitBounds[(nodeCounter << 1) + 1] = argBuffer[5] + (argBuffer[7] >> 1);
               }

               ++nodeCounter;
               break;
            case 22:
               System.arraycopy(argBuffer, 0, backupRows[0], 0, 8);
               backupSaved = 1;
               break;
            case 23:
               System.arraycopy(argBuffer, 0, backupRows[1], 0, 8);
               break;
            case 24:
               if (!highlighted) {
                  argBuffer[1] += 4;
               }
               break;
            case 26:
               // The ready flag is cleared before buildScreen runs, so the nested rebuild does not
               // repeat the copy.
               if (highlighted && TextInput.ready) {
                  TextInput.ready = false;
                  TextInput.copyChars(hintChars, 0, false);
                  TextInput.copyChars(hintChars2, 0, true);
                  buildScreen(currentMode, 0);
               }
               break;
            case 27:
               if (highlighted && TextInput.ready) {
                  TextInput.ready = false;
                  TextInput.copyChars(titleChars, 0, false);
                  TextInput.copyChars(labelBufferA, 0, true);
                  buildScreen(currentMode, 0);
               }
               break;
            case 28:
               if (highlighted && TextInput.ready) {
                  TextInput.ready = false;
                  TextInput.copyChars(footerBuffer, 0, false);
                  TextInput.copyChars(altChars, 0, true);
                  buildScreen(currentMode, 0);
               }
               break;
            case 29:
               // Nodes past itemCount * columnCount are counted but not drawn. Otherwise the row
               // is pageOffset plus (counter-1)/columnCount: with 3 columns, counter 5 is row
               // pageOffset+1.
               if (nodeCounter >= itemCount * columnCount) {
                  ++nodeCounter;
                  visible = false;
               } else {
                  ++nodeCounter;
                  flags = pageOffset + (nodeCounter - 1) / columnCount;
                  int rowType = MatchSimulator.recordBuffer[flags * 5];
                  canvas.setClip(0, 0, 240, 320);
                  // The row's first recordBuffer value picks the sprite 39 frame that is drawn one
                  // pixel inside the box, in addition to the element.
                  if (rowType == 1) {
                     sprites[39].draw(canvas, argBuffer[0] + 1, argBuffer[1] + 1, 0, 0, 20);
                  } else if (rowType == 2) {
                     sprites[39].draw(canvas, argBuffer[0] + 1, argBuffer[1] + 1, 1, 0, 20);
                  } else if (rowType == 0) {
                     sprites[39].draw(canvas, argBuffer[0] + 1, argBuffer[1] + 1, 7, 0, 20);
                  } else if (rowType == 3) {
                     sprites[39].draw(canvas, argBuffer[0] + 1, argBuffer[1] + 1, 10, 0, 20);
                  } else if (rowType == 4) {
                     sprites[39].draw(canvas, argBuffer[0] + 1, argBuffer[1] + 1, 11, 0, 20);
                  }
               }
               break;
            case 41:
               // Stores this node's box in four consecutive hitBounds slots, indexed by the shared
               // counter.
               hitBounds[nodeCounter << 2] = argBuffer[0];
               hitBounds[(nodeCounter << 2) + 1] = argBuffer[1];
               hitBounds[(nodeCounter << 2) + 2] = argBuffer[2];
               hitBounds[(nodeCounter << 2) + 3] = argBuffer[3];
               ++nodeCounter;
               break;
            case 42:
               if (nodeCounter >= itemCount * columnCount) {
                  ++nodeCounter;
                  visible = false;
               } else {
                  ++nodeCounter;
               }
               break;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
               // Places the node inside the parent using the two table bytes as fractions of the
               // free space, 90 steps across and 160 up from the bottom. A first byte of 45 with
               // 100 spare pixels gives +50.
               argBuffer[0] = argBuffer[4] + (GameState.offsetTable[hook - 43][0] & 255) * (argBuffer[6] - argBuffer[2]) / 90;
               argBuffer[1] = argBuffer[5] + (argBuffer[7] - argBuffer[3]) - (GameState.offsetTable[hook - 43][1] & 255) * (argBuffer[7] - argBuffer[3]) / 160;
               break;
            case 54:
               level = 1;
               break;
            case 56:
               if (hasSelection) {
                  visible = false;
               }
            }
            break;
         case 2:
            switch(hook) {
            case 1:
               if (highlighted) {
                  pendingOffset = 16;
               }
               break;
            case 2:
               if (pendingOffset > 0) {
                  argBuffer[0] += pendingOffset;
                  pendingOffset = 0;
               }
            }
         }

         // A pending shift from hook 8 moves every drawn node until a consuming hook clears it.
         if (visible && pendingOffset > 0) {
            argBuffer[0] += pendingOffset;
         }

         if (visible && draw) {
            drawElement(element, hookByte != 2, argBuffer[0], argBuffer[1], argBuffer[2], argBuffer[3], hookByte & 3);
         }
      }

      // Children are decoded with this node's origin, hidden flag and highlight, and they carry
      // the marked-node numbering forward.
      for(i = 0; i < children; ++i) {
         count = decodeFrame(count, scrollFlags, originX, originY, draw, highlighted);
      }

      return count;
   }

    /*
     * Drives a mode-based state machine over a packed data blob. changeMode commits the results of the
     * mode being left into langTable and GameState, according to menuNumber. It then finds the new
     * mode's entry through the header's mode table, decodes its viewport, two counter groups and
     * per-mode values into slotValues, and hands off to handleCommand. pushState/popState and
     * runTemporaryState copy the decoded registers into frameTable slots, so a mode can run on top of
     * another and be undone. Language settings persist as a 128-byte block, and a few helpers draw a
     * top panel and a progress bar from the same data.
     */

    private static StringBuffer lineBuffer;
    private static short[]      shortData;
    /**
     * Zero until initPanel derives it; drawProgress uses it as a vertical pixel offset.
     */
    private static int          countryCode;
    public static int           menuOffset;
	/**
	 * Set to 1 at the end of step 91 after a substitution has been recorded.
	 */
    private static byte         resetPending;
	/**
	 * Set to 1 by step 60 after two slots of the same group have swapped sort keys.
	 */
    private static byte         reloadPending;
    public static byte          statusFlag;

    private static void loadEntries(boolean save) {
        // Does nothing for a mode with no entry. The list starts at entry+9 with a length byte;
        // dividing by 6 gives the count, each entry being an index byte, a flags byte and a
        // readDataInt value. cursor is saved and restored because these reads advance the shared
        // read pointer.
        if (modeEntry >= 0) {
            int savedCursor = cursor;
            cursor = (cursor = modeEntry) + 9;
            int count = readDataByte() / 6;
            for (int i = 0; i < count; i++) {
                int index   = readDataByte();
                int flags   = readDataByte();
                // The flags byte is kept in charData for every entry, whether saving or loading.
                charData[index] = (byte) flags;
                int value   = readDataInt();
                if ((flags & 0x40) != 0) {              // table-indirect entry (bit 6): value is an index into langTable
                    if (save) {
                        langTable[value] = slotValues[index];   // save mode: write out to table
                    } else {
                        slotValues[index] = langTable[value];   // load mode: read back from table
                    }
                } else {
                    // Example: index 5, flags 0x00, value 300 sets slotValues[5] to 300 on load;
                    // with flags 0x40 and value 13 it copies langTable[13] instead.
                    if (!save) {
                        slotValues[index] = value;    // load mode: read literal value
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
        if (!statePushed) {
            saveState(0);
            underlyingMode = currentMode;
            statePushed = true;
        }
        // keep=true skips the leave-mode commits and leaves slotValues/charData uncleared.
        changeMode(mode, true);
    }
    public static void popState()                         // restore saved state
    {
        // Without a prior pushState nothing is restored. frontMode takes the restored mode, as
        // changeMode sets it on entry.
        if (statePushed) {
            restoreState(0);
            statePushed = false;
            frontMode = currentMode;
        }
    }
    private static void runTemporaryState(int mode)    // run mode on top of the current state, keep its state in slot 1, then restore slot 0
    {
        // The temporary mode's handleCommand runs inside changeMode. Its resulting registers are
        // parked in slot 1, and the caller's state comes back from slot 0. statePushed is not touched,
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
        frameTable[slot][0]    = firstLine;
        frameTable[slot][1]    = visibleLines;
        frameTable[slot][2]    = cursorPos;
        // Stored as 1 or 0; restoreState treats anything other than 1 as false.
        if (instanceHighlighted) {
            frameTable[slot][3] = 1;
        } else {
            frameTable[slot][3] = 0;
        }
        frameTable[slot][4]    = entryTableOffset;
        frameTable[slot][5]    = currentMode;
        frameTable[slot][6]    = subtreeTable;
        frameTable[slot][7]    = chunkStart;
        frameTable[slot][8]    = chunkEnd;
        frameTable[slot][9]    = cursor;
        frameTable[slot][10]   = modeEntry;
        frameTable[slot][11]   = fadeTarget;
        frameTable[slot][12]   = lineCount;
        // Viewport shorts are widened here and narrowed back on restore, so they survive
        // unchanged.
        frameTable[slot][13]   = actionCodes[0];
        frameTable[slot][14]   = actionCodes[1];
        frameTable[slot][15]   = firstScrollRow;
        frameTable[slot][16]   = scrollRowEnd;
        for (int i = 0; i < 10; i++) {
            frameTable[slot][i + 17] = counters[i];   // store the 10 counter values
        }
    }
    private static void restoreState(int slot) {
        firstLine    = frameTable[slot][0];
        visibleLines     = frameTable[slot][1];
        cursorPos    = frameTable[slot][2];
        if (frameTable[slot][3] == 1) {
            instanceHighlighted = true;
        } else {
            instanceHighlighted = false;
        }
        entryTableOffset   = frameTable[slot][4];
        currentMode     = frameTable[slot][5];
        subtreeTable    = frameTable[slot][6];
        chunkStart     = frameTable[slot][7];
        chunkEnd     = frameTable[slot][8];
        cursor     = frameTable[slot][9];
        modeEntry    = frameTable[slot][10];
        fadeTarget   = frameTable[slot][11];
        lineCount   = frameTable[slot][12];
        actionCodes[0]      = (short) frameTable[slot][13];
        actionCodes[1]      = (short) frameTable[slot][14];
        firstScrollRow = frameTable[slot][15];
        scrollRowEnd   = frameTable[slot][16];
        for (int i = 0; i < 10; i++) {
            counters[i] = frameTable[slot][i + 17];
        }    // restore the 10 counter values
        currentKey = -1;
    }    // reset transient animation flag
    public static void changeMode(int newMode, boolean keep) {
        // frontMode takes the requested mode before the redirect below, which sets it again if mode
        // 0 becomes 2.
        frontMode      = newMode;
        // A full transition drops any pending snapshot and lets the mode being left commit its
        // results, chosen by menuNumber.
        if (!keep) {
            int formationOffset;
            // Clearing statePushed means a later popState won't restore a snapshot taken before this
            // transition.
            statePushed       = false;
            bottomPanelVisible  = false;
            int command      = menuNumber;
            int mode       = currentMode;
            switch (command) {
                case 1:
                    switch (mode) {
                        case 68:
                            GameState.setMode(3);
                            break;
                        case 16:
                            if (GameState.screenType == 1) {
                                drawEntryLists(MatchSimulator.teamRows(0), MatchSimulator.teamRows(1), 1);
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
                                drawEntryLists(MatchSimulator.teamRows(0), MatchSimulator.teamRows(1), 1);
                                MatchSimulator.prepareRound(64);
                            } else if (reloadPending == 1) {
                                reloadPending = 0;
                                drawEntryLists(MatchSimulator.teamRows(0), MatchSimulator.teamRows(1), 1);
                            }
                            langTable[14] = (byte) selectedIndex;
                            langTable[15] = (byte) pageOffset;
                            langTable[16] = (byte) cursorPos;
                            break;
                        case 35:
                        case 36:
                            langTable[14] = (byte) selectedIndex;
                            langTable[15] = (byte) pageOffset;
                            langTable[16] = (byte) cursorPos;
                            altData = null;
                            break;
                        case 63:
                        case 9:
                        case 23:
                            // Records which of these modes was left, since currentMode is
                            // overwritten below.
                            returnMode = currentMode;
                            break;
                        case 27:
                            // Fills the argument block and applies it, leaving index 2 as it was.
                            // Mode 26 below differs only in writing the constant 4 at index 5
                            // instead of lives.
                            GameState.matchInfo[0] = 2;
                            GameState.matchInfo[1] = 0;
                            GameState.matchInfo[3] = (short) GameState.firstIndex;
                            GameState.matchInfo[4] = (short) GameState.secondIndex;
                            GameState.matchInfo[5] = (short) GameState.optionLevel;
                            GameState.matchInfo[6] = (short) GameState.firstTeam;
                            GameState.matchInfo[7] = (short) GameState.secondTeam;
                            GameState.apply();
                            break;
                        case 34:
                            GameState.mentality = (byte) slotValues[17];
                            // Per-slot byte position: with ownRecord 2 this is 18 + 176 + 36 =
                            // 230 in the current bank's array.
                            int offset = 18 + GameState.ownRecord * 88 + 36;
                            GameState.records[GameState.ownBlock][offset] = (byte) (slotValues[16] & 0xff);
                            GameState.passing = (byte) (slotValues[18] & 0xff);
                            GameState.pressing = (byte) (slotValues[19] & 0xff);
                            break;
                        case 33:
                            formationOffset = 18 + GameState.ownRecord * 88 + 36;
                            // Changes are detected only while MatchSimulator.phase is nonzero. Each
                            // differing group triggers its own prepareRound call before the new
                            // values are written, and the write happens either way.
                            if (MatchSimulator.phase != 0) {
                                if (GameState.mentality != slotValues[17] || GameState.passing != slotValues[18] || GameState.pressing != slotValues[19]) {
                                    MatchSimulator.prepareRound(131072);
                                }
                                if ((GameState.records[GameState.ownBlock][formationOffset] & 0xff) != slotValues[16]) {
                                    MatchSimulator.prepareRound(262144);
                                }
                            }
                            GameState.mentality = (byte) slotValues[17];
                            GameState.records[GameState.ownBlock][formationOffset] = (byte) (slotValues[16] & 0xff);
                            GameState.passing = (byte) (slotValues[18] & 0xff);
                            GameState.pressing = (byte) (slotValues[19] & 0xff);
                            break;
                        case 26:
                            GameState.matchInfo[0] = 2;
                            GameState.matchInfo[1] = 0;
                            GameState.matchInfo[3] = (short) GameState.firstIndex;
                            GameState.matchInfo[4] = (short) GameState.secondIndex;
                            GameState.matchInfo[5] = 4;
                            GameState.matchInfo[6] = (short) GameState.firstTeam;
                            GameState.matchInfo[7] = (short) GameState.secondTeam;
                            GameState.apply();
                            break;
                        case 12:
                            // dirX is slotValues[7] plus one, so 2 gives 3.
                            dirX = (byte) (slotValues[7] + 1);
                            break;
                        case 17:
                            // The search is kept for the next visit, and the transfer list follows it.
                            musicId = GameState.browsedBlock;
                            matchIndex = GameState.browsedRecord;
                            teamIndex = (byte) slotValues[9];
                            selectedSlot = (byte) slotValues[10];
                            for (int i = 0; i < 7; i++) {
                                saveData[i] = (byte) slotValues[i + 168];
                            }
                            GameState.findPlayers();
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
        // After command 1, a request for mode 0 becomes mode 2 when GameController reports a menu
        // result.
        if (menuNumber == 1 && newMode == 0 && GameController.isMoreGamesLoaded()) {
            newMode      = 2;
            frontMode    = 2;
        }
        // Animation and cursor registers start fresh on every change, keep or not.
        lineCount  = 0;
        firstLine = 0;
        visibleLines  = 0;
        cursorPos = 0;
        instanceHighlighted  = false;
        entryTableOffset = -1;
        currentKey = -1;
        currentMode      = newMode;
        subtreeTable = packedData[4] & 0xFF | (packedData[5] & 0xFF) << 8;    // 16-bit little-endian header field at +4
        chunkStart     = packedData[6] & 0xFF | (packedData[7] & 0xFF) << 8;    // 16-bit little-endian header field at +6
        chunkEnd     = packedData[8] & 0xFF | (packedData[9] & 0xFF) << 8;    // 16-bit little-endian header field at +8
        cursor      = packedData[2] & 0xFF | (packedData[3] & 0xFF) << 8;    // mode table offset, 16-bit little-endian header field at +2
        // Header +2 points at a count byte followed by one 2-byte little-endian offset per mode;
        // modes at or past the count have no entry. Example: with count 5 at 0x20, mode 3 reads
        // its offset from 0x27 and 0x28.
        if (currentMode < (packedData[cursor] & 0xFF)) {
            cursor++;
            int offset = packedData[cursor + (currentMode << 1)] & 0xFF | (packedData[cursor + (currentMode << 1) + 1] & 0xFF) << 8;
            // modeEntry keeps the entry start for loadEntries and the viewport reads below.
            modeEntry = offset;
            cursor      = offset;
            cursor  = offset + 8;
            fadeTarget = readDataByte();
            // Entry+9 holds the length of the list that loadEntries parses. It is skipped here, so
            // firstScrollRow and scrollRowEnd sit right after that list.
            offset = readDataByte();
            cursor = cursor + offset;     // skip the variable-length block
            firstScrollRow = readDataByte();
            scrollRowEnd = readDataByte();
            // Viewport x and y are big-endian 16-bit values at entry+2 and +4, unlike the
            // little-endian header fields.
            setViewport((packedData[modeEntry + 2] & 0xFF) << 8 | packedData[modeEntry + 3] & 0xFF, (packedData[modeEntry + 4] & 0xFF) << 8 | packedData[modeEntry + 5] & 0xFF);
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
            modeEntry = -1;    // no frame entry for mode -> mode with no state
        }
        if (!keep) {
            // Only a full transition clears all 256 values and flags; with keep=true, values not
            // listed in the new entry survive.
            for (int i = 0; i < 256; i++) {
                slotValues[i] = 0;
                charData[i] = 0;    // zero the 256 global flag bytes
            }
        }
        // Listed values override the cleared ones, and handleCommand then runs with the new
        // registers in place.
        loadEntries(false);
        handleCommand(menuNumber, currentMode);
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
                GameController.setMusic(langTable[1] == 0);
                GameController.setSoundEnabled(langTable[2] == 0);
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
        langTable[1] = GameController.isMusicOn() ? 0 : 1;
        langTable[2] = GameController.isSoundEnabled() ? 0 : 1;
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
        if (spriteId != cachedSprite || frameId != cachedFrame) {
            sprites[packedData[chunkEnd + spriteId * 6] & 0xFF].getFrame(frameId);
            cachedSprite = spriteId;
            cachedFrame = frameId;
        }
    }
    public static Object[] getMenuFonts() {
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
        // is the scroll row span. Otherwise the group's current table value plus its parameter is
        // divided by its second table entry: with 10, 50 and 20 that gives 1 + 60/20 = 4.
        if (counters[7] == -1) {
            pageSize = scrollRowEnd - firstScrollRow;
        } else {
            int stepSize = packedData[counters[9] + 2] & 0xFF | (packedData[counters[9] + 2 + 1] & 0xFF) << 8;
            pageSize = 1 + (counters[6] + counters[8]) / stepSize;
        }
    }

    /*
     * Prepares the value table `slotValues` that a screen is drawn from, then builds the screen, for every
     * command of group 1. `handleCommand` reads shared game state from `GameState` and `MatchSimulator`,
     * writes numbered slots in `slotValues`, and sets the list paging fields (`itemCount`,
     * `selectedIndex`, `pageOffset`, `columnCount`, `pageSize`) and the `actionCodes` pair. After the
     * command switch, a common tail fills either the status-screen slots or the ticker slots, and
     * then calls `buildScreen`. All state is static, so values left by one call, such as `returnMode`,
     * `lastAction`, `detailCommand` and `pageSize`, shape the next one.
     */
    /*
     * Holds only static fields, so all callers share one copy of every value below.
     */
	private static byte chunkBuffer[];
	private static int phaseState;
	private static byte eventInfo[];
	private static int globalFlags;
	private static char commandArgs[];
	private static byte langData[];
	private static GraphicsWrapper selectedCell;
	private static byte pendingData[] = null;
	private static char nameBuffer[];
	public static int direction2;
	/**
	 * Rows per visible page; 0 means unset, and the list commands fill in their own default (10,
	 * 12 or 14) only in that case.
	 * Number of rows one page shows; together with pageOffset and itemCount it sets the paging
	 * window.
	 * pageSize is the number of visible rows, selectedIndex the absolute item index, and
	 * pageOffset the item index of the first visible row. When missCount is 1, scrolling jumps a
	 * whole page; any other value scrolls one row.
	 * Most list screens draw at most `pageSize` rows starting at item `pageOffset`, and also stop
	 * at `itemCount`. For example, offset 8, size 5 and count 10 give rows 0 and 1, showing items
	 * 8 and 9.
	 */
	private static int pageSize;
	/**
	 * Reset to 0 on every handleCommand call; only command 29 leaves it at 1.
	 */
	private static int missCount;
	public static int hitRadius;
	/**
	 * Screen that step 54 passes to changeMode.
	 */
	private static byte commandD;
	private static byte activeCount;
	private static byte pickState;
	/**
	 * List row that step 48 last used to choose the view.
	 */
	private static byte lastSlotIndex;
	private static int orderBuffer[];
	private static short scratchBuffer[];
	private static int translations[];
	/**
	 * Step 46 reads index 11 as a kind (2 or 8) and the low byte of index 10 as the screen to
	 * open.
	 */
	private static short currentRecord[];

	// Fills the screen value table for the given command of group 1 and builds the screen.
	private static void handleCommand(int groupNumber, int commandNumber)
	{
		// Chooses which tail block runs after the switch; refreshAlert only has an effect in the
		// non-status branch.
		boolean statusScreen = false;
		boolean refreshAlert = false;
		// Cleared on every call so that only command 29 ends with a nonzero miss count.
		missCount = 0;
		// Only group 1 is handled; any other group returns without building a screen.
		switch(groupNumber)
		{
			default:
				break;

			case 1: // '\001'
				switch(commandNumber)
				{
					default:
						break;

					// Starts timer mode 2 with the start, tick and end times all taken from the
					// same GameController.lastTime value.
					case 5: // '\005'
						refreshAlert = true;
						tickerState = 2;
						commandA = 5;
						lastPressTime = startTime = GameController.lastTime;
						// Writes slots 30 to 38 with the values 0 to 8 in order.
						for(int i = 0; i < 9; i++)
							slotValues[i + 30] = i;

						endTime = startTime;
						animFrame = 0;
						// Restores the saved choice from langTable[13] and mirrors it into slot 16
						// for display.
						cursorPos = langTable[13];
						slotValues[16] = cursorPos;
						refreshStatus();
						MatchSimulator.periodIndex = 0;
						break;

					case 6: // '\006'
						commandA = 5;
						if(MatchSimulator.stage == 1)
						{
							slotValues[0] = 0x19a;
							slotValues[1] = 0;
						} else
						{
							slotValues[0] = 0x2d0;
							slotValues[1] = langTable[24];
						}
						break;

					case 8: // '\b'
						MatchSimulator.stage = 2;
						break;

					case 9: // '\t'
						refreshAlert = true;
						// The list length is the number of entries among the 20 players whose
						// first flag is 1.
						computeAdvance();
						activeCount = 0;
						for(int i = 0; i < 20; i++)
							if(GameState.messages[i][0] == 1)
								activeCount++;

						itemCount = activeCount;
						(new StringBuffer()).append("Max ").append(itemCount).toString();
						selectedIndex = 0;
						pageOffset = 0;
						columnCount = 5;
						// Marks up to nine rows as visible only when a player exists for that row;
						// with three active players, slots 36 to 38 become 1 and slots 39 to 44
						// become 0.
						for(int k = 0; k < 9; k++)
						{
							slotValues[k + 36] = 1;
							if(pageOffset + k >= itemCount)
								slotValues[k + 36] = 0;
						}

						refreshStatus();
						// Only the down indicator can be set here, because the list always opens
						// at the top.
						if(itemCount > pageOffset + pageSize)
						{
							slotValues[253] = '\0';
							slotValues[254] = '\001';
						}
						break;

					case 10: // '\n'
						refreshAlert = true;
						// Loads the row at the current selection. Because && binds tighter than
						// ||, record type 8 alone is enough to pick the 486 viewport, while type 2
						// also needs a nonzero low byte in field 10.
						currentRecord = cellTable[selectedIndex];
						if(currentRecord[11] == 2 && (currentRecord[10] & 0xff) != 0 || currentRecord[11] == 8)
							setViewport(486, 5);
						else
							setViewport(4, 5);
						currentRecord[7] = 0;
						slotValues[12] = currentRecord[5];
						slotValues[13] = currentRecord[6];
						// For types 1, 2 and 6, field 9 is split into its bytes, so 0x1234 gives
						// an upper byte of 0x12 and a lower byte of 0x34. The high byte of field
						// 10 becomes the extra value, and the record is then decoded.
						if(currentRecord[11] == 2 || currentRecord[11] == 1 || currentRecord[11] == 6)
						{
							GameState.recordId = currentRecord[8];
							GameState.recordUpper = (byte)(currentRecord[9] >> 8);
							GameState.recordLower = (byte)currentRecord[9];
							GameState.recordExtra = currentRecord[10] >> 8 & 0xff;
							// The assignment inside the call stores the decoded id in lastAction
							// for later commands.
							GameState.stateData = MatchSimulator.decodeRecord(lastAction = GameState.recordId, GameState.stateData);
						}
						break;

					case 11: // '\013'
						refreshAlert = true;
						// keyCode codes 9, 11 and 10 map to slot values 2, 1 and 0; any other key
						// leaves slot 10 as it was.
						int keyCode = GameState.boardVerdict(true);
						switch(keyCode)
						{
							case 9: // '\t'
								slotValues[10] = 2;
								break;

							case 11: // '\013'
								slotValues[10] = 1;
								break;

							case 10: // '\n'
								slotValues[10] = 0;
								break;
						}
						refreshStatus();
						break;

					case 12: // '\f'
					{
						byte position = GameState.stateData[24];
						refreshAlert = true;
						slotValues[20] = position;
						slotValues[232] = GameState.stateData[26];
						slotValues[19] = GameState.stateData[25];
						// Slot 7 is stored one lower than the state byte, so a byte of 1 shows as
						// 0.
						slotValues[7] = GameState.stateData[27] - 1;
						// A negative balance sets the warning value 5; otherwise the slot is 0.
						if(GameState.balance < 0)
							slotValues[33] = 5;
						else
							slotValues[33] = 0;
						break;
					}

					case 35: // '#'
						refreshAlert = true;
						slotValues[16] = 5;
						computeAdvance();
						// Player fields are addressed as 18 + index*88 + field; for example, view
						// index 2 and field 35 read byte 229 of the view slot's record.
						itemCount = GameState.records[GameState.browsedBlock][18 + (GameState.browsedRecord * 88) + 35];
						// Coming back from command 13 or 14 restores the saved selection, page and
						// choice; any other entry starts at the top.
						if(returnMode != 14 && returnMode != 13)
						{
							selectedIndex = 0;
							pageOffset = 0;
						} else
						{
							selectedIndex = langTable[14];
							pageOffset = langTable[15];
							cursorPos = langTable[16];
						}
						columnCount = 12;
						refreshStatus();
						slotValues[253] = '\0';
						slotValues[254] = '\001';
						slotValues[8] = 0;
						slotValues[9] = 1;
						break;

					case 27: // '\033'
					{
						// In stage 1 a mode switch replaces the layout load. The break only leaves
						// the command switch, so the tail and buildScreen still run.
						if(MatchSimulator.stage == 1)
						{
							changeMode(26, false);
							break;
						}

						int row = langTable[24];
						int column = langTable[25];
						loadBlockLayout(row, column);
						break;
					}

					case 54: // '6'
					{
						GameState.recordId = GameState.eventData[4];
						MatchSimulator.decodeRecord(GameState.recordId, GameState.stateData);
						int trainingSetNumber = GameState.eventData[1];
						// Four consecutive slot values start at set*4; for example, set 3 fills
						// slots 100 to 103 with 12 to 15.
						int physVal = trainingSetNumber << 2;
						slotValues[100] = physVal;
						slotValues[101] = physVal + 1;
						slotValues[102] = physVal + 2;
						slotValues[103] = physVal + 3;
						new StringBuffer().append("Special Event number ").append(GameState.eventData[1]).toString();
						break;
					}

					case 56: // '8'
						refreshAlert = true;
						// Brings back the id of the record decoded last.
						GameState.recordId = lastAction;
						break;

					case 37: // '%'
						if(MatchSimulator.stage != 0)
						{
							slotValues[15] = 409;
							slotValues[16] = 0;
						} else
						{
							slotValues[15] = 526;
							slotValues[16] = 0;
						}
						break;

					case 19: // '\023'
						refreshAlert = true;
						// Balance is the four incomes minus wages and other costs; incomes of 100,
						// 20, 0 and 5 with costs of 80 and 60 give -15, so slot 6 becomes 5.
						GameState.balance = ((GameState.incomeMain + GameState.incomeBonus + GameState.incomeExtra + GameState.incomeOther) - GameState.costWages) - GameState.costOther;
						if(GameState.balance < 0)
							slotValues[6] = 5;
						else
							slotValues[6] = 0;
						refreshStatus();
						break;

					case 18: // '\022'
						refreshAlert = true;
						slotValues[52] = 1;
						// The four stat values go to slots 50, 53, 51 and 54, in that order rather
						// than in sequence.
						slotValues[50] = GameState.savedCursor[4];
						slotValues[53] = GameState.savedCursor[5];
						slotValues[51] = GameState.savedCursor[6];
						slotValues[54] = GameState.savedCursor[7];
						break;

					case 21: // '\025'
						refreshAlert = true;
						computeAdvance();
						if(pageSize == 0)
							pageSize = 10;
						// The list shrinks as difficulty rises: levels 0 to 3 give 8, 4, 2 and 1
						// rows, and level 4 or above gives 0.
						itemCount = 8 >> difficultyLevel;
						selectedIndex = 0;
						pageOffset = 0;
						columnCount = 5;
						refreshStatus();
						slotValues[88] = difficultyLevel;
						if(GameState.leagueCupDrawnRound > 0)
							slotValues[89] = 1;
						else
							slotValues[89] = 0;
						// Play mode 1 uses the pair 3 and 4; every other mode uses 4 and 5.
						if(GameState.screenType == 1)
						{
							actionCodes[0] = 3;
							actionCodes[1] = 4;
						} else
						{
							actionCodes[0] = 4;
							actionCodes[1] = 5;
						}
						if(pageOffset > 0)
							slotValues[253] = '\001';
						// The down indicator is set only when the rows exceed one page; with 8
						// rows and a default page of 10 it stays unset.
						if(pageOffset + pageSize < itemCount)
							slotValues[254] = '\001';
						break;

					case 17: // '\021'
					{
						refreshAlert = true;
						// Points the view at the slot and index kept in musicId and matchIndex.
						GameState.browsedBlock = musicId;
						GameState.browsedRecord = matchIndex;
						slotValues[9] = teamIndex;
						slotValues[10] = selectedSlot;
						if(GameState.balance < 0)
							slotValues[33] = 5;
						else
							slotValues[33] = 0;
						// Copies seven save bytes into slots 168 to 174 (i + 4 + 164); any
						// negative byte is shown as 100.
						for(int i = 0; i < 7; i++)
						{
							slotValues[i + 4 + 41 * 4] = saveData[i];
							if(slotValues[i + 4 + 41 * 4] < 0)
								slotValues[i + 4 + 41 * 4] = 100;
						}

						// Seven consecutive row numbers start at 11, or at 4 when the player slot
						// value is nonzero; a start of 4 gives slots 18 to 24 the values 4 to 10.
						int firstRow = 11;
						if(slotValues[9] != 0)
							firstRow = 4;
						slotValues[18] = firstRow;
						slotValues[19] = firstRow + 1;
						slotValues[20] = firstRow + 2;
						slotValues[21] = firstRow + 3;
						slotValues[22] = firstRow + 4;
						slotValues[23] = firstRow + 5;
						slotValues[24] = firstRow + 6;
						break;
					}

					case 20: // '\024'
						refreshAlert = true;
						flagState = 0;
						flagState = 0;
						slotValues[253] = '\0';
						// The down indicator simply follows whether pageCount is nonzero.
						if(GameState.pageCount == 0)
							slotValues[254] = 0;
						else
							slotValues[254] = 1;
						break;

					case 23: // '\027'
						refreshAlert = true;
						// In play modes 1 and 6, slot 84 is set only for option levels 0 and 1;
						// any other level keeps its earlier value.
						if(GameState.screenType == 1 || GameState.screenType == 6)
						{
							if(MatchSimulator.periodIndex == 0)
								slotValues[84] = 2;
							else
							if(MatchSimulator.periodIndex == 1)
								slotValues[84] = 3;
						}
						else if(GameState.hasAvailableSubs())
							slotValues[84] = 1;
						else
							slotValues[84] = 0;
						computeAdvance();
						if(pageSize == 0)
							pageSize = 12;
						// The list holds the home team's squad.
						itemCount = GameState.squadSizes[GameState.ownBlock];
						selectedIndex = 0;
						pageOffset = 0;
						columnCount = 5;
						refreshStatus();
						if(pageOffset > 0)
							slotValues[253] = '\001';
						if(pageOffset + pageSize < itemCount)
							slotValues[254] = '\001';
						// Option level 1 changes only the second action code and leaves the first
						// as it was.
						if(MatchSimulator.periodIndex == 1)
						{
							actionCodes[1] = 551;
						}
						else if(MatchSimulator.periodIndex == 0 && GameState.screenType == 1)
						{
							actionCodes[1] = 4;
						}
						else
						{
							actionCodes[0] = 4;
							actionCodes[1] = 5;
						}
						break;

					case 63: // '?'
						refreshAlert = true;
						if(GameState.hasAvailableSubs())
							slotValues[0] = 3;
						else
							slotValues[0] = 0;
						refreshStatus();
						break;

					case 41: // ')'
						statusScreen = true;
						computeAdvance();
						if(pageSize == 0)
							pageSize = 12;
						// The list holds MatchSimulator.writeCount rows; both indicators are cleared
						// first, so they show only what this check finds.
						itemCount = MatchSimulator.writeCount;
						selectedIndex = 0;
						pageOffset = 0;
						slotValues[253] = '\0';
						slotValues[254] = '\0';
						if(itemCount > pageSize)
						{
							if(pageOffset > 0)
								slotValues[253] = '\001';
							if(pageOffset + pageSize < itemCount)
								slotValues[254] = '\001';
						}
						columnCount = 5;
						break;

					case 42: // '*'
						statusScreen = true;
						// The sound and the mode change happen only on first entry; repeating the
						// command in mode 10 does neither.
						if (GameState.screenType != 10) {
							HighlightPlayer.play(HighlightPlayer.clipIndex) ;
							GameState.setMode(10) ;
						}
						break;
						
					case 43: // '+'
						// Variants 0 and 1 choose the slot 58 value. Slot 59 gets 0, 1 or 2,
						// because the random value is masked to 16 non-negative bits before taking
						// it modulo 3. Other variants leave both slots unchanged.
						switch(GameState.pickVariant()) {
							case 0:
								slotValues[58] = 42;
								slotValues[59] = ((RandomSource.next() & 0xFFFF) % 3);
								break;
							case 1:
								slotValues[58] = 39;
								slotValues[59] = ((RandomSource.next() & 0xFFFF) % 3);
								break;
						}
						break;

					case 64: // '@'
						// langTable[18] chooses the field to edit: 0 and 1 edit eight-character
						// buffers, 2 edits the eleven-character one, and any other value edits
						// nothing.
						cursorPos = langTable[18];
						if(cursorPos == 0)
						{
							// The length measured within the limit is passed to the editor as the
							// starting length of the text.
							int length = charLength(titleChars, 0, 8);
							TextInput.edit(titleChars, 0, length, 1, 8);
						}
						if(cursorPos == 1)
						{
							int length = charLength(hintChars, 0, 8);
							TextInput.edit(hintChars, 0, length, 1, 8);
						}
						if(cursorPos == 2)
						{
							int length = charLength(footerBuffer, 0, 11);
							TextInput.edit(footerBuffer, 0, length, 1, 11);
						}
						break;

					case 25: // '\031'
					{
						int offset = 18 + GameState.browsedRecord * 88;
						// Field 38 of the viewed player chooses the first icon.
						setIconA(GameState.records[GameState.browsedBlock][offset + 38]);
						break;
					}

					case 26: // '\032'
					{
						// Fixes the pairing to players 0 and 1 of team 0 before reading their icon
						// fields (38) and display fields (39).
						GameState.firstTeam = 0;
						GameState.firstIndex = 0;
						GameState.secondTeam = 0;
						GameState.secondIndex = 1;
						commandA = 6;
						int offsetA = 18 + GameState.firstIndex * 88;
						setIconA(GameState.records[GameState.firstTeam][offsetA + 38]);
						slotValues[2] = GameState.records[GameState.firstTeam][offsetA + 39];
						int offsetB = 18 + GameState.secondIndex * 88;
						setIconB(GameState.records[GameState.secondTeam][offsetB + 38]);
						slotValues[5] = GameState.records[GameState.firstTeam][offsetB + 39];
						slotValues[56] = 22;
						break;
					}

					case 28: // '\034'
						refreshAlert = true;
						if(MatchSimulator.periodIndex == 1)
						{
							actionCodes[0] = 4;
						}
						commandA = 28;
						commandB = 35;
						computeAdvance();
						cursorPos = 0;
						// A view slot that equals the default view falls back to the home team.
						if(GameState.browsedBlock == GameState.teamCount)
							GameState.browsedBlock = GameState.ownBlock;
						itemCount = GameState.records[GameState.browsedBlock][16];
						// Clamps the first row so that a full page fits; for example, with 20
						// rows, a page of 12 and a target of 15, the target becomes 8.
						if(scrollTarget > itemCount - pageSize)
							scrollTarget = itemCount - pageSize;
						selectedIndex = scrollTarget;
						pageOffset = scrollTarget;
						columnCount = 12;
						refreshStatus();
						slotValues[253] = '\0';
						slotValues[254] = '\0';
						if(pageOffset > 0)
							slotValues[253] = '\001';
						if(pageOffset + pageSize < itemCount)
							slotValues[254] = '\001';
						break;

					case 29: // '\035'
						refreshAlert = true;
						commandB = 29;
						commandD = 29;
						computeAdvance();
						itemCount = GameState.menuEntries;
						// The saved position is dropped when its page start lies past the last
						// full page or the selection is negative.
						if(menuCount > itemCount - pageSize || menuSelection < 0)
						{
							menuSelection = 0;
							menuCount = 0;
						}
						selectedIndex = menuSelection;
						pageOffset = menuCount;
						// Row within the page; a selection of 7 on a page starting at 5 gives 2.
						cursorPos = selectedIndex - pageOffset;
						columnCount = 2;
						missCount = 1;
						updateFlags();
						// On this list the up indicator follows the row within the page, not the
						// page start.
						if(cursorPos > 0)
							slotValues[253] = '\001';
						else
							slotValues[253] = '\0';
						if(selectedIndex < itemCount - 1)
							slotValues[254] = '\001';
						break;

					// Falls through into command 67 after asking for an alert refresh; 67 alone
					// skips that request.
					case 66: // 'B'
						refreshAlert = true;
					case 67: // 'C'
					{
						// prepareMatch fills matchInfo before it is read: teams at 6 and 7,
						// player indices at 3 and 4, and match type at 5. The byte casts
						// sign-extend these values.
						GameState.prepareMatch();
						int homeTeam = (byte)GameState.matchInfo[6];
						int awayTeam = (byte)GameState.matchInfo[7];
						int homePlayer = (byte)GameState.matchInfo[3];
						int homeOffset = 18 + GameState.matchInfo[3] * 88;
						int awayOffset = 18 + GameState.matchInfo[4] * 88;
						// The two slot values swap depending on whether the home side's player is
						// the active player of the home team.
						if(homeTeam == GameState.ownBlock && homePlayer == GameState.ownRecord)
						{
							slotValues[53] = 21;
							slotValues[56] = 22;
						} else
						{
							slotValues[53] = 22;
							slotValues[56] = 21;
						}
						slotValues[2] = GameState.records[homeTeam][homeOffset + 39];
						slotValues[5] = GameState.records[awayTeam][awayOffset + 39];
						new StringBuffer().append("matchType ").append(GameState.matchInfo[5]).toString();
						switch(GameState.matchInfo[5])
						{
							case 0: // '\0'
								// The loop has no break, so when several rows match, the last
								// matching row sets the value.
								for(int i = 0; i < 3; i++)
								{
									if(GameState.friendlies[i][2] == GameState.currentDay)
										attendance = GameState.friendlies[i][5] * 1000;
								}
								break;

							case 1: // '\001'
								if(MatchSimulator.stage == 0)
								{
									// Scans the home squad's score rows. A row is skipped only
									// when neither the home pairing nor the away pairing matches;
									// the first match sets the value and stops the scan.
									for(int row = 0; row < GameState.squadSizes[GameState.ownBlock]; row++)
									{
										if(GameState.matchInfo[3] != GameState.scoreTable[GameState.matchInfo[6]][row][0] || GameState.matchInfo[6] != GameState.scoreTable[GameState.matchInfo[6]][row][6])
										{
											if(GameState.matchInfo[4] != GameState.scoreTable[GameState.matchInfo[7]][row][1] || GameState.matchInfo[7] != GameState.scoreTable[GameState.matchInfo[7]][row][7])
												continue;
										}
										attendance = GameState.scoreTable[GameState.ownBlock][row][5] * 1000;
										break;
									}

									// Leaves the case in stage 0, so the fallback below runs only
									// in later stages, even when no row matched.
									break;
								}
								attendance = GameState.records[GameState.firstTeam][18 + GameState.firstIndex * 88 + 34] * 1000;
								break;

							case 2: // '\002'
								int team = GameState.matchInfo[6];
								int baseAttendance = GameState.records[team][homeOffset + 34] * 1000;
								// Scales field 34 times 1000 by a random 70 to 99 percent; for
								// example, 12 gives 12000, and a roll of 85 yields 12000*85/100 =
								// 10200.
								int scaledAttendance = (70 + (RandomSource.next() & 0xff) % 30) * baseAttendance;
								attendance = scaledAttendance / 100;
								new StringBuffer().append("match attendance is calculated as ").append(attendance).toString();
								break;

							case 3: // '\003'
								int hostTeam = GameState.matchInfo[6];
								attendance = GameState.records[hostTeam][homeOffset + 34] * 1000;
								// Same 70 to 99 percent scaling as type 2, done in two steps.
								attendance = (attendance * (70 + (RandomSource.next() & 0xff) % 30)) / 100;
								break;

							case 4: // '\004'
								attendance = GameState.records[GameState.ownBlock][18 + GameState.ownRecord * 88 + 34] * 1000;
								break;
						}
						break;
					}

					// Falls through into command 33; only 33 marks the screen as a status screen.
					case 34: // '"'
						refreshAlert = true;
					case 33: // '!'
					{
						if(commandNumber == 33)
							statusScreen = true;
						// Field 36 of the active home player is shown in slot 16 and passed to
						// setPosition together with the three view values.
						int formationOffset = 18 + GameState.ownRecord * 88 + 36;
						slotValues[16] = GameState.records[GameState.ownBlock][formationOffset];
						slotValues[17] = GameState.mentality;
						slotValues[18] = GameState.passing;
						slotValues[19] = GameState.pressing;
						GameState.setPosition(slotValues[16], slotValues[17], GameState.anchor);
						break;
					}

					case 16: // '\020'
					{
						short takerIds[];
						// Screen 38 compares against the home side's team scores. Otherwise the
						// stats are found from the packed key of lastAction: its low byte and its
						// next byte.
						if(underlyingMode == 38)
							takerIds = MatchSimulator.teamRoles[MatchSimulator.homeSide];
						else
						{
							int key = GameState.findClub(lastAction);
							takerIds = MatchSimulator.readRoles((short)(key & 0xff), (short)(key >> 8 & 0xff));
						}
						// Each of slots 57 to 60 becomes 1 when the matching one of the four
						// entries equals the last record id.
						if(lastAction == takerIds[0])
							slotValues[57] = 1;
						else
							slotValues[57] = 0;
						if(lastAction == takerIds[1])
							slotValues[58] = 1;
						else
							slotValues[58] = 0;
						if(lastAction == takerIds[2])
							slotValues[59] = 1;
						else
							slotValues[59] = 0;
						if(lastAction == takerIds[3])
							slotValues[60] = 1;
						else
							slotValues[60] = 0;
						break;
					}

					case 32: // ' '
						statusScreen = true;
						break;

					case 22: // '\026'
						refreshAlert = true;
						computeAdvance();
						if(pageSize == 0)
							pageSize = 14;
						// Rows halve with each HUD mode: 0, 1 and 2 give 16, 8 and 4 rows. With
						// the default page of 14, mode 0 sets the down indicator.
						itemCount = 16 >> hudMode;
						selectedIndex = 0;
						pageOffset = 0;
						columnCount = 5;
						refreshStatus();
						slotValues[87] = hudMode;
						if(GameState.cupDrawnRound > 0)
							slotValues[89] = 1;
						else
							slotValues[89] = 0;
						if(GameState.screenType == 1)
						{
							actionCodes[0] = 3;
							actionCodes[1] = 4;
						} else
						{
							actionCodes[0] = 4;
							actionCodes[1] = 5;
						}
						if(pageOffset > 0)
							slotValues[253] = '\001';
						if(pageOffset + pageSize < itemCount)
							slotValues[254] = '\001';
						break;

					case 24: // '\030'
					{
						refreshAlert = true;
						buildMenu();
						backState = 24;
						commandB = 35;
						computeAdvance();
						// Counts the reserves plus 3, then the filled bench slots among the first
						// min(ownCupLastRound+1, 5) and the filled lists among the first min(ownLeagueCupLastRound+1,
						// 4). For example, 2 reserves, three slots and one list give 9.
						int cnt = GameState.scheduleCounts[GameState.ownBlock] + 3;
						for(int i = 0; i <= GameState.ownCupLastRound; i++)
						{
							if(i >= 5)
								break;
							if(GameState.ownCupTies[i] != null)
								cnt++;
						}

						for(int i = 0; i <= GameState.ownLeagueCupLastRound; i++)
						{
							if(i >= 4)
								break;
							if(GameState.ownLeagueCupTies[i] != null)
								cnt++;
						}

						itemCount = cnt;
						// Keeps the saved position within the last full page; the byte cast stores
						// the clamped value back into the narrow field.
						if(lastSlotIndex > itemCount - pageSize)
							lastSlotIndex = (byte)(itemCount - pageSize);
						pageOffset = lastSlotIndex;
						selectedIndex = lastSlotIndex;
						columnCount = 12;
						refreshStatus();
						slotValues[253] = '\0';
						slotValues[254] = '\001';
						break;
					}

					case 62: // '>'
						// dirY values 0 to 2 choose a pair of slot values; any other value leaves
						// both slots unchanged.
						switch(dirY)
						{
							case 0: // '\0'
								slotValues[8] = 22;
								slotValues[10] = 26;
								break;

							case 1: // '\001'
								slotValues[8] = 23;
								slotValues[10] = 27;
								break;

							case 2: // '\002'
								slotValues[8] = 24;
								slotValues[10] = 28;
								break;
						}
						break;

					case 30: // '\036'
					{
						statusScreen = true;
						// Raises stats 2 and 3 to at least stats 4 and 5, so the differences
						// written to slots 172 and 173 are never negative.
						if(GameState.matchStats[2] < GameState.matchStats[4])
							GameState.matchStats[2] = GameState.matchStats[4];
						if(GameState.matchStats[3] < GameState.matchStats[5])
							GameState.matchStats[3] = GameState.matchStats[5];
						slotValues[168] = GameState.matchStats[2];
						slotValues[169] = GameState.matchStats[3];
						slotValues[170] = GameState.matchStats[4];
						slotValues[171] = GameState.matchStats[5];
						slotValues[172] = GameState.matchStats[2] - GameState.matchStats[4];
						slotValues[173] = GameState.matchStats[3] - GameState.matchStats[5];
						slotValues[174] = GameState.matchStats[6];
						slotValues[175] = GameState.matchStats[7];
						slotValues[176] = GameState.matchStats[18];
						slotValues[177] = GameState.matchStats[19];
						slotValues[178] = GameState.matchStats[8];
						slotValues[179] = GameState.matchStats[9];
						slotValues[182] = GameState.matchStats[10];
						slotValues[183] = GameState.matchStats[11];
						int wins1 = GameState.matchStats[12];
						int wins2 = GameState.matchStats[14];
						int wins3 = GameState.matchStats[16];
						int totalWins = (wins1 + wins2) + wins3;
						int losses1 = GameState.matchStats[13];
						int losses2 = GameState.matchStats[15];
						int losses3 = GameState.matchStats[17];
						int totalLoses = (losses1 + losses2) + losses3;
						// With no results at all, the split is shown as 50 and 50 instead of
						// dividing by zero.
						if(totalWins == 0 && totalLoses == 0)
							totalWins = totalLoses = 50;
						// Integer division truncates, and the second share is the rest of 100: 3
						// against 1 gives 75 and 25, while 1 against 2 gives 33 and 67.
						slotValues[180] = (100 * totalWins) / (totalWins + totalLoses);
						slotValues[181] = 100 - slotValues[180];
						break;
					}

					case 31: // '\037'
						statusScreen = true;
						if(GameState.locked)
							slotValues[19] = 265;
						else
							slotValues[19] = 241;
						slotValues[18] = 2708765;
						slotValues[16] = MatchSimulator.lastValue;
						break;

					case 36: // '$'
						// Command 36 prepares screen 52 and saves the current menu, then falls
						// through the shared list setup below.
						runTemporaryState(52);
						frontMode = currentMode;
						refreshAlert = true;
					case 38: // '&'
						// Reached by 36 and 38, so for them the restore test below depends on the
						// menu that was current when they ran.
						returnMode = currentMode;
					case 39: // '\''
					case 40: // '('
						if(commandNumber != 36)
							statusScreen = true;
						dragSource = -1;
						pickState = 0;
						if(commandNumber == 38)
						{
							slotValues[16] = 5;
							// The first action code changes only while phase 0 has a match
							// running, or at option level 4.
							if(MatchSimulator.phase == 0 && MatchSimulator.matchRunning || MatchSimulator.periodIndex == 4)
								actionCodes[0] = 4;
						}
						computeAdvance();
						itemCount = GameState.records[GameState.ownBlock][18 + GameState.ownRecord * 88 + 35];
						if(returnMode != 14 && returnMode != 13)
						{
							selectedIndex = 0;
							pageOffset = 0;
						} else
						{
							selectedIndex = langTable[14];
							pageOffset = langTable[15];
							cursorPos = langTable[16];
						}
						columnCount = 8;
						// Stage 1 views the first chosen player; other stages view the active home
						// player.
						if(MatchSimulator.stage != 1)
						{
							GameState.browsedRecord = GameState.ownRecord;
							GameState.browsedBlock = GameState.ownBlock;
						} else
						{
							GameState.browsedRecord = GameState.firstIndex;
							GameState.browsedBlock = GameState.firstTeam;
						}
						refreshStatus();
						slotValues[253] = '\0';
						slotValues[254] = '\0';
						// The indicators follow the selected row itself: up when it is not the
						// first row, down when it is not the last row.
						if(selectedIndex != 0)
							slotValues[253] = '\001';
						if(selectedIndex < itemCount - 1)
							slotValues[254] = '\001';
						slotValues[251] = '\001';
						slotValues[252] = '\001';
						slotValues[8] = 0;
						slotValues[9] = 1;
						// Only command 36 decodes the selected entry's record and keeps its id in
						// lastAction.
						if(commandNumber == 36)
						{
							GameState.stateData = MatchSimulator.decodeRecord(lastAction = GameState.playerId(GameState.ownBlock, GameState.ownRecord, selectedIndex), GameState.stateData);
						}
						refreshEntries(commandNumber);
						break;

					case 13: // '\r'
					case 14: // '\016'
					{
						refreshAlert = true;
						// Command 14 picks a return list if none is set: 10 after lists 9 or 10,
						// otherwise 38 in play mode 1 and 36 in other modes.
						if(commandNumber == 14)
						{
							if(detailCommand == 0)
							{
								if(returnMode != 9 && returnMode != 10)
								{
									if(GameState.screenType == 1)
										detailCommand = 38;
									else
										detailCommand = 36;
								} else
								{
									detailCommand = 10;
								}
							}

							actionCodes[0] = 4;
							int key;
							// key is only computed when the return list is 10. Code 487 appears
							// when the last record's key has the home team in its low byte and the
							// active index in the next byte, and that player's list holds more
							// than 14 entries.
							if(detailCommand == 10 && (byte)(key = GameState.findClub(lastAction)) == GameState.ownBlock && (byte)(key >> 8) == GameState.ownRecord && GameState.records[GameState.ownBlock][18 + GameState.ownRecord * 88 + 35] > 14)
								actionCodes[0] = 487;
							actionCodes[1] = 5;
						} else
						if(detailCommand == 0)
						{
							(new StringBuffer()).append("Set up return menu as ").append(returnMode).toString();
							// Command 13 returns to whatever menu was current when the detail
							// first opened.
							detailCommand = (byte)returnMode;
						}
						commandD = 13;
						slotValues[22] = 10;
						hasSelection = false;
						byte position = GameState.stateData[24];
						slotValues[20] = position;
						slotValues[232] = GameState.stateData[26];
						int offset = 18 + GameState.ownRecord * 88;
						// Each list entry is two big-endian bytes from field 40 onward, so 0x01
						// followed by 0x2C reads as 300. Every matching entry overwrites slots 218
						// and 219, so the last match wins.
						for(int i = 0; i < GameState.records[GameState.ownBlock][offset + 35]; i++)
							if((short)(((GameState.records[GameState.ownBlock][offset + 40 + (i << 1)] & 0xff) << 8) | (GameState.records[GameState.ownBlock][offset + 40 + (i << 1) + 1] & 0xff)) == lastAction)
							{
								slotValues[0xda] = GameState.homeSquad[i][29];
								slotValues[0xdb] = GameState.homeSquad[i][28];
							}

						// Rows start at 11, or at 4 when state byte 24 is nonzero. Slots 10 to 16
						// get the row numbers, and slots 210 to 216 copy state bytes 16 to 22.
						int firstRow = 11;
						if(position != 0)
							firstRow = 4;
						slotValues[0xde] = predictValue(GameState.stateData, position);
						for(int i = 0; i < 7; i++)
						{
							slotValues[i + 10] = i + firstRow;
							slotValues[i + 0xd2] = GameState.stateData[i + 16];
						}

						// Only the lowest bit of the rating byte is shown.
						slotValues[9] = GameState.playerFlags[lastAction] & 1;
						break;
					}

					case 68: // 'D'
					{
						// The base reaction is 0, 1 or 2. A draw adds 3 and a loss adds 6, so the
						// ranges 0 to 2, 3 to 5 and 6 to 8 tell the outcomes apart.
						int reaction = (RandomSource.next() & 0xffff) % 3;
						int scoreDifference = GameState.matchStats[0] - GameState.matchStats[1];
						// In stage 2 the score is seen from the other side when the first chosen
						// player is not the active home player.
						if(MatchSimulator.stage == 2 && (GameState.firstIndex != GameState.ownRecord || GameState.firstTeam != GameState.ownBlock))
							scoreDifference = -scoreDifference;
						if(scoreDifference > 0)
						{
							if(MatchSimulator.stage == 2)
							{
								// In stage 2, a win sets bit langTable[24] in the entry at 21 +
								// langTable[25], and the settings are saved right away.
								langTable[21 + langTable[25]] |= 1 << langTable[24];
								saveLanguage();
							}
						} else
						if(scoreDifference == 0)
						{
							reaction += 3;
						} else
						{
							reaction += 6;
						}
						// A stage 2 win never shows reaction 0; for example, a 2 to 1 win with a
						// roll of 0 shows 1.
						if(MatchSimulator.stage == 2 && reaction == 0)
							reaction = 1;
						slotValues[15] = reaction;
						break;
					}
				}
				// Status screens show the round; the period offset is added unless the option
				// level is 4. In phase 0 the option slot is replaced by 5 for option levels 0 and
				// 2, and by 6 otherwise.
				if(statusScreen)
				{
					if(MatchSimulator.periodIndex == 4)
						slotValues[7] = MatchSimulator.roundStart;
					else
						slotValues[7] = MatchSimulator.roundStart + MatchSimulator.periodOffset;
					slotValues[6] = MatchSimulator.periodIndex;
					if(MatchSimulator.phase == 0)
					{
						if(MatchSimulator.periodIndex != 0 && MatchSimulator.periodIndex != 2)
							slotValues[6] = 6;
						else
							slotValues[6] = 5;
					}
				} else
				{
					// Other screens receive the pair of ticker values, and the alert state is
					// updated only when the command asked for it.
					slotValues[246] = tickerValues[tickerItem << 1];
					slotValues[247] = tickerValues[(tickerItem << 1) + 1];
					if(refreshAlert)
						updateAlertState();
				}
				// Runs for every group 1 command, including numbers with no case above.
				buildScreen(commandNumber, 0);
				break;
		}
	}

    /*
     * Runs one menu command per call: runCommand handles only state 1, and the step argument picks the
     * action. Most actions change shared static fields, such as the cursor, the paging window, the
     * pending slot selection and the numbered slots of slotValues and langTable that serve as settings
     * and flags. They also change GameState and MatchSimulator state, then finish by calling changeMode,
     * pushState, popState or buildScreen to switch or redraw the screen. Some steps chain into others,
     * either by calling runCommand again with another step or by falling through into the next case,
     * so the order of those cases matters. Step 60 picks two slots and step 91 acts on the pair it
     * stored in frame and optionLevel, so step 91 relies on step 60 having run first.
     */
	/**
	 * Set in step 60 to the higher of the two chosen slot indices; step 91 reads it as the
	 * incoming slot.
	 */
	public static int frame;
	/**
	 * Set in step 60 to the lower of the two chosen slot indices; step 91 reads it as the outgoing
	 * slot.
	 */
	public static int optionLevel;
	/**
	 * Maps a list position to a row of GameState.homeSquad, entryTable and MatchSimulator.playerStats; step 60
	 * uses it to find the record of the highlighted row.
	 */
	private static byte[] entryFlags;
	private static int listLength;
	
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
                        // pausedMode as it was.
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
                                pausedMode = command;
                            default:
                                break;
                        }
                        return;
                    }
                    // Steps slotValues[7] down within 0..119, wrapping 0 to 119, then redraws.
                    case 3: {
                        if (--slotValues[7] < 0) {
                            slotValues[7] = 119;
                        }
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Steps slotValues[7] up within 0..119; for example 119 becomes 120 and wraps
                    // to 0.
                    case 4: {
                        if (++slotValues[7] >= 120) {
                            slotValues[7] = 0;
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
                        changeMode(pausedMode, false);
                        return;
                    }
                    case 7: {
                        // Records 2 as the pending mode and pushes state 46 before switching
                        // GameState to mode 9.
                        GameState.pendingMode = 2;
                        pushState(46);
                        GameState.setMode(9);
                        return;
                    }
                    case 8: {
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 9: {
                        HighlightPlayer.stop();
                        GameState.screenType = 1;
                        return;
                    }
                    // With a stage running, goes to screen 67; otherwise, only when screenType is
                    // 3, goes to screen 66 if skipping is allowed, or sets mode 2 if not.
                    case 10: {
                        if (MatchSimulator.stage != 0) {
                            changeMode(67, false);
                            return;
                        }
                        if (GameState.screenType != 3) break;
                        if (GameState.skipAllowed) {
                            changeMode(66, false);
                            return;
                        }
                        GameState.setMode(2);
                        return;
                    }
                    // Sets mode 3 and clears skipAllowed, stops media, then runs step 18 to
                    // release resources. With a stage running it goes to screen 0; otherwise it
                    // runs step 70 to reload the data and opens screen 5, so the release must come
                    // before the reload.
                    case 11: {
                        GameState.setMode(3);
                        GameState.skipAllowed = false;
                        HighlightPlayer.stop();
                        runCommand(state, command, extra, 18);
                        if (MatchSimulator.stage != 0) {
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
                    // place held in slotValues[23].
                    case 14: {
                        slotValues[cursorPos + 164] -= 10;
                        slotValues[cursorPos + 164] = slotValues[cursorPos + 164] < 0 ? 100 : slotValues[cursorPos + 164];
                        // A value of 0 shows text 492 instead of the number.
                        if (slotValues[cursorPos + 164] == 0) {
                            writeTextId(492, 0, slotValues[25 + cursorPos - 4]);
                            return;
                        }
                        writeInt(slotValues[cursorPos + 164], slotValues[25 + cursorPos - 4]);
                        return;
                    }
                    // Raises the percentage by 10 and passes it through EventForwarder.zeroIfGreater
                    // with limit 100; a 0 result shows text 492 as in step 14.
                    case 15: {
                        slotValues[cursorPos + 164] += 10;
                        slotValues[cursorPos + 164] = EventForwarder.zeroIfGreater(slotValues[cursorPos + 164], 100);
                        if (slotValues[cursorPos + 164] == 0) {
                            writeTextId(492, 0, slotValues[25 + cursorPos - 4]);
                            return;
                        }
                        writeInt(slotValues[cursorPos + 164], slotValues[25 + cursorPos - 4]);
                        return;
                    }
                    // Moves the page up one row, then recomputes the arrows. The arrows show only
                    // when itemCount exceeds pageSize; slot 253 marks rows above and slot 254 rows
                    // below. For example with 12 items, a page of 5 and offset 6, both arrows
                    // show.
                    case 16: {
                        if (pageOffset > 0) {
                            pageOffset = EventForwarder.max(--pageOffset, 0);
                        }
                        slotValues[253] = 0;
                        slotValues[254] = 0;
                        if (itemCount > pageSize) {
                            if (pageOffset > 0) {
                                slotValues[253] = 1;
                            }
                            if (pageOffset + pageSize < itemCount) {
                                slotValues[254] = 1;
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
                        slotValues[253] = 0;
                        slotValues[254] = 0;
                        if (itemCount > pageSize) {
                            if (pageOffset > 0) {
                                slotValues[253] = 1;
                            }
                            if (pageOffset + pageSize < itemCount) {
                                slotValues[254] = 1;
                            }
                        }
                        refreshEntries(command);
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Releases media and loader resources; step 11 runs this before it reloads the
                    // data.
                    case 18: {
                        HighlightPlayer.release();
                        MatchRenderer.releaseResources();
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
                        GameState.stateData = MatchSimulator.decodeRecord(lastAction = GameState.entryIds[selectedIndex], GameState.stateData);
                        menuSelection = selectedIndex;
                        menuCount = pageOffset;
                        detailCommand = (byte) currentMode;
                        return;
                    }
                    case 22: {
                        GameState.applyAction(lastAction, GameState.ownBlock, GameState.ownRecord, slotValues[21], dirX);
                        return;
                    }
                    // Records whose field 31 has any of its low three bits set cannot be picked.
                    // Mode 3 of slotValues[16] opens state 16 for rows below 11, mode 4 flips the
                    // entry's toggle, and any other mode runs the two-pick swap.
                    case 23: {
                        if ((GameState.homeSquad[selectedIndex][31] & 7) != 0) {
                            return;
                        }
                        if (slotValues[16] == 3) {
                            if (selectedIndex >= 11) break;
                            pushState(16);
                            return;
                        }
                        if (slotValues[16] == 4) {
                            GameState.playerFlags[lastAction] ^= 1;
                            buildScreen(currentMode, 0);
                            return;
                        }
                        // First pick: remembers the row, shows the pending code 20, swaps the
                        // panel flags in slotValues[8] and [9], and keeps a 34-byte copy of
                        // stateData.
                        if (dragSource == -1) {
                            dragSource = (byte) selectedIndex;
                            actionCodes[0] = 20;
                            if (bottomPanelVisible) {
                                bottomPanelVisible = false;
                                runTemporaryState(53);
                                frontMode = currentMode;
                            }
                            slotValues[8] = 1;
                            slotValues[9] = 0;
                            altData = new byte[34];
                            System.arraycopy(GameState.stateData, 0, altData, 0, 34);
                        } else {
                            altData = null;
                            // Picking the same row twice cancels the selection without swapping
                            // anything.
                            if (dragSource == selectedIndex) {
                                dragSource = -1;
                            } else {
                                // swap the two selected slots, lower index first
                                int low = dragSource;
                                // Puts the two rows in order so that low is always below high
                                // before the swap.
                                int high = selectedIndex;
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
                                    // ownRecord 1 starts at byte 106.
                                    int off = 18 + GameState.ownRecord * 88;
                                    int home1 = ((GameState.records[GameState.ownBlock][off + 80] & 255) << 8) | (GameState.records[GameState.ownBlock][off + 81] & 255);
                                    int home2 = ((GameState.records[GameState.ownBlock][off + 84] & 255) << 8) | (GameState.records[GameState.ownBlock][off + 85] & 255);
                                    int away1 = ((GameState.records[GameState.ownBlock][off + 82] & 255) << 8) | (GameState.records[GameState.ownBlock][off + 83] & 255);
                                    int away2 = ((GameState.records[GameState.ownBlock][off + 86] & 255) << 8) | (GameState.records[GameState.ownBlock][off + 87] & 255);
                                    int slot1 = GameState.playerId(GameState.ownBlock, GameState.ownRecord, low);
                                    int slot2 = GameState.playerId(GameState.ownBlock, GameState.ownRecord, high);
                                    if (slot1 == home1) {
                                        GameState.records[GameState.ownBlock][off + 80] = (byte)(slot2 >> 8);
                                        GameState.records[GameState.ownBlock][off + 81] = (byte)slot2;
                                    }
                                    if (slot1 == home2) {
                                        GameState.records[GameState.ownBlock][off + 84] = (byte)(slot2 >> 8);
                                        GameState.records[GameState.ownBlock][off + 85] = (byte)slot2;
                                    }
                                    if (slot1 == away1) {
                                        GameState.records[GameState.ownBlock][off + 82] = (byte)(slot2 >> 8);
                                        GameState.records[GameState.ownBlock][off + 83] = (byte)slot2;
                                    }
                                    if (slot1 == away2) {
                                        GameState.records[GameState.ownBlock][off + 86] = (byte)(slot2 >> 8);
                                        GameState.records[GameState.ownBlock][off + 87] = (byte)slot2;
                                    }
                                }
                                // Each slot owns two bytes from offset 40 of the team record, so
                                // slot 3 of record 1 is bytes 112 and 113. Both bytes swap, and so
                                // do the matching rows of GameState.homeSquad, so the two stay
                                // aligned.
                                int base = 18 + 88 * GameState.ownRecord;
                                byte tmp = GameState.records[GameState.ownBlock][base + 40 + (low << 1)];
                                GameState.records[GameState.ownBlock][base + 40 + (low << 1)] = GameState.records[GameState.ownBlock][base + 40 + (high << 1)];
                                GameState.records[GameState.ownBlock][base + 40 + (high << 1)] = tmp;
                                tmp = GameState.records[GameState.ownBlock][base + 41 + (low << 1)];
                                GameState.records[GameState.ownBlock][base + 41 + (low << 1)] = GameState.records[GameState.ownBlock][base + 41 + (high << 1)];
                                GameState.records[GameState.ownBlock][base + 41 + (high << 1)] = tmp;
                                byte[] lowRow = GameState.homeSquad[low];
                                GameState.homeSquad[low] = GameState.homeSquad[high];
                                GameState.homeSquad[high] = lowRow;
                                dragSource = -1;
                            }
                            // After the second pick the panel, if shown, is refreshed from the id
                            // now in the highlighted row. Then the pending code returns to 252 and
                            // the panel flags flip back.
                            if (bottomPanelVisible) {
                                GameState.stateData = MatchSimulator.decodeRecord(lastAction = GameState.playerId(GameState.ownBlock, GameState.ownRecord, selectedIndex), GameState.stateData);
                                bottomPanelVisible = false;
                                runTemporaryState(52);
                                frontMode = currentMode;
                            }
                            slotValues[8] = 0;
                            slotValues[9] = 1;
                            actionCodes[0] = (short) 252;
                        }
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 24: {
                        // Opens page 4 only when the current screen is 64.
                        if (currentMode == 64) {
                            TextInput.isBlockedKey(4);
                            return;
                        }
                        break;
                    }
                    // Starts stage 1, reloads the archive and returns to the default team before
                    // the ratings load.
                    case 25: {
                        MatchSimulator.stage = 1;
                        GameState.loadArchive("/leagueandteamdata.bin");
                        GameState.ownRecord = GameState.defaultRecord;
                        GameState.ownBlock = GameState.defaultBlock;
                        MatchSimulator.loadPlayerRatings(GameState.homeSquad, GameState.records, GameState.ownBlock, GameState.ownRecord);
                        tickerPercent = 100;
                        return;
                    }
                    // When RecordStorage.hasRecord(1) is false and langTable[20] holds 10 in its low byte
                    // with the team code above it, goes to screen 4; for team code 2 that value is
                    // 10 | 512 = 522. Every other case goes to screen 3.
                    case 26: {
                        boolean noRecord = !RecordStorage.hasRecord(1);
                        if (noRecord) {
                            if (langTable[20] == (10 | GameState.teamCode << 8)) {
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
                        MatchSimulator.stage = 0;
                        GameState.commit();
                        return;
                    }
                    case 28: {
                        GameController.setState(5);
                        return;
                    }
                    case 29: {
                        GameState.refreshRequested = true;
                        return;
                    }
                    // Jumps one page up, clamped at 0, so offset 3 with a page of 5 gives max(-2,
                    // 0) = 0. The highlighted row follows the offset and the cursor is reset from
                    // firstScrollRow.
                    case 30: {
                        selectedIndex = pageOffset = EventForwarder.max(pageOffset -= pageSize, 0);
                        updateFlags();
                        cursorPos = firstScrollRow;
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Jumps one page down only when there is more than one page, stopping at the
                    // last full page; with 12 items, a page of 5 and offset 5, min(10, 7) gives 7.
                    case 31: {
                        if (itemCount > pageSize) {
                            selectedIndex = pageOffset = EventForwarder.min(pageOffset += pageSize, itemCount - pageSize);
                            cursorPos = firstScrollRow;
                            updateFlags();
                            buildScreen(currentMode, 0);
                            return;
                        }
                        break;
                    }
                    // Same jump as step 30 but it leaves the arrow flags as they are.
                    case 32: {
                        selectedIndex = pageOffset = EventForwarder.max(pageOffset -= pageSize, 0);
                        cursorPos = firstScrollRow;
                        buildScreen(currentMode, 0);
                        return;
                    }
                    // Same as step 31 without updateFlags; it ends at the break, which returns as
                    // well.
                    case 33: {
                        if (itemCount > pageSize) {
                            selectedIndex = pageOffset = EventForwarder.min(pageOffset += pageSize, itemCount - pageSize);
                            cursorPos = firstScrollRow;
                            buildScreen(currentMode, 0);
                        }
                        break;
                    }
                    // Runs only from detail screen 10 with command 14. The looked-up slot keeps
                    // the block in its low byte and the record in the next byte, and both must
                    // match the current team, whose byte 35 must be above 14.
                    case 35: {
                        if (detailCommand != 10 || command != 14) break;
                        int slot = GameState.findClub(lastAction);
                        if ((byte) slot != GameState.ownBlock || (byte) (slot >> 8) != GameState.ownRecord || GameState.records[GameState.ownBlock][18 + GameState.ownRecord * 88 + 35] <= 14) return;
                        // The bonus is added, times 250000, only when the rating at rankA, rankB
                        // and rankC is 0; then the ranks and the bonus reset and screen 5 opens.
                        if (GameState.acceptOffer(GameState.rankA, GameState.rankB, GameState.rankC) == 0) {
                            GameState.incomeOther += 250000 * GameState.bonus;
                        }
                        GameState.rankA = 0;
                        GameState.rankB = 0;
                        GameState.rankC = 0;
                        GameState.bonus = 0;
                        changeMode(5, false);
                        return;
                    }
                    // Steps 37 to 40 each store lastAction into one of four places, high byte
                    // first. When underlyingMode is 38 the place is MatchSimulator.teamRoles[homeSide][0..3];
                    // otherwise it is the team record at offsets 80, 82, 84 and 86. For example
                    // 0x0123 is stored as 0x01 then 0x23, and slots 57 to 60 of slotValues are set
                    // as a written flag.
                    case 37: {
                        if (underlyingMode == 38) {
                            MatchSimulator.teamRoles[MatchSimulator.homeSide][0] = lastAction;
                        } else {
                            int dstOffset = 18 + GameState.ownRecord * 88 + 80;
                            GameState.records[GameState.ownBlock][dstOffset] = (byte) (lastAction >> 8);
                            GameState.records[GameState.ownBlock][dstOffset + 1] = (byte) lastAction;
                        }
                        slotValues[57] = 1;
                        return;
                    }
                    case 38: {
                        if (underlyingMode == 38) {
                            MatchSimulator.teamRoles[MatchSimulator.homeSide][1] = lastAction;
                        } else {
                            int dstOffset = 18 + GameState.ownRecord * 88 + 82;
                            GameState.records[GameState.ownBlock][dstOffset] = (byte) (lastAction >> 8);
                            GameState.records[GameState.ownBlock][dstOffset + 1] = (byte) lastAction;
                        }
                        slotValues[58] = 1;
                        return;
                    }
                    case 39: {
                        if (underlyingMode == 38) {
                            MatchSimulator.teamRoles[MatchSimulator.homeSide][2] = lastAction;
                        } else {
                            int dstOffset = 18 + GameState.ownRecord * 88 + 84;
                            GameState.records[GameState.ownBlock][dstOffset] = (byte) (lastAction >> 8);
                            GameState.records[GameState.ownBlock][dstOffset + 1] = (byte) lastAction;
                        }
                        slotValues[59] = 1;
                        return;
                    }
                    case 40: {
                        if (underlyingMode == 38) {
                            MatchSimulator.teamRoles[MatchSimulator.homeSide][3] = lastAction;
                        } else {
                            int dstOffset = 18 + GameState.ownRecord * 88 + 86;
                            GameState.records[GameState.ownBlock][dstOffset] = (byte) (lastAction >> 8);
                            GameState.records[GameState.ownBlock][dstOffset + 1] = (byte) lastAction;
                        }
                        slotValues[60] = 1;
                        return;
                    }
                    case 42: {
                        popState();
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 43: {
                        // Points the view at the player's own team.
                        GameState.browsedBlock = GameState.ownBlock;
                        GameState.browsedRecord = GameState.ownRecord;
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
                        // first saves the current screen in returnMode; when its target is 36 it
                        // also sets slotValues[16] to mode 4.
                        if (currentRecord[11] == 2 && (currentRecord[10] & 255) != 0) {
                            detailCommand = 0;
                            changeMode(currentRecord[10] & 255, false);
                            return;
                        }
                        if (currentRecord[11] != 8) break;
                        detailCommand = 0;
                        returnMode = currentMode;
                        changeMode(currentRecord[10] & 255, false);
                        if ((currentRecord[10] & 255) != 36) break;
                        slotValues[16] = 4;
                        return;
                    }
                    case 48: {
                        // When column 0 of the row and column 6 match the player's own record and
                        // block, the view goes to the other team in columns 7 and 1; otherwise it
                        // goes to the team in columns 6 and 0.
                        if (entries[selectedIndex][0] == GameState.ownRecord && entries[selectedIndex][6] == GameState.ownBlock) {
                            GameState.browsedBlock = (byte) entries[selectedIndex][7];
                            GameState.browsedRecord = (byte) entries[selectedIndex][1];
                            lastSlotIndex = (byte) selectedIndex;
                            return;
                        }
                        GameState.browsedBlock = (byte) entries[selectedIndex][6];
                        GameState.browsedRecord = (byte) entries[selectedIndex][0];
                        lastSlotIndex = (byte) selectedIndex;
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
                        GameState.setMode(1);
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
                        if (MatchSimulator.periodIndex != 1 && GameState.screenType == 1) {
                            changeMode(31, false);
                            MatchSimulator.advancePhase(1);
                            return;
                        }
                        changeMode(5, false);
                        return;
                    }
                    case 60: {
                        // Handles a pick in the slot list. Rows whose record has any of the low
                        // three bits of field 31 set are ignored, and mode 3 of slotValues[16]
                        // stores the id and opens state 16 for rows below 11.
                        boolean rejected = false;
                        if ((GameState.homeSquad[entryFlags[selectedIndex]][31] & 7) != 0) {
                            return;
                        }
                        int pickedId = GameState.playerId(GameState.ownBlock, GameState.ownRecord, selectedIndex);
                        if (slotValues[16] == 3) {
                            if (selectedIndex >= 11) break;
                            lastAction = (short)pickedId;
                            pushState(16);
                            return;
                        }
                        // An id found among the first lockedCount entries of lockedPlayers marks
                        // the pick as rejected.
                        for (int i = 0; i < GameState.lockedCount; ++i) {
                            if (pickedId != GameState.lockedPlayers[i]) continue;
                            rejected = true;
                        }
                        if (dragSource == -1) {
                            // A first pick is taken only outside the running phase 0, when
                            // periodIndex is not 4, when the id is not rejected and when lockCount
                            // is below lockedCount.
                            if ((MatchSimulator.phase != 0 || !MatchSimulator.matchRunning) && MatchSimulator.periodIndex != 4 && !rejected
                                    && GameState.lockCount < GameState.lockedCount) {
                                dragSource = (byte) selectedIndex;
                                actionCodes[0] = 20;
                            }
                        } else if (selectedIndex == dragSource) {
                            dragSource = -1;
                            actionCodes[0] = (short) 252;
                        } else if (!rejected) {
                            int temp;
                            frame = dragSource;
                            optionLevel = selectedIndex;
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
                                if (GameState.lockCount < GameState.lockedCount) {
                                    dragSource = -1;
                                    pushState(47);
                                }
                            } else {
                                temp = GameState.lineups[0][frame];
                                GameState.lineups[0][frame] = GameState.lineups[0][optionLevel];
                                GameState.lineups[0][optionLevel] = (byte) temp;
                                dragSource = -1;
                                reloadPending = 1;
                            }
                        }
                        buildScreen(currentMode, 0);
                        return;
                    }
                    case 68: {
                        GameState.browsedBlock = GameState.ownBlock;
                        GameState.browsedRecord = GameState.ownRecord;
                        // Points the view at the player's own team and sets scrollTarget to the
                        // last page index.
                        scrollTarget = GameState.leaguePosition() - 1;
                        return;
                    }
                    case 69: {
                        GameState.refreshRequested = true;
                        return;
                    }
                    case 70: {
                        // Clears tickerItem, sets screenType 3 and reloads the archive with default
                        // values before the ratings load, then ends the stage. There is no return,
                        // so it goes on into step 71 to reload the team images.
                        tickerItem = 0;
                        GameState.screenType = 3;
                        GameState.loadArchive("/leagueandteamdata.bin");
                        GameState.initDefaults();
                        GameState.finishLoad();
                        MatchSimulator.loadPlayerRatings(GameState.homeSquad, GameState.records, GameState.ownBlock, GameState.ownRecord);
                        MatchSimulator.stage = 0;
                        // continues with case 71
                    }
                    case 71: {
                    	// The low six bits of byte 24 of the team record index valueTable, so a
                    	// byte of 69 gives 5.
                    	int off = 18 + GameState.ownRecord * 88;
                    	int blockIdx = GameState.records[GameState.ownBlock][off + 24];
                    	blockIdx = blockIdx & 63;
                        // Each old image is dropped before its tinted copy loads, and System.gc
                        // then runs once both images have been replaced.
                        sprites[7] = null;
                        sprites[7] = loadTintedSprite("/mbg", GameState.valueTable[blockIdx], 0);
                        sprites[5] = null;
                        sprites[5] = loadTintedSprite("/icons_selected", GameState.valueTable[blockIdx], 15);
                        loadShirtSprite(GameState.ownBlock, GameState.ownRecord);
                        setIconA(GameState.records[GameState.ownBlock][off + 38]);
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
                        if (GameState.screenType == 1) {
                            boolean decided = false;
                            switch (MatchSimulator.periodIndex) {
                                case 1:
                                case 3: {
                                    if (GameState.matchStats[0] == GameState.matchStats[1]) break;
                                    decided = true;
                                    break;
                                }
                                case 4: {
                                    decided = true;
                                    break;
                                }
                            }
                            if (decided) {
                                GameState.setMode(6);
                                changeMode(5, false);
                                return;
                            }
                            changeMode(31, false);
                            MatchSimulator.advancePhase(1);
                            return;
                        }
                        break;
                    }
                    case 76: {
                        if (GameState.screenType != 1) {
                            changeMode(63, false);
                            return;
                        }
                        break;
                    }
                    case 77: {
                        // Clears tickerItem, points the view at block 0 record 0, then reloads the
                        // archive with default values.
                        tickerItem = 0;
                        GameState.browsedBlock = 0;
                        GameState.browsedRecord = 0;
                        GameState.loadArchive("/leagueandteamdata.bin");
                        GameState.initDefaults();
                        return;
                    }
                    case 78: {
                        // Screen 5 when no stage is running, screen 6 otherwise.
                        changeMode(MatchSimulator.stage == 0 ? 5 : 6, false);
                        return;
                    }
                    case 80: {
                        // Cursor rows 0 and 1 lead to screen 6 when a stage is running and to
                        // screen 5 when none is; any other row does nothing.
                        if (MatchSimulator.stage != 0) {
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
                        GameController.playSound(1);
                        return;
                    }
                    case 84: {
                        GameController.playSound(2);
                        return;
                    }
                    case 85: {
                        GameController.playSound(3);
                        return;
                    }
                    case 86: {
                        GameController.playSound(4);
                        return;
                    }
                    case 87: {
                        GameController.playSound(5);
                        GameController.vibrate();
                        return;
                    }
                    case 88: {
                        return;
                    }
                    case 98: {
                        // Screen types 1 and 6 open screen 31 and type 10 opens screen 42, and
                        // each then pushes state 44; every other type goes to screen 0 with
                        // nothing pushed.
                        if (GameState.screenType == 1 || GameState.screenType == 6 || GameState.screenType == 10) {
                            if (GameState.screenType == 10) {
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
                        GameController.playSound(0);
                        return;
                    }
                    case 91: {
                        // Claims the first lockedPlayers slot holding a negative value for the
                        // outgoing id, then counts the lock; the array must hold such a slot or
                        // the search runs past its end. isHome is 0 when the current team is the
                        // one stored as firstTeamRecord and firstTeamBlock.
                        int slot;
                        for (slot = 0; GameState.lockedPlayers[slot] >= 0; slot++) {}
                        GameState.lockedPlayers[slot] = GameState.playerId(GameState.ownBlock, GameState.ownRecord, optionLevel);
                        GameState.lockCount++;
                        short outgoingId = GameState.playerId(GameState.ownBlock, GameState.ownRecord, optionLevel);
                        short incomingId = GameState.playerId(GameState.ownBlock, GameState.ownRecord, frame);
                        int isHome = 1;
                        if (GameState.firstTeamRecord == GameState.ownRecord && GameState.firstTeamBlock == GameState.ownBlock) {
                            isHome = 0;
                        }
                        // Logs event 3 for the lower slot's id and event 4 for the higher slot's
                        // id, both timed at roundStart + periodOffset.
                        MatchSimulator.appendRecord(3, outgoingId, isHome, MatchSimulator.roundStart + MatchSimulator.periodOffset);
                        MatchSimulator.appendRecord(4, incomingId, isHome, MatchSimulator.roundStart + MatchSimulator.periodOffset);
                        byte outKey = GameState.lineups[0][frame];
                        byte inKey = GameState.lineups[0][optionLevel];
                        // A stats row with a negative value at column 1 is filled from
                        // rateInPosition on the viewed team's block, and its column 0 is set to 600.
                        if (MatchSimulator.playerStats[outKey][1] < 0) {
                            int off = 18 + GameState.browsedRecord * 88 + 36;
                            byte formation = GameState.records[GameState.browsedBlock][off];
                            MatchSimulator.playerStats[outKey][1] = (short)MatchSimulator.rateInPosition(GameState.homeSquad[outKey], GameState.slotPosition(formation, optionLevel));
                            MatchSimulator.playerStats[outKey][0] = 600;
                        }
                        // All four team ids are read before any write, so every place that held
                        // the outgoing id gets the incoming one.
                        short taker0 = MatchSimulator.teamRoles[isHome][0];
                        short taker2 = MatchSimulator.teamRoles[isHome][2];
                        short taker1 = MatchSimulator.teamRoles[isHome][1];
                        short taker3 = MatchSimulator.teamRoles[isHome][3];
                        short rOut = GameState.playerId(GameState.ownBlock, GameState.ownRecord, optionLevel);
                        short rIn = GameState.playerId(GameState.ownBlock, GameState.ownRecord, frame);
                        if (rOut == taker0) {
                        	MatchSimulator.teamRoles[isHome][0] = rIn;
                        }
                        if (rOut == taker2) {
                        	MatchSimulator.teamRoles[isHome][2] = rIn;
                        }
                        if (rOut == taker1) {
                        	MatchSimulator.teamRoles[isHome][1] = rIn;
                        }
                        if (rOut == taker3) {
                        	MatchSimulator.teamRoles[isHome][3] = rIn;
                        }
                        // Marks the substitution as pending and swaps the two sort keys so that
                        // the slot order matches the change.
                        resetPending = (byte) 1;
                        GameState.lineups[0][frame] = inKey;
                        GameState.lineups[0][optionLevel] = outKey;
                        return;
                    }
                    case 92: {
                        // Flips hasSelection and writes the matching width, 17 or 10, into
                        // slotValues[22].
                        if (hasSelection = !hasSelection) {
                            slotValues[22] = 17;
                            return;
                        }
                        slotValues[22] = 10;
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
                        if (GameState.findClub(lastAction) != -1) {
                            changeMode(12, false);
                            return;
                        }
                        break;
                    }
                    case 95: {
                        // Code 551 runs step 68 and opens screen 28, but only in period 1; code 5
                        // opens the screen stored in langTable[17].
                        if (actionCodes[1] == 551) {
                            if (MatchSimulator.periodIndex == 1) {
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
                        if (returnMode == 23) break;
                        scrollTarget = selectedIndex;
                        GameState.browsedRecord = (byte) GameState.leagueTables[GameState.browsedBlock][selectedIndex][0];
                        backState = 28;
                        changeMode(35, false);
                        return;
                    }
                    case 97: {
                        if (returnMode == 23) {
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
                        // pushes state 50, with slotValues[10] set to 0, 1 or 2 to name it.
                        if (currentMode != 64) break;
                        if (charLength(hintChars, 0, 8) == 0) {
                            GameController.clearKeys();
                            pushState(50);
                            slotValues[10] = 0;
                            return;
                        }
                        if (charLength(titleChars, 0, 8) == 0) {
                            GameController.clearKeys();
                            pushState(50);
                            slotValues[10] = 1;
                            return;
                        }
                        if (charLength(footerBuffer, 0, 11) == 0) {
                            GameController.clearKeys();
                            pushState(50);
                            slotValues[10] = 2;
                            return;
                        }
                        int oldCursor = cursorPos;
                        // Step 100 moves the cursor up and wraps 0 to 2; step 101 moves it down
                        // through zeroIfGreater with limit 2; step 108 opens screen 65. handleKey
                        // gets the old and new row, with 4 or 8 as the direction.
                        if (step == 100) {
                            cursorPos = cursorPos - 1;
                            cursorPos = cursorPos < 0 ? 2 : cursorPos;
                            handleKey(menuNumber, currentMode, oldCursor, cursorPos, 4);
                            return;
                        }
                        if (step == 101) {
                            cursorPos = EventForwarder.zeroIfGreater(cursorPos + 1, 2);
                            handleKey(menuNumber, currentMode, oldCursor, cursorPos, 8);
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
                        if (MatchSimulator.stage != 0) {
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
                        if (GameState.screenType != 3) break;
                        changeMode(59, false);
                        return;
                    }
                    case 106: {
                        // Phase 0 in a period other than 0 or 2 opens screen 30; otherwise 38.
                        // Step 107 makes the same test between screens 31 and 33.
                        if (MatchSimulator.phase == 0 && MatchSimulator.periodIndex != 0 && MatchSimulator.periodIndex != 2) {
                            changeMode(30, false);
                            return;
                        }
                        changeMode(38, false);
                        return;
                    }
                    case 107: {
                        if (MatchSimulator.phase == 0 && MatchSimulator.periodIndex != 0 && MatchSimulator.periodIndex != 2) {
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
                        GameController.setState(8);
                        return;
                    }
                    case 112: {
                        // Cycles slotValues[16] forward over 0..5 and skips values the command
                        // does not allow. Mode 4 is allowed only for command 36, and command 35
                        // refuses 0 to 2, so from 3 with command 35 it skips 4 and stops at 5.
                        // Modes 3 and 5 are always allowed, so the loop ends.
                        boolean accepted;
                        do {
                            accepted = true;
                            slotValues[16]++;
                            if (slotValues[16] >= 6) {
                                slotValues[16] = 0;
                            }
                            if (command != 36 && slotValues[16] == 4 || command == 35 && (slotValues[16] == 0 || slotValues[16] == 1 || slotValues[16] == 2)) {
                                accepted = false;
                            }
                        } while (!accepted);
                        // Command 35 only changes the mode. For other commands mode 3 shows 597 on
                        // rows below 11 and 4 on other rows, and mode 4 shows 597. Otherwise 4
                        // shows during a running phase 0 of command 38 or in period 4, 252 shows
                        // with no pending pick, and 20 shows while a pick is pending.
                        if (command == 35) return;
                        switch (slotValues[16]) {
                            case 3: {
                                if (selectedIndex < 11) {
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
                        if (command == 38 && (MatchSimulator.phase == 0 && MatchSimulator.matchRunning || MatchSimulator.periodIndex == 4)) {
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
                            slotValues[16]--;
                            if (slotValues[16] < 0) {
                                slotValues[16] = 5;
                            }
                            if (command != 36 && slotValues[16] == 4 || command == 35 && (slotValues[16] == 0 || slotValues[16] == 1 || slotValues[16] == 2)) {
                                accepted = false;
                            }
                        } while (!accepted);
                        if (command == 35) return;
                        switch (slotValues[16]) {
                            case 3: {
                                if (selectedIndex < 11) {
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
                        if (command == 38 && (MatchSimulator.phase == 0 && MatchSimulator.matchRunning || MatchSimulator.periodIndex == 4)) {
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
                                if (MatchSimulator.phase == 2) {
                                    if (!GameState.pendingRedraw) break;
                                    GameState.pendingRedraw = false;
                                    return;
                                }
                                if (MatchSimulator.phase != 0) break;
                                GameState.pendingRedraw = false;
                                if (MatchSimulator.periodIndex != 0 && MatchSimulator.stage != 0) {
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
                            GameState.pendingRedraw = true;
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
                            GameState.pendingRedraw = true;
                            return;
                        }
                        break;
                    }
                    case 117: {
                        // Saves the cursor values of the current group into four bytes of
                        // savedCursor from slotValues[52] * 4, so group 2 writes bytes 8 to 11.
                        // Each value is narrowed to a byte.
                        int offset = slotValues[52] << 2;
                        GameState.savedCursor[offset] = (byte) slotValues[50];
                        GameState.savedCursor[offset + 1] = (byte) slotValues[53];
                        offset += 2;
                        GameState.savedCursor[offset] = (byte) slotValues[51];
                        GameState.savedCursor[offset + 1] = (byte) slotValues[54];
                        return;
                    }
                    case 118: {
                        // Saves the current group first so nothing is lost, then steps the group
                        // down within 0..3 and loads its four saved values.
                        runCommand(state, command, extra, 117);
                        slotValues[52]--;
                        if (slotValues[52] < 0) {
                            slotValues[52] = 3;
                        }
                        int offset = slotValues[52] << 2;
                        slotValues[50] = GameState.savedCursor[offset];
                        slotValues[53] = GameState.savedCursor[offset + 1];
                        offset += 2;
                        slotValues[51] = GameState.savedCursor[offset];
                        slotValues[54] = GameState.savedCursor[offset + 1];
                        return;
                    }
                    case 119: {
                        // Like step 118, but steps the group up and wraps 4 to 0.
                        runCommand(state, command, extra, 117);
                        slotValues[52]++;
                        if (slotValues[52] >= 4) {
                            slotValues[52] = 0;
                        }
                        int offset = slotValues[52] << 2;
                        slotValues[50] = GameState.savedCursor[offset];
                        slotValues[53] = GameState.savedCursor[offset + 1];
                        offset += 2;
                        slotValues[51] = GameState.savedCursor[offset];
                        slotValues[54] = GameState.savedCursor[offset + 1];
                        return;
                    }
                    case 120: {
                        // Event type 3 pushes state 54; any other type just leaves the pushed
                        // state.
                        switch (GameState.eventData[0]) {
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
                        GameState.applyEvent(GameState.eventData[2]);
                        popState();
                        if (GameState.screenType == 11) {
                            if (GameState.skipAllowed) {
                                GameState.setMode(3);
                                changeMode(66, false);
                                return;
                            }
                            GameState.setMode(2);
                            return;
                        }
                        break;
                    }
                    case 122:
                    case 123:
                    case 124: {
                        // Steps 122, 123 and 124 choose filters 0, 1 and 2.
                        GameState.setFilter(step - 122);
                        GameState.setMode(2);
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
                            if ((level = MatchSimulator.playerStats[entry][0] / 250) == 4) {
                                level--;
                            }
                            entryTable[entry][32] += GameState.bonusTable[(level << 2) + entryOffsets[i]];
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
                        short sel = GameState.matchInfo[5];
                        // With a stage running, a stopped match advances the phase and opens
                        // screen 31, and a running match sets mode 3 and opens screen 68.
                        if (MatchSimulator.stage != 0) {
                            int next;
                            if (!MatchSimulator.matchRunning) {
                                next = 31;
                                MatchSimulator.advancePhase(1);
                            } else {
                                next = 68;
                                GameState.setMode(3);
                            }
                            changeMode(next, false);
                            return;
                        }
                        // With no stage, the next screen comes from modeTable at sel * 5 +
                        // periodIndex, so sel 4 in period 2 reads entry 22. Selection 1 also
                        // stores 5 in langTable[17].
                        int nextMode = GameState.modeTable[sel * 5 + MatchSimulator.periodIndex] & 255;
                        int mode;
                        if (sel == 1) {
                            langTable[17] = 5;
                            if (MatchSimulator.periodIndex == 1) {
                                mode = 6;
                                GameState.setMode(mode);
                            }
                        } else if (sel == 4 || sel == 0) {
                            // Selections 0 and 4 advance the phase in period 0; selection 0 in
                            // period 1 sets mode 6.
                            if (MatchSimulator.periodIndex == 0) {
                                MatchSimulator.advancePhase(1);
                            } else if (MatchSimulator.periodIndex == 1 && sel == 0) {
                                mode = sel == 0 ? 6 : 3;
                                GameState.setMode(mode);
                            }
                        }
                        changeMode(nextMode, false);
                        return;
                    }
                    case 127: {
                        // Starts stage 2 and loads the player ratings for the current team.
                        MatchSimulator.stage = 2;
                        MatchSimulator.loadPlayerRatings(GameState.homeSquad, GameState.records, GameState.ownBlock, GameState.ownRecord);
                        tickerPercent = 100;
                        return;
                    }
                }
                // Every state-1 step whose case reaches a break, or matches no case, returns here
                // with no further action.
                return;
            }
        }
    }

    /*
     * Handles input events for a paged, scrolling list and draws its widgets. The list holds itemCount
     * entries and shows pageSize of them at a time. handleKey takes an event code and the current row,
     * edits text buffers or moves selectedIndex and pageOffset, and sets the scroll-arrow flags in
     * slotValues. It then calls refreshEntries and buildScreen and returns the adjusted row.
     * drawWidget paints one widget kind onto the shared canvas from sprites, slotValues and GameState
     * data. All state is static and shared, so canvas, sprites, slotValues and packedData must be set
     * before any method here runs.
     */
    // Interactive UI state machine: menus, key handling, widget drawing,
    // list and status refresh.

    

    

    

    

    

    /**
     * menu and screen identify the event, touchedRow is the row that was touched, and row is the
     * current row, which is returned, possibly changed. In flags, bit 8 means move down, bit 4
     * means move up, and the low four bits trigger runCommand for screen 5.
     */
    private static int handleKey(int menu, int screen, int touchedRow, int row, int flags) {
        // Only menu 1 events with some flag set may edit text or run a command; the navigation
        // handling below runs for every menu.
        if (flags != 0 && menu == 1) {
            if (screen == 64) {
                if (row == 0) {
                    // row picks which buffer to edit. charLength gives the used length up to the
                    // terminator, and shiftChars gets that length, a step of 1 and the buffer's
                    // capacity.
                    int len = charLength(titleChars, 0, 8);
                    TextInput.edit(titleChars, 0, len, 1, 8);
                }
                if (row == 1) {
                    int len = charLength(hintChars, 0, 8);
                    TextInput.edit(hintChars, 0, len, 1, 8);
                }
                if (row == 2) {
                    int len = charLength(footerBuffer, 0, 11);
                    TextInput.edit(footerBuffer, 0, len, 1, 11);
                }
                buildScreen(currentMode, 0);
            }
            if (screen == 5) {
                if ((flags & 15) != 0) {
                    runCommand(menu, screen, flags, 88);
                }
                // On screen type 2 the returned row becomes the touched row rather than the
                // incoming row.
                if (GameState.screenType == 2) {
                    row = touchedRow;
                }
            }
        }
        if (screen == 22 || screen == 21 || screen == 23) {
            dirty = true;
        }
        if (screen == 29 || screen == 9 || screen == 24 || screen == 28 || screen == 35 || screen == 36 || screen == 39 || screen == 41 || screen == 38 || screen == 40) {
            // Movement happens only when the up or down bit is set; other flags fall through and
            // just mark the screen dirty.
            if ((flags & 12) != 0) {
                (new StringBuffer()).append("UpDown ").append(row).append(" ").append(touchedRow).append(" scr:").append(firstScrollRow).append("-").append(scrollRowEnd).toString();
                // A touched row inside the scrolling region moves the selection one step; a row
                // outside it falls to the direct-selection branch below.
                if (touchedRow >= firstScrollRow && touchedRow < scrollRowEnd) {
                    if ((flags & 8) != 0) {
                        (new StringBuffer()).append("Sel:").append(selectedIndex).append(" max:").append(itemCount).toString();
                        // Down moves only while another item follows; for example, with itemCount
                        // 10, selectedIndex 9 goes to the wrap branch instead.
                        if (selectedIndex + 1 < itemCount) {
                            selectedIndex++;
                            if (selectedIndex >= pageOffset + pageSize) {
                                // Page mode, traced with pageSize 5, itemCount 12, pageOffset 5
                                // and selectedIndex becoming 10. pageOffset becomes 10, is clamped
                                // to min(10, 7) = 7, and the cursor lands on row firstScrollRow + 3.
                                if (missCount == 1) {
                                    pageOffset += pageSize;
                                    pageOffset = EventForwarder.min(pageOffset, itemCount - pageSize);
                                    cursorPos = row = firstScrollRow + (selectedIndex - pageOffset);
                                    if (screen == 29) {
                                        updateFlags();
                                    }
                                } else {
                                    // Line mode scrolls just enough to keep the new selection on
                                    // the last visible row, so the returned row is firstScrollRow +
                                    // pageSize - 1.
                                    pageOffset = selectedIndex - pageSize + 1;
                                    row = pageSize + firstScrollRow - 1;
                                }
                            }
                        } else {
                            // At the end of the list the cursor goes to the last region row, then
                            // moves by the step packed into that row's word, leaving the list
                            // region.
                            int offset = findTargetOffset(cursorPos = scrollRowEnd - 1);
                            // The & 0xFF masks stop sign extension, so the four bytes form one
                            // little-endian int.
                            int packed = packedData[offset] & 0xFF | (packedData[offset + 1] & 0xFF) << 8 | (packedData[offset + 2] & 0xFF) << 16 | (packedData[offset + 3] & 0xFF) << 24;
                            // bits 6-11 hold a signed step to the next row
                            row = cursorPos += packed << 20 >> 26;
                            // A zero step means there is no neighbouring row, so the cursor goes
                            // back to the last item's row. For example, firstScrollRow 2, itemCount 7 and
                            // pageOffset 3 give row 5.
                            if (packed << 20 >> 26 == 0) {
                                row = firstScrollRow + (itemCount - pageOffset) - 1;
                            } else if (row >= firstScrollRow && row < scrollRowEnd) {
                                row = touchedRow;
                            }
                        }
                    } else if ((flags & 4) != 0 && selectedIndex > 0) {
                        // Up moves only when selectedIndex is above 0, so the first item never
                        // moves up.
                        selectedIndex--;
                        if (selectedIndex < pageOffset) {
                            // Page mode up, traced with pageSize 5, pageOffset 3 and selectedIndex
                            // becoming 2. pageOffset goes to -2, so target becomes 5 - 1 - 2 = 2;
                            // pageOffset is clamped to 0 and selectedIndex becomes 0 + 2 = 2. The
                            // target row is counted from the page top without adding firstScrollRow.
                            if (missCount == 1) {
                                int target = pageSize - 1;
                                pageOffset -= pageSize;
                                if (pageOffset < 0) {
                                    target = pageSize - 1 + pageOffset;
                                }
                                pageOffset = EventForwarder.max(pageOffset, 0);
                                cursorPos = target;
                                row = target;
                                selectedIndex = pageOffset + row;
                                updateFlags();
                            } else {
                                // Line mode scrolls the page back one item, never below 0.
                                pageOffset = EventForwarder.max(--pageOffset, 0);
                            }
                        }
                        if (selectedIndex < 0) {
                            selectedIndex = pageOffset = 0;
                            int offset = findTargetOffset(cursorPos = firstScrollRow);
                            int packed = packedData[offset] & 0xFF | (packedData[offset + 1] & 0xFF) << 8 | (packedData[offset + 2] & 0xFF) << 16 | (packedData[offset + 3] & 0xFF) << 24;
                            // bits 0-5 hold a signed row step
                            row = cursorPos += packed << 26 >> 26;
                        }
                    }
                } else if (row >= firstScrollRow && row < scrollRowEnd) {
                    (new StringBuffer()).append("Sel ").append(row).append(" scroll:").append(firstScrollRow).append("-").append(scrollRowEnd).toString();
                    // A direct pick maps the screen row to an item; for example, firstScrollRow 3,
                    // pageOffset 10 and row 5 select item 12.
                    selectedIndex = pageOffset + row - firstScrollRow;
                }
                if (screen == 36) {
                    // Screen 36 decodes the selected item's record into GameState.stateData and
                    // keeps its slot in lastAction.
                    GameState.stateData = MatchSimulator.decodeRecord(lastAction = GameState.playerId((GameState.ownBlock), GameState.ownRecord, selectedIndex), GameState.stateData);
                }
                // slotValues slots 253 and 254 act as above and below indicators: each is 1 only
                // when the list is longer than a page and more items lie in that direction.
                if (itemCount > pageSize) {
                    if (selectedIndex == 0) {
                        slotValues[253] = 0;
                    } else {
                        slotValues[253] = 1;
                    }
                    if (selectedIndex == itemCount - 1) {
                        slotValues[254] = 0;
                    } else {
                        slotValues[254] = 1;
                    }
                    if (itemCount == 0) {
                        slotValues[253] = 0;
                        slotValues[254] = 0;
                    }
                } else {
                    slotValues[253] = 0;
                    slotValues[254] = 0;
                }
                // refreshEntries acts only for screen 40; buildScreen then redraws with the new
                // selection.
                refreshEntries(screen);
                buildScreen(currentMode, 0);
            }
            dirty = true;
        }
        if (screen == 34 || screen == 33) {
            // Screens 33 and 34 send slotValues slots 16 and 17, with GameState.anchor, to
            // GameState.setPosition.
            GameState.setPosition(slotValues[16], slotValues[17], GameState.anchor);
        }
        // Screen 41 on an empty list turns a returned row of 1 into 0.
        if (screen == 41 && itemCount == 0 && row == 1) {
            row = 0;
        }
        return row;
    }

    /**
     * kind picks the widget, and x, y, width and height give its box. sub picks a variant or a
     * value, base is an offset into slotValues or a plain number, and state picks a sprite frame
     * variant. Every case ends at the single return; only the continue in kind 5, sub 3 runs the
     * loop again.
     */
    private static void drawWidget(int kind, int x, int y, int width, int height, int sub, int base, int font, int state) {
        // the icon row of kind 5 draws its last icon by looping back as kind 7
        while (true) {
            switch (kind) {
                case 1: {
                    // Kind 1 draws a marker at the centre of the box.
                    drawHexWheel(canvas, x + width / 2, y + height / 2, 0);
                    break;
                }
                case 4: {
                    byte[] data;
                    if (dragSource != -1 && altData != null) {
                        data = altData;
                    } else {
                        data = GameState.stateData;
                    }
                    // Kind 4 draws a percentage bar by clipping the sprite: for example, width 80
                    // and a value of 50 at byte sub+16 give a clip 40 pixels wide.
                    int barWidth = width * data[sub + 16] / 100;
                    int barX=x;
                    int barY=y+2;
                    canvas.setClip(barX, barY, barWidth, (height));
                    sprites[37].draw(canvas, barX, barY, 1, 0, 20);
                    // When altData is in use and dragSource differs from selectedIndex, a second
                    // bar for GameState.stateData is drawn at y with frame 0 over the first one.
                    if (altData != null && dragSource != selectedIndex) {
                        int fullWidth = width * GameState.stateData[sub + 16] / 100;
                        canvas.setClip(x, y, fullWidth, height);
                        sprites[37].draw(canvas, x, y, 0, 0, 20);
                        break;
                    }
                    break;
                }
                case 5: {
                    // Keeps the widget 2 pixels inside the 240-pixel-wide canvas: for example, x
                    // 200 and width 50 shrink the width to 38.
                    if (x + width + 2 > 240) {
                        width = 240 - x - 2;
                    }
                    int cx = x;
                    // Text is drawn with its top six pixels above the vertical centre of the box.
                    int cy = y + height / 2 - 6;
                    switch (sub) {
                        case 0: {
                            // Sub 0 shows three icons at 0, one third and two thirds of the width.
                            // Each active icon is followed by its value; each inactive one uses a
                            // frame shifted by state times 2.
                            if ((slotValues[base + 72] & 3) != 0) {
                                sprites[39].draw(canvas, cx, y + height / 2, 2, 0, 6);
                                int nx = cx + sprites[39].frameWidth(2) + 1;
                                // formatNumber writes into charBuffer and returns a character
                                // count, which the CharSlice then uses as its length.
                                int valueWidth = formatNumber(GameState.gamesMissed(slotValues[base + 72]), 2, 0);
                                drawImage(nx, cy, 0, new CharSlice(charBuffer, 0, valueWidth), valueWidth, font, 20);
                            } else {
                                sprites[39].draw(canvas, cx, y + height / 2, 4 + (state << 1), 0, 6);
                            }
                            int nx = x + width / 3;
                            if ((slotValues[base + 193]) > 0) {
                                sprites[39].draw(canvas, nx, y + height / 2, 0, 0, 6);
                                int nx2 = nx + sprites[39].frameWidth(0) + 1;
                                int valueWidth = formatNumber((slotValues[base + 193]), 2, 0);
                                drawImage(nx2, cy, 0, new CharSlice(charBuffer, 0, valueWidth), valueWidth, font, 20);
                            } else {
                                sprites[39].draw(canvas, nx, y + height / 2, 3 + (state << 1), 0, 6);
                            }
                            int nx3 = x + (width << 1) / 3;
                            if (slotValues[base + 94] != 0) {
                                sprites[39].draw(canvas, nx3, y + height / 2, 1, 0, 6);
                                break;
                            } else {
                                sprites[39].draw(canvas, nx3, y + height / 2, 3 + (state << 1), 0, 6);
                                break;
                            }
                        }
                        case 1: {
                            // Sub 1 picks the entry shown on the visible row base + pageOffset.
                            // Byte 32 below 40 picks frame 13, above 60 frame 12, and otherwise
                            // frame 14.
                            byte row = entryFlags[base + pageOffset];
                            byte[] entry = entryTable[row];
                            int bar = 14;
                            if (entry[32] < 40) {
                                bar = 13;
                            } else if (entry[32] > 60) {
                                bar = 12;
                            }
                            sprites[39].draw(canvas, x, y + height / 2, bar, 0, 6);
                            int bx = x + width - sprites[38].frameWidth(1);
                            sprites[38].draw(canvas, bx, y + height / 2, 1, state, 6);
                            int barLen = sprites[38].frameWidth(1) - 4;
                            int barH = sprites[38].frameHeight(1) - 4;
                            // The inner bar is split into ten segments with 1-pixel gaps, and
                            // segGap takes the leftover width. For example, barLen 109 gives segW
                            // 10 and segGap 1.
                            int segW = (barLen - 9) / 10;
                            int segGap = barLen - 8 - segW * 10;
                            int sx = bx + 2 + barLen / 2;
                            int sy = y + (height / 2 - barH / 2);
                            int count;
                            // count = entry[33] / 9 - 5 runs segments out from the bar's centre. A
                            // byte of 72 gives 3 segments to the right in one colour; a byte of 18
                            // gives -3, which is 3 segments to the left in the other colour.
                            if ((count = entry[33] / 9 - 5) >= 0) {
                                canvas.setColor(4109637);
                                int px = sx + segGap / 2;
                                for (int k = 1; k <= count; k++) {
                                    canvas.fillRect(px, sy, segW, barH);
                                    px += segW + 1;
                                }
                                break;
                            } else {
                                canvas.setColor(14492455);
                                int px = sx - segGap / 2;
                                for (int k = 0; k > count; k--) {
                                    px -= segW;
                                    canvas.fillRect(px, sy, segW, barH);
                                    px--;
                                }
                                break;
                            }
                        }
                        case 2: {
                            sprites[38].draw(canvas, cx, y + height / 2, 0, state, 6);
                            // The fill value is scaled by 256, as the >> 8 after the percentage
                            // shows, so 17920 and 10240 are 70 and 40 times 256. For example, fw
                            // 50 and fill 12800 give a 25-pixel bar.
                            int fill = slotValues[base + 206];
                            cx += 2;
                            int bh = sprites[38].frameHeight(0);
                            int fy = y + height / 2 - bh / 2 + 2;
                            int fw = sprites[38].frameWidth(0) - 4;
                            bh -= 4;
                            canvas.setColor(4109637);
                            if (fill < 17920) {
                                canvas.setColor(14588180);
                            }
                            if (fill < 10240) {
                                canvas.setColor(14492455);
                            }
                            canvas.fillRect(cx, fy, fw * fill / 100 >> 8, bh);
                            break;
                        }
                        case 3: {
                            // Sub 3 splits the width into four slots and draws a kind 7 icon for
                            // each nonzero count, moving cx along. The fourth slot reuses the loop
                            // by rewriting the parameters as kind 7.
                            int seg = width / 4 - 1;
                            if (slotValues[base + 138] > 0) {
                                drawWidget(7, cx, y, seg, height, 3, 0, 0, 0);
                                cx += seg;
                            }
                            if (slotValues[base + 149] > 0) {
                                drawWidget(7, cx, y, seg, height, 1, 2, 0, 0);
                                cx += seg;
                            }
                            if (slotValues[base + 160] > 0) {
                                drawWidget(7, cx, y, seg, height, 2, 1, 0, 0);
                                cx += seg;
                            }
                            if (slotValues[base + 171] > 0) {
                                state = 0;
                                font = 0;
                                base = 3;
                                sub = 0;
                                width = seg;
                                x = cx;
                                kind = 7;
                                continue;
                            }
                            break;
                        }
                        case 4: {
                            // Sub 4 looks up the slot for visible row pageOffset + base; bit 0 of
                            // that slot's flags picks the sprite variant drawn.
                            short slot = GameState.playerId((GameState.ownBlock), GameState.ownRecord, pageOffset + base);
                            drawSpriteAt(canvas, x, cy, 0, font, 472, GameState.playerFlags[slot] & 1, 20);
                            break;
                        }
                        case 5: {
                            // Sub 5 draws a three-digit number and a 3-pixel colour strip at the
                            // right edge, coloured by GameState.positionCodes; codes outside 0 to 3 leave
                            // the colour at 0.
                            int valueWidth = formatNumber(slotValues[base + 182], 3, 0);
                            drawImage(cx, cy, 0, new CharSlice(charBuffer, 0, valueWidth), valueWidth, font, 20);
                            int color = 0;
                            switch (GameState.positionCodes[slotValues[base + 17]]) {
                                case 0: {
                                    color = 12355349;
                                    break;
                                }
                                case 1: {
                                    color = 1094478;
                                    break;
                                }
                                case 2: {
                                    color = 2663930;
                                    break;
                                }
                                case 3: {
                                    color = 15478582;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            canvas.setColor(color);
                            int tx = x + width - 3;
                            canvas.fillRect(x + width - 3, y + 1, 3, height - 2);
                            tx -= 4;
                            drawSpriteAt(canvas, tx, cy, 0, font, 276, slotValues[base + 17], 24);
                            break;
                        }
                        case 6: {
                            // Sub 6 draws a label between two arrow sprites; state 1 uses frame
                            // row 2. The right arrow is placed after the width ImageLoader
                            // measures for currentImage.
                            int off = state == 1 ? 2 : 0;
                            sprites[3].draw(canvas, cx, y + height / 2, 0, off, 6);
                            int nx = cx + sprites[3].frameWidth(0) + 2;
                            drawSpriteAt(canvas, nx, cy, 0, font, 713, slotValues[base + 217], 20);
                            int nx2 = nx + ImageLoader.measure(currentImage) + 2;
                            sprites[3].draw(canvas, nx2, y + height / 2, 1, off, 6);
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    // Kind 6 is a three-label carousel centred on x 120 of the 240-pixel canvas.
                    // The starting tick is langTable[19] minus one, wrapped within 0 to 5, so tick
                    // 0 shows labels 5, 0 and 1. The middle label is drawn 8 pixels higher, and
                    // langTable itself is not changed.
                    int ty = 271;
                    int tick = langTable[19];
                    int tw = sprites[10].frameWidth(0);
                    canvas.setClip(0, y, 240, height);
                    sprites[10].draw(canvas, 120, y, 0, 1, 17);
                    sprites[10].draw(canvas, tw + 120, y + 8, 0, 0, 17);
                    sprites[10].draw(canvas, 120 - tw, y + 8, 0, 0, 17);
                    sprites[3].draw(canvas, 120 - tw / 2 + 2, y + 8, 0, 3, 20);
                    sprites[3].draw(canvas, 120 + tw / 2 - 2, y + 8, 1, 3, 24);
                    if (--tick < 0) {
                        tick = 5;
                    }
                    int tx = 120 - tw;
                    for (int k = 0; k < 3; k++) {
                        switch (tick) {
                            case 0: {
                                ty = 240;
                                break;
                            }
                            case 1: {
                                ty = 271;
                                break;
                            }
                            case 2: {
                                ty = 494;
                                break;
                            }
                            case 3: {
                                ty = 270;
                                break;
                            }
                            case 4: {
                                ty = 238;
                                break;
                            }
                            case 5: {
                                ty = 516;
                                break;
                            }
                        }
                        int ry;
                        if (k == 1) {
                            ry = y + 4;
                        } else {
                            ry = y + 4 + 8;
                        }
                        drawSpriteAt(canvas, tx, ry, 0, 4, ty, 0, 17);
                        if (++tick >= 6) {
                            tick = 0;
                        }
                        tx += tw;
                    }
                    break;
                }
                case 7: {
                    // Kind 7 draws frame sub of sprite 0, centred, with the number in base drawn
                    // over it.
                    int mx = x + width / 2;
                    sprites[0].draw(canvas, mx, y + 2, sub, 0, 17);
                    drawSpriteAt(canvas, mx, y, 0, 0, 481, base, 17);
                    break;
                }
                case 8: {
                    // Kind 8 is a plain bar filled to sub percent of the width through a clip.
                    int fw = width * sub / 100;
                    int fx=x;
                    int fy=y+2;
                    canvas.setClip(fx, fy, fw, height);
                    sprites[37].draw(canvas, fx, fy, 1, 0, 20);
                    break;
                }
                case 9: {
                    // Kind 9 applies the same right-edge clamp, then draws a text variant chosen
                    // by sub; unlisted values draw entry sub of the same table as sub 1.
                    if (x + width + 2 > 240) {
                        width = 240 - x - 2;
                    }
                    int ty = y + height / 2 - 6;
                    switch (sub) {
                        case 0: {
                            sprites[39].draw(canvas, x, y + height / 2, 2, 0, 6);
                            int ax = x + width / 3;
                            sprites[39].draw(canvas, ax, y + height / 2, 0, 0, 6);
                            int bx = ax + width / 3;
                            sprites[39].draw(canvas, bx, y + height / 2, 1, 0, 6);
                            break;
                        }
                        case 1: {
                            drawSpriteAt(canvas, x, ty, 0, 4, 589, sub, 20);
                            drawSpriteAt(canvas, x + width, ty, 0, 4, 589, 6, 24);
                            break;
                        }
                        case 5: {
                            drawSpriteAt(canvas, x, ty, 0, 4, 568, 14, 20);
                            drawSpriteAt(canvas, x + width, ty, 0, 4, 589, sub, 24);
                            break;
                        }
                        case 6: {
                            drawSpriteAt(canvas, x, ty, 0, 4, 717, 0, 20);
                            break;
                        }
                        default: {
                            drawSpriteAt(canvas, x, ty, 0, 4, 589, sub, 20);
                            break;
                        }
                    }
                    break;
                }
                case 11: {
                    // Kind 11 fills the box with palette colour A when sub is 0 and colour B
                    // otherwise; kinds 14 and 15 always use A and B.
                    if (sub == 0) {
                        canvas.setColor(GameState.valueTable[GameState.colorA]);
                    } else {
                        canvas.setColor(GameState.valueTable[GameState.colorB]);
                    }
                    canvas.fillRect(x, y, width, height);
                    break;
                }
                case 14: {
                    canvas.setColor(GameState.valueTable[GameState.colorA]);
                    canvas.fillRect(x, y, width, height);
                    break;
                }
                case 15: {
                    canvas.setColor(GameState.valueTable[GameState.colorB]);
                    canvas.fillRect(x, y, width, height);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
    }

    private static void refreshEntries(int screen) {
        // Only screen 40 copies the 11 entry offsets visible from pageOffset into slotValues slots
        // 217 to 227, which kind 5, sub 6 reads through base.
        if (screen == 40) {
            for (int k = 0; k < 11; k++) {
                slotValues[k + 217] = entryOffsets[k + pageOffset];
            }
        }
    }

    public static void refreshStatus() {
        buildScreen(currentMode, 0);
        // After the rebuild, stores count minus one, round, and year plus 2000 for the current
        // state into slotValues slots 248, 230 and 231.
        slotValues[248] = GameState.getCount((GameState.currentDay)) - 1;
        slotValues[230] = GameState.getRound((GameState.currentDay));
        slotValues[231] = GameState.getYear((GameState.currentDay)) + 2000;
    }

    public static void updateAlertState() {
        // Sets slotValues[249] to 1 when any of the first 20 messages rows has 1 at byte 7, and
        // to 0 otherwise.
        int k = 0;
        boolean flag ;
        while (true) {
            if (k >= 20) {
                flag = false;
                break;
            } else if (GameState.messages[k][7] == 1) {
                flag = true;
                break;
            }
            k++;
        }
    	if(flag){
            slotValues[249] = 1;
    	} else
            slotValues[249] = 0;
    }

    public static void drawEntryLists(byte[][] first, byte[][] second, int unused) {
        // Writes 20 names from each table in turn, first then second, after resetting
        // bufferCounts[1]; nothing is written when GameState.exportData is null.
        bufferCounts[1] = 0;
        if (GameState.exportData != null) {
            for (int k = 0; k < 20; k++) {
                int row;
                // The state table is read in the order given by GameState.lineups[0]; other
                // tables are read in plain row order.
                if (first == GameState.homeSquad) {
                    row = GameState.lineups[0][k];
                } else {
                    row = k;
                }
                if (first[row] != null) {
                    int len = byteLength(first[row], 0, 16);
                    // A name whose second byte is '.' has its first two bytes skipped. For
                    // example, a 6-byte name writes bytes 2 to 5.
                    if (first[row][1] == '.') {
                        writeUtf8Text(first[row], 2, len - 2, 1, -1, true);
                    } else {
                        writeUtf8Text(first[row], 0, len, 1, -1, true);
                    }
                } else {
                    // A null row still writes a single space, so each table always produces 20
                    // lines.
                    writeString(" ", 1, -1);
                }
            }
            for (int k = 0; k < 20; k++) {
                int row;
                if (second == GameState.homeSquad) {
                    row = GameState.lineups[0][k];
                } else {
                    row = k;
                }
                if (second[row] != null) {
                    int len = byteLength(second[row], 0, 16);
                    if (second[row][1] == '.') {
                        writeUtf8Text(second[row], 2, len - 2, 1, -1, true);
                    } else {
                        writeUtf8Text(second[row], 0, len, 1, -1, true);
                    }
                } else {
                    writeString(" ", 1, -1);
                }
            }
        }
    }

    private static int byteLength(byte[] data, int offset, int max) {
        int k = 0;
        // Counts bytes until the first zero, never more than 16, so a name that fills all 16 bytes
        // has length 16.
        while ((k < 16) && (data[offset + k] != 0)) {
            k++;
        }
        return k;
    }

    private static int charLength(char[] chars, int offset, int max) {
        int k = 0;
        // Counts from index 0 until a zero char or max: "AB" followed by zero gives 2, and a full
        // 8-char buffer with max 8 gives 8.
        while ((k < max) && (chars[k] != 0)) {
            k++;
        }
        return k;
    }

    /*
     * Fills the shared text slots and the integer table `slotValues` that a screen is drawn from,
     * reading global state in GameState and MatchSimulator. `buildScreen` first writes a fixed header of
     * entries addressed by index, then sets `bufferCounts[0]` to 30 so that later writes with target
     * -1 append after them. After each append it records `bufferCounts[0] - 1` in `slotValues`, so the
     * screen can find that string. It runs one pass per visible screen (an optional overlay from
     * `underlyingMode`, an optional panel from `frameTable[1][5]`, then the current screen), and finally adds
     * match-event names when a pass asked for them.
     */
    /*
     * All state is static and shared across calls, so every call to `buildScreen` overwrites the
     * `slotValues` positions and text slots written by the previous call instead of starting from a
     * fresh table.
     */
    private static int[] stateValues = new int[8];
    private static char[] glyphChars;
    /**
     * Filled only by screen 9 with the twenty history rows, newest first; screen 10 reads it at
     * `selectedIndex`, so screen 10 relies on a screen 9 build having run in this or an earlier
     * call.
     */
    private static short[][] cellTable;

    /**
     * Runs the header, every screen pass and the event block in one try block, so an exception
     * stops the build part-way: the slots and `slotValues` positions written before the failure
     * keep their new values and later ones keep the old. The `previous` argument isn't read.
     */
    private static void buildScreen(int current, int previous) {
        int needsEvent = 0;
        // Worked example: with `slotValues[10]` equal to 4, this is (4 + 1) * 1000000 = 5000000,
        // which is formatted into header slot 6.
        int scaledBase = (slotValues[10] + 1) * 1000000;
        int elapsed = 0;
        try {
            bufferCounts[0] = 0;
            // `charLength` is given a limit of 8 here, which bounds how many chars are staged.
            // Each copy goes through `buffer` and is stored before the next one is staged.
            int titleLength = charLength(titleChars, 0, 8);
            buffer.setLength(titleLength);
            for (int k = 0; k < titleLength; k++) {
                buffer.setCharAt(k, titleChars[k]);
            }
            storeBuffer(0, 0);
            int hintLength = charLength(hintChars, 0, 8);
            buffer.setLength(hintLength);
            for (int k = 0; k < hintLength; k++) {
                buffer.setCharAt(k, hintChars[k]);
            }
            storeBuffer(0, 1);
            // When `ownBlock` is below `teamCount`, the name of club `ownRecord` in that block's
            // record goes into slot 2; otherwise message 436 is shown instead.
            if (GameState.ownBlock < GameState.teamCount) {
                int len = 0;
                // Each record holds blocks of 88 bytes starting at byte 18, with up to 16 name
                // bytes at the start of each. For example, `ownRecord` 2 gives offset 18 + 176 =
                // 194, and the byte read below lies at 194 + 39 = 233.
                int offset = 18 + 88 * GameState.ownRecord;
                // Counts name bytes up to the first zero, stopping at 16 so a name that fills all
                // sixteen bytes isn't read past its field.
                for (; GameState.records[GameState.ownBlock][offset + len] != 0 && len < 16; len++) {}
                writeUtf8Text(GameState.records[GameState.ownBlock], offset, len, 0, 2, false);
                offset += 39;
                slotValues[245] = GameState.records[GameState.ownBlock][offset];
            } else {
                writeTextId(436, 0, 2);
            }
            writeTextId(444, getOrdinalIndex(GameState.getRound(GameState.currentDay)), 3);
            writeTextId(414, 0, 4);
            // The assignment inside the call also stores the sum in `GameState.balance`, which
            // screen 19 later formats. For example, base 100, skill 20, form 30 and tactic 10,
            // less costWages 5 and costOther 15, gives 140.
            writeString(formatNumber(GameState.balance = GameState.incomeMain + GameState.incomeBonus + GameState.incomeExtra
                    + GameState.incomeOther - GameState.costWages - GameState.costOther, glyphChars), 0, 5);
            writeString(formatNumber(scaledBase, glyphChars), 0, 6);
            // Scales `stateData[27]` by 250000 before formatting; for example, 3 becomes 750000.
            writeString(formatNumber(GameState.stateData[27] * 250000, glyphChars), 0, 7);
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
            // The cursor's values are kept in `slotValues` 248, 230 and 231; 230 and 231 are also
            // written into header slots 23 and 24 near the end of the header.
            slotValues[1] = GameState.getCount(GameState.currentDay) - 1;
            slotValues[1] = EventForwarder.max(slotValues[1], 0);
            slotValues[248] = GameState.getCount(GameState.currentDay) - 1;
            slotValues[230] = GameState.getRound(GameState.currentDay);
            slotValues[231] = toFullYear(GameState.getYear(GameState.currentDay));
            // A negative `selectedSlot` leaves slot 9 as a single space instead of the name stored
            // at the start of `stateData`.
            if (GameState.selectedSlot >= 0) {
                byte[] stats = GameState.stateData;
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
            // Fills slots 12 to 16 from the five `lastResults` entries, rotated so the entry at
            // index `turn` comes first. For example, `turn` 3 visits entries 3, 4, 0, 1 and 2.
            for (int row = 0; row < 5; row++) {
                int slot = (row + GameState.turn) % 5;
                if (GameState.lastResults[slot][4] != -1) {
                    int diff;
                    // The sign of element 0 minus element 1 picks variant 0 (positive), 1
                    // (negative) or 2 (equal) of message 139. An element 4 of -1 shows message 508
                    // instead.
                    if ((diff = GameState.lastResults[slot][0] - GameState.lastResults[slot][1]) > 0) {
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
            // `leaguePosition` is only read from GameState at stage 0; at other stages it stays 0, and
            // that 0 is what header slot 25 receives.
            if (MatchSimulator.stage == 0) {
                elapsed = GameState.leaguePosition();
                writeTextId(444, getOrdinalIndex(elapsed), 17);
            } else {
                writeString("", 0, 17);
            }
            // Slot 18 holds the side's own name, read from the first 16 bytes of its record. The
            // null check on `records` guards this branch only, not the earlier reads.
            if (GameState.records != null && GameState.ownBlock < GameState.teamCount) {
                int len;
                for (len = 0; GameState.records[GameState.ownBlock][len] != 0 && len < 16; len++) {}
                writeUtf8Text(GameState.records[GameState.ownBlock], 0, len, 0, 18, false);
            } else {
                writeTextId(436, 0, 18);
            }
            // Uses the same 250000 scale as slots 7 and 11: `slotValues[7]` equal to 1 shows as
            // 500000.
            writeString(formatNumber((slotValues[7] + 1) * 250000, glyphChars), 0, 19);
            writeString(" ", 0, 20);
            // Slots 21 and 22 show the names matching the ids that `playerId` gives for
            // `optionLevel` and `frame`. Both must be non-negative and `lineups` must exist;
            // otherwise both slots are cleared.
            if (frame >= 0 && optionLevel >= 0 && GameState.lineups != null) {
                short firstId = GameState.playerId(GameState.ownBlock, GameState.ownRecord, optionLevel);
                // The id list starts 40 bytes into the block. For example, `ownRecord` 1 gives
                // 18 + 88 + 40 = 146, and entry k is read as a big-endian short at 146 + 2k.
                int firstOffset = 18 + 88 * GameState.ownRecord + 40;
                int firstFound = 0;
                int secondFound = 0;
                // All twenty ids are checked and each match rewrites slot 21, so when an id
                // appears more than once the last match's row name is what remains.
                for (int k = 0; k < 20; k++) {
                    if (EventForwarder.readShortBE(GameState.records[GameState.ownBlock], firstOffset + (k << 1)) == firstId) {
                        int rowLength = byteLength(GameState.homeSquad[k], 0, 16);
                        writeUtf8Text(GameState.homeSquad[k], 0, rowLength, 0, 21, true);
                        firstFound = 1;
                    }
                }
                short secondId = GameState.playerId(GameState.ownBlock, GameState.ownRecord, frame);
                int secondOffset = 18 + 88 * GameState.ownRecord + 40;
                for (int k = 0; k < 20; k++) {
                    if (EventForwarder.readShortBE(GameState.records[GameState.ownBlock], secondOffset + (k << 1)) == secondId) {
                        int rowLength = byteLength(GameState.homeSquad[k], 0, 16);
                        writeUtf8Text(GameState.homeSquad[k], 0, rowLength, 0, 22, true);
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
            // `leaguePosition` and `slotValues[7]`.
            writeInt(slotValues[230], 23);
            writeInt(slotValues[231], 24);
            writeInt(elapsed, 25);
            writeInt(slotValues[7], 27);
            writeString("", 0, -1);
            writeString(formatNumber(attendance, glyphChars), 0, 29);
            // From here on, writes with target -1 are treated as appends after the fixed slots, so
            // the first appended entry is at index 30.
            bufferCounts[0] = 30;
            // Overlay screens are built first, the current screen last.
            int screenCount = 1;
            if (statePushed) {
                screenCount++;
            }
            if (bottomPanelVisible) {
                screenCount++;
            }
            // With `statePushed` and `bottomPanelVisible` both set there are three passes: screen
            // `underlyingMode`, then `frameTable[1][5]`, then `current`. With only `statePushed` set there are
            // two passes: `underlyingMode`, then `current`.
            for (int pass = 0; pass < screenCount; pass++) {
                int screen;
                if (pass == 0 && statePushed) {
                    screen = underlyingMode;
                } else if (pass == 1 && bottomPanelVisible) {
                    screen = frameTable[1][5];
                } else {
                    screen = current;
                }
                // All passes write into the same `slotValues` table. Where two screens use the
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
                                cellTable[k] = GameState.messages[historyIndex];
                                historyIndex--;
                            }
                            slotValues[46] = 0;
                            for (int row = 0; row < pageSize && row + pageOffset < itemCount; row++) {
                                short[] entry = cellTable[row + pageOffset];
                                // Each visible row uses four positions starting at row * 4; row 2
                                // uses 8 to 11. The first is `entry[7] + 2`, less 2 when the row
                                // is `selectedIndex`, so the selected row shows the raw `entry[7]`.
                                slotValues[0 + (row << 2)] = entry[7] + 2;
                                if (pageOffset + row == selectedIndex) {
                                    slotValues[0 + (row << 2)] -= 2;
                                }
                                // After each append, `bufferCounts[0] - 1` is taken as the slot
                                // just written and stored in the row's next position, so a screen
                                // can look the text up by row.
                                writeTextId(163, entry[3], -1);
                                slotValues[1 + (row << 2)] = bufferCounts[0] - 1;
                                // Positions 164 to 166 are filled immediately before
                                // `writeScoreLine`, so whatever that call reads from them sees
                                // this entry's values; screens 10 and 24 follow the same order.
                                slotValues[164] = GameState.getRound(entry[1]);
                                slotValues[165] = GameState.getCount(entry[1]);
                                slotValues[166] = toFullYear(GameState.getYear(entry[1]));
                                writeScoreLine();
                                slotValues[2 + (row << 2)] = bufferCounts[0] - 1;
                                writeTextId(176, entry[4], -1);
                                slotValues[3 + (row << 2)] = bufferCounts[0] - 1;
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
                        slotValues[7] = 163;
                        // Reads the `cellTable` row at `selectedIndex`, which exists only after a
                        // screen 9 build has filled `cellTable`.
                        slotValues[8] = cellTable[selectedIndex][3];
                        slotValues[164] = GameState.getRound(cellTable[selectedIndex][1]);
                        slotValues[165] = GameState.getCount(cellTable[selectedIndex][1]);
                        slotValues[166] = toFullYear(GameState.getYear(cellTable[selectedIndex][1]));
                        writeScoreLine();
                        slotValues[11] = bufferCounts[0] - 1;
                        break;
                    case 12:
                    case 13:
                    case 14:
                        {
                            // These four numbers and the name from `stateData` are appended in this
                            // order, so the screen finds them as consecutive slots, with the
                            // name's index in position 3.
                            writeInt(slotValues[232], -1);
                            writeInt(slotValues[218], -1);
                            writeInt(slotValues[219], -1);
                            writeInt(slotValues[222], -1);
                            int statsLength;
                            for (statsLength = 0; GameState.stateData[statsLength] != 0 && statsLength < 16; statsLength++) {}
                            writeUtf8Text(GameState.stateData, 0, statsLength, 0, -1, true);
                            slotValues[3] = bufferCounts[0] - 1;
                            int slotInfo;
                            // `findClub` packs the side into the low byte and the block index
                            // into the next byte. For example, 0x0302 gives side 2 and offset 18 +
                            // 88 * 3 = 282. A negative result takes the other branch.
                            int slotSide = (slotInfo = GameState.findClub(lastAction)) & 0xff;
                            int slotOffset = 18 + 88 * (slotInfo >> 8 & 0xff);
                            if (slotInfo >= 0) {
                                int slotLength;
                                for (slotLength = 0; GameState.records[slotSide][slotOffset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                                writeUtf8Text(GameState.records[slotSide], slotOffset, slotLength, 0, -1, false);
                                slotValues[4] = bufferCounts[0] - 1;
                            } else {
                                // When there is no slot, `actionCodes[0]` is set to 4 and message
                                // 547 is appended so that position 4 still points at a valid slot.
                                actionCodes[0] = 4;
                                writeTextId(547, 0, -1);
                                slotValues[4] = bufferCounts[0] - 1;
                            }
                            // Strings in `stringPool` are length-prefixed: the byte at
                            // `poolOffset` gives the count, and the text starts one byte later.
                            int poolOffset = MatchSimulator.recordOffset(GameState.stateData[25]);
                            writeUtf8Text(MatchSimulator.stringPool, poolOffset + 1, MatchSimulator.stringPool[poolOffset], 0, -1, false);
                            slotValues[19] = bufferCounts[0] - 1;
                            break;
                        }
                    case 17:
                        // A `browsedBlock` equal to `teamCount` means there is no record: both
                        // name positions get message 436 so that 87 and 88 are always set.
                        if (GameState.browsedBlock == GameState.teamCount) {
                            writeTextId(436, 0, -1);
                            slotValues[87] = bufferCounts[0] - 1;
                            writeTextId(436, 0, -1);
                            slotValues[88] = bufferCounts[0] - 1;
                        } else {
                            int len;
                            for (len = 0; GameState.records[GameState.browsedBlock][len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[GameState.browsedBlock], 0, len, 0, -1, false);
                            slotValues[87] = bufferCounts[0] - 1;
                            // Byte 16 of the side's record is compared with `browsedRecord`; on a
                            // match the second name is message 436 rather than the block name.
                            short ownSlot = (short) GameState.records[GameState.browsedBlock][16];
                            if (GameState.browsedRecord == ownSlot) {
                                writeTextId(436, 0, -1);
                                slotValues[88] = bufferCounts[0] - 1;
                            } else {
                                int offset = 18 + 88 * GameState.browsedRecord;
                                int slotLength;
                                for (slotLength = 0; GameState.records[GameState.browsedBlock][offset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                                writeUtf8Text(GameState.records[GameState.browsedBlock], offset, slotLength, 0, -1, false);
                                slotValues[88] = bufferCounts[0] - 1;
                            }
                        }
                        // Reads values from positions 168 to 174 and records the slots in
                        // positions 25 to 31. A zero value is shown as message 492, any other as
                        // the number.
                        for (int k = 0; k < 7; k++) {
                            if (slotValues[k + 164 + 4] == 0) {
                                writeTextId(492, 0, -1);
                                slotValues[k + 25] = bufferCounts[0] - 1;
                            } else {
                                writeInt(slotValues[k + 164 + 4], -1);
                                slotValues[k + 25] = bufferCounts[0] - 1;
                            }
                        }
                        break;
                    case 19:
                        // Each score goes into fixed slots 30 to 35, and positions 0 to 5 get the
                        // plain numbers 0 to 5 alongside. The total is the value stored while the
                        // header was built.
                        writeString(formatNumber(GameState.balance, glyphChars), 0, 30);
                        slotValues[0] = 0;
                        writeString(formatNumber(GameState.incomeBonus, glyphChars), 0, 31);
                        slotValues[1] = 1;
                        writeString(formatNumber(GameState.incomeExtra, glyphChars), 0, 32);
                        slotValues[2] = 2;
                        writeString(formatNumber(GameState.incomeOther, glyphChars), 0, 33);
                        slotValues[3] = 3;
                        writeString(formatNumber(GameState.costOther, glyphChars), 0, 34);
                        slotValues[4] = 4;
                        writeString(formatNumber(GameState.costWages, glyphChars), 0, 35);
                        slotValues[5] = 5;
                        break;
                    case 20:
                        {
                            // `flagState` is copied first and is also the index into `pastSeasons`,
                            // which is only read when `flagState` is below 5.
                            slotValues[3] = flagState;
                            writeString(displayName, 0, -1);
                            slotValues[0] = bufferCounts[0] - 1;
                            int footerLength = charLength(footerBuffer, 0, 11);
                            buffer.setLength(footerLength);
                            for (int k = 0; k < footerLength; k++) {
                                buffer.setCharAt(k, footerBuffer[k]);
                            }
                            storeBuffer(0, -1);
                            slotValues[1] = bufferCounts[0] - 1;
                            // When `ownBlock` is `EMPTY`, message 134 is used; otherwise the block
                            // name is read and position 12 is also set to 57.
                            if (GameState.ownBlock == GameState.EMPTY) {
                                writeTextId(134, GameState.ownRecord, -1);
                                slotValues[2] = bufferCounts[0] - 1;
                            } else {
                                int len = 0;
                                int offset = 18 + 88 * GameState.ownRecord;
                                for (; GameState.records[GameState.ownBlock][offset + len] != 0 && len < 16; len++) {}
                                writeUtf8Text(GameState.records[GameState.ownBlock], offset, len, 0, -1, false);
                                slotValues[2] = bufferCounts[0] - 1;
                                slotValues[12] = 57;
                            }
                            byte[] rowData;
                            // In each of the three bytes of the row, -1 means absent: position 4
                            // becomes 24, and positions 5 and 6 point at a "-" slot instead of
                            // messages 115 and 129.
                            if (flagState < 5 && (rowData = GameState.pastSeasons[flagState]) != null) {
                                if (rowData[0] == -1) {
                                    slotValues[4] = 24;
                                } else {
                                    slotValues[4] = rowData[0];
                                }
                                if (rowData[1] == -1) {
                                    writeString("-", 0, -1);
                                    slotValues[5] = bufferCounts[0] - 1;
                                } else {
                                    writeTextId(115, rowData[1], -1);
                                    slotValues[5] = bufferCounts[0] - 1;
                                }
                                if (rowData[2] == -1) {
                                    writeString("-", 0, -1);
                                    slotValues[6] = bufferCounts[0] - 1;
                                } else {
                                    writeTextId(129, rowData[2], -1);
                                    slotValues[6] = bufferCounts[0] - 1;
                                }
                            }
                            break;
                        }
                    case 21:
                        {
                            // `difficultyLevel` picks a start index into `leagueCupBracket` (0, 8, 12 or 14);
                            // any other value keeps 0. For example, level 2 with `pageOffset` 1
                            // gives row 0 from `leagueCupBracket[13]`.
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
                                short firstPlayer = (entry = GameState.leagueCupBracket[baseIndex + row + pageOffset])[0];
                                short secondPlayer = entry[1];
                                short firstTeam = entry[6];
                                short secondTeam = entry[7];
                                int firstOffset = 18 + firstPlayer * 88;
                                int firstLength;
                                for (firstLength = 0; GameState.records[firstTeam][firstOffset + firstLength] != 0 && firstLength < 16; firstLength++) {}
                                writeUtf8Text(GameState.records[firstTeam], firstOffset, firstLength, 0, -1, false);
                                slotValues[0 + row * 6] = bufferCounts[0] - 1;
                                int secondOffset = 18 + secondPlayer * 88;
                                int secondLength;
                                for (secondLength = 0; GameState.records[secondTeam][secondOffset + secondLength] != 0 && secondLength < 16; secondLength++) {}
                                writeUtf8Text(GameState.records[secondTeam], secondOffset, secondLength, 0, -1, false);
                                slotValues[0 + row * 6 + 1] = bufferCounts[0] - 1;
                                // Both numbers are shown only if neither is -1; otherwise two
                                // empty slots are appended so the row's positions still point at
                                // existing slots.
                                if (entry[3] != -1 && entry[4] != -1) {
                                    slotValues[162] = entry[3];
                                    writeInt(slotValues[162], -1);
                                    slotValues[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    slotValues[163] = entry[4];
                                    writeInt(slotValues[163], -1);
                                    slotValues[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                } else {
                                    writeString("", 0, -1);
                                    slotValues[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    writeString("", 0, -1);
                                    slotValues[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                }
                                // A flag is 1 when its side and index pair equals the current
                                // `ownBlock` and `ownRecord`, so at most the matching half of a row
                                // is marked.
                                if (entry[6] == GameState.ownBlock && entry[0] == GameState.ownRecord) {
                                    slotValues[0 + row * 6 + 4] = 1;
                                } else {
                                    slotValues[0 + row * 6 + 4] = 0;
                                }
                                if (entry[7] == GameState.ownBlock && entry[1] == GameState.ownRecord) {
                                    slotValues[0 + row * 6 + 5] = 1;
                                } else {
                                    slotValues[0 + row * 6 + 5] = 0;
                                }
                            }
                            break;
                        }
                    case 22:
                        {
                            // Same row layout as screen 21, but the start index into `cupBracket` comes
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
                                short firstPlayer = (entry = GameState.cupBracket[baseIndex + row + pageOffset])[0];
                                short secondPlayer = entry[1];
                                short firstTeam = entry[6];
                                short secondTeam = entry[7];
                                int firstOffset = 18 + firstPlayer * 88;
                                int firstLength;
                                for (firstLength = 0; GameState.records[firstTeam][firstOffset + firstLength] != 0 && firstLength < 16; firstLength++) {}
                                writeUtf8Text(GameState.records[firstTeam], firstOffset, firstLength, 0, -1, false);
                                slotValues[0 + row * 6] = bufferCounts[0] - 1;
                                int secondOffset = 18 + secondPlayer * 88;
                                int secondLength;
                                for (secondLength = 0; GameState.records[secondTeam][secondOffset + secondLength] != 0 && secondLength < 16; secondLength++) {}
                                writeUtf8Text(GameState.records[secondTeam], secondOffset, secondLength, 0, -1, false);
                                slotValues[0 + row * 6 + 1] = bufferCounts[0] - 1;
                                if (entry[3] != -1 && entry[4] != -1) {
                                    slotValues[162] = entry[3];
                                    writeInt(slotValues[162], -1);
                                    slotValues[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    slotValues[163] = entry[4];
                                    writeInt(slotValues[163], -1);
                                    slotValues[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                } else {
                                    writeString("", 0, -1);
                                    slotValues[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    writeString("", 0, -1);
                                    slotValues[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                }
                                if (entry[6] == GameState.ownBlock && entry[0] == GameState.ownRecord) {
                                    slotValues[0 + row * 6 + 4] = 1;
                                } else {
                                    slotValues[0 + row * 6 + 4] = 0;
                                }
                                if (entry[7] == GameState.ownBlock && entry[1] == GameState.ownRecord) {
                                    slotValues[0 + row * 6 + 5] = 1;
                                } else {
                                    slotValues[0 + row * 6 + 5] = 0;
                                }
                            }
                            break;
                        }
                    case 23:
                        {
                            // Rows come from `scoreTable` for the current side, and both names are
                            // read from that side's record, so elements 6 and 7 are only used for
                            // the flags.
                            byte team = GameState.ownBlock;
                            for (int row = 0; row + pageOffset < pageOffset + pageSize && row + pageOffset < itemCount; row++) {
                                short[] entry;
                                short firstPlayer = (entry = GameState.scoreTable[team][row + pageOffset])[0];
                                short secondPlayer = entry[1];
                                int firstOffset = 18 + firstPlayer * 88;
                                int firstLength;
                                for (firstLength = 0; GameState.records[team][firstOffset + firstLength] != 0 && firstLength < 16; firstLength++) {}
                                writeUtf8Text(GameState.records[team], firstOffset, firstLength, 0, -1, false);
                                slotValues[0 + row * 6] = bufferCounts[0] - 1;
                                int secondOffset = 18 + secondPlayer * 88;
                                int secondLength;
                                for (secondLength = 0; GameState.records[team][secondOffset + secondLength] != 0 && secondLength < 16; secondLength++) {}
                                writeUtf8Text(GameState.records[team], secondOffset, secondLength, 0, -1, false);
                                slotValues[0 + row * 6 + 1] = bufferCounts[0] - 1;
                                if (entry[3] != -1 && entry[4] != -1) {
                                    slotValues[162] = entry[3];
                                    writeInt(slotValues[162], -1);
                                    slotValues[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    slotValues[163] = entry[4];
                                    writeInt(slotValues[163], -1);
                                    slotValues[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                } else {
                                    writeString("", 0, -1);
                                    slotValues[0 + row * 6 + 2] = bufferCounts[0] - 1;
                                    writeString("", 0, -1);
                                    slotValues[0 + row * 6 + 3] = bufferCounts[0] - 1;
                                }
                                if (entry[6] == GameState.ownBlock && entry[0] == GameState.ownRecord) {
                                    slotValues[0 + row * 6 + 4] = 1;
                                } else {
                                    slotValues[0 + row * 6 + 4] = 0;
                                }
                                if (entry[7] == GameState.ownBlock && entry[1] == GameState.ownRecord) {
                                    slotValues[0 + row * 6 + 5] = 1;
                                } else {
                                    slotValues[0 + row * 6 + 5] = 0;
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
                            short player = (entry = entries[row + pageOffset])[0];
                            short team = entry[6];
                            if (player == GameState.ownRecord && team == GameState.ownBlock) {
                                team = entry[7];
                                player = entry[1];
                                slotValues[0 + row * 5 + 2] = 312;
                            } else {
                                slotValues[0 + row * 5 + 2] = 313;
                            }
                            // Position +4 takes element 8 as it is; position `row + 70` separately
                            // flags whether the number pair below exists.
                            slotValues[0 + row * 5 + 4] = entry[8];
                            if (team == GameState.EMPTY) {
                                writeTextId(134, player, -1);
                                slotValues[0 + row * 5] = bufferCounts[0] - 1;
                            } else {
                                // Unlike the other lists, a fixed 16 bytes are passed rather than
                                // a length scanned up to the first zero.
                                writeUtf8Text(GameState.records[team], 18 + player * 88, 16, 0, -1, false);
                                slotValues[0 + row * 5] = bufferCounts[0] - 1;
                            }
                            // Both values go into positions 228 and 229 just before `writeHeader`,
                            // and the row is marked 1 in `row + 70`; when either value is -1,
                            // message 4 is used and the mark is 0.
                            if (entry[3] != -1 && entry[4] != -1) {
                                slotValues[228] = entry[3];
                                slotValues[229] = entry[4];
                                writeHeader(-1);
                                slotValues[0 + row * 5 + 1] = bufferCounts[0] - 1;
                                slotValues[row + 70] = 1;
                            } else {
                                writeTextId(4, 0, -1);
                                slotValues[0 + row * 5 + 1] = bufferCounts[0] - 1;
                                slotValues[row + 70] = 0;
                            }
                            slotValues[164] = GameState.getRound(entry[2]);
                            slotValues[165] = GameState.getCount(entry[2]);
                            slotValues[166] = toFullYear(GameState.getYear(entry[2]));
                            writeScoreLine();
                            slotValues[0 + row * 5 + 3] = bufferCounts[0] - 1;
                        }
                        break;
                    case 25:
                        {
                            // Shows the defender's side name and block name in positions 87 and
                            // 88, like screen 17, but with no `EMPTY` branch: `browsedBlock` must
                            // index a record here.
                            int len;
                            for (len = 0; GameState.records[GameState.browsedBlock][len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[GameState.browsedBlock], 0, len, 0, -1, false);
                            slotValues[87] = bufferCounts[0] - 1;
                            int offset = 18 + 88 * GameState.browsedRecord;
                            int slotLength;
                            for (slotLength = 0; GameState.records[GameState.browsedBlock][offset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                            writeUtf8Text(GameState.records[GameState.browsedBlock], offset, slotLength, 0, -1, false);
                            slotValues[88] = bufferCounts[0] - 1;
                            int slotOffset = 18 + 88 * GameState.browsedRecord;
                            // Byte 39 of the defender's block goes into position 245, which the
                            // header had set from the current player's block; this pass runs
                            // later, so it replaces that value.
                            slotValues[245] = GameState.records[GameState.browsedBlock][slotOffset + 39];
                            break;
                        }
                    case 26:
                    case 27:
                        {
                            // Two independent side and index pairs fill positions 0 and 1, then 3
                            // and 4. An `EMPTY` side shows message 411 and variant `firstIndex`
                            // of message 134 instead of record names.
                            if (GameState.firstTeam == GameState.EMPTY) {
                                writeTextId(411, 0, -1);
                                slotValues[0] = bufferCounts[0] - 1;
                                writeTextId(134, GameState.firstIndex, -1);
                                slotValues[1] = bufferCounts[0] - 1;
                            } else {
                                int len;
                                for (len = 0; GameState.records[GameState.firstTeam][len] != 0 && len < 16; len++) {}
                                writeUtf8Text(GameState.records[GameState.firstTeam], 0, len, 0, -1, false);
                                slotValues[0] = bufferCounts[0] - 1;
                                int offset = 18 + 88 * GameState.firstIndex;
                                int slotLength;
                                for (slotLength = 0; GameState.records[GameState.firstTeam][offset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                                writeUtf8Text(GameState.records[GameState.firstTeam], offset, slotLength, 0, -1, false);
                                slotValues[1] = bufferCounts[0] - 1;
                            }
                            if (GameState.secondTeam == GameState.EMPTY) {
                                writeTextId(411, 0, -1);
                                slotValues[3] = bufferCounts[0] - 1;
                                writeTextId(134, GameState.secondIndex, -1);
                                slotValues[4] = bufferCounts[0] - 1;
                            } else {
                                int len;
                                for (len = 0; GameState.records[GameState.secondTeam][len] != 0 && len < 16; len++) {}
                                writeUtf8Text(GameState.records[GameState.secondTeam], 0, len, 0, -1, false);
                                slotValues[3] = bufferCounts[0] - 1;
                                int offset = 18 + 88 * GameState.secondIndex;
                                int slotLength;
                                for (slotLength = 0; GameState.records[GameState.secondTeam][offset + slotLength] != 0 && slotLength < 16; slotLength++) {}
                                writeUtf8Text(GameState.records[GameState.secondTeam], offset, slotLength, 0, -1, false);
                                slotValues[4] = bufferCounts[0] - 1;
                            }
                            break;
                        }
                    case 28:
                        {
                            // Position 0 gets the defender's side name; each row then uses two
                            // positions from 1 + row * 2 and seven from 102 + row * 7.
                            byte team = GameState.browsedBlock;
                            int statRow = 0;
                            int len;
                            for (len = 0; GameState.records[team][len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[team], 0, len, 0, -1, false);
                            slotValues[0] = bufferCounts[0] - 1;
                            for (int row = 0; row < pageSize && row + pageOffset < itemCount; row++) {
                                short[] entry = GameState.leagueTables[team][row + pageOffset];
                                int offset = 18 + 88 * entry[0];
                                writeUtf8Text(GameState.records[team], offset, 16, 0, -1, false);
                                slotValues[1 + (row << 1)] = bufferCounts[0] - 1;
                                // Marker 1 means the current player, and 5 means one of the last
                                // three items. For example, with `itemCount` 20, items 17 to 19
                                // get 5 unless one is the current player.
                                if (entry[0] == (short) GameState.ownRecord && team == GameState.ownBlock) {
                                    slotValues[1 + (row << 1) + 1] = 1;
                                } else if (row + pageOffset >= itemCount - 3 && row + pageOffset < itemCount) {
                                    slotValues[1 + (row << 1) + 1] = 5;
                                } else {
                                    slotValues[1 + (row << 1) + 1] = 0;
                                }
                                // Position +0 is the 1-based item number, +1 to +5 copy entry
                                // elements 1 to 5, and +6 is `entry[2] * 3 + entry[3]`. For
                                // example, 4 and 2 give 14.
                                slotValues[102 + statRow * 7] = row + pageOffset + 1;
                                slotValues[102 + statRow * 7 + 1] = entry[1];
                                slotValues[102 + statRow * 7 + 2] = entry[2];
                                slotValues[102 + statRow * 7 + 3] = entry[3];
                                slotValues[102 + statRow * 7 + 4] = entry[4];
                                slotValues[102 + statRow * 7 + 5] = entry[5];
                                slotValues[102 + statRow * 7 + 6] = entry[2] * 3 + entry[3];
                                statRow++;
                            }
                            break;
                        }
                    case 29:
                        // Positions 226 and 227 hold the selected item number (1-based) and the
                        // total count, also shown in slots 30 and 31.
                        slotValues[226] = selectedIndex + 1;
                        writeInt(slotValues[226], 30);
                        slotValues[227] = itemCount;
                        writeInt(slotValues[227], 31);
                        for (int row = 0; row < pageSize && row + pageOffset < itemCount; row++) {
                            int nameLength = byteLength(GameState.squadGrid[row], 0, 16);
                            writeUtf8Text(GameState.squadGrid[row], 0, nameLength, 0, -1, true);
                            slotValues[1 + (row << 1)] = bufferCounts[0] - 1;
                            // Bytes 19 and 18 of each record are side and block indices, read
                            // unsigned. A value of 255 in either means there is no link and
                            // message 547 is shown.
                            int team = GameState.squadGrid[row][19] & 0xff;
                            int player = GameState.squadGrid[row][18] & 0xff;
                            if (team != 255 && player != 255) {
                                int offset = 18 + player * 88;
                                int teamLength = byteLength(GameState.records[team], offset, 16);
                                writeUtf8Text(GameState.records[team], offset, teamLength, 0, -1, false);
                            } else {
                                writeTextId(547, 0, -1);
                            }
                            slotValues[1 + (row << 1) + 1] = bufferCounts[0] - 1;
                        }
                        break;
                    case 30:
                    case 33:
                    case 42:
                    case 44:
                    case 47:
                    case 48:
                    case 49:
                    case 68:
                        // These screens add nothing themselves; they only set `needsEvent`, so the
                        // event names are appended after every pass has run.
                        needsEvent = 1;
                        break;
                    case 31:
                        needsEvent = 1;
                        if (GameState.exportData != null) {
                            // `exportData` is walked past `teamCount` blocks, each a 4-byte length
                            // followed by that many bytes. For example, lengths 10 and 6 move
                            // `position` from 4 to 18 and then to 28. The text size is read at 28
                            // and the text starts at 32.
                            int position = 4;
                            for (int k = 0; k < MatchSimulator.lastValue; k++) {
                                position += EventForwarder.readIntBE(GameState.exportData, position) + 4;
                            }
                            int textSize = EventForwarder.readIntBE(GameState.exportData, position);
                            position += 4;
                            writeWrappedText(GameState.exportData, position, textSize, 0, -1);
                        } else {
                            writeString("", 0, -1);
                        }
                        // Position 16 points at the wrapped text or at the empty slot, and
                        // position 17 is set to 1 in both cases.
                        slotValues[16] = bufferCounts[0] - 1;
                        slotValues[17] = 1;
                        break;
                    case 32:
                        // Shows `slotValues[187]` in slot 30; like the other screens in this group
                        // it also requests the event names.
                        writeInt(slotValues[187], 30);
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
                        // marked ids from the record rather than from `teamRoles`.
                        if (GameState.records != null) {
                            writeInt(0, 30);
                            if (screen == 35) {
                                int nameLength = 0;
                                if (GameState.browsedBlock == GameState.EMPTY) {
                                    writeTextId(134, GameState.browsedRecord, -1);
                                } else {
                                    int offset = 18 + 88 * GameState.browsedRecord;
                                    for (; GameState.records[GameState.browsedBlock][offset + nameLength] != 0 && nameLength < 16; nameLength++) {}
                                    writeUtf8Text(GameState.records[GameState.browsedBlock], offset, nameLength, 0, -1, false);
                                }
                                slotValues[10] = bufferCounts[0] - 1;
                            }
                            int playerOffset = 18 + GameState.browsedRecord * 88;
                            short firstMarked;
                            short secondMarked;
                            short thirdMarked;
                            short fourthMarked;
                            // Screens 38 to 40 take the four ids from `MatchSimulator.teamRoles` for
                            // `homeSide`; note the order used here: elements 3, 1, 2 and 0 feed
                            // first, second, third and fourth.
                            if (screen != 35 && screen != 36) {
                                int home = MatchSimulator.homeSide;
                                firstMarked = MatchSimulator.teamRoles[home][3];
                                secondMarked = MatchSimulator.teamRoles[home][1];
                                fourthMarked = MatchSimulator.teamRoles[home][0];
                                thirdMarked = MatchSimulator.teamRoles[home][2];
                            } else {
                                byte[] record = GameState.records[GameState.browsedBlock];
                                // Each id is a big-endian short in the block's bytes 80 to 87. For
                                // example, bytes 0x01 and 0x2C read as 300.
                                firstMarked = (short) ((record[playerOffset + 86] & 0xff) << 8 | record[playerOffset + 87] & 0xff);
                                secondMarked = (short) ((record[playerOffset + 82] & 0xff) << 8 | record[playerOffset + 83] & 0xff);
                                thirdMarked = (short) ((record[playerOffset + 84] & 0xff) << 8 | record[playerOffset + 85] & 0xff);
                                fourthMarked = (short) ((record[playerOffset + 80] & 0xff) << 8 | record[playerOffset + 81] & 0xff);
                            }
                            int formationOffset = 18 + GameState.browsedRecord * 88;
                            byte formation = GameState.records[GameState.browsedBlock][formationOffset + 36];
                            new StringBuffer().append("Formation: ").append(formation).toString();
                            // The choice made here is also tested again per row, since only the
                            // current player's own rows carry the extra values read below.
                            entryTable = GameState.awaySquad;
                            entryFlags = GameState.lineups[1];
                            if (GameState.browsedBlock == GameState.ownBlock && GameState.browsedRecord == GameState.ownRecord) {
                                entryTable = GameState.homeSquad;
                                entryFlags = GameState.lineups[0];
                            }
                            // Per-row values use positions `row + base`, with bases 17, 28, 61 and
                            // every 11 from there up to 193, so rows 0 to 10 fit before one block
                            // reaches the next.
                            for (int row = 0; row + pageOffset < pageOffset + pageSize && row + pageOffset < itemCount; row++) {
                                slotValues[row + 61] = MatchSimulator.tacticTable[formation][row + pageOffset];
                                byte statIndex = -1;
                                byte[] playerData;
                                short playerId;
                                if (GameState.browsedBlock == GameState.ownBlock && GameState.browsedRecord == GameState.ownRecord) {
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
                                    playerId = GameState.playerId(GameState.ownBlock, GameState.ownRecord, row + pageOffset);
                                    if (currentMode == 38) {
                                        slotValues[row + 72] = playerData[31];
                                        slotValues[row + 193] = MatchSimulator.playerStats[statIndex][5];
                                    } else {
                                        slotValues[row + 72] = playerData[31];
                                        slotValues[row + 193] = GameState.bookings(playerData[30]);
                                    }
                                    slotValues[row + 94] = 0;
                                    // Bit value 4 of byte 30 sets the flag in `row + 94`; rows
                                    // that aren't the current player's get 0 in positions 72, 193
                                    // and 94.
                                    if ((playerData[30] & 4) != 0) {
                                        slotValues[row + 94] = 1;
                                    }
                                } else {
                                    playerData = MatchSimulator.decodeRecord(playerId = GameState.playerId(GameState.browsedBlock, GameState.browsedRecord, row + pageOffset), GameState.stateData);
                                    slotValues[row + 72] = 0;
                                    slotValues[row + 193] = 0;
                                    slotValues[row + 94] = 0;
                                }
                                writeUtf8Text(playerData, 0, 16, 0, -1, true);
                                slotValues[row + 83] = bufferCounts[0] - 1;
                                byte attribute = playerData[24];
                                slotValues[row + 17] = attribute;
                                // `predictValue` is given the tactic entry just stored in `row +
                                // 61`, so that position must be set first.
                                int slotValue = predictValue(playerData, slotValues[row + 61]);
                                slotValues[row + 182] = slotValue;
                                // With a mapped index the value comes from element 2 of
                                // `playerStats`; otherwise it is byte 28 shifted left by 8. For
                                // example, 3 becomes 768.
                                if (statIndex >= 0) {
                                    slotValues[row + 206] = MatchSimulator.playerStats[statIndex][2];
                                } else {
                                    slotValues[row + 206] = playerData[28] << 8;
                                }
                                // Every screen but 39 sets four 0 or 1 flags, one per marked id.
                                // Screen 39 shows element 0 of `playerStats` divided by 100, which
                                // Java truncates toward zero (-250 gives -2), and chooses variant
                                // 1 of message 496 for negative values.
                                if (screen != 39) {
                                    slotValues[row + 138] = firstMarked == playerId ? 1 : 0;
                                    slotValues[row + 149] = secondMarked == playerId ? 1 : 0;
                                    slotValues[row + 160] = thirdMarked == playerId ? 1 : 0;
                                    slotValues[row + 171] = fourthMarked == playerId ? 1 : 0;
                                } else if (screen == 39) {
                                    slotValues[row + 127] = MatchSimulator.playerStats[statIndex][0] / 100;
                                    writeInt(slotValues[row + 127], 30);
                                    if (MatchSimulator.playerStats[statIndex][0] < 0) {
                                        writeTextId(496, 1, -1);
                                        slotValues[row + 116] = bufferCounts[0] - 1;
                                    } else {
                                        writeTextId(496, 0, -1);
                                        slotValues[row + 116] = bufferCounts[0] - 1;
                                    }
                                }
                                // The row at the `dragSource` index gets 1; other rows get 5 when
                                // the low three bits of byte 31 are non-zero, and 0 when they are
                                // zero.
                                if (dragSource != row + pageOffset) {
                                    if ((playerData[31] & 7) == 0) {
                                        slotValues[row + 28] = 0;
                                    } else {
                                        slotValues[row + 28] = 5;
                                    }
                                } else {
                                    slotValues[row + 28] = 1;
                                }
                                // Row colour by rating
                                switch (GameState.slotPosition(formation, row + pageOffset)) {
                                    // Ratings 0 to 4 each store a fixed value in `row + 105`; any
                                    // other rating leaves that position unchanged from before.
                                    case 0:
                                        slotValues[row + 105] = 12355349;
                                        break;
                                    case 1:
                                        slotValues[row + 105] = 1094478;
                                        break;
                                    case 2:
                                        slotValues[row + 105] = 2663930;
                                        break;
                                    case 3:
                                        slotValues[row + 105] = 15478582;
                                        break;
                                    case 4:
                                        slotValues[row + 105] = 1118240;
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
                                short recordId = EventForwarder.readShortFromArray(MatchSimulator.recordBuffer, entryIndex * 5 + 1);
                                short team = MatchSimulator.recordBuffer[entryIndex * 5 + 3];
                                int flags = MatchSimulator.recordBuffer[entryIndex * 5 + 4] & 0xff;
                                short number = MatchSimulator.recordBuffer[entryIndex * 5];
                                int rowIndex;
                                // Side 0 looks up the id between `firstTeamBlock` and `firstTeamRecord`,
                                // and any other side between C and D.
                                if (team == 0) {
                                    rowIndex = GameState.slotIndex(GameState.firstTeamBlock, GameState.firstTeamRecord, recordId);
                                } else {
                                    rowIndex = GameState.slotIndex(GameState.secondTeamBlock, GameState.secondTeamRecord, recordId);
                                }
                                slotValues[row + 42] = 0;
                                // For the home side the found index is remapped through
                                // `lineups[0]` before the name lookup, and `row + 42` is set to 1.
                                if (team == MatchSimulator.homeSide) {
                                    rowIndex = GameState.lineups[0][rowIndex];
                                    slotValues[row + 42] = 1;
                                }
                                writeUtf8Text(MatchSimulator.teamRows(team)[rowIndex], 0, 16, 0, -1, true);
                                slotValues[19 + (row << 1)] = bufferCounts[0] - 1;
                                slotValues[18 + (row << 1)] = number;
                                slotValues[row + 233] = flags;
                            }
                        }
                        break;
                    case 52:
                        {
                            // Values from `stateData` fill slot 30 and positions 11 to 13: element 26
                            // as a number, the name at the start, variant element 24 of message
                            // 207, and the pool string for element 25.
                            slotValues[232] = GameState.stateData[26];
                            writeInt(slotValues[232], 30);
                            int statsLength;
                            for (statsLength = 0; GameState.stateData[statsLength] != 0 && statsLength < 16; statsLength++) {}
                            writeUtf8Text(GameState.stateData, 0, statsLength, 0, -1, true);
                            slotValues[11] = bufferCounts[0] - 1;
                            writeTextId(207, GameState.stateData[24], -1);
                            slotValues[12] = bufferCounts[0] - 1;
                            int poolOffset = MatchSimulator.recordOffset(GameState.stateData[25]);
                            writeUtf8Text(MatchSimulator.stringPool, poolOffset + 1, MatchSimulator.stringPool[poolOffset], 0, -1, false);
                            slotValues[13] = bufferCounts[0] - 1;
                            break;
                        }
                    case 53:
                        // Positions 39 to 43 get 7 to 11 when `stateData[24]` is zero and 0 to 4
                        // otherwise; positions 45 to 49 copy `stateData` elements 16 to 20.
                        for (int k = 0; k < 5; k++) {
                            if (GameState.stateData[24] == 0) {
                                slotValues[k + 39] = k + 7;
                            } else {
                                slotValues[k + 39] = k;
                            }
                            slotValues[k + 45] = GameState.stateData[k + 16];
                        }
                        break;
                    case 54:
                        {
                            int len = 0;
                            // The row index comes from `slotIndex` with `recordIds[5]`, and
                            // positions 100 to 103 pick variants of message 616 for slots 31 to
                            // 34.
                            int rowIndex = GameState.slotIndex(GameState.ownBlock, GameState.ownRecord, GameState.recordIds[5]);
                            for (; GameState.homeSquad[rowIndex][len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.homeSquad[rowIndex], 0, len, 0, 30, true);
                            writeTextId(616, slotValues[100], 31);
                            writeTextId(616, slotValues[101], 32);
                            writeTextId(616, slotValues[102], 33);
                            writeTextId(616, slotValues[103], 34);
                            break;
                        }
                    case 61:
                        writeString(versionText, 0, -1);
                        break;
                    case 64:
                    case 65:
                        {
                            // Screen 65 forces the index to -1, so all three fields show their
                            // committed buffers and none shows an edit copy.
                            int editIndex = cursorPos;
                            if (screen == 65) {
                                editIndex = -1;
                            }
                            char[] firstChars;
                            int firstLength = charLength(firstChars = editIndex == 0 ? labelBufferA : titleChars, 0, 8);
                            buffer.setLength(firstLength);
                            for (int k = 0; k < firstLength; k++) {
                                buffer.setCharAt(k, firstChars[k]);
                            }
                            storeBuffer(0, -1);
                            slotValues[0] = bufferCounts[0] - 1;
                            char[] secondChars;
                            int secondLength = charLength(secondChars = editIndex == 1 ? hintChars2 : hintChars, 0, 8);
                            buffer.setLength(secondLength);
                            for (int k = 0; k < secondLength; k++) {
                                buffer.setCharAt(k, secondChars[k]);
                            }
                            storeBuffer(0, -1);
                            slotValues[1] = bufferCounts[0] - 1;
                            char[] thirdChars;
                            // The third field is limited to 11 chars, against 8 for the first two.
                            int thirdLength = charLength(thirdChars = editIndex == 2 ? altChars : footerBuffer, 0, 11);
                            buffer.setLength(thirdLength);
                            for (int k = 0; k < thirdLength; k++) {
                                buffer.setCharAt(k, thirdChars[k]);
                            }
                            storeBuffer(0, -1);
                            slotValues[2] = bufferCounts[0] - 1;
                            break;
                        }
                    case 66:
                    case 67:
                        // `getStat6` and `getStat7` give side indices and `getStat3` and
                        // `getStat4` block indices; an `EMPTY` side uses message 134 with the
                        // index as variant.
                        if (getStat6() == GameState.EMPTY) {
                            writeTextId(134, getStat3(), -1);
                            slotValues[10] = bufferCounts[0] - 1;
                        } else {
                            int offset = 18 + 88 * getStat3();
                            int len;
                            for (len = 0; GameState.records[getStat6()][offset + len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[getStat6()], offset, len, 0, -1, false);
                            slotValues[10] = bufferCounts[0] - 1;
                        }
                        if (getStat7() == GameState.EMPTY) {
                            writeTextId(134, getStat4(), -1);
                            slotValues[11] = bufferCounts[0] - 1;
                        } else {
                            int offset = 18 + 88 * getStat4();
                            int len;
                            for (len = 0; GameState.records[getStat7()][offset + len] != 0 && len < 16; len++) {}
                            writeUtf8Text(GameState.records[getStat7()], offset, len, 0, -1, false);
                            slotValues[11] = bufferCounts[0] - 1;
                        }
                        // Masking with 3 keeps position 12 in the range 0 to 3.
                        slotValues[12] = getStat5() & 3;
                        break;
                    default:
                        break;
                }
            }
            short[] event;
            // Runs once after all passes, so it overwrites positions 0 to 5 set by any pass. It
            // needs a requesting screen and an `matchInfo` whose element 0 is 2.
            if (needsEvent == 1 && (event = GameState.matchInfo) != null && event[0] == 2) {
                if (event[6] == GameState.EMPTY) {
                    writeTextId(134, event[3], -1);
                    slotValues[0] = bufferCounts[0] - 1;
                } else {
                    int len = 0;
                    // These names start 16 bytes into the block and are limited to 8 bytes, unlike
                    // the 16-byte names at the start of the block.
                    int offset = 18 + 88 * event[3] + 16;
                    for (; GameState.records[event[6]][offset + len] != 0 && len < 8; len++) {}
                    writeUtf8Text(GameState.records[event[6]], offset, len, 0, -1, false);
                    slotValues[0] = bufferCounts[0] - 1;
                }
                if (event[7] == GameState.EMPTY) {
                    writeTextId(134, event[4], -1);
                    slotValues[1] = bufferCounts[0] - 1;
                } else {
                    int len = 0;
                    int offset = 18 + 88 * event[4] + 16;
                    for (; GameState.records[event[7]][offset + len] != 0 && len < 8; len++) {}
                    writeUtf8Text(GameState.records[event[7]], offset, len, 0, -1, false);
                    slotValues[1] = bufferCounts[0] - 1;
                }
                // When the first participant is the current player on the current side, positions
                // 2 and 4 get 21 and 22; otherwise they are swapped.
                if (event[3] == GameState.ownRecord && event[6] == GameState.ownBlock) {
                    slotValues[2] = 21;
                    slotValues[4] = 22;
                } else {
                    slotValues[2] = 22;
                    slotValues[4] = 21;
                }
                // Byte 39 of each participant's block, at 18 + 88 * index + 39, goes into
                // positions 3 and 5.
                int firstOffset = 18 + 88 * event[3] + 39;
                slotValues[3] = GameState.records[event[6]][firstOffset];
                int secondOffset = 18 + 88 * event[4] + 39;
                slotValues[5] = GameState.records[event[7]][secondOffset];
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

    private static CharSlice cursorTile = new CharSlice((byte)0);

    private static void buildMenu() {
        short index1 = 0;
        short index2 = 0;
        int numButtons = 0;
        short index3 = 0;
        int numEntries = GameState.scheduleCounts[GameState.ownBlock] + 3;

        try {
            while (numButtons < 5 && GameState.ownCupTies[numButtons] != null) {
                numButtons++;
                numEntries++;
            }

            for (int i = 0; i < 4 && GameState.ownLeagueCupTies[i] != null; i++) {
                numEntries++;
            }

            for (int i = 0; i < 60; i++) {
                entries[i] = null;
            }

            for (int slot = 0; slot < numEntries; slot++) {
                if (slot < 3) {
                    entries[slot] = GameState.friendlies[slot];
                } else {
                    short[] entry = null;

                    if (index1 < GameState.scheduleCounts[GameState.ownBlock]) {
                        entry = GameState.scheduleRows[index1];
                        index1++;
                    }

                    if (index2 <= GameState.ownCupLastRound && index2 < 5) {
                        if (entry != null) {
                            int result = GameState.compareDay(entry[2], GameState.ownCupTies[index2][2]);

                            if (result == 2) {
                                entry = GameState.ownCupTies[index2];
                                index2++;
                                index1--;
                            }
                        } else if (GameState.hasExtraRow((short)GameState.ownRecord, (short)GameState.ownBlock, (byte)index2)) {
                            entry = GameState.ownCupTies[index2];
                            index2++;
                        }
                    }

                    if (index3 <= GameState.ownLeagueCupLastRound && index3 < 4 && GameState.ownLeagueCupTies[index3] != null) {
                        if (entry != null) {
                            int result = GameState.compareDay(entry[2], GameState.ownLeagueCupTies[index3][2]);

                            if (result == 2) {
                                entry = GameState.ownLeagueCupTies[index3];
                                index3++;
                                index1--;
                            }
                        } else if (GameState.hasBonusRow((short)GameState.ownRecord, (short)GameState.ownBlock, (byte)index3)) {
                            entry = GameState.ownLeagueCupTies[index3];
                            index3++;
                        }
                    }

                    if (entry != null) {
                        (new StringBuffer()).append("added : ").append(slot).toString();
                        entries[slot] = entry;
                    }
                }
            }

            if (returnMode == 5) {
                for (int slot = 0; slot < numEntries; slot++) {
                    if (entries[slot] != null) {
                        int order = GameState.compareDay(entries[slot][2], GameState.currentDay);

                        if (order == 2 || order == 1) {
                            lastSlotIndex = (byte)slot;
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Formats the absolute value, putting the separator between groups of three digits.
    private static String formatNumber(int value, char[] suffixChars) {
        String result = new String("");
        String prefix = new String(suffixChars);
        int digitCount = 0;

        if (value < 0) {
            value = -value;
        }

        int singleDigit;

        do {
            singleDigit = value % 10;
            result = (new String((new StringBuffer()).append("").append(singleDigit).toString())).concat(result);
            value /= 10;
            ++digitCount;

            if (digitCount == 3 && value > 0) {
                digitCount = 0;
                result = prefix.concat(result);
            }
        } while (value > 0);

        return result;
    }

    private static void writeUtf8Text(byte[] data, int offset, int length, int bufferIndex, int destIndex, boolean utf8) {
        int bytesConsumed = length;
        buffer.setLength(length);

        for (int i = 0; i < length; i++) {
            char ch;

            if (utf8 && (data[offset] & 0x80) != 0) {
                int byteCount;
                for (byteCount = 1; (data[offset] & 1 << 7 - byteCount) != 0 && byteCount < 7; byteCount++) {
                }

                int ucs16Value = data[offset] & (1 << 7 - byteCount) - 1;
                while (byteCount > 1) {
                    ucs16Value = ucs16Value << 6 | data[offset + 1] & 0x3f;
                    --bytesConsumed;
                    --byteCount;
                    ++offset;
                }

                ch = (char)ucs16Value;
                ++offset;
            } else {
                ch = (char)(data[offset++] & 0xff);
            }

            buffer.setCharAt(i, ch);

            if (ch == '\u0000') {
                bytesConsumed = i;
                break;
            }
        }

        buffer.setLength(bytesConsumed);
        storeBuffer(bufferIndex, destIndex);
    }

    // Copies the text into the buffer, replacing known tokens with an escaped glyph code.
    private static void writeWrappedText(byte[] data, int offset, int length, int bufferIndex, int destIndex) {
        buffer.setLength(0);

        for (int i = 0; i < length; i++) {
            int wordStart = offset + i;
            int wordLength = 0;

            do {
                ++wordLength;
            } while (wordStart + wordLength - offset < length
                && (data[wordStart + wordLength] & 0xff) != ' '
                && (data[wordStart + wordLength] & 0xff) != ',' && (data[wordStart + wordLength] & 0xff) != '.' && (data[wordStart + wordLength] & 0xff) != '!' && (data[wordStart + wordLength] & 0xff) != '\'' && (data[wordStart + wordLength] & 0xff) != '?' && (countryLoaded || (data[wordStart + wordLength] & 0xff) != 160) && (!countryLoaded || (data[wordStart + wordLength] & 0xff) != 194 || (data[wordStart + wordLength + 1] & 0xff) != 160) && (data[wordStart + wordLength] & 0xff) != 0 && (data[wordStart + wordLength] & 0xff) != 10 && (data[wordStart + wordLength] & 0xff) != 13);

            int side;
            int matchLength;

            // A leading "<digit>-" selects the side for the token that follows.
            if (i + 1 < length && (data[offset + i] & 0xff) >= '0' && (data[offset + i] & 0xff) <= '9' && (data[offset + i + 1] & 0xff) == '-') {
                side = data[wordStart] - 48 - 1 ^ MatchSimulator.side;
                wordStart = wordStart + 2;
                matchLength = wordLength - 2;
            } else {
                side = MatchSimulator.side;
                matchLength = wordLength;
            }

            boolean matched = false;

            for (int slotIndex = 0; slotIndex < MatchSimulator.defaultLevel; ++slotIndex) {
                byte[] token = MatchSimulator.playerPositions[slotIndex];
                boolean equal = matchLength == MatchSimulator.playerPositions[slotIndex].length;

                for (int k = 0; equal && k < matchLength; k++) {
                    if (data[wordStart + k] != token[k]) {
                        equal = false;
                    }
                }

                if (equal) {
                    int partial;

                    if (slotIndex != 41 && slotIndex != 44) {
                        if (slotIndex == 48 || slotIndex == 49) {
                            partial = GameState.firstTeamRecord == GameState.ownRecord && GameState.firstTeamBlock == GameState.ownBlock ? 0 : 1;
                            side = partial;
                        }
                    } else {
                        partial = MatchSimulator.side ^ 1;
                        side = partial;
                    }

                    matched = true;

                    buffer.appendText("\\");

                    partial = MatchSimulator.chooseSlot(slotIndex, side, side == 0 ? (int)GameState.firstTeamFormation : (int)GameState.secondTeamFormation);

                    buffer.appendText((new StringBuffer()).append("").append((char)(partial + 48 + side * 20)).toString());
                    i += wordLength - 1;
                }
            }

            if (!matched) {
                char ch;
                if ((ch = (char)(data[offset + i] & 0xff)) == '\\') {
                    ch = '|';
                }

                if (countryLoaded && (data[offset + i] & 0x80) != 0) {
                    int byteCount;
                    for (byteCount = 1; (data[offset + i] & 1 << 7 - byteCount) != 0 && byteCount < 7; byteCount++) {
                    }

                    int value = data[offset + i] & (1 << 7 - byteCount) - 1;

                    while (byteCount > 1) {
                        ++i;
                        value = value << 6 | data[offset + i] & 0x3f;
                        --byteCount;
                    }

                    ch = (char)value;
                }

                if (ch != 146 && ch != 8217) {
                    if (ch != 133 && ch != 8230) {
                        buffer.appendText((new StringBuffer()).append("").append(ch).toString());
                    } else {
                        buffer.appendText("...");
                    }
                } else {
                    buffer.appendText("\'");
                }
            }
        }

        int nextIndex = bufferCounts[0];
        bufferCounts[0]++;
        buffers[0][nextIndex] = null;
        buffers[0][nextIndex] = buffer.withPalette(buffers[1]);
    }

    private static void writeTextId(int textId, int fallback, int destIndex) {
        currentImage = getImage(textId, fallback);
        buffer.setLength(0);
        buffer.appendSlice(currentImage);
        storeBuffer(0, destIndex);
    }

    private static void writeString(String text, int bufferIndex, int destIndex) {
        buffer.setLength(0);
        buffer.appendText(text);
        storeBuffer(bufferIndex, destIndex);
    }

    private static void writeScoreLine() {
        currentImage = getImage(311, 0);
        buffer.setLength(0);
        buffer.appendInt(slotValues[164]);
        buffer.appendSlice(currentImage);
        buffer.appendInt(slotValues[165]);
        buffer.appendSlice(currentImage);

        if (slotValues[166] < 10) {
            buffer.appendInt(0);
        }

        buffer.appendInt(slotValues[166]);
        storeBuffer(0, -1);
    }

    public static void writeHeader(int destIndex) {
        currentImage = getImage(275, 0);
        buffer.setLength(0);
        buffer.appendInt(slotValues[228]);
        buffer.appendSlice(currentImage);
        buffer.appendInt(slotValues[229]);
        storeBuffer(0, destIndex);
    }

    public static void writeInt(int value, int destIndex) {
        buffer.setLength(0);
        buffer.appendInt(value);
        storeBuffer(0, destIndex);
    }

    // Stores a copy of the buffer; a destination of -1 appends after the last stored entry.
    private static int storeBuffer(int bufferIndex, int destIndex) {
        int resolvedIndex = destIndex;

        if (destIndex == -1) {
            resolvedIndex = bufferCounts[bufferIndex];
            ++bufferCounts[bufferIndex];
        } else if (destIndex >= bufferCounts[bufferIndex]) {
            bufferCounts[bufferIndex] = destIndex + 1;
        }

        try {
            buffers[bufferIndex][resolvedIndex] = null;
            buffers[bufferIndex][resolvedIndex]
                = buffer.copy();
        } catch (Exception ex) {
            (new StringBuffer()).append("*** Blam: ").append(resolvedIndex)
                .toString();
        }

        return resolvedIndex;
    }

    private static void updateFlags() {
        for (int i = 0; i < pageSize; i++) {
            GameState.setPageRow(MatchSimulator.decodeRecord(GameState.entryIds[pageOffset + i], GameState.stateData), GameState.entryIds[pageOffset + i], i);
        }

        slotValues[252] = 0;

        if (itemCount > pageOffset + pageSize) {
            slotValues[252] = 1;
        }

        slotValues[251] = 0;

        if (pageOffset > 0) {
            slotValues[251] = 1;
        }
    }

    public static void ensureChunks() {
        try {
            for (int i = 0; i < 4; i++) {
                if (!RecordStorage.hasRecord(i + 1)) {
                    RecordStorage.createRecord(i + 1);
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void loadNextChunk() {
        try {
            byte[] buffer = RecordStorage.readRecord(GameState.chunkIndex + 1);
            System.arraycopy(buffer, 0, GameState.chunkData, 0, buffer.length);
            GameState.chunkLength = 0;
            ++GameState.chunkIndex;
        } catch (Exception ex) {
            (new StringBuffer()).append("Can't load RMS Chunk ").append(GameState.chunkIndex).toString();
        }
    }

    public static void saveCurrentChunk() {
        try {
            RecordStorage.createRecord(GameState.chunkIndex + 1);
        } catch (Exception ex) {
        }

        try {
            byte[] buffer = new byte[GameState.chunkLength];
            System.arraycopy(GameState.chunkData, 0, buffer, 0, GameState.chunkLength);
            RecordStorage.writeRecord(GameState.chunkIndex + 1, buffer);
            GameState.chunkLength = 0;
            ++GameState.chunkIndex;
        } catch (Exception ex) {
        }
    }

    private static int toFullYear(int year) {
        return year + 2000;
    }

    private static int getStat3() {
        return GameState.matchInfo[3];
    }

    private static int getStat4() {
        return GameState.matchInfo[4];
    }

    private static int getStat6() {
        return GameState.matchInfo[6];
    }

    private static int getStat7() {
        return GameState.matchInfo[7];
    }

    private static int getStat5() {
        return GameState.matchInfo[5];
    }

    private static int copyText(char[] outBuffer, int offset, int maxLength, int imageIndex) {
        currentImage = getImage(542, imageIndex);
        int len = currentImage.length();

        for (int i = 0; i < len; i++) {
            outBuffer[offset++] = currentImage.charAt(i);
        }

        outBuffer[offset] = 0;
        return len;
    }

    private static int getOrdinalIndex(int value) {
        if (value < 0) {
            value = -value;
        }

        int ordinal = ordinalTable[value % 10];

        if (value > 10) {
            while (value > 100) {
                value %= 100;
            }

            if (value == 11) {
                ordinal = 3;
            } else if (value == 12) {
                ordinal = 3;
            } else if (value == 13) {
                ordinal = 3;
            }
        }

        return ordinal;
    }

    // Tints the PNG palette towards the given RGB colour and builds a sprite from the result.
    private static Sprite loadTintedSprite(String path, int baseColor, int fadeSteps) {
        int color = baseColor;
        int imageIndex = ResourceLoader.resourceLength(path + ".png");
        byte[] rgb = new byte[3];
        byte[] packed = ResourceLoader.readResource(path + ".png");

        if (fadeSteps <= 0) {
            fadeSteps = 256;
        }

        for (int i = 2; i >= 0; i--) {
            rgb[i] = (byte)color;
            color >>= 8;
        }

        int pixelStart = Sprite.paletteOffset(packed, imageIndex);
        int availablePixels = ((packed[pixelStart - 6] & 255) << 8 | packed[pixelStart - 5] & 255) / 3;

        if (availablePixels < fadeSteps) {
            fadeSteps = availablePixels;
        }

        int pixelIndex = pixelStart;

        for (int p = 0; p < fadeSteps; p++) {
            int brightness = (packed[pixelIndex] & 255) + (packed[pixelIndex + 2] & 255) >> 1;

            if (brightness <= 128) {
                for (int ch = 0; ch < 3; ch++) {
                    packed[pixelIndex + ch] = (byte)((rgb[ch] & 255) * brightness / 128);
                }
            } else {
                for (int ch = 0; ch < 3; ch++) {
                    packed[pixelIndex + ch] = (byte)((brightness - 128) * (255 - (rgb[ch] & 255) << 8) / 128 >> 8);
                    packed[pixelIndex + ch] += rgb[ch];
                }
            }

            pixelIndex += 3;
        }

        Sprite.updatePalette(packed, pixelStart);
        return Sprite.create(packed, imageIndex, path + ".spr");
    }

    // Draws a bar from a left cap, a repeated middle piece and a right cap.
    private static void drawSegmentedBar(int x, int y, int width, Sprite sprite, int style, int flags, int totalWidth) {
        int[] partWidths = {0, 0, 0};
        int[] frameOrder = new int[]{0, 0, 0};
        frameOrder[0] = 0;
        frameOrder[1] = 1;
        frameOrder[2] = 2;

        for (int i = 0; i < 3; ++i) {
            partWidths[i] = sprite.frameWidth(frameOrder[i]);
        }

        int currentX = x;

        for (int i = 0; i < 3; ++i) {
            int pieces = 1;
            int leftover = 0;

            if (i == 1) {
                pieces = (width - (partWidths[0] + partWidths[2])) / partWidths[1] + 1;
                leftover = currentX + pieces * partWidths[i] - (x + width - partWidths[2]);
            }

            while (pieces > 0) {
                sprite.draw(canvas, currentX, y, frameOrder[i], 0, 20);
                currentX += partWidths[i] - leftover;
                --pieces;
                leftover = 0;
            }

            if (i == 1) {
                currentX = x + width - partWidths[2];
            }
        }

    }

    public static void loadMatchBars(int leftHome, int rightHome) {
        buttonSprites[0] = null;
        buttonSprites[0] = loadTintedSprite("/match_colour_bar", leftHome, 0);

        arrowSprites[0] = null;
        arrowSprites[0] = loadTintedSprite("/match_arrow", leftHome, 0);

        buttonSprites[1] = null;
        buttonSprites[1] = loadTintedSprite("/match_colour_bar", rightHome, 0);

        arrowSprites[1] = null;
        arrowSprites[1] = loadTintedSprite("/match_arrow", rightHome, 0);
    }

    public static void setIconB(int homeTeam) {
        if (homeTeam != indexB) {
            indexB = homeTeam;
            sprites[22] = null;

            if (indexA == indexB) {
                sprites[22] = sprites[21];
            } else {
                logBuffer.setLength(0);
                logBuffer.insert(0, "/mlb00.spr");
                logBuffer.setCharAt(4, (char)(48 + indexB / 10));
                logBuffer.setCharAt(5, (char)(48 + indexB % 10));
                sprites[22] = Sprite.load(logBuffer.toString());
            }
        }
    }

    private static void setIconA(int transferType) {
        if (transferType != indexA) {
            indexA = transferType;
            sprites[21] = null;

            if (indexA == indexB) {
                sprites[21] = sprites[22];
            } else {
                logBuffer.setLength(0);
                logBuffer.insert(0, "/mlb00.spr");
                logBuffer.setCharAt(4, (char)(48 + transferType / 10));
                logBuffer.setCharAt(5, (char)(48 + transferType % 10));
                sprites[21] = Sprite.load(logBuffer.toString());
            }
        }
    }

    // Draws the six attribute values as a hexagon over the wheel sprite.
    private static void drawHexWheel(GraphicsWrapper graphics, int centerX, int centerY, int radius) {
        int[] points = new int[12];
        int[] vertexOrder = new int[]{3, 0, 4, 1, 5, 2};
        int[] values = new int[6];
        int halfHeight = sprites[13].frameHeight(0) >> 1;
        graphics.setClip(0, 0, 240, 320);
        int spriteX = centerX - sprites[13].frameWidth(0) / 2;
        int spriteY = centerY - halfHeight;
        int offsetX = sprites[13].frameOffsetX(0);
        int offsetY = sprites[13].frameOffsetY(0);
        sprites[13].draw(graphics, spriteX + offsetX, spriteY + offsetY, 0, 0, 20);
        sprites[13].draw(graphics, spriteX + offsetX, spriteY + offsetY, activeIndex + 1, 0, 20);
        byte[] statTable;

        if (dragSource != -1 && altData != null) {
            statTable = altData;
        } else {
            statTable = GameState.stateData;
        }

        values[0] = statTable[16];
        values[1] = statTable[18];
        values[2] = statTable[21];
        values[3] = statTable[22];
        values[4] = statTable[23];
        values[5] = statTable[17];
        graphics.setColor(15391244);
        int vertex = 0;

        int step;
        int idx;

        for (step = 0; step < 3; ++step) {
            for (idx = 0; idx < 2; ++idx) {
                int valueIndex = vertexOrder[vertex];
                int length = EventForwarder.min(values[valueIndex], 100);
                length = (EventForwarder.max(length, 40) - 40) * halfHeight / 60;
                int sign;

                if (idx == 0) {
                    sign = 1;
                } else {
                    sign = -1;
                }

                points[valueIndex << 1] = centerX + sign * (length * RandomSource.cos((step << 8) / 3) >> 16);
                points[(valueIndex << 1) + 1] = centerY + sign * (length * RandomSource.sin((step << 8) / 3) >> 16);
                ++vertex;
            }
        }

        for (vertex = 0; vertex < 6; ++vertex) {
            int x = points[vertex << 1];
            int y = points[(vertex << 1) + 1];

            int nextX;
            int nextY;

            if (vertex == 5) {
                nextX = points[0];
                nextY = points[1];
            } else {
                nextX = points[vertex + 1 << 1];
                nextY = points[(vertex + 1 << 1) + 1];
            }

            graphics.drawLine(x, y, nextX, nextY);
        }

        if (altData != null && dragSource != selectedIndex) {
            statTable = GameState.stateData;
            values[0] = statTable[16];
            values[1] = statTable[18];
            values[2] = statTable[21];
            values[3] = statTable[22];
            values[4] = statTable[23];
            values[5] = statTable[17];
            graphics.setColor(16600367);
            vertex = 0;

            for (step = 0; step < 3; ++step) {
                for (idx = 0; idx < 2; ++idx) {
                    int valueIndex = vertexOrder[vertex];
                    int length = EventForwarder.min(values[valueIndex], 100);
                    length = (EventForwarder.max(length, 40) - 40) * halfHeight / 60;
                    int sign;

                    if (idx == 0) {
                        sign = 1;
                    } else {
                        sign = -1;
                    }

                    points[valueIndex << 1] = centerX + sign * (length * RandomSource.cos((step << 8) / 3) >> 16);
                    points[(valueIndex << 1) + 1] = centerY + sign * (length * RandomSource.sin((step << 8) / 3) >> 16);
                    ++vertex;
                }
            }

            for (vertex = 0; vertex < 6; ++vertex) {
                int x = points[vertex << 1];
                int y = points[(vertex << 1) + 1];

                int nextX;
                int nextY;

                if (vertex == 5) {
                    nextX = points[0];
                    nextY = points[1];
                } else {
                    nextX = points[vertex + 1 << 1];
                    nextY = points[(vertex + 1 << 1) + 1];
                }

                graphics.drawLine(x, y, nextX, nextY);
            }
        }

    }

    /*
     * Unpacks per-slot records in GameState.records, each starting at 18 plus 88 times its row, into
     * layout values, palette colours and a shirt sprite. Layout loading copies six values from
     * GameState.layoutValues into GameState and derived entries of slotValues. Colour helpers map
     * record bytes through GameState.valueTable. All state is static and shared, so GameState
     * arrays, langTable and slotValues must be filled first.
     */
    

    /**
     * Entries hold six values, three per row; for row 1, column 2 reading starts at (1*3+2)*6 = 30.
     * The fifth value picks which side becomes the active slot, and slotValues 51 to 56 are written
     * as mirrored pairs.
     */
    private static void loadBlockLayout(int row, int column)
    {
        int index = (row * 3 + column) * 6;
        GameState.firstTeam = GameState.layoutValues[index++];
        GameState.firstIndex = GameState.layoutValues[index++];
        GameState.secondTeam = GameState.layoutValues[index++];
        GameState.secondIndex = GameState.layoutValues[index++];
        int activeTeam = GameState.layoutValues[index++];
        GameState.optionLevel = GameState.layoutValues[index++];
        int leftBase = 18 + 88 * GameState.firstIndex;
        slotValues[2] = GameState.records[GameState.firstTeam][leftBase + 39];
        int rightBase = 18 + 88 * GameState.secondIndex;
        slotValues[5] = GameState.records[GameState.secondTeam][rightBase + 39];
        if(activeTeam == 0)
        {
            GameState.ownBlock = GameState.firstTeam;
            GameState.ownRecord = GameState.firstIndex;
            slotValues[51] = 2;
            slotValues[54] = 0;
            slotValues[52] = 1;
            slotValues[55] = 0;
            setIconA(GameState.records[GameState.firstTeam][leftBase + 38]);
            setIconB(GameState.records[GameState.secondTeam][rightBase + 38]);
            slotValues[53] = 21;
            slotValues[56] = 22;
        } else
        {
            GameState.ownBlock = GameState.secondTeam;
            GameState.ownRecord = GameState.secondIndex;
            slotValues[51] = 0;
            slotValues[54] = 2;
            slotValues[52] = 0;
            slotValues[55] = 1;
            setIconA(GameState.records[GameState.secondTeam][rightBase + 38]);
            setIconB(GameState.records[GameState.firstTeam][leftBase + 38]);
            slotValues[53] = 22;
            slotValues[56] = 21;
        }
        // Reset first so a clear bit for row leaves 0, not a value from an earlier call.
        slotValues[57] = 0;
        if((langTable[column + 21] & 1 << row) != 0)
            slotValues[57] = 1;
    }

    private static void loadShirtSprite(int team, int blockIndex){
        int colors[] = new int[5];
        int pair[] = new int[2];
        fillKitColors(colors, team, blockIndex, 0);

        // Three zero bytes, then 4 colours times 3 shades times 3 bytes: 3 + 36 = 39.
        byte shirtPalette[] = new byte[39];
        int pos = 0;
        for(int k = 0; k < 3; k++)
            shirtPalette[pos++] = 0;

        for(int color = 0; color < 4; color++) {
            for(int shade = 0; shade < 3; shade++) {
                for(int part = 0; part < 3; part++) {
                    // take the colour's bytes from the highest to the lowest, each row darker
                    shirtPalette[pos] = (byte)(colors[color] >> (-(part - 2) << 3));
                    // Each shade subtracts (50 - 5*shade)*shade, that is 0, 45 or 80, clamped at 0: a byte
                    // of 60 gives 60, 15, 0.
                    if((shirtPalette[pos] & 0xff) - (50 - shade * 5) * shade < 0)
                        shirtPalette[pos] = 0;
                    else
                        shirtPalette[pos] -= (50 - shade * 5) * shade;
                    pos++;
                }
            }
        }
        sprites[2] = Sprite.load("/m_shirt.spr", shirtPalette, 0, 13, 1, false);
    }

    /**
     * shift is added to every offset. out[0] and out[1] share one byte. Mode 1 copies out[3] into
     * out[1], mode 0 the reverse, and any other mode leaves both.
     */
    public static void fillKitColors(int[] out, int team, int blockIndex, int shift){
        int offset = 18 + blockIndex * 88;
        byte mirrorMode = GameState.records[team][offset + 28 + shift];
        out[1] = GameState.valueTable[GameState.records[team][(offset + 24) + shift]];
        out[3] = GameState.valueTable[GameState.records[team][(offset + 25) + shift]];
        out[0] = GameState.valueTable[GameState.records[team][(offset + 24) + shift]];
        out[4] = GameState.valueTable[GameState.records[team][(offset + 27) + shift]];
        out[2] = GameState.valueTable[GameState.records[team][(offset + 26) + shift]];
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
    public static void pickKitPages(int firstTeam, int firstIndex, int secondTeam, int secondIndex, int[] pages) {
        int firstOffset = firstIndex * 88 + 18;
        int secondOffset = secondIndex * 88 + 18;
        pages[0] = 0;
        pages[1] = 0;

        if(matchesMask(readSlotValue(GameState.records[firstTeam], firstOffset, pages[0]), readSlotValue(GameState.records[secondTeam], secondOffset, pages[1]))) {
            pages[1] = 5;
            if(matchesMask(readSlotValue(GameState.records[firstTeam], firstOffset, pages[0]), readSlotValue(GameState.records[secondTeam], secondOffset, pages[1]))) {
                pages[0] = 5;
                pages[1] = 0;
                if(matchesMask(readSlotValue(GameState.records[firstTeam], firstOffset, pages[0]), readSlotValue(GameState.records[secondTeam], secondOffset, pages[1]))) {
                    pages[0] = 5;
                    pages[1] = 5;
                }
            }
        }
    }

    private static int readSlotValue(byte[] slot, int offset, int page){
        int index = 0;
        // Masking to six bits keeps the index within 0 to 63.
        index = slot[index + (offset + 24 + page)] & 0x3f;
        return GameState.valueTable[index];
    }

    public static boolean matchesMask(int first, int second){
        // Compares the top two bits of each low byte: 0x40FF00 and 0x7FC03F both give 0x40C000.
        if((first & 0xc0c0c0) == (second & 0xc0c0c0))
            return true;
        else
            return false;
    }

    private static int predictValue(byte[] slot, int position) {
        int value = 0;
        if(position >= 10)
            position = slot[24];
        // Cases 1 to 3 average with integer division, so 10, 11, 12 give 11. Other cases return 0.
        switch(GameState.positionCodes[position]){
            case 0: {
                value = slot[20];
                break;
            }
            case 1: {
                value = (slot[19] + slot[22] + slot[17]) / 3;
                break;
            }
            case 2: {
                value = (slot[18] + slot[20] + slot[21]) / 3;
                break;
            }
            case 3: {
                value = (slot[16] + slot[22] + slot[17]) / 3;
                break;
            }
            default:
                break;
        }
        return value;
    }
}
