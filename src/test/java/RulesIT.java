/*
 * Checks the play rules by calling the game's own update, input and drawing methods straight from
 * the test thread, on objects it builds itself. Each test starts from statics reset by freshPlay,
 * with the player in slot 0 of activeActors. Guards and pickups are added after it. Positions are
 * given in whole units, while posX and the camera's bounds are read in 8-bit fixed point, so 650
 * units is 650 << 8 = 166400. Tests that change texts, scripts or vibration put them back, because
 * the statics are shared by every test in the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, checked on the game's own objects: the game is started and held
 * on its main menu (paused, so that its frame thread leaves them alone).
 */
public class RulesIT {
    /**
     * Rebuilt before each test, so no test sees another's charges, flags or energy.
     */
    private Sprite player;

    @BeforeClass
    public static void startAndHold() {
        Phone.toMenu(false);
        GameScreen.paused = true;
        // The tests write shared statics, so the pause is set before any of them runs.
        Phone.sleep(200);
    }

    /**
     * Resets each static the tests change, then puts a new player at (500, 500), facing +1 with 3
     * in its sixth value, first in the active list.
     */
    @Before
    public void freshPlay() {
        GameScreen.layers = null;
        GameScreen.activeCount = 0;
        GameScreen.meterValue = 0;
        GameScreen.bonusThreshold = 0;
        GameScreen.overdrive = false;
        GameScreen.bonusActive = false;
        GameScreen.imageWidth = 0;
        GameScreen.stageIndex = 0;
        GameScreen.statValues = new int[9];
        GameScreen.pressedKeys = 0;
        GameScreen.prevKeys = 0;
        // The sixth value 3 is the player's charges, which the stun test counts down from.
        player = actor(1, 500, 500, 1, 3);
        GameScreen.playerActor = player;
        activate(player);
    }

    /**
     * The sixth value of the array is what the tests later read as attributes[5]. For the player
     * it is charges, for a guard its mode (0 patrol, 2 chasing, 3 searching, 4 leading), and for a
     * pickup what it gives (16 a charge, 64 a keycard).
     */
    private static Sprite actor(int kind, int x, int y, int facing, int last) {
        return new Sprite(ModelLoader.getModel(0), kind, new int[]{kind, x, y, facing, 0, last}, 0);
    }

    /**
     * Appends with no bounds check, so the order of calls sets each actor's slot.
     */
    private static void activate(Sprite actor) {
        GameScreen.activeActors[GameScreen.activeCount++] = actor;
    }

    @Test
    public void guardsSeeAheadWithinRangeAndAHiddenPlayerOnlyClose() {
        // All three face -1 toward the player at x 500. Behind is 100 units on the other side, far
        // is 300 ahead, and wide is level in x but 200 off in y.
        Sprite behind = actor(2, 400, 500, -1, 0);
        Sprite far = actor(2, 800, 500, -1, 0);
        Sprite wide = actor(2, 600, 700, -1, 0);
        for (Sprite guard : new Sprite[]{behind, far, wide}) {
            activate(guard);
            guard.update();
            assertEquals("not seen", 0, guard.attributes[5]);
        }
        assertEquals(0, GameScreen.statValues[2]);

        // Flag 8 hides the player; near is 150 units ahead, and it only sees the player once the
        // flag is cleared.
        player.flags |= 8;
        Sprite near = actor(2, 650, 500, -1, 0);
        activate(near);
        near.update();
        assertEquals("hidden from 150 units", 0, near.attributes[5]);
        player.flags &= ~8;
        near.update();
        assertEquals("seen: chasing", 2, near.attributes[5]);
        assertEquals(1, GameScreen.statValues[2]);
        // One sighting sets the meter's floor to 50 and adds 250 noise to a meter that starts at
        // 0.
        assertEquals("remembered on the meter's floor", 50, GameScreen.bonusThreshold);
        assertEquals("the noise of a full step", 250, GameScreen.meterValue);
        int x = near.posX;
        near.update();
        assertTrue("closing in", near.posX < x);

        player.flags |= 8;
        near.update();
        assertEquals("still chasing, not seeing", 2, near.attributes[5]);
        // Holding near at 650 keeps it 150 units from the player, so it cannot catch up. With the
        // hidden check at 453, 47 updates pass without a sighting before the mode returns to 0.
        for (int i = 0; i < 46; ++i) {
            near.update();
            near.posX = 650 << 8;
        }
        assertEquals("it gives up", 0, near.attributes[5]);
    }

    @Test
    public void theStunNeedsACharge() {
        // The guard stands 30 units ahead of the player, within reach of the stun.
        Sprite guard = actor(2, 530, 500, -1, 0);
        activate(guard);
        player.attributes[7] = 119;
        // Key bit 16 is the stun. attributes[7] is the recharge counter and must reach 120, so 119
        // leaves the 3 charges untouched.
        GameScreen.pressedKeys = 16;
        player.handleInput();
        assertEquals("not recharged", 3, player.attributes[5]);

        player.attributes[7] = 120;
        player.handleInput();
        assertEquals("a charge used", 2, player.attributes[5]);
        assertEquals(0, player.attributes[7]);
        assertEquals(1, GameScreen.statValues[1]);
        assertTrue("the guard in reach is knocked out", (guard.flags & 65536) != 0);
        // The only guard is the one knocked out, so nothing is left to hear the noise and the
        // meter stays 0.
        assertEquals("not the noise's listener", 0, GameScreen.meterValue);

        // This listener is 600 units right of the player, out of reach. The second stun's noise is
        // half a step: 250 / 2 = 125.
        Sprite listener = actor(2, 1100, 600, -1, 0);
        activate(listener);
        player.attributes[7] = 120;
        player.handleInput();
        assertEquals("the noise of a half step", 125, GameScreen.meterValue);
        // A guard that heard the stun chases 28 times faster than the table's first entry per
        // frame.
        assertEquals("the listener hurries", GameScreen.actionTable[2][0], chaseStep(listener) / 28);

        // With 0 charges the counter at 120 is not enough, so stat 1 stays at the 2 stuns already
        // made.
        player.attributes[5] = 0;
        player.attributes[7] = 120;
        player.handleInput();
        assertEquals("no charge left, no stun", 2, GameScreen.statValues[1]);
    }

    /** How far a guard moves in a frame of chasing the player. */
    private int chaseStep(Sprite guard) {
        // Forces mode 2 with the player as target, then measures one update. The guard starts
        // right of the player, so the drop in posX is the step in fixed point.
        guard.attributes[5] = 2;
        guard.target = player;
        int x = guard.posX;
        guard.update();
        return x - guard.posX;
    }

    @Test
    public void touchesCostEnergyOnceAWhileAndPickupsAreTaken() {
        // The guard is 20 units ahead, touching the player. The first lateUpdate costs energy and
        // counts one touch in stat 3.
        Sprite guard = actor(2, 520, 500, -1, 0);
        activate(guard);
        player.lateUpdate();
        assertEquals(50, player.energy);
        assertEquals(1, GameScreen.statValues[3]);
        player.posX = guard.posX;
        player.lateUpdate();
        assertEquals("not again at once", 50, player.energy);

        // Flag 65536 marks a knocked-out guard. The 20 updates let the player's wait between
        // touches run out, so the check shows the flag, not that wait, keeping energy at 50.
        guard.flags |= 65536;
        for (int i = 0; i < 20; ++i) {
            player.update();
        }
        player.lateUpdate();
        assertEquals("a knocked out guard does not hurt", 50, player.energy);

        Sprite charge = actor(42, 900, 500, 1, 16);
        // Setting the count to 1 keeps only the player, so the charge goes into slot 1 and the old
        // guard no longer takes part.
        GameScreen.activeCount = 1;
        activate(charge);
        player.posX = charge.posX;
        player.attributes[5] = 7;
        player.lateUpdate();
        assertEquals("no room for an eighth charge", 7, player.attributes[5]);
        player.attributes[5] = 6;
        player.lateUpdate();
        assertEquals(7, player.attributes[5]);
        // Flag value 1 marks the pickup as taken. The next lateUpdate leaves charges at 7.
        assertEquals("taken", 1, charge.flags);
        player.lateUpdate();
        assertEquals(7, player.attributes[5]);

        // The card goes into slot 2 beside the taken charge, at the same place as the player.
        Sprite card = actor(42, 900, 500, 1, 64);
        activate(card);
        player.lateUpdate();
        assertEquals("a keycard", 1, player.attributes[6]);
    }

    @Test
    public void theAlarmLeadsAndEndsTheSearch() {
        Sprite seeing = actor(2, 650, 500, -1, 0);
        Sprite other = actor(2, 2000, 2000, 1, 0);
        activate(seeing);
        activate(other);
        // The meter is set to 900 before the sighting's noise is added, so this one sighting
        // starts the alarm.
        GameScreen.meterValue = 900;
        seeing.update();
        assertTrue("overdrive", GameScreen.overdrive);
        assertEquals("one alarm", 1, GameScreen.statValues[4]);
        assertEquals("the guard that saw leads", 4, seeing.attributes[5]);
        // The other guard, far away at (2000, 2000), never saw the player but searches while
        // overdrive is on.
        other.update();
        assertEquals("the others search", 3, other.attributes[5]);

        GameScreen.overdrive = false;
        other.update();
        assertEquals("back on patrol", 0, other.attributes[5]);
    }

    @Test
    public void zonesRunOnceAndTheCameraKeepsToTheStage() {
        // init, loadScene and build run in this order; build runs the stage's start script, which
        // places the agent and sets the stage's width.
        Level level = new Level();
        level.init(0);
        level.loadScene(0);
        level.build();
        Sprite agent = GameScreen.playerActor;
        assertEquals("the start script names the agent", 1, agent.kind);
        assertEquals("and bounds the stage", 1610 << 8, GameScreen.imageWidth);
        // With scriptVars null, the later checkpoint shows as an array appearing.
        GameScreen.scriptVars = null;
        level.attachPlayer(agent);

        // Standing at (300, 115) fires the zone that sets flashTimer to 60. With the timer
        // cleared, a second update there sets nothing, so the zone runs once.
        agent.setPosition(300 << 8, 115 << 8);
        level.update();
        assertEquals("the call", 60, GameScreen.flashTimer);
        GameScreen.flashTimer = 0;
        level.update();
        assertEquals("once", 0, GameScreen.flashTimer);

        agent.setPosition(850 << 8, 115 << 8);
        level.update();
        assertNotNull("the checkpoint", GameScreen.scriptVars);
        assertEquals(805, GameScreen.scriptVars[1]);

        agent.setPosition(1600 << 8, 600 << 8);
        // directionX 1 and 40 updates let the camera settle. Its x is held at the stage's width,
        // 1610, and the view spans 230 units to each side: (1610 - 230) << 8 = 353280 to (1610 +
        // 230) << 8 = 471040.
        Sprite.directionX = 1;
        for (int i = 0; i < 40; ++i) {
            level.updateCamera(agent);
        }
        assertEquals("the camera stays on the stage", 1610, level.getCameraX());
        int[] view = level.getViewBounds();
        assertEquals((1610 - 230) << 8, view[0]);
        assertEquals((1610 + 230) << 8, view[2]);

        // A guard extent of 600 units pushes the camera's depth past 1100. Setting it back to -1
        // keeps the later checks free of it.
        Sprite.extentX = 600 << 8;
        for (int i = 0; i < 40; ++i) {
            level.updateCamera(agent);
        }
        assertTrue("backs off to keep the guard in view", level.getCameraZ() > 1100);
        Sprite.extentX = -1;

        int x = level.getCameraX();
        // After startFinish, the agent is moved far left to x 200, and the camera's x must still
        // not follow.
        level.startFinish();
        agent.setPosition(200 << 8, 300 << 8);
        for (int i = 0; i < 40; ++i) {
            level.updateCamera(agent);
        }
        assertEquals("the finishing sequence holds the camera in place", x, level.getCameraX());
        assertTrue("and closes in", level.getCameraZ() < 240);
        // build left the stage's scripts in the statics; clearing them keeps the script test below
        // from reading them.
        GameScreen.scripts = null;
        GameScreen.scriptBase = 0;
    }

    @Test
    public void scriptedTextShowsWithVibrationOffAndSkipsCharactersBeyondTheFontOnLaterLines() {
        byte[] kept = GameScreen.texts[2];
        // É is 0xC9 in ISO-8859-1 and stands on the second line, past the font's characters.
        GameScreen.texts[2] = "CAMERA AHEAD\nCAF\u00c9 DOOR".getBytes(StandardCharsets.ISO_8859_1);
        GameScreen.scripts = new short[][]{{20, 64, 20, 2, -1, 1, 17, 45}};
        GameScreen.scriptBase = 1;
        GameScreen.vibrationOn = false;
        // With the image cleared, a non-null image afterwards shows that runScript drew the text.
        GameScreen.scratchImage = null;
        GameScreen.runScript(0, null);
        assertNotNull("the text is shown", GameScreen.scratchImage);
        assertEquals(45, GameScreen.overlayFrames);
        GameScreen.texts[2] = kept;
        GameScreen.scripts = null;
        GameScreen.scriptBase = 0;
        // Vibration goes back on, the value it starts with after the sound question.
        GameScreen.vibrationOn = true;
    }

    @Test
    public void archivesEndWithAnEmptyEntry() {
        assertTrue(GameScreen.openArchive("texts"));
        assertEquals(12, GameScreen.resourceCount);
        // Entry 11 is the empty closing entry, and entry 10 is the last one with bytes.
        assertTrue(GameScreen.resourceSizes[10] > 0);
        assertEquals(0, GameScreen.resourceSizes[11]);
        assertEquals("the menu's texts keep a closing space", "Stage ", Phone.text(18));
    }

    @Test
    public void banksRecolourStayTransparentAndClip() {
        // A blue field, so any pixel still 0xff0000ff was left untouched by the bank's drawing.
        Image target = Image.createImage(20, 20);
        Graphics g = target.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 20, 20);
        ImageBank hud = GameScreen.images[0];
        ImageBank.graphics = g;
        hud.applyPalette(0);
        hud.draw(0, 0, 0, 0);
        BufferedImage pixels = Phone.image(target);
        assertEquals("the box's edge", hud.palettes[0][1], pixels.getRGB(2, 2));
        assertEquals("its inside is transparent", 0xff0000ff, pixels.getRGB(5, 5));

        ImageBank font = GameScreen.images[6];
        // Clearing the cached pixels and colors makes applyPalette rebuild them from the changed
        // palette entry 1, now red.
        font.rgbCache[0] = null;
        font.colors = null;
        font.palettes[0][1] = 0xffff0000;
        font.applyPalette(0);
        // The clip keeps x 0 and 1. The glyph drawn at y 10 is red at x 1 and missing at x 3.
        g.setClip(0, 0, 2, 20);
        font.draw(0, 0, 10, 0);
        assertEquals("recoloured", 0xffff0000, pixels.getRGB(1, 12));
        assertEquals("clipped", 0xff0000ff, pixels.getRGB(3, 12));

        Image screen = Image.createImage(128, 128);
        ImageBank.graphics = screen.getGraphics();
        Renderer portraits = new Renderer(GameScreen.images[1]);
        // 256 is 1 << 8 and 27136 is 106 << 8, so the portrait's left is x 1 and its bottom y 106.
        // Its rectangle is 31 wide and 37 high, reaching up to y 69.
        portraits.setPosition(256, 27136);
        portraits.setFrame(1);
        int[] rect = portraits.getRect();
        assertEquals("placed in the lower box", "1 69 32 106", rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3]);
        int talking = GameScreen.images[1].palettes[0][2];
        int quiet = GameScreen.images[1].palettes[0][1];
        portraits.draw(0, 0);
        assertEquals(talking, Phone.image(screen).getRGB(10, 80));
        // After four animation steps frame 1 shows the quiet colour at (10, 80). Frame 3 keeps it
        // through eight steps.
        for (int i = 0; i < 4; ++i) {
            portraits.animate();
        }
        portraits.draw(0, 0);
        assertEquals("the mouth closes", quiet, Phone.image(screen).getRGB(10, 80));
        portraits.setFrame(3);
        for (int i = 0; i < 8; ++i) {
            portraits.animate();
            portraits.draw(0, 0);
            assertEquals("a listener does not talk", quiet, Phone.image(screen).getRGB(10, 80));
        }
    }
}
