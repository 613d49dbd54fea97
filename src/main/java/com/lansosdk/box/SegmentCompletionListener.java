package com.lansosdk.box;

final class SegmentCompletionListener {
    private LSOSegmentPlayerRunnable runnable;

    SegmentCompletionListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    /**
     * The decoder has captured the whole range, so an export asked for can start.
     */
    final void onCompleted() {
        this.runnable.exportReady.set(true);
        this.runnable.tryStartExport();
    }
}
