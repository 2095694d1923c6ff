import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 2: the MIDlet starts from its jar in MicroEmulator and the frame thread runs from state 24. */
public class StartIT {
    @Test
    public void startsFromTheJarAndRunsFromState24() {
        // Read before the MIDlet starts: 24 is the state GameScreen holds before its frame thread
        // runs.
        assertEquals(24, GameScreen.state);
        Phone.start();
        Phone.await("the start-up screen", () -> GameScreen.state == 0 && GameScreen.frameCounter > 1, 5000);
        assertEquals("1.0.0", cMIDlet.instance.getAppProperty("MIDlet-Version"));
        Phone.awaitState(29, 20000);
    }
}
