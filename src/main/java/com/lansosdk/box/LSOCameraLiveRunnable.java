/*
 * Runs a live camera compositing session on a dedicated GL thread. start() creates that thread,
 * and run() builds an EGL context and window surface over the display SurfaceTexture, opens a
 * camera preview layer, wakes the waiting caller through a shared lock, then loops a Looper
 * serviced by a CameraHandler and ticked by a Timer. Public methods called from other threads
 * mostly set flags or pending fields, or queue layers into three LayerManager groups (background,
 * above-background, foreground), then ask the handler to render. The static helpers
 * updateLayerState and switchSurface apply those changes on the GL thread before drawFrame
 * composites and swaps. drawFrame can also re-render into an offscreen FrameBuffer3 for a snapshot
 * or NV21 output, and all GL teardown happens in run()'s finally block once the Looper returns.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup.LayoutParams;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Results and listener registrations go through notifyCode, sendFrame, sendCamLayer and the
 * set*Listener calls, which are not declared here and so come from LSOCameraRunnableCallback.
 */
public class LSOCameraLiveRunnable extends LSOCameraRunnableCallback implements Runnable{
	Context context;
	EglCore eglCore;
	/**
	 * Display surface size in pixels, used as the GL viewport and as the view size passed to every
	 * layer's setCompAndViewSize.
	 */
	int surfaceWidth;	
	int surfaceHeight;	

	
	/**
	 * start() waits on this monitor for up to 3 seconds, and run() notifies it once ready is
	 * decided: on success, on failure and again in the finally block.
	 */
	private final Object lock = new Object();
	
	EglWindowSurface eglSurface;
	SurfaceTexture surfaceTexture;

	
	boolean frontCamera=false;	//是否使用前置摄像头

	/**
	 * Set true only after the GL context, camera layer and view renderer exist. Most add and set
	 * methods return early while it is false.
	 */
	AtomicBoolean running = new AtomicBoolean(false);	
	/**
	 * Static, so it is shared by every instance. It is false while some run() owns the camera and
	 * set back to true in the finally block, and start() polls it before launching a new thread.
	 */
	private static AtomicBoolean cameraReleased = new AtomicBoolean(true);
	/**
	 * Value returned by start(). It is written on the GL thread before notifyWaiter, so start()
	 * reads whatever was decided when its wait ended.
	 */
	private boolean ready=false;
	
	/**
	 * Raised by setSurface and lowered by switchSurface. While it is raised, further setSurface
	 * calls are ignored, so only one surface change is pending at a time.
	 */
	AtomicBoolean surfaceChanging = new AtomicBoolean(false);
	/**
	 * Pending composition size, display size and surface stored by setSurface. switchSurface
	 * copies them into the live fields on the GL thread.
	 */
	int pendingCompWidth;
	int pendingCompHeight;
	int pendingWidth;
	int pendingHeight;
	SurfaceTexture pendingSurfaceTexture;
	
	private AtomicBoolean paused = new AtomicBoolean(false);
	/**
	 * Thread that pauses or resumes the camera away from the caller. onActivityPaused joins the
	 * previous one before starting the next, and the runnables clear this field when they finish.
	 */
	Thread pauseThread = null;
	
	/**
	 * When false, getTouchPointLayer never returns a layer from the above-background group.
	 */
	private boolean allLayerTouchEnabled = false;
	/**
	 * Time in milliseconds of the last drawn frame. drawFrame skips any call that comes less than
	 * 10 ms after it.
	 */
	long lastDrawTime = 0;
	/**图层管理器*/ 
	LayerManager  foregroundLayers;		//前景图层
	LayerManager   backgroundLayers;	//背景图层, 比如用户设置的背景.
	LayerManager   aboveBackgroundLayers;   //在前景和背景之间的图层.
	
	private Timer timer=null;
	
	
	/**
	 * The code here adds only the camera layer to this list, in run() and again after
	 * updateLayerState clears it when the camera size changes.
	 */
	List<LSOCamLayer> layers;
		
	/**
	 * Composition size passed to every layer. setSurface can replace it through switchSurface.
	 */
	int compWidth;
	int compHeight;
	
	/**
	 * Counts frames for sendNv21Frame. Output starts at the 30th frame, and the counter is then
	 * pinned at 40 so it stops growing.
	 */
	private int frameCounter=0;
	
	/**
	 * Wall-clock time in microseconds taken on the first getElapsedTimeUs call. It stays -1 until
	 * that call.
	 */
	private long firstFrameTime=-1;
	

	/**
	 * Static, so a new start() on any instance first joins a GL thread left over from an earlier
	 * session.
	 */
	private static Thread runThread;
	
	CameraHandler handler;
	
	/**
	 * 前景视频图层和前景图片图层
	 */
	private ForegroundVideoLayer foregroundVideoLayer=null;	
	private BitmapCamLayer  foregroundBitmapLayer=null;

	
	/**
	 * Background currently shown in backgroundLayers. It is either an image layer set by
	 * setBackGroundBitmapPath or a video layer promoted from backgroundVideoLayer.
	 */
	LSOCamLayer  backgroundLayer=null;
	/** 当前图层是否 正在更改中 */
	AtomicBoolean layerBusy=new AtomicBoolean(false);
	/**
	 * A background video waiting for its first frame. It stays non-null until updateLayerState
	 * moves it into backgroundLayer, and while it is non-null setBackGroundBitmapPath and
	 * setBackGroundVideoPath refuse.
	 */
	MediaVideoLayer backgroundVideoLayer;
	/**
	 * Applied to the video's media player when updateLayerState promotes it.
	 */
	float backgroundVideoVolume=0.0f;//默认没有开启.
	
	/** 绿幕文件图层 */
	LSOCamLayer  greenFileLayer;
	/**
	 * Decoder used when a green-screen video is too large or file decoding is requested. Its
	 * completion eventually reaches attachGreenFileLayer through onGreenFileDecoded.
	 */
	FrameExtractor2 greenMattingTask=null;
	/**
	 * Number of green-file video layers added. addGreenFileAsync refuses once it exceeds 5, and
	 * removeLayer decrements it for VideoPlayerLayer2 and FrameExtractLayer instances.
	 */
	private int pendingGreenCount=0;

	
	/** 绑定到LSOCamRelativeLayout的渲染对象. */
	private SurfaceRenderer viewLayerRenderer;
	/**
	 * When true, drawFrame and sendNv21Frame also draw viewLayerRenderer's texture over the
	 * composite.
	 */
	private AtomicBoolean viewBound=new AtomicBoolean(false);
	
	/** 滤镜处理监听器,在GL内容线程中处理; */
	OnLayerTextureOutListener textureOutListener;
	
	/** camera 尺寸变化的监听. */
	OnCameraSizeChangedListener cameraSizeListener=null;

	/** 相机图层 */
	CameraPreviewLayer3  cameraLayer;
	/**
	 * End time given to most added layers, so they stay active for the whole session.
	 */
	long maxDuration=Long.MAX_VALUE;
	/**
	 * Set by setCameraSize and cleared after updateLayerState rebuilds the camera layer at the new
	 * size.
	 */
	AtomicBoolean cameraSizeChanging=new AtomicBoolean(false);//切换分辨率中,
	/**
	 * While true, drawFrame returns without drawing. It is volatile because caller threads write
	 * it and the GL thread reads it.
	 */
	volatile boolean cameraSwitching;//切换摄像头中

	
	/**
	 * Offscreen target and reader for takePictureAsync. They are created lazily in drawFrame and
	 * released after a successful read.
	 */
	private FrameBuffer3 snapshotFilter=null;
	private PixelReader pictureReader=null;
	private AtomicBoolean takingPicture=new AtomicBoolean(false);
	
	/**
	 * Offscreen target, requested size, allocated size, reader and byte buffers for NV21 output.
	 * sendNv21Frame rebuilds the target when the requested size no longer matches the allocated
	 * one.
	 */
	private FrameBuffer3 nv21Filter=null;
	private int nv21Width;
	private int nv21Height;
	private int nv21BufferWidth;
	private int nv21BufferHeight;
	private PixelReader nv21Reader=null;
	private byte[] rawBuffer=null;
	private byte[] yBuffer=null;
	private byte[] uvBuffer=null;
	private byte[] nv21Buffer=null;

	private OnPlayerDataOutListener playerDataOutListener=null;

	/**
	 * @param context
	 * @param cWidth  合成宽度
	 * @param cHeight 合成高度
	 */
	public LSOCameraLiveRunnable(Context context,int cWidth,int cHeight)
	{
		this.context=context;
		this.compWidth=cWidth;
		this.compHeight=cHeight;
		this.layers=new ArrayList<LSOCamLayer>();
		
		this.foregroundLayers=new LayerManager();
		this.backgroundLayers=new LayerManager();
		this.aboveBackgroundLayers=new LayerManager();
		
		// These are static settings, so constructing any instance resets the size type to 1080P
		// and the preview frame rate to 20 for all instances.
		RearCameraLayer.sizeType=LSOCameraSizeType.TYPE_1080P;
		CameraInstance.previewFrameRate=20;
	}
	public void setFrontCamera(boolean isFront)
	{
		this.frontCamera=isFront;
	}

	/**
	 * Must be called before start(): run() wraps this SurfaceTexture in a Surface for the EGL
	 * window surface.
	 */
	public void setDisplaySurface(SurfaceTexture texture,int width,int height)
	{
		this.surfaceTexture=texture;
		this.surfaceWidth=width;
		this.surfaceHeight=height;
		surfaceChanging.set(false);
	}
	
	
	/**
	 * Returns at once if already running. Otherwise it waits for a previous session to release,
	 * starts run() on a new thread and blocks up to 3 seconds for setup. It returns ready, which
	 * is false if setup failed or did not signal in time.
	 */
	public boolean start()
	{
		if(this.running.get()==true){
			return true;
		}
		
		// First waits 30 ms, then polls up to 100 times at 1 ms, for a previous session's finally
		// block to mark the camera released.
		if(cameraReleased.get() == false ){
			LSOLog.e(getClass().getName()+"start. but  is not released.");
			TimeUtil.sleepMillis(30);
		}
		
		int tryCount=0;
		while(cameraReleased.get() == false && tryCount < 100){
			tryCount++;
			TimeUtil.sleepMillis(1);
		}
		
		/**
		 * 可能该类被二次使用, 这时候, 旧的线程可能还没有结束, 在这里等待它结束, 否则 runThread有值.
		 */
		if(runThread!=null){
			try {
				runThread.join(2000);	
				runThread=null;
				cameraReleased.set(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
		if(this.running.get()==false){
			runThread=new Thread(this);
			runThread.start();
			// Woken by notifyWaiter in run(). After 3 seconds it gives up and returns the current
			// value of ready.
			synchronized (lock) { 
				try {
					lock.wait(3000);
				} catch (InterruptedException e) {
					LSOLog.e("Camera Runnable wait out.", e);   
				}
			}
		}else{
			LSOLog.e(getClass().getName()+"  start error. camera release is "+cameraReleased.get());
		}
		return ready;
	}
	/**
	 * Needs a running session, a non-null surface and positive sizes. A call whose values all
	 * equal the current ones does nothing. Otherwise the values are stored as pending, the flag is
	 * raised and message 5 is posted, and switchSurface later consumes the pending values on the
	 * GL thread.
	 */
	public void setSurface(int compWidth,int compHeight,SurfaceTexture newSurface,int width,int height)
	{
		if(surfaceChanging.get()==false && running.get() && newSurface!=null
				&& compWidth > 0 && compHeight > 0 && width > 0 && height > 0)
		{
			if(compWidth == this.compWidth && compHeight == this.compHeight && width == this.surfaceWidth
					&& height == this.surfaceHeight && newSurface == this.surfaceTexture){
				LSOLog.d("all value is same  switchCompSurface method not work ");
				return;
			}
			this.pendingSurfaceTexture = newSurface;
			this.pendingCompWidth = compWidth;
			this.pendingCompHeight= compHeight;
			this.pendingWidth = width;
			this.pendingHeight= height;
			surfaceChanging.set(true);
			handler.sendMessage(handler.obtainMessage(5));
			
			LSOLog.d("switchCompSurface work . newSurface != this.surface is: "+(newSurface != this.surfaceTexture));
		}else
		{
			if(newSurface==null){
				LSOLog.e("set surface error.  surfaceTexture is null");
			}else{
				LSOLog.d(" switchCompSurface method not work  is Running is:"+running.get());
			}
		}
	}
	
	
	/**
	 * Passes the pause flag to setLayersActive on all three groups. It then joins any previous
	 * pause or resume thread for up to 2 seconds and runs PauseRunnable or ResumeRunnable on a
	 * fresh thread, so the camera call does not block the caller.
	 */
	public void onActivityPaused(boolean paused)
	{		
		this.paused.set(paused);
		this.backgroundLayers.setLayersActive(paused);
		this.foregroundLayers.setLayersActive(paused);
		this.aboveBackgroundLayers.setLayersActive(paused);
		
		if(pauseThread!=null)
		{
			try {
				pauseThread.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pauseThread=null;
		}
		
		if(paused){
			pauseThread=new Thread(new PauseRunnable(this));
		}else{
			pauseThread=new Thread(new ResumeRunnable(this));
		}
		pauseThread.start();
	}
	
	public boolean isRunning(){
		return this.running.get();
	}
	
	/**
	 * 关闭当前的定时器
	 */
	private void cancelTimer()
	{
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}
	}
	
	/**
	 * 查找当前图层的触摸点, 首先查找前景图层,然后查找相机图层, 最后查找背景之上的图层.
	 * 要想相机图层点击能用, 需要把相机的Touch设置为true。
	 * @param x
	 * @param y
	 * @return
	 */
	public ILayerInterface getTouchPointLayer(float x,float y) {
		
		// Hit test in view coordinates, with foreground layers first, then the camera layer, then
		// the above-background group. Background layers are never returned.
		LSOCamLayer layer;
		if((layer=foregroundLayers.findLayerAt(x,y))!=null){
			return layer;
		}
		
		if(this.cameraLayer!=null){	
			// The rectangle edges count as inside. For example, with x=0 and width=720, a touch at
			// x=720 still hits, but the layer must also be active and have touch enabled.
			LSORect vFrame=this.cameraLayer.getCurrentRectInView();
			if ((x >= vFrame.x) && (x <=(vFrame.x + vFrame.width)) 
					&& (y >= vFrame.y) && (y <=(vFrame.y + vFrame.height))) { if(cameraLayer.isActiveAtTime() && cameraLayer.getTouchEnable())
				{
					return this.cameraLayer;
				}
			}
		}
		
		if(allLayerTouchEnabled){
			if((layer=aboveBackgroundLayers.findLayerAt(x,y))!=null){
				return layer;			
			}
		}
		return null;		
	}	
	
	public void setAllLayerTouchEnable(boolean isEnable){
		this.allLayerTouchEnabled=isEnable;
	}	
	
	
	/**
	 * Body of the GL thread: it sets up, loops until the Looper quits, then tears down. The
	 * finally block runs on every path, including setup failure.
	 */
	@Override
	public void run() {
		try{
			// Marks the camera as owned so that another start() waits until the finally block
			// releases it.
			this.cameraReleased.set(false);
			this.eglCore=new EglCore(1);
			this.eglSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture));
			// If the window surface cannot be created, the context is dropped and start() is woken
			// with ready false. The finally block still runs.
			this.ready = this.eglSurface.create();
			if(!ready){
				if (this.eglCore != null) {
					this.eglCore.release();
					this.eglCore = null;
				}
				this.notifyWaiter();
			}else{
			
				this.eglSurface.makeCurrent();
				
				GlViewport.set(surfaceWidth,surfaceHeight);
				GlViewport.apply();
				GlUtils.clearColor(0f, 0f, 0f,0f);
				// The Looper must be prepared before the handler is created, because the handler's
				// messages are delivered to this thread's Looper.
				Looper.prepare();
				handler=new CameraHandler(this,this);
				/**
				 * 创建相机摄像头
				 */
				cameraLayer = new CameraPreviewLayer3(context, handler, this.frontCamera,compWidth, compHeight);	
				cameraLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth,surfaceHeight);
				cameraLayer.setupLayer();
				cameraLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				cameraLayer.setAfterDoGreenMatting(true);
				cameraLayer.setContext(context);
				cameraLayer.setOnLayerTextureOutListener(this.textureOutListener);

				// If the camera layer did not prepare, the exception path reports 1200, clears
				// ready and wakes start(). The finally block then tears
				// everything down.
				if(cameraLayer.isPrepared()){
					layers.add(cameraLayer);
				}else{
					throw new Exception("camera open error.");
				}
				
				
				viewLayerRenderer=new SurfaceRenderer(surfaceWidth, surfaceHeight);
				viewLayerRenderer.setup();
				
		        // Both flags are set before notifyWaiter so that start() returns true and the
		        // public methods stop rejecting calls.
		        this.ready=true;
		        this.running.set(true);
	            LayerShader.init();
	            LSOLog.d(getClass().getName()+ " gles context setup. then start init Layer... comp size : "+this.compWidth +" x "+ this.compHeight);
	            
	            this.notifyWaiter(); 
	            
	            // Gives every layer group maxDuration as its timestamp.
	            backgroundLayers.setTimestamp(maxDuration);
	            aboveBackgroundLayers.setTimestamp(maxDuration);
	            foregroundLayers.setTimestamp(maxDuration);
	            
	            // FrameTask runs first with no delay, then every 40 ms, which is 25 ticks per
	            // second.
	            timer = new Timer();
				timer.schedule(new FrameTask(this), 0,40);
				// Blocks until the Looper quits, for example through quitLooper. Everything after
				// it is teardown.
				Looper.loop();	
			}
		}catch(Exception e){
			// A setup exception, such as the camera failing to open, wakes start() with ready
			// false and reports code 1200.
			this.ready=false;
			this.notifyWaiter();
			e.printStackTrace();
			this.notifyCode(1200);
			LSOLog.e(getClass().getName()+ " runnable is error!!!",e);
		}finally{
			// Layer, listener and offscreen GL resources are released while the EGL context still
			// exists. The context itself is released last.
			LayerShader.shutdown();
			this.running.set(false);
			if(viewLayerRenderer!=null){
				viewLayerRenderer.release();
				viewLayerRenderer=null;
			}
			this.backgroundLayers.clearAll();
			this.aboveBackgroundLayers.clearAll();
			this.foregroundLayers.clearAll();
			if(this.cameraLayer!=null){
				cameraLayer.releaseResources();	
			}
	    	
	    	if(this.textureOutListener!=null){
	    		this.textureOutListener.onReleaseOnGPU();
	    		this.textureOutListener=null;
	    	}
	    	
	    	if(this.snapshotFilter!=null){
	    		snapshotFilter.release();
	    		snapshotFilter=null;
	    	}
	    	
	    	if(this.nv21Filter!=null){
	    		nv21Filter.release();
	    		nv21Filter=null;
	    	}
	    	
	    	LayerShader.shutdown();
	    	this.running.set(false);
			if (this.eglSurface != null) {
				this.eglSurface.release();
				this.eglSurface = null;
			}
			if (this.eglCore != null) {
				this.eglCore.release();
				this.eglCore = null;
			}
			this.surfaceTexture=null;
			this.cameraLayer=null;
			this.cancelTimer();
			// Clearing these lets the next start() on any instance proceed without waiting. The
			// extra notifyWaiter wakes a start() that may still be waiting.
			cameraReleased.set(true);
			runThread=null;
			this.notifyWaiter();
		}
		LSOLog.d(getClass().getName()+ " released... ");
		cameraReleased.set(true);;	
	}
	
	/*****************************************以下为CameraLayer中的相关功能************************************************/

	
	/**
	设置滤镜
	@param filter 传入滤镜
	*/   
	public void setFilter(LanSongFilter filter)
	{  
		// Camera-layer delegates like this one do nothing before setup or after teardown, when
		// cameraLayer is null.
		if(cameraLayer!=null){
			cameraLayer.setFilter(filter);
		}
	}
	
	/**
	 * 设置美颜级别.
	 */
	public void setBeautyLevel(float level){
		if(cameraLayer!=null){
			cameraLayer.setBeautyLevel(level);
		}
	}
	
	
	/**
	 * 得到当前的放大级别
	 * @return
	 */
	public int getZoom(){
		// Returns 1 when no camera layer exists.
		if(cameraLayer!=null){
			return cameraLayer.getZoomLevel();
		}
		return 1;
	}
	
	/**
	 * 设置数字缩放级别.
	 * @param v
	 */
	public void setZoom(int v){
		if(cameraLayer!=null){
			cameraLayer.setZoomLevel(v);
		}
	}



	/** 对焦 , 对焦坐标是相对于View的坐标 */
	public void doFocus(int x,int y){
		if(cameraLayer!=null){
			cameraLayer.focusAt(x, y);
		}
	}
	
	/**
	 * 切换摄像头.
	 */
	public void changeCamera() {
		// Acts only when CameraLayer reports front-camera support. cameraSwitching makes drawFrame
		// skip drawing during the switch.
		if(cameraLayer!=null && CameraLayer.isSupportFrontCamera()){
			this.cameraSwitching=true;

			// The three layer groups are set active for the duration of switchCamera and set back
			// afterwards.
			this.backgroundLayers.setLayersActive(true);
			this.foregroundLayers.setLayersActive(true);
			this.aboveBackgroundLayers.setLayersActive(true);
			
			cameraLayer.switchCamera();
			// The facing is read back from the layer, so a later camera-size rebuild in
			// updateLayerState reopens the same camera.
			this.frontCamera=cameraLayer.isFrontCamera();			
			this.foregroundLayers.setLayersActive(false);
			this.backgroundLayers.setLayersActive(false);
			aboveBackgroundLayers.setLayersActive(false);
			
			this.cameraSwitching=false;
		}
	}

	/**
	 * 切换闪光灯
	 */
	public void changeFlash(){
		if(cameraLayer!=null){
			cameraLayer.switchFlash();
		}
	}


	/******************************************************抠像*********************************************/
	
	public boolean isGreenMatting()
	{
		// Returns false when no camera layer exists.
		boolean res=false;
		if(cameraLayer!=null && cameraLayer.isGreenMatting()){
			res=true;
		}
		return res;
	}

	/** 设置纯绿幕抠图,打开抠图功能. */
	public void setGreenMatting(){
		if(cameraLayer!=null){
			cameraLayer.setGreenMatting();
		}else{
			LSOLog.e("setGreenMatting error. camera  layer is null");
		}
	}
	
	/**
	 * 取消掉相机图层的抠图.
	 */
	public void cancelGreenMatting(){
		if(cameraLayer!=null){
			cameraLayer.cancelGreenMatting();
		}
	}
	
	/**
	 * 添加背景图片, 需要指定图片路径,图片路径必须有效, 可重复调用, 以设置新的图片.
	 * 
	 * @param filepath
	 * @return  如果参数错误, 返回false.
	 */
	public boolean setBackGroundBitmapPath(String filepath)
	{
		// Refuses while another layer change is pending, when not running, or while a background
		// video is still waiting for its first frame.
		if(this.layerBusy.get()){
			LSOLog.e("setBackGroundBitmapPath error. is setting...");
			return false;
		}
		
		if(this.running.get()==false || backgroundVideoLayer!=null)
		{
			return false;
		}
		
		if(backgroundLayer!=null)
		{
			// The previous background is only queued for removal here. updateLayerState applies
			// the removal on the GL thread.
			backgroundLayers.queueRemove(backgroundLayer);  
			backgroundLayer =null;
		}
		
		ImageAsset asset=new ImageAsset(filepath);
		
		// The layer is built only when asset.deleteFiles() returns true, and false is returned
		// otherwise.
		if(asset.deleteFiles()){		//文件存在
			backgroundLayer=new CameraPreviewLayer(asset);
			backgroundLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth,surfaceHeight);
			backgroundLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);		
			backgroundLayer.setEndTimeUs(maxDuration);	
			backgroundLayers.queueAdd(backgroundLayer);
			// A true return means the layer is queued. layerBusy stays set until updateLayerState
			// applies the add.
			this.layerBusy.set(true);
			handler.requestRender();
		}else{
			LSOLog.e("setBackGroundBitmapPath error. file path:"+filepath);
			return false;
		}
		return true;		
	}	
	
	/**
	 * 设置播放的视频图层, 并设置播放的背景声音(0~1.0): 0 是当前视频无声) 1.0:效果最大
	 * @param path
	 */
	public void setBackGroundVideoPath(String path, float bgVolume, OnSetCompletedListener listener)
	{
		// When a layer change is pending it returns without calling the listener. In the other
		// failure cases listener.onSuccess(false) is called.
		if(this.layerBusy.get()){
			return ;
		}
		if(this.running.get()==false || backgroundVideoLayer!=null)
		{
			if(listener!=null){
				LSOLog.e("setBackGroundVideoPath error. maybe is setting...");
				listener.onSuccess(false);
			}
			return ;
		}
		
		MediaSource source=new MediaSource(path);
		if(source.prepare() && source.hasVideo())
		{
			setSetCompletedListener(listener);
			// Only creates the pending layer. The current background stays on screen until
			// updateLayerState sees the video's first frame and clears the background group.
			backgroundVideoLayer=new MediaVideoLayer(source, handler, bgVolume);
			// A negative volume leaves the previously stored volume unchanged.
			if(bgVolume >=0.0f){
				this.backgroundVideoVolume=bgVolume;
			}
			handler.requestRender();
		}else
		{
			if(listener!=null){
				listener.onSuccess(false);
			}
		}
	}
	
	
	//获取背景图层
	public   LSOCamLayer getBackGroundLayer()
	{
		// Falls back to the pending background video when no promoted background exists.
		if(backgroundLayer==null){
			return backgroundVideoLayer;
		}
		return backgroundLayer;
	}	
	
	
	public LSOCamLayer getCameraLayer(){
		return this.cameraLayer;
	}
	
	public MediaPlayer getMediaPlayer(){
		// A pending background video takes priority. Otherwise the promoted background's player is
		// returned when it is a MediaVideoLayer.
		if(backgroundVideoLayer!=null){
			return backgroundVideoLayer.getMediaPlayer();
		}else if(backgroundLayer!=null && backgroundLayer instanceof MediaVideoLayer)
		{
			return ((MediaVideoLayer)backgroundLayer).getMediaPlayer();
		}
		return null;
	}
	
	/**
	 * 增加一个和SurfaceTexture有关系的图层, 放在前景图层中.
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	public LSOCamLayer addSurfaceLayer(int width,int height){
		// Rejects non-positive sizes. The layer keeps its original scale and is drawn with the
		// foreground group.
		if(width <= 0 || height <=0){
			LSOLog.e("addSurfaceLayer error. width height is "+width+" x "+height);
			return null;
		}
		CameraTextureLayer cameraTextureLayer=new CameraTextureLayer(width,height,handler);
		cameraTextureLayer.setContext(this.context);
		cameraTextureLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth,surfaceHeight);
		cameraTextureLayer.setScaleType(LSOScaleType.ORIGINAL);
		foregroundLayers.queueAdd(cameraTextureLayer);
		handler.requestRender();
		cameraTextureLayer.isRenderDisabled();
		return cameraTextureLayer;
	}
	/**
	 * 增加一个和Nv21有关系的图层, 放在前景图层中.
	 * 
	 * @param width    源数据宽度
	 * @param height   源数据高度
	 * @param format
	 * @param isRotate
	 *         
	 * @return
	 */
	public LSOCamLayer addNv21Layer(int width,int height,int format,boolean isRotate){
		if(width <= 0 || height <=0){
			LSOLog.e("addNv21Layer error. width height is "+width+" x "+height);
			return null;
		}
		// The NV21 layer fills the composition by cropping and joins the foreground group.
		Nv21Layer layer=new Nv21Layer(width,height,format,isRotate);
		layer.setContext(this.context);
		layer.setCompAndViewSize(compWidth, compHeight, surfaceWidth,surfaceHeight);
		layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);

		foregroundLayers.queueAdd(layer);
		handler.requestRender();
		layer.isRenderDisabled();
		return layer;
	}

	/**
	 * 放在背景图层之上,注意,是将当前SurfaceTexture中的内容贴上去,而不是原始视频的内容贴上去.
	 * 宽高必须小于1920.
	 * @param width
	 * @param height
	 * @return
	 */
	public LSOCamLayer addSurfaceLayerAboveBackGround(int width,int height){
		// Each side must be between 1 and 1919. For example, 1919x1080 is accepted and 1920x1080
		// is rejected.
		if(width <= 0 || height <=0 || width >= 1920 || height >=1920){
			LSOLog.e("addSurfaceLayer error. width height is "+width+" x "+height);
			return null;
		}
		CameraTextureLayer cameraTextureLayer=new CameraTextureLayer(width,height,handler);
		cameraTextureLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth,surfaceHeight);
		cameraTextureLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
		aboveBackgroundLayers.queueAdd(cameraTextureLayer);
		handler.requestRender();
		cameraTextureLayer.isRenderDisabled();
		return cameraTextureLayer;
	}	
	
	/**
	 * 增加一个GIF图层.
	 * 
	 * @param path
	 * @return
	 */
	public LSOCamLayer addGifPath(String path) 
	{
		if(running.get()==false) {
			return null;
		}
		try {
			LSOAsset asset =new LSOAsset(path);
			if(asset.isGif()) {
				GifLayer2 layer=new GifLayer2(asset.gifAsset);
				layer.setCompAndViewSize(compWidth,compHeight,surfaceWidth,surfaceHeight);
				// Compares pixel counts. With a 720x1280 composition (921600 pixels), a 480x480
				// GIF (230400) keeps ORIGINAL scale, and anything above 921600 uses
				// VIDEO_SCALE_TYPE.
				if((layer.originalWidth*layer.originalHeight) > (compWidth * compHeight)) {
					layer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
				}else{
					layer.setScaleType(LSOScaleType.ORIGINAL);
				}
				layer.setEndTimeUs(maxDuration);	
				layer.setLooping(true);
				foregroundLayers.queueAdd(layer);
				handler.requestRender();	
				layer.isRenderDisabled();
				return layer;
			}else{
				return null;
			}
		}catch(Exception e) {
			e.printStackTrace();
			LSOLog.e("add gif path error. ", e );
		}
		return null;
	}
	/**************************************************绿幕合成************************************/
    /**
	 * 异步添加绿幕图片或视频.
	 * @param file 路径,  注意:如果是视频, 建议传全路径, 比如sdcard/xxx.mp4
	 */
	public void addGreenFileAsync(String file,boolean isFileTaskDecode,OnAddPathListener listener) 
	{
		// Only one green file can be pending at a time. greenFileLayer stays set until
		// updateLayerState hands it to sendCamLayer.
		if(layerBusy.get() || greenFileLayer!=null){
			LSOLog.e("addGreenFileAsync error. is setting...");	
			listener.onSuccess(null,false);
			return;
		}
		if(running.get()==false){
			listener.onSuccess(null,false);
			return;
		}
		
		greenFileLayer=null;
		if(TimeUtil.isImageFile(file)) {
			ImageAsset asset =new ImageAsset(file);
			if(asset.deleteFiles()){
				greenFileLayer =new CameraPreviewLayer(asset);
				attachGreenFileLayer(listener, true);  	
			}else{
				listener.onSuccess(null,false);
			}
		}else
		{
			MediaSource source=new MediaSource(file);
			if(source.prepare() && source.hasVideo())
			{
				// Refuses a video once more than 5 are counted, or one longer than 120000000
				// microseconds (120 seconds).
				if(pendingGreenCount>5 || source.getDurationUs() >120000000 ){
					listener.onSuccess(null,false);
					return;
				}
				
				/**
				 * 如果视频像素数大于1920 x 1088, 或者要求文件解码, 则采用异步解码方式.
				 */
				if( (source.getWidth() * source.getHeight()) >2088960 || isFileTaskDecode ) {
					pendingGreenCount++;
					setAddPathListener(listener);
					greenMattingTask=new FrameExtractor2(context, source);
					greenMattingTask.setProgressListener(new CameraProgressListener(this));
					greenMattingTask.setCompletedListener(new GreenFileCompletionListener(this, listener));
					greenMattingTask.start();
				}else {
					pendingGreenCount++;
					greenFileLayer=new VideoPlayerLayer2(context, source);
					attachGreenFileLayer(listener, true);
				}
			}else{
				listener.onSuccess(null,false);
			}
		}
		return;
	}
	/**
	 * Sizes, scales and queues greenFileLayer into the foreground group, then sets layerBusy until
	 * updateLayerState applies the add. If greenFileLayer is null, the listener gets a failure.
	 */
	private void attachGreenFileLayer(OnAddPathListener listener,boolean isScale) {
		if(greenFileLayer!=null) {
			setAddPathListener(listener);
			greenFileLayer.setCompAndViewSize(compWidth,compHeight, surfaceWidth,surfaceHeight);
			// Uses the same pixel-count rule as addGifPath: a source larger than the composition
			// uses VIDEO_SCALE_TYPE, otherwise ORIGINAL.
			if((greenFileLayer.originalHeight * greenFileLayer.originalWidth) > (compWidth*compHeight)) {
				greenFileLayer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
			}else {
				greenFileLayer.setScaleType( LSOScaleType.ORIGINAL);
			}
			greenFileLayer.setContext(context);
			 
			greenFileLayer.setEndTimeUs(Long.MAX_VALUE);
			// The direct paths pass true and set the matting level to 80. The decoder path passes
			// false and leaves the level unchanged.
			if(isScale){
				greenFileLayer.setGreenMattingLevel(80);
			} 
			greenFileLayer.setLooping(true);
			foregroundLayers.queueAdd(greenFileLayer);
			layerBusy.set(true);
			handler.requestRender();
		}else {
			if(listener!=null)
				listener.onSuccess(null,false);
		}
	}
	/*************************************************录像过程中前景的一些操作****************************************/


	/**
	 * 在前景图层上面添加(已有的)一张图片
	 * 
	 * @return
	 */
	public LSOCamLayer addBitmapLayer(String path)
	{
		// Returns null when not running, when the path is not a bitmap, or when building the layer
		// throws.
		if(running.get()==false) {
			return null;
		}
		try {
			LSOAsset asset =new LSOAsset(path);
			if(asset.isBitmap()) {
				BitmapCamLayer layer=new BitmapCamLayer(asset.bitmapAsset);
				layer.setCompAndViewSize(compWidth,compHeight,surfaceWidth, surfaceHeight);
				layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);		
				layer.setEndTimeUs(maxDuration);
				foregroundLayers.queueAdd(layer);
				handler.requestRender();
				layer.isRenderDisabled();
				return layer;
			}else{
				return null;
			}
		}catch(Exception e ) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 绑定或解绑一个LSOCamRelativeLayout, 并把它的大小设置为显示大小.
	 * @param view
	 * @param isAdd true:绑定, false:解绑
	 */
	public void setRelativeLayout(LSOCamRelativeLayout view,boolean isAdd){
		// Binding makes drawFrame and sendNv21Frame draw the renderer. The view's layout params
		// are updated only when they differ from the display size.
		if(view!=null){
			if(isAdd){
				viewBound.set(true);
				view.bindViewLayer(viewLayerRenderer);
			}else{
				viewBound.set(false);
				view.bindViewLayer(null);
			}
			view.invalidate();
			
			LayoutParams lp=view.getLayoutParams();
			if(lp.height!=surfaceHeight || lp.width!=surfaceWidth){
				lp.height=surfaceHeight;
				lp.width=surfaceWidth;
				view.setLayoutParams(lp);
			}
		}	
	}
	
	/**
	 * 在前景图层上面添加(已有的)一张图片
	 * 
	 * @return
	 */
	public LSOCamLayer addBitmapLayer(Bitmap bm){	
		// Same as the path version, but builds from a Bitmap and also gives the layer the context.
		if(running.get()==false) {
			return null;
		}
		try {
			LSOAsset asset =new LSOAsset(bm);
			if(asset.isBitmap()) {
				BitmapCamLayer layer=new BitmapCamLayer(asset.bitmapAsset);
				layer.setContext(this.context);
				layer.setCompAndViewSize(compWidth,compHeight,surfaceWidth, surfaceHeight);
				layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);		
				layer.setEndTimeUs(maxDuration);
				foregroundLayers.queueAdd(layer);
				handler.requestRender();
				layer.isRenderDisabled();
				return layer;
			}else{
				return null;
			}
		}catch(Exception e ) 
		{
			e.printStackTrace();
		}
		return null;
	}	
	
	
	/**
	 * 在背景图层之上,添加一个 bitmap
	 */
	public LSOCamLayer addBitmapLayerAboveBackGround(Bitmap bm) {
		// Like addBitmapLayer(Bitmap), but the layer is queued in the group drawn between the
		// background and the camera.
		if(running.get()==false) {
			return null;
		}
		try {
			LSOAsset asset =new LSOAsset(bm);
			if(asset.isBitmap()) {
				BitmapCamLayer layer=new BitmapCamLayer(asset.bitmapAsset);
				layer.setContext(this.context);
				layer.setCompAndViewSize(compWidth,compHeight,surfaceWidth, surfaceHeight);
				layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);		
				layer.setEndTimeUs(maxDuration);
				aboveBackgroundLayers.queueAdd(layer);
				handler.requestRender();
				layer.isRenderDisabled();
				return layer;
				
			}else{
				return null;
				}
		}catch(Exception e ) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 删除掉对应的Layer
	 * @param layer
	 * @param listener
	 */
	public void removeLayer(LSOCamLayer layer,OnRemoveCompletedListener listener){
		// Searches the foreground group first, then the above-background group. The background
		// group is not searched, and the removal listener is registered only for foreground
		// layers.
		if(running.get()){
			if(foregroundLayers.containsLayer( layer )){
				/**
				 * 如果当前的Layer是从addGreenFileAsync过来的, 那么需要减少计数
				 */
				if( pendingGreenCount >0 ){
					if(layer instanceof VideoPlayerLayer2 
							|| layer instanceof FrameExtractLayer){
						pendingGreenCount--;
					}
				}
				setRemoveCompletedListener(listener);
				foregroundLayers.queueRemove(layer);
			}else if(aboveBackgroundLayers.containsLayer(layer)){
				aboveBackgroundLayers.queueRemove(layer);
			}
			handler.requestRender();
		}
	}
	/**
	 * 在前景中 添加一张图,或则移除这张图, 当传入一个null时,移除当前的图.
	 * @param asset
	 */
	public void setForeGroundBitmap(LSOAsset asset) { 
		// The foreground bitmap and foreground video are mutually exclusive, so both are removed
		// first. A null or non-bitmap asset only removes them.
		if(running.get()){
			if(foregroundBitmapLayer!=null){
				foregroundLayers.queueRemove(foregroundBitmapLayer);
				foregroundBitmapLayer=null;
			}
			if(foregroundVideoLayer!=null){
				foregroundLayers.queueRemove( foregroundVideoLayer);
				foregroundVideoLayer=null;
			}

			if(asset!=null && asset.isBitmap()) {
				try {
					foregroundBitmapLayer=new BitmapCamLayer(asset.bitmapAsset);
					foregroundBitmapLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth,surfaceHeight);
					foregroundBitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
					foregroundBitmapLayer.setEndTimeUs(Long.MAX_VALUE);
					foregroundLayers.queueAdd(foregroundBitmapLayer);
					handler.requestRender();               					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/** 本接口和setForeGroundBitmap互斥 */
	public void setForeGroundVideoPath(String path,String alphaPath){
		try{
			// The asset is built before the running check, so a bad path throws and is logged even
			// when no session runs.
			LSOMvAsset2 asset = new LSOMvAsset2(path,alphaPath);
			if(running.get()){
				if(foregroundVideoLayer!=null){
					// The same path as the current foreground video is ignored and the existing
					// layer kept.
					if(foregroundVideoLayer.getOriginalPath().equals(path)){
						LSOLog.d("setForeGroundVideoPath error. same path.");
						return ;
					}
					foregroundLayers.queueRemove(foregroundVideoLayer);
					foregroundVideoLayer=null;
				}
				if(foregroundBitmapLayer!=null){
					foregroundLayers.queueRemove(foregroundBitmapLayer);
					foregroundBitmapLayer=null;
				}

				foregroundVideoLayer=new ForegroundVideoLayer(asset);
				foregroundVideoLayer.setCompAndViewSize(compWidth, compHeight, surfaceWidth,surfaceHeight);
				foregroundVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				
				foregroundVideoLayer.setEndTimeUs(maxDuration);
				foregroundLayers.queueAdd(foregroundVideoLayer);
				handler.requestRender();               
			}else{
				LSOLog.e("setForeGroundVideoPath error!"+asset.getDurationUs()+" size:"+asset.width+" x "+asset.height);
			}
		}catch(Exception e){
			e.printStackTrace();
			LSOLog.e("setForeGroundVideoPath error!",e);
		}
	}
	
	
	/**
	 * 摄像头大小变化的监听
	 * @param listener
	 */
	public void setOnCameraSizeChangedListener(OnCameraSizeChangedListener listener){
		cameraSizeListener=listener;
	}
	public void setOnCameraLayerTextureOutListener(OnLayerTextureOutListener listener){
		// Stored so that the camera layers created in run() and in updateLayerState receive it.
		// run()'s finally block calls onReleaseOnGPU on it.
		textureOutListener=listener;
		if(this.cameraLayer!=null){
			cameraLayer.setOnLayerTextureOutListener(listener);
		}
	}
	/**
	 * 移除掉所有背景图层.
	 */
	public void removeBackGroundLayer() {
		// Clearing is only requested here. The GL thread applies it on a later pass.
		if(backgroundLayers!=null){
			backgroundLayers.requestClear();
			handler.requestRender();
		}
	}
	/**
	 * 移除掉所有前景图层.
	 */
	public void removeForeGroundLayer() {
		if(foregroundLayers!=null){
			foregroundLayers.requestClear();
			handler.requestRender();
		}
	}	

	/**
	 * 设置预览界面大小.
	 * 如果需要设置录制界面大小,请用setCameraSize
	 * @param type
	 */
	public void setPreviewSize(LSOCameraSizeType type){
		 // Only stores the static size type. Unlike setCameraSize, it never rebuilds the running
		 // camera layer.
		 RearCameraLayer.sizeType=type;
	}
	/**
	 * 设置录制界面大小
	 * @param type
	 */
	public void setCameraSize(LSOCameraSizeType type){
		// Ignored while a size change is pending or when the type is unchanged. On a running
		// session it sets both flags, so drawing stops until updateLayerState rebuilds the camera
		// layer.
		if(cameraSizeChanging.get()==false && type != RearCameraLayer.sizeType)
		{
			RearCameraLayer.sizeType=type;
			if(this.running.get()){
				this.cameraSwitching=true;
				this.cameraSizeChanging.set(true);
				if(handler!=null){
					handler.requestRender();	
				}			
			}
		}
	}
	public LSOCameraSizeType getCameraSize(){
		return RearCameraLayer.sizeType;
	}		
	
	/***************************************************************************************************************************************************************/
	final void updateLayers()
	{
		// Called at the start of drawFrame, updateLayerState and switchSurface, and again in the
		// middle of drawFrame. It handles the background groups, then each layer in the list, then
		// the foreground group.
		backgroundLayers.releaseAll();
		aboveBackgroundLayers.releaseAll();
		
		for(LSOCamLayer layer: layers) {
			layer.onPrepare();
		}
		
		foregroundLayers.releaseAll();
	}	
	
	/***************************************************************************************************************************************************************/
	/**
	 * 在渲染线程中绘制一帧.
	 */
	AtomicBoolean frameReady=new AtomicBoolean(false);
	final void drawFrame()
	{  
		updateLayers();
		// The throttle and switch checks run before frameReady is reset, so a call skipped here
		// leaves the frame pending for the next call.
		if(( TimeUtil.nowMillis()- lastDrawTime) < 10 ){
			return;
		}
		if(cameraSwitching){
			return;
		}
		
		if(this.frameReady.get()==false){
			return ;
		}
		this.frameReady.set(false);
		
		this.lastDrawTime=TimeUtil.nowMillis();
		if(eglSurface!=null){
			eglSurface.makeCurrent();
			
			for(LSOCamLayer layer : layers)
			{
				// Every draw in this frame uses elapsed time since the first frame, in
				// microseconds.
				layer.setCurrentTimeUs(getElapsedTimeUs());
			}
			backgroundLayers.updateLayers(getElapsedTimeUs());			//背景图层.
			aboveBackgroundLayers.updateLayers(getElapsedTimeUs());
			
			backgroundLayers.startLayers();
			aboveBackgroundLayers.startLayers();
			for(LSOCamLayer layer : layers)
			{
				layer.setCurrentTimeUs(getElapsedTimeUs());
				if(layer.isActiveAtTime())
				{
					layer.drawLayer();
				}
			}
			// The view renderer's texture is updated after the camera layer draws and before the
			// final composite.
			if(viewLayerRenderer != null && viewBound.get()){
				viewLayerRenderer.updateTexture();		
			}
			this.updateLayers();
			foregroundLayers.updateLayers(getElapsedTimeUs());
			foregroundLayers.startLayers();
			// The viewport is applied on every frame, so a size stored by switchSurface takes
			// effect here.
			GlViewport.set(surfaceWidth, surfaceHeight);
			GlViewport.apply();
			GlUtils.clearColor(0f, 0f, 0f,0f);
			// If this check fails, code 1204 is reported, the GL thread is told to quit, and
			// running is cleared so the public methods stop accepting work.
			if(LayerShader.isLayerValid(0f, 0f, 0f,0f,1)==false){
				this.notifyCode(1204);
				this.cancel();
				this.running.set(false);
				return ;	
			}
			// The final composite runs in order: background, above-background, camera output,
			// foreground, then the view renderer on top.
			backgroundLayers.suspendLayers();
			aboveBackgroundLayers.suspendLayers();
			for(LSOCamLayer layer : layers){
				if(layer.isActiveAtTime()){
					layer.renderOutput(); 
				}
			}
			
			foregroundLayers.suspendLayers();
			
			if(viewLayerRenderer!=null && viewBound.get()){
				viewLayerRenderer.drawTexture();
			}
			
			LayerShader.flushLayers();
			eglSurface.setPresentationTime(getElapsedTimeUs());
			eglSurface.swapBuffers();
			
			// The snapshot re-renders the same layers into an offscreen buffer after the frame is
			// shown, so the display is not affected.
			if(takingPicture.get()){
				/**
				 * 宽高取>渲染宽高的,最接近的16倍数.
				 */
				int encWidth=TimeUtil.alignTo16(this.compWidth);
				int encHeight=TimeUtil.alignTo16(compHeight);
				// Sizes below 1088x1920 are raised to it. A 720x1280 composition (921600 pixels)
				// is captured at 1088x1920, while 1088x1920 itself (2088960) is kept.
				if(encWidth * encHeight < 2088960){//小于1088x1920的, 强制用1088x1920.
					encWidth=1088;
					encHeight=1920;
				}
					
				if(snapshotFilter==null){
					snapshotFilter=new FrameBuffer3(encWidth, encHeight);
				}
				snapshotFilter.bind();
				LayerShader.isLayerValid(0.f, 0.f, 0.f, 0.f, 7);
				
				this.backgroundLayers.reloadLayers();
				aboveBackgroundLayers.reloadLayers();
				for(LSOCamLayer layer : layers){
					if(layer.isActiveAtTime()){
						layer.beginFrameCapture();
						layer.renderOutput(); 
						layer.endFrameCapture();
					}
				}
				
				foregroundLayers.reloadLayers(); 
				LayerShader.flushLayers();
				
				if(pictureReader==null){
					pictureReader=new PixelReader(encWidth, encHeight);
					LSOLog.d("take picture out  size is :"+encWidth+" x "+ encHeight);
				}
				pictureReader.mapBuffer();
				ByteBuffer buffer = pictureReader.mapBuffer();
				// A null buffer leaves takingPicture set, so the next frame retries with the same
				// framebuffer and reader.
				if(buffer!=null){
					sendFrame(encWidth, encHeight, buffer);
					pictureReader=null;      //取到buffer后,复位
					takingPicture.set(false);
				}
				
				this.snapshotFilter.unbind();
				// The framebuffer is released only after a successful read, and a new one is
				// created for the next picture.
				if(takingPicture.get()==false){
					snapshotFilter.release();
					snapshotFilter=null;
				}
			}
			
			sendNv21Frame();
		}	
	}		
	
	/**
	 * 得到从第一次调用开始经过的时间, 单位微秒
	 * @return
	 */
	private long getElapsedTimeUs(){

		// The first call returns 0 and records the base time. Later calls return microseconds
		// since then, using millisecond resolution multiplied by 1000.
		if(firstFrameTime == -1){
			firstFrameTime=TimeUtil.nowMillis()*1000;
			return 0;
		}else{
			return (TimeUtil.nowMillis()*1000)-firstFrameTime;
		}
	}		
	
	/**
	 * 调用这个接口截图
	 */
	public void takePictureAsync(OnTakePictureListener listener){
		// A request made while another is pending is ignored, and its listener is not registered.
		if(takingPicture.get()==false){
			setOnTakePictureListener(listener);
			takingPicture.set(true);
			handler.requestFrameRender();
		}
	}
	

	/**
	 * 前30帧之后, 每帧把画面转换为NV21数据输出给监听器.
	 */
	private void sendNv21Frame(){
		frameCounter++;
		// Runs only once a listener is set and at least 30 frames have been drawn. The counter is
		// pinned at 40 so the check keeps passing.
		if(frameCounter >= 30 && this.playerDataOutListener!=null){
			frameCounter=40;
			
			int width= this.nv21Width;
			int height=this.nv21Height;
			// A size change from setOnPlayerDataOutListener releases the framebuffer and reader
			// and clears yBuffer, so everything is reallocated at the new size.
			if(nv21Filter!=null && (width!=nv21BufferWidth || height!=nv21BufferHeight)){
				nv21Filter.release();
				nv21Filter=null;
				nv21Reader=null;
				yBuffer=null;
			}
			if(nv21Filter==null){
				nv21Filter=new FrameBuffer3(width, height);
				nv21BufferWidth=width;
				nv21BufferHeight=height;
			}
			nv21Filter.bind();
			LayerShader.isLayerValid(0.f, 0.f, 0.f, 0.f, 7);
			this.backgroundLayers.resetLayers();
			aboveBackgroundLayers.resetLayers();
			for(LSOCamLayer layer : layers){
				if(layer.isActiveAtTime()){
					layer.beginFrame();
					layer.renderOutput(); 
					layer.endFrame();
				}
			}
			foregroundLayers.resetLayers(); 
			if(viewLayerRenderer!=null && viewBound.get()){
				viewLayerRenderer.drawTexture();
			}
			LayerShader.flushLayers();
			
			
			if(nv21Reader==null){
				nv21Reader=new PixelReader(width, height);
				rawBuffer=new byte[nv21Reader.getStride() * height];
			}
			// With 720x1280, yBuffer holds 921600 bytes, uvBuffer 460800 and nv21Buffer 1382400.
			// The row stride passed to the converter is width<<2, which is 2880 bytes for RGBA.
			if(nv21Reader.readPixels(rawBuffer)){
				if(yBuffer==null){
					yBuffer=new byte[  width*height];
					uvBuffer=new byte[width*height/2];
					nv21Buffer=new byte[width*height*3/2];
				} 
				
				AexJsonLoader.rgbaToNv21(rawBuffer, width << 2, width, height,yBuffer,uvBuffer);
				
				// The NV21 layout is the full Y plane followed by the interleaved chroma plane,
				// copied into one array of width*height*3/2 bytes.
				TimeUtil.safeArrayCopy(yBuffer, 0, nv21Buffer, 0, width*height);				
				TimeUtil.safeArrayCopy(uvBuffer, 0, nv21Buffer, width*height, width * height/2 );
				
				if(playerDataOutListener!=null){
					// The same nv21Buffer array is reused on each frame and passed with rotation
					// 0.
					playerDataOutListener.onFrameNv21(nv21Buffer, width, height, 0);
				}
			}
			
			nv21Filter.unbind();
		}
	}
	
	
	public void setOnPlayerDataOutListener(int width,int height,OnPlayerDataOutListener listener){
		// Both sizes are aligned to 16 before use. Changing them makes sendNv21Frame rebuild its
		// buffers, and passing a null listener stops the output.
		nv21Width=TimeUtil.alignTo16(width);
		nv21Height=TimeUtil.alignTo16(height);
		playerDataOutListener=listener;
	}	

	/**
	 * A single notify is enough because only start() waits on this lock.
	 */
	private void notifyWaiter(){
    	synchronized (lock) { 
    		lock.notify();
    	}		
	}
	
	
    /**
     * 是否支持前置摄像头
     * @return true if a front-facing camera is found.
     */
	public  static boolean isSupportFrontCamera()
	{
		// Uses the android.hardware.Camera API and returns false if no front-facing camera is
		// found or the query throws.
		try {
			CameraInfo cameraInfo = new CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) { 
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}	
	/**
	 * 取消运行, 发送消息让渲染线程的Looper退出.
	 */
	public void cancel(){
		if(handler!=null){
			// Drops queued messages 4, 5 and 6, including a pending setSurface request, before
			// sending message 1.
			handler.removeMessages(4);
			handler.removeMessages(5);
			handler.removeMessages(6);
			handler.sendMessage(handler.obtainMessage(1));
		}
	}
	
	@Override
	public void release(){
		// Asynchronous: it only posts to the GL thread, and teardown happens later in run()'s
		// finally block.
		cancel();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Always returns null. The pause and resume runnables call it when done, so onActivityPaused
	 * has no finished thread to join.
	 */
	static Thread clearPauseThread(LSOCameraLiveRunnable runnable) {
		runnable.pauseThread=null;
		return null;
	}

	/**
	 * Decoded green files skip the fixed matting level of 80 that the direct paths set.
	 */
	static void onGreenFileDecoded(LSOCameraLiveRunnable runnable, OnAddPathListener listener) {
		runnable.attachGreenFileLayer(listener, false);
	}

	/**
	 * Must run on the GL thread, because myLooper() returns the calling thread's Looper. Quitting
	 * it ends Looper.loop() in run(), which leads into teardown.
	 */
	static void quitLooper() {
		Looper.myLooper().quit();
	}

	/**
	 * 在渲染线程中处理图层的增删, 背景视频的替换和相机分辨率的切换, 然后绘制一帧.
	 */
	static void updateLayerState(LSOCameraLiveRunnable runnable) {
		runnable.updateLayers();
		if(runnable.backgroundVideoLayer!=null){
			// The pending background video is set up once, when ensureColorFilter reports false.
			if(!runnable.backgroundVideoLayer.ensureColorFilter()){
				runnable.backgroundVideoLayer.setCompAndViewSize(runnable.compWidth, runnable.compHeight, runnable.surfaceWidth, runnable.surfaceHeight);
				runnable.backgroundVideoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				runnable.backgroundVideoLayer.setEndTimeUs(runnable.maxDuration);
				runnable.backgroundVideoLayer.initLayer();
			}
			// When the first video frame arrives and the media source is active, the old
			// background is replaced by the video, the volume is applied, and the layer moves from
			// pending to backgroundLayer.
			if(runnable.backgroundVideoLayer.hasNewFrame() && MediaPlayerSource.activeFlag.get()){
				runnable.backgroundLayers.clearAll();
				runnable.backgroundLayers.addLayer(runnable.backgroundVideoLayer);
				if(runnable.backgroundVideoLayer.getMediaPlayer()!=null){
					runnable.backgroundVideoLayer.setAudioVolume(runnable.backgroundVideoVolume);
				}
				runnable.backgroundLayer=runnable.backgroundVideoLayer;
				runnable.backgroundVideoLayer=null;
				runnable.notifyRecordStarted();
			}
		}else{
			// Without a pending video, queued removals and adds are applied, and layerBusy is
			// cleared once an add is applied.
			runnable.backgroundLayers.applyRemovals();
			if(runnable.backgroundLayers.applyPendingAdds()){
				runnable.layerBusy.set(false);
			}
		}
		if(runnable.cameraSizeChanging.get()){
			// The green matting state is read before the old camera layer is released, so it can
			// be restored on the rebuilt layer. The level is restored only if matting was on.
			boolean greenMatting=false;
			int greenMattingLevel=0;
			if(runnable.cameraLayer!=null){
				greenMatting=runnable.cameraLayer.isGreenMatting();
				greenMattingLevel=runnable.cameraLayer.getGreenMattingLevel();
			}
			if(runnable.cameraLayer!=null){
				runnable.cameraLayer.releaseResources();
				runnable.cameraLayer=null;
			}
			runnable.layers.clear();
			// The new camera layer uses the current frontCamera, so a rebuild keeps the facing
			// chosen by changeCamera.
			runnable.cameraLayer=new CameraPreviewLayer3(runnable.context, runnable.handler, runnable.frontCamera, runnable.compWidth, runnable.compHeight);
			runnable.cameraLayer.setCompAndViewSize(runnable.compWidth, runnable.compHeight, runnable.surfaceWidth, runnable.surfaceHeight);
			runnable.cameraLayer.setupLayer();
			runnable.cameraLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
			if(greenMatting){
				runnable.cameraLayer.setGreenMattingLevel(greenMattingLevel);
			}
			runnable.cameraLayer.startPreview();
			runnable.cameraLayer.setOnLayerTextureOutListener(runnable.textureOutListener);
			runnable.cameraLayer.setAfterDoGreenMatting(true);
			runnable.layers.add(runnable.cameraLayer);
			runnable.cameraSizeChanging.set(false);
			// Clearing cameraSwitching lets drawFrame draw again. The listener then gets the new
			// camera size.
			runnable.cameraSwitching=false;
			if(runnable.cameraSizeListener!=null){
				runnable.cameraSizeListener.onCameraSize(runnable.cameraLayer.getCameraWidth(), runnable.cameraLayer.getCameraHeight());
			}
		}
		// Applied foreground removals trigger notifyRecordCompleted, which is the path for the
		// listener registered by removeLayer.
		if(runnable.foregroundLayers.applyRemovals()){
			runnable.notifyRecordCompleted();
		}
		// Once foreground adds are applied, a pending green-file layer is delivered through
		// sendCamLayer and released from greenFileLayer, which allows the next addGreenFileAsync.
		if(runnable.foregroundLayers.applyPendingAdds()){
			if(runnable.greenFileLayer!=null){
				runnable.sendCamLayer(runnable.greenFileLayer);
				runnable.greenFileLayer=null;
			}
			runnable.layerBusy.set(false);
		}
		runnable.aboveBackgroundLayers.applyPendingChanges();
		if(runnable.frameReady.get()){
			runnable.drawFrame();
		}
	}

	/**
	 * 在渲染线程中切换到setSurface设置的新显示Surface和尺寸.
	 */
	static void switchSurface(LSOCameraLiveRunnable runnable) {
		runnable.updateLayers();
		// Acts only on a pending request with a surface and positive sizes.
		if(runnable.surfaceChanging.get() && runnable.pendingSurfaceTexture!=null && runnable.pendingHeight > 0 && runnable.pendingWidth > 0){
			// A new EGL window surface is built only when the SurfaceTexture object changed.
			// Otherwise only the sizes are replaced.
			if(runnable.pendingSurfaceTexture!=runnable.surfaceTexture){
				if(runnable.eglSurface!=null){
					runnable.eglSurface.release();
					runnable.eglSurface=null;
				}
				runnable.eglSurface=new EglWindowSurface(runnable.eglCore, new Surface(runnable.pendingSurfaceTexture));
				if(!runnable.eglSurface.create()){
					if(runnable.eglCore!=null){
						runnable.eglCore.release();
						runnable.eglCore=null;
					}
					LSOLog.e(runnable.getClass().getName()+" build window surface error.");
					runnable.notifyCode(1202);
				}
			}
			runnable.surfaceTexture=runnable.pendingSurfaceTexture;
			runnable.compWidth=runnable.pendingCompWidth;
			runnable.compHeight=runnable.pendingCompHeight;
			runnable.surfaceWidth=runnable.pendingWidth;
			runnable.surfaceHeight=runnable.pendingHeight;
			runnable.eglSurface.makeCurrent();
			GlViewport.set(runnable.surfaceWidth, runnable.surfaceHeight);
			GlUtils.clearColor(0f, 0f, 0f, 0f);
			// Only the color buffer is cleared on the new surface.
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
			// Camera, background, middle and foreground layers are resized to the new sizes here.
			for(LSOCamLayer layer : runnable.layers){
				layer.setCompAndViewSize(runnable.compWidth, runnable.compHeight, runnable.surfaceWidth, runnable.surfaceHeight);
			}
			// Each manager's monitor is held while its layers are iterated and resized.
			synchronized (runnable.backgroundLayers) {
				for(LSOCamLayer layer : runnable.backgroundLayers.getLayers()){
					layer.setCompAndViewSize(runnable.compWidth, runnable.compHeight, runnable.surfaceWidth, runnable.surfaceHeight);
				}
			}
			synchronized (runnable.aboveBackgroundLayers) {
				for(LSOCamLayer layer : runnable.aboveBackgroundLayers.getLayers()){
					layer.setCompAndViewSize(runnable.compWidth, runnable.compHeight, runnable.surfaceWidth, runnable.surfaceHeight);
				}
			}
			synchronized (runnable.foregroundLayers) {
				for(LSOCamLayer layer : runnable.foregroundLayers.getLayers()){
					layer.setCompAndViewSize(runnable.compWidth, runnable.compHeight, runnable.surfaceWidth, runnable.surfaceHeight);
				}
			}
			// Lowering the flag last lets setSurface accept the next request only after every
			// layer has been resized.
			runnable.surfaceChanging.set(false);
		}
	}

	/**
	 * Runs on pauseThread and calls pauseCamera on the current camera layer, if any.
	 */
	private static final class PauseRunnable implements Runnable {
		private final LSOCameraLiveRunnable owner;

		PauseRunnable(LSOCameraLiveRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			if (owner.cameraLayer != null) {
				owner.cameraLayer.pauseCamera();
			}
			clearPauseThread(owner);
		}
	}

	private static final class ResumeRunnable implements Runnable {
		private final LSOCameraLiveRunnable owner;

		ResumeRunnable(LSOCameraLiveRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// Logs when resumeCamera returns false and does nothing when no camera layer exists.
			if (owner.cameraLayer != null && !owner.cameraLayer.resumeCamera()) {
				LSOLog.e("camera resume error. ");
			}
			clearPauseThread(owner);
		}
	}
}
