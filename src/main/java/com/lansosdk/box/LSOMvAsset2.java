/*
 * Opens a color video and checks that its paired mask file exists, then records size and timing,
 * may extract the audio to PCM, and starts a TimeFrameCache that serves mask frames by time.
 * Callers wait in waitReady until that cache is prepared, then call readFrame with a time and a
 * buffer. release stops the cache and also runs on finalization.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本类包含了对应的 colorVideo+audio,  mask 资源. 
 * 分别用于读取 构造前传入的路径, 用于创建Layer , 或者视频编辑的基础.
 * 
 */
public class LSOMvAsset2 {
	protected MediaSource video;
	
	public int width;
	public int height;
	
	/**
	 * 构造中,分别传入两个视频的路径
	 * @param colorVideo
	 * @param maskVideo
	 */
	public LSOMvAsset2(String colorVideo, String maskVideo) throws Exception{
		colorPath = colorVideo;
		maskPath = maskVideo;
			
		video = new MediaSource(colorPath);
		
		// A color video that fails to prepare, or a missing mask file, throws instead of leaving a
		// half-built asset.
		if(video.prepare() && FileUtils.fileExist(maskPath)){
			width = video.getWidth();
			height= video.getHeight();
			durationUs = video.getDurationUs();
			// Frame duration from the frame rate: 25 fps gives 40,000 us.
			frameDurationUs=(long) (1000*1000f / video.vFrameRate);
			// Audio is extracted only when the video has it; the other constructor decides by its
			// flag instead.
			if(video.hasAudio()){
				AudioCommandEditor ace=new AudioCommandEditor();
				audioPath=ace.extractPcm(colorPath);
			}
			LSOLog.d("mv asset size :"+width+" x "+height+" duration:"+durationUs);
			maskReader = new TimeFrameCache(colorPath,maskPath,width, height, durationUs);
			maskReader.start();
		}else{
			throw new Exception("LSOMVAsset  file error.colorPath is :"+colorPath+" maskPath:"+maskPath);
		}
	}
	
	public LSOMvAsset2(String colorVideo, String maskVideo,boolean extractAudio) throws Exception{
		colorPath = colorVideo;
		maskPath = maskVideo;
		
		video = new MediaSource(colorPath);
		
		if(video.prepare() && FileUtils.fileExist(maskPath)){
			width = video.getWidth();
			height= video.getHeight();
			durationUs = video.getDurationUs();
			frameDurationUs=(long) (1000*1000f / video.vFrameRate);
			// Extraction follows the flag alone, without checking hasAudio.
			if(extractAudio){
				AudioCommandEditor ace=new AudioCommandEditor();
				audioPath=ace.extractPcm(colorPath);
			}
			maskReader = new TimeFrameCache(colorPath,maskPath,width, height, durationUs);
			maskReader.start();
		}else{
			throw new Exception("LSOMVAsset  file error.colorPath is :"+colorPath+" maskPath:"+maskPath);
		}
		
	}    
	private LSOObject holder = new LSOObject();
	protected String colorPath;
	private String maskPath;
	private String audioPath;
	private long durationUs;
	/**
	 * Field initializers run before the constructor body, so values set in the constructors are
	 * not overwritten here.
	 */
	private long frameDurationUs=0;
	private TimeFrameCache  maskReader;
	private AtomicBoolean released = new AtomicBoolean(false);
	
	protected final boolean hasAudio(){
		return this.video.hasAudio();
	}
	
	/**
	 * 返回音频文件的路径, 是从视频中提取的音频. 
	 * @return
	 */
	protected final String getAudioPath(){
		return this.audioPath;
	}
    /**
     * 返回视频的总时长.
     * @return
     */
    protected final long getDurationUs(){
    	// Reads the duration from the video on each call, not the stored durationUs that readFrame
    	// uses.
    	return video.getDurationUs();
    }
    protected final long getFrameDurationUs(){
    	return frameDurationUs;
    }
    
	protected final void waitReady(){
		// Polls every millisecond with no timeout; returns at once when the reader is null after
		// release.
		while(maskReader!=null && !(maskReader.isPrepared() )){
			TimeUtil.sleepMillis(1);
		}
	}
	
	/**
	 * 由maskReader读取指定时间的一帧数据.
	 * @param buffer
	 * @return
	 */
	protected final synchronized boolean readFrame(long timeUs,byte[] buffer)
	{
		
		// Times at or past the duration are refused without asking the reader.
		if(timeUs>=this.durationUs){
			return false;
		}
		
		boolean ret=false;
		if(maskReader!=null && maskReader.getFrame(timeUs,buffer)){
			ret=true;
		}
		return ret;
	}
	
	/**
	 * 释放资源. 外部不需要调用,在底部自行调用了. 
	 */
	public void release(){
		
		if(maskReader!=null){
			maskReader.stop();
			maskReader=null;
		}
		
		released.set(true);
		LSOLog.d("LSOMVAsset release...");
	}
	
	@Override
    protected void finalize() throws Throwable 
    {
        super.finalize();
        this.release();
    }
}
