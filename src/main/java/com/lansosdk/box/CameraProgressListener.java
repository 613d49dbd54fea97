/*
 * Forwards an OnProgressListener progress report to LSOCameraRunnableCallback.notifyStatus,
 * passing only the percent and not the duration.
 */
package com.lansosdk.box;

final class CameraProgressListener implements OnProgressListener {
    private LSOCameraRunnableCallback runnable;

    CameraProgressListener(LSOCameraRunnableCallback runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onProgress(long durationUs, int percent) {
        runnable.notifyStatus(percent);
    }

}
