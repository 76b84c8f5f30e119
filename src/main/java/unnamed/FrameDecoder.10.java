package unnamed;

final class FrameDecoder {
    private static int[] frameBuffer;
    private static byte[] altData = null;
    private static byte[] packedData;
    private static byte[] commandData;
    private static int chunkStart;
    private static int cursorPos;
    private static byte lastSlotIndex;
    private static int lastCount;
    private static int[] extraEntries;
    private static byte dirY;
    private static boolean countryLoaded = false;
    private static int compareSource;
    private static byte dragSource;
    public static int frame;
    public static long frameTicks;
    private static int pageOffset;
    private static int pageSize;
    private static int itemCount;
    public static int currentMode;
    public static int activeIndex = -1;
    private static int indexA = 0;
    private static int indexB = 0;
    private static short[][] entries;
    private static CharSlice cursorTile = new CharSlice((byte)0);
    private static int[] bufferCounts;
    private static CharSlice buffer;
    private static CharSlice[][] buffers;
    private static CharSlice currentImage;
    private static Sprite[] buttonSprites = null;
    private static Sprite[] arrowSprites = null;
    private static Sprite[] sprites;
    private static GraphicsWrapper activeSlot;
    private static GraphicsWrapper canvas;
    private static boolean dirtyFlag;
    private static char[] charBuffer;
    private static byte[] charData;
    private static int cursorY;
    public static int[] charWidths;
    private static StringBuffer logBuffer;
    public static byte[] ordinalTable;
    private static char[] glyphChars;
    private static int[] argBuffer = new int[8];

    private static void buildMenu() {
        short index1 = 0;
        short index2 = 0;
        int numButtons = 0;
        short index3 = 0;
        int numEntries = GameData.scheduleCounts[GameData.leagueIndex] + 3;

        try {
            while (numButtons < 5 && GameData.extraRows[numButtons] != null) {
                numButtons++;
                numEntries++;
            }

            for (int i = 0; i < 4 && GameData.bonusRows[i] != null; i++) {
                numEntries++;
            }

            for (int i = 0; i < 60; i++) {
                entries[i] = null;
            }

            for (int slot = 0; slot < numEntries; slot++) {
                if (slot < 3) {
                    entries[slot] = GameData.headerRows[slot];
                } else {
                    short[] entry = null;

                    if (index1 < GameData.scheduleCounts[GameData.leagueIndex]) {
                        entry = GameData.scheduleRows[index1];
                        index1++;
                    }

                    if (index2 <= GameData.extraRowLimit && index2 < 5) {
                        if (entry != null) {
                            int result = GameData.compareOrder(entry[2], GameData.extraRows[index2][2]);

                            if (result == 2) {
                                entry = GameData.extraRows[index2];
                                index2++;
                                index1--;
                            }
                        } else if (GameData.hasExtraRow((short)GameData.teamIndex, (short)GameData.leagueIndex, (byte)index2)) {
                            entry = GameData.extraRows[index2];
                            index2++;
                        }
                    }

                    if (index3 <= GameData.bonusRowLimit && index3 < 4 && GameData.bonusRows[index3] != null) {
                        if (entry != null) {
                            int result = GameData.compareOrder(entry[2], GameData.bonusRows[index3][2]);

                            if (result == 2) {
                                entry = GameData.bonusRows[index3];
                                index3++;
                                index1--;
                            }
                        } else if (GameData.hasBonusRow((short)GameData.teamIndex, (short)GameData.leagueIndex, (byte)index3)) {
                            entry = GameData.bonusRows[index3];
                            index3++;
                        }
                    }

                    if (entry != null) {
                        (new StringBuffer()).append("added : ").append(slot).toString();
                        entries[slot] = entry;
                    }
                }
            }

            if (lastCount == 5) {
                for (int slot = 0; slot < numEntries; slot++) {
                    if (entries[slot] != null) {
                        int order = GameData.compareOrder(entries[slot][2], GameData.currentOrder);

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
                int numBIndex;
                for (numBIndex = 1; (data[offset] & 1 << 7 - numBIndex) != 0 && numBIndex < 7; numBIndex++) {
                }

                int ucs16Value = data[offset] & (1 << 7 - numBIndex) - 1;
                while (numBIndex > 1) {
                    ucs16Value = ucs16Value << 6 | data[offset + 1] & 0x3f;
                    --bytesConsumed;
                    --numBIndex;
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
                            partial = GameData.matchTeamIndex == GameData.teamIndex && GameData.matchLeagueIndex == GameData.leagueIndex ? 0 : 1;
                            side = partial;
                        }
                    } else {
                        partial = MatchSimulator.side ^ 1;
                        side = partial;
                    }

                    matched = true;

                    buffer.appendText("\\");

                    partial = MatchSimulator.chooseSlot(slotIndex, side, side == 0 ? (int)GameData.homeSlotValue : (int)GameData.awaySlotValue);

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
                    int numBIndex;
                    for (numBIndex = 1; (data[offset + i] & 1 << 7 - numBIndex) != 0 && numBIndex < 7; numBIndex++) {
                    }

                    int value = data[offset + i] & (1 << 7 - numBIndex) - 1;

                    while (numBIndex > 1) {
                        ++i;
                        value = value << 6 | data[offset + i] & 0x3f;
                        --numBIndex;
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
        buffers[0][nextIndex] = buffer.wrap(buffers[1]);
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
        buffer.appendInt(charWidths[164]);
        buffer.appendSlice(currentImage);
        buffer.appendInt(charWidths[165]);
        buffer.appendSlice(currentImage);

        if (charWidths[166] < 10) {
            buffer.appendInt(0);
        }

        buffer.appendInt(charWidths[166]);
        storeBuffer(0, -1);
    }

    public static void writeHeader(int destIndex) {
        currentImage = getImage(275, 0);
        buffer.setLength(0);
        buffer.appendInt(charWidths[228]);
        buffer.appendSlice(currentImage);
        buffer.appendInt(charWidths[229]);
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
            GameData.setPageRow(MatchSimulator.scoreItem(GameData.listItems[pageOffset + i], GameData.attributes), GameData.listItems[pageOffset + i], i);
        }

        charWidths[252] = 0;

        if (itemCount > pageOffset + pageSize) {
            charWidths[252] = 1;
        }

        charWidths[251] = 0;

        if (pageOffset > 0) {
            charWidths[251] = 1;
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
            byte[] buffer = RecordStorage.readRecord(GameData.chunkIndex + 1);
            System.arraycopy(buffer, 0, GameData.chunkData, 0, buffer.length);
            GameData.chunkLength = 0;
            ++GameData.chunkIndex;
        } catch (Exception ex) {
            (new StringBuffer()).append("Can't load RMS Chunk ").append(GameData.chunkIndex).toString();
        }
    }

    public static void saveCurrentChunk() {
        try {
            RecordStorage.createRecord(GameData.chunkIndex + 1);
        } catch (Exception ex) {
        }

        try {
            byte[] buffer = new byte[GameData.chunkLength];
            System.arraycopy(GameData.chunkData, 0, buffer, 0, GameData.chunkLength);
            RecordStorage.writeRecord(GameData.chunkIndex + 1, buffer);
            GameData.chunkLength = 0;
            ++GameData.chunkIndex;
        } catch (Exception ex) {
        }
    }

    private static int toFullYear(int year) {
        return year + 2000;
    }

    private static int getStat3() {
        return GameData.stats[3];
    }

    private static int getStat4() {
        return GameData.stats[4];
    }

    private static int getStat6() {
        return GameData.stats[6];
    }

    private static int getStat7() {
        return GameData.stats[7];
    }

    private static int getStat5() {
        return GameData.stats[5];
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
                value /= 10;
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
        int imageIndex = Imageable.resourceIndex(path + ".png");
        byte[] rgb = new byte[3];
        byte[] packed = Imageable.readResource(path + ".png");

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
            statTable = GameData.attributes;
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
                int length = RandomSource.min(values[valueIndex], 100);
                length = (RandomSource.max(length, 40) - 40) * halfHeight / 60;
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

        if (altData != null && dragSource != compareSource) {
            statTable = GameData.attributes;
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
                    int length = RandomSource.min(values[valueIndex], 100);
                    length = (RandomSource.max(length, 40) - 40) * halfHeight / 60;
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

                canvas.drawLine(x, y, nextX, nextY);
            }
        }

    }
}
