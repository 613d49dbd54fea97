package com.lansosdk.box;

/**
 * A frame read back from the pad while it runs; type 1 means the frame is a Bitmap.
 */
public interface onDrawPadOutFrameListener {
    /**
     * Check type before casting frame. ptsUs is in microseconds.
     */
    void onDrawPadOutFrame(DrawPad drawPad, Object frame, int type, long ptsUs);
}
