import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 4, job 4: clearing the fifth stage leads to the ending, the credits and the menu. */
public class EndingIT {
    @Test
    public void theFifthStageEndsTheGame() {
        Phone.toMenu(false);
        Phone.typeTheCode();
        Phone.newGame();
        // With the code, the pause menu's second row skips to the next stage.
        for (int stage = 1; stage <= 4; ++stage) {
            // Each skip starts the next stage's intro (15), then play (12).
            Phone.pauseAndChoose(1);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.awaitState(15, 3000);
            assertEquals(stage, GameScreen.stageIndex);
            Phone.awaitState(12, 10000);
        }
        // The fifth stage is cleared on foot.
        Phone.walkToClear(Phone.RIGHT);
        Phone.passResults();
        Phone.awaitState(19, 2000);
        // The ending's four lines are out by frame 90.
        Phone.await("the four lines", () -> GameScreen.frameCounter >= 90, 10000);
        Phone.press(Phone.FIRE);
        Phone.awaitState(20, 2000);
        // Waits 18 frames before the credits take a key.
        Phone.frames(18);
        Phone.press(Phone.FIRE);
        Phone.awaitState(11, 2000);
    }
}
