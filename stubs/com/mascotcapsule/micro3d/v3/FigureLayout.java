// Stand-in for the phone's 3D layout class (not served by any registry): it keeps the placement
// and projection that a figure is drawn with.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans;
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;
    private int parallelWidth;
    private int parallelHeight;

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
        parallelWidth = 0;
    }

    public void setParallelSize(int width, int height) {
        parallelWidth = width;
        parallelHeight = height;
    }
}
