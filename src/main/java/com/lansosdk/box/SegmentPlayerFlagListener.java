package com.lansosdk.box;

final class SegmentPlayerFlagListener implements CompletionListener2 {
    private LSOSegmentPlayerRunnable runnable;

    SegmentPlayerFlagListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onComplete() {
        // The background video is decoded: the gate opens and a waiting export may start.
        this.runnable.frameGate.set(true);
        this.runnable.tryStartExport();

    }
}
