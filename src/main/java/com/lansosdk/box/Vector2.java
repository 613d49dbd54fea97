package com.lansosdk.box;

/**
 * A pair of floats: a size (x = width, y = height) or a point.
 */
public final class Vector2 {
    /**
     * Fields are public and mutable, so a shared instance can change under its holder.
     */
    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
