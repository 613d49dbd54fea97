/*
 * Callback given the MediaPool and its current time in microseconds.
 */
package com.lansosdk.box;

public interface onMediaPoolProgressListener {
    void onProgress(MediaPool mediaPool, long currentTimeUs);
}
