/*
 * Holds the renderable content of one timeline item: a text bitmap drawn from an AexTextSpec, a
 * static BitmapAsset, or a MediaSource video that a VideoSlicer processes over a time range. Two
 * monitors guard its state: the instance itself guards frameParams and the text bitmap, and the
 * private lock guards the image and video sources. Setting a video source or changing its cut
 * start raises needsRedraw, and drawFrame or drawFrameIfChanged rebuild the slicer and clear that
 * flag. Callers then read frames through getFrameAtTimeUs and steer the current slicer with the
 * suspend, pause, volume and resume setters.
 */
package com.lansosdk.VLog;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lansosdk.aex.model.frame.AexFrameParam;
import com.lansosdk.aex.render.AexTextSpec;
import com.lansosdk.box.BitmapAsset;
import com.lansosdk.box.EglCore;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.LSOScaleType;
import com.lansosdk.box.MediaSource;
import com.lansosdk.box.ProgressCallback;
import com.lansosdk.box.TimeUtil;
import com.lansosdk.box.VideoSlicer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * 时间轴上的一个图,可以是图片或者视频.
 * <p>
 * 
 */
final public class VLogBody {

	public String imageId;
	public String imageName;
	public int imageWidth;
	public int imageHeight;
	public int inFrame;
	public int outFrame;
	public int totalFrames;
	public long startUs;
	public long durationUs;
	public float compHeight;
	public float speed;
	public float scale;
	public final AexTextSpec sourceInfo;
	/**
	 * 25 fps gives 1,000,000 / 25 = 40,000 us per frame.
	 */
	public long frameDurationUs = 1000 * 1000 / 25; // 帧时长; 默认为25fps.
	/**
	 * The slice ends at startTimeUs + rangeUs, so with the default of 0 both ends are equal.
	 */
	public long rangeUs;

	

	/**
	 * Guards imageSource and videoSource, apart from the instance monitor that the synchronized
	 * methods use.
	 */
	private Object lock = new Object();

	/**
	 * 帧参数的列表.
	 */
	private ArrayList<AexFrameParam> frameParams = new ArrayList<AexFrameParam>();

	/**
	 * findFrameParam stops at the first entry past the requested index, so params must be added in
	 * ascending frameIndex order.
	 */
	public synchronized void addFrameParam(AexFrameParam param) {
		frameParams.add(param);
	}

	/**
	 * 文字转换成的bitmap图.
	 */
	public Bitmap currentBitmap = null;
	/**
	 * 当为静态图片时,使用这个对象.
	 */
	public BitmapAsset imageSource = null; 

	/**
	 * 是否循环, 默认为false;
	 */
	private boolean looping = false;

	/**
	 * 视频的处理对象.
	 */
	private VideoSlicer drawer;

	/**
	 * 当为视频时, 使用这个媒体素材对象;
	 */
	public MediaSource videoSource = null; 

	/**
	 * Raised when a source or text bitmap becomes available, and cleared by drawFrame and
	 * clearReady.
	 */
	private AtomicBoolean frameReady = new AtomicBoolean(false);

	private long startTimeUs = 0;

	private AtomicBoolean needsRedraw = new AtomicBoolean(false);
	
	public LSOScaleType scaleType=LSOScaleType.VIDEO_SCALE_TYPE;
    public int backgroundColor=Color.BLUE;
    /**
     * Passed to compress whenever a slicer is built and to setVolume on the live slicer; starts at
     * 0.
     */
    private float alpha=0;
    
	public VLogBody() {
		// Without a text spec, setImagePath cannot render, because it reads sourceInfo.
		sourceInfo = null;
	}

	/**
	 * 静态文字时，使用本构造函数
	 * 
	 * 会把文字,根据合成的字号大小, 绘制成1个bitmap,在显示时使用.
	 * @param info
	 */
	public VLogBody(AexTextSpec info) { 

		sourceInfo = info;
		currentBitmap = TimeUtil.renderTextBitmap(info.text,info.textColor,(int)info.fontSize);
	}

	/**
	 * Returns the last param whose frameIndex is at most indexComp. With indices 0, 10 and 20, a
	 * request for 15 gives 10 and 20 gives 20, while -1 or an empty list gives null and logs an
	 * error.
	 */
	public synchronized AexFrameParam findFrameParam(int indexComp) {
		Iterator<AexFrameParam> it = frameParams.iterator();
		AexFrameParam param = null;
		while (it.hasNext()) {
			AexFrameParam next = it.next();
			if (next.frameIndex > indexComp)
				break;
			param = next;
			if (next.frameIndex == indexComp) {  
				break;
			}
		}
		if (param == null) {
			LSOLog.e("findFrameParamByIndexComp error: index "
					+ indexComp + " inFrame:" + inFrame);
		}
		return param; // 如果没有找到, 则使用之前的最后1个. 有可能会是null
	}

	public final Bitmap getBitmap() {
		synchronized (lock) {
			return (imageSource != null) ? imageSource.getBitmap() : null;
		}
	} 

	public final void setImagePath(String path) {

		synchronized (this) { 
			// A null or empty path leaves the current bitmap and the ready flag unchanged;
			// otherwise the old bitmap is recycled first.
			if (path != null && !path.isEmpty()) {
				if (currentBitmap != null && !currentBitmap.isRecycled()) {
					currentBitmap.recycle();
				}
				// The path string is drawn as text in the spec's color and font size; it is not
				// loaded as a file.
				currentBitmap = TimeUtil.renderTextBitmap(path,sourceInfo.textColor,(int)sourceInfo.fontSize);
				frameReady.set(currentBitmap != null);
			}
		}
	}

	public final void setImageSource(BitmapAsset importer) {
		// release runs before the lock is taken and drops any earlier image as well as the video
		// reference.
		release();
		synchronized (lock) {
			imageSource = importer;
			frameReady.set(true);
		} 
	}

	public final void release() {
		// Leaves the slicer in place; destroy releases it as well.
		synchronized (lock) {
			if (imageSource != null) {
				imageSource.release();
				imageSource = null;
			}
			videoSource = null;
		}
	}

	/**
	 * Holds the instance monitor and then the lock, and always returns true.
	 */
	public final synchronized boolean setVideoSource(MediaSource importer,long  startTimeUs) {
		synchronized (lock) {
			videoSource = importer;
			frameReady.set(true);
			needsRedraw.set(true);
			this.startTimeUs=startTimeUs;
		}
        return true;
	}
	
	/**
	 * 视频裁剪的开始时间点.
	 * 
	 * @param startTimeUs
	 * 
	 * 参看{@link LSOVLogAsset#setVideoCutStartTimeUs(long)}
	 */
	public final void setCutStartTimeUs(long  startTimeUs) {
		// Ignored when the value is unchanged or no video source is set, so a cut set before the
		// video arrives keeps the old startTimeUs.
		if (startTimeUs!= this.startTimeUs) {  
			 if(videoSource!=null){
				this.startTimeUs=startTimeUs;
				needsRedraw.set(true);
			 }
		}
	}
	
   
	public final void drawFrame(EglCore  core,ProgressCallback listener ){
		// Rebuilds the slicer each time a video is present. Example: startTimeUs 2,000,000 and
		// rangeUs 3,000,000 slice the video from 2 s to 5 s.
		if(videoSource!=null){ 
			// The slice covers startTimeUs to startTimeUs+rangeUs. The previous drawer is
			// released before it is replaced.
			if(drawer!=null){
				drawer.release();
				drawer=null;
			}
			drawer=new VideoSlicer(videoSource,startTimeUs, startTimeUs+rangeUs);
			drawer.setFrameListener(listener);
			try {
				drawer.compress(core,alpha);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The flags are cleared even if compress threw, so drawFrameIfChanged does not retry
			// until the cut point or the source changes again.
			needsRedraw.set(false);
			frameReady.set(false);
		}else{
			// With no video, the callback receives 100 at once.
			listener.onProgress(100);
		}
	}
    
	
	public final String getDrawerInfo(){
		if(drawer!=null){
			// Null until a slicer has been built.
			return drawer.getCompressedPath();
		}else{
			return null;
		}
	}
	
	
	public final boolean drawFrameIfChanged(EglCore core,ProgressCallback cb){
		// Unlike drawFrame, this leaves frameReady as it is and returns true only when it rebuilt
		// the slicer.
		if( (videoSource!=null) && needsRedraw.get() ){
			
			if(drawer!=null){
				drawer.release();
				drawer=null;
			}
			
			drawer=new VideoSlicer(videoSource,startTimeUs, startTimeUs+rangeUs);
			drawer.setFrameListener(cb);
			try {
				drawer.compress(core,alpha);
			} catch (Exception e) {
				e.printStackTrace();
			}
			needsRedraw.set(false);
			return true;
		}
		return false;
	}
	

	public final boolean isReady() {
		return frameReady.get();
	}

	public final void clearReady() {
		frameReady.set(false);
	}

	public final int getFrameAtTimeUs(long timeUs) {
		synchronized (lock) {
			if (drawer != null) {
				// -1 means no slicer has been built yet.
				return drawer.decodeFrame(timeUs);
			} else {
				LSOLog.e( "getFrameAtTimeUs ERROR. draw is null");
				return -1;
			}
		}
	}

	public final void setDrawerFlag(boolean isSuspend) {
		if (drawer != null)
			drawer.setSuspended(isSuspend);
	}

	public final void setAlpha(float value) {
		alpha=value;
		if (drawer != null)
			drawer.setVolume(alpha);
	}

	public final void prepareDrawer() {
		if (drawer != null)
			drawer.resume();
	}

	public final void setLooping(boolean looping) {
		this.looping = looping;
		// Only the current slicer receives this; slicers built later by the draw methods are not
		// given the looping value.
		if (drawer != null)
			drawer.setPaused(looping);
	}

	public final void destroy() {
		// release clears the sources under the lock; the slicer is released afterwards, outside
		// it.
		release();

		if (drawer != null) {
			drawer.release();
			drawer = null;
		}
		videoSource = null;
	}

	@Override
	public final String toString() {
		String str = "imageID :" + imageId;
		str += " imageName:" + imageName;

		str += " imageWidth:" + imageWidth;
		str += " imageHeight:" + imageHeight;

		str += " inFrame:" + inFrame;
		str += " outFrame:" + outFrame;
		str += " totalFrames:" + totalFrames;

		str += " startUs:" + startUs;
		str += " durationUs:" + durationUs;
		str += " compHeight:" + compHeight;

		return str;
	}

}
