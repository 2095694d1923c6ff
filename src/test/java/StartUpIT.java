/*
 * Watches the game from the moment the MIDlet starts, polling every 2 ms, and keeps each state it
 * sees in order. On chosen frames it samples pixels and texts. Once the logo passes frame 31, fire
 * is held, and the loop ends when the sound question, state 29, is reached or after 20 s. The
 * assertions then check the order of states, the two texts, the two drawn shapes and how soon the
 * key ended the logo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Issue 3, job 1: the start-up screens in order, and a key after frame 30 skips the logo. */
public class StartUpIT {
    @Test
    public void bootsThroughTheStartUpScreensAndAKeySkipsTheLogo() {
        List<Integer> states = new ArrayList<>();
        // The state before the start is recorded first, so the list begins with 24.
        states.add(GameScreen.state);
        Phone.start();
        String loading = null;
        String caption = null;
        boolean band = false;
        int line = 0;
        long pressed = 0;
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.state != 29 && System.currentTimeMillis() < end) {
            int state = GameScreen.state;
            // Only changes are kept, so a state that lasts many polls appears once.
            if (state != states.get(states.size() - 1)) {
                states.add(state);
            }
            // At frame 12 of state 0, the single pixel row at y 70 is counted across the full 128
            // pixels.
            if (state == 0 && GameScreen.frameCounter == 12) {
                line = Phone.lit(0, 70, 128, 71);
            }
            if (state == 1 && loading == null) {
                loading = Phone.text(0);
            }
            if (state == 10 && caption == null) {
                caption = Phone.text(3);
            }
            if (state == 10 && GameScreen.frameCounter == 20) {
                band = Phone.lit(14, 48, 114, 80) > 0;
            }
            // pressed doubles as a flag, so fire is held only once and its time marks the start of
            // the 1.5 s limit.
            if (state == 10 && GameScreen.frameCounter > 31 && pressed == 0) {
                Phone.hold(Phone.FIRE);
                pressed = System.currentTimeMillis();
            }
            Phone.sleep(2);
        }
        Phone.release(Phone.FIRE);
        // The loop stops on state 29 without storing it, so it is added here.
        states.add(GameScreen.state);
        // State 10 passes through 11 within one frame on its way to 29.
        states.remove(Integer.valueOf(11));

        assertEquals(Arrays.asList(24, 0, 1, 2, 5, 3, 10, 29), states);
        assertEquals("Loading...", loading);
        assertTrue("the transition's line grows under it", line > 60);
        assertEquals("A stealth game", caption);
        assertTrue("the green band over the logo", band);
        assertTrue("the key ends the logo long before frame 105", System.currentTimeMillis() - pressed < 1500);
        // Bank 3 is not loaded once the sound question is reached.
        assertNull(GameScreen.images[3]);
    }
}
