/*
 * Callback given the DrawPad and an int error code, what.
 */
package com.lansosdk.box;

public interface onDrawPadErrorListener {
    void onError(DrawPad drawPad, int what);
}
