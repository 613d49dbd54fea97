/*
 * Callback handed a camera width and height as two integers.
 */
package com.lansosdk.box;

public interface OnCameraSizeChangedListener {
    void onCameraSize(int width, int height);
}
