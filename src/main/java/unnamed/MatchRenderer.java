/*
 * Draws a match view from pitch coordinates. loadStage fills palettes, sprite layers, animation
 * tables, line data and a stripe map over four calls, and renderFrame then paints the pitch,
 * markings, shadows and sprites into a clipped view. The pitch is kept in a 256 by 240 off-screen
 * buffer that wraps in both axes, so each frame redraws only the 16-pixel strips scrolled into
 * view and stitches four copies together. projectCamera turns pitch positions into screen pixels
 * with fixed-point perspective and leaves the result in screenPos, which each caller reads
 * straight after the call. init must run before stage 2, which projects the corner flags, and
 * stage 0 must precede stage 1, which reads the team colours. sortDrawOrder and updateCamera fill
 * the draw list and camera fields that renderFrame reads.
 */
package unnamed;

final class MatchRenderer {

    /**
     * Read by buildKitPalette for palette slot 7 in groups of nine bytes, three shades of red,
     * green and blue, with the slot's value choosing the group; 36 bytes give four groups. Values
     * above 127 are stored negative and cast straight back into palette bytes, so their bits are
     * kept.
     */
    private static final byte[] shadeTable = {
        0, 0, 0, 43, 57, 50, 58, 104, 34, 40, 87, -96, 57, 107, -74, 79,
        -127, 92, -80, 0, 0, -52, 28, 27, -106, 88, 15, -40, -37, -46,
        -15, -14, -11, -86, -58, 120
    };

    /**
     * Indexed [sprite set][layer]: set 0 is loaded from the player_base sheets, set 1 from
     * outfield and set 2 from goalkeeper, and renderFrame draws layers 0 to 4 in order over each
     * other, each with its own palette index.
     */
    private static Sprite[][] playerSprites;
    /**
     * Three leg layers drawn over a player when playerLookup gives the frame a leg frame; layer 0
     * takes the kit palette, layer 1 the skin palette and layer 2 palette 0.
     */
    private static Sprite[] legSprites;
    /**
     * Seven bytes per animation from loadPlayerAnim: byte 0 has one bit per stored direction list,
     * the low two bits of byte 1 pick the sprite set, byte 5 sets how many step units make one
     * frame in pickFrame, and byte 6 holds the frame count cast to a byte.
     */
    private static byte[][] playerInfo;
    /**
     * Sprite frame numbers indexed [animation][direction 0-7][step]; a direction with no list in
     * the file stays null, and pickFrame looks past it.
     */
    private static short[][][] playerFrames;
    /**
     * One table per sprite set, indexed by sprite frame, giving the leg frame; renderFrame treats
     * a value not below the table's own length as no legs.
     */
    private static short[][] playerLookup;
    private static Sprite shadowSprite;
    /**
     * Fixed colours copied into palette slots 5, 6 and 8 and into the keeper kit during stage 1.
     */
    private static int[] kitColors1;
    private static int[] kitColors2;
    /**
     * Rows 0 and 1 receive the five kit colours of the two teams in stage 0 and are copied into
     * palette slots 0 to 4 in stage 1.
     */
    private static int[][] teamKitColors = new int[3][5];

    /**
     * Fixed-point constants read by projectCamera. cameraTilt lifts a point by z times -5251 over
     * 65536 pixels, so z = 1000 moves it 81 pixels up after the shift floors. projectionScale
     * works out to 1038, which stretches the full pitch length 24622 to 99834, just under
     * cameraScaleBase.
     */
    private static int cameraTilt = -5251;
    private static int cameraCenterX = 329472;
    private static int cameraScaleBase = 99840;
    private static int offsetX = 152;
    private static int offsetY = 16;
    private static int cameraZoom = 129;
    private static int projectionDepth = 286208;
    private static int projectionScale = (cameraScaleBase << 8) / 24622;
    /**
     * Top-left corner of the view in projected pixels, set by updateCamera and subtracted from
     * every world position renderFrame draws.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Wrapping tile cache: projected pixel (sx, sy) of the scrolled pitch is kept at (sx mod 256,
     * sy mod 240), so only strips newly scrolled into view need drawing.
     */
    private static ImageHolder frameBuffer;
    private static GraphicsWrapper bufferGraphics;
    /**
     * Scroll position of the previous frame; loadPitch sets both to Integer.MAX_VALUE so the next
     * renderFrame sees a jump of more than 8 tiles and refills the whole buffer.
     */
    private static int lastCamX;
    private static int lastCamY;
    private static ImageHolder pitchImage;
    /**
     * Marking tile map, 150 tiles per row, with indices 0-2099 accepted. The top two bits of an
     * entry choose a transform and the low 14 bits a tile in pitchImage whose low four bits give
     * its row and the rest its column, both times 16; tile 0x123 is read from pixel (288, 48).
     */
    private static short[] tileIndex;
    private static ImageHolder grassImage;
    /**
     * Pairs of x, y offsets into grassImage. Sloped cells use pairs 0 to 3, chosen by stripe bit
     * and band parity; flat cells add 8 to the same index and so use pairs 4 to 7.
     */
    private static byte[] tileOffsets;
    /**
     * Cells per row of the stripe map; 151 cells of 16 pixels cover the 2416 pixels buildStripeMap
     * traces.
     */
    private static int mapStride;
    /**
     * Four colours in two pairs for the pitch palette; entries 1 and 3 are replaced when they
     * equal their partner.
     */
    private static int[] pitchColors;
    /**
     * Maps the two flip bits of a tileIndex entry to the transform argument of drawRegion.
     */
    private static int[] tileTransforms;
    /**
     * Stripe map of 71 rows by 151 cells. tileEdgeX is where a stripe edge crosses the cell top,
     * in 1/128 pixel within the cell (0-2047), or 32767 for an empty cell; tileSlopes is the
     * edge's change per pixel row in the same units; tileFlags packs the stripe bit in bit 6, band
     * parity in bit 7 and a band boundary's depth in the cell in the low six bits.
     */
    private static short[] tileEdgeX;
    private static byte[] tileSlopes;
    private static byte[] tileFlags;
    private static ImageHolder ballImage;
    private static Sprite cornerFlagSprite;
    private static Sprite cornerShadowSprite;
    /**
     * Projected positions of the pitch corners (0,0), (0,32015), (24622,0) and (24622,32015) in
     * that order, computed once in stage 2; they place the corner shadows and flags and give their
     * sort keys.
     */
    private static int[][] cornerPositions;
    /**
     * sortDrawOrder compares the first value of each pair with the other draw keys.
     */
    private static int[][] netSortKeys = {
        {10948, 0}, {13674, 0}, {10948, 32015}, {13674, 32015}
    };
    private static Sprite netShadowSprite;
    private static Sprite netSprite;
    /**
     * x, y pairs per net in world pixels; net n uses entries 2n and 2n+1 and sprite frame n.
     */
    private static int[] netPositions;
    /**
     * Draw list built by sortDrawOrder: codes 0-21 are players (team * 11 + slot), 30 is the ball,
     * 31-34 the nets and 35-38 the corner flags.
     */
    private static int[] drawOrder;
    /**
     * Marking lines as flat x, y point lists in world pixels, joined by drawPolyline; renderFrame
     * reads 7 points of the boundary and halfway lists and 4 points of each box list.
     */
    private static int[] halfwayLine;
    private static int[] leftPenaltyArea;
    private static int[] leftGoalArea;
    private static int[] rightPenaltyArea;
    private static int[] rightGoalArea;
    private static int[] boundaryLines;
    /**
     * Ten arcs stored as pairs: arcSizes holds width and height, arcCentres the centre point and
     * arcAngles the start and sweep angles passed to drawArc or fillArc.
     */
    private static int[] arcSizes;
    private static int[] arcCentres;
    private static int[] arcAngles;
    /**
     * Lets stage 2 read the line and arc files only once; releaseResources clears it to force a
     * reload.
     */
    private static boolean dataLoaded;
    /**
     * View rectangle on the real screen, 240 by 218 pixels starting 78 pixels down, set by init.
     */
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Written by projectCamera and toViewSpace on every call; read it before projecting again.
     */
    public static int[] screenPos;
    /**
     * Projected pixel at the centre of the view; updateCamera derives cameraX and cameraY from it
     * and may push it right or down.
     */
    public static int[] cameraPos;

    /**
     * Must run before loadStage and any projection, since it allocates screenPos, cameraPos and
     * drawOrder; the camera starts centred at (445, 195).
     */
    public static void init() {
        viewWidth = 240;
        viewHeight = 218;
        viewTop = 78;
        screenPos = new int[2];
        (cameraPos = new int[2])[0] = 445;
        cameraPos[1] = 195;
        drawOrder = new int[35];
    }

    /**
     * Loads one stage per call, stages 0 to 3 in that order; other values do nothing. Any
     * exception or Error stops the rest of the stage and sets GameController.skipFrames to 1,
     * while fields assigned before the failure keep their values.
     */
    public static void loadStage(final int stage) {
        try {
            switch (stage) {
                case 0: {
                    // matchInfo entries 6 and 3 give the first team's block and record, 7 and 4
                    // the second's; pickKitPages writes one page per team into pages, and each row
                    // of teamKitColors is filled from that page.
                    final short firstTeamBlock = GameState.matchInfo[6];
                    final short firstTeamRecord = GameState.matchInfo[3];
                    final short secondTeamBlock = GameState.matchInfo[7];
                    final short secondTeamRecord = GameState.matchInfo[4];
                    final int[] pages = {0, 0};
                    FrameDecoder.pickKitPages(firstTeamBlock, firstTeamRecord, secondTeamBlock, secondTeamRecord, pages);
                    FrameDecoder.fillKitColors(teamKitColors[0], firstTeamBlock, firstTeamRecord, pages[0]);
                    FrameDecoder.fillKitColors(teamKitColors[1], secondTeamBlock, secondTeamRecord, pages[1]);
                    return;
                 }
                case 1: {
                   kitColors1 = new int []{16766881, 9002575, 12884600, 10859450};
                   kitColors2 = new int []{15654246, 7820353, 2236962, 12679976};
                   playerSprites = new Sprite[3][5];
                   legSprites = new Sprite[3];
                   // Palette input slots: 0-4 kit colours, 5, 6 and 8 further colours, 7 a
                   // shadeTable group. The array keeps its values between buildKitPalette calls,
                   // so each later palette still carries every slot set for an earlier one.
                   final int[] colours = new int[9];

                   colours[7] = 0;
                   colours[0] = teamKitColors[1][0];
                   colours[1] = teamKitColors[1][1];
                   colours[2] = teamKitColors[1][2];
                   colours[3] = teamKitColors[1][3];
                   colours[4] = teamKitColors[1][4];

                   // Room for four 93-byte palettes side by side; Sprite.load receives it with 31
                   // colours per palette and a count of 1, 2 or 3 matching how many palettes sit
                   // at its front.
                   final byte[] palettes = new byte[93 * 4];


                   colours[0] = teamKitColors[0][0];
                   colours[1] = teamKitColors[0][1];
                   colours[2] = teamKitColors[0][2];
                   colours[3] = teamKitColors[0][3];
                   colours[4] = teamKitColors[0][4];

                   final byte[] firstTeamPalette = buildKitPalette(colours);

                   colours[0] = teamKitColors[1][0];
                   colours[1] = teamKitColors[1][1];
                   colours[2] = teamKitColors[1][2];
                   colours[3] = teamKitColors[1][3];
                   colours[4] = teamKitColors[1][4];

                   final byte[] secondTeamPalette = buildKitPalette(colours);

                   colours[0] = kitColors1[3];
                   colours[1] = kitColors1[3];
                   colours[2] = kitColors1[3];
                   colours[3] = kitColors1[3];
                   colours[4] = kitColors1[3];

                   final byte[] keeperPalette = buildKitPalette(colours);

                   // The buffer now holds first team, second team and keeper palettes in that
                   // order, matching kitPalette values 0, 1 and 2 in renderFrame; the goalkeeper
                   // sheet gets only the keeper palette, so there it is index 0.
                   System.arraycopy(firstTeamPalette, 0, palettes, 0, 93);
                   System.arraycopy(secondTeamPalette, 0, palettes, 93, 93);
                   System.arraycopy(keeperPalette, 0, palettes, 186, 93);

                   playerSprites[2][0] = Sprite.load("/goalkeeper_pg00.spr", keeperPalette, 0, 31, 1, false);
                   playerSprites[1][0] = Sprite.load("/outfield_pg00.spr", palettes, 0, 31, 2, false);
                   playerSprites[0][0] = Sprite.load("/player_base_pg00.spr", palettes, 0, 31, 3, false);
                   legSprites[0] = Sprite.load("/legs_pg00.spr", palettes, 0, 31, 2, false);
                   // Layer 1 palettes differ only in slot 5: palette 0 uses kitColors1[2] and
                   // palette 1 kitColors1[3]. The goalkeeper sheet takes palette 1 alone, matching
                   // renderFrame's keeper path, which picks index 0 on that sheet and 1 on the
                   // others.
                   colours[5] = kitColors1[2];

                    final byte[] palette0 = buildKitPalette(colours);
                    colours[5] = kitColors1[3];
                    final byte[] palette1 = buildKitPalette(colours);
                    System.arraycopy(palette1, 0, palettes, 93, 93);
                    System.arraycopy(palette0, 0, palettes, 0, 93);
                    playerSprites[2][1] = Sprite.load("/goalkeeper_pg01.spr", palette1, 0, 31, 1, false);
                    playerSprites[1][1] = Sprite.load("/outfield_pg01.spr", palettes, 0, 31, 1, false);
                    playerSprites[0][1] = Sprite.load("/player_base_pg01.spr", palettes, 0, 31, 2, false);
                    // Layer 2 and the legskin sheet share one palette with slot 6 added, the
                    // six-shade slot of buildKitPalette.
                    colours[6] = kitColors1[2];
                    System.arraycopy(buildKitPalette(colours), 0, palettes, 0, 93);
                    playerSprites[2][2] = Sprite.load("/goalkeeper_pg02.spr", palettes, 0, 31, 1, false);
                    playerSprites[1][2] = Sprite.load("/outfield_pg02.spr", palettes, 0, 31, 1, false);
                    playerSprites[0][2] = Sprite.load("/player_base_pg02.spr", palettes, 0, 31, 1, false);
                    legSprites[1] = Sprite.load("/legskin.spr", palettes, 0, 31, 1, false);
                    // Layer 3 adds slot 8; the sheets here are loaded with a count of 1, so only
                    // the first 93 bytes are replaced.
                    colours[8] = kitColors2[2];
                    System.arraycopy(buildKitPalette(colours), 0, palettes, 0, 93);
                    playerSprites[2][3] = Sprite.load("/goalkeeper_pg03.spr", palettes, 0, 31, 1, false);
                    playerSprites[1][3] = Sprite.load("/outfield_pg03.spr", palettes, 0, 31, 1, false);
                    playerSprites[0][3] = Sprite.load("/player_base_pg03.spr", palettes, 0, 31, 1, false);
                    // Layer 4 and the last leg sheet use shadeTable group 0 in slot 7, on top of
                    // all slots set before.
                    colours[7] = 0;
                    System.arraycopy(buildKitPalette(colours), 0, palettes, 0, 93);
                    playerSprites[2][4] = Sprite.load("/goalkeeper_pg04.spr", palettes, 0, 31, 1, false);
                    playerSprites[1][4] = Sprite.load("/outfield_pg04.spr", palettes, 0, 31, 1, false);
                    playerSprites[0][4] = Sprite.load("/player_base_pg04.spr", palettes, 0, 31, 1, false);
                    legSprites[2] = Sprite.load("/legs_pg01.spr", palettes, 0, 31, 1, false);
                    (playerLookup = new short[3][])[2] = ResourceLoader.loadShorts("/goalkeeper_lookup", false);
                    playerLookup[1] = ResourceLoader.loadShorts("/outfield_lookup", false);
                    playerLookup[0] = ResourceLoader.loadShorts("/player_base_lookup", false);
                    playerSprites[2][2].frameWidth(0);
                    playerSprites[2][0].frameHeight(0);
                    shadowSprite = Sprite.load("/shadows.spr");
                    return;
                }
                case 2: {
                    // Parses the animation tables first; a malformed or missing file throws here
                    // and ends the stage through the catch below.
                    loadPlayerAnim();
                    netShadowSprite = Sprite.load("/net_shadow.spr");
                    netSprite = Sprite.load("/nets.spr");
                    netPositions = ResourceLoader.loadInts("/ad21.bin", true);
                    netSprite.frameWidth(0);
                    netSprite.frameHeight(0);
                    (cornerFlagSprite = Sprite.load("/corner_flag.spr")).frameWidth(0);
                    cornerFlagSprite.frameHeight(0);
                    cornerShadowSprite = Sprite.load("/corner_shad.spr");
                    cornerPositions = new int[4][2];
                    // Needs screenPos from init. By the numbers traced in projectCamera, corner
                    // (0,0) lands at (522, 24).
                    projectCamera(0, 0, 0);
                    cornerPositions[0][0] = MatchRenderer.screenPos[0];
                    cornerPositions[0][1] = MatchRenderer.screenPos[1];
                    projectCamera(0, 32015, 0);
                    cornerPositions[1][0] = MatchRenderer.screenPos[0];
                    cornerPositions[1][1] = MatchRenderer.screenPos[1];
                    projectCamera(24622, 0, 0);
                    cornerPositions[2][0] = MatchRenderer.screenPos[0];
                    cornerPositions[2][1] = MatchRenderer.screenPos[1];
                    projectCamera(24622, 32015, 0);
                    cornerPositions[3][0] = MatchRenderer.screenPos[0];
                    cornerPositions[3][1] = MatchRenderer.screenPos[1];
                    if (!MatchRenderer.dataLoaded) {
                        MatchRenderer.halfwayLine = ResourceLoader.loadInts("/ad05.bin", true);
                        MatchRenderer.leftPenaltyArea = ResourceLoader.loadInts("/ad06.bin", true);
                        MatchRenderer.leftGoalArea = ResourceLoader.loadInts("/ad07.bin", true);
                        MatchRenderer.rightPenaltyArea = ResourceLoader.loadInts("/ad08.bin", true);
                        MatchRenderer.rightGoalArea = ResourceLoader.loadInts("/ad09.bin", true);
                        MatchRenderer.boundaryLines = ResourceLoader.loadInts("/ad10.bin", true);
                        MatchRenderer.arcSizes = ResourceLoader.loadInts("/ad11.bin", true);
                        MatchRenderer.arcCentres = ResourceLoader.loadInts("/ad12.bin", true);
                        MatchRenderer.arcAngles = ResourceLoader.loadInts("/ad13.bin", true);
                        MatchRenderer.dataLoaded = true;
                    }
                    return;
                }
                case 3: {
                    // Builds the pitch palette, tile data, stripe map and frame buffer, after
                    // which renderFrame can run.
                    loadPitch();
                    MatchRenderer.ballImage = ResourceLoader.loadImage("/sfball.png");
                    break;
                }
                default:
                    break;
            }
            return;
        } catch (final Exception ex) {
            GameController.skipFrames = 1;
            return;
        } catch (final OutOfMemoryError outOfMemoryError) {
            GameController.skipFrames = 1;
            return;
        } catch (final Error error) {
            GameController.skipFrames = 1;
            return;
        }
    }

    /**
     * Drops the loaded images, sprites and tables and clears dataLoaded, so stages 1 to 3 must run
     * again before renderFrame. Kit colours, playerLookup, pitchColors, tileOffsets,
     * tileTransforms, drawOrder and the camera arrays are kept.
     */
    public static void releaseResources() {
        MatchRenderer.ballImage = null;
        MatchRenderer.bufferGraphics = null;
        MatchRenderer.frameBuffer = null;
        MatchRenderer.pitchImage = null;
        MatchRenderer.tileIndex = null;
        MatchRenderer.grassImage = null;
        MatchRenderer.tileEdgeX = null;
        MatchRenderer.tileSlopes = null;
        MatchRenderer.tileFlags = null;
        MatchRenderer.halfwayLine = null;
        MatchRenderer.leftPenaltyArea = null;
        MatchRenderer.leftGoalArea = null;
        MatchRenderer.rightPenaltyArea = null;
        MatchRenderer.rightGoalArea = null;
        MatchRenderer.boundaryLines = null;
        MatchRenderer.arcSizes = null;
        MatchRenderer.arcCentres = null;
        MatchRenderer.arcAngles = null;
        MatchRenderer.dataLoaded = false;
        MatchRenderer.cornerShadowSprite = null;
        MatchRenderer.cornerFlagSprite = null;
        MatchRenderer.cornerPositions = null;
        MatchRenderer.netPositions = null;
        MatchRenderer.netSprite = null;
        MatchRenderer.netShadowSprite = null;
        MatchRenderer.playerFrames = null;
        MatchRenderer.playerInfo = null;
        MatchRenderer.playerSprites = null;
        MatchRenderer.legSprites = null;
        MatchRenderer.shadowSprite = null;
    }

    /**
     * Paints one frame in fixed order: refresh scrolled strips of the buffer, copy it to the view,
     * draw markings and arcs, net and corner shadows, then two passes over drawOrder, shadows
     * first so no shadow covers a sprite. Any exception ends the frame where it occurred.
     */
    public static void renderFrame(final GraphicsWrapper graphics) {
        graphics.setClip(0, MatchRenderer.viewTop, MatchRenderer.viewWidth, MatchRenderer.viewHeight);
        try {
            int scrollX = cameraX;
            int scrollY = cameraY;
            // tileIndex rows are counted from this scrollY, 224 pixels (14 tiles) below cameraY,
            // while the stripe-map index is taken back 14 rows to cameraY's own row.
            scrollY += 224;
            // Buffer position of the scroll point; scrollX = 300 gives wrapX = 44, and tiles then
            // start at buffer x 32.
            final int wrapX = scrollX % 256;
            final int wrapY = scrollY % 240;
            // tile columns and rows scrolled since the last frame; the wrapping buffer only redraws those
            int scrolledColumns = (scrollX >> 4) - (MatchRenderer.lastCamX >> 4);
            int scrolledRows = (scrollY >> 4) - (MatchRenderer.lastCamY >> 4);
            if (scrolledColumns < 0) {
                scrolledColumns = -scrolledColumns;
            }
            if (scrolledRows < 0) {
                scrolledRows = -scrolledRows;
            }
            // A jump of more than 8 tiles redraws 16 columns of 15 tiles, which covers the whole
            // 256 by 240 buffer, so the row pass is skipped.
            if (scrolledColumns > 8 || scrolledRows > 8) {
                scrolledColumns = 16;
                scrolledRows = 0;
            }
            // The whole buffer is unclipped first, since each marking tile leaves the clip on a
            // single cell.
            MatchRenderer.bufferGraphics.setClip(0, 0, MatchRenderer.frameBuffer.getWidth(), MatchRenderer.frameBuffer.getHeight());
            if (scrolledColumns > 0) {
                int tileX = wrapX >> 4 << 4;
                int tileY = wrapY & 0xFFFFFFF0;
                int chrIndex = (scrollY >> 4) * 150 + (scrollX >> 4);
                int mapIndex = (scrollY >> 4) * MatchRenderer.mapStride + (scrollX >> 4);
                // Moving right, only the last scrolledColumns of the 16 visible columns are new:
                // one new column starts 240 pixels and 15 tiles on. Moving left, the new columns
                // start at the scroll point itself.
                if (scrollX > MatchRenderer.lastCamX) {
                    tileX += 240 - (scrolledColumns - 1 << 4);
                    if (tileX >= 256) {
                        tileX -= 256;
                    }
                    chrIndex += 15 - (scrolledColumns - 1);
                    mapIndex += 15 - (scrolledColumns - 1);
                }
                int stripChr = chrIndex;
                // Starts one row up because the inner loop adds mapStride before each draw.
                int stripMap = mapIndex - 15 * MatchRenderer.mapStride;
                int strip = 0;
                while (strip < scrolledColumns) {
                    int chr = stripChr;
                    int map = stripMap;
                    int tilesLeft = 15;
                    while (tilesLeft > 0) {
                        map += MatchRenderer.mapStride;
                        // Grass stripe first, then any marking tile on top; an index outside
                        // 0-2099 leaves only the grass.
                        drawPitchTile(MatchRenderer.bufferGraphics, tileX, tileY, map);
                        if (chr < 2100 && chr >= 0) {
                            final int tile = tileIndex[chr] & 0xFFFF;
                            final int flip = (tile & 0xC000) >> 14;
                            final int source = (tile & 0x3FFF) << 4;
                            final int transform = tileTransforms[flip];
                            // The clip confines the transformed region to its 16-pixel cell.
                            MatchRenderer.bufferGraphics.setClip(tileX, tileY, 16, 16);
                            MatchRenderer.bufferGraphics.drawRegion(MatchRenderer.pitchImage, (source & 0xFF00) >> 4, source & 0xFF, 16, 16, transform, tileX, tileY, 20);
                        }
                        --tilesLeft;
                        chr += 150;
                        tileY += 16;
                        if (tileY >= 240) {
                            tileY = 0;
                        }
                    }
                    tileX += 16;
                    if (tileX >= 256) {
                        tileX = 0;
                    }
                    ++strip;
                    ++stripChr;
                    ++stripMap;
                }
            }
            if (scrolledRows > 0) {
                int tileX = wrapX >> 4 << 4;
                int tileY = wrapY & 0xFFFFFFF0;
                int chrIndex = (scrollY >> 4) * 150 + (scrollX >> 4);
                int mapIndex = (scrollY >> 4) * MatchRenderer.mapStride + (scrollX >> 4);
                // Moving down, the new rows are the last scrolledRows of 15: two new rows start
                // 208 pixels and 13 rows on. Each row strip is 16 tiles wide.
                if (scrollY > MatchRenderer.lastCamY) {
                    tileY += 224 - (scrolledRows - 1 << 4);
                    if (tileY >= 240) {
                        tileY -= 240;
                    }
                    chrIndex += (14 - (scrolledRows - 1)) * 150;
                    mapIndex += (14 - (scrolledRows - 1)) * MatchRenderer.mapStride;
                }
                int stripChr = chrIndex;
                int stripMap = mapIndex - 14 * MatchRenderer.mapStride;
                int strip = 0;
                while (strip < scrolledRows) {
                    int chr = stripChr;
                    // Starts one cell left because the index is incremented before each draw.
                    int map = stripMap - 1;
                    int tilesLeft = 16;
                    while (tilesLeft > 0) {
                        drawPitchTile(MatchRenderer.bufferGraphics, tileX, tileY, ++map);
                        if (chr < 2100 && chr >= 0) {
                            final int tile = tileIndex[chr] & 0xFFFF;
                            final int flip = (tile & 0xC000) >> 14;
                            final int source = (tile & 0x3FFF) << 4;
                            final int transform = tileTransforms[flip];
                            MatchRenderer.bufferGraphics.setClip(tileX, tileY, 16, 16);
                            MatchRenderer.bufferGraphics.drawRegion(MatchRenderer.pitchImage, (source & 0xFF00) >> 4, source & 0xFF, 16, 16, transform, tileX, tileY, 20);
                        }
                        --tilesLeft;
                        ++chr;
                        tileX += 16;
                        if (tileX >= 256) {
                            tileX = 0;
                        }
                    }
                    tileY += 16;
                    if (tileY >= 240) {
                        tileY = 0;
                    }
                    ++strip;
                    stripChr += 150;
                    stripMap += MatchRenderer.mapStride;
                }
            }
            // Four copies at 256 and 240 pixel offsets stitch the wrapped buffer into one image;
            // with wrapX = 100 the first copy covers view x -100 to 155 and the second 156 to 411.
            graphics.drawImage(MatchRenderer.frameBuffer, 0 - wrapX, MatchRenderer.viewTop - wrapY, 20);
            graphics.drawImage(MatchRenderer.frameBuffer, 0 - wrapX + 256, MatchRenderer.viewTop - wrapY, 20);
            graphics.drawImage(MatchRenderer.frameBuffer, 0 - wrapX, MatchRenderer.viewTop - wrapY + 240, 20);
            graphics.drawImage(MatchRenderer.frameBuffer, 0 - wrapX + 256, MatchRenderer.viewTop - wrapY + 240, 20);
            // Kept so the next frame redraws only the difference.
            MatchRenderer.lastCamX = scrollX;
            MatchRenderer.lastCamY = scrollY;
            graphics.setClip(0, MatchRenderer.viewTop, MatchRenderer.viewWidth, MatchRenderer.viewHeight);
            graphics.setColor(12249238);
            // Boundary and halfway lists are read as 14 ints (7 points, 6 segments), each box as 8
            // ints (3 segments).
            drawPolyline(graphics, boundaryLines, 0, 14);
            graphics.setColor(12249238);
            drawPolyline(graphics, halfwayLine, 0, 14);
            drawPolyline(graphics, leftPenaltyArea, 0, 8);
            drawPolyline(graphics, leftGoalArea, 0, 8);
            drawPolyline(graphics, rightPenaltyArea, 0, 8);
            drawPolyline(graphics, rightGoalArea, 0, 8);
            graphics.setColor(12249238);
            // The first seven arcs are outlined and the last three filled; each is drawn only when
            // its bounding box overlaps the view in world pixels.
            for (int i = 0; i < 10; ++i) {
                if (i == 2) {
                    graphics.setColor(12249238);
                }
                // Arcs are stored by centre, so the box starts half a size up and left: a width of
                // 40 centred at 500 starts at 480.
                final int left = arcCentres[i << 1] - (arcSizes[i << 1] >> 1);
                final int top = arcCentres[(i << 1) + 1] - (arcSizes[(i << 1) + 1] >> 1);
                final int width = arcSizes[i << 1];
                final int height = arcSizes[(i << 1) + 1];
                final int startAngle = arcAngles[i << 1];
                final int arcAngle = arcAngles[(i << 1) + 1];
                if (left + width >= cameraX && left <= cameraX + MatchRenderer.viewWidth && top + height >= cameraY && top <= cameraY + MatchRenderer.viewHeight) {
                    final int shiftedTop = top + MatchRenderer.viewTop;
                    if (i < 7) {
                        graphics.drawArc(left - cameraX, shiftedTop - cameraY, width, height, startAngle, arcAngle);
                    }
                    else {
                        graphics.fillArc(left - cameraX, shiftedTop - cameraY, width, height, startAngle, arcAngle);
                    }
                }
            }
            // Net shadows sit at world y 223 and x 263 and 1970, frame 0 on the left and 1 on the
            // right; the clip is widened to 240 by 320 for them and restored after.
            final int shadowY = 223 - cameraY;
            if (shadowY >= -MatchRenderer.netShadowSprite.frameHeight(0) && shadowY <= MatchRenderer.viewHeight) {
                graphics.setClip(0, 0, 240, 320);
                final int shadowWidth = MatchRenderer.netShadowSprite.frameWidth(0);
                final int leftShadowX = 263 - cameraX;
                if (leftShadowX >= -shadowWidth && leftShadowX <= MatchRenderer.viewWidth) {
                    MatchRenderer.netShadowSprite.draw(graphics, leftShadowX, MatchRenderer.viewTop + shadowY, 0, 0, 20);
                }
                final int rightShadowX = 1970 - cameraX;
                if (rightShadowX >= -shadowWidth && rightShadowX <= MatchRenderer.viewWidth) {
                    MatchRenderer.netShadowSprite.draw(graphics, rightShadowX, MatchRenderer.viewTop + shadowY, 1, 0, 20);
                }
            }
            graphics.setClip(0, MatchRenderer.viewTop, MatchRenderer.viewWidth, MatchRenderer.viewHeight);
            // Corner shadow i uses frame i and anchor 24, and is skipped when its frame box lies
            // wholly outside the view.
            for (int i = 0; i < 4; ++i) {
                final int cornerX = MatchRenderer.cornerPositions[i][0] - cameraX;
                if (cornerX + MatchRenderer.cornerShadowSprite.frameWidth(0) >= 0 && cornerX <= MatchRenderer.viewWidth) {
                    final int cornerY = MatchRenderer.cornerPositions[i][1] - cameraY;
                    if (cornerY + MatchRenderer.cornerShadowSprite.frameHeight(0) >= 0 && cornerY <= MatchRenderer.viewHeight) {
                        MatchRenderer.cornerShadowSprite.draw(graphics, cornerX, MatchRenderer.viewTop + cornerY, i, 0, 24);
                    }
                }
            }
            // Without a player table only the pitch is drawn. This first pass draws shadows only,
            // in draw order.
            if (HighlightPlayer.table != null) {
                for (int i = 0; i < 35; ++i) {
                    if (MatchRenderer.drawOrder[i] >= 30) {
                        switch (MatchRenderer.drawOrder[i]) {
                            case 30: {
                                // The ball shadow is projected at height 0, and its frame is 64
                                // plus a size from the ball height: below 512 gives 0, below 1280
                                // gives 1, below 2048 gives 2, else 3, so height 1000 uses frame
                                // 65.
                                toViewSpace(HighlightPlayer.ball[0], HighlightPlayer.ball[1], 0);
                                int shadowSize;
                                if (HighlightPlayer.ball[2] < 512) {
                                    shadowSize = 0;
                                }
                                else if (HighlightPlayer.ball[2] < 1280) {
                                    shadowSize = 1;
                                }
                                else if (HighlightPlayer.ball[2] < 2048) {
                                    shadowSize = 2;
                                }
                                else {
                                    shadowSize = 3;
                                }
                                MatchRenderer.shadowSprite.draw(graphics, MatchRenderer.screenPos[0] - (MatchRenderer.shadowSprite.frameWidth(64) >> 1) - 21, MatchRenderer.screenPos[1] - (MatchRenderer.shadowSprite.frameHeight(64) >> 2) - 50, shadowSize + 64, 0, 20);
                                break;
                             }
                         }
                    }
                    else {
                        // Player codes split back into team and slot: code 14 is team 1, slot 3.
                        final int team = MatchRenderer.drawOrder[i] / 11;
                        final int slot = MatchRenderer.drawOrder[i] % 11;
                        final int[] player = HighlightPlayer.table[team][slot];
                         // The frame is not used for the shadow, but the call also clamps a
                         // negative player[6] to 0 before it is read below.
                         pickFrame(player);
                         toViewSpace(player[0], player[1], 0);
                        // Players are culled with a margin of 20 pixels sideways and 40 above and
                        // below the view.
                        if (MatchRenderer.screenPos[0] > -20 && MatchRenderer.screenPos[0] < 0 + MatchRenderer.viewWidth + 20 && MatchRenderer.screenPos[1] > MatchRenderer.viewTop - 40 && MatchRenderer.screenPos[1] < MatchRenderer.viewTop + MatchRenderer.viewHeight + 40) {
                            int shadowFrame = 0;
                            // For animations 16, 33 and 27 the shadow follows the player: 8 times
                            // the facing octant plus (player[6] / 2) mod 8. Facing 100 gives
                            // octant 3 and player[6] = 5 gives 2, so frame 26; every other
                            // animation uses frame 0.
                            if (player[4] == 16 || player[4] == 33 || player[4] == 27) {
                                final int directionRow = (player[7] + 16 >> 5 & 0x7) << 3;
                                shadowFrame = (directionRow + (player[6] >> 1 & 0x7));
                            }
                            graphics.setClip(0, MatchRenderer.viewTop, MatchRenderer.viewWidth, MatchRenderer.viewHeight);
                            MatchRenderer.shadowSprite.draw(graphics, MatchRenderer.screenPos[0] - 24, MatchRenderer.screenPos[1] - 50, shadowFrame, 0, 20);
                        }
                    }
                }
                for (int i = 0; i < 35; ++i) {
                    if (MatchRenderer.drawOrder[i] >= 30) {
                        switch (MatchRenderer.drawOrder[i]) {
                            case 30: {
                                graphics.setColor(16318261);
                                // The ball is projected at its height, so it rises above its
                                // shadow, and drawn 3 pixels up and left of the point.
                                toViewSpace(HighlightPlayer.ball[0], HighlightPlayer.ball[1], HighlightPlayer.ball[2]);
                                graphics.drawImage(MatchRenderer.ballImage, MatchRenderer.screenPos[0] - 3, MatchRenderer.screenPos[1] - 3, 20);
                                break;
                             }
                            case 31:
                            case 32:
                            case 33:
                            case 34: {
                                // Net n is drawn at its netPositions pair with frame n.
                                final int net = MatchRenderer.drawOrder[i] - 31;
                                MatchRenderer.netSprite.draw(graphics, 0 + MatchRenderer.netPositions[net << 1] - cameraX, MatchRenderer.viewTop + MatchRenderer.netPositions[(net << 1) + 1] - cameraY, net, 0, 20);
                                break;
                             }
                            case 35:
                            case 36:
                            case 37:
                            case 38: {
                                // Flag i is drawn at corner i with frame i.
                                final int corner = MatchRenderer.drawOrder[i] - 35;
                                graphics.setClip(0, MatchRenderer.viewTop, MatchRenderer.viewWidth, MatchRenderer.viewHeight);
                                MatchRenderer.cornerFlagSprite.draw(graphics, 0 + MatchRenderer.cornerPositions[corner][0] - cameraX, MatchRenderer.viewTop + MatchRenderer.cornerPositions[corner][1] - cameraY, corner, 0, 20);
                                break;
                             }
                         }
                    }
                    else {
                        final int team = MatchRenderer.drawOrder[i] / 11;
                        final int slot = MatchRenderer.drawOrder[i] % 11;
                        final int[] player = HighlightPlayer.table[team][slot];
                        final int frame = pickFrame(player);
                        toViewSpace(player[0], player[1], player[2]);
                        if (MatchRenderer.screenPos[0] > -20 && MatchRenderer.screenPos[0] < 0 + MatchRenderer.viewWidth + 20 && MatchRenderer.screenPos[1] > MatchRenderer.viewTop - 40 && MatchRenderer.screenPos[1] < MatchRenderer.viewTop + MatchRenderer.viewHeight + 40) {
                            // bits 6-7: sprite set, bit 5: goalkeeper slot, bit 8: other team
                            int flags = (MatchRenderer.playerInfo[player[4]][1] & 0x3) << 6;
                            if (slot == 0) {
                                flags |= 0x20;
                            }
                            // The team other than HighlightPlayer.attackSide uses kit palette 1.
                            if (team != HighlightPlayer.attackSide) {
                                flags |= 0x100;
                            }
                            final int x = MatchRenderer.screenPos[0];
                            final int y = MatchRenderer.screenPos[1];
                            try {
                                // Bits 1 to 4 are never set in flags above, so skinPalette and
                                // layer3Palette come out 0 here.
                                int kitPalette = flags >> 8 & 0x1;
                                final int spriteSet = flags >> 6 & 0x3;
                                final int keeper = flags >> 5 & 0x1;
                                final int layer3Palette = flags >> 3 & 0x3;
                                final int skinPalette = flags >> 1 & 0x3;
                                int layer1Palette = skinPalette;
                                // A keeper on the goalkeeper sheet uses palette 0 in layers 0 and
                                // 1, the only palettes loaded there; on other sheets it takes
                                // keeper palette 2 and layer-1 palette 1.
                                if (keeper != 0) {
                                    if (spriteSet == 2) {
                                        kitPalette = 0;
                                        layer1Palette = 0;
                                    }
                                    else {
                                        kitPalette = 2;
                                        layer1Palette = 1;
                                    }
                                }
                                // Layers go from 0 to 4, each covering the ones before at the same
                                // point.
                                MatchRenderer.playerSprites[spriteSet][0].draw(graphics, x, y, frame, kitPalette, 0);
                                MatchRenderer.playerSprites[spriteSet][1].draw(graphics, x, y, frame, layer1Palette, 0);
                                MatchRenderer.playerSprites[spriteSet][2].draw(graphics, x, y, frame, skinPalette, 0);
                                MatchRenderer.playerSprites[spriteSet][3].draw(graphics, x, y, frame, layer3Palette, 0);
                                MatchRenderer.playerSprites[spriteSet][4].draw(graphics, x, y, frame, 0, 0);
                                // Leg layers are placed 25 pixels left and 52 up from the player
                                // point.
                                if (MatchRenderer.playerLookup[spriteSet][frame] < MatchRenderer.playerLookup[spriteSet].length) {
                                    MatchRenderer.legSprites[0].draw(graphics, x - 25, y - 52, MatchRenderer.playerLookup[spriteSet][frame], kitPalette, 0);
                                    MatchRenderer.legSprites[1].draw(graphics, x - 25, y - 52, MatchRenderer.playerLookup[spriteSet][frame], skinPalette, 0);
                                    MatchRenderer.legSprites[2].draw(graphics, x - 25, y - 52, MatchRenderer.playerLookup[spriteSet][frame], 0, 0);
                                }
                            }
                            catch (final Exception ex) {
                                new StringBuffer().append("QX Exception drawing player: ").append(ex).toString();
                             }
                         }
                    }
                }
             }
            return;
        }
        catch (final Exception ex) {
            new StringBuffer().append("render exception ").append(ex).toString();
            return;
        }
    }

    /**
     * Sets the view's top-left corner from its centre. A negative corner is clamped to 0 and
     * cameraPos moves by the same amount so both stay consistent: cameraPos[0] = 100 gives cameraX
     * = -20, then cameraPos[0] = 120 and cameraX = 0. No upper limit is applied.
     */
    public static void updateCamera() {
        MatchRenderer.cameraX = MatchRenderer.cameraPos[0] - (MatchRenderer.viewWidth >> 1);
        MatchRenderer.cameraY = MatchRenderer.cameraPos[1] - (MatchRenderer.viewHeight >> 1);
        if (MatchRenderer.cameraX < 0) {
            MatchRenderer.cameraPos[0] -= MatchRenderer.cameraX;
            MatchRenderer.cameraX = 0;
        }
        if (MatchRenderer.cameraY < 0) {
            MatchRenderer.cameraPos[1] -= MatchRenderer.cameraY;
            MatchRenderer.cameraY = 0;
        }
    }

    /**
     * Mirrors a pitch position across the full pitch, 24622 along x and 32015 along y, when the
     * matching HighlightPlayer flag is set, then projects it into screenPos.
     */
    public static void mirrorProject(int x, int y, final int z) {
        if (HighlightPlayer.mirrorY) {
            y = 32015 - y;
        }
        if (HighlightPlayer.mirrorX) {
            x = 24622 - x;
        }
        projectCamera(x, y, z);
    }

    /**
     * Turns a pitch position into a real screen point: subtract the view corner, derived from
     * cameraPos as updateCamera does, then move down by viewTop.
     */
    private static void toViewSpace(final int x, final int y, final int z) {
        mirrorProject(x, y, z);
        MatchRenderer.screenPos[0] -= MatchRenderer.cameraPos[0] - MatchRenderer.viewWidth / 2;
        MatchRenderer.screenPos[1] -= MatchRenderer.cameraPos[1] - MatchRenderer.viewHeight / 2;
        MatchRenderer.screenPos[1] += MatchRenderer.viewTop;
    }

    /**
     * Reads /player.anim: four header bytes with the version last, from version 2 a flags byte, a
     * 16-bit animation count, a skipped block of 2 + 2 * count + 2 bytes, then per animation six
     * info bytes and one frame list per set bit of info byte 0. Multi-byte numbers are low byte
     * first.
     */
    private static void loadPlayerAnim() {
        int frameCount = 0;
        int skipCount = 0;
        int pos = 0;
        ResourceLoader.resourceLength("/player.anim");
        final int resourceId;
        // A missing resource leaves data null, so the read below throws and loadStage's catch ends
        // the stage.
        final byte[] data = ((resourceId = ResourceLoader.resourceId("/player.anim")) == -1) ? null : Decompressor.decompress(resourceId);
        pos++;
        pos++;
        pos++;
        pos++;
        final int version = data[3] & 0xFF;
        int oneByteFrames = 0;
        int hasSkipBytes = 1;
        int countPerAnim = 0;
        // Flag bit 0 stores frame numbers in one byte, a clear bit 1 drops the skip counts and
        // skip bytes, and bit 2 moves the frame count from each list to the animation; earlier
        // versions use two-byte frames, skip blocks and per-list counts.
        if (version >= 2) {
            pos++;
            final int flags = data[4] & 0xFF;
            if ((flags & 0x1) != 0x0) {
                oneByteFrames = 1;
            }
            if ((flags & 0x2) == 0x0) {
                hasSkipBytes = 0;
            }
            if ((flags & 0x4) != 0x0) {
                countPerAnim = 1;
            }
        }
        // Low byte first: bytes 0x2C, 0x01 give 300.
        final int countLow = data[pos++] & 0xFF;
        final int count = (data[pos++] & 0xFF) << 8 | countLow;
        MatchRenderer.playerInfo = new byte[count][7];
        MatchRenderer.playerFrames = new short[count][8][];
        ++pos;
        ++pos;
        for (int j = 0; j < count; ++j) {
            pos += 2;
        }
        ++pos;
        ++pos;
        int anim = 0;
        while (anim < count) {
            // Only fields 0-5 come from the file; field 6 receives the frame count cast to a byte,
            // so 300 frames store 44.
            for (int field = 0; field < 7; ++field) {
                if (field != 6) {
                    MatchRenderer.playerInfo[anim][field] = data[pos++];
                }
            }
            if (countPerAnim != 0) {
                final int low = data[pos++] & 0xFF;
                frameCount = (data[pos++] & 0xFF) << 8 | low;
                MatchRenderer.playerInfo[anim][6] = (byte)frameCount;
            }
            int listIndex = 0;
            while (true) {
                // one frame list per direction bit set in the first info byte
                int bits = MatchRenderer.playerInfo[anim][0] & 0xFF;
                int directionCount = 0;
                while (bits != 0) {
                    bits &= bits - 1;
                    directionCount++;
                }
                if (listIndex >= directionCount) {
                    anim++;
                    break;
                }
                // The direction byte indexes the eight-entry array, so a value above 7 throws and
                // ends the load.
                final int direction = data[pos++] & 0xFF;
                if (countPerAnim == 0) {
                    final int low = data[pos++] & 0xFF;
                    frameCount = (data[pos++] & 0xFF) << 8 | low;
                    // With per-list counts, the first list's count is the one kept in field 6.
                    if (listIndex == 0) {
                        MatchRenderer.playerInfo[anim][6] = (byte)frameCount;
                    }
                }
                // The skip count gives how many bytes follow the frame numbers and are passed
                // over.
                if (hasSkipBytes != 0) {
                    final int low = data[pos++] & 0xFF;
                    skipCount = (data[pos++] & 0xFF) << 8 | low;
                }
                MatchRenderer.playerFrames[anim][direction] = new short[frameCount];
                for (int frame = 0; frame < frameCount; ++frame) {
                    final int low = data[pos++] & 0xFF;
                    int high;
                    if (oneByteFrames != 0) {
                        high = 0;
                    }
                    else {
                        high = (data[pos++] & 0xFF);
                    }
                    MatchRenderer.playerFrames[anim][direction][frame] = (short)(high << 8 | low);
                }
                if (hasSkipBytes != 0) {
                    for (int skipped = 0; skipped < skipCount; ++skipped) {
                        ++pos;
                    }
                }
                listIndex++;
            }
        }
        // A positive byte 3 becomes byte 4 minus byte 3: 3 and 10 give 7.
        for (int i = 0; i < count; ++i) {
            if (MatchRenderer.playerInfo[i][3] > 0) {
                MatchRenderer.playerInfo[i][3] = (byte)(MatchRenderer.playerInfo[i][4] - MatchRenderer.playerInfo[i][3]);
            }
        }
    }

    /**
     * Builds a 93-byte palette of 31 colours; the first three bytes stay 0, slot 6 adds six shades
     * and the other eight slots three each. Normal shades subtract 0, 40 and 60 from each channel,
     * so 200 gives 200, 160 and 140; slot 6 steps down by 25, or by 15 when the channel is 80 or
     * less, clamped at 0; slot 7 copies from shadeTable.
     */
    private static byte[] buildKitPalette(final int[] colours) {
        int colour = 0;
        int pos = 3;
        final byte[] palette = new byte[93];
        for (int i = 0; i < 9; ++i) {
            final int shades = (i == 6) ? 6 : 3;
            for (int shade = 0; shade < shades; ++shade) {
                for (int channel = 0; channel < 3; ++channel) {
                    int value;
                    if (i != 7) {
                        // Shifts of 16, 8 and 0 read red, green and blue in that order.
                        final int base = colours[colour] >> (2 - channel << 3) & 0xFF;
                        if (i == 6) {
                            if (base > 80) {
                                value = base - shade * 25;
                            }
                            else {
                                value = base - shade * 15;
                            }
                        }
                        else {
                            value = base - (50 - shade * 10) * shade;
                        }
                        if (value < 0) {
                            value = 0;
                        }
                    }
                    else {
                        value = MatchRenderer.shadeTable[colours[colour] * 9 + shade * 3 + channel];
                    }
                    if (pos < 93) {
                        palette[pos + channel] = (byte)value;
                    }
                }
                pos += 3;
            }
            ++colour;
        }
        return palette;
    }

    /**
     * Picks a player's sprite frame: facing player[7] is rounded to one of eight octants of 32
     * units and mirrored to match the view, and the step is player[6] divided by twice info byte
     * 5, so player[6] = 13 with byte 5 = 3 gives step 2. A byte 5 of 0 divides by zero, which ends
     * the frame through renderFrame's outer catch.
     */
    private static int pickFrame(final int[] player) {
        final int anim = player[4];
        int direction = player[7] + 16 >> 5 & 0x7;
        // mirrorA maps d to (4 - d) mod 8 and mirrorB maps d to (-d) mod 8, one reflection per
        // axis; mirrorA turns 1 into 3, mirrorB turns 1 into 7.
        final int[] mirrorA = {4, 3, 2, 1, 0, 7, 6, 5};
        final int[] mirrorB = {0, 7, 6, 5, 4, 3, 2, 1};
        if (HighlightPlayer.mirrorY) {
            direction = mirrorA[direction];
        }
        if (HighlightPlayer.mirrorX) {
            direction = mirrorB[direction];
        }
        if (player[6] < 0) {
            player[6] = 0;
        }
        final int step = player[6] / (MatchRenderer.playerInfo[player[4]][5] << 1);
        short frame = -1;
        int turn = 0;
        // search outward from the wanted direction for one that has frames
        do {
            try {
                // direction + turn is tried before direction - turn, and both wrap mod 8.
                if (MatchRenderer.playerFrames[anim][direction + turn & 7] != null) {
                    frame = MatchRenderer.playerFrames[anim][direction + turn & 7][step];
                }
                else if (MatchRenderer.playerFrames[anim][direction - turn & 7] != null) {
                    frame = MatchRenderer.playerFrames[anim][direction - turn & 7][step];
                }
                else {
                    ++turn;
                }
            }
            catch (final Exception ex) {}
        } while (frame == -1);
        return frame;
    }

    // perspective projection of a pitch position to screen coordinates; the third value lifts the point
    private static void projectCamera(final int x, final int y, final int z) {
        final int flippedY = 32015 - y;
        final int scaledX = x * MatchRenderer.projectionScale >> 8;
        // Depth term: the further scaledX is below cameraScaleBase the more it shrinks, down to
        // about 667/1024 at scaledX = 0.
        final int projectedY = (1024 - (MatchRenderer.cameraScaleBase - scaledX << 10) / MatchRenderer.projectionDepth) * scaledX >> 10;
        // Width term: the distance from the centre line, 16007 - flippedY, is scaled by a factor
        // that grows with projectedY, then centred on cameraCenterX / 2, which is 164736.
        final int projectedX = ((16007 - flippedY) * (MatchRenderer.cameraCenterX / 2 - ((MatchRenderer.cameraScaleBase - projectedY) * MatchRenderer.cameraZoom >> 8) >> 4) / 16007 << 4) + MatchRenderer.cameraCenterX / 2;
        MatchRenderer.screenPos[0] = (projectedX >> 8) + MatchRenderer.offsetX;
        MatchRenderer.screenPos[1] = (projectedY >> 8) + MatchRenderer.offsetY;
        MatchRenderer.screenPos[0] = MatchRenderer.screenPos[0] * 150 / 100;
        // Both axes are scaled by 150/100 after the offsets, before the height lift.
        MatchRenderer.screenPos[1] = MatchRenderer.screenPos[1] * 150 / 100;
        MatchRenderer.screenPos[1] += z * MatchRenderer.cameraTilt >> 16;
    }

    /**
     * Prepares the pitch: palette colours, the recoloured pitch image, tile map, grass image,
     * stripe map and a black 256 by 240 buffer. Setting lastCamX and lastCamY to Integer.MAX_VALUE
     * makes the next renderFrame fill the whole buffer.
     */
    private static void loadPitch() {
        (MatchRenderer.pitchColors = new int[4])[0] = GameState.valueTable[GameState.colorA];
        MatchRenderer.pitchColors[1] = GameState.valueTable[GameState.colorA];
        MatchRenderer.pitchColors[2] = GameState.valueTable[GameState.colorB];
        MatchRenderer.pitchColors[3] = GameState.valueTable[GameState.colorB];
        // As assigned above each pair is equal, so the second colour of each pair is always
        // replaced: a channel sum above 384 picks 4473924, otherwise 16250871, so a colour with
        // sum 765 takes the first.
        for (int i = 0; i < 2; ++i) {
            // equal colours get a dark or light second colour depending on brightness
            if (MatchRenderer.pitchColors[i << 1] == MatchRenderer.pitchColors[(i << 1) + 1]) {
                if ((MatchRenderer.pitchColors[i << 1] & 0xFF) + (MatchRenderer.pitchColors[i << 1] >> 8 & 0xFF) + (MatchRenderer.pitchColors[i << 1] >> 16 & 0xFF) > 384) {
                    MatchRenderer.pitchColors[(i << 1) + 1] = 4473924;
                }
                else {
                    MatchRenderer.pitchColors[(i << 1) + 1] = 16250871;
                }
            }
        }
        final ImageHolder pitch = buildPitchImage(ResourceLoader.readResource("/pitch.png"), ResourceLoader.resourceLength("/pitch.png"), MatchRenderer.pitchColors, false);
        final short[] tiles = ResourceLoader.loadShorts("/pitch.chr", false);
        MatchRenderer.tileOffsets = new byte[] { 32, 0, 32, 16, 32, 32, 32, 48, 48, 48, 48, 16, 0, 48, 0, 16 };
        final ImageHolder grass = ImageLoader.decode(ResourceLoader.readResource("/grass.png"), 0, ResourceLoader.resourceLength("/grass.png"));
        buildStripeMap();
        MatchRenderer.tileTransforms = new int[] { 0, 2, 1, 3 };
        MatchRenderer.frameBuffer = ImageLoader.createImage(256, 240);
        (MatchRenderer.bufferGraphics = MatchRenderer.frameBuffer.createGraphics()).setColor(0);
        MatchRenderer.bufferGraphics.fillRect(0, 0, MatchRenderer.frameBuffer.getWidth(), MatchRenderer.frameBuffer.getHeight());
        MatchRenderer.lastCamX = Integer.MAX_VALUE;
        MatchRenderer.lastCamY = Integer.MAX_VALUE;
        MatchRenderer.pitchImage = pitch;
        MatchRenderer.tileIndex = tiles;
        MatchRenderer.grassImage = grass;
        MatchRenderer.mapStride = 151;
    }

    /**
     * Rewrites 16 palette entries of the PNG bytes in place, four shades for each of the four
     * colours, lowering every channel by 0, 35, 65 and 90 with a floor of 0; updatePalette runs on
     * the changed bytes before the image is decoded.
     */
    private static ImageHolder buildPitchImage(final byte[] png, final int len, final int[] colours, final boolean flag) {
        int colour = 0;
        int offset = 0;
        final int dataStart = Sprite.paletteOffset(png, len);
        // rewrite the palette: four shades of each of the four colours
        for (int i = 0; i < 4; ++i) {
            for (int shade = 0; shade < 4; ++shade) {
                for (int channel = 0; channel < 3; ++channel) {
                    int value;
                    if ((value = (colours[colour] >> (2 - channel << 3) & 0xFF) - (45 - shade * 3) * shade * 1000 / 1200) < 0) {
                        value = 0;
                    }
                    png[dataStart + offset + channel] = (byte)value;
                }
                offset += 3;
            }
            ++colour;
        }
        Sprite.updatePalette(png, dataStart);
        return ImageLoader.decode(png, 0, len);
    }

    /**
     * Traces 60 straight stripe edges over 71 rows by 151 cells of 16 pixels. Edges 0-29 lie left
     * of x = 1192, edge i running from 1172 - 41i at the top to 1154 - 77i at the bottom, and
     * edges 30-59 mirror them about 1192; each crossed cell stores where and how steeply the edge
     * crosses and its flags, then empty cells are filled from a neighbour.
     */
    private static void buildStripeMap() {
        final int[] rowEdges = new int[60];
        final int[] edgeTopX = new int[60];
        final int[] edgeBottomX = new int[60];
        // Pixel rows where band parity changes, read by findEdgeAbove and findEdgeOffset; entries
        // 0-27 are consulted.
        rowEdges[0] = 0;
        rowEdges[1] = 19;
        rowEdges[2] = 42;
        rowEdges[3] = 63;
        rowEdges[4] = 85;
        rowEdges[5] = 109;
        rowEdges[6] = 133;
        rowEdges[7] = 157;
        rowEdges[8] = 183;
        rowEdges[9] = 208;
        rowEdges[10] = 237;
        rowEdges[11] = 265;
        rowEdges[12] = 294;
        rowEdges[13] = 327;
        rowEdges[14] = 358;
        rowEdges[15] = 391;
        rowEdges[16] = 427;
        rowEdges[17] = 463;
        rowEdges[18] = 502;
        rowEdges[19] = 541;
        rowEdges[20] = 583;
        rowEdges[21] = 627;
        rowEdges[22] = 672;
        rowEdges[23] = 718;
        rowEdges[24] = 766;
        rowEdges[25] = 816;
        rowEdges[26] = 867;
        rowEdges[27] = 925;
        rowEdges[28] = 979;
        MatchRenderer.tileEdgeX = new short[10721];
        MatchRenderer.tileSlopes = new byte[10721];
        MatchRenderer.tileFlags = new byte[10721];
        for (int i = 0; i < 30; ++i) {
            edgeTopX[i] = 1192 - i * 41 - 20;
            edgeBottomX[i] = 1192 - i * 77 - 38;
        }
        for (int j = 0; j < 30; ++j) {
            edgeTopX[j + 30] = 1192 + (1192 - edgeTopX[j]);
            edgeBottomX[j + 30] = 1192 + (1192 - edgeBottomX[j]);
        }
        // 32767 marks a cell not reached by any stripe edge
        for (int k = 0; k < 10721; ++k) {
            MatchRenderer.tileEdgeX[k] = 32767;
        }
        for (int edge = 0; edge < 60; ++edge) {
            // x advances in 16.16 fixed point over 71 steps, one step per 16-pixel row.
            final int xStep = (edgeBottomX[edge] - edgeTopX[edge] << 16) / 71;
            int x = edgeTopX[edge] << 16;
            for (int row = 0; row < 72; ++row) {
                int stripe;
                // The stripe bit alternates with edge number and is inverted on the right half, so
                // edge 30 gets 1 where edge 0 gets 0.
                if (edge < 30) {
                    stripe = (edge & 0x1);
                }
                else {
                    stripe = ((edge & 0x1) ^ 0x1);
                }
                // Only x from 0 to 2415 pixels fits in the 151 cells.
                if (x >= 0 && x >> 16 < 2416) {
                    final int cell = row * 151 + (x >> 16) / 16;
                    if (row < 71) {
                        // Edge 0 at row 0: x = 1172 lies 4 pixels into cell 73, stored as 512, and
                        // its slope (-18 * 128) / 1136 is -2.
                        MatchRenderer.tileEdgeX[cell] = (short)(x % 1048576 >> 9);
                        MatchRenderer.tileSlopes[cell] = (byte)((edgeBottomX[edge] - edgeTopX[edge] << 7) / 1136);
                        MatchRenderer.tileFlags[cell] = (byte)((stripe + (findEdgeAbove(row, rowEdges) << 1) << 6) | findEdgeOffset(row, rowEdges));
                    }
                    // The cell above is also claimed if still empty, with its edge moved back 16
                    // pixel rows along the slope, covering an edge that entered this column during
                    // the row above.
                    if (row > 0 && MatchRenderer.tileEdgeX[cell - 151] == 32767) {
                        MatchRenderer.tileEdgeX[cell - 151] = (short)(x % 1048576 >> 9);
                        MatchRenderer.tileSlopes[cell - 151] = (byte)((edgeBottomX[edge] - edgeTopX[edge] << 7) / 1136);
                        MatchRenderer.tileEdgeX[cell - 151] -= (short)(MatchRenderer.tileSlopes[cell - 151] << 4);
                        MatchRenderer.tileFlags[cell - 151] = (byte)((stripe + (findEdgeAbove(row - 1, rowEdges) << 1) << 6) | findEdgeOffset(row - 1, rowEdges));
                    }
                }
                x += xStep;
            }
        }
        // an empty cell right after a filled one becomes flat and continues its stripe
        for (int row = 0; row < 71; ++row) {
            // Column 0 has no left neighbour, so it copies column 1, flipping the stripe bit when
            // that neighbour is flat.
            if (MatchRenderer.tileEdgeX[row * 151] == 32767 && MatchRenderer.tileEdgeX[row * 151 + 1] != 32767) {
                MatchRenderer.tileEdgeX[row * 151] = 2048;
                MatchRenderer.tileSlopes[row * 151] = 0;
                if (MatchRenderer.tileSlopes[row * 151 + 1] == 0) {
                    MatchRenderer.tileFlags[row * 151] = (byte)(MatchRenderer.tileFlags[row * 151 + 1] ^ 0x40);
                }
                else {
                    MatchRenderer.tileFlags[row * 151] = MatchRenderer.tileFlags[row * 151 + 1];
                }
            }
            for (int column = 1; column < 151; ++column) {
                if (MatchRenderer.tileEdgeX[row * 151 + column] == 32767 && MatchRenderer.tileEdgeX[row * 151 + column - 1] != 32767) {
                    MatchRenderer.tileEdgeX[row * 151 + column] = 2048;
                    MatchRenderer.tileSlopes[row * 151 + column] = 0;
                    // A flat neighbour passes its flags on unchanged and a sloped one with the
                    // stripe bit flipped. Filling runs left to right, so a run of empty cells all
                    // inherit from the first filled cell.
                    if (MatchRenderer.tileSlopes[row * 151 + column - 1] == 0) {
                        MatchRenderer.tileFlags[row * 151 + column] = MatchRenderer.tileFlags[row * 151 + column - 1];
                    }
                    else {
                        MatchRenderer.tileFlags[row * 151 + column] = (byte)(MatchRenderer.tileFlags[row * 151 + column - 1] ^ 0x40);
                    }
                }
            }
        }
    }

    /**
     * Returns the parity of the highest boundary index whose row lies at or above the cell top
     * (row * 16): row 5 (y 80) finds rowEdges[3] = 63 and returns 0, row 6 (y 96) finds
     * rowEdges[4] = 85 and returns 1.
     */
    private static int findEdgeAbove(final int row, final int[] rowEdges) {
        final int y = row << 4;
        for (int i = 28; i > 0; --i) {
            if (y >= rowEdges[i - 1]) {
                return i & 0x1;
            }
        }
        return 0;
    }

    /**
     * Returns how far below the cell top a boundary lies when it falls strictly inside the cell
     * (1-15), else 16: row 5 (y 80) meets 85 and returns 5, while row 0 returns 16 because a
     * boundary exactly on the top does not count.
     */
    private static int findEdgeOffset(final int row, final int[] rowEdges) {
        final int y = row << 4;
        for (int i = 28; i > 0; --i) {
            if (rowEdges[i - 1] - y > 0 && rowEdges[i - 1] - y < 16) {
                return rowEdges[i - 1] - y;
            }
        }
        return 16;
    }

    /**
     * Paints grass for one 16-pixel cell at buffer point (x, y). Cells outside the first 42 rows
     * (mapStride * 42 = 6342 cells) get a solid fill, as do cells no edge reached; flat cells draw
     * one grass offset shifted by the band depth, and sloped cells are drawn as eight 2-pixel
     * bands.
     */
    private static void drawPitchTile(final GraphicsWrapper g, final int x, final int y, final int cell) {
        if (cell < 0 || cell >= MatchRenderer.mapStride * 42) {
            g.setColor(5609762);
            g.fillRect(x, y, 16, 16);
            return;
        }
        int edge = MatchRenderer.tileEdgeX[cell];
        final byte slope = MatchRenderer.tileSlopes[cell];
        // The two masks together give the flag byte as 0-255; bits 6 and 7 become an offset index
        // of 0, 2, 4 or 6 and the low six bits the band row.
        final int flags = (MatchRenderer.tileFlags[cell] & 0x7F) + (MatchRenderer.tileFlags[cell] & 0x80);
        int offsetIndex = flags >> 5 & 0x6;
        final int edgeRow = flags & 0x3F;
        if (edge == 32767) {
            g.setColor(65280);
            g.fillRect(x, y, 16, 16);
        }
        else if (slope == 0) {
            g.setClip(x, y, 16, 16);
            g.drawImage(MatchRenderer.grassImage, x - MatchRenderer.tileOffsets[offsetIndex + 8], y - (MatchRenderer.tileOffsets[offsetIndex + 8 + 1] - edgeRow), 20);
        }
        else {
            // sloped stripe: draw in 2-pixel rows, shifting the grass pattern per row
            for (int row = 0; row < 16; row += 2) {
                // Crossing the band row switches to the offsets of the other parity.
                if (row == edgeRow || row + 1 == edgeRow) {
                    offsetIndex ^= 4;
                }
                g.setClip(x, y + row, 16, 2);
                // edge >> 7 turns 1/128 pixels into pixels, and each 2-pixel band moves the edge
                // by twice the slope, so slope -2 moves it 4/128 pixel per band.
                g.drawImage(MatchRenderer.grassImage, x - (MatchRenderer.tileOffsets[offsetIndex] - (edge >> 7)), y - MatchRenderer.tileOffsets[offsetIndex + 1], 20);
                edge += slope << 1;
            }
        }
    }

    /**
     * Insertion-sorts the ball, four corner flags, four nets and 22 players by key, smallest
     * first, filling 31 slots that renderFrame draws in that order. An item whose key equals an
     * earlier key goes before it: inserting 500 into keys 100, 500 lands at position 1.
     * HighlightPlayer.table must be set, since every player is read.
     */
    public static void sortDrawOrder() {
        int count = 0;
        final int[] keys = new int[35];
        MatchRenderer.drawOrder[0] = 30;
        keys[0] = HighlightPlayer.ball[0];
        ++count;
        for (int corner = 0; corner < 4; ++corner) {
            int pos;
            // Corner flags are keyed by their projected x from cornerPositions.
            for (pos = 0; pos < count && MatchRenderer.cornerPositions[corner][0] > keys[pos]; ++pos) {}
            if (pos < count) {
                for (int k = count; k > pos; --k) {
                    MatchRenderer.drawOrder[k] = MatchRenderer.drawOrder[k - 1];
                    keys[k] = keys[k - 1];
                }
            }
            MatchRenderer.drawOrder[pos] = corner + 35;
            keys[pos] = MatchRenderer.cornerPositions[corner][0];
            ++count;
        }
        for (int net = 0; net < 4; ++net) {
            int pos;
            for (pos = 0; pos < count && MatchRenderer.netSortKeys[net][0] > keys[pos]; ++pos) {}
            if (pos < count) {
                for (int k = count; k > pos; --k) {
                    MatchRenderer.drawOrder[k] = MatchRenderer.drawOrder[k - 1];
                    keys[k] = keys[k - 1];
                }
            }
            MatchRenderer.drawOrder[pos] = net + 31;
            keys[pos] = MatchRenderer.netSortKeys[net][0];
            ++count;
        }
        for (int team = 0; team < 2; ++team) {
            for (int slot = 0; slot < 11; ++slot) {
                int pos;
                for (pos = 0; pos < count && HighlightPlayer.table[team][slot][0] > keys[pos]; ++pos) {}
                if (pos < count) {
                    for (int k = count; k > pos; --k) {
                        MatchRenderer.drawOrder[k] = MatchRenderer.drawOrder[k - 1];
                        keys[k] = keys[k - 1];
                    }
                }
                MatchRenderer.drawOrder[pos] = team * 11 + slot;
                keys[pos] = HighlightPlayer.table[team][slot][0];
                ++count;
            }
        }
        // mirrored view: reverse the order (through keys) and swap the paired nets and corner flags
        if (HighlightPlayer.mirrorX) {
            // Entry i moves to 34 - i; nets 31 and 32 swap, as do 33 and 34, and flags 35 and 36
            // trade with 37 and 38. The ball (code 30) and players move without change, and keys
            // is used as scratch before the copy back.
            for (int i = 0; i < 35; ++i) {
                keys[35 - 1 - i] = MatchRenderer.drawOrder[i];
                if (MatchRenderer.drawOrder[i] > 30) {
                    switch (keys[35 - 1 - i]) {
                        case 31:
                        case 33: {
                            ++keys[35 - 1 - i];
                            break;
                        }
                        case 32:
                        case 34: {
                            --keys[35 - 1 - i];
                            break;
                        }
                        case 35:
                        case 36: {
                            keys[35 - 1 - i] += 2;
                            break;
                        }
                        case 37:
                        case 38: {
                            keys[35 - 1 - i] -= 2;
                            break;
                        }
                    }
                }
            }
            System.arraycopy(keys, 0, MatchRenderer.drawOrder, 0, 35);
        }
    }

    /**
     * Draws length / 2 - 1 segments joining consecutive x, y points, in world pixels shifted by
     * the camera and viewTop, so 8 ints give 3 segments. A segment is skipped only when both ends
     * lie beyond the same edge of the view.
     */
    private static void drawPolyline(final GraphicsWrapper graphics, final int[] points, final int n, final int length) {
        for (int i = 0; i < length - 2; i += 2) {
            final int x1 = points[i] - MatchRenderer.cameraX;
            final int y1 = points[i + 1] - MatchRenderer.cameraY;
            final int x2 = points[i + 2] - MatchRenderer.cameraX;
            final int y2 = points[i + 2 + 1] - MatchRenderer.cameraY;
            if ((x1 >= 0 || x2 >= 0) && (x1 <= MatchRenderer.viewWidth || x2 <= MatchRenderer.viewWidth) && (y1 >= 0 || y2 >= 0) && (y1 <= MatchRenderer.viewHeight || y2 <= MatchRenderer.viewHeight)) {
                graphics.drawLine(x1, y1 + MatchRenderer.viewTop, x2, y2 + MatchRenderer.viewTop);
            }
        }
    }
}
