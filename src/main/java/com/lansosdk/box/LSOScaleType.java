package com.lansosdk.box;

/**
 * How a layer's source is scaled into the composition.
 */
public enum LSOScaleType {
    /** Keep the source size. */
    NONE,
    /** Keep the source size. */
    ORIGINAL,
    /** Stretch to the composition size. */
    FILL_COMPOSITION,
    /** Fill the composition keeping the aspect ratio; the overflow is cropped. */
    CROP_FILL_COMPOSITION,
    /** Fit inside the composition keeping the aspect ratio. */
    VIDEO_SCALE_TYPE
}
