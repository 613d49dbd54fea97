/*
 * Shows one still image as a layer, taken from either a Bitmap handed in or an LSOBitmapAsset, and
 * lets the image be swapped while rendering. initTransform chooses the scale type and sets loaded
 * under lock, and canProcessOnGpu waits briefly for that signal. applyTransform uploads the
 * texture on its first call, then applies any replacement queued by switchBitmapWithRecycle under
 * switchLock. Thumbnails reuse one cached 192 x 192 crop.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 对于图片, 有两种类型:
 * BitmapAsset和Bitmap. 
 * BitmapAsset是通过path 或者Bitmap来生成的.
 * 
 * 图片Layer包含的有Bitmap资源--bitmapAsset.
 */
public class LSOBitmapLayer extends LSOLayer
{
    private final Object lock = new Object();
    private int textureId = -1;
    private Bitmap bitmap = null;
    private boolean prepared = false;

    private volatile boolean loaded = false;

    private int bitmapWidth;
    private int bitmapHeight;
	
	private LSOBitmapAsset asset;
	private int width;
	private int height;
	
	public LSOBitmapLayer(Bitmap input){
		super(3, null);
		
		bitmap=TimeUtil.copyBitmap(input); //拷贝一份输入的位图.
		
		width = bitmap.getWidth();
		height =bitmap.getHeight();
		super.setOriginalSource(null, width, height, 3000000L);
		prepared = false;
		asset=null;
	}

	public LSOBitmapLayer(LSOBitmapAsset asset){
		super(3, null);
		this.asset = asset;
		
		width = this.asset.getWidth();
		height = this.asset.getHeight();
		super.setOriginalSource(null, width, height, 3000000L);
		prepared = false;
	}
	@Override
	protected final int initTransform() {
		super.initTransform();
		
		// Example: a 720 x 1280 image in a 1080 x 1920 composition keeps ORIGINAL; a 1920 x 1080
		// image exceeds the width and switches to VIDEO_SCALE_TYPE.
		if(width<=viewWidth && height<=viewHeight){
			setScaleType(LSOScaleType.ORIGINAL);
		}else{
			LSOLog.d(" bitmap width and height  bigger than composition size ; use video scale type;");
			setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
		}

        synchronized (lock)
        {
            loaded = true;
            // Wakes a thread blocked in canProcessOnGpu.
            lock.notify();
        }
		return 0;
	}
	
	@Override
	protected final boolean canProcessOnGpu() {
        synchronized (lock)
        {
            try
            {
                // Waits once, for at most 500 ms. If initTransform has not run by then, the method
                // returns false, and exceptions from the wait are ignored.
                if (!loaded) lock.wait(500);
            }
            catch(Exception e){}
        }
        return loaded;
	}

	@Override
	protected final void setForceRender(boolean paused) {
		super.setForceRender(paused);
	}

	@Override
	protected final void applyTransform(){

        // The first call uploads either the stored bitmap or the asset's decoded bitmap. The asset
        // is then asked to recycle, which frees pixels only for file-backed assets, while the
        // bitmap field keeps the reference.
        if (textureId == -1)
        {
            if (bitmap != null)
            {
            	bitmapWidth =bitmap.getWidth();
            	bitmapHeight =bitmap.getHeight();
            	
				textureId = GlHelper.loadTexture(bitmap, -1, false);
            }
            else if (asset != null)
            {
            	bitmap = asset.getBitmap();
            	bitmapWidth =bitmap.getWidth();
            	bitmapHeight =bitmap.getHeight();
            	
				textureId = GlHelper.loadTexture(bitmap, -1, false);
				
				asset.recycle();
            }
        }
        //如果需要切换bitmap.
        synchronized (switchLock)
        {
            // A queued bitmap replaces the texture only if it is still usable. Otherwise the
            // request stays pending and is checked again on the next frame.
            if (switchPending.get() && pendingBitmap != null && !pendingBitmap.isRecycled())
            {
            	int[] ss = new int[1];
				ss[0]=textureId;
				GlUtils.deleteTextures(1, ss);

                // Delete the old texture and upload the pending bitmap.
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                // pendingFlag, the recycle choice given to switchBitmapWithRecycle, is passed as
                // the third argument of loadTexture.
                textureId = GlHelper.loadTexture(pendingBitmap, -1, pendingFlag);
                switchPending.set(false);
                pendingBitmap = null;

            }
        }

		updateRenderState(textureId);
		super.applyTransform();
	}

	@Override
	protected final void releaseResources() {

		super.releaseResources();
	}
	
    private Object switchLock = new Object();

    private Bitmap pendingBitmap;
    private boolean pendingFlag = false;
    // Bitmap change pending flag
    private AtomicBoolean switchPending = new AtomicBoolean(false);
	/**
	 * Only records the request; the texture changes on the next applyTransform, and a second call
	 * before then replaces the first.
	 */
	public void switchBitmapWithRecycle(final Bitmap newFrame,final boolean recycleIfReplace)
    {
        synchronized (switchLock)
        {
            pendingBitmap = newFrame;
            pendingFlag = recycleIfReplace;
            switchPending.set(true);
        }
    }

    private Bitmap thumbnail=null;
	@Override
	public List<Bitmap> getDisplayThumbnailList() {
		List<Bitmap> mlist=new ArrayList<Bitmap>();
		
		if(thumbnail==null || thumbnail.isRecycled()){
			if(asset!=null){
				thumbnail=TimeUtil.scaleCropBitmap(asset.getBitmap(), 192, 192);
			}else{
				thumbnail=TimeUtil.scaleCropBitmap(this.bitmap, 192, 192);
			}
			
		}
		// Gives one entry per whole second of display time, each the same Bitmap object; for
		// example, 3500000 us gives 3 entries.
		final int total = (int)(displayDurationUs/1000000);
		if(thumbnail!=null){
			for(int i=0;i<total;i++){
				mlist.add(thumbnail);
			}
		}
		return mlist;
	}
	@Override
	public List<Bitmap> getThumbnailListWithCount(int count) {
		List<Bitmap> mlist=new ArrayList<Bitmap>();
		
		if(thumbnail==null || thumbnail.isRecycled()){
			if(asset!=null){
				thumbnail=TimeUtil.scaleCropBitmap(asset.getBitmap(), 192, 192);
			}else{
				thumbnail=TimeUtil.scaleCropBitmap(this.bitmap, 192, 192);
			}
		}
		if(thumbnail!=null){
			for(int i=0;i<count;i++){
				mlist.add(thumbnail);
			}
		}
		return mlist;
	}

	@Override
	public void release(){
		super.release();
	}

}
