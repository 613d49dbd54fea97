package com.lansosdk.box;

/**
 * Told that a new frame of a layer or decoder is ready, so the render thread can draw it.
 */
public interface FrameListener {
    /**
     * timestampUs is the new frame's time in microseconds.
     */
    void onLayerUpdate(Layer layer, long timestampUs);
}
