package com.lansosdk.box;

/**
 * Told by the composition layer's VideoAsset how far its prepare is; the percent is reported as
 * prepare progress of the player.
 */
final class CompositionListener implements ProgressCallback {
    private LSOAexPlayerRunnable runnable;

    CompositionListener(LSOAexPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final boolean onProgress(int percent) {
        runnable.reportProgress(percent, runnable.loadedCount, runnable.readyImageCount);
        return false;
    }
}
