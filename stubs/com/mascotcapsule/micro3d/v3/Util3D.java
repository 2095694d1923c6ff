// Stand-in for the phone's 3D renderer utilities (not served by any registry).
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    /** Integer square root, rounded down; 0 for values below 1. */
    public static int sqrt(int value) {
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }
}
