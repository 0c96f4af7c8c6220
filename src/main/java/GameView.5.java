import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener
{
    public static short[][] shortBlocks;
    public static int[] variables = new int[833];
    public static int[] intData;
    public static int launchCount = 0;
    public static int volume = 100;
    public static Font font = Font.getFont(0, 0, 8);
    public static int gameState;
    public static int nextState = -1;
    public static int previousState = -1;
    public static int pressedKeys;
    public static int frameCount;
    public static int gameTime;
    public static int deltaTicks;
    public static int[] layout;
    public static boolean dataLoaded;
    public static DataInputStream dataStream;
    public static int[] layerState = new int[20];
    public static Graphics graphics;
    public static boolean paused = false;
    public static boolean soundEnabled;
    public static boolean confirmPressed = false;
    public static boolean vibrationEnabled;
    public static boolean needsRepaint;
    public static int[] menuValues = new int[9];
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int lineCount;
    public static int lineHeight;
    public static int cursorIndex;
    public static int fadeLevel;
    public static int animTimer;
    public static int animFrame;
    public static int hitCount;
    public static int transitionStep;
    public static int messageTimer;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int enemyTimer; // Width of map in tiles
    public static int mapHeightTiles; // Height of map in tiles
    public static short[] spriteIds;
    public static short[] collisionMap; // Level map
    public static int[] ambientLevels; // Map animations (32 layers)
    public static int[] animLimit;
    public static int bulletTimer; // Map offset
    public static int offsetY;
    public static int mapTop;
    public static int mapBottom;
    public static int mapLeft;
    public static int mapRight;
    public static int bottomMargin;
    public static int mapPixelHeight;
    public static int rightMargin;
    public static int currentStage; // Currently loaded stage index
    public static short[] stageData;
    public static int checkpointX;
    public static int advanceState;
    public static int[] playerState;
    public static int[] decorData;
    public static int ringStartTime;
    public static int bonusTimer;
    public static int lastStep;
    public static int[] difficulty;
    public static int maxref;
    public static int spinAngle;
    public static int turnRate;
    public static int bonus;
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
    public static int cameraPosX;
    public static int cameraPosY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int boundsMinX;
    public static int boundsMaxX;
    public static int boundsMinY;
    public static int boundsMaxY;
    public static int[] scriptCode;
    public static int[] objectTable;
    public static int objectCount;
    public static int labelIndex;
    public static int lastSelection;
    public static int[] objectPtrs;
    public static int carriedItem;
    public static int oxygenWarning;
    public static int heading;
    public static int bayWidth;
    public static int controlFlags;
    public static int cameraPos;
    public static int frameTime;
    public static int carry;
    public static int[] stageTable;
    public static int cat;
    public static int cpt;
    public static int cl;

    // MAP FUNCTIONS
    private static void loadMap(int stage)
    {
        int index = stage;
        // Stage -1 means the stage listed in stageTable for the current cat and cpt, with 108
        // entries per cat and 18 per cpt.
        if (stage == -1)
            index = stageTable[cat * 108 + cpt * 18];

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
            collisionMap = readShortBlock(layout[189 + currentStage * 3], layout[189 + (currentStage * 3 + 1)], layout[189 + (currentStage * 3 + 2)], (short[]) null);
        }

        // The last two shorts of the map block hold the width and height in tiles; the tile grid
        // comes first.
        int length = collisionMap.length;
        enemyTimer = collisionMap[length - 2];
        mapHeightTiles = collisionMap[length - 1];

        // Tiles are 22 pixels wide; the map is centred on the 320-pixel screen. With 10 columns,
        // (320 - 220) / 2 = 50; a map wider than 14 columns would go negative, so it is pinned to
        // 0.
        bulletTimer = (320 - enemyTimer * 22) / 2;
        if (bulletTimer < 0)
            bulletTimer = 0;

        offsetY = (239 - getBarHeight(0) - mapHeightTiles * 22) / 2;
        if (offsetY < 0)
            offsetY = 0;

        mapTop = offsetY;
        // Rows are 22 pixels tall; the map is centred vertically in the 239-pixel area above the
        // bar from getBarHeight(0), and pinned to the top when it is taller.
        mapBottom = offsetY + mapHeightTiles * 22;
        mapLeft = bulletTimer;
        mapRight = bulletTimer + enemyTimer * 22;
        bottomMargin = 240 - mapTop;
        mapPixelHeight = mapBottom - mapTop;
        rightMargin = 320 - mapRight;

        if (stage == -1)
        {
            int mode = 1;
            if (cat != 0)
            {
                int extra = 0;
                if (cat == 1)
                    extra = 1;
                mode = extra + 2;
            }
            setupMapMode(mode);
        }

        ambientLevels = new int[32];
        animLimit = new int[32];

        // Animation layer limits follow the tile data
        int pos = enemyTimer * mapHeightTiles;
        for (int layer = 0; layer < 32 && pos < collisionMap.length - 2; layer++)
        {
            if (collisionMap[pos] == layer)
            {
                animLimit[layer] = collisionMap[++pos];
                pos++;
            }

            else
                animLimit[layer] = 0;

            // Each layer's start is set so that cameraPos - ambientLevels equals animLimit, which
            // getTileFrame treats as not yet past the limit.
            ambientLevels[layer] = cameraPos - animLimit[layer];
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

        else if (x >= enemyTimer) x = enemyTimer - 1;

        if (y < 0)                  y = 0;

        else if (y >= mapHeightTiles)           y = mapHeightTiles - 1;

        return x + y * enemyTimer;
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
        // Bits 8 to 12 pick an animation layer. Layer 0 loops forever from cameraPos; any other
        // layer plays once from its start and holds on its last frame.
        int layer = (tile & 0x1f00) >> 8;
        if (layer == 0)
            needed = cameraPos / spriteIds[index + 2];

        else
        {
            int camPos;
            // While cameraPos - ambientLevels[layer] is above the layer's limit, the layer shows
            // its first frame.
            if ((camPos = cameraPos - ambientLevels[layer]) > animLimit[layer])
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
        int relX = screenMinX - ((320 - bulletTimer) / 2 - 11),
                startX = -(relX % 22) + bulletTimer,
                col = relX / 22,
                relY = screenMinY - ((240 - offsetY) / 2 - 11),
                startY = -(relY % 22) + offsetY,
                row = relY / 22 * enemyTimer,
                total = enemyTimer * mapHeightTiles,
                rowNext = row + enemyTimer,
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

            rowNext += enemyTimer;
            // Stop once the row offset passes the last map row.
            if ((row += enemyTimer) >= total)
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
        if ((carry == 12) && (frameCount > advanceState + checkpointX))
        {
            short sound;
            // Only the low byte of no indexes stageData; a value of 0 or less plays nothing but
            // still updates the timing.
            if ((sound = stageData[no & 0xff]) > 0)
                playSound(sound, lvl, 1);
            checkpointX = layout[14 + sound];
            advanceState = frameCount;
        }
    }

    // PLAYER & PARTICLES FUNCTIONS
    private static void initPlayer()
    {
        for (int i = 0; i < 5; i++)
        {
            // Each of the 5 particle records is 18 ints. Fields 6 and 13 start at phases spread by
            // index, taken modulo the periods in fields 5 and 12, so those periods must not be 0.
            difficulty[i * 18 + 6] = i * 234 % difficulty[i * 18 + 5];
            difficulty[i * 18 + 7] = 0;

            difficulty[i * 18 + 13] = i * 134 % difficulty[i * 18 + 12];
            difficulty[i * 18 + 14] = 0;
        }

        // spinAngle is in degrees in 8.8 fixed point, where 92160 = 360 * 256. Adding 23040, which
        // is 90 degrees, turns heading by a quarter turn.
        spinAngle = (heading + 23040) % 92160;
        turnRate = 0;
        turnCurrent = 0;
        turnPrevious = 0;

        // Player screen position: map coordinates are in 16-unit tiles in 22.10 fixed point,
        // scaled by 22/16 to pixels and shifted to be relative to the centred camera.
        bonus = (320 - bulletTimer) / 2 + ((playerState[0] * 22 / 16 >> 10) + bulletTimer - (cameraPosX >> 10));
        middleY = (240 - offsetY) / 2 + ((playerState[1] * 22 / 16 >> 10) + offsetY - (cameraPosY >> 10));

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
            if ((carry == 10) || (carry == 11))
            {
                frame = 11;
                flip = 0;
            }
            drawFrame(frame, bonus, middleY, 3, flip);
        }
    }

    private static void steerHeading(int dx, int dy, int fadeDivisor)
    {
        int angle, heading;
        // computeAngle gives radians scaled so that 205887 stands for 180 degrees, giving whole
        // degrees here. 630 - heading, taken modulo 360, turns the angle round to the spinAngle
        // frame.
        if ((heading = (angle = computeAngle(dy, dx)) * 180 / 205887) < 0)
            heading = 360 + heading;

        heading = (630 - heading) % 360;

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
            particleDelta = (diff = 180 - (difficulty[base + 8] + heading) % 360) * diff * distance / fadeDivisor + 1;
            if (diff < 0)
                particleDelta = -particleDelta;
            difficulty[base + 7] += particleDelta;

            particleDelta = (diff = 180 - (difficulty[base + 15] + heading) % 360) * diff * distance / fadeDivisor + 1;
            if (diff < 0)
                particleDelta = -particleDelta;
            difficulty[base + 14] += particleDelta;
        }
    }

    private static void loadParticles()
    {
        difficulty = readIntBlock(0, 568, 360, (int[]) null);

        for (int i = 0; i < 5; i++)
        {
            int base = i * 18;
            // Positions stored in 16-unit tiles are scaled to 22-pixel tiles when loaded, so later
            // code reads them as pixels.
            difficulty[base] = difficulty[base] * 22 / 16;
            difficulty[base + 1] = difficulty[base + 1] * 22 / 16;
        }

        decorData = readIntBlock(0, 928, 256, (int[]) null);

        for (int i = 0; i < decorData.length; i++)
            decorData[i] = decorData[i] * 22 / 16;
    }

    private static void unloadParticles()
    {
        decorData = null;
        difficulty = null;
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
        int npx = (320 - bulletTimer) / 2 + ((playerState[0] * 22 / 16 >> 10) + bulletTimer - (cameraPosX >> 10));
        int npy = (240 - offsetY) / 2 + ((playerState[1] * 22 / 16 >> 10) + offsetY - (cameraPosY >> 10));

        if (carry == 12)
            for (int n = 0; n < bayWidth * 40 / 17000; n++)
            {
                int base;
                // Even entries orbit one way and odd entries the other way, each at its own speed.
                // The count grows with bayWidth, for example 17000 gives 40.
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

        if (carry == 12 && (controlFlags & 0x10) != 0)
            drawRing(npx, npy);

        if ((playerState[13] & 2) != 0 && oxygenWarning != 0)
        {
            int wn;
            // The warning icon blinks every 200 ms during the first 2 seconds after
            // externalDistance, then stays on the first of its frames.
            int blink = wn = (wn = gameTime - externalDistance) <= 2000 && (wn / 200 & 1) == 0 ? 3 : 0;
            int ra = 0;
            if (playerState[12] == carriedItem)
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
        if ((difference = cameraPos - ringStartTime) < 500)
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
        bonusTimer = -sinTable[(heading >> 8) % 360];
        lastStep = -cosTable[(heading >> 8) % 360];
        ringStartTime = cameraPos;
    }

    private static void setFocus(int x, int y, int steps)
    {
        // A focus is only set outside the first entry, cat 0 and cpt 0.
        if (cat != 0 || cpt != 0)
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

        if ((carry == 10) || (carry == 11))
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

        boostMeter += (distance >> 8) * deltaTicks;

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

        int centerX = (320 - bulletTimer) / 2 + ((playerState[0] * 22 / 16 >> 10) + bulletTimer - (cameraPosX >> 10));
        int centerY = (240 - offsetY) / 2 + ((playerState[1] * 22 / 16 >> 10) + offsetY - (cameraPosY >> 10));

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
        boundsMinX = (320 - bulletTimer) / 2 - 11 << 10;
        boundsMinY = (240 - offsetY) / 2 - 11 << 10;
        boundsMaxX = enemyTimer * 22 - (320 - bulletTimer) / 2 - 11 << 10;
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
        if ((dist = frameTime * 1024 / 150) > 1024)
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
        // Script and object placement both come from this stage's stageTable entry for the current
        // cl, with 3 ints per entry.
        scriptCode = readIntBlock(layout[189 + stageTable[cat * 108 + cpt * 18 + 3 + cl * 3] * 3],
                layout[189 + (stageTable[cat * 108 + cpt * 18 + 3 + cl * 3] * 3 + 1)],
                layout[189 + (stageTable[cat * 108 + cpt * 18 + 3 + cl * 3] * 3 + 2)], (int[]) null);

        for (int i = 0; i < 14; i++)
            playerState[i] = 0;

        openBlock(stageTable[cat * 108 + cpt * 18 + 3 + cl * 3 + 1]);
        try
        {
            playerState[6] = dataStream.readShort() << 10;
            playerState[7] = dataStream.readShort() << 10;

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
        playerState[0] = playerState[6];
        playerState[1] = playerState[7];
    }

    private static void unloadStageData()
    {
        scriptCode = null;
        objectTable = null;
        objectPtrs = null;
    }
}
