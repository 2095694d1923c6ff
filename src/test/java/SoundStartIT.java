import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 3, job 2: fire at the sound question starts with sound, and the menu has its music. */
public class SoundStartIT {
    @Test
    public void fireStartsWithSoundAndTheTitleMusic() {
        Phone.start();
        Phone.awaitState(29, 20000);
        // At the sound question, select answers yes, as the right soft key does.
        Phone.press(Phone.FIRE);
        Phone.awaitState(11, 2000);
        Phone.frames(3);
        assertTrue(GameScreen.sfxEnabled);
        assertTrue(GameScreen.musicEnabled);
        // Slot 9 holds the title music. Text 7 is the menu's first row.
        assertNotNull("the title music", GameScreen.musicPlayers[9]);
        assertEquals("Play", Phone.text(7));
    }
}
