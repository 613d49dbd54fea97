/*
 * Describes one clip on the editing timeline, either an image or a video, and copies its edit
 * settings into the VLogBody that renders it. The setters for cut start, scale type and background
 * color store the value here and also push it to the body when one exists. updatePathWithStart
 * swaps the body's source for a new image or video file and picks a scale type by comparing
 * orientations. Video thumbnails are extracted asynchronously, or replayed from thumbnailBitmaps
 * when that list is non-empty, and replacing the source or finalization recycles them.
 */
package com.lansosdk.VLog;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lansosdk.box.BitmapAsset;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.LSOObject;
import com.lansosdk.box.LSOScaleType;
import com.lansosdk.box.LSOThumbnailExtract;
import com.lansosdk.box.MediaSource;
import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;
import com.lansosdk.box.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频剪辑时,对素材的总称.可以是视频, 可以是图片.
 *
 */
public class LSOVLogAsset extends LSOObject {

	/**
	 * index.
	 */
	public final int index;

	public final int width;

	public final int height;

	/**
	 * 在时间轴上, 开始的时间点有多长.
	 */
	public final float startTimeS;

	/**
	 * 持续时间有多长.(秒)
	 */
	public float durationS;

	/**
	 * 素材名称.
	 */
	public final String videoName;

	/**
	 * May be null; every setter and updatePathWithStart check it before pushing values down.
	 */
	public final VLogBody videoBody;

	/**
	 * Set on every updatePathWithStart call, even when the file is missing or fails to load, so it
	 * holds the last requested path rather than the current source.
	 */
	private String updatePath = null;

	/**
	 * 视频裁剪,从原始视频的什么位置开始时间. 单位是us, 微秒!
	 */
	public long videoCutStartTimeUs = 0;

	/**
	 * 视频的剪切模式.
	 * 
	 * 视频和视频合成时, 视频的默认剪切模式;
	 * 
	 */
	public LSOScaleType videoScaleType = LSOScaleType.VIDEO_SCALE_TYPE;

	/**
	 * Local copy returned by getBackGroundColor; the constructor sets it to gray and pushes gray
	 * into the body, which replaces the body's own blue default.
	 */
	private int backgroundColor = Color.GRAY;
	
	
	
	
	public  LSOVLogAsset(int index,int width,int height,String video_id,long startTimeUs,
			long durationUs, VLogBody videoBodyParams) {
		
		this.index=index;
		this.width=width;
		this.height=height;
		this.videoName=video_id;
		this.videoBody=videoBodyParams;
		startTimeS=TimeUtil.roundToHundredths(startTimeUs);
		durationS=TimeUtil.roundToHundredths(durationUs);
		
		this.setBackgroundColor(Color.GRAY);
		
	}

	/**
	 * 素材的宽度.
	 * @return
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * 素材的高度
	 * @return
	 */
	public int getHeight() {
		return height;
	}
	

	/**
	 * 在时间轴上的开始时间.
	 * @return 秒单位
	 */
	public float getStartTimeS() {
		return startTimeS;
	}
	
	/**
	 *  在时间轴上的持续时间 ,单位是 秒!
	 * @return
	 */
	public float getDurationS() {
		return durationS;
	}
	
	/**
	 * 素材名称
	 * @return
	 */
	public String getVideoName() {
		return videoName;
	}
	
	/**
	 * 裁剪开始时间点.其作用是:保证这段素材,在时间轴上播放时,总是从这个裁剪点开始.
	 * @param cutUs        单位是微秒.
	 * 
	 */
	public void setVideoCutStartTimeUs(long cutUs)
	{
		this.videoCutStartTimeUs = cutUs;
		// The body applies the new cut point only if it already has a video source and the value
		// differs, and then marks the slice for rebuilding; this field is updated either way.
		if(videoBody!=null)
			videoBody.setCutStartTimeUs(cutUs);
	}
	/***
	 * @return   裁剪开始时间点,单位是微妙
	 */
	public long getVideoCutStartTimeUs()
	{
		return videoCutStartTimeUs;
	}
	
	/**
	 * 在画面里的填充方式.
	 * 
	 * @param type   具体参见<b> {@link LSOScaleType}
	 */
	public void setBodyScaleType(LSOScaleType type) {
		videoScaleType = type;
		// Keeps videoScaleType in step, so getVideoScaleType reports the mode that updateScaleType
		// chose.
		if (videoBody != null)
			videoBody.scaleType = type;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
		if (videoBody != null)
			videoBody.backgroundColor = color;
	}
	
	/**
	 * 获取视频的填充方式
	 * @return
	 */
	public LSOScaleType getVideoScaleType() {
		return videoScaleType;
	}

	/**
	 * 背景的颜色
	 * 
	 * 是 当素材之间不占满全屏时,会显示这个背景颜色
	 * @return
	 */
	public int getBackGroundColor() {
		return backgroundColor;
	}
	
	
	
	/**
	 * 
	 * 如果是视频的, 设置的时候,会从视频的指定时间开始 复用到 正在处理的图层.
	 * 
	 * @param path             支持视频和图片
	 * @param srcVideoStartTimeUs 如果是视频, 设置使用路径里视频的哪个时间点开始复用到图层. 微妙 单位
	 * @return
	 */
	public boolean updatePathWithStart(String path,long srcVideoStartTimeUs ) {
		// The path is recorded before it is checked. The current body source is released only once
		// the new source is ready, so a failed update returns false and keeps the old source.
		updatePath = path;
		
		boolean ret=false;
		// A null path, or a path to a file that does not exist, leaves ret false, so the method
		// returns false without touching the body.
		if (path != null) {
			File file = new File(path);
			if (file.exists())  //如果路径存在.
			{
				ret=true;
			}
		}

		if (ret && videoBody!=null) 
		{
			
			// TimeUtil.isImageFile decides the branch; any path not classed as an image is opened
			// as a MediaSource.
			if (TimeUtil.isImageFile(path))//当是图片时
			{
				try {
					// The cached thumbnails belong to the old source, so they are recycled before
					// the image loads; if loading then throws, the cache stays empty.
					for(Bitmap ap:thumbnailBitmaps)
					{
						ap.recycle();
					}
					thumbnailBitmaps.clear();
					
					BitmapAsset imgSrc = new BitmapAsset(path);
					videoBody.release();
					
					// Orientation is compared against the body's stored imageWidth and
					// imageHeight; setImageSource then calls release again on its own.
					updateScaleType(imgSrc.getWidth(), imgSrc.getHeight());
					videoBody.setImageSource(imgSrc);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					LSOLog.e("updatePath error. path is :" + path);
				}
			}
			else {
					MediaSource videoSource = new MediaSource(path);
					// 修改视频.
					if (videoSource.prepare() && videoSource.vDuration>0 ) 
					{
						if(!thumbnailBitmaps.isEmpty())
						{
							for(Bitmap ap:thumbnailBitmaps)
							{
								ap.recycle();
							}
							thumbnailBitmaps.clear();
						}
						
						videoBody.release();
						updateScaleType(videoSource.getWidth(), videoSource.getHeight());
						// The body takes srcVideoStartTimeUs as its cut start and flags a redraw,
						// but this asset's videoCutStartTimeUs is not changed.
						videoBody.setVideoSource(videoSource,srcVideoStartTimeUs);
						return true;
					}
				LSOLog.e( "LSOAexImage update Path error.  path is :"+ path);
			}
		}
		return false;
	}
	
	/**
	 * 是否是视频
	 * @return 是视频返回true. 否则返回false.
	 */
	public boolean isVideo(){
		// After an image update, release clears the body's videoSource, so this returns false
		// until a video source is set again.
		return (videoBody!=null && videoBody.videoSource!=null)? true:false;
	}
	
	/**
	 * 获取update时使用的path路径
	 * @return
	 */
	public String getUpdatePath() {
		return updatePath;
	}
	
	//新素材与原素材的横竖方向相同时, 自动修改为按占满全屏方式裁剪模式; 否则用默认模式.
	private void updateScaleType(int currentImgWidth, int currentImgHeight) {
		
		
		// Example: a new 720x1280 source on a 1080x1920 body makes result1 true and selects
		// CROP_FILL_COMPOSITION; a square size on either side, such as 1080x1080, makes both
		// results false and selects VIDEO_SCALE_TYPE.
		boolean result1 =  (currentImgHeight>currentImgWidth) && (videoBody.imageHeight>videoBody.imageWidth) ;
		boolean result2 = ( currentImgHeight<currentImgWidth) && (videoBody.imageHeight<videoBody.imageWidth ) ;
		
		 if(result1 || result2 ){
			 setBodyScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
			 LSOLog.d("update path . use CROP_FILL_COMPOSITION" );
		}else{
			setBodyScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
			LSOLog.d("update path . use VIDEO_SCALE_TYPE" );
		}
	}

	
	
	
	/**
	 * 异步获取视频的缩略图.
	 * @param width   提取的宽度
	 * @param listener
	 */
	public void getVideoThumbnailAsync(final int width,OnLanSongSDKThumbnailBitmapListener listener)
	{
		// For a non-video asset the method returns without calling the listener.
		if(!isVideo())
			return;
		
		// Cached bitmaps are replayed synchronously on the caller's thread, followed by
		// onCompleted(true).
		if(!thumbnailBitmaps.isEmpty()){
			for(int i=0;i<thumbnailBitmaps.size();i++){
				listener.onThumbnailBitmap(thumbnailBitmaps.get(i));
			}
			listener.onCompleted(true);
		}else{
			try {
				// Each call without a cache builds a new extractor and replaces the field; an
				// exception is only printed, and the listener then gets no callback.
				thumbnailExtractor =new LSOThumbnailExtract(videoBody.videoSource.filePath,width);
				thumbnailExtractor.setOnLanSongSDKThumbnailBitmapListener(new ThumbnailForwarder(this, listener));
				thumbnailExtractor.start();
				
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
	}
	
	
	/*** 
	 * 释放保存的缩略图缓存.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		// Thumbnails are recycled only if an extractor was ever created, and the list is then set
		// to null.
		if(thumbnailExtractor!=null){
			if(!thumbnailBitmaps.isEmpty()){
				for(Bitmap ap:thumbnailBitmaps){
					ap.recycle();
				}
				thumbnailBitmaps.clear();
			}
			thumbnailBitmaps=null;
		}
	}
	
	private LSOThumbnailExtract thumbnailExtractor;
	
	public Bitmap thumbnailBitmap;
	
	List<Bitmap> thumbnailBitmaps=new ArrayList<Bitmap>();

	@Override
	public String toString() {
		String info="image_id:"+videoName+" width:"+width+" height:"+height+" 开始时间(startTime):"+startTimeS+" 时长(duration):"+durationS;
		return info;
	}

}
