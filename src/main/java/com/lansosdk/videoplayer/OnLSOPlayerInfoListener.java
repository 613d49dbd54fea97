/*
 * Callback given the VideoPlayer with info codes what and extra, returning a boolean.
 */
package com.lansosdk.videoplayer;

public interface OnLSOPlayerInfoListener {
    boolean onInfo(VideoPlayer player, int what, int extra);
}
