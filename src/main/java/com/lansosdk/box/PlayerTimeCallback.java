package com.lansosdk.box;

/**
 * SegmentDecoder 解码进度的接口.
 */
interface PlayerTimeCallback {
    /**
     * Called for each decoded frame with its time from the start of the range, in microseconds.
     */
    void onTimeChanged(long timeUs);
}
