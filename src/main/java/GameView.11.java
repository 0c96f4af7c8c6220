import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener
{
    public final static int MAX_WIDTH = 320;
    public final static int TOOL_BAR_HEIGHT = 84;

    public static short[][] mapData;
    public static int[] lookupTable = new int[833];
    public static int[] dataTable;
    public static int frameNumber = 0;
    public static int scrollSpeed = 100;
    public static Object[] cacheObjects;
    public static boolean initDone = false;
    public static Font font2 = Font.getFont(0, 0, 8);
    public static int fillColor;
    public static int screenMode;
    public static int tick;
    public static int frameDelta;
    public static boolean busyFlag;
    public static int scrollY;
    public static int scrollX;
    public static int[] colorSlots = new int[4];
    public static byte[] cellGrid;
    public static byte[] cellFlags;
    public static short[] fontData;
    public static int[] indexTable;
    public static int lastX;
    public static String[] strings = new String[280];
    public static boolean[] unlocked = new boolean[175];
    public static int positionX = 0;
    public static Graphics graphics;
    public static boolean soundDisabled;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameView instance;
    public static int positionY;
    public static boolean idle;
    public static boolean isGameOver;
    public static boolean autoPlayPaused;
    public static int scrollOffset;
    public static int[] menuHistory = new int[9];
    public static int[] history = new int[30];
    public static int health;
    public static int maxHealth;
    public static int selectedIndex;
    public static int layoutMode;
    public static int cursorX;
    public static int cursorOffset;
    public static int frameCount;
    public static int selectionState;
    public static int hudY;
    public static int hudW;
    public static int columnIndex;
    public static int focusY;
    public static int[] sinTable;
    public static int bufferIndex;
    public static int fadeLevel;
    public static short[] collisionMap;
    public static short[] spriteIds;
    public static int tableIndex;
    public static int[] animLimit;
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
    public static int bonusCount;
    public static boolean introShown;
    public static int[] mapRevealed;
    public static int achievementCount;
    public static int choiceCount;
    public static int lastStarTotal;
    public static int[] layout;
    public static boolean resultPending;
    public static boolean hasPendingMove;
    public static int cellRow;
    public static int cellCol;
    public static int cellLayer;
    public static int hintCol;
    public static int hintValue;
    public static int hintTimer;
    public static boolean allCellsFilled;
    public static boolean allCellsFriendly;
    public static boolean canOpenBonus;
    public static boolean bonusUnlocked;
    public static boolean isVibrating;
    public static boolean isScreenshot;
    public static boolean isRecording;
    public static int lastWorld;
    public static boolean soundPlayed;
    public static boolean needsRefresh;
    public static int connectionState;
    public static boolean worldAnimating;
    public static int countStarsTotal;
    public static int currentWorld;

    private static void updateSelectionArrows()
    {
        graphics.setColor(0xFFCC00);

        drawLayout(columnIndex, hudY, hudW, focusY);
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
        hasPendingMove = false;
        isRecording = false;
        lastWorld = 0;
        soundPlayed = false;
        // The unlock flags are recomputed only when a refresh was requested. The bonus
        // additionally requires canOpenBonus.
        if (needsRefresh)
        {
            bonusUnlocked = false;
            isVibrating = false;
            isScreenshot = false;
            updateProgressFlags();
            if (allCellsFilled) isScreenshot = true;
            if (allCellsFriendly) isVibrating = true;
            if (allCellsFriendly && canOpenBonus) bonusUnlocked = true;
            needsRefresh = false;
        }
    }

    private static void handleKeyAction(int k2)
    {
        // The unlock menus 16 to 21 are chosen by whether the reward is already unlocked or its
        // condition is met. The locked variant is 19, 20 or 21, and the open variant is 16, 17 or
        // 18.
        if (k2 == 32)
        {
            if (!isScreenshot && !allCellsFilled)
            {
                pushMenu(21);
                return;
            }
            resetGame();
            pushMenu(18);
            return;
        }

        if (k2 == 31)
        {
            if (!isVibrating && !allCellsFriendly)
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
            isGameOver = true;
        }
        if (k2 == 9)
        {
            resultPending = true;
            isGameOver = true;
            refreshChecksum();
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
            setGameMode(5);
            isGameOver = true;
        }

        if (k2 == 28)
        {
            resetGame2();
        }
    }

    private static void drawStageCard(int aLoc, int zoneId)
    {
        idle = false;

        int catId = findItemIndex(menuHistory[health], zoneId);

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
            if (maxHealth == catId)
            {
                // The phase advances 45 degrees per star and with tick / 4. The absolute sine,
                // scaled by 23 and shifted 17 bits, gives an upward offset of a few pixels.
                y = -absValue(
                        sinTable[(nJ * 45 + (tick >> 2))
                                % 360]) * 23 >> 17;
            }

            drawFrame(37 + cellGrid[3 + cellRow * 6 * 5 + catId * 5 + nJ],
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
                    total += cellGrid[3 + world * 6 * 5 + level * 5 + stage];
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
        resetMenuState();
        if (menu == 0 && !introShown)
        {
            playIntro();
        }
        if (menu != 5)
        {
            resetScroll();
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
            updateProgressFlags();
            int total = getStarTotal();
            int found = 1;
            // The cursor only moves when the star total changed and the played stage earned at
            // least one star; otherwise found stays 1 and the same stage is reselected.
            if (lastStarTotal != total && cellGrid[3 + cellRow * 6 * 5 + cellCol * 5 + cellLayer] > 0)
            {
                int count = layout[cellRow * 108 + cellCol * 18 + 1];
                found = 0;
                // The star count this stage held before the run: the current cell value minus the
                // stars just gained. With a cell at 2 and a total up by 1, the hint shows 1 and
                // blinks for 2000 ms.
                hintValue = cellGrid[3 + cellRow * 6 * 5 + cellCol * 5 + hintCol] - (total - lastStarTotal);
                hintTimer = 2000;
                // move the cursor to the next empty stage, else to the next one-star stage
                for (int i = 0; i < count; i++)
                {
                    // Scanning starts at the current stage and wraps modulo count, so with count 5
                    // and cellLayer 3 the order is 3, 4, 0, 1, 2.
                    if (cellGrid[3 + cellRow * 6 * 5 + cellCol * 5 + (cellLayer + i) % count] == 0)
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
                        if (cellGrid[3 + cellRow * 6 * 5 + cellCol * 5 + (cellLayer + i) % count] == 1)
                        {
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
            if (hasPendingMove)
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
            if (!isVibrating && allCellsFriendly)
            {
                fontData[1718] = 0;
                applyItemAction(31, 1);
                isVibrating = true;
                resultPending = false;
            }
            if (!isScreenshot && allCellsFilled)
            {
                fontData[1722] = 0;
                applyItemAction(32, 1);
                isScreenshot = true;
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
                        maxHealth = next;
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
                        maxHealth = cellCol;
                    }
                    else
                    {
                        maxHealth = cellCol;
                    }
                }
                isRecording = false;
            }
            resultPending = false;
        }
        if (menu == 6)
        {
            maxHealth = cellRow;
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
                    maxHealth = cellCol;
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
        int cy = 4 + (layoutMode != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3));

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
                            + cellGrid[3 + cellRow * 6 * 5 + cellCol * 5 + nI],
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
                    + cellGrid[3 + cellRow * 6 * 5 + cellCol * 5 + cellLayer],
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
            drawString(best, 160 + (width >> 1), textY, 24);
        }

        drawSoftKeys(4, 5);
    }

    private static void drawMenu(int menu)
    {
        switch (menu)
        {
            case 5:
                drawResultsPanel();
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
                drawAchievements();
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
                    hasPendingMove = false;
                    applyItemAction(14, 1);
                }
                else if (isKeyInGroup(keyCode, 43))
                {
                    hasPendingMove = false;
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
                // An achievementCount of 99 is the state in which select leaves the screen. Any
                // other value starts loadLevel(99) on select instead.
                if (isKeyInGroup(keyCode, 393241) && achievementCount == 99)
                {
                    stopAllSounds();
                    applyItemAction(10, 1);
                }
                if (achievementCount == 99)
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
            countStarsTotal = 0;
            currentWorld = 0;
            // Cells with value 1 are tallied in currentWorld and cells with value 2 in
            // countStarsTotal. The tier uses a weighted sum where a 2 counts double.
            for (int nI = 0; nI < 3; nI++)
            {
                for (int nJ = 0; nJ < 6; nJ++)
                {
                    for (int nK = 0; nK < 5; nK++)
                    {
                        byte cell = cellGrid[3 + nI * 6 * 5 + nJ * 5 + nK];
                        if (cell == 1)
                            currentWorld++;
                        else if (cell == 2) countStarsTotal++;
                    }
                }
            }
            bonusCount = 0;
            initBuffers();
            initTable();
            drawTextInBox(
                    40964,
                    strings[75 + getTierIndex(countStarsTotal * 2 + currentWorld)],
                    10, 4 + (layoutMode != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)) + 2,
                    300,
                    239 - getFontHeight(0)
                            - (4 + (layoutMode != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3))) + 2,
                    0, 0, 8, true);

            if (!isRecording)
            {
                playSound(1, 128, 1);
            }
            return;
        }
        if (aT == 17)
        {
            setScene(95);
            return;
        }
        if (aT == 16)
        {
            setScene(94);
            return;
        }
        // Menus 19, 20 and 21 map to scenes 91, 92 and 93.
        if (aT >= 19 && aT <= 21)
        {
            setScene(91 + (aT - 19));
        }
    }

    private static void drawCurrentScreen()
    {
        // The results and achievement screens draw their own background, so the shared backdrop is
        // skipped for them.
        if (menuHistory[health] == 5) return;

        if (menuHistory[health] == 18
                && achievementCount != 99) return;

        fillGradientRect(0, 0, MAX_WIDTH, 240, 0x32B8FF, 0xB9E7FF, 32);

        if (menuHistory[health] == 6)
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
            int bCy = -15 + (4 + (layoutMode != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)) - -15 >> 1);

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
                    160, 4 + (layoutMode != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)),
                    17);

            drawText(
                    40964,
                    strings[32 + lastWorld * 2],
                    160,
                    4 + (layoutMode != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3))
                            + getFontHeight(40963), 17);

            drawSoftKeys(bLocker ? 4 : -1, 5);
        }
        if ((menuHistory[health] >= 7
                && menuHistory[health] <= 9)
                || menuHistory[health] == 10)
        {
            int posX = 133;
            int posY = -15 + (4 + (layoutMode != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)) - -15 >> 1);

            // slide the world logo from its place in the world list to the title position
            if (menuHistory[health] == 7
                    || (menuHistory[health] == 9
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

        if (menuHistory[health] == 0 && !autoPlayPaused)
        {
            drawFrame(428, 160,
                    24, 17, 0);
        }
        else if (cursorX != -1 && !autoPlayPaused)
        {
            drawTitle();
        }

        if (menuHistory[health] == 0
                || menuHistory[health] == 6
                || menuHistory[health] == 10
                || (menuHistory[health] >= 7 && menuHistory[health] <= 8))
        {
            drawFrame(9, 1, 240
                    - getFontHeight(1024), 36, 0);
        }

        if (autoPlayPaused) return;

        // Side arrows are drawn only when the cursor line lies below the top bar.
        if (history[maxHealth] != 6
            && 4 + (layoutMode != 1 ? TOOL_BAR_HEIGHT : 8 + getFontHeight(3)) < cursorOffset + getFontHeight(40963))
        {
            drawFrame(23, 10, cursorOffset + (getFontHeight(40963) >> 1), 6, 0);
            drawFrame(23, 310,
                    cursorOffset + (getFontHeight(40963) >> 1), 10, 4);
        }
    }

    private static void resetGame2()
    {
        resetRecords();
        mapRevealed = null;
        resetStats();
        bonusUnlocked = false;
        isVibrating = false;
        isScreenshot = false;
        // This clears indices 3 to 91. Index 92, the last stage of world 2's last level slot, is
        // not touched by this loop.
        for (int i = 3; i < 92; i++)
        {
            cellGrid[i] = 0;
        }
        cellLayer = 0;
        cellCol = 0;
        cellRow = 0;
        updateProgressFlags();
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
}
