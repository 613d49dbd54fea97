package com.lansosdk.aex.model.frame;

/**
 * Where a layer stands in one frame of a composition. Positions are the layer centre and scales
 * the layer's shown width and height, both as shares of the composition size.
 */
public class AexFrameParam {
    /**
     * The frame's offset from the composition's start frame, counting from 0.
     */
    public int frameIndex;
    public float positionX;
    public float positionY;
    public float scaleX = 1f;
    public float scaleY = 1f;
    /**
     * Degrees, clockwise.
     */
    public float rotation;
    /**
     * 0..1.
     */
    public float opacity = 1f;
    public boolean visible = true;
    /**
     * The layer's own size in pixels, before scaling.
     */
    public int width;
    public int height;
    public long readyTime;
    /**
     * The microseconds from the composition start to this frame.
     */
    public long startTime;

    @Override
    public String toString() {
        return "frame " + frameIndex + " pos(" + positionX + "," + positionY + ") scale(" + scaleX + "," + scaleY
                + ") rot " + rotation + " opacity " + opacity + (visible ? "" : " hidden");
    }
}
