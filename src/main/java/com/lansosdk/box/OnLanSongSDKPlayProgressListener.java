/*
 * Callback handed a ptsUs time and an integer play percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKPlayProgressListener {
    void onLanSongSDKPlayProgress(long ptsUs, int percent);
}
