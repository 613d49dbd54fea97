package com.lansosdk.box;

/**
 * SegmentDecoder 解码完成的接口.
 */
interface PlayerEndCallback {
    /**
     * Called once the whole range is decoded without a cancel.
     */
    void onEnd();
}
