/*
 * Opens help from the fourth menu row and checks after each turn that menuCursor holds the page
 * and the kind 7 preview actor carries that page's entry of helpMoves as its behaviour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Issue 4, job 8: help's eight pages turn both ways, each with its move on the preview model. */
public class HelpIT {
    private static void expectPage(int page) {
        Phone.frames(3);
        assertEquals(page, GameScreen.menuCursor);
        assertEquals("the preview", 7, GameScreen.playerActor.kind);
        assertEquals("the page's move", GameScreen.helpMoves[page], GameScreen.playerActor.behavior);
    }

    @Test
    public void pagesTurnWithTheirMoves() {
        Phone.toMenu(false);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.awaitState(21, 2000);
        expectPage(0);
        Sprite preview = GameScreen.playerActor;
        int pose = preview.animFrame;
        Phone.frames(20);
        assertNotEquals("the move plays", pose, preview.animFrame);

        for (int page = 1; page < 8; ++page) {
            // Even pages are reached with right and odd ones with the right soft key, so both ways
            // forward are tried.
            Phone.press(page % 2 == 0 ? Phone.RIGHT : Phone.SOFT_RIGHT);
            expectPage(page);
        }
        // Right on the last page leaves page 7 in place instead of wrapping; left and the left
        // soft key each go back one page.
        Phone.press(Phone.RIGHT);
        expectPage(7);
        Phone.press(Phone.LEFT);
        expectPage(6);
        Phone.press(Phone.SOFT_LEFT);
        expectPage(5);
        Phone.press(Phone.FIRE);
        Phone.awaitState(11, 2000);
    }
}
