/*
 * Runs the game as a state machine held in static fields: tick selects state 10, whose next onTime
 * builds lookup tables, seeds RandomSource and enters state 0. After that, onTime advances the
 * current state once per call and onDraw paints it. States 0, 3 and 5 release resources, load in
 * four steps and switch to nextState; states 1, 4 and 7 pass mapped keys to FrameDecoder; state 2
 * shows timed logos; state 8 runs the menu screen. Key events from onEvent and onEventRelease are
 * folded into one mapped key mask per tick.
 */
package unnamed;

public final class GameController implements Lifecycle, EventSink {
    private static boolean soundLoaded;
   private static GameCanvas gameCanvas;
   /**
    * Current state number; it is changed only through setState, which also resets the per-state
    * fields below.
    */
   private static int state;
   private static ImageHolder logoImage;
   private static ImageHolder secondLogoImage;
   /**
    * Logo being shown in state 2; it starts at -1 so the first tick loads logo 0 at once, and
    * reaching 3 ends the sequence.
    */
   private static int logoIndex;
   /**
    * Time of the last logo change, truncated to int like the elapsed-time calculation so the
    * subtraction stays consistent.
    */
   private static int logoStartTime;
   /**
    * Tick count inside a loading state; setState starts it at -2, so it reaches 0 on the second
    * tick, where resources are released, and load steps run while it is in 0..frameLimit-1.
    */
   private static int frameCounter;
   private static int frameLimit;
   /**
    * State entered once a loading state's counter reaches frameLimit + 2.
    */
   private static int nextState;
   /**
    * Section passed to FrameDecoder.loadMenu during states 0 and 3.
    */
   private static int sectionIndex;
   /**
    * Passed to loadMenu while loading, and reset to -1 whenever a loading state finishes.
    */
   public static int selectedItem;
   /**
    * When nonzero on a loading tick, frameCounter is reset to -1, so the next tick releases
    * resources again, clears this flag and restarts the four load steps.
    */
   public static int skipFrames;
   private static boolean moreGamesLoaded;
   private static int inputKeys;
   /**
    * Raw key bits pressed and released since the last tick; onTime maps their intersection, so a
    * key tapped and let go between ticks still registers once, then both are cleared.
    */
   private static int pressedKeys;
   private static int releasedKeys;
   private static SoundPlayer sound;
   private static boolean soundEnabled;
   private static boolean[] soundPlaying;
   /**
    * Mapped keys of the most recent press, zeroed on any release; when nonzero it takes priority
    * over the tapped keys in onTime.
    */
   public static int keyState;
   /**
    * Forces a full black clear in onDraw for state 3 and is passed to FrameDecoder.processInput;
    * pause and resume set it, and setState and the clear itself reset it.
    */
   public static boolean needsRedraw;
   public static long lastTime;
   /**
    * Menu screen built on counter 1 of the state 3 load and dropped when state 0 or 3 reaches
    * counter 0; state 8 and onEvent in state 8 dereference it, so it must be non-null there.
    */
   private static MenuScreen menu;

   static {
      selectedItem = -1;
      soundLoaded = false;
      soundPlaying = new boolean[6];
      keyState = 0;
      System.currentTimeMillis();
   }

   /**
    * The canvas goes into a static field, so the canvas of the last constructed controller is the
    * one later passed to FrameDecoder.init.
    */
   public GameController(GameCanvas canvas) {
      gameCanvas = canvas;
   }

   public final void tick() {
      // Only selects state 10; the setup work itself happens on the following onTime call.
      setState(10);
   }

   public final void onTime(long now) {
      System.currentTimeMillis();
      if(Integer.parseInt("0") > 0 && soundLoaded) {
         System.gc();

         try {
            soundPlaying[Integer.parseInt("0") - 1] = false;
            sound.release(Integer.parseInt("0") - 1);
         } catch (Exception e) {
            ;
         }

         soundLoaded = false;
      }

      try {
         lastTime = now;
         // A held key's mapping wins; otherwise keys both pressed and released since the last tick
         // are mapped, e.g. raw bit 1 tapped between ticks gives 4.
         int keys = keyState;
         if(keys == 0) {
            keys = mapKeys(pressedKeys & releasedKeys);
         }

         releasedKeys = 0;
         pressedKeys = 0;
         switch(state) {
         case 0:
         case 3:
         case 5:
            // Because frameCounter starts at -2, this is true on the second tick; states 0 and 3
            // also drop the menu screen here.
            if(++frameCounter == 0) {
               switch(state) {
               case 0:
               case 3:
                  FrameDecoder.unload();
                  MatchRenderer.releaseResources();
                  HighlightPlayer.release();
                  menu = null;
                  break;
               case 5:
                  MatchRenderer.releaseResources();
                  HighlightPlayer.release();
                  break;
               default:
                  break;
               }

               skipFrames = 0;
            }

            if(skipFrames != 0) {
               frameCounter = -1;
               break;
            }

            // With frameLimit 4 the ticks run: counters 0 to 3 perform load steps 0 to 3, counters
            // 4 and 5 do no work here, and counter 6 switches state.
            if(frameCounter == frameLimit + 2) {
               // State 5 issues a FrameDecoder command before handing over.
               if(state == 5) {
                  FrameDecoder.runCommand(FrameDecoder.menuNumber, FrameDecoder.currentMode, 0, 50);
               }

               selectedItem = -1;
               setState(nextState);
               break;
            }

            if(frameCounter >= 0 && frameCounter < frameLimit) {
               // The low two bits of the counter pick the load step; with any frameLimit above 4,
               // counters 4 and up give a nonzero shift and reach the default branch, which loads
               // nothing.
               switch(frameCounter >> 2) {
               case 0:
                  switch(state) {
                  case 0:
                     FrameDecoder.loadMenu(sectionIndex, frameCounter & 3, selectedItem);
                     break;
                  case 3:
                     // The menu screen is built once, on counter 1, from the menu fonts and the
                     // /moregames data; moreGamesLoaded keeps its isLoaded result for
                     // isMoreGamesLoaded.
                     if(frameCounter == 1) {
                        GameState.reset();
                        menu = new BackgroundScreen();
                        Object[] fonts = FrameDecoder.getMenuFonts();
                        menu.setFonts(fonts);
                        byte[] data = Decompressor.load("/moregames", null, 0);
                        menu.setData(data);
                        moreGamesLoaded = menu.isLoaded();
                     }

                     FrameDecoder.loadMenu(sectionIndex, frameCounter & 3, selectedItem);
                     break;
                  case 5:
                     HighlightPlayer.load(frameCounter & 3);
                     MatchRenderer.loadStage(frameCounter & 3);
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 1:
         case 4:
         case 7:
            // keyState is cleared right after use, so a held key is delivered only on the tick
            // after its press event.
            FrameDecoder.processInput(keys, needsRedraw);
            clearKeys();
            break;
         case 2: {
            int next = -1;
            // Milliseconds since the last logo change; a logo is replaced only once this exceeds
            // 2000.
            int elapsed = (int)now - logoStartTime;
            if(logoIndex < 0) {
               FrameDecoder.initPanel(1, 2);
            }

            // Trace: the first tick loads logo0; after 2 s, logo1 plus logo3; after another 2 s,
            // logo2; after another, logoIndex reaches 3 and state 3 begins.
            if(elapsed > 2000 || logoIndex < 0) {
               ++logoIndex;
               logoImage = null;
               secondLogoImage = null;
               if(logoIndex >= 3) {
                  next = 3;
               } else {
                  logoImage = ResourceLoader.loadImage((new StringBuffer()).append("/logo").append(logoIndex).append(".png").toString());
                  if(logoIndex == 1) {
                     secondLogoImage = ResourceLoader.loadImage("/logo3.png");
                  }
               }

               logoStartTime = (int)now;
            }

            if(next >= 0) {
               setState(3);
            }
            break;
         }
         case 8:
            // While the menu reports ready it is updated each tick; once it is not, the image
            // variant is set to 2 and state 4 begins.
            if(menu.isReady()) {
               menu.update();
               break;
            }

            ImageLoader.setVariant(2);
            setState(4);
            break;
         case 10: {
            sound = SoundPlayer.getInstance();
            sound.attach(this);

            try {
               Decompressor decompressor = new Decompressor(0);
               // The length is counted in 4-byte ints, and sampleCount is half of that total; if a
               // read throws, the exception is dropped and the remaining entries stay 0.
               int sampleTotal = decompressor.getLength() >> 2;
               ResourceLoader.sampleCount = sampleTotal >> 1;
               ResourceLoader.samples = new int[sampleTotal];

               for(int index = 0; index < sampleTotal; ++index) {
                  ResourceLoader.samples[index] = decompressor.readInt();
               }
            } catch (Exception e) {
               ;
            }

            // builds the 512-entry sine table from the stored 16-bit quarter wave
            byte[] sinData = ResourceLoader.readResource("/sintab.bin");
            int[] sinTable = null;
            if(sinData != null) {
               sinTable = new int[512];
               int out = 0;

               // The second half repeats the first with the sign flipped, filling entries 256 to
               // 511.
               for(int half = 0; half < 2; ++half) {
                  int step = 2;
                  int count = 0;
                  int offset = 0;

                  // Counts 0 to 127 read big-endian unsigned 16-bit words at byte offsets 0, 2,
                  // ..., 254. Count 128 is fixed at 65536 and reverses the step, so count 129
                  // rereads offset 254 and count 255 rereads offset 2, mirroring the values around
                  // the peak.
                  while(count < 256) {
                     int value;
                     if(count == 128) {
                        value = 65536;
                        step = -step;
                     } else {
                        value = 0;

                        for(int index = 0; index < 2; ++index) {
                           // (2 - index - 1) << 3 gives a shift of 8 for the first byte and 0 for
                           // the second.
                           value |= (sinData[offset + index] & 255) << (2 - index - 1 << 3);
                        }
                     }

                     if(half == 1) {
                        value = -value;
                     }

                     sinTable[out++] = value;
                     ++count;
                     offset += step;
                  }
               }
            }

            // If /sintab.bin is missing, sinTable stays null and null is stored.
            RandomSource.table = sinTable;
            byte[] atanData = ResourceLoader.readResource("/atan.bin");
            // Eight rows of 64 bytes fill indexes 0 to 511, and bytes 24 to 31 of the resource go
            // to 512 to 519. A missing resource throws here, the outer catch skips the rest, and
            // state stays 10, so the next tick runs the setup again.
            byte[] atanTable = new byte[520];
            System.arraycopy(atanData, 24, atanTable, 512, 8);
            int pair = 0;
            int dest = 0;

            // each pair is a start value and a step, added wherever the bit mask is set
            while(pair < 16) {
               byte start = atanData[pair];
               byte delta = atanData[pair + 1];
               int value = start;
               // Every row reads the same mask bytes 16 to 23, most significant bit first; each
               // entry is stored before the step is added and is cast to byte, so values wrap at 8
               // bits.
               int maskIndex = 16;
               int bit = 7;

               for(int index = 0; index < 64; ++index) {
                  atanTable[index + dest] = (byte)value;
                  if((atanData[maskIndex] & 1 << bit) != 0) {
                     value += delta;
                  }

                  if(--bit < 0) {
                     bit = 7;
                     ++maskIndex;
                  }
               }

               pair += 2;
               dest += 64;
            }

            // A fixed seed is advanced 0 to 65535 times, depending on the low 16 bits of the
            // clock, so the starting point varies with launch time.
            RandomSource.seed = -739132197L;

            for(int count = (int)System.currentTimeMillis() & 0xffff; count > 0; --count) {
               RandomSource.advance();
            }

            FrameDecoder.init(gameCanvas);
            GameState.init();
            MatchRenderer.init();
            HighlightPlayer.reset();
            // Reached only when no exception escaped the steps above.
            setState(0);
            break;
         }
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      System.currentTimeMillis();
   }

   public final void onDraw(GraphicsWrapper g) {
      try {
         switch(state) {
         case 0:
            // Falls through to state 3 with the flag set, so state 0 clears to black every frame,
            // while state 3 clears only when needsRedraw has been set.
            needsRedraw = true;
         case 3:
            if(needsRedraw) {
               needsRedraw = false;
               g.setColor(0);
               g.setClip(0, 0, 240, 320);
               g.fillRect(0, 0, 240, 320);
            }

            FrameDecoder.drawProgress(g, frameCounter, frameLimit);
            return;
         case 1:
         case 4:
         case 7:
            // Match graphics are drawn under the FrameDecoder screen only while
            // HighlightPlayer.state is nonzero.
            if(HighlightPlayer.state != 0) {
               MatchRenderer.renderFrame(g);
            }

            FrameDecoder.drawScreen(g);
            return;
         case 2:
            // White background (0xFFFFFF); anchor 3 centres the logo on 120,160, and anchor 17
            // hangs the second image top-centred from the logo's bottom edge.
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            if(logoImage == null) {
               return;
            }

            if(logoIndex == 1 && FrameDecoder.activeIndex == 1) {
               g.drawImage(secondLogoImage, 120, 160 + (logoImage.getHeight() >> 1), 17);
            }

            g.drawImage(logoImage, 120, 160, 3);
            return;
         case 5:
            FrameDecoder.drawScreen(g);
            FrameDecoder.drawProgress(g, frameCounter, frameLimit);
            return;
         case 6:
         case 9:
         default:
            return;
         case 8:
            // The menu draws only while it is ready; onTime switches to state 4 once it is not.
            if(menu.isReady()) {
               ImageLoader.beginFrame(g);
               menu.draw(g);
            }
            return;
         case 10:
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Keys and the redraw flag are cleared before every change; loading states 0, 3 and 5 start
    * frameCounter at -2 with frameLimit 4 and their own section and next state.
    */
   public static void setState(int newState) {
      clearKeys();
      needsRedraw = false;
      state = newState;
      switch(newState) {
      case 0:
         frameCounter = -2;
         sectionIndex = 2;
         frameLimit = 4;
         nextState = 1;
         return;
      case 2:
         logoIndex = -1;
         logoImage = null;
         return;
      case 3:
         frameCounter = -2;
         sectionIndex = 1;
         frameLimit = 4;
         nextState = 4;
         return;
      case 5:
         frameCounter = -2;
         sectionIndex = 3;
         frameLimit = 4;
         nextState = 4;
         return;
      case 7:
         return;
      case 8:
         // Needs menu to be non-null, which holds only after a state 3 load has passed counter 1
         // and before state 0 or 3 reaches counter 0 again.
         ImageLoader.setVariant(4);
         menu.open("mnu");
         break;
      default:
         break;
      }
   }

   public static boolean isMoreGamesLoaded() {
      return moreGamesLoaded;
   }

   public final void resume() {
      needsRedraw = true;
   }

   public final void pause() {
      needsRedraw = true;
   }

   public static void clearKeys() {
      inputKeys = 0;
      keyState = 0;
   }

   /**
    * Each raw bit adds one output bit, and several raw bits share an output, e.g. raw 1 and raw
    * 512 both give 4, so raw 1 | 2048 maps to 5.
    */
   private static int mapKeys(int rawKeys) {
      int mapped = 0;
      if((rawKeys & 1) != 0) {
         mapped = 4;
      }

      if((rawKeys & 2) != 0) {
         mapped = mapped | 8;
      }

      if((rawKeys & 4) != 0) {
         mapped = mapped | 1;
      }

      if((rawKeys & 8) != 0) {
         mapped = mapped | 2;
      }

      if((rawKeys & 16) != 0) {
         mapped = mapped | 16;
      }

      if((rawKeys & 32) != 0) {
         mapped = mapped | 64;
      }

      if((rawKeys & 64) != 0) {
         mapped = mapped | 32;
      }

      if((rawKeys & 1048576) != 0) {
         mapped = mapped | 128;
      }

      if((rawKeys & 524288) != 0) {
         mapped = mapped | 512;
      }

      if((rawKeys & 512) != 0) {
         mapped = mapped | 4;
      }

      if((rawKeys & 32768) != 0) {
         mapped = mapped | 8;
      }

      if((rawKeys & 2048) != 0) {
         mapped = mapped | 1;
      }

      if((rawKeys & 8192) != 0) {
         mapped = mapped | 2;
      }

      if((rawKeys & 4096) != 0) {
         mapped = mapped | 16;
      }

      if((rawKeys & 128) != 0) {
         mapped |= 256;
      }

      return mapped;
   }

   public final void onEvent(int keyFlag, long time) {
      // In FrameDecoder mode 64, keys that TextInput blocks are ignored before any key state
      // changes.
      if(FrameDecoder.currentMode == 64 && TextInput.isBlockedKey(keyFlag)) {
         return;
      }

      inputKeys |= keyFlag;
      pressedKeys |= keyFlag;
      // keyState holds only this press's mapping, replacing any earlier one.
      keyState = mapKeys(keyFlag);
      // In state 8 the menu screen gets the raw key instead of GameState.
      if(state == 8) {
         menu.onKey(keyFlag);
         return;
      }

      GameState.onKey(keyFlag);
   }

   public final void onEventRelease(int keyFlag, long time) {
      // Any release zeroes keyState, even while other keys are still held.
      inputKeys &= ~keyFlag;
      releasedKeys |= keyFlag;
      keyState = 0;
   }

   public static void vibrate() {
      // soundEnabled starts false, so vibration stays off until setSoundEnabled(true).
      if(soundEnabled) {
         sound.vibrate();
      }
   }

   public static void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
   }

   public static boolean isSoundEnabled() {
      return soundEnabled;
   }

   public static void playSound(int soundId) {
      try {
         // Any exception from the player is caught, so a failed sound never stops the caller.
         sound.play(soundId);
      } catch (Exception e) {
         (new StringBuffer()).append("Sound error on ").append(soundId).toString();
      }
   }

   public static void stopAllSounds() {
      if(Integer.parseInt("0") > 0) {
         sound.stopAll();
         if(!soundLoaded) {
            for(int soundId = 0; soundId < 6; ++soundId) {
               sound.preload(soundId);
            }

            System.gc();
            soundLoaded = true;
         }
      } else {
         sound.stopAll();
      }
   }

   public static void setMusic(boolean enabled) {
      sound.setEnabled(enabled);
   }

   public static boolean isMusicOn() {
      return sound.isEnabled();
   }

   /**
    * Returns the WAV bytes for sound ids 0 to 5 and null for any other id, negative ones included,
    * since they match no case.
    */
   public final byte[] loadSound(int soundId) {
      byte[] data = null;
      if(soundId < 6) {
         switch(soundId) {
         case 0:
            data = ResourceLoader.readResource("/click.wav");
            break;
         case 1:
            data = ResourceLoader.readResource("/whistle1.wav");
            break;
         case 2:
            data = ResourceLoader.readResource("/whistle2.wav");
            break;
         case 3:
            data = ResourceLoader.readResource("/crowd.wav");
            break;
         case 4:
            data = ResourceLoader.readResource("/boo.wav");
            break;
         case 5:
            data = ResourceLoader.readResource("/sms.wav");
         }
      }

      return data;
   }
}
