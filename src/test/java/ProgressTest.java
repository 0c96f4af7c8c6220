/*
 * Plays the game by key presses against a seeded save, with two stars on the first stage and
 * ninety rising best scores, and checks what the progress screens show. It answers the start-up
 * prompt, leaves the intro, and checks each best score against its world, level and stage slot in
 * the order the level table counts stages. It then walks the world list, level list and stage
 * list, checking locks, the limits at each end and cursor wrapping. Finally it starts a stage and
 * checks that the chosen cell coordinates reach the game.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Progress -> worlds -> levels -> stages -> stage start, with 2 stars (levels 0 and 1 of world 0
 * open, world 1 locked) and a "tchs" of best scores 5000 + n for the n-th stage.
 */
public class ProgressTest {
    /**
     * Key codes the harness sends to the game, used by this class and by ProgressUnlockTest.
     */
    static final int UP = GameHarness.KEY_UP, DOWN = GameHarness.KEY_DOWN, LEFT = GameHarness.KEY_LEFT,
            RIGHT = GameHarness.KEY_RIGHT, FIRE = GameHarness.KEY_FIRE;

    /**
     * Runs once after the class's tests, so the game started in the test is stopped even if an
     * assertion fails.
     */
    @AfterClass
    public static void tearDown() {
        GameHarness.stop();
    }

    /**
     * Reads one font-data entry per level, four entries apart; level 3 reads index 1592 + 23 * 4 +
     * 2 = 1686. The tests expect 0 for an open level and 1 for a locked one.
     */
    static int levelState(int level) {
        return GameView.fontData[1592 + (20 + level) * 4 + 2];
    }

    @Test
    public void walkToAStageWithLocksAndBestScores() throws IOException {
        // Each stage has one byte at 3 + world * 30 + level * 5 + stage, so byte 3 is world 0
        // level 0 stage 0.
        byte[] ropt = new byte[93];
        ropt[3] = 2;   // world 0 level 0 stage 0: two stars
        GameHarness.seed("ropt", ropt);
        ByteArrayOutputStream tchs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(tchs);
        // DataOutputStream writes each int as four big-endian bytes, so the record is 360 bytes
        // and the n-th best is 5000 + n.
        for (int n = 0; n < 90; n++) {
            out.writeInt(5000 + n);   // more than there are stages: the game reads what it needs
        }
        GameHarness.seed("tchs", tchs.toByteArray());
        GameHarness.start();

        // FIRE on the prompt answers YES, and a second FIRE once the intro takes keys leads to
        // menu 0 at depth 0.
        GameHarness.await("start-up prompt", () -> GameView.promptOpen, 5000);
        GameHarness.waitRepaints(2, 2000);   // the game drops keys pressed while it sets up
        GameHarness.key(FIRE, "YES", () -> !GameView.promptOpen);
        GameHarness.await("intro ready", () -> GameView.handleKey, 5000);
        GameHarness.key(FIRE, "main menu", () -> !GameView.inIntro && GameView.menuDepth == 0 && GameHarness.menu() == 0);

        // n follows the stages in save order, so each slot must hold 5000 plus its place in that
        // walk.
        int n = 0;   // tchs order: world, level, stage, by the level table's stage counts
        for (int w = 0; w < 3; w++) {
            for (int l = 0; l < (w == 0 ? 6 : 5); l++) {
                // The stage count sits at offset 1 of an 18-entry block per level, in 108-entry
                // blocks per world. Best scores use 30 slots per world and 5 per level, so world 0
                // level 1 stage 1 is slot 6.
                for (int s = 0; s < GameView.layout[w * 108 + l * 18 + 1]; s++) {
                    assertEquals("best of " + w + "/" + l + "/" + s, 5000 + n++, GameView.bestScores[w * 30 + l * 5 + s]);
                }
            }
        }

        GameHarness.key(FIRE, "PLAY opens the progress screen", () -> GameHarness.menu() == 5);
        GameHarness.key(FIRE, "world list", () -> GameHarness.menu() == 6);
        assertEquals(0, GameView.lastWorld);
        GameHarness.key(RIGHT, "world 1 chosen", () -> GameView.lastWorld == 1);
        // Uses a plain press and sleep because a locked world changes nothing that a condition
        // could wait for. The menu must still be 6 afterwards.
        GameHarness.press(FIRE);
        GameHarness.sleep(300);
        assertEquals("world 1 (12 stars) stays locked with 2 stars", 6, GameHarness.menu());
        GameHarness.key(RIGHT, "world 2 chosen", () -> GameView.lastWorld == 2);
        GameHarness.key(RIGHT, "right stops at world 2", () -> GameView.lastWorld == 2);
        GameHarness.key(LEFT, "", () -> GameView.lastWorld == 1);
        GameHarness.key(LEFT, "world 0 chosen", () -> GameView.lastWorld == 0);
        GameHarness.key(LEFT, "left stops at world 0", () -> GameView.lastWorld == 0);

        // Menu 7 is world 0's level list, and cellRow keeps the chosen world.
        GameHarness.key(FIRE, "levels of world 0", () -> GameHarness.menu() == 7 && GameView.cellRow == 0);
        // A level opens when its threshold is at most the star count. With 2 stars, thresholds 0
        // and 1 pass and 3 to 9 do not.
        int[] open = {0, 0, 1, 1, 1, 1};   // thresholds 0,1,3,5,7,9 against 2 stars
        for (int l = 0; l < 6; l++) {
            assertEquals("level " + l + " lock", open[l], levelState(l));
        }
        GameHarness.key(DOWN, "level 1", () -> GameView.selectedRow == 1);
        // From level 1, DOWN passes over the locked levels 2 to 5 and wraps to level 0.
        GameHarness.key(DOWN, "locked levels skipped, wraps to level 0", () -> GameView.selectedRow == 0);
        // From level 0, UP wraps backwards over the locked levels to level 1.
        GameHarness.key(UP, "up wraps past the locked levels", () -> GameView.selectedRow == 1);

        // Menu 10 lists the stages, and cellCol keeps the chosen level.
        GameHarness.key(FIRE, "stages of level 1", () -> GameHarness.menu() == 10 && GameView.cellCol == 1);
        assertEquals(0, GameView.cellLayer);
        // Wrapping LEFT from stage 0 lands on stage 1, so this level has two stages.
        GameHarness.key(LEFT, "stage cursor wraps to the last stage", () -> GameView.cellLayer == 1);
        GameHarness.key(RIGHT, "and back to the first", () -> GameView.cellLayer == 0);
        GameHarness.key(RIGHT, "stage 2", () -> GameView.cellLayer == 1);
        // menu 10 draws "" + getBest(cellRow, cellCol, cellLayer), i.e. this slot
        assertEquals("best of world 0 level 1 stage 1 (third in tchs)", 5002,
                GameView.bestScores[GameView.cellRow * 30 + GameView.cellCol * 5 + GameView.cellLayer]);

        // The stage must start with the world, level and stage chosen in the menus.
        GameHarness.key(FIRE, "stage starts", () -> GameView.inGame && GameView.busy);
        assertEquals(0, GameView.cellRow);
        assertEquals(1, GameView.cellCol);
        assertEquals(1, GameView.cellLayer);
    }
}
