/*
 * Callback given the VideoPlayer with error codes what and extra, returning a boolean.
 */
package com.lansosdk.videoplayer;

public interface OnLSOPlayerErrorListener {
    boolean onError(VideoPlayer player, int what, int extra);
}
