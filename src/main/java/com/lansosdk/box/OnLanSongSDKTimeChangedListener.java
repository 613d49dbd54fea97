/*
 * Callback handed a timeUs time and an integer percent.
 */
package com.lansosdk.box;

public interface OnLanSongSDKTimeChangedListener {
    void onLanSongSDKTimeChanged(long timeUs, int percent);
}
