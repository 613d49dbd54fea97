/*
 * Callback given the DrawPad and its run time in microseconds.
 */
package com.lansosdk.box;

public interface onDrawPadRunTimeListener {
    void onRunTime(DrawPad drawPad, long runTimeUs);
}
