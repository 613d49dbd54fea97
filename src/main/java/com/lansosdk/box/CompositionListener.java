package com.lansosdk.box;

/**
 * Told by the composition layer's VideoAsset how far its prepare is; the percent is reported as
 * prepare progress of the player.
 */
final class CompositionListener {
    private LSOAexPlayerRunnable runnable;

    CompositionListener(LSOAexPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    final void onProgress(int percent) {
        runnable.reportProgress(percent, runnable.loadedCount, runnable.readyImageCount);
    }
}
