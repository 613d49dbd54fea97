/*
 * Runs a dedicated render thread that owns an EGL context and draws a camera preview onto a
 * display SurfaceTexture roughly every 30 ms. The preview is composited with background,
 * above-background and foreground layers, and the same composition can be recorded in segments.
 * Other threads only queue work: layer adds and removals go into LayerManager queues, and surface
 * switches and picture requests are set as flags. The loop applies all of these between frames.
 * start() must succeed before most layer and recording calls have any effect. RecordWorker
 * finishes each segment, StopRecordTask joins the segments and mixes in audio, and
 * ReleaseRecordFilesTask deletes them once the loop ends.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.ViewGroup;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 横屏预览的渲染载体 <br>
 * 调用start方法后，会启动一个线程进行渲染到Surface <br>
 * release会停止并释放(其实就是cancel方法)<br>
 * 
 * addLayer移除layer等方法，会放入等待队列，并在下次绘制的时候被处理完成!
 * 
 */
public class LSOCameraLandScapeRunnable extends LSOCameraRunnableCallback  implements Runnable {

	/**
	 * Monitor for the one wake-up signal shared by start(), RecordWorker, StopRecordTask and the
	 * loop's finally block. A waiter cannot tell which of them sent the signal.
	 */
	private final Object lock = new Object();
	/**
	 * Set before notify so a signal sent while nobody is waiting is not lost. waitForStart
	 * consumes it.
	 */
	private volatile boolean wakeFlag = false;

	private boolean frontCamera = false;

	/**
	 * True only while the render loop is active. cancel() clears it, and the loop then exits at
	 * its next check and releases everything in finally.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	private EglCore eglCore;
	private EglWindowSurface windowSurfaceRender;
	private SurfaceTexture displaySurface ;
	
	private int surfaceWidth;     /*预览View的承载Surface的尺寸*/
	private int surfaceHeight;
	private boolean started=false;
	
	
	/**
	 * Static, so it is shared by every instance. run() sets it false on entry and true as its very
	 * last step, which lets a new start() wait for a previous render thread to finish tearing
	 * down.
	 */
	private static AtomicBoolean  released =new AtomicBoolean(true);

	private Context context;

	public void setFrontCamera(boolean isFront) {
		frontCamera = isFront;
	}

	/**
	 * 最大录制时长,默认不限制;
	 */
	private long maxDurationUs=Long.MAX_VALUE;
	/**
	 * Zero or negative values are ignored, so the limit stays at Long.MAX_VALUE unless a positive
	 * duration is given.
	 */
	public void setRecordDurationUs(long duration) {
		if(duration>0)
			this.maxDurationUs=duration;
	}
	
	/**
	 * Takes effect only when run() builds its first window surface. After start, use setSurface
	 * instead. Clearing the pending flag discards any switch not yet applied.
	 */
	public void setDisplaySurface(SurfaceTexture surface,int width,int height) {
		displaySurface = surface;
		surfaceWidth = width;
		surfaceHeight = height;
		surfaceChangePending.set(false);
	}
	
	/**
	 * Waits for a previous instance's thread to finish releasing: one 30 ms sleep, then up to 100
	 * sleeps of 1 ms, about 130 ms at most. A new thread is started only if release has finished
	 * and this instance is not already running.
	 */
	public boolean start(){
		if( released.get() == false ){
			LSOLog.e(getClass().getName()+"start. but  is not released.");
			TimeUtil.sleepMillis(30);
		}
		if( released.get() == false ){
			LSOLog.e(getClass().getName()+" is not released.");
		}
		
		for( int i=0; released.get() == false && i < 100; i++){
			TimeUtil.sleepMillis(1);
		}
		
		// waitForStart blocks until run() signals success or failure, or until 3 s pass. On a
		// timeout, started may still be false while the thread keeps initializing.
		if( released.get() == true && running.get() == false){
			wakeFlag = false;
			
			new Thread(this).start();
			waitForStart();		
		}
		
		// True only after the window surface is valid and the camera is running. Both failure
		// paths in run() leave it false.
		return started;
	}
	
	/**
	 * Returns at once if a signal was already sent, otherwise waits up to 3 seconds. The signal
	 * is cleared on return.
	 */
	final void waitForStart() {

		// Also used by StopRecordTask to wait for RecordWorker and for the loop's final release,
		// because all of them use the same signal.
		synchronized (lock) {
			try {
				if (!wakeFlag) {
					lock.wait(3000);// 最多等待3秒
				}
			} catch (InterruptedException ie) {
				LSOLog.e("Camera Runnable wait out.",ie);
			}
			wakeFlag = false;
		}
	}
	
	/**
	 * Uses notify rather than notifyAll, so only one waiting thread is woken per signal.
	 */
	final void signalWakeUp() {
		synchronized (lock) {
			wakeFlag = true;
			lock.notify();
		}
	}

	/**
	 * Composition size given to every layer through setCompAndViewSize. It also sets the picture
	 * and recording sizes.
	 */
	private int compWidth;
	private int compHeight;
	/**
	 * 改变View的大小比例
	 * 
	 * 使用场景: 需要改变摄像头的尺寸比例时,手动设置这个导致slurface,glview的尺寸改变,此方法通知改变;
	 *  
	 */
	public  void setSurface(int w,int h,SurfaceTexture surface,int displayWidth,int displayHeight) {
		// Ignored while a previous switch is still pending or the loop is not running. All sizes
		// must be positive.
		if( surfaceChangePending.get() == false && running.get() == true && surface !=null && w > 0 && h > 0 && displayWidth > 0 && displayHeight >0){			
			// Nothing is recorded when the sizes and the surface object are all unchanged, so
			// repeating the same call is a no-op.
			if( w != compWidth || h!= compHeight || displayWidth != this.surfaceWidth || displayHeight!= this.surfaceHeight || surface != displaySurface){
				this.newSurface = surface;
				
				this.newCompWidth  = w;
				this.newCompHeight = h;
				this.newSurfaceWidth = displayWidth;
				this.newSurfaceHeight = displayHeight;

				// Only stores the request. The render thread applies it in deleteFiles before the
				// next frame, because the EGL surface must be rebuilt on the thread that owns the
				// context.
				surfaceSwitchRequested.set(true);
				surfaceChangePending.set(true);
				
				LSOLog.d("switchCompSurface work . newSurface != this.surface is: "+(newSurface != displaySurface));
			}else{
				LSOLog.d("all value is same  switchCompSurface method not work ");	
			}
		}else{
			LSOLog.d(" switchCompSurface method not work  is Running is:"+this.running.get() );
		}
	}
	
	/************************************start:切换Surface尺寸时使用***********************************************/
	private AtomicBoolean surfaceChangePending=new AtomicBoolean(false);
	/**
	 * Set together with surfaceChangePending by setSurface, and cleared together with it once the
	 * switch is applied.
	 */
	private AtomicBoolean surfaceSwitchRequested=new AtomicBoolean(false);
	private int newCompWidth,newCompHeight;	  /*尚未生效的的新合成尺寸*/
	private int newSurfaceWidth,newSurfaceHeight;
	private SurfaceTexture newSurface;
	/************************************end:切换Surface尺寸时使用***********************************************/
	private AtomicBoolean paused=new AtomicBoolean(false);

	/**
	 * Passes the pause flag straight to every LayerManager. The render loop also sees the flag,
	 * stops the camera and idles in 10 ms steps until it is cleared.
	 */
	public void onActivityPaused(boolean pause) {
		this.paused.set(pause);
		this.backLayers.setLayersActive(pause);
		this.foreLayers.setLayersActive(pause);
		this.topLayers.setLayersActive(pause);
	}
	
	public boolean isRunning(){
		return this.running.get();
	}

	
	private LayerManager foreLayers ,  /*前景层*/
		                 backLayers,  /*背景层*/
		                 topLayers;   /*背景之上、摄像头之下的图层*/


    /**
     * Hit test in a fixed priority: foreground layers first, then the camera layer's current
     * rectangle (only if it is active and touch-enabled), then the above-background layers.
     * Background layers are never returned.
     */
    public ILayerInterface  getTouchPointLayer(float  x,float y){
    	/**
		 * 第一步:遍历 foreLayers查看是否击中图层
		 * 第二步:查看是否击中摄像头图层
		 * 第三步:遍历 topLayers查看是否击中图层
		 **/
    	
    	LSOCamLayer ret=null;
    	
		ret=this.foreLayers.findLayerAt(x, y);
		if(ret!=null)
			return ret;

		
		if(this.cameraLayer!=null){
			LSORect  rect=this.cameraLayer.getCurrentRectInView();
			// Edges count as hits. For a rect at x=100 with width 200, both x=100 and x=300 are
			// inside.
			if(x>=rect.x && x<=(rect.x+rect.width) && y>=rect.y && y<=(rect.y+rect.height)){
				if(this.cameraLayer.isActiveAtTime() ==true && this.cameraLayer.getTouchEnable()==true)
				{
					return this.cameraLayer;
				}
			}
		}
	
		
		
		ret=this.topLayers.findLayerAt(x, y);
		if(ret!=null)
			return ret;
		
		ret=this.foreLayers.findLayerAt(x, y);
		if(ret!=null)
			return ret;
		
		return ret;   
    }
    
	
	
	/*
	 * 摄像头图层列表
	 */
	private List<LSOCamLayer> cameraLayers;

	/**
	 * The one camera layer created in run(). It is also the only entry in cameraLayers, and it is
	 * null before start and after release.
	 */
	private FrontCameraLayer cameraLayer;

	/**
	 * 绑定的View层的渲染
	 */
	private SurfaceRenderer surfaceRenderer;
	/**
	 * Set by setRelativeLayout. While it is true, the view texture is drawn on top of the preview,
	 * the picture output and every recorded frame.
	 */
	private AtomicBoolean viewBound = new AtomicBoolean(false);

	private ForegroundVideoLayer foreVideoLayer = null;
	private BitmapCamLayer foreBitmapLayer = null;

	private LSOCamLayer backLayer = null;
	private MediaVideoLayer backVideoLayer;
	private float backVolume = 1.0f;

	/**
	 * Only stores the sizes and creates the empty layer managers. No GL or camera work happens
	 * until start() runs the thread.
	 */
	public LSOCameraLandScapeRunnable(Context ctx,int w,int h) {
		
		this.context=ctx;
		
		this.compWidth=w;
		this.compHeight=h;
			
		this.cameraLayers = new ArrayList<LSOCamLayer>();   /*camera layer链表,一般就一个*/
		this.foreLayers   = new LayerManager();      		/*前层layer独立链表和管理*/
		this.backLayers   = new LayerManager();             /*后层layer独立链表和管理*/
		this.topLayers    = new LayerManager();             /*顶层layer独立链表和管理*/
	}

	/*****************************************start: 录制*********************************/
	List<LSOCamAudioLayer> audioLayers =new ArrayList<LSOCamAudioLayer>();
	/**
	 * Finished segments in recording order. deleteLastRecord removes from the end, and
	 * concatRecordFiles joins them in this order.
	 */
	List<LSORecordFile>    recordFiles=new ArrayList<LSORecordFile>();
	Object 				   recordLock=new Object();
	/**
	 * Total duration of all finished segments, in microseconds. recordOffsetUs adds the time of
	 * the segment currently being recorded.
	 */
	long recordDurationUs=0; 
	private AtomicBoolean recording =new AtomicBoolean(false);
	/**
	 * Owned by the render loop while recording. It is handed to RecordWorker through
	 * pendingRecorder when recording stops.
	 */
	private CameraRecorder recorder=null;
	/**
	 * The loop draws only while this is true. changeCamera clears it for the duration of a camera
	 * restart.
	 */
	private AtomicBoolean rendering=new AtomicBoolean(false);
	
	/************************************end 录制 *******************************************/

	
	private void deleteFiles()throws Exception{
		// Applies a switch requested by setSurface, on the render thread. The window surface is
		// rebuilt only if the SurfaceTexture object changed; a size-only change just updates the
		// sizes and viewport.
		if(surfaceChangePending.get() && newSurface!=null && newSurfaceHeight>0 && newSurfaceWidth>0 ){
			if(newSurface != displaySurface){

				if (windowSurfaceRender != null) {
					windowSurfaceRender.release();
					windowSurfaceRender = null;
				}

				// The old EGL surface must be released before a new one is created for the same
				// context.
				windowSurfaceRender = new EglWindowSurface(eglCore, new Surface(newSurface));
				
			
				// On failure the EGL context is released too. The exception escapes into run()'s
				// catch, which reports the error and ends the loop.
				if (!windowSurfaceRender.isValid()) {
					if (eglCore != null) {
						eglCore.release();
						eglCore = null;
					}

					LSOLog.e(getClass().getName() + " build window surface error.");
					throw new Exception("LSOCameraRender build window surface error.");
				}
			}
			// Sizes are copied only after the new surface is valid, so a failed switch leaves the
			// old values.
			this.displaySurface = newSurface;
			this.compWidth  =newCompWidth;
			this.compHeight =newCompHeight;
			this.surfaceWidth   =newSurfaceWidth;
			this.surfaceHeight =newSurfaceHeight;

			// Clearing to transparent black right after the switch stops a stale frame from
			// showing at the new size.
			windowSurfaceRender.makeCurrent();
			GlViewport.set(this.surfaceWidth, this.surfaceHeight);
			
			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

			//摄像头层、背景层、背景之上的图层和前景层使用新的尺寸
			for(LSOCamLayer layer:cameraLayers)
			{
				layer.setCompAndViewSize(this.compWidth, this.compHeight, surfaceWidth, surfaceHeight);
			}
			// Each manager's list is iterated under the manager's own monitor, so the iteration is
			// synchronized with any other code that locks the same manager.
			synchronized (backLayers) {
				for(LSOCamLayer layer:backLayers.getLayers())
				{
					layer.setCompAndViewSize(this.compWidth, this.compHeight, surfaceWidth, surfaceHeight);
				}
			}
			synchronized (topLayers) {
				for(LSOCamLayer layer:topLayers.getLayers())
				{
					layer.setCompAndViewSize(this.compWidth, this.compHeight, surfaceWidth, surfaceHeight);
				}
			}
			synchronized (foreLayers) {
				for(LSOCamLayer layer:foreLayers.getLayers())
				{
					layer.setCompAndViewSize(this.compWidth, this.compHeight, surfaceWidth, surfaceHeight);
				}
			}
			// Clearing both flags here lets setSurface accept the next request.
			surfaceChangePending.set(false);
			surfaceSwitchRequested.set(false);
		}
	}

	/**
	 * 异步释放录制的文件;
	 */
	private void releaseRecordFilesAsync(){
		// Deletion runs on TaskExecutor. ReleaseRecordFilesTask first joins any running
		// stopThread, so the segments are not deleted while they are being joined.
		if( recordFiles!=null ){
			TaskExecutor.getInstance().submit(new ReleaseRecordFilesTask(this));
		}
	}

	/**
	 * 异步释放音频层
	 */
	private void releaseAudioLayersAsync(){
		if( audioLayers!=null ){
			// Releases every audio layer off the render thread and then empties the list.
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

	private long startTimeUs=-1;
	/**
	 * The first call fixes the origin and returns 0. For example, a start at 1000 ms sets
	 * startTimeUs to 1,000,000, and a call at 1033 ms returns 33,000. The clock has millisecond
	 * resolution.
	 */
	private long getElapsedUs(){
		if( startTimeUs == -1 ){
			startTimeUs=TimeUtil.nowMillis()*1000;
			return 0;
		}else{
			return (TimeUtil.nowMillis()*1000-startTimeUs);
		}
	}
	
	/**
	 * Draws one frame in two passes: the layers are first prepared in back, top, camera, fore
	 * order, then drawn to the window surface in the same order. If a picture was requested, the
	 * composition is then drawn again into an offscreen buffer and read back.
	 */
	private void renderFrame() {
		if (windowSurfaceRender != null) {
			windowSurfaceRender.makeCurrent();
			// getElapsedUs is read again for each layer group, so the groups can get timestamps a
			// few microseconds apart within one frame.
			for(LSOCamLayer layer: cameraLayers){
				layer.setCurrentTimeUs(getElapsedUs());
			}
	
			backLayers.setTimestamp(getElapsedUs());    backLayers.startLayers();  	/*backLayers开始绘制*/
			topLayers.setTimestamp(getElapsedUs());     topLayers.startLayers();   /*topLayers进行绘制*/

			
			for(LSOCamLayer layer: cameraLayers){
				if(layer.isActiveAtTime())
				{
					layer.drawLayer();
				}
			}

			// The bound view's texture is refreshed between the camera and foreground preparation.
			// It is drawn later, in the output pass.
			if (surfaceRenderer != null) {   /*上层的View文本图层*/
				surfaceRenderer.updateTexture();
			}
			foreLayers.setTimestamp(getElapsedUs());    foreLayers.startLayers();       /*foreLayers进行绘制*/

			/*--------------------------------------------------------*/

			GlViewport.set(surfaceWidth, surfaceHeight);
			
			// The viewport is applied every frame, because the snapshot and recording passes can
			// leave a different one in place.
			GlViewport.apply();
			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);		
			// If this check fails, code 1204 is reported and the loop is stopped. The current
			// frame is not presented.
			if(	!LayerShader.isLayerValid(0, 0, 0, 0, 1) ){
				this.notifyCode(1204);

				this.cancel();
				running.set(false);
				
				return ;
			}
			// The output pass keeps the preparation pass's order, so the background ends up at the
			// bottom and the foreground and bound view end up on top.
			backLayers.suspendLayers();   	/*输出背景层*/
			topLayers.suspendLayers(); 		/*输出背景之上的图层*/
	
			for (LSOCamLayer layer: cameraLayers) {
				if (layer.isActiveAtTime()) {
					layer.renderOutput();
				}
			}
			foreLayers.suspendLayers();          /*输出前景层*/


			//绑定了View层时,绘制View层的纹理
	    	if(surfaceRenderer!=null && viewBound.get() == true ){
	    		surfaceRenderer.drawTexture();
	    	}
			LayerShader.flushLayers();

			
			// The presentation time uses the same elapsed clock that the layers use.
			windowSurfaceRender.setPresentationTime(getElapsedUs());  
			windowSurfaceRender.swapBuffers();
			
			// The composition size is rounded to a multiple of 16 for the offscreen buffer and the
			// pixel reader. The buffer is created only on the first frame of a request.
			if( takePictureRequested.get() ){
				final int w=TimeUtil.alignTo16(this.compWidth);
				final int h=TimeUtil.alignTo16(this.compHeight);
				
				// Created lazily and kept across frames until a buffer is read. It is then
				// released below.
				if( this.snapshotLayer==null ){
					/*第一步:新增一层*/
					 this.snapshotLayer=new FrameBuffer3(w,h );
				}
				this.snapshotLayer.bind();            /*第二步:绑定FBO到当前*/
				LayerShader.isLayerValid(0, 0, 0, 0, 7);
				
				backLayers.reloadLayers();
				topLayers.reloadLayers();
		
				for (LSOCamLayer layer: cameraLayers) {
					layer.beginFrameCapture();
					layer.renderOutput();
					layer.endFrameCapture();
				}
				foreLayers.reloadLayers();
				LayerShader.flushLayers();

				if(pictureReader==null ){
					pictureReader= new PixelReader(w,h);	
					LSOLog.d("take picture out  size is :"+w+" x "+h);
				}
				
				pictureReader.mapBuffer();
				ByteBuffer buffer=pictureReader.mapBuffer();
				// When mapBuffer returns null, the request stays set. The capture is retried on
				// the next frame with the same reader and buffer.
				if(buffer!=null){
					sendFrame(w,h,buffer);
					pictureReader=null;
					takePictureRequested.set(false);
				}
				this.snapshotLayer.unbind();
				// The offscreen buffer is freed only after a successful read, so retries reuse it.
				if( takePictureRequested.get() == false ){
					this.snapshotLayer.release();
					this.snapshotLayer=null;
				}
			}
		}
	}

	
	private FrameBuffer3 snapshotLayer=null;
	private PixelReader         pictureReader=null;
	private AtomicBoolean              takePictureRequested=new AtomicBoolean(false);
	
	/**
	 * A second request made while one is pending is dropped, and its listener is not stored. The
	 * capture happens in renderFrame after the next swap.
	 */
	public void takePictureAsync(OnTakePictureListener listener){
		/*第一步:如果处于拍照状态,直接返回.*/
		if(takePictureRequested.get()==true){
			return;
		}else{
			setOnTakePictureListener(listener);
			takePictureRequested.set(true);
		}
	}

	/*************************************************************************************************/
		
	
	@Override
	public void run() {

		// Cleared first so that a concurrent start() on any instance waits for this thread to
		// finish.
		released.set(false);
		
		try {
			// The EGL context and all GL objects below belong to this thread. Every GL call in
			// this class runs here.
			eglCore = new EglCore(1);            //1. 创建EGLContext

			windowSurfaceRender = new EglWindowSurface(eglCore, new Surface(displaySurface));          //2.[主]创建EGLSurface,主要用于预览
			
			// An invalid window surface wakes start() with started false, and the thread then
			// falls through to finally.
			this.started=windowSurfaceRender.isValid();
			
			if (!this.started ) {
				if (eglCore != null) {
					eglCore.release();
					eglCore = null;
				}
				signalWakeUp();
			} else {
			windowSurfaceRender.makeCurrent();                                                       //3.指定为当前的surface,用于自定义绘制;
			GlViewport.set(this.surfaceWidth, this.surfaceHeight);     //4.为本surface指定绘制特征(宽,高).		
			GlViewport.apply();
			
			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
			/*_________________________________________end:EglSurface__________________________________________________*/

			cameraLayer = new FrontCameraLayer(this.context,this.frontCamera,compWidth, compHeight); /*先添加一个摄像头的层*/
			cameraLayer.setContext(this.context);
			FrontCameraLayer.ensureColorFilter();
			// Sizes must be set before initLayer. The camera layer fills the composition by
			// cropping.
			cameraLayer.setCompAndViewSize(this.compWidth, this.compHeight, surfaceWidth, surfaceHeight);
			cameraLayer.initLayer();
			cameraLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
			
			// Thrown before running is set. The catch block clears started and wakes the caller,
			// so start() returns false.
			if (!cameraLayer.isCameraRunning()){
				throw new Exception("camera open error.");
			}
				// The camera layer joins the render list only after the camera is confirmed to be
				// running.
				cameraLayers.add(cameraLayer);
				/*_________________________________________start:制作surface__________________________________________________*/
				started=true;
				running.set(true);
				
				this.surfaceRenderer = new SurfaceRenderer(surfaceWidth, surfaceHeight);
				
				surfaceRenderer.setup();//制作surface
				
				// start() is woken only after surfaceRenderer exists, so setRelativeLayout called
				// after a successful start binds a non-null renderer.
				this.signalWakeUp();          /*激活外部线程,这个位置激活*/
				
				LayerShader.init();
				LSOLog.d( this.getClass().getName()  + " gles context setup. then start init Layer... comp size : "+this.compWidth+" x "+this.compHeight);
				
				// Background and foreground managers are given the maximum duration as their
				// timestamp before the first frame.
				backLayers.setTimestamp(this.maxDurationUs);
				foreLayers.setTimestamp(this.maxDurationUs);
				rendering.set(true);

				// Each pass handles pause and resume, draws and records if the camera is stable,
				// applies queued layer changes, then sleeps to pace the loop.
				while (running.get() == true) {
					
					long  tt=TimeUtil.nowMillis();

					// While paused, nothing is drawn and no queued layer changes are applied.
					// Those wait until resume.
					if(this.paused.get() ==true)    //如果处于pause状态,摄像头停止
					{
						if(cameraLayer!=null ){
							cameraLayer.pauseCamera();
						}
						TimeUtil.sleepMillis(10);
						continue;
					}
					else{
						if(cameraLayer!=null ){
							if(cameraLayer.isCameraPaused()){
								// A failed resume is reported through notifyRecordReady and
								// logged. The loop keeps running.
								if(cameraLayer.resumeCamera() == false){
									this.notifyRecordReady();
									LSOLog.e("camera resume error. ");
								}
								else{
									LSOLog.d("camera has been resumed...");
								}
							}
						}
					}
					
					/* ------------------------------------------------------------*/
				

					if(cameraLayer!=null &&  cameraLayer.isStable() == true){   //摄像头稳定后才开始渲染
						// Frames are skipped entirely until the camera layer reports it is stable,
						// and while changeCamera has rendering off.
						if(rendering.get()==true){
							/**
							 * 第一步:如有新的尺寸或surface,切换过去.
							 * 第二步:绘制到屏幕
							 * 第三步:如果处于录制状态,绘制编码
							 */

							deleteFiles();     // 处理尺寸和surface的切换
							renderFrame();     // 绘制到目标surface上;		
							
							if(recording.get()==true){
								if(recorder!=null){
									// The composition is drawn a second time for the encoder, in
									// the same layer order and with the bound view on top.
									recorder.start(eglCore);

									backLayers.suspendLayers();
									topLayers.suspendLayers();
									for (LSOCamLayer layer: cameraLayers) {
										if (layer.isActiveAtTime()) {
											layer.renderOutput();
										}
									}
									foreLayers.suspendLayers();
									
									if(surfaceRenderer!=null && viewBound.get() == true ){
										surfaceRenderer.drawTexture();
									}
									// drawFrame returns how far into the current segment the
									// recording is, in microseconds.
									recordOffsetUs=recorder.drawFrame();
									// Recording stops on its own at the limit. For example, with a
									// 15,000,000 µs limit and 10,000,000 µs already in segments,
									// it stops once the current segment reaches 5,000,000 µs.
									if(recordOffsetUs+recordDurationUs>=this.maxDurationUs){
										this.recording.set(false);
									}
									this.setProgress(recordOffsetUs, recordOffsetUs + recordDurationUs);
								}
								// Runs after each recorded frame, even when recorder is null.
								backLayers.releaseAll();
								foreLayers.releaseAll();
								topLayers.releaseAll();
							}
							else{
								// Recording has just been paused or stopped. The recorder is
								// handed to a RecordWorker thread through pendingRecorder and this
								// field is cleared, so the render loop never touches it again. If
								// audioThread is already set, the recorder is kept and handed off
								// on a later pass.
								if(recorder!=null){
									final CameraRecorder temp=recorder;
									if( this.audioThread==null ){
										this.pendingRecorder=temp;
										this.audioThread=new Thread(new RecordWorker(this));
										recorder=null;
										this.audioThread.start();
									}
								}
							}
						}
					}
					
					
					//当后台视频层存在,但未创建完成时.
					if (backVideoLayer != null) {
						// A background video set by setBackGroundVideoPath is initialized here on
						// the GL thread. It replaces the current background only once it has a
						// decoded frame, so the old background stays visible until then.
						if (backVideoLayer.ensureColorFilter() == false) {
							backVideoLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
							backVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
							backVideoLayer.setEndTimeUs(maxDurationUs);
							backVideoLayer.initLayer();
						}
						if (backVideoLayer.hasNewFrame()) {
							backLayers.removeAllLayers();
							backLayers.addLayer(backVideoLayer);
							if (backVideoLayer.getMediaPlayer() != null) {
								backVideoLayer.setAudioVolume(backVolume);
							}
				
							backLayer = backVideoLayer;
							backVideoLayer = null;
						}
					} else {
						// Queued background changes are applied only when no background video is
						// waiting to be swapped in.
						backLayers.applyPendingChanges();
					}

					// A true result from applying foreground removals is reported through
					// notifyRecordCompleted.
					if(foreLayers.applyRemovals() ){
						this.notifyRecordCompleted();
					}
					
					// After queued foreground adds are applied, the layer from addGreenFileAsync
					// is sent to its listener. Clearing pendingLayer then lets the next add start.
					if(foreLayers.applyPendingAdds() ){   //处理前景层
						if(this.pendingLayer!=null){
							this.sendCamLayer(this.pendingLayer);
							this.pendingLayer=null;
						}
					}
					topLayers.applyPendingChanges();

					// The loop aims at about 30 ms per pass. If work took 12 ms, sleepT is 18 and
					// the thread sleeps 13 ms. If work took 22 ms, sleepT is 8 and there is no
					// sleep.
					long  sleepT=30-(TimeUtil.nowMillis()-tt);
					if( sleepT > 10){
						TimeUtil.sleepMillis((int)sleepT-5);
					}
				}
			}
		}catch (Exception e) {
			// Wakes start() in case the failure happened before the normal wake-up. A signal with
			// nobody waiting is kept until the next wait.
			this.started=false;
			signalWakeUp();
			e.printStackTrace();
			/*_________________________________________end:制作surface__________________________________________________*/	
			notifyCode(1200);
			LSOLog.e("camera runnable is error!!!",e);
		} finally {

			// A recorder still held at exit is stopped here, and its segment is kept if the file
			// exists.
			if (recorder != null) {
				String path = recorder.stop();
				if (FileUtils.fileExist(path)) {
					recordFiles.add(new LSORecordFile(recorder.getDuration(), path));
					recordDurationUs += recorder.getDuration();
				}
				recorder = null;
			}
			// Both tasks are queued before GL teardown. The segment deletion waits for any stop
			// task, so a stop in progress can still read the files.
			releaseRecordFilesAsync();
			releaseAudioLayersAsync();
			
			// Layer objects are released while the EGL context is still alive. The window surface
			// and context are released last.
			LayerShader.shutdown();
			this.running.set(false);
	
			//统一释放backLayers
			backLayers.clearAll();				
			//统一释放top
			topLayers.clearAll(); 
			//统一释放front
			foreLayers.clearAll(); 	
			//统一释放camera
			if (cameraLayer != null) {
				cameraLayer.releaseResources();
			}
				
			if (surfaceRenderer != null) {
				surfaceRenderer.release();
				surfaceRenderer=null;
			}
			if( snapshotLayer!=null){
				snapshotLayer.release();
				snapshotLayer=null;
			}
			
			if (windowSurfaceRender != null) {
				windowSurfaceRender.release();
				windowSurfaceRender = null;
			}
			if (eglCore != null) {
				eglCore.release();
				eglCore = null;
			}
			// Dropping the display surface means a later start() needs setDisplaySurface again
			// before it can build a window surface.
			displaySurface = null;
			cameraLayer=null;
			// Wakes any thread still waiting on the shared signal, such as StopRecordTask waiting
			// on a recorder that will now never be handed off.
			signalWakeUp();
		}
		LSOLog.d(this.getClass().getName()+" released... ");
		// Set last, after all release work, because start() on any instance polls this flag.
		released.set(true);
	}

	/**
	 * Returns null unless the loop is running or the bitmap is not usable. The layer is returned
	 * at once, but it appears only after the loop applies the foreground queue.
	 */
	public LSOCamLayer addBitmapLayer(Bitmap bitmap){
		
		if( running.get() == true ){
			try {
				LSOAsset LSOAsset=new LSOAsset(bitmap);
				if(LSOAsset.isBitmap()==false){
					return null;
				}
				BitmapCamLayer bitmapLayer=new BitmapCamLayer(LSOAsset.bitmapAsset);
				
				bitmapLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
				
				bitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				bitmapLayer.setEndTimeUs(this.maxDurationUs);
				foreLayers.queueAdd(bitmapLayer);
				
				bitmapLayer.setContext(context);
				bitmapLayer.isRenderDisabled();
				return bitmapLayer;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		
		}
		else
			return null;

	}
	
	/*增加一个图层,绘制在背景之上,摄像头之下.(用于透明)*/
	public LSOCamLayer addBitmapLayerAboveBackGround(Bitmap bitmap){
		
		// Same as addBitmapLayer, but the layer is queued to the managers drawn above the
		// background and below the camera.
		if( running.get() == true ){
			try {
				LSOAsset LSOAsset=new LSOAsset(bitmap);
				if(LSOAsset.isBitmap()==false){
					return null;
				}
				BitmapCamLayer bitmapLayer=new BitmapCamLayer(LSOAsset.bitmapAsset);
				
				bitmapLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
			
				bitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				bitmapLayer.setEndTimeUs(this.maxDurationUs);
				topLayers.queueAdd(bitmapLayer);
				
				bitmapLayer.setContext(context);
				bitmapLayer.isRenderDisabled();
				return bitmapLayer;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			

		}else{
			return null;
		}
	}
	
	
	/**
	 * 移除前景层或背景之上的图层;
	 */
	public void removeLayer(LSOCamLayer layer){
		// Only foreground and above-background layers can be removed here; the foreground is
		// checked first. Nothing happens while the loop is not running.
		if( running.get() == true ){
			if(foreLayers.containsLayer(layer)){
				foreLayers.queueRemove(layer);
			}else if(topLayers.containsLayer(layer)){
				topLayers.queueRemove(layer);
			}
		}
	}
	
	
	
	public void setFilter(LanSongFilter f){
		if(this.cameraLayer!=null)
			this.cameraLayer.setFilter(f);
	}
	
	public void setBeautyLevel(float level){
		if(this.cameraLayer!=null)
			this.cameraLayer.setBeautyLevel(level);
	}
	
	public int getZoom(){
		if( cameraLayer!=null ){
			return cameraLayer.getTextureId();
		}else{
			return 1;
		}
	}
	public void setZoom(int zoom){
		if(cameraLayer!=null){
			cameraLayer.applyFilters(zoom);
		}
	}

	/**
	 * 进行摄像头的对焦
	 * @param surfaceViewWidth
	 * @param surfaceViewHeight
	 */
	public void doFocus(int surfaceViewWidth,int surfaceViewHeight){
		if(cameraLayer!=null)
			cameraLayer.setSurfaceSize(surfaceViewWidth, surfaceViewHeight);
	}
	/**
	 * 进行前后摄像头切换
	 */
	public void changeCamera(){
		// Only while not recording, and only if a front camera exists.
		if(cameraLayer!=null && this.isRecording()==false && CameraLayer.isSupportFrontCamera() ){
			
			// Drawing is turned off and every layer manager is given true while the camera
			// restarts. Both are turned back after the restart returns.
			rendering.set(false);
			backLayers.setLayersActive(true);
			foreLayers.setLayersActive(true);
			topLayers.setLayersActive(true);
		
			cameraLayer.restartCamera();
			rendering.set(true);
			
			foreLayers.setLayersActive(false);
			backLayers.setLayersActive(false);
			topLayers.setLayersActive(false);
		}
	}
	/**
	 * 切换闪光灯
	 */
	public void changeFlash(){
		if(cameraLayer!=null)
			cameraLayer.stopRenderer();
	}
	/*************************************************************************************************/



	/***************************************start:录制相关的**************************************************************/

	/**
	 * 本次录制的offset
	 */
	long recordOffsetUs=0;

	/**
	 * A new segment starts only if none is being recorded and the total is still below the limit.
	 */
	public void startRecord() {
		if (recording.get() == false && recordDurationUs < this.maxDurationUs) {
			// Waits up to 2 s for a previous stop to finish before touching the segment state.
			if (this.stopThread != null) {
				try {
					this.stopThread.join(2000);
					this.stopThread = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// With no segments left, for example after a completed stop, the duration and offset
			// counters start again from zero.
			if (this.recordFiles.isEmpty()) {
				recordDurationUs = 0;
				recordOffsetUs = 0;
			}
			// Background audio is resumed and positioned at the total recorded time, so it lines
			// up with the new segment.
			for (LSOCamAudioLayer layer : audioLayers) {
				layer.setHeld(false);
				layer.resumePlayback();
				layer.syncPlayback(recordDurationUs+recordOffsetUs);
			}
			// The loop starts drawing into this recorder on its next frame. The mic flag is read
			// only here.
			recorder = new CameraRecorder(this.compWidth, this.compHeight,this.micMuted);
			recording.set(true);
		} else {
			LSOLog.d("startRecord error. recording is :" + recording.get() +" bigger then max:"+(recordDurationUs >= this.maxDurationUs));
		}
	}

	/**
	 * 是否正在录制;<br>
	 * recording为true且录制器存在时,返回true;<br>
	 * 
	 * @return
	 */
	public boolean isRecording() {
		// Both are needed: after pause the flag is false while the loop may still hold the
		// recorder until the hand-off.
		if (recording.get() == false || recorder == null) {
			return false;
		} else
			return true;
	}

	/**
	 * 需在开始录制前设置
	 */
	private boolean micMuted=false;
	public void setMicMute(boolean isMicMute) {
		this.micMuted=isMicMute;
	}
	
	public void pauseRecord() {
		// Ignored while a stop is in progress.
		if( stopThread!=null){
			return;
		}
		// The loop sees the cleared flag on its next pass and hands the recorder to RecordWorker,
		// which closes the segment.
		recording.set(false);
		for (LSOCamAudioLayer layer : audioLayers) {
			layer.pausePlayback();
		}
	}

	/**
	 * Tells StopRecordTask that a segment was open when the stop began, so it waits for at least
	 * one signal first.
	 */
	boolean stopping=false;
	Thread  stopThread=null;
	/**
	 * Only one stop can run at a time. A stop is started even when nothing is recording; it then
	 * reports the existing segments, or a null path if there are none.
	 */
	public void stopRecordAsync() {
		
		if( stopThread!=null){
			return;
		}
		if(recording.get() == true || recorder !=null){
			stopping=true;
			this.pauseRecord();
		}
		if( stopThread ==null ){
			stopThread=new Thread(new StopRecordTask(this));        //进行录制停止的分离线程
			stopThread.start();
		}
	}
	
	Thread   audioThread=null;
	CameraRecorder pendingRecorder;
	/****
	 * 删除上一次录制的段落,注意.<br>
	 * 1)在暂停录制时,才能删除.<br>
	 * 2)只能从最后面向前删除.<br><br>
	 * @return 是否成功.
	 */
	public boolean deleteLastRecord(){
		// Refused while a segment is being recorded or is still held by the loop.
		if(this.recording.get()==true || this.recorder!=null){
			LSOLog.e("deleteLastRecord error. is recording...");
			return false;
		}
		
		if( this.recordFiles.size() > 0 ){
			
			// The file is deleted before the entry is removed, so the list never holds an entry
			// for a deleted file.
			FileUtils.deleteFile(recordFiles.get(recordFiles.size()-1).path);
		
			this.recordFiles.remove(this.recordFiles.size() -1);
			
			// The total is summed again from the remaining segments. For example, segments of
			// 3,000,000 and 2,000,000 µs leave 3,000,000 after deleting the last one.
			this.recordDurationUs=0;
			if(recordFiles.size()>0){
				for(LSORecordFile file: recordFiles){
					this.recordDurationUs+=file.durationUs;
				}
			}
			this.recordOffsetUs=0;
			
			LSOLog.d("delete last record .segment size"+recordFiles.size()+" duration is : "+recordDurationUs);
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * 获取当前已经录制的时长;
	 * 注意:<br>
	 * 是所有段落总的时长.
	 * @return  录制的时间.
	 */
	public long getRecordDurationUs(){
		return this.recordDurationUs;
	}
	/***
	 * 获取当前已经录制的视频文件.
	 * @return  返回已经录制的文件列表
	 */
	public List<LSORecordFile> getRecordFiles(){
		// Returns null while recording. Otherwise it returns a new list, so callers cannot change
		// the internal one.
		if(recording.get()==true || recorder!=null){
			LSOLog.e("getRecordFiles error. is recording...");
			return  null;
		}
		
		List<LSORecordFile>  ret=new ArrayList<LSORecordFile>();
		ret.addAll(recordFiles);
		return ret;
	}
	
	private LSOCamAudioLayer  currentAudioLayer;

	/**
	 * Background audio can be added only before the first segment is recorded and while not
	 * recording. Only the layer from the latest call is tracked for removeAudio.
	 */
	public LSOCamAudioLayer addAudio(String path ,boolean looping){

		if(this.isRecording()){
			LSOLog.e("add audio layer error. is recording...");
			return null;
		}
		if(this.recordFiles.isEmpty()==false){
			LSOLog.e("not support add audio after record video...");
			return null;
		}
		
		MediaSource  lsoAsset=new MediaSource (path);  
		// The file must prepare and contain an audio track. Otherwise null is returned and nothing
		// is added.
		if(lsoAsset.prepare() && lsoAsset.hasAudio() ){   /*判断有音频*/
			currentAudioLayer=new LSOCamAudioLayer (lsoAsset);
			// The audio starts paused at the current recorded total. startRecord resumes it and
			// seeks it.
			currentAudioLayer.setStartTimeOfComp(this.recordDurationUs);
			currentAudioLayer.pausePlayback();
			currentAudioLayer.setHeld(false);
			currentAudioLayer.setLoopEndUs(Long.MAX_VALUE);
			audioLayers.add(currentAudioLayer);
			currentAudioLayer.setLooping(looping);
			return currentAudioLayer;
		}else{
			LSOLog.e("addAudioLayer error.path is :"+path);
			return null;
		}
	}

	
	
	/**
	 * 删除音频层
	 */
	public void removeAudio(){
		// Removes only the layer from the latest addAudio, and only while not recording.
		if(this.isRecording()==false && currentAudioLayer!=null && audioLayers.contains(currentAudioLayer) ){
			currentAudioLayer.release();
			audioLayers.remove(currentAudioLayer);
			currentAudioLayer=null;
		}
	}

	/**
	 * 把所有音频层加入混音,没有音频层时返回null
	 */
	AudioMixEncodePad buildAudioMixer() {
		// Each audio layer is marked held and added as a segment at its start time, with its
		// display duration, volume and loop flag. The mixer starts at once, and StopRecordTask
		// waits for its output path.
		if (audioLayers != null && audioLayers.size() > 0) {
			AudioMixEncodePad mixer = new AudioMixEncodePad();
			mixer.initHead(recordDurationUs);
			for (LSOCamAudioLayer layer : audioLayers) {
				layer.setHeld(true);
				AudioFileLayer track = mixer.addSegment(layer.deleteFiles(), layer.getOriginalDurationUs(), layer.getStartTimeOfComp());
				if (track != null) {
					track.setRange(0, layer.getDisplayDurationUs());
					track.setVolume(layer.getAudioVolume());
					track.setLooping(layer.isLooping());
				}
			}
			mixer.start();
			return mixer;
		}
		return null;
	}

	/**
	 * 把录制的段落合并成一个文件,返回其路径
	 * @param useSingleFileDirectly 只有一段时,是否直接返回该段的路径
	 */
	String concatRecordFiles(boolean useSingleFileDirectly) {
		// A new output path is created even when a single segment is returned directly.
		String dstPath = FileUtils.createVideoPath();
		// A single segment is never size-filtered. It is either returned as is or copied to the
		// new path.
		if (recordFiles.size() == 1) {
			if (useSingleFileDirectly) {
				dstPath = recordFiles.get(0).path;
			} else {
				TimeUtil.copyFile(recordFiles.get(0).path, dstPath);
			}
		} else {
			VideoConcat editor = new VideoConcat();
			List<String> paths = new ArrayList<String>();
			for (LSORecordFile file : recordFiles) {
				String path = file.path;
				long length = FileUtils.fileExist(path) ? new File(path).length() : 0L;
				// Segments of 10240 bytes or less are dropped from the join. An 8 KB segment is
				// skipped, while a 12 KB one is kept.
				if (length > 10240L) {   /*忽略不大于10KB的段落*/
					paths.add(file.path);
				}
			}
			editor.executeConcatMP4(paths, dstPath);
		}
		return dstPath;
	}

	/**
	 * Walks every camera the system reports. The first one whose facing equals 1, the front-facing
	 * constant of android.hardware.Camera, gives true. Any exception from the camera query gives
	 * false.
	 */
	public static boolean isSupportFrontCamera() {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, info);
				// Returns at the first front-facing camera without checking the rest.
				if (info.facing == 1) {   /*前置摄像头*/
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	/**
	 * Only clears the running flag. Teardown happens on the render thread when the loop next
	 * checks it.
	 */
	public void cancel() {
		running.set(false);
	}

	
	/**
	 * Same as cancel(); the loop's finally block does the actual release.
	 */
	@Override
	public void release() {
		cancel();
	}

	/*
	  被绑定的View层,他的尺寸和预览窗口的尺寸一样,在本摄像头上绘制. 
	*/
	public void setRelativeLayout(LSOCamRelativeLayout view, boolean isBind) {
		
		// Binding shares surfaceRenderer with the view, so this must be called after a successful
		// start. The view's layout size is forced to match the preview surface.
		if (view != null) {

			if (isBind) {
				viewBound.set(true);
				view.bindViewLayer(surfaceRenderer);
			} else {
				viewBound.set(false);
				view.bindViewLayer(null);
			}

			view.invalidate();
			ViewGroup.LayoutParams  para=view.getLayoutParams();
			// Layout params are written only when they differ, which avoids needless relayouts.
			if( para.height != surfaceHeight || para.width != surfaceWidth){
				para.height=surfaceHeight;
				para.width=surfaceWidth;
				view.setLayoutParams(para);
			}
		}
	}

	/**
	 * Only clears the running flag. The thread and GL objects are not released here.
	 */
	@Override
	protected void finalize() throws Throwable {

		super.finalize();
		this.running.set(false);
	}
	
	/**
	 * 摄像头图层是否开启了绿幕抠图;
	 * @return
	 */
	public boolean isGreenMatting() {
		if (cameraLayer != null && cameraLayer.isGreenMatting()) {
			return true;
		} else
			return false;
	}

	/**
	 * 开启摄像头图层的绿幕抠图;
	 */
	public void setGreenMatting() {
		if (cameraLayer != null) {
			cameraLayer.setGreenMatting();
		} else
			LSOLog.e("setGreenMatting error. camera  layer is null");
	}

	/**
	 * 取消绿幕抠图
	 */
	public void cancelGreenMatting() {
		if (cameraLayer != null)
			cameraLayer.cancelGreenMatting();
	}

	/**
	 * Replaces the background with a bitmap. The previous background is queued for removal first,
	 * so a path that is not a bitmap leaves no background.
	 */
	public void setBackGroundBitmapPath(String path) {
		if (running.get() == true) {  /*避免在根本没有启动的时候调用*/
			if(backLayer!=null){     /*移除上一次的背景层,而加入新的背景层*/
				backLayers.queueRemove(backLayer);
				backLayer=null;
			}
			try {
				LSOAsset lsoAsset=new LSOAsset(path);
				if(lsoAsset.isBitmap()){
					backLayer=new BitmapCamLayer(lsoAsset.bitmapAsset);
					backLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
					backLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
					backLayer.setEndTimeUs(this.maxDurationUs);
					backLayers.queueAdd(backLayer);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only mp4 and mov extensions are accepted, in any case. The layer is stored as pending, and
	 * the render loop initializes it and swaps it in once it has a frame.
	 */
	public void setBackGroundVideoPath(String path, float volume) {
		if (running.get() == true) { /* 避免在根本没有启动的时候调用 */

			MediaSource MediaSource = new MediaSource(path);
			String ext = TimeUtil.getFileExtension(path);

			if (MediaSource.prepare() && MediaSource.hasVideo()) {
				if ("mp4".equalsIgnoreCase(ext) || "mov".equalsIgnoreCase(ext) ) {
					backVideoLayer = new MediaVideoLayer(MediaSource, null, volume);
					backVideoLayer.setContext(context);
					// A negative volume keeps the previous background volume.
					if (volume >= 0.0f)
						backVolume = volume;
				}
			}
		}
	}

	/***
	 * 获取当前的背景图层,可以是图片或者视频
	 * @return
	 */
	public LSOCamLayer getBackGroundLayer() {
		// Prefers the active background layer. A pending video layer is returned only when no
		// background is active.
		if (backLayer == null)
			return backVideoLayer;
		else
			return backLayer;
	}

	public LSOCamLayer getCameraLayer() {
		return cameraLayer;
	}

	/**
	 * Reads the pending video's player first. Otherwise it reads the active background's player,
	 * if that background is a MediaVideoLayer.
	 */
	public MediaPlayer getMediaPlayer() {
		if (backVideoLayer != null) {
			return backVideoLayer.getMediaPlayer();
		} else {
			if (backLayer != null && backLayer instanceof MediaVideoLayer) {
				return ((MediaVideoLayer) backLayer).getMediaPlayer();
			} else
				return null;
		}
	}


	
	/**
	 * Replaces whichever foreground bitmap or video layer is set. A null or non-bitmap asset just
	 * removes it.
	 */
	public void setForeGroundBitmap(LSOAsset LSOAsset) {
		if (running.get() == true) {
			if (foreBitmapLayer != null) {
				foreLayers.queueRemove(foreBitmapLayer);
				foreBitmapLayer = null;
			}
			if (foreVideoLayer != null) {
				foreLayers.queueRemove(foreVideoLayer);
				foreVideoLayer = null;
			}
			if (LSOAsset!=null && LSOAsset.isBitmap()) {
				try {
					foreBitmapLayer = new BitmapCamLayer(LSOAsset.bitmapAsset);
					foreBitmapLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
					foreBitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
					foreBitmapLayer.setEndTimeUs(this.maxDurationUs);
					foreLayers.queueAdd(foreBitmapLayer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The asset is built before the running check, so a bad file throws and is only logged.
	 */
	public void setForeGroundVideoPath(String  colorFileName,String alphaFileName){
		try {

			LSOMvAsset2 lsoAsset=new LSOMvAsset2(colorFileName,alphaFileName);  
			if( running.get() == true ){   /*避免在根本没有启动的时候调用*/

				if(foreVideoLayer!=null)
				{
					// Setting the same color file again leaves the current video in place.
					if(foreVideoLayer.getOriginalPath().equals(colorFileName)){
						LSOLog.d("setForeGroundVideoPath error. same path.");  /*判断如果一样,就直接返回*/
						return ;
					}
					else{
						foreLayers.queueRemove(foreVideoLayer);
						foreVideoLayer=null;
					}
				}
				if( foreBitmapLayer!=null ){
					foreLayers.queueRemove(foreBitmapLayer);
					foreBitmapLayer=null;
				}
				foreVideoLayer=new ForegroundVideoLayer(lsoAsset);
				foreVideoLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth, surfaceHeight);
				
				foreVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				foreVideoLayer.setEndTimeUs(this.maxDurationUs);
				foreLayers.queueAdd(foreVideoLayer);
			
			}else{
				LSOLog.e("setForeGroundVideoPath error!"+lsoAsset.getDurationUs()+" size:"+lsoAsset.width+" x "+lsoAsset.height);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LSOLog.e("setForeGroundVideoPath error!",e);
		}
	}

	/**
	 * Only queues a clear. The loop applies it on its next pass.
	 */
	public void removeBackGroundLayer() {
		if (backLayers != null)
			backLayers.requestClear();
	}

	/**
	 * Only the foreground video reference is dropped; foreBitmapLayer keeps its reference.
	 */
	public void removeForeGroundLayer() {
		if (foreLayers != null) {
			foreLayers.requestClear();
			foreVideoLayer = null;
		}
	}
	
	/**
	 * 选择指定大小的预览比例,请参见LSOCameraSizeType;<br>
	 * @param sizeType 指定的大小类型;
	 */
	public void setPreviewSize(LSOCameraSizeType sizeType){
		// Static, so the preview size applies to every instance.
		RearCameraLayer.sizeType=sizeType;
	}

	/**
	 * 此方法是在前景增加一个surface图层;
	 * @param width 
	 * @param height
	 * @return  返回对应的layer对象;
	 */
	public LSOCamLayer addSurfaceLayer(int width, int height) {
		// Both sides must be between 1 and 1919. The layer is queued without a running check and
		// keeps its own size.
		if (width <= 0 || height <= 0 || width >= 1920 || height >= 1920) {
			LSOLog.e("addSurfaceLayer error. width height is "+width+" x "+height);
			return null;
		}

		CameraTextureLayer cameraTextureLayer = new CameraTextureLayer(width, height, null);  /*创建图层对象*/
		cameraTextureLayer.setContext(this.context);
		cameraTextureLayer.setCompAndViewSize(this.compWidth , this.compHeight, surfaceWidth, surfaceHeight);
		cameraTextureLayer.setScaleType(LSOScaleType.ORIGINAL);
		foreLayers.queueAdd(cameraTextureLayer); /*文本录制层*/

		cameraTextureLayer.isRenderDisabled();

		return cameraTextureLayer;
	}

	//--------begin-------添加路径信息(视频或者图片)------
	/**
	 * 当前正在设置中
	 */
	LSOCamLayer  pendingLayer;
	/**
	 * Extracts frames off the render thread for large or green-matte videos. GreenMattingCallback
	 * receives the result.
	 */
	FrameExtractor2 greenMattingTask = null;
	/**
	 * Counts video adds only. Image adds do not change it, and nothing in this class resets it.
	 */
	private int pendingAddCount = 0;

	/**
	 * Only one add may be in flight. Images and small videos become pendingLayer at once. Videos
	 * over 2040*1024 pixels, or green-matte requests, go through FrameExtractor2. After 6 adds, or
	 * for videos longer than 120 s, the listener is told it failed, and so it is for invalid files
	 * and a stopped runnable.
	 */
	public void addGreenFileAsync(String filePath, boolean isGreen, OnAddPathListener  l) {
		// A non-null pendingLayer means the previous add has not yet been applied by the loop, so
		// this call fails at once.
		if(pendingLayer!=null){
			LSOLog.e("addGreenFileAsync error. is setting...");
			l.onSuccess(null,false);
			return ;
		}
		if( running.get() == true ){  /*线程正在运行中*/
			// Images are decided by the file path. They are never counted and never sent to the
			// extractor.
			if(TimeUtil.isImageFile(filePath))     /*设置图片*/
			{
				ImageAsset imageAsset=new ImageAsset(filePath);
				if(imageAsset.deleteFiles()){
					pendingLayer=new CameraPreviewLayer(imageAsset);    //在画完上一帧后插入
					addGreenFileLayer(l,true);
				}else{
					l.onSuccess(null,false);
				}
			}
			else
			{
				MediaSource videoAsset=new MediaSource(filePath);  
				if(videoAsset.prepare() && videoAsset.hasVideo()  ){   /*判断视频是有效的*/

					// 添加次数超过5次或视频超过2分钟时失败
					if (pendingAddCount > 5 || videoAsset.getDurationUs() > 120000000L) {
						// The seventh video add fails, because the count is then 6. A 121 s video
						// fails at any count.
						l.onSuccess(null, false);
						return;
					}

					// 分辨率较大或要求绿幕时,异步处理
					if( (videoAsset.getWidth() * videoAsset.getHeight()) > ( 2040*1024 ) || isGreen ){

						// 2040*1024 is 2,088,960 pixels. A 1920x1080 video has 2,073,600 and is
						// added directly, while 2560x1440 has 3,686,400 and goes to the extractor.
						pendingAddCount++;
						setAddPathListener(l);
						greenMattingTask = new FrameExtractor2(context, videoAsset);
						greenMattingTask.setProgressListener(new CameraProgressListener(this));
						greenMattingTask.setCompletedListener(new GreenMattingCallback(this,l));
						greenMattingTask.start();
						return;
					}else{
						pendingAddCount++;
						this.pendingLayer=new VideoPlayerLayer2(this.context, videoAsset);    //在画完上一帧后插入
						addGreenFileLayer(l,true);
					}
				}else{
					l.onSuccess(null,false);
				}
			}
		}else{
			l.onSuccess(null,false);
		}
	}	
	
	/**
	 * Configures pendingLayer and queues it to the foreground. The listener gets the layer only
	 * after the loop applies the queue. If there is no pending layer, a non-null listener is told
	 * the add failed.
	 */
	void addGreenFileLayer(OnAddPathListener l, boolean isGreenMatting) {
		if (pendingLayer != null) {
			setAddPathListener(l);
			this.pendingLayer.setCompAndViewSize(this.compWidth, this.compHeight, surfaceWidth, surfaceHeight);
			// Layers larger in pixel count than the composition are scaled. For example, 1920x1080
			// over a 1280x720 composition gets VIDEO_SCALE_TYPE, and smaller layers keep their
			// size.
			if (pendingLayer.originalHeight * pendingLayer.originalWidth>this.compWidth * this.compHeight) {
				this.pendingLayer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
			} else {
				this.pendingLayer.setScaleType(LSOScaleType.ORIGINAL);
			}
			this.pendingLayer.setContext(context);
			this.pendingLayer.setEndTimeUs(Long.MAX_VALUE);
			// Green matting level 80 is applied only when the flag is set. addGreenFileAsync
			// always passes true.
			if (isGreenMatting) {
				this.pendingLayer.setGreenMattingLevel(80);
			}
			this.pendingLayer.setLooping(true);
			// The layer loops and has no end time, so it stays until it is removed.
			this.foreLayers.queueAdd(this.pendingLayer);

		}else {
			if (l != null) {
				l.onSuccess(null, false);
			}
		}
	}

	/**
	 * Finishes the segment the render loop handed over: stops its recorder, keeps the file and
	 * its duration, then wakes a waiting stop.
	 */
	private static final class RecordWorker implements Runnable {
		private final LSOCameraLandScapeRunnable owner;

		RecordWorker(LSOCameraLandScapeRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Reads the recorder that the loop stored before starting this thread.
			CameraRecorder recorder = owner.pendingRecorder;
			String path = recorder.stop();
			if (FileUtils.fileExist(path)) {
				owner.recordFiles.add(new LSORecordFile(recorder.getDuration(), path));
				owner.recordDurationUs += recorder.getDuration();
				// The offset is reset only when the file exists, so a failed segment leaves no
				// entry and no duration.
				owner.recordOffsetUs = 0;
			}
			// Clearing audioThread lets the loop hand off the next recorder. The signal then wakes
			// a waiting StopRecordTask.
			owner.pendingRecorder = null;
			owner.audioThread = null;
			owner.signalWakeUp();
		}
	}

	/**
	 * Joins the recorded segments, muxes the mixed audio in if there is any and reports the path.
	 */
	private static final class StopRecordTask implements Runnable {
		private final LSOCameraLandScapeRunnable owner;

		StopRecordTask(LSOCameraLandScapeRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Waits for the recorder hand-off before reading recordFiles.
			if (owner.audioThread != null || owner.stopping) {
				owner.waitForStart();
			}
			// Loops while a recorder is still open in the render loop (unless the runnable has
			// fully released), or while a hand-off thread is running. Each wait ends on a signal
			// or after 3 s.
			while ((owner.recorder != null && !released.get()) || owner.audioThread != null) {
				owner.waitForStart();
			}
			// With no segments, the result is a null path and no files are created.
			if (owner.recordFiles.isEmpty()) {
				LSOLog.w("stop record error.  no file.");
				owner.setResultPath(null);
			} else {
				AudioMixEncodePad audioPad = owner.buildAudioMixer();
				// Without audio the result is a copy, so releasing the segments keeps it.
				String videoPath = owner.concatRecordFiles(audioPad != null);
				String finalPath = videoPath;
				// The duration is converted from microseconds to seconds: 3,500,000 becomes 3.5.
				if (audioPad != null) {
					String audioPath = audioPad.waitForPath();
					finalPath = FileUtils.createVideoPath();
					FfmpegCommands.muxVideoWithAudio(videoPath, owner.recordDurationUs / 1e6f,
							audioPath, finalPath);
				}
				owner.setResultPath(FileUtils.fileExist(finalPath) ? finalPath : videoPath);
			}
			// Clearing stopThread allows new stops and lets startRecord go ahead without waiting.
			owner.stopping = false;
			owner.stopThread = null;
		}
	}

	/**
	 * Deletes every recorded segment file and empties the list. It waits for a running stop first,
	 * so the join reads the files before they are removed.
	 */
	private static final class ReleaseRecordFilesTask implements Runnable {
		private final LSOCameraLandScapeRunnable owner;

		ReleaseRecordFilesTask(LSOCameraLandScapeRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Reads the thread once, because StopRecordTask sets the field to null when it
			// finishes.
			Thread stop = owner.stopThread;
			if (stop != null) {
				try {
					stop.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			for (LSORecordFile file : owner.recordFiles) {
				FileUtils.deleteFile(file.path);
			}
			owner.recordFiles.clear();
		}
	}
}
