/*
 * Plays a list of images, given either as file paths or as Bitmaps, as a looping frame animation
 * inside a layer. Each constructor derives the total duration from the image count and fps.
 * updateFrame maps the elapsed time to one image, uploads it to a texture and hands it to the base
 * layer. prepare and awaitReady pass a ready flag through a shared lock.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

public class LSOBitmapArrayLayer extends LSOLayer {
	private final Object lock = new Object();
	private volatile boolean ready = false;

	private byte buffer[] = null;
	private List paths;
	private List bitmaps;
	/**
	 * 将多张图片展示成一段帧动画, 帧动画的总时间由fps及图片的数量决定.
	 */

	public LSOBitmapArrayLayer(List pathlist, int fps, int width, int height) {
		super(4);
		paths = pathlist;
		bitmaps = null;
		
		if (pathlist!=null && pathlist.size() > 0) {
			// Duration in microseconds, for example 10 paths at 25 fps gives 1,000,000 * 10 / 25 =
			// 400,000.
			long timeDur = ((long) (1000 * 1000 * pathlist.size()) / fps);// us
	
			initLayer((String) pathlist.get(0), width, height, timeDur);
		}
	}

	public LSOBitmapArrayLayer(List bitmapsArray, int fps) {
		super(4);
		paths =null;
		
		if (bitmapsArray!=null && bitmapsArray.size() > 0) {
			this.bitmaps =bitmapsArray;
			final Bitmap bp =(Bitmap)bitmaps.get(0);
		
			long timeDur = ((long) (1000 * 1000 * bitmaps.size()) / fps);// us

			// Layer size is taken from the first bitmap.
			initLayer(null, bp.getWidth(), bp.getHeight(), timeDur);
		}
	}
	
	private int textureId=-1;
	
	@Override
	protected final int prepare() {
		super.prepare();
		setScaleType(LSOScaleType.ORIGINAL);
		synchronized (lock) {
			ready = true;
			lock.notify();
		}
		return 0;
	}

	@Override
	protected final boolean awaitReady() {
		synchronized (lock) {
			// Clears the flag, then blocks until a later prepare call sets it and notifies.
			ready = false;
   			while (!ready) {
				try {
					lock.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
		return ready;
	}

 
	@Override
	protected final void updateFrame()
	{
		long passedTime = this.frameTimeUs	- startTimeUs; // 本次开启后,经过的时间.
		// 循环播放: 取总时长内的位置
		while (passedTime > durationUs) {
			passedTime -= durationUs;
		}
 
		float progress;
		if(paths!=null){
			
			progress = (float) passedTime / durationUs;
			if (progress >= 1.0f) {
				progress = 1.0f;
			}
			if (progress < 0.0f) {
				progress = 0.0f;
			}
 		 
			Bitmap childImage =null;
			
			// Progress 0.25 with 10 paths gives index 2. A clamped progress of 1.0 gives 10, which
			// fails the bound check, so no image is loaded.
			int index=(int)(progress *paths.size());
			
			if(index<paths.size() && FileUtils.fileExist((String)paths.get(index))){
				 BitmapLoader ldv=new BitmapLoader((String)paths.get(index));
				 childImage =ldv.load();
			}
			// Reuses the same texture id each frame, starting from -1.
			textureId =TextureUploader.upload(childImage, textureId, true);
			setFrameTexture(textureId); 
		}else if(bitmaps!=null){
			progress = (float) passedTime / durationUs;
			if (progress >= 1.0f) {
				progress = 1.0f;
			}
			if (progress < 0.0f) {
				progress = 0.0f;
			}
			
			Bitmap childImage=null; 
			int index=(int)(progress *bitmaps.size());
			
			if(index<bitmaps.size()){
				childImage=(Bitmap)bitmaps.get(index);
			}
			textureId =TextureUploader.upload(childImage, textureId, true);
			setFrameTexture(textureId); 
		}
		
		super.updateFrame();
	}
	
 
	@Override
	protected final void release() {
		super.release();
	}

}
