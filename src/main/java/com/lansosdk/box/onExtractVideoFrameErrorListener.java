package com.lansosdk.box;

/**
 * Told when ExtractVideoFrame fails.
 */
public interface onExtractVideoFrameErrorListener {
    /**
     * Only the extractor is passed; no error code is given.
     */
    void onError(ExtractVideoFrame v);
}
