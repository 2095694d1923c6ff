/*
 * Runs a 128×128 game on a MIDP game canvas as one state machine. A thread started by the
 * constructor calls paintFrame about every 66 ms; paintFrame polls keys, works out which bits were
 * newly pressed or released, and lets renderState act on the integer state (splash, menus,
 * loading, play, pause, dialog, prompts, results, scores, ending, credits, help). States hand over
 * through shared static fields: they set state, subState and frameCounter and reload the texts
 * table they need. Resources are read from archives that begin with an offset header. Gameplay
 * keeps actors in four 64-slot layers and drives a pressure meter, overdrive and level scripts,
 * while settings and scores persist in a record store.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Passing true to the GameCanvas constructor suppresses key events for game-action keys, so
     * directions and fire arrive only through getKeyStates polling in readKeys, while the keys
     * mapped by keyBits still come through keyPressed. The loop thread starts at once, and because
     * state begins at 24, the first frame writes default scores and progress before the splash
     * appears.
     */
    public GameScreen() {
        super(true);
        setFullScreenMode(true);
        instance = this;
        new Thread(this).start();
    }

    // ── Graphics & Resources ──
    static Graphics3D renderer3D = new Graphics3D();
    /**
     * Level being played or shown. Loading replaces it, resetStage drops it, and the help screen
     * swaps in a demo scene.
     */
    static Level currentLevel;
    /**
     * Screen state dispatched by renderState. At -1, run saves and ends the application; 24 is the
     * start-up reset.
     */
    static int state = 24;
    static GameScreen instance;
    static Random random;
    static Graphics screenGraphics;
    static InputStream resourceStream;
    static int frameCounter = 0;
    static int imageWidth;
    static int imageHeight;
    static Sprite playerActor;
    static int[] palette;
    static int stageIndex;
    /**
     * Phase within the current state: menu and pause steps, plain play at 0, and during play the
     * markers 1000 (stage cleared) and 1001 (stage failed) set by runScript.
     */
    static int subState;
    /**
     * Selection path through the main menu, one entry per depth. Each entry is the chosen row plus
     * one, plus 16 times the parent entry, so row 1 under entry 3 is 49. A zero entry ends the
     * path.
     */
    static int[] menuStack;
    /**
     * Index into menuStack of the menu level being shown; it is briefly -1 while backing out of
     * the first submenu.
     */
    static int menuDepth;
    static int menuCursor;
    static boolean vibrationOn = true;
    /**
     * Settings for the two-choice prompt of state 23: [0] is the first of two adjacent text
     * indices drawn in the bottom corners, [1] and [2] are the outcome codes for the two soft-key
     * bits, [3] is the base colour and [4] is the state that opened the prompt.
     */
    static int[] promptParams;
    /**
     * Copy of the last type-2 script run, taken at the same moment the counters are snapshotted
     * into savedStats.
     */
    static int[] scriptVars;
    /**
     * Snapshot of statValues taken by type-2 scripts; softReset restores the counters from it on a
     * retry.
     */
    static int[] savedStats;
    /**
     * Best totals for five stages plus, in the last slot, their sum. 65535 marks a stage with no
     * score, and such stages are left out of the sum.
     */
    static int[] bestScores;
    /**
     * Nine per-stage counters read by the results screen. [0] rises every 16 play frames and is
     * shown as mm:ss, [4] counts overdrive entries, [5] counts retries, and [6] and [7] receive
     * the final floor and energy; the other rows are multiplied by rowPoints.
     */
    static int[] statValues;
    /**
     * Saved progress: [0] is the number of selectable stages, [1] is set by the key sequence and
     * cleared on load, [2] is the stage kept for the continue entry, [3] is 0 when stages advance
     * after a clear and 1 in stage select, and [4] is a counter raised at start-up.
     */
    static int[] progress;
    /**
     * Receives the matched digits. Its length equals the sequence string compared in state 11, and
     * cheatPos indexes the next digit expected.
     */
    static byte[] cheatBuffer = new byte["19371".length()];
    static byte cheatPos;
    /**
     * Pressure meter on a 0 to 1000 scale. It rises through applyActorAction and drifts back
     * toward bonusThreshold during play.
     */
    static int meterValue;
    /**
     * Floor the meter settles to. Above 1000 it forces overdrive; a full reset sets it to 0 and a
     * retry halves it.
     */
    static int bonusThreshold;
    /**
     * While true, the meter drains to 0 instead of to the floor, actions 1 and 2 add nothing, and
     * the HUD flashes the bar; when it ends, resetMovers is called.
     */
    static boolean overdrive = false;
    /**
     * Makes state 12 reapply action 3 every frame until that action finds no trigger or the meter
     * overflows.
     */
    static boolean bonusActive = false;
    static ImageBank[] images;
    /**
     * Four layers of 64 actor slots each, created lazily by addToLayer and dropped by resetStage;
     * a null slot is free.
     */
    static Sprite[][] layers;
    /**
     * Actors to update and draw this frame, rebuilt by updateActors; only the first activeCount
     * entries belong to this frame.
     */
    static Sprite[] activeActors;
    static int activeCount;
    /**
     * For each font, maps a byte character code to its frame in that font's image bank. Codes at
     * or beyond the array length are skipped by every text routine.
     */
    static short[][] glyphIndex;
    /**
     * Per font: [0] is the gap after each glyph, [1] the line height and [2] the width of a space.
     * Many screens set font 0's line height temporarily and restore it, so new code that changes
     * it must put it back.
     */
    static short[][] glyphMetrics;
    /**
     * Colour last written into a font palette by drawGlyphs; when a call asks for the same colour,
     * the palette is not rebuilt.
     */
    static int fontColor;
    /**
     * Current text table. loadTexts replaces it whole, so the same index means different strings
     * depending on which set was loaded last.
     */
    static byte[][] texts;
    /**
     * Shared off-screen image. drawText leaves its rendered text here, the main menu caches its
     * rows here, and drawLevel shows it as a timed overlay. Setting it to null either forces a
     * rebuild or hides the overlay.
     */
    static Image scratchImage = null;
    /**
     * Holds the overlay that was on screen when the pause menu built its own image, so resuming
     * can put it back.
     */
    static Image savedImage = null;
    /**
     * Frames the overlay stays up in drawLevel before scratchImage is dropped.
     */
    static int overlayFrames;
    static int overlayX;
    static int overlayY;
    static int overlayAnchor;
    /**
     * Dialog lines of three bytes each: the side (0 puts text in the lower-right box), an index
     * into texts, and the number of frames to show the line.
     */
    static byte[][] dialogs;
    /**
     * First dialogs row of the running conversation, set by a type-21 script together with
     * dialogCount; dialogIndex is the next row to show.
     */
    static int dialogFrom;
    static int dialogCount;
    static int dialogIndex;
    static short[][] scripts;
    static int scriptBase;
    /**
     * Countdown before a conversation opens: 60 from a type-21 script, or -1 to open on the first
     * play frame that checks it. While it is nonzero, the HUD blinks a notice.
     */
    static int flashTimer;
    /**
     * [0] is the dialog phase (0 set-up, 1 boxes growing, 2 showing lines, 3 boxes shrinking); [1]
     * is the step counter within that phase.
     */
    static int[] dialogState;

    // ── Rates / Params ──
    static short[][] actionTable = new short[][]{{65, 65, 65, 65, 65}, {67, 69, 68, 67, 68}, {74, 77, 80, 75, 72},
            {76, 80, 85, 76, 73}, {79, 86, 94, 77, 76}};
    static short[] spacing = new short[]{5, 5, 5, 5, 5};
    static short[] rowHeights = new short[]{4, 4, 4, 4, 4};
    static boolean[] flags = new boolean[]{false, false, false, false, false};
    static byte[] typeCodes = new byte[]{1, 2, 2, 1, 1, 2, 2, 2};
    static byte[] speedTable = new byte[]{5, 5, 5, 5, 5, 5, 5, 5};
    static byte[] sizeTable = new byte[]{2, 3, 3, 2, 2, 3, 3, 3};
    static byte[] lengthTable = new byte[]{5, 5, 5, 5, 5, 5, 5, 5};
    /**
     * Meter gain per stage for action 2; action 1 adds half of it.
     */
    static short[] pressureStep = new short[]{250, 250, 250, 300, 400, 300, 300, 250};
    /**
     * Per-frame meter change per stage while draining. Stage 3 drains 7 per frame, so a meter 300
     * above its floor takes 43 frames to get there.
     */
    static byte[] driftTable = new byte[]{-10, -10, -10, -7, -7, -10, -10, -10};

    // ── Tables ──
    static boolean[] amrFlags = new boolean[]{true, true, true, true, false, true, false, true, false, false, false,
            false, false};
    /**
     * Text indices of the rows in the menu now shown. The selected row's position plus one is the
     * menu code.
     */
    static byte[] activeSeq = null;
    /**
     * Main menu rows; positions 1 to 7 give codes 1 to 7, handled in state 11.
     */
    static byte[] menuSeqMain = new byte[]{7, 8, 9, 10, 12, 13, 6};
    /**
     * Play submenu; under code 1 its rows give codes 17, 18 and 19.
     */
    static byte[] menuSeqPlay = new byte[]{16, 17, 15};
    /**
     * Stage-select submenu; under code 18 its rows give 289 (choose the stage) and 290.
     */
    static byte[] menuSeqStage = new byte[]{18, 15};
    /**
     * Options submenu; under code 3 its rows give 49 to 52, and the first three toggle sound,
     * music and vibration.
     */
    static byte[] menuSeqOptions = new byte[]{25, 26, 27, 15};
    /**
     * Text index for each of the eight result rows.
     */
    static byte[] resultLabels = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Y position of each result row, copied from Layout when a stage is cleared.
     */
    static short[] rowY = new short[8];
    /**
     * Multiplier per result row. Rows 1 to 5 score count times this value, and row 6 scales its
     * 100 by the share of meter floor left.
     */
    static short[] rowPoints = new short[]{0, -3, -5, -10, -15, -100, 100, 50};
    /**
     * Four pages given as (first text index, line count) pairs: 10, 11, 11 and 5 lines.
     */
    static byte[] creditPages = new byte[]{0, 10, 10, 11, 21, 11, 32, 5};
    /**
     * Text indices of credit lines drawn in the bright palette colour instead of the dimmer one.
     */
    static byte[] highlightIds = new byte[]{0, 1, 4, 8, 10, 14, 19, 21, 24, 27, 30, 33};
    /**
     * Animation given to the demo sprite on each of the eight help pages.
     */
    static byte[] helpMoves = new byte[]{9, 10, 12, 14, 15, 17, 18, 20};
    static byte[] loopCounts = new byte[]{6, 12};

    // ── Resource Store ──
    static String archiveName;
    /**
     * Header of the open archive: the entry count, entry start offsets measured from the end of
     * the header, the header length (2 + 4 × count), and each entry's length taken from the next
     * offset.
     */
    static int resourceCount;
    static int[] resourceOffsets;
    static int headerSize;
    static int[] resourceSizes;

    // ── Dialog portraits ──
    static Renderer leftPortrait;
    /**
     * Two portrait renderers drawn on the dialog screen; their frames change with the speaking
     * side.
     */
    static Renderer rightPortrait;
    static String blankA = "";
    static String blankB = "";
    static String spacesText = "         ";

    // ── Byte tables ──
    static byte[] permA = new byte[]{10, 5, 13, 2, 14, 7, 11, 9};
    static byte[] permB = new byte[]{2, 5, 4, 0, 6, 3, 7, 1};
    static byte[] permC = new byte[]{3, 1, 5, 7, 4, 9, 2, 6};
    private static byte[] permD = new byte[]{3, 7, 0, 5, 2, 1, 4, 6};
    private static byte[] keyBufA = new byte[8];
    private static byte[] keyBufB = new byte[8];

    // ── Counters ──
    static int seqIndex = 0;
    static int seqCounter = 0;

    // ── Strings ──
    static String authText = "This application needs\nan authorization code.\nFor instructions about\nhow to obtain it, please\n visit www.publisher.example.\n\nIf you already have the\ncode, please enter it\nbelow and press Next.";
    static String nextLabel = "Next";
    static String exitLabel = "Exit";

    // ── Flags ──
    static boolean ready = true;
    /**
     * When false during play, input is ignored, the timer stops and drawHud returns at once.
     * Scripts, results and game-over transitions switch it.
     */
    static boolean canAct = true;

    // ── UI/Game Elements ──
    static Image hudTop;
    static Image hudBottom;
    static Renderer hudRenderer;
    /**
     * Values each strip was last built from: [0] energy, [1] flag bit 3, [2] attribute 5, [3] the
     * floor, [4] added to the floor bar, [5] overdrive, [6] notice or dialog mode, [7] the timer.
     * A value of -1 forces a rebuild.
     */
    static int[] hudShown = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};

    // ── Score screen ──
    boolean tickDone;
    /**
     * Row just finished on the results screen; on the next frame a tick sound plays with that
     * number as its priority.
     */
    int pendingTicks;
    /**
     * Result row being counted, or 8 once all are done. barValue counts up the displayed amount
     * and barTotal is the sum, never below 0.
     */
    int barIndex;
    int barValue;
    int barTotal;
    /**
     * Points for each result row.
     */
    int[] barValues;

    // ── Credits ──
    Image[] lineImages;
    /**
     * Frame on which the current credits page begins; on the first frame it briefly holds the
     * largest page size instead.
     */
    int pageStart;
    int pageIndex;

    // ── Audio ──
    static Player[] musicPlayers;
    static Player[] sfxPlayers;
    static boolean musicEnabled = false;
    static boolean sfxEnabled = false;
    /**
     * Master volumes as percentages, multiplied with the volume given to each call.
     */
    static int musicVolume = 100;
    static int sfxVolume = 100;
    /**
     * Priority of the last sound started. While it is still playing, a sound of equal or lower
     * priority cannot interrupt it.
     */
    static int sfxPriority;

    // ── Misc ──
    static int lastLevel = 14;

    // ── Input ──
    static int prevKeys;
    static int pressedKeys;
    static int releasedKeys;
    /**
     * Held key bits, set by key events and by polling in readKeys.
     */
    private static int heldKeys;
    /**
     * Keys released before any frame saw them. They stay in heldKeys for one frame so the press
     * still registers, and paintFrame then clears them.
     */
    private static int tapKeys;

    // ── Timing ──
    static long lastFrameTime;
    static boolean paused = false;
    /**
     * Ten times the frame rate: 10000 divided by the last frame's milliseconds, so a 66 ms frame
     * gives 151.
     */
    static long fps = 0L;

    /**
     * Byte stored in the save record and restored on load.
     */
    private int saveSlot = 0;


    /**
     * Closes a resource stream and ignores any failure. Each seekResource reopens the archive, so
     * every read is followed by a call to this.
     */
    private static void closeStream(InputStream stream) {

        try {
            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Runs one step of stage loading per call. State 15 passes frameCounter - 3, so values below 0
     * do nothing and step 5 ends loading by returning true.
     */
    private final boolean runLoadStep(int step) {

        switch (step) {
            // The stage's action tables sit at entries 1, 6, 11 and 16 plus stageIndex, filling
            // Sprite.actions slots 1 to 20 for five stages. The three optional entries are read
            // only when they hold more than one byte.
            case 0:
                System.gc();
                openArchive("actions");
                if (resourceSizes[16 + stageIndex] > 1) {
                    seekResource(16 + stageIndex);
                    Sprite.loadActions(resourceStream, 16 + stageIndex);
                    closeStream(resourceStream);
                }

                if (resourceSizes[6 + stageIndex] > 1) {
                    seekResource(6 + stageIndex);
                    Sprite.loadActions(resourceStream, 6 + stageIndex);
                    closeStream(resourceStream);
                }

                if (resourceSizes[11 + stageIndex] > 1) {
                    seekResource(11 + stageIndex);
                    Sprite.loadActions(resourceStream, 11 + stageIndex);
                    closeStream(resourceStream);
                }

                seekResource(1 + stageIndex);
                Sprite.loadActions(resourceStream, 1 + stageIndex);
                closeStream(resourceStream);
                break;
            // Shared level data is released and the old level disposed before the new one is
            // built, so the old level's memory is given up first.
            case 1:
                Level.releaseShared();
                if (currentLevel != null) {
                    currentLevel.dispose();
                }

                currentLevel = new Level();
                currentLevel.init(stageIndex);
                break;
            case 2:
                currentLevel.loadScene(stageIndex);
                break;
            case 3:
                currentLevel.build();
                break;
            case 4:
                Level.finishLoading();
                break;
            // Stage texts are loaded last so the strings match the level, and a player actor kept
            // from earlier is attached to the new level.
            case 5:
                loadTexts(stageIndex);
                if (playerActor != null) {
                    currentLevel.attachPlayer(playerActor);
                }

                return true;
        }

        return false;
    }

    /**
     * Rebuilds the current stage after a retry. Unlike runLoadStep, it skips action-table loading
     * and the shared-data steps, since softReset leaves both in place, and it collects garbage
     * between disposing the old level and building the new one.
     */
    private final void reloadLevel() {
        currentLevel.dispose();
        currentLevel = null;
        System.gc();
        currentLevel = new Level();
        currentLevel.loadScene(stageIndex);
        currentLevel.build();
        loadTexts(stageIndex);
        currentLevel.attachPlayer(playerActor);
        System.gc();
    }

    /**
     * Draws one play frame inside one Graphics3D bind: the level's own pass, then each active
     * actor with the camera position, then the level's closing pass. The HUD and overlay are drawn
     * after release, so the 2D drawing lands on top.
     */
    private static final void drawLevel(Graphics graphics) {
        renderer3D.bind(graphics);
        currentLevel.graphics3D = renderer3D;
        RenderContext.graphics3D = renderer3D;
        int cameraX = currentLevel.getCameraX();
        int cameraY = currentLevel.getCameraY();
        int cameraZ = currentLevel.getCameraZ();
        // The render flag is cleared before each pass and set after it. Actors are drawn with
        // layer 1 selected and with the level's view, projection and lighting copied into
        // RenderContext.
        currentLevel.setRenderFlag(false);
        currentLevel.render(graphics);
        currentLevel.setRenderFlag(true);
        currentLevel.setLayer(1);
        RenderContext.view = currentLevel.getView();
        RenderContext.projection = currentLevel.getProjection();
        RenderContext.lighting = currentLevel.getLighting();
        currentLevel.setRenderFlag(false);

        for (int i = 0; i < activeCount; ++i) {
            if (activeActors[i] != null) {
                activeActors[i].render(cameraX, cameraY, cameraZ);
            }
        }

        currentLevel.setRenderFlag(true);
        currentLevel.setLayer(0);
        currentLevel.finishRender();
        renderer3D.flush();
        renderer3D.release(graphics);
        drawHud();
        // The overlay made by drawText or a type-20 script counts down one frame per draw and is
        // dropped when it reaches zero.
        if (scratchImage != null) {
            graphics.drawImage(scratchImage, overlayX, overlayY, overlayAnchor);
            --overlayFrames;
            if (overlayFrames <= 0) {
                scratchImage = null;
            }
        }

    }

    /**
     * During plain play (subState 0), hiding the canvas switches to pause at step 0, so the scene
     * is captured again on return. Other screens, except pause and the main menu, restart their
     * current phase at 0. Setting paused stops the loop from painting.
     */
    protected final void hideNotify() {
        try {
            paused = true;
            if (state == 12) {
                if (subState == 0) {
                    state = 16;
                }
            } else if (state != 16 && state != 11) {
                subState = 0;
            }
        } catch (Exception e) {
        }
    }

    protected final void showNotify() {

        try {
            // Points the font banks back at the screen, since the last drawText or HUD build may
            // have left them drawing into an off-screen image.
            ImageBank.graphics = screenGraphics;
            // State 23 is the two-choice prompt; on resume, the screen behind it is redrawn by its
            // origin recorded in promptParams[4] (11 main menu, 16 pause, 14 game over),
            // because the system may have drawn over it.
            if (state == 23) {
                if (promptParams[4] == 11) {
                    runMenu(10);
                }

                if (promptParams[4] == 16) {
                    glyphMetrics[0][1] = 10;
                    runPauseMenu(2);
                    glyphMetrics[0][1] = 8;
                }

                if (promptParams[4] == 14) {
                    runGameOver(55);
                    frameCounter = 0;
                }
            }

            // Keys held while the canvas was hidden are cleared, so they do not count as presses
            // on the first frame back.
            paused = false;
            tapKeys = 0;
            heldKeys = 0;
            releasedKeys = 0;
            pressedKeys = 0;
            prevKeys = 0;
        } catch (Exception e) {
        }

    }

    /**
     * Parses an archive header and keeps it until another name is opened. Names are compared by
     * reference, so the same string literal reuses the parsed header, while an equal string built
     * at run time parses it again. The stream is closed afterwards, and seekResource reopens it
     * for each read.
     */
    static final boolean openArchive(String name) {
        if (name == archiveName) {
            return true;
        } else {
            archiveName = name;

            try {
                resourceStream = ResourceLoader.open(name);
                // The count and offsets are little-endian, 2 bytes for the count and 4 for each
                // offset, so headerSize is 2 + 4 × count: 14 bytes for 3 entries.
                resourceCount = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
                headerSize = 2 + (resourceCount << 2);
                resourceOffsets = new int[resourceCount];
                resourceSizes = new int[resourceCount];

                for (int i = 0; i < resourceCount; ++i) {
                    resourceOffsets[i] = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8
                            | (resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24;
                    // Each entry's size is the gap to the next offset; offsets 0, 120 and 300 give
                    // sizes 120 and 180. The final entry has no next offset, so its size stays 0.
                    if (i != 0) {
                        resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                    }
                }

                resourceStream.close();
                resourceStream = null;
                System.gc();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Returns the whole entry in a new buffer, or fills the one passed in. An out-of-range index
     * returns null, and a read failure returns the buffer as it stands.
     */
    static final byte[] readResource(int index, byte[] buffer) {
        if (index >= 0 && index < resourceCount) {
            seekResource(index);

            try {
                if (buffer == null) {
                    buffer = new byte[resourceSizes[index]];
                }

                resourceStream.read(buffer);
            } catch (Exception e) {
            }

            closeStream(resourceStream);
            System.gc();
            return buffer;
        } else {
            return null;
        }
    }

    /**
     * Reopens the archive and skips to the entry, leaving the stream open at its first byte for
     * the caller to read and close. With 3 entries (header 14) and offset 300, it skips 314 bytes.
     * An out-of-range index leaves resourceStream as it was.
     */
    private static final void seekResource(int index) {
        if (index >= 0 && index < resourceCount) {
            try {
                resourceStream = ResourceLoader.open(archiveName);
                resourceStream.skip(resourceOffsets[index] + headerSize);
            } catch (Exception e) {
            }

            return;
        }
    }

    /**
     * One-time game set-up, run after the fonts and sprites are in. It builds the palette,
     * counters and default progress, loads the shared action table and the sounds, then reads the
     * save record, which overwrites the defaults when one exists.
     */
    private final void initGame() {
        Level.initShared();
        palette = new int[11];

        // palette[i] mixes the base colour with (10 - i) × 10 percent black, so palette[0] is
        // black, palette[5] is half-way and palette[10] is the base colour.
        for (int i = 0; i <= 10; ++i) {
            palette[i] = blendColor(-8063348, -16777216, 100 * (10 - i) / 10);
        }

        promptParams = new int[5];
        random = new Random();
        menuStack = new int[10];
        statValues = new int[9];
        savedStats = new int[9];

        // Scores already made by state 24 are kept; 65535 marks a stage with no score.
        if (bestScores == null) {
            bestScores = new int[6];

            for (int i = 0; i < 6; ++i) {
                bestScores[i] = 65535;
            }
        }

        if (progress == null) {
            progress = new int[5];
        }

        // Defaults set before syncSave(false) survive when no record exists.
        stageIndex = 0;
        activeSeq = menuSeqMain;
        progress[0] = 1;
        ++progress[4];
        progress[3] = 1;
        // 21 action slots: entry 0 is shared, followed by four groups of five per-stage tables
        // filled by runLoadStep.
        Sprite.actions = new byte[21][][];
        openArchive("actions");
        seekResource(0);
        Sprite.loadActions(resourceStream, 0);
        closeStream(resourceStream);
        if (activeActors == null) {
            activeActors = new Sprite[64];
        }

        loadSounds();
        syncSave(false);
        ++progress[4];
    }

    /**
     * Advances the state machine one frame. frameCounter is raised first, so a state sees 1 on its
     * first frame after another state has reset the counter to 0.
     */
    private final void renderState(Graphics graphics) {

        screenGraphics = graphics;
        ++frameCounter;
        ImageBank.graphics = graphics;
        switch (state) {
            // Splash. Frame 1 loads fonts, the first text set and the save, then draws the first
            // text; frame 2 starts the transition; at frame 16 the next state begins.
            case 0:
                if (frameCounter == 1) {
                    scratchImage = Image.createImage(128, 30);
                    scratchImage.getGraphics().setColor(0);
                    scratchImage.getGraphics().fillRect(0, 0, 128, 30);
                    screenGraphics.drawImage(scratchImage, 0, 98, 20);
                    scratchImage = null;
                    System.gc();
                    ImageBank.graphics = screenGraphics;
                    loadFontMetrics();
                    loadFontSprites();
                    loadTexts(5);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    syncSave(false);
                    drawGlyphs(texts[0], 0, 64, 64, -8063348, 3);
                } else if (frameCounter == 2) {
                    Transition.init();
                    Transition.start();
                } else if (frameCounter >= 16) {
                    frameCounter = 0;
                    state = 1;
                }
                break;
            // Frame 1 shows the second text while Level preloads; frame 2 loads the sprite banks.
            case 1:
                if (frameCounter == 1) {
                    ImageBank.graphics = screenGraphics;
                    screenGraphics.setColor(-16777216);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    Level.preload();
                    drawGlyphs(texts[1], 0, 64, 64, -8063348, 3);
                } else {
                    loadSprites();
                    frameCounter = 0;
                    state = 2;
                }
                break;
            // Moves on to state 5 with the menu cursor at the top.
            case 2:
                menuCursor = 0;
                frameCounter = 0;
                state = 5;
                break;
            // Shows images[2] centred with texts[3] for 16 frames, then frees that bank and starts
            // the title fade.
            case 3:
                if (frameCounter == 1) {
                    ImageBank.graphics = screenGraphics;
                    screenGraphics.setColor(-16777216);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawGlyphs(texts[3], 0, 64, 110, -1, 17);
                    images[2].select(0);
                    images[2].draw(0, 128 - ImageBank.width >> 1, 128 - ImageBank.height >> 1, 0);
                } else if (frameCounter >= 16) {
                    images[2] = null;
                    frameCounter = 0;
                    state = 10;
                }
                break;
            // Game set-up runs between ModelLoader.open and close, then state 3 follows.
            case 5:
                ModelLoader.open();
                initGame();
                ModelLoader.close();
                frameCounter = 0;
                subState = 0;
                state = 3;
                break;
            // After the title fade, loads the menu text set and moves to the sound prompt of state
            // 29.
            case 10:
                if (runTitleFade(frameCounter)) {
                    state = 11;
                    loadTexts(6);

                    state = 29;
                    frameCounter = 0;
                    subState = 0;
                }
                break;
            // Main menu. subState -1 redraws the background, 0 runs runMenu's set-up (which
            // returns true and moves to 10), and 10 draws the rows every frame.
            case 11:
                if (subState == -1) {
                    subState = 0;
                    runMenu(-1);
                } else {
                    if (runMenu(subState)) {
                        subState = 10;
                    }
                    // Until the key sequence has been entered, the four mapped keys stand for the
                    // digits 1, 3, 7 and 9. Each matching digit advances cheatPos, any other
                    // pressed key restarts it, and a full match sets progress[1] and unlocks five
                    // stages.
                    if (pressedKeys != 0 && progress[1] == 0) {
                        int digit;
                        if ((pressedKeys & 256) != 0) {
                            digit = 49;
                        } else if ((pressedKeys & 1024) != 0) {
                            digit = 51;
                        } else if ((pressedKeys & 16384) != 0) {
                            digit = 55;
                        } else if ((pressedKeys & 65536) != 0) {
                            digit = 57;
                        } else {
                            digit = 0;
                        }

                        if ("19371".charAt(cheatPos) == digit) {
                            cheatBuffer[cheatPos++] = (byte) digit;
                            if (cheatPos >= cheatBuffer.length) {
                                playSound(10, 1, 100, 0);
                                progress[1] = 1;
                                progress[0] = 5;
                            }
                        } else {
                            cheatPos = 0;
                        }
                    }

                    // Cursor moves wrap around the current row list; clearing scratchImage makes
                    // runMenu redraw the rows.
                    if ((pressedKeys & 32770) != 0) {
                        playSound(9, 1, 100, 0);
                        scratchImage = null;
                        ++menuCursor;
                        if (menuCursor >= activeSeq.length) {
                            menuCursor = 0;
                        }
                    }

                    if ((pressedKeys & 513) != 0) {
                        playSound(9, 1, 100, 0);
                        scratchImage = null;
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = activeSeq.length - 1;
                        }
                    }

                    // This soft-key bit opens the quit prompt from any menu level, with outcomes 1
                    // (quit) and 2 (back to the menu).
                    if ((pressedKeys & 2097152) != 0) {
                        playSound(9, 1, 100, 0);
                        syncSave(true);
                        state = 23;
                        frameCounter = 0;
                        promptParams[0] = 0;
                        promptParams[1] = 1;
                        promptParams[2] = 2;
                        promptParams[3] = palette[10];
                        promptParams[4] = 11;
                    }

                    // Sideways keys change a value only inside submenus: codes 49 to 51 toggle
                    // settings, and 113 or 289 step stageIndex, wrapping within 0 to progress[0] -
                    // 1. With progress[0] at 3, stepping back from 0 gives 2.
                    if ((pressedKeys & 2052) != 0) {
                        playSound(9, 1, 100, 0);
                        if (menuDepth > 0) {
                            scratchImage = null;
                            switch (menuCursor + 1 + menuStack[menuDepth - 1] * 16) {
                                case 49:
                                    sfxEnabled = !sfxEnabled;
                                    break;
                                case 50:
                                    musicEnabled = !musicEnabled;
                                    if (!musicEnabled) {
                                        stopMusic();
                                    }
                                    break;
                                case 51:
                                    vibrationOn = !vibrationOn;
                                    break;
                                case 113:
                                case 289:
                                    --stageIndex;
                                    if (stageIndex < 0) {
                                        stageIndex = progress[0] - 1;
                                    }
                            }
                        }
                    }

                    // Mirror of the handler above, stepping stageIndex up and wrapping to 0.
                    if ((pressedKeys & 8200) != 0) {
                        playSound(9, 1, 100, 0);
                        if (menuDepth > 0) {
                            scratchImage = null;
                            switch (menuCursor + 1 + menuStack[menuDepth - 1] * 16) {
                                case 49:
                                    sfxEnabled = !sfxEnabled;
                                    break;
                                case 50:
                                    musicEnabled = !musicEnabled;
                                    if (!musicEnabled) {
                                        stopMusic();
                                    }
                                    break;
                                case 51:
                                    vibrationOn = !vibrationOn;
                                    break;
                                case 113:
                                case 289:
                                    ++stageIndex;
                                    if (stageIndex >= progress[0]) {
                                        stageIndex = 0;
                                    }
                            }
                        }
                    }

                    // Selecting with fire, bit 4096 or the other soft-key bit stores the row's
                    // code at the current depth and clears the next entry, then acts on the code.
                    // Afterwards menuDepth is raised and the cursor restored from any stored child
                    // entry.
                    if ((pressedKeys & 4198416) != 0) {
                        scratchImage = null;
                        menuStack[menuDepth] = menuCursor + 1;
                        if (menuDepth > 0) {
                            menuStack[menuDepth] += menuStack[menuDepth - 1] * 16;
                        }

                        menuStack[menuDepth + 1] = 0;
                        promptParams[4] = 11;
                        switch (menuStack[menuDepth]) {
                            // Opens the play submenu and resets the stage, so the next start
                            // begins from clean counters.
                            case 1:
                                activeSeq = menuSeqPlay;
                                resetStage(true);
                                break;
                            case 2:
                                syncSave(true);
                                state = 18;
                                frameCounter = 0;
                                break;
                            case 3:
                                activeSeq = menuSeqOptions;
                                break;
                            case 4:
                                state = 21;
                                frameCounter = 0;
                                subState = 0;
                                break;
                            case 5:
                                state = 20;
                                frameCounter = 0;
                                subState = 0;
                                break;
                            // Opens the quit prompt; promptParams[4] already records the menu as
                            // its origin.
                            case 6:
                                syncSave(true);
                                state = 23;
                                frameCounter = 0;
                                promptParams[0] = 0;
                                promptParams[1] = 1;
                                promptParams[2] = 2;
                                promptParams[3] = palette[10];
                                break;
                            // Continue: resumes at the stage kept in progress[2], in advancing
                            // mode.
                            case 7:
                                subState = 0;
                                resetStage(true);
                                progress[3] = 0;
                                stageIndex = progress[2];
                                runScript(1003, null);
                                state = 15;
                                frameCounter = 0;
                                break;
                            // New game from stage 0, in advancing mode.
                            case 17:
                                runScript(1003, null);
                                progress[3] = 0;
                                state = 15;
                                frameCounter = 0;
                                stageIndex = 0;
                                subState = 0;
                                break;
                            case 18:
                                progress[3] = 1;
                                activeSeq = menuSeqStage;
                                break;
                            // Toggles step menuDepth back so the later increment keeps the options
                            // menu open, and the cursor returns to the toggled row: (49 & 15) - 1
                            // = 0.
                            case 49:
                                --menuDepth;
                                sfxEnabled = !sfxEnabled;
                                break;
                            case 50:
                                --menuDepth;
                                musicEnabled = !musicEnabled;
                                if (!musicEnabled) {
                                    stopMusic();
                                }
                                break;
                            case 51:
                                --menuDepth;
                                vibrationOn = !vibrationOn;
                                break;
                            // Starts the chosen stage; code 18 has already set non-advancing mode.
                            case 113:
                            case 289:
                                runScript(1003, null);
                                state = 15;
                                frameCounter = 0;
                                break;
                            // Back rows lower the depth by one overall. In stage select (path 1,
                            // 18, 290), depth goes from 2 to 1 to 0 and the play list is shown;
                            // the final increment gives depth 1, and the cursor becomes (18 & 15)
                            // - 1 = 1, the stage-select row.
                            default:
                                playSound(11, 1, 100, 1);
                                --menuDepth;
                                if (menuDepth > 0) {
                                    syncSave(true);
                                    --menuDepth;
                                    switch (menuStack[menuDepth]) {
                                        case 1:
                                            activeSeq = menuSeqPlay;
                                            break;
                                        case 3:
                                            activeSeq = menuSeqOptions;
                                            break;
                                        default:
                                            activeSeq = menuSeqMain;
                                    }
                                } else {
                                    // From the first submenu the depth becomes -1, so the
                                    // increment below lands on the main menu at 0.
                                    menuDepth = -1;
                                    activeSeq = menuSeqMain;
                                }
                        }

                        playSound(10, 1, 100, 0);
                        ++menuDepth;
                        // Returning to a level that still has a stored entry puts the cursor on
                        // that entry. Otherwise the cursor starts at the top, unless the parent
                        // entry is 6, the quit prompt.
                        if (menuStack[menuDepth] != 0) {
                            menuCursor = (menuStack[menuDepth] & 15) - 1;
                        } else if (menuStack[menuDepth - 1] != 6) {
                            menuCursor = 0;
                        }
                    }
                }
                break;
            // Gameplay frame, in this order: timer, meter, dialog countdown, level and actor
            // updates, drawing, late updates, then the end-of-stage checks.
            case 12:
                // The timer counts once every 16 frames, roughly a second at the 66 ms frame
                // floor, and stops while input is off.
                if ((frameCounter & 15) == 0 && canAct) {
                    ++statValues[0];
                }
                if (bonusActive) applyActorAction(playerActor, 3);
                // In overdrive, the meter drains to 0 and then movers are reset. Otherwise it
                // drains toward bonusThreshold and is set to it once it reaches or passes it. On
                // stage 0, with a drift of 10, a meter of 300 above a floor of 100 reaches the
                // floor in 20 frames.
                if (overdrive) {
                    if (meterValue <= 0) {
                        overdrive = false;
                        resetMovers();
                    } else {
                        meterValue += driftTable[stageIndex];
                    }
                } else if (meterValue > bonusThreshold) {
                    meterValue += driftTable[stageIndex];
                } else {
                    meterValue = bonusThreshold;
                }
                // A floor above 1000 caps both values at 1000 and forces overdrive.
                if (bonusThreshold > 1000) {
                    meterValue = 1000;
                    bonusThreshold = 1000;
                    overdrive = true;
                }
                // While counting down, a sound and a vibration fire whenever the low 4 bits are
                // zero (from 60, at 48, 32 and 16). Reaching 0, or pressing the skip key, loads
                // the stage's dialogs and opens state 17. A timer of -1 drops to -2 and opens the
                // dialog on that same check.
                if (flashTimer != 0) {
                    if ((flashTimer & 15) == 0) {
                        playSound(9, 1, 100, 0);
                        vibrate(500, 500);
                    }
                    --flashTimer;
                    if (flashTimer <= 0 || (pressedKeys & 2097152) != 0) {
                        loadDialogs(stageIndex);
                        flashTimer = 0;
                        if (dialogState == null) dialogState = new int[2];
                        dialogState[0] = 0;
                        state = 17;
                        runScript(1003, null);
                    }
                }
                currentLevel.updateCamera(playerActor);
                currentLevel.update();
                updateActors();
                // Extents are reset to -1 before the actor updates and clamped to 256000 and
                // 128000 afterwards. Directions are forced to 1 or -1, with 0 becoming -1.
                Sprite.extentX = -1;
                Sprite.extentY = -1;
                for (int i = 0; i < activeCount; ++i) {
                    if (activeActors[i] != null) {
                        activeActors[i].update();
                    }
                }
                // Kind-1 actors with flag 512 read input after every actor has updated.
                if (playerActor.kind == 1 && (playerActor.flags & 512) != 0) {
                    playerActor.handleInput();
                }
                Sprite.directionX = Sprite.directionX > 0 ? 1 : -1;
                Sprite.directionY = Sprite.directionY > 0 ? 1 : -1;
                if (Sprite.extentX > 256000) Sprite.extentX = 256000;
                if (Sprite.extentY > 128000) Sprite.extentY = 128000;
                drawLevel(graphics);
                // Late updates run after drawing and skip actors with flag 32.
                for (int i = 0; i < activeCount; ++i) {
                    if (activeActors[i] != null && (activeActors[i].flags & 32) == 0) {
                        activeActors[i].lateUpdate();
                    }
                }
                // runScript sets 1000 when the stage is cleared. Result row positions are then
                // taken from Layout and input is turned off before the results screen.
                if (subState == 1000) {
                    runScript(1003, null);
                    rowY[0] = (short) Layout.row0Y[0];
                    rowY[1] = (short) Layout.row1Y[0];
                    rowY[2] = (short) Layout.row2Y[0];
                    rowY[3] = (short) Layout.row3Y[0];
                    rowY[4] = (short) Layout.row4Y[0];
                    rowY[5] = (short) Layout.row5Y[0];
                    rowY[6] = (short) Layout.row6Y[0];
                    rowY[7] = (short) Layout.row7Y[0];
                    state = 13;
                    frameCounter = 0;
                    canAct = false;
                } else if (subState == 1001) {
                    if (frameCounter >= 50) {
                        runScript(1003, null);
                        state = 14;
                        frameCounter = 0;
                        canAct = false;
                    }
                } else {
                    if ((pressedKeys & 4194304) != 0) {
                        runScript(1003, null);
                        subState = 0;
                        state = 16;
                    }
                }
                break;
            // After results, the stage is reset and, in advancing mode, stageIndex moves on. Past
            // the fifth stage the ending plays; otherwise the next stage loads.
            case 13:
                if (runResults(frameCounter)) {
                    resetStage(true);
                    if (progress[3] == 0) ++stageIndex;
                    if (progress[0] < stageIndex) progress[0] = stageIndex;
                    if (stageIndex >= 5) {
                        state = 19;
                    } else {
                        state = 15;
                    }
                    frameCounter = 0;
                    subState = 0;
                }
                break;
            // Game over leads to a prompt with outcomes 3 (retry) and 2 (main menu), in red.
            case 14:
                if (runGameOver(frameCounter)) {
                    state = 23;
                    frameCounter = 0;
                    promptParams[0] = 2;
                    promptParams[1] = 3;
                    promptParams[2] = 2;
                    promptParams[3] = -65536;
                    promptParams[4] = 14;
                }
                break;
            // Loading screen. Frame 1 draws the stage card, starts the stage music and saves.
            // Later frames widen a clip over texts[31] by (frame - 1) × length × lineHeight / 8
            // pixels (20 on frame 3 for a 10-character text at height 8) and each runs one load
            // step.
            case 15:
                if (frameCounter == 1) {
                    drawStageInfo();
                    syncSave(true);
                } else {
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.clipRect(0, 0, (frameCounter - 1) * texts[31].length * glyphMetrics[0][1] / 8, 128);
                    drawGlyphs(texts[31], 0, 0, 0, palette[10], 20);
                    if (runLoadStep(frameCounter - 3)) {
                        System.gc();
                        // Input gathered during loading is dropped before play starts.
                        tapKeys = 0;
                        heldKeys = 0;
                        releasedKeys = 0;
                        pressedKeys = 0;
                        prevKeys = 0;
                        subState = 0;
                        state = 12;
                        screenGraphics.setColor(-16777216);
                        screenGraphics.setClip(0, 0, 128, 128);
                        screenGraphics.fillRect(0, 0, 128, 128);
                    }
                }
                break;
            // Pause. subState walks runPauseMenu from 0 (capture) through 1 (slide in) to 2
            // (menu). Choosing resume sets 4, which restores the overlay and returns to play. The
            // font line height is 10 only while the menu draws.
            case 16:
                glyphMetrics[0][1] = 10;
                if (runPauseMenu(subState)) {
                    glyphMetrics[0][1] = 8;
                    if (subState == 4) {
                        subState = 0;
                        loadTexts(stageIndex);
                        state = 12;
                        return;
                    }

                    ++subState;
                }

                glyphMetrics[0][1] = 8;
                // Seven rows, wrapping between 0 and 6.
                if ((pressedKeys & 513) != 0) {
                    playSound(9, 1, 100, 0);
                    --menuCursor;
                    if (menuCursor < 0) {
                        menuCursor = 6;
                    }
                }

                if ((pressedKeys & 32770) != 0) {
                    playSound(9, 1, 100, 0);
                    ++menuCursor;
                    if (menuCursor >= 7) {
                        menuCursor = 0;
                    }
                }

                // Sideways keys toggle the setting rows 2 to 4.
                if ((pressedKeys & 10252) != 0) {
                    playSound(9, 1, 100, 0);
                    switch (menuCursor) {
                        case 2:
                            sfxEnabled = !sfxEnabled;
                            break;
                        case 3:
                            musicEnabled = !musicEnabled;
                            if (!musicEnabled) {
                                stopMusic();
                            }
                            break;
                        case 4:
                            vibrationOn = !vibrationOn;
                            break;
                    }
                }

                // Selection offers resume; a prompt for restart (outcome 0), main menu (2) or quit
                // (1), each paired with outcome 4 that returns here; or a settings toggle.
                if ((pressedKeys & 4198416) != 0) {
                    fontColor = -1;
                    promptParams[0] = 0;
                    promptParams[2] = 4;
                    promptParams[3] = palette[10];
                    promptParams[4] = 16;
                    switch (menuCursor) {
                        case 0:
                            playSound(11, 1, 100, 0);
                            loadTexts(stageIndex);
                            subState = 4;
                            break;
                        case 1:
                            playSound(10, 1, 100, 0);
                            state = 23;
                            frameCounter = 0;
                            promptParams[1] = 0;
                            break;
                        case 2:
                            playSound(9, 1, 100, 0);
                            sfxEnabled = !sfxEnabled;
                            break;
                        case 3:
                            playSound(9, 1, 100, 0);
                            musicEnabled = !musicEnabled;
                            if (!musicEnabled) {
                                stopMusic();
                            }
                            break;
                        case 4:
                            playSound(9, 1, 100, 0);
                            vibrationOn = !vibrationOn;
                            break;
                        case 5:
                            playSound(10, 1, 100, 0);
                            state = 23;
                            frameCounter = 0;
                            promptParams[1] = 2;
                            break;
                        case 6:
                            playSound(10, 1, 100, 0);
                            state = 23;
                            frameCounter = 0;
                            promptParams[1] = 1;
                    }
                    // Key bits are cleared so the selecting press does not also act in the state
                    // that follows.
                    tapKeys = 0;
                    heldKeys = 0;
                    releasedKeys = 0;
                    pressedKeys = 0;
                    syncSave(true);
                }
                break;
            // Dialog screen. The skip key ends the conversation at once; any other key cuts the
            // current line short.
            case 17:
                if ((pressedKeys & 2097152) != 0) {
                    if (dialogState[0] == 2) {
                        dialogIndex = dialogFrom + dialogCount;
                        dialogState[1] = 0;
                        scratchImage = null;
                    }
                } else if (pressedKeys != 0 && dialogState[0] == 2) {
                    dialogState[1] = 0;
                }

                // Phase 0 runs once per conversation and places the portraits.
                if (dialogState[0] == 0) {
                    leftPortrait = new Renderer(images[1]);
                    rightPortrait = new Renderer(images[1]);
                    leftPortrait.setPosition(256, 27136);
                    rightPortrait.setPosition(24576, 11776);
                    leftPortrait.setFrame(3);
                    rightPortrait.setFrame(2);
                    dialogState[0] = 1;
                    dialogState[1] = 0;
                }

                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                screenGraphics.setColor(palette[5]);
                screenGraphics.drawRect(95, 9, 32, 38);
                screenGraphics.drawRect(0, 69, 32, 38);
                // Opening: both boxes grow from 0 to 90×57 over ten frames, 9 × step wide and 57 ×
                // step / 10 tall, with a sound at step 2.
                if (dialogState[0] == 1) {
                    screenGraphics.setColor(palette[5]);
                    screenGraphics.drawRect(2, 0, 90 * dialogState[1] / 10, 57 * dialogState[1] / 10);
                    screenGraphics.drawRect(35, 58, 90 * dialogState[1] / 10, 57 * dialogState[1] / 10);
                    screenGraphics.setColor(palette[1]);
                    screenGraphics.fillRect(3, 1, 90 * dialogState[1] / 10 - 1, 57 * dialogState[1] / 10 - 1);
                    screenGraphics.fillRect(36, 59, 90 * dialogState[1] / 10 - 1, 57 * dialogState[1] / 10 - 1);
                    if (dialogState[1] < 10) {
                        if (dialogState[1] == 2) playSound(10, 1, 100, 0);
                        ++dialogState[1];
                        if (dialogState[1] == 10) {
                            dialogState[0] = 2;
                            dialogState[1] = 0;
                        }
                    }
                } else if (dialogState[0] == 3) {
                    // Closing: the boxes shrink from step 10 back to 0. Then the stage texts are
                    // reloaded and play resumes with input cleared.
                    screenGraphics.setColor(palette[5]);
                    screenGraphics.drawRect(2, 0, 90 * dialogState[1] / 10, 57 * dialogState[1] / 10);
                    screenGraphics.drawRect(35, 58, 90 * dialogState[1] / 10, 57 * dialogState[1] / 10);
                    screenGraphics.setColor(palette[1]);
                    screenGraphics.fillRect(3, 1, 90 * dialogState[1] / 10 - 1, 57 * dialogState[1] / 10 - 1);
                    screenGraphics.fillRect(36, 59, 90 * dialogState[1] / 10 - 1, 57 * dialogState[1] / 10 - 1);
                    if (dialogState[1] > 0) {
                        --dialogState[1];
                        if (dialogState[1] == 0) {
                            loadTexts(stageIndex);
                            state = 12;
                            tapKeys = 0;
                            heldKeys = 0;
                            releasedKeys = 0;
                            pressedKeys = 0;
                            prevKeys = 0;
                        }
                    }
                } else if (dialogState[0] == 2) {
                    screenGraphics.setColor(palette[5]);
                    screenGraphics.drawRect(2, 0, 90, 57);
                    screenGraphics.drawRect(35, 58, 90, 57);
                    screenGraphics.setColor(palette[1]);
                    screenGraphics.fillRect(3, 1, 89, 56);
                    screenGraphics.fillRect(36, 59, 89, 56);
                    // When the counter runs out, the next line is drawn into scratchImage inside
                    // its side's box and held for the frame count in its third byte. Once all
                    // lines are used, the closing phase starts at 11, which the decrement below
                    // turns into 10.
                    if (dialogState[1] == 0 && dialogIndex < dialogFrom + dialogCount) {
                        dialogState[1] = dialogs[dialogIndex][2];
                        if (dialogs[dialogIndex][0] == 0) {
                            leftPortrait.setFrame(1);
                            rightPortrait.setFrame(2);
                            overlayX = 38;
                            overlayY = 61;
                        } else {
                            leftPortrait.setFrame(3);
                            rightPortrait.setFrame(0);
                            overlayX = 5;
                            overlayY = 3;
                        }

                        overlayAnchor = 0;
                        // The line height is forced to 8 for wrapping and drawing, then put back.
                        short savedHeight = glyphMetrics[0][1];
                        glyphMetrics[0][1] = 8;
                        drawText(wrapText(texts[dialogs[dialogIndex][1]], 0, 86, 57), 0, palette[10], 0, 0);
                        glyphMetrics[0][1] = savedHeight;
                        ++dialogIndex;
                    } else if (dialogState[1] == 0 && dialogIndex == dialogFrom + dialogCount) {
                        scratchImage = null;
                        leftPortrait.setFrame(3);
                        rightPortrait.setFrame(2);
                        dialogState[0] = 3;
                        dialogState[1] = 11;
                        playSound(11, 1, 100, 0);
                    }

                    --dialogState[1];
                    if (scratchImage != null) {
                        screenGraphics.drawImage(scratchImage, overlayX, overlayY, overlayAnchor);
                    }
                }

                leftPortrait.draw(0, 0);
                rightPortrait.draw(0, 0);
                leftPortrait.animate();
                rightPortrait.animate();
                drawHud();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(112, 118, 15, 5);
                break;
            // Best scores, ending, credits and help each return true when done. All hand back to
            // the main menu except the ending, which leads on to credits.
            case 18:
                if (runBestScores(frameCounter)) {
                    state = 11;
                    subState = 0;
                    stageIndex = 0;
                    frameCounter = 0;
                }
                break;
            case 19:
                if (runEnding(frameCounter)) {
                    state = 20;
                    menuCursor = 0;
                    subState = 0;
                    stageIndex = 0;
                    frameCounter = 0;
                }
                break;
            // An exception during credits only skips the rest of that frame; the state stays at
            // 20.
            case 20:
                try {
                    if (runCredits(frameCounter)) {
                        state = 11;
                        menuCursor = 0;
                        subState = 0;
                        stageIndex = 0;
                        frameCounter = 0;
                    }
                } catch (Exception e) {
                }
                break;
            case 21:
                if (runHelp(frameCounter)) {
                    state = 11;
                    menuCursor = 0;
                    subState = 0;
                    stageIndex = 0;
                    frameCounter = 0;
                }
                break;
            // Retry. After the stage card, reloadLevel rebuilds the level at once, and play
            // resumes with input turned on and cleared.
            case 22:
                if (frameCounter == 1) {
                    drawStageInfo();
                } else {
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.clipRect(0, 0, (frameCounter - 1) * texts[31].length * glyphMetrics[0][1] / 8, 128);
                    drawGlyphs(texts[31], 0, 0, 0, palette[10], 20);

                    reloadLevel();

                    tapKeys = 0;
                    heldKeys = 0;
                    releasedKeys = 0;
                    pressedKeys = 0;
                    prevKeys = 0;
                    System.gc();
                    subState = 0;
                    canAct = true;
                    state = 12;
                    screenGraphics.setColor(-16777216);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                }
                break;
            // Two-choice prompt. Frame 1 draws a bar one line plus 5 pixels tall at the bottom,
            // shaded 80 and 40 percent toward black from the base colour, with the two labels in
            // its corners.
            case 23:
                if (frameCounter == 1) {
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.setColor(blendColor(promptParams[3], -16777216, 80));
                    screenGraphics.fillRect(0, 128 - glyphMetrics[0][1] - 5, 128, glyphMetrics[0][1] + 5);
                    screenGraphics.setColor(blendColor(promptParams[3], -16777216, 40));
                    screenGraphics.drawLine(0, 128 - glyphMetrics[0][1] - 5, 128, 128 - glyphMetrics[0][1] - 5);
                    ImageBank.graphics = screenGraphics;
                    drawOutlined(texts[promptParams[0] + 1], 0, 1, 127, blendColor(promptParams[3], -16777216, 80), promptParams[3],
                            36);
                    drawOutlined(texts[promptParams[0]], 0, 127, 127, blendColor(promptParams[3], -16777216, 80), promptParams[3],
                            40);
                }

                // Either soft-key bit resolves the prompt. The origin is cleared so showNotify no
                // longer redraws it.
                if ((pressedKeys & 6291456) != 0) {
                    playSound(10, 1, 100, 1);
                    scratchImage = null;
                    frameCounter = 0;
                    subState = 0;
                    promptParams[4] = 0;
                    boolean leftSoftKey = (pressedKeys & 4194304) == 0;

                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 128 - glyphMetrics[0][1] - 6, 128, glyphMetrics[0][1] + 6);

                    // Right soft key selects promptParams[1], left soft key
                    // promptParams[2]; the chosen code decides where the prompt leads.
                    switch (promptParams[leftSoftKey ? 2 : 1]) {
                        // Restarts the stage. With the key sequence entered, it moves to the next
                        // stage instead, wrapping at progress[0].
                        case 0:
                            resetStage(true);
                            if (progress[1] != 0 && ++stageIndex >= progress[0]) {
                                stageIndex = 0;
                            }
                            state = 15;
                            break;
                        case 1:
                            syncSave(true);
                            // -1 makes run save and end the application.
                            state = -1;
                            break;
                        case 2:
                            resetStage(true);
                            state = 11;
                            // -1 makes the menu redraw its background before its set-up step.
                            subState = -1;
                            stageIndex = 0;
                            break;
                        // Retry keeps the counters from the last checkpoint and counts the retry
                        // in statValues[5].
                        case 3:
                            softReset();
                            ++statValues[5];
                            state = 22;
                            break;
                        // Back to pause: the scene is captured again and the menu is redrawn at
                        // step 2.
                        case 4:
                            glyphMetrics[0][1] = 10;
                            runPauseMenu(0);
                            runPauseMenu(2);
                            glyphMetrics[0][1] = 8;
                            subState = 2;
                            state = 16;
                    }
                }
                break;
            // Start-up: default scores and one unlocked stage, then the save record if there is
            // one, before the splash.
            case 24:
                bestScores = new int[6];

                for (int i = 0; i < 6; ++i) {
                    bestScores[i] = 65535;
                }

                progress = new int[5];
                progress[0] = 1;
                syncSave(false);
                ++progress[4];
                state = 0;
                frameCounter = 0;
                break;
            // Sound prompt over the title image. pulse = phase × (9 - phase) × 9 / 20 with phase =
            // frame mod 10, so the labels step through palette indices 0, 3, 6, 8, 9, 9, 8, 6, 3,
            // 0. Soft-key bit 2097152 turns sound and music off; the other accepted keys turn them
            // on.
            case 29: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);

                images[4].draw(0, 0, 3, 0);

                int phase = frameCounter % 10;
                int pulse = phase * (9 - phase) * 9 / 20;
                drawGlyphs(texts[50], 0, 64, 76, -8063348, 1);
                drawGlyphs(texts[51], 0, 127, 120, palette[pulse], 24);
                drawGlyphs(texts[52], 0, 1, 120, palette[pulse], 20);

                if ((pressedKeys & 6295568) != 0) {

                    if ((pressedKeys & 2097152) != 0) {
                        sfxEnabled = false;
                        musicEnabled = false;
                    } else {

                        sfxEnabled = true;
                        musicEnabled = true;
                    }

                    playMusic(9, 1, 100);

                    frameCounter = 0;
                    state = 11;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the HUD from two cached strips. Each check compares a live value with hudShown and
     * clears the strip that value feeds, so a strip is rebuilt only on the frame a value changes.
     * Overlays that animate every frame are drawn after the strips.
     */
    private static final void drawHud() {
        if (!canAct) {
            return;
        }

        if (playerActor.energy != hudShown[0]) {
            hudShown[0] = playerActor.energy;
            hudTop = null;
        }

        // hudShown[1] stores 0 or 1 while the flag is bit 3, so it is compared after multiplying by
        // 8.
        if ((playerActor.flags & 8) != hudShown[1] * 8) {
            hudShown[1] = (playerActor.flags & 8) != 0 ? 1 : 0;
            hudTop = null;
        }

        // A negative floor is also raised to 0 here.
        if (bonusThreshold != hudShown[3]) {
            if (bonusThreshold < 0) {
                bonusThreshold = 0;
            }

            hudShown[3] = bonusThreshold;
            hudTop = null;
        }

        // Entering or leaving overdrive rebuilds the top strip, since the floor bar is left out of
        // it during overdrive.
        if (overdrive && hudShown[5] == 0 || !overdrive && hudShown[5] != 0) {
            hudShown[5] = overdrive ? 1 : 0;
            hudTop = null;
        }

        if (playerActor.attributes[5] != hudShown[2]) {
            hudShown[2] = playerActor.attributes[5];
            hudBottom = null;
        }

        // hudShown[6] is 1 while the notice counts down; the bottom strip then leaves out the
        // lives and pips.
        if (hudShown[6] == 0 && flashTimer != 0 || hudShown[6] != 0 && flashTimer == 0) {
            hudShown[6] = flashTimer == 0 ? 0 : 1;
            hudBottom = null;
        }

        // hudShown[6] also records the dialog screen as 2 so the bottom strip is rebuilt when the
        // dialog starts or ends.
        if (hudShown[6] == 0 && state == 17 || hudShown[6] == 2 && state != 17) {
            hudShown[6] = state == 17 ? 2 : 0;
            hudBottom = null;
        }

        if (statValues[0] != hudShown[7]) {
            hudShown[7] = statValues[0];
            hudBottom = null;
        }

        // Top strip: the energy bar fills in proportion to energy / 60 (a 40-pixel bar at energy
        // 30 gets 20 pixels), then the flag icon is drawn, then, outside overdrive, the floor bar
        // on the 0 to 1000 scale, with its colour strengthening as it fills.
        if (hudTop == null) {
            hudTop = Image.createImage(128, 12);
            Graphics topGraphics = hudTop.getGraphics();
            topGraphics.setColor(-16777216);
            topGraphics.fillRect(0, 0, 128, 12);
            hudRenderer.setPosition(0, 0);
            hudRenderer.bank.applyPalette(0);
            ImageBank.graphics = topGraphics;
            hudRenderer.setFrame(0);
            topGraphics.setColor(hudRenderer.bank.colors[2]);
            int[] rect = hudRenderer.getRect();
            topGraphics.fillRect(rect[0], rect[1], (rect[2] - rect[0]) * hudShown[0] / 60, rect[3] - rect[1]);
            hudRenderer.draw(0, 0);
            hudRenderer.setFrame((playerActor.flags & 8) == 0 ? 2 : 3);
            hudRenderer.draw(-32768, 0);
            if (hudShown[5] == 0) {
                hudRenderer.setFrame(4);
                hudRenderer.setPosition(16384, 0);
                rect = hudRenderer.getRect();
                int fill = hudShown[3] + hudShown[4];
                topGraphics.setColor(blendColor(palette[10], -33024, 100 * fill / 1000));
                topGraphics.fillRect(rect[0], rect[1], (rect[2] - rect[0]) * fill / 1000, rect[3] - rect[1]);
                hudRenderer.draw(0, 0);
                hudRenderer.setPosition(0, 0);
            }
        }

        // Bottom strip outside notice and dialog modes: a lives number from attribute 6 and seven
        // pips, of which the first attribute-5 use the filled frame.
        if (hudBottom == null) {
            hudBottom = Image.createImage(128, 12);
            Graphics bottomGraphics = hudBottom.getGraphics();
            bottomGraphics.setColor(0);
            bottomGraphics.fillRect(0, 0, 128, hudBottom.getHeight());
            hudRenderer.setPosition(0, 0);
            hudRenderer.bank.applyPalette(0);
            ImageBank.graphics = bottomGraphics;
            if (hudShown[6] == 0) {
                hudRenderer.setFrame(5);
                hudRenderer.draw(0, -hudBottom.getHeight() << 8);
                String lives = "" + playerActor.attributes[6];
                drawString(lives, 2, ImageBank.width, ImageBank.height + 1, palette[10], 36);
                hudRenderer.setFrame(6);

                for (int i = 0; i < hudShown[2]; ++i) {
                    hudRenderer.draw(-(i * 3) << 8, -hudBottom.getHeight() << 8);
                }

                hudRenderer.setFrame(7);

                for (int i = hudShown[2]; i < 7; ++i) {
                    hudRenderer.draw(-(i * 3) << 8, -hudBottom.getHeight() << 8);
                }
            }

            // The timer is drawn as two halves meeting at x 64: minutes plus a colon right-aligned
            // at 65, and a colon plus seconds left-aligned at 64, so the colons overlap. A timer
            // of 75 gives 01: and :15.
            fontColor = 0;
            String time = "" + (hudShown[7] / 60 < 10 ? "0" + (hudShown[7] / 60) : "" + hudShown[7] / 60) +
                    ":";
            drawString(time, 0, 65, 1, palette[10], 24);
            time = ":" +
                    (hudShown[7] % 60 < 10 ? "0" + (hudShown[7] % 60) : "" + hudShown[7] % 60);
            drawString(time, 0, 64, 1, palette[10], 20);
            hudRenderer.setFrame(8);
            hudRenderer.draw(-32768, -hudBottom.getHeight() << 8);
        }

        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.drawImage(hudBottom, 0, 128 - hudBottom.getHeight(), 20);
        if (state != 17) {
            screenGraphics.drawImage(hudTop, 0, 0, 20);
            // In overdrive the bar is drawn live in red, with the palette alternating each frame.
            // Otherwise only the part of the meter above the floor is added in red.
            if (overdrive) {
                hudRenderer.bank.applyPalette(0);
                hudRenderer.bank.applyPalette(1 + (frameCounter & 1));
                ImageBank.graphics = screenGraphics;
                hudRenderer.setFrame(4);
                hudRenderer.setPosition(16384, 0);
                int[] rect = hudRenderer.getRect();
                screenGraphics.setColor(-65536);
                screenGraphics.fillRect(rect[0], rect[1], (rect[2] - rect[0]) * meterValue / 1000, rect[3] - rect[1]);
                hudRenderer.draw(0, 0);
            } else if (meterValue > bonusThreshold) {
                ImageBank.graphics = screenGraphics;
                hudRenderer.bank.applyPalette(0);
                hudRenderer.setFrame(4);
                hudRenderer.setPosition(16384, 0);
                int[] rect = hudRenderer.getRect();
                screenGraphics.setColor(-65536);
                screenGraphics.fillRect(rect[0] + (rect[2] - rect[0]) * bonusThreshold / 1000, rect[1], (rect[2] - rect[0]) * (meterValue - bonusThreshold) / 1000,
                        rect[3] - rect[1]);
                hudRenderer.draw(0, 0);
            }

            // When attribute 7 is below 120, frame 1 is shown clipped to (value + 1) / 120 of its
            // width.
            if (playerActor.attributes[7] < 120) {
                ImageBank.graphics = screenGraphics;
                hudRenderer.bank.applyPalette(3);
                hudRenderer.setFrame(1);
                hudRenderer.setPosition(0, 0);
                int[] rect = hudRenderer.getRect();
                if (playerActor.attributes[7] > 0) {
                    int clipWidth = (rect[2] - rect[0]) * (playerActor.attributes[7] + 1) / 120;
                    screenGraphics.setClip(rect[0], rect[1], clipWidth, rect[3] - rect[1]);
                    hudRenderer.draw(0, 0);
                    screenGraphics.setClip(0, 0, 128, 128);
                }
            }

            // The notice blinks: it is hidden when the low 3 bits of flashTimer are zero, and it
            // switches between frames 9 and 10 every 8 frames.
            if (flashTimer != 0 && (flashTimer & 7) != 0) {
                ImageBank.graphics = screenGraphics;
                hudRenderer.bank.applyPalette(0);
                hudRenderer.setFrame((flashTimer >> 3 & 1) == 0 ? 9 : 10);
                hudRenderer.setPosition(0, 32768);
                hudRenderer.draw(0, 0);
            }
        }

        if (hudShown[6] == 2) {
            ImageBank.graphics = screenGraphics;
            hudRenderer.bank.applyPalette(0);
            hudRenderer.setFrame(11);
            hudRenderer.setPosition(0, 32768);
            hudRenderer.draw(0, 0);
        }

    }

    /**
     * Title animation over the logo in images[3]; it returns true at its end, or on a key after
     * frame 30, and the logo bank is then freed. Frames 1 to 59 move a 15-line gradient band up
     * through the logo box and frames 60 to 104 move it down. From frame 60, the logo's palette
     * colour fades in with a one-frame flicker, holds, then fades out.
     */
    private final boolean runTitleFade(int frame) {
        ImageBank logo = images[3];
        if (frame == 1) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            logo.select(0);
            imageWidth = ImageBank.width;
            imageHeight = ImageBank.height;
            ImageBank.graphics = screenGraphics;
        }

        int line;
        if (frame < 60) {
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.clipRect(128 - imageWidth >> 1, 128 - imageHeight >> 1, imageWidth, imageHeight);

            for (line = 0; line < 15; ++line) {
                screenGraphics.setColor(blendColor(-16711936, -16777216, 100 * line / 15));
                int lineY = (128 - imageHeight >> 1) + imageHeight - frame + line;
                screenGraphics.drawLine(0, lineY, 128, lineY);
            }

            screenGraphics.setColor(-16777216);
            // After the loop, line is 15, so this black row clears the row trailing the band.
            line = (128 - imageHeight >> 1) + imageHeight - frame + line;
            screenGraphics.drawLine(0, line, 128, line);
        }

        if (frame >= 60 && frame < 105) {
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.clipRect(128 - imageWidth >> 1, 128 - imageHeight >> 1, imageWidth, imageHeight);

            for (line = 0; line < 15; ++line) {
                screenGraphics.setColor(blendColor(-16711936, -16777216, 100 * line / 15));
                int lineY = (128 - imageHeight >> 1) + (frame - 60) - line;
                screenGraphics.drawLine(0, lineY, 128, lineY);
            }

            screenGraphics.setColor(-16777216);
            line = (128 - imageHeight >> 1) + (frame - 60) - line;
            screenGraphics.drawLine(0, line, 128, line);
        }

        if (frame >= 60 && frame < 75) {
            logo.rgbCache[0] = null;
            logo.colors = null;
            // Frame 66 gives 60 × 6 / 15 = 24, times 3/4 on an even frame, for 18 percent; frame
            // 67 gives 28 × 4/4 = 28 percent.
            logo.palettes[0][1] = blendColor(-16777216, -16711936, 60 * (frame - 60) / 15 * (3 + (frame & 1)) / 4);
            logo.applyPalette(0);
        }

        if (frame >= 75 && frame < 95) {
            logo.rgbCache[0] = null;
            logo.colors = null;
            logo.palettes[0][1] = blendColor(-16777216, -16711936, 50 + 10 * (frame & 1));
            logo.applyPalette(0);
        }

        if (frame >= 95 && frame < 105) {
            logo.rgbCache[0] = null;
            logo.colors = null;
            logo.palettes[0][1] = blendColor(-16777216, -16711936, 60 * (105 - frame) / 10 * (3 + (frame & 1)) / 4);
            logo.applyPalette(0);
        }

        logo.draw(0, 128 - imageWidth >> 1, 128 - imageHeight >> 1, 0);
        if (frame > 30 && pressedKeys != 0 || frame > 105) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            images[3] = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Menu helper. -1 draws the background and a text while the menu set loads; 0 resets the menu
     * to the top, starts the menu music and returns true; 10 draws the current rows each frame.
     * Every call sets the font line height to 10.
     */
    private final boolean runMenu(int mode) {
        glyphMetrics[0][1] = 10;
        String label;
        switch (mode) {
            case -1:
                loadTexts(6);
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.clipRect(0, 0, 128, 128);
                screenGraphics.fillRect(0, 0, 128, 128);
                images[4].draw(0, 0, 3, 0);
                images[7].applyPalette(0);
                screenGraphics.setColor(palette[5]);
                drawGlyphs(texts[31], 0, 64, 79, palette[5], 17);
                frameCounter = 0;
                System.gc();
                break;
            case 0:
                syncSave(true);
                activeSeq = menuSeqMain;
                scratchImage = null;
                menuCursor = 0;
                menuDepth = 0;
                screenGraphics.setClip(0, 0, 128, 128);
                loadTexts(6);

                for (int i = 2; i >= 0; --i) {
                    activeActors[i] = null;
                }

                images[4].select(0);
                // Music 9 starts only when its player is not already loaded.
                if (musicPlayers == null || musicPlayers[9] == null) {
                    playMusic(9, 1, 100);
                }
                System.gc();
                return true;

            case 10:
                int phase = frameCounter % 10;
                int pulse = phase * (9 - phase) * 9 / 20;
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.clipRect(0, 0, 128, 128);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                screenGraphics.setColor(0);
                images[4].draw(0, 0, 3, 0);
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.clipRect(0, 0, 128, 128);
                // The three rows around the cursor are rendered into scratchImage only when it is
                // null. Row r shows position (cursor + r + length - 1) mod length, so with 7 rows
                // and the cursor at 0, positions 6, 0 and 1 are shown, with the middle one
                // highlighted.
                if (scratchImage == null) {
                    scratchImage = Image.createImage(128, 74);
                    Graphics menuGraphics = scratchImage.getGraphics();
                    ImageBank.graphics = menuGraphics;
                    menuGraphics.setColor(0);
                    menuGraphics.fillRect(0, 0, 128, 128);

                    for (int row = 0; row < 3; ++row) {
                        byte item = activeSeq[(menuCursor + row + activeSeq.length - 1) % activeSeq.length];
                        // The stage row shows the stage number as two digits between arrows;
                        // settings rows append the on or off text.
                        if (item == 18) {
                            label = "< " + new String(texts[item]) +
                                    (stageIndex + 1 < 10 ? "0" + (stageIndex + 1) :
                                            "" + (stageIndex + 1)) + " >";
                            drawString(label, 0, 64, 9 + row * glyphMetrics[0][1],
                                    row == 1 ? palette[10] : palette[6], 1);
                        } else if (item == 25) {
                            label = new String(texts[item]) +
                                    new String(sfxEnabled ? texts[28] : texts[29]);
                            drawString(label, 0, 64, 9 + row * glyphMetrics[0][1],
                                    row == 1 ? palette[10] : palette[6], 1);
                        } else if (item == 26) {
                            label = new String(texts[item]) +
                                    new String(musicEnabled ? texts[28] : texts[29]);
                            drawString(label, 0, 64, 9 + row * glyphMetrics[0][1],
                                    row == 1 ? palette[10] : palette[6], 1);
                        } else if (item == 27) {
                            label = new String(texts[item]) +
                                    new String(vibrationOn ? texts[28] : texts[29]);
                            drawString(label, 0, 64, 9 + row * glyphMetrics[0][1],
                                    row == 1 ? palette[10] : palette[6], 1);
                        } else {
                            drawGlyphs(texts[item], 0, 64, 9 + row * glyphMetrics[0][1],
                                    row == 1 ? palette[10] : palette[6], 1);
                        }
                    }

                    drawGlyphs(texts[2], 0, 64, 65, palette[6], 1);
                }

                screenGraphics.drawImage(scratchImage, 64, 48, 17);
                drawGlyphs(texts[34], 0, 127, 120, palette[pulse], 24);
                drawString((new String(texts[13])).toLowerCase(), 0, 1, 120, palette[pulse], 20);
        }

        return false;
    }

    /**
     * Pause helper keyed by step. halfHeight is 4.5 lines, 45 pixels at line height 10. Any
     * exception returns false, so the pause state stays on its current step.
     */
    private final boolean runPauseMenu(int step) {
        short glyphScale = glyphMetrics[0][1];
        int halfHeight = 9 * glyphMetrics[0][1] / 2;
        try {
            switch (step) {
                case 0: // Capture the paused scene and build the pause menu
                    // The scene is drawn once with input forced on so the HUD appears, then the
                    // menu texts are rendered into scratchImage. The overlay that was there before
                    // is kept in savedImage.
                    boolean wasActive = canAct;
                    canAct = true;
                    drawLevel(screenGraphics);
                    canAct = wasActive;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(112, 118, 15, 5);
                    playSound(9, 1, 100, 0);
                    loadTexts(7);
                    savedImage = scratchImage;
                    drawText(texts[progress[1] == 0 ? 6 : 7], 0, palette[5], 0, 0);
                    runScript(1003, null);
                    menuCursor = 0;
                    frameCounter = 0;
                    return true;
                case 1: // Slide in: expanding gradient box
                    // Runs while frameCounter goes from 0 to 5, growing the box symmetrically
                    // about the centre and blending its colour; returns true once the counter
                    // passes 5.
                    if (frameCounter > 5) return true;
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.clipRect(0, 64 - halfHeight, 128, (halfHeight << 1) + 1);
                    screenGraphics.setColor(blendColor(palette[5], palette[1], 100 * frameCounter / 5));
                    screenGraphics.fillRect(0, 64 - halfHeight * frameCounter / 5, 128, halfHeight * frameCounter / 5 << 1);
                    screenGraphics.setColor(palette[10]);
                    screenGraphics.drawRect(-1, 64 - halfHeight * frameCounter / 5, 129, halfHeight * frameCounter / 5 << 1);
                    return false;
                case 2: // Full: draw text box + selected menu item
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.clipRect(0, 64 - halfHeight, 128, (halfHeight << 1) + 1);
                    screenGraphics.setColor(palette[1]);
                    screenGraphics.fillRect(0, 64 - halfHeight, 128, halfHeight << 1);
                    screenGraphics.setColor(palette[10]);
                    screenGraphics.drawRect(-1, 64 - halfHeight, 129, halfHeight << 1);
                    screenGraphics.drawImage(scratchImage, 64, 64, 3);
                    screenGraphics.setColor(palette[1]);
                    // The current row of the menu image is covered and redrawn in the bright
                    // colour, with the setting state appended on rows 2 to 4. Row 1 switches to
                    // another text while the key sequence is active.
                    screenGraphics.fillRect(0, 64 - (scratchImage.getHeight() >> 1) + menuCursor * glyphScale, 128, 8);
                    switch (menuCursor) {
                        case 2:
                            drawString(new String(texts[8 + menuCursor]) + new String(sfxEnabled ? texts[16] : texts[17]), 0, 64 - (scratchImage.getWidth() >> 1), 64 - (scratchImage.getHeight() >> 1) + menuCursor * glyphMetrics[0][1], palette[10], 0);
                            return false;
                        case 3:
                            drawString(new String(texts[8 + menuCursor]) + new String(musicEnabled ? texts[16] : texts[17]), 0, 64 - (scratchImage.getWidth() >> 1), 64 - (scratchImage.getHeight() >> 1) + menuCursor * glyphMetrics[0][1], palette[10], 0);
                            return false;
                        case 4:
                            drawString(new String(texts[8 + menuCursor]) + new String(vibrationOn ? texts[16] : texts[17]), 0, 64 - (scratchImage.getWidth() >> 1), 64 - (scratchImage.getHeight() >> 1) + menuCursor * glyphMetrics[0][1], palette[10], 0);
                            return false;
                        default:
                            int textIndex = menuCursor;
                            if (menuCursor == 1 && progress[1] != 0) {
                                textIndex = 7;
                            }

                            drawGlyphs(texts[8 + textIndex], 0, 64 - (scratchImage.getWidth() >> 1), 64 - (scratchImage.getHeight() >> 1) + menuCursor * glyphMetrics[0][1], palette[10], 0);
                            return false;
                    }

                case 4: // Restore the saved scene image
                    scratchImage = savedImage;
                    runScript(1003, null);
                default:
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Game-over animation by frame. Bars close from top and bottom (1 to 4); a line shrinks to the
     * centre while gaining equal green and blue on red (5 to 14); a dot fades from white (15 to
     * 24); then bands and texts[4] appear, with texts[5] from frame 30. Returns true after frame
     * 55.
     */
    private final boolean runGameOver(int frame) {
        if (frame == 1) {
            loadTexts(7);
        }

        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.clipRect(0, 0, 128, 128);
        screenGraphics.setColor(0);
        int extent = 64 * frame / 5;
        screenGraphics.fillRect(0, 0, 128, extent);
        screenGraphics.fillRect(0, 128 - extent, 128, 128);
        screenGraphics.setColor(-65536);
        screenGraphics.drawLine(0, extent, 128, extent);
        screenGraphics.drawLine(0, 128 - extent, 128, 128 - extent);
        if (frame < 5) {
            return false;
        } else {
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.clipRect(0, 0, 128, 128);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            // Adds v = 255 × (frame - 5) / 10 to both the green and blue bytes, since 257 is one
            // unit in each.
            screenGraphics.setColor(-65536 + 257 * (255 * (frame - 5) / 10));
            extent = 64 * (frame - 5) / 10;
            screenGraphics.drawLine(extent, 64, 128 - extent, 64);
            if (frame < 15) {
                return false;
            } else {
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.clipRect(0, 0, 128, 128);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                // Subtracts v from red, green and blue alike, since 65793 is one unit in all
                // three.
                screenGraphics.setColor(-1 - 65793 * (255 * (frame - 15) / 10));
                screenGraphics.fillRect(63, 63, 3, 3);
                if (frame < 25) {
                    return false;
                } else {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    images[7].applyPalette(1);
                    screenGraphics.setColor(-12648448);
                    screenGraphics.fillRect(0, 0, 128, 32);
                    screenGraphics.fillRect(0, 96, 128, 32);
                    screenGraphics.setColor(-65536);
                    screenGraphics.drawLine(0, 32, 128, 32);
                    screenGraphics.drawLine(0, 96, 128, 96);
                    drawGlyphs(texts[4], 1, 64, 62, fontColor, 33);
                    if (frame < 30) {
                        return false;
                    } else {
                        drawGlyphs(texts[5], 1, 64, 66, fontColor, 17);
                        return frame > 55;
                    }
                }
            }
        }
    }

    /**
     * Results screen. Frame 1 copies the final floor and energy into statValues; later frames
     * animate the table and count the rows one by one. The first key after frame 30 finishes all
     * rows at once. The next key records the total as the stage best when it is higher and the key
     * sequence is not active, saves, and returns true.
     */
    private final boolean runResults(int frame) {
        if (frame == 1) {
            playMusic(10, 1, 100);
            loadTexts(8);
            tickDone = false;
            pendingTicks = 0;
            barValues = new int[9];
            statValues[6] = bonusThreshold;
            statValues[7] = playerActor.energy;
        }

        if (pressedKeys != 0 && frame >= 30) {
            if (tickDone || barIndex >= 8) {
                if (progress[1] == 0 && (bestScores[stageIndex] < barTotal || bestScores[stageIndex] == 65535)) {
                    bestScores[stageIndex] = barTotal;
                }

                syncSave(true);
                return true;
            }

            tickDone = true;
            barIndex = 8;
            int row = 0;
            barTotal = 0;

            // Row scores: row 0 is 1000 minus the timer (95 gives 905); row 6 is 100 × (1000 -
            // floor) / 1000 (a floor of 250 gives 75); row 7 is energy × 100 / 60 / 2, doubled
            // with no retries and full energy of 60 (50 becomes 100); rows 1 to 5 are count ×
            // rowPoints. The total is raised to 0 if negative.
            for (; row < 8; ++row) {
                if (row == 6) {
                    barValues[row] = rowPoints[row] * (1000 - statValues[row]) / 1000;
                } else if (row == 0) {
                    barValues[row] = 1000 - statValues[row];
                } else if (row == 7) {
                    barValues[row] = statValues[row] * 100 / 60 * 50 / 100;
                    if (statValues[5] == 0 && statValues[7] == 60) {
                        barValues[row] *= 2;
                    }
                } else {
                    barValues[row] = statValues[row] * rowPoints[row];
                }

                barTotal += barValues[row];
            }

            if (barTotal < 0) {
                barTotal = 0;
            }
        }

        int extent;
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.clipRect(0, 0, 128, 128);
        if (frame < 5) {
            screenGraphics.setColor(0);
            extent = 64 * frame / 5;
            screenGraphics.fillRect(0, 0, 128, extent);
            screenGraphics.fillRect(0, 128 - extent, 128, 128);
            screenGraphics.setColor(palette[10]);
            screenGraphics.drawLine(0, extent, 128, extent);
            screenGraphics.drawLine(0, 128 - extent, 128, 128 - extent);
        } else {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
        }

        if (frame >= 5 && frame < 15) {
            screenGraphics.setColor(palette[10]);
            int x1 = -64 + 128 * (frame - 5) / 10;
            int y1 = 64 - 128 * (frame - 5) / 10;
            int x2 = 192 - 128 * (frame - 5) / 10;
            int y2 = 64 + 128 * (frame - 5) / 10;
            screenGraphics.drawLine(x1, y1, x2, y2);
            barIndex = 0;
            barValue = 0;
        }

        // The table box grows over frames 20 to 24 and the total box over 25 to 29. The vertical
        // reveal of frames 15 to 29 is drawn last, so it masks both.
        if (frame >= 20) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, Layout.tableTop[0], frame < 25 ? 127 * (frame - 20) / 5 : 127, frame < 25 ? Layout.tableHeight[0] * (frame - 20) / 5 : Layout.tableHeight[0]);
            screenGraphics.setColor(palette[5]);
            screenGraphics.drawRect(0, Layout.tableTop[0], frame < 25 ? 127 * (frame - 20) / 5 : 127, frame < 25 ? Layout.tableHeight[0] * (frame - 20) / 5 : Layout.tableHeight[0]);
        }

        if (frame >= 25) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(89, 104, frame < 30 ? 38 * (frame - 25) / 5 : 38, frame < 30 ? 12 * (frame - 25) / 5 : 12);
            screenGraphics.setColor(palette[5]);
            screenGraphics.drawRect(89, 104, frame < 30 ? 38 * (frame - 25) / 5 : 38, frame < 30 ? 12 * (frame - 25) / 5 : 12);
            screenGraphics.drawLine(Layout.dividerLeftX[0], Layout.tableTop[0], Layout.dividerLeftX[0], Layout.tableTop[0] + Layout.tableHeight[0]);
            screenGraphics.drawLine(Layout.dividerRightX[0], Layout.tableTop[0], Layout.dividerRightX[0], Layout.tableTop[0] + Layout.tableHeight[0]);
        }

        if (frame >= 30) {
            screenGraphics.setColor(palette[5]);
            drawGlyphs(texts[0], 0, Layout.titleX + 1 + (Layout.titleWidth[0] >> 1), 5, palette[8], 3);
            drawGlyphs(texts[11], 0, 64, 119, palette[10 - ((frameCounter & 1) << 1)], 17);
            // The tick for the row just finished plays with that row's number as its priority, so
            // ticks for later rows can interrupt earlier ones.
            if (pendingTicks != 0) {
                playSound(1, 1, 50, pendingTicks);
                pendingTicks = 0;
            }

            for (int i = 0; i < 8; ++i) {
                glyphMetrics[0][1] = 6;
                drawGlyphs(texts[resultLabels[i]], 0, 2, rowY[i], palette[8], 0);
                glyphMetrics[0][1] = 7;
                if (i >= 1 && i < 6) {
                    drawString("" + rowPoints[i], 0, Layout.valueX[0], rowY[i], palette[8], 8);
                    drawGlyphs(texts[10], 0, Layout.dividerRightX[0] - 28, rowY[i], palette[8], 0);
                }

                if (i == 0) {
                    drawString(statValues[i] % 60 > 9 ? "" + statValues[i] / 60 + ":" + statValues[i] % 60 : "" + statValues[i] / 60 + ":0" + statValues[i] % 60, 0, Layout.valueX[0], rowY[i], palette[8], 8);
                } else if (i == 6 && i <= barIndex) {
                    drawString("" + (1000 - statValues[6]) * 100 / 1000 + "%", 0, Layout.valueX[0], rowY[i], palette[8], 8);
                } else if (i == 7 && i <= barIndex) {
                    drawString("" + statValues[i] * 100 / 60 + "%", 0, Layout.valueX[0], rowY[i], palette[8], 8);
                } else if (i == barIndex) {
                    drawString("" + barValue, 0, Layout.countX[0], rowY[i], statValues[i] > 0 ? blendColor(palette[8], -65536, 100 * barValue / statValues[i]) : palette[8], 8);
                } else if (i < barIndex) {
                    drawString("" + statValues[i], 0, Layout.countX[0], rowY[i], statValues[i] > 0 ? -65536 : palette[8], 8);
                }

                if (i < barIndex) {
                    drawString("" + barValues[i], 0, Layout.scoreX[0], rowY[i], barValues[i] < 0 ? -65536 : palette[8], 8);
                }
            }

            // Rows 1 to 5 count barValue up by one per frame to their value. Row 6 starts at its
            // value, and rows 0 and 7 finish at once. When all 8 are done, the total is summed and
            // raised to 0 if negative.
            if (barIndex < 8) {
                if (barIndex != 0 && barIndex < 7 && barValue < statValues[barIndex]) {
                    ++barValue;
                } else {
                    if (barIndex == 6) {
                        barValues[barIndex] = rowPoints[barIndex] * (1000 - statValues[barIndex]) / 1000;
                    } else if (barIndex == 0) {
                        barValues[barIndex] = 1000 - statValues[barIndex];
                    } else if (barIndex == 7) {
                        barValues[barIndex] = statValues[barIndex] * 100 / 60 * 50 / 100;
                        if (statValues[5] == 0 && statValues[7] == 60) {
                            barValues[barIndex] *= 2;
                        }
                    } else {
                        barValues[barIndex] = statValues[barIndex] * rowPoints[barIndex];
                    }

                    ++barIndex;
                    pendingTicks = barIndex;
                    barValue = barIndex == 6 ? statValues[barIndex] : 0;
                    if (barIndex == 8) {
                        int row = 0;
                        for (barTotal = 0; row < 8; ++row) {
                            barTotal += barValues[row];
                        }

                        if (barTotal < 0) {
                            barTotal = 0;
                        }
                    }
                }
            } else if (barIndex == 8) {
                drawGlyphs(texts[9], 0, Layout.totalX[0], 110, palette[8], 10);
                drawString("" + barTotal, 0, 123, 110, palette[10 - ((frameCounter & 1) << 1)], 10);
            }
        }

        if (frame >= 15 && frame < 30) {
            screenGraphics.setColor(0);
            extent = 64 * (frame - 15) / 15;
            screenGraphics.fillRect(0, 0, 64 - extent, 128);
            screenGraphics.fillRect(64 + extent, 0, 128, 128);
            screenGraphics.setColor(palette[10]);
            screenGraphics.drawLine(64 - extent, 0, 64 - extent, 128);
            screenGraphics.drawLine(64 + extent, 0, 64 + extent, 128);
        }

        return false;
    }

    /**
     * Reveals one row every 8 frames from frame 1 and returns true on any key. Rows show the stage
     * number and score until a stage without a score, or the sum slot, is reached. The sum (or
     * texts[32] when it is 0) is then shown, and frameCounter jumps to 96 so the hint text follows
     * on the next frame.
     */
    private final boolean runBestScores(int frame) {
        if (frame == 1) {
            ImageBank.graphics = screenGraphics;
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 128, 128);
        }

        if (pressedKeys != 0) {
            return true;
        } else {
            --frame;
            int row;
            if ((frame & 7) == 0 && frame >> 3 < bestScores.length) {
                row = frame >> 3;
                if (row < bestScores.length - 1 && bestScores[row] != 65535) {
                    playSound(1, 1, 50, 1);
                    // Rows sit at 64 + (row - 4) × line height, so row 0 is four lines above the
                    // centre.
                    drawString(new String(texts[18]) +
                            (row + 1 < 10 ? "0" + (row + 1) :
                                    "" + (row + 1)), 0, 10, 64 + (row - bestScores.length / 2 - 1) * glyphMetrics[0][1], palette[6], 36);
                    drawString("" + bestScores[row], 0, 118, 64 + (row - bestScores.length / 2 - 1) * glyphMetrics[0][1], palette[10], 40);
                } else if (bestScores[bestScores.length - 1] == 0) {
                    images[7].applyPalette(1);
                    drawGlyphs(texts[32], 1, 64, 64, fontColor, 3);
                    frameCounter = bestScores.length << 4;
                } else {
                    playSound(7, 1, 100, 1);
                    images[7].applyPalette(0);
                    drawString(new String(texts[24]) +
                            bestScores[bestScores.length - 1], Layout.recordFont[0], 64, 64 + (row - bestScores.length / 2) * glyphMetrics[0][1], fontColor, 17);
                    frameCounter = bestScores.length << 4;
                }
            } else {
                if (frame >> 4 >= bestScores.length) {
                    drawGlyphs(texts[33], 0, 64, 128, palette[5], 33);
                }
            }

            return false;
        }
    }

    /**
     * Ending text over about 130 frames. The four lines of texts 0 to 3 fade in one every 10
     * frames, all four are redrawn at frame 90, then they fade out from the top, one every 10
     * frames. A key before frame 90 jumps to 89; a key from frame 90 on ends the screen.
     */
    private final boolean runEnding(int frame) {
        int top = 45;
        if (frame == 1) {
            loadTexts(10);
            ImageBank.graphics = screenGraphics;
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 128, 128);
        }

        if (pressedKeys != 0) {
            if (frame >= 90) {
                return true;
            }

            frameCounter = 89;
        }

        int line;
        if (frame < 40) {
            if (frame % 10 == 0) {
                ++subState;

                for (line = 0; line < subState; ++line) {
                    drawGlyphs(texts[line], 0, 64, top + line * 10, palette[10], 1);
                }
            } else {
                drawGlyphs(texts[subState], 0, 64, top + subState * 10, blendColor(-16777216, palette[10], 100 * (frame % 10) / 10), 1);
            }
        }

        if (frame == 90) {
            subState = 0;

            for (line = 0; line < 4; ++line) {
                drawGlyphs(texts[line], 0, 64, top + line * 10, palette[10], 1);
            }
        }

        if (frame > 90 && frame < 130) {
            if (frame % 10 == 0) {
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 128, 128);
                ++subState;

                for (line = subState; line < 4; ++line) {
                    drawGlyphs(texts[line], 0, 64, top + line * 10, palette[10], 1);
                }
            } else {
                drawGlyphs(texts[subState], 0, 64, top + subState * 10, blendColor(palette[10], -16777216, 100 * (frame % 10) / 10), 1);
            }
        }

        return frame > 130;
    }

    /**
     * Credits: creditPages holds (first text, line count) pairs; each page's lines slide in from
     * alternate sides, hold, and slide out, each line starting 5 frames after the previous one.
     */
    private final boolean runCredits(int frame) {
        int step = frame;
        int lineHeight = 8;
        // After frame 15, fire or either soft-key bit leaves the credits.
        if (step > 15 && (pressedKeys & 6291472) != 0) {
            return true;
        }

        if (step == 1) {
            pageStart = 0;
            // Allocates line images for the tallest page so every page can reuse them; pageStart
            // counts its lines until the first page starts.
            for (int page = 0; page < creditPages.length >> 1; ++page) {
                if (creditPages[(page << 1) + 1] > pageStart) {
                    pageStart = creditPages[(page << 1) + 1];
                }
            }

            lineImages = new Image[pageStart];
            for (int line = 0; line < pageStart; ++line) {
                lineImages[line] = Image.createImage(128, lineHeight);
            }

            pageStart = 1;
            pageIndex = 0;
            loadTexts(9);
            ImageBank.graphics = screenGraphics;
            screenGraphics.setColor(-16777216);
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.clipRect(0, 0, 128, 128);
            screenGraphics.fillRect(0, 0, 128, 128);
        }

        // The phase length d is 5 × the largest page size / 2, which is 27 frames for 11 lines.
        // Each line slides in over d frames, holds for d and slides out over d, and the page
        // advances once the last line passes 3d.
        int lineCount = lineImages.length;
        // pageStart is the frame on which the current page starts; its lines are pre-rendered
        // then.
        if (step == pageStart) {
            byte pageLines = creditPages[(pageIndex << 1) + 1];
            for (int line = 0; line < pageLines; ++line) {
                ImageBank.graphics = lineImages[line].getGraphics();
                ImageBank.graphics.setColor(-16777216);
                ImageBank.graphics.fillRect(0, 0, 128, 128);
                int color = palette[6];
                for (int k = 0; k < highlightIds.length; ++k) {
                    if (creditPages[pageIndex << 1] + line == highlightIds[k]) {
                        color = palette[10];
                        break;
                    }
                }

                // The line at text index 2 gets the MIDlet-Version application property appended.
                if (creditPages[pageIndex << 1] + line == 2) {
                    drawString(new String(texts[creditPages[pageIndex << 1] + line])
                            + cMIDlet.instance.getAppProperty("MIDlet-Version"), 0, 64, 0, color, 1);
                } else {
                    drawGlyphs(texts[creditPages[pageIndex << 1] + line], 0, 64, 0, color, 1);
                }
            }
        }

        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 128);
        byte pageLines = creditPages[(pageIndex << 1) + 1];
        for (int line = 0; line < pageLines; ++line) {
            if (step >= pageStart && step < pageStart + 5 * lineCount / 2) {
                // The horizontal offset is the remaining frames times a constant, squared and
                // divided by d², so it falls to 0 as the hold phase nears. Even lines enter from
                // one side and odd lines from the other.
                int offset = (pageStart + 5 * lineCount / 2 - step) * Util3D.sqrt(128);
                int duration = 5 * lineCount / 2;
                screenGraphics.drawImage(lineImages[line], 64 + offset * offset / duration / duration * ((line & 1) == 0 ? -1 : 1),
                        64 + (line - (pageLines >> 1)) * lineHeight, 17);
            } else if (step >= pageStart + 5 * lineCount / 2 && step < pageStart + 2 * (5 * lineCount / 2)) {
                screenGraphics.drawImage(lineImages[line], 64, 64 + (line - (pageLines >> 1)) * lineHeight, 17);
            } else if (step >= pageStart + 2 * (5 * lineCount / 2) && step < pageStart + 3 * (5 * lineCount / 2)) {
                int offset = (step - (pageStart + 2 * (5 * lineCount / 2))) * Util3D.sqrt(128);
                int duration = 5 * lineCount / 2;
                screenGraphics.drawImage(lineImages[line], 64 - offset * offset / (duration * duration) * ((line & 1) == 0 ? -1 : 1),
                        64 + (line - (pageLines >> 1)) * lineHeight, 17);
            } else if (line == pageLines - 1 && step >= pageStart + 3 * (5 * lineCount / 2)) {
                if (++pageIndex >= creditPages.length >> 1) {
                    return true;
                }

                pageStart = frame + 1;
                return false;
            }

            step -= 5;
        }

        ImageBank.graphics = screenGraphics;
        drawGlyphs(texts[37], 0, 128, 128, -16773120, 40);
        hudRenderer.bank.applyPalette(0);
        hudRenderer.setFrame(11);
        hudRenderer.setPosition(0, 32768);
        hudRenderer.draw(0, 0);
        return false;
    }

    /**
     * Eight help pages over a demo scene. Frame 1 builds a level for scene -1 and clears the
     * player; frame 2 spawns the demo sprite with the page's move; each key press redraws the
     * page. Changing page resets frameCounter, so the sprite is spawned again.
     */
    private final boolean runHelp(int frame) {

        if (frame == 1 || pressedKeys != 0) {

            if (frame == 1) {
                playerActor = null;
                currentLevel = null;
                currentLevel = new Level();
                currentLevel.loadScene(-1);
                currentLevel.setCameraOffset(-294, -80);
            }

            // Next and previous stay within pages 0 to 7, and frameCounter is reset only when the
            // page actually changes.
            if ((pressedKeys & 8200) != 0 || (pressedKeys & 4194304) != 0) {
                ++menuCursor;
                if (menuCursor >= 8) {
                    menuCursor = 7;
                } else {
                    frameCounter = 0;
                }
            }

            if ((pressedKeys & 2052) != 0 || (pressedKeys & 2097152) != 0) {
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = 0;
                } else {
                    frameCounter = 0;
                }
            }

            if ((pressedKeys & 4112) != 0) {
                return true;
            }

            glyphMetrics[0][1] = 8;
            // The page text is wrapped to 96×78 and rendered into scratchImage before the screen
            // is cleared. Each paging hint is shown only when there is a page in that direction.
            drawText(wrapText(texts[38 + menuCursor], 0, 96, 78), 0, palette[10], 0, 1);
            screenGraphics.setColor(-16777216);
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.clipRect(0, 0, 128, 128);
            screenGraphics.fillRect(0, 0, 128, 128);
            if (menuCursor != 0) {
                drawGlyphs(texts[35], 0, 0, 128, palette[6], 32);
            }

            drawGlyphs(texts[37], 0, 64, Layout.helpTitleY[0], palette[6], 33);
            if (menuCursor != 7) {
                drawGlyphs(texts[36], 0, 128, 128, palette[6], 40);
            }

            glyphMetrics[0][1] = 12;
        }

        screenGraphics.setColor(-16777216);
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.clipRect(0, 0, 128, 128);
        screenGraphics.fillRect(0, 0, 128, 105);
        screenGraphics.drawImage(scratchImage, 64, 3, 17);
        if (frame == 2) {
            // On frame 2 the parameters work out to {0, 110, 90, 0, move, 1}.
            playerActor = new Sprite(ModelLoader.getModel(0), 7, new int[]{frame / 2 - 1, 110, 90, 0, helpMoves[menuCursor], frame / 2}, -1);
        }

        renderer3D.bind(screenGraphics);
        currentLevel.setRenderFlag(true);
        RenderContext.view = currentLevel.getView();
        RenderContext.projection = currentLevel.getProjection();
        RenderContext.lighting = currentLevel.getLighting();
        RenderContext.graphics3D = renderer3D;
        if (playerActor != null) {
            playerActor.update();
            playerActor.render(currentLevel.getCameraX(), currentLevel.getCameraY(), 0);
            playerActor.lateUpdate();
        }

        renderer3D.flush();
        renderer3D.release(screenGraphics);
        return false;
    }

    /**
     * Stage card shown before loading. It picks the stage music (stages 3 to 5 use 7 to 9, stages
     * 6 and 7 use 9 and 10, the rest use 6), records the continue stage in advancing mode, and
     * draws the stage number as two digits with the stage name texts[19 + stage].
     */
    private final void drawStageInfo() {
        if (stageIndex >= 3 && stageIndex < 6) {
            playMusic(7 + stageIndex - 3, 1, 100);
        } else if (stageIndex >= 6 && stageIndex < 8) {
            playMusic(7 + stageIndex - 4, 1, 100);
        } else {
            playMusic(6, 1, 100);
        }

        if (progress[3] == 0) {
            progress[2] = stageIndex;
        }

        if (progress[0] < stageIndex) {
            progress[0] = stageIndex;
        }

        loadTexts(6);
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.fillRect(0, 0, 128, 128);
        screenGraphics.setColor(palette[1]);
        screenGraphics.fillRect(0, 0, 128, 32);
        screenGraphics.fillRect(0, 96, 128, 32);
        screenGraphics.setColor(palette[10]);
        screenGraphics.drawLine(0, 32, 128, 32);
        screenGraphics.drawLine(0, 96, 128, 96);
        images[7].applyPalette(0);
        short savedHeight = glyphMetrics[0][1];
        glyphMetrics[0][1] = 10;
        drawGlyphs(texts[31], 0, 0, 0, palette[5], 20);
        String title = new String(texts[18]) +
                (stageIndex + 1 < 10 ? "0" + (stageIndex + 1) :
                        "" + (stageIndex + 1));
        drawString(title, 1, 64, 62, fontColor, 33);
        drawGlyphs(texts[19 + stageIndex], 0, 66, 64, palette[10], 17);
        glyphMetrics[0][1] = savedHeight;
    }

    /**
     * Banks 0 to 5 are read back-to-back from one stream starting at entry 0 of the sprite
     * archive, so their entries must be stored in that order. The HUD renderer draws from bank 0.
     */
    private final void loadSprites() {
        if (images == null) {
            images = new ImageBank[9];
        }

        openArchive("spr2D");
        seekResource(0);

        for (int i = 0; i < 6; ++i) {
            images[i] = new ImageBank();
            images[i].load(resourceStream);
        }

        closeStream(resourceStream);
        hudRenderer = new Renderer(images[0]);
    }

    /**
     * Banks 6 to 8 hold the three fonts; the text routines pick bank 6 + font.
     */
    private final void loadFontSprites() {
        if (images == null) {
            images = new ImageBank[9];
        }

        if (activeActors == null) {
            activeActors = new Sprite[64];
        }

        openArchive("fonts");
        seekResource(0);

        for (int i = 0; i < 3; ++i) {
            images[6 + i] = new ImageBank();
            images[6 + i].load(resourceStream);
        }

        closeStream(resourceStream);
        System.gc();
    }

    /**
     * Clears per-stage state before a new start. With true, the floor, the checkpoint and all
     * counters go to 0. It also drops the level and three of the stage's action tables, so
     * runLoadStep reads them again.
     */
    private final void resetStage(boolean fullReset) {
        imageHeight = 0;
        imageWidth = 0;
        meterValue = 0;
        flashTimer = 0;
        overdrive = false;
        bonusActive = false;
        currentLevel = null;
        scratchImage = null;
        canAct = true;
        layers = null;
        scripts = null;
        runScript(1003, null);

        for (int i = 0; i < hudShown.length; ++i) {
            hudShown[i] = -1;
        }

        if (fullReset) {
            bonusThreshold = 0;
            scriptVars = null;

            for (int i = 0; i < 9; ++i) {
                savedStats[i] = 0;
                statValues[i] = 0;
            }
        } else {
            bonusThreshold -= bonusThreshold >> 3;

            for (int i = 0; i < 9; ++i) {
                statValues[i] = savedStats[i];
            }
        }

        Sprite.actions[1 + stageIndex] = null;
        Sprite.actions[16 + stageIndex] = null;
        Sprite.actions[6 + stageIndex] = null;
        System.gc();
    }

    /**
     * Retry reset, like resetStage except that the level and action tables stay for reloadLevel.
     * The floor is halved (400 becomes 200), and the counters return to the checkpoint except slot
     * 5, so retries keep adding up.
     */
    private final void softReset() {

        imageHeight = 0;
        imageWidth = 0;
        meterValue = 0;
        flashTimer = 0;
        overdrive = false;
        bonusActive = false;
        scratchImage = null;
        canAct = true;
        layers = null;
        scripts = null;
        bonusThreshold >>= 1;
        runScript(1003, null);

        for (int i = 0; i < hudShown.length; ++i) {
            hudShown[i] = -1;
        }

        for (int i = 0; i < 9; ++i) {
            if (i != 5) {
                statValues[i] = savedStats[i];
            }
        }

    }

    /**
     * For each font, the entry holds little-endian shorts: the glyph count, the highest character
     * code, the three metrics, then one character code per glyph in glyph order. The index table
     * gets highest code + 1 slots, and codes not listed map to glyph 0. Font 0's line height is
     * then set to 8.
     */
    private final void loadFontMetrics() {

        glyphIndex = new short[3][];
        glyphMetrics = new short[3][3];
        openArchive("fnt");
        seekResource(0);
        int fontIndex = 0;

        try {
            for (; fontIndex < 3; fontIndex++) {
                short glyphCount = (short) (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8);
                glyphIndex[fontIndex] = new short[(resourceStream.read() & 255 | (resourceStream.read()
                        & 255) << 8) + 1];
                for (short m = 0; m < 3; m++) {
                    glyphMetrics[fontIndex][m] = (short) (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8);
                }
                for (short g = 0; g < glyphCount; g++) {
                    glyphIndex[fontIndex][resourceStream.read() & 255 | (resourceStream.read() & 255) << 8] = g;
                }
            }
        } catch (Exception e) {
        }

        glyphMetrics[0][1] = 8;
        closeStream(resourceStream);
    }

    /**
     * Entry layout: the string count, each string's length, then the bytes of all strings in
     * order. A read failure leaves the table partly filled.
     */
    private final void loadTexts(int index) {
        openArchive("texts");
        seekResource(index);

        try {
            short count = (short) (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8);
            texts = new byte[count][];
            short[] lengths = new short[count];

            for (int i = 0; i < count; ++i) {
                lengths[i] = (short) (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8);
            }

            for (int i = 0; i < count; ++i) {
                byte[] text = new byte[lengths[i]];
                resourceStream.read(text);
                texts[i] = text;
            }
        } catch (Exception e) {
        }

        closeStream(resourceStream);
        System.gc();
    }

    /**
     * Entry layout: a count followed by three bytes per line.
     */
    private final void loadDialogs(int index) {
        openArchive("dialogs");
        seekResource(index);

        try {
            short count = (short) (resourceStream.read() & 255 | (resourceStream.read() & 255) << 8);
            dialogs = new byte[count][3];

            for (int i = 0; i < count; ++i) {
                dialogs[i][0] = (byte) resourceStream.read();
                dialogs[i][1] = (byte) resourceStream.read();
                dialogs[i][2] = (byte) resourceStream.read();
            }
        } catch (Exception e) {
        }

        closeStream(resourceStream);
        System.gc();
    }

    /**
     * Puts the actor in the first free slot of the layer; when all 64 slots are taken, the actor
     * is not stored.
     */
    static final void addToLayer(Sprite actor, int layer) {
        if (layer <= 4) {
            if (layers == null) {
                layers = new Sprite[4][];

                for (int i = 0; i < 4; ++i) {
                    layers[i] = new Sprite[64];
                }
            }

            for (int i = 0; i < 64; ++i) {
                if (layers[layer][i] == null) {
                    layers[layer][i] = actor;
                    break;
                }
            }

        }
    }

    /**
     * Returns the first actor with the id, searching layers 0 to 3 in slot order.
     */
    private static final Sprite findActor(int id) {
        for (int layer = 0; layer < 4; ++layer) {
            Sprite[] actors = layers[layer];

            for (int i = 0; i < 64; ++i) {
                if (actors[i] != null && actors[i].id == id) {
                    return actors[i];
                }
            }
        }

        return null;
    }

    /**
     * Returns the first active actor, other than the given one, that has any flag in mask and
     * intersects its bounds; otherwise null.
     */
    static final Sprite findCollision(Sprite actor, int mask) {
        int[] bounds = actor.getBounds();

        for (int i = 0; i < activeCount; ++i) {
            if (activeActors[i] != null && (activeActors[i].flags & mask) != 0 && activeActors[i] != actor
                    && activeActors[i].intersects(bounds)) {
                return activeActors[i];
            }
        }

        return null;
    }

    /**
     * Clears the actor from every layer, stopping at the first match within each layer.
     */
    static final void removeActor(Sprite actor) {
        for (int layer = 0; layer < 4; ++layer) {
            for (int i = 0; i < 64; ++i) {
                if (layers[layer][i] == actor) {
                    layers[layer][i] = null;
                    break;
                }
            }
        }

    }

    /**
     * Rebuilds the active list. Flag 4 marks actors inside the view bounds, and actors with flag 4
     * or 256 join the list, so flag 256 keeps an actor updating while off screen.
     */
    private final void updateActors() {
        int[] viewBounds = currentLevel.getViewBounds();
        activeCount = 0;

        for (int layer = 0; layer < 4; ++layer) {
            Sprite[] actors = layers[layer];

            for (int i = 0; i < 64; ++i) {
                if (actors[i] != null) {
                    if (actors[i].intersects(viewBounds)) {
                        actors[i].flags |= 4;
                    } else {
                        actors[i].flags &= -5;
                    }

                    if ((actors[i].flags & 260) != 0) {
                        activeActors[activeCount++] = actors[i];
                    }
                }
            }
        }

    }

    /**
     * Runs a level script by id. Ids at or above scriptBase are built-in commands; smaller ids
     * index scripts, where script[0] is the type and the remaining values are its arguments. Type
     * 0 runs a list of ids by calling this method again for each.
     */
    static final void runScript(int id, Sprite actor) {
        if (id >= scriptBase) {
            switch (id) {
                // Stage cleared: sets subState once, and a repeat call while it is already set
                // does nothing.
                case 1000:
                    if (subState == 1000) {
                        return;
                    }

                    subState = 1000;
                    frameCounter = 0;
                    break;
                // Failure: 1001 starts game over two frames later, while 1010 first starts the
                // level's finish and waits fifty frames. Both set the player's energy to 0.
                case 1001:
                case 1010:
                    if (subState == 1001) {
                        return;
                    }

                    if (id == 1001) {
                        frameCounter = 48;
                    } else {
                        currentLevel.startFinish();
                        frameCounter = 0;
                    }

                    playMusic(11, 1, 100);
                    subState = 1001;
                    playerActor.energy = 0;
                    break;
                // 1004 adds a full meter, then falls through to action 3 just as 1002 does.
                case 1004:
                    meterValue += 1000;
                case 1002:
                    applyActorAction(playerActor, 3);
                    break;
                // Releases every idle music player and collects garbage; it is called before most
                // screen changes to free memory.
                case 1003:
                    ImageBank.graphics = screenGraphics;
                    releaseMusic();
                    System.gc();
                    break;
                case 1005:
                    playerActor.setState(60, 0, 0);
                    break;
                case 1006:
                    currentLevel.setMode(3, 0);
                    tapKeys = 0;
                    heldKeys = 0;
                    releasedKeys = 0;
                    pressedKeys = 0;
                    prevKeys = 0;
                    break;
                case 1007:
                    currentLevel.setMode(4, 800);
                    currentLevel.locked = true;
                    break;
                case 1008:
                    currentLevel.locked = false;
                    currentLevel.setMode(5, 0);
                    break;
                case 1009:
                    actor.activate();
                    break;
                case 1011:
                    currentLevel.resetCamera();
                    break;
                default:
                    break;
            }

            return;
        }

        short[] script = scripts[id];
        if (script == null) {
            return;
        }

        switch (script[0]) {
            case 0:
                for (int i = 0; i < script[1]; ++i) {
                    runScript(script[2 + i], actor);
                }
                break;
            // Checkpoint: keeps the script in scriptVars and snapshots the counters that softReset
            // restores.
            case 2:
                if (scriptVars == null) {
                    scriptVars = new int[16];
                }

                for (int i = 0; i < script.length; ++i) {
                    scriptVars[i] = script[i];
                }

                for (int i = 0; i < savedStats.length; ++i) {
                    savedStats[i] = statValues[i];
                }
                break;
            case 3: {
                Sprite found = findActor(script[1]);
                if (found != null) {
                    playerActor = found;
                }
                break;
            }
            // Flag command. Target 0 sets global input (0 on, 1 off, 2 toggle). Any other target
            // changes bit 0 of every actor with that id in the same way, and may OR in extra flags
            // from script[3].
            case 4:
                if (script[1] == 0) {
                    switch (script[2]) {
                        case 0:
                            canAct = true;
                            return;
                        case 1:
                            canAct = false;
                            return;
                        case 2:
                            canAct = !canAct;
                            return;
                        default:
                            return;
                    }
                }

                for (int layer = 0; layer < 4; ++layer) {
                    Sprite[] actors = layers[layer];

                    for (int i = 0; i < 64; ++i) {
                        Sprite target = actors[i];
                        if (target != null && target.id == script[1]) {
                            if (script[2] == 0) {
                                target.flags &= -2;
                            }

                            if (script[2] == 1) {
                                target.flags |= 1;
                            }

                            if (script[2] == 2) {
                                // Keeps every bit except bit 0 and writes the inverse of bit 0
                                // back into it.
                                target.flags = target.flags & -2 | (target.flags ^ 1) & 1;
                            }

                            if (script.length > 3) {
                                target.flags |= script[3];
                            }
                        }
                    }
                }
                break;
            case 5: {
                Sprite found = findActor(script[1]);
                if (found != null) {
                    found.animFrame = -1;
                    found.setAnimation(script[2]);
                }
                break;
            }
            // Rounds both coordinate pairs toward zero to multiples of 115, in place, so running
            // the script again changes nothing: 250 becomes 230.
            case 6:
                for (int i = 0; i < 2; ++i) {
                    script[1 + (i << 1)] = (short) (script[1 + (i << 1)] / 115 * 115);
                    script[2 + (i << 1)] = (short) (script[2 + (i << 1)] / 115 * 115);
                }
                break;
            // Same rounding, after which the values shifted left by 8 are kept in imageWidth and
            // imageHeight.
            case 7:
                script[1] = (short) (script[1] / 115 * 115);
                script[2] = (short) (script[2] / 115 * 115);
                imageWidth = script[1] << 8;
                imageHeight = script[2] << 8;
                break;
            case 8: {
                int[] params = new int[script.length];

                for (int i = 0; i < script.length; ++i) {
                    params[i] = script[i];
                }

                new Sprite(ModelLoader.getModel(3), 2, params, 2);
                break;
            }
            // Music change: idle players are freed first, and input is cleared.
            case 10:
                runScript(1003, null);
                playMusic(script[1], script[2], script[3]);
                tapKeys = 0;
                heldKeys = 0;
                releasedKeys = 0;
                pressedKeys = 0;
                prevKeys = 0;
                break;
            case 11:
                playSound(script[1], script[2], script[3], 4);
                break;
            // Text overlay: text script[3] is wrapped to 126×64 and shown at (script[1],
            // script[2]) with anchor script[6] for script[7] frames. The colour's 4-bit channels
            // become n × 17, so 15 gives 255 and 8 gives 136.
            case 20: {
                scratchImage = null;
                overlayX = script[1];
                overlayY = script[2];
                overlayAnchor = script[6];
                overlayFrames = script[7];
                // Expands a 4-bit-per-channel ARGB value to 8 bits per channel
                int color = ((script[4] & 61440) >>> 12) * 285212672 | ((script[4] & 3840) >>> 8) *
                        1114112 | ((script[4] & 240) >>> 4) * 4352 | (script[4] & 15) *
                        17;
                drawText(wrapText(texts[script[3]], 0, 126, 64), 0, color, 0, script[5]);
                break;
            }
            // Conversation: sets the dialog range. A nonzero fourth value opens the dialog at the
            // next check, without the countdown.
            case 21:
                dialogFrom = script[1];
                dialogCount = script[2];
                dialogIndex = dialogFrom;
                if (script.length > 3 && script[3] != 0) {
                    flashTimer = -1;
                    break;
                }

                flashTimer = 60;
                break;
            // Spawn: a script[4] below 1000 selects a shape, otherwise model script[4] - 1000.
            // Coordinates are masked to 16 bits so stored shorts act as 0 to 65535, then x is
            // scaled by 460 and y by 115.
            case 42: {
                Sprite spawned;
                if (script[4] < 1000) {
                    spawned = new Sprite(ShapeLoader.getShape((byte) script[4]), 42, null, script[3]);
                } else {
                    spawned = new Sprite(ModelLoader.getModel(script[4] - 1000), 42, null, script[3]);
                }

                spawned.setPosition((script[1] & 65535) * 115 << 2, (script[2] & 65535) * 115);
                spawned.setAnimation(script[5]);
                spawned.flags |= script[6];
                break;
            }
            case 43:
                currentLevel.moveCamera(script[1], script[2], script[3], script[4], script[5]);
                break;
            case 44:
                currentLevel.aimCamera(script[1], script[2], script[3], script[4]);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a player action to the meter. Actions 1 and 2 do nothing during overdrive. Otherwise
     * the player's flag, or any active kind-2 actor without flags 0 and 16, counts as a hit; such
     * actors with attribute 5 below 2 are sent back to their base behaviour, and the meter gains
     * half of pressureStep or all of it.
     */
    static final void applyActorAction(Sprite actor, int action) {
        int x = actor.posX;
        int y = actor.posY;
        boolean hit = false;

        int i;
        switch (action) {
            case 1:
                if (overdrive) {
                    break;
                }

                if ((actor.flags & 4096) != 0) {
                    hit = true;
                }

                for (i = 0; i < activeCount; ++i) {
                    if (activeActors[i] != null && activeActors[i].kind == 2 && (activeActors[i].flags & 65537) == 0) {
                        hit = true;
                        if (activeActors[i].getAttribute(5) < 2) {
                            int dx = x - activeActors[i].posX >> 8;
                            int dy = y - activeActors[i].posY >> 8;
                            // Action 1 reaches only actors within 690 by 230 units after the >> 8
                            // shift.
                            if (Math.abs(dx) <= 690 && Math.abs(dy) <= 230) {
                                activeActors[i].target = null;
                                activeActors[i].behavior = activeActors[i].baseBehavior;
                                activeActors[i].setProperty(1, actionTable[2][stageIndex]);
                            }
                        }
                    }
                }

                if (hit) {
                    meterValue += pressureStep[stageIndex] >> 1;
                }
                break;
            case 2:
                if (overdrive) {
                    break;
                }

                if ((actor.flags & 8192) != 0) {
                    hit = true;
                }

                for (i = 0; i < activeCount; ++i) {
                    if (activeActors[i] != null && activeActors[i].kind == 2 && (activeActors[i].flags & 65537) == 0) {
                        hit = true;
                        if (activeActors[i].attributes[5] < 2) {
                            activeActors[i].target = null;
                            activeActors[i].behavior = activeActors[i].baseBehavior;
                            activeActors[i].setProperty(1, actionTable[2][stageIndex]);
                        }
                    }
                }

                if (hit) {
                    meterValue += pressureStep[stageIndex];
                }
                break;
            // Action 3 triggers on the player's flag 8192 or on any active actor with flag 4096,
            // adding 2000 and entering overdrive. Because it sets overdrive itself, it is not
            // counted in statValues[4].
            case 3:
                if ((actor.flags & 8192) != 0) {
                    hit = true;
                }

                for (i = 0; i < activeCount; ++i) {
                    if (activeActors[i] != null && (activeActors[i].flags & 4096) != 0 && (activeActors[i].flags & 65537) == 0) {
                        hit = true;
                        break;
                    }
                }

                if (hit) {
                    bonusActive = true;
                    meterValue += 2000;
                    overdrive = true;
                } else bonusActive = false;
        }

        // Any overflow above 1000 starts overdrive: it is counted once, other actors are pushed
        // away and the meter is capped at 1000. On stage 3, action 2 at 800 adds 300 and reaches
        // 1100.
        if (meterValue > 1000) {
            if (!overdrive) {
                ++statValues[4];
            }

            pushAwayOthers(actor);
            meterValue = 1000;
            overdrive = true;
            bonusActive = false;
        }
    }

    /**
     * During overdrive, a kind-2 source actor gets state 4 and the row-4 value. Every other active
     * kind-2 actor that is not in state 3, 4 or -1 and lacks flags 0 and 16 gets property 12 set
     * to 503 and the row-3 value.
     */
    static final void pushAwayOthers(Sprite actor) {
        int i;
        if (overdrive && actor != null && actor.kind == 2 && (actor.flags & 65537) == 0 && actor.attributes[5] != 4 && actor.attributes[5] != -1) {
            actor.target = null;
            actor.behavior = actor.baseBehavior;
            actor.setProperty(1, actionTable[4][stageIndex]);
            actor.setAttribute(5, 4);
        }

        for (i = 0; i < activeCount; ++i) {
            if (activeActors[i] != actor && activeActors[i] != null && activeActors[i].kind == 2 && (activeActors[i].flags & 65537) == 0 && activeActors[i].attributes[5] != 3 && activeActors[i].attributes[5] != 4 && activeActors[i].attributes[5] != -1) {
                activeActors[i].target = null;
                activeActors[i].behavior = activeActors[i].baseBehavior;
                activeActors[i].setProperty(12, 503);
                activeActors[i].setProperty(1, actionTable[3][stageIndex]);
            }
        }

    }

    /**
     * When overdrive ends, actors left in state 3 or 4 return to their base behaviour with
     * property 1 set to 9.
     */
    private static final void resetMovers() {
        for (int i = 0; i < activeCount; ++i) {
            if (activeActors[i] != null && activeActors[i].kind == 2 && activeActors[i].attributes[5] != -1 && (activeActors[i].flags & 65537) == 0 && (activeActors[i].attributes[5] == 3 || activeActors[i].attributes[5] == 4)) {
                activeActors[i].target = null;
                activeActors[i].behavior = activeActors[i].baseBehavior;
                activeActors[i].setProperty(1, 9);
            }
        }

    }

    /**
     * Reads one music entry into memory and realizes a MIDI player for it; a failure leaves the
     * slot null.
     */
    private static final void loadMusic(int index) {
        if (index >= 0 && index <= 12) {
            if (musicPlayers == null) {
                musicPlayers = new Player[12];
            }

            openArchive("musics");
            byte[] data = readResource(index, null);

            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
                musicPlayers[index].realize();
            } catch (Exception e) {
            }

            System.gc();
        }
    }

    /**
     * Sound entries 1 and 2 stay prefetched while the others are deallocated, which keeps them
     * ready to start.
     */
    private static boolean isStreamed(int index) {
        return index == 1 || index == 2;
    }

    /**
     * Reads the 13 sound entries back-to-back from one stream, starting at entry 0. A failure
     * stops the loop and leaves the later players null.
     */
    private final void loadSounds() {
        int index = 0;
        if (sfxPlayers == null) {
            sfxPlayers = new Player[13];
        }

        openArchive("sounds");
        seekResource(0);

        try {
            for (; index < 13; ++index) {
                byte[] data = new byte[resourceSizes[index]];
                resourceStream.read(data);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                if (amrFlags[index]) {
                    sfxPlayers[index] = Manager.createPlayer(stream, "audio/amr");
                } else {
                    sfxPlayers[index] = Manager.createPlayer(stream, "audio/midi");
                }

                sfxPlayers[index].realize();
                if (isStreamed(index)) {
                    sfxPlayers[index].prefetch();
                }
            }
        } catch (Exception e) {
        }

        closeStream(resourceStream);
        System.gc();
    }

    /**
     * Plays a track when music is on. It loads the track if needed, stops and deallocates every
     * music player, stops every sound and deallocates all but entries 1 and 2, then starts the
     * track at musicVolume × volume / 100 (50 for 100 and 50).
     */
    private static final void playMusic(int index, int loops, int volume) {
        if (musicEnabled && index >= 0 && index < 12) {
            if (musicPlayers == null || musicPlayers[index] == null) {
                loadMusic(index);
            }

            try {
                for (int i = 0; i < 12; ++i) {
                    if (musicPlayers[i] != null) {
                        if (musicPlayers[i].getState() == Player.STARTED) {
                            musicPlayers[i].stop();
                        }

                        if (musicPlayers[i].getState() == Player.PREFETCHED) {
                            musicPlayers[i].deallocate();
                        }
                    }
                }

                for (int i = 0; i < 13; ++i) {
                    if (sfxPlayers[i] != null) {
                        if (sfxPlayers[i].getState() == Player.STARTED) {
                            sfxPlayers[i].stop();
                        }

                        if (sfxPlayers[i].getState() == Player.PREFETCHED && !isStreamed(i)) {
                            sfxPlayers[i].deallocate();
                        }
                    }
                }

                ((VolumeControl) musicPlayers[index].getControl("VolumeControl")).setLevel(musicVolume * volume / 100);
                musicPlayers[index].setLoopCount(loops);
                musicPlayers[index].start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts a sound when sound is on and its player exists. If a sound is still playing and the
     * last priority is at least the new one, the request is dropped; otherwise the playing sounds
     * are stopped. The check happens only while a player is started, so a finished sound never
     * blocks a new one.
     */
    static final void playSound(int index, int loops, int volume, int priority) {
        if (sfxEnabled && index >= 0 && index < 13 && sfxPlayers[index] != null) {
            try {
                for (int i = 0; i < 13; ++i) {
                    if (sfxPlayers[i] != null) {
                        if (sfxPlayers[i].getState() == Player.STARTED) {
                            if (sfxPriority >= priority) {
                                return;
                            }

                            sfxPlayers[i].stop();
                        }

                        if (sfxPlayers[i].getState() == Player.PREFETCHED && !isStreamed(i)) {
                            sfxPlayers[i].deallocate();
                        }
                    }
                }

                sfxPriority = priority;
                sfxPlayers[index].setLoopCount(loops);
                sfxPlayers[index].start();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Stops and deallocates every music player but keeps them for reuse.
     */
    private static final void stopMusic() {
        try {
            if (musicPlayers != null) {
                for (int i = 0; i < 12; ++i) {
                    if (musicPlayers[i] != null) {
                        if (musicPlayers[i].getState() == Player.STARTED) {
                            musicPlayers[i].stop();
                        }

                        if (musicPlayers[i].getState() == Player.PREFETCHED) {
                            musicPlayers[i].deallocate();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Closes and forgets every music player that is not playing, so the next playMusic reloads the
     * track from the archive.
     */
    private static final void releaseMusic() {
        try {
            if (musicPlayers == null) {
                return;
            }

            for (int i = 0; i < 12; ++i) {
                if (musicPlayers[i] != null && musicPlayers[i].getState() != Player.STARTED) {
                    musicPlayers[i].close();
                    musicPlayers[i] = null;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Vibrates for duration milliseconds when vibration is on.
     */
    static final void vibrate(int unused, int duration) {
        if (vibrationOn) {
            Display.getDisplay(cMIDlet.instance).vibrate(duration);
        }
    }

    /**
     * Saves or loads the single record of store SC-PT. Its layout is six scores as little-endian
     * 16-bit pairs, five progress bytes, then the sound, music and vibration flags and saveSlot.
     * Loading skips the sound and music bytes and clears progress[1]; when no record exists, the
     * current values are kept.
     */
    private final void syncSave(boolean save) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("SC-PT", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                // The last slot holds the sum of all recorded stage scores
                bestScores[bestScores.length - 1] = 0;

                for (int i = 0; i < bestScores.length - 1; ++i) {
                    if (bestScores[i] != 65535) {
                        bestScores[bestScores.length - 1] += bestScores[i];
                    }
                }

                byte[] data = new byte[bestScores.length * 2 + progress.length + 5];
                int pos = 0;

                for (int i = 0; i < bestScores.length; ++i) {
                    data[pos++] = (byte) (bestScores[i] & 255);
                    data[pos++] = (byte) (bestScores[i] >> 8);
                }

                for (int i = 0; i < progress.length; ++i) {
                    data[pos++] = (byte) progress[i];
                }

                data[pos++] = (byte) (sfxEnabled ? 1 : 0);
                data[pos++] = (byte) (musicEnabled ? 1 : 0);
                data[pos++] = (byte) (vibrationOn ? 1 : 0);
                data[pos++] = (byte) saveSlot;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                try {
                    byte[] record = store.getRecord(records.nextRecordId());
                    int pos = 0;

                    for (int i = 0; i < bestScores.length; ++i) {
                        bestScores[i] = record[pos++] & 255;
                        bestScores[i] |= (record[pos++] & 255) << 8;
                    }

                    for (int i = 0; i < progress.length; ++i) {
                        progress[i] = record[pos++];
                    }

                    // The sound and music settings are not restored
                    ++pos;
                    ++pos;
                    vibrationOn = record[pos++] != 0;
                    saveSlot = record[pos++];
                    progress[1] = 0;
                } catch (InvalidRecordIDException e) {
                    records.reset();
                }
            }
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Greedy word wrap. Each pass measures a run of spaces and the next word and appends them to
     * lineBuffer if the line stays within maxWidth; otherwise, or at a newline or the end, it
     * writes the buffered line and a newline. A word that did not fit is measured again on the
     * next line without its leading spaces. Output stops after maxHeight / lineHeight lines, 7 for
     * 57 at height 8.
     */
    private static final byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
        if (font >= 3) {
            font = 2;
        }

        ImageBank bank = images[6 + font];
        short[] glyphs = glyphIndex[font];
        short[] metrics = glyphMetrics[font];
        int lineWidth = 0;
        int lineCount = 0;
        int maxLines = maxHeight / metrics[1];
        byte[] lineBuffer = new byte[256];
        // Sized for the text plus one newline for each maxWidth / (lineHeight - 1) characters of
        // text.
        byte[] wrapped = new byte[text.length + text.length / (maxWidth / (metrics[1] - 1))];
        int outPos = 0;
        int wordWidth = 0;
        int spaceWidth = 0;
        int wordStart = 0;
        int bufferPos = 0;

        for (int pos = 0; pos < text.length; ++pos) {
            int end = pos;
            if (end < text.length && text[end] == 32) {
                spaceWidth = 0;
                for (; end < text.length && text[end] == 32; ++end) {
                    spaceWidth += metrics[2];
                }
            }

            if (end < text.length && text[end] != 32 && text[end] != 10) {
                wordWidth = 0;
                wordStart = end;
                for (; end < text.length && text[end] != 32 && text[end] != 10; ++end) {
                    if ((text[end] & 255) < glyphs.length) {
                        bank.select(glyphs[text[end] & 255]);
                        wordWidth += ImageBank.width + metrics[0];
                    }
                }
            }

            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;

                for (int i = pos; i < end; ++i) {
                    lineBuffer[bufferPos++] = text[i];
                }

                if (end < text.length) {
                    pos = end - 1;
                }
            }

            if (wordWidth + spaceWidth + lineWidth > maxWidth || end == text.length || text[end] == 10) {
                if (bufferPos != 0) {
                    for (int i = 0; lineBuffer[i] != 0; ++i) {
                        wrapped[outPos++] = lineBuffer[i];
                    }

                    for (int i = 0; i < 256; ++i) {
                        lineBuffer[i] = 0;
                    }

                    // Setting pos to wordStart - 1 makes the loop's increment restart at the word
                    // that overflowed.
                    pos = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1 : end;
                    wordWidth = 0;
                    spaceWidth = 0;
                    bufferPos = 0;
                } else {
                    pos = end;
                }

                if (pos != text.length) {
                    wrapped[outPos++] = 10;
                }

                lineWidth = 0;
                if (++lineCount == maxLines) {
                    break;
                }
            }
        }

        byte[] result = new byte[outPos];
        System.arraycopy(wrapped, 0, result, 0, outPos);
        return result;
    }

    /**
     * Renders text into a fresh scratchImage sized to its widest line and total height, plus 2
     * pixels each way when outlined. The anchor is applied inside the image so the text fills it,
     * and the magenta background becomes transparent pixels before the image is turned into an
     * ARGB image.
     */
    private static final void drawText(byte[] text, int font, int color, int outlineColor, int anchor) {
        if (font >= 3) {
            font = 2;
        }

        ImageBank bank = images[6 + font];
        short[] glyphs = glyphIndex[font];
        short[] metrics = glyphMetrics[font];
        int height = metrics[1];
        int lineWidth = 0;
        int maxWidth = 0;

        for (int i = 0; i < text.length; ++i) {
            int c = text[i] & 255;
            if (c < glyphs.length) {
                if (c == 10) {
                    height += metrics[1];
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }

                    lineWidth = 0;
                } else if (c == 32) {
                    lineWidth += metrics[2];
                } else {
                    bank.select(glyphs[c]);
                    lineWidth += ImageBank.width + metrics[0];
                }
            }
        }

        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }

        int width = maxWidth;
        int x = 0;
        int y = 0;
        if ((anchor & 8) != 0) {
            x = width;
        } else if ((anchor & 1) != 0) {
            x = width >> 1;
        }

        if ((anchor & 32) != 0) {
            y = height;
        } else if ((anchor & 2) != 0) {
            y = height >> 1;
        }

        if (outlineColor != 0) {
            ++x;
            ++y;
            width += 2;
            height += 2;
        }

        Graphics previous = screenGraphics;
        scratchImage = Image.createImage(width, height);
        int[] pixels = new int[width * height];
        Graphics imageGraphics = scratchImage.getGraphics();
        imageGraphics.setColor(16711935);
        imageGraphics.fillRect(0, 0, width, height);
        ImageBank.graphics = imageGraphics;
        if (outlineColor != 0) {
            drawOutlined(text, font, x, y, color, outlineColor, anchor);
        } else {
            drawGlyphs(text, font, x, y, color, anchor);
        }

        scratchImage.getRGB(pixels, 0, width, 0, 0, width, height);

        // Magenta background becomes transparent
        for (int i = 0; i < width * height; ++i) {
            // 16711935 and 16777215 both have zero alpha, so both replacements come out
            // transparent.
            if (pixels[i] == -524040) {
                pixels[i] = 16777215;
            }

            if ((pixels[i] & 16777215) == 16711935) {
                pixels[i] = 16711935;
            }
        }

        scratchImage = null;
        ImageBank.graphics = previous;
        scratchImage = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Keeps only the low 8 bits of each char, matching the byte codes the glyph tables use.
     */
    private static final void drawString(String text, int font, int x, int y, int color, int anchor) {
        byte[] bytes = new byte[text.length()];

        for (int i = 0; i < text.length(); ++i) {
            bytes[i] = (byte) text.charAt(i);
        }

        drawGlyphs(bytes, font, x, y, color, anchor);
    }

    /**
     * Builds the outline by drawing the text in the outline colour at the eight neighbouring
     * offsets, then in the main colour on top.
     */
    private static final void drawOutlined(byte[] text, int font, int x, int y, int color, int outlineColor, int anchor) {
        drawGlyphs(text, font, x - 1, y - 1, outlineColor, anchor);
        drawGlyphs(text, font, x - 1, y, outlineColor, anchor);
        drawGlyphs(text, font, x - 1, y + 1, outlineColor, anchor);
        drawGlyphs(text, font, x + 1, y - 1, outlineColor, anchor);
        drawGlyphs(text, font, x + 1, y, outlineColor, anchor);
        drawGlyphs(text, font, x + 1, y + 1, outlineColor, anchor);
        drawGlyphs(text, font, x, y - 1, outlineColor, anchor);
        drawGlyphs(text, font, x, y + 1, outlineColor, anchor);
        drawGlyphs(text, font, x, y, color, anchor);

    }

    /**
     * Draws byte text with bitmap glyphs at (x, y). Anchor bits 8 and 1 align right or centre
     * using the first line's width; bits 32 and 2 align bottom or middle using the total height.
     * Each later line is measured at its newline and aligned the same way. The font palette is
     * recoloured only when color differs from fontColor.
     */
    private static final void drawGlyphs(byte[] text, int font, int x, int y, int color, int anchor) {
        if (font >= 3) {
            font = 2;
        }

        ImageBank bank = images[6 + font];
        short[] glyphs = glyphIndex[font];
        short[] metrics = glyphMetrics[font];
        int height = metrics[1];
        int firstLineWidth = 0;
        int drawX = x;
        int drawY = y;
        if (fontColor != color) {
            fontColor = color;
            bank.rgbCache[0] = null;
            bank.colors = null;
            bank.palettes[0][1] = color;
            bank.applyPalette(0);
        }

        for (int i = 0; i < text.length; ++i) {
            int c = text[i] & 255;
            if (c < glyphs.length) {
                if (c == 10) {
                    height += metrics[1];
                } else if (height == metrics[1]) {
                    if (c == 32) {
                        firstLineWidth += metrics[2];
                    } else {
                        bank.select(glyphs[c]);
                        firstLineWidth += ImageBank.width + metrics[0];
                    }
                }
            }
        }

        if ((anchor & 8) != 0) {
            // Right alignment subtracts width - 1, so the last pixel lands on x.
            drawX -= firstLineWidth - 1;
        } else if ((anchor & 1) != 0) {
            drawX -= firstLineWidth >> 1;
        }

        if ((anchor & 32) != 0) {
            drawY -= height;
        } else if ((anchor & 2) != 0) {
            drawY -= height >> 1;
        }

        for (int i = 0; i < text.length; ++i) {
            int c = text[i] & 255;
            if (c < glyphs.length) {
                if (c == 32) {
                    drawX += metrics[2];
                } else {
                    if (c == 10) {
                        // Measure the next line to align it
                        drawX = x;
                        int lineWidth = 0;
                        for (int j = i + 1; j < text.length; ++j) {
                            int next = text[j] & 255;
                            if (next == 10) {
                                break;
                            }

                            if (next == 32) {
                                lineWidth += metrics[2];
                            } else if (next < glyphs.length) {
                                bank.select(glyphs[next]);
                                lineWidth += ImageBank.width + metrics[0];
                            }
                        }

                        if ((anchor & 8) != 0) {
                            drawX -= lineWidth - 1;
                        } else if ((anchor & 1) != 0) {
                            drawX -= lineWidth >> 1;
                        }

                        drawY += metrics[1];
                        continue;
                    }

                    bank.draw(glyphs[c], drawX, drawY, 0);
                    drawX += ImageBank.width + metrics[0];
                }
            }
        }

    }

    /**
     * Mixes each of the four 8-bit channels linearly: percent 0 gives from and 100 gives to. A
     * channel of 200 blended toward 0 at 25 percent gives 150.
     */
    static final int blendColor(int from, int to, int percent) {
        return (((to >> 24 & 255) * percent + (from >> 24 & 255) * (100 - percent)) / 100 << 24) + (((to >> 16 & 255) * percent + (from >> 16 & 255) * (100 - percent)) / 100 << 16) + (((to >> 8 & 255) * percent + (from >> 8 & 255) * (100 - percent)) / 100 << 8) + ((to & 255) * percent + (from & 255) * (100 - percent)) / 100;
    }

    /**
     * Event keys matter only when keyBits maps them; game-action keys arrive through polling
     * instead.
     */
    protected final synchronized void keyPressed(int keyCode) {
        heldKeys |= keyBits(keyCode);
        applyKeys(heldKeys);
    }

    protected final synchronized void keyRepeated(int keyCode) {
        heldKeys |= keyBits(keyCode);
        applyKeys(heldKeys);
    }

    /**
     * A key the last frame already saw is released at once. A key released before any frame saw it
     * stays held for one more frame as a tap.
     */
    protected final synchronized void keyReleased(int keyCode) {
        if ((prevKeys & keyBits(keyCode)) != 0) {
            heldKeys &= ~keyBits(keyCode);
        } else {
            tapKeys |= keyBits(keyCode);
        }

        applyKeys(heldKeys);
    }

    /**
     * Maps key codes -6, -7 and -8 and the number keys 1, 3 and 0 to input bits; the first two
     * bits are the soft-key bits used by prompts and menus.
     */
    private int keyBits(int keyCode) {
        if (keyCode == -6) {
            return 2097152;
        } else if (keyCode == -7) {
            return 4194304;
        } else if (keyCode == -8) {
            return 8388608;
        } else if (keyCode == KEY_NUM1) {
            return 256;
        } else if (keyCode == KEY_NUM3) {
            return 1024;
        } else {
            return keyCode == KEY_NUM0 ? 131072 : 0;
        }
    }

    /**
     * Makes this canvas current and lets the loop paint again.
     */
    public final void show() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        paused = false;
    }

    public final void releaseScreen() {
    }

    /**
     * Game loop. It measures the last frame's time, paints unless paused, then busy-waits with
     * zero-length sleeps until 66 ms have passed since the frame began, about 15 frames per
     * second. Once state becomes -1, it saves, destroys the application and ends the thread.
     */
    public final void run() {
        while (true) {
            if (state != -1) {
                fps = System.currentTimeMillis() - lastFrameTime;
                lastFrameTime = System.currentTimeMillis();
                if (fps > 0L) {
                    fps = 10000L / fps;
                }

                if (!paused) {
                    paintFrame(getGraphics());
                    flushGraphics();
                }

                try {
                    while (System.currentTimeMillis() - lastFrameTime < 66L) {
                        Thread.sleep(0L);
                    }
                } catch (Exception e) {
                }
                continue;
            }

            if (state == -1) {
                syncSave(true);
                cMIDlet.instance.destroyApp(true);
            }
            return;

        }
    }

    /**
     * Polls the game-action keys into fixed bits: up 1, down 2, left 4, right 8, fire 16, and game
     * A to D at 16384, 65536, 262144 and 524288. Each bit is cleared whenever its key is up, so
     * polled keys do not linger as taps.
     */
    private synchronized void readKeys() {
        int keyStates = getKeyStates();
        if ((keyStates & UP_PRESSED) != 0) {
            heldKeys |= 1;
        } else {
            heldKeys &= -2;
        }

        if ((keyStates & DOWN_PRESSED) != 0) {
            heldKeys |= 2;
        } else {
            heldKeys &= -3;
        }

        if ((keyStates & LEFT_PRESSED) != 0) {
            heldKeys |= 4;
        } else {
            heldKeys &= -5;
        }

        if ((keyStates & RIGHT_PRESSED) != 0) {
            heldKeys |= 8;
        } else {
            heldKeys &= -9;
        }

        if ((keyStates & FIRE_PRESSED) != 0) {
            heldKeys |= 16;
        } else {
            heldKeys &= -17;
        }

        if ((keyStates & GAME_A_PRESSED) != 0) {
            heldKeys |= 16384;
        } else {
            heldKeys &= -16385;
        }

        if ((keyStates & GAME_B_PRESSED) != 0) {
            heldKeys |= 65536;
        } else {
            heldKeys &= -65537;
        }

        if ((keyStates & GAME_C_PRESSED) != 0) {
            heldKeys |= 262144;
        } else {
            heldKeys &= -262145;
        }

        if ((keyStates & GAME_D_PRESSED) != 0) {
            heldKeys |= 524288;
        } else {
            heldKeys &= -524289;
        }

        applyKeys(heldKeys);
    }

    private void applyKeys(int keys) {
    }

    /**
     * One frame: poll keys, derive the pressed and released bits from the change since the last
     * frame, run the state, then paint the area below the 128-pixel game screen white and drop tap
     * bits so a tap counts once.
     */
    public final void paintFrame(Graphics graphics) {
        readKeys();
        // With input off during play, every key is treated as up, so releases are reported and
        // nothing counts as pressed.
        if (state == 12 && !canAct) {
            heldKeys = 0;
        }

        int keys = heldKeys;
        pressedKeys = ~prevKeys & keys;
        releasedKeys = prevKeys & ~keys;
        prevKeys = keys;
        if (!paused) {
            renderState(graphics);
            graphics.setClip(0, 0, 128, 160);
            graphics.clipRect(0, 0, 128, 160);
            graphics.setColor(-1);
            graphics.fillRect(0, 128, 128, 40);
            synchronized (this) {
                heldKeys &= ~tapKeys;
                tapKeys = 0;
            }
        }
    }

}
