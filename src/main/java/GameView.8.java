import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener {
    public static short[][] mapData;
    public static boolean palettesLoaded = false;
    public static int[] lookupTable = new int[833];
    public static int[] pixelBuffer;
    public static Object[] cacheObjects;
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int fillColor;
    public static int tick;
    public static int gameTime;
    public static int frameDelta;
    public static boolean isPaused;
    public static int pendingAction;
    public static int averageStep;
    public static int animationPhase;
    public static int[] colorSlots = new int[4];
    public static short[] fontData;
    public static int dotCounter;
    public static String[] strings = new String[280];
    public static Graphics graphics;
    public static GameView instance;
    public static boolean idle;
    public static boolean autoPlayPaused;
    public static String statusText;
    public static int frameCount;
    public static int animPhase2;
    public static int clipY;
    public static int bonusPoints;
    public static int ammo;
    public static int hudY;
    public static int hudW;
    public static int columnIndex;
    public static int focusY;
    public static int[] sinTable;
    public static int enemyTimer;
    public static int mapHeightTiles;
    public static int bulletCount;
    public static int[] ambientLevels;
    public static int bulletTimer;
    public static int offsetY;
    public static int launchCount;
    public static int animFrame;
    public static int animTimer;
    public static int cursorIndex;
    public static int bottomBarHeight;
    public static int hitCount;
    public static int fadeLevel;
    public static int[] cameraPos2;
    public static int dialogLength;
    public static int difficulty2;
    public static int bonusPool;
    public static int boostAmount;
    public static boolean inputPending;
    public static int controlFlags;
    // Six ints per particle: x, y (10-bit fixed point), vx, vy, spawn tick, lifetime.
    public static int[] particles;
    public static int particleCount;
    public static int bonusCount;
    public static int accumulator;
    public static boolean[] particleActive;
    // Seven ints per entry: frame, start, end, tiled flag, x, y, shown-in-phase-0 flag.
    public static int[] particleTemplates;
    public static int cursorRow;
    public static int cursorCol;
    public static int accumTime;
    public static int introPhase;
    public static int prevPhase;
    public static boolean hasBonus;
    public static int lastSpawnTick;
    public static int messageIndex;
    public static int messageX;
    public static int messageY;
    public static int messageAlpha;
    public static boolean isMessageShown;
    public static boolean isDragging;
    public static int messageId;
    public static int messageEndTime;
    public static int nextBlinkTime;
    public static int blinkFrame;
    public static int messageDelayEnd;
    public static boolean endFlag;
    public static int cutsceneDeadline;
    public static int ammo2;
    public static int choiceCount;
    public static boolean hasPendingMove;
    public static boolean animationsEnabled;
    public static int cellRow;
    public static int cellCol;
    public static boolean hasInput;
    public static int currentWorld;
    public static int currentLevel;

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
        fillGradientRect(0, 0, 320, 141, sky_top1, sky_top2, 12, 0);
        fillGradientRect(0, 141, 320, 99, sky_bottom1, sky_bottom2, 12, 0);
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
        int worldWithPhase = (currentWorld * 2) + currentLevel;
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
            drawLayout(columnIndex, hudY, hudW, focusY);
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

    private static void startGame() {
        initBuffers();
        cursorRow = 0;
        introPhase = 0;
        cursorCol = 0;
        prevPhase = 0;
        hasBonus = false;
        playSound(0, 128, 1);
        hasInput = true;
    }

    private static void resumeGame() {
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
            fillGradient(0, 0, 320, 240, blendColor(sky_top1, sky_bottom1, h), blendColor(sky_top2, sky_bottom2, h), 12);
        }
        ;
        // Frame 11 shows briefly after each phase starts, for the first 2500 ms of phase 4, and
        // near the end of phases 1 to 3; otherwise frame 12.
        if ((introPhase > 0 && cursorCol < 500) || (introPhase == 4 && cursorCol < 2500) || (introPhase < 4 && cursorCol > 5750)) {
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
        if (ammo2 != 11 && ammo2 != 10 && ammo2 != 25 && (controlFlags & 16) != 0 && (ammo2 != 29 || (gameTime / 200 & 1) == 0)) {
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
        if (ammo2 == 12 || ammo2 == 10) {
            String value;
            int valueX;
            int px = 2;
            switch (bulletCount) {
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
        if (ammo2 != 11) {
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
        if (ammo2 == 11) {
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
        isDragging = true;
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
                isDragging = false;
                if (ammo2 == 29) {
                    cutsceneDeadline = gameTime + 2500;
                }
                ;
                if (messageId != -1) {
                    if (ammo2 == 26) {
                        choiceCount = 1;
                    }
                    ;
                    setScene(messageId);
                }
                ;
                if (messageId == -2) {
                    checkChecksum();
                    hasPendingMove = true;
                }
                ;
            }
            ;
            inputPending = false;
        }
        ;
        if (ammo2 == 22 && isKeyInGroup(key, 43)) {
            isDragging = false;
            checkChecksum();
            inputPending = false;
            hasPendingMove = true;
        } else  if (ammo2 == 26 && isKeyInGroup(key, 43)) {
            isDragging = false;
            ammo2 = 12;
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
        graphics.fillRect(animPhase2, clipY, bonusPoints, ammo);
        drawFrame(458, animPhase2, clipY + ammo, 24, 0);
        drawFrame(458, animPhase2, clipY, 40, 1);
        drawFrame(458, animPhase2 + bonusPoints, clipY, 36, 2);
        drawFrame(458, animPhase2 + bonusPoints, clipY + ammo, 20, 3);
        // Edge tiles step by 8 pixels; the clip keeps the last tile from spilling past the box.
        setClip(animPhase2, 0, bonusPoints, 240);
        {
            int x = animPhase2;
            while (x < animPhase2 + bonusPoints) {
                drawFrame(457, x, clipY, 36, 2);
                drawFrame(457, x, clipY + ammo, 20, 0);
                x += 8;
            }
            ;
        }
        ;
        setClip(0, clipY, 320, ammo);
        {
            int y = clipY;
            while (y < clipY + ammo) {
                drawFrame(457, animPhase2, y, 24, 1);
                drawFrame(457, animPhase2 + bonusPoints, y, 20, 3);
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
        drawLayout(columnIndex, hudY, hudW, focusY);
        // While text is still running the face picks a random frame at random intervals; when it
        // ends it rests on frame 3 in states 21 and 28, else frame 0.
        if (messageEndTime > gameTime && tick > nextBlinkTime) {
            nextBlinkTime = tick + (nextRandomPositive() % (15)) * (nextRandomPositive() % (15)) + 60;
            blinkFrame = nextRandomPositive() % 4;
        } else  if (gameTime >= messageEndTime) {
            if (ammo2 == 21 || ammo2 == 28) {
                blinkFrame = 3;
            } else  {
                blinkFrame = 0;
            }
            ;
        }
        ;
        // Four frames per speaker, starting at 445 for speaker 1.
        int i = 445 + (bulletCount - 1) * 4 + blinkFrame;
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
        if (ammo2 == 22 || ammo2 == 26) {
            drawSoftKeys(137, 138);
        } else  {
            drawSoftKeys(55, 145);
        }
        ;
    }

  }
