import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;

/** Shared steps for the Rewards*Test classes (EXTRAS menu 11: items 30, 31, 32). */
final class RewardsKit {
    private RewardsKit() {
    }

    static int menu() {
        return GameView.menuDepth < 0 ? -1 : GameView.menuHistory[GameView.menuDepth];
    }

    static int row() {
        return GameView.history[GameView.selectedRow];
    }

    /** start(), YES to the sound prompt, skip the intro: menu 0 at depth 0, cursor on PLAY. */
    static void toMainMenu() {
        GameHarness.start();
        GameHarness.await("sound prompt", () -> GameView.promptOpen, 10000);
        GameHarness.waitRepaints(2, 2000);   // the game drops keys pressed while it sets up
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("intro", () -> GameView.inIntro && GameView.handleKey && !GameView.promptOpen, 10000);
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("main menu", () -> !GameView.inIntro && GameView.menuDepth == 0 && menu() == 0, 10000);
    }

    /** From menu 0: down to EXTRAS (row 4), select; menu 11 with the cursor on item 30. */
    static void openExtras() {
        assertEquals("menu 0 rows", "[0, 1, 2, 3, 4, 5]", Arrays.toString(Arrays.copyOf(GameView.history, 6)));
        while (row() != 4) {
            GameHarness.press(GameHarness.KEY_DOWN);
        }
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("EXTRAS = menu 11", () -> menu() == 11 && GameView.menuDepth == 1, 3000);
        assertEquals(30, row());
    }

    /** In menu 11: moves the cursor to the item, selects it, waits for the menu it opens. */
    static void pick(int item, int expectedMenu) {
        while (row() != item) {
            GameHarness.press(GameHarness.KEY_DOWN);
        }
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("item " + item + " -> menu " + expectedMenu + " (menu " + menu() + ")",
                () -> menu() == expectedMenu && GameView.menuDepth == 2, 5000);
    }

    /** A text screen 16/17/19/20/21: the laid-out text is strings[s]; OK returns to menu 11. */
    static void checkTextScreenAndLeave(int s) {
        assertNotNull(GameView.strings[s]);
        assertFalse(GameView.strings[s].isEmpty());
        assertSame("laid-out text is strings[" + s + "]", GameView.strings[s], GameView.hintText);
        assertTrue(GameView.layoutLines > 0);
        GameHarness.press(GameHarness.KEY_SOFT2); // no right soft key on these screens
        GameHarness.sleep(200);
        assertEquals("SOFT2 ignored", 2, GameView.menuDepth);
        GameHarness.press(GameHarness.KEY_FIRE); // OK
        GameHarness.await("back to menu 11", () -> GameView.menuDepth == 1 && menu() == 11, 3000);
    }

    /**
     * Seeds "ropt" (every stage at state `state`) and, when beatBests, "tchs" with every best one
     * above its default except world 0 level 0 stage 0 (which the bonus does not count). Stage counts and default bests come from src/main/data/levels.txt.
     */
    static void seedProgress(int state, boolean beatBests) throws Exception {
        List<List<Integer>> levels = new ArrayList<>(); // defaults per level, file order
        for (String l : Files.readAllLines(Paths.get("src/main/data/levels.txt"))) {
            String[] t = l.trim().split("\\s+");
            if (t[0].equals("level")) {
                int w = Integer.parseInt(t[1]), lv = Integer.parseInt(t[2]);
                assertEquals("levels in order", levels.size(), w == 0 ? lv : 1 + w * 5 + lv);
                levels.add(new ArrayList<>());
            } else if (t[0].equals("stage")) {
                levels.get(levels.size() - 1).add(Integer.parseInt(t[1]));
            }
        }
        assertEquals(16, levels.size());
        byte[] ropt = new byte[93];
        ropt[0] = 1;
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream o = new java.io.DataOutputStream(b);
        int li = 0;
        for (int w = 0; w < 3; w++) {
            for (int lv = 0; lv < (w == 0 ? 6 : 5); lv++, li++) {
                List<Integer> st = levels.get(li);
                for (int s = 0; s < st.size(); s++) {
                    ropt[3 + w * 30 + lv * 5 + s] = (byte) state;
                    o.writeInt(st.get(s) + (beatBests && (li > 0 || s > 0) ? 1 : 0));
                }
            }
        }
        GameHarness.seed("ropt", ropt);
        if (beatBests) {
            GameHarness.seed("tchs", b.toByteArray());
        }
    }
}
