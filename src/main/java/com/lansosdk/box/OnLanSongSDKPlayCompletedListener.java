/*
 * Callback with one method that takes no arguments, for completed playback.
 */
package com.lansosdk.box;

public interface OnLanSongSDKPlayCompletedListener {
    void onLanSongSDKPlayCompleted();
}
