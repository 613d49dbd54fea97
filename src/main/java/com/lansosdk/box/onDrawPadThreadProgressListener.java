/*
 * Callback given the DrawPad and a current time in microseconds, via onThreadProgress.
 */
package com.lansosdk.box;

public interface onDrawPadThreadProgressListener {
    void onThreadProgress(DrawPad drawPad, long currentTimeUs);
}
