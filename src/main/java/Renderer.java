/**
 * Draws the frames of one image bank at a position kept in 8.8 fixed point. Frames 0 and 1 of the
 * dialog portraits are talking poses: animate() alternates each with its closed-mouth frame two
 * further on.
 */
final class Renderer {
    final ImageBank bank;
    private int x;
    private int y;
    private int frame;
    private int shown;
    private int ticks;

    Renderer(ImageBank bank) {
        this.bank = bank;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setFrame(int frame) {
        this.frame = frame;
        shown = frame;
        ticks = 0;
    }

    void draw(int dx, int dy) {
        // Shift binds looser than plus, so the position is (x + dx) >> 8.
        bank.draw(shown, x + dx >> 8, y + dy >> 8, 0);
    }

    /** The shown frame's rectangle in pixels: {x0, y0, x1, y1}. */
    int[] getRect() {
        short[] f = bank.frames[shown];
        int x0 = (x >> 8) + f[0];
        int y0 = (y >> 8) + f[1];
        return new int[]{x0, y0, x0 + f[2], y0 + f[3]};
    }

    void animate() {
        if (frame < 2) {
            // Bit 2 of ticks flips every 4 calls: ticks 1 to 3 show frame, 4 to 7 frame + 2, 8 to
            // 11 frame again.
            shown = (++ticks & 4) == 0 ? frame : frame + 2;
        }
    }
}
