import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.jar.JarFile;
import java.util.function.BooleanSupplier;

import javax.swing.JPanel;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host (once per test JVM) with the
 * game's device definition and the packed jar's manifest as its attributes; the system class loader
 * loads the game, so the test reads the same statics. Keys are pressed through the device's
 * buttons, as the window does for a player's keyboard.
 */
final class Phone {
    static final int FRAME = 66;
    private static final JPanel SOURCE = new JPanel();

    static void start(String... extra) {
        String[] args = new String[extra.length + 6];
        args[0] = "--usesystemclassloader";
        args[1] = "--device";
        args[2] = "device/keypad.xml";
        args[3] = "--propertiesjad";
        args[4] = manifest();
        System.arraycopy(extra, 0, args, 5, extra.length);
        args[args.length - 1] = "cMIDlet";
        Headless.main(args);
    }

    /** The packed jar's manifest as a file: MicroEmulator takes the attributes from a file only. */
    private static String manifest() {
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            File file = File.createTempFile("manifest", ".jad");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                jar.getManifest().write(out);
            }
            return file.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the game and answers the sound question, silent or with sound: the main menu. */
    static void toMenu(boolean sound) {
        start();
        awaitState(29, 20000);
        press(sound ? KeyEvent.VK_F2 : KeyEvent.VK_F1);
        awaitState(11, 2000);
        frames(3);
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            sleep(5);
        }
    }

    static void awaitState(int state, long millis) {
        await("state " + state, () -> GameScreen.state == state, millis);
    }

    static void frames(int count) {
        sleep(count * FRAME);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static KeyEvent key(int id, int code, char c) {
        return new KeyEvent(SOURCE, id, 0, 0, code, c);
    }

    private static char charOf(int code) {
        return code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9 ? (char) code : KeyEvent.CHAR_UNDEFINED;
    }

    /** Puts a key down, as the window does for a key of the keyboard. */
    static void hold(int code) {
        char c = charOf(code);
        J2SEButton button = input().getButton(key(KeyEvent.KEY_PRESSED, code, c));
        input().buttonPressed(button, c == KeyEvent.CHAR_UNDEFINED ? 0 : c);
    }

    static void release(int code) {
        char c = charOf(code);
        J2SEButton button = input().getButton(key(KeyEvent.KEY_RELEASED, code, c));
        input().buttonReleased(button, c == KeyEvent.CHAR_UNDEFINED ? 0 : c);
    }

    /** A short press: held for two frames. */
    static void press(int code) {
        hold(code);
        frames(2);
        release(code);
        frames(2);
    }

    static String text(int index) {
        return new String(GameScreen.texts[index]);
    }
}
