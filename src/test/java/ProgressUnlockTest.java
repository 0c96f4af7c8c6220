/*
 * With twelve stars seeded, one on each stage of world 0, this test answers NO to the prompt and
 * checks that every world 0 level is open. It then checks that world 2 does not open, and that
 * world 1 opens with only its first level unlocked. It ends by starting that level's first stage.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** With exactly 12 stars every level of world 0 and world 1 (threshold 12) open; world 2 stays shut. */
public class ProgressUnlockTest {
    static final int LEFT = GameHarness.KEY_LEFT, RIGHT = GameHarness.KEY_RIGHT, FIRE = GameHarness.KEY_FIRE,
            BACK = GameHarness.KEY_SOFT2;

    @AfterClass
    public static void tearDown() {
        GameHarness.stop();
    }

    @Test
    public void twelveStarsOpenWorldOne() {
        byte[] ropt = new byte[93];
        // The indices are 3 + level * 5 + stage for world 0: 8 and 9 are level 1's two stages, and
        // 23 and 24 are level 4's two stages. That makes twelve stages in all.
        for (int i : new int[] {3, 8, 9, 13, 14, 18, 19, 20, 23, 24, 28, 29}) {
            ropt[i] = 1;   // one star on every stage of world 0
        }
        GameHarness.seed("ropt", ropt);
        GameHarness.start();
        GameHarness.await("start-up prompt", () -> GameView.promptOpen, 5000);
        GameHarness.waitRepaints(2, 2000);   // the game drops keys pressed while it sets up
        // SOFT2 answers NO, which still leads on to the intro.
        GameHarness.key(BACK, "NO", () -> !GameView.promptOpen);
        GameHarness.await("intro ready", () -> GameView.handleKey, 5000);
        GameHarness.key(FIRE, "main menu", () -> !GameView.inIntro && GameView.menuDepth == 0 && GameHarness.menu() == 0);
        GameHarness.key(FIRE, "progress", () -> GameHarness.menu() == 5);
        GameHarness.key(FIRE, "world list", () -> GameHarness.menu() == 6);

        GameHarness.key(FIRE, "levels of world 0", () -> GameHarness.menu() == 7);
        for (int l = 0; l < 6; l++) {
            assertEquals("world 0 level " + l + " open", 0, ProgressTest.levelState(l));
        }
        // SOFT2 in a level list goes back one step, to the world list at menu 6.
        GameHarness.key(BACK, "world list", () -> GameHarness.menu() == 6);

        GameHarness.key(RIGHT, "world 1 chosen", () -> GameView.lastWorld == 1);
        GameHarness.key(RIGHT, "world 2 chosen", () -> GameView.lastWorld == 2);
        GameHarness.press(FIRE);
        GameHarness.sleep(300);
        // Nothing opens on FIRE, so the world list stays at menu 6.
        assertEquals("world 2 (28 stars) locked", 6, GameHarness.menu());
        GameHarness.key(LEFT, "world 1 chosen", () -> GameView.lastWorld == 1);
        // World 1's level list is menu 8, following the 7 + world pattern that StageTest.toStages
        // also uses.
        GameHarness.key(FIRE, "levels of world 1", () -> GameHarness.menu() == 8 && GameView.cellRow == 1);
        // cameraBottom holds the number of rows in the open list.
        assertEquals("world 1 has 5 levels", 5, GameView.cameraBottom);
        assertEquals("level 0 (12 stars) open", 0, ProgressTest.levelState(0));
        for (int l = 1; l < 5; l++) {
            assertEquals("world 1 level " + l + " locked", 1, ProgressTest.levelState(l));
        }
        GameHarness.key(FIRE, "stages of world 1 level 0", () -> GameHarness.menu() == 10 && GameView.cellCol == 0);
        GameHarness.key(FIRE, "stage starts", () -> GameView.inGame && GameView.busy);
        assertEquals(1, GameView.cellRow);
    }
}
