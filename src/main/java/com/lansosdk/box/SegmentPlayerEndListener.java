package com.lansosdk.box;

final class SegmentPlayerEndListener implements PlayerEndCallback {
    private LSOSegmentPlayerRunnable runnable;

    SegmentPlayerEndListener(LSOSegmentPlayerRunnable runnable
    ) {
        this.runnable = runnable;
    }

    @Override
    public final void onEnd() {
        // The decoder has captured the whole range: set before tryStartExport, so an export
        // asked for can start.
        this.runnable.exportReady.set(true);
        this.runnable.tryStartExport();
    }
}
