/*
 * Draws the screen from packed layer scripts and element records. drawScreen chooses which states
 * to switch between with saveState and restoreState, and how many times to call drawLayers.
 * drawLayers reads a layer header from packedData at bitPos, draws an optional background element
 * and two corner images, then adds overlays that depend on currentMode: segmented bars, a progress
 * mark, three percentage columns and an animated sprite. Element records in commandData start with
 * a type byte; measureWidth and measureHeight recurse through composite records, stepping with
 * elementSize, and drawGrid uses them to tile a three-by-three grid. All state is static and
 * shared, and canvas must be set before any helper draws.
 */
package unnamed;

final class FrameDecoder {
    private static int[][] frameTable;
    private static boolean loaded;
    private static int bitPos;
    private static boolean bottomPanelVisible;
    private static CharSlice[][] buffers;
    private static byte[] packedData;

    private static int menuFlags;
    private static int cursor, cursorY;
    private static int matchCount;
    private static byte[] commandData;
    private static int phase;

    private static short[] actionCodes = new short[2];
    private static CharSlice currentImage;
    private static char[] charBuffer;
    private static GraphicsWrapper canvas;
    private static Sprite[] sprites;
    public static int[] charWidths;
    private static byte[] charData;
    private static int cursorPos;
    public static int currentMode;
    private static int baseTick;
    private static Sprite[] buttonSprites = null;
    private static Sprite[] arrowSprites = null;
    private static int bestScore;
    private static byte backupSaved;

    private static byte jumpFlag;

    private static byte combo;

    private static byte blinkState;

    private static int[] extraEntries;
    private static short[] eventData;
    private static short[] rightButtonBounds;
    private static int[] hitBounds;
    private static boolean hasSelection;
    private static int[][] backupRows;
    private static long endTime;
    private static int animFrame;

    /**
     * canvas is stored first because every helper draws onto it. With neither flag set, only the
     * final drawLayers(true, true) runs. With loaded set, saveState(2) and restoreState(0) run
     * before an extra pass whose first flag is currentMode == baseTick. With bottomPanelVisible
     * set, a panel pass runs between saveState(0) and restoreState(1), and restoreState(0) follows
     * it.
     */
    public static void drawScreen(GraphicsWrapper screen) {
        canvas = screen;
        if (loaded || bottomPanelVisible) {
            if (loaded) {
                saveState(2);
                restoreState(0);
            }
            drawLayers(currentMode == baseTick, true);
            if (bottomPanelVisible) {
                saveState(0);
                restoreState(1);
                drawLayers(false, true);
                restoreState(0);
            }
            // When only bottomPanelVisible is set, the method ends here and skips the final pass,
            // because restoreState(2) would have nothing saved to match it.
            if (!loaded) return;
            restoreState(2);
        }
        drawLayers(true, true);
    }

    /**
     * Does nothing while matchCount is negative. Otherwise matchCount is the offset of the layer
     * header in packedData. bestScore and jumpFlag are cleared on every call, even when matchCount
     * is negative.
     */
    private static void drawLayers(boolean firstPass, boolean secondPass) {
        int orient, palette, bgIndex, bars;
        int skip;

        bestScore = 0;

        jumpFlag = 0;

        if (matchCount >= 0) {
            bitPos = matchCount;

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
            // length byte. The first also has two more bytes, so bitPos ends just past the header.
            skip = readScriptByte();
            bitPos += skip;
            bitPos += 2;
            skip = readScriptByte();
            bitPos += skip;
            skip = readScriptByte();
            bitPos += skip;

            copyPendingData();

            prepareLayer(0, 0, 0, 0, true, false);
            if (firstPass) {
                if (bgIndex != 0xff) {
                    copyPendingData();
                    int bgElement, bgHeight;
                    // bgIndex picks a little-endian 16-bit entry in commandData, and that entry is
                    // the index of the background element's record. For example, bgIndex 3
                    // combines bytes 6 and 7.
                    bgHeight = measureHeight(bgElement = (commandData[bgIndex << 1] & 0xff) | ((commandData[(bgIndex << 1) + 1] & 0xff) << 8));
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

            GraphicsWrapper screen = canvas;
            int mode = currentMode;
            GraphicsWrapper gw = screen;
            long now = GameController.lastTime;
            int[] slots = {0, 0, 0, 0, 0, 0};

            // For these modes, the two segmented bars sit in the eventData and rightButtonBounds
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
                gw.setClip(0, 0, 240, 320);
                drawSegmentedBar(eventData[0] + 5,
                        eventData[1] + 2,
                        eventData[2] - 10,
                        buttonSprites[0], 0, 1, 2);
                drawSegmentedBar(rightButtonBounds[0] + 5,
                        rightButtonBounds[1] + 2,
                        rightButtonBounds[2] - 10,
                        buttonSprites[1], 0, 1, 2);
            }

            if ((mode == 14
                    || mode == 13)
                    && hasSelection) {
                // The mark is centred in the extraEntries rectangle, at (x + w/2, y + h/2).
                drawProgress(gw,
                        extraEntries[0] + extraEntries[2] / 2,
                        extraEntries[1] + extraEntries[3] / 2, 0);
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
                // barLength treats currentLevel as a percentage of innerW. A width of 120 gives
                // innerW 100, and level 40 then gives barLength 40.
                int innerW, barLength = (innerW = width - 20)
                        * MatchSimulator.currentLevel / 100;

                gw.setClip(0, 0, 240, 320);

                if (currentMode == 31) {
                    // Clip the bar to the filled part on one side, to the empty part on the other
                    if (MatchSimulator.side == 0) {
                        // Side 0 clips to the filled part, from innerX to innerX + barLength. The
                        // other side clips to the remainder, so each side shows a different part
                        // of the bar.
                        gw.setClip(innerX, innerY, barLength, 320 - innerY);
                        drawSegmentedBar(innerX, innerY, innerW, buttonSprites[0], 0, 1, 2);
                    } else {
                        gw.setClip(innerX + barLength, innerY, innerW - barLength, 320 - innerY);
                        drawSegmentedBar(innerX, innerY, innerW, buttonSprites[1], 0, 1, 2);
                    }
                    // The clip is reset before the marker so that the marker, drawn at the fill
                    // boundary, is not cut off.
                    gw.setClip(0, 0, 240, 320);

                    sprites[11].drawFrame(canvas, innerX + barLength, innerY + (
                            buttonSprites[0].frameHeight(1) >> 1), 0, 0, 3);

                } else if (combo != 0) {
                    // In modes other than 31, a non-zero combo draws image 265 centred in the same
                    // rectangle, one pixel up.
                    drawSpriteAt(gw, left + (width >> 1),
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

                gw.setClip(0, 0, 240, 320);

                int total = 0;
                int share = 0;

                // total sums teamScores[12..17]. Column i uses the pair at 12 + 2i and 13 + 2i,
                // because i + 6 << 1 parses as (i + 6) << 1.
                for (int i = 0; i < 6; i++) {
                    total = total + GameState.teamScores[i + 12];
                }

                for (int i = 0; i < 3; i++) {
                    if (i == 0) {
                        // Arrows are drawn only beside the outer columns. Each column gets a pair
                        // offset 6 pixels either way, at a quarter and at half of the height.
                        arrowSprites[0].drawFrame(gw, step2 + i * step + left - 6,
                                top + (height >> 2), 0, 0, 3);
                        arrowSprites[0].drawFrame(gw,
                                step2 + i * step + left + 6, top
                                        + (height >> 1), 0, 0, 3);
                    } else if (i == 2) {
                        arrowSprites[1].drawFrame(gw,
                                step2 + i * step + left + 6, top
                                        + (height >> 2), 1, 0, 3);
                        arrowSprites[1].drawFrame(gw, step2 + i * step
                                + left - 6, top + (height >> 1), 1, 0, 3);
                    }

                    // The last share takes the remainder so the percentages add up to 100
                    if (i != 2 || total <= 0) {
                        // charWidths[187] is reused here as a scratch value. With total 7 and
                        // pairs summing to 2 and 3, the shares are 200/7 = 28 and 300/7 = 42, and
                        // the last column gets 100 - 70 = 30. When total is 0, the divisor becomes
                        // 1 and the last share is computed directly, not as a remainder.
                        charWidths[187] = GameState.teamScores[i + 6 << 1]
                                + GameState.teamScores[(i + 6 << 1) + 1];
                        charWidths[187] *= 100;
                        charWidths[187] /= (total == 0) ? 1 : total;

                        share = share + charWidths[187];
                    } else {
                        charWidths[187] = 100 - share;
                    }
                    writeInt(charWidths[187], 30);
                    // Image 253 is drawn at the column centre, one eighth of the height above the
                    // bottom.
                    drawSpriteAt(gw, step2 + i * step + left,
                            top + height - (height >> 3), 0, 0, 253, 0, 0x21);
                }
            }

            if ((mode == 36
                    || mode == 35
                    || mode == 38)
                    && blinkState == 1) {
                // When blinkState is 1 in these modes, image 498 appears at (4, 296).
                drawSpriteAt(gw, 4, 296, 0, 4, 498, 0, 0x24);
            }

            if (mode == 5 && GameState.stage == 2) {
                int x = hitBounds[0] + 3;
                int y = hitBounds[1] + 6;

                // The frame advances once timeDifference of now and endTime exceeds 200, wrapping
                // modulo frameCount. endTime then moves to now, so the rate does not depend on how
                // often drawing happens.
                if (EventForwarder.timeDifference(now, endTime) > 200) {
                    animFrame = (animFrame + 1) % sprites[1].frameCount();
                    endTime = now;
                }
                sprites[1].drawFrame(canvas, x, y, animFrame, 0, 3);
            }
        }
    }

    /**
     * Sets canvas before drawing, so callers may pass a different target. z and frameParam become
     * drawImage's clipW and xpos, which go to selectSpriteFrame.
     */
    private static void drawSpriteAt(GraphicsWrapper screen, int x, int y, int z, int frameParam, int imageId, int imageOffset, int anchor) {
        canvas = screen;
        currentImage = getImage(imageId, imageOffset);
        int imageLength = currentImage.length();
        drawImage(x, y, z, currentImage, imageLength, frameParam, anchor);
    }

    /**
     * Reads bytes from bitPos until a zero byte and turns each byte into one char. bitPos is left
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
     * Uses cursor, not bitPos, so data reads and script reads keep separate positions in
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
        int value = packedData[bitPos] & 0xff;
        bitPos++;
        return value;
    }

    // Ids with the top bit set refer to the preloaded buffers, the others are loaded by id
    private static CharSlice getImage(int arg, int xpos) {
        CharSlice result = null;
        if (((arg & 0x8000) != 0)) {
            arg &= 0x7fff;
            int length = buffers[arg][xpos].length();
            result = buffers[arg][xpos].slice(0, length);
        } else {
            result = ImageLoader.load(arg + xpos, null);
        }
        return result.withPalette(buffers[0]);
    }

    /**
     * clipX and clipY are the draw position, used with anchor. The whole image, from 0 to
     * imageLength, is drawn after the canvas is prepared and a frame is selected.
     */
    private static void drawImage(int clipX, int clipY, int clipW, CharSlice image, int imageLength, int xpos, int anchor) {
        ImageLoader.prepare(canvas);
        selectSpriteFrame(clipW, xpos);
        ImageLoader.draw(image, 0, imageLength, clipX, clipY, anchor);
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
    private static void drawGrid(int x, int y, int clipY, int gridH, int gridW, int cols, int rows) {
        int[] colWidths = {0, 0, 0};
        int[] rowHeights = {0, 0, 0};
        x = x + 2;
        int startX = x;

        for (int r = 0; r < rows; r += 1) {
            for (int c = 0; c < cols; c += 1) {
                if (r == 0) {
                    colWidths[c] = measureWidth(x);
                }
                if (c == 0) {
                    rowHeights[r] = measureHeight(x);
                }
                x += elementSize(x);
            }
        }

        int cellIndex = startX;
        int cellY = clipY;

        for (int rr = 0; rr < rows; rr += 1) {
            int span = 1;
            int spanAdjust = 0;

            if (rr == 1) {
                // With gridW 100, edge rows 10 high and a middle row 16 high, span is 80/16 + 1 =
                // 6 and spanAdjust is 16. The second tile then lands on the first, and the last
                // tile ends exactly where the bottom row starts.
                span = (gridW - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
                spanAdjust = cellY + span * rowHeights[rr] - (clipY + gridW - rowHeights[2]);
            }

            int rowStart = cellIndex;

            for (; span > 0; span -= 1) {
                int cellX = y;
                cellIndex = rowStart;

                for (int cc = 0; cc < cols; cc += 1) {
                    int cspan = 1;
                    int cspanAdjust = 0;

                    if (cc == 1) {
                        cspan = (gridH - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
                        // This mirrors the row logic: the middle column repeats, and its overlap
                        // is absorbed after the first copy.
                        cspanAdjust = cellX + cspan * (colWidths[cc]) - (y + gridH - colWidths[2]);
                    }

                    for (; cspan > 0; cspan -= 1) {
                        drawElement(cellIndex, false, cellX, cellY, colWidths[cc], rowHeights[rr], 0);
                        cellX += colWidths[cc] - cspanAdjust;
                        cspanAdjust = 0;
                    }

                    if (cc == 1) {
                        // Snapping to the start of the right column removes any rounding left by
                        // the repeated tiles.
                        cellX = y + gridH - colWidths[2];
                    }

                    // rowStart rewinds cellIndex for each repeat of a row. After the final copy,
                    // cellIndex stays past the row's records, ready for the next row.
                    cellIndex += elementSize(cellIndex);
                }

                cellY += rowHeights[rr] - spanAdjust;
                spanAdjust = 0;
            }

            if (rr == 1) {
                cellY = clipY + gridW - rowHeights[2];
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

        switch (commandData[index] & 0xff) {
            case 1:
                width = sprites[commandData[index + 2] & 0xff].frameWidth(commandData[index + 3] & 0xff);
                break;
            case 3:
                width = sprites[commandData[index + 2] & 0xff].frameWidth(0);
                break;
            case 4:
                index += 2;

                for (int i = 0; i < 3; i += 1) {
                    width += measureWidth(index);
                    index += elementSize(index);
                }

                break;
            case 5:
                width = commandData[index + 2] & 0xff;
                break;
            case 6:
                width = (sprites[commandData[index + 2] & 0xff].frameWidth(0))
                        * (commandData[index + 3] & 0xff);
                break;
            case 7:
            case 8:
            case 12:
                width = commandData[index + 2] & 0xff;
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
                width = commandData[index + 3] & 0xff;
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

        switch (commandData[index] & 0xff) {
            case 1:
                height = sprites[commandData[index + 2] & 0xff].frameHeight(commandData[index + 3] & 0xff);
                break;
            case 3:
                height = sprites[commandData[index + 2] & 0xff].frameHeight(0);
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
                height = commandData[index + 3] & 0xff;
                break;
            case 6:
                height = sprites[commandData[index + 2] & 0xff].frameHeight(0);
                break;
            case 7:
            case 8:
            case 12:
                height = commandData[index + 3] & 0xff;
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
                height = commandData[index + 5] & 0xff;
        }

        return height;
    }
}
