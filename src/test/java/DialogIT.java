/*
 * Walks right in the first stage until the alert starts, waits for the call's state 17, then
 * follows dialogIndex and overlayX through the first two lines and skips the rest with the left
 * soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 4, job 7: a stage's call: the alert (with no vibration once it is turned off), the
 * portraits, the lines by speaker, the skip, play again.
 */
public class DialogIT {
    @Test
    public void theCallTalksUntilSkipped() {
        Phone.toMenu(false);
        Phone.newGame();
        Phone.pauseAndChoose(4);
        Phone.press(Phone.UP, 4);
        Phone.press(Phone.FIRE);
        Phone.awaitState(12, 2000);
        int[] vibrations = Phone.countVibrations();
        Phone.hold(Phone.RIGHT);
        Phone.await("the alert", () -> GameScreen.flashTimer > 0, 10000);
        Phone.release(Phone.RIGHT);
        Phone.awaitLit("the incoming call on the HUD", 112, 100, 126, 112);
        Phone.awaitState(17, 6000);
        assertEquals("vibration was turned off: the alert only rings", 0, vibrations[0]);
        Phone.await("the first line", () -> GameScreen.dialogState[0] == 2 && GameScreen.dialogIndex == 1, 3000);
        // overlayX tells the speakers apart: 5 while headquarters talks with its portrait at the
        // top right, 38 when the agent answers with its portrait at the lower left.
        assertEquals("headquarters speaks at the top", 5, GameScreen.overlayX);
        Phone.awaitLit("its portrait", 96, 10, 127, 47);
        Phone.awaitLit("and the agent's", 1, 70, 32, 107);
        Phone.awaitLit("the line's text", 4, 2, 92, 56);
        Phone.await("the second line", () -> GameScreen.dialogIndex == 2, 6000);
        assertEquals("the agent answers below", 38, GameScreen.overlayX);

        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(12, 3000);
        // After the skip dialogIndex stands at 3, one past the second line that was showing.
        assertEquals("the rest was skipped", 3, GameScreen.dialogIndex);
    }
}
