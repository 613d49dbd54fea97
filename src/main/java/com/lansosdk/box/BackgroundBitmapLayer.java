/*
 * Layer that draws one still bitmap as a background, scaled with CROP_FILL_COMPOSITION. On first
 * use applyTransform uploads the asset's bitmap to a texture and releases the asset's bitmap. From
 * then on it hands that texture to the base class on each call, until releaseResources deletes it.
 */
package com.lansosdk.box;

import android.content.Context;

public final class BackgroundBitmapLayer extends LSOLayer {
    private final Object lock = new Object();
    private int textureId = -1;
    private boolean initialized = false;
    private volatile boolean ready = false;
    private int width;
    private int height;
    private BitmapAsset asset;
    private boolean started = false;

    public BackgroundBitmapLayer(BitmapAsset asset, Context context) {
        super(3, context);
        this.asset = asset;
        this.width = this.asset.getWidth();
        this.height = this.asset.getHeight();
        super.setOriginalSource((String)null, this.width, this.height, 30000000L);
        this.initialized = false;
    }

    @Override
    protected final int initTransform() {
        super.initTransform();
        this.started = true;
        return 0;
    }

    @Override
    protected final boolean canProcessOnGpu() {
        return true;
    }

    @Override
    protected final void applyTransform() {
        // initTransform sets started as well, so this branch runs only if no initTransform call
        // came before the first applyTransform.
        if (!this.started) {
            this.initTransform();
            this.started = true;
        }

        // The texture is built on the first frame and kept until the layer's resources are
        // released.
        if (this.textureId == -1) {
            // With no asset the texture id stays -1, and this block is retried on every call.
            if (this.asset != null) {
                this.initTransform();
                this.textureId = GlHelper.loadTexture(this.asset.getBitmap(), -1, false);
                this.asset.releaseBitmap();
            }
            this.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        }

        super.updateRenderState(this.textureId);
        super.applyTransform();
    }

    @Override
    protected final void drawFilters() {
        super.drawFilters();
    }

    @Override
    public final void getThumbnailAsync(OnLanSongSDKThumbnailBitmapListener listener) {
        // Thumbnails are not offered: the listener is told at once that the request failed.
        LSOLog.e("getThumbnailAsync error. bgBitmapLayer not support.");
        listener.onCompleted(false);
    }

    @Override
    protected final void setForceRender(boolean force) {
        super.setForceRender(force);
    }

    @Override
    public final void releaseResources() {
        super.releaseResources();
        // The texture is deleted when the layer's resources are released.
        if (this.textureId != -1) {
            GlHelper.deleteTexture(this.textureId);
            // Resetting to -1 makes the next applyTransform build the texture again from the
            // asset.
            this.textureId = -1;
        }
    }
}
