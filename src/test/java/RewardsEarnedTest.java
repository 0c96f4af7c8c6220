import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Every stage at state 2 and every best beaten (but 0-0-0): items 30 and 31 are open. */
public class RewardsEarnedTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    @Test
    public void earnedRewardsOpenTheirScreens() throws Exception {
        RewardsKit.seedProgress(2, true);
        RewardsKit.toMainMenu();
        // The flags come from the save at the first menu, so menu 0 announces nothing.
        assertTrue(GameView.storyUnlocked && GameView.secondBonusUnlocked && GameView.bonusUnlocked);
        assertTrue(GameView.allCellsFilled && GameView.allCellsFriendly && GameView.canOpenBonus);
        GameHarness.sleep(300);
        assertEquals(0, GameView.menuDepth);
        RewardsKit.openExtras();
        RewardsKit.pick(30, 16);
        GameHarness.sleep(200);
        GameHarness.saveScreen("target/rewards-earned-30.png");
        RewardsKit.checkTextScreenAndLeave(94);
        RewardsKit.pick(31, 17);
        RewardsKit.checkTextScreenAndLeave(95);
        assertEquals(-1, GameView.storyStage);
    }
}
