package com.lansosdk.LanSongAe;

import com.lansosdk.box.LSOScaleType;

/**
 * How a video replaces the picture of an image layer of an AE animation.
 * The default is the whole video, looped, filling the picture.
 */
public class LSOAEVideoSetting {

    /**
     * Where playing starts in the video, in microseconds.
     */
    public long startTimeUs = 0;
    /** Cut to startTimeUs + the layer's duration when longer. */
    public long endTimeUs = Long.MAX_VALUE;
    /**
     * True repeats the video when it runs out before the layer does.
     */
    public boolean isLooping = true;
    public LSOScaleType scaleType = LSOScaleType.CROP_FILL_COMPOSITION;

    /** Position, size and angle of the video inside the picture; 0 keeps the default. */
    public float videoPositionInImageX = 0;
    public float videoPositionInImageY = 0;
    public float videoScaleInImageWidth = 0;
    public float videoScaleInImageHeight = 0;
    public float videoAngleInImage = 0;

    public int backGroundColor = 0;
    /**
     * Passed on as degrees, and only when not 0.
     */
    public int rotateAngle = 0;

    public LSOAEVideoSetting() {
    }
}
