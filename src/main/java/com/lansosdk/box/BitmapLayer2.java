/*
 * Shows a still image as a layer in one of two modes. Built from a Bitmap, it draws either a plain
 * texture or, when caching is requested, frames from a page-curl renderer driven by the time since
 * the layer's start; this mode draws nothing when TimeUtil.isBookPageEnabled() is false. Built
 * from a BitmapAsset, it uploads the asset's bitmap once and can reuse another texture while force
 * rendering is on. initTransform() sets the scale type and signals the lock that canProcessOnGpu()
 * waits on. drawFilters() and releaseResources() free the GL textures.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public final class BitmapLayer2 extends LSOLayer {

	private Bitmap bitmap;
	private int width, height, textureId = -1;

	private FilterRenderer2 bitmapRenderer;

	private final boolean cacheFrames;

	PageCurlFilter textureLoader = new PageCurlFilter();

	private final Object lock = new Object();
	private volatile boolean ready = false;
	private Context context;

    private BitmapAsset videoSource;
    private int videoWidth;
    private int videoHeight;
    private int bitmapTexture = -1;
    private boolean frameReady = false;

    private int externalTexture = -1;

	/**
	 * In bitmap mode the size comes from the bitmap, and cache picks the page-curl renderer over a
	 * plain texture in applyTransform().
	 */
	public BitmapLayer2(Bitmap bitmap, long info, boolean cache,Context ctx) {
		super(10, ctx);
		this.context=ctx;
		this.bitmap = bitmap;

		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();

		super.setOriginalSource(null, width, height, info);

		cacheFrames = cache;
	}

    /**
     * In asset mode the base gets the asset's path and Long.MAX_VALUE, and caching is off.
     */
    public BitmapLayer2(BitmapAsset originalVideoSource, Context context) {
        super(3, context);
        this.context=context;
        this.videoSource = originalVideoSource;
        this.videoWidth = this.videoSource.getWidth();
        this.videoHeight = this.videoSource.getHeight();

        super.setOriginalSource(originalVideoSource.getPath(), videoWidth,
                videoHeight, Long.MAX_VALUE);
        this.frameReady = false;
        cacheFrames = false;
    }

	@Override
	protected final int initTransform() {
		super.initTransform();
		// Bitmap mode always fills the composition. Asset mode with no scale type set uses
		// ORIGINAL when the asset fits in the view (640x480 in a 1080x1920 view, for example) and
		// VIDEO_SCALE_TYPE otherwise.
		if (videoSource == null) {
			setScaleType(LSOScaleType.FILL_COMPOSITION);
		} else if (this.scaleType == LSOScaleType.NONE) {
            if (videoWidth <= this.viewWidth && videoHeight <= this.viewHeight)
                this.setScaleType(LSOScaleType.ORIGINAL);
            else
                this.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        }
		// Wakes a thread waiting in canProcessOnGpu().
		synchronized (lock) {
			ready = true;
			lock.notify();
		}
		return 0;
	}

	@Override
	public final void setStartTimeOfComp(long startTimeUs) {
		super.setStartTimeOfComp(startTimeUs);

	}

	public final void resetPageCurl() {
		if (textureLoader != null) {
			textureLoader.reset();
		}
	}

	@Override
	protected final boolean canProcessOnGpu() {
		synchronized (lock) {
			try {
				// Waits at most 1000 ms, once, for initTransform(). The result may still be false
				// after the wait.
				if (!ready) lock.wait(1000);
			} catch (Exception e) {
				LSOLog.e(" layer wait init time out...500");
			}
		}
		return ready;
	}

	@Override
	protected final void setForceRender(boolean forceRender) {
		// Only asset mode reacts here. The cached external texture and the uploaded bitmap texture
		// are dropped, so applyTransform() starts again from the asset.
		if (videoSource == null) {
			return;
		}
        super.setForceRender(forceRender);
        externalTexture = -1;

        GlHelper.deleteTexture(bitmapTexture);
        bitmapTexture = -1;
	}

	@Override
	protected final void refreshTexture() {
        if (videoSource != null && forceRenderFlag.get()) {
            // Under force render, the first call takes textureId as the external texture and later
            // calls draw it through textureIO. The base refreshTexture() still runs afterwards in
            // both cases.
            if (externalTexture == -1) {
                externalTexture=textureId;
                super.refreshTexture();

            } else {
                textureIO.drawTexture(externalTexture);
            }
        }
        super.refreshTexture();
    }

	@Override
	protected final void applyTransform() {
		if (videoSource != null) {
	        // With force render on and an external texture set, the asset is neither uploaded nor
	        // transformed here.
	        if (forceRenderFlag.get() && externalTexture != -1) {
	            return;
	        }
	        if (bitmapTexture == -1) {
	            bitmapTexture = GlHelper.loadTexture(videoSource.getBitmap(), -1,false);
	        }

	        super.updateRenderState(bitmapTexture);
	        super.applyTransform();
	        return;
		}
		// Bitmap mode draws nothing when this check fails; the failure is reported first.
		if (!TimeUtil.isBookPageEnabled()) {
			TimeUtil.reportBookPageAuthFailed();
			return;
		}

		// The texture or renderer is set up once. With caching, textureId stays -1 until the
		// renderer draws.
		if (textureId == -1) {
			if (cacheFrames) {
				textureLoader.setPageBitmap(bitmap);
				if (bitmapRenderer == null) {
					bitmapRenderer = new FilterRenderer2(context, textureLoader);
				}
				
			}
			else {
				textureId = GlHelper.loadTexture(bitmap, -1, false);
			}
		}

		if (bitmapRenderer != null) {
			// The renderer gets time relative to the layer's start: a current time of 5,000,000 us
			// with a start of 2,000,000 us gives 3,000,000 us. Its output replaces textureId on
			// every frame.
			textureId = bitmapRenderer.drawFrame(originalWidth, originalHeight, 0, currentTimeUs - getStartTimeOfComp());
		}
		updateRenderState(textureId);
		super.applyTransform();
	}

	@Override
	protected final void drawFilters() {
		// Frees what applyTransform() set up: the asset texture, then either the renderer (with
		// caching) or the plain texture. The next applyTransform() rebuilds them.
		super.drawFilters();
        if(bitmapTexture!=-1) {
			GlHelper.deleteTexture(bitmapTexture);
			bitmapTexture = -1;
		}
		if (textureId != -1) {
			if (cacheFrames) {
				if (bitmapRenderer != null) {
					bitmapRenderer.destroy();
					bitmapRenderer = null;
				}
			}
			else {
				GlHelper.deleteTexture(textureId);
			}
			textureId = -1;
		}
	}

	@Override
	public final void getThumbnailAsync(OnLanSongSDKThumbnailBitmapListener listener) {

	}

	@Override
	public final List<Bitmap> getThumbnailListWithCount(int count) {

		return null;
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		// Asset mode frees its textures through drawFilters(). The renderer is destroyed in either
		// mode.
		if (videoSource != null) {
	        drawFilters();
		}
		if (bitmapRenderer != null) {
			bitmapRenderer.destroy();
			bitmapRenderer = null;
		}
	}

}
