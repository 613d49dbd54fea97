/*
 * Callback given the VideoPlayer, its new width and height, and the sample aspect ratio sarNum
 * over sarDen.
 */
package com.lansosdk.videoplayer;

public interface OnLSOPlayerVideoSizeChangedListener {
    void onVideoSizeChanged(VideoPlayer player, int width, int height, int sarNum, int sarDen);
}
