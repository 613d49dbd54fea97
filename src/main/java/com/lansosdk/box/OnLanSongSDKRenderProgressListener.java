/*
 * Callback handed a ptsUs render time and an integer percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKRenderProgressListener {
    void onLanSongSDKRenderProgress(long ptsUs, int percent);
}
