/*
 * Runs a camera preview on its own thread. Each time the camera has a new frame, it composites a
 * background video or bitmap, the camera image, an MV layer and a logo onto a display surface, and
 * can record the same composition. run() reads the display surface, activity, segment module and
 * logo settings once while it builds its layers, so set them before startPreview. Caller threads
 * flip mRecording and mStopRequested, and the render loop reads them every frame. When recording
 * stops, the loop mixes the audio, merges it with the video and calls sendCompleted. Wall-clock
 * time since mStartTimeUs drives the animations, the audio seeks and the progress reports.
 */
package com.lansosdk.box;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The thread started by startPreview runs run(). The class uses sendProgress, sendCompleted,
 * notifyError and totalDuration from LSOSegCompositionCallback.
 */
public class LSOSegYTCameraRunnable extends LSOSegCompositionCallback implements  Runnable{
		
	/**
	 * notifyWaiter notifies this monitor when setup finishes, when setup fails and when the thread
	 * exits.
	 */
	private final Object lock = new Object();
	
	private Surface mOutSurface=null;
	
	/**
	 * The display size sets the viewport for each frame drawn on screen. mWidth and mHeight size
	 * the composition, the camera texture and the encoder.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	
	private EglWindowSurface mInputWindowSurface;
    private EglCore mEglCore;
	
	 /**
	  * startPreview sets this true and the render loop clears it on exit. cancel sets
	  * mStopRequested, which ends the loop at its next check.
	  */
	 private AtomicBoolean mRunning = new AtomicBoolean(false);
	 private AtomicBoolean mStopRequested = new AtomicBoolean(false);
	    private boolean mReady;
	 
	 private int mWidth;
	 private int mHeight;
	 private Context mContext;
	 private OnYTDrawFrameListener mCustomRender;
	 
	 private Activity mActivity;
	 private boolean mIsBackCamera=true;
	 private CameraSource mCameraSource;
	 
	 
	 private Bitmap mBackGroundBitmap=null;
	 private LSOVideoAsset mBackGroundVideo=null;
	 private BitmapLayer mBitmapLayer=null;
	 private VideoLayer mVideoLayer;
	 
	 private MaskedVideoAsset mMvVideoSource=null;
	 private MVLayer mMvLayer;
	 
	 private AudioPlayer  mAudioPlayer;
	 
	 /**
	  * startPreview refuses to start while this is 0, so setSegmentModule must run first. It sets
	  * either the module duration or a 20 s default.
	  */
	 private long mSegDurationUS=0;//MV的播放总时长, 单位微秒;

	 private LSOSegmentModule mSegmentModule;

	 private boolean mIsMirror = false;
	 private Bitmap mLogoBitmap=null;
	 private LSOLayerPosition mLayerPosition=LSOLayerPosition.NONE;
	 /**
	  * -1 in both fields means no ratio position was given, and the logo then goes to LEFT_TOP.
	  */
	 private float mLayerX=-1.0f;
	 private float mLayerY=-1.0f;
		
	 private boolean mIsDrawMv=true;
	 
	 private int mCameraTextureId;
	 private BitmapLayer mLogoLayer;
	 
	 /**
	  * Microseconds elapsed since mStartTimeUs, refreshed at the end of each drawn frame.
	  */
	 private long mCurrentTimeUs =0;
		
	 private long mStartTimeUs=0;
	 
	 private AtomicBoolean mRecording = new AtomicBoolean(false);
	 /**
	  * Set on every recorded frame. Once mRecording goes false, a true value here makes the loop
	  * finish or cancel the session.
	  */
	 private boolean mPausing=false;
	 /**
	  * Created on the first recording frame and set back to null after each session.
	  */
	 private CameraRecorder mVideoEncode=null;
			
	 private String mRecordPath;
		 
	
	public LSOSegYTCameraRunnable(Context context , int width , int height){
		mContext = context;
		
		mWidth=width;
		mHeight=height;
	}
	
	
	
	 public void setDisplaySurface(int viewWidth , int viewHeight ,  Surface surface){
			mDisplayWidth=viewWidth;
			mDisplayHeight=viewHeight;
			
			mOutSurface=surface;
		}	

	public void startPreview(){
		// A call made while already running, or with no duration set, only logs an error.
		if(!mRunning.get() && mSegDurationUS >0){
			mRunning.set(true);
			mStopRequested.set(false);
			new Thread(this).start();
		}else{
			LSOLog.e("start preview error.  running is "+mRunning.get());
		}
	}

	public boolean isRunning(){
		if(mRunning.get()){
				return true;
		}else{
			return false;
		}
	}




	@Override
	public void run() {
		try{
			// The body runs once: every path ends in return or break.
			while(true) {
				// if we end up here as a result of surfaceDestroyed() being called before
				// surfaceCreated(), eglCreateWindowSurface() will fail.
				if (mOutSurface == null) {
					mReady = false;
					mRunning.set(false);
					notifyWaiter();
					return;	// no surface, quit
				}

				mEglCore = new EglCore(1);

				mInputWindowSurface = new EglWindowSurface(mEglCore, mOutSurface, false);
				// If the window surface is invalid, the EGL core is released and waiters are
				// notified with mRunning false.
				mReady = mInputWindowSurface.isValid();
				if (!mReady) {//不OK
					if (mEglCore != null) {
						mEglCore.release();
						mEglCore = null;
					}
					mRunning.set(false);
					notifyWaiter();
					return;
				}
				
				mInputWindowSurface.makeCurrent();
				
				GlViewport.set(mWidth, mHeight);
				GlViewport.apply();
				GlUtils.clearColor( 0.0f, 0.0f, 0.0f, 1.0f);
			
				mCameraSource=new CameraSource(mWidth,mHeight);
				mCameraSource.setDrawSize(mWidth, mHeight, mDisplayWidth, mDisplayHeight);
				mCameraSource.prepare();
				// mActivity comes from setBackCamera. If that was never called, null is passed
				// here.
				mCameraSource.setCamera(mActivity, mIsBackCamera);
				mCameraSource.setFrameListener(mCustomRender);
				
				if(mSegmentModule!=null){
					mCameraSource.setComposition(mSegmentModule.getJsonSegment());
				}
				
				 // The background video wins: when both a video and a bitmap are set, only the
				 // video layer is built.
				 if(mBackGroundVideo!=null){
						mVideoLayer=new VideoLayer(mContext, mBackGroundVideo.probe);
						mVideoLayer.onPadSizeChanged(mWidth, mHeight);
						mVideoLayer.prepare();
						mVideoLayer.applyPendingSettings();
					}else if(mBackGroundBitmap!=null && !mBackGroundBitmap.isRecycled()){
						mBitmapLayer=new BitmapLayer(mBackGroundBitmap);
						mBitmapLayer.onPadSizeChanged(mWidth, mHeight);
						mBitmapLayer.prepare();
						mBitmapLayer.applyPendingSettings();
						mBitmapLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
					}
					
					// A transparent texture the size of the composition. drawToTexture renders the
					// camera into it each frame.
					Bitmap cameraTextureBitmap=Bitmap.createBitmap(mWidth, mHeight,Bitmap.Config.ARGB_8888);
					cameraTextureBitmap.eraseColor(Color.TRANSPARENT);
					mCameraTextureId=GlHelper.loadTexture(cameraTextureBitmap,-1, true);
					
					if(mSegmentModule!=null && mSegmentModule.name!=null){
						mAudioPlayer=new AudioPlayer(new MediaSource(mSegmentModule.name));
						mAudioPlayer.play();
					}
					
				if(mMvVideoSource!=null){
					mMvLayer=new MVLayer(mMvVideoSource, mWidth, mHeight, DrawPadUpdateMode.AUTO_FLUSH);
					mMvLayer.onPadSizeChanged(mWidth, mHeight);
					mMvLayer.prepare();
				}
				

				if(mLogoBitmap!=null && !mLogoBitmap.isRecycled()){//画logo
					mLogoLayer=new BitmapLayer(mLogoBitmap);

					mLogoLayer.onPadSizeChanged(mWidth, mHeight);
					mLogoLayer.prepare();
					mLogoLayer.applyPendingSettings();
					// Placement order: an enum position first, then LEFT_TOP when both ratios are
					// still -1, otherwise the ratios. For example, setBitmapLogo(bmp, 0.5f, 0.5f)
					// leaves the position at NONE and uses (0.5, 0.5).
					if(mLayerPosition!=LSOLayerPosition.NONE){
						mLogoLayer.setPosition(mLayerPosition);
					}else if(mLayerY==-1 && mLayerX==-1){
						//默认设置在左上角
						mLogoLayer.setPosition(LSOLayerPosition.LEFT_TOP);
					}else{
						mLogoLayer.setPosition(mLayerX,mLayerY);
					}
				}

				// Waiters are told the thread is running only after every layer and the audio
				// player are ready.
				mRunning.set(true);
				notifyWaiter();

				LayerShader.init();//创建着色器;

				//开始计时;
				mStartTimeUs=TimeUtil.nowMillis()*1000;

				boolean isNeedDrawCamera=true;

				while (mRunning.get() && !mStopRequested.get()) {
					// Polls every 1 ms until the camera has a frame. mCurrentTimeUs does not
					// advance while no frame arrives.
					if(mCameraSource.isFrameAvailable()){//取出一帧画面来.
						mCameraSource.updateFrame();//更新.
					}else{
						TimeUtil.sleepMillis(1);
						continue;
					}

					if (mInputWindowSurface != null) {
						mInputWindowSurface.makeCurrent();

						GlViewport.set(mDisplayWidth, mDisplayHeight);
						GlViewport.apply();

						GlUtils.clearColor(0.0f, 0.0f, 0.0f, 1.0f);
						//如果停止了,就不再更新本次画面,以避免多生成一帧空画面.
						if(!mStopRequested.get()){
							// The audio is re-seeked to the frame time on every frame, so sound
							// follows the same clock as the layers.
							if(mAudioPlayer!=null){
								mAudioPlayer.seekTo(mCurrentTimeUs);//seektime
							}
							if(mBitmapLayer!=null){
								mBitmapLayer.setCurrentTimeUs(mCurrentTimeUs);
								mBitmapLayer.applyAnimations();
							}
							if(mVideoLayer!=null){
								mVideoLayer.setCurrentTimeUs(mCurrentTimeUs);
								mVideoLayer.onAttached();
								mVideoLayer.applyAnimations();
							}
						}


						// The camera is not drawn when stopping, when the camera is not ready or
						// when drawToTexture returns false. In that case the MV animation is not
						// advanced this frame.
						isNeedDrawCamera=true;
						if(mStopRequested.get()){//如果停止了
							isNeedDrawCamera=false;
						}else{
							mCameraSource.setCurrentTime(mCurrentTimeUs);
							if(mCameraSource.isCameraReady()){
								isNeedDrawCamera=mCameraSource.drawToTexture(mCameraTextureId);
							}else{
								isNeedDrawCamera=false;
							}
						}

						if(mMvLayer!=null && !mStopRequested.get() && isNeedDrawCamera && mIsDrawMv){
							mMvLayer.setCurrentTimeUs(mCurrentTimeUs);
							mMvLayer.applyAnimations();
						}

						if(mLogoLayer!=null){
							mLogoLayer.setCurrentTimeUs(mCurrentTimeUs);
							mLogoLayer.applyAnimations();
						}


						// The AudioPlayer reads on its own thread; the seek above keeps it on the frame time.

						//录制的画面显示在屏幕上. 实时画面内容;
						GlViewport.set(mDisplayWidth , mDisplayHeight);
						GlViewport.apply();
						GlUtils.clearColor(0.0f, 0.0f, 0.0f, 1.0f);
						mInputWindowSurface.makeCurrent();
						//绘图所有内容, 从这里画到屏幕上。
						if(!LayerShader.isLayerValid(0, 0, 0, 0, 8)){
							mRunning.set(false);
							notifyError(1204);
							break;
						}
						GlViewport.set(mDisplayWidth , mDisplayHeight);
						GlViewport.apply();
						GlUtils.clearColor(0.0f, 0.0f, 0.0f, 1.0f);

						// Draw order is background, camera, MV, then logo, so each later layer
						// covers the earlier ones.
						if(mVideoLayer!=null){//绘制显示背景图层.
							mVideoLayer.drawContent();
						}
						if(mBitmapLayer!=null){//绘制显示背景图层.
							mBitmapLayer.drawContent();
						}

						if(!mStopRequested.get()){
							if(mCameraSource.isCameraReady()){
								mCameraSource.draw();
							}
						}

						if(mMvLayer!=null && !mStopRequested.get() && mIsDrawMv){
							mMvLayer.drawContent();
						}

						if(mLogoLayer!=null){
							mLogoLayer.drawContent();
						}

						LayerShader.flushLayers();
						
						//让surface显示内容屏幕上;
						mInputWindowSurface.swapBuffers(0);//0的时候,表示不在surface.setTime;

						//输出buffer了.
						if(mRecording.get() && !mStopRequested.get())
						{
							// Resetting mStartTimeUs makes mCurrentTimeUs restart at 0 when
							// recording begins. Animations, MV time and audio seeks restart with
							// the recording.
							if(mVideoEncode == null){//创建录像实例
								mStartTimeUs = TimeUtil.nowMillis()*1000;
								mVideoEncode = new CameraRecorder(mWidth, mHeight, true);
								mVideoEncode.start(mEglCore);
							}
							// Marks an open session, so a later frame with mRecording false takes
							// the finish branch below.
							mPausing=true;
							if(!mVideoEncode.isPaused()){
								// Runs on every unpaused frame. The layers are then drawn a second
								// time so the encoder receives the same composition as the screen.
								mVideoEncode.start(mEglCore);//在绘制这里录制buffer.
								
								if(mVideoLayer!=null){//绘制显示背景图层.
									mVideoLayer.drawContent();
								}
								if(mBitmapLayer!=null){//绘制显示背景图层.
									mBitmapLayer.drawContent();
								}
								if(mCameraSource.isCameraReady()){
									mCameraSource.drawForRecord();//在这里再次执行一次绘制.
								}


								if(mMvLayer!=null && mIsDrawMv){
									mMvLayer.drawContent();
								}

								if(mLogoLayer!=null){
									mLogoLayer.drawContent();
								}
								
								long currentTimeUs=mVideoEncode.drawFrame();
								// With the 20 s default, once drawFrame returns more than
								// 20,000,000 µs, recording turns off and the next frame finishes
								// the session.
								if(currentTimeUs > mSegDurationUS){
									mRecording.set(false);//超过时长后,如果没有取消,这里也需要停止;
								}
								sendProgress(currentTimeUs);
							}
						}else if(mPausing)
						{//完成,或取消
							// On a normal stop, the recorded video is stopped and its duration is
							// used to mix the player's processed audio from time 0. If stop was
							// requested, the encoder is only cancelled and nothing is sent.
							mPausing = false;
							if(!mStopRequested.get())
							{
								mRecordPath=mVideoEncode.stop();

								//这里开始合成音频文件;
								long audioOutDurationUs=mVideoEncode.getDuration();
					           
								if(mAudioPlayer!=null){
									mAudioPlayer.pause();
								}

								// The mixed audio track is exactly as long as the recorded video.
								AudioMixEncodePad audioExporter=new AudioMixEncodePad();
								audioExporter.initHead(audioOutDurationUs); 

								if(mAudioPlayer!=null){
									audioExporter.addSegment(mAudioPlayer.getProcessedPath(), audioOutDurationUs, 0);
								}
								audioExporter.encode();
								 String audio=audioExporter.getPath();
								 
								 //2.将视频和MV音频合并.
					            String new_path=FileUtils.createTempPath();
					            
					            //合并音频和视频
					            if(FileUtils.fileExist(audio) && DrawPadAllRunnable2.mergeAudioVideo(mRecordPath, audio, new_path)){
					            	  // The video-only file is deleted only after a merge that
					            	  // succeeded. Otherwise that file is what sendCompleted
					            	  // receives.
					            	  FileUtils.deleteFile(mRecordPath);
					            	  sendCompleted(new_path);
					            }else{
					            	LSOLog.e("LSOSeg merge audio video error. return only video track.");
					            	sendCompleted(mRecordPath);
					            }
								
								// The mixed audio file is removed whether or not the merge worked.
								FileUtils.deleteFile(audio);//删除mix的音频文件;
							}else{
								mVideoEncode.cancel();//只在这里释放RECORDER.						
							}
							// The next startRecord then opens a new encoder with a fresh start
							// time.
							mVideoEncode = null;
						}

						// For example, a frame drawn 1.5 s after mStartTimeUs gives 1,500,000.
						mCurrentTimeUs =(TimeUtil.nowMillis()*1000) - mStartTimeUs;
					}
				}
				
				// A session still open when the loop exits, such as after cancel during recording,
				// is cancelled and produces no file.
				if(mVideoEncode!=null){
					mVideoEncode.cancel();
					mVideoEncode=null;
				}
				mPausing=false;

				// Teardown runs shaders, layers and the camera texture first, then the window
				// surface and EGL core, then audio.
				LayerShader.shutdown();//删除着色器

				//这里退出循环;
				mRunning.set(false);
				mCameraSource.release();
				if(mVideoLayer!=null){
					mVideoLayer.release();
					mVideoLayer=null;
				}
				if(mBitmapLayer!=null){
					mBitmapLayer.release();
					mBitmapLayer=null;
				}
				if(mMvLayer!=null){
					mMvLayer.release();
					mMvLayer=null;
				}
				if(mLogoLayer!=null){
					mLogoLayer.release();
					mLogoLayer=null;
				}
				GlHelper.deleteTexture(mCameraTextureId);

				if (mInputWindowSurface != null) {
					mInputWindowSurface.release();
					mInputWindowSurface = null;
				}
				if (mEglCore != null) {
					mEglCore.release();
					mEglCore = null;
				}
				
				if(mAudioPlayer!=null){
					mAudioPlayer.release();
					mAudioPlayer=null;
				}
				
				// Waiters are woken only after all resources have been released.
				notifyWaiter();
				break;
			}
		}catch (Exception e){
			// After an exception, the camera, surface, EGL core and audio player are released and
			// error 1200 is reported.
			mRunning.set(false);
			if(mCameraSource!=null){
				mCameraSource.release();
				mCameraSource=null;
			}
			if (mInputWindowSurface != null) {
				mInputWindowSurface.release();
				mInputWindowSurface = null;
			}
			if (mEglCore != null) {
				mEglCore.release();
				mEglCore = null;
			}
			notifyWaiter();
			e.printStackTrace();
			if(mAudioPlayer!=null){
				mAudioPlayer.release();
				mAudioPlayer=null;
			}
			LSOLog.e("LSOSegYTCameraRunnable run is error!!!" , e);
			notifyError(1200);
		}
	}

	 
	    /**
	     * notify wakes only one thread waiting on lock.
	     */
	    private void notifyWaiter() {
	    	synchronized (lock) {
	    		lock.notify();
	    	}
	    }
	    
	    /**
	     * 设置自定义的画面输出监听.
		 * @param listener
		 */
		public void setOnYTCustomFrameOutListener(OnYTDrawFrameListener listener){
			mCustomRender=listener;
		}

		/**
		 * 打开后置摄像头
		 * @param activity
		 * @param isBackCamera true表示是后窗画面, false表示是前方摄像头;
		 */
		public void setBackCamera(Activity activity,boolean isBackCamera){
			mActivity=activity;
			mIsBackCamera=isBackCamera;
		}
		/**
		 * 简单的关闭闪光灯
		 */
		public void turnOffFlash(){
			// Does nothing until run() has created the camera source.
			if(mCameraSource!=null){
				mCameraSource.turnOffFlash();
			}
		}
		/**
		 * 简单的打开闪光灯
		 */
		public void turnOnFlash(){
			if(mCameraSource!=null){
				mCameraSource.turnOnFlash();
			}
		}

		/**
		 * 简单的设置是否镜像翻转,
		 * @param isMirror
		 */
		public void setCameraMirror(boolean isMirror){
			// Before preview creates the camera source this does nothing, and mIsMirror is not
			// updated.
			if(mCameraSource!=null){
				mIsMirror=isMirror;
				mCameraSource.setMirror(isMirror);
			}
		}
		
		public boolean isFlashOn(){
			if(mCameraSource!=null && mCameraSource.isFlashOn()){
				return true;
			}else{
				return false;
			}
		}

		
		/**
		 * 设置景片,自动获得时长等属性.
		 * @param module
		 */
		public void setSegmentModule(LSOSegmentModule module){
			// A module is accepted only when its duration exceeds 1000 µs. Otherwise every source
			// is cleared and the duration becomes 20,000,000 µs; for example, a 500 µs module gets
			// the 20 s default.
			if(module!=null && module.getDurationUs()>1000){
				mSegmentModule=module;
				mBackGroundBitmap=module.backgroundBitmap;
				mBackGroundVideo=module.backgroundVideo;
				mMvVideoSource=module.mvVideoSource;
				mSegDurationUS=mSegmentModule.getDurationUs();
				totalDuration=mSegDurationUS;
			}else{
				mSegmentModule=null;
				mBackGroundBitmap=null;
				mBackGroundVideo=null;
				mMvVideoSource=null;
				mSegDurationUS=20*1000*1000;
				totalDuration=mSegDurationUS;
			}
		}
		/**
		 * 设置BITMAP水印.<br/>
		 * 
		 * 在0,0左右部. <br/>
		 * 当设置了 position后 ,这个的设置(0.0)无效<br/>
		 * 
		 * @param logoBitmap
		 * @param position
		 */
		public void setBitmapLogo(Bitmap logoBitmap,LSOLayerPosition position){
			// A position other than NONE overrides any ratios set through the other overload.
			mLogoBitmap=logoBitmap;
			mLayerPosition=position;
		}
		
		/**
		 * 设置水印图片的位置
		 * @param bitmap
		 * @param widthRatio 0.0F-1.0F之间
		 * @param heightRatio 0.0f-1.0F之间
		 */
		public void setBitmapLogo(Bitmap bitmap,float widthRatio,float heightRatio) {
			mLogoBitmap=bitmap;
			mLayerX=widthRatio;
			mLayerY=heightRatio;
		}


		/**
		 * Read every frame. When false, the MV is neither animated nor drawn, on screen or in the
		 * recording.
		 */
		public void setDisplayMV(boolean isDisplay){
			mIsDrawMv=isDisplay;
		}
		public void startRecord(){
			// The first call only sets the flag, and the render loop creates the encoder. Later
			// calls resume an encoder that was paused.
			if(mRecording.get()&&mVideoEncode!=null) {
				mVideoEncode.resume();
			}
			mRecording.set(true);
		}
		
		/**
		 * Returns false before the encoder exists and while it is paused.
		 */
		public boolean isRecording(){
			if(mRecording.get() && mVideoEncode!=null && !mVideoEncode.isPaused()){
				return true;
			}else{
				return false;
			}
		}
		
		public void pauseRecord(){
			// Has an effect only once the encoder exists. A paused encoder skips the recording
			// draw, but mRecording stays true, so the session is not finished.
			if(mRecording.get()&&mVideoEncode!=null) {
				mVideoEncode.pause();
			}
		}
		
		/**
		 * 只停止录制的状态,并不停止相机采集画面, MV播放等;
		 */
		public void stopRecord(){
			// On its next frame the render loop sees the flag and runs mixing, merging and
			// sendCompleted on its own thread.
			mRecording.set(false);
		}
		
		//切换
		public void changeCamera(){
			if(mCameraSource!=null){
				 mCameraSource.changeCamera();
			}
		}
		
		
		/**
		 * 判断当前相机是不是前相机;
		 */
		public boolean isFrontCamera(){
			if(mCameraSource!=null && mCameraSource.isFrontCamera()) {
				return true;
			}else{
				return false;
			}
		}
		
		//取消,就是停止并不显示线程 
		public void cancel(){
			// Waits 10 ms if the thread is running, then requests stop. Any unfinished recording
			// is cancelled when the loop exits.
			if(mRunning.get()){
				TimeUtil.sleepMillis(10);
			}
			mStopRequested.set(true);
		}
		/**
		 * 释放线程资源.
		 */
		@Override
		public void release(){
			// Releasing only requests a stop; the render thread frees its own resources on exit.
			cancel();//释放后,就相当于是取消了.
		}
		
		
		@Override
		protected void finalize() throws Throwable {
			// Garbage collection of this object also requests the render thread to stop.
			super.finalize();
			release();
		}
}
