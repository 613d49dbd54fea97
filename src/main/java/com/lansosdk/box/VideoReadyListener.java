package com.lansosdk.box;

/**
 * Told by a VideoAsset how far its prepare is; the percent is reported as add progress of the
 * layer being added.
 */
final class VideoReadyListener implements ProgressCallback {
    private LSOConcatCompositionRender render;

    VideoReadyListener(LSOConcatCompositionRender render) {
        this.render = render;
    }

    @Override
    public final boolean onProgress(int percent) {
        // Reports the percent together with the render's added and pending asset counts.
        render.notifyAddAssetProgress(percent, render.addedCount, render.pendingCount);
        return false;
    }
}
