import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener
{
    public static short[][] shortTables;
    public static boolean started = false;
    public static int[] intTable = new int[833];
    public static int state = 0;
    public static int percent = 100;
    public static int selectedIndex;
    public static int pendingIndex = -1;
    public static int levelIndex;
    public static int frameTicks;
    public static int menuIndex;
    public static int scrollOffset;
    public static int timer;
    public static int[] intValues;
    public static String[] texts = new String[280];
    public static Graphics graphics;
    public static DataInputStream dataInput;
    public static boolean active;
    public static boolean visible;
    public static boolean dirty;
    public static int[] slotValues = new int[9];
    public static int[] recordValues = new int[30];
    public static short[] shortBuffer = new short[250];
    public static int loadStep;
    public static int[] columnValues;
    public static int[] rowValues;
    public static int MAP_WIDTH;
    public static int MAP_SIZE;
    public static short[] spriteIds;
    public static short[] mapData;
    public static int wallAngle;
    public static int cameraPosX;
    public static int cameraPosY;
    public static boolean pushFlag;
    public static int screenPosX;
    public static int screenPosY;
    public static int dx;
    public static int dy;
    public static int wallOffX;
    public static int wallOffY;
    public static int lastTileType;
    public static int lastSpriteRef;
    public static int approach;
    public static int normalSumX;
    public static int normalSumY;
    public static int collTestX;
    public static int collTestY;
    public static short[] collisions;
    public static int cameraType;
    public static int bonusZoneN;
    public static int bonusZonePower;
    public static int prevSpaceX;
    public static int prevSpaceY;
    public static short[] surroundingSpaces;
    public static int specialMoves;
    /**
     * Shapes 6 and above are reduced by 4 before the direction test, so shape 6 is tested like 2,
     * 7 like 3, and so on. Shape 10 never blocks. Shape 11 blocks from 1, 7 and 8, and shape 12
     * blocks from 3 to 5.
     */
    public static int screenVer;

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
        // specialMoves it raises cameraType by 170 per contact until it reaches 17000.
        if (spriteIds[((lastTileType & 0xff) << 2) + 3] >> 8 == 2) {
            bonusZoneN = dx;
            bonusZonePower = dy;

            if (cameraType < 17000 && (specialMoves & 16) != 0) {
                cameraType += 170;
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
            int sumS = MAP_WIDTH * MAP_SIZE;
            int h = divY * MAP_WIDTH;
            for (int i = -MAP_WIDTH; i <= MAP_WIDTH; i += MAP_WIDTH) {
                for (int j = -1; j <= 1; j++) {
                    int tmpX = divX + j;
                    int tmpY = h + i;

                    // Neighbours past the map edge are clamped onto the edge column or row, so the
                    // border tiles are read again rather than read out of bounds.
                    if (tmpX < 0) {
                        tmpX = 0;
                    } else if (tmpX >= MAP_WIDTH) {
                        tmpX = MAP_WIDTH - 1;
                    }

                    if (tmpY < 0) {
                        tmpY = 0;
                    } else if (tmpY >= sumS) {
                        tmpY = sumS - MAP_WIDTH;
                    }
                    // Bits 0x8000 and 0x2000 are cleared, so a tile that differs only in those
                    // bits counts as the same value, and one with only those bits set counts as
                    // empty.
                    surroundingSpaces[k] = (short) (mapData[tmpX + tmpY] & ~0xA000);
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

    private static void updateCamera(int focusX, int focusY, int offsetX, int offsetY) {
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
    private static void fillSkyGrad(int leftX, int topY, int width, int height, int topColour, int bottomColour, int steps, int hints) {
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
        drawBackdrop(bottomLimit, scale, imageIndex, frameTicks << 5, true);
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
                            && ((hash(waterLine2 * 19 + waterLine * 7 + (frameTicks + screenPos2X >> 13)) >> 1 >> 8) & 0x3f) == 0) {
                        int baseX = worldToScreenX(screenPos2X, scale);
                        int baseY = worldToScreenY(screenPos2Y, scale) + (getImageHeight(imageIndex) >> 1);

                        // The frame flips every 4096 units of combined time and position.
                        drawFrame(686, baseX, baseY, 17, (frameTicks + screenPos2X + screenPos2Y >> 12 & 1) == 0 ? 0 : 4);

                        // Five drops, 18 px apart, each jittered ±11 px and with one of four
                        // transforms cycling every 128 ticks.
                        for (int dropY = baseY; dropY < baseY + 81; dropY += 18) {
                            int dropX = baseX - 11 + hash(baseY + (frameTicks >> 7)) % 23;
                            int flip = 0;
                            int phase = frameTicks + screenPos2X + screenPos2Y >> 7;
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
}
