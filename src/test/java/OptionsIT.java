/*
 * Drives a silently started game into the options, third row of the main menu, and checks three
 * things: each setting flips by right, left or select; the drawn word changes; and the choices
 * reach the saved record. Phone presses wait until the game has seen each release, so every
 * assertion reads the statics after the key has been handled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Issue 3, job 4: the options toggle by left, right or select, show on or off, and are saved. */
public class OptionsIT {
    /** Lit pixels of the menu panel's middle row, where the chosen option is written. */
    private static int chosenRow() {
        // Two frames let the panel be redrawn after the last change before its pixels are counted
        // in x 0 to 127 and y 19 to 28, as Phone.lit stops short of x1 and y1.
        Phone.frames(2);
        return Phone.lit(GameScreen.scratchImage, 0, 19, 128, 29);
    }

    @Test
    public void togglesShowAndSaveTheOptions() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.menuCursor);
        int off = chosenRow();
        Phone.press(Phone.RIGHT);
        assertTrue("right turns sound effects on", GameScreen.sfxEnabled);
        assertEquals("\"on\" is one letter shorter than \"off\"", off - 24, chosenRow());
        Phone.press(Phone.LEFT);
        assertFalse("left turns them off", GameScreen.sfxEnabled);
        Phone.press(Phone.FIRE);
        assertTrue("select turns them on", GameScreen.sfxEnabled);
        assertEquals("select stays in the options", 0, GameScreen.menuCursor);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        // After the silent start music begins off and vibration on, so one press on each row flips
        // it.
        assertTrue(GameScreen.musicEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.vibrationOn);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.awaitState(18, 2000);
        // Byte 17 is sound, 18 music and 19 vibration, each 1 or 0, in the first record the
        // enumeration returns.
        RecordStore store = RecordStore.openRecordStore("SC-PT", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals("sound, music and vibration in the saved record", "1 1 0",
                record[17] + " " + record[18] + " " + record[19]);
    }
}
