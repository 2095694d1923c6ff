import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 3, job 7: the exit prompt's no returns to the menu, its yes saves and ends the MIDlet. */
public class ExitIT {
    @Test
    public void noReturnsAndYesEndsTheMidlet() {
        Phone.toMenu(false);
        // Soft left opens the exit prompt, state 23.
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(23, 2000);
        // Soft left again answers no.
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(11, 2000);
        Phone.frames(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(23, 2000);
        // Holding soft right answers yes.
        Phone.hold(Phone.SOFT_RIGHT);
        Phone.await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != cMIDlet.instance, 3000);
        // State -1 means the game has ended.
        assertEquals(-1, GameScreen.state);
        assertNotSame(cMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
