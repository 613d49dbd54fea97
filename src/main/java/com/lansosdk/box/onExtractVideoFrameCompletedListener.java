package com.lansosdk.box;

/**
 * Told when ExtractVideoFrame has finished decoding.
 */
public interface onExtractVideoFrameCompletedListener {
    /**
     * v is the ExtractVideoFrame that has finished decoding.
     */
    void onCompleted(ExtractVideoFrame v);
}
