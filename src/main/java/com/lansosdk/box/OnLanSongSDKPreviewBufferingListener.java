/*
 * Callback handed a boolean telling whether the preview is buffering.
 */
package com.lansosdk.box;

public interface OnLanSongSDKPreviewBufferingListener {
    void onLanSongSDKBuffering(boolean buffering);
}
