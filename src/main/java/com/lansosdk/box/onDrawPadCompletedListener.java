/*
 * Single-method callback receiving the DrawPad that onCompleted reports on.
 */
package com.lansosdk.box;

public interface onDrawPadCompletedListener {
    void onCompleted(DrawPad drawPad);
}
