package com.lansosdk.box;

final class SegmentFrameListener {
    private LSOSegmentPlayerRunnable runnable;

    SegmentFrameListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    /**
     * The decoder has its first frame: the runnable is prepared, and if its surface is set it
     * starts; its GL thread reports prepare success (message 324).
     */
    final void onFrameReady() {
        // Set before startIfReady(), so that call sees the decoder as prepared.
        this.runnable.prepared.set(true);
        this.runnable.startIfReady();
    }
}
