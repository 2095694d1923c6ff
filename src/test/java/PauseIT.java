/*
 * Plays through the pause menu on a silently started game. Row 0 resumes play and rows 2 to 4 flip
 * the three settings. Row 1 restarts the stage after a prompt, and row 5 leaves for the main menu
 * after one. The restart shows as a stat raised to 99 that comes back lower.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 4, job 6: the pause menu resumes, toggles, restarts and leaves through its prompt.
 * Issue 17: select held on a toggle row flips the setting once.
 */
public class PauseIT {
    @Test
    public void resumeTogglesRestartAndMenu() {
        Phone.toMenu(false);
        Phone.newGame();
        Phone.pauseAndChoose(0);
        Phone.awaitState(12, 2000);

        Phone.pause();
        Phone.press(Phone.DOWN, 2);
        // Select is held, not pressed, so the six frames that follow show a held key flipping the
        // setting only once.
        Phone.hold(Phone.FIRE);
        Phone.await("select to toggle sound effects", () -> GameScreen.sfxEnabled, 2000);
        for (int i = 0; i < 6; ++i) {
            Phone.frames(1);
            assertTrue("held select toggles sound effects once", GameScreen.sfxEnabled);
        }
        Phone.release(Phone.FIRE);
        // The 100 ms wait and three frames match Phone.press, so the release has reached the game
        // before the check.
        Phone.sleep(100);
        Phone.frames(3);
        assertTrue("released, sound effects stay on", GameScreen.sfxEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertTrue("right toggles the music", GameScreen.musicEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertFalse("left toggles vibration", GameScreen.vibrationOn);
        assertEquals(16, GameScreen.state);

        // Three UP presses from the vibration row reach row 1. After the prompt is cancelled, one
        // DOWN press reaches it again.
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.FIRE);
        Phone.awaitState(23, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the pause menu again", () -> GameScreen.state == 16 && GameScreen.subState == 2, 2000);
        // This marker must fall back below 99 once the restarted stage is playing.
        GameScreen.statValues[0] = 99;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(15, 2000);
        assertEquals("the same stage again", 0, GameScreen.stageIndex);
        Phone.awaitState(12, 10000);
        assertTrue("from the start", GameScreen.statValues[0] < 99);

        Phone.pauseAndChoose(5);
        Phone.awaitState(23, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(11, 3000);
    }
}
