package com.lansosdk.box;

import android.graphics.Bitmap;
import android.util.JsonReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the background, MV and template sources of one segment and decodes them on a background
 * thread started by start.
 */
public class LSOSegmentModule extends LSOCompressFeedback implements Runnable {
	public  String videoPath;
 
	protected LSOVideoAsset backgroundVideo;
	protected String name;
	
	protected Bitmap backgroundBitmap=null;
	protected MaskedVideoAsset mvVideoSource;
	
	private String backgroundVideoPath;
	private String mvVideoPath;
	
	private long durationUs=0;
	
	private com.lansosdk.aex.AexComposition jsonSegment=null;
	
	AtomicBoolean started=new AtomicBoolean(false);
	
	int trackCount=0; //总的轨道数; 
	int progress=0;//当前的进度;

	/**
	 * 必须在设置时长前面设置
	 * @param videoPath
	 */
	public  void setBackGroundVideo(String videoPath) throws IOException, LSOFileNotSupportException {
		//检查视频是否支持
		backgroundVideo=new LSOVideoAsset(videoPath);
		backgroundVideoPath=videoPath;
		durationUs=backgroundVideo.getDurationUs();
		 if(backgroundVideo.hasAudio()){ //如果有音频
			 // videoPath is the audio source used later; the background video wins over the MV
			 // because setMvVideo only fills it when null.
			 this.videoPath=backgroundVideo.getPath();
		 }
	}
	/**
	 * 当使用模板时,传入模板文件json
	 * @param jsonPath
	 * @return
	 */
	public boolean setJsonPath(String jsonPath){
		try {
			InputStreamReader isReader = new InputStreamReader(new FileInputStream(jsonPath));
			jsonSegment = com.lansosdk.aex.parser.AexCompositionParser.parse(new JsonReader(isReader));

			// A template with no layers returns false but still sets the duration.
			durationUs=jsonSegment.getDurationUs();
			if(jsonSegment.getLayers().size()>0){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LSOLog.e("set module path error. "+jsonPath);
			return false;
		}
	}

	protected final com.lansosdk.aex.AexComposition getJsonSegment(){
		return jsonSegment;
	}

	public void setBackGroundBitmap(Bitmap bitmap){
		this.backgroundBitmap=bitmap;
	}
	
	public void setMvVideo(String mVideoPath,String assName) throws Exception {
		mvVideoSource=new MaskedVideoAsset(mVideoPath,assName);
		this.mvVideoPath=mVideoPath;
		
		// The MV length is used only if no earlier call has set a duration.
		if(durationUs==0){
			durationUs=mvVideoSource.getDurationUs();
		}

		if(this.videoPath==null)
		{
			//如果有声音了.
			if(mvVideoSource.hasAudio()){
				this.videoPath=mvVideoPath;
			}
		}
	}
	
	/**
	 * 如果通过json设置了时长,则这里的设置不生效;<br/>
	 * 
	 * 设置视频,图片,MV后时长;
	 * @param durationUs
	 */
	public void setDurationUs(long durationUs){
		// Only takes effect while the duration is still zero; any earlier source length wins.
		if(this.durationUs==0){
			this.durationUs=durationUs;
		}
	}
	/**
	 * 获取时长; time unit: us
	 */
	public long getDurationUs(){
		return this.durationUs;
	}

	public void start(){
		// Start runs at most once per instance and only with a positive duration.
		if(!started.get() && durationUs>0){
			started.set(true);
			new Thread(this).start();
		}else{
			LSOLog.e("LSOSegmentAsset  start error. duration is :"+durationUs);
		}
	}
	
	@Override
	public void run() {
		try{
			trackCount=0;
			progress=0;
			if(backgroundVideo!=null){ //如果有背景视频
				trackCount++;
			}

			if(mvVideoSource!=null){//如果有mv
				trackCount++;
			}

			if(videoPath!=null)
			{
				//启动线程加载mux的音频
				loaderThread =new Thread(new ModuleLoadTask(this));
				loaderThread.start();
			}


			if(backgroundVideo!=null){//如果有视频;
				// Nothing is decoded ahead: the background video's layer decodes it while it
				// plays. It counts for half of the progress.
				progress+=50;
				notifyProgress(progress, 100);
			}

			if(mvVideoSource!=null){//如果有mv;
				// The MV decodes on its own thread since setMvVideo; this waits for its first frames.
				//开始解码.
				mvVideoSource.waitForDecoder();
				progress+=50;
				notifyProgress(progress, 100);
			}

			if(loaderThread!=null){//如果存在线程,则等待退出.
				try {
					// Waits at most one second for the audio loader; completion is reported even
					// if it is still running.
					loaderThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				loaderThread=null;
			}
			//设置完成对应的状态.
			notifyCompleted();
	
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 释放资源;
	 */
	@Override
	public void release(){
		super.release();
		
		TaskExecutor.getInstance().submit(new ModuleReleaseTask(this));
	}
	
	Thread loaderThread=null;

	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}
}
