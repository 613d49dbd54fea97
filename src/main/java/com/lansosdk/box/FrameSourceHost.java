package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * The extractor an EglFrameSource decodes for: it says whether decoding goes on, gives the
 * video's displayed size and takes each frame read back.
 */
interface FrameSourceHost {

    boolean isRunning();

    void onFrame(Bitmap bitmap, long pts);

    /** Width as displayed, after the track's rotation. */
    int getDisplayWidth();

    /**
     * Height as displayed, after the track's rotation, like getDisplayWidth.
     */
    int getDisplayHeight();
}
