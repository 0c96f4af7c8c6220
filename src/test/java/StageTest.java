import static org.junit.Assert.*;

import org.junit.Test;

/** A stage played by keys: launched with the first stage's default aim, it collects every item and reaches the goal. */
public class StageTest {
    static final int FIRE = GameHarness.KEY_FIRE;

    static void toMenu0() {
        GameHarness.start();
        GameHarness.await("sound prompt", () -> GameView.promptOpen, 5000);
        GameHarness.waitRepaints(2, 2000);   // the game drops keys pressed while it sets up
        GameHarness.press(FIRE);
        GameHarness.await("intro", () -> GameView.inIntro && !GameView.promptOpen, 5000);
        GameHarness.press(FIRE);
        awaitMenu(0);
    }

    static void awaitMenu(int menu) {
        GameHarness.await("menu " + menu, () -> isMenu(menu), 8000);
    }

    /** Presses a key until the menu `menu` shows: some screens take keys only after their animation. */
    static void pressTo(int key, int menu) {
        GameHarness.await("menu " + menu, () -> {
            if (isMenu(menu)) {
                return true;
            }
            GameHarness.press(key);
            GameHarness.sleep(300);
            return isMenu(menu);
        }, 10000);
    }

    static boolean isMenu(int menu) {
        return !GameView.busy && !GameView.inIntro && GameView.menuDepth >= 0 && GameView.menuHistory[GameView.menuDepth] == menu;
    }

    /** From menu 0 to the stage list of world 0 level `level`, by PLAY, continue, world 0, level. */
    static void toStages(int level) {
        toStages(0, level);
    }

    /** From menu 0 to the stage list of a level in a world that the stars open. */
    static void toStages(int world, int level) {
        pressTo(FIRE, 5);
        pressTo(FIRE, 6);
        for (int w = 1; w <= world; w++) {
            final int next = w;
            GameHarness.key(GameHarness.KEY_RIGHT, "world " + next, () -> GameView.lastWorld == next);
        }
        pressTo(FIRE, 7 + world);
        for (int i = 0; i < level; i++) {
            GameHarness.press(GameHarness.KEY_DOWN);
        }
        GameHarness.press(FIRE);
        awaitMenu(10);
    }

    /** Starts the chosen stage and goes on to aiming, closing the fly-over and any message. */
    static int startAndAim() {
        GameHarness.press(FIRE);
        GameHarness.await("stage start", () -> GameView.inGame && GameView.busy && (GameView.currentScene == 11 || GameView.flyOver), 8000);
        while (GameView.currentScene != 10 || GameView.flyOver) {
            GameHarness.press(FIRE);
            GameHarness.sleep(300);
        }
        return closeMessages();
    }

    static void startAndAimAgain() {
        while (GameView.currentScene != 10) {
            GameHarness.press(FIRE);
            GameHarness.sleep(300);
        }
        closeMessages();
    }

    /** Closes the messages shown while aiming; returns how many different texts were shown. */
    static int closeMessages() {
        java.util.Set<String> shown = new java.util.HashSet<>();
        GameHarness.sleep(300);
        while (GameView.isMessageOpen && GameView.currentScene == 10) {
            shown.add(GameView.hintText);
            GameHarness.press(FIRE);
            GameHarness.sleep(500);
        }
        return shown.size();
    }

    /** Launches with the default aim and waits for the result sequence to end. */
    static void launchToResult() {
        GameHarness.press(FIRE);
        GameHarness.await("result", () -> GameView.inResults, 10000);
        assertEquals(3, GameView.difficulty2);
        assertEquals(GameView.difficulty2, GameView.cameraPos2[12]);
        GameHarness.await("result counted", () -> GameView.isShopOpen, 20000);
    }

    static void leaveResult() {
        GameHarness.await("back in the menus", () -> {
            GameHarness.press(FIRE);
            GameHarness.sleep(400);
            return !GameView.busy;
        }, 10000);
    }

    static int firstBest() {
        byte[] b = GameHarness.record("tchs");
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }

    @Test
    public void completesTheFirstStageWithAllItemsAndANewBest() {
        toMenu0();
        toStages(0);
        assertEquals("tutorial messages", 4, startAndAim());
        assertEquals(135 * 256, GameView.angle2);
        launchToResult();
        int score = GameView.cameraPos2[10];
        assertTrue(GameView.isPauseOpen);
        leaveResult();
        assertEquals(2, GameHarness.record("ropt")[3]);
        assertEquals(score, firstBest());
        assertTrue(score > GameView.layout[5]);
    }
}
