/*
 * Starts the game on an empty save and checks the sound prompt: its labels and text, and sound off
 * while it waits. YES turns sound on at volume 40 and starts the intro, and a key in the intro
 * opens the six-row main menu with the cursor on PLAY.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** Start-up on a fresh phone: sound prompt, YES, intro, main menu. */
public class StartTest {
    @AfterClass
    public static void tearDown() {
        GameHarness.stop();
    }

    @Test
    public void soundPromptYesThenIntroThenMainMenu() {
        GameHarness.start();
        // The prompt is tied to item 7 through dialogTarget.
        GameHarness.await("start-up prompt for item 7",
                () -> GameView.promptOpen && GameView.dialogTarget == 7, 5000);
        // Keys pressed before two repaints are dropped, so the test waits before pressing.
        GameHarness.waitRepaints(2, 2000);   // the game drops keys pressed while it sets up
        assertTrue("YES label", GameView.strings[1] != null && !GameView.strings[1].isEmpty());
        assertTrue("NO label", GameView.strings[2] != null && !GameView.strings[2].isEmpty());
        assertEquals("prompt text", "ENABLE SOUND?", GameView.currentText);
        assertEquals("sound off while asking", 0, GameView.options[0]);

        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("YES closes the prompt", () -> !GameView.promptOpen, 3000);
        assertEquals("sound on", 1, GameView.options[0]);
        // With nothing stored in the save, YES sets the volume to 40.
        assertEquals("default volume", 40, GameView.options[1]);
        assertTrue("intro runs", GameView.inIntro);

        GameHarness.await("intro ready for a key", () -> GameView.handleKey, 5000);
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("main menu", () -> !GameView.inIntro && GameView.menuDepth == 0
                && GameView.menuHistory[0] == 0, 3000);
        // selectedRow indexes history, which holds the item ids of the rows, and PLAY is item 0.
        assertEquals("cursor on PLAY", 0, GameView.history[GameView.selectedRow]);
        // cameraBottom holds the main menu's row count, which is 6.
        assertEquals("six rows", 6, GameView.cameraBottom);
        assertFalse(GameView.inGame);
    }
}
