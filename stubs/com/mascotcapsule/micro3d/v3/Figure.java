// Stand-in for the phone's 3D model class (not served by any registry): it keeps no geometry.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private int pattern;

    /**
     * Ignores the model data the real class loads.
     */
    public Figure(byte[] data) {
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }
}
