import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

/**
 * A stage's scene, camera and 3D drawing. The world is a plane in whole units (actors keep 8.8
 * fixed point); the camera looks down on it from a distance that sets how much is in view.
 * Stage data: the "levels" archive, one entry per stage, made by the build from
 * src/main/data/levels; 16-bit little-endian values: scene model, foreground model (-1 none),
 * the script run when the player's energy runs out, light direction x, y, z, start script, actor
 * count, per actor its model, kind, layer and six parameters, script count, per script its length
 * and values. Scripts of type 6 are zones {6, x0, y0, x1, y1, script}: the player entering one
 * runs its script once.
 */
final class Level {
    /**
     * DISTANCE is the normal camera distance and the flat view size. LEAD is how far ahead the
     * camera looks horizontally, with half that vertically. WIDEST caps how far it backs off.
     */
    private static final int DISTANCE = 460;
    private static final int LEAD = 58;
    private static final int WIDEST = 1150;

    /** The current stage's data, kept for retries until releaseShared. */
    private static short[] stageData;
    /** Effects per layer: 0 the scene, unlit; 1 the actors, lit by the stage's light. */
    private static Effect3D[] effects;
    /** The ground under every stage and under the help screen's preview. */
    private static Figure backdrop;

    Graphics3D graphics3D;
    boolean locked;
    int failScript = 1001;
    private Figure scene;
    private Figure foreground;
    private final AffineTrans view = new AffineTrans();
    private final FigureLayout layout = new FigureLayout();
    private int layer;
    private Sprite player;
    private boolean[] fired;

    private int cameraX;
    private int cameraY;
    private int cameraZ = DISTANCE;
    private int offsetX;
    private int offsetY;
    private int mode;
    private int modeValue;
    /** Look point of the view; equal to the camera unless aimed. */
    private int lookX;
    private int lookY;
    private int lookZ;
    private int aimX;
    private int aimY;
    private int aimZ;
    private int aimFrames;
    private boolean aiming;
    private int panX;
    private int panY;
    private int panZ;
    private int panFrames;
    private int panHold;
    private int finishFrames;

    static void initShared() {
        effects = new Effect3D[]{new Effect3D(), new Effect3D()};
    }

    static void preload() {
        backdrop = ShapeLoader.getShape((byte) 0);
    }

    static void releaseShared() {
        stageData = null;
    }

    /** Lights the actors from the loaded stage's light direction. */
    static void finishLoading() {
        // stageData must already hold the stage, so this comes after init.
        effects[1].setLight(new Light(new Vector3D(stageData[3], stageData[4], stageData[5]), 4096, 1024));
    }

    void init(int stage) {
        GameScreen.openArchive("levels");
        byte[] data = GameScreen.readResource(stage, null);
        // Two bytes per value, low byte first. The high byte keeps its sign, so ff ff reads as -1,
        // as the build writes it. An odd last byte is ignored.
        stageData = new short[data.length >> 1];
        for (int i = 0; i < stageData.length; ++i) {
            stageData[i] = (short) (data[i << 1] & 255 | data[(i << 1) + 1] << 8);
        }
    }

    /** Stage -1 is the help screen's empty scene. */
    void loadScene(int stage) {
        view.setIdentity();
        layout.setCenter(64, 64);
        setRenderFlag(true);
        // For a negative stage, the scene, foreground and fail script keep their current values.
        if (stage >= 0) {
            scene = ModelLoader.getModel(stageData[0]);
            foreground = stageData[1] < 0 ? null : ModelLoader.getModel(stageData[1]);
            failScript = stageData[2];
        }
    }

    /** Places the actors, installs the script table and runs the start script. */
    void build() {
        // Values 0 to 5 are the header, 6 is the start script and 7 the actor count. Each actor
        // then takes 9 values: model, kind, layer, six parameters.
        int pos = 7;
        for (int count = stageData[pos++]; count > 0; --count, pos += 9) {
            int[] params = new int[6];
            for (int i = 0; i < 6; ++i) {
                params[i] = stageData[pos + 3 + i];
            }
            // Sprite takes the layer after the parameters, not in stored order.
            new Sprite(ModelLoader.getModel(stageData[pos]), stageData[pos + 1], params, stageData[pos + 2]);
        }

        short[][] scripts = new short[stageData[pos++]][];
        for (int i = 0; i < scripts.length; ++i) {
            scripts[i] = new short[stageData[pos++]];
            System.arraycopy(stageData, pos, scripts[i], 0, scripts[i].length);
            pos += scripts[i].length;
        }

        GameScreen.scripts = scripts;
        GameScreen.scriptBase = scripts.length;
        // One flag per script, so each zone runs at most once per build.
        fired = new boolean[scripts.length];
        GameScreen.runScript(stageData[6], null);
    }

    /** The player starts at the last checkpoint if the stage has passed one. */
    void attachPlayer(Sprite actor) {
        player = actor;
        // Checkpoint coordinates are whole units, shifted into 8.8.
        if (GameScreen.scriptVars != null) {
            actor.setPosition(GameScreen.scriptVars[1] << 8, GameScreen.scriptVars[2] << 8);
        }
        // resetCamera reads player, so player must be set first.
        resetCamera();
    }

    void dispose() {
        scene = null;
        foreground = null;
        player = null;
        fired = null;
    }

    /** Clears the play area and draws the ground and the stage's scene. */
    void render(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, 128, 128);
        // The ground is drawn first so the scene draws over it; both are unlit.
        graphics3D.renderFigure(backdrop, 64, 64, layout, effects[0]);
        if (scene != null) {
            graphics3D.renderFigure(scene, 64, 64, layout, effects[0]);
        }
    }

    /** True draws flat (parallel projection), false in perspective from the camera distance. */
    void setRenderFlag(boolean flat) {
        if (flat) {
            layout.setParallelSize(DISTANCE, DISTANCE);
        } else {
            // The far plane is four times cameraZ, 1840 at 460. It is fixed at this call, so it
            // only follows cameraZ when this runs again.
            layout.setPerspective(16, cameraZ << 2, 512);
        }
        layout.setAffineTrans(view);
    }

    void setLayer(int layer) {
        this.layer = layer;
    }

    AffineTrans getView() {
        return view;
    }

    FigureLayout getProjection() {
        return layout;
    }

    /**
     * layer must be 0 or 1, the only effects.
     */
    Effect3D getLighting() {
        return effects[layer];
    }

    /** Draws the stage's foreground over the actors. */
    void finishRender() {
        if (foreground != null) {
            graphics3D.renderFigure(foreground, 64, 64, layout, effects[0]);
        }
    }

    int getCameraX() {
        return cameraX;
    }

    int getCameraY() {
        return cameraY;
    }

    int getCameraZ() {
        return cameraZ;
    }

    /**
     * Follows the player a little ahead of the way it last moved (Sprite.directionX/Y) and backs
     * off to keep the farthest guard in view (Sprite.extentX/Y), unless the camera is panning,
     * held (mode 3), locked in place or on the finishing close-up.
     */
    void updateCamera(Sprite actor) {
        int targetZ = DISTANCE;
        if (finishFrames > 0) {
            targetZ = DISTANCE >> 1;
        } else if (mode == 4) {
            targetZ = modeValue;
        } else if (Sprite.extentX >= 0) {
            // For example, extentX 0x10000 gives 512 + 115 = 627. Below 0xAD00 the result stays at
            // DISTANCE, and extentY counts double.
            targetZ = Math.min(WIDEST, Math.max(DISTANCE, (Math.max(Sprite.extentX, Sprite.extentY << 1) >> 7) + 115));
        }

        // A pan, then its hold, take priority over following, even when locked or held.
        if (panFrames > 0) {
            // On the last frame panFrames is 1, so the camera lands exactly on the pan target.
            cameraX += (panX - cameraX) / panFrames;
            cameraY += (panY - cameraY) / panFrames;
            cameraZ += (panZ - cameraZ) / panFrames;
            --panFrames;
        } else if (panHold > 0) {
            --panHold;
        } else if (mode != 3) {
            if (!locked) {
                // Integer division stops the easing within 3 units of the target, or 7 in mode 5.
                cameraX += ((actor.posX >> 8) + Sprite.directionX * LEAD + offsetX - cameraX) / (mode == 5 ? 8 : 4);
                cameraY += ((actor.posY >> 8) + Sprite.directionY * (LEAD >> 1) + offsetY - cameraY) / (mode == 5 ? 8 : 4);
            }
            cameraZ += (targetZ - cameraZ) / 4;
            // Z always eases by quarters and settles within 3, which meets this test once targetZ
            // stays put.
            if (mode == 5 && Math.abs(targetZ - cameraZ) < 4) {
                mode = 0;
            }
        }

        if (GameScreen.imageWidth > 0) {
            // Applied after any pan, so no pan target can take the camera outside these limits.
            cameraX = Math.max(0, Math.min(GameScreen.imageWidth >> 8, cameraX));
            cameraY = Math.max(0, Math.min(GameScreen.imageHeight >> 8, cameraY));
        }
    }

    /** Moves the look point toward an aim, counts down the finishing sequence and runs zones. */
    void update() {
        // As with panning, the last aim frame lands exactly on the aim point, and the look point
        // then stays there.
        if (aiming && aimFrames > 0) {
            lookX += (aimX - lookX) / aimFrames;
            lookY += (aimY - lookY) / aimFrames;
            lookZ += (aimZ - lookZ) / aimFrames;
            --aimFrames;
        } else if (!aiming) {
            lookX = cameraX;
            lookY = cameraY;
            lookZ = 0;
        }
        // Without an aim the look point equals the camera, so the view has no translation.
        view.m03 = cameraX - lookX;
        view.m13 = cameraY - lookY;
        view.m23 = lookZ;

        if (finishFrames > 0) {
            --finishFrames;
        }

        short[][] scripts = GameScreen.scripts;
        // Zones use whole units: x0 and y0 are inside, x1 and y1 are outside.
        int x = player.posX >> 8;
        int y = player.posY >> 8;
        for (int i = 0; i < scripts.length; ++i) {
            short[] s = scripts[i];
            if (s != null && s[0] == 6 && !fired[i] && x >= s[1] && y >= s[2] && x < s[3] && y < s[4]) {
                fired[i] = true;
                GameScreen.runScript(s[5], null);
            }
        }
    }

    /** The area in view, in the actors' 8.8 units: {x0, y0, x1, y1}. */
    int[] getViewBounds() {
        int half = cameraZ >> 1;
        // Shift binds looser than minus, so each bound is (cameraX - half) << 8. At distance 460
        // the view reaches 230 units either side.
        return new int[]{cameraX - half << 8, cameraY - half << 8, cameraX + half << 8, cameraY + half << 8};
    }

    /** A close-up on the player for the 50 frames before the game-over screen. */
    void startFinish() {
        // The close-up halves the distance to 230, and locked stops the camera following.
        finishFrames = 50;
        locked = true;
    }

    /** Mode 3 holds the camera, 4 backs it off to the given distance, 5 eases back to following. */
    void setMode(int mode, int value) {
        this.mode = mode;
        modeValue = value;
    }

    void resetCamera() {
        mode = 0;
        offsetX = 0;
        offsetY = 0;
        panFrames = 0;
        panHold = 0;
        aiming = false;
        cameraX = player.posX >> 8;
        cameraY = player.posY >> 8;
        cameraZ = DISTANCE;
    }

    /** Pans to (x, y) at distance z over the given frames, then holds there for hold frames. */
    void moveCamera(int x, int y, int z, int frames, int hold) {
        panX = x;
        panY = y;
        panZ = z;
        // At least one frame, so 0 makes a one-frame jump and never divides by zero.
        panFrames = Math.max(1, frames);
        panHold = hold;
    }

    /** Turns the view toward (x, y, z) over the given frames; it stays there until reset. */
    void aimCamera(int x, int y, int z, int frames) {
        aimX = x;
        aimY = y;
        aimZ = z;
        aimFrames = Math.max(1, frames);
        aiming = true;
    }

    void setCameraOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        cameraX = x;
        cameraY = y;
    }
}
