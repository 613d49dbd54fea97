/*
 * Runs a render thread that previews the camera on a display surface, composited between a
 * module's background (video or bitmap), an overlay video layer and a logo. While recording, it
 * draws the same layers a second time into a CameraRecorder, then mixes microphone and module
 * audio into the result. Callers configure it with setDisplaySurface, setModule and the camera,
 * logo and listener setters, then call startPreview. startRecord, pauseRecord and stopRecord only
 * flip state that the loop polls on each camera frame. The atomic flags running, recording and
 * stopRequested are shared between the caller's thread and the render thread, and all layers and
 * EGL objects are created and released on the render thread.
 */
package com.lansosdk.box;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 实现边录边写的类.
 * 
 */

public class LSOModuleCameraRunnable extends LSOSegCompositionCallback implements Runnable{
	
	/**
	 * notifyLock wakes one waiter on this monitor once setup succeeds or fails, and again when the
	 * thread ends; nothing in this class waits on it.
	 */
	private final Object lock=new Object();
	
	private  Surface displaySurface =null;
	
	private  Context context=null;
	
	/**
	 * The view size sets the viewport for every display and recording draw.
	 */
	private  int surfaceWidth;
	private  int surfaceHeight;
	
	private EglCore    eglCore=null;
	private EglWindowSurface  eglWindow=null;
	private boolean    initialized=false;
	
	/**
	 * The composition size in pixels is used for the camera layer, every layer's pad size, the
	 * offscreen texture and the recorder.
	 */
	private  int    width;
	private  int    height;
    
	/**
	 * Set by startPreview before the thread starts, so a second call logs an error instead of
	 * starting another thread; cleared when the loop ends or a recording is finalized.
	 */
	private AtomicBoolean   running=new AtomicBoolean(false);
	/**
	 * Set by cancel and polled throughout the loop; it is reset to false once EGL setup succeeds.
	 */
	private AtomicBoolean   stopRequested=new AtomicBoolean(false);
	
	private CameraSource  cameraLayer=null;
	
	private boolean backCamera=true;
	
	private  boolean   recordMic=false;
	
	
	private Bitmap     backgroundBitmap=null;
	private MediaSource videoSource=null;
	private BitmapLayer  backgroundLayer=null;
	private VideoLayer   videoLayer=null;
	
	private MVLayer    audioLayer=null;
	
	private MaskedVideoAsset     audioSource=null;
	
	/**
	 * Must be above zero for startPreview to start; recording turns itself off once the recorder's
	 * timestamp passes this value.
	 */
	private long  durationUs=0;
	
	private float   exportVolume=1;
	

	private Bitmap     logoBitmap=null;
	/**
	 * When the layer is built, a position other than NONE wins, then x/y if either is not -1,
	 * otherwise LEFT_TOP.
	 */
	private LSOLayerPosition logoPosition=LSOLayerPosition.NONE;
	private float logoX=-1;
	private float logoY=-1;
	private BitmapLayer logoLayer=null;
	
	private OnYTDrawFrameListener   frameListener=null;
	
	/**
	 * Microseconds elapsed since startTimeUs, recomputed after each drawn camera frame and fed to
	 * every layer's time on the next frame.
	 */
	private long        frameTimeUs=0;//当前Frame生成的时间.
	private long        pendingTimeUs=0;
	/**
	 * Reset when the recorder is created, so layer time restarts at zero with the recording.
	 */
	private long        startTimeUs=0;
	
    /**
     * The caller's wish to record; segmentActive records that the loop has fed a recorder, so the
     * recording is finalized exactly once after this turns false.
     */
    private AtomicBoolean recording=new AtomicBoolean(false);
    private boolean segmentActive=false;
    
    private CameraRecorder  segmentRecorder=null;
    
    /**
     * A transparent texture of width x height that the camera layer renders into on each frame.
     */
    private int    textureId;
    
    /**
     * The video-only file returned by segmentRecorder.stop, which mixAudioToDestFile merges with
     * the mixed audio.
     */
    private String   outputPath;
    
    private  AudioRecorder    micRecorder=null;
    
	private Activity activity;

	private boolean displayMV=true;
    
    /**
     * Only stores its arguments; no GL or camera work happens until run.
     */
    public LSOModuleCameraRunnable(Context ctx,int w,int h) { 
    	this.context=ctx;
    	this.width=w;
    	this.height=h;
    }
    
    /**
     * Must be called before startPreview; with a null surface, run skips all rendering and goes
     * straight to cleanup.
     */
    public void setDisplaySurface(int viewWidth,int viewHeight,Surface  sur){
    	 surfaceWidth=viewWidth;
    	 surfaceHeight=viewHeight;
    	 displaySurface=sur;
    }
    
    /**
     * Requires durationUs > 0, which means setModule must have been called first.
     */
    public void startPreview(){
    	if(!running.get() && durationUs >0){
    		running.set(true);
    		new Thread(this).start();
    	}else{
    		LSOLog.e("start preview error.  running is "+ running.get());
    	}
    }
    public boolean isRunning() {
		return running.get();
	}
    /*
     * 整个画面绘制的线程。
     */
	@Override
	public void run() {
		try {
			// With no surface, no EGL context is created; waiters are woken and the finally block
			// cleans up.
			if(displaySurface==null){
				initialized=false;
				notifyLock();
			}else{
				eglCore=new EglCore(1);
				eglWindow=new EglWindowSurface(eglCore, displaySurface, false);
				// If the window surface is invalid, the core is released and the thread ends
				// without drawing.
				initialized=eglWindow.isValid();
				
				if(!initialized){
				  if(eglCore!=null){
					   eglCore.release();
					   eglCore=null;
				   }
				  notifyLock();
				}else{
			       stopRequested.set(false);
			     
			       eglWindow.makeCurrent();
			       GlViewport.set(width, height);
			       GlViewport.apply();
					
				   GlUtils.clearColor(0, 0, 0, 1);  
				  
			       // The camera layer is created first, and its draw size maps the composition
			       // onto the view.
			       cameraLayer=new CameraSource(width,height);//背景第一层。
			       
			       cameraLayer.setDrawSize(width, height, surfaceWidth, surfaceHeight);
				   cameraLayer.prepare();
				   cameraLayer.setCamera(activity,backCamera);
				   cameraLayer.setFrameListener(frameListener);

				 // A background video takes priority over a background bitmap; only one of them is
				 // created.
				 if(videoSource !=null){
						videoLayer=new VideoLayer(context,videoSource);//背景第二层。
						videoLayer.onPadSizeChanged(width, height);
				        videoLayer.prepare();
				        videoLayer.applyPendingSettings();
						videoLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);//全屏缩放,截取中间
				
				  }else if(backgroundBitmap !=null && !backgroundBitmap.isRecycled()){
					         backgroundLayer=new BitmapLayer(backgroundBitmap);//背景第二层。
					         backgroundLayer.onPadSizeChanged(width, height);
					         backgroundLayer.prepare();
					         backgroundLayer.applyPendingSettings();
							 backgroundLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION); //全屏缩放,截取中间
				  }
				  
			       // A transparent bitmap is uploaded only to get a texture of the composition
			       // size for the camera to draw into.
			       Bitmap bitmap=Bitmap.createBitmap(width, height, Config.ARGB_8888);
			       bitmap.eraseColor(Color.TRANSPARENT);
			       textureId=GlHelper.loadTexture(bitmap, -1, true);
			      
			       
				   if(audioSource !=null){
					   audioLayer=new MVLayer(audioSource, width, height, DrawPadUpdateMode.AUTO_FLUSH);
					   audioLayer.onPadSizeChanged(width, height);
					   audioLayer.prepare();
					        
				   }
				 
				   if(logoBitmap !=null && !logoBitmap.isRecycled()){
					  logoLayer=new BitmapLayer(logoBitmap);
					  logoLayer.onPadSizeChanged(width, height);
					  logoLayer.prepare();
					  logoLayer.applyPendingSettings();
					  
					  if(logoPosition !=LSOLayerPosition.NONE){
						  logoLayer.setPosition(logoPosition);
					  }else if(logoY !=-1 || logoX !=-1){
					      logoLayer.setPosition(logoX, logoY);
					  }else{
						  logoLayer.setPosition(LSOLayerPosition.LEFT_TOP);
					  }
				   }
				   
					// running is confirmed and waiters are woken only after every layer is
					// prepared.
					running.set(true);
					notifyLock();

					LayerShader.init();
					
					startTimeUs=TimeUtil.nowMillis()*1000;

					while(running.get() && !stopRequested.get()){
						
						boolean newFrame=false;
						
						// Work happens only when the camera has a new frame; otherwise the thread
						// sleeps 1 ms to avoid spinning.
						if(cameraLayer.isFrameAvailable()){  //数据是否有新数据.
						   cameraLayer.updateFrame();
						   if(eglWindow!=null){
								 
							   		eglWindow.makeCurrent();
							   		GlViewport.set(surfaceWidth, surfaceHeight);
							   		GlViewport.apply();
								    GlUtils.clearColor(0, 0, 0, 1); 
								    
								    // Update pass: each background layer gets the frame time and
								    // applies its animations before anything is drawn.
								    if(!stopRequested.get()){
								    	 if(backgroundLayer !=null){
											    backgroundLayer.setCurrentTimeUs(frameTimeUs);
											    backgroundLayer.applyAnimations();
										 }
										 if(videoLayer !=null){
											    videoLayer.setCurrentTimeUs(frameTimeUs);
											    videoLayer.onAttached();
											    videoLayer.applyAnimations();
										 }
								    }
				
								    if(!stopRequested.get()){
										cameraLayer.setCurrentTime(frameTimeUs);
										if(cameraLayer.isCameraReady()){
									     newFrame=cameraLayer.drawToTexture(textureId); //返回是否是新的一帧。
									    }
									}
									
								
									// The overlay's time advances only on frames where the camera
									// produced new content and display is enabled.
									if(audioLayer!=null && !stopRequested.get() && newFrame && displayMV){
										audioLayer.setCurrentTimeUs(frameTimeUs);
										audioLayer.applyAnimations();
									}
								 
									if(logoLayer !=null){
										 logoLayer.setCurrentTimeUs(frameTimeUs);
										 logoLayer.applyAnimations();
									}
									//把FBO绘图到eglWindow上去。
									GlViewport.set(surfaceWidth, surfaceHeight);
								    GlViewport.apply();
								    GlUtils.clearColor(0, 0, 0, 1);
								    
								    eglWindow.makeCurrent();  
								    
								    // If this check fails, the loop stops and error 1204 is
								    // reported.
								    if(!LayerShader.isLayerValid(0,0,0,0,8)){
								    	running.set(false);
								    	sendError(1204);
								    	break;
								    }
								    
									GlViewport.set(surfaceWidth, surfaceHeight);
								    GlViewport.apply();
								    GlUtils.clearColor(0, 0, 0, 1);
								  
									// Layers are drawn back to front: background video or bitmap,
									// camera, overlay, then logo; flushLayers and swapBuffers
									// follow.
									if(videoLayer !=null){
										videoLayer.drawContent();
								    }
									if(backgroundLayer != null){
										backgroundLayer.drawContent();
									}
									if(!stopRequested.get() && cameraLayer.isCameraReady()){
										cameraLayer.draw();
									}
									if(audioLayer!=null && !stopRequested.get() && displayMV){
										audioLayer.drawContent();
									}
									if(logoLayer !=null){
										logoLayer.drawContent();
									}
								
									LayerShader.flushLayers();
									
									eglWindow.setPresentationTime(0);
									
									eglWindow.swapBuffers();//画面切换。
					
							     // The recorder is created lazily on the first camera frame after
							     // startRecord, and startTimeUs is reset at that point.
							     if(recording.get() && !stopRequested.get()){
							    	 
							    	  if(segmentRecorder==null){
							    		        startTimeUs=TimeUtil.nowMillis()*1000;
							    		        segmentRecorder=new CameraRecorder(width,height,true);
							    		        segmentRecorder.start(eglCore);
							    	  }
							    	 
							    	  segmentActive=true;
							          // While paused, nothing is drawn to the recorder and no
							          // progress is sent.
							          if(!segmentRecorder.isPaused()){//可录制的状态
							        	  
							        	  // The same layer order is drawn again for the recorder,
							        	  // with the camera drawn through drawForRecord and
							        	  // animations not re-applied.
							        	  segmentRecorder.start(eglCore);
							        	  
							        	  if(videoLayer !=null){
													videoLayer.drawContent();
										  }
										  if(backgroundLayer != null){
												backgroundLayer.drawContent();
										  }
										  if(cameraLayer.isCameraReady()){
											  cameraLayer.drawForRecord();
										  }
										  if(audioLayer!=null && displayMV){
											  audioLayer.drawContent();
										  }
										  if(logoLayer !=null){
												logoLayer.drawContent();
										  }
								        
										  long timeUs=segmentRecorder.drawFrame();
								          // For example, with durationUs 15000000, a returned
								          // 15033000 clears recording; the next camera frame then
								          // takes the finalize branch.
								          if(timeUs>durationUs)
								              recording.set(false);
   
								          sendProgress(timeUs);
							          }
							     }else{
							     
							    	 // Finalizes once. Without a stop request, it stops the
							    	 // recorder, ends the loop and mixes audio on this thread;
							    	 // after cancel, the recorder is cancelled and no file is
							    	 // reported.
							    	 if(segmentActive){
							    		 segmentActive=false;
							    		 if(!stopRequested.get()){
							    			   outputPath=segmentRecorder.stop();//录制的视频文件路径。

							    			   running.set(false);
							    			   
							    			   
							    			   mixAudioToDestFile(segmentRecorder.getDuration());
							                 
							               }else{
						                	   segmentRecorder.cancel();
						                   }
							    		 
							    		 segmentRecorder=null;
							    	 }

							     }

							     // Computed after drawing, so the next frame's layers use the time
							     // elapsed since the preview or the recording started.
							     frameTimeUs=( TimeUtil.nowMillis()*1000)-startTimeUs;
						  }
					  }else{
						     TimeUtil.sleepMillis(1);
					  }
					}
				
					LayerShader.shutdown();
				}
			}
			
		} catch (Exception e) {
			notifyLock();
			e.printStackTrace();
			LSOLog.e("LSOSegYTCameraRunnable run is error!!!" ,e);
			sendError(1200);
			
		}finally{
		
			// Cleanup: an unfinished recorder is cancelled, the microphone is stopped and the
			// layers are released, then the window surface is released before the EGL core that
			// owns it.
			running.set(false);
			if(segmentRecorder!=null){
				segmentRecorder.cancel();
				segmentRecorder=null;
			}
			segmentActive=false;
			if(micRecorder!=null){
				micRecorder.stop();
				micRecorder=null;
			}
			if(cameraLayer!=null){
				cameraLayer.release();
				cameraLayer=null;
			}
			if(audioLayer != null){
				audioLayer.release();
				audioLayer=null;
			}
			
			if(backgroundLayer !=null){
				backgroundLayer.release();
				backgroundLayer=null;
			}
			if(videoLayer !=null){
				videoLayer.release();
				videoLayer=null;
			}
			
			if(eglWindow!=null){
				eglWindow.release();
				eglWindow=null;
			}
			if(eglCore!=null)
		            eglCore.release();
			    eglCore=null;
				
		    notifyLock();
		}
	}
	
	/**
	 * 把麦克风和模板的声音混合后,与录制的视频合成。
	 */
	private void mixAudioToDestFile(long recordDurationUs){
		// Builds an audio track of recordDurationUs from the mic file plus each module source that
		// has audio, extracting PCM from 0 to recordDurationUs/1e6 seconds (12500000 µs gives 12.5
		// s). exportVolume scales only the module sources. On a successful merge, the video-only
		// file is deleted and the merged path is reported; otherwise the video-only path is
		// reported.
		AudioMixEncodePad mixer=new AudioMixEncodePad();
		mixer.initHead(recordDurationUs);
		String micPath=null;
		String moduleAudioPath=null;
		if(micRecorder!=null){
			// The recorder is stopped, which lets the microphone go and completes its file, and
			// its reference is cleared so a later recording creates a fresh AudioRecorder.
			micRecorder.stop();
			micPath=micRecorder.getOutputPath();
			mixer.addSegment(micPath, recordDurationUs, 0L);
			micRecorder=null;
		}
		if(videoLayer!=null && videoLayer.mediaInfo.hasAudio()){
			moduleAudioPath=new AudioCommandEditor().extractPcmSegment(videoLayer.mediaInfo.filePath, 0f, recordDurationUs / 1e6f);
			mixer.addSegment(moduleAudioPath, recordDurationUs, 0L).setVolume(exportVolume);
		}
		if(audioSource!=null && audioSource.hasAudio()){
			moduleAudioPath=new AudioCommandEditor().extractPcmSegment(audioSource.getColorPath(), 0f, recordDurationUs / 1e6f);
			mixer.addSegment(moduleAudioPath, recordDurationUs, 0L).setVolume(exportVolume);
		}
		mixer.encode();
		String audioPath=mixer.getPath();
		String dstPath=FileUtils.createVideoPath();
		FileUtils.deleteFile(micPath);
		FileUtils.deleteFile(moduleAudioPath);
		pauseRecord();
		if(FileUtils.fileExist(audioPath) && DrawPadAllRunnable2.mergeAudioVideo(outputPath, audioPath, dstPath)){
			FileUtils.deleteFile(outputPath);
			sendCompleted(dstPath);
		}else{
			LSOLog.e("LSOSeg merge audio video error. return only video track.");
			sendCompleted(outputPath);
		}
		FileUtils.deleteFile(audioPath);
	}
	
	/**
	 * Read only when run sets up the camera layer, so it must be set before startPreview.
	 */
	public void setOnYTCustomFrameOutListener(OnYTDrawFrameListener  listener){
		frameListener=listener;
	}
	
	/**
	 * Activity and facing are used only when run opens the camera; after that, use changeCamera.
	 */
	public void setBackCamera(Activity act,boolean flag){
		activity=act;
		backCamera=flag;
	}
	/**
	 * 关闭闪光灯
	 */
	public void turnOffFlash(){
	    	// The flash, mirror and camera-switch calls act only while the render thread holds a
	    	// camera layer; earlier calls are ignored.
	    	if(cameraLayer!=null){
	    		cameraLayer.turnOffFlash();
	    	}
	}
	/**
	 * 打开闪光灯
	 */
	public void turnOnFlash(){
	    	if(cameraLayer !=null){
	    		cameraLayer.turnOnFlash();
	    	}
	}
	/**
	 * 设置Camera是否镜像
	 * @param enable
	 */
	public void setCameraMirror(boolean  enable){
		if(cameraLayer !=null){
			cameraLayer.setMirror(enable);
		}
		
	}
	/***
	 * 设置是否录制麦克风声音
	 * @param flag
	 */
	public void setRecordMic(boolean  flag){
		
		// Ignored while recording; the flag is read only by the first startRecord.
		if(!recording.get() && pendingTimeUs==0){
			recordMic=flag;
		}
	
	}
	/**
	 * Scales the module audio sources in the final mix; ignored while recording.
	 */
	public void setExportModuleVolume(float volume){
		if(!recording.get() && pendingTimeUs==0){
			exportVolume=volume;
		}
		
	}
	public boolean isFlashOn(){
		if(cameraLayer !=null && cameraLayer.isFlashOn()){
			return true;
		}
		return false;
	}
	/**
	 * 设置模板
	 * @param module
	 */
	public void setModule(LSOCamModule module){
		// A module is accepted only if its duration exceeds 1000 µs; otherwise the backgrounds are
		// cleared and a 20 s default is used. The value is also copied into the inherited
		// totalDuration.
		if(module !=null && module.getDurationUs()>1000){
			backgroundBitmap=module.backgroundBitmap;
		    videoSource=module.backgroundVideo;
		    audioSource=module.mvVideo;
		    durationUs=module.getDurationUs();
		    
		}else{
			backgroundBitmap=null;
		    videoSource=null;
		    durationUs=20*1000*1000;
		}
		totalDuration=durationUs;
	}
	/**
	 * 设置logo信息
	 * @param logo  logo的图片
	 * @param pos  预定义的位置
	 */
	public void setBitmapLogo(Bitmap logo,LSOLayerPosition pos){
		logoBitmap=logo;
		logoPosition=pos;
	}
	/**
	 * This overload leaves logoPosition unchanged, so a position set earlier with the other
	 * overload still wins over x/y.
	 */
	public void setBitmapLogo(Bitmap logo,float x,float y){
		logoBitmap=logo;
		logoX=x;
		logoY=y;
	}
	/**
	 * Read on every frame, so the overlay can be toggled while the preview or recording is
	 * running.
	 */
	public void setDisplayMV(boolean flag){
		displayMV=flag;
	}
	/**
	 * 开始录制
	 */
	public void startRecord(){
		
		// A repeat call resumes the recorder, microphone and layers paused by pauseRecord.
		if(recording.get()){
			if(segmentRecorder!=null){
				segmentRecorder.resume();
		    }
			if(micRecorder!=null){
		         micRecorder.resume();
		    }
			if(videoLayer !=null){
			     videoLayer.resumePlay();
			}
			if(audioLayer !=null){
				 audioLayer.resume();
			}
		}else{
			
			// With the mic on, the background video is muted here because its audio is added in
			// the post-recording mix instead.
			if(recordMic){
				if(videoLayer !=null){
				     videoLayer.setVolume(0.0f);
				}
				// The MV layer plays no sound; its audio is mixed in after recording.
				
				if(micRecorder==null){
					 micRecorder=new AudioRecorder();
					 micRecorder.start();
				}
			   
			}
			if(videoLayer !=null){
			    videoLayer.startPlay();
			}
			
		}
		// The render thread creates the recorder on its next camera frame after this.
		recording.set(true);
	}

	public boolean isRecording(){
		// Stays false after startRecord until the render thread has created the recorder.
		if(recording.get() && segmentRecorder!=null){
			return true;
		}
		return false;
	}
	/**
	 * 暂停录制
	 */
    public void pauseRecord(){
   	 // Pausing the recorder makes the loop skip recorded frames; the recording flag itself stays
   	 // set.
   	 if(recording.get()){

   		 if(segmentRecorder!=null){
   			 segmentRecorder.pause();
   		 }
   		 
   		 if(micRecorder!=null){
   			 micRecorder.pause();
   		 }
   		 if(videoLayer !=null){
			     videoLayer.pausePlay();
			}
   		 if(audioLayer !=null){
			     audioLayer.pause();
			}
   	 }
   }
   /**
    * 停止录制
    */
   public void stopRecord(){
	       // Clearing the flag lets the loop finalize on its next camera frame: stop the recorder,
	       // mix the audio and report completion.
	       recording.set(false);
		   if(micRecorder !=null){
		        micRecorder.stop();
		   }
   }
   /**
    * 切换摄像头
    */
   public void changeCamera(){
   	      if(cameraLayer !=null){
   	    	  cameraLayer.changeCamera();
   	      }
  }
  
   public boolean isFrontCamera(){
   	if(cameraLayer !=null && cameraLayer.isFrontCamera()){
			return true;
		}
    return false;
   }
  /**
    * 设置背景视频的音量
    * @param volume
    */
    public void setAudioPlayerVolume(float volume){
  	    if(videoLayer!=null){
  	    	videoLayer.setVolume(volume);
  	    }
    }
   
    /**
     * Sets the stop request after a 10 ms pause if the thread is running; the loop exits at its
     * next check and any recording in progress is cancelled rather than saved.
     */
    public void cancel(){
    	if(running.get()){
    		TimeUtil.sleepMillis(10);
    	}
    	stopRequested.set(true);
    }
    
    @Override
    public void release(){
    	cancel();
    }
    
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	release();
    }
    
	/**
	 * Wakes one thread waiting on lock, if there is one.
	 */
	private void notifyLock(){
		synchronized(lock){
			lock.notify();
		}
	}
}
