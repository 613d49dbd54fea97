package com.lansosdk.box;

final class GreenMattingCallback implements OnCompletedListener {
    private LSOCameraLandScapeRunnable runnable;
    private OnAddPathListener listener;

    GreenMattingCallback(LSOCameraLandScapeRunnable runnable, OnAddPathListener listener) {
        this.runnable = runnable;
        this.listener = listener;
    }

    /**
     * The extracted frames become the pending layer, which is then added as a green-matte layer.
     */
    @Override
    public void onCompleted(String path) {
        // pendingLayer is assigned first, so it is already in place when addGreenFileLayer runs
        // with the same listener.
        runnable.pendingLayer = new FrameExtractLayer(runnable.greenMattingTask);
        runnable.addGreenFileLayer(listener, true);
    }
}
