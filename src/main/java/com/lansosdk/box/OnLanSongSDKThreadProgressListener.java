/*
 * Callback handed a ptsUs time and an integer percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKThreadProgressListener {
    void onLanSongSDKProgress(long ptsUs, int percent);
}
