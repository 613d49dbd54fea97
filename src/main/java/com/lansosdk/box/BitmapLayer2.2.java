package com.lansosdk.box;

import android.content.Context;

public final class BitmapLayer2 extends LSOLayer {

    private BitmapAsset videoSource;
    private int videoWidth;
    private int videoHeight;
    private int bitmapTexture = -1;
    private boolean frameReady = false;

    private int externalTexture = -1;
    private final Object lock = new Object();
    private volatile boolean initDone = false;
	
    @Override
    protected final boolean canProcessOnGpu() {
        synchronized (lock) {
            initDone = false;
            try {
                // Waits up to 1 s for initTransform to signal. Returns false on timeout; the log
                // text says 500.
                this.lock.wait(1000);
            } catch (Exception e) {
                LSOLog.e(" layer wait init time out...500");
            }
        }
        return this.initDone;
    }

    @Override
    protected final int initTransform() {
        super.initTransform();

        int videoW = this.videoWidth;
        int videoH = this.videoHeight;

        if (this.scaleType == LSOScaleType.NONE) {
            // ORIGINAL is used only when the bitmap fits inside the view in both dimensions.
            if (videoW <= this.viewWidth && videoH <= this.viewHeight)
                this.setScaleType(LSOScaleType.ORIGINAL);
            else
                this.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        }
        synchronized (this.lock) {
            this.initDone = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    protected final void applyTransform() {
        // While rendering, once an external texture is bound, the bitmap upload and state update
        // are skipped.
        if (isRendering.get() && externalTexture != -1) {
            return;
        }
        if (bitmapTexture == -1) {
            bitmapTexture = GlHelper.loadTexture(videoSource.getBitmap(), -1,false);
        }

        super.updateRenderState(bitmapTexture);
        super.applyTransform();
	}

	@Override
	protected final void refreshTexture() {
        // The first render call takes the current texture id as the external texture; later calls
        // reapply it to textureIO. In both cases super.refreshTexture runs afterwards, and on the
        // first call it runs twice.
        if (isRendering.get()) {
            if (externalTexture == -1) {
                externalTexture=textureId;
                super.refreshTexture();

            } else {
                textureIO.setTexture(externalTexture);
            }
        }
        super.refreshTexture();
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
        drawFilters();
    }

    @Override
    protected final void setForceRender(boolean forceRender) {
        super.setForceRender(forceRender);
        // The bitmap texture is deleted so applyTransform uploads it again.
        externalTexture = -1;

        GlHelper.deleteTexture(bitmapTexture);
        bitmapTexture = -1;
    }

    @Override
    protected final void drawFilters() {
        super.drawFilters();

        if(bitmapTexture!=-1) {
			GlHelper.deleteTexture(bitmapTexture);
			bitmapTexture = -1;
		}
    }
    public BitmapLayer2(BitmapAsset originalVideoSource, Context context) {
        super(3, context);
        this.videoSource = originalVideoSource;
        this.videoWidth = this.videoSource.getWidth();
        this.videoHeight = this.videoSource.getHeight();

        super.setAssetInfo(originalVideoSource.deleteFiles(), videoWidth,
                videoHeight, Long.MAX_VALUE);
        this.frameReady = false;
    }
}
