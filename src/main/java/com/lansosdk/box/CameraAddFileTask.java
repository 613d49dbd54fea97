/*
 * Registers a just-finished recording segment with LSOCameraRunnable. It adds the pending layer's
 * path and duration to recordFiles and the duration to the running total, then calls
 * notifyRecordReady, updateLayers, releaseLayers and notifyStarted in that order.
 */
package com.lansosdk.box;

final class CameraAddFileTask implements Runnable {
    private LSOCameraRunnable runnable;

    CameraAddFileTask(LSOCameraRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // With no pending layer the task does nothing, including no notifications.
        if (runnable.pendingLayer != null) {
            String path = runnable.pendingLayer.getPath();
            runnable.recordFiles.add(new LSORecordFile(runnable.pendingLayer.getDurationUs(),path));

            runnable.recordedDurationUs += runnable.pendingLayer.getDurationUs();

            LSOCameraRunnable.notifyRecordReady(runnable);
            LSOCameraRunnable.updateLayers(runnable);
            LSOCameraRunnable.releaseLayers(runnable);
            runnable.notifyStarted();
        }
    }
}
