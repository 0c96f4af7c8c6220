import static org.junit.Assert.*;

import org.junit.Test;

/**
 * World 1 level 1: the second crystal holds the ship in the air (scene 29) with a message; 2.5 s
 * after the message closes the flight goes on to the last crystal.
 */
public class StageHoldTest {
    @Test
    public void theHoldStopsTheShipThenTheFlightGoesOn() {
        LargeStageTest.seedWorld0Stars();
        StageTest.toMenu0();
        StageTest.toStages(1, 1);
        StageTest.startAndAim();
        DirectionPromptTest.aim(153);
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("hold", () -> GameView.currentScene == 29, 10000);
        assertEquals(2, GameView.cameraPos2[12]);
        int x = GameView.cameraPos2[0], y = GameView.cameraPos2[1];
        DirectionPromptTest.closeMessage();
        GameHarness.sleep(1500);
        assertEquals("still held", 29, GameView.currentScene);
        assertEquals(x, GameView.cameraPos2[0]);
        assertEquals(y, GameView.cameraPos2[1]);
        GameHarness.await("the flight goes on", () -> GameView.currentScene == 12, 2000);
        GameHarness.await("last crystal: stage complete", () -> GameView.inResults, 10000);
        assertEquals(3, GameView.cameraPos2[12]);
    }
}
