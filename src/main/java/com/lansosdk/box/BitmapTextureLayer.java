/*
 * Draws one Bitmap as a layer whose texture is uploaded lazily in applyTransform and deleted again
 * in drawFilters, so every frame uploads it afresh. initTransform picks a scale type from the
 * bitmap size and signals completion through lock, which canProcessOnGpu waits on. A bitmap wider
 * or taller than 4096 is first copied into a smaller scaledBitmap, which releaseResources
 * recycles.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 注意: 输入的Bitmap最好不要大于4096*4096,
 */
public final class BitmapTextureLayer extends LSOLayer {

	private final Object lock = new Object();
	
	private Bitmap sourceBitmap;
	private Bitmap scaledBitmap;
	
	private int width, height;
	private int bitmapTextureId=-1;
	
	/**
	 * Set by initTransform and cleared by canProcessOnGpu; it is volatile so the waiting thread
	 * reads the latest value.
	 */
	private volatile boolean initialized=false;

	/**
	 * 初始化方法, 请传入对应的bitmap参数
	 * @param context
	 * @param bmp
	 */
	public BitmapTextureLayer(Context context,Bitmap bmp) {
		super(3, context);
		if(bmp!=null){
			this.sourceBitmap=bmp;
			width=sourceBitmap.getWidth();
			height=sourceBitmap.getHeight();
			super.setOriginalSource(null, width, height, 3000 * 1000L);
		}
	}
	
	/**
	 * 根据图片大小选择缩放类型, 并通知等待的线程初始化已完成.
	 */
	@Override
	protected final int initTransform(){
		
		super.initTransform();
		
		int w=width;
		int h=height;
		
		// Example with a 1080x1920 view: a 720x1280 bitmap fits and gets ORIGINAL, while a
		// 4000x3000 bitmap does not and gets VIDEO_SCALE_TYPE. A scale type set earlier is kept.
		if(scaleType==LSOScaleType.NONE){
			if(w<=viewWidth && h<=viewHeight){
				setScaleType(LSOScaleType.ORIGINAL);
			}else{
				setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
			}
		}
		
		synchronized (lock) {
			initialized=true;
			lock.notify();
		}
		
		return 0;
	}
	
	@Override
	protected final boolean canProcessOnGpu() {
		synchronized (lock) {
			initialized=false;
			try {
				// The result is true only if initTransform sets the flag before this wait of up to
				// one second ends.
				lock.wait(1000);
			} catch (Exception e) {
				LSOLog.e(" layer wait init time out...500");
			}
		}
		return initialized;
	}
	
	@Override
	protected final void setForceRender(boolean isForced){
		
	}
	
	@Override
	protected final void applyTransform(){
		if(bitmapTextureId==-1){
			//图片过大时, 先缩小后再生成纹理
			if (sourceBitmap.getWidth() > 4096 || sourceBitmap.getHeight() > 4096) {
				Vector2 value=null;
				if(sourceBitmap.getWidth()> sourceBitmap.getHeight()){
					value = TimeUtil.fitInside(sourceBitmap.getWidth(), sourceBitmap.getHeight(), 1088, 1920);
				}else{
					value = TimeUtil.fitInside(sourceBitmap.getWidth(), sourceBitmap.getHeight(), 1920, 1088);
				}
				if(scaledBitmap!=null){
					scaledBitmap.recycle();
				}
				scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,(int)value.x,(int)value.y,true);
			}
			if(scaledBitmap!=null){
				bitmapTextureId=GlHelper.loadTexture(scaledBitmap,-1,false);
			}else{
				bitmapTextureId=GlHelper.loadTexture(sourceBitmap,-1,false);
			}
		}
		
		updateRenderState(bitmapTextureId);
		super.applyTransform();
	}
	
	
	@Override
	protected final void drawFilters(){
		super.drawFilters();
		if(bitmapTextureId!=-1){
			// Deleting the texture after each draw makes applyTransform upload the bitmap again on
			// the next frame.
			GlHelper.deleteTexture(bitmapTextureId);
			bitmapTextureId=-1;
		}
	}
	@Override
	protected final void releaseResources(){
		super.releaseResources();
		
		// drawFilters deletes any texture that is still alive.
		drawFilters();
	
		if(this.scaledBitmap!=null){
			this.scaledBitmap.recycle();
			this.scaledBitmap=null;
		}
	}
}
