/*
 * Completion callback for the green-matting task. It wraps runnable.greenMattingTask in a
 * FrameExtractLayer, stores it on the camera runnable, and passes the caller's OnAddPathListener
 * to notifyGreenLayerReady.
 */
package com.lansosdk.box;

final class CameraCompletedListener implements OnCompletedListener {
    private LSOCameraRunnable runnable;
    private OnAddPathListener listener;

    CameraCompletedListener(LSOCameraRunnable runnable, OnAddPathListener listener) {
        this.runnable = runnable;
        this.listener = listener;
    }

    @Override
    public void onCompleted(String path) {
        runnable.greenFileLayer = new FrameExtractLayer(runnable.greenMattingTask);
        LSOCameraRunnable.notifyGreenLayerReady(runnable, listener);
    }
}
