package com.lansosdk.box;

/**
 * Passes the load progress of one template image on to the player, with how many of the ready
 * images have started loading.
 */
final class AexLoadListener implements ProgressCallback {
    private final LSOAexPlayerRunnable runnable;

    AexLoadListener(LSOAexPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean onProgress(int percent) {
        runnable.reportProgress(percent, runnable.loadedCount, runnable.readyImageCount);
        return false;
    }
}
