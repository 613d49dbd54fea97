package com.lansosdk.box;

/**
 * Told when a layer becomes available (message 805 from notifyLayerAvailable).
 */
public interface onLayerAvailableListener {
    /**
     * layer is the layer that has just become available.
     */
    void onLayerAvailable(Layer layer);
}
