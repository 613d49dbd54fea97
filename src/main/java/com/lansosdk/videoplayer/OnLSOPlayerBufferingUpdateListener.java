/*
 * Callback given the VideoPlayer and a buffering percentage as an int.
 */
package com.lansosdk.videoplayer;

public interface OnLSOPlayerBufferingUpdateListener {
    void onBufferingUpdate(VideoPlayer player, int percent);
}
