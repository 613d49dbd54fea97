/*
 * Runs a camera compositing loop on its own GL thread. start() launches run(), which builds an EGL
 * context on the preview SurfaceTexture and opens a camera layer. It then repeatedly draws the
 * back, top, camera and main layers to the window surface, pacing each pass against a 30 ms
 * budget. UI-thread methods queue layer changes into three LayerManagers and set atomic flags for
 * surface switch, pause, recording and picture capture, which the loop applies on its next pass.
 * Recorded segments are finished on chained threads, then joined and muxed with mixed audio by
 * stopRecordAsync, while run's finally block frees everything and sets the shared released flag.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.opengl.GLES30;
import android.view.Surface;
import android.view.ViewGroup;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Status, progress, result paths and captured frames reach the caller through inherited methods
 * such as notifyCode, setProgress, setResultPath and sendFrame.
 */
public class LSOCameraRunnable extends LSOCameraRunnableCallback implements Runnable {

	/**
	 * Lock for the start handshake: waitUntilStarted waits on it and notifyStarted wakes that
	 * waiter once the GPU thread finishes setup or fails.
	 */
	private final Object syncLock = new Object();
	
	private volatile boolean notified = false;
	
	private EglWindowSurface windowSurface;  //保存DisplaySurface
	
	private EglCore eglCore;
	private Context context;
	/**
	 * Composition size used by every layer and by the recorder; it differs from the on-screen
	 * surface size and is replaced only on the GPU thread during a surface switch.
	 */
	private int compWidth;
	private int compHeight;
	
	private boolean frontCamera = false;
	/**
	 * Loop condition of run(); cancel(), a failed layer check in renderFrame or the end of run set
	 * it false, and most UI methods refuse work while it is false.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Outcome of GPU setup, written by the GPU thread and returned by start() after the handshake.
	 */
	private boolean started = false;
	/**
	 * Base layers drawn between the back and main managers; run() only ever adds the camera layer
	 * here.
	 */
	private List<LSOCamLayer> layers;
	
	/**
	 * Background audio layers, kept in step with recorded time and mixed into the final file when
	 * recording stops.
	 */
	List<LSOCamAudioLayer> audioLayers = new ArrayList<LSOCamAudioLayer>();

	private LayerManager mainLayers;  //主视频层, 相机层 视频前景层 图片前景层均在这里
	private LayerManager backLayers;  //背景层,主要为背景视频或者背景图使用.
	private LayerManager topLayers;   //最上面一层
	
	/**
	 * Finished segments in recording order; chained finisher threads append to it and the stop
	 * thread reads it.
	 */
	List<LSORecordFile> recordFiles = new ArrayList<LSORecordFile>();
	
	/**
	 * Guards the handoff of concatThread and pendingRecordSession between the loop and the
	 * finisher threads.
	 */
	Object recordLock = new Object();
	/**
	 * Increased by each finisher thread and recomputed from the remaining segments in
	 * deleteLastRecord.
	 */
	long recordedDurationUs = 0;        //录制完成的文件之和.
	/**
	 * Cap on total recorded time; Long.MAX_VALUE means no cap, and only positive values replace
	 * it.
	 */
	private long maxRecordDurationUs = Long.MAX_VALUE;
	
	/**
	 * Static, so it is shared by all instances: a new start() waits until any earlier GPU thread
	 * has finished its cleanup. It is true before any thread has run.
	 */
	private static AtomicBoolean released = new AtomicBoolean(true); //视频在包括没有初始化,或者destory之后的释放状态.
	
	private SurfaceTexture previewTexture;
	
	private int surfaceWidth;
	private int surfaceHeight;

	/**
	 * Set by setSurface and cleared once the GPU thread has applied the switch; the pending fields
	 * below are copied into the live fields only on the GPU thread.
	 */
	private AtomicBoolean surfaceSwitching = new AtomicBoolean(false);
	private AtomicBoolean surfaceSwitchPending = new AtomicBoolean(false);
	private SurfaceTexture pendingSurfaceTexture;
	private int pendingCompWidth;
	private int pendingCompHeight;
	private int pendingSurfaceWidth;
	private int pendingSurfaceHeight;
	/**
	 * When true the loop pauses the camera and idles instead of rendering.
	 */
	private AtomicBoolean paused = new AtomicBoolean(false);
	
	FrameExtractor2 greenFileExtractor=null;
	LSOCamLayer pendingGreenLayer;//first prepared green layer.

	/**
	 * Counts accepted green video files; addGreenFileAsync refuses further video once it exceeds
	 * 5, and nothing in this class decrements it.
	 */
	private int greenFileCount=0;
	/*
	 * record时专用开始和结束, 录制线程 需要录制开始前, 将mRecording设置为true,
	 */
	private AtomicBoolean recording = new AtomicBoolean(false);
	/**
	 * Non-null from startRecord until the loop hands the session to a finisher thread, so
	 * "recording false but session set" means a segment is waiting to be finalized.
	 */
	private volatile CameraRecorder recordSession = null;
	
	/**
	 * Gates rendering in the loop; changeCamera clears it while the camera restarts.
	 */
	private AtomicBoolean layersReady=new AtomicBoolean(false);
	
	private boolean micMuted=false;
	
	/**
	 * stopThread is non-null while a stop is in progress, concatThread is the newest finisher
	 * thread, and pendingRecordSession is the session that finisher is closing.
	 */
	boolean stopping = false;
	Thread stopThread = null;
	volatile Thread concatThread = null;
	CameraRecorder pendingRecordSession;
	
	private LSOCamAudioLayer currentAudioLayer;  //当前正在使用的音频图层, 每次录制会暂停他. 再次录制会继续播放
	private SurfaceRenderer surfaceRenderer; //后台显示的render
	/**
	 * When true, each rendered and recorded frame is also drawn by surfaceRenderer into the bound
	 * layout.
	 */
	private AtomicBoolean viewBound = new AtomicBoolean(false);
	
	private ForegroundVideoLayer foregroundVideoLayer = null;  //一个前景媒体图层
	private BitmapCamLayer foregroundBitmapLayer = null;       //一个前景媒体图层
	private LSOCamLayer backgroundBitmapLayer = null;
	private MediaVideoLayer backgroundVideoLayer;
	
	private float backgroundVolume = 1.0f;        //当背景音乐为视频的时候起作用.
	private RearCameraLayer cameraLayer;          //相机层.
	
	long recordOffsetUs=0;   //每次录制后, 和上次录制的offset, 当启动录音时, 将此值直接返回.
	/**
	 * Origin for elapsedUs, stored in microseconds derived from a millisecond clock; -1 means no
	 * frame has asked for time yet.
	 */
	private long startTimeMs = -1;
	
	/**
	 * Off-screen target and pixel reader for takePictureAsync; they are created on demand inside
	 * renderFrame and dropped once a frame is delivered.
	 */
	private FrameBuffer3 pictureLayer=null;
	private PixelReader pictureReader = null;
	private AtomicBoolean takePictureRequested = new AtomicBoolean(false);
	
	/**
	 * Only records sizes and creates empty managers; setDisplaySurface must supply the preview
	 * texture before start(), because run() wraps it in a Surface.
	 */
	public LSOCameraRunnable(Context ctx, int width, int height) {
		context = ctx;
		compWidth = width;
		compHeight = height;
		layers = new ArrayList<LSOCamLayer>();
		mainLayers = new LayerManager();
		backLayers = new LayerManager();
		topLayers = new LayerManager();
	}

	public void setFrontCamera(boolean isFront) {
		frontCamera = isFront;
	}

	/**
	 * Zero or negative values are ignored and keep the previous cap.
	 */
	public void setRecordDurationUs(long mUs) {
		if (mUs > 0) {
			maxRecordDurationUs = mUs;
		}
	}

	/**
	 * Also clears surfaceSwitching, so a switch queued by setSurface but not yet applied by the
	 * loop is dropped.
	 */
	public void setDisplaySurface(SurfaceTexture dsurface,int width, int height) {
		previewTexture = dsurface;
		surfaceWidth = width;
		surfaceHeight = height;
		
		surfaceSwitching.set(false);
	}

	/**
	 * Waits for the previous GPU thread to release: one 30 ms sleep, then up to 100 polls of 1 ms,
	 * so about 130 ms at most. If the flag is still unset or a loop is already running, no thread
	 * is started and the earlier started value is returned. Otherwise it blocks for up to 3 s in
	 * waitUntilStarted.
	 */
	public boolean start() {
		if (!released.get()) {
			LSOLog.e(getClass().getName() + "start. but  is not released.");
			TimeUtil.sleepMillis(30);
		}
		if (!released.get()) {
			LSOLog.e(getClass().getName() + " is not released.");
		}
		int count = 0;
		while (!released.get() && count < 100) {
			TimeUtil.sleepMillis(1);
			count++;
		}

		if (released.get() && !running.get()) {
			new Thread(this).start();
			waitUntilStarted();
		}

		return started;
	}

	/**
	 * 第一部分:这些方法均在 UI线程中调用.
	 */
	
	/**
	 * 动态替换Display Surface
	 * @param compWidth
	 * @param compHeight
	 * @param newSurface
	 * @param width
	 * @param height
	 */
	public void setSurface(int compWidth, int compHeight, SurfaceTexture newSurface, int width, int height) {
		
		// Refused while an earlier switch is still pending, when the loop is not running, or for a
		// null surface or a non-positive size; identical values are ignored as well.
		if (surfaceSwitching.get()|| !running.get() ||
				newSurface == null || compWidth<=0 || compHeight<=0 || width<=0 || height<=0) {
			LSOLog.d(" switchCompSurface method not work "+" is Running is:"+running.get());
			return;
		}
		if (compWidth == this.compWidth && compHeight == this.compHeight && 
				width == surfaceWidth && height == surfaceHeight && newSurface == previewTexture) {
			LSOLog.d("all value is same  switchCompSurface method not work ");
			return;
		}
		// The pending values are written before the atomic flags are set, so the GPU thread sees
		// them once it reads surfaceSwitching as true.
		pendingSurfaceTexture = newSurface;
		pendingCompWidth = compWidth;
		pendingCompHeight = compHeight;
		pendingSurfaceWidth = width;
		pendingSurfaceHeight = height;
		
		surfaceSwitchPending.set(true);
		surfaceSwitching.set(true);
		
		LSOLog.d("switchCompSurface work . newSurface != this.surface is: "+ (pendingSurfaceTexture != previewTexture) );
	}

	/**
	 * The loop reads the paused flag on each pass. The same boolean goes to all three managers,
	 * the same way changeCamera passes true during a restart and false afterwards.
	 */
	public void onActivityPaused(boolean paused) {
		this.paused.set(paused);
		backLayers.setLayersActive(paused); //如果在暂停,就不需要更新图层了.
		mainLayers.setLayersActive(paused);
		topLayers.setLayersActive(paused);

	}
	
	public boolean isRunning(){
		return running.get();
	}
	
	/**
	 * 获取xLeft，yTop处的图层. 用于隐藏图层的时候.
	 * @param px 传入的是以该控件左上角计算的x值,系统会自行转换为opengles的点
	 * @param py 传入的是以该控件左上角计算的x值,系统会自行转换为opengles的点
	 * @return  返回找到的图层.或者找不到返回空
	 */
	public ILayerInterface getTouchPointLayer(float px, float py) {
		LSOCamLayer fl=null;
		fl=mainLayers.findLayerAt(px,py);
		if(fl!=null){
			return fl;
		}
	
		//找到相机层, 并且也设置为可以触摸的时候.
        if(cameraLayer!=null){
        	// The camera rectangle is in view coordinates with inclusive edges: for x 0 and width
        	// 720, px from 0 to 720 hits. The camera layer is returned only when it is active and
        	// touch is enabled.
        	LSORect rect = cameraLayer.getCurrentRectInView();
        	if(px >= rect.x && px <= rect.x + rect.width && py >= rect.y && py <= rect.y + rect.height){
            	if(cameraLayer.isActiveAtTime() && cameraLayer.getTouchEnable())
           	    return cameraLayer;
            }; 
        }
        
		fl=topLayers.findLayerAt(px,py);
		if(fl!=null){
			return fl;
		}
		
		fl=mainLayers.findLayerAt(px,py);
		if(fl!=null){
			return fl;
		}
		
		return null;
	}
	/**
	 * 第二部分:这些都是gpu线程中调用的.
	 */
	
	@Override
	public void run() {

		// Cleared first, so a concurrent start() keeps waiting until this thread's finally block
		// sets it again.
		released.set(false);
		try {

			eglCore = new EglCore(1);
			windowSurface = new EglWindowSurface(eglCore, new Surface(previewTexture));

			started = windowSurface.create();
			
			// If the window surface cannot be created, the EGL core is released and start() is
			// woken with started false. The finally block still runs.
			if (!started) {
				if (eglCore != null) {
					eglCore.release();
					eglCore = null;
				}
				notifyStarted();
			} else {
				windowSurface.makeCurrent();   //激励之.
				
				GlViewport.set(surfaceWidth, surfaceHeight);
				GlViewport.apply();
				GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
				
				// The camera layer is built and scaled at composition size; if the camera did not
				// open, the thrown exception lands in the catch, which reports code 1200.
				cameraLayer = new RearCameraLayer(context,frontCamera,compWidth,compHeight);
				cameraLayer.setContext(context);
				RearCameraLayer.ensureColorFilter();
				cameraLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
				cameraLayer.initLayer();
				cameraLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				
				if (!cameraLayer.isCameraRunning()) {
					throw new Exception("camera open error.");
				}
				
				layers.add(cameraLayer);
				started = true;
				running.set(true);
				
				// Sized to the on-screen surface; setRelativeLayout binds this renderer to a
				// layout.
				surfaceRenderer = new SurfaceRenderer(surfaceWidth, surfaceHeight);
				surfaceRenderer.setup();
				
				// notify other thread that we're ready.
				notifyStarted();
				LayerShader.init();
				LSOLog.d(getClass().getName() + " gles context setup. then start init Layer..."+" comp size : "+compWidth +" x "+compHeight);

				backLayers.setTimestamp(maxRecordDurationUs);
				mainLayers.setTimestamp(maxRecordDurationUs);
				// Setup is done from here on; the loop renders only while this stays true.
				layersReady.set(true);
			     
				while (running.get()) {
					//////////////////////////////////////////////
					long frameStartMs = TimeUtil.nowMillis();
					// While paused, the camera is paused and the loop sleeps 10 ms per pass
					// without rendering or applying any queued layer changes.
					if (paused.get()) {
						if(cameraLayer!=null) cameraLayer.pauseCamera();
						TimeUtil.sleepMillis(10);
						continue;
					}else{
						// A failed resume is reported through notifyRecordReady and logged, and
						// the loop keeps running.
						if(cameraLayer!=null && cameraLayer.isCameraPaused()){
							if(!cameraLayer.resumeCamera()){
								notifyRecordReady();

								LSOLog.e("camera resume error. ");
							}else{
								LSOLog.d("camera has been resumed...");
							}
						}
					}
					
					// A pending surface switch is applied before renderFrame, so the frame is
					// drawn into the new surface at the new sizes.
					if(cameraLayer!=null && cameraLayer.isStable() && layersReady.get()) {
						deleteFiles();            // 1: 处理view surface的变化.
						renderFrame();
					    
						if (recording.get()) {
							if (recordSession != null) {
								// Called on every recording pass with the shared EGL core, before
								// the layers are drawn again into the encoder's target.
								recordSession.start(eglCore);
								
								//需要将layer 放在encoder前面, 编码器会使用gpu编码.
								backLayers.suspendLayers();
								topLayers.suspendLayers();
								for (LSOCamLayer l : layers) {
									if(l.isActiveAtTime()) l.renderOutput();
								 }
								mainLayers.suspendLayers();
							
								if (surfaceRenderer != null && viewBound.get()) {
									surfaceRenderer.drawTexture();
								}
								// drawFrame returns the current segment's length. Once segment
								// plus finished time reaches the cap, recording is cleared and the
								// next pass finalizes the session: with a 15 s cap and 10 s
								// already saved, it stops at 5 s of new footage.
								recordOffsetUs=recordSession.drawFrame();
								if( recordOffsetUs + recordedDurationUs >= maxRecordDurationUs ){
									recording.set(false);
								}
								setProgress(recordOffsetUs,(recordOffsetUs +recordedDurationUs));
							}
							//如果当前正在录制的话. 则释放掉图片和视频.
							backLayers.releaseAll();
							mainLayers.releaseAll();
							topLayers.releaseAll();
						}else{
							// Recording has ended but a session remains, so it is handed to a new
							// finisher thread and the field is nulled at once. This lets
							// startRecord make a fresh session and ends the wait loop in
							// stopRecordAsync.
							if (recordSession != null) {
								final CameraRecorder ses = recordSession;
								// Finishing threads are chained: each one waits for the previous
								// one, so every session is stopped and recorded as a segment.
								synchronized (recordLock) {
									final Thread previousThread = concatThread;
									pendingRecordSession=ses;
									 concatThread = new Thread(new Runnable() {
										
										@Override
										public void run() { 
											// Joining the previous finisher keeps the segments
											// appended to recordFiles in recording order, even
											// when stops come in quick succession.
											if (previousThread != null) {
												try {
													previousThread.join();
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
											CameraRecorder session = ses;
											// stop() yields the segment file path; its duration is
											// then added to the finished total and the live offset
											// is reset.
											String path = session.stop();
											recordFiles.add(new LSORecordFile(session.getDuration(), path));
											
											// 更新总时长
											recordedDurationUs += session.getDuration();
											recordOffsetUs = 0;
										
											synchronized (recordLock) {
												// The shared fields are cleared only if they still
												// point to this session and thread, so a newer
												// finisher's handoff is not erased.
												if (pendingRecordSession == session) {
													pendingRecordSession = null;
												}
												if (concatThread == Thread.currentThread()) {
													concatThread = null;
												}
											}
										}
									});
									 concatThread.start();
								}
								recordSession = null;
							}
						}
					}
					
					// A staged background video is set up on the GPU thread whenever
					// ensureColorFilter returns false. It is sized, scaled to fill, capped at the
					// record limit and initialized.
					if (backgroundVideoLayer != null) {
						if (!backgroundVideoLayer.ensureColorFilter()) {
							backgroundVideoLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
							backgroundVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
							backgroundVideoLayer.setEndTimeUs(maxRecordDurationUs);
							backgroundVideoLayer.initLayer();
						}
						// On its first decoded frame the video replaces every back layer and
						// becomes the current background, so the swap happens once. Queued
						// back-layer changes are not applied while a video is staged.
						if (backgroundVideoLayer.hasNewFrame()) {
							backLayers.removeAllLayers();
							backLayers.addLayer(backgroundVideoLayer);
							if (backgroundVideoLayer.getMediaPlayer() != null) {
								backgroundVideoLayer.setAudioVolume(backgroundVolume);
							}
							backgroundBitmapLayer = backgroundVideoLayer;
							backgroundVideoLayer = null;
						}
					} else {
						backLayers.applyPendingChanges(); // 当外面有新的图层添加进来的时候.在这里处理他们.
					}

					// Queued removals from the main manager are applied here; when any were
					// applied, notifyRecordCompleted is called.
					if(mainLayers.applyRemovals()){ //遍历需要删除的图层, 并且删除.
						notifyRecordCompleted();
					}
					// Once queued adds are applied, a pending green layer is delivered through
					// sendCamLayer and cleared, which lets addGreenFileAsync accept the next file.
					if (mainLayers.applyPendingAdds() && pendingGreenLayer!=null) {
						sendCamLayer(pendingGreenLayer);
						pendingGreenLayer=null;
					}
					topLayers.applyPendingChanges();
					
					// Pacing against a 30 ms budget: if the pass took 8 ms the wait is 22 and the
					// loop sleeps 17 ms; if it took 22 ms the wait is 8, which is not above 10, so
					// there is no sleep.
					long useTime=TimeUtil.nowMillis()-frameStartMs;
					 
					long waitTime = 30 - useTime;
					if (waitTime > 10) {
						int st=(int)(waitTime-5);
						TimeUtil.sleepMillis(st);
					}
				}
			}
		} catch (Exception e) {
			// Setup or loop failures wake start() with started false and report code 1200.
			started = false;
			notifyStarted();
			e.printStackTrace();
			notifyCode(1200);
			LSOLog.e("camera runnable is error!!!",e);
		} finally {
			// Segment deletion and audio release are queued on TaskExecutor, so they may finish
			// after this thread ends.
			deleteRecordFilesAsync();    // 释放录制片段
			releaseAudioLayersAsync();   // 释放音频层
			LayerShader.shutdown();

			// Cleared before the layers are freed, so UI methods that check running stop queuing
			// new work.
			running.set(false);
			
			backLayers.clearAll();
			topLayers.clearAll();
			mainLayers.clearAll();
	
			if (cameraLayer != null) {
				cameraLayer.releaseResources();
			}
			
			if (surfaceRenderer != null) {
				surfaceRenderer.release();
				surfaceRenderer = null;
			}
			
			if (pictureLayer != null) {
				pictureLayer.release();
				pictureLayer = null;
			}
			
			// The window surface is released before the EGL core it was created on.
			if (windowSurface != null) {
				windowSurface.release();
				windowSurface = null;
			}
			
			if (eglCore != null) {
				eglCore.release();
				eglCore = null;
			}
			previewTexture = null;

			cameraLayer = null;
			// Notified again so that a start() still waiting is not left until its timeout.
			notifyStarted();
		}
		LSOLog.d(getClass().getName() + " released... ");
		// Set last, so another start() proceeds only after all cleanup above is done.
		released.set(true);
	}

	public LSOCamLayer addSurfaceLayer(int previewWidth, int previewHeight) {
		// Both dimensions must lie between 1 and 1919; for example, 1920x1080 is refused.
		if (previewWidth <= 0 || previewHeight <= 0 || previewWidth >= 1920 || previewHeight >= 1920) {
			LSOLog.e("addSurfaceLayer error. width height is " + previewWidth + " x " + previewHeight);
			return null;
		}
		CameraTextureLayer cl = new CameraTextureLayer(previewWidth, previewHeight, null);
		cl.setContext(context);
		cl.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
		cl.setScaleType(LSOScaleType.ORIGINAL);
		// Queued only; the layer joins the main manager when the loop next applies pending adds.
		mainLayers.queueAdd(cl);
		cl.isRenderDisabled();

		return cl;
	}
	
	/**
	 * 添加一个绿幕文件, 图片文件也可以显示为绿幕
	 * @param gf
	 * @param autoSize 是否自动和原始视频大小一样,如果否,则会切换为宽度和高度.    
	 * @param listener
	 */
	public void addGreenFileAsync(String gf, boolean autoSize,OnAddPathListener listener) {
		// Only one green layer can be pending at a time; every refusal calls the listener with
		// (null, false).
		if(pendingGreenLayer!=null){
			LSOLog.e("addGreenFileAsync error. is setting...");
			listener.onSuccess(null,false);//当前有正在设置的图层，不允许设置.
			return;
		}
		if(!running.get()){
			listener.onSuccess(null,false);
			return;
		}
		
		// For images, a CameraPreviewLayer is created when the ImageAsset's deleteFiles() returns
		// true, and green matting is turned on.
		if(TimeUtil.isImageFile(gf)){
			ImageAsset bitmapAsset=new ImageAsset(gf);
			if(bitmapAsset.deleteFiles()){
				pendingGreenLayer=new CameraPreviewLayer(bitmapAsset);
				prepareGreenLayer(listener,true); //这是普通bitmap .
			}else{
				listener.onSuccess(null,false);
			}
		}else{
			MediaSource ms=new MediaSource(gf);
			if(ms.prepare() && ms.hasVideo()){
				// Videos longer than 120,000,000 µs (120 s) are refused, as is any video once the
				// file counter exceeds 5.
				if(greenFileCount > 5 || ms.getDurationUs()> 120000000L){
					listener.onSuccess(null,false);//添加的最多文件有5个!,或者大于120秒, 太大的不许加
					return;
				}else{
				
				//分辨率较大或者autoSize时, 使用抽帧的方式.
				if(ms.getWidth() * ms.getHeight() > 2088960 || autoSize){
					greenFileCount++;

					setAddPathListener(listener);
					greenFileExtractor		= new FrameExtractor2(context, ms);
					greenFileExtractor.setProgressListener(new OnProgressListener() {
						
						@Override
						public void onProgress(long timeUs, int framebuffer) {
							LSOCameraRunnable.this.notifyStatus(framebuffer);
						}
					});
					// The extracted-frame layer is built only when extraction completes, on the
					// extractor's callback; it is queued without green matting.
					greenFileExtractor.setCompletedListener(new OnCompletedListener() {
						
						@Override
						public void onCompleted(String path) {
							if(greenFileExtractor!=null){
							pendingGreenLayer=new FrameExtractLayer(greenFileExtractor);
							prepareGreenLayer(listener,false);//这里不需要开启绿幕效果.
							}
						}
					});
					greenFileExtractor.start();
					
				}else{//较小的视频使用绿幕播放器.
					greenFileCount++;

					// Smaller videos are played directly with green matting turned on.
					pendingGreenLayer = new VideoPlayerLayer2(context, ms);
					prepareGreenLayer(listener,true);//这里开启绿幕效果.
				}    
				}
			}else{
				listener.onSuccess(null,false);
			}
		}
	}
	
	/**
	 * Shared final step for all green sources: it registers the listener, sizes and scales the
	 * layer, makes it loop with no end time, and queues it into the main manager.
	 */
	private void prepareGreenLayer(OnAddPathListener listener,boolean openGreen){
		if(pendingGreenLayer!=null){
			setAddPathListener(listener);
			pendingGreenLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
			//根据素材的大小来决定是缩放还是填充即可.
			if(pendingGreenLayer.originalHeight * pendingGreenLayer.originalWidth > compWidth * compHeight ){
				pendingGreenLayer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
			}else{
				pendingGreenLayer.setScaleType(LSOScaleType.ORIGINAL);
			}
			
			pendingGreenLayer.setContext(context);
			pendingGreenLayer.setEndTimeUs(Long.MAX_VALUE);
			if(openGreen) pendingGreenLayer.setGreenMattingLevel(80);
			pendingGreenLayer.setLooping(true);
			mainLayers.queueAdd(pendingGreenLayer);
		}else{
			if(listener!=null){listener.onSuccess(null,false);}
		}
	}
	

	/**
	 * 添加一个bitmap图层, 该图层不放在最上层的图片前景
	 * @param bmp
	 * @return
	 */
	public LSOCamLayer addBitmapLayer(Bitmap bmp) {
		if(!running.get()){
			return null;
		}
		try {
			
			LSOAsset bitmapAsset=new LSOAsset(bmp);
			if(bitmapAsset.isBitmap()==false){
				return null;
			}
			BitmapCamLayer imgLayer = new BitmapCamLayer(bitmapAsset.bitmapAsset);

			imgLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
			imgLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
			imgLayer.setEndTimeUs(maxRecordDurationUs);
	
			mainLayers.queueAdd(imgLayer);
			imgLayer.setContext(context);
			imgLayer.isRenderDisabled();		

            return imgLayer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 添加一个bitmap图层, 该图层在背景层之上,视频层之下. 
	 * 在设置过图片/或者视频背景的时候, 应该使用此方法,而不是addBitmapLayer
	 * @param bmp
	 */
	public LSOCamLayer addBitmapLayerAboveBackGround(Bitmap bmp) {
		if(!running.get()){
			return null;
		}
		try {
			LSOAsset bitmapAsset=new LSOAsset(bmp);
			if(bitmapAsset.isBitmap()==false){
				return null;
			}
			BitmapCamLayer imgLayer = new BitmapCamLayer(bitmapAsset.bitmapAsset);

			imgLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
			imgLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
			imgLayer.setEndTimeUs(maxRecordDurationUs);
	
			topLayers.queueAdd(imgLayer);
			imgLayer.setContext(context);
			imgLayer.isRenderDisabled();		

            return imgLayer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Only main and top layers can be removed here, and the removal is queued for the loop;
	 * background layers are untouched.
	 */
	public void removeLayer(LSOCamLayer layer) {
		if (!running.get()){
			return;
		}
		if(mainLayers.containsLayer(layer) ){
			mainLayers.queueRemove(layer);
		}else if(topLayers.containsLayer(layer) ){
			topLayers.queueRemove(layer);
		}
	}

	public void setFilter(LanSongFilter filter) {
		if (cameraLayer != null) {
			cameraLayer.setFilter(filter);
		}
	}

	public void setBeautyLevel(float level) {
		if (cameraLayer != null) {
			cameraLayer.setBeautyLevel(level);
		}
	}

	/**
	 * Returns 1 before the GPU thread has created the camera layer.
	 */
	public int getZoom() {
		if (cameraLayer != null) {
			return cameraLayer.getTextureId();
		}
		return 1;
	}

	/**
	 * 设置放大倍数
	 * 
	 * @param zoom
	 */
	public void setZoom(int zoom) {
		if (cameraLayer != null) {
			cameraLayer.applyFilters(zoom);
		}
	}

	public void doFocus(int x, int y) {
		if (cameraLayer != null) {
			cameraLayer.setSurfaceSize(x, y);
		}
	}

	/**
	 * Allowed only when not recording and a front camera exists. Rendering is gated off through
	 * layersReady while restartCamera runs on the caller's thread, and turned back on afterwards.
	 */
	public void changeCamera() {
		if (cameraLayer != null && !isRecording() && CameraLayer.isSupportFrontCamera()) {
			layersReady.set(false);
			backLayers.setLayersActive(true);
			mainLayers.setLayersActive(true);
			topLayers.setLayersActive(true);
			
			cameraLayer.restartCamera();
			
			layersReady.set(true);
			mainLayers.setLayersActive(false);
			backLayers.setLayersActive(false);
			topLayers.setLayersActive(false);
		}
	}
	
	public void changeFlash()
	{
		if (cameraLayer != null ) {
			cameraLayer.stopRenderer();
		}
	}

	/**
	 * Refused while recording or once the saved time has reached the cap.
	 */
	public void startRecord() {
	
		if (recording.get() || recordedDurationUs >= maxRecordDurationUs ) {
			LSOLog.d("startRecord error. recording is :"+recording.get()+" bigger then max:"+ (recordedDurationUs >= maxRecordDurationUs) );
			return;
		}
		
		// Waits up to 2 s for a running stop to finish, so a new take does not start while
		// segments are being joined.
		if(stopThread!=null){//如果是非空,说明当前正在打开关闭线程.
			try {
				stopThread.join(2000);
				stopThread=null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// With no saved segments this is a new take, so both time counters restart from zero.
		if (recordFiles.isEmpty()) {
			recordedDurationUs = 0;
			recordOffsetUs = 0;
		}
		//开始录制, 设置所有音频layer position的初始位置.
		for (LSOCamAudioLayer layer : audioLayers) {
			layer.setHeld(false);
			layer.resumePlayback();
			layer.syncPlayback(recordOffsetUs+recordedDurationUs  );
		}
		
		// The session is created before the flag is set, so the loop never sees recording true
		// without a session.
		recordSession = new CameraRecorder(compWidth, compHeight,micMuted);
		recording.set(true);
	}

	public boolean isRecording() {
		if (recording.get() && recordSession != null) {
			return true;
		}
		return false;
	}

	public void setMicMute(boolean mute) {
		micMuted = mute;
	}

	/**
	 * Ignored while a stop is running. Clearing the flag makes the loop finalize the current
	 * session on its next pass, and the audio pauses at its current position.
	 */
	public void pauseRecord() {
		if(stopThread!=null) return;
		recording.set(false);
		for (LSOCamAudioLayer layer : audioLayers) {
			layer.pausePlayback();     //暂停播放和录制的时候其位置.
		}
	}

	/**
	 * Only one stop runs at a time. An active take is paused first, and the joining work runs on
	 * stopThread.
	 */
	public void stopRecordAsync() {
		if(stopThread!=null) return;
		
		if(recording.get() || recordSession!=null ){
			stopping = true;
			pauseRecord(); 
		}
				
		if(stopThread == null){
			stopThread = new Thread(new Runnable() {
				
				@Override
				public void run() { 
					// Waits until the loop has handed the last session to a finisher thread, or
					// the loop has stopped.
					while (recordSession != null && running.get()) {
						TimeUtil.sleepMillis(1);
					}
					// Only the newest finisher is joined, for up to 2 s; because each finisher
					// joins the one before it, this covers all earlier segments.
					Thread finishing = concatThread;
					if(finishing!=null){
						try {
							finishing.join(2000);
						} catch (InterruptedException e) { 
							e.printStackTrace();
						}
					} 

					if (recordFiles.size() == 0) {
						LSOLog.e("Record error while stop.is Empty!!!");
					} else {
						//合并所有录制片段, 有音频层时再与混合后的音频合成.
						AudioMixEncodePad audioMixer = buildAudioMixer();
						String resultPath = concatRecordFiles(audioMixer != null);
						if (audioMixer != null) {
							String muxedPath = FileUtils.createVideoPath();
							// The mux length is given in seconds, so 7,000,000 µs becomes 7.0. If
							// muxing fails, the joined video without the mixed audio is reported.
							if (FfmpegCommands.muxVideoWithAudio(resultPath, recordedDurationUs / 1e6f, audioMixer.waitForPath(), muxedPath)) {
								resultPath = muxedPath;
							}
						}
						setResultPath(resultPath);
					}
					recordOffsetUs = 0;
					stopping = false;
					
					stopThread=null;
				}
		});
		stopThread.start();
		}
	}
	  
	/**
	 * Refused while recording or while a session still waits for handoff. Deletes the newest
	 * segment file and recomputes the total from what remains: segments of 3 s and 4 s leave 3 s.
	 */
	public boolean deleteLastRecord() {
		if (recording.get() || recordSession != null) {
			LSOLog.e("deleteLastRecord error. is recording...");
			return false;
		}
		
		if (recordFiles.size() > 0) {
			FileUtils.deleteFile(recordFiles.get(recordFiles.size() - 1).path);
			recordFiles.remove(recordFiles.size() - 1);
			recordedDurationUs = 0;
			if (recordFiles.size() > 0) {
				for (LSORecordFile file : recordFiles) {
					recordedDurationUs += file.durationUs;
				}
			}
            
			recordOffsetUs=0;
			LSOLog.d("delete last record .segment size"+ recordFiles.size() + " duration is : " + recordedDurationUs);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取已经录制的时间
	 * 
	 * @return
	 */
	public long getRecordDurationUs() {
		return  recordedDurationUs;
	}
	
	/**
	 * 获取录制片段信息.
	 * @return
	 */
	public List<LSORecordFile>  getRecordFiles() {
		if (recording.get() || recordSession != null) {
			LSOLog.e("getRecordFiles error. is recording...");
			return null;
		}else{
		ArrayList<LSORecordFile> tmp=new ArrayList<LSORecordFile>();
		tmp.addAll(recordFiles);
		return tmp;
		}
	}
	
	/**
	 * 增加背景音乐, 如果已经录制过视频.则不允许添加音频. 必须在开始录制前增加.
	 * 
	 * @param audioPath
	 * @param isLoop
	 * @return
	 */
	public LSOCamAudioLayer addAudio(String audioPath, boolean isLoop) {

		if (isRecording()) {
			LSOLog.e("add audio layer error. is recording...");
			return null;
		}
		if (!recordFiles.isEmpty()) {
			LSOLog.e("not support add audio after record video...");
			return null;
		}

		MediaSource ms=new MediaSource(audioPath);
		if(ms.prepare() && ms.hasAudio()){
			currentAudioLayer = new LSOCamAudioLayer(ms);
			currentAudioLayer.setStartTimeOfComp(recordedDurationUs); //设置当前的位置.
			currentAudioLayer.pausePlayback();
			currentAudioLayer.setHeld(false);
			currentAudioLayer.setLoopEndUs(Long.MAX_VALUE);

			audioLayers.add(currentAudioLayer);
			currentAudioLayer.setLooping(isLoop);
			return currentAudioLayer;
		}
		LSOLog.e("addAudioLayer error.path is :"+audioPath);
		return null;
	}
  

	/**
	 * 删除当前正在使用的音频图层
	 */
	public void removeAudio() {
		if (!isRecording() && currentAudioLayer != null && audioLayers.contains(currentAudioLayer)) {
			currentAudioLayer.release();
			audioLayers.remove(currentAudioLayer);
			currentAudioLayer = null;
		}
	}

	/**
	 * 绑定或解绑界面布局, 并让其大小与显示区域一致.
	 * @param layout
	 * @param isDraw
	 */
	public void setRelativeLayout(LSOCamRelativeLayout layout, boolean isDraw) {
		if(layout!=null ){
			
			
			if(isDraw){
				viewBound.set(true);
				layout.bindViewLayer(surfaceRenderer);
			}else{
				viewBound.set(false);
				layout.bindViewLayer(null);
			}
            layout.invalidate();
			ViewGroup.LayoutParams params=layout.getLayoutParams();			
			if(params.height != surfaceHeight || params.width != surfaceWidth){
				params.height = surfaceHeight;
				params.width  = surfaceWidth;
				layout.setLayoutParams(params);
			}
		}
	}
	
	public boolean isGreenMatting() {
		if ( (cameraLayer != null &&  cameraLayer.isGreenMatting()) ){
			return true;
		}
		return false;
	}

	/**
	 * 开启后置绿幕
	 */
	public void setGreenMatting() {
		if (cameraLayer != null) {
			cameraLayer.setGreenMatting();
		} else {
			LSOLog.e("setGreenMatting error. camera  layer is null");
		}
	}

	/**
	 * 取消绿幕
	 */
	public void cancelGreenMatting() {
		if (cameraLayer != null) {
			cameraLayer.cancelGreenMatting();
		}
	}

	/**
	 * 设置背景图片
	 *
	 * @param filePath
	 */
	public void setBackGroundBitmapPath(String filePath) {
		if(!running.get()){
			return;
		}
		
		if (backgroundBitmapLayer != null) {
			backLayers.queueRemove(backgroundBitmapLayer);
			backgroundBitmapLayer = null;
		}
		try {
			LSOAsset bitmapAsset=new LSOAsset(filePath);
			
			if(bitmapAsset.isBitmap()){
			backgroundBitmapLayer = new BitmapCamLayer(bitmapAsset.bitmapAsset);
			backgroundBitmapLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
			backgroundBitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
			backgroundBitmapLayer.setEndTimeUs(maxRecordDurationUs);
			backLayers.queueAdd(backgroundBitmapLayer);
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
 
	}

	/**
	 * 设置背景视频
	 */
	public void setBackGroundVideoPath(String videoPath, float bgVolume) {
		
		if(!running.get()){
			return;
		}
		
		MediaSource ms=new MediaSource(videoPath);
		String ext=TimeUtil.extractExtension(videoPath);

		if(ms.prepare() && ms.hasVideo() && ("mp4".equalsIgnoreCase(ext) || "mov".equalsIgnoreCase(ext))){
		backgroundVideoLayer = new MediaVideoLayer(ms,null,bgVolume );
		backgroundVideoLayer.setContext(context);
		
		// A negative volume is still passed to the layer, but it keeps the previous
		// backgroundVolume that the loop applies at the swap.
		if (bgVolume >= 0) {
			backgroundVolume = bgVolume;
		}
		}
		
	}
	
	/**
	 * 获取背景图层, 一共只有一个背景图图层或者背景视频图层.
	 * @return
	 */
	public LSOCamLayer getBackGroundLayer(){
		if(backgroundBitmapLayer==null){
			return backgroundVideoLayer;
		}else{
			return backgroundBitmapLayer;
		}
	}
	
	/**
	 * 获取相机图层. 用于一些图层滤镜效果.
	 * @return
	 */
	public LSOCamLayer getCameraLayer() {
		return cameraLayer;
	}

	/**
	 * 如果是背景video, 则获取其playder.
	 * @return
	 */
	public MediaPlayer getMediaPlayer() {
		if (backgroundVideoLayer != null) {
			return backgroundVideoLayer.getMediaPlayer();
		} else if(backgroundBitmapLayer!=null && backgroundBitmapLayer instanceof MediaVideoLayer ){
			 return ((MediaVideoLayer) backgroundBitmapLayer).getMediaPlayer();
		}
		return null;
	}

	/**
	 * 设置前景bitmap
	 *
	 * @param asset
	 */
	public void setForeGroundBitmap(LSOAsset asset) {
		
		if(!running.get()){
			return;
		}
		
		if (foregroundBitmapLayer != null) {
			mainLayers.queueRemove(foregroundBitmapLayer);
			foregroundBitmapLayer = null;
		}
		if (foregroundVideoLayer != null) {
			mainLayers.queueRemove(foregroundVideoLayer);
			foregroundVideoLayer = null;
		}

		if (asset != null && asset.isBitmap()) {
			try {
				foregroundBitmapLayer = new BitmapCamLayer(asset.bitmapAsset);
				foregroundBitmapLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
				foregroundBitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				foregroundBitmapLayer.setEndTimeUs(maxRecordDurationUs);
				mainLayers.queueAdd(foregroundBitmapLayer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置前景mv视频 传入的apth均不能为空
	 */
	public void setForeGroundVideoPath(String rgbVideoPath, String aVideoPath) {
		try{
		LSOMvAsset2 asset = new LSOMvAsset2(rgbVideoPath, aVideoPath);
		
		if(!running.get()){
			LSOLog.e("setForeGroundVideoPath error!"+asset.getDurationUs()+ " size:"+asset.width + " x " + asset.height);
			return;
		}
		
		if (foregroundVideoLayer != null) {
			// 判断是否是相同的路径.
			if (foregroundVideoLayer.getOriginalPath().equals(rgbVideoPath)) {
				LSOLog.d("setForeGroundVideoPath error. same path.");
				return;
			}

			mainLayers.queueRemove(foregroundVideoLayer);
			foregroundVideoLayer = null;
		}

		if (foregroundBitmapLayer != null) {
			mainLayers.queueRemove(foregroundBitmapLayer);
			foregroundBitmapLayer = null;
		}

		foregroundVideoLayer = new ForegroundVideoLayer(asset);
		foregroundVideoLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
		foregroundVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
		foregroundVideoLayer.setEndTimeUs(maxRecordDurationUs);
		
		mainLayers.queueAdd(foregroundVideoLayer);
		
		}catch(Exception e){
			e.printStackTrace();
			LSOLog.e("setForeGroundVideoPath error!",e);
		}
	}

	/**
	 * 删除最上的背景图层.
	 */
	public void removeBackGroundLayer() {
		if (backLayers != null) {
			backLayers.requestClear();
		}
	}

	/**
	 * 删除最上的前景层(包括图片和视频前景层)
	 */
	public void removeForeGroundLayer() {
		if (mainLayers != null) {
			mainLayers.requestClear();
			foregroundVideoLayer = null;
		}
	}
	
	/**
	 * 设置相机预览的分辨率, 请参考LSOCameraSizeType类
	 * @param type
	 */
	public void setPreviewSize(LSOCameraSizeType type){
		RearCameraLayer.sizeType=type;
	}

	/********************************************************************************************************************************************
	 * 私有方法和函数
	 ******************************************************************************************************************************************/

	/**
	 * 处理显示Surface和尺寸的切换, 并更新主图层的尺寸.
	 */
	private void deleteFiles() throws Exception{
		if(surfaceSwitching.get() &&pendingSurfaceTexture !=null && pendingSurfaceHeight > 0  && pendingSurfaceWidth > 0){
			 
			if(pendingSurfaceTexture != previewTexture){
				if (windowSurface != null) {
					windowSurface.release();
					windowSurface = null;
				}	
				windowSurface = new EglWindowSurface(eglCore, new Surface(pendingSurfaceTexture));
				if (!windowSurface.create()) {
					if (eglCore != null) {
						eglCore.release();
						eglCore = null;
					}
					LSOLog.e(getClass().getName() + " build window surface error.");
					throw new Exception("LSOCameraRender build window surface error.");
				}
			}
			
			previewTexture = pendingSurfaceTexture;
			compWidth = pendingCompWidth;
			compHeight = pendingCompHeight;
			surfaceWidth = pendingSurfaceWidth;
			surfaceHeight = pendingSurfaceHeight;
			
			windowSurface.makeCurrent(); 

			GlViewport.set(surfaceWidth, surfaceHeight);
			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT); 
			
			 

			// Camera, back, main and top layers are all resized here.
			if (cameraLayer != null) {
				cameraLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
			}
			synchronized (backLayers) {
				for (LSOCamLayer item : backLayers.getLayers()) {
					item.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
				}
			}
			synchronized (mainLayers) {
				for (LSOCamLayer item : mainLayers.getLayers()) {
					item.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
				}
			}
			synchronized (topLayers) {
				for (LSOCamLayer item : topLayers.getLayers()) {
					item.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
				}
			}
			
			surfaceSwitching.set(false);
			surfaceSwitchPending.set(false);
		}
	}

	/**
	 * Runs after the loop has ended and deletes every segment file, so recordings must be joined
	 * before shutdown.
	 */
	private void deleteRecordFilesAsync() {
		if (recordFiles != null) {
			TaskExecutor.getInstance().submit(new Runnable() {
				@Override
				public void run() {

					for (LSORecordFile file : recordFiles) {
						FileUtils.deleteFile(file.path);
					}
					recordFiles.clear();
				}

			});

		}

	}

	private void releaseAudioLayersAsync() {
		if (audioLayers != null) {
			TaskExecutor.getInstance().submit(new Runnable() {
				@Override
				public void run() {
					for (LSOCamAudioLayer layer : audioLayers) {
						layer.release();
					}
					audioLayers.clear();
				}
			});
		}
	}

	/**
	 * 把所有音频层加入混音器, 没有音频层时返回null.
	 */
	private AudioMixEncodePad buildAudioMixer() {
		if (audioLayers != null && audioLayers.size() > 0) {
			AudioMixEncodePad mixer = new AudioMixEncodePad();
			mixer.initHead(recordedDurationUs);
			for (LSOCamAudioLayer layer : audioLayers) {
				layer.setHeld(true);
				AudioFileLayer source = mixer.addSegment(layer.deleteFiles(), layer.getOriginalDurationUs(), layer.getStartTimeOfComp());
				if (source != null) {
					source.setRange(0L, layer.getDisplayDurationUs());
					source.setVolume(layer.getAudioVolume());
					source.setLooping(layer.isLooping());
				}
			}
			mixer.start();
			return mixer;
		}
		return null;
	}

	/**
	 * 把录制片段合成一个文件; 只有一段时, keepSinglePath为true则直接返回该片段路径, 否则拷贝一份.
	 */
	private String concatRecordFiles(boolean keepSinglePath) {
		String path = FileUtils.createVideoPath();
		if (recordFiles.size() == 1) {
			if (keepSinglePath) {
				path = recordFiles.get(0).path;
			} else {
				TimeUtil.copyFile(recordFiles.get(0).path, path);
			}
		} else {
			VideoConcat editor = new VideoConcat();
			List<String> paths = new ArrayList<String>();
			for (LSORecordFile file : recordFiles) {
				String filePath = file.path;
				long size = FileUtils.fileExist(filePath) ? new File(filePath).length() : 0L;
				//忽略过小的片段.
				if (size > 10240L) {
					paths.add(file.path);
				}
			}
			editor.executeConcatMP4(paths, path);
		}
		return path;
	}

	/**
	 * The first call returns 0 and sets the origin; later calls return microseconds since then,
	 * built from a millisecond clock, so they move in steps of 1000.
	 */
	private long elapsedUs() {
		if (startTimeMs == -1) {
			startTimeMs = (TimeUtil.nowMillis()*1000);
			return 0;
		} else {
			return (TimeUtil.nowMillis()*1000) - startTimeMs;
		}
	}

	/**
	 * The first pass updates the back, top and main managers and draws the base layers. After a
	 * layer check, a second pass composes back, top, base and main into the window, draws the
	 * bound view, and swaps buffers.
	 */
	private void renderFrame(){
		if(windowSurface!=null){
		    windowSurface.makeCurrent();
		
	       //绘制所有图层的ltimestamp属性.
		   for(LSOCamLayer layer : layers){
	    		layer.setCurrentTimeUs(elapsedUs());
		    }
		    //1:更新背景层中图层到GPU
			backLayers.updateLayers(elapsedUs());
			backLayers.startLayers();
		
		    //2:更新顶层中图层到GPU
			topLayers.updateLayers(elapsedUs());
			topLayers.startLayers();
                
		    //相机基础层
		  	for (LSOCamLayer l : layers) {
		  		if(l.isActiveAtTime())l.drawLayer();
			 }
		    //4:渲染主图层的具体显示元素
			if(surfaceRenderer!=null) surfaceRenderer.updateTexture();
			mainLayers.updateLayers(elapsedUs());
			mainLayers.startLayers();
                
			
			GlViewport.set(surfaceWidth, surfaceHeight);
			GlViewport.apply();
			GlUtils.clearColor(0f,0f, 0f, 0f);
		
		   // If this check fails, code 1204 is reported and the loop is stopped, so the finally
		   // block in run tears everything down.
		   if(!LayerShader.isLayerValid(0,0, 0, 0, 1)){
		    	notifyCode(1204);
		    	cancel();
				running.set(false);
				return;
		    }
		  	
		  	//1:渲染背景层的具体显示元素
		    backLayers.suspendLayers();
		    
		    //2:渲染顶层的具体显示元素
		    topLayers.suspendLayers();

	      	//相机基础层   
		  	for (LSOCamLayer l : layers) {
		  		if(l.isActiveAtTime())l.renderOutput();
			 }
		    //4:渲染主图层的具体显示元素
		    mainLayers.suspendLayers();

			//5:绘制surface view
			if(surfaceRenderer!=null && viewBound.get()){
				surfaceRenderer.drawTexture();
			}

			LayerShader.flushLayers();
			
			windowSurface.setPresentationTime(elapsedUs());
            windowSurface.swapBuffers(); 
            
            if(takePictureRequested.get()){
            	// The capture size is the composition aligned to 16, but anything under 2,088,960
            	// pixels becomes 1088x1920. A 720x1280 composition (921,600 pixels) is therefore
            	// captured at 1088x1920, while 1080x1920 aligns to 1088x1920 and is kept.
            	int width=TimeUtil.alignTo16(compWidth);
        		int height=TimeUtil.alignTo16(compHeight);
        		
        		if(width *height < 2088960){
        			width=1088;
        			height=1920;
        		}
        		
            	if(pictureLayer==null){
            		pictureLayer=new FrameBuffer3(width,height);
            	}
        		pictureLayer.bind();
        		LayerShader.isLayerValid(0,0, 0, 0, 7);
            	backLayers.reloadLayers();
            	topLayers.reloadLayers();
   		     
            	for (LSOCamLayer l : layers) {
            		l.beginFrameCapture();
            		l.renderOutput();
            		l.endFrameCapture();
                }
            	mainLayers.reloadLayers();
            	
            	LayerShader.flushLayers();
            	
            	if(pictureReader==null){
            		pictureReader=new PixelReader(width,height);
            		LSOLog.d("take picture out "+" size is :"+width+" x " + height);
            	}
            	pictureReader.mapBuffer();
            	ByteBuffer bb=pictureReader.mapBuffer();
            	// The frame is sent only when a buffer was obtained. Otherwise the request stays
            	// set and the framebuffer is kept, so capture is retried after the next frame.
            	if(bb!=null){
        	        sendFrame(width,height,bb);
        	        pictureReader=null;
        	        takePictureRequested.set(false);
            	}
            	pictureLayer.unbind();
            	if(takePictureRequested.get() ==false){
            		pictureLayer.release();
            		pictureLayer=null;
            	}
            }
		}
    }
	
	/**
	 * A request made while another is pending is ignored, and its listener is not registered.
	 */
	public void takePictureAsync(OnTakePictureListener takePictureListener) {
		if(takePictureRequested.get()==false){
			setOnTakePictureListener(takePictureListener);
			takePictureRequested.set(true);
		}
	}
	
	/**
	 * Returns when notifyStarted is called or after 3000 ms, whichever comes first; an interrupt
	 * is only logged.
	 */
	final void waitUntilStarted() {
		notified  = false;
		synchronized (syncLock) {
			try {
				// 最多等待3秒, 直到gpu线程启动完成.
				syncLock.wait(3000);
			} catch (InterruptedException ie) {
				LSOLog.e("Camera Runnable wait out.",ie);
			}
		}
	}

	final void notifyStarted() {
		synchronized (syncLock) {
			notified = true;
			/**
			 * 唤醒wait状态
			 */
			syncLock.notify();
		}
	}

	/**
	 * Scans the legacy Camera API for a front-facing camera; any exception is treated as no front
	 * camera.
	 */
	public static boolean isSupportFrontCamera() {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Only clears the flag; the loop exits at its next check and run's finally block does the
	 * cleanup.
	 */
	public void cancel() {
		running.set(false);
	}

	@Override
	public void release() {
		cancel();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		running.set(false);
	}

}
