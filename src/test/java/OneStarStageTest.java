import static org.junit.Assert.*;

import org.junit.Test;

/**
 * World 0 level 2 with its second stage at one star: clearing the first stage goes back to this
 * level's stage list with the cursor on the one-star stage, not on to the next level.
 */
public class OneStarStageTest {
    @Test
    public void aOneStarStageLeftKeepsTheLevel() {
        byte[] ropt = new byte[93];
        ropt[3] = 2;    // world 0 level 0
        // This seeding gives three stars in all.
        ropt[14] = 1;   // world 0 level 2 stage 1: 3 stars in all open level 2
        GameHarness.seed("ropt", ropt);
        StageTest.toMenu0();
        StageTest.toStages(2);
        StageTest.startAndAim();
        // Aim 215 is used so that the launch clears the stage and a result follows.
        DirectionPromptTest.aim(215);
        StageTest.launchToResult();
        StageTest.leaveResult();
        StageTest.awaitMenu(10);
        // The cursor stays on level 2 and moves to stage row 1, rather than on to the next level.
        assertEquals(2, GameView.cellCol);
        assertEquals("cursor on the one-star stage", 1, GameView.cellLayer);
    }
}
