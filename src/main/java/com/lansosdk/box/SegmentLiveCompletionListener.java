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
        // A new builder over the same layer source replaces any previous one before the runnable
        // is notified.
        this.runnable.cameraLayerBuilder = new CameraLayerBuilder(
                runnable.layerSource);

        LSOSegmentLiveRunnable.access$800(
                this.runnable, this.listener);
    }
}
