/*
 * Types the code in the main menu and checks the unlock counters in GameScreen.progress, then
 * opens the stage choice and steps it right and left to see stageIndex wrap.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 3, job 8: 1, 9, 3, 7, 1 typed in the main menu unlocks stages 1 to 5 to choose from. */
public class CheatIT {
    @Test
    public void theCodeUnlocksFiveStages() {
        Phone.toMenu(false);
        Phone.typeTheCode();
        assertEquals(1, GameScreen.progress[1]);
        assertEquals(5, GameScreen.progress[0]);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Four presses of right take stageIndex through 1, 2, 3 and 4 in turn, so a fifth press
        // has to wrap.
        for (int i = 1; i <= 4; ++i) {
            Phone.press(Phone.RIGHT);
            assertEquals(i, GameScreen.stageIndex);
        }
        Phone.press(Phone.RIGHT);
        assertEquals("right wraps to the first stage", 0, GameScreen.stageIndex);
        Phone.press(Phone.LEFT);
        assertEquals("left wraps to the fifth", 4, GameScreen.stageIndex);
    }
}
