import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * The start-up screen's transition: once started, a line grows from the centre under the loading
 * text, one step per frame on its own timer, and is complete before the start-up screen gives way
 * at frame 16.
 */
final class Transition extends TimerTask {
    private static final int STEPS = 12;
    private static Transition pending;
    private final Graphics graphics;
    private final Timer timer = new Timer();
    private int step;

    private Transition(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Prepares a transition on the screen being drawn. */
    static void init() {
        // Each start consumes the transition made here, so every start needs its own init first.
        pending = new Transition(ImageBank.graphics);
    }

    static void start() {
        // A period of 66 ms runs the 12 steps in about 0.8 seconds.
        pending.timer.schedule(pending, 0, 66);
        pending = null;
    }

    public void run() {
        // The half width grows by 5 a step; the last step draws from 4 to 124.
        int half = 60 * ++step / STEPS;
        graphics.setColor(-8063348);
        graphics.drawLine(64 - half, 70, 64 + half, 70);
        if (step >= STEPS) {
            // Cancelling after the last step ends the timer's thread.
            timer.cancel();
        }
    }
}
