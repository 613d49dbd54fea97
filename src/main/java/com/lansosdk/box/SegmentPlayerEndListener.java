package com.lansosdk.box;

final class SegmentPlayerEndListener implements PlayerEndCallback {
    private LSOSegmentPlayerRunnable runnable;

    SegmentPlayerEndListener(LSOSegmentPlayerRunnable runnable
    ) {
        this.runnable = runnable;
    }

    @Override
    public final void onEnd() {
        // Set before handleEnd, so the handler sees the ended state.
        this.runnable.ended.set(true);
        this.runnable.handleEnd();
    }
}
