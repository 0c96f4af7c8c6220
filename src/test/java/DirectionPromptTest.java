import static org.junit.Assert.*;

import org.junit.Test;

/**
 * World 2 level 2: the bouncers charge the energy, the second pearl asks for a direction (scene
 * 27), and the left key held there boosts the ship left to the last pearl.
 */
public class DirectionPromptTest {
    static final int FIRE = GameHarness.KEY_FIRE, LEFT = GameHarness.KEY_LEFT, UP = GameHarness.KEY_UP;

    /** Sets the aim by single left presses and the power to its top by holding up. */
    static void aim(int degrees) {
        GameHarness.keyDelayMs = 20;   // shorter than the 50 ms after which a held key turns on
        // angle2 holds degrees times 256. The loop stops at the first value at or above degrees,
        // and the assert then needs the presses to land on it exactly.
        while ((GameView.angle2 >> 8) < degrees) {
            GameHarness.press(LEFT);
        }
        GameHarness.keyDelayMs = 60;
        assertEquals(degrees, GameView.angle2 >> 8);
        // Up is held, not tapped, until the power reaches 10240.
        GameHarness.keyDown(UP);
        GameHarness.await("full power", () -> GameView.launchPower == 10240, 3000);
        GameHarness.keyUp(UP);
    }

    /** Closes the message shown now; it takes keys once it has been up for 1.9 s. */
    static void closeMessage() {
        GameHarness.await("message", () -> GameView.isMessageOpen, 3000);
        // Presses before the 1.9 s mark are dropped, so keep pressing until it closes.
        while (GameView.isMessageOpen) {
            GameHarness.press(FIRE);
            GameHarness.waitUntil(() -> !GameView.isMessageOpen, 500);
        }
    }

    @Test
    public void aDirectionKeyLeavesThePromptAndBoostsThatWay() {
        byte[] ropt = new byte[93];
        for (int i : new int[] {3, 8, 9, 13, 14, 18, 19, 20, 23, 24, 28, 29, 33, 34, 38, 43, 44, 45, 48, 49, 53}) {
            ropt[i] = 2;   // worlds 0 and 1: 42 stars, world 2 level 2 needs 36
        }
        GameHarness.seed("ropt", ropt);
        StageTest.toMenu0();
        StageTest.toStages(2, 2);
        StageTest.startAndAim();
        aim(156);
        GameHarness.press(FIRE);
        GameHarness.await("direction prompt", () -> GameView.currentScene == 27, 10000);
        assertEquals(2, GameView.cameraPos2[12]);
        // Taken before the boost, so a lower value later shows the energy being spent.
        int energy = GameView.boostAmount;
        assertTrue("energy from the bouncers", energy > 0);
        closeMessage();
        GameHarness.sleep(300);
        assertEquals("the prompt waits for a direction", 27, GameView.currentScene);

        // Held through the whole boost and released only once the energy is spent or the stage has
        // ended.
        GameHarness.keyDown(LEFT);
        GameHarness.await("flight again, boosting left",
                () -> GameView.currentScene == 12 && GameView.angleLatched && GameView.angle2 == 270 * 256 && GameView.boostAmount < energy, 3000);
        GameHarness.await("energy used", () -> GameView.boostAmount <= 0 || GameView.inResults, 8000);
        GameHarness.keyUp(LEFT);
        GameHarness.await("last pearl: stage complete", () -> GameView.inResults, 10000);
        assertEquals(3, GameView.cameraPos2[12]);
    }
}
