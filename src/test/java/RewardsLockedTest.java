/*
 * On a fresh save, with no flags set, this test opens each of items 30 to 32 in EXTRAS. Each must
 * show its locked text, menus 19 to 21 with strings 91 to 93, and return to menu 11 with the
 * cursor back on the item.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Fresh game: every reward is locked and opens its "how to earn it" text (menus 19-21). */
public class RewardsLockedTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    @Test
    public void lockedRewardsShowHowToEarnThem() {
        RewardsKit.toMainMenu();
        assertFalse(GameView.storyUnlocked || GameView.secondBonusUnlocked || GameView.bonusUnlocked);
        RewardsKit.openExtras();
        // Item 30 + i must open menus[i].
        int[] menus = {19, 20, 21};
        for (int i = 0; i < 3; i++) {
            RewardsKit.pick(30 + i, menus[i]);
            if (i == 1) {
                GameHarness.saveScreen("target/rewards-locked-31.png");
            }
            RewardsKit.checkTextScreenAndLeave(91 + i);
            assertEquals("cursor restored", 30 + i, RewardsKit.row());
        }
        // storyStage stays -1 because item 32 showed its locked text instead of the ending.
        assertEquals("no ending started", -1, GameView.storyStage);
        GameHarness.press(GameHarness.KEY_SOFT2);
        GameHarness.await("back to menu 0", () -> GameView.menuDepth == 0 && RewardsKit.menu() == 0, 3000);
    }
}
