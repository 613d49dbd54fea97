package com.lansosdk.box;

/**
 * Moves or changes a layer each frame; run by the layer with its current time.
 */
public abstract class Animation {
    public abstract void run(Layer layer, long currentTimeUs);
}
