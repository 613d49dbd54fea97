/*
 * Callback given the ScaleExecute and its current time in microseconds.
 */
package com.lansosdk.box;

public interface onScaleProgressListener {
    void onProgress(ScaleExecute scale, long currentTimeUs);
}
