/*
 * Callback with one method that is handed the destination video path.
 */
package com.lansosdk.box;

public interface OnLanSongSDKCompletedListener {
    void onLanSongSDKCompleted(String dstVideo);
}
