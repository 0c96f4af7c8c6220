import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameView extends GameCanvas implements Runnable, CommandListener {
   
   public static short[][] midiPalettes;
   public static boolean palettesLoaded = false;
   public static byte[] packedData = new byte[52293];
   public static int[] pixels;
   public static Image[] images = new Image[833];
   public static int[] lookupTable = new int[833];
   public static int bitmapWidth;
   public static int bitmapHeight;
   public static int[] pixelBuffer;
   public static int frameCounter = 0;
   public static int frameCounter2 = 0;
   public static byte[] byteBuffer;
   public static Player soundPlayer;
   public static int speedLimit = 100;
   public static Object[] cacheObjects;
   public static boolean inMenu2 = false;
   public static Font test = Font.getFont(64, 0, 0);
   public static Font boldFont = Font.getFont(64, 1, 0);
   public static Font boldFont2 = Font.getFont(64, 1, 16);
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static int starValue;
   public static int selectedIndex = -1;
   public static int cachedFontStamp = -1;
   public static Graphics cachedGraphics = null;
   public static int clipX;
   public static int clipY2;
   public static int clipWidth;
   public static int clipHeight;
   public static int frameIndex;
   public static int tick;
   public static int gameTime;
   public static int frameDelta;
   public static boolean isPaused;
   public static int rawTime;
   public static boolean frozen;
   public static int pendingAction;
   public static int frameSampleCount;
   public static int averageStep;
   public static int animationPhase;
   public static int stepRemainder;
   public static int[] colorSlots = new int[4];
   public static byte[] cellGrid;
   public static byte[] cellFlags;
   public static short[] fontData;
   public static int[] colorCache;
   public static boolean isLoading;
   public static byte defaultVolume;
   public static boolean musicEnabled;
   public static int fillColor;
   public static DataInputStream _dis;
   public static String[] strings = new String[280];
   public static int[] channelVolumes = new int[20];
   public static boolean[] unlocked = new boolean[175];
   public static boolean[] channelActive = new boolean[20];
   public static int pageIndex = 0;
   public static boolean isScreenshot;
   public static Graphics graphics;
   public static boolean isCleared = false;
   public static boolean anyKeyPressed;
   public static boolean navDisabled = false;
   public static Command exitCommand;
   public static ByteArrayOutputStream _baos;
   public static DataOutputStream _dos;
   public static ByteArrayInputStream _bais;
   public static DataInputStream _dis2;
   public static boolean busy;
   public static boolean isVibrating;
   public static boolean resumed2;
   public static boolean resumed;
   public static boolean inGame;
   public static GameMidlet midlet;
   public static Thread gameThread;
   public static GameView instance;
   public static int focusRow;
   public static Object lock = new Object();
   public static boolean isPlayerDead;
   public static boolean isGameOver;
   public static boolean isLvlLocked;
   public static boolean labelRun;
   public static boolean idle;
   public static boolean walkUpComplete;
   public static int gameState;
   public static String statusText;
   public static int[] menuHistory = new int[9];
   public static int[] directionCounts = new int[9];
   public static int[] history = new int[30];
   public static int health;
   public static int maxHealth;
   public static int attack;
   public static int defense;
   public static int cursorX;
   public static int cursorY;
   public static int cameraX;
   public static int cameraY;
   public static int damage;
   public static int airLeft;
   public static int lastNeedle;
   public static int cellSize;
   public static String hintText;
   public static short[] layoutRuns = new short[1500];
   public static short[] lineOffsets = new short[250];
   public static int mineralCount;
   public static int armySpawning;
   public static int blessingCooldown;
   public static int blessCount;
   public static int airAmount;
   public static int lowerBound;
   public static int layoutIdx;
   public static int timeOfDay;
   public static int floating;
   public static int hp;
   public static int mixOpacity;
   public static int amountPage;
   public static int dialogPage;
   public static int lineTotal;
   public static String depthText;
   public static boolean isBossActive;
   public static int bonusPoints;
   public static int randMaxFactor;
   public static int lastTitlePos;
   public static int invincibility;
   public static int ammo;
   public static int hudY;
   public static int medKitCount;
   public static int hudW;
   public static int decalCount;
   public static boolean lowWater;
   public static int[] sinTable;
   public static int[] cosTable;
   public static Random random;
   public static int enemyTimer;
   public static int airCapacity;
   public static short[] spriteIds;
   public static short[] collisionMap;
   public static int bulletCount;
   public static int[] ambientLevels;
   public static int[] animLimit;
   public static int bulletTimer;
   public static int duration;
   public static int offsetY;
   public static int playerY;
   public static int launchCount;
   public static int animFrame;
   public static int animTimer;
   public static int cursorIndex;
   public static int bottomBarHeight;
   public static int hitCount;
   public static short[] stageData;
   public static int checkpointX;
   public static int advanceState;
   public static int[] cameraPos2;
   public static int[] decorData;
   public static int lastStep;
   public static int bonus;
   public static int currentStage;
   public static int[] particleColors;
   public static int cursorX2;
   public static int blinkTimer;
   public static int angle;
   public static int introStep;
   public static int menuIndex;
   public static int lastX;
   public static int attackPower;
   public static int dialogIndex;
   public static int dialogLength;
   public static int animPhase;
   public static int flashY;
   public static int leftMargin;
   public static int charWidth;
   public static int ghostY;
   public static int bottomMargin;
   public static boolean isSnowing;
   public static int jumpH;
   public static int jumpDY;
   public static int fadeStep;
   public static int cameraPosX;
   public static int cameraPosY;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int boundsMinX;
   public static int boundsMaxX;
   public static int[] scriptCode;
   public static int[] objectTable;
   public static int objectCount;
   public static int labelIndex;
   public static int lastSelection;
   public static int[] objectPtrs;
   public static int currentObject;
   public static int currentType;
   public static int entryObject;
   public static boolean foundCap;
   public static int difficultyLevel;
   public static boolean isJumping;
   public static boolean hitWall;
   public static int bonusPool;
   public static int curMapPos;
   public static int flyFrame;
   public static int legFrame;
   public static int offsetX;
   public static int animFrame2;
   public static int fogDensity;
   public static int fogTimer;
   public static int lightningTimer;
   public static int moveDy;
   public static int bgScrollX;
   public static int bgScrollY;
   public static int parallaxX;
   public static int lastSpriteRef;
   public static int bgOffsetY;
   public static int groundContact;
   public static short[] bgTiles;
   public static int minimapX;
   public static int minimapY;
   public static int lastTileX;
   public static int lastTileY;
   public static int bossX;
   public static int bossY;
   public static boolean collided;
   public static int bossHealth;
   public static int bossPhase;
   public static int bossAttackTimer;
   public static int angle2;
   public static int cachedTileX;
   public static int cachedTileY;
   public static short[] doorStates;
   public static int moveStep;
   public static boolean inWater;
   public static int keyCount;
   public static boolean angleLatched;
   public static int lastShotTime;
   public static int inputPending;
   public static int[] particles;
   public static int particleCount;
   public static int bonusCount;
   public static int accumulator;
   public static boolean[] particleActive;
   public static int[] particleTemplates;
   public static int cursorRow;
   public static int cursorCol;
   public static int accumTime;
   public static int introPhase;
   public static int prevPhase;
   public static boolean hasBonus;
   public static int predatorCount;
   public static int lastSpawnTick;
   public static int messageIndex;
   public static int messageX;
   public static int messageY;
   public static boolean isMessageShown;
   public static boolean spawnFlag;
   public static int messageAlpha;
   public static int messageId;
   public static int messageEndTime;
   public static int nextBlinkTime;
   public static int blinkFrame;
   public static boolean batFlying;
   public static boolean isDragging;
   public static int messageDelayEnd;
   public static int s6DX;
   public static int s6DY;
   public static int mapUpperBound;
   public static int dispMx;
   public static int dispMy;
   public static int distSum;
   public static int mapLeftBound;
   public static int coinDiff;
   public static int inventorySize;
   public static boolean ready;
   public static int inventoryIndex;
   public static boolean isShopOpen;
   public static byte difficulty;
   public static boolean isHelpOpen;
   public static int displayCoins;
   public static boolean isCounting;
   public static boolean bonusReady;
   public static boolean isPauseOpen;
   public static boolean isSuccess;
   public static int maxCoins;
   public static int shopPrice;
   public static int[] layout;
   public static int craftIndex;
   public static int craftCount;
   public static boolean isLocked;
   public static int[] mapRevealed;
   public static boolean hasRoute;
   public static int wheelX;
   public static int wheelYSpd;
   public static int numFrames;
   public static int elev1;
   public static int elev2;
   public static int lateY;
   public static int langIndex;
   public static int birdVisible;
   public static int stageCount;
   public static int shopCount;
   public static int coinsA;
   public static int coinsBase;
   public static int phaseDelay;
   public static int currentLevel;
   public static boolean isMuted;
   public static int mapTimer;
   public static int achievementCount;
   public static int achievementTimer;
   public static int cameraPos;
   public static int deltaTicks;
   public static int speedTime;
   public static short actionMask;
   public static int cutsceneDeadline;
   public static int txtPos;
   public static int hiddenCount;
   public static int[] achievementIds;
   public static boolean inMenu;
   public static boolean isFailed;
   public static int namePicX;
   public static int namePicY;
   public static int namePicW;
   public static int namePicH;
   public static int starCount;
   public static int jewelCount;
   public static boolean scrollEnable;
   public static boolean hasPendingMove;
   public static boolean animationsEnabled;
   public static boolean canOpenBonus;
   public static boolean bonusUnlocked;
   public static boolean isRecording;
   public static boolean hasInput;
   public static int medalCount;
   public static boolean playDrumSound;
   public static boolean isStarted;
   public static int redStarCount;
   public static boolean fieldEmpty;
   public static int dragX;
   public static int dragY;
   
   private static void loadPalettes() {
      if (palettesLoaded) {
         return;
      }
      try {
         openResource("p", 0L);
         int paletteCount;
         if ((paletteCount = _dis.readByte()) < 0) {
            paletteCount += 256;
         }
         midiPalettes = new short[paletteCount][];
         for (int i = 0; i < paletteCount; i++) {
            int entryCount;
            if ((entryCount = _dis.readByte()) < 0) {
               entryCount += 256;
            }
            midiPalettes[i] = new short[entryCount];
            for (int j = 1; j < entryCount; j++) {
               midiPalettes[i][j] = _dis.readShort();
            }
         }
         palettesLoaded = true;
         return;
      } catch (Exception ex) {
         return;
      }
   }

   
   /**
    * Copies pixels into pixelBuffer with a horizontal and/or vertical mirror, keeping width and
    * height. Source is read row by row in order; only the destination walk changes.
    */
   private static void copyPixelsTransformed(boolean flipX, boolean flipY) {
      int stepX = 1, skip = 0, dst = 0, src = 0;
      // Mirroring in X starts each row at its last column and walks left. After a row dst sits one
      // before that row's start, so adding 2*width lands on the next row's last column. Example:
      // width 4, row 0 fills 3,2,1,0 and ends at -1; -1 + 8 = 7 is the last column of row 1.
      if (flipX) {
         stepX = -1;
         dst = bitmapWidth - 1;
         if (!flipY) {
            skip = bitmapWidth * 2;
         }
      }
      // Mirroring in Y starts at the first pixel of the bottom row. Without an X flip each
      // finished row leaves dst one row further down, so subtracting 2*width moves it to the start
      // of the row above. With both flips the right-to-left walk already moves up one row per row,
      // so skip stays 0.
      if (flipY) {
         dst += bitmapWidth * (bitmapHeight - 1);
         if (!flipX) {
            skip = -bitmapWidth * 2;
         }
      }
      for (int row = 0; row < bitmapHeight; row++) {
         for (int col = 0; col < bitmapWidth; col++) {
            pixelBuffer[dst] = pixels[src];
            dst += stepX;
            src++;
         }
         dst += skip;
      }
   }
   
   /**
    * Copies pixels into pixelBuffer transposed, so the result is bitmapHeight wide and bitmapWidth
    * tall. Each source row becomes a destination column: dst steps by bitmapHeight (the new row
    * length) per source pixel, then nextRow moves back to the top of the next column.
    */
   private static void copyPixelsRotated(boolean flipX, boolean flipY) {
      int stepY = bitmapHeight;
      // Default case: after one source row dst has moved width*height cells down, so subtracting
      // that and adding 1 returns to row 0 of the next column. Example: 3 wide, 2 tall; row 0
      // writes 0,2,4, dst ends at 6, 6 - 6 + 1 = 1.
      int nextRow = -bitmapWidth * bitmapHeight + 1;
      int dst = 0, src = 0;
      // Each flag combination picks the start corner, the step direction within a column, and the
      // column order. The sums are chosen so that after the last source row dst has covered
      // exactly width*height cells.
      if (flipX && flipY) {
         stepY = -bitmapHeight;
         nextRow = bitmapHeight * bitmapWidth - 1;
         dst = bitmapWidth * bitmapHeight - 1;
      } else if (flipX) {
         nextRow = -bitmapHeight * bitmapWidth - 1;
         dst = bitmapHeight - 1;
      } else if (flipY) {
         nextRow = bitmapHeight * bitmapWidth + 1;
         stepY = -bitmapHeight;
         dst = bitmapHeight * (bitmapWidth - 1);
      }
      for (int row = 0; row < bitmapHeight; row++) {
         for (int col = 0; col < bitmapWidth; col++) {
            pixelBuffer[dst] = pixels[src];
            dst += stepY;
            src++;
         }
         dst += nextRow;
      }
   }
   
   
   // Returns true when the transform swaps width and height.
    private static boolean applyTransform(int transform) throws Exception {
      // Transform codes 1, 3, 6 and 7 transpose the bitmap; 2, 4 and 5 only mirror it. 0 and any
      // other value leave pixelBuffer untouched, so callers must only pass codes stored in the
      // resource data.
      boolean rotated = false;
      switch (transform) {
         case 1:
            copyPixelsRotated(true, false);
            rotated = true;
            break;
         case 2:
            copyPixelsTransformed(true, true);
            break;
         case 3:
            copyPixelsRotated(false, true);
            rotated = true;
            break;
         case 4:
            copyPixelsTransformed(true, false);
            break;
         case 5:
            copyPixelsTransformed(false, true);
            break;
         case 6:
            copyPixelsRotated(false, false);
            rotated = true;
            break;
         case 7:
            copyPixelsRotated(true, true);
            rotated = true;
            break;
      }
      return rotated;
   }
   
   // Walks the frames derived from a base image until the one with the given transform
   // is found; a stored value of 15 ends the chain.
   private static int findFrame(int index, int key) {
      // fontData from offset 517 maps a frame index to its base slot in images. key 0 always gives
      // the base image itself.
      int frame = fontData[517 + index];
      if (key != 0) {
         int value;
         do {
            // The walk reads lookupTable at the current slot, which readImage fills with the
            // transform of the image in the next slot. If no derived image matches key, the slot
            // holding 15 is returned, which is the last derived image in the chain.
            if ((value = lookupTable[frame]) == 15) {
               return frame;
            }
            frame++;
         }
         while (value != key);
         return frame;
      }
      return frame;
   }

   
   private static int getImageHeight(int index) {
      int frame = findFrame(index, 0);
      if (images[frame] == null) {
         return 0;
      }
      return images[frame].getHeight();
   }
   
   
   private static int getImageWidth(int index) {
      int frame = findFrame(index, 0);
      if (images[frame] == null) {
         return 0;
      }
      return images[frame].getWidth();
   }
   
   
  
   private static void loadImageGroup(int group) {
      // fontData from offset 509 holds the first image slot of each group; the next group's entry
      // ends the range, so that table needs one more entry than there are groups.
      int first = fontData[509 + group];
      loadPalettes();
      // A non-null first slot means the group is already loaded, so the resource is not read
      // again. If loading failed part way, the first slot can be set while later ones are null.
      if (images[first] != null) {
         return;
      }
      try {
         openResource((new StringBuffer("g")).append(group).toString(), 0L);
         // readImage returns the next free slot after the base image and all its derived frames,
         // so the loop walks the whole group in resource order.
         for (; first < fontData[509 + group + (byte) 1]; first = readImage(first)) {
            updateWhenReady(2, first);
         }
         closeDataStream();
         return;
      } catch (Exception ex) {
         return;
      }
   }
   
   
  
   private static void unloadImageGroup(int group) {
      for (int i = fontData[509 + group]; i < fontData[509 + group + (byte) 1]; i++) {
         images[i] = null;
      }
   }
   
   private static int readImage(int frame) {
      try {
         int width = _dis.readUnsignedShort();
         int height = _dis.readUnsignedShort();
         // 255 marks raw 32-bit pixel data, any other value names a palette
         int type = _dis.readUnsignedByte();
         // The extra 5 is added to the size and then taken off again before reading, so exactly
         // width*height bytes, or four times that for raw data, are read into packedData.
         // packedData has a fixed length, so larger images fail here and the catch below skips
         // them.
         int imageSize = width * (type == 255 ? 4 : 1) * height + 5;
         readFully(0, imageSize - 5, packedData);
         int size = width * height;
         boolean hasAlpha = false;
         pixels = new int[size];
         bitmapWidth = width;
         bitmapHeight = height;
         pixelBuffer = pixels;
         if (type == 255) {
            hasAlpha = true;
            for (int px = 0; px < size; px++) {
               // Raw pixels are stored little-endian: byte 0 is blue, byte 1 green, byte 2 red,
               // byte 3 alpha.
               pixels[px] = packedData[px * (byte) 4 + (byte) 3] << 24 & 0xFF000000
                       | packedData[px * (byte) 4 + (byte) 2] << 16 & 0xFF0000
                       | packedData[px * (byte) 4 + (byte) 1] << 8 & 0xFF00
                       | packedData[px * (byte) 4] & 0xFF;
            }
         } else {
            for (int px = 0; px < size; px++) {
               int index = packedData[px] & 0xff;
               // The palette index names a row of midiPalettes loaded by loadPalettes. Entry 0 of
               // each row is never read from the stream, which matches index 0 always mapping to
               // transparent below.
               short entry = midiPalettes[type][index];
               int argb = 0;
               // RGB565 palette entry to opaque ARGB; index 0 stays transparent
               if (index != 0) {
                  // Example: 0xF800 (pure red in 565) becomes 0xFFF80000; the low bits of each
                  // channel stay zero, so white 0xFFFF becomes 0xFFF8FCF8.
                  argb = entry << 3 & 0xF8 | entry << 5 & 0xFC00 | entry << 8 & 0xF80000 | 0xFF000000;
               } else {
                  hasAlpha = true;
               }
               pixels[px] = argb;
            }
         }
         images[frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
         int extra;
         // The low four bits give how many transformed copies follow, each one stored in the slot
         // right after the previous image.
         if ((extra = _dis.readByte() & 0xF) > 0) {
            for (int k = 0; k < extra; k++) {
               byte shift;
               boolean flipped;
               pixelBuffer = new int[size];
               // Rotated copies swap dimensions, so the image is built as height wide and width
               // tall.
               if (!(flipped = applyTransform(shift = _dis.readByte()))) {
                   images[frame + 1] = Image.createRGBImage(pixelBuffer, width, height, hasAlpha);
               } else {
                   images[frame + 1] = Image.createRGBImage(pixelBuffer, height, width, hasAlpha);
               }
               // The transform of the image in slot frame+1 is kept at lookupTable[frame]. This
               // offset by one is what findFrame relies on when it walks the chain.
               lookupTable[frame] = shift;
               frame++;
               pixelBuffer = null;
            }
             // Ends the chain at the last derived slot; an image with no derived frames gets no
             // marker.
             lookupTable[frame] = 15;
         }
      } catch (Exception ecc) {
      }
      // On any read error the current frame is skipped and the next slot is still returned, so the
      // group loop keeps advancing.
      pixels = null;
      return frame + 1;
   }
   
   

   private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
      int w = getImageWidth(frame);
      int h = getImageHeight(frame);
      // The anchor offset must use the drawn size, which is swapped for the transposing
      // transforms.
      if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
         int tmp = w;
         w = h;
         h = tmp;
      }
      int dx = x - getAnchorOffsetX(anchor, w);
      int dy = y - getAnchorOffsetY(anchor, h);
      int index = findFrame(frame, transform);
       // The anchor is applied by hand above, so the image is drawn with anchor 0 (top-left).
       graphics.drawImage(images[index], dx, dy, 0);
   }
   
   private static String getMimeType(int type) {
      switch (type) {
         case 1:
            return "audio/midi";

         case 3:
            return "audio/x-wav";

         case 4:
            return "audio/amr";

         case 9:
            return "audio/mpeg";

         case 15:
            return "audio/aac";

         case 16:
            return "audio/mp4";
      }
      return null;
   }
   
   
   private static void setVolume(int volume) {
      if (!inMenu2) {
         initSound();
      }
      int level;
      // The volume is scaled from a 0 to 64 range to 0 to 100; the *256>>8 pair does not change
      // the value. Example: 32 gives 3200>>6 = 50, and 64 gives 100. Values over 64 are clamped.
      if ((level = (volume * 100 >> 6) * 256 >> 8) > 100) {
         level = 100;
      } else if (level < 0) {
         level = 0;
      }
      speedLimit = level;
      // Every cached Player gets the new level, and the one-off soundPlayer does too, so already
      // loaded sounds follow the setting.
      for (int i = 0; i < 10; i++) {
         if (cacheObjects[i] instanceof Player) {
            try {
               ((VolumeControl) (((Player) cacheObjects[i])).getControl("VolumeControl")).setLevel(speedLimit);
            } catch (Exception ex) {
            }
         }
      }
      if (soundPlayer instanceof Player) {
         try {
            ((VolumeControl) (soundPlayer).getControl("VolumeControl")).setLevel(speedLimit);
            return;
         } catch (Exception ex) {
            return;
         }
      }
      return;
   }
   
   
   private static void initSound() {
      // byteBuffer holds one state per sound group: 0 not loaded, 1 queued, 2 loaded. inMenu2
      // marks that these arrays exist, so the other methods call this first.
      byteBuffer = new byte[3];
      cacheObjects = new Object[10];
      for (int i = 0; i < 3; i++) {
         byteBuffer[i] = 0;
      }
      inMenu2 = true;
   }
   
   
   private static void loadSounds() {
      if (!inMenu2) {
         initSound();
      }
      for (int slot = 0; slot < 3; slot++) {
         if (byteBuffer[slot] == 1) {
            short start = fontData[1305 + slot];
            short count = fontData[1302 + slot];
            // colorCache from offset 4 gives the stream position of each sound in "s"; sounds in a
            // group are stored back to back, so the first offset is enough for the whole group.
            openResource("s", colorCache[4 + start]);
            // Collecting garbage before allocating the sound buffers lowers the chance of running
            // out of memory while the whole group is held.
            System.gc();
            for (int i = start; i < (start + count); i++) {
               updateWhenReady(3, i);
               byte type = cellFlags[1346 + i];
               int size = colorCache[24 + i];
               short idx = fontData[1308 + i];
               try {
                  byte[] data = new byte[size];
                  readFully(0, size, data);
                  try {
                     // Only type 3 is turned into a prefetched Player here. Other types keep their
                     // raw bytes and get a fresh Player each time they are played.
                     if (type == 0) {
                        cacheObjects[idx] = null;
                     } else if (type != 3) {
                        cacheObjects[idx] = data;
                     } else {
                        cacheObjects[idx] = Manager.createPlayer(new ByteArrayInputStream(data), getMimeType(type));
                        ((Player) (cacheObjects[idx])).prefetch();
                        try {
                           ((VolumeControl) ((Player) cacheObjects[idx]).getControl("VolumeControl")).setLevel(speedLimit);
                        } catch (Exception ex) {
                        }
                     }
                  } catch (Exception ex) {
                  }
               } catch (Exception ex) {
               }
            }
            // The group is marked loaded even if some sounds failed, so a broken entry is not read
            // again on every call.
            byteBuffer[slot] = 2;
         }
      }
   }
   
   
   private static void queueSound(int slot) {
      if (!inMenu2) {
         initSound();
      }
      if (byteBuffer[slot] > 0) {
         return;
      }
      byteBuffer[slot] = 1;
      // cellGrid[0] is checked before loading; when it is 0 the group stays queued (state 1) until
      // loadSounds runs again.
      if (cellGrid[0] != 0) {
         loadSounds();
      }
   }
   
   
  
   private static void releaseSoundGroup(int slot) {
      if (!inMenu2) {
         return;
      }
      stopSoundGroup(slot);
      // Only loaded groups hold Players to close. The state is reset to 0 either way, so
      // queueSound can queue the group again.
      if (byteBuffer[slot] == 2) {
         short start = fontData[1305 + slot];
         short count = fontData[1302 + slot];
         for (int i = start; i < start + count; i++) {
            byte type;
            if ((type = cellFlags[1346 + i]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
               short idx = fontData[1308 + i];
               try {
                  if (cacheObjects[idx] instanceof Player) {
                     ((Player) (cacheObjects[idx])).close();
                  }
                  cacheObjects[idx] = null;
               } catch (Exception ex) {
               }
            }
         }
      }
      byteBuffer[slot] = 0;
   }
   
   
   private static void playSound(int soundId, int priority, int loops) {
      byte type = cellFlags[1346 + soundId];
      if (cellGrid[0] == 0 || type == 0) {
         return;
      }
      // Sounds other than type 3 share one channel. A lower-priority request is dropped while the
      // current sound has not reached its end tick in frameCounter.
      if (type != 3 && priority < frameCounter2 && tick < frameCounter) {
         return;
      }
      if (type != 3) {
         // The end tick is the sound's length from colorCache offset 14 times the loop count; 0
         // loops means endless, so the channel stays taken until stopSound.
         frameCounter = loops == 0 ? Integer.MAX_VALUE : tick + colorCache[14 + soundId] * loops;
         frameCounter2 = priority;
      }
      short idx = fontData[1308 + soundId];
      if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
         try {
            if (cacheObjects[idx] instanceof Player) {
               if (loops != 1) {
                  try {
                     ((Player) (cacheObjects[idx])).setLoopCount(loops == 0 ? -1 : loops);
                  } catch (Exception ex) {
                  }
               }
               ((Player) (cacheObjects[idx])).setMediaTime(0L);
               ((Player) (cacheObjects[idx])).start();
            } else {
               if (soundPlayer != null) {
                  // Only one non-cached Player is kept at a time; the previous one is closed
                  // before a new one is built.
                  soundPlayer.close();
               }
               soundPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) cacheObjects[idx]), getMimeType(type));
               soundPlayer.realize();
               try {
                  ((VolumeControl) (soundPlayer).getControl("VolumeControl")).setLevel(speedLimit);
               } catch (Exception ex) {
               }
               soundPlayer.prefetch();
               if (loops != 1) {
                  soundPlayer.setLoopCount(loops == 0 ? -1 : loops);
               }
               soundPlayer.setMediaTime(0L);
               soundPlayer.start();
            }
            return;
         } catch (Exception ex) {
            return;
         }
      }
      return;
   }
   
   
  

   private static void stopSound(int soundId) {
      short idx = fontData[1308 + soundId];
      byte type = cellFlags[1346 + soundId];
      if (cellGrid[0] == 0) {
         return;
      }
      if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
         if (type != 3) {
            // Setting the end tick far in the past frees the shared channel, so the next sound of
            // any priority can play.
            frameCounter = -2147483647;
         }
         try {
            if (cacheObjects[idx] instanceof Player) {
               ((Player) (cacheObjects[idx])).stop();
            } else if (soundPlayer != null) {
               // Sounds without their own Player share soundPlayer, so stopping any of them closes
               // whatever it is playing.
               soundPlayer.close();
            }
            return;
         } catch (Exception ex) {
            return;
         }
      }
      return;
   }
   
   
   private static void stopSoundGroup(int slot) {
      short start, count;
      if (byteBuffer[slot] == 2) {
         start = fontData[1305 + slot];
         count = fontData[1302 + slot];
         for (int i = start; i < start + count; i++) {
            stopSound(i);
         }
         return;
      } else {
         return;
      }
   }
   
   
  
   private static void stopAllSounds() {
      if (inMenu2) {
         for (int slot = 0; slot < 3; slot++) {
            stopSoundGroup(slot);
         }
         return;
      } else {
         return;
      }
   }



    private static int getAnchorOffsetX(int anchor, int size) {
        // HCENTER uses half the size, rounded down for odd widths; HCENTER takes precedence if
        // RIGHT is set too.
        if ((anchor & Graphics.HCENTER) != 0) {
            return size >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return size;
        }
        return 0;
    }

    private static int getAnchorOffsetY(int anchor, int size) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return size >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return size;
        }
        return 0;
    }

}
