/*
 * Handles input events for a paged, scrolling list and draws its widgets. The list holds itemCount
 * entries and shows pageSize of them at a time. handleKey takes an event code and the current row,
 * edits text buffers or moves selectedIndex and pageOffset, and sets the scroll-arrow flags in
 * charWidths. It then calls refreshEntries and buildScreen and returns the adjusted row.
 * drawWidget paints one widget kind onto the shared canvas from sprites, charWidths and GameState
 * data. All state is static and shared, so canvas, sprites, charWidths and packedData must be set
 * before any method here runs.
 */
package unnamed;

// Interactive UI state machine: menus, key handling, widget drawing,
// list and status refresh.
final class FrameDecoder {

    private static boolean loaded;
    /**
     * Set to true by handleKey for codes 21 to 23 and for every navigation code, whether or not
     * the selection moved.
     */
    private static boolean dirty;
    private static int[] bufferCounts;
    /**
     * Read as little-endian 32-bit words at offsets from findTargetOffset; handleKey pulls signed
     * row steps out of bit fields in these words.
     */
    private static byte[] packedData;
    
    private static int cursorY;
    /**
     * Together with lastPhase, bounds the scrolling rows as the half-open range [phase,
     * lastPhase); handleKey compares the touched row and the returned row against it.
     */
    private static int phase;
    private static int lastPhase;
    private static TextSpan currentImage;
    private static char[] charBuffer;
    private static Painter canvas;
    private static Sprite[] sprites;

    public static int[] langTable;
    public static int[] charWidths;
    /**
     * The row the cursor last moved to inside the scrolling region, updated as handleKey scrolls
     * past either end.
     */
    private static int cursorPos;
    
    public static int currentMode;

    /**
     * When non-null and dragSource is not -1, drawWidget kind 4 reads its bar value from this
     * array instead of GameState.stateData.
     */
    private static byte[] altData = null;

    /**
     * These three zero-terminated buffers hold at most 8, 8 and 11 characters; handleKey code 64
     * passes those limits when it shifts them.
     */
    public static char[] titleChars;
    public static char[] hintChars;
    public static char[] footerBuffer;

    /**
     * pageSize is the number of visible rows, selectedIndex the absolute item index, and
     * pageOffset the item index of the first visible row. When missCount is 1, scrolling jumps a
     * whole page; any other value scrolls one row.
     */
    private static int pageSize;
    private static int selectedIndex;
    private static int pageOffset;
    private static int itemCount;
    private static int missCount;
    
    /**
     * -1 means no drag source; any other value is compared with selectedIndex in drawWidget kind
     * 4.
     */
    private static byte dragSource;

    /**
     * Slot returned by GameState.lookup for the selected item, stored when code 36 decodes that
     * item's record.
     */
    private static short lastAction;
    
    /**
     * entryFlags maps a visible row, taken as base plus pageOffset, to an index into entryTable.
     * Bytes 32 and 33 of the chosen entry drive drawWidget kind 5, sub 1.
     */
    private static byte[][] entryTable;

    private static byte[] entryFlags;
    
    /**
     * refreshEntries copies 11 of these at a time, starting at pageOffset, so the array must hold
     * at least pageOffset plus 11 values.
     */
    private static int[] entryOffsets;

    /**
     * kind and code identify the event, index is the row that was touched, and value is the
     * current row, which is returned, possibly changed. In flags, bit 8 means move down, bit 4
     * means move up, and the low four bits trigger runCommand for code 5.
     */
    private static int handleKey(int kind, int code, int index, int value, int flags) {
        // Only kind 1 events with some flag set may edit text or run a command; the navigation
        // handling below runs for every kind.
        if (flags != 0 && kind == 1) {
            if (code == 64) {
                if (value == 0) {
                    // value picks which buffer to edit. charLength gives the used length up to the
                    // terminator, and shiftChars gets that length, a step of 1 and the buffer's
                    // capacity.
                    int len = charLength(titleChars, 0, 8);
                    TextUtil.shiftChars(titleChars, 0, len, 1, 8);
                }
                if (value == 1) {
                    int len = charLength(hintChars, 0, 8);
                    TextUtil.shiftChars(hintChars, 0, len, 1, 8);
                }
                if (value == 2) {
                    int len = charLength(footerBuffer, 0, 11);
                    TextUtil.shiftChars(footerBuffer, 0, len, 1, 11);
                }
                buildScreen(currentMode, 0);
            }
            if (code == 5) {
                if ((flags & 15) != 0) {
                    runCommand(kind, code, flags, 88);
                }
                // On screen type 2 the returned row becomes the touched row rather than the
                // incoming value.
                if (GameState.screenType == 2) {
                    value = index;
                }
            }
        }
        if (code == 22 || code == 21 || code == 23) {
            dirty = true;
        }
        if (code == 29 || code == 9 || code == 24 || code == 28 || code == 35 || code == 36 || code == 39 || code == 41 || code == 38 || code == 40) {
            // Movement happens only when the up or down bit is set; other flags fall through and
            // just mark the screen dirty.
            if ((flags & 12) != 0) {
                (new StringBuffer()).append("UpDown ").append(value).append(" ").append(index).append(" scr:").append(phase).append("-").append(lastPhase).toString();
                // A touched row inside the scrolling region moves the selection one step; a row
                // outside it falls to the direct-selection branch below.
                if (index >= phase && index < lastPhase) {
                    if ((flags & 8) != 0) {
                        (new StringBuffer()).append("Sel:").append(selectedIndex).append(" max:").append(itemCount).toString();
                        // Down moves only while another item follows; for example, with itemCount
                        // 10, selectedIndex 9 goes to the wrap branch instead.
                        if (selectedIndex + 1 < itemCount) {
                            selectedIndex++;
                            if (selectedIndex >= pageOffset + pageSize) {
                                // Page mode, traced with pageSize 5, itemCount 12, pageOffset 5
                                // and selectedIndex becoming 10. pageOffset becomes 10, is clamped
                                // to min(10, 7) = 7, and the cursor lands on row phase + 3.
                                if (missCount == 1) {
                                    pageOffset += pageSize;
                                    pageOffset = MathUtil.min(pageOffset, itemCount - pageSize);
                                    cursorPos = value = phase + (selectedIndex - pageOffset);
                                    if (code == 29) {
                                        updateFlags();
                                    }
                                } else {
                                    // Line mode scrolls just enough to keep the new selection on
                                    // the last visible row, so the returned row is phase +
                                    // pageSize - 1.
                                    pageOffset = selectedIndex - pageSize + 1;
                                    value = pageSize + phase - 1;
                                }
                            }
                        } else {
                            // At the end of the list the cursor goes to the last region row, then
                            // moves by the step packed into that row's word, leaving the list
                            // region.
                            int offset = findTargetOffset(cursorPos = lastPhase - 1);
                            // The & 0xFF masks stop sign extension, so the four bytes form one
                            // little-endian int.
                            int packed = packedData[offset] & 0xFF | (packedData[offset + 1] & 0xFF) << 8 | (packedData[offset + 2] & 0xFF) << 16 | (packedData[offset + 3] & 0xFF) << 24;
                            // bits 6-11 hold a signed step to the next row
                            value = cursorPos += packed << 20 >> 26;
                            // A zero step means there is no neighbouring row, so the cursor goes
                            // back to the last item's row. For example, phase 2, itemCount 7 and
                            // pageOffset 3 give row 5.
                            if (packed << 20 >> 26 == 0) {
                                value = phase + (itemCount - pageOffset) - 1;
                            } else if (value >= phase && value <= lastPhase) {
                                value = index;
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
                            // target row is counted from the page top without adding phase.
                            if (missCount == 1) {
                                int target = pageSize - 1;
                                pageOffset -= pageSize;
                                if (pageOffset < 0) {
                                    target = pageSize - 1 + pageOffset;
                                }
                                pageOffset = MathUtil.max(pageOffset, 0);
                                cursorPos = target;
                                value = target;
                                selectedIndex = pageOffset + value;
                                updateFlags();
                            } else {
                                // Line mode scrolls the page back one item, never below 0.
                                pageOffset = MathUtil.max(--pageOffset, 0);
                            }
                        }
                        if (selectedIndex < 0) {
                            selectedIndex = pageOffset = 0;
                            int offset = findTargetOffset(cursorPos = phase);
                            int packed = packedData[offset] & 0xFF | (packedData[offset + 1] & 0xFF) << 8 | (packedData[offset + 2] & 0xFF) << 16 | (packedData[offset + 3] & 0xFF) << 24;
                            // bits 0-5 hold a signed row step
                            value = cursorPos += packed << 26 >> 26;
                        }
                    }
                } else if (value >= phase && value < lastPhase) {
                    (new StringBuffer()).append("Sel ").append(value).append(" scroll:").append(phase).append("-").append(lastPhase).toString();
                    // A direct pick maps the screen row to an item; for example, phase 3,
                    // pageOffset 10 and row 5 select item 12.
                    selectedIndex = pageOffset + value - phase;
                }
                if (code == 36) {
                    // Code 36 decodes the selected item's record into GameState.stateData and
                    // keeps its slot in lastAction.
                    GameState.stateData = RecordCodec.decodeRecord(lastAction = GameState.lookup((GameState.slotA), GameState.slotB, selectedIndex), GameState.stateData);
                }
                // charWidths slots 253 and 254 act as above and below indicators: each is 1 only
                // when the list is longer than a page and more items lie in that direction.
                if (itemCount > pageSize) {
                    if (selectedIndex == 0) {
                        charWidths[253] = 0;
                    } else {
                        charWidths[253] = 1;
                    }
                    if (selectedIndex == itemCount - 1) {
                        charWidths[254] = 0;
                    } else {
                        charWidths[254] = 1;
                    }
                    if (itemCount == 0) {
                        charWidths[253] = 0;
                        charWidths[254] = 0;
                    }
                } else {
                    charWidths[253] = 0;
                    charWidths[254] = 0;
                }
                // refreshEntries acts only for code 40; buildScreen then redraws with the new
                // selection.
                refreshEntries(code);
                buildScreen(currentMode, 0);
            }
            dirty = true;
        }
        if (code == 34 || code == 33) {
            // Codes 33 and 34 send charWidths slots 16 and 17, with GameState.anchor, to
            // GameState.setPosition.
            GameState.setPosition(charWidths[16], charWidths[17], GameState.anchor);
        }
        // Code 41 on an empty list turns a returned row of 1 into 0.
        if (code == 41 && itemCount == 0 && value == 1) {
            value = 0;
        }
        return value;
    }

    /**
     * kind picks the widget, and x, y, width and height give its box. sub picks a variant or a
     * value, base is an offset into charWidths or a plain number, and state picks a sprite frame
     * variant. Every case ends at the single return; only the continue in kind 5, sub 3 runs the
     * loop again.
     */
    private static void drawWidget(int kind, int x, int y, int width, int height, int sub, int base, int font, int state) {
        // the icon row of kind 5 draws its last icon by looping back as kind 7
        while (true) {
            switch (kind) {
                case 1: {
                    // Kind 1 draws a marker at the centre of the box.
                    drawCenteredMarker(canvas, x + width / 2, y + height / 2, 0);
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
                            if ((charWidths[base + 72] & 3) != 0) {
                                sprites[39].draw(canvas, cx, y + height / 2, 2, 0, 6);
                                int nx = cx + sprites[39].width(2) + 1;
                                // formatNumber writes into charBuffer and returns a character
                                // count, which the TextSpan then uses as its length.
                                int valueWidth = formatNumber(GameState.formatTime(charWidths[base + 72]), 2, 0);
                                drawImage(nx, cy, 0, new TextSpan(charBuffer, 0, valueWidth), valueWidth, font, 20);
                            } else {
                                sprites[39].draw(canvas, cx, y + height / 2, 4 + (state << 1), 0, 6);
                            }
                            int nx = x + width / 3;
                            if ((charWidths[base + 193]) > 0) {
                                sprites[39].draw(canvas, nx, y + height / 2, 0, 0, 6);
                                int nx2 = nx + sprites[39].width(0) + 1;
                                int valueWidth = formatNumber((charWidths[base + 193]), 2, 0);
                                drawImage(nx2, cy, 0, new TextSpan(charBuffer, 0, valueWidth), valueWidth, font, 20);
                            } else {
                                sprites[39].draw(canvas, nx, y + height / 2, 3 + (state << 1), 0, 6);
                            }
                            int nx3 = x + (width << 1) / 3;
                            if (charWidths[base + 94] != 0) {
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
                            byte level = entryFlags[base + pageOffset];
                            byte[] entry = entryTable[level];
                            int bar = 14;
                            if (entry[32] < 40) {
                                bar = 13;
                            } else if (entry[32] > 60) {
                                bar = 12;
                            }
                            sprites[39].draw(canvas, x, y + height / 2, bar, 0, 6);
                            int bx = x + width - sprites[38].width(1);
                            sprites[38].draw(canvas, bx, y + height / 2, 1, state, 6);
                            int barLen = sprites[38].width(1) - 4;
                            int barH = sprites[38].height(1) - 4;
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
                            int fill = charWidths[base + 206];
                            cx += 2;
                            int bh = sprites[38].height(0);
                            int fy = y + height / 2 - bh / 2 + 2;
                            int fw = sprites[38].width(0) - 4;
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
                            if (charWidths[base + 138] > 0) {
                                drawWidget(7, cx, y, seg, height, 3, 0, 0, 0);
                                cx += seg;
                            }
                            if (charWidths[base + 149] > 0) {
                                drawWidget(7, cx, y, seg, height, 1, 2, 0, 0);
                                cx += seg;
                            }
                            if (charWidths[base + 160] > 0) {
                                drawWidget(7, cx, y, seg, height, 2, 1, 0, 0);
                                cx += seg;
                            }
                            if (charWidths[base + 171] > 0) {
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
                            short slot = GameState.lookup((GameState.slotA), GameState.slotB, pageOffset + base);
                            drawSpriteAt(canvas, x, cy, 0, font, 472, GameState.flags[slot] & 1, 20);
                            break;
                        }
                        case 5: {
                            // Sub 5 draws a three-digit number and a 3-pixel colour strip at the
                            // right edge, coloured by GameState.modes; modes outside 0 to 3 leave
                            // the colour at 0.
                            int valueWidth = formatNumber(charWidths[base + 182], 3, 0);
                            drawImage(cx, cy, 0, new TextSpan(charBuffer, 0, valueWidth), valueWidth, font, 20);
                            int color = 0;
                            switch (GameState.modes[charWidths[base + 17]]) {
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
                            drawSpriteAt(canvas, tx, cy, 0, font, 276, charWidths[base + 17], 24);
                            break;
                        }
                        case 6: {
                            // Sub 6 draws a label between two arrow sprites; state 1 uses frame
                            // row 2. The right arrow is placed after the width TextMetrics
                            // measures for currentImage.
                            int off = state == 1 ? 2 : 0;
                            sprites[3].draw(canvas, cx, y + height / 2, 0, off, 6);
                            int nx = cx + sprites[3].width(0) + 2;
                            drawSpriteAt(canvas, nx, cy, 0, font, 713, charWidths[base + 217], 20);
                            int nx2 = nx + TextMetrics.measure(currentImage) + 2;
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
                    int tw = sprites[10].width(0);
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
                        canvas.setColor(GameState.palette[GameState.colorA]);
                    } else {
                        canvas.setColor(GameState.palette[GameState.colorB]);
                    }
                    canvas.fillRect(x, y, width, height);
                    break;
                }
                case 14: {
                    canvas.setColor(GameState.palette[GameState.colorA]);
                    canvas.fillRect(x, y, width, height);
                    break;
                }
                case 15: {
                    canvas.setColor(GameState.palette[GameState.colorB]);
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

    private static void refreshEntries(int kind) {
        // Only code 40 copies the 11 entry offsets visible from pageOffset into charWidths slots
        // 217 to 227, which kind 5, sub 6 reads through base.
        if (kind == 40) {
            for (int k = 0; k < 11; k++) {
                charWidths[k + 217] = entryOffsets[k + pageOffset];
            }
        }
    }

    public static void refreshStatus() {
        buildScreen(currentMode, 0);
        // After the rebuild, stores count minus one, round, and year plus 2000 for the current
        // state into charWidths slots 248, 230 and 231.
        charWidths[248] = GameState.getCount((GameState.currentState)) - 1;
        charWidths[230] = GameState.getRound((GameState.currentState));
        charWidths[231] = GameState.getYear((GameState.currentState)) + 2000;
    }

    public static void updateAlertState() {
        // Sets charWidths[249] to 1 when any of the first 20 slotTable rows has 1 at byte 7, and
        // to 0 otherwise.
        int k = 0;
        boolean flag ;
        while (true) {
            if (k >= 20) {
                flag = false;
                break;
            } else if (GameState.slotTable[k][7] == 1) {
                flag = true;
                break;
            }
            k++;
        }
    	if(flag){
            charWidths[249] = 1;
    	} else
            charWidths[249] = 0;
    }

    public static void drawEntryLists(byte[][] first, byte[][] second, int unused) {
        // Writes 20 names from each table in turn, first then second, after resetting
        // bufferCounts[1]; nothing is written when GameState.hud is null.
        bufferCounts[1] = 0;
        if (GameState.hud != null) {
            for (int k = 0; k < 20; k++) {
                int row;
                // The state table is read in the order given by GameState.rowIndex[0]; other
                // tables are read in plain row order.
                if (first == GameState.stateTable) {
                    row = GameState.rowIndex[0][k];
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
                if (second == GameState.stateTable) {
                    row = GameState.rowIndex[0][k];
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
}
