package com.lansosdk.box;

/**
 * The int codes of LSOScaleType, as TimeUtil.toScaleMode gives them.
 */
public final class ScaleTypeCode {
    /**
     * These values must stay in step with TimeUtil.toScaleMode.
     */
    public static final int DEFAULT = 0;
    public static final int ORIGINAL = 1;
    public static final int FILL_COMPOSITION = 2;
    public static final int CROP_FILL_COMPOSITION = 3;
    public static final int VIDEO_SCALE_TYPE = 4;
}
