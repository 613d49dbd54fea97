package com.lansosdk.box;

final class SegmentFrameListener {
    private LSOSegmentPlayerRunnable runnable;

    SegmentFrameListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    /**
     * The decoder has its first frame: the runnable is prepared, and if its surface is set it
     * starts and reports prepare success.
     */
    final void onFrameReady() {
        this.runnable.prepared.set(true);
        if (this.runnable.startIfReady()) {
            this.runnable.sendSuccess();
        }
    }
}
