/*
 * Builds a photo album animation by loading the same JSON template once for each group of input
 * bitmaps, filling its image layers in order and wrapping each filled template as a segment. The
 * segment frame counts add up to the total, which times the template's frame duration gives the
 * album length. createProvider must run before readFrame; it starts a ConcatRenderer over the
 * segments. readFrame copies the frame for a time into a caller buffer, retrying briefly while the
 * renderer catches up, and after release no provider is created and reads fail.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongAe.LSOAeImageLayer;
import com.lansosdk.LanSongAe.AeDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相册动画资源类. 创建时候要用到多个图片序列. 
 * 
 */
public class LSOPhotoAlbumAsset
{
	private int frameCount = 0;
	
	private int  frameRate;
	private long durationUs;
	private long frameDurationUs;
	private int width;
	private int height;
	private ConcatRenderer frameProvider;
	
	private List<AeVideoLayer> segments;
	private AtomicBoolean released = new AtomicBoolean(false);
	private boolean pendingRelease = false;
	
	/**
	 * 获得相册的时长.
	 * @return 
	 */
	public long getDurationUs(){
		return durationUs;
	}
	
	/**
	 * 获得相册资源的宽.
	 * @return
	 */
	public int getWidth(){
		return width;
	}
	
	/**
	 * 获得相册资源的帧率.
	 * @return
	 */
	public int getFrameRate(){
		return frameRate;
	}
	
	/**
	 * 获得相册资源的高. 
	 * @return
	 */
	public int getHeight(){
		return height;
	}
	
	/**
	 * 构造中,传入图片列表,和对应的Json路径
	 * @param inputBitmaps  Bitmap的序列图片
	 * @param jsonPath 相册的Json文件.
	 */
	public LSOPhotoAlbumAsset(List<Bitmap> inputBitmaps, String jsonPath,boolean isReverse) throws Exception {
		if(!FileUtils.fileExist(jsonPath) || inputBitmaps == null || inputBitmaps.size() <= 0) {
			throw new Exception("input param is error. json videoPath is :"+jsonPath);
		}
		int  fileIndex = 0;
		segments = new ArrayList<AeVideoLayer>();
		// Example: 10 bitmaps and a template with 4 image layers make three segments holding 4, 4
		// and 2 bitmaps.
		while(fileIndex < inputBitmaps.size()) {
		    int nowFrameCount = 0;
		    AeDrawable canvas=AeDrawable.loadFromPath(jsonPath);
			// A frame rate above 30, a cut duration above 1000*30, or more than 30 bitmaps throws
			// LSOFileNotSupportException.
			if(canvas.getFrameRate() <= 30 && canvas.getCutDuration() <= (1000 * 30) && inputBitmaps.size() <=30){
				
			} else {
				throw new LSOFileNotSupportException("duration cannot be greater than 30 seconds;Pictures cannot be larger than 30)");
			}
			// Set again on each template load; every load reads the same file, so the last values
			// stand for the whole album.
			this.frameDurationUs  = canvas.getFrameDuration();
			this.width  = canvas.getCompositionWidth();
			this.height = canvas.getCompositionHeight();
			this.frameRate = (int)canvas.getFrameRate();
			
			ArrayList<LSOAeImageLayer> images = canvas.getImageLayers();
			for (int i = 0; i < images.size(); i++) {
				Bitmap item = inputBitmaps.get(fileIndex);
				
				String imageName = "image_" + i;
				// Reverse order fills image_(n-1) first, so the bitmap order is mirrored within
				// each segment.
				if(isReverse){
					imageName = "image_" + (images.size() - 1 -i);
				}
				canvas.setImageBitmapByName(imageName, item);
				// The segment's frame count is the end frame of the last image layer filled, so a
				// short final group gives a shorter segment.
				nowFrameCount = (int)images.get(i).endFrame;
				fileIndex++;
				if(fileIndex >= inputBitmaps.size()){
					break;
				}
			}
			AeVideoLayer segment = new AeVideoLayer(canvas,canvas.getCompositionWidth(),canvas.getCompositionHeight());
			segments.add(segment);
			frameCount += nowFrameCount;
		}
		// Example: 150 frames at 40,000 us each give 6,000,000 us.
		this.durationUs = frameCount * frameDurationUs;
		LSOLog.d("LSOPhotoAlbumAsset duration Us is :"+durationUs);
		if(this.durationUs > 30 * 1000 * 1000)
		{
			LSOLog.w("duration  bigger then 30 second. maybe error.(时间不能大于30秒)");
		}
    }

	/**
	 * 创建帧数提供对象.
	 */
    protected final synchronized void createProvider() {
        // Creates the provider at most once and never after release.
        if (frameProvider == null && !released.get()) {
        	frameProvider = new ConcatRenderer(segments, frameCount);
        	frameProvider.start();
        }
    }

    protected final synchronized boolean readFrame(byte[] colorMatrix, long presentationTimeUs) {
        if (released.get()) {
        	LSOLog.e("error. photo album before frame error. is release.");
            return false;
        }
        // One read plus up to 20 retries 10 ms apart, about 200 ms at most, before giving up.
        boolean ret =frameProvider.readFrame(colorMatrix, presentationTimeUs);
        int i = 0;
        while (!ret && i < 20) {
            ret = frameProvider.readFrame(colorMatrix, presentationTimeUs);
            TimeUtil.sleepMillis(10);
            i++;
        }
        if (!ret) {
        	LSOLog.e("LSOAECompositionLayer get frame data error. getUs: " + presentationTimeUs);
        }
        return ret;
    }

    /**
     * 释放相册资源.在底部自行调用了. 
     */
    public void release() {
    	released.set(true);
    	if (frameProvider != null) {
    		frameProvider.stop();
    		frameProvider = null;
        }
    	LSOLog.d("LSOPhotoAlbumAsset released...");
    }
	
	@Override
    protected void finalize() throws Throwable 
    {
        super.finalize();
        this.release();
        LSOLog.d("LSOPhotoAlbumAsset finalize...");
    }
}
