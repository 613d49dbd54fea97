package com.lansosdk.box;

final class SegmentLiveCompletionListener implements OnCompletedListener {
    private LSOSegmentLiveRunnable runnable;
    private OnAddPathListener listener;

    SegmentLiveCompletionListener(LSOSegmentLiveRunnable runnable, OnAddPathListener callback) {
        this.runnable = runnable;
        this.listener = callback;
    }

    @Override
    public final void onCompleted(String recordPath) {
        // A new layer over the same extractor replaces any pending one before the runnable is
        // notified.
        this.runnable.pendingLayer = new FrameExtractLayer(
                runnable.frameExtractor);

        this.runnable.attachVideoLayer(
                this.listener, false);
    }
}
