/*
 * Seeds the "ropt" and "tchs" record stores, starts the game once, then drives it only by key
 * presses through the harness and checks GameView statics and stored records. All tests share that
 * one running MIDlet and its state, so each test first backs out to the root menu with home().
 * Later tests rely on earlier ones: d_ leaves the volume at 8, g_ clears the stars, and z_ checks
 * that both reach the record saved on exit.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Main menu, options (sound slider, reset progress), help/about pages and exit, on one running
 * MIDlet whose "ropt" holds some stars and whose "tchs" holds best scores. Methods run in name
 * order: a_ answers the start-up prompt, z_ exits the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int UP = GameHarness.KEY_UP, DOWN = GameHarness.KEY_DOWN, LEFT = GameHarness.KEY_LEFT,
            RIGHT = GameHarness.KEY_RIGHT, FIRE = GameHarness.KEY_FIRE, BACK = GameHarness.KEY_SOFT2;
    /**
     * Ninety best-score entries of four bytes each, kept so f_ can compare the stored record byte
     * for byte.
     */
    static final byte[] TCHS = new byte[90 * 4];

    @BeforeClass
    public static void seedAndStart() {
        // Byte 0 is the sound flag, byte 1 the volume, byte 2 an unused option byte, and bytes
        // from 3 on hold the stars read by these tests.
        byte[] ropt = new byte[93];
        ropt[3] = 2;      // world 0 level 0 stage 0
        ropt[8] = 1;      // world 0 level 1 stage 0
        ropt[33] = 1;     // world 1 level 0 stage 0
        GameHarness.seed("ropt", ropt);
        // Only bytes 2 and 3 of each entry are set, giving 0x2710 + n read big-endian; for entry n
        // = 1 that is 0x27, 0x11, or 0x2711 = 10001, the value f_ expects, and the last entry's
        // 0x10 + 89 = 0x69 still fits a byte.
        for (int i = 0; i < TCHS.length; i += 4) {
            TCHS[i + 2] = 0x27;   // best of the n-th stage = 10000 + n
            TCHS[i + 3] = (byte) (0x10 + i / 4);
        }
        GameHarness.seed("tchs", TCHS);
        // Started after both seeds so the game finds them when it loads its records.
        GameHarness.start();
    }

    @AfterClass
    public static void tearDown() {
        GameHarness.stop();
    }

    /**
     * Presses BACK once per open level and waits until the depth drops by exactly one; the depth
     * is copied into a final local for the lambda. At depth 0 no key is pressed, because BACK at
     * the root opens the exit prompt (z_).
     */
    static void home() {
        while (GameView.menuDepth > 0) {
            final int depth = GameView.menuDepth;
            GameHarness.key(BACK, "back from menu " + GameHarness.menu(), () -> GameView.menuDepth == depth - 1);
        }
        assertEquals(0, GameHarness.menu());
    }

    /** Moves the cursor of the current list down to the given row. */
    static void row(int row) {
        // The 30-press cap makes a row the cursor can never reach fail the assertion instead of
        // looping forever, since DOWN wraps round the list.
        for (int i = 0; i < 30 && GameView.selectedRow != row; i++) {
            GameHarness.press(DOWN);
        }
        assertEquals("cursor row", row, GameView.selectedRow);
    }

    @Test
    public void a_startPromptNoLeavesSoundOffThenMainMenu() {
        // Dialog target 7 is the start-up sound prompt.
        GameHarness.await("start-up prompt", () -> GameView.promptOpen && GameView.dialogTarget == 7, 5000);
        GameHarness.waitRepaints(2, 2000);   // the game drops keys pressed while it sets up
        // Byte 3 still holds the seeded 2, so the seeded record was loaded and not overwritten by
        // the prompt.
        assertEquals("stored stars kept", 2, GameView.options[3]);
        // BACK answers NO, which leaves both the sound flag and the volume at 0.
        GameHarness.key(BACK, "NO closes the prompt", () -> !GameView.promptOpen);
        assertEquals("sound off", 0, GameView.options[0]);
        assertEquals("volume 0", 0, GameView.options[1]);
        assertTrue("intro", GameView.inIntro);
        // FIRE is sent only once the intro takes keys, or the press would be lost.
        GameHarness.await("intro ready", () -> GameView.handleKey, 5000);
        GameHarness.key(FIRE, "main menu", () -> !GameView.inIntro && GameView.menuDepth == 0 && GameHarness.menu() == 0);
    }

    @Test
    public void b_cursorWrapsAndSkipsDisabledRows() {
        home();
        assertEquals(0, GameView.selectedRow);
        GameHarness.key(UP, "up from the first row wraps to EXIT GAME", () -> GameView.selectedRow == 5);
        // history maps a list row to its item id; on the main menu row 5 holds item 5.
        assertEquals(5, GameView.history[5]);
        GameHarness.key(DOWN, "down from the last row wraps", () -> GameView.selectedRow == 0);
        // fontData at 1592 + id * 4 + 2 is a per-item flag; setting it for item 1 greys OPTIONS.
        // The finally block clears it so later tests can still open OPTIONS.
        GameView.fontData[1592 + 1 * 4 + 2] = 1;   // OPTIONS shown grey
        try {
            GameHarness.key(DOWN, "down skips the grey row", () -> GameView.selectedRow == 2);
            GameHarness.key(UP, "up skips the grey row", () -> GameView.selectedRow == 0);
        } finally {
            GameView.fontData[1592 + 1 * 4 + 2] = 0;
        }
    }

    @Test
    public void c_selectOpensOptionsAndBackReturns() {
        home();
        row(1);
        GameHarness.key(FIRE, "options open", () -> GameView.menuDepth == 1 && GameHarness.menu() == 1);
        // Options rows hold item 6 (the slider) and item 28 (reset), and 28 is also the dialog
        // target of the reset prompt.
        assertEquals("slider then reset", 6, GameView.history[0]);
        assertEquals(28, GameView.history[1]);
        GameHarness.key(BACK, "back to the main menu", () -> GameView.menuDepth == 0);
        assertEquals("cursor kept on OPTIONS", 1, GameView.selectedRow);
    }

    @Test
    public void d_soundSliderTogglesStepsWrapsAndIsStored() {
        home();
        row(1);
        GameHarness.key(FIRE, "options", () -> GameHarness.menu() == 1);
        // From the volume 0 and sound off left by a_: FIRE turns sound on at 64, FIRE turns it off
        // at 0, LEFT from 0 wraps to 64, LEFT steps down by 8 to 56, RIGHT back to 64, RIGHT past
        // the top wraps to 0 and sound off, and RIGHT gives 8. That final 8 is the volume z_
        // expects saved.
        int[][] steps = { // key, volume, sound on
            {FIRE, 64, 1}, {FIRE, 0, 0}, {LEFT, 64, 1}, {LEFT, 56, 1}, {RIGHT, 64, 1}, {RIGHT, 0, 0}, {RIGHT, 8, 1}};
        for (int[] s : steps) {
            // Each step waits until the stored record, not only the in-memory option, holds the
            // new volume.
            GameHarness.key(s[0], "volume " + s[1] + " set and stored", () -> GameView.options[1] == s[1]
                    && GameHarness.record("ropt")[1] == s[1]);
            assertEquals("sound on/off at volume " + s[1], s[2], GameView.options[0]);
            assertEquals("stored sound flag", s[2], GameHarness.record("ropt")[0]);
        }
    }

    @Test
    public void e_helpAndAboutPagesScroll() {
        // Each pair is a main-menu row and the menu it opens: row 2 opens help (4), row 3 opens
        // about (3). menuType 1 is a text page, hasPendingScroll is its scroll offset and cameraY2
        // the largest offset.
        for (int[] page : new int[][] {{2, 4}, {3, 3}}) {
            home();
            row(page[0]);
            GameHarness.key(FIRE, "text page " + page[1], () -> GameHarness.menu() == page[1] && GameView.menuType == 1);
            assertEquals("page starts at the top", 0, GameView.hasPendingScroll);
            assertTrue("text longer than the screen", GameView.cameraY2 > 0);
            GameHarness.key(DOWN, "down scrolls", () -> GameView.hasPendingScroll > 0);
            // cameraY2 + 1 presses from an offset already above 0 is more than enough to reach the
            // end, so the equality checks that scrolling clamps there.
            for (int i = 0; i <= GameView.cameraY2; i++) {
                GameHarness.press(DOWN);
            }
            assertEquals("stops at the end", GameView.cameraY2, GameView.hasPendingScroll);
            GameHarness.key(UP, "up scrolls back", () -> GameView.hasPendingScroll < GameView.cameraY2);
            for (int i = 0; i <= GameView.cameraY2; i++) {
                GameHarness.press(UP);
            }
            assertEquals("stops at the top", 0, GameView.hasPendingScroll);
        }
    }

    /**
     * Name-sorted after e_helpAndAboutPagesScroll. It lays out the help text once with spaces and
     * once with every space turned into a tab, then compares the line counts.
     */
    @Test
    public void e_tabsInTheHelpTextLayOutAsSpaces() {
        home();
        row(2);
        GameHarness.key(FIRE, "help", () -> GameHarness.menu() == 4 && GameView.menuType == 1);
        int lines = GameView.layoutLines;
        home();
        // strings[63] is the help text (see the assertSame below) and stays modified for the rest
        // of the class.
        GameView.strings[63] = GameView.strings[63].replace(' ', '\t');
        row(2);
        GameHarness.key(FIRE, "help with tabs", () -> GameHarness.menu() == 4 && GameView.menuType == 1);
        assertSame(GameView.strings[63], GameView.statusText);
        assertEquals(lines, GameView.layoutLines);
        home();
    }

    @Test
    public void f_resetProgressAnsweredNoKeepsEverything() {
        home();
        row(1);
        GameHarness.key(FIRE, "options", () -> GameHarness.menu() == 1);
        row(1);
        // Options row 1 is the reset item, so its prompt has dialog target 28.
        GameHarness.key(FIRE, "reset asks first", () -> GameView.promptOpen && GameView.dialogTarget == 28);
        assertEquals("RESET PROGRESS?", GameView.currentText);
        GameHarness.key(BACK, "NO closes the prompt", () -> !GameView.promptOpen);
        assertEquals("still in options", 1, GameHarness.menu());
        // Seeded star bytes 3 and 33 are unchanged.
        assertEquals(2, GameView.options[3]);
        assertEquals(1, GameView.options[33]);
        assertArrayEquals("best scores kept", TCHS, GameHarness.record("tchs"));
        // 0x2711 = 10001 comes from tchs entry 1.
        assertEquals("best of world 0 level 1 stage 0 from tchs", 0x2711, GameView.bestScores[5]);
    }

    @Test
    public void g_resetProgressAnsweredYesClearsStarsAndBests() {
        home();
        row(1);
        GameHarness.key(FIRE, "options", () -> GameHarness.menu() == 1);
        row(1);
        GameHarness.key(FIRE, "reset asks first", () -> GameView.promptOpen && GameView.dialogTarget == 28);
        // FIRE answers YES, which deletes "tchs" and opens reset page 14.
        GameHarness.key(FIRE, "YES shows the reset page", () -> !GameView.promptOpen && GameHarness.menu() == 14);
        assertNull("tchs deleted", GameHarness.record("tchs"));
        // Star bytes 3 to 91 are all checked; byte 92 is not.
        for (int i = 3; i < 92; i++) {
            assertEquals("star byte " + i, 0, GameView.options[i]);
        }
        // With "tchs" gone, the best score comes from the level table default, 1600 for this
        // stage.
        assertEquals("best back to the level table default", 1600, GameView.bestScores[5]);
        GameHarness.key(BACK, "back to options", () -> GameHarness.menu() == 1);
    }

    @Test
    public void z_exitAsksAndYesEndsTheMidlet() {
        home();
        // BACK at the root menu opens exit prompt 5.
        GameHarness.key(BACK, "exit asks at the root", () -> GameView.promptOpen && GameView.dialogTarget == 5);
        GameHarness.key(BACK, "NO stays", () -> !GameView.promptOpen);
        assertTrue(GameHarness.running());
        assertEquals(0, GameHarness.menu());
        GameView.options[2] = 5;   // unused option byte: only a save on exit stores it
        GameHarness.key(BACK, "exit asks again", () -> GameView.promptOpen && GameView.dialogTarget == 5);
        // After YES, the record below is read from the store as it was saved on exit.
        GameHarness.key(FIRE, "YES ends the MIDlet", () -> !GameHarness.running());
        byte[] stored = GameHarness.record("ropt");
        assertEquals("options saved on exit", 5, stored[2]);
        // 8 is the last slider step of d_.
        assertEquals("volume saved", 8, stored[1]);
        for (int i = 3; i < 92; i++) {
            assertEquals("reset stars saved, byte " + i, 0, stored[i]);
        }
    }
}
