import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable, CommandListener {
    public static short[][] mapData;
    public static byte[] packedData = new byte[52293];
    public static Image[] images = new Image[833];
    public static int[] lookupTable = new int[833];
    public static int bitmapWidth;
    public static int[] pixelBuffer;
    public static int gameMode = 0;
    public static byte[] byteBuffer;
    public static Player soundPlayer;
    public static int speedLimit = 100;
    public static Object[] cacheObjects;
    public static Font fontPlain = Font.getFont(64, 0, 0);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font boldFont2 = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int fillColor;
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
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean frozen;
    public static int rawTime;
    public static int previousTick;
    public static int frameSampleCount;
    public static int averageStep;
    public static int startTime;
    public static int[] frameTimes = new int[4];
    public static byte[] options;
    public static byte[] tableBytes;
    public static short[] fontData;
    public static int[] colorCache;
    public static boolean initialized;
    public static byte defaultVolume;
    public static boolean isLoading;
    public static int dotCounter;
    public static DataInputStream dataStream;
    public static String[] strings = new String[280];
    public static int[] channelVolumes = new int[20];
    public static boolean[] unlocked = new boolean[175];
    public static boolean[] channelActive = new boolean[20];
    public static int pageIndex = 0;
    public static boolean inputReceived;
    public static Graphics graphics;
    public static boolean musicEnabled = false;
    public static boolean confirmPressed;
    public static boolean dirty = false;
    public static Command exitCommand;
    public static boolean busy;
    public static boolean inGame;
    public static boolean keyUpHeld;
    public static boolean fullscreen;
    public static boolean dirty2;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameView instance;
    public static int focusRow;
    public static Object lock = new Object();
    public static boolean idle;
    public static boolean autoPlay;
    public static boolean autoPlayPaused;
    public static int frameCounter2;
    public static int cameraRight;
    public static int coinCount;
    public static int deathCount;
    public static int rewardValue;
    public static String hintText;
    public static boolean isBossActive;
    public static int cursorIndex;
    public static int bottomBarHeight;
    public static int menuIndex;
    public static int attackPower;
    public static int dialogIndex;
    public static int flashY;

    // style bits: 0x7f font id (3 and up are bitmap fonts), 0x200 shadow, 0x400 outline,
    // 0x2000 upper case, 0x4000 lower case, 0x8000 alternate font
    private static void drawText(int style, String text, int x, int y, int anchor) {
        // Only bitmap and alternate fonts take anchors by hand here. For platform fonts the anchor
        // is passed on to drawString instead.
        if ((style & 0x7f) >= 3 || (style & 0x8000) != 0) {
            x -= anchorOffsetX(anchor, textWidth(style, text));
            y -= anchorOffsetY(anchor, fontHeight(style));
        }
        if ((style & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((style & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        // The alternate font path skips the shadow, outline and colour handling below.
        if ((style & 0x8000) != 0) {
            drawAltText(style & ~0x8000, text, x, y);
            return;
        }
        applyFont(graphics, style & 0x7f);
        // The shadow and outline are drawn in fillColor. The caller's colour is restored before
        // the main text, so the text ends up on top.
        int color = graphics.getColor();
        graphics.setColor(fillColor);
        if ((style & 0x200) != 0) {
            if ((style & 0x7f) >= 3) {
                drawBitmapText(style & 0x7f, text, x - 1, y + 1);
            } else {
                graphics.drawString(text, x - 1, y + 1, anchor);
            }
        }
        if ((style & 0x400) != 0) {
            if ((style & 0x7f) >= 3) {
                drawBitmapText(style & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((style & 0x7f) >= 3) {
                drawBitmapText(style & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((style & 0x7f) >= 3) {
                drawBitmapText(style & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((style & 0x7f) >= 3) {
                drawBitmapText(style & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((style & 0x7f) >= 3) {
            drawBitmapText(style & 0x7f, text, x, y);
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int style, String text) {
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
            return bitmapTextWidth(style & 0x7f, text);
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
        target.setFont(fontFor(fontId));
    }

    private static int fontHeight(int style) {
        if ((style & 0x8000) != 0) {
            return altFontHeight(style & ~0x8000);
        }
        int fontId;
        if ((fontId = style & 0x7f) >= 3) {
            // Bitmap font heights are read from tableBytes, starting at offset 1344 for font id 3.
            return tableBytes[1344 + (fontId - 3)];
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

    private static void setClipRect(int x, int y, int width, int height) {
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
        blinkOn = true;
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
            blinkOn = !blinkOn;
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
            tableBytes = new byte[1356];
            readFully(0, 1356, tableBytes);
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

    private static void renderFrame2() {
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
                int boxWidth = (labelWidth = textWidth(0, new StringBuffer().append(strings[18]).append("...").toString()))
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
                drawText(0, text, 160 - (textWidth(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1),
                        120, 36);
                // The loading box is drawn by one paint only; showLoading must set the flag again
                // for the next one.
                isLoading = false;
                return;
            }
            drawOverlay();
            return;
        }
        if (!inGame) {
            drawMenu();
            return;
        }
        drawGame();
    }

    private static void updateWhenReady(int stage, int offset) {
        if (!initialized) {
            return;
        }
        updateTiming();
        drawLoadingProgress();
    }

    private static void showLoading() {
        isLoading = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (autoPlay && !autoPlayPaused) {
            // Sends a key press worked out from fontData[25] when autoPlay is on and not paused.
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
        if (autoPlay && !autoPlayPaused) {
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
        pageIndex = 0;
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
        // is added.
        if (pageIndex >= 19) {
            resetKeys();
        }
        keyCode += 50;
        channelVolumes[pageIndex] = keyCode;
        channelActive[pageIndex] = true;
        pageIndex += 1;
    }

    public final void keyReleased(int i) {
        if (i + 50 >= 175) return;
        if (i < -50) return;

        inputReceived = true;
        if (pageIndex >= 19) {
            resetKeys();
        }
        i += 50;
        channelVolumes[pageIndex] = i;
        channelActive[pageIndex] = false;
        pageIndex += 1;
    }

    private static void processKeys() {
        for (int i = 0; i < pageIndex; i++) {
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
        }
        pageIndex = 0;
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
        confirmPressed = false;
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
        renderFrame2();
        // Tells the waiting loops in waitForPaint and run that the frame is done.
        confirmPressed = true;
    }

    private static void waitForPaint() {
        if (!confirmPressed) {
            return;
        }

        dirty2 = false;
        keyUpHeld = true;
        instance.requestRepaint();

        // This busy-waits with yield until paint sets confirmPressed, so it must never run on the
        // thread that paints.
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!confirmPressed);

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
        confirmPressed = true;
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
                    if (!tickScroll()) {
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
                        if (confirmPressed && !inputReceived) {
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
}
