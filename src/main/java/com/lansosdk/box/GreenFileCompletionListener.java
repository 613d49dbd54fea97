/*
 * Completion callback used by LSOCameraLiveRunnable when green-matting decoding finishes. It
 * builds a FrameExtractLayer from the runnable's greenMattingTask and stores it as greenFileLayer.
 * The layer is assigned before onGreenFileDecoded runs, so that call finds it on the runnable.
 */
package com.lansosdk.box;

final class GreenFileCompletionListener implements OnCompletedListener {
    private LSOCameraLiveRunnable runnable;
    private OnAddPathListener listener;

    GreenFileCompletionListener(LSOCameraLiveRunnable runnable, OnAddPathListener listener) {
        this.runnable = runnable;
        this.listener = listener;
    }

    @Override
    public void onCompleted(String path) {
        runnable.greenFileLayer = new FrameExtractLayer(runnable.greenMattingTask);
        LSOCameraLiveRunnable.onGreenFileDecoded(runnable, listener);
    }
}
