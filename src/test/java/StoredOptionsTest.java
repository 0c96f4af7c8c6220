import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** The volume kept in "ropt" by an earlier run is read back at start and restored by YES. */
public class StoredOptionsTest {
    @AfterClass
    public static void tearDown() {
        GameHarness.stop();
    }

    @Test
    public void storedVolumeComesBackAfterYes() {
        byte[] ropt = new byte[93];
        ropt[0] = 1;
        ropt[1] = 24;
        GameHarness.seed("ropt", ropt);
        GameHarness.start();
        GameHarness.await("start-up prompt asked again", () -> GameView.promptOpen && GameView.dialogTarget == 7, 5000);
        GameHarness.waitRepaints(2, 2000);   // the game drops keys pressed while it sets up
        assertEquals("stored volume read", 24, GameView.defaultVolume);
        assertEquals("slider at 0 until answered", 0, GameView.options[1]);
        assertEquals("sound off until answered", 0, GameView.options[0]);
        GameHarness.press(GameHarness.KEY_FIRE);
        GameHarness.await("YES", () -> !GameView.promptOpen, 3000);
        assertEquals("stored volume restored", 24, GameView.options[1]);
        assertEquals(1, GameView.options[0]);
    }
}
