/*
 * Camera layer that draws a bitmap texture, built first from the asset and later replaced through
 * switchBitmap. switchBitmap only records the new bitmap under switchLock; drawLayer deletes the
 * old texture and uploads the pending one. isRenderDisabled blocks callers until initLayer has
 * marked the layer ready.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * Camera layer that shows a bitmap, which can be switched at runtime.
 */
public final class BitmapCamLayer extends LSOCamLayer {
    private final Object lock = new Object();
    private int textureId = -1;
    private Bitmap bitmap = null;
    private boolean started = false;
    private volatile boolean ready = false;
    private int width;
    private int height;
    private BitmapAsset asset;
    private Object frameLock = new Object();
    private Bitmap pendingBitmap = null;
    private boolean hasPending;
    /**
     * Passed to GlHelper.loadTexture as its recycle argument for the pending bitmap.
     */
    private boolean pendingRecycle = true;
    private Object switchLock = new Object();

    public BitmapCamLayer(BitmapAsset asset) {
        super(3);
        this.asset = asset;
        this.width = this.asset.getWidth();
        this.height = this.asset.getHeight();
        super.setOriginalSource((String)null, this.width, this.height, 3000000L);
        super.setLooping(true);
        this.started = false;
    }

    @Override
    protected final int initLayer() {
        super.initLayer();
        if (this.scaleType == LSOScaleType.NONE) {
            this.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        }

        synchronized(this.frameLock) {
            this.ready = true;
            this.frameLock.notify();
            return 0;
        }
    }

    @Override
    protected final boolean isRenderDisabled() {
        synchronized(this.frameLock) {
            // Interrupts are ignored and the wait resumes, so this returns only after initLayer
            // has run, and then always returns true.
            while(!this.ready) {
                try {
                    this.frameLock.wait();
                } catch (InterruptedException e) {
                }
            }

            return this.ready;
        }
    }

    @Override
    public final void switchBitmap(Bitmap bitmap, boolean recycle) {
        synchronized(this.switchLock) {
            this.pendingBitmap = bitmap;
            this.hasPending = true;
            this.pendingRecycle = recycle;
        }
    }

    @Override
    protected final void drawLayer() {
        synchronized(this.switchLock) {
            // A pending switch with a null bitmap stays flagged and changes nothing. The layer
            // size follows the new bitmap.
            if (this.hasPending && this.pendingBitmap != null) {
                this.width = this.pendingBitmap.getWidth();
                this.height = this.pendingBitmap.getHeight();
                int[] textureIds = new int[1];
                textureIds[0] = this.textureId;
                GlUtils.deleteTextures(1, textureIds);
                this.textureId = GlHelper.loadTexture(this.pendingBitmap, -1, this.pendingRecycle);
                this.hasPending = false;
            }
        }

        // Used only while no texture exists; once a switched bitmap is loaded, the asset is not
        // read again.
        if (this.textureId == -1 && this.asset != null) {
            this.bitmap = this.asset.getBitmap();
            this.textureId = GlHelper.loadTexture(this.bitmap, -1, false);
            this.asset.releaseBitmap();
        }

        super.prepareFrameBuffers(this.textureId);
        super.drawLayer();
    }

    @Override
    protected final void onDeactivated() {
        super.onDeactivated();
        // Resetting to -1 makes the next drawLayer upload the asset's bitmap again, not the last
        // switched one.
        GlHelper.deleteTexture(this.textureId);
        this.textureId = -1;
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
    }
}
