package com.lansosdk.box;

/**
 * A point (x, y).
 */
public final class LSOPoint {
    /**
     * Public fields that can be changed after construction.
     */
    public float x;
    public float y;

    public LSOPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
