/*
 * Callback given a Layer and its current time in microseconds.
 */
package com.lansosdk.box;

public interface onVideoLayerProgressListener {
    void onProgress(Layer layer, long currentTimeUs);
}
