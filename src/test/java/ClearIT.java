/*
 * Plays the first stage to its clear, then reads the results counters on GameScreen.instance, the
 * move to the next stage, and the score written to the record store named SC-PT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Issue 4, job 3: a cleared stage's results count up, a key fills them, a second saves and goes on. */
public class ClearIT {
    @Test
    public void resultsCountUpFillSaveAndLeadToTheNextStage() throws Exception {
        Phone.toMenu(false);
        Phone.newGame();
        Phone.walkToClear(Phone.RIGHT);
        assertEquals(0, GameScreen.stageIndex);
        Phone.await("the rows", () -> GameScreen.frameCounter >= 31, 5000);
        GameScreen screen = GameScreen.instance;
        assertTrue("counting has begun, row by row", screen.barIndex < 8);
        Phone.press(Phone.FIRE);
        assertEquals("a key fills every row", 8, screen.barIndex);
        int total = screen.barTotal;
        assertTrue("time and energy score", total > 0);

        Phone.press(Phone.FIRE);
        Phone.awaitState(15, 2000);
        assertEquals("the next stage", 1, GameScreen.stageIndex);
        assertEquals("the better score", total, GameScreen.bestScores[0]);
        RecordStore store = RecordStore.openRecordStore("SC-PT", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        // The saved score is read low byte first: a total of 300 is stored as 44 and 1, and 44 | 1
        // << 8 gives 300 again; the & 255 keeps a byte above 127 from turning negative.
        assertEquals("saved", total, record[0] & 255 | (record[1] & 255) << 8);
    }
}
