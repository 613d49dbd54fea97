package com.lansosdk.box;

/**
 * A rectangle: left-top corner (x, y) and its size.
 */
public final class LSORect {
    /**
     * (x, y) is the left-top corner; the right edge is x + width.
     */
    public float x;
    public float y;
    public float width;
    public float height;

    public LSORect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
