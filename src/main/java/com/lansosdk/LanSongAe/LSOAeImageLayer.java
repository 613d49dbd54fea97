/*
 * Holds an image layer's details in fields that are all public and final. BaseLayer.getLayerInfo
 * builds one, and it is handed on to listeners.
 */
package com.lansosdk.LanSongAe;

/**
 * What an image layer shows: its name, image id and file name, size and time range.
 */
public class LSOAeImageLayer {
    public final String layerName;
    public final String imageId;
    public final String imageName;
    public final int width;
    public final int height;
    public final float startFrame;
    public final float endFrame;
    /**
     * Microseconds: BaseLayer computes (outFrame - inFrame) * 1,000,000 / frame rate, so frames 0
     * to 50 at 25 fps give 2,000,000. The value is 0 when the rate is not positive.
     */
    public final long durationUs;

    public LSOAeImageLayer(String layerName, String imageId, String imageName, int width, int height,
                           float startFrame, float endFrame, long durationUs) {
        this.layerName = layerName;
        this.imageId = imageId;
        this.imageName = imageName;
        this.width = width;
        this.height = height;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.durationUs = durationUs;
    }

    @Override
    public String toString() {
        return "LSOAeImageLayer " + layerName + " id:" + imageId + " name:" + imageName + " " + width + "x" + height
                + " frames:" + startFrame + "-" + endFrame;
    }
}
