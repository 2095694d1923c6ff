import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 3, job 5: with nothing played, the best scores show the no-score line; a key returns. */
public class BestScoresIT {
    @Test
    public void showsTheNoScoreLineUntilAKey() {
        Phone.toMenu(false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The second main-menu row opens the best scores, state 18.
        Phone.awaitState(18, 2000);
        Phone.frames(3);
        // With no rows to count, the counter is past 96 only three frames in.
        assertTrue("the list ends at once", GameScreen.frameCounter > 96);
        assertTrue("the no-score line", Phone.lit(0, 58, 128, 70) > 0);
        assertTrue("no rows above it", Phone.lit(0, 20, 128, 50) == 0);
        Phone.press(Phone.UP);
        Phone.awaitState(11, 2000);
    }
}
