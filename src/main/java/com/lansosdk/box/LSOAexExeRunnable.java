/*
 * Exports a composition made of an optional background video, the layers of an LSOAexDrawable and
 * an optional masked overlay video into one MP4 file, working on its own thread. addSecondLayer
 * must run before startExport, because it sets the canvas size, duration and frame rate that the
 * encoder is configured with. startExport starts run() on a new thread and blocks on lock until
 * ready is signalled. It then returns whether the encoder was set up. run() builds one render
 * source per drawable layer, and renderFrames draws and encodes frame by frame, mixes the audio
 * tracks and merges the audio into the video. cancel sets a flag that the frame loop checks, and a
 * helper thread waits for finished.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import com.lansosdk.aex.LSOAexDrawable;
import com.lansosdk.aex.render.layer.AexLayer;
import com.lansosdk.LanSongAe.PendingTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LSOAexExeRunnable extends ListenerFeedback implements Runnable{

	
	private Context context;
	
	
	private int width;
	private int height;
	
	private long currentTimeUs = 0;// 当前的时间.

	private boolean configured = false;// 输入是否配置完成.
	
	private AtomicBoolean isRendering = new AtomicBoolean(false);
	/**
	 * Set by cancel() and checked once per frame in renderFrames. A run() that completes clears it
	 * again.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	public AtomicBoolean seeking = new AtomicBoolean(false);
	
	
	private VideoEncoder encoder;
	
	/**
	 * Filled in run() with one source per entry of aeLayers, in the same order, and emptied after
	 * rendering.
	 */
	private ArrayList<AexLayerSource> layerRenderers = new ArrayList<AexLayerSource>();
	
	private ArrayList<AexLayer> aeLayers = null;
	
	private String mOutputPath=null;
	
	
	/**
	 * The three layer groups start empty. renderFrames updates them on every frame and adds their
	 * audio to the mix.
	 */
	public LSOAexExeRunnable(Context context){
		primaryLayers = new LayerGroup(false);
		audioLayers = new LayerScheduler();
		secondaryLayers = new LayerGroup(true);
		
		this.context=context;
	}
	
	private VideoLayerSource backgroundVideo;
	public boolean addBackGroundVideo(String videopath){
		
		boolean ret =false;
		// A null path returns false and leaves any earlier background layer unchanged.
		if(videopath!=null){
			// The video starts decoding at once. If prepare fails, false is returned and any
			// earlier background layer is kept.
			MediaSource source=new MediaSource(videopath);
			boolean isOK=source.prepare();
			if(isOK){
				VideoFrameFeeder feeder=new VideoFrameFeeder(source);
				feeder.start();
				backgroundVideo=new VideoLayerSource(feeder);
				ret=true;
			}
		}
		return ret;
	}
	
	
	public boolean addSecondLayer(LSOAexDrawable drawable){
		boolean ret=false;
		// Rejects a null drawable or a drawable with no layer list, leaving every field unchanged.
		if(drawable !=null && drawable.getAeDrawable().getLayers() !=null){
		
			aeLayers=drawable.getAeDrawable().getLayers();
			
			width=drawable.getJsonWidth();
			height=drawable.getJsonHeight();
			
			duration=drawable.getDurationUS();
			totalDuration=duration;
			
			// The cast truncates, so 29.97 becomes 29. A value of 0 is replaced by 25 when the
			// encoder is set up.
			frameRate=(int) drawable.getJsonFrameRate();
			
			// Width, height, duration and rate are already set above even when the layer list is
			// empty, but only a non-empty list returns true.
			if(aeLayers.size()>0){
				ret=true;
			}
		}
		return ret;
	}
	
	private OverlayLayer mvVideo;
	public boolean addMvVideo(LSOMVAsset mvasset){
		try {
			// Any exception, including one from a null mvasset, is caught, so the call returns
			// false and the earlier mvVideo stays.
			mvVideo = new OverlayLayer(new MaskedVideoAsset(mvasset.getColorPath(), mvasset.maskPath));
		} catch (Exception e) {
			LSOLog.e("addMvVideo error.", e);
			return false;
		}
		return true;
	}
	
	
	
	
	/*
	 * 增加对png帧和纹理的输出.
	 */
	public void setOnCustomFrameOutListenerWithImageId(final String imageid,OnCustomFrameOutListener listener) {
		
		// Does nothing before addSecondLayer. Every layer whose imageId equals imageid gets the
		// listener, so duplicate ids all receive it, and a null imageid matches none.
		if(aeLayers!=null){
			
			AexLayer image;
			for (int i = 0; i < aeLayers.size(); i++) {
				 image = aeLayers.get(i);
				 if(image.imageId !=null && image.imageId.equals(imageid)){
					 image.frameOutListener = listener;
				 }
			}
		}
	}
	/**
	 * Follows the same matching rules as the frame-out listener above.
	 */
	public void setOnCustomTextureOutListenerWithImageId(final String imageid,OnCustomTextureOutListener listener) {
		
		if(aeLayers!=null){
			
			AexLayer image;
			for (int i = 0; i < aeLayers.size(); i++) {
				 image = aeLayers.get(i);
				 if(image.imageId !=null && image.imageId.equals(imageid)){
					 image.textureOutListener = listener;
				 }
			}
		}
		
	}
	
	
	private PendingTask pendingTask = null;
	/**
	 * Guards ready and finished, which the export thread signals and waitReady and waitDone poll.
	 */
	final Object lock = new Object(); // 锁
	volatile boolean finished = false;
	private volatile boolean ready = false;
	
	private EglCore renderTarget;

	/** 帧率, 为0时按25处理. */
	private int frameRate = 25;
	/** 码率. */
	private int bitRate = 3145728;
	/** 主图层组 */
	private LayerGroup primaryLayers;
	/** 二级图层组 */
	private LayerGroup secondaryLayers;
	/** 添加的音频图层组. */
	private LayerScheduler audioLayers;

	private AudioEncodePad audioMixer;
	/** 总时长(微秒). */
	private long duration;
	
	
	/**
	 * 开始导出
	 */
	public boolean startExport(){
			
		boolean ret=false;
		
		
		// Waits up to 1000 ms for the helper thread of an earlier cancel to see that export
		// finish.
		if(exportThread !=null){
			try {
				exportThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			exportThread=null;
		}
		
		// Both flags are cleared before the thread starts, so a signal from an earlier run cannot
		// release waitReady at once.
		ready = false;
		finished = false;
		new Thread(this).start();
		
		waitReady();
		
		// Read only after waitReady returns, that is, after run() has signalled from either its
		// normal path or its error path.
		ret=configured;
		return ret;
	}
	
	
	@Override
	public void run() {
		
         try {
        	 
        	 TimeUtil.logRunning(this.getClass().getName());
     		
     		// 初始化openGL es环境.
     		renderTarget = new EglCore(0x1);

     		
     		//创建输出文件.
     		mOutputPath=FileUtils.createTempPath();
     		encoder = new VideoEncoder();
     		// 启动编码器.
     		encoder.init();
     		// This local shadows the field and gives the encoder 25 when no rate was set.
     		int frameRate = this.frameRate == 0 ? 25 : this.frameRate;
     		configured = encoder.setup(renderTarget, width, height,this.bitRate, frameRate, mOutputPath);
     		
     		if (!configured) {
     			throw new Exception("encoder configure error.");
     		}
     		// 启动编码
     		encoder.start();
     		encoder.makeCurrent();
     		
     		GlViewport.set(width, height);
     		GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
     		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
     		LayerShader.init();
     		
     		//说明上面入到任何部分,configured都是true,否则它为false.
     		configured = true;
     		// Signalled once the encoder and GL state are ready, so startExport returns while
     		// frames are still being rendered.
     		signalReady();
     		
     		
     		// Each source is prepared in the order setDimensions, prepareRender, setOffset before
     		// renderFrames calls onDraw on it. The background also waits on its feeder first.
     		if(backgroundVideo!=null){
     			backgroundVideo.setDimensions(width, height, duration);
     			backgroundVideo.prepareRender();
     			backgroundVideo.setOffset(width, height);
     			backgroundVideo.waitForFeeder();
     		}
     		
     		if(aeLayers !=null){
     			
     			for (int i = 0; i < aeLayers.size(); i++) {
     				AexLayer image = aeLayers.get(i);
     				
     				AexLayerSource render=new AexLayerSource(image.body);
     				render.setDimensions(width, height, duration);
     				render.prepareRender();
     				render.setOffset(width, height);
     				
     				layerRenderers.add(render);
     			}
     		}
     		
     		if(mvVideo !=null){
     			mvVideo.setDimensions(width, height, duration);
     			mvVideo.prepareRender();
     			mvVideo.setOffset(width, height);
     		}
     		
     		renderFrames();
     		
     		if(backgroundVideo!=null){
     			backgroundVideo.clearTasks();
     		}
     		if(aeLayers !=null){
     			for (AexLayerSource imageLayerRender : layerRenderers) {
     				imageLayerRender.clearTasks();
     			}
     		}
     		if(mvVideo !=null){
     			mvVideo.clearTasks();
     		}
     		layerRenderers.clear();
     		
     		if (renderTarget != null) {
     			renderTarget.release();
     			renderTarget = null;
     		}

     		// The flags are reset so the same instance can be exported again.
     		cancelled.set(false);
     		isRendering.set(false);
     		seeking.set(false);

     		TimeUtil.logCompleted(this.getClass().getName());
     		
     		signalDone();
     		
         }catch(Exception e){
        	 LSOLog.e("AEX Render run is error!!!",e);
        	 // Reports code 1200, then tears down GL and the encoder and deletes the partial
        	 // output file.
        	 sendEventCode(1200);
     		 LayerShader.shutdown();
        	 if (renderTarget != null) {
    			renderTarget.release();
    			renderTarget = null;
    		 }
        	 e.printStackTrace();
        	 if (encoder != null) {
        		 try {
        			 encoder.stop();
        		 } catch (Exception ex) {
        			 ex.printStackTrace();
        		 }
        		 try {
        			 encoder.release();
        		 } catch (Exception ex) {
        			 ex.printStackTrace();
        		 }
        		 encoder = null;
        		 FileUtils.deleteFile(mOutputPath);
        	 }
        	 // 让startExport不再等待.
        	 signalReady();
        	 // Releases waitDone, and with it the thread started by cancel.
        	 signalDone();
         }
	}
	
	
	/**
	 * 渲染核心,必须与openGL es位于同一线程.
	 */
	private boolean renderFrames() throws Exception {

		// important 输入的画布尺寸. 每次输出的画布尺寸.
		if (backgroundVideo != null) {
			backgroundVideo.onDraw();
			backgroundVideo.updateFilterSize(width, height);
		}
		
		for (AexLayerSource renderImage : layerRenderers) {
			renderImage.onDraw();
			renderImage.updateFilterSize(width, height);
		}
		if(mvVideo !=null){
			mvVideo.onDraw();
			mvVideo.updateFilterSize(width, height);
		}
		
		// 准备好每一层的视频信息.
		primaryLayers.updateLayersViewport(true, width, height);
		secondaryLayers.updateLayersViewport(true, width, height);
		audioLayers.applyPending();
		
		// 混合音乐制作.
		audioMixer = new AudioEncodePad();
		
		// A silent track of the full duration is added before any source audio.
		audioMixer.addSilenceLayer(duration);

		// 创建并配置主视频层的音轨
		for (LSOLayer layer : primaryLayers.getLayers()) {
			// A null track is skipped. Primary video layers loop their audio when needsRefresh()
			// is true.
			PcmInputAudioLayer track = audioMixer.addTrimmedPcmLayer(layer.getSourcePathInternal(), layer.getStartTimeOfComp(), 0, -1);
			if (track != null) {
				track.setVolume(layer.getAudioVolume());
				track.setLooping(layer.needsRefresh());
			}
		}

		// 创建并配置二级视频层的音轨
		for (LSOLayer layer : secondaryLayers.getLayers()) {
			// Secondary layer audio never has looping set.
			PcmInputAudioLayer track = audioMixer.addTrimmedPcmLayer(layer.getSourcePathInternal(), layer.getStartTimeOfComp(), 0, -1);
			if (track != null) {
				track.setVolume(layer.getAudioVolume());
			}
		}

		// 创建并配置本地音频层的音轨.
		for (LSOAudioLayer layer : audioLayers.layers) {
			PcmInputAudioLayer track = audioMixer.addTrimmedPcmLayer(layer.getAudioFilePath(), layer.getStartTimeOfComp(), 0, -1);
			if (track != null) {
				track.setVolume(layer.getAudioVolume());
				track.setLooping(layer.isLooping());
			}
		}

		// 创建背景视频的音轨.
		if (backgroundVideo != null) {
			// Background and overlay audio start at time 0 at default volume, and the returned
			// tracks are not adjusted.
			audioMixer.addTrimmedPcmLayer(backgroundVideo.getSourcePath(), 0, 0, -1);
		}
		// 创建mv视频的音轨.
		if(mvVideo !=null){
			audioMixer.addTrimmedPcmLayer(mvVideo.getSourcePath(), 0, 0, -1);
		}

		// important 合并所有轨道.
		audioMixer.start();

		// 准备编码器的输出帧.
		encoder.makeCurrent();
		GlViewport.set(width, height);
		// 将视频本身视窗,放入openGL es画布里.
		GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
		LayerShader.init();

		// 逐帧渲染.
		boolean firstFrame = true;
		int frameNo = 0;
		currentTimeUs = 0l;
		
		
		// The loop includes the end time. At 30 fps with a duration of 2,000,000 µs it encodes
		// frames 0 to 60, because frame 60 lands exactly on 2,000,000, which gives 61 frames.
		while (!cancelled.get() && currentTimeUs <= duration) {
			// On failure it reports 1204, marks the export cancelled and leaves the method with
			// false.
			if(!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha,0x3)){
				sendEventCode(1204);
				cancelled.set(true);
				return false;
			}
			notifyProgress(currentTimeUs);

			if (backgroundVideo != null) {
				// For each frame, every source is first told the time, then layers are updated and
				// effects applied, and only then is the canvas cleared and drawn.
				backgroundVideo.checkTimeReady(currentTimeUs);
			}
			if(mvVideo!=null){
				mvVideo.checkTimeReady(currentTimeUs);
			}
			for (AexLayerSource imageLayerRender : layerRenderers) {
				imageLayerRender.checkTimeReady(currentTimeUs);
			}
			// 根据时间,更新每一层.
			secondaryLayers.updateLayersTime(currentTimeUs);
			primaryLayers.updateLayersTime(currentTimeUs);

			if (backgroundVideo != null) {
				backgroundVideo.applyEffects();
			}
			for (AexLayerSource imageLayerRender : layerRenderers) {
				if (imageLayerRender.shouldRender()){
					imageLayerRender.applyEffects();
				}
			}
			
			if(mvVideo !=null){
				mvVideo.applyEffects();
			}
			
			// 将视频/string等具体帧数画面,绘制入shader.
			secondaryLayers.refreshLayers();
			primaryLayers.refreshLayers();

			//进行渲染.
			encoder.makeCurrent();
			GlViewport.set(width, height);
			GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

			// Draw order sets the stacking: background first, then the layer sources in list
			// order, then the overlay video.
			if (backgroundVideo != null) {
				backgroundVideo.applyFilter();
			}
			for (AexLayerSource imageLayerRender : layerRenderers) {
				if (imageLayerRender.shouldRender()){
					imageLayerRender.applyFilter();
				}
			}
			if(mvVideo!=null){
				mvVideo.applyFilter();
			}

			LayerShader.flushLayers();

			if (currentTimeUs > duration) {
				// 设置本次编码出来的帧的时间戳
				currentTimeUs = duration;
			}
			encoder.encodeFrame(currentTimeUs);

			// A -2 state after the first frame is reported as 1200, but the loop carries on.
			if (!firstFrame && encoder.getEncodeState() == -2) {
				sendEventCode(1200);
			}

			frameNo++;
			// The time is computed from the frame count rather than by adding a step each time, so
			// rounding does not build up. At 30 fps frame 3 is 100,000 µs, whereas adding 33,333
			// three times gives 99,999.
			long frameTime = frameNo;
			if (frameRate != 0) {
				frameTime = frameTime * 1000000 / frameRate;// 转换为微秒
			} else {
				frameTime = frameTime * 1000000 / 25L;// 转换为微秒
			}

			currentTimeUs = frameTime;// 移动到下一帧时间.
			firstFrame = false;
		}

		encoder.stop();
		LayerShader.shutdown();
		encoder.release();
		
		
		// 完成,并通知外部有音频视频的合并.
		if (cancelled.get()) {
			// A cancelled export deletes the video file and sends no output path.
			FileUtils.deleteFile(mOutputPath);
		}else{

			String audioPath=audioMixer.getOutputPath();
			String mp4Path=FileUtils.createTempPath(".mp4");
			// When mixed audio exists and merging succeeds, the video-only file is deleted and the
			// merged path is sent. Otherwise the video-only path is sent.
			if(FileUtils.fileExist(audioPath)){
				if(DrawPadAllRunnable2.mergeAudioVideo(mOutputPath,audioPath,mp4Path)){
					FileUtils.deleteFile(mOutputPath);
					
					sendOutputPath(mp4Path);
				}else{
					sendOutputPath(mOutputPath);
				}
			}else{
				sendOutputPath(mOutputPath);
			}
		}
		
		currentTimeUs = 0l;
		return true;
	}
	
	public long getDurationUs() {
		return duration;
	}
	
	/**
	 * Static, so it is shared by all instances. startExport joins it before starting again.
	 */
	private   static  Thread exportThread = null;// 取消线程
	/**
	 * Returns at once. The frame loop stops at its next check, and the helper thread waits for
	 * finished and then clears exportThread.
	 */
	public void cancel() {
		cancelled.set(true);// 标记取消
		exportThread = new Thread(new CancelTask(this));
		exportThread.start();
	}
	
	/**
	 * The 200 ms timeout makes the loop check ready again even if a notify was missed. Interrupts
	 * are ignored and the wait goes on.
	 */
	private void waitReady() {
		synchronized (lock) {
			while (!ready) {
				try {
					lock.wait(200);
				} catch (InterruptedException ie) { /* not expected */
				}
			}
		}
	}
	
	private void signalReady() {
		synchronized (lock) {
			ready = true;
			lock.notify();
		}
	}
	
	
	
	private void signalDone() {
		synchronized (lock) {
			finished = true;
			lock.notify();
		}
	}
	
	/**
	 * 等待渲染线程结束.
	 */
	void waitDone() {
		// finished is cleared when an export starts, so a signalDone from an earlier run cannot end
		// this wait.
		synchronized (lock) {
			while (!finished) {
				try {
					lock.wait(200);
				} catch (InterruptedException ie) {
				}
			}
		}
	}
	
	static void clearExportThread() {
		exportThread = null;
	}
	
	@Override
	public void release() {
		cancel();
	}

	/**
	 * Cancelling on collection stops a render that is still running.
	 */
	@Override
	public void finalize() {
		release();
	}

	/**
	 * Holds its owner only until waitDone returns.
	 */
	private static final class CancelTask implements Runnable {
		private final LSOAexExeRunnable owner;

		CancelTask(LSOAexExeRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			owner.waitDone();
			clearExportThread();
		}
	}
}
