/*
 * Loads, holds and releases the resources of one numbered menu. init runs once and sets up the
 * shared text buffers, an offscreen 240x32 image, the language choice and two pools of 100 slices.
 * loadPhase is then called with step 0, 1 and 2 in that order for a menu: step 0 reads the menu
 * file and its sprites, step 1 adds country text and bar sprites for menu 1, and step 2 allocates
 * per-menu buffers and switches the mode. unload drops all of it, so a later step 2 needs a fresh
 * step 0. Any failure during loading only sets GameController.skipFrames to 1.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

final class FrameDecoder {
    public static byte[] ordinalTable;
    private static int[][] frameTable;
    private static boolean loaded;
    private static int loadState;
    private static boolean dirty;
    private static boolean countryLoaded = false;
    private static boolean paused;
    private static CharSlice[][] buffers;
    private static int[] bufferCounts;
    private static CharSlice buffer;
    public static int lastCommand;
    private static StringBuffer logBuffer;
    private static StringBuffer textBuffer;
    private static byte[] packedData;
    private static int menuFlags;
    private static int cursor;
    private static int cursorY;
    private static int chunkStart;
    private static int chunkEnd;
    private static int matchCount;
    private static byte[] commandData;
    private static int scanPhase;
    private static int lastPhase;
    private static int foundOffset;
    private static short[] actionCodes = new short[2];
    private static CharSlice currentImage;
    private static char[] charBuffer;
    private static GraphicsWrapper targetGraphics;
    private static Sprite[] sprites;
    private static short[] glyphWidths;
    private static int animFrame2;
    private static int animDelay;
    private static int animCount;
    private static int animFlag;
    public static int[] langTable;
    public static int[] charWidths;
    private static byte[] charData;
    private static int cursorPos;
    private static int lastStep;
    private static boolean stepPending;
    private static int lastCount;
    private static int baseTick;
    public static int highlightIndex;
    private static int highlightTime;
    private static int[] counters = new int[10];
    private static int[] argBuffer = new int[8];
    private static boolean levelStarted;
    private static ImageHolder gfxFactory;
    private static GraphicsWrapper activeSlot;
    private static int bitPos;
    private static int[] frameBuffer;
    private static int cellX;
    private static int cellY;
    public static int activeIndex = -1;
    private static CharSlice spareSlice = new CharSlice((byte) 0);
    private static String versionText;
    private static Sprite[] buttonSprites = null;
    private static Sprite[] arrowSprites = null;
    private static int indexA = 0;
    private static int indexB = 0;
    private static byte[] altData = null;
    private static String[] localeSuffixes = new String[]{"_en", "_fr", "_it", "_de", "_es"};
    private static short[][] entries = new short[60][];
    public static long lastActionTime = 0L;
    public static long frameTicks = 0L;
    public static char[] titleChars;
    public static char[] hintChars;
    public static char[] footerBuffer;
    private static char[] labelBufferA;
    private static char[] hintChars2;
    private static char[] altChars;
    private static int bestTime = '\u7530';
    private static int timeLimit;
    public static int displayOffset;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int listTop;
    private static int listSize;
    public static int menuSelection;
    public static int menuCount;
    public static int menuTop;
    public static int menuBottom;
    private static byte menuState;
    private static byte prevMenuState;
    private static byte commandA;
    private static byte commandB;
    private static byte backState;
    private static byte pendingState;
    private static byte focusRow;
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
    private static byte dirX;
    private static byte dirY;
    private static byte keyRepeat;
    private static long keyTime;
    private static byte inputMode;
    private static short tickCounter;
    private static int[] extraEntries;
    private static short[] eventData;
    private static short[] rightButtonBounds;
    private static char[] nameChars;
    private static int[] hitBounds;
    private static boolean hitTestEnabled;
    private static int[][] backupRows;
    private static short[][] layoutRows;
    private static short[] layoutData;
    public static byte[] saveData;
    private static int scoreTotal;
    public static byte hudMode;
    public static byte difficultyLevel;
    private static byte pageIndex;
    private static int pageOffset = 0;
    private static byte[][] entryTable;
    private static byte[] entryBytes;
    private static int[] entryOffsets;
    private static int[] colWidths = new int[]{299, 0, 403, 0, 435, 0, 449, 0, 57, 0, 435, 0};
    private static int gameTicks = 0;
    private static int frameStep;
    private static int scratch;
    private static int direction = 0;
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
     * phase is the menu number, step picks the stage, and count is used only by step 2 as the
     * mode, where a negative value means the mode stored in the menu file. Every Exception and
     * Error is caught, so a failed step returns normally with skipFrames set to 1.
     */
    public static void loadPhase(int phase, int step, int count) {
        try {
            switch (step) {
            case 0:
                lastCommand = phase;
                charBuffer = new char[128];
                charWidths = new int[256];
                charData = new byte[256];
                frameTable = new int[3][27];
                glyphWidths = new short[128];
                currentImage = new CharSlice((byte) 0);
                cellX = -1;
                cellY = -1;
                levelStarted = false;
                // menu file name carries the menu number as two digits
                logBuffer.setLength(0);
                // Characters 5 and 6 of "/menu00.bin" are the two zeros, so menu 12 gives
                // "/menu12.bin". This holds only for 0 to 99, because a value of 100 or more puts
                // a non-digit at index 5.
                logBuffer.insert(0, "/menu00.bin");
                logBuffer.setCharAt(5, (char) (('0' + lastCommand / 10)));
                logBuffer.setCharAt(6, (char) (('0' + lastCommand % 10)));
                packedData = ResourceLoader.readResource(logBuffer.toString());
                if (lastCommand == 1)
                    ImageLoader.setVariant(2);
                else if (lastCommand == 2) {
                    ImageLoader.setVariant(3);
                }
                // The flags are a little-endian 16-bit word: bytes 0x34 at 12 and 0x12 at 13 give
                // 0x1234.
                menuFlags = (packedData[12] & 0xFF) | (packedData[13] & 0xFF) << 8;
                int spriteCount;

                // Each sprite entry in the script carries three strings: a name, an optional data
                // resource path, and a third one.
                sprites = new Sprite[spriteCount = readScriptByte()];
                for (int i1 = 0; i1 < spriteCount; i1++) {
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
                            sprites[i1] = Sprite.load(logBuffer.toString(), data, 8, pixWidth, palAndFrames, true);
                        } else if ((phase == 1 && i1 == 7) || (phase == 2 && i1 == 4)) {
                            sprites[i1] = loadTintedSprite("/mbg", 4751129, 0);
                        } else {
                            sprites[i1] = Sprite.load(logBuffer.toString());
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
                if (phase == 1) {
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
                int v2 = ((packedData[8] & 0xFF) | (packedData[9] & 0xFF) << 8) - ((packedData[6] & 0xFF) | (packedData[7] & 0xFF) << 8);
                commandData = new byte[v2];
                // The menu number comes from lastCommand, which step 0 set, and not from the phase
                // argument, so step 0 must have run first.
                int nPhase = lastCommand;
                int countryPrefId = count;
                int cphase = nPhase;
                // The frame buffer holds 76,800 ints, one for each pixel of 320x240.
                frameBuffer = new int[320 * 240];
                levelStarted = true;
                new StringBuffer().append("load on create in").append(cphase).toString();
                switch (cphase) {
                case 1:
                    String ver = SDKMIDlet.a("MIDlet-Version");
                    if (ver != null) {
                        versionText = ver;
                    }
                    hudMode = 0;
                    difficultyLevel = 0;
                    hitBounds = new int[40];
                    backupRows = new int[5][8];
                    eventData = new short[8];
                    rightButtonBounds = new short[8];
                    GameState.stateBytes = new byte[11];
                    commandA = 5;
                    commandB = 29;
                    backState = 28;
                    musicId = GameState.defaultMusicId;
                    matchIndex = 0;
                    menuSelection = 0;
                    menuCount = 0;
                    selectedSlot = 9;
                    scoreTotal = 0;
                    extraEntries = new int[4];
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
                if (countryPrefId < 0) {
                    // The stored mode is an unsigned byte at offset 16, so it lies between 0 and
                    // 255.
                    countryPrefId = packedData[16] & 0xFF;
                }
                changeMode(countryPrefId, false);
                if (lastCommand == 1) {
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
            switch (lastCommand) {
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
        commandData = null;
        charBuffer = null;
        glyphWidths = null;
        charWidths = null;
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
            // "/country_fr.bin". An index of 5 or more throws, and loadPhase catches it.
            GameState.exportData = ResourceLoader.readResource(new StringBuffer().append("/export").append((localeSuffixes[activeIndex])).append(".fmx").toString());
            MatchSimulator.loadTextData(new StringBuffer().append("/country").append(localeSuffixes[activeIndex]).append(".bin").toString());
        }
        // bitPos is reset before initPanel(2, 2) runs.
        bitPos = 0;
        initPanel(2, 2);
        // A loaded export whose byte 3 is zero clears countryLoaded. When no export was read, as
        // with a negative activeIndex, the test fails and countryLoaded still ends up true.
        if (GameState.exportData != null && GameState.exportData[3] == 0) {
            countryLoaded = false;
            return;
        }
        countryLoaded = true;
    }
}
