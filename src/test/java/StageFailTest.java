/*
 * Seeds one star and bests of 65536 that the first stage's run does not beat, then plays that
 * stage and checks that the best is unchanged and the stage reaches state 2. It then plays level
 * 2, where the hazard fails the run. It retries once with FIRE, fails again, and declines with
 * SOFT2, leaving level 2 uncleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A save with one star and bests no run can beat: the result shows no new best; the hazard of level 2 fails it. */
public class StageFailTest {
    @Test
    public void noNewBestThenFailRetryAndLeave() {
        byte[] ropt = new byte[93];
        ropt[3] = 1;
        GameHarness.seed("ropt", ropt);
        // Thirty big-endian ints, each with only byte 1 set, so each reads as 1 << 16 = 65536.
        byte[] tchs = new byte[30 * 4];
        for (int i = 0; i < 30; i++) {
            tchs[i * 4 + 1] = 1;
        }
        GameHarness.seed("tchs", tchs);
        StageTest.toMenu0();
        StageTest.toStages(0);
        StageTest.startAndAim();
        StageTest.launchToResult();
        assertFalse(GameView.isPauseOpen);
        StageTest.leaveResult();
        // The seeded 65536 stays in place, so this run set no new best.
        assertEquals(65536, StageTest.firstBest());
        // Finishing the stage raises its save byte from 1 to 2.
        assertEquals(2, GameHarness.record("ropt")[3]);

        StageTest.awaitMenu(7);
        // Presses DOWN on every poll until the cursor is on row 1, because the list may not take
        // keys at once.
        GameHarness.await("level 2 chosen", () -> {
            GameHarness.press(GameHarness.KEY_DOWN);
            return GameView.selectedRow == 1;
        }, 5000);
        StageTest.pressTo(StageTest.FIRE, 10);
        StageTest.startAndAim();
        GameHarness.press(StageTest.FIRE);
        GameHarness.await("failure message", () -> GameView.currentScene == 21 && GameView.isMessageOpen, 8000);
        GameHarness.sleep(2000);
        GameHarness.press(StageTest.FIRE);
        GameHarness.await("try again?", () -> GameView.currentScene == 22, 5000);
        GameHarness.sleep(2000);
        GameHarness.press(StageTest.FIRE);
        GameHarness.await("restarted", () -> GameView.currentScene == 10 || GameView.currentScene == 11, 5000);
        // After the restart, cameraPos2[12] is back to 0, so nothing carries over from the failed
        // run.
        assertEquals(0, GameView.cameraPos2[12]);
        StageTest.startAndAimAgain();
        GameHarness.press(StageTest.FIRE);
        GameHarness.await("failure message", () -> GameView.currentScene == 21, 8000);
        GameHarness.sleep(2000);
        GameHarness.press(StageTest.FIRE);
        GameHarness.await("try again?", () -> GameView.currentScene == 22, 5000);
        GameHarness.sleep(2000);
        // SOFT2 declines the retry and leaves the stage.
        GameHarness.press(GameHarness.KEY_SOFT2);
        GameHarness.await("left the stage", () -> !GameView.busy, 8000);
        assertEquals(1, GameView.cellCol);
        // Byte 8 is world 0 level 1 stage 0, which stays 0 because the stage failed.
        assertEquals(0, GameHarness.record("ropt")[8]);
    }
}
