/*
 * Callback handed an NV12 frame as bytes, with its width and height.
 */
package com.lansosdk.box;

public interface OnOutFrameListener {
    void onOutFrameNv12(byte[] nv12, int width, int height);
}
