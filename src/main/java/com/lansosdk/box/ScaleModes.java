package com.lansosdk.box;

/**
 * How Nv12ProcessThread scales a decoded frame into its output: fit inside keeping the aspect ratio,
 * or fill the output size. Any other mode uses the scaled size that was set.
 */
public final class ScaleModes {
    public static final int FIT_INSIDE = 0;
    /**
     * Stretched to exactly the output size, so the aspect ratio may change.
     */
    public static final int FIT_SIZE = 1;
}
