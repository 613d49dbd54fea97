/*
 * An immutable record of a text layer's name, its text as read when the layer is built, and its in
 * and out frames.
 */
package com.lansosdk.LanSongAe;

/**
 * A text layer's name, text and time range.
 */
public class LSOAeTextLayerInfo {
    public final String layerName;
    public final String text;
    public final float startFrame;
    public final float endFrame;

    public LSOAeTextLayerInfo(String layerName, String text, float startFrame, float endFrame) {
        this.layerName = layerName;
        this.text = text;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
}
