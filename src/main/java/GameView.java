import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable, CommandListener {
    public static int restSteps;
   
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
   public static byte[] soundGroupStates;
   public static Player soundPlayer;
   public static int volumeLevel = 100;
   public static Object[] cacheObjects;
   public static boolean soundInitialized = false;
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
   public static byte[] options;
   public static byte[] cellFlags;
   public static short[] fontData;
   public static int[] colorCache;
   public static boolean isLoading;
   public static byte defaultVolume;
   public static boolean musicEnabled;
   public static int fillColor;
   public static DataInputStream dataStream;
   public static String[] strings = new String[280];
   public static int[] channelVolumes = new int[20];
   public static boolean[] unlocked = new boolean[175];
   public static boolean[] channelActive = new boolean[20];
   public static int keyQueueLength = 0;
   public static boolean storyUnlocked;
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
   public static boolean secondBonusUnlocked;
   public static boolean resumed2;
   public static boolean resumed;
   public static boolean inGame;
   public static Thread gameThread;
   public static GameView instance;
   public static int focusRow;
   public static Object lock = new Object();
   public static boolean isPlayerDead;
   public static boolean leaveMenu;
   public static boolean isLvlLocked;
   public static boolean labelRun;
   public static boolean idle;
   public static boolean walkUpComplete;
   public static int gameState;
   public static String statusText;
   public static int[] menuHistory = new int[9];
   public static int[] directionCounts = new int[9];
   public static int[] history = new int[30];
   public static int menuDepth;
   public static int selectedRow;
   public static int attack;
   public static int menuType;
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
   public static int boxWidth;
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
   public static int mapWidthTiles;
   public static int airCapacity;
   public static short[] spriteIds;
   public static short[] collisionMap;
   public static int mapMode;
   public static int[] ambientLevels;
   public static int[] animLimit;
   public static int mapX;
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
   public static boolean isMessageOpen;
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
   public static byte resultPhase;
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
   public static int[] bestScores;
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
   public static boolean leaveStage;
   public static int mapTimer;
   public static int storyStage;
   public static int achievementTimer;
   public static int playTime;
   public static int deltaTicks;
   public static int speedTime;
   public static short actionMask;
   public static int holdEndTime;
   public static int txtPos;
   public static int hiddenCount;
   public static int[] achievementIds;
   public static boolean flyOver;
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
    public static int gameMode = 0;
    public static Font fontPlain = Font.getFont(64, 0, 0);
    public static int lastBlinkTime;
    public static int previousTick;
    public static int startTime;
    public static int[] frameTimes = new int[4];
    public static boolean initialized;
    public static int dotCounter;
    public static boolean inputReceived;
    public static boolean paintDone;
    public static boolean dirty = false;
    public static boolean keyUpHeld;
    public static boolean fullscreen;
    public static boolean dirty2;
    public static MainMidlet currentScreen;
    public static boolean inIntro;
    public static boolean promptOpen;
    public static int cameraRight;
    public static int coinCount;
    public static int deathCount;
    public static int rewardValue;
     public static int _loadingProgressState = 0;
     public static int boxY;
     public static boolean handleKey;
     public static boolean hasInitMenus;
     public static int dialogTarget; 
     public static String currentText;
     public static int cameraBottom;
     public static int hasPendingScroll;
     public static int cursorOffset;
     public static int frameCount;
     public static int dropCount;
     public static int healthPoints;
     public static int layoutLines;
     public static int alignMode;
     public static int cameraY2;
     public static int focusY;

    public static short[][] shortTables;
    public static int layoutHeight;
    public static int currentStyle;
    public static int boxX;
    public static int boxHeight;
    public static int textY;
    public static int armyStrength;
    public static int columnIndex;
    public static boolean isGameOver2;
    public static short[][] shortBlocks;
    public static int[] variables = new int[833];
    public static int[] intData;
    public static int volume = 100;
    public static Font font = Font.getFont(0, 0, 8);
    public static int nextState = -1;
    public static int previousState = -1;
    public static int pressedKeys;
    public static boolean dataLoaded;
    public static int[] layerState = new int[20];
    public static boolean paused = false;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean needsRepaint;
    public static int[] menuValues = new int[9];
    public static int textX;
    public static int textWidth;
    public static int textHeight;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int lineCount;
    public static int lineHeight;
    public static int fadeLevel;
    public static int transitionStep;
    public static int messageTimer;
    public static int mapHeightTiles;
    public static int mapBottom;
    public static int mapRight;
    public static int rightMargin;
    public static int ringStartTime;
    public static int bonusTimer;
    public static int maxref;
    public static int spinAngle;
    public static int turnRate;
    public static int middleY;
    public static int turnCurrent;
    public static int turnPrevious;
    public static int ObjectSet_Previous_Y;
    public static int animState;
    public static int chordPhase;
    public static int ObjectSet_Previous_X;
    public static int externalDistance;
    public static boolean initOnce;
    public static int boostMeter;
    public static int boundsMinY;
    public static int boundsMaxY;
    public static int difficulty2;
    public static int oxygenWarning;
    public static int boostAmount;
    public static int controlFlags;
    public static int currentScene;
    public static int cellRow;
    public static int cellCol;
    public static int cellLayer;
    public static boolean started = false;
    public static int[] intTable = new int[833];
    public static int state = 0;
    public static int percent = 100;
    public static int pendingIndex = -1;
    public static int levelIndex;
    public static int timer;
    public static int[] intValues;
    public static String[] texts = new String[280];
    public static DataInputStream dataInput;
    public static boolean active;
    public static boolean visible;
    public static int[] slotValues = new int[9];
    public static int[] recordValues = new int[30];
    public static short[] shortBuffer = new short[250];
    public static int loadStep;
    public static int[] columnValues;
    public static int[] rowValues;
    public static int wallAngle;
    public static boolean pushFlag;
    public static int screenPosX;
    public static int screenPosY;
    public static int dx;
    public static int dy;
    public static int wallOffX;
    public static int wallOffY;
    public static int lastTileType;
    public static int approach;
    public static int normalSumX;
    public static int normalSumY;
    public static int collTestX;
    public static int collTestY;
    public static short[] collisions;
    public static int bonusZoneN;
    public static int bonusZonePower;
    public static int prevSpaceX;
    public static int prevSpaceY;
    public static short[] surroundingSpaces;
    /**
     * Shapes 6 and above are reduced by 4 before the direction test, so shape 6 is tested like 2,
     * 7 like 3, and so on. Shape 10 never blocks. Shape 11 blocks from 1, 7 and 8, and shape 12
     * blocks from 3 to 5.
     */
    public static int screenVer;
	public static int launchPower;
	public static boolean inputPending;
	public static int dragStart;
	public static boolean inResults;
    public static boolean endFlag;
    public static int choiceCount;
    public static boolean resultPending;
    public static int twoStarCount;
    public static int oneStarCount;
    public static Player player;
    public static Object[] resources;
    public static boolean enabledFlag;
    public static short[] shortData;
    public static int currentState;
    public static boolean[] flags = new boolean[175];
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream inputStream;
    public static boolean activeFlag;
    public static boolean pendingFlag;
    public static boolean readyFlag;
    public static short[] frameData;
    public static int[] intBuffer;
    public static int savedTime;
    public static int lastKey;
    public static int menuCount;
    public static int menuTop;
    public static int loadProgress;
    public static boolean isFirst;
    public static int endTime;
	public static int tileWidth;
	public static int[] tempData;
	public static int stateIndex = -1;
	public static int tileHeight;
	public static int spriteCount;
	public static int cellCount;
	public static int controlOffset;
	public static int lastY;
	public static int moveOffset;
	public static int animationFrame;
	public static int messageDuration;
	public static int fontHeight;
	public static String promptText;
	public static int introCount;
	public static int spawnX;
	public static int spawnY;
	public static int entryX;
	public static int entryY;
	public static int freeAngle;
	public static int freeRadius;
	public static int menuY;
	public static int checkSum;
	public static int currentStage2;
	public static boolean inCutscene;
	public static int accumulator2;
	public static int savedAngle;
	public static int savedPower;
	public static int attemptCount;
	public static int messageStartTime;
	public static int hintStartTime;
	public static int bubbleX;
	public static int bubbleY;
	public static int lastScrollTime;
	public static int scrollTileX2;
	public static int scrollTileY2;
	public static int scrollAxis2;
	public static int dragX2;
	public static int dragY2;
	public static int camTargetX;
	public static int camTargetY;
	public static int lastStarTotal;
	public static int hintCol;
	public static boolean allCellsFilled;
	public static boolean allCellsFriendly;
	public static boolean initDone;

	private static final int cINTROTIME = 2500;
    public final static int MAX_WIDTH = 320;
    public final static int TOOL_BAR_HEIGHT = 84;
    public static int[] dataTable;
    public static int frameNumber = 0;
    public static int scrollSpeed = 100;
    public static Font font2 = Font.getFont(0, 0, 8);
    public static int screenMode;
    public static boolean busyFlag;
    public static int scrollY;
    public static int scrollX;
    public static int[] indexTable;
    public static int positionX = 0;
    public static boolean soundDisabled;
    public static int positionY;
    public static int selectionState;
    public static int bufferIndex;
    public static int tableIndex;
    public static int menuAnim;
    public static int introTimer;
    public static int resetCounter;
    public static int saveCounter;
    public static int resetStep;
    public static int achievementScroll;
    public static int statusFlags;
    public static int checksum;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelStep;
    public static int hintValue;
    public static int hintTimer;
    public static int lastWorld;
    public static boolean soundPlayed;
    public static int connectionState;
    public static boolean worldAnimating;
   
   private static void loadPalettes() {
      if (palettesLoaded) {
         return;
      }
      try {
         openResource("p", 0L);
         int paletteCount;
         if ((paletteCount = dataStream.readByte()) < 0) {
            paletteCount += 256;
         }
         midiPalettes = new short[paletteCount][];
         for (int i = 0; i < paletteCount; i++) {
            int entryCount;
            if ((entryCount = dataStream.readByte()) < 0) {
               entryCount += 256;
            }
            midiPalettes[i] = new short[entryCount];
            for (int j = 1; j < entryCount; j++) {
               midiPalettes[i][j] = dataStream.readShort();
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
         int width = dataStream.readUnsignedShort();
         int height = dataStream.readUnsignedShort();
         // 255 marks raw 32-bit pixel data, any other value names a palette
         int type = dataStream.readUnsignedByte();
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
         if ((extra = dataStream.readByte() & 0xF) > 0) {
            for (int k = 0; k < extra; k++) {
               byte shift;
               boolean flipped;
               pixelBuffer = new int[size];
               // Rotated copies swap dimensions, so the image is built as height wide and width
               // tall.
               if (!(flipped = applyTransform(shift = dataStream.readByte()))) {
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
      if (!soundInitialized) {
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
      volumeLevel = level;
      // Every cached Player gets the new level, and the one-off soundPlayer does too, so already
      // loaded sounds follow the setting.
      for (int i = 0; i < 10; i++) {
         if (cacheObjects[i] instanceof Player) {
            try {
               ((VolumeControl) (((Player) cacheObjects[i])).getControl("VolumeControl")).setLevel(volumeLevel);
            } catch (Exception ex) {
            }
         }
      }
      if (soundPlayer instanceof Player) {
         try {
            ((VolumeControl) (soundPlayer).getControl("VolumeControl")).setLevel(volumeLevel);
            return;
         } catch (Exception ex) {
            return;
         }
      }
      return;
   }
   
   
   private static void initSound() {
      // One state per sound group: 0 not loaded, 1 queued, 2 loaded. soundInitialized marks that
      // these arrays exist, so the other methods call this first.
      soundGroupStates = new byte[3];
      cacheObjects = new Object[10];
      for (int i = 0; i < 3; i++) {
         soundGroupStates[i] = 0;
      }
      soundInitialized = true;
   }
   
   
   private static void loadSounds() {
      if (!soundInitialized) {
         initSound();
      }
      for (int slot = 0; slot < 3; slot++) {
         if (soundGroupStates[slot] == 1) {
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
                           ((VolumeControl) ((Player) cacheObjects[idx]).getControl("VolumeControl")).setLevel(volumeLevel);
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
            soundGroupStates[slot] = 2;
         }
      }
   }
   
   
   private static void queueSound(int slot) {
      if (!soundInitialized) {
         initSound();
      }
      if (soundGroupStates[slot] > 0) {
         return;
      }
      soundGroupStates[slot] = 1;
      // options[0] is checked before loading; when it is 0 the group stays queued (state 1) until
      // loadSounds runs again.
      if (options[0] != 0) {
         loadSounds();
      }
   }
   
   
  
   private static void releaseSoundGroup(int slot) {
      if (!soundInitialized) {
         return;
      }
      stopSoundGroup(slot);
      // Only loaded groups hold Players to close. The state is reset to 0 either way, so
      // queueSound can queue the group again.
      if (soundGroupStates[slot] == 2) {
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
      soundGroupStates[slot] = 0;
   }
   
   
   private static void playSound(int soundId, int priority, int loops) {
      byte type = cellFlags[1346 + soundId];
      if (options[0] == 0 || type == 0) {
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
                  ((VolumeControl) (soundPlayer).getControl("VolumeControl")).setLevel(volumeLevel);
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
      if (options[0] == 0) {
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
      if (soundGroupStates[slot] == 2) {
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
      if (soundInitialized) {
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

    // style bits: 0x7f font id (3 and up are bitmap fonts), 0x200 shadow, 0x400 outline,
    // 0x2000 upper case, 0x4000 lower case, 0x8000 alternate font
    private static void drawText(int style, String text, int x, int y, int anchor) {
        // Only bitmap and alternate fonts take anchors by hand here. For platform fonts the anchor
        // is passed on to drawString instead.
        if ((style & 0x7f) >= 3 || (style & 0x8000) != 0) {
            x -= getAnchorOffsetX(anchor, measureText(style, text));
            y -= getAnchorOffsetY(anchor, getFontHeight(style));
        }
        if ((style & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((style & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        // The alternate font path skips the shadow, outline and colour handling below.
        if ((style & 0x8000) != 0) {
            drawWaveText(style & ~0x8000, text, x, y);
            return;
        }
        applyFont(graphics, style & 0x7f);
        // The shadow and outline are drawn in fillColor. The caller's colour is restored before
        // the main text, so the text ends up on top.
        int color = graphics.getColor();
        graphics.setColor(fillColor);
        if ((style & 0x200) != 0) {
            if ((style & 0x7f) >= 3) {
                drawGlyphs(style & 0x7f, text, x - 1, y + 1);
            } else {
                graphics.drawString(text, x - 1, y + 1, anchor);
            }
        }
        if ((style & 0x400) != 0) {
            if ((style & 0x7f) >= 3) {
                drawGlyphs(style & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((style & 0x7f) >= 3) {
                drawGlyphs(style & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((style & 0x7f) >= 3) {
                drawGlyphs(style & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((style & 0x7f) >= 3) {
                drawGlyphs(style & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((style & 0x7f) >= 3) {
            drawGlyphs(style & 0x7f, text, x, y);
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    private static int measureText(int style, String text) {
        if ((style & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((style & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        if ((style & 0x8000) != 0) {
            return altTextWidth(style & ~0x8000, text);
        }
        if ((style & 0x7f) >= 3) {
            return measureGlyphs(style & 0x7f, text);
        }
        return fontFor(style).stringWidth(text);
    }

    private static Font fontFor(int style) {
        switch (style & 0x7f) {
            case 0:
                return fontPlain;
            case 1:
                return boldFont;
            case 2:
                return boldFont2;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    // sets the font only when the target, frame or font id changed since the last call
    private static void applyFont(Graphics target, int style) {
        int fontId = style & 0x7f;
        // The frame stamp makes the first call of each frame set the font again, even with the
        // same target and id. paint also clears selectedIndex to force it.
        if (cachedGraphics == target && cachedFontStamp == frameIndex && selectedIndex == fontId) {
            return;
        }
        cachedGraphics = target;
        cachedFontStamp = frameIndex;
        selectedIndex = fontId;
        // MIDP takes a null font as the default one; the host needs it said.
        Font font = fontFor(fontId);
        target.setFont(font != null ? font : Font.getDefaultFont());
    }

    private static int getFontHeight(int style) {
        if ((style & 0x8000) != 0) {
            return altFontHeight(style & ~0x8000);
        }
        int fontId;
        if ((fontId = style & 0x7f) >= 3) {
            // Bitmap font heights are read from cellFlags, starting at offset 1344 for font id 3.
            return cellFlags[1344 + (fontId - 3)];
        }
        switch (fontId) {
            case 0:
                return fontPlain.getHeight();
            case 1:
                return boldFont.getHeight();
            case 2:
                return boldFont2.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                // An unknown platform font id gives -1, just as fontFor gives null.
                return -1;
        }
    }

    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY2 = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY2, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        // The width is x2 - x1, so the right end pixel is not filled, and equal ends draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the corners by y
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if (y3 < y2) {
            int swapY = y3;
            y3 = y2;
            y2 = swapY;
            int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // Triangles lying fully above row 0 or below row 240 are skipped. Rows inside this range
        // are still drawn one by one, and clipping is left to the Graphics clip.
        if (y3 >= 0 && y1 <= 240) {
            int upperHeight = y2 - y1;
            int fullHeight = y3 - y1;
            int lowerHeight = y3 - y2;
            int upperSlope = 0;
            int longSlope = 0;
            int lowerSlope = 0;
            // slopes in 8.8 fixed point
            if (upperHeight != 0) {
                // The difference is shifted before dividing. For x2 - x1 = 3 over 4 rows, the
                // slope is 768 / 4 = 192, that is 0.75 pixels per row.
                upperSlope = (x2 - x1 << 8) / upperHeight;
            }
            if (fullHeight != 0) {
                longSlope = (x3 - x1 << 8) / fullHeight;
            }
            if (lowerHeight != 0) {
                lowerSlope = (x3 - x2 << 8) / lowerHeight;
            }
            int upperOffset = 0;
            int longOffset = 0;
            // The upper half runs from y1 up to but not including y2. A flat top (upperHeight 0)
            // draws nothing here, and the lower half starts from x2.
            for (int row = y1; row < y2; row++) {
                drawHLine(x1 + (upperOffset >> 8), row, x1 + (longOffset >> 8));
                upperOffset += upperSlope;
                longOffset += longSlope;
            }
            int lowerOffset = 0;
            // longOffset carries on from the upper loop, so the long edge stays continuous across
            // y2.
            for (int row = y2; row < y3; row++) {
                drawHLine(x2 + (lowerOffset >> 8), row, x1 + (longOffset >> 8));
                lowerOffset += lowerSlope;
                longOffset += longSlope;
            }
        }
    }

    private static void initTiming() {
        // Only differences from startTime are used, so truncating the millisecond clock to int is
        // harmless until a difference itself overflows.
        startTime = (int) System.currentTimeMillis();
        tick = 0;
        rawTime = 0;
        previousTick = 0;
        resetTiming();
    }

    private static void resetTiming() {
        frameIndex = 0;
        frameSampleCount = 0;
        frameDelta = 0;
        gameTime = 0;
        frozen = false;
        // Starts the smoothed clock at the real elapsed time, so the first frame after a reset
        // does not jump by the time spent before it.
        tick = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        isPaused = true;
        lastBlinkTime = 0;
    }

    private static void updateTiming() {
        frameIndex++;
        previousTick = tick;
        rawTime = (int) System.currentTimeMillis() - startTime;
        int elapsed = rawTime - previousTick;
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = rawTime;
        if (frameSampleCount < 4) {
            frameSampleCount++;
        }
        if (frameSampleCount > 1) {
            // Average step over the stored samples: with four samples at 100, 133, 166 and 200 ms
            // the step is (200 - 100) / 3 = 33. The oldest valid sample sits at index 4 -
            // frameSampleCount because new samples enter at index 3.
            averageStep = (rawTime - frameTimes[4 - frameSampleCount]) / (frameSampleCount - 1);
        } else {
            averageStep = 0;
        }
        // frameDelta briefly holds the old tick so the advance of the smoothed clock can be
        // measured below.
        frameDelta = tick;
        tick += averageStep;
        // pull the smoothed time a quarter of the way towards the real time
        tick += rawTime - tick >> 2;
        frameDelta = tick - frameDelta;
        // A real gap of more than a second either way, such as a clock change or a long stall, is
        // replaced by a nominal 10 ms step so game time does not jump.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        // The smoothed clock can move backwards when the real time lags it; game time never runs
        // backwards.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame && !frozen) {
            gameTime += frameDelta;
        }
        // The blink state flips at most once per 300 ms of smoothed time, whatever the frame rate.
        if (tick - lastBlinkTime > 300) {
            isPaused = !isPaused;
            lastBlinkTime = tick;
        }
    }

    private static void loadOptions() {
        options = readRecord("ropt");
        // A record that is missing or of the wrong length is replaced by 93 zero bytes, with byte
        // 0 set to 1.
        if (options == null || options.length != 93) {
            options = new byte[93];
            for (int i = 0; i < 93; i++) {
                options[i] = 0;
            }
            options[0] = 1;
            options[1] = 0;
        }
        // Bytes 0 and 1 are always cleared after loading. Byte 1 is kept in defaultVolume first,
        // so saveOptions writes them as zero.
        options[0] = 0;
        defaultVolume = options[1];
        options[1] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    private static void loadTables() {
        try {
            // Reading order matters: 1356 table bytes, then 2175 shorts, then 654 ints, all from
            // the same stream. On an IOException the later tables stay null.
            openResource("i", 0L);
            cellFlags = new byte[1356];
            readFully(0, 1356, cellFlags);
            fontData = new short[2175];
            for (int i = 0; i < 2175; i++) {
                fontData[i] = dataStream.readShort();
            }
            colorCache = new int[654];
            for (int i = 0; i < 654; i++) {
                colorCache[i] = dataStream.readInt();
            }
            closeDataStream();
        } catch (IOException e) {
        }
    }

    private static void drawScreen() {
        if (keyUpHeld) {
            if (isLoading) {
                String text = strings[18];
                // Adds one to three dots in turn, one more each time this is drawn.
                for (int i = 0; i < 1 + dotCounter % 3; i++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                dotCounter++;
                int labelWidth;
                // The box is sized for the label with three dots plus a quarter of that width, so
                // it keeps the same size while the dots change.
                int boxWidth = (labelWidth = measureText(0, new StringBuffer().append(strings[18]).append("...").toString()))
                        + (labelWidth >> 2);
                int height = fontPlain.getHeight();
                int top = 120 - (height >> 1) - height;
                graphics.setColor(0);
                // The black fill is offset by one pixel left and two down as a drop shadow, then
                // the white box is drawn over it.
                graphics.fillRect(160 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.fillRect(160 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(0);
                graphics.drawRect(160 - (boxWidth >> 1), top, boxWidth, height << 1);
                drawText(0, text, 160 - (measureText(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1),
                        120, 36);
                // The loading box is drawn by one paint only; showLoading must set the flag again
                // for the next one.
                isLoading = false;
                return;
            }
            drawLoading();
            return;
        }
        if (!inGame) {
            paintScreen();
            return;
        }
        renderScene();
    }

    private static void updateWhenReady(int stage, int offset) {
        if (!initialized) {
            return;
        }
        updateTiming();
        checkTimeout();
    }

    private static void showLoading() {
        isLoading = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (inIntro && !promptOpen) {
            // Sends a key press worked out from fontData[25] in the intro when no prompt is open.
            // The same call is made on show, so hiding and showing send one press each.
            instance.keyPressed(fontData[25] - 50);
        }
        stopAllSounds();
        if (inGame && !dirty) {
            pauseGame();
        }
        fullscreen = true;
    }

    public final void showNotify() {
        resetKeys();
        dirty2 = true;
        if (inIntro && !promptOpen) {
            instance.keyPressed(fontData[25] - 50);
        }
        fullscreen = false;
    }

    private static byte[] readRecord(String recordStoreName) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            // Only record id 1 is used. On any failure, including a missing store, this returns
            // null.
            data = recordStore.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {}
        }
        return data;
    }

    private static boolean writeRecord(String recordStoreName, byte[] data) {
        RecordStore recordStore = null;
        boolean z = true;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(data, 0, data.length);
            data = outputStream.toByteArray();
            // The first write adds the record, which gets id 1 in a new store. Later writes
            // replace record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            z = false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
        return z;
    }

    private static void deleteRecord(String recordStoreName) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
    }

    private static void closeDataStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {}
            dataStream = null;
        }
    }

    private static void openResource(String str, long j) {
        try {
            updateWhenReady(4, (int) j);
            closeDataStream();
            DataInputStream resourceAsStream = new DataInputStream(instance.getClass().getResourceAsStream(
                new StringBuffer("/").append(str).toString()));
            // skip may return fewer bytes than asked for, so it is called until the full offset is
            // passed.
            while (j > 0) {
                j -= (long) resourceAsStream.skip(j);
            }
            dataStream = resourceAsStream;
        } catch (Exception e) {
        }
    }

    private static void readFully(int i, int i2, byte[] bArr) throws IOException {
        // The loop keeps reading until the count is filled. A read returning -1 at the end of the
        // stream is not caught and would make the count grow.
        while (i2 > 0) {
            int read = dataStream.read(bArr, i, i2);
            i += read;
            i2 -= read;
        }
    }

    private static void openBlock(int index) {
        // The file number and start offset of block index come from fontData at 1318 and
        // colorCache at 34.
        openResource(new StringBuffer("b").append(fontData[1318 + index]).toString(), (long) colorCache[34 + index]);
    }

    private static byte[] readBytesBlock(int i, int i2, int i3, byte[] bArr) {
        if (bArr == null || bArr.length < i3) {
            bArr = new byte[i3];
        }
        try {
            openResource(new StringBuffer("b").append(i).toString(), (long) i2);
            readFully(0, i3, bArr);
            closeDataStream();
        } catch (IOException e) {
        }
        return bArr;
    }

    private static int[] readIntBlock(int i, int i2, int i3, int[] iArr) {
        // Byte counts are converted with >> 2 for ints and >> 1 for shorts, so trailing bytes that
        // do not fill a whole value are ignored.
        if (iArr == null || iArr.length < i3 >> 2) {
            iArr = new int[i3 >> 2];
        }
        byte[] readBytesBlock = readBytesBlock(i, i2, i3, (byte[]) null);
        for (int i4 = 0; i4 < i3; i4 += 4) {
            // Big-endian: the bytes 01 02 03 04 give 0x01020304.
            iArr[i4 >> 2] = ((readBytesBlock[i4] & 255) << 24) + (((readBytesBlock[i4 + 1] & 255) << 16) + (((readBytesBlock[i4 + 2] & 255) << 8) + (readBytesBlock[i4 + 3] & 255)));
        }
        return iArr;
    }

    private static short[] readShortBlock(int i, int i2, int i3, short[] sArr) {
        if (sArr == null || sArr.length < i3 >> 1) {
            sArr = new short[i3 >> 1];
        }
        byte[] readBytesBlock = readBytesBlock(i, i2, i3, (byte[]) null);
        for (int i4 = 0; i4 < i3; i4 += 2) {
            sArr[i4 >> 1] = (short) (((readBytesBlock[i4] & 255) << 8) + (readBytesBlock[i4 + 1] & 255));
        }
        return sArr;
    }

    private static void clearStrings(int i) {
        // The entries of fontData from 504 on bound each string group: group i covers
        // strings[fontData[504+i]] up to, but not including, fontData[505+i].
        for (int i2 = fontData[(i) + 504]; i2 < fontData[(i + 1) + 504]; i2++) {
            strings[i2] = null;
        }
    }

    private static void loadStrings(int i) {
        // A group counts as loaded when its first string is not null; clearStrings resets that
        // test.
        if (strings[fontData[i + 504]] == null) {
            try {
                openResource("l", colorCache[i]);
                int i2 = fontData[(i + 1) + 504];
                for (int i3 = fontData[i + 504]; i3 < i2; i3++) {
                    strings[i3] = dataStream.readUTF();
                }
                closeDataStream();
            } catch (Exception e) {
            }
        }
    }

    private static String replacePlaceholder(String src, String replacement, int index) {
        int pos;
        if ((pos = src.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return src;
        }
        // Only the first match is replaced, and exactly two characters are dropped, so an index of
        // 10 or more would leave its last digit behind.
        return new StringBuffer().append(src.substring(0, pos)).append(replacement).append(src.substring(pos + 2,
            src.length())).toString();
    }

    private static void resetKeys() {
        synchronized (lock) {
            keyQueueLength = 0;
        }
        for (int i = 0; i < 175; i++) {
            unlocked[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        focusRow = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }
        // Key codes from -50 to 124 are kept and moved to 0..174 to index unlocked.
        if (keyCode + 50 >= 175) return;
        if (keyCode < -50) return;

        inputReceived = true;
        // When 19 events are queued, the queue and all held keys are cleared before the new event
        // is added. The game thread empties the queue under the same lock.
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                resetKeys();
            }
            keyCode += 50;
            channelVolumes[keyQueueLength] = keyCode;
            channelActive[keyQueueLength] = true;
            keyQueueLength += 1;
        }
    }

    public final void keyReleased(int i) {
        if (i + 50 >= 175) return;
        if (i < -50) return;

        inputReceived = true;
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                resetKeys();
            }
            i += 50;
            channelVolumes[keyQueueLength] = i;
            channelActive[keyQueueLength] = false;
            keyQueueLength += 1;
        }
    }

    private static void processKeys() {
        for (int i = 0; i < keyQueueLength; i++) {
            int i2 = channelVolumes[i];
            if (channelActive[i]) {
                // unlocked holds keys now down. A release only clears a key that was down.
                unlocked[i2] = true;
                if (!inGame) {
                    handleKeyInput(i2);
                } else {
                    handleInput(i2);
                }
            } else if (unlocked[i2]) {
                unlocked[i2] = false;
            }
            // The queue is emptied in the same step that finds its last event handled, so an
            // event queued meanwhile on the event thread waits for this loop.
            synchronized (lock) {
                if (i + 1 == keyQueueLength) {
                    keyQueueLength = 0;
                }
            }
        }
    }

    // values of 65536 and up hold a count in the high half and a table offset in the low half
    private static boolean isKeyDown(int i) {
        if (i < 65536) {
            return unlocked[i];
        }
        for (int i2 = 0; i2 < i >> 16; i2++) {
            // Example: 0x0003_0100 checks the three key codes stored at fontData[256..258].
            if (unlocked[fontData[(i & 65535) + i2]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKeyInGroup(int i, int i2) {
        if (i2 < 65536) {
            return i == i2;
        }
        for (int i3 = 0; i3 < i2 >> 16; i3++) {
            if (fontData[(i2 & 65535) + i3] == i) {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint() {
        paintDone = false;
        musicEnabled = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Forces applyFont to set the font on the new Graphics.
        selectedIndex = -1;
        // Only repaints asked for through requestRepaint draw anything. Repaints the system asks
        // for on its own are ignored.
        if (!musicEnabled) {
            return;
        }

        musicEnabled = false;
        graphics = g;
        drawScreen();
        // Tells the waiting loops in waitForPaint and run that the frame is done.
        paintDone = true;
    }

    private static void waitForPaint() {
        if (!paintDone) {
            return;
        }

        dirty2 = false;
        keyUpHeld = true;
        instance.requestRepaint();

        // This busy-waits with yield until paint sets paintDone, so it must never run on the
        // thread that paints.
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintDone);

        keyUpHeld = false;
    }

    private static void initGame() {
        if (initialized) {
            return;
        }

        initTiming();
        loadOptions();
        queueSound(0);
        resetMenuState();
        resetState();
        loadStrings(0);
        initialized = true;
        loadImageGroup(0);
    }

    public final void run() {
        initialized = false;
        paintDone = true;
        loadTables();
        initGame();

        busy = false;
        inGame = false;
        keyUpHeld = false;
        dirty2 = false;
        isLoading = false;
        fullscreen = false;

        showGameMenu();
        resetKeys();

        // Setting gameThread to null in stopGame ends the loop. It is checked again after each
        // step that may take a long time.
        while (gameThread != null) {
            idle = false;
            if (!fullscreen) {
                updateTiming();
                processKeys();

                if (gameThread == null) {
                    return;
                }

                if (inGame) {
                    if (!updateGame()) {
                        if (gameThread == null) {
                            return;
                        }
                        cleanUp();
                        resetTiming();
                        busy = false;
                        inGame = false;
                        dirty2 = false;
                        showGameMenu();
                        resetKeys();
                    }
                } else if (!refreshLayout()) {
                    if (gameThread == null) {
                        return;
                    }
                    dirty2 = false;
                    inGame = true;

                    if (!busy) {
                        resetSelection();
                        resetTiming();
                        busy = true;
                        initSession();
                    } else if (hintText != null) {
                        layoutText(cameraRight, coinCount, hintText, deathCount, rewardValue, false, isBossActive);
                    }

                    resetKeys();
                }

                if (gameThread == null) {
                    return;
                }

                if (dirty2) {
                    instance.requestRepaint();
                    // The loop repeats until a paint has finished with no key event arriving
                    // during that yield.
                    while (true) {
                        inputReceived = false;
                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                        if (paintDone && !inputReceived) {
                            break;
                        }
                    }
                    dirty2 = false;
                } else {
                    try {
                        if (gameThread == null) {
                            return;
                        }
                        Thread.yield();
                    } catch (Exception e) {
                    }
                }

                // sleep while idle in the menu and no key was pressed for ten seconds
                boolean shouldWait = !inGame & idle & (focusRow + 10000 < (int) System.currentTimeMillis());
                if (shouldWait) {
                    synchronized (lock) {
                        try {
                            // The wait ends early when keyPressed calls notifyAll on lock.
                            lock.wait(10000L);
                        } catch (Exception ex) {
                            focusRow = (int) System.currentTimeMillis();
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void updateScreen() {
        currentScreen.exit();
    }

    private static void pauseGame() {
        stopAllSounds();
        inGame = false;
        showGameMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            synchronized (exitCommand) {
                exitCommand.notifyAll();
            }
        }
    }

       private static void resetMenuState() {
        inIntro = true;
        cameraX = -1;
        handleKey = false;
        hasInitMenus = false;
        cursorX = -1;
        cameraY = -1;
        cursorOffset = -1;
        promptOpen = false;
    }

    private static void showGameMenu() {
        if (inIntro) {
            loadImageGroup(1);
            loadStrings(1);
            options[0] = 0;
            canActivate(7);
            return;
        }
        leaveMenu = false;
        clearMenuIndex();
        if (busy) {
            if (cameraY != -1) {
                pushMenu(cameraY);
                cameraY = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadImageGroup(2);
        loadStrings(2);
        queueSound(1);
        if (!hasInitMenus) {
            resetResultState();
            hasInitMenus = true;
        }
        pushMenu(0);
        if (cameraX != -1) {
            pushMenu(cameraX);
            cameraX = -1;
        }
    }
 
    private static void resetSelection() {
        unloadImageGroup(2);
        clearStrings(2);
        releaseSoundGroup(1);
        currentText = null;
    }

    private static boolean refreshLayout() {
        if (inIntro) {
            if (!promptOpen) {
                if (!handleKey) {
                    startIntro();
                    handleKey = true;
                }
                updateIntro();
            }
            dirty2 = true;
            return true;
        }
        if (leaveMenu) {
            return false;
        }
        // The two loops keep the selected row inside the visible window of damage rows starting at
        // cursorY. Scrolling up puts the cursor at the top row, and scrolling down puts it at the
        // bottom row.
        while (cursorY > selectedRow) {
            cursorY--;
        }
        while (cursorY + damage <= selectedRow) {
            cursorY++;
        }
        if (menuType == 0 || menuType == 5) {
            int fontSize = getFontHeight(40963);
            if (menuType == 5) {
                fontSize = getPanelHeight();
            }
            // Top of the list area plus the rows scrolled past the cursor. With menuType 0, rows 16
            // high, selectedRow 5 and cursorY 2: 4 + 84 + 3 * 16 = 136.
            cursorOffset = 4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)) + (selectedRow - cursorY) * fontSize;
        } else {
            cursorOffset = -1;
        }
        // A confirmation prompt hides the cursor marker.
        if (promptOpen) {
            cursorOffset = -1;
        }
        dirty2 = true;
        return true;
    } 
    private static boolean canActivate(int index) {
        // Menu entries are four shorts starting at fontData[1592]: kind, argument, state, string
        // index. Slot +1 here is the argument, read as a confirmation type; 1 means the action
        // needs a yes/no prompt first.
        short type = fontData[1592 + (index * 4 + 1)];
        // The prompt opens only when none is already showing, so a confirmed action re-entering
        // through command 11 falls through and returns true.
        if (!promptOpen && type == 1) {
            promptOpen = true;
            dialogTarget = index;
            // Index 1 marks the placeholder in strings[3] that is replaced by the entry's own
            // label.
            currentText = replacePlaceholder(strings[3], strings[fontData[1592 + (index * 4 + 3)]], 1);
            layoutText(40963, currentText, 300, 239 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3))), false);
            // A fresh prompt always starts on its first page.
            dialogPage = 0;
            return false;
        }
        return true;
    }  
    private static void applyItemAction(int item, int action) {
        // menu entry layout: kind, argument, state, string index
        short kind = fontData[1592 + item * 4];
        short arg = fontData[1592 + (item * 4 + 1)];
        if (kind == 1 && action == 1) {
            pushMenu(arg);
        }
        if (kind == 4 && action == 1) {
            // Flips a 0/1 toggle in place, so a stored toggle must hold only 0 or 1.
            options[arg] = (byte) (1 - options[arg]);
            saveOptions();
            // Slot 0 is the sound on/off flag, so turning it off also stops anything that is
            // playing.
            if (arg == 0) {
                stopAllSounds();
            }
        }
        if (kind == 5) {
            if (action == 1) {
                adjustVolume(arg, 100);
            }
            if (action == 2) {
                adjustVolume(arg, 1);
            }
            if (action == 3) {
                adjustVolume(arg, -1);
            }
            // Sound may have been switched off by the volume change, so playback stops here too.
            if (arg == 0 && options[arg] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        // canActivate returns false and opens a prompt for confirmable entries. The command runs
        // later through command 11.
        if (kind == 2 && action == 1 && canActivate(item)) {
            runCommand(item);
        }
        if (kind == 3 && action == 1 && canActivate(item)) {
            handleKeyAction(item);
        }
    }
    
    private static void runCommand(int command) {
        if (command == 8) {
            leaveMenu = true;
        }
        if (command == 5) {
            updateScreen();
        }
        if (command == 10) {
            popMenu();
        }
        if (command == 11) {
            // Command 11 is the prompt's yes: the stored entry is replayed. promptOpen is
            // cleared only after the replay, so canActivate lets it through instead of prompting
            // again.
            applyItemAction(dialogTarget, 1);
            promptOpen = false;
        }
        if (command == 12) {
            promptOpen = false;
        }
        if (command == 7) {
            options[1] = defaultVolume;
            // A stored default of 0 would leave sound on but silent, so 40 is used as a fallback.
            if (options[1] == 0) {
                options[1] = 40;
            }
            options[0] = 1;
            setVolume(options[1]);
            loadSounds();
        }
    }


    private static void handleKeyInput(int keys) {
        if (leaveMenu) {
            return;
        }
        if (promptOpen) {
            if (isKeyInGroup(keys, 393241)) {
                applyItemAction(11, 1);
            }
            if (isKeyInGroup(keys, 43)) {
                applyItemAction(12, 1);
            }
            // dialogPage is clamped to 0..alignMode-1, the number of prompt pages.
            if (isKeyInGroup(keys, 131093) && --dialogPage < 0) {
                dialogPage = 0;
            }
            if (isKeyInGroup(keys, 131095) && ++dialogPage >= alignMode - 1) {
                dialogPage = alignMode - 1;
            }
            return;
        }
        if (inIntro) {
            // Leaving the intro needs handleKey, set once startIntro has run in refreshLayout, so a
            // key press before the first frame is ignored.
            if (handleKey && isKeyInGroup(keys, 458785)) {
                inIntro = false;
                unloadImageGroup(1);
                clearStrings(1);
                showGameMenu();
                resetKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
            case 5:
                int step = 0;
                if (isKeyInGroup(keys, 131093)) {
                    step = -1;
                }
                if (isKeyInGroup(keys, 131095)) {
                    step = 1;
                }
                // Steps over disabled rows (state not 0) and wraps at both ends. If every row is
                // disabled this loop never ends, so each list needs at least one selectable entry.
                while (step != 0) {
                    isPaused = true;
                    lastBlinkTime = tick;
                    selectedRow += step;
                    if (selectedRow < 0) {
                        selectedRow = cameraBottom - 1;
                    }
                    if (selectedRow >= cameraBottom) {
                        selectedRow = 0;
                    }
                    short next;
                    // History holds entry ids, so state lives at fontData[1592 + id*4 + 2].
                    if ((next = fontData[1592 + (history[selectedRow] * 4 + 2)]) == 0) {
                        step = 0;
                    }
                }
                int item = history[selectedRow];
                if (isKeyInGroup(keys, 393241) || isKeyInGroup(keys, 131112) || isKeyInGroup(keys, 131114)) {
                    int action = 1;
                    // Confirm keys win over left/right, which give action 2 (increase) or 3
                    // (decrease) for sliders.
                    if (!isKeyInGroup(keys, 393241)) {
                        if (isKeyInGroup(keys, 131112)) {
                            action = 2;
                        } else if (isKeyInGroup(keys, 131114)) {
                            action = 3;
                        }
                    }
                    applyItemAction(item, action);
                }
                break;
            case 1:
                if (isKeyInGroup(keys, 131095)) {
                    // stepLine works on focusY, so the scroll position is copied in and out around
                    // it. The result is then clamped to 0..cameraY2.
                    focusY = hasPendingScroll;
                    stepLine(1);
                    hasPendingScroll = focusY;
                }
                if (isKeyInGroup(keys, 131093)) {
                    focusY = hasPendingScroll;
                    stepLine(3);
                    hasPendingScroll = focusY;
                }
                if (hasPendingScroll > cameraY2) {
                    hasPendingScroll = cameraY2;
                }
                if (hasPendingScroll < 0) {
                    hasPendingScroll = 0;
                }
                break;
            case 2:
                handleKeyInput(keys, menuHistory[menuDepth]);
                if (isKeyInGroup(keys, 131093) || isKeyInGroup(keys, 131095)) {
                    isPaused = true;
                    lastBlinkTime = tick;
                }
                return;
            default:
                break;
        }
        if (isKeyInGroup(keys, 43)) {
            // Back at the root menu runs command 8 (continue) while busy, otherwise command 5.
            if (menuDepth == 0) {
                if (busy) {
                    applyItemAction(8, 1);
                } else {
                    applyItemAction(5, 1);
                }
                return;
            }
            applyItemAction(10, 1);
        }
    }

    private static void clearMenuIndex() {
        menuDepth = -1;
    }
    
    private static void loadMenuItem() {
        int item = menuHistory[menuDepth];
        // fontData[1570 + item] gives the offset of the item's record at 1473: type, title string,
        // entry count, then the entries.
        short offset = fontData[1570 + item];
        menuType = fontData[1473 + offset];
        cursorX = fontData[1473 + (offset + 1)];
        cameraBottom = 0;
        cursorY = 0;
        // Rows that fit between the title area and the soft-key line. This first value is
        // overwritten just below.
        damage = (239 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)))) / getFontHeight(40963);
        if (menuType == 5) {
            damage = (239 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)))) / getPanelHeight();
        } else {
            damage = (239 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)))) / getFontHeight(40963);
        }
        if (menuType == 0 || menuType == 5) {
            int firstSelectable = -1;
            for (int i = 3; i < fontData[1473 + (offset + 2)] + 3; i++) {
                short entry;
                // Entries of -1 and entries with state 2 are hidden. State 0 is selectable and
                // other states are shown but skipped.
                if ((entry = fontData[1473 + (offset + i)]) != -1 && fontData[1592 + (entry * 4 + 2)] != 2) {
                    history[cameraBottom] = entry;
                    if (firstSelectable == -1 && fontData[1592 + (entry * 4 + 2)] == 0) {
                        firstSelectable = cameraBottom;
                    }
                    cameraBottom++;
                }
            }
            // If the restored or zero selection lands on a disabled row, it moves to the first
            // selectable row. If there is none, the selection stays as it is.
            if (fontData[1592 + (history[selectedRow] * 4 + 2)] != 0 && firstSelectable > -1) {
                selectedRow = firstSelectable;
            }
        } else if (menuType == 1) {
            String text = "";
            short mode = fontData[1473 + (offset + 2)];
            short textIndex = fontData[1473 + (offset + 3)];
            if (mode == 1) {
                text = strings[textIndex];
                if (item == 3) {
                    // Item 3 also shows strings[60] after a blank line.
                    text = new StringBuffer().append(text).append("\n\n").append(strings[60]).toString();
                }
            }
            layoutText(40963, text, 300, 239 - getFontHeight(0) - (4 + (menuType != 1 ? 84 : 8 + getFontHeight(3))), false);
            hasPendingScroll = 0;
            // A text page counts as a single row.
            cameraBottom++;
        } else if (menuType == 2) {
            showResults(item);
        }
        onMenuEnter(item);
    }
    
    private static void pushMenu(int item) {
        // Saves the parent's selection so popMenu can restore it. menuDepth is the stack depth and -1
        // means empty. menuHistory and directionCounts hold 9 levels, so deeper nesting overflows
        // them.
        if (menuDepth >= 0) {
            directionCounts[menuDepth] = selectedRow;
        }
        menuDepth++;
        menuHistory[menuDepth] = item;
        selectedRow = 0;
        loadMenuItem();
    }

    private static void popMenu() {
        // No check at depth 0. Callers pop only when menuDepth > 0.
        menuDepth--;
        selectedRow = directionCounts[menuDepth];
        loadMenuItem();
    }
    
    private static int findItemIndex(int item, int value) {
        short offset = fontData[1570 + item];
        for (int i = 0; i < fontData[1473 + (offset + 2)]; i++) {
            if (fontData[1473 + (offset + 3 + i)] == value) {
                return i;
            }
        }
        return -1;
    }
    
    private static void drawScrollArrows(boolean up, boolean down) {
        if (isLoading) {
            return;
        }
        // The shift binds last: (240 - (239 - h)) >> 1, which is half of (h + 1). For example, h =
        // 15 gives 8.
        int arrowSize = 240 - (239 - getFontHeight(1024)) >> 1;
        int centerY = 240 - arrowSize;
        int arrowHalf = arrowSize;
        graphics.setColor(0);
        if (up) {
            fillTriangle(160 - arrowHalf, centerY - 1, 160, centerY - arrowSize - 1, 160 + arrowHalf, centerY - 1);
        }
        if (down) {
            fillTriangle(160 - arrowHalf, centerY + 1, 160, centerY + arrowSize + 1, 160 + arrowHalf, centerY + 1);
        }
        // The highlight pass is drawn one pixel up and right of the black shadow pass.
        centerY--;
        graphics.setColor(16763904);
        if (up) {
            fillTriangle(161 - arrowHalf, centerY - 1, 161, centerY - arrowSize - 1, 161 + arrowHalf, centerY - 1);
        }
        if (down) {
            fillTriangle(161 - arrowHalf, centerY + 1, 161, centerY + arrowSize + 1, 161 + arrowHalf, centerY + 1);
        }
    }
  
    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (isLoading) {
            return;
        }
        int baseY = y + (getFontHeight(40963) >> 1);
        int half = getFontHeight(40963) >> 1;
        int halfW = width >> 1;
        int leftX = 160 - halfW;
        int rightX = 160 + halfW;
        // Arrow width is kept odd: half, or half + 1 when half is even.
        int size = (half & 1) != 0 ? half : half + 1;
        int clamped = 0;
        if (leftX - size < 0) {
            leftX = size;
            clamped = 1;
        }
        if (rightX + size >= 320) {
            rightX = 320 - size;
            clamped = 1;
        }
        // Arrows pushed in against the screen edge show only while isPaused is set, which happens
        // during navigation.
        if (clamped == 0 || isPaused) {
            graphics.setColor(16763904);
            if (left) {
                fillTriangle(leftX - 1, baseY - half, leftX - size, baseY, leftX - 1, baseY + half);
            }
            if (right) {
                fillTriangle(rightX + 1, baseY - half, rightX + size, baseY, rightX + 1, baseY + half);
            }
        }
    }
    
    private static void drawSoftKeys(int left, int right) {
        if (isLoading) {
            return;
        }
        fillColor = 0;
        graphics.setColor(16763904);
        if (left != -1) {
            // Anchor 20 is top|left and 24 is top|right, which places the labels in the bottom
            // corners.
            drawText(1024, strings[left], 5, 239 - getFontHeight(1024), 20);
        }
        if (right != -1) {
            drawText(1024, strings[right], 315, 239 - getFontHeight(1024), 24);
        }
    }

    private static void drawTitle() {
        fillColor = 0;
        graphics.setColor(16777215);
        // Anchor 17 is top|hcenter around x 160.
        drawText(40963, strings[cursorX], 160, 4, 17);
    }
    
    private static void paintScreen() {
        setClip(0, 0, 320, 240);
        if (promptOpen) {
            drawCurrentScreen();
            // The list area starts at y 88, or lower by a small-font line plus 8 for text pages
            // (menuType 1).
            int rowY = 4 + (menuType != 1 ? 84 : 8 + getFontHeight(3));
            graphics.setColor(16777215);
            // Each prompt page holds healthPoints lines.
            drawLayout(40963, 10, rowY, dialogPage * healthPoints);
            boolean hasPrev = false;
            if (dialogPage > 0) {
                hasPrev = true;
            }
            boolean hasNext = false;
            if (dialogPage < alignMode - 1) {
                hasNext = true;
            }
            drawScrollArrows(hasPrev, hasNext);
            drawSoftKeys(1, 2);
            return;
        }
        if (inIntro) {
            drawIntro();
            drawSoftKeys(57, -1);
            return;
        }
        idle = true;
        drawCurrentScreen();
        int rowY = 4 + (menuType != 1 ? 84 : 8 + getFontHeight(3));
        int softLeft = -1;
        int counter = 0;
        boolean hasPrev = false;
        boolean hasNext = false;
        int softRight;
        // The right soft key is back inside submenus. At the root it is quit while busy, otherwise
        // string 7.
        if (menuDepth > 0) {
            softRight = 5;
        } else if (busy) {
            softRight = 8;
        } else {
            softRight = 7;
        }
        switch (menuType) {
            case 0:
                for (int i = cursorY; i < cameraBottom && i - cursorY < damage; i++) {
                    int base = history[i] * 4;
                    short kind = fontData[1592 + base];
                    short value = fontData[1592 + (base + 1)];
                    short flags = fontData[1592 + (base + 2)];
                    short textIndex = fontData[1592 + (base + 3)];
                    String label = strings[textIndex];
                    int color = 16763904;
                    if (kind == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        // Toggles show strings[9] when on and strings[10] when off.
                        if (options[value] == 1) {
                            label = new StringBuffer().append(prefix).append(strings[9]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(strings[10]).toString();
                        }
                    }
                    int labelX = 160;
                    if (kind == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int labelWidth;
                        int valueX;
                        // The label and the 80-wide bar are centred together. valueX is where the
                        // bar starts, and the label is centred on its own width to the left of it.
                        // Example: label width 60 gives valueX = 160 - 70 + 60 = 150 and labelX =
                        // 120.
                        labelX = (valueX = 160 - ((labelWidth = measureText(40963, label)) + defaultRowWidth() >> 1) + labelWidth) - (labelWidth >> 1);
                        // The master slider (argument 0) shows the volume stored in slot 1.
                        if (value == 0) {
                            drawVolumeBar(valueX, rowY, defaultRowWidth(), getFontHeight(40963), options[1]);
                        } else {
                            drawVolumeBar(valueX, rowY, defaultRowWidth(), getFontHeight(40963), options[value]);
                        }
                    }
                    if (flags == 1) {
                        color = 6710886;
                    } else if (i == selectedRow) {
                        color = 16777215;
                        if (kind == 4) {
                            softLeft = 6;
                        } else if (kind == 5) {
                            if (value == 0) {
                                int on = 0;
                                if (options[1] != 0) {
                                    on = 1;
                                }
                                // The left key shows strings[9] or [10] depending on whether the
                                // level is non-zero.
                                softLeft = on + 9;
                            } else {
                                int on = 0;
                                if (options[value] != 0) {
                                    on = 1;
                                }
                                softLeft = on + 9;
                            }
                        } else {
                            softLeft = 4;
                        }
                    }
                    fillColor = 0;
                    graphics.setColor(color);
                    drawText(i == selectedRow ? 40964 : 40963, label, labelX, rowY, 17);
                    if ((kind == 5 || kind == 6) && i == selectedRow) {
                        // base >> 2 recovers the entry id, so this re-measures the bare label plus
                        // " : ". Sliders add the bar width, and the +7 is padding.
                        int textWidth = measureText(40963, new StringBuffer().append(strings[fontData[1592 + ((base >> 2) * 4 + 3)]]).append(kind == 5 ? " : " : "").toString());
                        int markWidth = 1;
                        if (kind == 5) {
                            markWidth = defaultRowWidth();
                        }
                        drawSideArrows(true, true, textWidth + markWidth + 2 + 5, rowY);
                    }
                    rowY += getFontHeight(40963);
                }
                if (cursorY > 0) {
                    hasPrev = true;
                }
                // There are more rows below when the window doesn't reach the last entry.
                if (cursorY < cameraBottom - damage) {
                    hasNext = true;
                }
                drawScrollArrows(hasPrev, hasNext);
                drawSoftKeys(softLeft, softRight);
                return;
            case 1:
                graphics.setColor(16763904);
                drawLayout(40963, 10, 4 + (menuType != 1 ? 84 : 8 + getFontHeight(3)), hasPendingScroll);
                if (hasPendingScroll > 0) {
                    hasPrev = true;
                }
                if (hasPendingScroll < cameraY2) {
                    hasNext = true;
                }
                drawScrollArrows(hasPrev, hasNext);
                drawSoftKeys(-1, softRight);
                return;
            case 2:
                drawMenu(menuHistory[menuDepth]);
                break;
            case 5:
                for (int i = cursorY; i < cameraBottom && i - cursorY < damage; i++) {
                    int base = history[i] * 4;
                    short kind = fontData[1592 + base];
                    short flags;
                    // Disabled rows (state 1) never set the left soft key.
                    if ((flags = fontData[1592 + (base + 2)]) != 1 && i == selectedRow) {
                        if (kind != 4 && kind != 5) {
                            softLeft = 4;
                        } else {
                            softLeft = 6;
                        }
                    }
                    drawStageCard(rowY, base >> 2);
                    rowY += getPanelHeight();
                }
                if (cursorY > 0) {
                    hasPrev = true;
                }
                if (cursorY < cameraBottom - damage) {
                    hasNext = true;
                }
                drawScrollArrows(hasPrev, hasNext);
                drawSoftKeys(softLeft, softRight);
                return;
            default:
                break;
        }
    }

    private static void adjustVolume(int which, int delta) {
         if (which == 0) {
            // 100 is the toggle action: 0 and 64 switch between each other.
            if (delta == 100) {
                if ( options[ 1] > 0) {
                     options[ 1] = 0;
                } else {
                     options[ 1] = 64;
                }
            } else if (delta > 0) {
                // Volume steps by 8 in 0..64 and wraps at both ends: 64 + 8 goes to 0 and 0 - 8
                // goes to 64.
                if (( options[ 1] += 8) > 64) {
                     options[ 1] = 0;
                }
            } else if (( options[ 1] -= 8) < 0) {
                 options[ 1] = 64;
            }
            // Slot 0 (sound on) follows whether the volume is non-zero.
            if ( options[ 1] == 0) {
                 options[ 0] = 0;
            } else {
                 options[ 0] = 1;
                 loadSounds();
            }
            setVolume( options[ 1]);
            return;
        }
     }
    private static int defaultRowWidth() {
        return 80;
    }
    private static void drawVolumeBar(int x, int y, int width, int height, int level) {
        // segment width in 8.8 fixed point
        int segmentWidth = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // A level of 64 lights all 8 segments. Each step of 8 lights one more, so 40 lights 5.
            if (level * 8 >> 6 > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + i * (segmentWidth >> 8), y + 1, (segmentWidth >> 8) - 1, height - 2);
        }
    }
    
    private static void layoutText(int font, String text, int x, int y, boolean wrap) {
        layoutText(-1, font, text, x - 2, y, wrap, true);
        // Lines per page, never less than 1, so paging always moves forward.
        healthPoints = y / getFontHeight(font);
        if (healthPoints < 1) {
            healthPoints = 1;
        }
        layoutLines = lineTotal;
        alignMode = 1;
        // Counts the pages of a prompt. A new page starts when a line's offset from the current
        // page start reaches dropCount.
        for (int i = 1; i < lineTotal; i++) {
            if (lineOffsets[i] - lineOffsets[focusY] >= dropCount) {
                focusY = i - 1;
                alignMode++;
            }
        }
        // Highest scroll offset for text pages, used as the upper clamp.
        cameraY2 = frameCount - 1;
    }

    // Splits text into runs of six entries each (start, length, x, y, width, height);
    // negative entries switch the font or the colour.
    private static void layoutText(int styleId, int fontId, String text, int lineWidth, int maxHeight, boolean remember, boolean justified) {
        focusY = 0;
        lineTotal = 0;
        int startTime = (int) System.currentTimeMillis();
        isGameOver2 = false;
        if(remember) {
            cameraRight = styleId;
            coinCount = fontId;
            deathCount = lineWidth;
            rewardValue = maxHeight;
            hintText = text;
            isBossActive = justified;
        }
        currentStyle = styleId;
        statusText = null;
        statusText = text;
        dropCount = maxHeight;
        cellSize = 0;
        frameCount = 0;
        armyStrength = 0;
        int runCount = 0;
        int pos = 0;
        int spare = 0;
        int totalHeight = 0;
        int lineHeight = getFontHeight(fontId);
        int spaceWidth = measureText(fontId, " ");
        int rowHeight = 0;
        int align = justified? 2 : 0;
        lineOffsets[0] = 0;
        int lineCount = 1;
        int lineX = 0;
        int availWidth = lineWidth;
        int lastWidth = 0;
        int fixIndex = 0;
        int alignChanged = 0;
        int shiftIdx = 0;
        int lineStartX = 0;
        int lineContentW = 0;
        int newAlign = align;
        int length = text.length();
        // Scans the text one character at a time. The loop ends only when pos reaches the end of
        // the string. Each finished line records its top y in lineOffsets.
        do {
            if(pos >= length) {
                break;
            }
            // A loading dialog is shown at most every 250 ms during long layouts, unless the game
            // is busy and in play. The timer restarts after each dialog, so it will not fire on
            // every character.
            if(!busy || !inGame && busy) {
                int moreTime;
                if((moreTime = (int) (System.currentTimeMillis() - startTime)) > 250) {
                    showLoading();
                    startTime = (int) System.currentTimeMillis();
                }
            }
            char ch = text.charAt(pos);
            pos++;
            int breakLine = 0;
            int newlineFlag = 0;
            switch(ch) {
            case 10: // '\n'
                breakLine = 1;
                newlineFlag = 1;
                break;

            // Codes 20, 21 and 22 pick alignment 0, 1 or 2 for the text that follows. In
            // drawTextInBox and below, 1 shifts the text by the full slack and 2 centres it. Text
            // already placed under an alignment that must not mix with the new one forces a line
            // break first.
            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
                alignChanged = 1;
                newAlign = ch - 20;
                if(justified && align == 1 && newAlign == 0 && lineX > lineStartX) {
                    breakLine = 1;
                }
                if(align == 2 && newAlign != 2 && lineX > lineStartX) {
                    breakLine = 1;
                }
                break;

            // Code 19 switches the font and code 27 switches the colour. Both take decimal digits
            // ending with ':'. The number is stored as a negative marker so it can't be mistaken
            // for a run start. Font 2 becomes -3, and colour 0 becomes -(0+1+16383) = -16384.
            // drawLayout tells the two apart by the 16383 threshold.
            case 19: // '\023'
            case 27: // '\033'
                int number = 0;
                while(text.charAt(pos) != ':') {
                    int tmp;
                    number = (tmp = number * 10) + (text.charAt(pos) - 48);
                    pos++;
                }
                pos++;
                if(ch == 27) {
                    layoutRuns[runCount++] = (short) -(number + 1 + 16383);
                } else {
                    layoutRuns[runCount++] = (short) -(number + 1);
                    fontId = mapFontId(number);
                    spaceWidth = measureText(fontId, " ");
                    lineHeight = getFontHeight(fontId);
                    // A font change at the very start of a line also resets the row height. A line
                    // that begins with a smaller font is then not padded to the old font's height.
                    if(lineX == lineStartX) {
                        rowHeight = lineHeight;
                    }
                }
                break;

            // Codes 23 to 26 and 28 end a word but have no meaning of their own: they are skipped.
            case 23: case 24: case 25: case 26: case 28:
                break;

            // A space, or a tab, adds width only between words, never at the start of a line. Runs
            // of spaces collapse into one.
            case 9: // '\t'
            case 32: // ' '
                if(lineX > lineStartX) {
                    lineX += spaceWidth;
                }
                while(pos < length && text.charAt(pos) == ' ') {
                    pos++;
                }
                break;

            default:
                pos--;
                int runStart = pos;
                int lastBreak = -1;
                int remaining = availWidth - lineX;
                int spaceBreak = 0;
                int fullWidth = lineWidth;
                do {
                    if(pos > length) {
                        break;
                    }
                    int nextCh;
                    // A word may end at a space, a newline, a tab, any control code 19 to 28, or
                    // the end of the text. Only at these points is a width measured.
                    if((nextCh = pos == length? -1 : (int) text.charAt(pos)) == 32 || nextCh == 10 || nextCh == 9 || nextCh >= 19 && nextCh <= 28 || nextCh == -1) {
                        int partWidth;
                        if((partWidth = measureText(fontId, text.substring(runStart, pos))) <= remaining) {
                            lastBreak = pos;
                            lastWidth = partWidth;
                            // The word ends at something other than a space. Trailing spaces are
                            // trimmed so the run's width does not count them.
                            if(nextCh != 32) {
                                while(text.charAt(pos - 1) == ' ') {
                                    pos--;
                                }
                                int tailWidth = 0;
                                if(pos > runStart) {
                                    tailWidth = measureText(fontId, text.substring(runStart, pos));
                                }
                                lastWidth = tailWidth;
                                break;
                            }
                        } else {
                            if(lastBreak >= 0) {
                                pos = lastBreak;
                                // The next piece overflowed but would fit on a fresh line. The run
                                // is cut at the last fitting break and a new line is forced after
                                // it.
                                if(nextCh == 32 && partWidth - lastWidth < fullWidth) {
                                    spaceBreak = 1;
                                }
                                break;
                            }
                            // Nothing fitted on what is left of this line, but the word fits a
                            // full line. The word is pushed whole to the next line.
                            if(remaining < fullWidth && partWidth < fullWidth) {
                                pos = runStart;
                                breakLine = 1;
                                break;
                            }
                            // The word is wider than the line: cut it where it stops fitting
                            pos = runStart + 1;
                            int bestWidth;
                            int fitWidth;
                            for(fitWidth = bestWidth = measureText(fontId, text.substring(runStart, pos)); fitWidth < remaining; fitWidth = measureText(fontId, text.substring(runStart, pos))) {
                                bestWidth = fitWidth;
                                pos++;
                            }

                            lastWidth = bestWidth;
                            // Not even one character fitted in the remaining space. On a partly
                            // filled line, the line breaks instead. On an empty line, one
                            // character is placed anyway so layout always moves forward.
                            if(runStart == --pos) {
                                if(fitWidth < fullWidth) {
                                    breakLine = 1;
                                    break;
                                }
                                lastWidth = measureText(fontId, text.substring(runStart, ++pos));
                            }
                            break;
                        }
                    }
                    pos++;
                } while(true);
                // Each placed run is six shorts: start index, length, x, y, width and height.
                // drawLayout, and the alignment and centring passes, step over runs in sixes and
                // over markers one at a time.
                if(breakLine == 0) {
                    lineContentW = lineX += lastWidth;
                    layoutRuns[runCount++] = (short) runStart;
                    layoutRuns[runCount++] = (short) (pos - runStart);
                    layoutRuns[runCount++] = (short) (lineX - lastWidth);
                    layoutRuns[runCount++] = (short) totalHeight;
                    layoutRuns[runCount++] = (short) lastWidth;
                    layoutRuns[runCount++] = (short) lineHeight;
                    if(spaceBreak != 0) {
                        breakLine = 1;
                    }
                    if(rowHeight < lineHeight) {
                        rowHeight = lineHeight;
                    }
                }
                break;
            }
            if(pos == length) {
                breakLine = 1;
            }
            if(alignChanged != 0 || breakLine != 0) {
                if(armyStrength < lineX) {
                    armyStrength = lineX;
                }
                // Right alignment shifts runs by all the unused width. Centring shifts them by
                // half, rounded up. With availWidth 100 and content 41, centring gives (59+1)/2 =
                // 30. Markers are skipped, and shiftIdx carries over so each run is shifted only
                // once.
                if(align != 0) {
                    int shift = availWidth - lineContentW;
                    if(align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    for(; shiftIdx < runCount; shiftIdx++) {
                        if(layoutRuns[shiftIdx] < 0) {
                            continue;
                        }
                        layoutRuns[shiftIdx + 2] += shift;
                        shiftIdx += 5;
                    }

                    // After a right-aligned segment, the usable width shrinks to end where that
                    // segment begins. Text that follows on the same line is kept to its left.
                    if(align == 1) {
                        armyStrength = availWidth;
                        lineX = lineStartX;
                        availWidth = lineStartX + shift;
                    } else
                    if(newAlign == 1) {
                        lineX = lineContentW;
                    } else {
                        lineX = lineStartX;
                        availWidth -= lineContentW;
                    }
                } else {
                    shiftIdx = runCount;
                }
                lineStartX = lineX;
                alignChanged = 0;
                align = newAlign;
            }
            if(breakLine != 0) {
                // Centre each run of the finished line vertically within the row
                for(; fixIndex < runCount; fixIndex++) {
                    if(layoutRuns[fixIndex] < 0) {
                        continue;
                    }
                    layoutRuns[fixIndex + 3] += (rowHeight - layoutRuns[fixIndex + 5]) / 2;
                    fixIndex += 5;
                }

                totalHeight += rowHeight;
                if(newlineFlag != 0) {
                    totalHeight += 0;
                }
                // The next row starts at the current font's height. It grows only if a taller run
                // is placed.
                rowHeight = lineHeight;
                lineX = 0;
                availWidth = lineWidth;
                lineStartX = 0;
                lineContentW = 0;
                lineOffsets[lineCount] = (short) totalHeight;
                lineCount++;
            }
        } while(true);
        layoutHeight = totalHeight;
        cellSize = runCount;
        lineTotal = lineCount;
        // Counts back from the last line to find the earliest line from which the rest of the text
        // fits in maxHeight. This becomes frameCount. A text that fits entirely gives 1.
        while(lineCount > 1) {
            lineCount--;
            if(lineOffsets[lineTotal - 1] - lineOffsets[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }
        frameCount = lineCount;
        // This flag lets drawLayout draw. It is false for the whole time layoutText is working.
        isGameOver2 = true;
        isLoading = false;
    }

    private static void drawLayout(int fontId, int originX, int originY, int lineIndex) {
        if(!isGameOver2) {
            return;
        }
        int color = graphics.getColor();
        int defaultFont = fontId;
        int runIndex = 0;
        int spare = 0;
        short lineBase = lineOffsets[lineIndex];
        do {
            if(runIndex >= cellSize) {
                break;
            }
            if(layoutRuns[runIndex] >= 0) {
                int dy;
                // Only runs whose top lies in [lineBase, lineBase + dropCount - height] are drawn.
                // Runs above are skipped. Lines are laid out in order, so the first run below the
                // window ends drawing.
                if((dy = layoutRuns[runIndex + 3] - lineBase) < 0 || dy > dropCount - layoutRuns[runIndex + 5]) {
                    if(dy >= 0) {
                        break;
                    }
                } else {
                    int y = originY + dy;
                    int x = originX + layoutRuns[runIndex + 2];
                    short start = layoutRuns[runIndex];
                    drawText(fontId, statusText.substring(start, start + layoutRuns[runIndex + 1]), x, y, 20);
                }
                runIndex += 6;
                continue;
            }
            int code;
            // Turns a marker back into its code. Code 0 restores the caller's font or the colour
            // in use on entry. The entry colour is put back when drawing ends.
            if((code = -layoutRuns[runIndex] - 1) < 16383) {
                fontId = code == 0? defaultFont : mapFontId(code);
            } else {
                code -= 16383;
                graphics.setColor(code == 0? color : defaultColor());
            }
            runIndex++;
        } while(true);
        graphics.setColor(color);
    }

    private static void drawTextInBox(int styleId, String text, int x, int y, int w, int h, int padX, int padY, int flags, boolean remember) {
        // The text is laid out in the box less padding on both sides. Padding of 4 on a 100-wide
        // box gives 92.
        layoutText(styleId, text, w - (padX << 1), h - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = w - (padX << 1);
        boxHeight = h - (padY << 1);
        hudY = boxX;
        textY = boxY;
        int textHeight;
        // Text shorter than the box is centred vertically by default.
        if((textHeight = layoutHeight) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        // Flags shrink the box to fit the text. Bits 1 and 2 work horizontally using the widest
        // line, armyStrength. Bits 4 and 8 work vertically, and only when alignMode is 1.
        if(flags != 0) {
            if(alignMode == 1) {
                int slackH = h - (padY << 1) - textHeight;
                if((flags & 4) != 0 && (flags & 8) != 0) {
                    boxY += slackH >> 1;
                    boxHeight -= slackH;
                } else
                if((flags & 4) != 0) {
                    textY = boxY + boxHeight - textHeight;
                    boxY = textY;
                    boxHeight = textHeight;
                } else
                if((flags & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            int slackW = w - (padX << 1) - armyStrength;
            if((flags & 1) != 0 && (flags & 2) != 0) {
                boxX += slackW >> 1;
                boxWidth -= slackW;
            } else
            if((flags & 1) != 0) {
                boxX += slackW >> 1;
                boxWidth -= slackW >> 1;
            } else
            if((flags & 2) != 0) {
                boxWidth -= slackW >> 1;
            }
        }
        // Padding is added back so the box values describe the outer frame while textX and textY
        // stay inside it.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        columnIndex = styleId;
        focusY = 0;
    }

    /**
     * Direction 1 pages down and direction 3 pages up, as far as fits in dropCount. A page step
     * always moves at least one line. It returns false when there is nowhere to move.
     */
    private static boolean stepLine(int direction) {
        if(direction == 1) {
            for(int next = focusY + 1; next < lineTotal; next++) {
                if(lineOffsets[next] - lineOffsets[focusY] <= dropCount) {
                    continue;
                }
                next--;
                if(focusY != next) {
                    focusY = next;
                } else {
                    focusY++;
                }
                return true;
            }

        }
        if(direction == 3) {
            if(focusY == 0) {
                return false;
            }
            int startLine = focusY;
            do {
                if(focusY <= 0) {
                    focusY = 0;
                    return true;
                }
                focusY--;
            } while(lineOffsets[startLine] - lineOffsets[focusY] <= dropCount);
            focusY++;
            if(startLine == focusY) {
                focusY--;
            }
            return true;
        }
        return false;
    }

    private static int indexOfGlyph(int fontId, char c1) {
        // Each font's glyph characters sit in a slice of fontData bounded by consecutive start
        // offsets. A character not found maps to glyph 0.
        for(int index = 0; index < fontData[53 + (fontId + 1 - 3)] - fontData[53 + (fontId - 3)]; index++) {
            if(fontData[56 + (fontData[53 + (fontId - 3)] + index)] == c1) {
                return index;
            }
        }
        return 0;
    }

    private static int measureGlyphs(int fontId, String text) {
        int total = 0;
        for(int i = 0; i < text.length(); i++) {
            int glyph = indexOfGlyph(fontId, text.charAt(i));
            total += cellFlags[fontData[44 + (fontId - 3)] + glyph];
        }
        return total;
    }

    private static void drawGlyphs(int fontId, String text, int x, int y) {
        for(int i = 0; i < text.length(); i++) {
            int glyph = indexOfGlyph(fontId, text.charAt(i));
            short sprite;
            // A sprite id of 0 means the glyph has no image, for example a blank. It still moves x
            // by its advance.
            if((sprite = fontData[1727 + (fontData[1724 + (fontId - 3)] + glyph)]) > 0) {
                drawFrame(sprite - 1, x + cellFlags[448 + (fontData[47 + (fontId - 3)] + glyph)], y + cellFlags[896 + (fontData[50 + (fontId - 3)] + glyph)], 20, 0);
            }
            x += cellFlags[fontData[44 + (fontId - 3)] + glyph];
        }
    }

    private static void initSinCosTables() {
        if(sinTable != null) {
            return;
        }
        sinTable = new int[360];
        cosTable = new int[360];
        // Values are fixed point with 1.0 = 2^30 while the table is built. They are stored shifted
        // down by 14, so 65536 means 1.0.
        long prev = 1073741824L;
        long cur = 1073578287L;
        cosTable[0] = (int) (prev >> 14);
        cosTable[1] = (int) (cur >> 14);
        // Recurrence cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x) in fixed point
        for(int angle = 2; angle < 90; angle++) {
            long next = ((cur * 2147156574L) >> 30) - prev;
            cosTable[angle] = (int) (next >> 14);
            prev = cur;
            cur = next;
        }

        // Only 0 to 89 degrees are computed. The rest follows from symmetry, and 90 and 180 are
        // set exactly to avoid drift.
        cosTable[90] = 0;
        for(int angle = 89; angle > 0; angle--) {
            cosTable[angle + 90] = -cosTable[90 - angle];
        }

        // 0xffff0000 is -65536, which is -1.0.
        cosTable[180] = 0xffff0000;
        for(int angle = 179; angle > 0; angle--) {
            cosTable[angle + 180] = cosTable[180 - angle];
        }

        for(int angle = 359; angle >= 0; angle--) {
            // sin(a) = cos(a - 90), taken as a + 270 modulo 360 to keep the index non-negative.
            sinTable[angle] = cosTable[(angle + 270) % 360];
        }

    }

    private static int absValue(int value) {
        if(value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandomPositive() {
        if(random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    private static void fillGradientRect(int x, int y, int w, int h, int colorFrom, int colorTo, int steps) {
        // Rectangles entirely off the 320x240 screen, or with negative size, draw nothing. steps
        // must not be zero.
        if(x >= 320 || x + w < 0 || y >= 240 || y + h < 0 || w < 0 || h < 0) {
            return;
        }
        int stepSize;
        // Positions and colours step in 8.8 fixed point. Each band is one pixel taller than its
        // step so rounding leaves no gaps. With h 100 and 8 steps, stepSize is 3200 (12.5 px) and
        // each band is 13 px.
        int band = ((stepSize = (h << 8) / steps) >> 8) + 1;
        int r0 = colorFrom >> 16 & 0xff;
        int g0 = colorFrom >> 8 & 0xff;
        int b0 = colorFrom & 0xff;
        int dr = (((colorTo >> 16 & 0xff) - r0) << 8) / steps;
        int dg = (((colorTo >> 8 & 0xff) - g0) << 8) / steps;
        int db = (((colorTo & 0xff) - b0) << 8) / steps;
        int rAcc = r0 << 8;
        int gAcc = g0 << 8;
        int bAcc = b0 << 8;
        for(int py = y << 8; py < y + h << 8; py += stepSize) {
            if(py >> 8 >= 240) {
                return;
            }
            graphics.setColor((rAcc << 8) & 0xff0000 | gAcc & 0xff00 | (bAcc >> 8) & 0xff);
            graphics.fillRect(x, py >> 8, w, band);
            rAcc += dr;
            gAcc += dg;
            bAcc += db;
        }

    }

    private static int measureStringWidth(String text) {
        int width = 0;
        for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int spaceFlag = 0;
            if(ch == ' ') {
                spaceFlag = 1;
            }
            boolean isSpace = spaceFlag != 0;
            if(ch >= '0' && ch <= '9') {
                width += getImageWidth(24 + (ch - 48));
            } else
            if(ch == '/') {
                width += 12;
            } else
            if(ch == '*') {
                width += 13;
            } else if(isSpace) {
                width += 4;
            }
            // Adjacent glyphs overlap by one pixel, except after a space or after the last
            // character. drawStringAligned advances by width - 1 to match.
            if(!isSpace && i < text.length() - 1) {
                width--;
            }
        }

        return width;
    }

    private static void drawStringAligned(String text, int x, int y, int flags) {
        // Flag 8 aligns right and flag 1 centres. Flag 0x20 anchors the top and flag 2 the
        // vertical middle. Otherwise y is the bottom, 20 pixels below the top.
        y += 20;
        int totalWidth = measureStringWidth(text);
        if((flags & 8) != 0) {
            x -= totalWidth;
        } else
        if((flags & 1) != 0) {
            x -= totalWidth >> 1;
        }
        if((flags & 0x20) != 0) {
            y -= 20;
        } else
        if((flags & 2) != 0) {
            y -= 10;
        }
        for(int i = 0; i < text.length(); i++) {
            int glyph = -1;
            char ch;
            if((ch = text.charAt(i)) >= '0' && ch <= '9') {
                totalWidth = getImageWidth(glyph = 24 + (ch - 48));
            } else
            if(ch == ' ') {
                x += 4;
            } else
            if(ch == '*') {
                glyph = 35;
                totalWidth = 13;
            } else
            if(ch == '/') {
                glyph = 34;
                totalWidth = 12;
            }
            if(glyph != -1) {
                drawFrame(glyph, x, y, 36, 0);
                x += totalWidth - 1;
            }
        }

    }

    private static int computeAngle(int x, int y) {
        int absX;
        // When x is 0 it is treated as 1 so the ratios below never divide by zero. The sign of x
        // picks the side of the returned angle.
        if((absX = x >= 0? x : -x) == 0) {
            absX = 1;
        }
        int angle;
        if(y >= 0) {
            angle = 51471 - (51471 * ((y - absX << 8) / (y + absX)) >> 8);
        } else {
            angle = 154415 - (51471 * ((y + absX << 8) / (absX - y)) >> 8);
        }
        if(x < 0) {
            return -angle;
        } else {
            return angle;
        }
    }

    private static int approxHypot(int dx, int dy) {
        if(dx < 0) {
            dx = -dx;
        }
        if(dy < 0) {
            dy = -dy;
        }
        int small;
        int big;
        if(dx < dy) {
            small = dx;
            big = dy;
        } else {
            small = dy;
            big = dx;
        }
        // Estimates sqrt(dx^2 + dy^2) with weights in units of 1/1024. For 3 and 4: 1323 + 4028 =
        // 5351, then 4*40 = 160 is subtracted because 4 < 48, giving 5191 >> 10 = 5.
        int sum = (small * 441) + (big * 1007);
        if(big < small << 4) {
            sum -= big * 40;
        }
        return sum >> 10;
    }

    private static void drawWaveText(int fontId, String text, int x, int y) {
        for(int i = 0; i < text.length(); i++) {
            // Each character is raised 0 or 1 pixel. The offset comes from its index and
            // character, so it stays the same every frame.
            int wave = hash(61483 + i * 13 + text.charAt(i)) >> 1 & 1;
            drawText(fontId, text.substring(i, i + 1), x, y + wave, 20);
            x += altTextWidth(fontId, text.substring(i, i + 1));
        }

    }

    private static int altTextWidth(int fontId, String text) {
        return measureText(fontId, text);
    }

    private static int altFontHeight(int fontId) {
        return getFontHeight(fontId);
    }

    private static int mapFontId(int code) {
        switch(code) {
        case 1: // '\001'
            return 40963;

        case 2: // '\002'
            return 40964;
        }
        return 40963;
    }

    private static int defaultColor() {
        return 0;
    }

    private static void drawCenteredText(String text, int x, int y) {
        if(text == null) {
            return;
        }
        if(text.charAt(0) >= '0' && text.charAt(0) <= '9') {
            drawStringAligned(text, x, y, 3);
        } else {
            drawText(40963, text, x, y - getFontHeight(40963) / 2, 17);
        }
    }

    private static void drawArrowButton(int index, int x, int y) {
        switch(index) {
        case 0: // '\0'
            drawFrame(464, x - 2, y - 2, 3, 3);
            drawCenteredText(strings[24], x, y);
            break;

        case 1: // '\001'
            drawFrame(463, x, y - 2, 3, 0);
            drawCenteredText(strings[22], x, y);
            break;

        case 2: // '\002'
            drawFrame(464, x + 2, y - 2, 3, 0);
            drawCenteredText(strings[25], x, y);
            break;

        case 3: // '\003'
            drawFrame(463, x - 2, y, 3, 3);
            drawCenteredText(strings[20], x, y);
            break;

        case 4: // '\004'
            drawFrame(463, x + 2, y, 3, 1);
            drawCenteredText(strings[21], x, y);
            break;

        case 5: // '\005'
            drawFrame(464, x - 2, y + 2, 3, 2);
            drawCenteredText(strings[26], x, y);
            break;

        case 6: // '\006'
            drawFrame(463, x, y + 2, 3, 5);
            drawCenteredText(strings[23], x, y);
            break;

        case 7: // '\007'
            drawFrame(464, x + 2, y + 2, 3, 1);
            drawCenteredText(strings[27], x, y);
            break;

        case 8: // '\b'
            drawFrame(459, x, y, 3, 0);
            drawCenteredText(strings[28], x, y);
            break;
        }
    }

    /**
     * Entries at every fourth index from 4 hold sprite ids that move with the loaded group.
     * Negative entries are left alone. Entries 188 and 192 are set to fixed ids after every shift.
     */
    private static void shiftSpriteIds(int delta) {
        for(int idx = 4; idx < spriteIds.length; idx += 4) {
            if(spriteIds[idx] >= 0) {
                spriteIds[idx] += delta;
            }
        }

        spriteIds[188] = 465;
        spriteIds[192] = 466;
    }

    private static void setMode(int mode) {
        // The old group's offset is undone and its images unloaded before the new group loads.
        // This keeps the ids from being shifted twice. Mode 0 loads nothing and applies only
        // getTrackOffset(0).
        if(mapMode != mode) {
            switch(mapMode) {
            case 1: // '\001'
                shiftSpriteIds(-getTrackOffset(mapMode));
                unloadImageGroup(6);
                break;

            case 2: // '\002'
                shiftSpriteIds(-getTrackOffset(mapMode));
                unloadImageGroup(4);
                break;

            case 3: // '\003'
                shiftSpriteIds(-getTrackOffset(mapMode));
                unloadImageGroup(5);
                break;
            }
            switch(mode) {
            case 1: // '\001'
                loadImageGroup(6);
                break;

            case 2: // '\002'
                loadImageGroup(4);
                break;

            case 3: // '\003'
                loadImageGroup(5);
                break;
            }
            shiftSpriteIds(getTrackOffset(mode));
            mapMode = mode;
        }
    }

    private static void updateSceneOffsets() {
        // All 32 entries are recomputed from the current playTime on each call.
        for(int i = 0; i < 32; i++) {
            ambientLevels[i] = playTime - animLimit[i];
        }

    }

    // MAP FUNCTIONS
    private static void loadMap(int stage)
    {
        int index = stage;
        // Stage -1 means the stage listed in layout for the current cellRow and cellCol, with 108
        // entries per cellRow and 18 per cellCol.
        if (stage == -1)
            index = layout[cellRow * 108 + cellCol * 18];

        // Reloading the current stage keeps the tile data but clears every entity marker, keeping
        // only the background bit 0x8000, so objects can be placed again.
        if (index == currentStage)
        {
            for (int i = 0; i < collisionMap.length; i++)
                if ((collisionMap[i] & 0x4000) != 0)
                    collisionMap[i] &= 0x8000;
        }

        else
        {
            // Drop the old map before reading the next one so both are not held at once.
            if (currentStage != -1)
                collisionMap = null;
            currentStage = index;
            collisionMap = readShortBlock(colorCache[189 + currentStage * 3], colorCache[189 + (currentStage * 3 + 1)], colorCache[189 + (currentStage * 3 + 2)], (short[]) null);
        }

        // The last two shorts of the map block hold the width and height in tiles; the tile grid
        // comes first.
        int length = collisionMap.length;
        mapWidthTiles = collisionMap[length - 2];
        mapHeightTiles = collisionMap[length - 1];

        // Tiles are 22 pixels wide; the map is centred on the 320-pixel screen. With 10 columns,
        // (320 - 220) / 2 = 50; a map wider than 14 columns would go negative, so it is pinned to
        // 0.
        mapX = (320 - mapWidthTiles * 22) / 2;
        if (mapX < 0)
            mapX = 0;

        offsetY = (239 - getFontHeight(0) - mapHeightTiles * 22) / 2;
        if (offsetY < 0)
            offsetY = 0;

        launchCount = offsetY;
        // Rows are 22 pixels tall; the map is centred vertically in the 239-pixel area above the
        // bar from getBarHeight(0), and pinned to the top when it is taller.
        mapBottom = offsetY + mapHeightTiles * 22;
        animTimer = mapX;
        mapRight = mapX + mapWidthTiles * 22;
        bottomBarHeight = 240 - mapBottom;
        hitCount = mapBottom - launchCount;
        rightMargin = 320 - mapRight;

        if (stage == -1)
        {
            int mode = 1;
            if (cellRow != 0)
            {
                int extra = 0;
                if (cellRow == 1)
                    extra = 1;
                mode = extra + 2;
            }
            setMode(mode);
        }

        ambientLevels = new int[32];
        animLimit = new int[32];

        // Animation layer limits follow the tile data
        int pos = mapWidthTiles * mapHeightTiles;
        for (int layer = 0; layer < 32 && pos < collisionMap.length - 2; layer++)
        {
            if (collisionMap[pos] == layer)
            {
                animLimit[layer] = collisionMap[++pos];
                pos++;
            }

            else
                animLimit[layer] = 0;

            // Each layer's start is set so that playTime - ambientLevels equals animLimit, which
            // getTileFrame treats as not yet past the limit.
            ambientLevels[layer] = playTime - animLimit[layer];
        }
    }

    private static int getTrackOffset(int trackNameValue)
    {
        switch (trackNameValue)
        {
            case 1:             return 125 + 563;

            case 2:             return 106 + 363;

            case 3:             return 119 + 462;
        }

        return 0;
    }

    private static void clearAnimations()
    {
        ambientLevels = null;
        animLimit = null;
    }

    private static int tileIndexAt(int x, int y)
    {
        // Coordinates are clamped to the map edge, so out-of-range input returns an edge tile and
        // never an out-of-bounds index.
        if (x < 0)                  x = 0;

        else if (x >= mapWidthTiles) x = mapWidthTiles - 1;

        if (y < 0)                  y = 0;

        else if (y >= mapHeightTiles)           y = mapHeightTiles - 1;

        return x + y * mapWidthTiles;
    }

    private static int getTileFrame(int tile) // Returns a frame of animation
    {
        // Each tile entry in spriteIds takes four shorts: first frame, frame count in the low
        // byte, and frame duration. Only the low 8 bits of tile pick the entry.
        int index = (tile & 0xff) << 2, // Tile index
            framesTotal = spriteIds[index + 1] & 0xff;
        if (framesTotal <= 1) // Nothing to animate?
            return spriteIds[index];

        int needed;
        // Bits 8 to 12 pick an animation layer. Layer 0 loops forever from playTime; any other
        // layer plays once from its start and holds on its last frame.
        int layer = (tile & 0x1f00) >> 8;
        if (layer == 0)
            needed = playTime / spriteIds[index + 2];

        else
        {
            int camPos;
            // While playTime - ambientLevels[layer] is above the layer's limit, the layer shows
            // its first frame.
            if ((camPos = playTime - ambientLevels[layer]) > animLimit[layer])
                needed = 0;

            else
                if ((needed = 1 + camPos / spriteIds[index + 2]) >= framesTotal)
                    needed = framesTotal - 1;
        }

        return spriteIds[index] + needed % framesTotal;
    }

    private static void drawMap(int screenMinX, int screenMinY)
    {
        // The view is centred on the camera, so the origin is shifted by half the visible area
        // less half a tile (11 pixels). The remainder of relX / 22 gives the sub-tile scroll and
        // the quotient the first column.
        int relX = screenMinX - ((320 - mapX) / 2 - 11),
                startX = -(relX % 22) + mapX,
                col = relX / 22,
                relY = screenMinY - ((240 - offsetY) / 2 - 11),
                startY = -(relY % 22) + offsetY,
                row = relY / 22 * mapWidthTiles,
                total = mapWidthTiles * mapHeightTiles,
                rowNext = row + mapWidthTiles,
                idx, frame, lastTile = -1, lastFrame = -1, i;
        short tileData;

        // Frame for tile entry 45, drawn under any cell that has the 0x8000 flag.
        int tile = getTileFrame(45);

        for (int y = startY; y < 240; y += 22)
        {
            idx = col + row;
            for (int x = startX; x < 320; x += 22)
            {
                tileData = collisionMap[idx]; // Store tile data referenced by index

                if (tileData != 0) // Is there anything to draw?
                {
                    if ((tileData & 0x8000) != 0) // Background tile under everything
                        drawFrame(tile, x, y, 20, 0);

                    if ((tileData & 0x4000) != 0) // Entities
                    {
                        i = tileData & 0x1fff;
                        // Bit 0x4000 means the low 13 bits index objectTable (10 ints per object).
                        // Only objects whose field 3 is 256 are drawn; the others get frame 0 and
                        // are skipped.
                        if (objectTable[i * 10 + 3] == 256)
                            frame = getSpriteFrame(i);

                        else
                            frame = 0;
                    }

                    else // Tiles
                    {
                        i = tileData & 0x1fff;
                        // Neighbouring cells often repeat a tile, so the last tile's frame is
                        // reused instead of calling getTileFrame again.
                        if (lastTile == i) // Caching
                            frame = lastFrame;

                        else
                        {
                            lastTile = i;
                            lastFrame = frame = getTileFrame(i);
                        }
                    }

                    if (frame > 0)
                        drawFrame(frame, x, y, 20, 0);
                }

                // Stop at the end of the map row so drawing does not wrap onto the next row when
                // the screen is wider than the map.
                if (++idx >= rowNext)
                    break;
            }

            rowNext += mapWidthTiles;
            // Stop once the row offset passes the last map row.
            if ((row += mapWidthTiles) >= total)
                return;
        }
    }

    // TRIGGER FUNCTIONS
    private static void loadTriggers()
    {
        stageData = readShortBlock(0, 5604, 142, (short[]) null);
        checkpointX = 0;
        advanceState = 0;
    }

    private static void unloadTriggers()
    {
        stageData = null;
    }

    private static void fireTrigger(int no, int lvl)
    {
        // Sounds only play in carry state 12, and no sooner than checkpointX frames after the
        // previous one. checkpointX is then set from layout for the sound just played.
        if ((currentScene == 12) && (tick > advanceState + checkpointX))
        {
            short sound;
            // Only the low byte of no indexes stageData; a value of 0 or less plays nothing but
            // still updates the timing.
            if ((sound = stageData[no & 0xff]) > 0)
                playSound(sound, lvl, 1);
            checkpointX = colorCache[14 + sound];
            advanceState = tick;
        }
    }

    // PLAYER & PARTICLES FUNCTIONS
    private static void initPlayer()
    {
        for (int i = 0; i < 5; i++)
        {
            // Each of the 5 particle records is 18 ints. Fields 6 and 13 start at phases spread by
            // index, taken modulo the periods in fields 5 and 12, so those periods must not be 0.
            particleColors[i * 18 + 6] = i * 234 % particleColors[i * 18 + 5];
            particleColors[i * 18 + 7] = 0;

            particleColors[i * 18 + 13] = i * 134 % particleColors[i * 18 + 12];
            particleColors[i * 18 + 14] = 0;
        }

        // spinAngle is in degrees in 8.8 fixed point, where 92160 = 360 * 256. Adding 23040, which
        // is 90 degrees, turns heading by a quarter turn.
        spinAngle = (angle2 + 23040) % 92160;
        turnRate = 0;
        turnCurrent = 0;
        turnPrevious = 0;

        // Player screen position: map coordinates are in 16-unit tiles in 22.10 fixed point,
        // scaled by 22/16 to pixels and shifted to be relative to the centred camera.
        bonus = (320 - mapX) / 2 + ((cameraPos2[0] * 22 / 16 >> 10) + mapX - (cameraPosX >> 10));
        middleY = (240 - offsetY) / 2 + ((cameraPos2[1] * 22 / 16 >> 10) + offsetY - (cameraPosY >> 10));

        bonusTimer = 0;
        lastStep = 0;
        ringStartTime = 0;
        ObjectSet_Previous_Y = 0;
        animState = -100;
        ObjectSet_Previous_X = 0;
        maxref = 0;
        externalDistance = 0;
    }

    private static void setCenter(int x, int y)
    {
        bonus = x;
        middleY = y;
    }

    private static void updateHeading()
    {
        int amountToTurn;
        spinAngle += turnRate;
        // Damping of 245/256 per call, with a pull back towards 0 degrees in proportion to the
        // angle, gives a spring that settles. Angles above 180 count as negative, so the pull
        // takes the short way round.
        turnRate = turnRate * 245 >> 8;
        if ((amountToTurn = spinAngle >> 8) > 180)
            amountToTurn = -(360 - amountToTurn);

        turnRate -= amountToTurn << 1;

        // Normalise to 0..360 degrees (8.8 fixed point)
        while (spinAngle < 0)
            spinAngle += 92160;
        while (spinAngle >= 92160)
            spinAngle -= 92160;

        while (spinAngle < 0)
            spinAngle += 92160;
        while (spinAngle >= 92160)
            spinAngle -= 92160;
    }

    private static void drawPlayer(boolean swim)
    {
        if (!swim)
        {
            int delta;
            // 8 frames per 90 degrees: the low 3 bits of delta pick the frame, starting at frame
            // 12, and bits 3 and 4 pick one of four flips for the quadrant.
            int flip = (delta = (spinAngle >> 8) * 8 / 90) >> 3 & 3;
            int frame = 12 + (delta & 7);
            if ((currentScene == 10) || (currentScene == 11))
            {
                frame = 11;
                flip = 0;
            }
            drawFrame(frame, bonus, middleY, 3, flip);
        }
    }

    private static void steerHeading(int dx, int dy, int fadeDivisor)
    {
        int angle, angle2;
        // computeAngle gives radians scaled so that 205887 stands for 180 degrees, giving whole
        // degrees here. 630 - heading, taken modulo 360, turns the angle round to the spinAngle
        // frame.
        if ((angle2 = (angle = computeAngle(dy, dx)) * 180 / 205887) < 0)
            angle2 = 360 + angle2;

        angle2 = (630 - angle2) % 360;

        int distance;
        // Distance is scaled down by 64 and capped at 256, which limits how hard a single call can
        // push.
        if ((distance = approxHypot(dx, dy) >> 6) < 0)
            distance = 0;

        else
            if (distance > 256)
                distance = 256;

        int base, diff, particleDelta;
        for (int i = 0; i < 5; i++)
        {
            base = i * 18;
            // The push grows with the square of the offset from 180 degrees and keeps its sign, so
            // each record is steered by how far its field 8 or 15 angle is from the heading. The
            // +1 adds a minimum step.
            particleDelta = (diff = 180 - (particleColors[base + 8] + angle2) % 360) * diff * distance / fadeDivisor + 1;
            if (diff < 0)
                particleDelta = -particleDelta;
            particleColors[base + 7] += particleDelta;

            particleDelta = (diff = 180 - (particleColors[base + 15] + angle2) % 360) * diff * distance / fadeDivisor + 1;
            if (diff < 0)
                particleDelta = -particleDelta;
            particleColors[base + 14] += particleDelta;
        }
    }

    private static void loadParticles()
    {
        particleColors = readIntBlock(0, 568, 360, (int[]) null);

        for (int i = 0; i < 5; i++)
        {
            int base = i * 18;
            // Positions stored in 16-unit tiles are scaled to 22-pixel tiles when loaded, so later
            // code reads them as pixels.
            particleColors[base] = particleColors[base] * 22 / 16;
            particleColors[base + 1] = particleColors[base + 1] * 22 / 16;
        }

        decorData = readIntBlock(0, 928, 256, (int[]) null);

        for (int i = 0; i < decorData.length; i++)
            decorData[i] = decorData[i] * 22 / 16;
    }

    private static void unloadParticles()
    {
        decorData = null;
        particleColors = null;
    }

    private static void updateScene(int dx, int dy)
    {
        // Steering runs only once every 4 calls, but the damping in updateHeading runs on every
        // call.
        if (maxref == 0)
        {
            steerHeading(dx, dy, 2500);

            int dxNext = turnCurrent;
            turnCurrent = dx;
            dxNext -= turnCurrent;

            int dyNext = turnPrevious;
            turnPrevious = dy;

            // The second pass uses the change in dx and dy since the last steering call, with a
            // stronger divisor (350), so sudden movement turns more than steady movement.
            steerHeading(-dxNext, -(dyNext - turnPrevious), 350);
        }

        updateHeading();

        maxref++;
        if (maxref == 4)
            maxref = 0;

        animState -= 1024;
        // Once animState falls more than 65536 below chordPhase, it is reset to -10240.
        if (chordPhase - animState > 65536)
            animState = -10240;
    }

    private static void drawScene(boolean swim)
    {
        int npx = (320 - mapX) / 2 + ((cameraPos2[0] * 22 / 16 >> 10) + mapX - (cameraPosX >> 10));
        int npy = (240 - offsetY) / 2 + ((cameraPos2[1] * 22 / 16 >> 10) + offsetY - (cameraPosY >> 10));

        if (currentScene == 12)
            for (int n = 0; n < boostAmount * 40 / 17000; n++)
            {
                int base;
                // Even entries orbit one way and odd entries the other way, each at its own speed.
                // The count grows with boostAmount, for example 17000 gives 40.
                int son = (base = (n & 1) == 0 ? 0 : Integer.MAX_VALUE)
                        + ((n & 1) == 0 ? 1 : -1) * ((gameTime * (128 + n * 7) >> 10) + (hash(n * 13) >> 1)) + (spinAngle >> 8);
                int x = (sinTable[son % 360] * 40 >> 17) * 170 >> 8;
                int y = (sinTable[(son + 90) % 360] * 40 >> 17) * 170 >> 8;

                int ang;
                if ((ang = gameTime + n * 314 >> 8 & 3) == 1)
                    ang = 1;
                if (ang == 2)
                    ang = 2;
                if (ang == 3)
                    ang = 3;

                drawFrame(10, npx + x, npy + y, 3, ang);
            }

        if (swim)
        {
            setCenter(npx, npy);
            drawPlayer(swim);
            return;
        }

        drawPlayer(swim);

        if (currentScene == 12 && (controlFlags & 0x10) != 0)
            drawRing(npx, npy);

        if ((cameraPos2[13] & 2) != 0 && oxygenWarning != 0)
        {
            int wn;
            // The warning icon blinks every 200 ms during the first 2 seconds after
            // externalDistance, then stays on the first of its frames.
            int blink = wn = (wn = gameTime - externalDistance) <= 2000 && (wn / 200 & 1) == 0 ? 3 : 0;
            int ra = 0;
            if (cameraPos2[12] == difficulty2)
                ra = 1;

            drawFrame(blink + (ra + 38), npx, npy - 40 - 13 + 11, 3, 0);
        }
    }

    // Draws three concentric circles moving away from the player
    private static void drawRing(int x, int y)
    {
        int difference;

        // The ring lasts 500 ms from ringStartTime. It starts at 22 pixels, shrinks as 1320 / (t /
        // 2 + 1), and moves out 1 pixel every 10 ms along the direction stored by updateWobble.
        if ((difference = playTime - ringStartTime) < 500)
        {
            int radius;

            if ((radius = 1320 / (difference / 2 + 1)) > 22)
                radius = 22;

            int distance = 11 + difference / 10;

            graphics.setColor(0xffff00);
            graphics.fillArc(x + (bonusTimer * distance >> 16) - radius / 2, y + (lastStep * distance >> 16) - radius / 2, radius, radius, 0, 360);

            radius = radius * 2 / 3;
            graphics.setColor(0xffffaa);
            graphics.fillArc(x + (bonusTimer * distance >> 16) - radius / 2, y + (lastStep * distance >> 16) - radius / 2, radius, radius, 0, 360);

            radius = radius * 2 / 3;
            graphics.setColor(0xffffff);
            graphics.fillArc(x + (bonusTimer * distance >> 16) - radius / 2, y + (lastStep * distance >> 16) - radius / 2, radius, radius, 0, 360);
        }
    }

    private static void updateWobble()
    {
        // The ring direction is the reverse of the heading as a unit vector from the trig tables.
        // The tables are taken here to be scaled so that >> 16 in drawRing gives pixels.
        bonusTimer = -sinTable[(angle2 >> 8) % 360];
        lastStep = -cosTable[(angle2 >> 8) % 360];
        ringStartTime = playTime;
    }

    private static void setFocus(int x, int y, int steps)
    {
        // A focus is only set outside the first entry, cat 0 and cpt 0.
        if (cellRow != 0 || cellCol != 0)
        {
            ObjectSet_Previous_X = x;
            ObjectSet_Previous_Y = y;
            animState = steps;
            chordPhase = steps;
        }
    }

    private static void resetSpiralOnce()
    {
        if (initOnce)
            return;

        initOnce = true;
        boostMeter = 0;
    }

    private static void drawOrbit(int x, int y, int angle, int reach)
    {
        // Drawn one pixel higher.
        y--;

        if ((currentScene == 10) || (currentScene == 11))
        {
            int vectX = sinTable[angle % 360] * 22 / 16,
                vectY = cosTable[angle % 360] * 22 / 16,
                radius = 30 * (192 + reach) >> 8;

            drawSpiral(x, y, x + (radius * vectX >> 16), y + (radius * vectY >> 16), angle);

            drawFrame(8, x + (radius * vectX >> 16), y + (radius * vectY >> 16), 3, 0);
        }
    }

    private static void drawSpiral(int x0, int y0, int x2, int y2, int angle)
    {
        int dx = x2 - x0, dy = y2 - y0;
        int dbx = dx << 10, dby = dy << 10;
        int nx = -dy, ny = dx;
        // The normal is scaled by 2^20 before division so its length comes out near 1024. A
        // zero-length segment would make distance 0 and the division would fail.
        int distance = approxHypot(dx << 10, dy << 10);
        int normX = (nx << 20) / distance, normY = (ny << 20) / distance;

        boostMeter += (distance >> 8) * frameDelta;

        int startX = x0 << 10, startY = y0 << 10;

        for (int i = 0; i < 120; i++)
        {
            // Each of the 120 particles moves along the line from 0 to 1023 and wraps. Their
            // wobble out to the side shrinks to nothing as along nears 1024, at the end point.
            int along = (gameTime * (128 + i) + boostMeter >> 9) + i * 17 + (hash(i * 17 + 53) >> 1) & 0x3ff;
            int swing = sinTable[((gameTime >> 3) + (hash(i) >> 1)) % 360];
            int offX = ((normX * swing >> 10) * 240 >> 10) * (1024 - along) >> 10;
            int offY = ((normY * swing >> 10) * 240 >> 10) * (1024 - along) >> 10;

            int sprite = 5 + (i & 3);
            int ffrm = 0;
            if ((i & 3) == 3)
            {
                sprite = 10;
                if ((ffrm = gameTime + i * 314 >> 8 & 3) == 1)
                    ffrm = 1;
                if (ffrm == 2)
                    ffrm = 2;
                if (ffrm == 3)
                    ffrm = 3;
            }

            drawFrame(sprite, offX + startX + (dbx * along >> 10) >> 10, offY + startY + (dby * along >> 10) >> 10, 3, ffrm);
        }

        int centerX = (320 - mapX) / 2 + ((cameraPos2[0] * 22 / 16 >> 10) + mapX - (cameraPosX >> 10));
        int centerY = (240 - offsetY) / 2 + ((cameraPos2[1] * 22 / 16 >> 10) + offsetY - (cameraPosY >> 10));

        for (int n = 0; n < 30; n++)
        {
            // 30 particles swing back and forth through up to 180 degrees on alternate sides of
            // angle. Adding 360 keeps the table index non-negative.
            int son = 180 - ((gameTime * (128 + n * 7) >> 10) + (hash(n * 13) >> 1)) % 180;
            if ((n & 1) == 0)
                son = -son;

            int ang = 360 + angle + son;
            int x = (sinTable[ang % 360] * 40 >> 17) * 220 >> 8;
            int y = (sinTable[(ang + 90) % 360] * 40 >> 17) * 220 >> 8;

            int frame;
            if ((frame = gameTime + n * 314 >> 8 & 3) == 1)
                frame = 1;
            if (frame == 2)
                frame = 2;
            if (frame == 3)
                frame = 3;

            drawFrame(10, centerX + x, centerY + y, 3, frame);
        }
    }

    private static void initCamera()
    {
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraPosY = 0;
        cameraPosX = 0;

        // Camera bounds stop the view from scrolling past the map edges. When the map is smaller
        // than the screen, max is raised to min so the camera stays fixed.
        boundsMinX = (320 - mapX) / 2 - 11 << 10;
        boundsMinY = (240 - offsetY) / 2 - 11 << 10;
        boundsMaxX = mapWidthTiles * 22 - (320 - mapX) / 2 - 11 << 10;
        boundsMaxY = mapHeightTiles * 22 - (240 - offsetY) / 2 - 11 << 10;

        if (boundsMinY > boundsMaxY)
            boundsMaxY = boundsMinY;

        if (boundsMinX > boundsMaxX)
            boundsMaxX = boundsMinX;
    }

    private static void setCameraTarget(int x, int y, boolean immediate)
    {
        cameraTargetX = x;
        cameraTargetY = y;
        if (immediate)
        {
            cameraPosX = cameraTargetX;
            cameraPosY = cameraTargetY;
            clampCamera();
        }
    }

    private static void moveCamera()
    {
        int dist;
        // A step of frameTime / 150 of the remaining distance, capped at 1, makes the easing
        // depend on frame length. A frame of 150 ms or more snaps straight to the target.
        if ((dist = deltaTicks * 1024 / 150) > 1024)
            dist = 1024;
        cameraPosX += (cameraTargetX - cameraPosX) * dist >> 10;
        cameraPosY += (cameraTargetY - cameraPosY) * dist >> 10;
        clampCamera();
    }

    private static void clampCamera()
    {
        // The target is clamped along with the position so the camera does not keep easing towards
        // a place it cannot reach.
        if (cameraPosX > boundsMaxX)
        {
            cameraPosX = boundsMaxX;
            cameraTargetX = cameraPosX;
        }

        else
            if (cameraPosX < boundsMinX)
            {
                cameraPosX = boundsMinX;
                cameraTargetX = cameraPosX;
            }

        if (cameraPosY > boundsMaxY)
        {
            cameraPosY = boundsMaxY;
            cameraTargetY = cameraPosY;
            return;
        }

        if (cameraPosY < boundsMinY)
        {
            cameraPosY = boundsMinY;
            cameraTargetY = cameraPosY;
        }
    }

    private static int indexOfScriptCode(int code)
    {
        for (int i = 0; i < scriptCode.length; i++)
            if (scriptCode[i] == code)
                return i;

        return -1;
    }

    // SCRIPT INITIALISATION
    private static void parseScriptLabels()
    {
        // The label section starts after the -4 marker and ends at -3 or -5. Each entry is an
        // opcode, an argument, and then data up to a -6 terminator.
        for (int s = indexOfScriptCode(-4) + 1; scriptCode[s] != -3 && scriptCode[s] != -5; s++)
        {
            int op = scriptCode[s];
            s++;

            if (op == 3)
                lastSelection = s;

            else if (op != 1) // Label searched by object
            {
                // Offset 134217728 (2^27) marks a label found by an object's type in field 2.
                // Every object of that type is given the entry start in field 1.
                for (int m = 0; m < objectCount; m++)
                    if (objectTable[m * 10 + 2] == scriptCode[s] - 134217728)
                        objectTable[m * 10 + 1] = s + 1;
            }

            else
                objectTable[(scriptCode[s] - 67108864) * 10] = s + 1;

            // Skip to the end of the entry
            for (; scriptCode[s] != -6; s++)
                ;
        }
    }

    // GENERAL FUNCTIONS
    private static void loadStageData()
    {
        // Script and object placement both come from this stage's layout entry for the current
        // cellLayer, with 3 ints per entry.
        scriptCode = readIntBlock(colorCache[189 + layout[cellRow * 108 + cellCol * 18 + 3 + cellLayer * 3] * 3],
                colorCache[189 + (layout[cellRow * 108 + cellCol * 18 + 3 + cellLayer * 3] * 3 + 1)],
                colorCache[189 + (layout[cellRow * 108 + cellCol * 18 + 3 + cellLayer * 3] * 3 + 2)], (int[]) null);

        for (int i = 0; i < 14; i++)
            cameraPos2[i] = 0;

        openBlock(layout[cellRow * 108 + cellCol * 18 + 3 + cellLayer * 3 + 1]);
        try
        {
            cameraPos2[6] = dataStream.readShort() << 10;
            cameraPos2[7] = dataStream.readShort() << 10;

            objectCount = dataStream.readShort();

            objectTable = new int[objectCount * 10];

            int k = -1;
            for (int i = 0; i < objectCount; i++)
            {
                int delta;
                // A negative first byte means a two-byte gap of 15 bits. Each gap is how many
                // cells are skipped before the next object, starting from index -1.
                if ((delta = dataStream.readByte()) < 0) // Two-byte delta
                    delta = ((delta & 0x7f) << 8) + (dataStream.readByte() & 0xff);
                k += delta + 1; // Map index of the next object

                // The object index is stored in the map cell with bit 0x4000, keeping only the
                // background bit; objectTable field 9 links back to the cell.
                collisionMap[k] &= 0x8000;
                collisionMap[k] |= (short) (16384 + i);

                objectTable[i * 10 + 2] = dataStream.readByte();
                objectTable[i * 10 + 5] = dataStream.readByte();
                objectTable[i * 10 + 8] = objectTable[i * 10 + 5];
                objectTable[i * 10 + 9] = k;
            }
        }

        catch (Exception e)
        {
        }

        closeDataStream();

        objectPtrs = new int[7];

        lastSelection = -1;
        parseScriptLabels();
        labelIndex = indexOfScriptCode(-5);

        // The player starts at the stage's spawn point, stored in fields 6 and 7 in 22.10 fixed
        // point.
        cameraPos2[0] = cameraPos2[6];
        cameraPos2[1] = cameraPos2[7];
    }

    private static void unloadStageData()
    {
        scriptCode = null;
        objectTable = null;
        objectPtrs = null;
    }

    /**
     * Zwraca 1, gdy kafel o danym kształcie blokuje kontakt z danego kierunku,
     * w przeciwnym razie kształt kafla.
     */
    private static int resolveDirection(int directionCode, int tileValue) {
        int shape = tileValue;
        switch (tileValue) {
            case 10:
                return tileValue;

            case 11:
                if (directionCode < 7 && directionCode != 1) {
                    return tileValue;
                }
                return 1;

            case 12:
                if (directionCode >= 3 && directionCode <= 5) {
                    return 1;
                }
                break;

            default:
                if (shape >= 6) {
                    shape -= 4;
                }
                switch (directionCode) {
                    case 1:
                        if (shape != 5) {
                            return 1;
                        }
                        break;

                    case 2:
                        if (shape != 5 && shape != 2) {
                            return 1;
                        }
                        break;

                    case 3:
                        if (shape != 2) {
                            return 1;
                        }
                        break;

                    case 4:
                        if (shape != 3 && shape != 2) {
                            return 1;
                        }
                        break;

                    case 5:
                        if (shape != 3) {
                            return 1;
                        }
                        break;

                    case 6:
                        if (shape != 3 && shape != 4) {
                            return 1;
                        }
                        break;

                    case 7:
                        if (shape != 4) {
                            return 1;
                        }
                        break;

                    case 8:
                        if (shape != 5 && shape != 4) {
                            return 1;
                        }
                        break;
                }
                break;
        }
        return tileValue;
    }

    /**
     * Contact with a diagonal edge running from (0,0) to (15,15) after mirroring. Codes 2 and 3
     * mirror X, and codes 2 and 5 mirror Y. The result normal is (±724, ±724), which is 1/√2
     * scaled by 1024.
     */
    private static boolean tryCornerMove(int topLeft, int relativeX, int relativeY) {
        int i = 724;
        int sign2 = -724;

        if (topLeft == 2 || topLeft == 3) {
            relativeX = 16 - relativeX;
            i = -724;
        }

        if (topLeft == 2 || topLeft == 5) {
            relativeY = 16 - relativeY;
            sign2 = 724;
        }

        int radius = 15;
        int r2 = 225;
        // Projects the point onto the diagonal (15,15). (rx*15 + ry*15) << 10 / 450 gives the
        // position along it, with 1024 at the far end. For example, (8,8) gives 546, about
        // halfway.
        int dotProduct = (relativeX * radius) + (relativeY * radius);
        dotProduct = (dotProduct << 10) / (2 * r2);

        int closestX;
        int closestY;
        // The projection is clamped to the segment ends so that points beyond them measure
        // distance to the nearest endpoint.
        if (dotProduct < 0) {
            closestX = relativeX;
            closestY = relativeY;
        } else if (dotProduct > 1024) {
            closestX = relativeX - radius;
            closestY = relativeY - radius;
        } else {
            closestX = relativeX - ((radius * dotProduct) >> 10);
            closestY = relativeY - ((radius * dotProduct) >> 10);
        }

        // Contact means the point lies within 12 pixels of the edge, since 12² = 144.
        if ((closestX * closestX) + (closestY * closestY) < 144) {
            dx = i;
            dy = sign2;
            return true;
        }
        return false;
    }

    /**
     * Rounded shapes. Codes 6 to 8 move the circle centre to a tile corner with radius 16. Code 10
     * is a radius-8 circle at the tile centre. Codes 11 and 12 halve X to make an ellipse of
     * half-height 8. The contact distance adds 10 to the radius.
     */
    private static boolean tryCircleMove(int topLeft, int relativeX, int relativeY) {
        int radius = 16;
        if (topLeft == 6 || topLeft == 7) {
            relativeX -= 16;
        }
        if (topLeft == 7 || topLeft == 8) {
            relativeY -= 16;
        }
        if (topLeft == 10) {
            relativeX -= 8;
            relativeY -= 8;
            radius = 8;
        }
        else if (topLeft == 11) {
            relativeX -= 16;
            relativeX /= 2;
            relativeY -= 8;
            radius = 8;
        }
        else if (topLeft == 12) {
            relativeX /= 2;
            relativeY -= 8;
            radius = 8;
        }

        radius += 10;
        if (relativeX * relativeX + relativeY * relativeY < radius * radius) {
            // The offset from the centre, normalised to length about 1024, becomes the push
            // direction. A point exactly at the centre yields (0, 0).
            int vX = relativeX << 10;
            int vY = relativeY << 10;
            int distance = approxHypot(vX, vY) + 17;
            if (distance > 1) {
                vX = (vX << 10) / distance;
                vY = (vY << 10) / distance;
            }
            dx = vX;
            dy = vY;
            return true;
        }
        return false;
    }

    /**
     * Works relative to the tile centre and mirrors so that the sign of each axis matches the
     * direction code. The larger component wins. A tie gives a 45° vector of 724 per axis.
     */
    private static void setSlideVector(int topLeft, int relativeX, int relativeY) {
        relativeX -= 8;
        relativeY -= 8;

        int sign1 = 1024;
        int sign2 = 1024;

        if (topLeft == 3 || topLeft == 5) {
            relativeX = -relativeX;
            sign1 = -1024;
        }
        if (topLeft == 5 || topLeft == 7) {
            relativeY = -relativeY;
            sign2 = -1024;
        }

        if (relativeX == relativeY) {
            sign1 = (sign1 * 724) >> 10;
            sign2 = (sign2 * 724) >> 10;
        }

        if (relativeX < relativeY) {
            sign1 = 0;
        } else if (relativeX > relativeY) {
            sign2 = 0;
        }

        dx = sign1;
        dy = sign2;
    }

    /**
     * A tile value of 0 means no contact. A blocked result of 1 pushes flat: odd directions
     * (diagonals) slide via setSlideVector and even ones push straight out. Any other value is
     * handed to the corner or circle test according to its shape.
     */
    private static boolean tryMoveDirection(int topLeft, int resolveDirectionValue, int relativeX, int relativeY) {
        if (resolveDirectionValue == 0) {
            return false;
        }

        int stateValue = resolveDirection(topLeft, resolveDirectionValue);

        if (stateValue == 1) {
            if ((topLeft & 1) == 1) {
                setSlideVector(topLeft, relativeX, relativeY);
            } else {
                // Direction 0, the centre tile, matches no case here and leaves dx and dy as they
                // were, yet still reports contact.
                switch (topLeft) {
                    case 2:
                        dx = 0;
                        dy = 1024;
                        break;

                    case 8:
                        dx = 1024;
                        dy = 0;
                        break;

                    case 6:
                        dx = 0;
                        dy = -1024;
                        break;

                    case 4:
                        dx = -1024;
                        dy = 0;
                        break;
                }
            }
            return true;
        }

        if (stateValue <= 5) {
            return tryCornerMove(stateValue, relativeX, relativeY);
        }
        return tryCircleMove(stateValue, relativeX, relativeY);
    }

    // Sumuje normalną kontaktu i zapamiętuje kafel; kafle typu 2 dają dodatkowe pchnięcie
    private static void applyMovement() {
        normalSumX += dx;
        normalSumY += dy;
        collTestX = lastTileType;
        collTestY = lastSpriteRef;

        // spriteIds holds 4 shorts per tile type, and the high byte of the fourth is its kind.
        // Kind 2 also records the contact normal as a push, and while flag 16 is set in
        // controlFlags it raises boostAmount by 170 per contact until it reaches 17000.
        if (spriteIds[((lastTileType & 0xff) << 2) + 3] >> 8 == 2) {
            bonusZoneN = dx;
            bonusZonePower = dy;

            if (boostAmount < 17000 && (controlFlags & 16) != 0) {
                boostAmount += 170;
            }
        }
    }

    /**
     * Converts a candidate position in 10-bit fixed point to pixels, offset by 8 so the body
     * centre sits on a 16-pixel tile grid. For example, newX = 40960 gives posX = 48, tile 3 and
     * an in-tile offset remX of 0.
     */
    private static boolean resolveCollisions(int newX, int newY) {
        int posX = (newX >> 10) + 8;
        int posY = (newY >> 10) + 8;
        int remX = posX & 0xf;
        int remY = posY & 0xf;
        int divX = posX >> 4;
        int divY = posY >> 4;

        // Odświeżenie sąsiedztwa 3x3 kafli tylko po zmianie komórki
        if (divX != prevSpaceX || divY != prevSpaceY) {
            int k = 0;
            int sumS = mapWidthTiles * mapHeightTiles;
            int h = divY * mapWidthTiles;
            for (int i = -mapWidthTiles; i <= mapWidthTiles; i += mapWidthTiles) {
                for (int j = -1; j <= 1; j++) {
                    int tmpX = divX + j;
                    int tmpY = h + i;

                    // Neighbours past the map edge are clamped onto the edge column or row, so the
                    // border tiles are read again rather than read out of bounds.
                    if (tmpX < 0) {
                        tmpX = 0;
                    } else if (tmpX >= mapWidthTiles) {
                        tmpX = mapWidthTiles - 1;
                    }

                    if (tmpY < 0) {
                        tmpY = 0;
                    } else if (tmpY >= sumS) {
                        tmpY = sumS - mapWidthTiles;
                    }
                    // Bits 0x8000 and 0x2000 are cleared, so a tile that differs only in those
                    // bits counts as the same value, and one with only those bits set counts as
                    // empty.
                    surroundingSpaces[k] = (short) (collisionMap[tmpX + tmpY] & ~0xA000);
                    k++;
                }
            }
            prevSpaceX = divX;
            prevSpaceY = divY;
        }

        // dx and dy are overwritten by every successful test, so each contact's normal is added to
        // normalSumX/Y in applyMovement before the next test runs.
        int movesMade = 0;
        normalSumX = 0;
        normalSumY = 0;
        collTestX = 0;
        collTestY = 0;
        bonusZoneN = 0;
        bonusZonePower = 0;

        for (int i = 0; i < 9; i++) {
            collisions[i] = 0;
        }

        // Coordinates relative to a neighbouring tile: the left tile sees the body at remX + 16,
        // the right tile at remX - 16, and likewise vertically.
        int leftX = remX - 16;
        int topY = remY - 16;
        int rightX = remX + 16;
        int bottomY = remY + 16;

        // Edge neighbours are tested only when the body is within 10 pixels of that side. Each
        // test passes the direction the contact comes from, as seen by that tile: 8 for the left
        // tile, 4 for the right, 2 above and 6 below.
        if (surroundingSpaces[3] != 0 && remX < 10 && tryMoveDirection(8, tileShapeAt(3), rightX, remY)) {
            movesMade++;
            applyMovement();
        }
        if (surroundingSpaces[5] != 0 && remX >= 6 && tryMoveDirection(4, tileShapeAt(5), leftX, remY)) {
            movesMade++;
            applyMovement();
        }
        if (surroundingSpaces[1] != 0 && remY < 10 && tryMoveDirection(2, tileShapeAt(1), remX, bottomY)) {
            movesMade++;
            applyMovement();
        }
        if (surroundingSpaces[7] != 0 && remY >= 6 && tryMoveDirection(6, tileShapeAt(7), remX, topY)) {
            movesMade++;
            applyMovement();
        }

        // A corner tile is tested only when the body lies within 10 pixels of that corner: squared
        // distance under 100. invX and invY measure from the opposite side, 15 - rem.
        int sqX = remX * remX;
        int sqY = remY * remY;
        int invX = 15 - remX;
        int sqInvX = invX * invX;
        int invY = 15 - remY;
        int sqInvY = invY * invY;

        if (surroundingSpaces[0] != 0 && sqX + sqY < 100 && tryMoveDirection(1, tileShapeAt(0), rightX, bottomY)) {
            movesMade++;
            applyMovement();
        }
        if (surroundingSpaces[8] != 0 && sqInvX + sqInvY < 100 && tryMoveDirection(5, tileShapeAt(8), leftX, topY)) {
            movesMade++;
            applyMovement();
        }
        if (surroundingSpaces[2] != 0 && sqInvX + sqY < 100 && tryMoveDirection(3, tileShapeAt(2), leftX, bottomY)) {
            movesMade++;
            applyMovement();
        }
        if (surroundingSpaces[6] != 0 && sqX + sqInvY < 100 && tryMoveDirection(7, tileShapeAt(6), rightX, topY)) {
            movesMade++;
            applyMovement();
        }
        // The tile under the body is always tested, with direction 0.
        if (surroundingSpaces[4] != 0 && tryMoveDirection(0, tileShapeAt(4), remX, remY)) {
            movesMade++;
            applyMovement();
        }

        if (movesMade > 0) {
            // The summed normal is rescaled to about 1024, unit length in 10-bit fixed point. The
            // +17 keeps the divisor from reaching zero. When nothing touches, dx, dy and
            // lastTileType keep their earlier values.
            int health = approxHypot(normalSumX, normalSumY) + 17;
            if (health > 1) {
                normalSumX = (normalSumX << 10) / health;
                normalSumY = (normalSumY << 10) / health;
            }
            dx = normalSumX;
            dy = normalSumY;
            lastTileType = collTestX;
            lastSpriteRef = collTestY;
            return true;
        }
        return false;
    }

    private static void applyBounce(int focusX, int focusY, int offsetX, int offsetY) {
        int typeVar = spriteIds[((lastTileType & 0xff) << 2) + 3] >> 8;
        int slopeOfVec;

        if (typeVar != 3) {
            // Turns wallAngle by the cross product of the focus vector with the contact normal.
            // Surfaces of kind 3 leave it unchanged.
            wallAngle += ((focusY * dx) - (focusX * dy)) / 2550;
            wallAngle *= 180;
            wallAngle >>= 8;
        }

        int maxOffset;
        int decay;

        // Per surface kind, maxOffset sets how far the view leads along the normal, and decay
        // lowers the zoom factor 64 - decay.
        switch (typeVar) {
            case 2:
                maxOffset = 25;
                decay = 15;
                break;

            case 3:
                maxOffset = 55;
                decay = 2;
                break;

            case 1:
                maxOffset = 5;
                decay = 20;
                break;

            default:
                maxOffset = 45;
                decay = 8;
                break;
        }

        int posX;
        int posY;

        // A negative approach means the last move pressed into the surface. The view is then
        // pulled back along the normal in proportion to how hard it pressed.
        if (approach < 0) {
            int approachX = dx;
            int approachY = dy;
            approachX *= approach;
            approachX >>= 9;
            approachY *= approach;
            approachY >>= 9;
            posX = focusX - approachX;
            posY = focusY - approachY;
            posX += (dx * approach * maxOffset) >> 16;
            posY += (dy * approach * maxOffset) >> 16;
            posX += offsetX;
            posY += offsetY;

            int camX = posX;
            int camY = posY;
            // Subtracts 16 in 10-bit units (16384), so only the part more than 16 pixels along the
            // normal is kept. Anything short of that is projected out.
            int dot = (camX * dx) + (camY * dy) - 16384;
            dot = dot >> 10;

            if (dot < 0) {
                int removeX = dx;
                int removeY = dy;
                removeX *= dot;
                removeX = removeX >> 10;
                camX -= removeX;
                removeY *= dot;
                removeY = removeY >> 10;
                camY -= removeY;
            }

            slopeOfVec = approxHypot(camX, camY);

            int zoomAlpha = 256 - (slopeOfVec >> 1);

            // zoomAlpha is held at 64 or more, so the divisor can never reach zero.
            if (zoomAlpha < 64) {
                zoomAlpha = 64;
            }
            int zoomBeta = 64 - decay;
            posX = (camX * zoomBeta) / zoomAlpha;
            posY = (camY * zoomBeta) / zoomAlpha;
        } else {
            posX = focusX + offsetX;
            posY = focusY + offsetY;
        }

        posY += (bonusZonePower * 25) >> 3;
        posX += (bonusZoneN * 25) >> 3;

        // The offset is clamped to ±15 pixels in 10-bit fixed point: 15 * 1024 = 15360.
        int maxCam = 15360;

        if (posX < -maxCam)
            posX = -maxCam;
        else if (posX > maxCam)
            posX = maxCam;

        if (posY < -maxCam)
            posY = -maxCam;
        else if (posY > maxCam)
            posY = maxCam;

        wallOffX = posX;
        wallOffY = posY;
    }

    /**
     * If the end point is free, the body moves there at once. Otherwise the path is walked in
     * equal steps, one per whole unit of the larger axis change in the >> 10 grid.
     */
    private static void moveWithCollision(int startX, int startY, int moveX, int moveY) {
        if (!resolveCollisions(startX + moveX, startY + moveY)) {
            screenPosX = startX + moveX;
            screenPosY = startY + moveY;
            pushFlag = false;
        }
        else {
            int lastHitX = startX;
            int lastHitY = startY;
            int oldSpaceX = startX >> 10;
            int newSpaceX = (startX + moveX) >> 10;
            int oldSpaceY = startY >> 10;
            int newSpaceY = (startY + moveY) >> 10;
            int spaces = absValue(oldSpaceX - newSpaceX);
            int spaces2 = absValue(oldSpaceY - newSpaceY);
            // When both axes stay in the same unit, spaces2 is 0, the loop does not run, and the
            // body stays at the start.
            if (spaces > spaces2)
                spaces2 = spaces;

            // Ruch krokami, aż do pierwszego kontaktu skierowanego przeciw ruchowi
            for (int i = 1; i <= spaces2; i++) {
                int tmpX = startX + (moveX * i) / spaces2;
                int tmpY = startY + (moveY * i) / spaces2;
                lastHitX = tmpX;
                lastHitY = tmpY;

                if (resolveCollisions(tmpX, tmpY)) {
                    // approach is the move projected on the contact normal. Only contacts that
                    // oppose the motion stop the walk, and the body backs off one step. At the
                    // first step that backs off to the start exactly.
                    approach = ((dx * moveX) + (dy * moveY)) >> 10;

                    if (approach < 0) {
                        i--;
                        tmpX = startX + (moveX * i) / spaces2;
                        tmpY = startY + (moveY * i) / spaces2;

                        screenPosX = tmpX;
                        screenPosY = tmpY;
                        pushFlag = true;
                        return;
                    }
                }
            }
            screenPosX = lastHitX;
            screenPosY = lastHitY;
            pushFlag = false;
        }
    }

    /**
     * Integer noise. The & binds after the +, so the sign bit is cleared and the result is never
     * negative, which keeps the % results below non-negative.
     */
    private static int hash(int seed) {
        int mixed = (seed << 13) ^ seed;
        return mixed * (mixed * mixed * 15731 + 789221) + 1376312589 & 0x7FFFFFFF;
    }

    /**
     * Vertical gradient over a 320x240 screen in 8.8 fixed point. Hint bit 1 fills above the band
     * with topColour and bit 2 fills below it with bottomColour. steps must be non-zero.
     */
    private static void drawGradientRect(int leftX, int topY, int width, int height, int topColour, int bottomColour, int steps, int hints) {
        if (leftX >= 320 || leftX + width < 0 || width <= 0 || height <= 0) {
            return;
        }

        if (topY >= 240) {
            if ((hints & 1) != 0) {
                graphics.setColor(topColour);
                graphics.fillRect(leftX, 0, width, 240);
            }
        }
        else if (topY + height < 0) {
            if ((hints & 2) != 0) {
                graphics.setColor(bottomColour);
                graphics.fillRect(leftX, 0, width, 240);
            }
        }
        else {
            // For example, height 100 and steps 10 give increase 2560 (10 px) and bandHeight 11.
            // The extra pixel covers rounding gaps between bands.
            int increase = (height << 8) / steps;
            int bandHeight = (increase >> 8) + 1;
            int r0 = topColour >> 16 & 0xff;
            int g0 = topColour >> 8 & 0xff;
            int b0 = topColour & 0xff;
            int rIncrease = (((bottomColour >> 16 & 0xff) - r0 << 8) / steps);
            int gIncrease = (((bottomColour >> 8 & 0xff) - g0 << 8) / steps);
            int bIncrease = (((bottomColour & 0xff) - b0 << 8) / steps);

            r0 <<= 8;
            g0 <<= 8;
            b0 <<= 8;
            int y = topY << 8;
            int deltaY = bandHeight;

            // Pominięcie pasów leżących nad ekranem
            if (topY < 0) {
                // Advances the colour and position by the whole number of bands hidden above y = 0
                // instead of drawing them.
                int startFrame = (-topY << 8) / bandHeight;
                int rFraction = startFrame >> 8;
                y += increase * rFraction;
                r0 += rIncrease * rFraction;
                g0 += gIncrease * rFraction;
                b0 += bIncrease * rFraction;
            }
            else if ((hints & 1) != 0) {
                graphics.setColor(topColour);
                graphics.fillRect(leftX, 0, width, topY);
            }

            while (y < (topY + height << 8) + 1 && y >> 8 < 240) {
                graphics.setColor(r0 << 8 & 0xFF0000 | g0 & 0xFF00 | b0 >> 8 & 0xFF);
                // The last band is cut to end exactly at topY + height.
                if ((y >> 8) + bandHeight > topY + height) {
                    deltaY = topY + height - (y >> 8);
                }
                graphics.fillRect(leftX, y >> 8, width, deltaY);

                y += increase;
                r0 += rIncrease;
                g0 += gIncrease;
                b0 += bIncrease;
            }

            if ((hints & 2) != 0 && (y >> 8) - bandHeight < 240) {
                graphics.setColor(bottomColour);
                int yee = (y >> 8) - bandHeight + deltaY;
                graphics.fillRect(leftX, yee, width, 240 - yee);
            }
        }
    }

    /**
     * scale 128 is 1:1, and the camera sits at the screen centre (160,120). For example, an object
     * 10 px right of the camera at scale 64 lands at x = 165.
     */
    private static int worldToScreenX(int worldX, int scale) {
        return 160 + (((worldX >> 10) - (cameraPosX >> 10)) * scale >> 7);
    }

    private static int worldToScreenY(int worldY, int scale) {
        // When screenVer is not -1, the camera's vertical position is taken at a quarter (>> 12
        // instead of >> 10), so layers scroll vertically at a quarter rate.
        if (screenVer != -1) {
            return 120 + (((worldY >> 10) - (cameraPosY >> 12)) * scale >> 7);
        }
        return 120 + (((worldY >> 10) - (cameraPosY >> 10)) * scale >> 7);
    }

    private static int getScreenSize(int size, int scale) {
        return size * scale >> 7;
    }

    private static int getInversedScreenSize(int size, int scale) {
        return (size << 7) / scale;
    }

    /**
     * The world X seen at the left screen edge for this scale: 163840 is 160 px in 10-bit units.
     * The right, top and bottom variants follow the same form.
     */
    private static int getLeftOutScreen(int scale) {
        int center = cameraPosX + 320;
        return ((-163840 + cameraPosX - center) << 7) / scale + center;
    }

    private static int getRightOutScreen(int scale) {
        int center = cameraPosX + 320;
        return ((163840 + cameraPosX - center) << 7) / scale + center;
    }

    private static int getTopOutScreen(int scale) {
        int center = cameraPosY + 240;
        return ((-122880 + cameraPosY - center) << 7) / scale + center;
    }

    private static int getBottomOutScreen(int scale) {
        int center = cameraPosY + 240;
        return ((122880 + cameraPosY - center) << 7) / scale + center;
    }

    private static void drawRepeatedImage(int yOffset, int scale, int imageAdjustment, int imageIndex, int anchor) {
        drawRepeatedImage2(yOffset, scale, imageAdjustment, imageIndex, anchor, 0);
    }

    private static void drawRepeatedImage2(int yOffset, int scale, int imageAdjustment, int imageIndex, int anchor, int yRandomOffset) {
        int imageSpace = getInversedScreenSize(getImageWidth(imageIndex), scale) << 10;

        int left = getLeftOutScreen(scale) + imageAdjustment;
        // The start is snapped to a multiple of the tile width in world units, one tile further
        // left, so the row covers the left edge with no gap.
        int startImageX = left - (left % imageSpace) - imageSpace - imageAdjustment;
        startImageX = worldToScreenX(startImageX, scale);
        int startImageY = worldToScreenY(yOffset, scale);

        int mins = left / imageSpace;

        for (int x = startImageX; x < 320; x += getImageWidth(imageIndex)) {
            int randomVertOffset = 0;

            if (yRandomOffset != 0) {
                // mins indexes each copy by its world position, so its random lift stays the same
                // from frame to frame.
                randomVertOffset = (hash(mins * 7 + mins * 13) >> 1) % yRandomOffset;
            }
            drawFrame(imageIndex, x, startImageY + randomVertOffset, anchor, 0);

            mins++;
        }
    }

    private static void drawBackLayer(int yOffset, int scale, int imageAdjustment, int firstImage, int anchor, int imageCount, boolean staggered) {
        int width = 0;
        for (int j = 0; j < imageCount; j++) {
            width += getImageWidth(firstImage + j);
        }

        int increase = getInversedScreenSize(width, scale) << 10;

        int left = getLeftOutScreen(scale) + imageAdjustment;
        int startX = worldToScreenX(left - left % increase - increase - imageAdjustment, scale);
        int startY = worldToScreenY(yOffset, scale);

        int count = 0;
        // Each copy cycles through imageCount consecutive frames, so the layer repeats with the
        // total width of those frames.
        for (int x = startX; x < 320; x += getImageWidth(firstImage + (count - 1) % imageCount)) {
            int frame = firstImage + count % imageCount;
            int lift = 0;

            // Co drugi segment lekko uniesiony
            if (staggered && count % imageCount == 1) {
                lift = -getImageHeight(frame) >> 3;
            }

            drawFrame(firstImage + count % imageCount, x, startY + lift, anchor, 0);
            count++;
        }
    }

    private static void drawRandomImagesNormal(int yOffset, int scale, int imageAdjustment, int scaleRange, int extraX, int skip, int imageIndex, int anchor) {
        int leftConst = getLeftOutScreen(scale) + imageAdjustment;
        // One image per skip world units. The hash of x gives each slot a fixed scale jitter and
        // horizontal shift. scaleRange and extraX must be non-zero.
        int start = leftConst - leftConst % skip - skip;
        int rightConst = getRightOutScreen(scale) + extraX;
        for (int x = start; x < rightConst + skip; x += skip) {
            int iscale = scale + hash(x + scale) % scaleRange;
            int screenY = worldToScreenY(yOffset, iscale);
            drawFrame(imageIndex, worldToScreenX(x - hash(x) % extraX - imageAdjustment, iscale), screenY, anchor, 0);
        }
    }

    private static void drawRandomImageFrameNormal(int yOffset, int scale, int imageAdjustment, int scaleRange, int extraX, int skip, int imageIndex) {
        int leftConst = getLeftOutScreen(scale) + imageAdjustment;
        int start = leftConst - leftConst % skip - skip;
        int rightConst = getRightOutScreen(scale) + extraX;
        for (int x = start; x < rightConst + skip; x += skip) {
            int iscale = scale + hash(x + scale) % scaleRange;
            int screenY = worldToScreenY(yOffset, iscale);
            // Draws a pair of frames, imageIndex and imageIndex + 1, at the same point with
            // anchors 36 and 40.
            drawFrame(imageIndex, worldToScreenX(x - hash(x) % extraX - imageAdjustment, iscale), screenY, 36, 0);
            drawFrame(imageIndex + 1, worldToScreenX(x - hash(x) % extraX - imageAdjustment, iscale), screenY, 40, 0);
        }
    }

    private static void drawImage(int xOffset, int yOffset, int scale, int imageIndex, int anchor) {
        drawFrame(imageIndex, worldToScreenX(xOffset, scale), worldToScreenY(yOffset, scale), anchor, 0);
    }

    private static void drawBackdrop(int bottomLimit, int scale, int imageIndex) {
        drawBackdrop(bottomLimit, scale, imageIndex, tick << 5, true);
    }

    private static void drawBackdrop(int bottomLimit, int scale, int imageIndex, int scroll, boolean isBackground) {
        // The background variant makes two passes over the same hashed grid: pass 0 draws the
        // images and pass 1 adds effects.
        int end = (isBackground ? 1 : 0) + 1;
        for (int iteration = 0; iteration < end; iteration++) {
            int xMin = getLeftOutScreen(scale) + scroll;
            int xMax = getRightOutScreen(scale) + scroll;
            int yMin = getTopOutScreen(scale);
            int yMax = getBottomOutScreen(scale);
            if (yMax > bottomLimit) {
                yMax = bottomLimit;
            }

            int tileSpacing = 35840;
            // Cells are 35840 * 16 = 573440 units, which is 560 px at scale 128. Each cell places
            // one image at a hashed offset.
            int cellSize = tileSpacing * 16;

            // The grid starts two cells plus one image size beyond the visible edge, so that
            // images shifted by the hash still cover it.
            for (int waterLine = yMin - (getInversedScreenSize(getImageHeight(imageIndex), scale) << 10) - cellSize * 2 - yMin % cellSize;
                    waterLine < yMax; waterLine += cellSize) {
                for (int waterLine2 = xMin - (getInversedScreenSize(getImageWidth(imageIndex), scale) << 10) - cellSize * 2 - xMin % cellSize;
                        waterLine2 < xMax + cellSize; waterLine2 += cellSize) {
                    int screenPos2Y = waterLine + hash((waterLine2 & waterLine) * 4 + 2) % cellSize;
                    int screenPos2X = waterLine2 + hash((waterLine2 & waterLine) * 4 + 1) % (cellSize << 1) - scroll;

                    if (iteration == 0) {
                        drawImage(screenPos2X, screenPos2Y, scale, imageIndex, 3);
                    }

                    // W drugim przebiegu, w dolnym rzędzie, rzadko rysowana animacja spadania
                    if (iteration == 1 && waterLine + cellSize >= yMax
                            && ((hash(waterLine2 * 19 + waterLine * 7 + (tick + screenPos2X >> 13)) >> 1 >> 8) & 0x3f) == 0) {
                        int baseX = worldToScreenX(screenPos2X, scale);
                        int baseY = worldToScreenY(screenPos2Y, scale) + (getImageHeight(imageIndex) >> 1);

                        // The frame flips every 4096 units of combined time and position.
                        drawFrame(686, baseX, baseY, 17, (tick + screenPos2X + screenPos2Y >> 12 & 1) == 0 ? 0 : 4);

                        // Five drops, 18 px apart, each jittered ±11 px and with one of four
                        // transforms cycling every 128 ticks.
                        for (int dropY = baseY; dropY < baseY + 81; dropY += 18) {
                            int dropX = baseX - 11 + hash(baseY + (tick >> 7)) % 23;
                            int flip = 0;
                            int phase = tick + screenPos2X + screenPos2Y >> 7;
                            if ((phase & 3) == 1) {
                                flip = 1;
                            } else if ((phase & 3) == 2) {
                                flip = 2;
                            } else if ((phase & 3) == 3) {
                                flip = 3;
                            }
                            drawFrame(687, dropX, dropY, 17, flip);
                        }
                    }
                }
            }
        }
    }

	private static void drawScenery3() {
		// The map height in tiles of 22 units, minus one tile, shifted into 10-bit fixed point;
		// the sceneries below share this as their base line.
		int cx = mapHeightTiles * 22 - 22 << 10;
		int offset = 0;
		int sky0 = 4134425;
		int sky1 = 6310520;
		int sea0 = 5518133;
		int sea1 = 6981694;
		int ym = worldToScreenY(offset, 50);
		int skyH = getScreenSize(cx, 50) >> 10;
		int skyB = worldToScreenY(cx, 50);
		int seaH = worldToScreenY(cx, 100) - skyB;
		drawGradientRect(0, ym, 320, skyH + 1, sky0, sky1, 12, 1);
		drawBackdrop(0, 20, 674);
		drawBackdrop(0, 40, 675);
		drawGradientRect(0, skyB, 320, seaH, sea0, sea1, 12, 2);
		int xPos = mapWidthTiles * 22 << 8;
		drawBackLayer(cx, 50, 0, 676, 36, 2, false);
		int scale = 51200;
		drawImage(mapWidthTiles * 22 << 9, cx, 60, 684, 40);
		drawImage(mapWidthTiles * 22 << 9, cx, 60, 685, 36);
		drawRandomImagesNormal(cx, 71, 0, 4, scale, scale * 5, 680, 33);
		int frameX = worldToScreenX(xPos, 75);
		int frameY = worldToScreenY(cx, 75);
		// Copies run leftward from the projected position until they pass the screen edge.
		for (; frameX > 0; frameX -= 82) {
			drawFrame(682, frameX, frameY, 40, 0);
		}
		for (int x = worldToScreenX(xPos, 75) + 114; x < 320; x += 82) {
			drawFrame(682, x, frameY, 36, 0);
		}
		drawImage(xPos, cx, 75, 683, 36);
		drawRandomImagesNormal(cx, 75, scale * 3 - 25600, 4, scale, scale * 5, 680, 33);
		drawRandomImageFrameNormal(cx, 110, scale * 3, 6, scale, scale * 5, 678);
		drawRandomImagesNormal(cx, 110, 0, 6, scale * 2, scale * 6, 681, 33);
	}

	private static void drawTrail(int ip, int from, int to, boolean add2) {
		for (int w = from; w < to; w += 5) {
			int r = hash(w * 2 + ip * 2);
			int width = mapWidthTiles * 22 << 10;
			int trailX = r % width;
			int extra = 0;
			if (!add2) {
				// Outside the add2 case each row 5 units lower picks the next sprite frame after
				// 574.
				extra = 1 + (w - from) / 5;
			}
			drawImage(trailX, ip, w, 574 + extra, 33);
		}
	}

	private static void drawScenery2() {
		int cx = mapHeightTiles * 22 - 22 << 10;
		int sky0 = 2438196;
		int sky1 = 4346729;
		int sky2 = 5858857;
		int sea0 = 5201190;
		int topY = worldToScreenY(-cx, 14);
		int midY = worldToScreenY(cx >> 1, 14);
		int bottomY = worldToScreenY(cx, 14);
		int waterTop = worldToScreenY(cx, 94);
		drawGradientRect(0, topY, 320, midY - topY, sky0, sky1, 12, 1);
		drawGradientRect(0, midY, 320, bottomY - midY, sky1, sky2, 12, 0);
		drawGradientRect(0, bottomY, 320, waterTop - bottomY, sky2, sea0, 12, 2);
		int frameX = worldToScreenX(mapWidthTiles * 22 << 9, 16);
		int frameY = worldToScreenY(cx, 16);
		drawRepeatedImage(cx - 1689600, 9, tick << 6, 565, 20);
		drawBackdrop(cx - 1914880, 9, 566, tick << 7, false);
		drawRepeatedImage(cx, 9, 0, 572, 36);
		drawFrame(573, worldToScreenX(mapWidthTiles * 22 << 9, 12), worldToScreenY(cx, 12), 33, 0);
		drawFrame(567, frameX, frameY, 36, 0);
		drawFrame(568, frameX + 97, frameY, 36, 0);
		int mirror = 4;
		drawFrame(567, frameX, frameY, 40, mirror);
		drawFrame(568, frameX - 97, frameY, 40, mirror);
		int orient = 6;
		drawRepeatedImage2(cx, 18, 0, 571, 36, orient);
		drawRepeatedImage2(cx, 24, 0, 570, 36, orient);
		drawRepeatedImage2(cx, 30, 0, 569, 36, orient);
		drawTrail(cx, 44, 59, true);
		drawTrail(cx, 59, 89, false);
		int actorY = worldToScreenY(cx, 94) - 21;
		int span = getInversedScreenSize(mapWidthTiles * 22, 94) << 10;
		// tick<<6 modulo twice the span sweeps the sprite from +span down to -span, then it jumps
		// back.
		drawFrame(564, worldToScreenX(span - (tick << 6) % (span + span), 94), actorY, 36, 0);
		// Two sprites drifting along a path built from the sine table
		for (int i = 0; i < 2; i++) {
			int frame = 562 + ((tick >> 8) + i) % 2;
			int phase = (tick >> 6) + (i << 6);
			// The sum of two sine terms at different rates gives a path that does not repeat every
			// cycle; the (i<<6) offset keeps the two sprites apart.
			int dx = (sinTable[phase % 360] + (sinTable[(phase / 2 + 42) % 360] >> 1)) * 22 * 3 >> 3;
			int dy = (sinTable[(phase + 90) % 360] + (sinTable[(phase * 2 + 74) % 360] >> 1)) * 22 * 3 >> 3;
			drawImage(dx + (mapWidthTiles * 22 << 8), dy + (cx - 1126400), 14, frame, 3);
		}
	}

	private static void drawScenery1() {
		int cx = mapHeightTiles * 22 - 22 << 10;
		// A storyStage of -1 puts the sea at the map bottom; otherwise it sits at a quarter
		// of the map height.
		int seaTop = storyStage == -1 ? cx : (mapHeightTiles * 22 >> 2) - 22 << 10;
		int sky0 = 3258623;
		int sky1 = 11724031;
		int sky2 = 3258623;
		int sky3 = 11724031;
		int sea0 = 6930510;
		int sea1 = 11252276;
		int shoreY = seaTop - getInversedScreenSize(28672, 22);
		int y = shoreY - getInversedScreenSize(15872, 20);
		int stripeTop = worldToScreenY(-seaTop, 24);
		int stripeBottom = worldToScreenY(y, 24);
		int seaY = worldToScreenY(seaTop, 24);
		int seaH = worldToScreenY(seaTop, 104) - seaY;
		int stripe = getInversedScreenSize(44, 20) << 10;
		int left = getLeftOutScreen(20);
		// Stepping back to a multiple of the stripe width, minus one more stripe, keeps the
		// alternating stripes anchored to the world so they scroll without gaps at the left edge.
		int x = worldToScreenX(left - (left % stripe) - stripe, 20);
		// Each step draws two 22-pixel stripes, so the 44-pixel stride matches their combined
		// width.
		for (int x1 = x; x1 < 320; x1 += 44) {
			drawGradientRect(x1, stripeTop, 22, stripeBottom - stripeTop, sky0, sky1, 12, 1);
			drawGradientRect(x1 + 22, stripeTop, 22, stripeBottom - stripeTop, sky2, sky3, 12, 1);
		}
		drawGradientRect(0, seaY, 320, seaH, sea0, sea1, 12, 2);
		drawRepeatedImage(y, 16, 0, 781, 36);
		drawBackLayer(shoreY, 18, 0, 2, 36, 2, false);
		drawImage(0, y - shoreY, 20, 4, 36);
		drawBackLayer(seaTop, 24, 0, 0, 36, 2, false);
		int sea2 = seaTop + getInversedScreenSize(37600, 32);
		drawBackLayer(sea2, 32, 0, 782, 36, 2, true);
		int baseX = mapWidthTiles * 22 << 9;
		drawImage(baseX * 600 >> 8, sea2, 34, 784, 33);
		drawImage(baseX * 400 >> 8, sea2, 35, 784, 33);
		drawImage(baseX * 100 >> 8, sea2, 36, 784, 33);
		drawImage(baseX * 20 >> 8, sea2, 37, 784, 33);
		drawImage(baseX, sea2, 38, 784, 33);
	}

	private static void drawScenery() {
		// Values other than 1 to 3 draw no scenery.
		switch (mapMode) {
		case 1:
			drawScenery1();
			return;
		case 2:
			drawScenery2();
			return;
		case 3:
			drawScenery3();
			return;
		default:
		}
	}

	private static void handleInput(int keyStates) {
		inputPending = true;
		if (flyOver) {
			if (isKeyInGroup(keyStates, 393224)) {
				// The position is scaled by 22/16 and its low 10 bits are cleared, snapping the
				// target to a whole unit in 10-bit fixed point.
				setCameraTarget(cameraPos2[0] * 22 / 16 >> 10 << 10, cameraPos2[1] * 22 / 16 >> 10 << 10, false);
				stopAllSounds();
				flyOver = false;
				return;
			}
			if (inputPending && isKeyInGroup(keyStates, 131103)) {
				pauseGame();
				resetKeys();
			}
			return;
		}
		if (inResults) {
			handleResultKey(keyStates);
			return;
		}
		if (isMessageOpen) {
			handleKeyInput2(keyStates);
			return;
		}
		switch (currentScene) {
		case 5:
		case 20:
		case 21:
		case 22:
			handleKeyInput2(keyStates);
			return;
		case 10:
			if ((controlFlags & 1) != 0 && isKeyInGroup(keyStates, 262158)) {
				setScene(12);
			}
			if (isKeyInGroup(keyStates, 196626)) {
				if ((controlFlags & 8) != 0) {
					setScene(11);
				}
				return;
			}
			if ((controlFlags & 2) != 0) {
				if (isKeyDown(131078)) {
					angle2 -= 256;
					wrapAngle();
				}
				if (isKeyDown(131076)) {
					angle2 += 256;
					wrapAngle();
				}
				// bottomMargin mirrors angle2 and dragStart records when the key press began, so
				// updateControls can measure how long it has been held.
				bottomMargin = angle2;
				dragStart = playTime;
			}
			break;
		case 11:
			if (!isKeyInGroup(keyStates, 196626) && !isKeyInGroup(keyStates, 262158)) {
				break;
			}
			setScene(10);
			return;
		case 12:
			if ((controlFlags & 16) != 0) {
				// The first direction press sets one of eight headings 11520 apart (an eighth of
				// the 92160 turn); later presses only nudge an axis heading toward a diagonal.
				if (!angleLatched) {
					if (isKeyInGroup(keyStates, 131074)) {
						angle2 = 0;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 131078)) {
						angle2 = 23040;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 131072)) {
						angle2 = 46080;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 131076)) {
						angle2 = 69120;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 107)) {
						angle2 = 11520;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 101)) {
						angle2 = 34560;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 99)) {
						angle2 = 57600;
						angleLatched = true;
					} else if (isKeyInGroup(keyStates, 105)) {
						angle2 = 80640;
						angleLatched = true;
					}
				} else if (isKeyInGroup(keyStates, 131074)) {
					if (angle2 == 69120) {
						angle2 = 80640;
					} else if (angle2 == 23040) {
						angle2 = 11520;
					}
				} else if (isKeyInGroup(keyStates, 131078)) {
					if (angle2 == 46080) {
						angle2 = 34560;
					} else if (angle2 == 0) {
						angle2 = 11520;
					}
				} else if (isKeyInGroup(keyStates, 131072)) {
					if (angle2 == 69120) {
						angle2 = 57600;
					} else if (angle2 == 23040) {
						angle2 = 34560;
					}
				} else if (isKeyInGroup(keyStates, 131076)) {
					if (angle2 == 46080) {
						angle2 = 57600;
					} else if (angle2 == 0) {
						angle2 = 80640;
					}
				}
			}
			if (isKeyInGroup(keyStates, 196626)) {
				setScene(26);
				return;
			}
			break;
		case 27:
			// Each direction key only counts when its bit is set in actionMask; a match switches
			// to scene 12 and re-runs input so the same key press also picks the heading there.
			if (isKeyInGroup(keyStates, 131076) && (actionMask & 8) != 0
					|| isKeyInGroup(keyStates, 131078) && (actionMask & 16) != 0
					|| isKeyInGroup(keyStates, 131072) && (actionMask & 2) != 0
					|| isKeyInGroup(keyStates, 131074) && (actionMask & 64) != 0
					|| isKeyInGroup(keyStates, 99) && (actionMask & 1) != 0
					|| isKeyInGroup(keyStates, 101) && (actionMask & 4) != 0
					|| isKeyInGroup(keyStates, 105) && (actionMask & 32) != 0
					|| isKeyInGroup(keyStates, 107) && (actionMask & 128) != 0) {
				currentScene = 12;
				// This recursion ends because currentScene is now 12, which never reaches this branch
				// again.
				handleInput(keyStates);
			}
			break;
		case 29:
			return;
		default:
			if (isKeyInGroup(keyStates, 262158)) {
				setScene(10);
			}
			break;
		}
		// Only branches ending in break reach here; branches that return skip the pause check for
		// this key press.
		if (inputPending && isKeyInGroup(keyStates, 131103)) {
			pauseGame();
			resetKeys();
		}
	}

	// Keeps angle2 within one full turn (92160 units)
	private static void wrapAngle() {
		while (angle2 < 0) {
			angle2 += 92160;
		}
		while (angle2 >= 92160) {
			angle2 -= 92160;
		}
	}

	private static void updateControls() {
		if (currentScene == 10) {
			if ((controlFlags & 2) != 0) {
				boolean leftHeld = isKeyDown(131076);
				boolean rightHeld = isKeyDown(131078);
				if (leftHeld || rightHeld) {
					int delta = playTime - dragStart;
					// Holding a turn key for fewer than 50 units past dragStart only gives the
					// single 256 step from handleInput; continuous turning starts after that.
					if (delta >= 50) {
						int rate = deltaTicks;
						if (rate > 100) {
							rate = 100;
						}
						delta -= 50;
						if (delta > 1000) {
							delta = 1000;
						}
						// After subtracting 50 and capping, delta is 0..1000, so the scaled factor
						// runs 1..180; shifted left 8 and scaled by rate/1000 with rate at most
						// 100, e.g. delta 1000, rate 100 gives 180<<8=46080, times 100/1000 = 4608
						// per tick.
						int step = (1 + 179 * delta / 1000 << 8) * rate / 1000;
						// With rate capped at 100 the step can reach only 4608, so this cap never
						// binds unless the rate cap is raised.
						if (step > 10000) {
							step = 10000;
						}
						if (leftHeld) {
							angle2 += step;
						} else {
							angle2 -= step;
						}
						wrapAngle();
						bottomMargin = angle2;
					}
				}
			}
			if ((controlFlags & 4) != 0) {
				int rate = deltaTicks;
				if (rate > 100) {
					rate = 100;
				}
				// The value is held within 3072..10240; each tick moves it by rate<<3, at most
				// 800.
				if (isKeyDown(131072) && launchPower < 10240) {
					launchPower += rate << 3;
					if (launchPower > 10240) {
						launchPower = 10240;
					}
				}
				if (isKeyDown(131074) && launchPower > 3072) {
					launchPower -= rate << 3;
					if (launchPower < 3072) {
						launchPower = 3072;
					}
				}
			}
		}
		if (currentScene == 11) {
			int dx = 0;
			int dy = 0;
			// A diagonal key sets both axes; a later check overwrites an earlier one, so opposite
			// keys held together resolve to the last one tested.
			if (isKeyDown(131078) || isKeyDown(101) || isKeyDown(107)) {
				dx = frameDelta * 256;
			}
			if (isKeyDown(131076) || isKeyDown(99) || isKeyDown(105)) {
				dx = -frameDelta * 256;
			}
			if (isKeyDown(131072) || isKeyDown(101) || isKeyDown(99)) {
				dy = -frameDelta * 256;
			}
			if (isKeyDown(131074) || isKeyDown(107) || isKeyDown(105)) {
				dy = frameDelta * 256;
			}
			setCameraTarget(cameraTargetX + dx, cameraTargetY + dy, false);
		}
	}

	private static int getTierIndex(int value) {
		// While bonusUnlocked is set the top tier is returned whatever the value.
		if (bonusUnlocked) {
			return 7;
		}
		// thresholds[0] stays 0, so any value of 0 or more gives at least tier 0 and a negative
		// value also gives tier 0; the last threshold met wins, e.g. 70 gives tier 4.
		int[] thresholds = new int[8];
		thresholds[1] = 8;
		thresholds[2] = 16;
		thresholds[3] = 40;
		thresholds[4] = 64;
		thresholds[5] = 85;
		thresholds[6] = 105;
		thresholds[7] = 130;
		int tier = 0;
		for (int i = 0; i < thresholds.length; i++) {
			if (value >= thresholds[i]) {
				tier = i;
			}
		}
		return tier;
	}

	private static void initBuffers() {
		particles = new int[6000];
		// Every slot starts at -1, marking it as holding no particle yet.
		for (int i = 0; i < particles.length; i++) {
			particles[i] = -1;
		}
		particleCount = 0;
		particleTemplates = new int[147];
		// 147 template ints at seven per template gives 21 flags, one per template.
		particleActive = new boolean[particleTemplates.length / 7];
	}

	private static void releaseBuffers() {
		particles = null;
		particleTemplates = null;
		particleActive = null;
	}

	// Seven entries per template
	private static void initTable() {
		accumulator = 0;
		particleCount = 0;
		particleTemplates[0] = 2;
		particleTemplates[1] = 3072;
		particleTemplates[2] = 20480;
		particleTemplates[3] = 1;
		particleTemplates[4] = 0;
		particleTemplates[5] = 35;
		particleTemplates[6] = 1;
		particleTemplates[7] = 0;
		particleTemplates[8] = 3072;
		particleTemplates[9] = 20480;
		particleTemplates[10] = 1;
		particleTemplates[11] = -97;
		particleTemplates[12] = 85;
		particleTemplates[13] = 1;
		particleTemplates[14] = 4;
		particleTemplates[15] = 6400;
		particleTemplates[16] = 20480;
		particleTemplates[17] = 0;
		particleTemplates[18] = 80;
		particleTemplates[19] = 16;
		particleTemplates[20] = 1;
		particleTemplates[21] = 431;
		particleTemplates[22] = 4224;
		particleTemplates[23] = 20480;
		particleTemplates[24] = 0;
		particleTemplates[25] = 239;
		particleTemplates[26] = 64;
		particleTemplates[27] = 1;
		particleTemplates[28] = 433;
		particleTemplates[29] = 3328;
		particleTemplates[30] = 20480;
		particleTemplates[31] = 0;
		particleTemplates[32] = 45;
		particleTemplates[33] = 195;
		particleTemplates[34] = 1;
		particleTemplates[35] = 433;
		particleTemplates[36] = 3584;
		particleTemplates[37] = 20480;
		particleTemplates[38] = 0;
		particleTemplates[39] = 85;
		particleTemplates[40] = 210;
		particleTemplates[41] = 1;
		particleTemplates[42] = 433;
		particleTemplates[43] = 3840;
		particleTemplates[44] = 20480;
		particleTemplates[45] = 0;
		particleTemplates[46] = 245;
		particleTemplates[47] = 211;
		particleTemplates[48] = 1;
		particleTemplates[49] = 436;
		particleTemplates[50] = 5248;
		particleTemplates[51] = 20480;
		particleTemplates[52] = 0;
		particleTemplates[53] = 40;
		particleTemplates[54] = 95;
		particleTemplates[55] = 0;
		particleTemplates[56] = 438;
		particleTemplates[57] = 7169;
		particleTemplates[58] = 20480;
		particleTemplates[59] = 0;
		particleTemplates[60] = 18;
		particleTemplates[61] = 161;
		particleTemplates[62] = 0;
		particleTemplates[63] = 434;
		particleTemplates[64] = 5504;
		particleTemplates[65] = 20480;
		particleTemplates[66] = 0;
		particleTemplates[67] = 40;
		particleTemplates[68] = 166;
		particleTemplates[69] = 0;
		particleTemplates[70] = 433;
		particleTemplates[71] = 2176;
		particleTemplates[72] = 20480;
		particleTemplates[73] = 0;
		particleTemplates[74] = 5;
		particleTemplates[75] = 186;
		particleTemplates[76] = 1;
		particleTemplates[77] = 433;
		particleTemplates[78] = 2432;
		particleTemplates[79] = 20480;
		particleTemplates[80] = 0;
		particleTemplates[81] = 275;
		particleTemplates[82] = 237;
		particleTemplates[83] = 1;
		particleTemplates[84] = 432;
		particleTemplates[85] = 2560;
		particleTemplates[86] = 3072;
		particleTemplates[87] = 0;
		particleTemplates[88] = 111;
		particleTemplates[89] = 161;
		particleTemplates[90] = 0;
		particleTemplates[91] = 437;
		particleTemplates[92] = 6656;
		particleTemplates[93] = 20480;
		particleTemplates[94] = 0;
		particleTemplates[95] = 150;
		particleTemplates[96] = 136;
		particleTemplates[97] = 0;
		particleTemplates[98] = 12;
		particleTemplates[99] = 0;
		particleTemplates[100] = 20480;
		particleTemplates[101] = 0;
		particleTemplates[102] = 140;
		particleTemplates[103] = 161;
		particleTemplates[104] = 1;
		particleTemplates[105] = 435;
		particleTemplates[106] = 5888;
		particleTemplates[107] = 20480;
		particleTemplates[108] = 0;
		particleTemplates[109] = 240;
		particleTemplates[110] = 30;
		particleTemplates[111] = 0;
		particleTemplates[112] = 430;
		particleTemplates[113] = 6912;
		particleTemplates[114] = 20480;
		particleTemplates[115] = 0;
		particleTemplates[116] = 187;
		particleTemplates[117] = 132;
		particleTemplates[118] = 1;
		particleTemplates[119] = 9;
		particleTemplates[120] = 4608;
		particleTemplates[121] = 20480;
		particleTemplates[122] = 0;
		particleTemplates[123] = 104;
		particleTemplates[124] = 186;
		particleTemplates[125] = 1;
		particleTemplates[126] = 9;
		particleTemplates[127] = 4864;
		particleTemplates[128] = 20480;
		particleTemplates[129] = 0;
		particleTemplates[130] = 239;
		particleTemplates[131] = 203;
		particleTemplates[132] = 1;
		particleTemplates[133] = 426;
		particleTemplates[134] = 7680;
		particleTemplates[135] = 20480;
		particleTemplates[136] = 0;
		particleTemplates[137] = 192;
		particleTemplates[138] = 221;
		particleTemplates[139] = 0;
		particleTemplates[140] = 427;
		particleTemplates[141] = 7680;
		particleTemplates[142] = 20480;
		particleTemplates[143] = 0;
		particleTemplates[144] = 190;
		particleTemplates[145] = 153;
		particleTemplates[146] = 0;
		// All templates start inactive except index 10, which is switched on below.
		for (int i = 0; i < particleActive.length; i++) {
			particleActive[i] = false;
		}
		// Index 10 covers template entries 70..76.
		particleActive[10] = true;
	}

	private static void spawnParticles(int x, int y, int count, int baseLife, int range, int kind) {
		for (int i = 0; i < count; i++) {
			// nextRandomPositive() % 1600 yields 0..1599, so each velocity component lands in
			// -800..799.
			int vx = -800 + nextRandomPositive() % 1600;
			int vy = -800 + nextRandomPositive() % 1600;
			// Each particle takes six consecutive ints: x and y in 10-bit fixed point, x and y
			// velocity, kind, then lifetime; 6000 ints hold exactly 1000 particles.
			particles[particleCount * 6] = x << 10;
			particles[particleCount * 6 + 1] = y << 10;
			particles[particleCount * 6 + 2] = vx;
			particles[particleCount * 6 + 3] = vy;
			particles[particleCount * 6 + 4] = kind;
			// range must be nonzero or the modulo throws ArithmeticException; lifetime ends up in
			// baseLife..baseLife+range-1.
			particles[particleCount * 6 + 5] = baseLife + nextRandomPositive() % range;
			// The write index wraps at 1000, so once the ring is full the oldest slots are
			// overwritten rather than the array overflowing; particleCount is a ring cursor, not a
			// live count.
			particleCount = (particleCount + 1) % 1000;
		}
	}

    private static void drawLoading() {
        graphics.setColor(52193);
        graphics.fillRect(0, 0, 320, 240);
        if (strings[18] != null) {
            String text = strings[18];
            // (tick >> 8) & 3 cycles zero to three trailing dots.
            for (int i = 0; i < ((tick >> 8) & 3); i++) {
                text = text + '.';
            }
            graphics.setColor(0xFFFFFF);
            drawText(0, text, 1, 240, 36);
            return;
        }
    }

    private static void drawBackground(int phase, int progress) {
        int sky_top1 = 0x31B8FF;
        int sky_top2 = 0xBFE9FF;
        int sky_bottom1 = 0x6BC04D;
        int sky_bottom2 = 0xACB333;
        if (phase == 1 || phase == 2) {
            int level = progress;
            if (phase == 2) {
                level = 1024;
            }
            // Below 256 the sky fades toward white; h = level, reaching 256 at level 256 (blend
            // weight out of 256, as the h clamp in drawIntro implies).
            if (level < 256) {
                int h = (level << 10) / 256 >> 2;
                sky_top1 = blendColor(sky_top1, 0xFFFFFF, h);
                sky_top2 = blendColor(sky_top2, 0xFFFFFF, h);
                sky_bottom1 = blendColor(sky_bottom1, 0xFFFFFF, h);
                sky_bottom2 = blendColor(sky_bottom2, 0xFFFFFF, h);
            } else {
                // Above 256 the white fades toward grey: h = (level - 256) * 768 / 4096, e.g.
                // level 1024 gives 144.
                int h = ((level - 256) * 768 >> 10) >> 2;
                sky_top1 = blendColor(0xFFFFFF, 0xCCCCCC, h);
                sky_top2 = blendColor(0xFFFFFF, 0xCCCCCC, h);
                sky_bottom1 = blendColor(0xFFFFFF, 0xCCCCCC, h);
                sky_bottom2 = blendColor(0xFFFFFF, 0xCCCCCC, h);
            }
            ;
        }
        ;
        drawGradientRect(0, 0, 320, 141, sky_top1, sky_top2, 12, 0);
        drawGradientRect(0, 141, 320, 99, sky_bottom1, sky_bottom2, 12, 0);
        int i = 0;
        while (i < particleTemplates.length) {
            // A template shows while (phase << 10) + progress lies in [start, end), or always in
            // phase 0 when its seventh field is 1.
            if ((phase << 10) + progress >= particleTemplates[i + 1] && (phase << 10) + progress < particleTemplates[i + 2] || (phase == 0 && particleTemplates[i + 6] == 1)) {
                // Tiled templates repeat two alternating frames rightward from x until they pass
                // the 320-pixel screen edge.
                if (particleTemplates[i + 3] != 0) {
                    int n = 0;
                    int x = particleTemplates[i + 4];
                    while (x < 320) {
                        drawFrame(particleTemplates[i] + ((n) & 1), x, particleTemplates[i + 5], 20, 0);
                        n++;
                        // Advance by the width of the frame just drawn, which is why n - 1 is used
                        // after the increment.
                        x += getImageWidth(particleTemplates[i] + ((n - 1) & 1));
                    }
                    ;
                } else {
                    int frame = particleTemplates[i];
                    // Frame 12 is swapped for 11 during the moving part of a transition; it keeps
                    // 12 only at progress 0 and at the end points of phases 1 and 2.
                    if (particleTemplates[i] == 12 && progress != 0 && (progress < 256 || phase != 1) && (progress != 1023 || phase != 2)) {
                        frame = 11;
                    }
                    ;
                    int y = particleTemplates[i + 5];
                    if (frame == 427) {
                        // Frame 427 bobs with the sine table; sinTable values are treated as
                        // 16-bit fixed point, so the swing is about two pixels.
                        y += 1 + ((sinTable[((tick >> 2) % 360)] * 2) >> 16);
                    }
                    ;
                    drawFrame(frame, particleTemplates[i + 4], y, 20, 0);
                    // The burst over a template fires once; particleActive is indexed per
                    // seven-int template and stays set after spawning.
                    if (animationsEnabled && particleActive[i / 7] == false) {
                        // One spawn point per 16 pixels plus one in each direction, spread evenly
                        // with random jitter within a step.
                        int cols = getImageWidth(particleTemplates[i]) >> 4;
                        int rows = getImageHeight(particleTemplates[i]) >> 4;
                        int stepX = getImageWidth(particleTemplates[i]) / (1 + cols);
                        int stepY = getImageHeight(particleTemplates[i]) / (1 + rows);
                        int py = particleTemplates[i + 5] + (stepY >> 1);
                        int r = 0;
                        while (r < 1 + rows) {
                            int px = particleTemplates[i + 4] + (stepX >> 1);
                            int c = 0;
                            while (c < 1 + cols) {
                                spawnParticles(px + (nextRandomPositive() % stepX - nextRandomPositive() % stepX), py + (nextRandomPositive() % stepY - nextRandomPositive() % stepY), 25, 250, 1000, tick + nextRandomPositive() % 250);
                                px += stepX;
                                c++;
                            }
                            ;
                            py += stepY;
                            r++;
                        }
                        ;
                        particleActive[i / 7] = true;
                    }
                    ;
                }
                ;
            }
            ;
            i += 7;
        }
        ;
    }

    private static void renderWorld() {
        // Two levels per world; the sum picks the tier and sets how many falling sprites are drawn
        // (four per step).
        int worldWithPhase = (twoStarCount * 2) + oneStarCount;
        int progress = bonusCount >> 2;
        // Phase packs the tier in the bits above 10 and progress in the low 10 bits; a tier of 0
        // keeps progress out.
        int phase = getTierIndex(worldWithPhase) << 10;
        if (phase != 0) {
            phase += progress;
        }
        ;
        if (animationsEnabled == false) {
            progress = 1024;
        }
        ;
        // Once progress passes 1023 the phase snaps to the start of the next tier, so the low bits
        // never overflow into the tier.
        if (phase != 0 && progress > 1023) {
            phase = getTierIndex(worldWithPhase) + 1 << 10;
        }
        ;
        accumulator += frameDelta;
        // Particles advance in fixed 30 ms steps.
        while (accumulator >= 30) {
            // Only phase 3 sprays particles along the moving boundary, and only until the
            // transition is complete.
            if (phase >> 10 == 3 && progress < 1024) {
                int k = 0;
                while (k < 16) {
                    // phase & 1023 is progress out of 1024; multiplying by 320 gives the screen x
                    // already scaled by 1024, e.g. 512 * 320 = 163840, which is pixel 160.
                    int px = (phase & 1023) * 320;
                    int py = (nextRandomPositive() % 240) << 10;
                    int vx = 400 + (nextRandomPositive() % 800);
                    int vy = -15 + (nextRandomPositive() % 1280);
                    particles[particleCount * 6] = px;
                    particles[particleCount * 6 + 1] = py;
                    particles[particleCount * 6 + 2] = vx;
                    particles[particleCount * 6 + 3] = vy;
                    particles[particleCount * 6 + 4] = tick;
                    particles[particleCount * 6 + 5] = 250 + (nextRandomPositive() % 1000);
                    particleCount = (particleCount + 1) % 1000;
                    k++;
                }
                ;
            }
            ;
            int j = 0;
            // 6000 is 1000 slots of six ints; particleCount wraps modulo 1000, so new spawns
            // overwrite the oldest slots in ring order.
            while (j < 6000) {
                // A spawn tick of -1 marks a slot that never moves or draws.
                if (particles[j + 4] != -1) {
                    int time = tick - particles[j + 4];
                    // A particle only moves while 0 <= tick - spawn < lifetime; a spawn tick in
                    // the future leaves it frozen until that tick arrives.
                    if (time >= 0 && time < particles[j + 5]) {
                        // Adding 32 to vy every step acts as gravity, in the same 10-bit fixed
                        // point as the position.
                        particles[j + 3] += 32;
                        particles[j] += particles[j + 2];
                        particles[j + 1] += particles[j + 3];
                    }
                    ;
                }
                ;
                j += 6;
            }
            ;
            accumulator -= 30;
        }
        ;
        idle = false;
        // Boundary in pixels: (progress * 320) >> 10, e.g. progress 256 gives x = 80.
        int boundaryX = ((phase & 1023) * 320) >> 10;
        if (phase >> 10 == 1) {
            drawBackground(1, phase & 1023);
        } else  {
            if (phase >> 10 != 3) {
                drawBackground(phase >> 10, phase & 1023);
            } else  {
                // Phase 3 draws two backgrounds split at the boundary, the current tier on the
                // left and the previous tier on the right; tiers 1 and 2 are pinned to full
                // progress so neither half animates.
                int phase1 = phase >> 10;
                int progress1 = phase & 1023;
                int phase2 = (phase >> 10) - 1;
                int progress2 = phase & 1023;
                if (phase1 == 1 || phase1 == 2) {
                    progress1 = 1023;
                }
                ;
                if (phase2 == 1 || phase2 == 2) {
                    progress2 = 1023;
                }
                ;
                setClip(0, 0, boundaryX, 240);
                drawBackground(phase1, progress1);
                setClip(boundaryX, 0, 320 - boundaryX, 240);
                drawBackground(phase2, progress2);
                // The clip must be reset to the full screen, or every later draw would be cut to
                // the right half.
                setClip(0, 0, 320, 240);
            }
        }
        ;
        int M = worldWithPhase * 4;
        if (progress >= 1024) {
            graphics.setColor(0xFFFFFF);
            int i = 0;
            while (i < M) {
                // Speed falls by a quarter per index within each group of four: 256, 192, 128, 64.
                int speed = 0x100 - 0x40 * (i & 3);
                int x = (hash(i * 51 + i * 41 + i * 31)) % 320;
                // The hash offset and the scroll are wrapped modulo 480 and shifted up 120, so
                // each sprite loops over a band taller than the 240-pixel screen.
                int y =  -120 + (((((bonusCount * speed) >> 8) * 240) >> 12) + (hash(i * 31 + i * 7 + i * 5) >> 1)) % 480;
                int n = 5;
                if ((i & 3) >= 2) {
                    n = 6;
                }
                ;
                drawFrame(n, x, y, 3, 0);
                i++;
            }
            ;
        }
        ;
        graphics.setColor(0);
        drawText(40963, strings[68], 160, getFontHeight(40963), 17);
        String text = "" + worldWithPhase;
        int wt = 28 + measureStringWidth(text);
        int wy = 2 * getFontHeight(40963);
        drawStringAligned(text, 160 - (wt >> 1), wy, 20);
        drawFrame(444, 160 + (wt >> 1), wy - 2 + 20, 40, 0);
        int i = 0;
        while (i < 6000) {
            if (particles[i + 4] != -1) {
                int time = tick - particles[i + 4];
                if (time >= 0 && time < particles[i + 5]) {
                    // Time 0 is raised to 1 so a particle on its spawn tick is not drawn as if at
                    // age 0.
                    if (time == 0) {
                        time = 1;
                    }
                    ;
                    // Age in quarters of its lifetime, capped at 3; the first quarter uses frame
                    // 10 and later quarters use frames 5 to 7.
                    int alt = (time << 2) / particles[i + 5];
                    if (alt >= 3) {
                        alt = 3;
                    }
                    ;
                    int n = 5 + (alt - 1);
                    if (alt == 0) {
                        n = 10;
                    }
                    ;
                    drawFrame(n, particles[i] >> 10, particles[i + 1] >> 10, 3, 0);
                }
                ;
            }
            ;
            i += 6;
        }
        ;
        // bonusCount grows by real frame time and drives progress (bonusCount >> 2), so a full
        // 1024-step transition takes about 4096 ms.
        bonusCount += frameDelta;
        if (progress >= 1024) {
            drawLayout(columnIndex, hudY, textY, focusY);
        }
        ;
        boolean canUp = false;
        if (focusY > 0) {
            canUp = true;
        }
        ;
        boolean canDown = false;
        if (focusY < frameCount - 1) {
            canDown = true;
        }
        ;
        drawScrollArrows(canUp, canDown);
    }

    private static void startIntro() {
        initBuffers();
        cursorRow = 0;
        introPhase = 0;
        cursorCol = 0;
        prevPhase = 0;
        hasBonus = false;
        playSound(0, 128, 1);
        hasInput = true;
    }

    private static void finishIntro() {
        releaseBuffers();
        hasBonus = true;
    }

    private static void updateIntro() {
        cursorRow += frameDelta;
        // The intro advances one phase every 3000 ms of accumulated time; after 16000 ms it sends
        // a synthesized key press to leave the intro.
        if (cursorRow > 3000) {
            introPhase = 1;
        }
        ;
        if (cursorRow > 6000) {
            introPhase = 2;
        }
        ;
        if (cursorRow > 9000) {
            introPhase = 3;
        }
        ;
        if (cursorRow > 12000) {
            introPhase = 4;
        }
        ;
        if (cursorRow > 16000) {
            instance.keyPressed(fontData[25] - 50);
        }
        ;
        // A phase change restarts the phase timer and, except for phase 4, scatters particles over
        // an eight-by-eight grid across the new picture.
        if (introPhase != prevPhase) {
            cursorCol = 0;
            if (introPhase != 4) {
                int profileY = 120;
                int pw, ph;
                // Phase 2 uses a wide 133x45 area; the other phases use 87x114.
                if (introPhase == 2) {
                    pw = 133;
                    ph = 45;
                } else  {
                    pw = 87;
                    ph = 114;
                }
                ;
                int xs = pw >> 3;
                int ys = ph >> 3;
                int yy = 0;
                while (yy < ph) {
                    int xx = 0;
                    while (xx < pw) {
                        spawnParticles(160 - (pw >> 1) + xx + (nextRandomPositive() % (xs)), profileY - (ph >> 1) + yy + (nextRandomPositive() % (ys)), 5, 200, 2000, tick + nextRandomPositive() % 400);
                        xx = xx + (xs);
                    }
                    ;
                    yy = yy + (ys);
                }
                ;
            }
            ;
        }
        ;
        prevPhase = introPhase;
        accumTime += frameDelta;
        while (accumTime >= 30) {
            if (introPhase == 4) {
                int k = 0;
                while (k < 25) {
                    // cursorCol >> 1 maps elapsed ms to boundary progress, so the sweep crosses
                    // the screen in about 2048 ms; spawning stops once past the right edge.
                    int px = (cursorCol >> 1) * 320;
                    if (px > 320 << 10) {
                        break;
                    }
                    ;
                    int py = (nextRandomPositive() % 240) << 10;
                    int vx = 400 + (nextRandomPositive() % 800);
                    int vy = -15 + (nextRandomPositive() % 1280);
                    particles[particleCount * 6] = px;
                    particles[particleCount * 6 + 1] = py;
                    particles[particleCount * 6 + 2] = vx;
                    particles[particleCount * 6 + 3] = vy;
                    particles[particleCount * 6 + 4] = tick;
                    particles[particleCount * 6 + 5] = 250 + (nextRandomPositive() % 1000);
                    particleCount = (particleCount + 1) % 1000;
                    k++;
                }
                ;
            }
            ;
            int j = 0;
            while (j < 6000) {
                if (particles[j + 4] != -1) {
                    int time = tick - particles[j + 4];
                    if (time >= 0 && time < particles[j + 5]) {
                        particles[j + 3] += 32;
                        particles[j] += particles[j + 2];
                        particles[j + 1] += particles[j + 3];
                    }
                    ;
                }
                ;
                j += 6;
            }
            ;
            accumTime -= 30;
            cursorCol += 30;
        }
        ;
    }

    private static void drawIntro() {
        // Same boundary scale as the spawn x: progress is elapsed ms halved, then scaled by 320
        // out of 1024.
        int boundaryX = ((cursorCol >> 1) * 320) >> 10;
        if (introPhase < 4) {
            graphics.setColor(0xCCCCCC);
            graphics.fillRect(0, 0, 320, 240);
        } else {
            int sky_top1 = 0xCCCCCC;
            int sky_top2 = 0xCCCCCC;
            int sky_bottom1 = 0x32B8FF;
            int sky_bottom2 = 0xB9E7FF;
            // Blend weight 0 to 255 follows the boundary across the screen and is clamped at the
            // right edge.
            int h = (boundaryX << 8) / 320;
            if (h > 255) {
                h = 255;
            }
            ;
            fillGradientRect(0, 0, 320, 240, blendColor(sky_top1, sky_bottom1, h), blendColor(sky_top2, sky_bottom2, h), 12);
        }
        ;
        // Frame 11 shows briefly after each phase starts, for the first 2500 ms of phase 4, and
        // in the last 250 ms of the 3000 ms phases 0 to 3; otherwise frame 12.
        if ((introPhase > 0 && cursorCol < 500) || (introPhase == 4 && cursorCol < 2500) || (introPhase < 4 && cursorCol > 2750)) {
            drawFrame(11, 160, 180, 3, 0);
        } else  {
            drawFrame(12, 160, 180, 3, 0);
        }
        ;
        if (introPhase == 1) {
            drawFrame(423, 160, 134, 33, 0);
            drawFrame(424, 160, 134, 17, 0);
        }
        ;
        if (introPhase == 2) {
            drawFrame(421, 160, 120, 3, 0);
        }
        ;
        if (introPhase == 3) {
            drawFrame(420, 160, 120, 3, 0);
        }
        ;
        if (introPhase == 4) {
            setClip(boundaryX, 0, 320 - boundaryX, 240);
            drawFrame(420, 160, 120, 3, 0);
            setClip(0, 0, 320, 240);
            setClip(0, 0, boundaryX, 240);
            drawFrame(422, 160, 120, 3, 0);
            drawFrame(9, 1, 240 - getFontHeight(1024), 36, 0);
            setClip(0, 0, 320, 240);
        }
        ;
        int i = 0;
        while (i < 6000) {
            if (particles[i + 4] != -1) {
                int time = tick - particles[i + 4];
                if (time >= 0 && time < particles[i + 5]) {
                    if (time == 0) {
                        time = 1;
                    }
                    ;
                    int alt = (time << 2) / particles[i + 5];
                    if (alt >= 3) {
                        alt = 3;
                    }
                    ;
                    int n = 5 + (alt - 1);
                    if (alt == 0) {
                        n = 10;
                    }
                    ;
                    drawFrame(n, particles[i] >> 10, particles[i + 1] >> 10, 3, 0);
                }
                ;
            }
            ;
            i += 6;
        }
        ;
    }

    private static void checkTimeout() {
        // tick is compared against the last reset; if tick has gone backwards the mark is reset,
        // so the next wait is not held off.
        if (lastSpawnTick > tick) {
            lastSpawnTick = 0;
        }
        ;
        // At most one waitForPaint call per 100 ticks.
        if (tick - lastSpawnTick > 100) {
            waitForPaint();
            lastSpawnTick = tick;
        }
        ;
    }

    private static void drawHud() {
        if (currentScene != 11 && currentScene != 10 && currentScene != 25 && (controlFlags & 16) != 0 && (currentScene != 29 || (gameTime / 200 & 1) == 0)) {
            // Bar length maps a 0 to 17000 amount onto 158 pixels.
            int boostX = (boostAmount * 158) / 17000;
            int targetX = (messageX * 158) / 17000;
            int x = 6;
            while (x <= 152) {
                drawFrame(460, x, 238, 36, 0);
                x += 14;
            }
            ;
            graphics.setColor(0);
            graphics.fillRect(3 + boostX, 226, 158 - boostX, 10);
            messageY += frameDelta;
            // A change in the amount records the signed delta and restarts its 1500 ms effect
            // timer.
            if (boostAmount != messageIndex) {
                messageX = boostAmount - messageIndex;
                messageY = 0;
            }
            ;
            setClip(7, 0, 150, 240);
            drawFrame(462, 3 + boostX, 238, 36, 0);
            setClip(0, 0, 320, 240);
            if (messageY > 1500) {
                messageX = 0;
            }
            ;
            int animLength;
            if (messageX < 0) {
                // A loss plays at a quarter of the length of a gain.
                animLength = 1500 / 4;
            } else  {
                animLength = 1500;
            }
            ;
            if (messageY < animLength) {
                setClip(3 + boostX, 226, 158 - boostX, 10);
                // Sprite count shrinks linearly over the effect: 25 at the start of a gain, twice
                // the lost width for a loss.
                int mod = ((((animLength - messageY) * ((messageX > 0) ? (25) : -(targetX * 2))) / animLength)) | 0;
                int i = 0;
                while (i < mod) {
                    int sprite = i & 3;
                    int allrot = 0;
                    int n;
                    if (sprite >= 3) {
                        n = 10;
                        allrot = (gameTime + i * 314) >> 8 & 3;
                        if (allrot == 1) {
                            allrot = 1;
                        }
                        ;
                        if (allrot == 2) {
                            allrot = 2;
                        }
                        ;
                        if (allrot == 3) {
                            allrot = 3;
                        }
                        ;
                    } else  {
                        n = 5 + sprite;
                    }
                    ;
                    int px, py;
                    if (messageX > 0) {
                        px = 3 + boostX + ((sinTable[(((hash(i) >> 1) % 360 + n + (tick >> 3)) % 360)] * 3) >> 16);
                        py = 229 + ((sinTable[((i * 150 + n + (tick >> 4)) % 360)] * 9) >> 16);
                    } else  {
                        // A loss scatters sprites over the lost span; targetX is negative here, so
                        // % -targetX keeps a positive divisor.
                        px = 3 + ((hash(i * 31) >> 1) % -targetX);
                        py = 219 + ((hash(i * 51) >> 1) % 19);
                    }
                    ;
                    drawFrame(n, px, py, 3, allrot);
                    i++;
                }
                ;
                setClip(0, 0, 320, 240);
            }
            ;
            drawFrame(461, 3, 238, 36, 0);
            drawFrame(461, 159, 238, 36, 4);
            // Remembering the amount drawn is what lets the next frame detect a change.
            messageIndex = boostAmount;
        }
        ;
        if (currentScene == 12 || currentScene == 10) {
            String value;
            int valueX;
            int px = 2;
            switch (mapMode) {
                case 1:
                {
                    drawFrame(20, 2, 2, 20, 0);
                    px += 10 + 8;
                    break;
                }
                case 2:
                {
                    drawFrame(22, 2, 2, 20, 0);
                    px += 10 + 8;
                    break;
                }
                case 3:
                {
                    drawFrame(21, 2, 2, 20, 0);
                    px += 10 + 8;
                    break;
                }
            };
            value = cameraPos2[12] + "/" + difficulty2;
            drawStringAligned(value, px, 2, 20);
            if (cellRow != 0 || cellCol != 0) {
                value = messageAlpha + "";
                valueX = 318 - measureStringWidth(value);
                drawStringAligned(value, valueX, 2, 20);
                if (isMessageShown) {
                    drawFrame(43, valueX, 2, 24, 0);
                }
                ;
            }
            ;
        }
        ;
        int px;
        if (currentScene != 11) {
            String value;
            int valueX;
            px = bonusPool - 39;
            if (px < 0) {
                px = 0;
            }
            ;
            // The counter is shown while over 400, or blinks every 20 units below that, staying
            // visible at 0.
            if ((cellRow != 0 || cellCol != 0) && (px > 400 || (px / 20 & 1) == 0 || px == 0)) {
                // The shown number counts whole 40-unit steps.
                value = (px / 40) + "";
                valueX = 160 - ((measureStringWidth(value) + 19) >> 1);
                drawFrame(36, valueX, 2, 20, 0);
                drawStringAligned(value, valueX + 20, 2, 20);
            }
            ;
        }
        ;
        if (currentScene == 11) {
            // Absolute sine over 4 ms steps moves the four arrows in and out by up to 6/64 of the
            // screen.
            int x = ((sinTable[((gameTime >> 2) % 360)] >> 8) * 320 * 6) >> 14;
            int y = ((sinTable[((gameTime >> 2) % 360)] >> 8) * 240 * 6) >> 14;
            if (x < 0) {
                x = -x;
            }
            ;
            if (y < 0) {
                y = -y;
            }
            ;
            graphics.setColor(0xFFFFFF);
            fillColor = 0;
            drawArrowButton(1, 160, -1 + y - 1 * 6);
            drawArrowButton(4, 320 - x + 1 * 5, 120);
            drawArrowButton(6, 160, 240 + 1 - y + 1 * 6);
            drawArrowButton(3, x - 1 * 5, 120);
        }
        ;
    }

    private static void showMessage(String txt, int id) {
        drawTextInBox(0, txt, 54, 60, 250, 165 - getFontHeight(40963), 0, 0, 4, true);
        isMessageOpen = true;
        messageId = id;
        // Text runs for 50 ms per character; the message then ignores dismiss keys for 1900 ms
        // while endFlag is set.
        messageEndTime = gameTime + txt.length() * 50;
        nextBlinkTime = 0;
        messageDelayEnd = gameTime + 1900;
    }

    private static void handleKeyInput2(int key) {
        if (endFlag && gameTime < messageDelayEnd) {
            return;
        }
        ;
        // Advancing past the last line closes the message, then jumps to its target scene; id -2
        // runs the checksum and queues a move instead.
        if (isKeyInGroup(key, 393224)) {
            if (stepLine(1) == false) {
                isMessageOpen = false;
                if (currentScene == 29) {
                    holdEndTime = gameTime + 2500;
                }
                ;
                if (messageId != -1) {
                    if (currentScene == 26) {
                        choiceCount = 1;
                    }
                    ;
                    setScene(messageId);
                }
                ;
                if (messageId == -2) {
                    endStage();
                    resultPending = true;
                }
                ;
            }
            ;
            inputPending = false;
        }
        ;
        if (currentScene == 22 && isKeyInGroup(key, 43)) {
            isMessageOpen = false;
            endStage();
            inputPending = false;
            resultPending = true;
        } else  if (currentScene == 26 && isKeyInGroup(key, 43)) {
            isMessageOpen = false;
            currentScene = 12;
            return;
        }
        ;
        if (isKeyInGroup(key, 131074)) {
            stepLine(1);
        }
        ;
        if (isKeyInGroup(key, 131072)) {
            stepLine(3);
        }
        ;
        // Only while input is pending can this group of keys pause the game.
        if (inputPending && isKeyInGroup(key, 131103)) {
            pauseGame();
            resetKeys();
            return;
        }
        ;
    }

    private static void drawTransition() {
        // Nothing is drawn until the message delay ends, and endFlag stays set until then.
        if (endFlag && gameTime < messageDelayEnd) {
            return;
        }
        ;
        endFlag = false;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        drawFrame(458, boxX, boxY + boxHeight, 24, 0);
        drawFrame(458, boxX, boxY, 40, 1);
        drawFrame(458, boxX + boxWidth, boxY, 36, 2);
        drawFrame(458, boxX + boxWidth, boxY + boxHeight, 20, 3);
        // Edge tiles step by 8 pixels; the clip keeps the last tile from spilling past the box.
        setClip(boxX, 0, boxWidth, 240);
        {
            int x = boxX;
            while (x < boxX + boxWidth) {
                drawFrame(457, x, boxY, 36, 2);
                drawFrame(457, x, boxY + boxHeight, 20, 0);
                x += 8;
            }
            ;
        }
        ;
        setClip(0, boxY, 320, boxHeight);
        {
            int y = boxY;
            while (y < boxY + boxHeight) {
                drawFrame(457, boxX, y, 24, 1);
                drawFrame(457, boxX + boxWidth, y, 20, 3);
                y += 8;
            }
            ;
        }
        ;
        setClip(0, 0, 320, 240);
        graphics.setColor(0x5CC9E6);
        graphics.fillRect(0, 240 - getFontHeight(40963), 320, getFontHeight(40963));
        graphics.setColor(0xB1E7FA);
        graphics.fillRect(0, 240 - getFontHeight(40963), 320, 1);
        graphics.setColor(0);
        fillColor = 0xFFFFFF;
        drawLayout(columnIndex, hudY, textY, focusY);
        // While text is still running the face picks a random frame at random intervals; when it
        // ends it rests on frame 3 in states 21 and 28, else frame 0.
        if (messageEndTime > gameTime && tick > nextBlinkTime) {
            nextBlinkTime = tick + (nextRandomPositive() % (15)) * (nextRandomPositive() % (15)) + 60;
            blinkFrame = nextRandomPositive() % 4;
        } else  if (gameTime >= messageEndTime) {
            if (currentScene == 21 || currentScene == 28) {
                blinkFrame = 3;
            } else  {
                blinkFrame = 0;
            }
            ;
        }
        ;
        // Four frames per speaker, starting at 445 for speaker 1.
        int i = 445 + (mapMode - 1) * 4 + blinkFrame;
        drawFrame(i, 0, 240 - getFontHeight(40963), 36, 0);
        boolean canUp = false;
        if (focusY > 0) {
            canUp = true;
        }
        ;
        boolean canDown = false;
        if (focusY < frameCount - 1) {
            canDown = true;
        }
        ;
        drawScrollArrows(canUp, canDown);
        if (currentScene == 22 || currentScene == 26) {
            drawSoftKeys(137, 138);
        } else  {
            drawSoftKeys(55, 145);
        }
        ;
    }

    /**
     * Prepares the result sequence for the level at (cellRow, cellCol, cellLayer). The stage's
     * stars in options are read as its count, and a count of zero marks a first result.
     */
    private static void setupLevel() {
        stageCount = options[3 + cellRow * 30 + cellCol * 5 + cellLayer];
        craftCount = stageCount;
        coinsA = cameraPos2[10];
        coinsBase = 0;
        maxCoins = getBest(cellRow, cellCol, cellLayer);
        inResults = true;
        isShopOpen = false;
        isCounting = false;
        bonusReady = false;
        isPauseOpen = false;
        isLocked = false;
        int starGain = 0;
        if (craftCount < 1) {
            starGain = 1;
        }

        // Reaching the target adds the 1000 points and possibly one more star. bonusReady is set
        // only if the star total would cross a threshold that countNewStars reports.
        if (difficulty2 == cameraPos2[12]) {
            cameraPos2[10] += 1000;
            if (craftCount < 2) {
                ++starGain;
            }

            int stars = getStarTotal();
            bonusReady = compareProgress(stars, stars + starGain) != 0;
        }

        if (bonusPool > 0) {
            // cameraPos2[10] is the running total. It receives the same bonus amounts that
            // stepResults later shows counting into coinsA.
            cameraPos2[10] += bonusPool / 4 / 10 * 10;
        }

        int timeBonus = 1000 * boostAmount / 17000;
        if (timeBonus < 0) {
            timeBonus = 0;
        }

        if (timeBonus > 1000) {
            timeBonus = 1000;
        }

        // Same 0..1000 clamp as case 4 of stepResults. For example, boostAmount 34000 would give
        // 2000 and is capped to 1000.
        cameraPos2[10] += timeBonus * 1000 / 1000;
        if (craftCount == 0) {
            craftCount = 1;
        }

        phaseDelay = 1000;
        inventoryIndex = 0;
        resultPhase = 1;
        inventorySize = gameTime;
        isHelpOpen = false;
        displayCoins = 0;
        isFirst = stageCount == 0;
        mapTimer = 0;
    }

    /**
     * Key group 393224 skips ahead: first to the result phase (7), then shows the pending bonus
     * screen (9) once, then leaves the level. Group 43 opens scene 5, but only once the result is
     * shown.
     */
    private static void handleResultKey(int key) {
        if(isKeyInGroup(key, 393224)) {
            if((resultPhase < 7)) {
                advanceTo(7);
            } else {
                if(bonusReady) {
                    resultPhase = 9;
                    bonusReady = false;
                } else {
                    endStage();
                    inputPending = false;
                    resultPending = true;
                    inResults = false;
                }
            }
        } else {
            if(isKeyInGroup(key, 43) && (resultPhase >= 7)) {
                setScene(5);
                inResults = false;
            }
        }

    }

    /**
     * Steps the result sequence synchronously until resultPhase reaches the given phase or the
     * sequence finishes (isShopOpen). isLocked is held for the whole run so the skipped count-up
     * steps leave mapTimer alone.
     */
    private static void advanceTo(int phase) {
        isLocked = true;
        if(resultPhase < phase) {
            // stepResults must keep raising resultPhase or set isShopOpen; a phase the switch
            // never reaches would loop here forever.
            while(resultPhase < phase && !isShopOpen) {
                stepResults();
            }
        }
        isLocked = false;
    }

    /**
     * Called each frame. It waits phaseDelay ms from inventorySize (the time of the last step)
     * before advancing.
     */
    private static void tickPhase() {
        displayCoins = coinsA;
        if(!isShopOpen) {
            // With isHelpOpen set, the step also waits until displayCoins has caught up with
            // coinsA.
            if(phaseDelay <= gameTime - inventorySize) {
                if(!isHelpOpen || (displayCoins == coinsA)) {
                    inventorySize = gameTime;
                    phaseDelay = 0;
                    stepResults();
                }
            } else {
                if(inventoryIndex == 6) {
                    int step;
                    if((step = frameDelta) < 15) {
                        step = 15;
                    }

                    craftIndex -= step;
                }
            }
        }
    }

    /**
     * Result sequence driven by inventoryIndex. Cases 0-1 count items up to their target, 2-3 pour
     * 1000 points into coinsA, 4-5 add the time bonus, 6-7 add bonusPool, 8-10 compare with the
     * best score. phaseDelay is the wait in ms before the next step, and resultPhase selects what
     * drawHud shows.
     */
    private static void stepResults() {
        switch(inventoryIndex) {
            case 0:
                resultPhase = 2;
                craftIndex = 0;
                shopCount = cameraPos2[12];
                shopPrice = difficulty2;
                phaseDelay = 500;
                isHelpOpen = true;
                isFirst = false;
                if(craftCount < 1) {
                    craftCount = 1;
                    isFirst = true;
                }

                ++inventoryIndex;
                break;
            case 1:
                if(craftIndex < shopCount) {
                    ++craftIndex;
                    phaseDelay = 100;
                    isHelpOpen = true;
                } else {
                    ++inventoryIndex;
                    phaseDelay = 500;
                    isHelpOpen = true;
                    // A missed item target skips the 1000-point stage (cases 2 and 3) and goes
                    // straight to the time bonus.
                    if(shopCount != shopPrice) {
                        inventoryIndex += 2;
                    }
                }
                break;
            case 2:
                resultPhase = 3;
                craftIndex = 1000;
                shopPrice = 1000;
                shopCount = 1;
                phaseDelay = 500;
                isHelpOpen = true;
                craftCount = 2;
                ++inventoryIndex;
                break;
            case 3:
                if(craftIndex > 0) {
                    int step;
                    // Each step moves at least 15 points; with larger frame deltas it moves more
                    // and sets a zero delay, so the total count-up time stays about the same.
                    if((step = frameDelta) < 15) {
                        step = 15;
                    }

                    craftIndex -= step;
                    coinsA += step;
                    // An overshoot is taken back out of coinsA, so exactly 1000 is added whatever
                    // the step size. For example, with craftIndex 10 and step 15, coinsA gains 15
                    // then loses 5.
                    if(craftIndex < 0) {
                        coinsA += craftIndex;
                        craftIndex = 0;
                    }

                    phaseDelay = 15 - step > 0?15 - step:0;
                    if(!isLocked) {
                        if(tick > mapTimer) {
                            // mapTimer is pushed 150 ticks ahead at most once per 150 ticks while
                            // counting, and never while advanceTo is fast-forwarding.
                            mapTimer = tick + 150;
                        }
                    }
                } else {
                    ++inventoryIndex;
                    phaseDelay = 1000;
                    isHelpOpen = true;
                }
                break;
            case 4:
                resultPhase = 6;
                // Time bonus scales boostAmount to 0..1000 per 17000. For example, boostAmount
                // 8500 gives 500. It matches the value setupLevel adds to cameraPos2[10].
                craftIndex = 1000 * boostAmount / 17000;
                if(craftIndex < 0) {
                    craftIndex = 0;
                }

                if(craftIndex > 1000) {
                    craftIndex = 1000;
                }

                shopPrice = craftIndex;
                phaseDelay = 500;
                coinsBase = coinsA;
                ++inventoryIndex;
                break;
            case 5:
                if(craftIndex > 0) {
                    int step;
                    if((step = frameDelta) < 15) {
                        step = 15;
                    }

                    craftIndex -= step;
                    // coinsA is rebuilt from coinsBase rather than added to step by step, so a
                    // craftIndex driven below zero still gives the exact final amount in the else
                    // branch.
                    coinsA = coinsBase + (shopPrice - craftIndex) * 1000 / 1000;
                    phaseDelay = 15 - step > 0?15 - step:0;
                    if(!isLocked) {
                        if(tick > mapTimer) {
                            mapTimer = tick + 150;
                        }
                    }
                } else {
                    ++inventoryIndex;
                    phaseDelay = 500;
                    coinsA = coinsBase + shopPrice * 1000 / 1000;
                    isHelpOpen = true;
                }
                break;
            case 6:
                resultPhase = 4;
                // bonusPool/4/10 counts tens of points, and each step below uses 5 of them for 50
                // points. For example, bonusPool 800 gives 20, which is four steps and 200 points,
                // matching setupLevel's bonusPool/4/10*10.
                craftIndex = bonusPool / 4 / 10;
                phaseDelay = 700;
                ++inventoryIndex;
                break;
            case 7:
                if(craftIndex > 0) {
                    craftIndex -= 5;
                    coinsA += 50;
                    if(craftIndex < 0) {
                        // A negative remainder takes back the overshoot in tens. For example, 3
                        // left gives +50, then -2*10, for a net +30.
                        coinsA += craftIndex * 10;
                        craftIndex = 0;
                    }

                    phaseDelay = 100;
                    if(!isLocked) {
                        if(tick > mapTimer) {
                            mapTimer = tick + 150;
                        }
                    }
                } else {
                    ++inventoryIndex;
                    phaseDelay = 500;
                    isHelpOpen = true;
                }
                break;
            case 8:
                resultPhase = 7;
                craftIndex = 0;
                phaseDelay = 500;
                ++inventoryIndex;
                // If the best is not beaten, steps 9 and 10 are skipped and the sequence ends
                // after a 100 ms endTime offset. A new best jumps straight to the high-score phase
                // instead.
                if(coinsA <= maxCoins) {
                    phaseDelay = 1000;
                    inventoryIndex += 2;
                    endTime = gameTime + 100;
                    isShopOpen = true;
                } else {
                    // endTime is placed far ahead so the score slide in drawHud stays at zero
                    // until case 10 resets it to the real finish time.
                    endTime = gameTime + 10000;
                    advanceTo(8);
                }
                break;
            case 9:
                resultPhase = 8;
                craftIndex = maxCoins;
                phaseDelay = 500;
                ++inventoryIndex;
                playSound(9, 128, 1);
                isPauseOpen = true;
                break;
            case 10:
                isCounting = true;
                // Counts the shown record up from the old best to the new coinsA at the same
                // minimum of 15 per step, clamped so it never passes coinsA.
                if(craftIndex < coinsA) {
                    int step;
                    if((step = frameDelta) < 15) {
                        step = 15;
                    }

                    craftIndex += step;
                    if(craftIndex > coinsA) {
                        craftIndex = coinsA;
                    }

                    phaseDelay = 15 - step > 0?15 - step:0;
                    if(!isLocked) {
                        if(tick > mapTimer) {
                            mapTimer = tick + 150;
                        }
                    }
                } else {
                    ++inventoryIndex;
                    phaseDelay = 500;
                    isHelpOpen = true;
                    isCounting = false;
                    endTime = gameTime;
                    isShopOpen = true;
                }
                break;
            default:
                break;
        }

    }

    private static void drawPanel(boolean withLines) {
        drawGradientRect(11, (239 - getFontHeight(0)) / 2 - 60, 298, 120, 6080998, 11659258, 12, 0);
        if(withLines) {
            graphics.setColor(14874623);
            graphics.drawLine(11, (239 - getFontHeight(0)) / 2 - 27 - 3, 308, (239 - getFontHeight(0)) / 2 - 27 - 3);
            graphics.setColor(14874623);
            graphics.drawLine(11, (239 - getFontHeight(0)) / 2 + 27 + 2, 308, (239 - getFontHeight(0)) / 2 + 27 + 2);
        }

        graphics.setColor(3221256);
        graphics.drawRect(11, (239 - getFontHeight(0)) / 2 - 60, 298, 120);
    }

    private static void drawLevelOverlay() {
        int elapsed;
        if((elapsed = gameTime - inventorySize) < 0) {
            elapsed = 0;
        }

        // Blinks at 200 ms for the first second after each step, then stays on.
        boolean blinkOn = elapsed > 1000 || (elapsed / 200 & 1) == 0;
        // after the result appears, the shown score alternates between current and best
        boolean showCurrent = resultPhase != 7 || gameTime - endTime < 1500 || ((gameTime - endTime - 1500) / 1000 & 1) == 0;
        drawPanel(true);
        fillColor = 0;
        if(resultPhase == 9) {
            drawText(40963, strings[162], 160, (239 - getFontHeight(0)) / 2 - 28 + 13 + 2 - getFontHeight(40963) / 2 - 2, 17);
            drawText(40963, strings[163], 160, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2 - getFontHeight(40963) / 2 + 2, 17);
            if(cellRow == 1) {
                short frame = spriteIds[104];
                int x = 39;
                for(int i = 0; i < 4; i++) {
                    int blink = elapsed / 500;
                    drawFrame(frame + (blink + i & 1), x, (239 - getFontHeight(0)) / 2 - 58 + 13, 6, 0);
                    drawFrame(frame + (blink + i + 1 & 1), x, (239 - getFontHeight(0)) / 2 + 31 + 13, 6, 0);
                    x += 22;
                    drawFrame(frame + 4 + (blink + i & 1), x, (239 - getFontHeight(0)) / 2 - 58 + 13, 6, 0);
                    drawFrame(frame + 4 + (blink + i + 1 & 1), x, (239 - getFontHeight(0)) / 2 + 31 + 13, 6, 0);
                    x += 44;
                }
            } else {
                short frame = spriteIds[224];
                int x = 39;
                for(int i = 0; i < 4; i++) {
                    drawFrame(frame, x, (239 - getFontHeight(0)) / 2 - 58 + 13, 6, 0);
                    drawFrame(frame, x, (239 - getFontHeight(0)) / 2 + 31 + 13, 6, 0);
                    x += 22;
                    drawFrame(frame + 1, x, (239 - getFontHeight(0)) / 2 - 58 + 13, 6, 0);
                    drawFrame(frame + 1, x, (239 - getFontHeight(0)) / 2 + 31 + 13, 6, 0);
                    x += 44;
                }
            }
        } else {
            int titleY = (239 - getFontHeight(0)) / 2 - 31 - 13;
            int titleX = 13 - getFontHeight(40964) / 2;
            if(titleX < 1) {
                titleX = 1;
            }

            if(resultPhase == 2 && craftCount == 1 && craftIndex == shopPrice) {
                if((gameTime / 200 & 1) == 0) {
                    drawFrame(42, 307, (239 - getFontHeight(0)) / 2 - 58, 24, 0);
                } else {
                    drawFrame(41, 307, (239 - getFontHeight(0)) / 2 - 58, 24, 0);
                }
            } else if(isFirst && !blinkOn) {
                drawFrame(40 + craftCount - 1, 307, (239 - getFontHeight(0)) / 2 - 58, 24, 0);
            } else {
                drawFrame(40 + craftCount, 307, (239 - getFontHeight(0)) / 2 - 58, 24, 0);
            }

            graphics.setColor(16777215);
            drawText(40964, strings[37 + cellRow * 6 + cellCol] + " - " + (cellLayer + 1), 13 + titleX, titleY - getFontHeight(40964) / 2, 20);
            graphics.setColor(0);
            if(resultPhase == 1) {
                drawText(40963, strings[154] + " " + (cellLayer + 1), 160, (239 - getFontHeight(0)) / 2 - 28 + 13 + 2 - getFontHeight(40963) / 2, 17);
                drawText(40963, strings[155], 160, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2 - getFontHeight(40963) / 2, 17);
            } else {
                String message = null;
                switch(resultPhase) {
                    case 2:
                        if(craftIndex == shopPrice) {
                            if((gameTime / 200 & 1) == 0) {
                                message = strings[156];
                            }
                        } else {
                            message = strings[159 + cellRow];
                        }
                        break;
                    case 3:
                        message = strings[156];
                        break;
                    case 4:
                        message = strings[157];
                        break;
                    case 6:
                        message = strings[158];
                        break;
                    case 7:
                        if(showCurrent) {
                            message = strings[151];
                        } else {
                            message = strings[152];
                        }
                        break;
                    case 8:
                        if(blinkOn) {
                            message = strings[153];
                        }
                        break;
                    default:
                        break;
                }

                if(message != null) {
                    drawText(40963, message, 160, (239 - getFontHeight(0)) / 2 - 28 + 13 + 2 - getFontHeight(40963) / 2, 17);
                }

                switch(resultPhase) {
                    case 2: {
                        String counter = craftIndex + "/" + shopPrice;
                        int icon = 20 + cellRow;
                        int x = 160 - (getImageWidth(icon) + 2 + measureStringWidth(counter)) / 2;
                        drawFrame(icon, x, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
                        drawStringAligned(counter, x + getImageWidth(icon) + 2, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 6);
                        break;
                    }
                    case 3:
                        drawStringAligned(craftIndex + "", 160, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 3);
                        break;
                    case 4: {
                        String counter = craftIndex + "";
                        int x = 160 - (21 + measureStringWidth(counter)) / 2;
                        drawFrame(36, x, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
                        drawStringAligned(counter, x + 19 + 2, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 6);
                        break;
                    }
                    case 6: {
                        int barEnd = 19;
                        for(int i = 20; i > 0; i--) {
                            drawFrame(460, barEnd, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
                            barEnd += 14;
                        }

                        drawFrame(461, 20, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 10, 0);
                        drawFrame(461, barEnd - 1, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 4);
                        int remaining;
                        if((remaining = craftIndex) < 0) {
                            remaining = 0;
                        }

                        // rawFillX may go left of the bar when craftIndex is below zero. fillX is
                        // clamped to the bar start.
                        int rawFillX = 19 + craftIndex * (barEnd - 19) / 1000;
                        int fillX = 19 + remaining * (barEnd - 19) / 1000;
                        graphics.setColor(0);
                        graphics.fillRect(fillX, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2 - 9 + 7, barEnd - fillX, 10);
                        drawFrame(462, fillX, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 6, 0);
                        // spread is the bar width the time bonus covers. particles grows as the
                        // bar drains, up to twice that width.
                        int spread = 1000 * boostAmount / 17000 * (barEnd - 19) / 1000;
                        int particles = (1000 - remaining) * spread * 2 / 1000;
                        setClip(19, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2 - 9, barEnd, 19);

                        // particles ahead of the draining bar, growing with distance from its edge
                        for(int i = 0; i < particles; i++) {
                            int px = 19 + (hash(i * 31) >> 1) % spread
                                    + (sinTable[((hash(i * 19) >> 1) + (tick >> 3)) % 360] * 10 >> 16);
                            int distance = px - rawFillX;
                            int stage;
                            // Only particles up to 31 px right of the drain edge are drawn. Size
                            // grows every 8 px, and the farthest band uses frame 10 with a
                            // rotating transform.
                            if(px > rawFillX && (stage = distance >> 3) <= 3) {
                                int size = stage & 3;
                                int transform = 0;
                                int frame;
                                if(size >= 3) {
                                    frame = 10;
                                    if((transform = gameTime + i * 314 >> 8 & 3) == 1) {
                                        transform = 1;
                                    }
                                    if(transform == 2) {
                                        transform = 2;
                                    }
                                    if(transform == 3) {
                                        transform = 3;
                                    }
                                } else {
                                    frame = 5 + size;
                                }

                                drawFrame(frame, px, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2 + (hash(i * 51) >> 1) % 9 - 9 + 6, 3, transform);
                            }
                        }

                        setClip(0, 0, 320, 240);
                        break;
                    }
                    case 8:
                        drawStringAligned(craftIndex + "", 160, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2, 3);
                        break;
                    default:
                        break;
                }

                if(!isCounting || (gameTime / 200 & 1) == 0) {
                    String score = showCurrent?displayCoins + "":maxCoins + "";
                    int slide = 0;
                    if(resultPhase == 7 || resultPhase == 8) {
                        // The score rises over 500 ms from its low line to the upper line and is
                        // clamped there.
                        slide = ((239 - getFontHeight(0)) / 2 + 31 + 13 - ((239 - getFontHeight(0)) / 2 + 2 + 13 - 2)) * (gameTime - endTime) / 500;
                    }

                    if(slide > (239 - getFontHeight(0)) / 2 + 31 + 13 - ((239 - getFontHeight(0)) / 2 + 2 + 13 - 2)) {
                        slide = (239 - getFontHeight(0)) / 2 + 31 + 13 - ((239 - getFontHeight(0)) / 2 + 2 + 13 - 2);
                    } else if(slide < 0) {
                        slide = 0;
                    }

                    // Centres the icon and score together. The 24 px offset leaves room for the
                    // icon frame, which is drawn only after a new best.
                    int scoreX = (320 - (1 + measureStringWidth(score))) / 2 - 24;
                    if(isPauseOpen) {
                        drawFrame(43, scoreX, (239 - getFontHeight(0)) / 2 + 31 + 13 - slide, 6, 0);
                    }

                    scoreX += 25;
                    drawStringAligned(score, scoreX, (239 - getFontHeight(0)) / 2 + 31 + 13 - slide, 6);
                }
            }
        }

        int leftKey;
        int rightKey;
        // Soft key choice: one key during counting, and two once the sequence has reached its
        // high-score steps.
        if(resultPhase < 7) {
            leftKey = 146;
            rightKey = -1;
        } else if(inventoryIndex >= 7) {
            leftKey = 55;
            rightKey = 147;
        } else {
            leftKey = 55;
            rightKey = -1;
        }

        drawSoftKeys(leftKey, rightKey);
    }

    // best scores: 3 groups, 6 levels in the first group and 5 in the others, up to 5 stages each
    private static void loadRecords() {
        // 90 slots, indexed group*30 + level*5 + stage. The layout gives 108 entries per group and
        // 18 per level, and layout[...+1] is the stage count.
        bestScores = new int[90];
        byte[] data;
        if((data = readRecord("tchs")) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                inputStream = new DataInputStream(loadBuffer);

                for(int group = 0; group < 3; ++group) {
                    // Group 0 has 6 levels, and the others have 5.
                    for(int level = 0; level < 5 + (group == 0?1:0); ++level) {
                        for(int stage = 0; stage < layout[1 + group * 18 * 6 + level * 18]; ++stage) {
                            // The read order must match saveRecords exactly. A layout change
                            // breaks existing records.
                            bestScores[group * 5 * 6 + level * 5 + stage] = inputStream.readInt();
                        }
                    }
                }

                loadBuffer = null;
                inputStream = null;
            } catch (Exception e) {
            }
        } else {
            for(int group = 0; group < 3; ++group) {
                for(int level = 0; level < 5 + (group == 0?1:0); ++level) {
                    for(int stage = 0; stage < layout[1 + group * 18 * 6 + level * 18]; ++stage) {
                        // Each stage has 3 layout entries starting at offset 3, and the third one
                        // is the default best score.
                        int defaultScore = layout[group * 18 * 6 + level * 18 + 3 + stage * 3 + 2];
                        bestScores[group * 5 * 6 + level * 5 + stage] = defaultScore;
                    }
                }
            }
        }

    }

    private static void recordBest(int group, int level, int stage, int score) {
        // Only higher scores are kept, and equal scores do not replace the stored best.
        if (score > bestScores[group * 5 * 6 + level * 5 + stage]) {
            bestScores[group * 5 * 6 + level * 5 + stage] = score;
        }

    }

    private static int getBest(int group, int level, int stage) {
        return bestScores[group * 5 * 6 + level * 5 + stage];
    }

    /**
     * Writes ints in the same nested order loadRecords reads. Write failures are ignored, and the
     * stored record stays as it was.
     */
    private static void saveRecords() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(saveBuffer);

            for(int group = 0; group < 3; ++group) {
                for(int level = 0; level < 5 + (group == 0?1:0); ++level) {
                    for(int stage = 0; stage < layout[1 + group * 18 * 6 + level * 18]; ++stage) {
                        saveOut.writeInt(bestScores[group * 5 * 6 + level * 5 + stage]);
                    }
                }
            }

            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveOut = null;
            writeRecord("tchs", data);
        } catch (Exception e) {
        }

    }

    /**
     * After deletion, the next loadRecords falls back to the layout defaults.
     */
    private static void clearRecords() {
        deleteRecord("tchs");
    }


	private static void startStory() {
		playTime = 0;
		deltaTicks = 0;

		loadImageGroup(3);
		queueSound(2);
		loadTriggers();
		
		cameraPos2 = new int[14];
		loadParticles();
		initNeighbors();
		loadTriggers();
		setMode(1);

		loadMap(3);
		
		updateSceneOffsets();

		initCamera();

		achievementIds = readIntBlock( 0, 5316, 288, (int[]) null );
		

		accumulator2 = 0;
		currentStage2 = -1;
		loadLevel(0);
		bonusPool = 144000;
	}


	private static void loadLevel(int stage) {
		inCutscene = false;
		switch ( stage ) {
		case 0: case 1:
			inCutscene = true;
			launchPower = 0;
			// Case 0 falls through to nothing else. In the cases below, each group of cutscene
			// stages falls through into the camera target of the plain stage listed after it, so
			// the missing breaks are needed.
			cameraPos2[ 0 ] = 16384 + hash( stage * 2 + 420 ) % 32768;
			cameraPos2[ 1 ] = -65536 - (hash( stage * 2 + 999 ) % 32768);
			setCameraTarget( 0, 0, true );
			break;
		case 3: case 4:
			inCutscene = true;
			launchPower = 10000;
			angle2 = 16640 + hash( stage * 3 + 689 ) % 5000;
			cameraPos2[ 0 ] = 196608;
			cameraPos2[ 1 ] = 49152;
		// Stages 3 and 4 deliberately fall through to here, so they share stage 2's camera target
		// after setting their own cutscene start.
		case 2:
			setCameraTarget( 563200, 67584, false );
			break;
		case 6: case 7: case 8: case 9:
			inCutscene = true;
			launchPower = 5500;
			angle2 = 26880;
			cameraPos2[ 0 ] = 212992;
			cameraPos2[ 1 ] = 212992;
		case 5:
			setCameraTarget( 788480, 315392, false );
			break;
		case 11: case 12: case 13: case 14:
			inCutscene = true;
			launchPower = 11000;
			angle2 = 67840 + hash( stage * 38 + 98 ) % 1280;
			cameraPos2[ 0 ] = 163840;
			cameraPos2[ 1 ] = 262144;
		case 10:
			setCameraTarget( 0, 428032, false );
			break;
		case 16: case 17: case 18: case 19: case 20: case 21:
			inCutscene = true;
			launchPower = 0;
			cameraPos2[ 0 ] = 311296 + nextRandomPositive() % 1024;
			cameraPos2[ 1 ] = 294912;
		case 15:
			setCameraTarget( 382976, 630784, false );
			break;
		case 23: case 24: case 25:
			inCutscene = true;
			launchPower = 0;
			cameraPos2[ 0 ] = 442368;
			cameraPos2[ 1 ] = 524288;
		case 22:
			setCameraTarget( 675840, 968704, false );
			break;
		case 27: case 28: case 29: case 30: case 31: case 32: case 33:
			inCutscene = true;
			launchPower = 7000;
			angle2 = 45 * 1024;
			cameraPos2[ 0 ] = 64 << 10;
			cameraPos2[ 1 ] = 786432;
		case 26:
			setCameraTarget( 0, 901120, false );
			break;
		// Stage 99 returns before initShip and the text box, so achievementIds is never indexed
		// with 99 * 2. It also stops updateStory, because drawStory checks for 99 first.
		case 99: // end of the text: show closing message
			drawMessage( 96 );
			storyStage = stage;
			achievementTimer = 0;
			return;
		default:
			setCameraTarget( 337920, 1261568, false );
			break;
		}

		initShip();
		spinAngle = nextRandomPositive() % 92160;

		String str = "";
		// achievementIds holds two string indices per stage, so stage n reads entries 2n and 2n+1.
		// An entry of -1 means the stage has no text, and str then stays empty.
		if ( achievementIds[ stage * 2 ] != -1 ) {
			// Only the closing text of stage 35 leaves out the "1:" and "2:" prefixes. Every other
			// stage labels its two lines.
			if ( stage == 35 ) {
				str = str + strings[ achievementIds[ stage * 2 ] ] + strings[ achievementIds[ stage * 2 + 1 ] ];
			} else {
				str = str + "\u00131:" + strings[ achievementIds[ stage * 2 ] ] + "\u00132:" + strings[ achievementIds[ stage * 2 + 1 ] ];
			}
		}

		drawTextInBox( 0xA003, str, 0, 0, 320,
						stage == 35 ? 10000 : 240, 1, 1, stage < 24 ? 4 : 8,
						true );
		storyStage = stage;
		achievementTimer = 0;
	}

	private static void updateStory() {
		deltaTicks = frameDelta;
		playTime += deltaTicks;
		achievementTimer += deltaTicks;
		accumulator2 += deltaTicks;
		// After 3000 ms each stage moves on to the next one. It stops at 35, so the closing text
		// stays until its scroll check below fires.
		if ( ( achievementTimer > 3000 ) && ( storyStage < 35 ) ) {
			loadLevel(storyStage + 1);
		}
		// scrolling text has left the screen
		if (240 - ( 240 * achievementTimer >> 13 )
				+ ( layoutLines + 1 ) * getFontHeight(0xA003) < 0
				&& storyStage == 35) {
			loadLevel(99);
		}
		
		// Cutscene physics runs in fixed 25 ms steps whatever the frame rate. Any leftover time
		// carries over to the next frame in accumulator2.
		while (accumulator2 > 25) {
			accumulator2 -= 25;
			if ( inCutscene ) {
				updateFrame();
				updateScene(cameraPos2[2], cameraPos2[3]);
			}
		}
		moveCamera();
		idle = false;
	}

	
	private static void drawStory() {
		// At 99 the game only shows the closing message and the soft keys. No gameplay update
		// runs.
		if (storyStage == 99) {
			updateSelectionArrows();
			drawSoftKeys( 29, -1 );
		} else {
			updateStory();
			drawScenery1();
			if (inCutscene) {
				drawScene(true);
			}
			drawMap(cameraPosX >> 10, cameraPosY >> 10);
			if (inCutscene) {
				drawScene(false);
			}


			if (storyStage == 35) {
				fillColor = 0;
				graphics.setColor( 0xFFFFFF );
				drawLayout( 0xA003, 0, 240 - ( 240 * achievementTimer >> 13 ), 0 );
			} else {
				fillColor = 0;
				graphics.setColor( 0xFFFFFF );
				drawLayout( columnIndex, hudY, textY, focusY );
			}
		}
	}
	
	
	private static void resetState() {
		initOnce = false;
		resetSpiralOnce();
		
		storyStage = -1;		
		particles = null;
		particleTemplates = null;
		particleActive = null;
		initSinCosTables();

		cellRow = 0;
		cellCol = 0;
		cellLayer = 0;
		layout = readIntBlock( 4, 0, 1296, (int[]) null );

		mapMode = -1;
		currentStage = -1;
		
		spriteIds = readShortBlock( 0, 0, 568, (short[]) null );

		messageStartTime = 0;
		hintStartTime = 0;
		isMessageOpen = false;
		inResults = false;
		flyOver = false;
		endFlag = false;

		// 255 sets all eight bits, so all eight direction arrows in renderScene start enabled.
		actionMask = 255;

		loadRecords();

		initDone = true;
	}


	private static void checkCellCompletion() {
		allCellsFilled = true;
		allCellsFriendly = true;
		canOpenBonus = true;
		
		for ( int i = 0; i < 3; ++i ) {
			// Row 0 has six columns and the other rows have five. A row's layout block is 36 * 3
			// ints and a column's is 6 * 3, with the cell count at offset 1 and per-cell triples
			// starting at offset 3.
			for (int j = 0; j < 5 + ( i != 0 ? 0 : 1 ); ++j) {
				for (int nn = 0; nn < layout[ i * 36 * 3 + j * 6 * 3 + 1]; ++nn) {
					// options keeps a 3-byte header, then 30 bytes per row and 5 per column. A
					// state of 0 counts as not filled, and a state below 2 counts as not friendly.
					byte kn = options[ 3 + i * 6 * 5 + j * 5 + nn ];
					if ( kn == 0 ) {
						allCellsFilled = false;
					}
					if ( kn < 2 ) {
						allCellsFriendly = false;
					}
					if ( getBest( i, j, nn ) <= layout[ i * 36 * 3 + j * 6 * 3 + 3 + nn * 3 + 2]) {
						// Cell (0,0) never blocks canOpenBonus, even when its best score is not
						// above the threshold.
						if ( i != 0 || j != 0 ) {
							canOpenBonus = false;
						}
					}
				}
			}
		}
	}
	
	
	private static void initSession() {
		loadImageGroup(3);
		loadStrings(3);
		queueSound(2);
		loadTriggers();
		
		cameraPos2 = new int[14];
		initCamera();

		loadParticles();

		loadMap(-1);
		initNeighbors();
		
		leaveStage = false;
		playTime = 0;
		deltaTicks = 0;
		holdEndTime = 0;
		storyStage = -1;
		isMessageShown = false;
		angle2 = 135 * 256;
		launchPower = 26 * 256;
		savedAngle = -1;
		savedPower = -1;
		bottomMargin = angle2;
		currentScene = 0;
		choiceCount = 0;
		
		loadStageData();
		
		setCameraTarget( cameraPos2[ 6 ], cameraPos2[ 7 ], true );

		lastStarTotal = getStarTotal();

		hintCol = cellLayer;

		setScene(5);
		hasInput = false;
		stopAllSounds();
	}
	
	
	private static void cleanUp() {
		unloadStageData();
		freeNeighbors();
		clearAnimations();
		unloadParticles();
		cameraPos2 = null;
		unloadTriggers();
		releaseSoundGroup( 2 );
		clearStrings( 3 );
		unloadImageGroup( 3 );		
	}
	
	
	private static void endStage() {
		int t = getStarTotal();
		// Animations are enabled only when the star total moves into a different tier since it was
		// last recorded.
		if ( getTierIndex( lastStarTotal ) != getTierIndex( t ) ) {
			animationsEnabled = true;
		}
		leaveStage = true;
	}


	private static void quitStage() {
		endStage();
	}
	
	
	private static void setScene( int scene ) {
		resetKeys();

		// Scene 29 only sets a deadline 2500 ms ahead and returns. It does none of the other scene
		// setup and keeps accumulator2. updateGame switches to scene 12 once the deadline passes.
		if ( scene == 29 ) {
			currentScene = scene;
			holdEndTime = gameTime + cINTROTIME;
			return;
		}
		// Scene 26 keeps the running accumulator and deadline. Every other scene restarts them.
		if ( scene != 26 ) {
			accumulator2 = 0;
			holdEndTime = 0;
		}
		if ( currentScene == 22 ) {
			choiceCount = 1;
		}

		if ( scene == 5 ) {
			initCamera();

			isMessageOpen = false;
			// Scene 5 goes through scene 9 and then 10 by recursion. A pending choice stops it
			// there. Otherwise it goes on to 11, and after the first cell it starts the menu
			// fly-over.
			setScene(9);
			if ( choiceCount != 0 ) {
				return;
			}
			setScene( 11 );
			if ( cellRow == 0 && cellCol == 0 ) {
				return;
			}

			// Map units are scaled by 22/16, and the low 10 fractional bits are then dropped so
			// the camera lands on a whole pixel.
			setCameraTarget( cameraPos2[ 6 ] * 22 / 16
					>> 10 << 10, cameraPos2[ 7 ] * 22 / 16
					>> 10 << 10, true );
			
			scrollTileX2 = cameraPosX >> 10;
			scrollTileY2 = cameraPosY >> 10;
			scrollAxis2 = 0;
			// The fly-over starts moving toward the farther half of the map on each axis.
			dragX2 = ( scrollTileX2 < mapWidthTiles * 22 / 2 ? 1 : -1 );
			dragY2 = ( scrollTileY2 < mapHeightTiles * 22 / 2 ? 1 : -1 );
			lastScrollTime = gameTime;
			flyOver = true;
			return;
		} else if ( scene == 9 ) {
			controlFlags = 31;
			initLevel();
			
			updateSceneOffsets();

			// The angle and power saved when scene 12 started are restored here, and the -1
			// markers are cleared so the next save can happen.
			if ( savedAngle != -1 ) {
				angle2 = savedAngle;
				launchPower = savedPower;
				savedPower = -1;
				savedAngle = -1;
			}
			bottomMargin = angle2;
			spinAngle = 0;
			langIndex = 1;
			attemptCount = 0;
			moveStep = 0;
			messageAlpha = 0;
			prevSpaceX = -1;
			prevSpaceY = -1;
			isMessageShown = false;
			cameraPos2[ 0 ] = cameraPos2[ 6 ];
			cameraPos2[ 1 ] = cameraPos2[ 7 ] - 1024;
			// The tables are indexed in whole degrees. angle2 keeps 8 fractional bits, so it is
			// shifted right by 8 and wrapped at 360.
			cameraPos2[ 2 ] = ( sinTable[ ( angle2 >> 8 ) % 360 ] >> 6 );
			cameraPos2[ 3 ] = ( cosTable[ ( angle2 >> 8 ) % 360 ] >> 6 );
			setScene( 10 );
			return;
		} else if ( scene == 10 ) {
			charWidth = cameraPos2[ 0 ];
			ghostY = cameraPos2[ 1 ] + 1024 * 7 / 2;
			if ( savedAngle != -1 ) {
				angle2 = savedAngle;
				launchPower = savedPower;
				savedPower = -1;
				savedAngle = -1;
			}
			messageStartTime = playTime;
			bubbleX = 160;
			bubbleY = 120;
			hintStartTime = playTime;
		}
		if ( scene == 11 ) {
			messageStartTime = playTime;
		}
		if ( scene == 12 ) {
			// Only the first launch saves the aim. Later retries keep the original until a scene 9
			// or 10 restores it.
			if ( savedAngle == -1 ) {
				savedAngle = angle2;
				savedPower = launchPower;
			}
			accumulator2 = 0;
			initShip();
			stopAllSounds();
			++attemptCount;
		}
		if ( scene == 21 ) {
			showMessage( strings[ 139 ], 22 );
			playSound( 2 + ( nextRandomPositive() >> 1 & 3 ), 160, 1 );
		}
		if ( scene == 20 ) {
			setupLevel();
			byte myCellState = 1;
			if ( cameraPos2[ 12 ] >= difficulty2 ) {
				myCellState = 2;
			}
			playSound( 6 + ( nextRandomPositive() % 3 ), 160, 1 );
			byte kn;
			// A cell's state only ever rises: the new value is kept only when it beats the stored
			// one. Cleared is 1, and 2 means the difficulty threshold was reached.
			if ( ( kn = options[ 3 + cellRow * 6 * 5 + cellCol * 5 + cellLayer ] )> myCellState ) {
				myCellState = kn;
			}
			options[ 3 + cellRow * 6 * 5 + cellCol * 5 + cellLayer ] = myCellState;

			saveOptions();

			recordBest( cellRow, cellCol, cellLayer, cameraPos2[ 10 ] );
			saveRecords();
		}

		if ( scene == 22 ) {
			showMessage( strings[141], 5 );
		}
		if ( scene == 26 ) {
			showMessage( strings[142], 5 );
		}
		if ( scene == 28 ) {
			showMessage( strings[140], 22 );
			playSound( 2 + ( nextRandomPositive() >> 1 & 3 ), 160, 1 );
		}
		// currentScene is set last so the checks above still see the previous scene, for example
		// the test for scene 22.
		currentScene = scene;
	}

	
	private static boolean updateGame() {
		dirty2 = true;
		if ( flyOver ) {
			// The scroll runs at one tile per 10 ms. It waits until more than 20 ms have built up,
			// and any leftover under 10 ms is dropped.
			if ( gameTime - lastScrollTime > 20 ) {
				int steps = ( ( gameTime - lastScrollTime ) / 10 );
				lastScrollTime = gameTime;

				if ( scrollAxis2 == 0 ) {
					scrollTileX2 +=  ( dragX2 * steps );
					if ( dragX2 > 0 ) {
						// When an edge is reached, the scroll steps back inside, reverses
						// direction and switches between the x and y axes. This makes a zig-zag
						// sweep over the map bounds.
						if ( scrollTileX2 >= ( boundsMaxX >> 10 ) ) {
							scrollTileX2 = ( boundsMaxX >> 10 ) - 1;
							scrollAxis2 += 1;
							scrollAxis2 &= 1;
							dragX2 = -dragX2;
						}
					} else {
						if ( scrollTileX2 <= ( boundsMinX >> 10 ) - 1 ) {
							scrollTileX2 = boundsMinX >> 10;
							scrollAxis2 += 1;
							scrollAxis2 &= 1;
							dragX2 = -dragX2;
						}
					}
				} else {
					scrollTileY2 += ( dragY2 * steps );
					if ( dragY2 > 0 ) {
						if ( scrollTileY2 >= ( boundsMaxY >> 10 ) ) {
							scrollTileY2 = ( boundsMaxY >> 10) - 1;
							scrollAxis2 += 1;
							scrollAxis2 &= 1;
							dragY2 = -dragY2;
						}
					} else {
						if ( scrollTileY2 <= ( boundsMinY >> 10 ) - 1 ) {
							scrollTileY2 = boundsMinY >> 10;
							scrollAxis2 += 1;
							scrollAxis2 &= 1;
							dragY2 = -dragY2;
						}
					}
				}
			}

			deltaTicks = frameDelta;
			playTime += deltaTicks;
			setCameraTarget( scrollTileX2 << 10, scrollTileY2 << 10, false );
			moveCamera();
			return !leaveStage;
		}
		if ( inResults ) {
			tickPhase();
			return !leaveStage;
		}
		if ( isMessageOpen ) {
			deltaTicks = ( frameDelta * 1024 ) >> 10;
			moveCamera();
			return !leaveStage;
		}
		if ( currentScene == 27  ) {
			return !leaveStage;
		}
		if ( currentScene == 29 ) {
			
			if ( gameTime > holdEndTime ) {
				currentScene = 12;
			}
			return !leaveStage;
		}
		
		deltaTicks = ( frameDelta * 1024 ) >> 10;
		playTime += deltaTicks;
		holdEndTime += deltaTicks;

		updateControls();
		accumulator2+=deltaTicks;
		// Backlog is capped at 125 ms, which is five steps, so a long pause cannot cause a burst
		// of updates.
		if (accumulator2 > 125) {
			accumulator2 = 125;
		}
		
		while (accumulator2 >= 25) {
			accumulator2 -= 25;
			
			if (currentScene != 22) {
				runScript( labelIndex, -1 );
			}
			
			// A step can begin a transition. The loop then stops at once and skips the remaining
			// steps.
			if ( isMessageOpen ) {
				dirty2 = false;
				return !leaveStage;
			}
			
			if (currentScene == 12) {
				updateFrame();
				if (isMessageOpen) {
					dirty2 = false;
					return !leaveStage;
				}
				updateScene(cameraPos2[2], cameraPos2[3]);
			}
			// count the displayed score up towards the real one
			if (messageAlpha + 100 <= cameraPos2[10] ) {
				messageAlpha += 100;
			} else {
				if (messageAlpha + 10 <= cameraPos2[10]) {
					messageAlpha += 10;
				} else {
					if (messageAlpha + 1 <= cameraPos2[10]) {
						++messageAlpha;
					}
				}
			}
		}
		if ( messageAlpha > getBest( cellRow, cellCol, cellLayer ) ) {
			isMessageShown = true;
		}
		if ( currentScene != 11 ) {
			if ( currentScene == 10 ) {
				cameraPos2[ 2 ] = ( sinTable[ ( angle2 >> 8 ) % 360 ] >> 6 );
				cameraPos2[ 3 ] = ( cosTable[ ( angle2 >> 8 ) % 360 ] >> 6 );

				// The aim look-ahead is clamped to half the view width in whole 22-pixel tiles,
				// plus half a tile. For example, with mapX 0 the limit is (160/22 - 1) * 22
				// + 11 = 143 pixels.
				int shiftX = cameraPos2[ 2 ] * ( ( ( ( ( 320 - mapX ) / 2 ) / 22 - 1 ) * 22 + 11 ) * 3 / 2 );
				int shiftY = cameraPos2[ 3 ] * ( ( ( ( ( 240 - offsetY ) / 2 ) / 22 - 2 ) * 22 + 11 ) * 3 / 2 );
				if ( shiftX < -( ( ( ( ( 320 - mapX ) / 2 ) / 22 - 1 ) * 22 + 11 ) << 10 ) ) {
					shiftX = -( ( ( ( ( 320 - mapX ) / 2 ) / 22 - 1 ) * 22 + 11 ) << 10);
				} else if ( shiftX > ( ( ( ( 320 - mapX ) / 2 ) / 22 - 1 ) * 22 + 11 ) << 10) {
					shiftX = ( ( ( ( 320 - mapX ) / 2 ) / 22 - 1 ) * 22 + 11 ) << 10;
				}
				if ( shiftY < -( ( ( ( ( 240 - offsetY ) / 2 ) / 22 - 2 ) * 22 + 11 ) << 10 ) ) {
					shiftY = -( ( ( ( ( 240 - offsetY ) / 2 ) / 22 - 2 ) * 22 + 11 ) << 10 );
				} else if ( shiftY > ( ( ( ( 240 - offsetY ) / 2 ) / 22  - 2 ) * 22 + 11 ) << 10 ) {
					shiftY = ( ( ( ( 240 - offsetY ) / 2 ) / 22 - 2 ) * 22 + 11 ) << 10;
				}
				camTargetX = ( ( cameraPos2[ 0 ] * 22 / 16 ) >> 10 << 10 ) + shiftX;
				camTargetY = ( ( cameraPos2[ 1 ] * 22 / 16 ) >> 10 << 10 ) + shiftY;
				setCameraTarget( camTargetX, camTargetY, false );
			} else if ( ( cameraPos2[ 13 ] & 4 ) == 0 ) {
				int tx = ( cameraPos2[ 0 ] * 22 / 16 ) >> 10 << 10;
				int ty = ( cameraPos2[ 1 ] * 22 / 16 ) >> 10 << 10;
				// Over the first 40 steps after aiming, the camera blends linearly from the aim
				// target to the ship.
				if ( moveStep < 40 ) {
					tx = ( tx * moveStep / 40 )
							+ ( camTargetX * ( 40 - moveStep ) / 40 );
					ty = ( ty * moveStep / 40 )
							+ ( camTargetY * ( 40 - moveStep ) / 40 );
				}
				setCameraTarget( tx, ty, true );
			}
		}
		moveCamera();
		return !leaveStage;
	}

	private static void renderScene() {
		setClip( mapX, offsetY, 320 - mapX, 240 - offsetY );

		drawScenery();
		drawScene( true );
		drawMap( cameraPosX >> 10, cameraPosY >> 10 );

		if ( currentScene != 26 && currentScene != 27 ) {
			drawOrbit(
					( ( 320 - mapX ) / 2 ) + ( mapX + ( ( charWidth * 22 / 16 ) >> 10 ) - ( cameraPosX >> 10 ) ),
					( ( 240 - offsetY ) / 2 ) + ( offsetY + ( ( ghostY * 22 / 16 ) >> 10 ) - ( cameraPosY >> 10 ) ),
					bottomMargin >> 8, ( launchPower - 3072 ) * 256 / ( 10240 - 3072 ) );
		}

		drawScene( false );

		setClip( 0, 0, 320, 240 );

		graphics.setColor( 0x7F0010 );
		if ( launchCount > 0 ) {
			graphics.fillRect( 0, 0, 320, launchCount );
		}
		if ( mapBottom < 240 ) {
			graphics.fillRect( 0, mapBottom, 320, bottomBarHeight );
		}
		if ( animTimer > 0 ) {
			graphics.fillRect( 0, launchCount, animTimer, hitCount );
		}
		if ( mapRight < 320 ) {
			graphics.fillRect( mapRight, launchCount, rightMargin, hitCount );
		}
		if ( !flyOver ) {
			if ( inResults ) {
				drawLevelOverlay();
			} else if ( isMessageOpen ) {
				drawTransition();
			}
			if ( !isMessageOpen && !inResults ) {
				if ( currentScene == 12 ) {
					if ( animState > 0) {
						graphics.setColor( 0xFFFFFF );
						drawStringAligned( ObjectSet_Previous_X + "",
								( ( 320 - mapX ) / 2 ) + ( mapX + ( ( ObjectSet_Previous_Y * 22 / 16 ) >> 10 ) - ( cameraPosX >> 10) ),
								( ( 240 - offsetY ) / 2 ) + ( offsetY + ( ( animState * 22 / 16 ) >> 10 ) - ( cameraPosY >> 10 ) ),
								Graphics.TOP | Graphics.HCENTER );
					}
				}
				drawHud();
			}
		}
		if ( !isMessageOpen && !inResults ) {
			if ( currentScene == 10 ) {
				drawSoftKeys(
						( controlFlags & 8 ) != 0 ? 144 : -1,
						145 );
				graphics.setColor( 0xFFFFFF );
				fillColor = 0x000000;
				if ( playTime - messageStartTime < 1500 ) {
					drawText(0xA004, strings[149], 160, 120 - getFontHeight( 0xA004 ) / 2, Graphics.TOP | Graphics.HCENTER );
				}

				if ( cellRow == 0 && cellCol == 0 ) {
					if ( playTime - messageStartTime > 1500 && playTime - hintStartTime < 3400 ) { // if first decision
						// Inside the hint window the value is negative, and with the shift it
						// alternates every 500 ms between showing the four direction arrows and
						// the centre button.
						if ( ( ( playTime - hintStartTime - 3400 ) / 500 & 1 ) == 0 ) {
							drawArrowButton( 1, bubbleX, bubbleY - 30 );
							drawArrowButton( 3, bubbleX - 30, bubbleY );
							drawArrowButton( 4, bubbleX + 30, bubbleY );
							drawArrowButton( 6, bubbleX, bubbleY + 30 );
						} else {
							drawArrowButton( 8, bubbleX, bubbleY );
						}
					}
				}
			} else if ( currentScene == 11 ) {
				drawSoftKeys(
						( controlFlags & 8 ) != 0 ? 143 : -1, 145 );
				if ( playTime - messageStartTime < 1500 ) {
					graphics.setColor( 0xFFFFFF );
					fillColor = 0x000000;
					drawText(0xA004, strings[150], 160, 120 - getFontHeight( 0xA004 ) / 2, Graphics.TOP | Graphics.HCENTER );
				}
			} else if ( currentScene == 27 && ( ( gameTime / 500 ) & 1 ) == 0 ) {
				// blinking direction arrows around the ship
				int xx = ( ( 320 - mapX ) / 2 ) + ( mapX + ( ( cameraPos2[ 0 ] * 22 / 16 ) >> 10 ) - ( cameraPosX >> 10 ) ) - 40;
				int yy = ( ( 240 - offsetY ) / 2 ) + ( offsetY + ( ( cameraPos2[ 1 ] * 22 / 16 ) >> 10 ) - ( cameraPosY >> 10 ) ) - 40;

				graphics.setColor( 0xFFFFFF );
				fillColor = 0;
				// Each bit of actionMask enables one arrow. They are drawn clockwise from the
				// top-left around a 3×3 grid spaced 40 pixels apart, with bits 0x01 to 0x80 mapped
				// to arrows 0,1,2,4,7,6,5,3.
				if ( ( actionMask & 1 ) != 0 ) {
					drawArrowButton( 0, xx, yy );
				}
				xx += 40;
				if ( ( actionMask & 2 ) != 0 ) {
					drawArrowButton( 1, xx, yy );
				}
				xx += 40;
				if ( ( actionMask & 4 ) != 0 ) {
					drawArrowButton( 2, xx, yy );
				}
				yy += 40;
				if ( ( actionMask & 0x10 ) != 0 ) {
					drawArrowButton( 4, xx, yy );
				}
				yy += 40;
				if ( ( actionMask & 0x80 ) != 0 ) {
					drawArrowButton( 7, xx, yy );
				}
				xx -= 40;
				if ( ( actionMask & 0x40 ) != 0 ) {
					drawArrowButton( 6, xx, yy );
				}
				xx -= 40;
				if ( ( actionMask & 0x20 ) != 0 ) {
					drawArrowButton( 5, xx, yy );
				}
				yy -= 40;
				if ( ( actionMask & 8 ) != 0 ) {
					drawArrowButton( 3, xx, yy );
				}
			} else {
				drawSoftKeys( -1, -1 );
			}
		}
		if ( flyOver ) {
			drawSoftKeys( 148, 145 );
		}
	}

	private static int blendColor( int colorA, int colorB, int weight ) {
		// Blends two 0xRRGGBB colours by weight 0..256, where 0 gives colorA and 256 gives colorB.
		// Red and blue are scaled together in one multiply and green in another, so no channel's
		// product spills into its neighbour before the shift right by 8.
		return ( ( ( colorA & 0xFF00FF ) * ( 256 - weight ) + ( colorB & 0xFF00FF ) * weight ) & 0xFF00FF00 | ( ( colorA & 0xFF00 ) * ( 256 - weight ) + ( colorB & 0xFF00 ) * weight ) & 0xFF0000 ) >> 8;
	}

	private static void drawMessage( int messageIndex  ) {
			drawTextInBox( 0xA003, strings[ messageIndex ], 10,
							4 + ( menuType != 1 ? 84 : 8 + getFontHeight( 0x0003 ) ) - 42,
							300,
							239 - getFontHeight( 0x0000 )
								- ( 4 + ( menuType != 1 ? 84 : 8 + getFontHeight( 0x0003 ) ) )
								+ 42,
							0, 0, 0, true);
	}

    private static void updateSelectionArrows()
    {
        graphics.setColor(0xFFCC00);

        drawLayout(columnIndex, hudY, textY, focusY);
        boolean hasPrev = false;
        if (focusY > 0) hasPrev = true;
        boolean hasNext = false;
        if (focusY < frameCount - 1) hasNext = true;
        drawScrollArrows(hasPrev, hasNext);
    }

    private static void resetResultState()
    {
        hintValue = 0;
        hintTimer = 0;
        resultPending = false;
        animationsEnabled = false;
        isRecording = false;
        lastWorld = 0;
        soundPlayed = false;
        // The unlock flags are recomputed only when a refresh was requested. The bonus
        // additionally requires canOpenBonus.
        if (initDone)
        {
            bonusUnlocked = false;
            secondBonusUnlocked = false;
            storyUnlocked = false;
            checkCellCompletion();
            if (allCellsFilled) storyUnlocked = true;
            if (allCellsFriendly) secondBonusUnlocked = true;
            if (allCellsFriendly && canOpenBonus) bonusUnlocked = true;
            initDone = false;
        }
    }

    private static void handleKeyAction(int k2)
    {
        // The unlock menus 16 to 21 are chosen by whether the reward is already unlocked or its
        // condition is met. The locked variant is 19, 20 or 21, and the open variant is 16, 17 or
        // 18.
        if (k2 == 32)
        {
            if (!storyUnlocked && !allCellsFilled)
            {
                pushMenu(21);
                return;
            }
            startStory();
            pushMenu(18);
            return;
        }

        if (k2 == 31)
        {
            if (!secondBonusUnlocked && !allCellsFriendly)
                pushMenu(20);
            else pushMenu(17);
        }
        if (k2 == 30)
        {
            if (!bonusUnlocked && (!allCellsFriendly || !canOpenBonus))
            {
                pushMenu(19);
            }
            else
            {
                pushMenu(16);
            }
        }
        if (k2 == 19)
        {
            leaveMenu = true;
        }
        if (k2 == 9)
        {
            resultPending = true;
            leaveMenu = true;
            quitStage();
        }

        // Keys 20 to 26 select a level. The stage cursor resets only when a different level is
        // picked.
        if (k2 >= 20 && k2 <= 26)
        {
            if (cellCol != (k2 - 20))
            {
                cellLayer = 0;
            }
            cellCol = k2 - 20;
            pushMenu(10);
        }

        if (k2 == 13)
        {
            choiceCount = 0;
            setScene(5);
            leaveMenu = true;
        }

        if (k2 == 28)
        {
            resetProgress();
        }
    }

    private static void drawStageCard(int aLoc, int zoneId)
    {
        idle = false;

        int catId = findItemIndex(menuHistory[menuDepth], zoneId);

        graphics.setColor(0xFFCC00);

        int fontId = 40964;
        if (fontData[1592 + (zoneId * 4 + 2)] == 1) fontId = 40963;

        drawText(fontId, strings[37 + cellRow * 6 + catId],
                160, aLoc, 17);

        aLoc = aLoc + getFontHeight(40963);
        int nI = layout[cellRow * 108 + catId * 18 + 1];

        int y = 0;
        for (int nJ = 0; nJ < nI; nJ++)
        {
            // the selected category bounces along a sine wave
            if (selectedRow == catId)
            {
                // The phase advances 45 degrees per star and with tick / 4. The absolute sine,
                // scaled by 23 and shifted 17 bits, gives an upward offset of a few pixels.
                y = -absValue(
                        sinTable[(nJ * 45 + (tick >> 2))
                                % 360]) * 23 >> 17;
            }

            drawFrame(37 + options[3 + cellRow * 6 * 5 + catId * 5 + nJ],
                    160 - (nI * 24 >> 1) + nJ * 24, aLoc + y, 20, 0);

            // The medal frame is drawn when the best score beats the value at offset 2 of the
            // stage's three-int entry. That entry sits at offset 3 + stage * 3 of the level block.
            if (getBest(cellRow, catId, nJ) > layout[cellRow * 108 + catId * 18 + 3 + nJ * 3 + 2])
            {
                drawFrame(43,
                        160 - (nI * 24 >> 1) + nJ * 24 - 1 + 12 + 1, aLoc + 4, 17, 0);
            }
        }
    }

    private static int getPanelHeight()
    {
        return getFontHeight(40963) + 23 + 1 + 4;
    }

    // sum of all cell values over 3 worlds, 6 levels and 5 stages
    private static int getStarTotal()
    {
        int total = 0;
        for (int world = 0; world < 3; world++)
        {
            for (int level = 0; level < 6; level++)
            {
                for (int stage = 0; stage < 5; stage++)
                {
                    total += options[3 + world * 6 * 5 + level * 5 + stage];
                }
            }
        }
        return total;
    }

    /**
     * A world is open as soon as any of its levels is reachable with the current star total. World
     * 0 checks 6 levels and the others 5.
     */
    private static boolean isWorldUnlocked(int world)
    {
        int extra = 0;
        if (world == 0) extra = 1;
        int levelCount = extra + 5;
        int total = getStarTotal();
        for (int level = 0; level < levelCount; level++)
        {
            if (isLevelReached(world, level, total)) return true;
        }
        return false;
    }

    // newly reached levels in the high 16 bits, newly opened worlds in the low 16 bits
    private static int compareProgress(int oldTotal, int newTotal)
    {
        int newLevels = 0;
        int newWorlds = 0;
        for (int world = 0; world < 3; world++)
        {
            int extra = 0;
            if (world == 0) extra = 1;
            int levelCount = extra + 5;
            int oldCount = 0;
            int newCount = 0;
            for (int level = 0; level < levelCount; level++)
            {
                boolean wasReached = isLevelReached(world, level, oldTotal);
                boolean isReached = isLevelReached(world, level, newTotal);
                if (wasReached) oldCount++;
                if (isReached) newCount++;
                if (!wasReached && isReached) newLevels++;
            }
            // A world counts as newly opened only when none of its levels were reachable before
            // and at least one is now.
            if (oldCount == 0 && newCount > 0) newWorlds++;
        }
        return newLevels << 16 | newWorlds;
    }

    private static boolean isLevelReached(int world, int level, int total)
    {
        // The threshold read at offset 2 of each level's 18-int block is the star total needed to
        // reach that level. Each world's block is 108 ints, 6 levels of 18.
        if (total >= layout[world * 108 + level * 18 + 2])
        {
            return true;
        }
        return false;
    }

    private static void onMenuEnter(int menu)
    {
        resetKeys();
        if (menu == 0 && !hasBonus)
        {
            finishIntro();
        }
        if (menu != 5)
        {
            releaseBuffers();
        }
        if (menu == 0)
        {
            fontData[1706] = 0;
        }
        if (menu == 2)
        {
            fontData[1706] = 2;
        }
        if (menu == 0 && resultPending)
        {
            checkCellCompletion();
            int total = getStarTotal();
            int found = 1;
            // The cursor only moves when the star total changed and the played stage earned at
            // least one star; otherwise found stays 1 and the same stage is reselected.
            if (lastStarTotal != total && options[3 + cellRow * 6 * 5 + cellCol * 5 + cellLayer] > 0)
            {
                int count = layout[cellRow * 108 + cellCol * 18 + 1];
                found = 0;
                // The star count this stage held before the run: the current cell value minus the
                // stars just gained. With a cell at 2 and a total up by 1, the hint shows 1 and
                // blinks for 2000 ms.
                hintValue = options[3 + cellRow * 6 * 5 + cellCol * 5 + hintCol] - (total - lastStarTotal);
                hintTimer = 2000;
                // move the cursor to the next empty stage, else to the next one-star stage
                for (int i = 0; i < count; i++)
                {
                    // Scanning starts at the current stage and wraps modulo count, so with count 5
                    // and cellLayer 3 the order is 3, 4, 0, 1, 2.
                    if (options[3 + cellRow * 6 * 5 + cellCol * 5 + (cellLayer + i) % count] == 0)
                    {
                        found = 1;
                        cellLayer = (cellLayer + i) % count;
                        break;
                    }
                }
                // No empty stage remains, so the second pass looks for a stage with only one star
                // to improve.
                if (found == 0)
                {
                    for (int i = 0; i < count; i++)
                    {
                        if (options[3 + cellRow * 6 * 5 + cellCol * 5 + (cellLayer + i) % count] == 1)
                        {
                            found = 1;
                            cellLayer = (cellLayer + i) % count;
                            break;
                        }
                    }
                }
            }
            if (!soundPlayed && !soundDisabled)
            {
                stopAllSounds();
                playSound(0, 128, 1);
                soundPlayed = true;
            }
            if (animationsEnabled)
            {
                pushMenu(5);
                resultPending = false;
            }
            if (!bonusUnlocked && allCellsFriendly && canOpenBonus)
            {
                fontData[1714] = 0;
                applyItemAction(30, 1);
                bonusUnlocked = true;
                resultPending = false;
            }
            if (!secondBonusUnlocked && allCellsFriendly)
            {
                fontData[1718] = 0;
                applyItemAction(31, 1);
                secondBonusUnlocked = true;
                resultPending = false;
            }
            if (!storyUnlocked && allCellsFilled)
            {
                fontData[1722] = 0;
                applyItemAction(32, 1);
                storyUnlocked = true;
                resultPending = false;
            }
            // A result is still pending only when none of the unlock screens above took over;
            // those branches clear resultPending.
            if (resultPending)
            {
                isRecording = true;
                pushMenu(5);
                pushMenu(7 + cellRow);
                if (found != 0)
                {
                    pushMenu(10);
                }
                else
                {
                    // found is 0 here, meaning no empty or one-star stage is left in this level.
                    int next = cellCol + 1;
                    int extra = 0;
                    if (cellRow == 0)
                    {
                        extra = 1;
                    }
                    // Advance to the next level when it is not marked locked and still lies inside
                    // this world. World 0 has 6 levels and the others 5, so next may be at most 5
                    // or 4.
                    if (fontData[1592 + ((20 + next) * 4 + 2)] == 0 && next <= extra + 5 - 1)
                    {
                        selectedRow = next;
                    }
                    else if (cellRow < 2 && isWorldUnlocked(cellRow + 1))
                    {
                        resultPending = false;
                        popMenu();
                        cellRow++;
                        lastWorld = cellRow;
                        cellCol = 0;
                        cellLayer = 0;
                        pushMenu(7 + cellRow);
                        selectedRow = cellCol;
                    }
                    else
                    {
                        selectedRow = cellCol;
                    }
                }
                isRecording = false;
            }
            resultPending = false;
        }
        if (menu == 6)
        {
            selectedRow = cellRow;
        }
        if (menu == 7 || menu == 8 || menu == 9)
        {
            int total = getStarTotal();
            int level = 0;
            while (true)
            {
                int current = level;
                int extra = 0;
                if (cellRow == 0)
                {
                    extra = 1;
                }
                // World 0 has 6 levels and the other worlds 5. Once all are visited, the
                // highlighted entry follows cellCol, which may have been reset to 0 below.
                if (current >= extra + 5)
                {
                    selectedRow = cellCol;
                    break;
                }
                if (isLevelReached(cellRow, level, total))
                {
                    // The flag at 1592 + (20 + level) * 4 + 2 marks a level entry as locked (1) or
                    // open (0). drawStageCard and the next-level step above read this same flag.
                    fontData[1592 + ((20 + level) * 4 + 2)] = 0;
                }
                else
                {
                    fontData[1592 + ((20 + level) * 4 + 2)] = 1;
                    // A cursor resting on a locked level, or on one past it, falls back to the
                    // first level.
                    if (cellCol >= level)
                    {
                        cellCol = 0;
                    }
                }
                level++;
            }
        }
        connectionState = -1;
        // Recording the tick when leaving the world list lets the world menu slide its logo from
        // this moment. -1 means no slide.
        if (worldAnimating)
        {
            connectionState = tick;
        }
        if (menu == 6)
        {
            worldAnimating = true;
            return;
        }
        worldAnimating = false;
    }

    private static void drawScoreRow()
    {
        int cy = 4 + (menuType != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3));

        int nCnt = layout[cellRow * 108 + cellCol * 18 + 1];

        int allItemWidth = 20;

        for (int i = 0; i < nCnt; i++)
        {
            allItemWidth += getImageWidth(25 + i);
        }
        // The spare width of the 300 px row is split into gaps. For example, with items totalling
        // 200 px including the 20 px margin, each gap is 16 px.
        int nSpace = (300 - allItemWidth) / 6;
        int nFullWidth = nSpace * (nCnt + 1) + allItemWidth;

        boolean showScrollLogos = false;
        // Bit 0 of tick / 500 toggles every 500 ms, so the arrows and hint blink at that rate.
        if ((tick / 500 & 1) == 0)
        {
            showScrollLogos = true;
        }

        if (showScrollLogos)
        {
            drawFrame(425, 160 - (nFullWidth >> 1) + 0, cy, 17, 4);
        }

        int x = 0 + (10 + nSpace);

        int selCellX = 0;

        // The hint counts down by the frame time. When it expires, hintValue is cleared so the
        // real star count shows again.
        if (hintTimer > 0)
        {
            hintTimer -= frameDelta;
            if (hintTimer <= 0)
            {
                hintValue = 0;
            }
        }

        for (int nI = 0; nI < nCnt; nI++)
        {
            if (nI == cellLayer)
            {
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(160 - (nFullWidth >> 1) + x - (nSpace >> 1),
                        cy - 2, nSpace, 24);
            }

            drawFrame(25 + nI, 160 - (nFullWidth >> 1) + x, cy, 17, 0);
            if (nI != cellLayer)
            {
                if (nI == hintCol && hintTimer > 0
                    && (tick / 500 & 1) == 0)
                {
                    drawFrame(37 + hintValue, 160 - (nFullWidth >> 1) + x,
                            cy + 20 + 5, 17, 0);
                }
                else
                {
                    drawFrame(37
                            + options[3 + cellRow * 6 * 5 + cellCol * 5 + nI],
                            160 - (nFullWidth >> 1) + x, cy + 20
                            + 5, 17, 0);
                }
            }
            else
            {
                selCellX = 160 - (nFullWidth >> 1) + x;
            }
            x += getImageWidth(25 + nI) + nSpace;
        }
        if (showScrollLogos)
        {
            drawFrame(425, 160 - (nFullWidth >> 1) + x, cy, 17, 0);
        }

        cy = cy + 25;
        // When the hint is active on the selected stage, the big star frame shows the old count
        // instead of the current cell value.
        if (cellLayer == hintCol && hintTimer > 0
            && (tick / 500 & 1) == 0)
        {
            drawFrame(40 + hintValue, selCellX, cy, 17, 0);
        }
        else
        {
            drawFrame(40
                    + options[3 + cellRow * 6 * 5 + cellCol * 5 + cellLayer],
                    selCellX, cy, 17, 0);
        }

        // The best-score line is skipped for the first level of world 0.
        if (cellRow != 0 || cellCol != 0)
        {
            int textY = cy + (27 + getFontHeight(40963) * 3 / 2);
            String best = "" + getBest(cellRow, cellCol, cellLayer);

            int width = 0 + measureStringWidth(best);

            drawText(40964, strings[74], 160, textY - 1, 33);
            if (getBest(cellRow, cellCol, cellLayer) > layout[cellRow * 108 + cellCol * 18 + 3 + cellLayer * 3 + 2])
            {
                width += 25;
                drawFrame(43, 160 - (width >> 1), textY + 4, 20, 0);
            }
            drawStringAligned(best, 160 + (width >> 1), textY, 24);
        }

        drawSoftKeys(4, 5);
    }

    private static void drawMenu(int menu)
    {
        switch (menu)
        {
            case 5:
                renderWorld();
                drawSoftKeys(55, 5);
                return;
            case 6:
                drawCurrentScreen();
                return;
            case 10:
                drawCurrentScreen();
                drawScoreRow();
                return;
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
                drawCurrentScreen();
                updateSelectionArrows();
                drawSoftKeys(29, -1);
                break;
            case 18:
                drawStory();
                return;
            default:
                break;
        }
    }

    private static void handleKeyInput(int keyCode, int menu)
    {
        boolean bRedrawed = false;
        switch (menu)
        {
            case 5:
            {
                if (isKeyInGroup(keyCode, 393241))
                {
                    animationsEnabled = false;
                    applyItemAction(14, 1);
                }
                else if (isKeyInGroup(keyCode, 43))
                {
                    animationsEnabled = false;
                    applyItemAction(10, 1);
                }
                bRedrawed = true;
                break;
            }

            case 6:
            {
                // The world list only opens a world that is unlocked. The left and right keys
                // clamp the choice to worlds 0 to 2.
                if (isKeyInGroup(keyCode, 393241) && isWorldUnlocked(lastWorld))
                {
                    cellRow = lastWorld;
                    pushMenu(7 + lastWorld);
                    break;
                }
                if (isKeyInGroup(keyCode, 43))
                {
                    popMenu();
                    break;
                }
                if (isKeyInGroup(keyCode, 131076))
                {
                    if (--lastWorld < 0) lastWorld = 0;
                    break;
                }
                if (isKeyInGroup(keyCode, 131078) && ++lastWorld > 2)
                {
                    lastWorld = 2;
                }
                break;
            }

            case 10:
            {
                if (isKeyInGroup(keyCode, 393241))
                {
                    applyItemAction(19, 1);
                }
                else if (isKeyInGroup(keyCode, 43))
                {
                    applyItemAction(10, 1);
                }
                // The stage cursor wraps at both ends of the level's stage count, which is read
                // from offset 1 of the level block.
                if (isKeyInGroup(keyCode, 131076))
                {
                    cellLayer--;
                    if (cellLayer < 0)
                    {
                        cellLayer = layout[cellRow * 108 + cellCol * 18 + 1] - 1;
                    }
                }
                if (isKeyInGroup(keyCode, 131078))
                {
                    cellLayer++;
                    if (cellLayer > layout[cellRow * 108 + cellCol * 18 + 1] - 1)
                    {
                        cellLayer = 0;
                    }
                }
                break;
            }

            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            {
                if (isKeyInGroup(keyCode, 393241))
                {
                    applyItemAction(10, 1);
                }
                bRedrawed = true;
                break;
            }

            case 18:
            {
                // A storyStage of 99 is the state in which select leaves the screen. Any
                // other value starts loadLevel(99) on select instead.
                if (isKeyInGroup(keyCode, 393241) && storyStage == 99)
                {
                    stopAllSounds();
                    applyItemAction(10, 1);
                }
                if (storyStage == 99)
                {
                    bRedrawed = true;
                    break;
                }
                if (isKeyInGroup(keyCode, 393241))
                {
                    stopAllSounds();
                    loadLevel(99);
                }
                break;
            }
            default:
            {
                break;
            }
        }
        // Only the text panels scroll, one step up or down per key.
        if (bRedrawed)
        {
            if (isKeyInGroup(keyCode, 131074))
            {
                stepLine(1);
            }
            if (isKeyInGroup(keyCode, 131072))
            {
                stepLine(3);
            }
        }
    }

    private static void showResults(int aT)
    {
        if (aT == 5)
        {
            twoStarCount = 0;
            oneStarCount = 0;
            // Cells with value 1 are tallied in oneStarCount and cells with value 2 in
            // twoStarCount. The tier uses a weighted sum where a 2 counts double.
            for (int nI = 0; nI < 3; nI++)
            {
                for (int nJ = 0; nJ < 6; nJ++)
                {
                    for (int nK = 0; nK < 5; nK++)
                    {
                        byte cell = options[3 + nI * 6 * 5 + nJ * 5 + nK];
                        if (cell == 1)
                            oneStarCount++;
                        else if (cell == 2) twoStarCount++;
                    }
                }
            }
            bonusCount = 0;
            initBuffers();
            initTable();
            drawTextInBox(
                    40964,
                    strings[75 + getTierIndex(twoStarCount * 2 + oneStarCount)],
                    10, 4 + (menuType != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)) + 2,
                    300,
                    239 - getFontHeight(0)
                            - (4 + (menuType != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3))) + 2,
                    0, 0, 8, true);

            if (!isRecording)
            {
                playSound(1, 128, 1);
            }
            return;
        }
        if (aT == 17)
        {
            drawMessage(95);
            return;
        }
        if (aT == 16)
        {
            drawMessage(94);
            return;
        }
        // Menus 19, 20 and 21 map to scenes 91, 92 and 93.
        if (aT >= 19 && aT <= 21)
        {
            drawMessage(91 + (aT - 19));
        }
    }

    private static void drawCurrentScreen()
    {
        // The results and achievement screens draw their own background, so the shared backdrop is
        // skipped for them.
        if (menuHistory[menuDepth] == 5) return;

        if (menuHistory[menuDepth] == 18
                && storyStage != 99) return;

        fillGradientRect(0, 0, MAX_WIDTH, 240, 0x32B8FF, 0xB9E7FF, 32);

        if (menuHistory[menuDepth] == 6)
        {
            boolean bLocker = isWorldUnlocked(lastWorld);
            graphics.setColor(0xFFFFFF);
            fillColor = 0;
            drawText(40963, strings[cursorX],
                    160, 4, 17);
            graphics.setColor(bLocker ? 0xFFCC00 : 0x666666);
            fillColor = 0;
            boolean bColor = false;
            if ((tick / 500 & 1) == 0)
            {
                bColor = true;
            }

            int x = 74;
            int bCy = -15 + (4 + (menuType != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)) - -15 >> 1);

            if (bColor && lastWorld > 0)
            {
                drawFrame(425, 70, bCy + 19, 10, 4);
            }

            for (int i = 0; i < 3; i++)
            {
                boolean bOpen = isWorldUnlocked(i);
                int gIdx = 439 + i;
                if (!bOpen)
                {
                    gIdx = 442;
                }
                drawFrame(gIdx, x, bCy, 20, 0);
                if (i == lastWorld)
                {
                    drawFrame(443, x + 27, bCy + 19, 3, 0);
                }
                x += 59;
            }

            if (bColor && lastWorld < 2)
            {
                drawFrame(425, x, bCy + 19, 6, 0);
            }

            drawText(40964,
                    (lastWorld + 1) + ". " + strings[31 + lastWorld * 2],
                    160, 4 + (menuType != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)),
                    17);

            drawText(
                    40964,
                    strings[32 + lastWorld * 2],
                    160,
                    4 + (menuType != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3))
                            + getFontHeight(40963), 17);

            drawSoftKeys(bLocker ? 4 : -1, 5);
        }
        if ((menuHistory[menuDepth] >= 7
                && menuHistory[menuDepth] <= 9)
                || menuHistory[menuDepth] == 10)
        {
            int posX = 133;
            int posY = -15 + (4 + (menuType != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)) - -15 >> 1);

            // slide the world logo from its place in the world list to the title position
            if (menuHistory[menuDepth] == 7
                    || (menuHistory[menuDepth] == 9
                    && connectionState != -1))
            {
                int startX = 74 + lastWorld * 59;
                int elapsed = tick - connectionState;
                // Clamping keeps the slide from overshooting the title position once the animation
                // time has passed.
                if (elapsed > 250) elapsed = 250;

                // Linear blend over 250 ms: at elapsed 0 the logo sits at startX, at 250 it sits
                // at 133. For example, with world 2 startX is 192, and at elapsed 125 posX is 66 +
                // 96 = 162.
                posX = 133 * elapsed / 250 + startX * (250 - elapsed) / 250;
            }

            drawFrame(439 + lastWorld, posX, posY, 20, 0);
        }

        if (menuHistory[menuDepth] == 0 && !promptOpen)
        {
            drawFrame(428, 160,
                    24, 17, 0);
        }
        else if (cursorX != -1 && !promptOpen)
        {
            drawTitle();
        }

        if (menuHistory[menuDepth] == 0
                || menuHistory[menuDepth] == 6
                || menuHistory[menuDepth] == 10
                || (menuHistory[menuDepth] >= 7 && menuHistory[menuDepth] <= 8))
        {
            drawFrame(9, 1, 240
                    - getFontHeight(1024), 36, 0);
        }

        if (promptOpen) return;

        // Side arrows are drawn only when the cursor line lies below the top bar.
        if (history[selectedRow] != 6
            && 4 + (menuType != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)) < cursorOffset + getFontHeight(40963))
        {
            drawFrame(23, 10, cursorOffset + (getFontHeight(40963) >> 1), 6, 0);
            drawFrame(23, 310,
                    cursorOffset + (getFontHeight(40963) >> 1), 10, 4);
        }
    }

    private static void resetProgress()
    {
        clearRecords();
        bestScores = null;
        loadRecords();
        bonusUnlocked = false;
        secondBonusUnlocked = false;
        storyUnlocked = false;
        // This clears indices 3 to 91. Index 92, the last stage of world 2's last level slot, is
        // not touched by this loop.
        for (int i = 3; i < 92; i++)
        {
            options[i] = 0;
        }
        saveOptions();
        cellLayer = 0;
        cellCol = 0;
        cellRow = 0;
        checkCellCompletion();
        pushMenu(14);
    }

    public GameView()
    {
        super(false);
    }

    public GameView(MainMidlet currentScreen)
    {
        super(false);
        this.currentScreen = currentScreen;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    // Collision scratch: the 3x3 neighbourhood cache and its per-neighbour marks. The map itself
    // is read at each step, so the map need not be loaded yet.
    private static void initNeighbors() {
        surroundingSpaces = new short[9];
        collisions = new short[9];
        prevSpaceX = -1;
        prevSpaceY = -1;
    }

    private static void freeNeighbors() {
        surroundingSpaces = null;
        collisions = null;
    }

    // Frame of a drawn map object: the tile entry in its field 5.
    private static int getSpriteFrame(int obj) {
        return getTileFrame(objectTable[obj * 10 + 5]);
    }

    /**
     * Collision shape of neighbour k (0..8, row-major around the cached cell): the low byte of the
     * fourth short of the tile entry, or of the entry in field 5 of a shown object. It leaves the
     * entry in lastTileType and the map index in lastSpriteRef for applyMovement.
     */
    private static int tileShapeAt(int k) {
        int entry = surroundingSpaces[k];
        lastSpriteRef = tileIndexAt(prevSpaceX + k % 3 - 1, prevSpaceY + k / 3 - 1);
        if ((entry & 0x4000) != 0) {
            int obj = entry & 0x1fff;
            if (objectTable[obj * 10 + 3] != 256) {
                return 0;
            }
            entry = objectTable[obj * 10 + 5];
        }
        lastTileType = entry & 0xff;
        return spriteIds[(lastTileType << 2) + 3] & 0xff;
    }

    // Launch: the aim direction angle2 scaled by launchPower gives the velocity per step.
    private static void initShip() {
        cameraPos2[2] = (sinTable[(angle2 >> 8) % 360] >> 6) * launchPower >> 10;
        cameraPos2[3] = (cosTable[(angle2 >> 8) % 360] >> 6) * launchPower >> 10;
        initPlayer();
        moveStep = 0;
        restSteps = 0;
        approach = 0;
        angleLatched = false;
        prevSpaceX = -1;
        prevSpaceY = -1;
    }

    // (Re)start of a stage: every object back as loaded, score, items, time and energy reset,
    // then the stage's start entry (label op 3) runs.
    private static void initLevel() {
        for (int i = 0; i < objectCount; i++) {
            objectTable[i * 10 + 3] = 256;
            objectTable[i * 10 + 5] = objectTable[i * 10 + 8];
            int k = objectTable[i * 10 + 9];
            collisionMap[k] = (short) ((collisionMap[k] & 0x8000) | 0x4000 | i);
        }
        objectPtrs = new int[7];
        cameraPos2[10] = 0;
        cameraPos2[12] = 0;
        cameraPos2[13] = 0;
        difficulty2 = 0;
        boostAmount = 0;
        bonusPool = 2400;
        if (lastSelection >= 0) {
            runScript(lastSelection + 1, -1);
        }
    }

    /**
     * One 25 ms step of the ship: boost along a latched direction while energy lasts, the move
     * with collisions, the bounce with gravity, the contact sound; in play also the object under
     * the ship, the clock, and a ship at rest goes back to aiming.
     */
    private static void updateFrame() {
        if ((controlFlags & 16) != 0 && angleLatched) {
            if (boostAmount > 0 && (isKeyDown(131072) || isKeyDown(131074) || isKeyDown(131076) || isKeyDown(131078)
                    || isKeyDown(99) || isKeyDown(101) || isKeyDown(105) || isKeyDown(107))) {
                cameraPos2[2] += sinTable[(angle2 >> 8) % 360] >> 8;
                cameraPos2[3] += cosTable[(angle2 >> 8) % 360] >> 8;
                boostAmount -= 85;
                if (playTime - ringStartTime >= 500) {
                    updateWobble();
                }
            } else {
                angleLatched = false;
            }
        }
        approach = 0;
        moveWithCollision(cameraPos2[0], cameraPos2[1], cameraPos2[2], cameraPos2[3]);
        cameraPos2[0] = screenPosX;
        cameraPos2[1] = screenPosY;
        applyBounce(cameraPos2[2], cameraPos2[3], 0, 160);
        cameraPos2[2] = wallOffX;
        cameraPos2[3] = wallOffY;
        if (approach < 0) {
            fireTrigger(lastTileType, 64);
        }
        if (moveStep < 40) {
            moveStep++;
        }
        if (storyStage != -1) {
            return;
        }
        if (bonusPool > 0) {
            bonusPool--;
        }
        int cell = tileIndexAt((cameraPos2[0] >> 10) + 8 >> 4, (cameraPos2[1] >> 10) + 8 >> 4);
        if ((collisionMap[cell] & 0x4000) != 0) {
            int obj = collisionMap[cell] & 0x1fff;
            runScript(objectTable[obj * 10] > 0 ? objectTable[obj * 10] : objectTable[obj * 10 + 1], obj);
        }
        if (currentScene != 12) {
            return;
        }
        restSteps = approxHypot(cameraPos2[2], cameraPos2[3]) < 400 ? restSteps + 1 : 0;
        if (restSteps > 20) {
            setScene(10);
        }
    }

    /**
     * Runs a script entry: pairs (op, arg) up to -6, or until a message shows. Ops: 1 item target
     * = arg, 2 message strings[arg], 3 wait until scene arg (the main script resumes where it
     * stopped), 4 collect object obj for arg points (success when the target is reached), 5 go to
     * scene arg.
     */
    private static void runScript(int entry, int obj) {
        if (entry <= 0) {
            return;
        }
        int pc = obj < 0 && entry == labelIndex ? entry + 1 + objectPtrs[0] : entry;
        for (; scriptCode[pc] != -6 && !isMessageOpen; pc += 2) {
            int arg = scriptCode[pc + 1];
            switch (scriptCode[pc]) {
            case 1:
                difficulty2 = arg;
                break;
            case 2:
                showMessage(strings[arg], -1);
                break;
            case 3:
                if (currentScene != arg) {
                    return;
                }
                break;
            case 4:
                int cell = objectTable[obj * 10 + 9];
                collisionMap[cell] &= 0x8000;
                objectTable[obj * 10 + 3] = 0;
                cameraPos2[10] += arg;
                cameraPos2[12]++;
                setFocus(arg, (cell % mapWidthTiles) << 14, (cell / mapWidthTiles) << 14);
                fireTrigger(objectTable[obj * 10 + 5], 128);
                if (cameraPos2[12] >= difficulty2) {
                    setScene(20);
                }
                break;
            case 5:
                setScene(arg);
                break;
            }
            if (entry == labelIndex) {
                objectPtrs[0] += 2;
            }
        }
    }

}
