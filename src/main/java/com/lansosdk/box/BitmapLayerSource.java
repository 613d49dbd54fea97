/*
 * Shows one bitmap as a layer with a default duration of three seconds. The constructor passes the
 * bitmap through ensureEvenSize and sizes the layer to it, and prepareRender picks the scale type.
 * On its first call, applyEffects uploads the bitmap to a GL texture, and it hands that texture to
 * the base layer on every frame.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 把Bitmap对象转换成一个图层.
 */
public final class BitmapLayerSource extends BaseLayer {

	public BitmapLayerSource(Bitmap bitmap) {
		super(3);

		bitmap = TimeUtil.ensureEvenSize(bitmap);
		
        sourceBitmap = bitmap;
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		super.initialize(null, bitmapWidth, bitmapHeight, 3000000);// 默认时长3秒.
		
	    isInited = false;
	}
	@Override
	protected int prepareRender(){
		super.prepareRender();
		int videoWidth = bitmapWidth;
		int videoHeight = bitmapHeight;
		// A bitmap that fits inside the render size keeps ORIGINAL, for example 720x1280 inside
		// 1080x1920. If either side is larger, for example 1200x1280, VIDEO_SCALE_TYPE is used.
		if(videoWidth<= renderWidth && videoHeight <= renderHeight)
        {
            setScaleType(LSOScaleType.ORIGINAL);
        }else{
            LSOLog.d(" bitmap width and height  bigger than composition size ; use video scale type;");
            setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        }
		synchronized (lock) {
			ready = true;
			lock.notify();
		}
		return 0;	
	}
	
	private volatile boolean ready = false;
	private final Object lock = new Object();
	@Override
	protected void onDraw() {
	}

	private int textureId = -1;
	private Bitmap sourceBitmap = null;
	private boolean isInited = false;
	private int bitmapWidth;
	private int bitmapHeight;
	
	private Bitmap scaledBitmap=null;
	private Object bitmapLock = new Object();
	private boolean passRecycled = false;
	private AtomicBoolean isSetBitmapOK = new AtomicBoolean(false);
	
	@Override
	 protected void applyEffects(){
    	// The upload happens only once, and later draws reuse textureId.
    	if (textureId == -1 && sourceBitmap != null) {
      	  textureId = GlHelper.loadTexture(sourceBitmap, -1, false);
      	}
		synchronized (bitmapLock) {
      	  isSetBitmapOK.get();
        }
      	 
		setFilterIndex(textureId);
		super.applyEffects();
    }
    @Override
    protected void clearTasks(){
    	super.clearTasks();
    }

}
