/*
 * Seeds every stage as cleared except the first, then plays that stage through its result. It
 * checks that menu 18, the ending, opens by itself once the menus come back. Two FIRE presses
 * reach the closing text and then leave, and the test checks that the ending does not come back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Every stage cleared but the first: clearing it earns the ending, announced once on the way back to the menus. */
public class RewardsAnnouncedTest {
    @Test
    public void endingIsAnnouncedOnceAfterTheLastStage() throws Exception {
        RewardsKit.seedProgress(1, false);
        byte[] ropt = GameHarness.record("ropt");
        // Zeroing the byte for world 0 level 0 stage 0 leaves exactly one stage uncleared.
        ropt[3] = 0;
        GameHarness.seed("ropt", ropt);
        StageTest.toMenu0();
        // With one stage uncleared, the story flag must still be off at the main menu.
        assertFalse(GameView.storyUnlocked);
        StageTest.toStages(0);
        StageTest.startAndAim();
        StageTest.launchToResult();
        StageTest.leaveResult();
        GameHarness.await("ending announced", () -> GameView.menuHistory[GameView.menuDepth] == 18, 8000);
        assertTrue(GameView.storyUnlocked);
        GameHarness.sleep(1000);
        GameHarness.press(StageTest.FIRE);
        // storyStage 99 is the closing text that follows a skipped or finished story.
        GameHarness.await("closing text", () -> GameView.storyStage == 99, 5000);
        GameHarness.sleep(500);
        GameHarness.press(StageTest.FIRE);
        GameHarness.await("ending left", () -> GameView.menuHistory[GameView.menuDepth] != 18, 5000);
        GameHarness.sleep(1500);
        assertNotEquals(18, GameView.menuHistory[GameView.menuDepth]);
    }
}
