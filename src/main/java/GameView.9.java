import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameView extends GameCanvas implements Runnable, CommandListener {
    public static short[][] shortTables;
    public static int[] intTable = new int[833];
    public static int[] intValues;
    public static Player player;
    public static Object[] resources;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int drawMode;
    public static int frameTick;
    public static int gameTime;
    public static int frameDelta;
    public static boolean enabledFlag;
    public static byte[] cellGrid;
    public static short[] shortData;
    public static int currentState;
    public static String[] strings = new String[280];
    public static boolean[] flags = new boolean[175];
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream inputStream;
    public static boolean activeFlag;
    public static boolean pendingFlag;
    public static boolean readyFlag;
    public static int[] sinTable;
    public static short[] spriteIds;
    public static short[] frameData;
    public static int[] intBuffer;
    public static int savedTime;
    public static int lastKey;
    public static int cursorX;
    public static int[] cameraPos2;
    public static int cursorY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int loadProgress;
    public static int difficulty2;
    public static int bonusPool;
    public static int boostAmount;
    public static boolean inputPending;
    public static boolean inLevel;
    public static int inventorySize;
    public static int inventoryIndex;
    public static int coinsA;
    public static int coinsBase;
    public static int phaseDelay;
    public static int shopCount;
    public static int shopPrice;
    public static int craftIndex;
    public static int craftCount;
    public static int stageCount;
    public static boolean isShopOpen;
    public static int maxCoins;
    public static boolean isFirst;
    public static byte difficulty;
    public static boolean isHelpOpen;
    public static int displayCoins;
    public static boolean isCounting;
    public static boolean bonusReady;
    public static boolean isPauseOpen;
    public static boolean isLocked;
    public static int endTime;
    public static int mapTimer;
    public static int[] mapRevealed;
    public static int[] layout;
    public static boolean hasPendingMove;
    public static int cellRow, cellCol, cellLayer;

    /**
     * Prepares the result sequence for the level at (cellRow, cellCol, cellLayer). The cellGrid
     * value is read as the level's count, and a count of zero marks a first result.
     */
    private static void setupLevel() {
        stageCount = cellGrid[3 + cellRow * 30 + cellCol * 5 + cellLayer];
        craftCount = stageCount;
        coinsA = cameraPos2[10];
        coinsBase = 0;
        maxCoins = getBest(cellRow, cellCol, cellLayer);
        inLevel = true;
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

            int stars = countStars();
            bonusReady = countNewStars(stars, stars + starGain) != 0;
        }

        if (bonusPool > 0) {
            // cameraPos2[10] is the running total. It receives the same bonus amounts that
            // advanceState later shows counting into coinsA.
            cameraPos2[10] += bonusPool / 4 / 10 * 10;
        }

        int timeBonus = 1000 * boostAmount / 17000;
        if (timeBonus < 0) {
            timeBonus = 0;
        }

        if (timeBonus > 1000) {
            timeBonus = 1000;
        }

        // Same 0..1000 clamp as case 4 of advanceState. For example, boostAmount 34000 would give
        // 2000 and is capped to 1000.
        cameraPos2[10] += timeBonus * 1000 / 1000;
        if (craftCount == 0) {
            craftCount = 1;
        }

        phaseDelay = 1000;
        inventoryIndex = 0;
        difficulty = 1;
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
    private static void handleKey(int key) {
        if(isKeyInGroup(key, 393224)) {
            if((difficulty < 7)) {
                advanceTo(7);
            } else {
                if(bonusReady) {
                    difficulty = 9;
                    bonusReady = false;
                } else {
                    checkChecksum();
                    inputPending = false;
                    hasPendingMove = true;
                    inLevel = false;
                }
            }
        } else {
            if(isKeyInGroup(key, 43) && (difficulty >= 7)) {
                setScene(5);
                inLevel = false;
            }
        }

    }

    /**
     * Steps the result sequence synchronously until difficulty reaches the given phase or the
     * sequence finishes (isShopOpen). isLocked is held for the whole run so the skipped count-up
     * steps leave mapTimer alone.
     */
    private static void advanceTo(int phase) {
        isLocked = true;
        if(difficulty < phase) {
            // advanceState must keep raising difficulty or set isShopOpen; a phase the switch
            // never reaches would loop here forever.
            while(difficulty < phase && !isShopOpen) {
                advanceState();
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
                    advanceState();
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
     * best score. phaseDelay is the wait in ms before the next step, and difficulty selects what
     * drawHud shows.
     */
    private static void advanceState() {
        switch(inventoryIndex) {
            case 0:
                difficulty = 2;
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
                difficulty = 3;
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
                        if(frameTick > mapTimer) {
                            // mapTimer is pushed 150 ticks ahead at most once per 150 ticks while
                            // counting, and never while advanceTo is fast-forwarding.
                            mapTimer = frameTick + 150;
                        }
                    }
                } else {
                    ++inventoryIndex;
                    phaseDelay = 1000;
                    isHelpOpen = true;
                }
                break;
            case 4:
                difficulty = 6;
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
                        if(frameTick > mapTimer) {
                            mapTimer = frameTick + 150;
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
                difficulty = 4;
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
                        if(frameTick > mapTimer) {
                            mapTimer = frameTick + 150;
                        }
                    }
                } else {
                    ++inventoryIndex;
                    phaseDelay = 500;
                    isHelpOpen = true;
                }
                break;
            case 8:
                difficulty = 7;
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
                difficulty = 8;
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
                        if(frameTick > mapTimer) {
                            mapTimer = frameTick + 150;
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

    private static void drawHud() {
        int elapsed;
        if((elapsed = gameTime - inventorySize) < 0) {
            elapsed = 0;
        }

        // Blinks at 200 ms for the first second after each step, then stays on.
        boolean blinkOn = elapsed > 1000 || (elapsed / 200 & 1) == 0;
        // after the result appears, the shown score alternates between current and best
        boolean showCurrent = difficulty != 7 || gameTime - endTime < 1500 || ((gameTime - endTime - 1500) / 1000 & 1) == 0;
        drawPanel(true);
        drawMode = 0;
        if(difficulty == 9) {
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

            if(difficulty == 2 && craftCount == 1 && craftIndex == shopPrice) {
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
            if(difficulty == 1) {
                drawText(40963, strings[154] + " " + (cellLayer + 1), 160, (239 - getFontHeight(0)) / 2 - 28 + 13 + 2 - getFontHeight(40963) / 2, 17);
                drawText(40963, strings[155], 160, (239 - getFontHeight(0)) / 2 + 2 + 13 - 2 - getFontHeight(40963) / 2, 17);
            } else {
                String message = null;
                switch(difficulty) {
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

                switch(difficulty) {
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
                                    + (sinTable[((hash(i * 19) >> 1) + (frameTick >> 3)) % 360] * 10 >> 16);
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
                    if(difficulty == 7 || difficulty == 8) {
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
        if(difficulty < 7) {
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
        mapRevealed = new int[90];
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
                            mapRevealed[group * 5 * 6 + level * 5 + stage] = inputStream.readInt();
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
                        mapRevealed[group * 5 * 6 + level * 5 + stage] = defaultScore;
                    }
                }
            }
        }

    }

    private static void recordBest(int group, int level, int stage, int score) {
        // Only higher scores are kept, and equal scores do not replace the stored best.
        if (score > mapRevealed[group * 5 * 6 + level * 5 + stage]) {
            mapRevealed[group * 5 * 6 + level * 5 + stage] = score;
        }

    }

    private static int getBest(int group, int level, int stage) {
        return mapRevealed[group * 5 * 6 + level * 5 + stage];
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
                        saveOut.writeInt(mapRevealed[group * 5 * 6 + level * 5 + stage]);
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
}
