/*
 * Single-method callback receiving the VideoPlayer that onPrepared reports on.
 */
package com.lansosdk.videoplayer;

public interface PlayerPreparedListener {
    void onPrepared(VideoPlayer player);
}
