/*
 * Holds a key in game state 23, suspends the game by putting a Form on the Display, blackens the
 * screen image, then restores the game screen and checks three things: the state is unchanged, the
 * checked region is lit again, and the held-key bit is cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Issue 3, job 9: resuming on a prompt redraws the screen behind it and forgets held keys. */
public class SuspendIT {
    @Test
    public void resumeOnThePromptRedrawsAndClearsKeys() {
        Phone.toMenu(false);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitState(23, 2000);
        Phone.hold(KeyEvent.VK_1);
        Phone.frames(2);
        // The bit must be set before the suspension, so the later assertFalse shows that resuming
        // cleared it.
        assertTrue((GameScreen.prevKeys & 256) != 0);

        Display display = Display.getDisplay(cMIDlet.instance);
        display.setCurrent(new Form("Incoming call"));
        Phone.await("the suspension", () -> GameScreen.paused, 2000);
        BufferedImage screen = Phone.image(Phone.screenImage());
        Graphics g = screen.getGraphics();
        g.setColor(Color.BLACK);
        // With the whole image black, any lit pixels after resuming can only come from a new
        // redraw.
        g.fillRect(0, 0, 128, 128);
        g.dispose();
        assertEquals("what the call left on the screen", 0, Phone.lit(0, 50, 128, 100));
        display.setCurrent(GameScreen.instance);
        Phone.await("the resumption", () -> !GameScreen.paused, 2000);
        Phone.frames(2);

        assertEquals(23, GameScreen.state);
        assertTrue("the menu panel drawn again", Phone.lit(0, 50, 128, 100) > 0);
        assertFalse("the key held through the call is forgotten", (GameScreen.prevKeys & 256) != 0);
        // Releases the key held since the start of the test.
        Phone.release(KeyEvent.VK_1);
    }
}
