// Stand-in for the phone's 3D light class (not served by any registry).
package com.mascotcapsule.micro3d.v3;

public class Light {
    private final Vector3D direction;
    private final int directionIntensity;
    private final int ambientIntensity;

    public Light(Vector3D direction, int directionIntensity, int ambientIntensity) {
        this.direction = direction;
        this.directionIntensity = directionIntensity;
        this.ambientIntensity = ambientIntensity;
    }
}
