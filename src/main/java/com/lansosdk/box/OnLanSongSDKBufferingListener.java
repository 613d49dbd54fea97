/*
 * Callback with one method that is handed an integer buffering percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKBufferingListener {
    void onLanSongSDKBuffering(int percent);
}
