import static org.junit.Assert.*;

import org.junit.Test;

/**
 * World 1 level 1 has a map larger than the screen (24x16 cells): the fly-over and LOOK move the
 * view, and in flight the camera follows the ship beyond the view it was launched from.
 */
public class LargeStageTest {
    static final int FIRE = GameHarness.KEY_FIRE, RIGHT = GameHarness.KEY_RIGHT, DOWN = GameHarness.KEY_DOWN;

    /** Two stars on each stage of world 0: 24, enough for world 1 level 1 (15). */
    static void seedWorld0Stars() {
        // Bytes 3 to 29 hold the world 0 stage stars here. Twelve stages at 2 stars each give 24
        // stars.
        byte[] ropt = new byte[93];
        for (int i : new int[] {3, 8, 9, 13, 14, 18, 19, 20, 23, 24, 28, 29}) {
            ropt[i] = 2;
        }
        GameHarness.seed("ropt", ropt);
    }

    static int shipX() {
        // This must come out in the same units as cameraPosX >> 10, which it is compared with
        // below. For example, 16384 * 22 / 16 = 22528, and 22528 >> 10 = 22.
        return GameView.cameraPos2[0] * 22 / 16 >> 10;
    }

    @Test
    public void flyOverLookAndFlightMoveTheView() {
        seedWorld0Stars();
        StageTest.toMenu0();
        StageTest.toStages(1, 1);
        GameHarness.press(FIRE);
        GameHarness.await("fly-over", () -> GameView.flyOver && GameView.busy, 8000);
        assertEquals(24, GameView.mapWidthTiles);
        assertEquals(16, GameView.mapHeightTiles);
        int flyX = GameView.cameraPosX, flyY = GameView.cameraPosY;
        // The fly-over has to move the camera away from where it started. A static fly-over would
        // time out here.
        GameHarness.await("the fly-over sweeps the map", () -> GameView.cameraPosX != flyX || GameView.cameraPosY != flyY, 3000);
        StageTest.startAndAimAgain();

        GameHarness.key(GameHarness.KEY_SOFT1, "LOOK", () -> GameView.currentScene == 11);
        int lookX = GameView.cameraPosX;
        GameHarness.keyDown(RIGHT);
        // The camera is in 10-bit fixed point, so this needs a pan of more than 44 whole units.
        GameHarness.await("LOOK pans right", () -> GameView.cameraPosX > lookX + (44 << 10), 3000);
        GameHarness.keyUp(RIGHT);
        int lookY = GameView.cameraPosY;
        GameHarness.keyDown(DOWN);
        GameHarness.await("LOOK pans down", () -> GameView.cameraPosY > lookY + (44 << 10), 3000);
        GameHarness.keyUp(DOWN);
        GameHarness.key(FIRE, "aiming again", () -> GameView.currentScene == 10);

        GameHarness.sleep(1000);   // the view eases back to the aim
        // This is taken only after the ease-back, so the ship must travel 160 beyond the view it
        // was aimed from.
        int viewX = GameView.cameraPosX >> 10;
        GameHarness.press(FIRE);
        GameHarness.await("the ship leaves the launch view and the camera keeps it in view",
                () -> GameView.currentScene == 12 && shipX() > viewX + 160 && Math.abs(shipX() - (GameView.cameraPosX >> 10)) < 160,
                8000);
    }
}
