/*
 * Opens the credits from the fifth menu row, checks the line images built for the pages and the
 * page counter, then leaves with the right soft key to the menu's first row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 3, job 6: the credits page through creditPages with the version after line 2; a key returns. */
public class CreditsIT {
    @Test
    public void pagesSlideWithTheVersionAndAKeyReturns() {
        Phone.toMenu(false);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.awaitState(20, 2000);
        Phone.frames(3);
        GameScreen screen = GameScreen.instance;
        assertEquals("the device's screen is the game's, so no slid-in line stays beside it", "128x160", screen.getWidth() + "x" + screen.getHeight());
        assertEquals("one line image per line of the longest page", 11, screen.lineImages.length);
        assertEquals("v1.0.0: six glyphs of 4 by 6", 6 * 24, Phone.lit(screen.lineImages[2], 0, 0, 128, 8));
        Phone.await("the second page", () -> screen.pageIndex == 1, 15000);
        assertEquals(20, GameScreen.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(11, 2000);
        assertEquals(0, GameScreen.menuCursor);
    }
}
