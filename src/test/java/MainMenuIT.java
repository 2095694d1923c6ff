/*
 * Checks that the main menu's cursor wraps, that each of its seven rows opens its screen or
 * submenu, and that leaving each comes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 3, job 3: the main menu moves and wraps, opens each entry, and its back rows return. */
public class MainMenuIT {
    private static void choose(int row) {
        Phone.press(Phone.DOWN, row);
        Phone.press(Phone.FIRE);
    }

    private static void backToMenu(int key) {
        Phone.press(key);
        Phone.awaitState(11, 3000);
        Phone.await("the menu's first row", () -> GameScreen.menuCursor == 0 && GameScreen.subState == 10, 3000);
    }

    @Test
    public void movesWrapsAndOpensEveryEntry() {
        Phone.toMenu(false);
        // The panel image is kept so the check after moving can tell that scratchImage was
        // replaced by a newly drawn one.
        Image panel = GameScreen.scratchImage;
        Phone.press(Phone.UP);
        assertEquals("up from the first row wraps to the last", 6, GameScreen.menuCursor);
        assertNotNull(GameScreen.scratchImage);
        assertNotSame("the panel is drawn again", panel, GameScreen.scratchImage);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.menuCursor);

        choose(0);
        assertSame("play opens its submenu", GameScreen.menuSeqPlay, GameScreen.activeSeq);
        choose(2);
        assertSame("its back row returns", GameScreen.menuSeqMain, GameScreen.activeSeq);
        assertEquals(0, GameScreen.menuCursor);

        choose(1);
        Phone.awaitState(18, 2000);
        backToMenu(Phone.FIRE);

        choose(2);
        assertSame("options", GameScreen.menuSeqOptions, GameScreen.activeSeq);
        // Row 3 of options is its back row; it returns to the main menu with the cursor on
        // options, row 2, so two presses up bring it to row 0 before the next choice.
        choose(3);
        assertSame(GameScreen.menuSeqMain, GameScreen.activeSeq);
        assertEquals(2, GameScreen.menuCursor);
        Phone.press(Phone.UP, 2);

        choose(3);
        Phone.awaitState(21, 2000);
        Phone.frames(3);
        backToMenu(Phone.FIRE);

        choose(4);
        Phone.awaitState(20, 2000);
        Phone.frames(18);
        // The credits and the exit prompt's no are left with the left soft key, while the best
        // scores and help are left with fire.
        backToMenu(Phone.SOFT_LEFT);

        choose(5);
        Phone.awaitState(23, 2000);
        backToMenu(Phone.SOFT_LEFT);

        choose(6);
        Phone.awaitState(15, 2000);
        assertEquals("continue starts the saved stage", GameScreen.progress[2], GameScreen.stageIndex);
    }
}
