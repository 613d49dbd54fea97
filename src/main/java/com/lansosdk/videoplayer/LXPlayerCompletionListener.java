/*
 * Single-method callback receiving the VideoPlayer that onCompletion reports on.
 */
package com.lansosdk.videoplayer;

public interface LXPlayerCompletionListener {
    void onCompletion(VideoPlayer player);
}
