package com.lansosdk.box;

final class SegmentPlayerFlagListener implements CompletionListener2 {
    private LSOSegmentPlayerRunnable runnable;

    SegmentPlayerFlagListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onComplete() {
        // Only records completion. Nothing else is triggered from this callback.
        this.runnable.completed.set(true);

    }
}
