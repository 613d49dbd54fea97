/*
 * Single-method callback receiving the VideoPlayer once onSeekComplete is called.
 */
package com.lansosdk.videoplayer;

public interface OnLSOPlayerSeekCompleteListener {
    void onSeekComplete(VideoPlayer player);
}
