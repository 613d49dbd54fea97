/*
 * Callback given the DrawPad and its current time in microseconds.
 */
package com.lansosdk.box;

public interface onDrawPadProgressListener {
    void onProgress(DrawPad drawPad, long currentTimeUs);
}
