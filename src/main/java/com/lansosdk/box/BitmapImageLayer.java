/*
 * Layer that draws a still bitmap from a BitmapAsset, can replace it at runtime, and supplies
 * thumbnails for a timeline. applyTransform uploads the asset's bitmap, downscaled when a side
 * exceeds 4096, and drawFilters deletes that texture again after drawing, so it is rebuilt on each
 * applyTransform. A bitmap given to switchBitmapWithRecycle is uploaded by the next applyTransform
 * and kept from then on. canProcessOnGpu waits for initTransform to mark the layer ready.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bitmap image layer, displays a bitmap image as a layer.
 */
public final class BitmapImageLayer extends LSOLayer {
    private final Object lock = new Object();
    private int textureId = -1;
    private boolean initialized = false;
    private volatile boolean ready = false;
    private int width;
    private int height;
    private BitmapAsset asset;
    private Bitmap thumbnailBitmap = null;
    private Object pendingLock = new Object();
    private Bitmap pendingBitmap;
    private boolean pendingRecycle = false;
    private AtomicBoolean hasPending = new AtomicBoolean(false);
    /**
     * Downscaled copy of an oversized source, kept until the next rebuild of an oversized source
     * or until releaseResources.
     */
    private Bitmap scaledBitmap;
    /**
     * Set once a switched bitmap is on the texture; drawFilters then keeps the texture instead of
     * deleting it.
     */
    private boolean usingPending = false;
    private List<Bitmap> thumbnails = null;
    private long thumbnailVersion = 0L;

    public BitmapImageLayer(BitmapAsset asset, int layerType, Context context) {
        super(layerType, context);
        this.asset = asset;
        this.width = this.asset.getWidth();
        this.height = this.asset.getHeight();
        super.setOriginalSource(asset.getPath(), this.width, this.height, 3000000L);
        this.initialized = false;
    }

    @Override
    protected final int initTransform() {
        super.initTransform();
        int layerWidth = this.width;
        int layerHeight = this.height;
        // Applies only when no scale type was chosen: a bitmap that fits inside the view is drawn
        // at its own size, and a larger one with VIDEO_SCALE_TYPE.
        if (this.scaleType == LSOScaleType.NONE) {
            if (layerWidth <= this.viewWidth && layerHeight <= this.viewHeight) {
                this.setScaleType(LSOScaleType.ORIGINAL);
            } else {
                this.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
            }
        }

        synchronized(this.lock) {
            this.ready = true;
            this.lock.notify();
            return 0;
        }
    }

    @Override
    public final void switchBitmapWithRecycle(Bitmap bitmap, boolean recycle) {
        synchronized(this.pendingLock) {
            this.pendingBitmap = bitmap;
            this.pendingRecycle = recycle;
            this.hasPending.set(true);
        }
    }

    @Override
    protected final boolean canProcessOnGpu() {
        synchronized(this.lock) {
            // Waits at most one second for initTransform, then returns whether the layer is ready.
            if (!this.ready) {
                try {
                    this.lock.wait(1000L);
                } catch (Exception e) {
                    LSOLog.e(" layer wait init time out...500");
                }
            }

            return this.ready;
        }
    }

    @Override
    protected final void setForceRender(boolean force) {
    }

    @Override
    protected final void applyTransform() {
        if (this.textureId == -1) {
            Bitmap source;
            // Example: a 6000x4000 source exceeds 4096 and, being wider, goes to
            // TimeUtil.fitInside with 1088 and 1920; the previous scaled copy is recycled first.
            if ((source = this.asset.getBitmap()).getWidth() > 4096 || source.getHeight() > 4096) {
                Vector2 size;
                if (source.getWidth() > source.getHeight()) {
                    size = TimeUtil.fitInside(source.getWidth(), source.getHeight(), 1088, 1920);
                } else {
                    size = TimeUtil.fitInside(source.getWidth(), source.getHeight(), 1920, 1088);
                }

                if (this.scaledBitmap != null) {
                    this.scaledBitmap.recycle();
                }
                this.scaledBitmap = Bitmap.createScaledBitmap(source, (int)size.x, (int)size.y, true);
            }

            try {
                if (this.scaledBitmap != null) {
                    this.textureId = GlHelper.loadTexture(this.scaledBitmap, -1, false);
                } else {
                    this.textureId = GlHelper.loadTexture(this.asset.getBitmap(), -1, false);
                }
            } catch (Exception e) {
                // If the upload fails, the texture id stays -1 and the next call tries again. When
                // the source is within 4096 on both sides, that retry uploads the scaled copy made
                // here.
                LSOLog.e("load texture error.", e);
                Vector2 size;
                if (source.getWidth() > source.getHeight()) {
                    size = TimeUtil.fitInside(source.getWidth(), source.getHeight(), 1088, 1920);
                } else {
                    size = TimeUtil.fitInside(source.getWidth(), source.getHeight(), 1920, 1088);
                }

                this.scaledBitmap = Bitmap.createScaledBitmap(source, (int)size.x, (int)size.y, true);
            }

            // Releasing recycles the asset's bitmap only if the asset owns it; otherwise the next
            // rebuild gets the same bitmap back.
            this.asset.releaseBitmap();
        }

        synchronized(this.pendingLock) {
            // A recycled or null pending bitmap is skipped and stays pending. The new texture
            // replaces the current one and is kept across frames.
            if (this.hasPending.get() && this.pendingBitmap != null && !this.pendingBitmap.isRecycled()) {
                GlHelper.deleteTexture(this.textureId);
                this.textureId = GlHelper.loadTexture(this.pendingBitmap, -1, this.pendingRecycle);
                this.hasPending.set(false);
                this.pendingBitmap = null;
                this.usingPending = true;
            }
        }

        super.updateRenderState(this.textureId);
        super.applyTransform();
    }

    @Override
    protected final void drawFilters() {
        super.drawFilters();
        if (this.textureId != -1 && !this.usingPending) {
            GlHelper.deleteTexture(this.textureId);
            this.textureId = -1;
        }

    }

    @Override
    public final void getThumbnailAsync(OnLanSongSDKThumbnailBitmapListener listener) {
        // The list is rebuilt only when flagged, when it does not exist yet, or when
        // thumbnailDurationUs has changed since the last build; otherwise the cached entries are
        // sent again.
        if (this.needsUpdateFlag.get() || this.thumbnails == null || this.thumbnailVersion != this.thumbnailDurationUs) {
            new ArrayList<Bitmap>();
            if ((this.thumbnailBitmap == null || this.thumbnailBitmap.isRecycled()) && this.asset != null) {
                // The thumbnail is scaled and cropped with a 192 by 192 target, made once and
                // reused; the asset's bitmap is then released.
                this.thumbnailBitmap = TimeUtil.scaleCropBitmap(this.asset.getBitmap(), 192, 192);
                this.asset.recycleBitmap();
            }

            if (this.thumbnailBitmap == null) {
                LSOLog.e("get  thumbnail error . input asset is null");
            }

            Bitmap thumbnail;
            if ((thumbnail = this.thumbnailBitmap) != null) {
                float seconds;
                // Example: 3500000 us gives 3.5 s and wholeSeconds 3, so three full entries, and a
                // fraction of 0.5 then adds one crop half the thumbnail's width. Below one second
                // there is still one full entry.
                int wholeSeconds = (int)(seconds = this.thumbnailDurationUs / 1000000.0F);
                float fraction = TimeUtil.fractionalPart(seconds);
                if (this.thumbnails == null) {
                    this.thumbnails = new ArrayList<>();
                }

                this.thumbnails.clear();
                this.thumbnails.add(thumbnail);
                for (int index = 1; index < wholeSeconds; index++) {
                    this.thumbnails.add(thumbnail);
                }

                // One narrower thumbnail covers the remaining part of a second
                if (fraction >= 0.05F) {
                    Bitmap partial = TimeUtil.cropBitmap(thumbnail, (int)(thumbnail.getWidth() * fraction), thumbnail.getHeight());
                    this.thumbnails.add(partial);
                }
            }

            this.thumbnailVersion = this.thumbnailDurationUs;
            this.needsUpdateFlag.set(false);
        }

        TimeUtil.isThumbnailWidthWrong(this.thumbnails, this.thumbnailDurationUs);

        for (Bitmap bitmap : this.thumbnails) {
            listener.onThumbnailBitmap(bitmap);
        }

        listener.onCompleted(true);
    }

    @Override
    public final List<Bitmap> getThumbnailListWithCount(int count) {
        // Returns count references to the same thumbnail, or an empty list when none can be made.
        // Unlike getThumbnailAsync, it leaves the asset's bitmap in place.
        ArrayList list = new ArrayList();
        if ((this.thumbnailBitmap == null || this.thumbnailBitmap.isRecycled()) && this.asset != null) {
            this.thumbnailBitmap = TimeUtil.scaleCropBitmap(this.asset.getBitmap(), 192, 192);
        }

        if (this.thumbnailBitmap != null) {
            for(int index = 0; index < count; ++index) {
                list.add(this.thumbnailBitmap);
            }
        }

        return list;
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
        // Clearing usingPending first lets drawFilters delete the texture, including a switched
        // one.
        this.usingPending = false;
        this.drawFilters();
        if (this.scaledBitmap != null) {
            this.scaledBitmap.recycle();
            this.scaledBitmap = null;
        }

    }
}
