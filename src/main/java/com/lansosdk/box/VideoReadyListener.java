package com.lansosdk.box;

/**
 * Told by a VideoAsset how far its prepare is; the percent is reported as add progress of the
 * layer being added.
 */
final class VideoReadyListener {
    private LSOConcatCompositionRender render;

    VideoReadyListener(LSOConcatCompositionRender render) {
        this.render = render;
    }

    final void onProgress(int percent) {
        render.sendAddProgress(percent, render.addedCount, render.pendingCount);
    }
}
