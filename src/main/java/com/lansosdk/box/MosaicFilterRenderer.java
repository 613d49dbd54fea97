/*
 * Keeps one LanSongMosaicRectFilter for its whole life and wraps it in a FilterRenderer2. Callers
 * set the mosaic rectangle and pixel width on the filter, then pass each frame's texture through
 * renderFrame.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongMosaicRectFilter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws a LanSongMosaicRectFilter for LSOMosaicRect; while not enabled the frame passes through.
 */
final class MosaicFilterRenderer {
    public final AtomicBoolean enabled = new AtomicBoolean(false);
    private final LanSongMosaicRectFilter filter;
    private FilterRenderer2 renderer;

    MosaicFilterRenderer() {
        filter = new LanSongMosaicRectFilter();
        renderer = new FilterRenderer2(null, filter);
    }

    LanSongMosaicRectFilter getFilter() {
        return filter;
    }

    void setMosaicRect(float x, float y, float width, float height) {
        filter.setRect(x, y, width, height);
    }

    void setPixelWidth(float pixelWidth) {
        filter.setPixelWidth(pixelWidth);
    }

    float getPixelWidth() {
        return filter.getPixelWidth();
    }

    /**
     * Returns the input texture when the renderer is disabled or after release(). Otherwise it
     * returns the texture id from drawFrame, with a timestamp of 0.
     */
    int renderFrame(int width, int height, int textureId) {
        if (!enabled.get() || renderer == null) {
            return textureId;
        }
        return renderer.drawFrame(width, height, textureId, 0L);
    }

    /**
     * Destroys the renderer only once. Afterwards renderFrame returns its input texture, while the
     * setters keep working on the filter.
     */
    void release() {
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
        }
    }
}
