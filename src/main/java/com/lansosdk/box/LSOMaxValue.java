package com.lansosdk.box;

/**
 * Limits the editor checks before it takes more work.
 */
public final class LSOMaxValue {

    private LSOMaxValue() {
    }

    /**
     * Effects on one layer, as the other effect adders of LSOLayer allow.
     */
    public static int maxLayerEffectCount() {
        return 20;
    }

    /**
     * An MV effect lasts less than 5 seconds.
     */
    public static long maxVideoEffectDuration() {
        // 5,000,000 microseconds.
        return 5 * 1000 * 1000L;
    }

    /**
     * An MV effect is at most 720x1280 pixels.
     */
    public static int maxVideoEffect720P() {
        // 921,600 pixels. This is a pixel count, so 1280x720 gives the same value.
        return 720 * 1280;
    }

    /**
     * Assets added at once as a concatenated list.
     */
    public static int maxConcatAsset() {
        return 20;
    }
}
