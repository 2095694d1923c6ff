import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;

import java.io.IOException;
import java.io.InputStream;

/**
 * An actor: kind 1 the player, 2 a guard (a free mover), 7 the help screen's preview, 42 a prop.
 * Positions are 8.8 fixed point world units. Parameters: id, x, y (whole units), facing (-1 left,
 * otherwise right), behaviour (a guard's patrol route, a prop's touch script, the preview's move)
 * and a last value (the player's stun charges, other actors' flags).
 * Flags: 1 off, 2 guard, 4 in view, 8 hidden, 16 charge pickup, 32 no late update, 64 keycard
 * pickup, 256 always active, 512 takes input, 1024 runs its behaviour script when touched,
 * 4096 camera, 8192 its noise always counts, 65536 stunned.
 * Attributes: 5 a guard's state (0 patrol, 2 chasing, 3 searching in an alarm, 4 leading the
 * alarm) or the player's stun charges, 6 the player's keycards, 7 the stun's recharge
 * (0 to 120). Properties: 1 speed (1/9 unit a frame), 12 how far a guard or camera sees.
 * Action sets (Sprite.actions): set 0 the moves, each (pose, frames) pairs; set 1 + stage the
 * stage's patrol routes, each (dx, dy, quarter tiles) triples; sets 6, 11 and 16 + stage
 * optionally replace moves of set 0 for that stage.
 */
final class Sprite {
    /**
     * One list per action set; a null set counts as having no actions.
     */
    static byte[][][] actions;
    static int extentX;
    static int extentY;
    static int directionX;
    static int directionY;

    private static final int IDLE = 0;
    private static final int WALK = 1;
    /**
     * This is 8 whole units a frame in 8.8 fixed point.
     */
    private static final int PLAYER_SPEED = 8 << 8;
    /**
     * Sight range in whole units, kept in properties[12].
     */
    private static final int SIGHT = 230;
    /**
     * Reach in whole units: it widens the stun's box and sets how far a hit pushes the player
     * back.
     */
    private static final int REACH = 40;

    int kind;
    int flags;
    int energy;
    int[] attributes = new int[8];
    int posX;
    int posY;
    int id;
    Sprite target;
    int behavior;
    int baseBehavior;
    int animFrame;
    private final Figure model;
    private final AffineTrans place = new AffineTrans();
    private final int[] properties = new int[16];
    private int facing = 1;
    private int animation;
    private int animTimer;
    private int velX;
    private int velY;
    private int timer;
    private int still;
    private int reach;
    /**
     * Starts at -3 so that the first advance in patrol gives (-3 + 3) % length = 0.
     */
    private int routeStep = -3;
    private int routeLeft;

    Sprite(Figure model, int kind, int[] params, int layer) {
        this.model = model;
        this.kind = kind;
        // A speed of 9 gives a step of 9 * 28 = 252 per frame, just under one unit (256).
        properties[1] = 9;
        properties[12] = SIGHT;
        if (params != null) {
            id = params[0];
            // Parameters are whole units; shifting by 8 makes 8.8, so x 100 becomes 25600.
            posX = params[1] << 8;
            posY = params[2] << 8;
            facing = params[3] < 0 ? -1 : 1;
            behavior = baseBehavior = params[4];
            // The last parameter is the player's stun charges and other actors' flags; the preview
            // ignores it.
            if (kind == 1) {
                attributes[5] = params[5];
            } else if (kind != 7) {
                flags = params[5];
            }
        }

        if (kind == 1) {
            flags |= 512 | 256;
            energy = 60;
            attributes[7] = 120;
        } else if (kind == 2) {
            flags |= 2;
        } else if (kind == 7) {
            setAnimation(behavior);
        }

        // A negative layer leaves the actor out of every layer.
        if (layer >= 0) {
            GameScreen.addToLayer(this, layer);
        }
    }

    /** Reads one action set: a count, then per action its length and bytes. */
    static void loadActions(InputStream in, int set) {
        try {
            // The count and each length are single bytes, 0 to 255. A single read fills an action
            // only when the stream gives all the bytes at once, as ResourceLoader's streams do.
            byte[][] list = new byte[in.read()][];
            for (int i = 0; i < list.length; ++i) {
                list[i] = new byte[in.read()];
                in.read(list[i]);
            }
            // The set is stored only once it is read whole; an IOException leaves the slot as it
            // was.
            actions[set] = list;
        } catch (IOException e) {
        }
    }

    private static byte[] action(int set, int index) {
        byte[][] list = actions[set];
        // An empty or absent action counts as none, so move falls back to a lower set.
        return list != null && index < list.length && list[index].length > 0 ? list[index] : null;
    }

    private static byte[] move(int index) {
        // Sets are tried as 16, 11, then 6 plus the stage, before set 0. For stage 2 that is 18,
        // 13, 8, then 0.
        for (int set = 16; set >= 6; set -= 5) {
            byte[] replaced = action(set + GameScreen.stageIndex, index);
            if (replaced != null) {
                return replaced;
            }
        }
        return action(0, index);
    }

    void setAnimation(int n) {
        // A negative frame forces a restart even for the same move; activate relies on this.
        if (n != animation || animFrame < 0) {
            animation = n;
            animFrame = 0;
            animTimer = 0;
        }
    }

    void render(int cameraX, int cameraY, int cameraZ) {
        if ((flags & 1) != 0) {
            return;
        }

        AffineTrans view = RenderContext.view;
        place.setIdentity();
        // The translation is the whole-unit offset from the camera plus the view's own offset.
        place.m03 = (posX >> 8) - cameraX + view.m03;
        place.m13 = (posY >> 8) - cameraY + view.m13;
        place.m23 = cameraZ + view.m23;
        byte[] steps = move(animation);
        // Even bytes of a move are poses; with no move, pattern 0 is shown.
        model.setPattern(steps == null ? 0 : steps[animFrame << 1]);
        RenderContext.projection.setAffineTrans(place);
        RenderContext.graphics3D.renderFigure(model, 64, 64, RenderContext.projection, RenderContext.lighting);
    }

    void update() {
        byte[] steps = move(animation);
        // Odd bytes are frame counts, so a pose with count 4 shows for 4 updates. A 6-byte move
        // cycles through 3 poses.
        if (steps != null && ++animTimer >= steps[(animFrame << 1) + 1]) {
            animTimer = 0;
            animFrame = (animFrame + 1) % (steps.length >> 1);
        }

        if (kind == 1) {
            updatePlayer();
        } else if ((flags & 1) == 0) {
            if (kind == 2) {
                updateGuard();
            } else if ((flags & 4096) != 0 && (GameScreen.frameCounter & 15) == 0 && sees(GameScreen.playerActor)) {
                // A camera that sees the player makes the noise of a half step.
                GameScreen.applyActorAction(this, 1);
            }
        }
    }

    private void updatePlayer() {
        posX += velX;
        posY += velY;
        keepInside();
        directionX += velX;
        directionY += velY;
        // After 15 still frames the player is hidden (flag 8), which cuts a guard's sight to a
        // fifth.
        still = velX == 0 && velY == 0 ? still + 1 : 0;
        flags = still >= 15 ? flags | 8 : flags & ~8;
        setAnimation(still == 0 ? WALK : IDLE);
        if (attributes[7] < 120) {
            ++attributes[7];
        }
        // Counts down the 20-frame grace after a hit.
        if (timer > 0) {
            --timer;
        }
        // The fail script runs on every update while energy is at or below 0.
        if (energy <= 0) {
            GameScreen.runScript(GameScreen.currentLevel.failScript, this);
        }
    }

    private void updateGuard() {
        // A stunned guard only counts down its 150 frames. It does not move and is not kept
        // inside.
        if ((flags & 65536) != 0) {
            if (--timer <= 0) {
                flags &= ~65536;
            }
            return;
        }

        Sprite player = GameScreen.playerActor;
        int dx = Math.abs(player.posX - posX);
        int dy = Math.abs(player.posY - posY);
        // Guards in view widen the shared extents to their largest distance from the player.
        if ((flags & 4) != 0) {
            extentX = Math.max(extentX, dx);
            extentY = Math.max(extentY, dy);
        }

        if (GameScreen.overdrive) {
            // During an alarm, patrolling and chasing guards search (3); a leader (4) stays a
            // leader.
            if (attributes[5] < 3) {
                attributes[5] = 3;
            }
        } else if (attributes[5] >= 3) {
            // The alarm is over: resetMovers has slowed the searchers; they go back to patrol.
            attributes[5] = 0;
            properties[12] = SIGHT;
        }

        int state = attributes[5];
        // Only patrolling or chasing guards can spot. Each spotting counts a stat, raises the
        // bonus threshold by 50 and makes noise action 2.
        if (state < 2 && sees(player)) {
            ++GameScreen.statValues[2];
            GameScreen.bonusThreshold += 50;
            GameScreen.applyActorAction(this, 2);
            attributes[5] = state = GameScreen.overdrive ? 4 : 2;
            target = player;
            timer = 0;
        }

        // State 4 always follows, 2 while it has a target, and 3 only within sight distance on
        // both axes. The shift turns the sight distance into 8.8.
        if (state == 4 || state == 2 && target != null || state == 3 && dx < properties[12] << 8 && dy < properties[12] << 8) {
            walkTo(player.posX, player.posY);
            // The timer is reset only when the player is spotted, so the chase ends after 46
            // frames out of sight in all.
            if (state == 2 && !sees(player) && ++timer > 45) {
                attributes[5] = 0;
                target = null;
            }
        } else {
            patrol();
        }
        keepInside();
    }

    private boolean sees(Sprite other) {
        // The difference is taken before the shift, giving whole units.
        int dx = other.posX - posX >> 8;
        int dy = other.posY - posY >> 8;
        // A hidden target is seen at a fifth of the range: 230 becomes 46.
        int range = (other.flags & 8) != 0 ? properties[12] / 5 : properties[12];
        // Only targets ahead in the facing direction count, and the vertical range is half: 115 of
        // 230.
        return dx * facing >= 0 && Math.abs(dx) <= range && Math.abs(dy) <= range >> 1;
    }

    private void walkTo(int x, int y) {
        // Each axis moves at most 252, clamped so the step never overshoots the target.
        int step = properties[1] * 28;
        posX += Math.max(-step, Math.min(step, x - posX));
        posY += Math.max(-step, Math.min(step, y - posY));
        // Facing is kept when the guard is level with the target.
        if (x != posX) {
            facing = x > posX ? 1 : -1;
        }
        setAnimation(WALK);
    }

    /** Walks the route of the guard's behaviour; a step with no direction is a wait. */
    private void patrol() {
        byte[] route = action(1 + GameScreen.stageIndex, behavior);
        if (route == null) {
            setAnimation(IDLE);
            return;
        }
        if (routeLeft <= 0) {
            // Routes are (dx, dy, quarter tiles) triples; the advance wraps back to the first
            // triple.
            routeStep = (routeStep + 3) % route.length;
            // A quarter tile is 29 units, so 4 quarter tiles give 116 units, or 29696 in 8.8.
            routeLeft = route[routeStep + 2] * 29 << 8;
        }
        // The last step is shortened so the leg ends exactly at its length.
        int step = Math.min(properties[1] * 28, routeLeft);
        routeLeft -= step;
        posX += route[routeStep] * step;
        posY += route[routeStep + 1] * step;
        if (route[routeStep] != 0) {
            facing = route[routeStep];
        }
        setAnimation(route[routeStep] == 0 && route[routeStep + 1] == 0 ? IDLE : WALK);
    }

    /** Keeps the actor inside the stage's bounds (script type 7), where it has any. */
    private void keepInside() {
        // A width of 0 means the stage has no bounds. The bounds are compared directly with 8.8
        // positions.
        if (GameScreen.imageWidth > 0) {
            posX = Math.max(0, Math.min(GameScreen.imageWidth, posX));
            posY = Math.max(0, Math.min(GameScreen.imageHeight, posY));
        }
    }

    /** The player meets guards, pickups and touch triggers. */
    void lateUpdate() {
        if (kind != 1) {
            return;
        }
        // Looks for guards, charge pickups, keycard pickups and touch triggers.
        Sprite other = GameScreen.findCollision(this, 2 | 16 | 64 | 1024);
        if (other == null) {
            return;
        }
        if ((other.flags & 2) != 0) {
            // 65537 is off (1) plus stunned (65536): such guards do no harm. The 20-frame timer
            // stops repeated hits.
            if ((other.flags & 65537) == 0 && timer == 0 && energy > 0) {
                // Ten per hit, so full energy of 60 lasts 6 hits.
                energy = Math.max(0, energy - 10);
                ++GameScreen.statValues[3];
                timer = 20;
                GameScreen.playSound(4, 1, 100, 3);
                GameScreen.vibrate(0, 200);
                // Pushes the player 40 units away from the guard; from the same x the push is to
                // the left.
                posX += posX > other.posX ? REACH << 8 : -REACH << 8;
            }
        } else if ((other.flags & 1024) != 0) {
            // The flag is cleared before the script runs, so the trigger fires only once.
            other.flags &= ~1024;
            GameScreen.runScript(other.behavior, other);
        } else if ((other.flags & 64) != 0 || attributes[5] < 7) {
            ++attributes[(other.flags & 64) != 0 ? 6 : 5];
            GameScreen.playSound(5, 1, 100, 1);
            // Leaves only the off flag, so render skips the pickup.
            other.flags = 1;
            GameScreen.removeActor(other);
        }
    }

    /** Fire: a stun charge knocks out a guard within reach, and makes the noise of a half step. */
    void handleInput() {
        // Velocity is zeroed every frame, so releasing a key stops the player at once.
        velX = 0;
        velY = 0;
        if (energy <= 0) {
            return;
        }
        int keys = GameScreen.prevKeys;
        // Left wins over right and up over down when both are held.
        if ((keys & 2052) != 0) {
            velX = -PLAYER_SPEED;
        } else if ((keys & 8200) != 0) {
            velX = PLAYER_SPEED;
        }
        if ((keys & 513) != 0) {
            velY = -PLAYER_SPEED;
        } else if ((keys & 32770) != 0) {
            velY = PLAYER_SPEED;
        }

        // The fire key must be newly pressed, with a charge left and a full 120-frame recharge.
        if ((GameScreen.pressedKeys & 4112) != 0 && attributes[5] > 0 && attributes[7] >= 120) {
            --attributes[5];
            attributes[7] = 0;
            ++GameScreen.statValues[1];
            GameScreen.playSound(3, 1, 100, 2);
            // The reach widens the player's box for this one query only; normal contact uses the
            // plain box.
            reach = REACH;
            Sprite hit = GameScreen.findCollision(this, 2);
            reach = 0;
            if (hit != null) {
                hit.flags |= 65536;
                hit.timer = 150;
                hit.target = null;
            }
            // The noise is made whether or not a guard was hit.
            GameScreen.applyActorAction(this, 1);
        }
    }

    int[] getBounds() {
        // The shift applies to the sum: a prop's 24 plus a reach of 40 gives 64 units, or 16384.
        int half = (kind == 42 ? 24 : 20) + reach << 8;
        return new int[]{posX - half, posY - half, posX + half, posY + half};
    }

    boolean intersects(int[] rect) {
        int[] own = getBounds();
        // Strict comparisons, so boxes that only touch at an edge do not meet.
        return own[0] < rect[2] && rect[0] < own[2] && own[1] < rect[3] && rect[1] < own[3];
    }

    /** Sets the energy and the velocity. */
    void setState(int energy, int velX, int velY) {
        this.energy = energy;
        this.velX = velX;
        this.velY = velY;
    }

    /** Switches the actor on: not off or stunned, always active, its move started again. */
    void activate() {
        // ~65537 clears off and stunned in one step.
        flags = flags & ~65537 | 256;
        // -1 makes setAnimation restart the current move.
        animFrame = -1;
        setAnimation(animation);
    }

    int getAttribute(int i) {
        return attributes[i];
    }

    void setAttribute(int i, int value) {
        attributes[i] = value;
    }

    void setProperty(int i, int value) {
        properties[i] = value;
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
