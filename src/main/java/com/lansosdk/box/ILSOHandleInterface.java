package com.lansosdk.box;

/**
 * Receives a render's progress, completion and errors directly instead of through a Handler.
 */
public interface ILSOHandleInterface {
    /**
     * Called as a render advances, with its time in microseconds and the percent done.
     */
    void onLSOProgress(long currentTimeUs, int percent);

    void onLSOCompleted(String outputPath);

    void onLSOError(int code);
}
