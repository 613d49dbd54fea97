/*
 * Renders one LSOBitmapAsset as a GPU texture layer that crop-fills the composition. The texture
 * is uploaded on the first applyTransform, and the same texture id is reused on every later frame.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class LSOBGBitmapLayer extends LSOLayer{
    private final Object lock = new Object();
    private int textureId = -1;

    private boolean prepared = false;
    private volatile boolean paused = false;
	private LSOBitmapAsset asset;
	private int width;
	private int height;
	private boolean assetLoaded=false;

	public LSOBGBitmapLayer(LSOBitmapAsset asset){
		super(3, null);
		this.asset = asset;
		
		width = this.asset.getWidth();
		height = this.asset.getHeight();
		super.setOriginalSource(null, width, height, 30000000L);
		prepared = false;
	}
	@Override
	protected final int initTransform() {
		super.initTransform();
		assetLoaded=true;
		return 0;
	}
	@Override
	protected final void setForceRender(boolean paused) {
		super.setForceRender(paused);
	}
	@Override
	protected final boolean canProcessOnGpu() {
		return true;
	}
	@Override
	protected final void applyTransform(){
		// Runs initTransform before the first frame if the layer system has not already called it.
		if(!assetLoaded){
			initTransform();
			assetLoaded=true;
		}
        if (textureId == -1) {
            if (asset != null) { 
				initTransform();
				// Uploads only while textureId is -1, so later frames reuse the texture. The asset
				// is then asked to recycle its bitmap, which frees pixels only for file-backed
				// assets.
				textureId = GlHelper.loadTexture(asset.getBitmap(), -1, false);
    			asset.recycle();
            }
            setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        }

		updateRenderState(textureId);
		super.applyTransform();
	}
	@Override
	protected final void releaseResources() {
		super.releaseResources();
	}

	@Override
	public List<Bitmap> getDisplayThumbnailList() {
		// Background layers give no thumbnails; both list methods return a new empty list.
		LSOLog.e("background layer not support thumbnail");
		return new ArrayList<Bitmap>();
	}
	@Override
	public List<Bitmap> getThumbnailListWithCount(int count) {
		return new ArrayList<Bitmap>();
	}
    
	@Override
	public void release() {
		super.release();
	}
}
