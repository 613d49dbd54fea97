package com.lansosdk.box;

final class SegmentProgressListener {
    private LSOSegmentPlayerRunnable runnable;

    SegmentProgressListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    final void onProgress(long timeUs) {
        this.runnable.notifyProgress(timeUs);
    }
}
