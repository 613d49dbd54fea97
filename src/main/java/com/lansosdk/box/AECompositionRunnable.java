/*
 * Drives a layered composition on a worker thread, either previewing it to a Surface with audio or
 * encoding it to a video file. Callers add layers and audio first, then call startPreview or
 * startExport, which start run() on a new thread and block on a shared static lock until that
 * thread signals. run() copies frame geometry and timing from aeEngine, builds one audio track
 * (mixed layers, template audio or silence), then runs the audio-clocked preview loop or encodes
 * frames through a YUV path with a GL fallback. After export, the silent video is muxed with the
 * audio track and reported through sendOutputPath. cancel() stops the engine, and a helper thread
 * waits for run() to finish.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 运行在独立线程中的预览,包含音频解析和视频渲染的功能.
 * 
 */
public class AECompositionRunnable extends ListenerFeedback implements Runnable {

	private static Object lock = new Object();
	/**
	 * Set by signal(). startPreview, startExport and cancel clear it before starting the thread
	 * that will signal it.
	 */
	private static volatile boolean signaled = false;
	/**
	 * Value returned by startPreview/startExport. It becomes true once renderLoop builds its EGL
	 * window surface, or once run() reaches the non-preview branch.
	 */
	private boolean ready = false;
	private boolean previewing = false;
 	private boolean exportMode = false;
 	AtomicBoolean cancelled = new AtomicBoolean(false);
 	
	int videoWidth=0;
	int videoHeight=0;
	int  frameRate=25;
	/**
	 * Spacing between frames in microseconds. run() overwrites the initial value from aeEngine,
	 * and every frame index below is a timestamp divided by it (at 25 fps, 1,000,000 / 25 = 40000
	 * us).
	 */
	long frameDurationUs =60000;
		
 	private Context context;
 	
	private Surface surface = null;
    private EglCore glContext;
 	private EglWindowSurface eglSurface;
 	
 	
	private SlicePlayer audioPlayer;
 	private VideoDataLayer  filterRender=null;
 	private AtomicBoolean paused = new AtomicBoolean(false);

    private int drawPadWidth;
    private int drawPadHeight;
    
	boolean exportFinished = false;
	private VideoEncoder glExporter;

	private boolean previewLooping= false;
	private boolean running = false;
	private String moduleAudioPath =null; //模板中含的音频.
	AssetCompositionRender aeEngine;
	/**
	 * One 4:2:0 YUV frame of videoWidth x videoHeight, sized in run() as w*h*3/2 (720x1280 gives
	 * 1,382,400 bytes). aeEngine.readFrame fills it, and it is reused for every frame.
	 */
	byte[] frameBuffer;
	AtomicBoolean reverseRequested = new AtomicBoolean(false);
	
	int exportBitrate = 0;
	String exportPath;//export remove audio video path.
	
	String audioTrackPath;
	
	
	Thread renderThread=null;
	
	private boolean startPaused = false;
	long aeDurationUs=0;
 
	/**
	 * Defaults to true, so the pause-and-wait buffering in renderLoop happens only after
	 * setDisablePreviewBuffering(false).
	 */
	private boolean previewBufferingDisabled=true;

	private AtomicBoolean buffering = new AtomicBoolean(false);
	
	private boolean frameAvailable = false;
	private long frameTimeUs = 0;
	private boolean firstFrame = true;
	/**
	 * Last seek target drawn in seek mode. Resetting it to -1 makes the next target draw even if
	 * it equals the previous one.
	 */
	private long lastSeekTimeUs = -1;
	private AtomicBoolean seekPending = new AtomicBoolean(false);
	/**
	 * Target handed to the loop when seek mode ends. setSeekMode(true) sets it to -1, and the
	 * looping restart check in renderLoop requires that value.
	 */
	private long seekTimeUs;
	private AtomicBoolean seekMode = new AtomicBoolean(false);
	/**
	 * Latest timestamp from seekToTimeUs. renderLoop draws it while seek mode is on, and
	 * setSeekMode(false) moves both audio and video to it.
	 */
	private long pendingSeekUs = 0;
	private long previewStartMs;
	
	long mediaDurationUs = 0;
	Thread releaseThread=null;
	/**
	 * Stays -1 until the second pass of the sync check, which accepts a frame without reading the
	 * audio clock. Afterwards it holds the audio position of the last frame accepted on time.
	 */
	private long lastFrameUs = -1;
	/**
	 * Highest frame index reached by the audio clock during preview; each loop restart resets it
	 * to 0.
	 */
	private int maxFrameIndex = 0;
	/**
	 * Set when audio is more than a frame ahead and aeEngine reports lagging. The frame just read
	 * is then dropped instead of drawn.
	 */
	private boolean audioFinished = false;
	
	byte[] scratchBuffer;
	AudioPad audioComposer;
	private int layerCount = 0;
	private boolean audioAdded = false;
 
 	/**
 	 * 1 means pendingFilter is waiting for filterRender to exist, 2 means pendingFilterList is
 	 * waiting, and 0 means nothing is queued. Only the latest request is kept.
 	 */
 	private int pendingFilterMode = 0;
 	private List<LanSongFilter> pendingFilterList = null;
 	private LanSongFilter pendingFilter = null;
 	String audioPath;
 	private int jsonImageCount = 0;
 	
 	/**
 	 * Optional cap on output length in microseconds; 0 keeps the full composition. It shortens
 	 * aeDurationUs in run(), sizes the silent base audio layer and adds -t to the audio merge.
 	 */
 	private long cutDurationUs = 0;
 	
 	static Thread cancelThread =null;
 	Thread audioThread=null;
 	String reversedPath=null;

 
 	/**
 	 * Creates the audio player, the mixer that collects added audio layers, and the composition
 	 * engine. The add methods reach aeEngine and audioComposer through these fields.
 	 */
 	public AECompositionRunnable(Context cxt) {
 		this.context = cxt;
 	 
 		this.audioPlayer = new SlicePlayer(context); 
 		 
 		audioComposer  = new AudioPad();
 		
 		aeEngine = new AssetCompositionRender();
	}
 	
 	/**
 	 * exportYuv sets it true once a frame is queued. It turns false when the YUV path throws, and
 	 * run() then encodes through exportGl.
 	 */
 	boolean useYuvExport = true;
 	                                                
 	public void updateDrawPadSize(int width,int height){
 		this.drawPadWidth = width;
 		this.drawPadHeight = height;
 	}
	public void setSurface(Surface surface) {
	 
		this.surface = surface;
	}
	public boolean isBuffering() {
		return buffering.get();
	}

	public void setDisablePreviewBuffering(boolean disable) {
		previewBufferingDisabled = disable;
	}
	
	public void setExportBitrate(int bitrate){
		this.exportBitrate =bitrate;
	}

	public boolean isExportMode() {
		return exportMode;
	}

	/**
	 * Returns false without starting when there is no valid surface or aeEngine cannot prepare its
	 * layers. Otherwise it starts run() if no worker is running and blocks until renderLoop has
	 * built its EGL surface or run() has failed, then returns ready. A leftover cancel helper is
	 * first joined for up to 500 ms.
	 */
	public boolean startPreview(boolean startPaused) {
		joinCancelThread();
		if(this.surface == null || ( (this.surface.isValid() ==false) || (aeEngine.prepareLayers() == false))){
			return false;
		}
 
		this.startPaused = startPaused;
		previewing = true;
		exportMode = false;

		if (!running) {
			signaled = false;
			new Thread(this).start();
			awaitSignal();
		}
		return ready;
	}

	/**
	 * When the worker is already running, for example idle after a preview, setting exportMode is
	 * what moves it into the export branch. In that case no thread starts and ready is returned at
	 * once; otherwise a new worker starts and this call waits for its signal.
	 */
	public boolean startExport() {
		joinCancelThread();
		if(aeEngine.prepareLayers() == false){
			return false;
		}
 
		previewing = false;
		exportMode = true;

		if (!running) {
			signaled = false;
			new Thread(this).start();
			awaitSignal();
		}
		return ready;
 	}

	
	@Override
	public void run() {
		try {
			// Geometry and frame timing are copied from aeEngine here, so every later frame index
			// and timestamp uses these values.
			videoWidth = aeEngine.getWidth();
			videoHeight = aeEngine.getHeight();
			frameDurationUs = aeEngine.getFrameIntervalUs();
			aeDurationUs= aeEngine.getDuration();
			frameRate =aeEngine.getFrameRate();
			// When more than one layer was added through addAeLayer, the layers are prepared again
			// after the start call already did so.
			if(layerCount>1){
				aeEngine.prepareLayers();
			}
			// totalDuration keeps the full template length, read before the cut below can shorten
			// aeDurationUs.
			totalDuration = aeDurationUs;
			frameBuffer = new byte[videoWidth * videoHeight* 3 / 2];
			
			// A cut applies only when it is shorter than the template. A 5,000,000 us cut on a
			// 10,000,000 us template leaves 5 s, while a 12,000,000 us cut is ignored.
			if(cutDurationUs>0 &&  (cutDurationUs < aeDurationUs )){
				aeDurationUs=cutDurationUs;
			}

			// Sources for the audio track, in order: layers mixed through addAudioLayer, the
			// template audio file alone, or a silent track of aeDurationUs so the export still has
			// audio matching the video length.
			if(audioAdded){//在调用addAudioLayer的时候,会导致这里add了音频.
				audioComposer.start();//开始混音.
			}else if(moduleAudioPath !=null){
				audioPath =moduleAudioPath;
				
				
                if(cutDurationUs>0 && cutDurationUs < aeDurationUs){
                	aeDurationUs=cutDurationUs;
                	MediaSource boxMediaInfo = new MediaSource(moduleAudioPath);
                	// aDuration is scaled by 1,000,000 so it compares in microseconds. Trimming is
                	// only needed when the file is longer than the target length.
                	if(boxMediaInfo.prepare() && ( aeDurationUs < boxMediaInfo.aDuration*1000000F)){
                		AudioCommandEditor editor = new AudioCommandEditor();
                		float durationS = aeDurationUs/1000000F;
                		String cutPath;
                		// Keeps the first durationS seconds and writes 16-bit PCM WAV to a temp
                		// file. A nonzero exit code deletes the partial file and leaves audioPath
                		// null; a missing file or non-positive length keeps the original path.
                		if (FileUtils.fileExist(audioPath) && durationS > 0.0F) {
                			List<String> command = new ArrayList<String>();
                			String dstPath = FileUtils.createTempPath(".wav");
                			command.add("-i");
                			command.add(audioPath);
                			command.add("-ss");
                			command.add("0.0");
                			command.add("-t");
                			command.add(String.valueOf(durationS));
                			command.add("-vn");
                			command.add("-acodec");
                			command.add("pcm_s16le");
                			command.add("-y");
                			command.add(dstPath);
                			String[] commands = new String[command.size()];
                			for (int i = 0; i < command.size(); i++) {
                				commands[i] = command.get(i);
                			}
                			if (editor.executeVideoEditor(commands) == 0) {
                				cutPath = dstPath;
                			} else {
                				FileUtils.deleteFile(dstPath);
                				LSOLog.e("Audio Reverse error. error code:211");
                				cutPath = null;
                			}
                		} else {
                			LSOLog.e("audio process error,return original media.  durationS:" + durationS);
                			cutPath = audioPath;
                		}
                		audioPath = cutPath;
     					this.tempFiles.add(audioPath);
     					audioAdded=true;
                	} 
                }
               
            	// The template file is used as is, so the mixer is released here and the save step
            	// below is skipped.
            	if (audioComposer != null) {
					audioComposer.release();
					audioComposer =null;
				}

			}else{
				// 因为需要和ae的时间对应.
				audioComposer.addSilenceLayer(aeDurationUs / 1000000f);
				audioComposer.start();
				audioAdded=true;
			}

			aeEngine.start();

			// A mixer still alive (added layers or silence) is rendered to a WAV that becomes the
			// audio track. It is registered as a temp file so deleteTempFiles removes it at the
			// end.
			if (audioComposer != null) {
				audioPath = audioComposer.saveWav();
				audioComposer.release();
				audioComposer =null;
				tempFiles.add(audioPath);
			}
			audioTrackPath =audioPath;
			
			renderThread = new Thread(new RenderRunnable(this));
			renderThread.start();
			
			
			buffering.set(false);
 			boolean playFinished = false;
 			
 			// Thumbnails are requested only when a listener is set, with a ThumbnailCallback bound
 			// to this object.
 			if(thumbnailListener !=null){
				aeEngine.getThumbnails(thumbnailCount, new ThumbnailCallback(this));
			}

			// A preview runs on this thread until it ends. An export-only start instead marks
			// ready and wakes the startExport caller straight away.
			if (previewing) {
				playFinished = renderLoop();
				previewing = false;
			}else{
				this.ready =true;
				signal(); // 非预览.也发送
			}
			
			buffering.set(false);
 
 			// A preview that ran to its end without a cancel or an export reports completion with
 			// a null path.
 			if (playFinished && cancelled.get() == false && exportMode == false) {
				sendOutputPath(null);
			}

			// After a preview, the worker idles here until startExport sets exportMode or cancel
			// clears running.
			while((exportMode==false) && running){
				TimeUtil.sleepMillis(1);
			}
		
			exportFinished = exportMode;
			
			
			try {
				// Waits for the task started in renderLoop before encoding begins.
				joinAudioThread();
			} catch (Exception e) {
				 LSOLog.d("export video use yuv error.");
				 useYuvExport = false;
			}
			 
			
			
			if (exportMode && (cancelled.get() == false)) {
				// The YUV encoder runs while exportPath is unset. If it throws, useYuvExport turns
				// false and the GL encoder below produces the file instead.
				if(useYuvExport ==false || exportPath==null){
					
					try {
						exportYuv();
					} catch (Exception e) {
						 LSOLog.d("export video use yuv error.");
						 useYuvExport = false;
					}
				}
				
				if(useYuvExport == false){
					exportGl();
				}
		     
					
				if(reverseRequested.get() && FileUtils.fileExist(reversedPath)){
					
					running=false;
					sendOutputPath(reversedPath);
					
				}else{
					if (renderThread != null) {
						renderThread.join();
					}
					
					if ((cancelled.get() == false)) {
						// Muxes the silent export with the audio track. On failure the silent
						// video is delivered and removed from tempFiles so the cleanup below keeps
						// it; on success the silent intermediate is deleted.
						String finalPath = mergeAudio(exportPath, audioTrackPath);
						if (finalPath == null) {
							finalPath = exportPath;// 如果混合失败了.
							tempFiles.remove(exportPath);
						} else {
							FileUtils.deleteFile(exportPath);
						}
						running=false;
						sendOutputPath(finalPath);
					}
				}
			}

			running=false;

			deleteTempFiles();
			// A cancelled run also deletes any partial export and reversed output.
			if(cancelled.get()){
				FileUtils.deleteFile(reversedPath);
				FileUtils.deleteFile(exportPath);
				exportPath =null;
			}
			
			// Gives the audio release thread started at the end of renderLoop up to 300 ms to
			// finish.
			if(releaseThread!=null){
				try {
					releaseThread.join(300);
					releaseThread=null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Final signal, which the CancelRunnable started by cancel() waits for.
			signal();
		} catch (Exception e) {
			 // A failure reports event code 1200 and tears down GL, the engine and audio. It still
			 // signals, so a caller blocked in startPreview or startExport returns, with ready
			 // false if setup had not finished.
			 LSOLog.e("AEComposition run is error!!!"+e);
			 sendEventCode(1200);
			 
			 LayerShader.shutdown();
			 
			 if (this.eglSurface != null) {
					this.eglSurface.release();
					this.eglSurface = null;
			}
			if (this.glContext != null) {
					this.glContext.release();
					this.glContext = null;
			}

			 
			if (aeEngine != null) {
				aeEngine.stop();
				aeEngine = null;
			}
			 
			releaseAudio();
			
			joinAudioThread();
			 deleteTempFiles();
			 
			 previewing = false;
			e.printStackTrace();
			signal();
		}
	}

	

	public void setPreviewLooping(boolean looping) {
		this.previewLooping = looping;
	}
    
	private float playerVolume = 1.0f;
	/**
	 * The volume is stored only when a player exists; after releaseAudio the call does nothing.
	 */
	public void setPlayerVolume(float volume) {
		if (audioPlayer != null) {
			audioPlayer.setVolume(volume);
			playerVolume = volume;
		}
	}
    
    
	
	/**
	 * Before renderLoop creates filterRender, the request is stored and applied right after the
	 * layer is built. A later call replaces an earlier one, whether it is a single filter or a
	 * list.
	 */
	public void switchFilterTo(LanSongFilter filter) {
		if (filterRender != null) {
			filterRender.switchFilterTo(filter);
		} else {
			pendingFilterMode = 1;
			pendingFilter = filter;
		}
	}

	public void switchFilterList(List<LanSongFilter> filters) {
		if (filterRender != null) {
			filterRender.switchFilterList(filters);
		} else {
			pendingFilterMode = 2;
			pendingFilterList = filters;
		}
	}
	/**
	 * Builds the EGL window surface on this thread, starts audio, creates the display layer and
	 * wakes the startPreview caller. It then loops until cancel, the end of content, or previewing
	 * turns false. The audio player is the clock: each pass holds at most one frame and draws it
	 * once the player position reaches its timestamp. Returns true when the loop exits without an
	 * exception.
	 */
	private boolean renderLoop() throws Exception {
		glContext = new EglCore(1);

		if (surface != null) {
			 
			eglSurface = new EglWindowSurface(glContext, surface);
			// ready carries the create() result, so a failed surface ends in the exception path
			// with startPreview returning false.
			ready = eglSurface.create();
			if (ready == false) {
	 
				if (this.glContext != null) {
					this.glContext.release();
					this.glContext = null;
				} 

				 LSOLog.e("AeComposition build window surface error." );
				throw new Exception("AeComposition build window surface error.");
			} 
		}
		

		// Audio starts before GL setup, and its position is the clock for showing frames.
		audioPlayer.setDataSource(audioPath);
		audioPlayer.start();
		if (audioPlayer.player != null) {
			audioPlayer.player.setLooping(previewLooping);
		}
		
		// The GL context must be current on this thread before the viewport, the shaders and
		// VideoDataLayer are created.
		eglSurface.makeCurrent();
		
		GlViewport.set(drawPadWidth,drawPadHeight);
		GlViewport.apply();
		
		LayerShader.init();
		
        // The display layer takes composition frames of videoWidth x videoHeight and scales them
        // to the draw pad size set by updateDrawPadSize.
        filterRender = new VideoDataLayer(videoWidth,videoHeight, drawPadWidth, drawPadHeight,null,DrawPadUpdateMode.AUTO_FLUSH);
		
        filterRender.switchFilterTo(null);
        filterRender.setScaledToPadSize();
		if (pendingFilterMode == 1 && pendingFilter != null) {
			filterRender.switchFilterTo(pendingFilter);
			pendingFilterMode = 0;
			pendingFilter = null;
			pendingFilterList = null;
		} else if (pendingFilterMode == 2 && pendingFilterList != null) {
			filterRender.switchFilterList(pendingFilterList);
			pendingFilterMode = 0;
			pendingFilterList = null;
			pendingFilter = null;
		}
		
		previewing = true;
        this.ready = true;
 
		running = true; 
		previewing = true; 

		// startPreview returns only after this point, once GL and the display layer exist.
		signal();

  
		// The first frame is read ahead so it can be shown without waiting on the audio clock.
		frameAvailable = aeEngine.readFrame(this.frameBuffer);
		frameTimeUs = aeEngine.getFrameTimeUs();
		long audioPosition = 0L;

		
		// Started at most once per object. If starting throws, the error is logged and any
		// exportPath is deleted and cleared.
		try {
			if (audioThread == null) {
				audioThread = new Thread(new AsyncFastCompositionTask(this));
				audioThread.start();
			}
		} catch (Exception e) {

			e.printStackTrace();
			audioThread = null;
			FileUtils.deleteFile(exportPath);
			exportPath = null;
		}

		// Starts the 2000 ms grace period before empty reads may trigger buffering.
		previewStartMs = System.currentTimeMillis();
		
		while (previewing) {
			if (cancelled.get() == true) {
				break;
			}
			
			 // With looping on, a finished audio track rewinds the engine, but only while
			 // seekTimeUs is -1. Without looping, the loop ends once the player reports seekDone.
			 if(previewLooping){
				if(audioPlayer.completed&&(seekTimeUs == -1)){
					aeEngine.reset();
					audioPlayer.completed = false;
					maxFrameIndex=0;
				}
			 }else if(audioPlayer.seekDone){
				 break;
			}

			// In seek mode audio is paused, and each new pendingSeekUs is mapped to a frame index
			// and drawn directly: 1,000,000 us at 40000 us per frame gives frame 25. An unchanged
			// target sleeps 10 ms.
			if (seekMode.get()) {
				if (lastSeekTimeUs != pendingSeekUs) {
					// 得到视频的帧索引
					lastSeekTimeUs =pendingSeekUs;
					int frameIndex = (int) (pendingSeekUs / frameDurationUs);
					frameAvailable = aeEngine.readFrameAt(frameBuffer, frameIndex);
					frameTimeUs = aeEngine.getFrameTimeUs();// 实际走到的视频上的时间戳.

					if (frameAvailable) {
						renderFrame();
					}
				} else {
					TimeUtil.sleepMillis(10);
				}
				continue;
			}

			// Leaving seek mode moves the engine to the frame at seekTimeUs. The frame already
			// read is discarded so the next read comes from the new position.
			if (seekPending.get()) {
				// 得到视频的帧索引
				int frameIndex = (int) (seekTimeUs / frameDurationUs);
				frameAvailable = false;
				aeEngine.seekToFrame(frameIndex);
				seekPending.set(false);
			}

			if (frameAvailable == false) {
				frameAvailable = aeEngine.readFrame(frameBuffer);
				frameTimeUs = aeEngine.getFrameTimeUs();
			}
           
			// With no frame ready at the end of content, the loop rewinds when looping and stops
			// otherwise. Before the end, if buffering is enabled and the preview has run over 2000
			// ms, audio pauses and buffering is reported until aeEngine has data; else it sleeps
			// 20 ms.
			if (!paused.get()) {
				if (frameAvailable == false) {
					if (aeEngine.isEnd()) {
						//播放完成了. 
                         if(previewLooping){
                        	 aeEngine.reset();
                        	 audioPlayer.completed = false;
                        	 maxFrameIndex=0;
                        	 if (audioPlayer.player != null) {
                        		 audioPlayer.player.seekTo(0);
                        	 }
                         }else{
							break;
						}
					}else if(!previewBufferingDisabled){
						if ((System.currentTimeMillis() - previewStartMs) > 2000) {
							audioPlayer.pause();
							sendStatus(true);
							buffering.set(true);
							
							aeEngine.waitForBuffering();
							buffering.set(false);
							
							audioPlayer.start();
							sendStatus(false);
						}
					}else{
						TimeUtil.sleepMillis(20);
					}
				} 
			} else {
				// 如果暂停了,循环等待恢复播放.
				audioPlayer.pause();
				// The pause repeats on every 1 ms pass, so the player stays paused until
				// resumePreview clears the flag.
				TimeUtil.sleepMillis(1);
				continue;
			}


			// Decides whether the held frame is due; the player position in ms is scaled to us. At
			// 40000 us per frame and frameTimeUs 400000, audio at 430 ms draws the frame. At 450
			// ms audio is over a frame ahead, and the frame is dropped if aeEngine lags. At 390 ms
			// the loop sleeps 1 ms and retries.
			boolean ready = false;
			if (firstFrame) {
				ready = true;
			} else if (lastFrameUs == -1) {
				lastFrameUs = 0;
				ready = true;
			} else {
				audioPosition = audioPlayer.getPosition() * 1000; // 因为这个值，是精确到ms的.所有要*1000 提高 us精度... 
				if ((audioPosition > (frameTimeUs + frameDurationUs))) {
					ready = true;
					audioFinished =(aeEngine!=null && (aeEngine.isLagging()));
				} else if (audioPosition > frameTimeUs) {
					long audioPts = audioPosition;
					lastFrameUs = audioPosition;
					// For example, 430000 / 40000 gives frame 10.
					int currentFrame = (int) (audioPosition / frameDurationUs);
					
					if(audioPts<=0){
						maxFrameIndex =0;
					}
					if( currentFrame > maxFrameIndex){
						maxFrameIndex = currentFrame;
					}
					audioFinished = false;
					ready = true;
				} 
			} 

			if (ready == false) {
				TimeUtil.sleepMillis(1);
				continue;
			} 

			/**
			 * 判断帧是否有数据,如果有,渲染.
			 */
			if (frameAvailable) {
				// The frame is consumed either way, so a dropped frame is never drawn late.
				frameAvailable = false;
				if (!audioFinished) {
					renderFrame();
				}
			} else {
				if (aeEngine != null && aeEngine.isEnd() == false) {
					if (maxFrameIndex > 10) {
					
					}
				}
			}
		}

		// The display layer is released while the EGL context still exists, before the surface and
		// context below.
		filterRender.release();
		filterRender =null;
		
		boolean playFinished = false;

		previewing = false;
		
		// Audio release runs on its own thread; run() joins it for up to 300 ms.
		if(releaseThread ==null){
			releaseThread =new Thread(new ReleaseRunnable(this));
			releaseThread.start();
		}
		
		
		if (this.eglSurface != null) {
			this.eglSurface.release();
			this.eglSurface = null;
		}
		if (this.glContext != null) {
			this.glContext.release();
			this.glContext = null;
		}
		
		previewing = false;
		playFinished = true;// 预览正常播放完成.

		return playFinished;
	}

	/**
	 * Entering seek mode pauses audio and clears any queued seek. Leaving it turns the last
	 * pendingSeekUs into a queued seek for renderLoop, seeks the player to the same point in ms
	 * (1,500,000 us gives 1500) and flags the player to restart. The -1 resets make the next seek
	 * session start fresh.
	 */
	public void setSeekMode(boolean seekMode) {
		if (this.audioPlayer != null) {
			if (seekMode) {
				seekPending.set(false);
				seekTimeUs = -1;
				audioPlayer.pause();
			} else {
				seekTimeUs = pendingSeekUs;
				seekPending.set(true);
				if (audioPlayer.player != null) {
					audioPlayer.player.seekTo((int) pendingSeekUs / 1000);
					audioPlayer.restartPending.set(true);
				}
				pendingSeekUs = -1;
				lastSeekTimeUs = -1;
			}
		}
		this.seekMode.set(seekMode);
	}

	/**
	 * 请求显示时间戳处的帧.
	 * 
	 * @param timestampUS
	 */
	public void seekToTimeUs(long timestampUS) {
		// Negative or out-of-range targets are ignored. The first accepted call switches to seek
		// mode and pauses audio; later calls only move the target, which renderLoop draws when it
		// changes.
		if (timestampUS >= 0 && aeEngine != null
				&& timestampUS <= aeEngine.getSeekableDurationUs()) {
			if (seekMode.get() == false) {
				seekMode.set(true);
				audioPlayer.pause();
			}
			pendingSeekUs = timestampUS;
		}
	}

	 
	public long getAeDurationUs(){
		return this.aeDurationUs;
	}
	/**
	 * 把数据发送到gl那里去, 渲染到屏幕上.
	 */
	private void renderFrame() {
		int key=3;
		
		// With startPaused, the first frame drawn pauses playback, so the preview shows a still
		// image until resumePreview.
		if (firstFrame && startPaused) {
			paused.set(true);
		}
		firstFrame = false;
		frameAvailable = false;
		filterRender.pushNV21DataToTexture(frameBuffer, frameBuffer.length, false, false);
		
		// If this check fails, event 1204 is sent and the uploaded frame is neither drawn nor
		// swapped.
		if(LayerShader.isLayerValid(1.0f,0.0f,0.0f,0.0f, key) ==false){
			sendEventCode(1204);
			return;
		}
		
		filterRender.updateFilters();
		filterRender.applyAnimations();
		filterRender.drawContent();
		
		LayerShader.flushLayers();

		// EGL presentation time is in nanoseconds, so the microsecond frame time is multiplied by
		// 1000 (400000 us becomes 400,000,000 ns).
		eglSurface.setPresentationTime(frameTimeUs * 1000);
		eglSurface.swapBuffers();
		
		sendProgressTime(frameTimeUs);
		
	}
	
	final void releaseAudio() {
		// Synchronized on this object, so the release thread and run()'s error path do not stop
		// and clear the player at the same time. The null check makes a second call do nothing.
		synchronized (this) {
			if (audioPlayer != null) {
				audioPlayer.stop();
				audioPlayer.release();
				audioPlayer = null;
				if (audioPath != null) {
					// Only WAV files are deleted, since those are the intermediates written by the
					// mixer or the trim step; other formats are the caller's originals. The track
					// kept for the audio merge is left to deleteTempFiles.
					if (TimeUtil.getFileExtension(audioPath).equals("wav") && !audioPath.equals(audioTrackPath)) {
						FileUtils.deleteFile(audioPath);
					}
				}
			}
		}
	}

	/**
	 * 增加一个BitmapLayer.
	 * 
	 * @param bmp
	 * @return BitmapLayer ,返回的BitmapLayer对象， 代表一个bitmap层。
	 */
	public BitmapLayer addBitmapLayer(Bitmap bmp) {
		if (aeEngine != null) {
			return aeEngine.addBitmapLayer(bmp);
		}
		return null;
	}

	public BitmapLayer addLogoLayer(Bitmap bmp, LSOLayerPosition layerPosition){
		if (aeEngine!=null) {
			return aeEngine.setPictureLayer(bmp,layerPosition);
		}else {
			return null;
		}
	}

	/**
	 * 增加一个BitmapLayer， 可以放入一个bitmap数组。
	 * 
	 * @param bmpArrayList bitmap数组
	 * @return
	 */
	public BitmapLayer addBitmapLayer(ArrayList<Bitmap> bmpArrayList,long fps,boolean playLoop){
		if (aeEngine != null) {
			return aeEngine.addBitmapListLayer(bmpArrayList,fps,playLoop);
		}
		return null;
	}

	/**
	 * 增加一个视频图层.
	 * 
	 * @param mp4Paths
	 *            mp4的视频文件路径.
	 * @return
	 * @throws IOException
	 */
	public AEVideoLayer addVideoLayer(String mp4Paths) throws IOException{

		if (aeEngine != null) {
	
			// A successful video layer refreshes aeDurationUs. When aeEngine reports an audio
			// path, that path becomes the template audio, replacing any earlier one.
			AEVideoLayer videoLayer= aeEngine.addVideoLayer(mp4Paths);
			if(videoLayer!=null){
				aeDurationUs  = aeEngine.getDuration();
				
				if(aeEngine.getAudioPath()!=null){
					moduleAudioPath = aeEngine.getAudioPath();//因为如果含有音频,那么主视频就应该含有音频. 那么就当做模板音频. 
				}
			}
			return videoLayer;
		}
		return null;
	}


	/**
	 * 创建一个 AEJsonLayer图层并返回.
	 * 
	 * @param jsonDrawable
	 *            json动画
	 * @return AeLayer对象。
	 */
	public AEJsonLayer addAeLayer(LSOAeDrawable jsonDrawable){
		
		if(aeEngine!=null && (jsonDrawable!=null)){
			
			
             // The image count is taken only while it is still zero. A drawable without images
             // leaves it zero, so a later drawable may set it.
             if(jsonImageCount ==0){
            	 jsonImageCount = jsonDrawable.getJsonImages()==null ? 0: jsonDrawable.getJsonImages().keySet().size();
             }
             
             AEJsonLayer jsonLayer= aeEngine.addJsonLayer(jsonDrawable);
            
             if(jsonLayer!=null){
            	 aeDurationUs  = aeEngine.getDuration();
            	 // layerCount drives the extra prepareLayers call in run().
            	 layerCount++;
 
             }
             return jsonLayer;
		}
		return null;
	}

	public AESegmentLayer addAeLayer(List<LSOAeDrawable> jsonDrawables){

		if(aeEngine!=null ) {

			AESegmentLayer segmentLayer= aeEngine.addJsonLayer(jsonDrawables);

			if(segmentLayer !=null){
				aeDurationUs  = aeEngine.getDuration();
				 
					layerCount++;
				 
			}
			return segmentLayer;
		}
		return null;
	}

	public AEMVLayer addMVLayer(String  mp4Path,String aePath){

		if (aeEngine != null) {

			// Same duration and template-audio handling as addVideoLayer.
			AEMVLayer MVlayer= aeEngine.addMvLayer(mp4Path,aePath);
			if(MVlayer!=null){
				aeDurationUs  = aeEngine.getDuration();
				if(aeEngine.getAudioPath()!=null){
					moduleAudioPath = aeEngine.getAudioPath();//因为如果含有音频,那么主视频就应该含有音频. 那么就当做模板音频.
				}
			}
			return MVlayer;
		}
		return null;
	}

 
	/**
	 * 设置模板音频.
	 * 
	 * @param mediaPath 模板内已有音频文件路径
	 *  
	 */
	public void addAeModuleAudio(String mediaPath){
		this.moduleAudioPath = mediaPath;
	}

	public void addAeModuleAudio(LSOAudioAsset asset){
		if(asset!=null){
			this.moduleAudioPath = asset.getAudioPath();
		}
	}
    /**
     * 暂停当前预览.
     */
	public void pausePreview(){
		if(this.audioPlayer!=null){
			paused.set(true);
			audioPlayer.pause();
		}
	}
	/**
	 * 恢复当前预览.
	 */
	public void resumePreview() {
		if(seekMode.get() ){
			setSeekMode(false);
		}else if(this.audioPlayer!=null){
			audioPlayer.resume();
		}
		paused.set(false);
	}

	
	/**
	 * 裁剪到microseconds的地方. 必须在addAudioLayer前设置.
	 * @param microseconds 需要裁剪的微秒数.
	 */
	public void  setCutDurationUS(long microseconds) {
		// Accepted only while the mixer has no main layer, because prepareAudio sizes that layer's
		// silence from cutDurationUs. Later calls only log an error.
		if((audioComposer!=null) && (audioComposer.hasMainLayer()==false) ){
			cutDurationUs = microseconds;
			aeEngine.setCutDurationUs(microseconds);
		}else{
			LSOLog.e("AECompisition setCutDurationUS error. must call before addAudioLayer(\u589e\u52a0\u58f0\u97f3\u524d\u8c03\u7528)");	
		}
		
	}

	/**
	 * 获取AE音频层.
	 * @return
	 */
	public  AudioLayer getAEAudioLayer(){
		if(this.audioComposer!=null && (audioComposer.hasMainLayer())){
			return audioComposer.currentLayer;
		}else{
			return null;
		}
	}

	/**
	 *  增加音频,支持MP3,wav等等格式.
	 * @param asset
	 *            音频
	 * @return AudioLayer. 返回一个音频层,你可以对此音频层进行 音量,延时,播放状态等等操作.
	 */
	public AudioLayer  addAudioLayer(LSOAudioAsset asset){
		/**
		 * 如果此音频的时长和模板时长差不多,并且还没有模板音频, 认为他是模板音频.
		 */
		if(asset !=null){
			// An asset within 1 s of the composition length (10,400,000 us against 10,000,000 us)
			// becomes template audio instead of a mixed layer. This happens only when no mixer
			// exists and no template audio is set, and null is then returned.
			if( (TimeUtil.absLong(asset.getDurationUs()-this.aeDurationUs) <1000000)){ //如果差1秒以内，就认为是模板音频.
				if(this.audioComposer==null && moduleAudioPath==null){
					this.moduleAudioPath = asset.getAudioPath();
					return null;
				}
			}
		}
		
		
		if(prepareAudio()){
			PcmInputAudioLayer audioLayer= this.audioComposer.addAssetLayer(asset);
			audioAdded = audioLayer != null;
			return audioLayer;
		}else{
			return null;
		}
	}
	
	public AudioLayer  addAudioLayer(String filePath){
		
		// The first path added while there is neither a mixer nor template audio becomes the
		// template audio and yields no layer.
		if( (filePath!=null) && (this.audioComposer==null && moduleAudioPath==null) ){
			this.moduleAudioPath = filePath;
			return null;
		}
		
		if(prepareAudio()){
			PcmInputAudioLayer audioLayer= this.audioComposer.addPcmLayer(filePath);
			audioAdded = audioLayer != null;
			return audioLayer;
		}else{
			return null;
		}
	}
	
	/**
	 * 增加音频, 指定放置的开始时间, 音频中的开始时间和时长.
	 * 
	 * @param inputPath 音频路径
	 * @param dstStartTimeUS
	 * @param srcStartTimeUs
	 * @param durationUS
	 */
	public AudioLayer  addAudioLayer(String inputPath,long dstStartTimeUS, long srcStartTimeUs, long durationUS)
	{
		if(prepareAudio()){
			// The source range ends at start plus duration: a start of 2,000,000 and a duration of
			// 3,000,000 take 2 s to 5 s of the input.
			PcmInputAudioLayer audioLayer= this.audioComposer.addTrimmedLayer(inputPath, dstStartTimeUS, srcStartTimeUs, srcStartTimeUs + durationUS);
			audioAdded = audioLayer != null;
			return audioLayer;
		}else{
			return null;
		}
	}
	
	/**
	 * Gives the mixer its main layer before the first added layer, in this order: with a cut,
	 * silence of the cut length plus the template audio as PCM; else the template file; else
	 * silence of aeDurationUs; else failure. A 6,000,000 us cut gives 6.0 s of silence. When a
	 * main layer exists it returns true unchanged.
	 */
	private boolean prepareAudio(){
		boolean ret=false;
		if((this.audioComposer!=null )&& (this.audioComposer.hasMainLayer() ==false)){
		 
			if(cutDurationUs>0){//如果设置了CUT时长, 认为把音频放入到audioComposer中去
				this.audioComposer.addSilenceLayer(cutDurationUs/1000000.0f);
				
				if(moduleAudioPath!=null){
					this.audioComposer.addPcmLayer(moduleAudioPath);
				}
				ret =true;
			}else if(moduleAudioPath !=null){
				this.audioComposer.addFileLayer(moduleAudioPath);
				ret = true;
			}else if(this.aeDurationUs>0){
				this.audioComposer.addSilenceLayer(this.aeDurationUs/1000000.0f);
				ret = true;
			}else{
				ret = false;
				 LSOLog.e("addAudio Error please add AE export files first!!");
			}
		}else{
			ret =true;
		}
		return ret;
	}

	/**
	 * 取消动作. 
	 */
	public void cancel() {
		 
		// Clears the preview and export flags that the worker's loops test. If the worker is
		// running, a helper thread waits for run()'s final signal, and joinCancelThread waits for
		// that helper at the next start.
		cancelled.set(true);
		previewing = false;
		exportMode = false;
		if (running) {
			signaled = false;
			running = false;
			cancelThread = new Thread(new CancelRunnable());
			cancelThread.start();
		}
		 
		if(this.aeEngine !=null){
			 aeEngine.stop();
		 }
	}
	
 
 
	/**
	 * Waits at most 500 ms, so a start call does not block indefinitely on a cancel whose worker
	 * never signals.
	 */
	private static void joinCancelThread(){
		if(cancelThread !=null){
			try {
				cancelThread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cancelThread =null;
		}
	}
	
	/**
	 * Unlike the cancel helper, this wait has no timeout.
	 */
	private void joinAudioThread(){
		if(audioThread!=null){
			try {
				audioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioThread =null;
		}
	}

	final int getExportBitrate() {
		// An explicit bitrate wins. Otherwise TimeUtil.bitrateForPixels picks one from the pixel
		// count (921,600 for 1280x720).
		if (this.exportBitrate > 0) {
			return exportBitrate;
		}
		return TimeUtil.bitrateForPixels(videoWidth * videoHeight);
	}
	

	/**
	 * yuv方式导出
	 */
	private void exportYuv() throws Exception{
		// Encodes raw frames from aeEngine without GL. When the hardware supports only the planar
		// I420 layout, each frame is first converted into lsdata. Output goes to a new temp path,
		// which run() later muxes with audio.
		boolean yuv_support_nv12 = HardwareInfo.supportsYuv420SemiPlanar();
	    boolean yuv_support_i420 = HardwareInfo.supportsYuv420Planar();
		byte[] dataFrame;
	    
		VideoEncoder2   videoEncoder = new VideoEncoder2();
		
		exportPath = FileUtils.createVideoPath();
		tempFiles.add(exportPath);
		videoEncoder.configure(videoWidth, videoHeight, frameRate, getExportBitrate(), exportPath);
		videoEncoder.start();
		
		// Marks the worker running and signals again, since an export-only start reaches here
		// without renderLoop having set running.
		running = true;
		exportMode = true;
		signal();
		int frameSize =  videoWidth * videoHeight *3/2;
		byte[] lsdata = TimeUtil.allocBytes(frameSize);
		byte[] oldData = this.frameBuffer;
		// If the conversion buffer cannot be allocated, the YUV path throws and run() falls back
		// to exportGl.
		if(lsdata !=null){
			
			dataFrame =oldData;
			
		  
		}else{
			throw new Exception("gpu render after frame is error. frame size is :" + videoWidth + " x " + videoHeight);
		}
		
		boolean hasFrame = false;
		
		long timestampUs = 0;
		// Rewinds so the export starts at frame 0 even after a preview moved the engine.
		aeEngine.reset();
 
	 	while(exportMode && !aeEngine.isEnd()){
	 		if (!hasFrame) {
				hasFrame =aeEngine.readFrame(frameBuffer);
				dataFrame =oldData;
				
				if(!yuv_support_nv12 && yuv_support_i420){ //不支持nv12,只支持i420的硬编码. 
					dataFrame =lsdata;
					byte[] srcdata =this.frameBuffer;
					AexJsonLoader.convertNv12ToI420(srcdata, videoWidth, dataFrame, videoWidth, videoWidth, videoHeight);
				}
			}
			// A frame that has been read is held until the encoder has a free input buffer.
			// Timestamps are synthetic (0, frameDurationUs, 2 x frameDurationUs and so on), not
			// the engine's own times.
			if (hasFrame && videoEncoder.acquireInputBuffer()) {
				videoEncoder.drainOutput();
				useYuvExport =true;
				
				sendExportTime(timestampUs);
				videoEncoder.queueInputFrame(dataFrame, timestampUs);

				timestampUs += frameDurationUs;

				hasFrame = false;
			}else{
				TimeUtil.sleepMillis(1);
			}
		}
	 	
	 	videoEncoder.finish();
	 	videoEncoder.release();
	}

/**
 * 
 * gpu方式导出.
 */
private void exportGl() throws Exception{
	 
	 
    // Fallback encoder. Each frame is uploaded to a ByteFrameLayer, drawn into the encoder's GL
    // surface and encoded with the same synthetic timestamps as the YUV path. A failing
    // isLayerValid check throws, and run() reports it as event 1200.
    LayerShader.init();
    
    LSOLog.d("AEComposition use OpenGL Export frame ...");
    
    
    exportPath =FileUtils.createVideoPath();
	this.glExporter =new VideoEncoder();
	
	glExporter.init();//创建GLES相关的变量.
 
	glExporter.setup(videoWidth, videoHeight,getExportBitrate(), frameRate, exportPath);
	glExporter.start();
	// The encoder's context is made current here so the viewport and the layer below are created
	// on it.
	glExporter.makeCurrent();
	
	GlViewport.set(videoWidth,videoHeight);
	GlViewport.apply();
	
	ByteFrameLayer filterLayer = new ByteFrameLayer(videoWidth,videoHeight, videoWidth, videoHeight,DrawPadUpdateMode.AUTO_FLUSH);
	filterLayer.releaseFilterChain();

	long timestampUs = 0;
	boolean hasFrame = false;
	
	aeEngine.reset();
	
	while (exportMode && !aeEngine.isEnd()) {
		if (!hasFrame) {
			hasFrame =aeEngine.readFrame(frameBuffer);
		}

		if (hasFrame) {
			
			filterLayer.feedFrame(frameBuffer,0, true);
 
			if (LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 3) == false) {
				throw new Exception("AeComposition no key.");
			} 
			
			filterLayer.updateFilters();
			filterLayer.applyAnimations();
			filterLayer.drawContent();
			
			LayerShader.flushLayers();
			
			// Pending output is drained before each new frame is submitted.
			glExporter.drainEncoder();
			sendExportTime(timestampUs);
			
			glExporter.encodeFrame(timestampUs);
			timestampUs += frameDurationUs;
			
			hasFrame = false;
		}
	}
	
	 
	glExporter.stop();
	glExporter.release();
	glExporter =null;
}
	public boolean isRunning() {
		
		return running;
	}

	public boolean isPlaying() {
		
		if (this.audioPlayer != null) {
			if (this.audioPlayer.isPlaying()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * The lock and flag are static, so the handshake is shared by all instances. The flag is
	 * cleared by the caller before the signalling thread starts, and the loop guards against
	 * spurious wakeups.
	 */
	static void awaitSignal() {
		synchronized (lock) {
			while (signaled == false) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * notify wakes one waiter. The flag stays set until a caller clears it, so a waiter arriving
	 * after the signal returns immediately.
	 */
	static void signal() {
		synchronized (lock) {
			signaled = true;
			lock.notify();
		}
	}
	@Override
	public void finalize() {
		// Delegates to release(), which cancels.
		release();
	}
	
	/**
	 * Muxes the audio of the first input with the video of the second by stream copy, cutting to
	 * cutDurationUs when set (6,500,000 us gives -t 6.5). aac_adtstoasc repacks ADTS AAC headers.
	 * Returns the new path, or null when an input is null or the command exits nonzero; a partial
	 * output is deleted.
	 */
	final String mergeAudio(String videoPath, String audioderivedPath) {
		if (videoPath == null || audioderivedPath == null) {
			return null;
		}
		String finalVideoPath = FileUtils.createVideoPath();
		
		List<String> command = new ArrayList<String>();
	  
		command.add("-i");
		command.add(audioderivedPath);
		command.add("-i");
		command.add(videoPath);
		command.add("-map");
		command.add("0:a");
		command.add("-map");
		command.add("1:v");
		
		if(cutDurationUs>0){
			
			float timeS = cutDurationUs/1000000.0F;
			command.add("-t");
			command.add(String.valueOf(timeS));
			
		}
		
		command.add("-acodec");
		command.add("copy");
		command.add("-vcodec");
		command.add("copy");
		command.add("-absf");
		command.add("aac_adtstoasc");
		command.add("-y");
		command.add(finalVideoPath);
		String[] commands = new String[command.size()];
		for (int i = 0; i < command.size(); i++) {
			commands[i] = command.get(i);
		}
		BoxVideoEditor videoEditor = new BoxVideoEditor();
		if (videoEditor.executeVideoEditor(commands) != 0) {
			LSOLog.e("AeCompositionRunnable merge audio Error.");
			FileUtils.deleteFile(finalVideoPath); // 删除出错的文件.
			return null;
		} 
		return finalVideoPath;
	}


	@Override
	public void release() {
		cancel();
	}


	public boolean isSupport() {
		// Requires a hardware codec and enough external storage for the temp files.
		if(HardwareInfo.isHwCodecAvailable()==false || HardwareInfo.hasEnoughSdcardSpace() ==false){
			return false;
		}else{
			return true;	
		}
	}

 

	/**
	 * Blocks on the static lock until run() sends its final signal, then clears the static
	 * cancelThread.
	 */
	private class CancelRunnable implements Runnable {
		@Override
		public void run() {
			awaitSignal();
			cancelThread = null;
		}
	}

	/**
	 * Runs releaseAudio off the worker thread, so renderLoop can tear down GL without waiting on
	 * the player.
	 */
	private static final class ReleaseRunnable implements Runnable {
		private final AECompositionRunnable owner;

		ReleaseRunnable(AECompositionRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			owner.releaseAudio();
		}
	}

	/**
	 * Worker started beside the export and joined before the audio merge. Nothing in this class
	 * shows work for it: reverseRequested and reversedPath, which the merge step reads, are
	 * never set, so it has nothing to do.
	 */
	private static final class RenderRunnable implements Runnable {
		private final AECompositionRunnable owner;

		RenderRunnable(AECompositionRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
		}
	}
}
