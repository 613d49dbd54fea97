/*
 * Callback that receives one NV21 frame with its width, height and timestamp.
 */
package com.lansosdk.box;

public interface OnPlayerDataOutListener {

    void onFrameNv21(byte[] data, final int w, final int h, long timestamp);
}
