/*
 * Callback given the DrawPad and a recorded file path as a String.
 */
package com.lansosdk.box;

public interface onDrawPadRecordCompletedListener {
    void onRecordCompleted(DrawPad drawPad, String path);
}
