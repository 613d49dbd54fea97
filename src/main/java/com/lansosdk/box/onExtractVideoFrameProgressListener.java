package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * Receives each frame ExtractVideoFrame extracts, with its time in microseconds.
 */
public interface onExtractVideoFrameProgressListener {
    /**
     * Called once per extracted frame; ptsUS is in microseconds.
     */
    void onExtractBitmap(Bitmap bmp, long ptsUS);
}
