import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.jar.JarFile;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.swing.JPanel;

import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host (once per test JVM) with the
 * game's device definition and the packed jar's manifest as its attributes; the system class loader
 * loads the game, so the test reads the same statics. Keys are pressed through the device's
 * buttons, as the window does for a player's keyboard.
 */
final class Phone {
    static final int UP = KeyEvent.VK_UP;
    static final int DOWN = KeyEvent.VK_DOWN;
    static final int LEFT = KeyEvent.VK_LEFT;
    static final int RIGHT = KeyEvent.VK_RIGHT;
    static final int FIRE = KeyEvent.VK_ENTER;
    static final int SOFT_LEFT = KeyEvent.VK_F1;
    static final int SOFT_RIGHT = KeyEvent.VK_F2;
    /**
     * A KeyEvent needs a non-null source component; this one is never shown.
     */
    private static final JPanel SOURCE = new JPanel();

    static void start(String... extra) {
        // Five fixed arguments lead, the extras follow, and the MIDlet's class name is always
        // last.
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
        // The game.jar system property must name the packed jar.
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

    /** Starts the game, skips the logo and answers the sound question: the main menu. */
    static void toMenu(boolean sound, String... extra) {
        start(extra);
        // The logo takes a key only after frame 30, so wait past frame 31.
        await("the logo", () -> GameScreen.state == 10 && GameScreen.frameCounter > 31, 20000);
        press(FIRE);
        awaitState(29, 2000);
        // At the sound question the right soft key answers yes, the left one no.
        press(sound ? SOFT_RIGHT : SOFT_LEFT);
        awaitState(11, 2000);
        frames(3);
    }

    /** From the main menu: play, new game, until play begins. */
    static void newGame() {
        // The first select opens play, the second chooses a new game.
        press(FIRE);
        press(FIRE);
        awaitState(12, 10000);
    }

    static void pause() {
        press(SOFT_RIGHT);
        await("the pause menu", () -> GameScreen.state == 16 && GameScreen.subState == 2, 3000);
    }

    /** Pauses play and chooses a row of the pause menu. */
    static void pauseAndChoose(int row) {
        pause();
        press(DOWN, row);
        press(FIRE);
    }

    /**
     * Holds a direction until the stage is cleared (the results, state 13), answering the radio
     * and skipping its dialog with the left soft key on the way.
     */
    static void walkToClear(int direction) {
        hold(direction);
        // One minute for the whole walk, radio and dialog included.
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.state != 13) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out walking to the stage's way out (state " + GameScreen.state + ")");
            }
            // The && binds first: a flashing radio call, or a dialog in state 17 at its step 2,
            // both skipped with the left soft key.
            if (GameScreen.flashTimer > 0 || GameScreen.state == 17 && GameScreen.dialogState[0] == 2) {
                press(SOFT_LEFT);
            }
            sleep(5);
        }
        // The direction stays down for the whole walk and comes up only once the results show.
        release(direction);
    }

    /**
     * Polls every 5 ms. A timeout fails the test and reports the state the game was in.
     */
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

    /** Waits until the game has drawn the given number of frames. */
    static void frames(int count) {
        for (int i = 0; i < count; ++i) {
            // A frame counts once lastFrameTime changes; each frame has its own 2 second limit.
            long frame = GameScreen.lastFrameTime;
            await("a frame", () -> GameScreen.lastFrameTime != frame, 2000);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static J2SEInputMethod input() {
        // Holds only while the host's device uses its J2SE input method; otherwise this cast
        // throws.
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static KeyEvent key(int id, int code, char c) {
        return new KeyEvent(SOURCE, id, 0, 0, code, c);
    }

    private static char charOf(int code) {
        // VK_0 to VK_9 equal the characters '0' to '9', so digit keys carry their character. Every
        // other key sends 0.
        return code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9 ? (char) code : KeyEvent.CHAR_UNDEFINED;
    }

    /** Puts a key down, as the window does for a key of the keyboard. */
    static void hold(int code) {
        char c = charOf(code);
        // The button is found from a key event, the same way the window maps the player's
        // keyboard.
        J2SEButton button = input().getButton(key(KeyEvent.KEY_PRESSED, code, c));
        input().buttonPressed(button, c == KeyEvent.CHAR_UNDEFINED ? 0 : c);
    }

    static void release(int code) {
        char c = charOf(code);
        J2SEButton button = input().getButton(key(KeyEvent.KEY_RELEASED, code, c));
        input().buttonReleased(button, c == KeyEvent.CHAR_UNDEFINED ? 0 : c);
    }

    /**
     * A short press: held for two frames, then up until the game has seen it released (the host
     * delivers a release 50 ms late, and a game key reads as held for one frame more).
     */
    static void press(int code) {
        hold(code);
        frames(2);
        release(code);
        // 100 ms covers the host's 50 ms late release, then three frames let the game see the key
        // up.
        sleep(100);
        frames(3);
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; ++i) {
            press(code);
        }
    }

    /** The menu's code, 1 9 3 7 1, typed on the keypad. */
    static void typeTheCode() {
        for (int key : new int[]{KeyEvent.VK_1, KeyEvent.VK_9, KeyEvent.VK_3, KeyEvent.VK_7, KeyEvent.VK_1}) {
            press(key);
        }
    }

    /** Through the results of a cleared stage: a key fills them, a second goes on. */
    static void passResults() {
        // The results' rows are all shown after frame 30. The first select fills them, the second
        // goes on.
        await("the results' rows", () -> GameScreen.frameCounter > 30, 5000);
        press(FIRE, 2);
    }

    /** How many pixels of the screen's rectangle are not black. */
    static int lit(int x0, int y0, int x1, int y1) {
        return lit(screenImage(), x0, y0, x1, y1);
    }

    /** Waits for a part of a screen that is drawn again each frame. */
    static void awaitLit(String what, int x0, int y0, int x1, int y1) {
        await(what, () -> lit(x0, y0, x1, y1) > 0, 2000);
    }

    /**
     * x1 and y1 are exclusive. Alpha is masked off, so only the RGB part decides whether a pixel
     * is lit.
     */
    static int lit(Image image, int x0, int y0, int x1, int y1) {
        BufferedImage pixels = image(image);
        int count = 0;
        for (int y = y0; y < y1; ++y) {
            for (int x = x0; x < x1; ++x) {
                count += (pixels.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    static BufferedImage image(Image image) {
        // Works only for the host's mutable images, such as Image.createImage(w, h) and the canvas
        // buffer.
        return (BufferedImage) ((J2SEMutableImage) image).getImage();
    }

    static Image screenImage() {
        try {
            // GameCanvas keeps its back buffer in a private field, read here by reflection.
            Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
            buffer.setAccessible(true);
            return (Image) buffer.get(GameScreen.instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Counts the device's vibrations from here on: the host's device answers through a proxy. */
    static int[] countVibrations() {
        Device device = DeviceFactory.getDevice();
        int[] count = new int[1];
        try {
            Field field = DeviceFactory.class.getDeclaredField("device");
            field.setAccessible(true);
            // Swaps the host's static device for a proxy that forwards every call to the old
            // device. The count is an array so the lambda can raise it.
            field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{Device.class},
                    (proxy, method, args) -> {
                        count[0] += method.getName().equals("vibrate") ? 1 : 0;
                        return method.invoke(device, args);
                    }));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return count;
    }

    static String text(int index) {
        // The bytes are decoded with the JVM's default charset.
        return new String(GameScreen.texts[index]);
    }
}
