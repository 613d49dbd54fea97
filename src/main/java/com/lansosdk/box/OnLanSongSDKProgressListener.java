/*
 * Callback handed a ptsUs time and an integer percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKProgressListener {
    void onLanSongSDKProgress(long ptsUs, int percent);
}
