/*
 * Seeds every stage at state 1 without beating any best, so only the story reward is earned. Items
 * 30 and 31 must show their locked texts. Item 32 plays the ending in menu 18 stage by stage and
 * times it, reaches the closing text, and checks that only select leaves. A second run skips
 * straight to the closing text and goes back through menu 11 to menu 0. Screenshots are saved
 * along the way.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Every stage cleared at state 1 only: 30/31 stay locked, 32 plays the ending (menu 18). */
public class RewardsEndingTest {
    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /**
     * Waits for two repaints so the saved image shows the state just reached.
     */
    private static void shot(String name) {
        GameHarness.waitRepaints(2, 1000);
        GameHarness.saveScreen("target/rewards-ending-" + name + ".png");
    }

    @Test
    public void storyPlaysToTheEndAndCanBeSkipped() throws Exception {
        RewardsKit.seedProgress(1, false);
        RewardsKit.toMainMenu();
        // State 1 everywhere opens the story only, so the two bonus flags stay off.
        assertTrue(GameView.storyUnlocked && !GameView.secondBonusUnlocked && !GameView.bonusUnlocked);
        RewardsKit.openExtras();
        // Locked rewards open their text screens, menus 19 and 20 with strings 91 and 92, as in
        // RewardsLockedTest.
        RewardsKit.pick(30, 19);
        RewardsKit.checkTextScreenAndLeave(91);
        RewardsKit.pick(31, 20);
        RewardsKit.checkTextScreenAndLeave(92);

        RewardsKit.pick(32, 18);
        long t0 = System.currentTimeMillis();
        assertEquals(0, GameView.storyStage);
        assertTrue(GameView.inCutscene);
        // Stage 0 text: strings 97 (small font) and 98 (big font); kept for the last check.
        String text0 = GameView.hintText;
        int lines0 = GameView.layoutLines;
        shot("00");
        GameHarness.await("stage 3 cut-scene", () -> GameView.storyStage == 3, 15000);
        assertTrue(GameView.inCutscene);
        shot("03");
        GameHarness.await("stage 5", () -> GameView.storyStage == 5, 10000);
        assertFalse(GameView.inCutscene);
        shot("05");
        assertTrue(GameView.hintText.contains(GameView.strings[102]));
        int last = 5;
        // The wait accepts any stage at or past the next one, and the assertion then demands the
        // exact next one, so a skipped stage fails the test.
        while (GameView.storyStage < 35) { // one stage at a time, no skipping
            final int next = last + 1;
            GameHarness.await("stage " + next, () -> GameView.storyStage >= next, 6000);
            assertEquals(next, GameView.storyStage);
            last = next;
        }
        long stages = System.currentTimeMillis() - t0;
        System.out.println("ending: stages 0..35 in " + stages + " ms");
        // Thirty-five stages at 2.5 s to 4.5 s each means the time must fall between 87.5 s and
        // 157.5 s.
        assertTrue("about 3 s per stage: " + stages, stages > 35 * 2500 && stages < 35 * 4500);
        assertTrue(GameView.hintText.contains(GameView.strings[109]));
        assertTrue(GameView.hintText.contains(GameView.strings[110]));
        GameHarness.sleep(3000);
        shot("35");
        GameHarness.await("closing text scrolled away", () -> GameView.storyStage == 99, 60000);
        System.out.println("ending: closing text in " + (System.currentTimeMillis() - t0 - stages) + " ms");
        assertSame(GameView.strings[96], GameView.hintText);
        assertEquals(18, RewardsKit.menu());
        // The closing text is one line, which gives the line height for the check at the end.
        int oneLine = GameView.layoutLines; // "THE END"
        shot("99");
        // DOWN and SOFT2 must leave the ending open.
        GameHarness.press(GameHarness.KEY_DOWN, GameHarness.KEY_SOFT2);
        assertEquals("only select leaves", 18, RewardsKit.menu());
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("back to menu 11", () -> GameView.menuDepth == 1 && RewardsKit.menu() == 11, 3000);
        assertEquals(32, RewardsKit.row());
        shot("back11");

        // Again, skipped with select during the first cut-scene.
        RewardsKit.pick(32, 18);
        assertEquals(0, GameView.storyStage);
        GameHarness.sleep(500);
        GameHarness.press(GameHarness.KEY_FIRE);
        // FIRE during the first cut-scene jumps straight to stage 99 within two seconds.
        GameHarness.await("skip to the end", () -> GameView.storyStage == 99, 2000);
        assertSame(GameView.strings[96], GameView.hintText);
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("back to menu 11", () -> GameView.menuDepth == 1 && RewardsKit.menu() == 11, 3000);
        // SOFT2 in menu 11 goes back one level, to menu 0.
        GameHarness.press(GameHarness.KEY_SOFT2);
        GameHarness.await("menu 0", () -> GameView.menuDepth == 0 && RewardsKit.menu() == 0, 3000);
        shot("menu0");

        assertTrue(text0.contains(GameView.strings[97]) && text0.contains(GameView.strings[98]));
        // Strings 97 and 98 must take one more line than the one-line closing text, which shows
        // they were laid out on separate lines.
        assertEquals("story strings A and B on two lines, not run together", oneLine + 1, lines0);
    }
}
