/*
 * Boots one MIDlet for all tests, answering the sound prompt YES, and runs the tests in name order
 * against it. Each test first calls stageAiming(), which copes with whatever the previous test
 * left (paused stage, stage menu or main menu) and brings the first stage to aim scene 10. The
 * tests then open pause menu 2 with the right soft key and check CONTINUE, RESTART and QUIT
 * through their prompts, and the hiding and showing of the MIDlet through pauseApp and startApp.
 * Stage state is read from the shared cameraPos2 array: elements 0 and 1 are the ship position and
 * 6 and 7 give the spawn.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu (menu 2) of a running stage: continue, restart, quit, MIDlet hide/show. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int UP = GameHarness.KEY_UP, DOWN = GameHarness.KEY_DOWN,
            RIGHT = GameHarness.KEY_RIGHT, FIRE = GameHarness.KEY_FIRE, SOFT2 = GameHarness.KEY_SOFT2;

    @BeforeClass public static void boot() {
        GameHarness.start();
        GameHarness.await("sound prompt", () -> GameView.promptOpen, 10000);
        GameHarness.waitRepaints(2, 2000);   // the game drops keys pressed while it sets up
        GameHarness.press(FIRE);                       // sound YES
        // Gives the intro time before FIRE, so the press that leaves it is not dropped.
        GameHarness.sleep(1500);
        GameHarness.press(FIRE);                       // leave the intro
        GameHarness.await("main menu", () -> !GameView.inIntro && menu() == 0, 10000);
    }

    @AfterClass public static void shutdown() { GameHarness.stop(); }

    /** Waits for the condition, then two frames so the game thread ends that step (it clears keys). */
    static void await(String message, java.util.function.BooleanSupplier condition) {
        GameHarness.await(message, condition, 5000);
        GameHarness.waitRepaints(2, 3000);
    }

    /**
     * The menu on top of the history stack, or -1 when menuDepth is negative.
     */
    static int menu() { return GameView.menuDepth < 0 ? -1 : GameView.menuHistory[GameView.menuDepth]; }

    static boolean paused() {
        // Paused means the stage is still loaded (busy) but not running, with menu 2 alone at the
        // root.
        return GameView.busy && !GameView.inGame && GameView.menuDepth == 0 && menu() == 2;
    }

    /** Into the first stage (from any menu), or back into it, and on to the aim scene 10. */
    static void stageAiming() {
        // A stage left paused by an earlier test is resumed with SOFT2, since back at the root of
        // menu 2 continues.
        if (paused()) {
            GameHarness.press(SOFT2);
        }
        // Up to 8 FIRE presses, each given 1.5 s to start a stage, walk from any menu into the
        // first stage; none are sent if a stage is already loaded.
        for (int i = 0; i < 8 && !GameView.busy; i++) {
            GameHarness.press(FIRE);
            GameHarness.waitUntil(() -> GameView.busy, 1500);
        }
        await("stage running", () -> GameView.inGame && GameView.busy);
        // A stage can come up in scene 11 (for example after a restart), where FIRE moves on to
        // aiming.
        if (GameView.currentScene != 10) {
            await("scene 11", () -> GameView.currentScene == 11);
            GameHarness.press(FIRE);
        }
        await("aim scene 10", () -> GameView.currentScene == 10 && GameView.inGame);
        StageTest.closeMessages();
    }

    /** Pauses with the right soft key: menu 2 at the root, its labels loaded. */
    static void pause() {
        GameHarness.press(SOFT2);
        await("pause menu 2", PauseTest::paused);
        // history maps rows to item ids (8 CONTINUE, 13 restart, 9 quit), and fontData at 1592 +
        // id * 4 + 3 is the index of each item's label in strings.
        assertEquals("cursor on CONTINUE", 8, GameView.history[GameView.selectedRow]);
        for (int row = 0; row < 4; row++) {
            String label = GameView.strings[GameView.fontData[1592 + GameView.history[row] * 4 + 3]];
            assertTrue("label of pause row " + row, label != null && label.length() > 0);
        }
    }

    /** Moves the cursor to item id in the pause menu, selects it and answers YES. */
    static void chooseAndConfirm(int item) {
        // At most four DOWN presses, one per pause row, then the assertion fails if the item was
        // not found.
        for (int i = 0; i < 4 && GameView.history[GameView.selectedRow] != item; i++) {
            GameHarness.press(DOWN);
        }
        assertEquals(item, GameView.history[GameView.selectedRow]);
        GameHarness.press(FIRE);
        await("confirmation for " + item,
                () -> GameView.promptOpen && GameView.dialogTarget == item);
        // The first FIRE only opens the prompt; the second one answers YES.
        assertTrue("nothing happens before YES", paused());
        GameHarness.press(FIRE);
    }

    static void drainDisplayEvents() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The latch opens only when a callSerially queued from inside another one has run, so
        // display events queued before that point run first; the assertion fails after 3 s.
        MainMidlet.display.callSerially(() -> MainMidlet.display.callSerially(done::countDown));
        try {
            assertTrue("display events", done.await(3, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** startApp, as the phone does when the MIDlet comes back. */
    static void show(MainMidlet midlet) {
        midlet.startApp();
        drainDisplayEvents();
        // fullscreen serves as the hidden flag: pauseApp sets it, startApp clears it.
        assertFalse("shown flag", GameView.fullscreen);
        assertTrue("game loop paints again", GameHarness.waitRepaints(3, 3000));
    }

    /**
     * Copies the two ship coordinates, so later changes in cameraPos2 do not change the saved
     * values.
     */
    static int[] ship() { return new int[] {GameView.cameraPos2[0], GameView.cameraPos2[1]}; }

    @Test public void a_continueResumesTheSameStage() {
        stageAiming();
        GameHarness.press(RIGHT);
        // Turning the aim first gives an angle that a re-initialised stage would lose.
        int aim = GameView.angle2, scene = GameView.currentScene, layer = GameView.cellLayer;
        // The array reference is kept so assertSame can show the stage was not rebuilt.
        int[] stage = GameView.cameraPos2, pos = ship();
        pause();
        // OPTIONS (row 2) opens menu 1 and the sound slider changes there; back returns to menu 2.
        GameHarness.press(DOWN, DOWN, FIRE);
        await("options menu 1", () -> menu() == 1 && GameView.menuDepth == 1);
        int volume = GameView.options[1];
        // LEFT when the volume is high and RIGHT otherwise, so the step is away from the top and
        // the volume changes.
        GameHarness.press(volume > 50 ? GameHarness.KEY_LEFT : RIGHT);
        assertNotEquals("volume changed in options", volume, GameView.options[1]);
        GameHarness.press(SOFT2);
        await("back in menu 2", PauseTest::paused);
        // Two UP presses move from OPTIONS (row 2) back to CONTINUE (row 0).
        GameHarness.press(UP, UP, FIRE);               // CONTINUE
        await("stage resumed", () -> GameView.inGame && GameView.busy);
        GameHarness.sleep(300);
        assertSame("same stage, not re-initialised", stage, GameView.cameraPos2);
        assertEquals(scene, GameView.currentScene);
        assertEquals(aim, GameView.angle2);
        assertEquals(layer, GameView.cellLayer);
        assertArrayEquals(pos, ship());
        GameHarness.press(RIGHT);
        // A changed angle after resuming shows keys reach the stage again.
        assertNotEquals("stage takes keys again", aim, GameView.angle2);
        aim = GameView.angle2;
        pause();                                       // back key at the root continues too
        GameHarness.press(SOFT2);
        await("resumed by back", () -> GameView.inGame && GameView.busy);
        assertEquals(10, GameView.currentScene);
        assertEquals(aim, GameView.angle2);
    }

    @Test public void b_restartGoesBackToTheStageStart() {
        stageAiming();
        GameHarness.press(RIGHT, RIGHT);
        int aim = GameView.angle2, layer = GameView.cellLayer;
        int[] stage = GameView.cameraPos2;
        GameHarness.press(FIRE);                       // launch
        await("launched", () -> GameView.currentScene == 12);
        // The spawn is (stage[6], stage[7] - 1024); the lambda reads the live array, so the wait
        // ends once the ship has left the spawn in either coordinate.
        await("ship left the spawn",
                () -> stage[0] != stage[6] || stage[1] != stage[7] - 1024);
        GameHarness.press(SOFT2);
        await("pause menu 2", PauseTest::paused);
        chooseAndConfirm(13);
        await("stage restarted", () -> GameView.inGame && GameView.busy);
        GameHarness.sleep(200);
        assertSame("same stage session", stage, GameView.cameraPos2);
        assertEquals(layer, GameView.cellLayer);
        assertEquals("scene 11 after setScene(5)", 11, GameView.currentScene);
        assertEquals("ship x at spawn", stage[6], stage[0]);
        assertEquals("ship y at spawn", stage[7] - 1024, stage[1]);
        // The aim is set back to the one used for the launch, and the attempt count is cleared.
        assertEquals("aim of the launch restored", aim, GameView.angle2);
        assertEquals("no attempt yet", 0, GameView.attemptCount);
        GameHarness.press(FIRE);
        await("aim again", () -> GameView.currentScene == 10);
    }

    @Test public void c_quitReturnsToTheStageMenu() {
        stageAiming();
        pause();
        // Three DOWN presses from CONTINUE reach row 3, the quit item 9.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(DOWN);
        }
        assertEquals(9, GameView.history[GameView.selectedRow]);
        GameHarness.press(FIRE);
        await("quit prompt", () -> GameView.promptOpen && GameView.dialogTarget == 9);
        // SOFT2 answers NO.
        GameHarness.press(SOFT2);                      // NO
        await("prompt closed", () -> !GameView.promptOpen);
        GameHarness.sleep(200);
        assertTrue("NO keeps the pause menu", paused());
        chooseAndConfirm(9);
        await("stage ended", () -> !GameView.busy && !GameView.inGame);
        await("stage menu 10", () -> menu() == 10);
        GameHarness.sleep(300);
        assertEquals(10, menu());
        assertFalse(GameView.busy);
        // Quitting returns to stage menu 10 and drops the stage array.
        assertNull("stage data freed", GameView.cameraPos2);
    }

    @Test public void d_hideAndShowTheMidlet() {
        stageAiming();
        GameHarness.press(RIGHT);
        int aim = GameView.angle2;
        AtomicBoolean stopped = new AtomicBoolean();
        // Proxy Player that records any stop or close call and returns false, 0 or 0L for those
        // primitive return types and null otherwise.
        Player fake = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[] {Player.class}, (p, m, a) -> {
                    if (m.getName().equals("stop") || m.getName().equals("close")) {
                        stopped.set(true);
                    }
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
                });
        // Installed as the game's player so the stop done on hide can be observed.
        GameView.soundPlayer = fake;
        MainMidlet midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        // pauseApp as on hiding: it sets the hidden flag, stops sound and leaves the stage in
        // pause menu 2.
        midlet.pauseApp();
        assertTrue("hidden flag", GameView.fullscreen);
        assertTrue("sounds stopped", stopped.get());
        await("pause menu 2 on hide", PauseTest::paused);
        show(midlet);
        stopped.set(false);
        GameView.soundPlayer = fake;
        midlet.pauseApp();                             // hidden again, now in the pause menu
        assertTrue("sounds stopped in menu 2", stopped.get());
        show(midlet);
        assertTrue("still paused after show", paused());
        GameHarness.press(SOFT2);
        await("continue after show", () -> GameView.inGame && GameView.busy);
        GameHarness.sleep(200);
        assertEquals(10, GameView.currentScene);
        assertEquals(aim, GameView.angle2);
        // Clears the fake player from the shared static.
        GameView.soundPlayer = null;
    }
}
