// Stand-in for the phone's 3D effect class (not served by any registry): it keeps the light.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;

    public void setLight(Light light) {
        this.light = light;
    }
}
