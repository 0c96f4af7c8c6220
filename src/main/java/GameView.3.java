import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener
{
     public static short [][]mapData;
     public static byte [] packedData = new byte[52293];
     public static int [] lookupTable = new int[833];
     public static int bitmapHeight;
     public static int [] pixelBuffer;
     public static int frameCounter = 0;
     public static int _loadingProgressState = 0;
     public static int speedLimit = 100;
     public static Object[] cacheObjects;
     public static boolean inMenu2 = false;
     public static  Font fontPlain = Font.getFont(64, 0, 0);
     public static  Font boldFont = Font.getFont(64, 1, 16);
     public static  Font smallFont = Font.getFont(0, 0, 8);
     public static int fillColor;
     public static Graphics cachedGraphics = null;
     public static int clipX;
     public static int clipY;
     public static int clipWidth;
     public static int clipHeight;
     public static int frameIndex;
     public static int frameCount;
     public static int frameDelta;
     public static boolean isPaused;
     public static int lastBlinkTime;
     public static boolean frozen;
     public static int averageStep;
     public static int[] colorSlots = new int[4];
     public static  byte[] cellGrid;
     public static byte[] cellFlags;
     public static short[] fontData;
     public static byte defaultVolume;
     public static boolean isLoading;
     public static int dotCounter;
     public static String[] strings = new String[280];
     public static int pageIndex = 0;
     public static Graphics graphics;
     public static boolean busy;
     public static boolean dirty;
     public static int focusRow;
     public static boolean idle;
     public static boolean isGameOver;
     public static boolean autoPlay;
     public static boolean autoPlayPaused;
     public static boolean handleKey;
     public static boolean hasInitMenus;
     public static int dialogTarget; 
     public static String currentText;
     public static int[] menuHistory = new int[9];
     public static int[] directionCounts = new int[9];
     public static int[] history = new int[30];
     public static int health;
     public static int maxHealth;
     public static int cameraBottom;
     public static int defense;
     public static int cursorX;
     public static int cursorY;
     public static int cameraX;
     public static int cameraY;
     public static int hasPendingScroll;
     public static int damage;
     public static int cursorOffset;
     public static int dialogPage;
     public static short[] lineOffsets = new short[250];
     public static int charWidth;
     public static int lineTotal;
     public static int dropCount;
     public static int healthPoints;
     public static int layoutLines;
     public static int alignMode;
     public static int cameraY2;
     public static int focusY;
     public static int offsetY;
     public static int animFrame;
     public static int animTimer;
     public static int tick;
     public static int bottomMargin;

       private static void resetMenuState() {
        autoPlay = true;
        cameraX = -1;
        handleKey = false;
        hasInitMenus = false;
        cursorX = -1;
        cameraY = -1;
        cursorOffset = -1;
        autoPlayPaused = false;
    }

    private static void showGameMenu() {
        if (autoPlay) {
            loadImageGroup(1);
            loadStrings(1);
            cellGrid[0] = 0;
            canActivate(7);
            return;
        }
        isGameOver = false;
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
        loadSoundGroup(1);
        if (!hasInitMenus) {
            resetFrameFlags();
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
        if (autoPlay) {
            if (!autoPlayPaused) {
                if (!handleKey) {
                    startGame();
                    handleKey = true;
                }
                updateIntro();
            }
            dirty = true;
            return true;
        }
        if (isGameOver) {
            return false;
        }
        // The two loops keep the selected row inside the visible window of damage rows starting at
        // cursorY. Scrolling up puts the cursor at the top row, and scrolling down puts it at the
        // bottom row.
        while (cursorY > maxHealth) {
            cursorY--;
        }
        while (cursorY + damage <= maxHealth) {
            cursorY++;
        }
        if (defense == 0 || defense == 5) {
            int fontSize = getFontHeight(40963);
            if (defense == 5) {
                fontSize = getPanelHeight();
            }
            // Top of the list area plus the rows scrolled past the cursor. With defense 0, rows 16
            // high, maxHealth 5 and cursorY 2: 4 + 84 + 3 * 16 = 136.
            cursorOffset = 4 + (defense != 1 ? 84 : 8 + getFontHeight(3)) + (maxHealth - cursorY) * fontSize;
        } else {
            cursorOffset = -1;
        }
        // A confirmation prompt hides the cursor marker.
        if (autoPlayPaused) {
            cursorOffset = -1;
        }
        dirty = true;
        return true;
    } 
    private static boolean canActivate(int index) {
        // Menu entries are four shorts starting at fontData[1592]: kind, argument, state, string
        // index. Slot +1 here is the argument, read as a confirmation type; 1 means the action
        // needs a yes/no prompt first.
        short type = fontData[1592 + (index * 4 + 1)];
        // The prompt opens only when none is already showing, so a confirmed action re-entering
        // through command 11 falls through and returns true.
        if (!autoPlayPaused && type == 1) {
            autoPlayPaused = true;
            dialogTarget = index;
            // Index 1 marks the placeholder in strings[3] that is replaced by the entry's own
            // label.
            currentText = replacePlaceholder(strings[3], strings[fontData[1592 + (index * 4 + 3)]], 1);
            layoutText(40963, currentText, 300, 239 - getFontHeight(0) - (4 + (defense != 1 ? 84 : 8 + getFontHeight(3))), false);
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
            cellGrid[arg] = (byte) (1 - cellGrid[arg]);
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
            if (arg == 0 && cellGrid[arg] == 0) {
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
            isGameOver = true;
        }
        if (command == 5) {
            updateScreen();
        }
        if (command == 10) {
            popMenu();
        }
        if (command == 11) {
            // Command 11 is the prompt's yes: the stored entry is replayed. autoPlayPaused is
            // cleared only after the replay, so canActivate lets it through instead of prompting
            // again.
            applyItemAction(dialogTarget, 1);
            autoPlayPaused = false;
        }
        if (command == 12) {
            autoPlayPaused = false;
        }
        if (command == 7) {
            cellGrid[1] = defaultVolume;
            // A stored default of 0 would leave sound on but silent, so 40 is used as a fallback.
            if (cellGrid[1] == 0) {
                cellGrid[1] = 40;
            }
            cellGrid[0] = 1;
            setVolume(cellGrid[1]);
            loadSounds();
        }
    }


    private static void handleKeyInput(int keys) {
        if (isGameOver) {
            return;
        }
        if (autoPlayPaused) {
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
        if (autoPlay) {
            // Leaving the intro needs handleKey, set once startGame has run in refreshLayout, so a
            // key press before the first frame is ignored.
            if (handleKey && isKeyInGroup(keys, 458785)) {
                autoPlay = false;
                unloadImageGroup(1);
                clearStrings(1);
                showGameMenu();
                resetKeys();
            }
            return;
        }
        switch (defense) {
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
                    lastBlinkTime = frameCount;
                    maxHealth += step;
                    if (maxHealth < 0) {
                        maxHealth = cameraBottom - 1;
                    }
                    if (maxHealth >= cameraBottom) {
                        maxHealth = 0;
                    }
                    short next;
                    // History holds entry ids, so state lives at fontData[1592 + id*4 + 2].
                    if ((next = fontData[1592 + (history[maxHealth] * 4 + 2)]) == 0) {
                        step = 0;
                    }
                }
                int item = history[maxHealth];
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
                handlePageKeys(keys, menuHistory[health]);
                if (isKeyInGroup(keys, 131093) || isKeyInGroup(keys, 131095)) {
                    isPaused = true;
                    lastBlinkTime = frameCount;
                }
                return;
            default:
                break;
        }
        if (isKeyInGroup(keys, 43)) {
            // Back at the root menu runs command 8 (quit) while busy, otherwise command 5.
            if (health == 0) {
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
        health = -1;
    }
    
    private static void loadMenuItem() {
        int item = menuHistory[health];
        // fontData[1570 + item] gives the offset of the item's record at 1473: type, title string,
        // entry count, then the entries.
        short offset = fontData[1570 + item];
        defense = fontData[1473 + offset];
        cursorX = fontData[1473 + (offset + 1)];
        cameraBottom = 0;
        cursorY = 0;
        // Rows that fit between the title area and the soft-key line. This first value is
        // overwritten just below.
        damage = (239 - getFontHeight(0) - (4 + (defense != 1 ? 84 : 8 + getFontHeight(3)))) / getFontHeight(40963);
        if (defense == 5) {
            damage = (239 - getFontHeight(0) - (4 + (defense != 1 ? 84 : 8 + getFontHeight(3)))) / getPanelHeight();
        } else {
            damage = (239 - getFontHeight(0) - (4 + (defense != 1 ? 84 : 8 + getFontHeight(3)))) / getFontHeight(40963);
        }
        if (defense == 0 || defense == 5) {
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
            if (fontData[1592 + (history[maxHealth] * 4 + 2)] != 0 && firstSelectable > -1) {
                maxHealth = firstSelectable;
            }
        } else if (defense == 1) {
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
            layoutText(40963, text, 300, 239 - getFontHeight(0) - (4 + (defense != 1 ? 84 : 8 + getFontHeight(3))), false);
            hasPendingScroll = 0;
            // A text page counts as a single row.
            cameraBottom++;
        } else if (defense == 2) {
            showResults(item);
        }
        updateStageState(item);
    }
    
    private static void pushMenu(int item) {
        // Saves the parent's selection so popMenu can restore it. health is the stack depth and -1
        // means empty. menuHistory and directionCounts hold 9 levels, so deeper nesting overflows
        // them.
        if (health >= 0) {
            directionCounts[health] = maxHealth;
        }
        health++;
        menuHistory[health] = item;
        maxHealth = 0;
        loadMenuItem();
    }

    private static void popMenu() {
        // No check at depth 0. Callers pop only when health > 0.
        health--;
        maxHealth = directionCounts[health];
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
        if (autoPlayPaused) {
            drawCurrentScreen();
            // The list area starts at y 88, or lower by a small-font line plus 8 for text pages
            // (defense 1).
            int rowY = 4 + (defense != 1 ? 84 : 8 + getFontHeight(3));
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
        if (autoPlay) {
            drawIntro();
            drawSoftKeys(57, -1);
            return;
        }
        idle = true;
        drawCurrentScreen();
        int rowY = 4 + (defense != 1 ? 84 : 8 + getFontHeight(3));
        int softLeft = -1;
        int counter = 0;
        boolean hasPrev = false;
        boolean hasNext = false;
        int softRight;
        // The right soft key is back inside submenus. At the root it is quit while busy, otherwise
        // string 7.
        if (health > 0) {
            softRight = 5;
        } else if (busy) {
            softRight = 8;
        } else {
            softRight = 7;
        }
        switch (defense) {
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
                        if (cellGrid[value] == 1) {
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
                            drawVolumeBar(valueX, rowY, defaultRowWidth(), getFontHeight(40963), cellGrid[1]);
                        } else {
                            drawVolumeBar(valueX, rowY, defaultRowWidth(), getFontHeight(40963), cellGrid[value]);
                        }
                    }
                    if (flags == 1) {
                        color = 6710886;
                    } else if (i == maxHealth) {
                        color = 16777215;
                        if (kind == 4) {
                            softLeft = 6;
                        } else if (kind == 5) {
                            if (value == 0) {
                                int on = 0;
                                if (cellGrid[1] != 0) {
                                    on = 1;
                                }
                                // The left key shows strings[9] or [10] depending on whether the
                                // level is non-zero.
                                softLeft = on + 9;
                            } else {
                                int on = 0;
                                if (cellGrid[value] != 0) {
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
                    drawText(i == maxHealth ? 40964 : 40963, label, labelX, rowY, 17);
                    if ((kind == 5 || kind == 6) && i == maxHealth) {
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
                drawLayout(40963, 10, 4 + (defense != 1 ? 84 : 8 + getFontHeight(3)), hasPendingScroll);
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
                drawScreenOverlay(menuHistory[health]);
                break;
            case 5:
                for (int i = cursorY; i < cameraBottom && i - cursorY < damage; i++) {
                    int base = history[i] * 4;
                    short kind = fontData[1592 + base];
                    short flags;
                    // Disabled rows (state 1) never set the left soft key.
                    if ((flags = fontData[1592 + (base + 2)]) != 1 && i == maxHealth) {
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
                if ( cellGrid[ 1] > 0) {
                     cellGrid[ 1] = 0;
                } else {
                     cellGrid[ 1] = 64;
                }
            } else if (delta > 0) {
                // Volume steps by 8 in 0..64 and wraps at both ends: 64 + 8 goes to 0 and 0 - 8
                // goes to 64.
                if (( cellGrid[ 1] += 8) > 64) {
                     cellGrid[ 1] = 0;
                }
            } else if (( cellGrid[ 1] -= 8) < 0) {
                 cellGrid[ 1] = 64;
            }
            // Slot 0 (sound on) follows whether the volume is non-zero.
            if ( cellGrid[ 1] == 0) {
                 cellGrid[ 0] = 0;
            } else {
                 cellGrid[ 0] = 1;
                 loadSounds();
            }
            setVolume( cellGrid[ 1]);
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
        wrapText(-1, font, text, x - 2, y, wrap, true);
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
        cameraY2 = charWidth - 1;
    }

}
