package com.lansosdk.LanSongAe.utils;

/**
 * The global factor image layers draw their bitmaps with.
 */
public final class ScaleUtils {
    private ScaleUtils() {
    }

    /**
     * Always 1, so multiplying by it changes nothing.
     */
    public static float getScale() {
        return 1f;
    }
}
