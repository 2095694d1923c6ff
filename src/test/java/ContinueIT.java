/*
 * Clears the first stage so that progress[2], the saved place, becomes 1, leaves to the menu
 * through the pause menu, and checks where continue and the stage choice start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 4, job 2: continue resumes at the saved stage; choose stage stays within the unlocked ones. */
public class ContinueIT {
    @Test
    public void continueResumesAndChoiceStaysWithinTheUnlocked() {
        Phone.toMenu(false);
        Phone.newGame();
        Phone.walkToClear(Phone.RIGHT);
        Phone.passResults();
        Phone.awaitState(12, 10000);
        assertEquals(1, GameScreen.progress[2]);
        Phone.pauseAndChoose(5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(11, 3000);
        assertEquals(0, GameScreen.stageIndex);

        Phone.await("the menu", () -> GameScreen.subState == 10, 3000);
        // Up from the first row wraps to the last, row 6, which starts the saved stage, so up then
        // fire picks continue.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.awaitState(15, 2000);
        assertEquals("continue: the second stage", 1, GameScreen.stageIndex);
        Phone.awaitState(12, 10000);

        Phone.pauseAndChoose(5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(11, 3000);
        Phone.await("the menu", () -> GameScreen.subState == 10, 3000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        assertEquals("one stage unlocked: right stays on it", 0, GameScreen.stageIndex);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameScreen.stageIndex);
        Phone.press(Phone.FIRE);
        Phone.awaitState(15, 2000);
        // Starting from the choice sets progress[3] to 1, while progress[2] keeps the place saved
        // by the clear, so continue still points at the second stage.
        assertEquals("a chosen stage is replayed", 1, GameScreen.progress[3]);
        assertEquals("and keeps the saved place", 1, GameScreen.progress[2]);
    }
}
