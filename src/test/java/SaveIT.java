/*
 * Runs the game twice over one file-backed record store, named by the --id argument. The first run
 * happens in a separate JVM through main: it turns vibration off, clears the first stage and exits
 * the MIDlet through the pause menu. It reports through its exit code whether a best score was
 * stored. The test then starts the game again in its own JVM and reads the settings, scores and
 * progress back from the statics and from the drawn score list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

/** Issue 3, job 10: best scores, progress and settings survive a restart of the MIDlet. */
public class SaveIT {
    /**
     * Passed to every start, so both runs open the same stored records.
     */
    private static final String[] FILES = {"--rms", "file", "--id", "save-test"};

    /** The first run, in a JVM of its own: vibration off, the first stage cleared, then exit. */
    public static void main(String[] args) {
        Phone.toMenu(true, FILES);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP, 2);
        Phone.newGame();
        // walkToClear answers the radio on the way, and passResults leaves the results; state 12
        // is then play in the next stage.
        Phone.walkToClear(Phone.RIGHT);
        Phone.passResults();
        Phone.awaitState(12, 10000);
        Phone.press(Phone.SOFT_RIGHT);
        // UP from the first row of the pause menu reaches its last row, which leaves through the
        // prompt.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.awaitState(23, 2000);
        // The right soft key is held until the game reaches state -1, and the second wait gives
        // the store time to be written before the JVM exits.
        Phone.hold(Phone.SOFT_RIGHT);
        Phone.await("the end", () -> GameScreen.state == -1, 2000);
        Phone.sleep(1000);
        // 65535 in the first best score means no score was stored, so the run fails with 1.
        System.exit(GameScreen.bestScores[0] == 65535 ? 1 : 0);
    }

    @Test
    public void scoresProgressAndVibrationSurviveARestart() throws Exception {
        Path folder = new File(System.getProperty("user.home"), ".microemulator/save-test").toPath();
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Deepest paths come first in reverse order, so each file is deleted before its
                // folder.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // The child JVM gets the same class path, home and game jar, so its records land in the
        // folder just cleared.
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"), "-Dgame.jar=" + System.getProperty("game.jar"),
                "SaveIT").inheritIO().start();
        assertEquals("the first run", 0, first.waitFor());

        Phone.toMenu(false, FILES);
        assertFalse("vibration stays off", GameScreen.vibrationOn);
        assertTrue("the first stage's best score", GameScreen.bestScores[0] > 0 && GameScreen.bestScores[0] != 65535);
        // Only the first stage has a score, so the total in entry 5 equals it.
        assertEquals("the total", GameScreen.bestScores[0], GameScreen.bestScores[5]);
        assertEquals("continue goes on with the second stage", 1, GameScreen.progress[2]);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitState(18, 2000);
        // Past frame 96 the list is fully drawn. The row at y 40 to 55 holds the total, since the
        // second stage has no row.
        Phone.await("the end of the list", () -> GameScreen.frameCounter > 96, 5000);
        assertTrue("the first stage's row", Phone.lit(0, 14, 128, 26) > 0);
        assertTrue("no row for the second", Phone.lit(0, 26, 128, 36) == 0);
        assertTrue("the total, in place of the first unplayed stage", Phone.lit(0, 40, 128, 56) > 0);
    }
}
