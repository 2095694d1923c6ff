import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Issue 3, job 2: the left soft key at the sound question starts silent. */
public class SilentStartIT {
    @Test
    public void leftSoftKeyStartsWithoutSoundOrMusic() {
        Phone.toMenu(false);
        // Five frames give the menu time to load music if it were going to.
        Phone.frames(5);
        assertFalse(GameScreen.sfxEnabled);
        assertFalse(GameScreen.musicEnabled);
        assertNull("no title music loaded", GameScreen.musicPlayers);
    }
}
