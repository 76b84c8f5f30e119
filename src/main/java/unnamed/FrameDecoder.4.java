/*
 * Decodes a packed screen tree stored in packedData and draws its nodes on canvas, using element
 * descriptors kept in commandData. decodeFrame walks the nodes recursively: it reads each node's
 * box from packedData at menuFlags, runs hooks chosen by lastCommand and the node's hook byte, and
 * passes the element's offset to drawElement, which switches on the element's type byte. Instance
 * nodes first reset commandData from the packed chunk with copyPendingData, patch it with
 * decodeRecords, decode a shared subtree, and then reset it again. scanNode and findTargetOffset
 * step through the same byte layout without drawing, to find the position of the n-th marked node.
 * All state is static and is shared by every call, including the recursive ones.
 */
package unnamed;

final class FrameDecoder {
   private static int[][] frameTable;
   private static boolean loaded;
   private static int bitPos;
   private static CharSlice[][] buffers;
   public static int lastCommand;
   private static byte[] packedData;
   /**
    * Read position in packedData. decodeFrame advances it as it consumes node bytes, and it moves
    * it to a shared subtree and back when handling instance nodes.
    */
   private static int menuFlags;
   /**
    * Read position used by scanNode and findTargetOffset, kept apart from menuFlags so a search
    * does not disturb decoding.
    */
   private static int cursor;
   private static int cursorY;
   private static int chunkStart;
   private static int chunkEnd;
   private static int matchCount;
   /**
    * Element descriptors. The first bytes form a table of 16-bit little-endian offsets, with entry
    * i at bytes 2i and 2i+1, pointing at the type byte of element i.
    */
   private static byte[] commandData;
   private static int phase;
   /**
    * Result of the last findTargetOffset call. It stays -1 when no marked node with the requested
    * index is reached.
    */
   private static int foundOffset;
   private static CharSlice currentImage;
   private static char[] charBuffer;
   private static GraphicsWrapper canvas;
   private static Sprite[] sprites;
   private static short[] glyphWidths;
   private static int animFrame2;
   private static int animDelay;
   private static int animCount;
   /**
    * Cache key for the type 8 text layout: element offset shifted by 24, variant shifted by 16,
    * and the 16-bit text id.
    */
   private static int currentKey;
   public static int[] charWidths;
   private static byte[] charData;
   private static int cursorPos;
   private static int fadeTarget;
   /**
    * Set while an instance node is the highlighted one. It switches nodes to their alternate
    * element index and enables the second set of patches.
    */
   private static boolean dirtyFlag;
   private static int lastStep;
   public static int currentMode;
   private static int lastMode;
   /**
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
   /**
    * ARGB pixels for translucent type 5 fills. It must hold at least width times height entries.
    */
   private static int[] frameBuffer;
   public static char[] titleChars;
   public static char[] hintChars;
   public static char[] footerBuffer;
   private static char[] labelBufferA;
   private static char[] hintChars2;
   private static char[] altChars;
   /**
    * Running node counter shared by list hooks 19, 29, 41 and 42. decodeFrame increments it but
    * never resets it.
    */
   private static int bestScore;
   private static int pageOffset;
   private static int itemCount;
   private static int columnCount;
   private static byte backupSaved;
   private static byte jumpFlag;
   private static byte level;
   private static int[] extraEntries;
   private static short[] eventData;
   private static short[] rightButtonBounds;
   private static int[] hitBounds;
   private static boolean hasSelection;
   private static int[][] backupRows;
   /**
    * Extra x shift set by hook 8 or screen-2 hook 1. Every drawn node picks it up until a hook 9
    * or screen-2 hook 2 node consumes it.
    */
   private static int pendingOffset;
   private static int[] colWidths;
   private static int gameTicks;
   private static int percentValue;
   private static int direction;

   // Draws the element stored at commandData[var0] inside the given box; var6 selects the horizontal alignment.
   private static void drawElement(int var0, boolean var1, int var2, int var3, int var4, int var5, int var6) {
      canvas.setClip(var2, var3, var4, var5);
      int var7;
      // With alignment 1 the anchor x becomes the right edge of the box, and with 2 it becomes the
      // centre. Anchor 8, 1 or 4 is then passed to the sprite and text draw calls.
      if (var6 == 1) {
         var2 += var4;
         var7 = 8;
      } else if (var6 == 2) {
         var2 += var4 / 2;
         var7 = 1;
      } else {
         var7 = 4;
      }

      int var8;
      int var9;
      switch(commandData[var0] & 255) {
      case 1:
         if (commandData[var0 + 1] != 0) {
            // The clip is reset to the full 240 by 320 area, so the sprite is not cut off by the
            // element's box.
            canvas.setClip(0, 0, 240, 320);
            sprites[commandData[var0 + 2] & 255].draw(canvas, var2, var3,
                  commandData[var0 + 3] & 255, commandData[var0 + 4] & 255,
                  var7);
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
         if (commandData[var0 + 1] != 0) {
            sprites[commandData[var0 + 2] & 255].draw(canvas, var2, var3, 0,
                  commandData[var0 + 3] & 255, var7);
         }
         break;
      case 4:
         if (commandData[var0 + 1] != 0) {
            // Types 4, 10 and 11 are containers that lay out child elements in 3x3, 3x1 and 1x3
            // grids through drawGrid.
            drawGrid(var0, var2, var3, var4, var5, 3, 3);
         }
         break;
      case 5:
         if ((commandData[var0 + 1] & 1) != 0) {
            // drawElement gets var1 false when the node's hook byte is exactly 2. The box size
            // then comes from the element's own bytes 2 and 3 instead of the node.
            if (!var1) {
               var4 = commandData[var0 + 2] & 255;
               var5 = commandData[var0 + 3] & 255;
            }

            canvas.setClip(0, 0, 240, 320);
            // A centred anchor shifts x left by half the width, because fillRect and drawRect take
            // a top-left corner.
            if ((var7 & 1) != 0) {
               var2 -= var4 >> 1;
            }

            // A negative byte 13 (high bit set) draws a solid shadow offset by one pixel, in the
            // colour from bytes 10-12.
            if (commandData[var0 + 13] < 0) {
               canvas.setColor(packRgb(commandData[var0 + 10],
                     commandData[var0 + 11], commandData[var0 + 12]));
               canvas.fillRect(var2 + 1, var3 + 1, var4, var5);
            }

            // Flag bit 4 insets the box by one pixel on each side, but only for boxes wider than
            // 32 pixels.
            if ((commandData[var0 + 1] & 4) != 0 && var4 > 32) {
               ++var2;
               ++var3;
               var4 -= 2;
               var5 -= 2;
            }

            // When a level has started and alpha byte 14 is not 255, the box is filled pixel by
            // pixel with that alpha through drawRgb. No outline is drawn in that case.
            if (levelStarted
                  && (commandData[var0 + 14] & 255) != 255) {
               var8 = 0;

               while(true) {
                  if (var8 >= var4 * var5) {
                     canvas.drawRgb(frameBuffer, var4, var2, var3, var4,
                           var5);
                     break;
                  }

                  frameBuffer[var8] = (commandData[var0 + 14] & 255) << 24
                        | (commandData[var0 + 4] & 255) << 16
                        | (commandData[var0 + 5] & 255) << 8
                        | commandData[var0 + 6] & 255;
                  ++var8;
               }
            } else {
               // Flag bit 2 leaves the box hollow. The outline uses width-1 and height-1 so it
               // stays inside the box.
               if ((commandData[var0 + 1] & 2) == 0) {
                  canvas.setColor(packRgb(commandData[var0 + 4],
                        commandData[var0 + 5], commandData[var0 + 6]));
                  canvas.fillRect(var2, var3, var4, var5);
               }

               canvas.setColor(packRgb(commandData[var0 + 7],
                     commandData[var0 + 8], commandData[var0 + 9]));
               canvas.drawRect(var2, var3, var4 - 1, var5 - 1);
            }
         }
         break;
      case 6:
         if (commandData[var0 + 1] != 0) {
            // Bytes 5-8 hold a big-endian value and byte 4 holds its maximum. A smaller value
            // narrows the clip proportionally: for example, value 25 of 100 on an 80-pixel box
            // shows 20 pixels.
            if ((var8 = (commandData[var0 + 5] & 255) << 24
                  | (commandData[var0 + 6] & 255) << 16
                  | (commandData[var0 + 7] & 255) << 8
                  | commandData[var0 + 8] & 255) < commandData[var0 + 4]) {
               var4 = var4 * var8 / commandData[var0 + 4];
            }

            canvas.setClip(var2, var3, var4, var5);

            // Draws as many copies of the sprite frame as byte 3 says. Each copy moves x right by
            // the sprite's frameWidth for that byte.
            for(var8 = commandData[var0 + 3] & 255; var8 > 0; --var8) {
               sprites[commandData[var0 + 2] & 255].draw(canvas, var2, var3, 0,
                     commandData[var0 + 9] & 255, var7);
               var2 += sprites[commandData[var0 + 2] & 255]
                     .frameWidth(commandData[var0 + 3] & 255);
            }
         }
         break;
      case 7:
         if (commandData[var0 + 1] != 0) {
            // The text is looked up by a 16-bit id in bytes 4-5 and a variant in byte 6. Byte 7
            // selects the font and byte 8 is passed as the second selectFont argument or to
            // drawImage.
            var9 = (currentImage = getImage((commandData[var0 + 4] & 255)
                  << 8 | commandData[var0 + 5] & 255,
                  commandData[var0 + 6] & 255)).length();
            drawImage(var2, var3, commandData[var0 + 7] & 255,
                  currentImage, var9, commandData[var0 + 8] & 255, var7 | 16);
         }
         break;
      case 8:
         if (commandData[var0 + 1] != 0) {
            var9 = (currentImage = getImage((commandData[var0 + 4] & 255)
                  << 8 | commandData[var0 + 5] & 255,
                  commandData[var0 + 6] & 255)).length();
            // Text layout is recomputed only when the element or its text changes.
            if (currentKey != (var0 << 24
                  | ((commandData[var0 + 4] & 255) << 8
                  | commandData[var0 + 5] & 255)
                  | (commandData[var0 + 6] & 255) << 16)) {
               currentKey = var0 << 24 | ((commandData[var0 + 4] & 255) << 8
                     | commandData[var0 + 5] & 255)
                     | (commandData[var0 + 6] & 255) << 16;
               selectFont(commandData[var0 + 7] & 255, 0);
               // Splits the text into lines for the box width. Entry 0 of the result is kept as
               // the total, and the box height divided by ImageLoader.unitSize() is kept as the
               // visible count.
               glyphWidths = ImageLoader.loadFrames(currentImage, 0, var9,
                     glyphWidths, var4, (short)124);
               animDelay = glyphWidths[0];
               animCount = var5 / ImageLoader.unitSize();
            }

            // Drawing starts at line animFrame2+1. The count comes from RandomSource.range of the
            // visible count and the lines left after animFrame2.
            var8 = animFrame2;
            ImageLoader.setTarget(canvas);
            selectFont(commandData[var0 + 7] & 255, commandData[var0 + 8] & 255);
            ImageLoader.drawFrames(currentImage, glyphWidths, var8 + 1,
                  RandomSource.range(animCount, animDelay - var8), var2, var3,
                  var7 | 16);
         }
         break;
      case 10:
         if (commandData[var0 + 1] != 0) {
            drawGrid(var0, var2, var3, var4, var5, 3, 1);
         }
         break;
      case 11:
         if (commandData[var0 + 1] != 0) {
            drawGrid(var0, var2, var3, var4, var5, 1, 3);
         }
         break;
      case 12:
         if (commandData[var0 + 1] != 0) {
            // formatNumber writes the 32-bit value from bytes 6-9 into charBuffer and returns the
            // number of characters. Only that prefix is drawn.
            var9 = formatNumber((commandData[var0 + 6] & 255) << 24
                  | (commandData[var0 + 7] & 255) << 16
                  | (commandData[var0 + 8] & 255) << 8
                  | commandData[var0 + 9] & 255,
                  commandData[var0 + 2], commandData[var0 + 3]);
            drawImage(var2, var3, commandData[var0 + 4] & 255,
                  new CharSlice(charBuffer, 0, var9), var9,
                  commandData[var0 + 5] & 255, var7 | 16);
         }
         break;
      case 16:
         if (commandData[var0 + 1] != 0) {
            var8 = commandData[var0 + 2] & 255;
            var9 = commandData[var0 + 3] & 255;
            // Byte 4 selects the widget, bytes 2-3 give its width and height, and four big-endian
            // 32-bit values follow from bytes 5-20.
            drawWidget(
                  commandData[var0 + 4] & 255,
                  var2, var3, var8, var9, 
                  (commandData[var0 + 5] & 255) << 24
                  | (commandData[var0 + 6] & 255) << 16
                  | (commandData[var0 + 7] & 255) << 8
                  | commandData[var0 + 8] & 255, 
                  (commandData[var0 + 9] & 255) << 24
                  | (commandData[var0 + 10] & 255) << 16
                  | (commandData[var0 + 11] & 255) << 8
                  | commandData[var0 + 12] & 255, 
                  (commandData[var0 + 13] & 255) << 24
                  | (commandData[var0 + 14] & 255) << 16
                  | (commandData[var0 + 15] & 255) << 8
                  | commandData[var0 + 16] & 255, 
                  (commandData[var0 + 17] & 255) << 24
                  | (commandData[var0 + 18] & 255) << 16
                  | (commandData[var0 + 19] & 255) << 8
                  | commandData[var0 + 20] & 255
            );
         }
         break;
      }

   }

   private static int packRgb(int var0, int var1, int var2) {
      // Only the low byte of each component is kept, so signed bytes from commandData map to
      // 0-255.
      return (var0 & 255) << 16 | (var1 & 255) << 8 | var2 & 255;
   }

   // Byte length of the element stored at commandData[var0].
   private static int elementSize(int var0) {
      // Must match the bytes drawElement reads for each type. For example, type 5 reads offsets 0
      // to 14, which gives 15. Types not listed measure 0.
      int var1 = 0;
      switch(commandData[var0] & 255) {
      case 1:
         var1 = 5;
         break;
      case 2:
      case 9:
      case 13:
      case 14:
      case 15:
      default:
         break;
      case 3:
         var1 = 4;
         break;
      case 4:
         // Containers count a two-byte header, then add the size of the element at var0+2 once per
         // child. That same position is measured on every pass, so a 3x3 grid whose first child is
         // type 3 comes to 2 + 9*4 = 38.
         var0 += 2;
         var1 += 2;

         for(int var2 = 0; var2 < 9; ++var2) {
            var1 += elementSize(var0);
         }
         break;
      case 5:
         var1 = 15;
         break;
      case 6:
         var1 = 10;
         break;
      case 7:
         var1 = 9;
         break;
      case 8:
         var1 = 13;
         break;
      case 10:
      case 11:
         var0 += 2;
         var1 += 2;

         for(int var3 = 0; var3 < 3; ++var3) {
            var1 += elementSize(var0);
         }
         break;
      case 16:
         var1 = 21;
      }

      return var1;
   }

   private static void copyPendingData() {
      // Copies the unpatched descriptors for the current chunk over the start of commandData. This
      // undoes earlier patches before new records are applied.
      int var0 = chunkEnd - chunkStart;
      System.arraycopy(packedData, chunkStart, commandData, 0, var0);
   }

   // Reads patch records and, when var0 is set, writes their bytes into commandData.
   private static void decodeRecords(boolean var0) {
      // The first byte is the record count. Each record then reads an element index, a byte offset
      // within that element and a header byte.
      int var1 = readByte();

      for(int var2 = 0; var2 < var1; ++var2) {
         int var3 = readByte();
         // The target position is the element's table offset plus the offset byte plus one. The +1
         // skips the type byte, so offset 0 patches byte 1.
         int var4 = readByte() + 1
               + (commandData[var3 << 1] & 255
                     | (commandData[(var3 << 1) + 1] & 255) << 8);
         int var5 = readByte();
         int var6 = 0;
         // Header bit 128 takes the values from charWidths at the index in the next byte instead
         // of from the stream. The low three bits give how many bytes to write, from 0 to 7.
         if ((var5 & 128) != 0) {
            var6 = readByte();
         }

         for(int var7 = 0; var7 < (var5 & 7); ++var4) {
            int var8;
            if ((var5 & 128) != 0) {
               // Bytes are taken from the most significant end. With count 2 and a value of
               // 0x1234, the loop writes 0x12 and then 0x34.
               var8 = charWidths[var6] >> (-1 - var7 + (var5 & 7) << 3) & 255;
            } else {
               // The byte is read even when writing is off, so the stream position stays in step.
               var8 = readByte();
            }

            if (var0) {
               commandData[var4] = (byte)var8;
            }

            ++var7;
         }
      }

   }

   private static int findTargetOffset(int var0) {
      foundOffset = -1;
      // A negative matchCount means there is no data to search. In that case -1 is returned
      // without moving the cursor.
      if (matchCount >= 0) {
         cursor = matchCount;
         // Skips a fixed 9-byte header, a block whose length is read at the cursor, 2 more bytes
         // and two more such blocks, which leaves the cursor at the root node.
         cursor += 9;
         int var1 = readAtCursor();
         cursor += var1;
         cursor += 2;
         var1 = readAtCursor();
         cursor += var1;
         var1 = readAtCursor();
         cursor += var1;
         scanNode(var0, 0);
      }

      return foundOffset;
   }

   // Walks one node of the layout tree; records the cursor of the var0-th marked node in foundOffset.
   private static int scanNode(int var0, int var1) {
      int var2 = readAtCursor();
      cursor += 8;
      int var3;
      if ((var2 & 3) < 2) {
         var3 = readAtCursor();
         // Each optional byte flagged in bits 128, 64 and 32 takes one position, just as
         // decodeFrame reads one byte for each.
         if ((var2 & 128) != 0) {
            ++cursor;
         }

         if ((var2 & 64) != 0) {
            ++cursor;
         }

         if ((var2 & 32) != 0) {
            ++cursor;
         }
      } else {
         if ((var2 & 3) == 3) {
            ++cursor;
            int var4 = readAtCursor();

            // Skips patch records with the decodeRecords layout: two bytes, then a header. A
            // header with bit 128 is followed by one index byte, otherwise by as many value bytes
            // as its low three bits say.
            for(int var7 = 0; var7 < var4; ++var7) {
               cursor += 2;
               int var5;
               if (((var5 = readAtCursor()) & 128) != 0) {
                  ++cursor;
               } else if ((var5 & 128) == 0) {
                  cursor += var5 & 7;
               }
            }

            // Only instance nodes with bit 128 are counted. The n-th one records the cursor where
            // its 4 bytes and length-prefixed block begin.
            if ((var2 & 128) != 0) {
               if (var0 == var1) {
                  foundOffset = cursor;
               }

               cursor += 4;
               int var5 = readAtCursor();
               cursor += var5;
               ++var1;
            }

            return var1;
         }

         // Leaf nodes carry an element index and a hook byte and have no children.
         cursor += 2;
         var3 = 0;
      }

      for(int var6 = 0; var6 < var3; ++var6) {
         var1 = scanNode(var0, var1);
      }

      // Returns the count of marked nodes seen so far, so sibling subtrees continue the numbering.
      return var1;
   }

   // Decodes one node of the screen tree, applies its per-mode hooks and draws it when var4 is set.
   private static int decodeFrame(int var0, int var1, int var2, int var3, boolean var4, boolean var5) {
      int[] var6 = argBuffer;
      int var7 = readByte();

      int var8;
      int var9;
      int var10;
      for(var8 = 0; var8 < 4; ++var8) {
         // The box is read as four 16-bit little-endian values: x, y, width and height, relative
         // to the parent origin.
         var9 = packedData[menuFlags] & 255 | (packedData[menuFlags + 1] & 255) << 8;
         menuFlags += 2;
         var6[var8] = var9;
      }

      // The scroll is applied once, to this node, and children inherit only the hidden flag.
      // Example: y scroll 50 and node y 30 give -20, which is hidden when counters[7] is positive.
      if ((var1 & 1) != 0) {
         var1 = 0;
         var6[0] -= counters[1];
         var6[1] -= counters[6];
         if (counters[7] > 0 && (var6[1] < 0 || var6[1] >= counters[8])) {
            var1 = 2;
         }
      }

      var6[0] += var2;
      var6[1] += var3;
      // The scrolled position becomes the origin passed to this node's children. Hooks change only
      // argBuffer, so they never move the children.
      var2 = var6[0];
      var3 = var6[1];
      if ((var7 & 3) < 2) {
         var9 = 255;
         var8 = 255;
         var10 = readByte();
         if ((var7 & 128) != 0) {
            var8 = readByte();
         }

         if ((var7 & 64) != 0) {
            var9 = readByte();
         }

         // While an instance is highlighted, the alternate element index from the bit-64 byte
         // replaces the normal one.
         if (dirtyFlag && var9 != 255) {
            var8 = var9;
         }

         // The bit-32 byte is consumed but then overwritten with 0. Its presence turns on
         // scrolling for the children.
         if ((var7 & 32) != 0) {
            var9 = readByte();
            var1 = 1;
         }

         // Bit 16 shifts only the children's origin by the x scroll, not this node's own box.
         if ((var7 & 16) != 0) {
            var2 -= counters[1];
         }

         // Saves this container's box into slots 4-7, where hooks in later nodes read it as the
         // parent box.
         System.arraycopy(var6, 0, var6, 4, 4);
         var9 = 0;
      } else {
         if ((var7 & 3) == 3) {
            var10 = readByte();
            copyPendingData();
            decodeRecords(true);
            if ((var7 & 128) != 0) {
               // An instance is highlighted when no fadeTarget is set or when its marked index
               // equals cursorPos. Its position is stored in lastStep only if the mode has not
               // changed.
               if (fadeTarget == 0 || cursorPos == var0) {
                  dirtyFlag = true;
                  if (currentMode == lastMode) {
                     lastStep = menuFlags;
                  }
               }

               menuFlags += 4;
               var8 = readByte();
               menuFlags += var8;
               ++var0;
            }

            var9 = menuFlags;
            // Jumps to the shared subtree through a 16-bit little-endian table at cursorY indexed
            // by var10. menuFlags is saved first and restored afterwards, so decoding resumes
            // after the instance.
            menuFlags = packedData[cursorY + (var10 << 1)] & 255 | (packedData[cursorY + (var10 << 1) + 1] & 255) << 8;
            readByte();
            // The second record set is always read but applied only when highlighted. The base
            // data is then restored so the patches do not leak to siblings.
            decodeRecords(dirtyFlag);
            if (var4) {
               decodeFrame(var0, var1, var2, var3, var4, dirtyFlag);
            }

            dirtyFlag = false;
            copyPendingData();
            menuFlags = var9;
            return var0;
         }

         var8 = readByte();
         var9 = readByte();
         var10 = 0;
      }

      boolean var11 = true;
      if (var8 != 255 && (var1 & 2) == 0) {
         // Looks up the element's offset in commandData. The upper six bits of the hook byte pick
         // a hook for the current lastCommand, and the low two bits pick the alignment.
         int var12 = commandData[var8 << 1] & 255 | (commandData[(var8 << 1) + 1] & 255) << 8;
         var8 = lastCommand;
         int var13 = var9 >> 2;
         switch(var8) {
         case 1:
            switch(var13) {
            case 4:
               extraEntries[0] = var6[4];
               extraEntries[1] = var6[5];
               break;
            case 5:
               // Width that leaves equal margins: with a stored x of 20 it gives 240 - 40 = 200.
               extraEntries[2] = 240 - 2 * extraEntries[0];
               extraEntries[3] = var6[5] - extraEntries[1];
               break;
            case 6:
               for(var8 = 0; var8 < 8; ++var8) {
                  eventData[var8] = (short)var6[var8];
               }
               break;
            case 7:
               for(var8 = 0; var8 < 8; ++var8) {
                  rightButtonBounds[var8] = (short)var6[var8];
               }
               break;
            case 8:
               if (var5) {
                  pendingOffset = 16;
               }
               break;
            case 9:
               if (pendingOffset > 0) {
                  var6[0] += pendingOffset;
                  pendingOffset = 0;
               }
               break;
            case 10:
               for(var8 = 0; var8 < 4; ++var8) {
                  // Takes the parent box and moves it down two pixels.
                  var6[var8] = var6[var8 + 4];
               }

               ++var6[1];
               ++var6[1];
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
               // Publishes two colWidths values indexed by gameTicks, so patch records with bit
               // 128 can read them from charWidths.
               charWidths[246] = colWidths[gameTicks << 1];
               charWidths[247] = colWidths[(gameTicks << 1) + 1];
               switch(direction) {
               case 1:
                  // Slides the node off-screen in proportion to what is missing from 100:
                  // percentValue 75 moves it 60 pixels.
                  var6[0] -= 240 * (100 - percentValue) / 100;
                  break;
               case 2:
                  var6[0] += 240 * (100 - percentValue) / 100;
               }

               --var6[0];
               jumpFlag = 1;
               var6[1] = var6[1];
               break;
            case 13:
               ++var6[0];
               ++var6[0];
               ++var6[1];
               break;
            case 19:
               if (bestScore == 0) {
                  // The centre of the parent box is recorded only for the first counted node. A
                  // parent at 10,20 of size 40 by 30 gives 30,35.
                  hitBounds[bestScore << 1] = var6[4] + (var6[6] >> 1);
                  hitBounds[(bestScore << 1) + 1] = var6[5] + (var6[7] >> 1);
               }

               ++bestScore;
               break;
            case 22:
               System.arraycopy(var6, 0, backupRows[0], 0, 8);
               backupSaved = 1;
               break;
            case 23:
               System.arraycopy(var6, 0, backupRows[1], 0, 8);
               break;
            case 24:
               if (!var5) {
                  var6[1] += 4;
               }
               break;
            case 26:
               // The ready flag is cleared before buildScreen runs, so the nested rebuild does not
               // repeat the copy.
               if (var5 && ArrayOps.ready) {
                  ArrayOps.ready = false;
                  ArrayOps.copyChars(hintChars, 0, false);
                  ArrayOps.copyChars(hintChars2, 0, true);
                  buildScreen(currentMode, 0);
               }
               break;
            case 27:
               if (var5 && ArrayOps.ready) {
                  ArrayOps.ready = false;
                  ArrayOps.copyChars(titleChars, 0, false);
                  ArrayOps.copyChars(labelBufferA, 0, true);
                  buildScreen(currentMode, 0);
               }
               break;
            case 28:
               if (var5 && ArrayOps.ready) {
                  ArrayOps.ready = false;
                  ArrayOps.copyChars(footerBuffer, 0, false);
                  ArrayOps.copyChars(altChars, 0, true);
                  buildScreen(currentMode, 0);
               }
               break;
            case 29:
               // Nodes past itemCount * columnCount are counted but not drawn. Otherwise the row
               // is pageOffset plus (counter-1)/columnCount: with 3 columns, counter 5 is row
               // pageOffset+1.
               if (bestScore >= itemCount * columnCount) {
                  ++bestScore;
                  var11 = false;
               } else {
                  ++bestScore;
                  var7 = pageOffset + (bestScore - 1) / columnCount;
                  int var14 = MatchSimulator.recordBuffer[var7 * 5];
                  canvas.setClip(0, 0, 240, 320);
                  // The row's first recordBuffer value picks the sprite 39 frame that is drawn one
                  // pixel inside the box, in addition to the element.
                  if (var14 == 1) {
                     sprites[39].draw(canvas, var6[0] + 1, var6[1] + 1, 0, 0, 20);
                  } else if (var14 == 2) {
                     sprites[39].draw(canvas, var6[0] + 1, var6[1] + 1, 1, 0, 20);
                  } else if (var14 == 0) {
                     sprites[39].draw(canvas, var6[0] + 1, var6[1] + 1, 7, 0, 20);
                  } else if (var14 == 3) {
                     sprites[39].draw(canvas, var6[0] + 1, var6[1] + 1, 10, 0, 20);
                  } else if (var14 == 4) {
                     sprites[39].draw(canvas, var6[0] + 1, var6[1] + 1, 11, 0, 20);
                  }
               }
               break;
            case 41:
               // Stores this node's box in four consecutive hitBounds slots, indexed by the shared
               // counter.
               hitBounds[bestScore << 2] = var6[0];
               hitBounds[(bestScore << 2) + 1] = var6[1];
               hitBounds[(bestScore << 2) + 2] = var6[2];
               hitBounds[(bestScore << 2) + 3] = var6[3];
               ++bestScore;
               break;
            case 42:
               if (bestScore >= itemCount * columnCount) {
                  ++bestScore;
                  var11 = false;
               } else {
                  ++bestScore;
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
               var6[0] = var6[4] + (StateHolder.offsetTable[var13 - 43][0] & 255) * (var6[6] - var6[2]) / 90;
               var6[1] = var6[5] + (var6[7] - var6[3]) - (StateHolder.offsetTable[var13 - 43][1] & 255) * (var6[7] - var6[3]) / 160;
               break;
            case 54:
               level = 1;
               break;
            case 56:
               if (hasSelection) {
                  var11 = false;
               }
            }
            break;
         case 2:
            switch(var13) {
            case 1:
               if (var5) {
                  pendingOffset = 16;
               }
               break;
            case 2:
               if (pendingOffset > 0) {
                  var6[0] += pendingOffset;
                  pendingOffset = 0;
               }
            }
         }

         // A pending shift from hook 8 moves every drawn node until a consuming hook clears it.
         if (var11 && pendingOffset > 0) {
            var6[0] += pendingOffset;
         }

         if (var11 && var4) {
            drawElement(var12, var9 != 2, var6[0], var6[1], var6[2], var6[3], var9 & 3);
         }
      }

      // Children are decoded with this node's origin, hidden flag and highlight, and they carry
      // the marked-node numbering forward.
      for(var8 = 0; var8 < var10; ++var8) {
         var0 = decodeFrame(var0, var1, var2, var3, var4, var5);
      }

      return var0;
   }
}
