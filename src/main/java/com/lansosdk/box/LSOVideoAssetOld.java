/*
 * Opens a video file through MediaSource and throws if any check fails: the file cannot be
 * prepared, has no video, is both over 1920x1088 pixels and longer than 60 seconds, exceeds the
 * compress cache's bitrate limit, or gets an unsupported pixel decoder. On success the asset holds
 * a VideoPixelDecoder, which stays idle until startDecoder() is called. If the file has audio and
 * the decoder prepares, it also holds an audio decoder that is started at once. Frame reads are
 * synchronized and go to the video decoder, while thumbnails come from a ThumbnailTask on its own
 * thread. release() removes the cache entry, frees both decoders and queues deletion of any
 * extracted track file, and finalize() calls it too.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.io.IOException;

public class LSOVideoAssetOld extends LSOAsset{
	
	/**
	 * Protected so other layers in the package can read size and media details straight from it,
	 * as VideoConcatLayer does.
	 */
	protected MediaSource mediaInfo=null;
	private String 	videoPath=null;
	private int totalFrames=0;
	
	private long durationUs=0;
	
	private VideoPixelDecoder videoDecoder=null;//一个音频,一个视频的解码器,都可能为空.
	private AudioDecoder audioDecoder=null;

    private long cutStartUs=0;
	private long frameIntervalUs=0;		//每帧之间的间隔.
	
	
	private int rotateAngle;
	private int decodeWidth;
	private int decodeHeight;
	
	
	private String audioPath=null;
	
	/**
	 * Set only when the pixel format was unknown and the video track was extracted to its own
	 * file; release() queues that file for deletion.
	 */
	private String videoTrackPath=null;
	
	/**
	 * @param videoPath 视频路径
	 * @throws IOException
	 * @throws LSOFileNotSupportException
	 */
	public LSOVideoAssetOld(String videoPath) throws IOException,LSOFileNotSupportException{
		mediaInfo=new MediaSource(videoPath);
		
		if(mediaInfo.prepare()==false || mediaInfo.hasVideo()==false){
			throw new IOException("LSOVideoAssetOld ERROR. file is not exist. videoPath:"+videoPath);
		}
		this.videoPath=videoPath;
		decodeWidth=mediaInfo.vWidth;
		decodeHeight=mediaInfo.vHeight;

			//1080P以上且大于60秒的文件不支持.
			if(mediaInfo.vDuration > 60.0f && (mediaInfo.vWidth*mediaInfo.vHeight) > (1920*1088)){
				// Reached only when both limits are exceeded: a 1920x1080 frame is 2,073,600
				// pixels, under 1920*1088 = 2,088,960, so 1080p passes at any length.
				throw new LSOFileNotSupportException("LSOVideoAssetOld ERROR. current not support  1080P duration>60 seconds:"+mediaInfo.toString());   
			}
	
			CompressCache cache=CompressCache.getInstance();
			int bitrate=mediaInfo.vBitRate;
			// The bitrate is recorded under this path while the asset lives; release() removes it
			// again.
			if(bitrate <= cache.getLimit()){
				cache.put(videoPath, bitrate); 
			}else{
				throw new LSOFileNotSupportException("LSOVideoAssetOld ERROR. video Compress ERROR:"+mediaInfo.toString());
			}
		this.totalFrames=mediaInfo.vTotalFrames;		
		// Seconds to microseconds, e.g. 12.5 s gives 12,500,000.
		this.durationUs=(long)(mediaInfo.vDuration*1000.0f*1000.0f);
		// E.g. 25 fps gives 40,000 us between frames.
		this.frameIntervalUs=(long)(1000.0f*1000.0f/mediaInfo.vFrameRate);
		this.rotateAngle=(int) mediaInfo.vRotateAngle;
		///////////////////////////////////////////////////////////////////////
		if(mediaInfo.vPixelFmt==null){
			// Without a known pixel format the decoder reads an extracted video-track file instead
			// of the source.
			videoTrackPath=new BoxVideoEditor().executeGetVideoTrack(videoPath);
			this.videoDecoder=  new VideoPixelDecoder(mediaInfo,videoTrackPath);  
		}else{
			this.videoDecoder=  new VideoPixelDecoder(mediaInfo,videoPath);  //创建
		}

		if(videoDecoder.isSupported()==false){
			throw new LSOFileNotSupportException("LSOVideoAssetOld  not support this video.:"+videoPath);
		}

		if(mediaInfo.hasAudio()){
			this.audioPath=this.videoPath;
			this.audioDecoder=new AudioDecoder(audioPath);
			// A decoder that fails to prepare is freed and left null, so getAudioDecoder() returns
			// null for such files as well as for silent ones.
			if(this.audioDecoder.prepare()){
				this.audioDecoder.start();
			}else{
				this.audioDecoder.release(); //不正常,立即释放.
				this.audioDecoder=null;
			}
		}
	}

	public void startDecoder(){
		if(this.videoDecoder!=null){
			videoDecoder.start();
		}
	}
	
	public boolean isPortraitVideo(){
		if(getHeight()>getWidth()){
			return true;
		}else{
			return false;
		}
	}
	public int getWidth(){
		return mediaInfo.getWidth();
	}
	
	public int getHeight(){
		return mediaInfo.getHeight();
	}

	/**
	 * 返回时长微秒
	 * @return
	 */
	public long getDurationUs(){
		// Reads the value kept by mediaInfo, not the durationUs field worked out in the
		// constructor.
		return mediaInfo.getDurationUs();
	}
	
	public boolean hasAudio(){
		return mediaInfo.hasAudio();
	}
	/**
	 * 判断视频是否支持(解码)
	 * @return
	 */
	public boolean isVideoSupport(){
        // Reports only whether a pixel format was detected; a file without one can still be
        // decoded from its extracted track.
        if(mediaInfo.vPixelFmt!=null){
            return true;
        }else{
            return false;
        }
	}
	
	public String getVideoName(){
		return mediaInfo.fileName;
	}

	/**
	 * 获取第一帧图片
	 * 
	 * 
	 * @return   可能返回NULL;
	 */
	public synchronized Bitmap getFirstFrame(){
		return (videoDecoder!=null) ? videoDecoder.getFirstBitmap() : null;
	}
	
	
	/**
	 * 获取视频文件的路径
	 * @return
	 */
	public String getVideoPath(){
		return this.videoPath;
	}
	
	/**
	 * 获取第一帧图片数据
	 * @param rect
	 */
	public synchronized void  getFirstFrame(byte[] rect){
		if(videoDecoder!=null){
			videoDecoder.getFirstFrame(rect);
		}
	}
	
	/**
	 * 异步执行,完成时会有回调, 可能返回空.
	 * @param listener
	 */
	public void  getThumbnailBitmapsAsynchronously(OnLanSongSDKThumbnailListener listener){
		// Defaults to 15 thumbnails without a reset.
		getThumbnailBitmapsAsynchronously(15,false,listener);
	}
	
	
	
	/**
	 * 根据生成张数获取 视频的缩略图片.
	 * 每次启动异步线程指定一条异步回调语句.
	 * 
	 * 异步执行,完成时会有回调, 可能返回空.
	 *
	 * @param maxNum  最大可能得到的图片张数, 表示 我们希望   获取视频时长范围内的  多少张图片. ,  实际可能小于这个值.
	 * @param restart  
	 * @param listener
	 */
	public void getThumbnailBitmapsAsynchronously(int maxNum,boolean restart,OnLanSongSDKThumbnailListener listener) {
		ThumbnailTask task=  new ThumbnailTask(mediaInfo);
		
		if(restart){
			task.reset();
		}
		ThumbnailListenerWrapper wrapper=new ThumbnailListenerWrapper(listener);
		task.setListener(wrapper);  //注册一个回调...
		// Spacing is the duration split evenly, e.g. a 10,000,000 us video and 15 thumbnails give
		// 666,666 us between them; limit only caps durationUs at Long.MAX_VALUE.
		if(!task.running.get()){
			task.maxCount=maxNum;           
			long limit=Long.MAX_VALUE;
			if(limit>task.durationUs){
				limit=task.durationUs;
			}
			task.outputCount=0;  
			task.intervalUs=limit/maxNum;
			task.positionUs=0;  
			task.running.set(true);
			new Thread(task).start();
		}
	}

	
	protected final int getDecodeWidth(){
		return this.decodeWidth;
	}
	protected final int getDecodeHeight(){
		return this.decodeHeight;
	}
	protected final int getRotateAngle(){
		return this.rotateAngle;
	}


	protected final AudioDecoder getAudioDecoder(){
		return this.audioDecoder;
	}
	protected final VideoPixelDecoder getVideoDecoder(){
		return this.videoDecoder;
	}

	
	/**
     * 判断指定时间是否可以获取?
     * @param timeUs
     * @return
     */
    public synchronized boolean canGetFrameAtPtsUs(long timeUs){
        return (videoDecoder!=null && videoDecoder.canGetFrameAtPtsUs(timeUs)) ? true : false;
    }

	/**
	 * 根据指定的时间获取一帧图片
	 * @param rect
	 * @param timeUs
	 * @return
	 */
	public synchronized int getFrameAtTimeUs(byte[] rect,long timeUs,int fmt){
		// Without a decoder rect is left untouched and fmt is returned unchanged.
		return (videoDecoder!=null) ? videoDecoder.getFrameAtTimeUs(rect, timeUs,fmt): fmt;
	}

		
	@Override
	public void release(){
		// Order is parent state, cache entry, then decoders, each nulled so a second call, such as
		// the one from finalize(), skips them.
		super.release();
		
		CompressCache.getInstance().remove(videoPath);
		
		if(this.videoDecoder!=null){
			this.videoDecoder.release();
			this.videoDecoder=null;
		}
		
		if(this.audioDecoder!=null){
			this.audioDecoder.release();
			this.audioDecoder=null;
		}
		
		//删除临时的视频轨道文件.
		TaskExecutor executor=TaskExecutor.getInstance();
		// Deletion runs on the executor rather than on the releasing thread.
		if(videoTrackPath!=null){
            TaskExecutor.getInstance().submit(new DeleteFileTask(executor, videoTrackPath));
		}

		LSOLog.d(getVideoName()!=null ? getVideoName()+":" :"LSOVideoAssetOld is released...");
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.release();
	}
	public static void test(String f){
	}
}
