import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener {

    public static short[][] shortTables;
    public static byte[] packedData = new byte[52293];
    public static int[] lookupTable = new int[833];
    public static int bitmapHeight;
    public static int[] pixelBuffer;
    public static int speedLimit = 100;
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int fillColor;
    public static int tick;
    public static int gameTime;
    public static int[] colorSlots = new int[4];
    public static byte[] cellGrid;
    public static byte[] cellFlags;
    public static short[] fontData;
    public static int[] colorCache;
    public static boolean isLoading;
    public static String[] strings = new String[280];
    public static boolean inputReceived;
    public static Graphics graphics;
    public static boolean musicEnabled = false;
    public static boolean busy;
    public static boolean inGame;
    public static boolean idle;
    public static int cursorX;
    public static int cursorY;
    public static String statusText;
    public static short[] layoutRuns = new short[1500];
    public static short[] lineOffsets = new short[250];
    public static int cellSize;
    public static int frameCount;
    public static int lineTotal;
    public static int dropCount;
    public static int bonusTimer;
    public static int currentStyle;
    public static int cameraRight;
    public static int alignMode;
    public static int coinCount;
    public static int deathCount;
    public static int rewardValue;
    public static String hintText;
    public static boolean isBossActive;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int armyStrength;
    public static int columnIndex;
    public static int focusY;
    public static boolean isGameOver2;
    public static int[] sinTable;
    public static int[] cosTable;
    public static Random random;
    public static short[] spriteIds;
    public static int bulletCount;
    public static int[] ambientLevels;
    public static int[] animLimit;
    public static int cameraPos;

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
                    showLoadingDialog();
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

            // A space adds width only between words, never at the start of a line. Runs of spaces
            // collapse into one.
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
        bonusTimer = totalHeight;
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
        layoutTextForBox(styleId, text, w - (padX << 1), h - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = w - (padX << 1);
        boxHeight = h - (padY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        // Text shorter than the box is centred vertically by default.
        if((textHeight = bonusTimer) < boxHeight) {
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

    private static int measureText2(int fontId, String text) {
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
            x += textWidth(fontId, text.substring(i, i + 1));
        }

    }

    private static int textWidth(int fontId, String text) {
        return measureText(fontId, text);
    }

    private static int fontHeight(int fontId) {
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
        if(bulletCount != mode) {
            switch(bulletCount) {
            case 1: // '\001'
                shiftSpriteIds(-getTrackOffset(bulletCount));
                unloadImageGroup(6);
                break;

            case 2: // '\002'
                shiftSpriteIds(-getTrackOffset(bulletCount));
                unloadImageGroup(4);
                break;

            case 3: // '\003'
                shiftSpriteIds(-getTrackOffset(bulletCount));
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
            bulletCount = mode;
        }
    }

    private static void updateSceneOffsets() {
        // All 32 entries are recomputed from the current cameraPos on each call.
        for(int i = 0; i < 32; i++) {
            ambientLevels[i] = cameraPos - animLimit[i];
        }

    }
}
