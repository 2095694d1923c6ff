// Stand-in for the phone's 3D renderer (not served by any registry): it binds and releases the
// 2D target like the real one and draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;

    public void bind(Graphics graphics) {
        target = graphics;
    }

    /**
     * Draws nothing, unlike the real renderer.
     */
    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void flush() {
    }

    public void release(Graphics graphics) {
        if (target == graphics) {
            target = null;
        }
    }
}
