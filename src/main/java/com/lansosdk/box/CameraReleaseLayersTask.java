/*
 * Releases each LSOCamAudioLayer held by the camera runnable and then clears the list, all under
 * recordLock.
 */
package com.lansosdk.box;

final class CameraReleaseLayersTask implements Runnable {
    private LSOCameraRunnable runnable;

    CameraReleaseLayersTask(LSOCameraRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (runnable.recordLock) {
            for (LSOCamAudioLayer audio : runnable.audioLayers) {
                audio.release();
            }
            runnable.audioLayers.clear();
        }
    }
}
