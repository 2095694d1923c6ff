/*
 * Loses all energy past the stage's checkpoint twice: the first game over retries from the
 * checkpoint and compares the restored stats, position and energy; the second leaves to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4, job 5: a failed stage shows the game over, then retries from the checkpoint or leaves. */
public class FailIT {
    /** Past the checkpoint, then down into the first guard's beat until the energy runs out. */
    private static void failAfterTheCheckpoint() {
        Phone.hold(Phone.RIGHT);
        Phone.await("the checkpoint", () -> {
            // Any call that starts on the way is skipped with the left soft key so the walk goes
            // on; the wait ends once play is back in state 12 and the agent stands 860 whole units
            // across.
            if (GameScreen.flashTimer > 0) {
                Phone.press(Phone.SOFT_LEFT);
            }
            return GameScreen.state == 12 && GameScreen.playerActor.posX >> 8 >= 860;
        }, 30000);
        Phone.release(Phone.RIGHT);
        Phone.hold(Phone.DOWN);
        Phone.await("the guard's beat", () -> GameScreen.playerActor.posY >> 8 >= 460, 5000);
        Phone.release(Phone.DOWN);
        Phone.hold(Phone.LEFT);
        Phone.awaitState(14, 40000);
        Phone.release(Phone.LEFT);
    }

    @Test
    public void gameOverThenRetryFromTheCheckpointOrLeave() {
        Phone.toMenu(false);
        Phone.newGame();
        failAfterTheCheckpoint();
        assertNotNull("the checkpoint", GameScreen.scriptVars);
        int[] stats = GameScreen.savedStats.clone();
        assertTrue("hits counted", GameScreen.statValues[3] >= 6);
        Phone.awaitState(23, 10000);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(12, 3000);
        assertEquals("one retry", 1, GameScreen.statValues[5]);
        assertEquals("stats as at the checkpoint", stats[3], GameScreen.statValues[3]);
        // posX is 8.8 fixed point, so a shift right by 8 gives whole units: 805 << 8 = 206080
        // reads back as 805.
        assertEquals("back at the checkpoint", 805, GameScreen.playerActor.posX >> 8);
        assertEquals(60, GameScreen.playerActor.energy);

        failAfterTheCheckpoint();
        Phone.awaitState(23, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(11, 3000);
    }
}
