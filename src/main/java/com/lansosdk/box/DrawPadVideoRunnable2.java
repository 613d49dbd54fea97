/*
 * Renders a source video, plus any overlay layers, into a new file on a worker thread, then adds
 * audio to the result. startDrawPad spawns the thread and blocks on waitForFrame until run() has
 * set up the encoder, the GL context and the main video layer. Later, stop, cancel and release
 * block again until run() signals that it has finished. Calls from other threads that add or
 * remove layers, reorder them or switch filters are queued under locks and applied by
 * flushPendingChanges between frames, while the GL context is current. Audio comes from one of
 * three paths. AudioPad can mix the main and sub audio into a temp file that is muxed with a
 * duration cap. The source audio stream can be copied out and muxed. Otherwise the encoder writes
 * the output directly.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * Implements Runnable so that run() becomes the draw thread's body; startDrawPad creates that
 * thread, and runThread records it once run() begins.
 */
public class DrawPadVideoRunnable2 extends DrawPad implements Runnable {

	private static final String logTag=LSLog.TAG;
	/**
	 * frameLock and frameReady form the handshake between the calling thread and the draw thread,
	 * used both at setup and at shutdown.
	 */
	private final Object frameLock = new Object();
	/**
	 * Guards pendingLayerMove, bottomLayer and topLayer, which are written by callers and consumed
	 * by flushPendingChanges.
	 */
	private Object layerLock=new Object();
	
	/**
	 * Created in run() and set back to null after release, which is why the methods that touch it
	 * check for null.
	 */
	private VideoEncoder encoder=null; 
	/**
	 * Each frame's pts passes through this checker in drawVideoFrame; a frame that fails is
	 * skipped and not encoded.
	 */
	private PtsChecker ptsChecker=new PtsChecker(logTag);

	/**
	 * 最后的输出文件。
	 * */
	private final String outputPath;
	
	/**
	 * 内部由视频编码后的输出文件(不带音频)
	 */
	private String tempEncodedPath=null;
	/**
	 * 将输入的音频合成后,的音频文件
	 */
	private String audioOutputPath=null;
	/**
	 * 从源视频中拷贝出的音频文件, 拷贝失败时为源视频路径
	 */
	private String extractedAudioPath;
	
	/**
	 * Set by notifyFrame and consumed (reset to false) by waitForFrame, so each notification
	 * releases one wait.
	 */
	private volatile boolean frameReady = false;
	
	
	private int videoWidth; //视频经Rotate后的实际宽度.
	private int videoHeight; //视频经Rotate后的实际高度.	
	
	/**
	 * Zero means run() computes a bitrate from the pad area.
	 */
	private int encoderBitrate=0;
	
	/**
	 * Built and prepared in the constructor, so setDurationTimeUs and run() can read vDuration and
	 * the codec size at any later point.
	 */
	private BoxMediaInfo mediaInfo;
	private GPUImageFilter filter=null;
	/**
	 * 主视频的起始时间和长度, 相当于视频对应的 -ss -t
	 * */
	private  long startTimeUs=0;
	/**
	 * Zero means no limit. Otherwise drawVideoFrame ends the loop once the frame pts reaches this
	 * value, and run() caps the main audio at startTimeUs + durationUs.
	 */
	private  long durationUs=0;
	
	private final String sourcePath;
	
	/**
	 * Returned by startDrawPad; it reflects whether encoder setup succeeded by the time the caller
	 * is released.
	 */
	private boolean encodeSuccess=false;  
	
	
	//新增layer的列表
	private ArrayList pendingLayers=null;	
	//等待删掉的Layer列表
	private ArrayList removedLayers=null;
	//是否清除所有layer 
	private boolean allLayersRemoved=false;
	
	/**音频合成的group*/
	private AudioPad audioPad=null;

	/**
	 * Set when addSubAudio gets a non-null source; run() keeps the AudioPad only if this is set or
	 * time edits apply to the source audio.
	 */
	private   boolean hasSubAudio=false;
	/**
	 * Once set, run() writes video directly to outputPath whenever no AudioPad remains.
	 */
	private   boolean ignoreAudio=false;
	private   MainAudioSource mainAudioSource=null;	 //主视频的音频

	//重新排序layer
	private Layer bottomLayer=null;
	private Layer topLayer=null;
	/**
	 * Only one move can be pending; further move or swap requests are dropped until
	 * flushPendingChanges consumes it.
	 */
	private LayerMove pendingLayerMove=null;
	
	private Object filterLock=new Object();
	/**
	 * 0 means nothing pending, 1 means apply pendingFilter, and 2 means apply pendingFilterList,
	 * all to filterTargetLayer.
	 */
	private int pendingFilterMode=0;
	private Layer filterTargetLayer=null;
	private ArrayList pendingFilterList=null;
	private GPUImageFilter pendingFilter=null;
	
	private  VideoLayer2 mainVideoLayer;
	/**
	 * The last positive pts reported by the encoder; muxWithDuration uses it to trim the muxed
	 * file.
	 */
	private  long lastPtsUs=0;

	private Thread runThread;
	/**
	 * The render loop runs while this is true; stop, cancel and release clear it, as do an encoder
	 * error and reaching durationUs.
	 */
	private boolean running=false;
	/**
	 * When true at the end of run(), muxing and the completion callback are skipped, but temp
	 * files are still deleted.
	 */
	private boolean cancelled=false;
	/**
	 * Holds the main layer's latest frame pts, copied in updateLayerStates and used as the encode
	 * timestamp.
	 */
	private long videoPtsUs=-1;
	/**
	 * Passed to every layer constructor.
	 */
	private DrawPadUpdateMode updateMode=DrawPadUpdateMode.ALL_VIDEO_READY;
	
	/**
	 * Uses a start time of 0. prepareSources runs before any setter can be called, so the main
	 * audio source is built with durationUs still 0.
	 */
	public DrawPadVideoRunnable2(Context context,String padPath, int padWidth, int padHeigth,
			int bitrate, GPUImageFilter filter,  String outputPath) {
		        super(context,padWidth, padHeigth);
		         this.sourcePath=padPath;
		         removedLayers=new ArrayList();
		         pendingLayers=new ArrayList();
		         this.filter=filter;
		         pendingFilterList=null; //默认没有滤镜要切换
		         this.encoderBitrate=bitrate;
		         this.outputPath=outputPath;
		         
		         prepareSources();
	}
	
	/**
	 *  
	 * 
	 * @param padPath 要编辑的视频
	 * @param startTimeUs  视频的起始播放位置,单位微秒. 非负数, 
	 * @param padWidth   画板宽度
	 * @param padHeigth  画板高度.
	 * @param bitrate     编码码率
	 * @param filter     GPUImageFilter 使用的是jp.co.cyberagent.lansongsdk.gpuimage下的Filter
	 * 
	 * @param outputPath 输出视频文件.
	 * 
	 */
	public DrawPadVideoRunnable2(Context context,String padPath,long startTimeUs, int padWidth, int padHeigth,
			    int bitrate, GPUImageFilter filter,  String outputPath) {
		    super(context,padWidth, padHeigth);
	        this.sourcePath=padPath;
	        removedLayers=new ArrayList();
	        pendingLayers=new ArrayList();
	        this.filter=filter;
	        this.encoderBitrate=bitrate;
	        this.outputPath=outputPath;
	        
	        // Assigned before prepareSources so that the silent main audio length and the main
	        // audio start offset both account for it.
	        this.startTimeUs=startTimeUs;
	        
	         prepareSources();
	}

	/**
	 * 设置背景画布的宽和高, 画板运行中设置无效.
	 * 
	 * @param w 宽度
	 * @param h 高度
	 * */
    public void setScaleValue(int w,int h){
		// Ignored once running. run() may still round the values when needAlign is set.
		if(w>0 && h>0 && isRunning()==false){
			this.padWidth=w;
			this.padHeight=h;
		}
	}
	/**
	 * 设置视频的编码码率.
	 * @param rate
	 */
	public void setEncoderBitrate(int rate){
		this.encoderBitrate=rate;
	}	
	
	/**
	 * 设置视频的起始播放位置,单位微秒.
	 * @param timeUs
	 */
	public void setStartTimeUs(long timeUs){ 	  
		// Only positive values are stored, so this setter cannot reset the start back to 0.
		if(timeUs>0){
			this.startTimeUs=timeUs;
		}
	} 
	
	/**
	 * 设置视频的处理时长. 等于给视频增加了 -t 
	 * @param totalTimeUs
	 */
	public void setDurationTimeUs(long totalTimeUs){    
		// vDuration is in seconds, so the bound is the remaining source length in microseconds.
		// For example, with a 10 s video and a 2,000,000 us start, values up to 8,000,000 are
		// accepted. Out-of-range values are silently dropped.
		if(totalTimeUs>0 && totalTimeUs<=(mediaInfo.vDuration*1000000.0f-startTimeUs)){ //如果是在 一个有效的时间范围内 
			this.durationUs = totalTimeUs;
		} 
	} 
	/**
	 *设置画布的Filter
	 * 
	 * @param filter jp.co.cyberagent.lansongsdk.gpuimage下的 Filter对象
	 */
	public void setVideoFilter(GPUImageFilter filter){
	     // Takes effect only if called before run() builds the main video layer, because
	     // createMainVideoLayer reads this field.
	     this.filter=filter;	
	}
	/**
	 * @return true 当前线程就是绘制pad的线程. false : 当前线程不是绘制pad的线程.
	 */
	private boolean isOnDrawThread(){
		// runThread stays null until run() starts, so before that this returns false and every
		// added layer is queued.
		if (Thread.currentThread() == runThread) {
			return true;
		} else {
			return false;
		}
	} 

	/**
	 * 读取视频信息, 并创建主视频的音频源.
	 */
	private void prepareSources(){
		mediaInfo=new BoxMediaInfo(sourcePath,false);
		mediaInfo.prepare();
		audioPad=new AudioPad(context);
		if(mediaInfo.isHaveAudio()==false){
			//没有音频时, 增加一段静音作为主音频.
			if(durationUs>0){
				mainAudioSource=(MainAudioSource)audioPad.addMainAudio(durationUs/1000000.0f, 44100);
				return;
			}
			// The silent track covers the source from the start offset to its end. For example, a
			// 10 s video with startTimeUs 2,500,000 gets 7.5 s of silence at 44100 Hz.
			float startSeconds=startTimeUs/1000000.0f;
			float durationSeconds=mediaInfo.vDuration-startSeconds;
			mainAudioSource=(MainAudioSource)audioPad.addMainAudio(durationSeconds, 44100);
			return;
		}
		// The audio duration is converted from seconds to microseconds, so an aDuration of 9.5
		// becomes 9,500,000.
		mainAudioSource=(MainAudioSource)audioPad.addMainAudio(sourcePath, startTimeUs, (long)(mediaInfo.aDuration*1000.0f*1000.0f));
	}
	/**
	 * 设置不要原来的声音,同时也不要解码声音了.
	 */
	public void setIngoreAudio(){
		// Only possible before running. Releasing the pad also makes later addSubAudio calls
		// return null.
		if(this.audioPad!=null && isRunning()==false){
			audioPad.release();
			audioPad=null;
			ignoreAudio=true;
		}
	}
	/**
	 * 当设置了音频处理, 此播放进度的回调.
	 * @param listener
	 */
	public void setAudioProgressListener(onAudioPadThreadProgressListener listener){
		// Has no effect once the AudioPad has been released, whether by setIngoreAudio or by run()
		// discarding it.
		if(this.audioPad!=null){
			audioPad.setAudioPadThreadProgressListener(listener);
		}
	}
	
	
	@Override
	protected final void redrawLayers() {
		  Layer layer;
		  for(int i=0;i<drawLayers.size();i++){
			   layer=(Layer)drawLayers.get(i);
			   layer.beginRedraw();  
			   layer.drawLayer(); 
			   layer.endRedraw();  
		  }
	}
	
	
	
	@Override
	public boolean startDrawPad(){
		if(running==false){
			setRunningState(true);    //设置运行状态为TRUE;
			frameReady = false;
			Thread t0=new Thread(this);
			t0.start(); 
			// Released by notifyFrame in run(), which is called after successful setup, after
			// encoder setup fails, or through failDrawPad, so the returned value reflects that
			// outcome.
			waitForFrame();
		}
		return encodeSuccess;	
	}
	
	/**
	 * @param nextProc  true:需要处理,  false:不需要处理
	 * @return
	 */
	public boolean startDrawPad(boolean nextProc){
		// Stores the flag through setNeedNextProcess and then starts the pad in the same way as
		// the no-argument form.
		setNeedNextProcess(nextProc);
		return startDrawPad();
	}
	
	/**
	 * 取消画板的编码过程
	 */
    public void cancelDrawPad() {
        // Clearing running makes the loop exit at its next check. waitForFrame then blocks until
        // the final notifyFrame at the end of run(). Because cancelled is set, run() discards the
        // audio and skips notifyCompleted.
        if (running) {
        	setRunningState(false);
        	running=false;
        	cancelled=true;
        	waitForFrame();
          
        }
        completionNotify=false;
    	running=false;
	}

	/**主动停止画板 */
	@Override
	public void stopDrawPad() {
		// The same shutdown as cancelDrawPad except that cancelled is false, so run() still muxes
		// the audio and calls notifyCompleted before releasing this wait.
		if (running) {
			setRunningState(false); 
			running=false;
			cancelled=false;
			waitForFrame();
		}
		completionNotify=false;
		running=false;
	} 
	/**
	 * 销毁画板
	 */
	@Override
	public void releaseDrawPad() {
		// Behaves exactly like cancelDrawPad: run() skips muxing and the completion callback.
		if (running) {
			setRunningState(false);  
			running=false;
			cancelled=true;
			waitForFrame();
		}
		completionNotify=false;
		running=false;
	}

	@Override
	public void release() {
		// Only clears running and waits. cancelled is left unchanged, so the muxing outcome
		// depends on its current value, which is false after setup.
		if (running) {
			running = false;
			waitForFrame();
		}
		running=false;
	}

	@Override
	public void setUpdateMode(DrawPadUpdateMode updateMode, int fps) {
		synchronized (this) {
		} 
	}
 
	/**
	 * The while loop re-checks the flag after every wake-up, and an interrupt is swallowed, so the
	 * method keeps waiting until a real notification arrives.
	 */
	private void waitForFrame() {
		// A notifyFrame that ran before this call still releases this wait. frameReady is cleared
		// once the wait ends.
		synchronized (frameLock) {
			while (!frameReady) {
				try {
					frameLock.wait();
				} catch (InterruptedException ie) {
				}
			}
			frameReady = false;
		}
	}
	/**唤醒等待的线程 */
	private void notifyFrame() {
		synchronized (frameLock) {
			frameReady = true;
			frameLock.notify();
		}
	}
	
	
	/**
	 * 1,执行编码.
	 * 2,音频视频同步合成.
	 */
   @Override
	public void run() {
	   //如果传入的path为空
	   if(sourcePath==null || outputPath==null){
		   Log.e(logTag,"path is null! error");
		   failDrawPad();
		   return;
	   }  
	   //获取视频原始参数. 
	   float vFrameRate=mediaInfo.vFrameRate;    
	   
	   //解析视频失败
	   if(mediaInfo.vBitRate==0 || mediaInfo.vCodecHeight==0 || mediaInfo.vCodecWidth==0){
		   Log.e(logTag,"video do MediaInfo is error");
		   failDrawPad();
		   return;
	   }  
       
       try{
    	    //是否做字节对齐.
           if(needAlign){
        	   this.padWidth=EncodeUtil.alignSize(this.padWidth);
        	   this.padHeight=EncodeUtil.alignSize(this.padHeight);
           }
           // Recording the thread here lets add*Layer calls made on this thread, for example from
           // callbacks, open their layers immediately instead of queuing them.
           runThread=Thread.currentThread(); 
    	   //如果没有码率或者想要动态改变码率.那么就根据视频的宽高计算得到一个码率
           if(this.autoBitrate || this.encoderBitrate==0){
        	   // The bitrate is derived from the pixel count, for example 1280*720 = 921,600.
        	   this.encoderBitrate= EncodeUtil.computeBitrate(this.padWidth*this.padHeight, this.encoderBitrate);
           } 
          //创建视频的硬编码器
	 	  encoder=new VideoEncoder(); 
	 	  encoder.prepare(); 	
	 	 
	 	   // The AudioPad is kept only when sub audio was added, or when time edits must be applied
	 	   // to the source audio. Otherwise the main audio is taken
	 	   // by stream copy from the source instead of being decoded and re-encoded.
	 	   if(this.hasSubAudio==false && (hasTimeEdits()==false || this.mediaInfo.isHaveAudio()==false)){
				if(audioPad!=null){
					audioPad.release();
					audioPad=null;
				}
			} 
	 	   
			// With no AudioPad and no source audio to keep, the encoder writes straight to outputPath and
			// no mux step runs afterwards. In every other case, video goes to a temp file that is
			// muxed later.
			if(this.audioPad==null && (this.mediaInfo.isHaveAudio()==false || ignoreAudio)){
				encodeSuccess=encoder.setup(padWidth,padHeight,this.encoderBitrate,(int)mediaInfo.vFrameRate,this.outputPath);
			}else{ 
				// Video goes to a temp file and is muxed with audio at the end of run().
				tempEncodedPath=TempFileUtil.createVideoPath();
				
				//从源视频中拷贝出音频, 失败时直接使用源视频.
				String audioPath=TempFileUtil.createAudioPath();
				BoxVideoEditor editor=new BoxVideoEditor();
				List command=new ArrayList();
				command.add("-i");
				command.add(sourcePath);
				// Times are passed in seconds, so startTimeUs 1,500,000 becomes "1.5".
				if(startTimeUs>0){
					command.add("-ss");
					command.add(String.valueOf(startTimeUs/1000000.0f));
				}
				if(durationUs>0){
					command.add("-t");
					command.add(String.valueOf(durationUs/1000000.0f));
				}
				// -vn drops the video, and "-acodec copy" copies the audio stream without
				// re-encoding it.
				command.add("-vn");
				command.add("-acodec");
				command.add("copy");
				command.add("-y");
				command.add(audioPath);
				
				String[] cmds=new String[command.size()];
				for(int i=0;i<command.size();i++){
					cmds[i]=(String)command.get(i);
				}
				// A return of 0 means the copy worked. Otherwise the whole source file is used as
				// the audio input, without the -ss/-t trim. The copied file is used for muxing
				// only when no AudioPad remains, but it is deleted at the end in every case.
				extractedAudioPath=editor.executeVideoEditor(cmds)==0 ? audioPath : sourcePath;
				
				encodeSuccess=encoder.setup(padWidth,padHeight,this.encoderBitrate,(int)mediaInfo.vFrameRate,tempEncodedPath);
			}
			
			// On encoder setup failure, the caller is released with encodeSuccess false; no error
			// callback is fired on this path.
			if(encodeSuccess==false){
				notifyFrame();
				return ;
			} 
			
			// The encoder's GL context must be current before any GL call, layer creation or
			// openLayer in this thread.
			encoder.makeCurrent();  //创建GL环境.

		    GLWrapper.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); 
		    GLWrapper.glClear(16384);  //GL_COLOR_BUFFER_BIT
		    createMainVideoLayer();

			if(this.audioPad!=null){  
				audioOutputPath=TempFileUtil.createAudioPath();
				
				AudioFileSource audioSourceFile=new AudioFileSource(audioOutputPath);
				audioPad.setOutputSource(audioSourceFile); 
			 
				if(durationUs>0 && mainAudioSource!=null){
					// Sets the end of the main audio to the edited range. For example, a 2,000,000
					// us start with a 5,000,000 us duration ends the audio at 7,000,000 us.
					mainAudioSource.setEndTimeUs(startTimeUs + durationUs);
				}
			}
			// The main layer enters drawLayers before any queued layers, which flushPendingChanges
			// only adds during the loop.
			this.addLayerToList(mainVideoLayer);
			// While drawing or recording is paused, encoding does not start here; the loop starts
			// it on the first iteration that is not paused.
			if(shouldSkipFrame()==false){ 
				if(encoder!=null){
					this.startEncoding();
				} 
			}  
 
			// From here startDrawPad returns true. addVideoLayer2 also begins to accept calls,
			// because it checks running.
			this.running=true;
			this.encodeSuccess=true;
			this.cancelled=false;
			notifyFrame();  
			
		    EncodeUtil.setViewport(padWidth,padHeight);  
		    EncodeUtil.resetGlState();  
		    
		    LayerShader.initLayer();
		    lastPtsUs=0;
	 
			//主render 循环
			while ( !mainVideoLayer.isEnd() && running) { 
				if(shouldSkipFrame()!=true){
					if(encoder!=null && encoder.isStarted()==false){
						this.startEncoding();
					}  
					// Polls every video layer until it has no more decoded frames to hand over,
					// before pts values are read.
					drainVideoLayers();
					
					updateLayerStates();   // 同步状态
					
					boolean frameEncoded=false;
					// A main frame is encoded only when the main layer reported a pts and its FBO
					// render succeeded. Otherwise hasPendingFrame stays true and the frame is
					// retried on the next pass.
					if(hasPendingFrame) {
						//先渲染主视频Layer
						boolean hasFboFrame=false;
						if(mainVideoLayer!=null){
							hasFboFrame=mainVideoLayer.renderToFbo();
							mainVideoLayer.finishRender();
						}

						if(hasFboFrame==true){
							//  渲染叠加的layer并且给主视频主Layer渲染,
							renderOverlayLayers();
							drawVideoFrame();
							
							if(encoder!=null){
								long  pts=encoder.drainEncoder(mainVideoLayer.isEnd());
								// -2 signals an encoder failure; it is reported as -104 and the
								// loop exits after this pass.
								if(pts==-2){   //错误处理 
									notifyError(-104);
									this.running=false; 
								}
								if(pts>0){
									lastPtsUs=pts;
	        	               } 
							}
							
							hasPendingFrame = false; 
							frameEncoded=true;
						}
					}
					// With no new frame, the encoder is still drained so that its output keeps
					// flowing. isEnd() lets it flush at the end.
					if(frameEncoded==false){   //没有新的帧, 则仅仅编码.
						if(encoder!=null){
							encoder.drainEncoder(mainVideoLayer.isEnd());
						}
					}
				}
				// Queued tasks and layer, order and filter changes apply between frames on this
				// thread, while the GL context is current.
				performRunnable();  // 处理任务
				flushPendingChanges(); 
			}   
			LayerShader.releaseLayer();
		    
			if(encoder!=null){
				// finish may report a later pts than the loop saw, and that pts then sets the mux
				// duration.
				long  lastPtsTmp=encoder.finish();
				
				if(lastPtsTmp>0){
					lastPtsUs=lastPtsTmp;
				}
			}
	
		    // Layers are destroyed before the encoder is released, while its GL context still
		    // exists.
		    releaseAllLayers(); //释放所有的layer
	
            if(encoder!=null){
            	encoder.release();       //释放掉编码器.
            	encoder=null;
            }

            // AudioPad path: on cancel the mixed audio is dropped; otherwise mixing is ended and
            // the temp video and mixed audio are muxed, trimmed to lastPtsUs.
            if(audioPad!=null && mainAudioSource!=null){       //合成音频和视频.
            	if(cancelled){
            		 
            		audioPad.release();
            		audioPad=null;
            		
            	}else{ 
            		   
    				audioPad.joinSampleEnd();  //音频合成结束
    				
    				muxWithDuration(tempEncodedPath,audioOutputPath,outputPath);   
            	}
            }
           
            // Stream-copy path: runs only when no AudioPad was kept and the source has audio,
            // combining the temp video with the extracted audio or with the source file.
            if(cancelled==false && audioPad==null && mediaInfo.isHaveAudio() && extractedAudioPath!=null){
            	muxAudioVideo(tempEncodedPath, extractedAudioPath, outputPath);
            	TempFileUtil.deleteFile(this.extractedAudioPath);
            } 
            
            if(audioPad!=null){
            	audioPad.release();
            	audioPad=null;
            } 
            
            // Temp files are removed on both normal and cancelled exits.
            running=false; 
            TempFileUtil.deleteFile(audioOutputPath);
            TempFileUtil.deleteFile(tempEncodedPath);
            TempFileUtil.deleteFile(extractedAudioPath);
            
            if(cancelled==false){    //正常退出逻辑.
            	notifyCompleted();
            }
            // Reset before the final notifyFrame, which releases a thread blocked in stop, cancel
            // or release.
            cancelled=false;
            notifyFrame();
            return;  
       }catch(Exception e){
    	  
    	   // On an exception, GL layers, the encoder and the AudioPad are released; failDrawPad
    	   // then reports -101 and wakes any waiting thread.
    	   Log.e(logTag,"DrawPad run is error!!!");
    	   LayerShader.releaseLayer();
    	   releaseAllLayers(); 
    	   
    	   if (encoder!=null) {
				encoder.release();
				encoder=null;
		   } 
           if (audioPad!=null) {
        	   audioPad.release();
			    audioPad=null;
		   } 
           running=false;
          e.printStackTrace();	
          failDrawPad();
          return;
        }	  
	}
	
	/**
	 * Fails the pad: clears encodeSuccess, reports error -101 and releases any waiting thread.
	 */
	private void failDrawPad(){
		encodeSuccess=false;
		notifyError(-101);
		notifyFrame(); 
	}
	
	/**
	 * 设置layer 到 底部
	 * */
	public void bringToBack(Layer topLayer){
		 // The parameter is the layer to send to the back. Only the latest request before the next
		 // flush is applied.
		 synchronized (layerLock) {
			  this.bottomLayer= topLayer;
		}
	}
    /**
     * 设置某个layer在顶部
     * @param topLayer
     */
	public void bringToFront(Layer topLayer){
		 synchronized (layerLock) {
			  this.topLayer= topLayer;
		}
	}
	/**
	 * 把某个layer切换到另外一个位置, 比如addbitmap 5个, 现在仅仅想把第三个Layer放到最前面.
	 * <br>
	 * 切换的pos必须在: 0 --   layers.size()-1 之间.  
	 *       
	 * @param layer
	 * @param pos
	 */
	public void changeLayerPosition(Layer layer,int pos){
		 synchronized (layerLock) {
			 // If a move or swap is already pending, this request is ignored rather than queued.
			 if(pendingLayerMove==null){
				 pendingLayerMove= new LayerMove(layer,pos);
			 }
		}
	}
	/**
	 * 交换两个layer的位置
	 * @param oldLayer
	 * @param newLayer
	 */
	public void swapTwoLayerPosition(Layer oldLayer,Layer newLayer){
		 synchronized (layerLock) { 
			 if(pendingLayerMove==null){
				 pendingLayerMove= new LayerMove(oldLayer,newLayer);
			 }
		}	 
	}
	/**
	 * Null until run() creates the main layer.
	 */
	public VideoLayer2 getMainVideoLayer(){
		return this.mainVideoLayer;
	}
	
	/**
	 * 获取主视频的音频源
	 */
	public AudioSource getMainAudioSource(){
		return mainAudioSource;
	} 
	 
		 
	/**
	 * 增加音频叠加
	 * @param path
	 * @return
	 */
	public   AudioSource addSubAudio(String path) {
		// Returns null once the AudioPad is gone. To keep the mixing path, this must be called
		// before run() decides at setup whether to release the pad.
		SubAudioSource  audioSource=null;
		if(audioPad!=null){
			audioSource=audioPad.addSubAudio(path);
			if(audioSource!=null){
				hasSubAudio=true;
			}
		}
		return audioSource;
	}
	/**
	 * 增加一个声音
	 * @param path
	 * @param beginUs
	 * @param endTimeUs
	 */
	public  AudioSource addSubAudio(String path, long beginUs,long endTimeUs) {
		SubAudioSource  audioSource=null;
		if(audioPad!=null){
			// Passes 0 as the clip start, so the sound plays from its own beginning, from beginUs
			// until endTimeUs.
			audioSource=audioPad.addSubAudio(path, beginUs, 0, endTimeUs);
			if(audioSource!=null){
				hasSubAudio=true;
			}
		}
		return audioSource;
	}
	/**
	 * @param path
	 * @param startPos       起始的播放时间             , 某个声音在本视频中的起始位置   
	 * @param clipStartTimeUs 声音的剪切(裁剪)起始位置	, 某个声音源的剪切起始位置
	 * @param presentationTimeUs 从裁剪起始位置开始的时长
	 * @return
	 */
	public  AudioSource addSubAudio(String path, long startPos,long clipStartTimeUs, long presentationTimeUs) {
		SubAudioSource  audioSource=null;
		if(audioPad!=null){
			// The clip end is the clip start plus the length. For example, a clip start of
			// 2,000,000 with presentationTimeUs 3,000,000 gives an end of 5,000,000.
			audioSource=audioPad.addSubAudio(path, startPos, clipStartTimeUs, clipStartTimeUs+presentationTimeUs);
			if(audioSource!=null){
				hasSubAudio=true;
			}
		}
		return audioSource;
	}

	/**
	 * These lists are read only in createMainVideoLayer, so edits must be added before the pad
	 * starts; they are then applied to both the video layer and the main audio.
	 */
	private  List timeStretches = new ArrayList();
	private List timeFreezes = new ArrayList();
	private  List timeRepeats = new ArrayList();
	
	/**
	 * 给主视频设置time-stretch
	 * 
	 * timeRate,  有可能为负数. 
	 * startUs
	 * endUs 
	 * 
	 */
	public void addTimeStretch(float timeRate, long startUs, long endUs) {
		// A stretch is stored only when endUs is positive and greater than startUs; other calls
		// are silently ignored. The rate may be negative.
		if(endUs>0 && endUs>startUs){
			this.timeStretches.add(new TimeRange(startUs, endUs, timeRate));
		}
    }
	/**
	 * 给主视频设置time-freeeze
	 */
	public void addTimeFreeze(long startUs, long endUs) {
		// Freezes and repeats are stored without any range check.
		timeFreezes.add(new TimeRange(startUs, endUs));
    }
	/**
	 * 给主视频设置time-repeat
	 */
	public void addTimeRepeat(long startUs, long endUs, int loopCnt) {
		timeRepeats.add(new TimeRange(startUs, endUs,loopCnt));
    }
	
	/**
	 * 给主视频直接设置Stretch 段落.会同步给音频设置
	 * @param stretches
	 */
	public void addTimeStretch(List stretches){
		// The List versions replace the current list rather than appending to it. Null is
		// accepted, because hasTimeEdits and createMainVideoLayer check for it.
		this.timeStretches=stretches;
	}
	public void addTimeFreeze(List freezes){
		this.timeFreezes=freezes;
	}
	public void addTimeRepeat(List repeats){
		this.timeRepeats=repeats;
	}
	
	/**
	 * True if any of the three lists is non-null and non-empty; run() uses it to decide whether
	 * the source audio must be decoded through the AudioPad.
	 */
	private boolean hasTimeEdits(){
		return (timeStretches!=null && timeStretches.size()>0)
				|| (timeFreezes!=null && timeFreezes.size()>0)
				|| (timeRepeats!=null && timeRepeats.size()>0);
	}
	
	
	/**
	 * 新增和删除layer的方法, 参与或者去掉绘制. 
	 * <br>
	 * 注意: 1,在大分辨率下,比如1080P,720P,绘制是花时间的,所以建议Layer尽量少.<br>
	 * <br> 
	 * 	2, addXXXLayer函数会创建layer, 同时获取到一个Layer对象, 这个对象可以用来控制layer的位置,角度,透明度等
	 * */
	@Override 
	public BitmapLayer addBitmapLayer(Bitmap bitmap, GPUImageFilter mFilter) {
		// On the draw thread the layer is opened and listed at once. Any other thread queues it
		// and marks it added, and flushPendingChanges opens it later with the GL context current.
		BitmapLayer layer = new BitmapLayer(bitmap,padWidth, padHeight, mFilter,updateMode);
		    if(isOnDrawThread()){
		    	   layer.openLayer(); //底层打开GL.
		    	   addLayerToList(layer);
		    }else{
		    	synchronized (pendingLayers) {
		    		pendingLayers.add(layer);
		    	}
		    	layer.markAdded();
		    }
		    return layer;
	} 
	/**
	 * 创建一个可以更新的 data层, 比如可以更新的文字.
	 * @param w data层的宽度 
	 * @param h data层的高度 
	 * @return
	 */
	@Override
	public DataLayer addDataLayer(int w,int h){ 
		
		 // Uses the same immediate-or-queued path as addBitmapLayer, with no filter.
		 DataLayer layer = new DataLayer(w,h,padWidth, padHeight,null,updateMode);
	 
		    if(isOnDrawThread()){
		    	   layer.openLayer(); //底层打开GL.
		    	   addLayerToList(layer);
		    }else{ 
		    	synchronized (pendingLayers) {
		    		pendingLayers.add(layer);
		    	}
		    	layer.markAdded();
		    }
		    return layer; 
	} 
	public VideoLayer2 addVideoLayer2( String path, GPUImageFilter mFilter) { 
				
				BoxMediaInfo   mSubMediaInfo=new BoxMediaInfo(path,false);
				// Returns null before run() sets running, or when the file's media info cannot be
				// prepared.
				if(this.running && mSubMediaInfo.prepare()){
				
						 int subVideoWidth,subVideoHeight;
					        //如果是0, 90, 180,270之外的其它角度,保持原始宽度和高度,交给业务处理.
					    if(mSubMediaInfo.vRotateAngle==90 || mSubMediaInfo.vRotateAngle==270 ){
					    	  if(Build.VERSION.SDK_INT >=21){ //获取视频经Rotate后的实际宽度.
					              subVideoWidth=mSubMediaInfo.vCodecHeight;  //90度 或者270度时,宽度代表视觉宽度.
					    	      subVideoHeight=mSubMediaInfo.vCodecWidth;
					    	  }
					    	  else{
					    		  subVideoWidth =mSubMediaInfo.vCodecWidth;
					    		  subVideoHeight =mSubMediaInfo.vCodecHeight;
					    	  }
					   	}else{
					   		subVideoWidth=mSubMediaInfo.vCodecWidth;
					   		subVideoHeight=mSubMediaInfo.vCodecHeight;
					   	} 
	 
					    VideoLayer2 layer=new VideoLayer2(path,subVideoWidth, subVideoHeight, padWidth, padHeight, mFilter,updateMode);
					    
	          		    if(isOnDrawThread()){
					    	   layer.openLayer(); //底层打开GL.
					    	   addLayerToList(layer);
					     }else{
					    	synchronized (pendingLayers) {
					    		pendingLayers.add(layer);
					    	}
					    	layer.markAdded();
					    }
					    if((mSubMediaInfo.vRotateAngle==90 || mSubMediaInfo.vRotateAngle==270) && (Build.VERSION.SDK_INT<21)){
					    	 if((mSubMediaInfo.vRotateAngle==90)){      	    
						    	layer.setRotate(90);
						     }else if(mSubMediaInfo.vRotateAngle==270){
						    	layer.setRotate(270);
						     }
					     }

	          		
	          		// The sub video's audio only joins the mix if the AudioPad is still held at
	          		// this point.
	          		if(mSubMediaInfo.isHaveAudio()){
	          			addSubAudio(path);
	          		}
					    return layer;
				}else{
					return null;
				}
	}
	

	
	public MVLayer  addMVLayer(String mvFilePath,String pngFilePath,boolean isFrontColor) {
		// The third constructor argument is always true here; isFrontColor is passed straight
		// through.
		MVLayer layer = new MVLayer(mvFilePath,pngFilePath,true,isFrontColor, padWidth, padHeight,updateMode);
		if(isOnDrawThread()){
	    	  layer.openLayer(); //底层打开GL.
	    	  addLayerToList(layer);
	     }else{
	    	synchronized (pendingLayers) {
	    		pendingLayers.add(layer);
	    	}
	    	layer.markAdded();
	    }
		return layer;
	}
	
	/**
	 * 新增一个MV
	 * @param mvFilePath 视频路径.
	 * @param pngFilePath
	 */
	public MVLayer  addMVLayer(String mvFilePath,String pngFilePath) {
		// Same as the three-argument version with isFrontColor set to false.
		MVLayer layer = new MVLayer(mvFilePath,pngFilePath,true,false, padWidth, padHeight,updateMode);
		if(isOnDrawThread()){
	    	  layer.openLayer(); //底层打开GL.
	    	  addLayerToList(layer);
	     }else{ 
	    	synchronized (pendingLayers) {
	    		pendingLayers.add(layer);
	    	}
	    	layer.markAdded();
	    }
		return layer;
	}


	public GifLayer addGifLayer(String path) {
		// Uses the same immediate-or-queued opening as the other add methods; this one loads a GIF
		// from a file path.
		GifLayer layer = new GifLayer(path,padWidth, padHeight, null,updateMode);
		if(isOnDrawThread()){
	    	  layer.openLayer(); //底层打开GL.
	    	  addLayerToList(layer);
	     }else{
	    	synchronized (pendingLayers) {
	    		pendingLayers.add(layer);
	    	}
	    	layer.markAdded();
	    }
		return layer;
	}
	
	/**
	 * 
	 * 增加一个GifLayer, 使用android的gif图片资源
	 *   
	 * @param RStid
	 * @return
	 */
	public GifLayer addGifLayer(int RStid) {
		
		// Loads the GIF from an Android resource id through the context.
		GifLayer layer = new GifLayer(this.context,RStid,padWidth, padHeight, null,updateMode);
		if(isOnDrawThread()){
	    	  layer.openLayer(); //底层打开GL.
	    	  addLayerToList(layer);
	     }else{
	    	synchronized (pendingLayers) {
	    		pendingLayers.add(layer);
	    	}
	    	layer.markAdded();
	    }
		return layer;
	} 

	/**
	 * 增加一个空的画板.
	 * @return
	 */
	@Override
	public CanvasLayer addCanvasLayer() {
		// Uses the pad size as the canvas size; renderOverlayLayers calls drawCanvas on it every
		// frame.
		CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null,updateMode);
		if(isOnDrawThread()){
	    	  layer.openLayer(); //底层打开GL.
	    	  addLayerToList(layer); 
	     }else{
	    	synchronized (pendingLayers) {
	    		pendingLayers.add(layer);
	    	}
	    	layer.markAdded();
	    }
		return layer;
	}
	
	/**
	 * 增加一个YUV的画板, 由业务自己处理好YUV数据.
	 * 
	 * @return
	 */
	public YUVLayer addYUVLayer(int yuvW,int yuvH) {
		// The YUV data size is independent of the pad size.
		YUVLayer layer = new YUVLayer(this.context,yuvW,yuvH, padWidth, padHeight, null,updateMode);
		if(isOnDrawThread()){
	    	  layer.openLayer(); //底层打开GL.
	    	  addLayerToList(layer);
	     }else{
	    	synchronized (pendingLayers) {
	    		pendingLayers.add(layer);
	    	}
	    	layer.markAdded();
	    }
		return layer;
	} 
	
	/**
	 * The layer is marked at once, but it is destroyed in flushPendingChanges on the draw thread,
	 * because onDestroy must run there.
	 */
	@Override
	public void removeLayer(Layer layer){
		
	    if(layer!=null){ 
	    	layer.markRemoved(); //标记为销毁, 之后在绘制线程中删除.
	    	
	    	synchronized(removedLayers) {
	    		removedLayers.add(layer);
	    	} 
	    }
	}
	@Override
	public void removeAllLayer() {		
		synchronized(removedLayers) {
    		allLayersRemoved=true;
    	}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Changes are applied in a fixed order: clear all, individual removals, additions, reordering,
	 * and then the filter switch. Layers queued after a removeAllLayer therefore survive, and a
	 * layer added on this pass can be reordered on the same pass.
	 */
	private  void flushPendingChanges(){
        // Remove all
        synchronized(removedLayers) {
            if ( allLayersRemoved ) {
            	clearLayerList(); 
            	removedLayers.clear();
                allLayersRemoved = false;
            }
        } 
 
        // Process removed layers   
        synchronized(removedLayers) {
             if ( removedLayers.size() > 0 ) {
                 // The loop walks backwards so that remove(i) never shifts an entry that has not
                 // been visited yet.
                 for ( int i = removedLayers.size()-1; i >= 0; --i ) {
                	 Layer layer = (Layer)removedLayers.get(i);
                	 removeLayerFromList(layer); //从屏幕的列表中删掉. 需要同步.
            		 layer.onDestroy();  //需要放在绘制线程执行.
            		 removedLayers.remove(i);
                 }
                 removedLayers.clear();
            }
        }    
          // Process new layers 
        synchronized(pendingLayers) {
            if ( pendingLayers.size() > 0 ) {
                 for ( int i = 0; i < pendingLayers.size(); i++ ) {
                	  Layer layer=(Layer)pendingLayers.get(i);
    		             layer.openLayer();
    		             addLayerToList(layer);
                 }
                 pendingLayers.clear(); 
            }
        }
        
        synchronized(layerLock) {
        	// Process pending process . 
            if ( pendingLayerMove!=null ) {
            	applyLayerMove(pendingLayerMove);
            	pendingLayerMove=null;
            }
            //处理layer在底部
            if(this.bottomLayer!=null){
            	   moveLayerToBack(this.bottomLayer);
            	   this.bottomLayer=null;
            }
            //处理layer在顶部
            if(this.topLayer!=null){
         	   moveLayerToFront(this.topLayer);
         	   this.topLayer=null;
            }
            
        }
	
        synchronized(filterLock) {
        	 // Applies the pending filter or filter list once, then resets every pending field so
        	 // that the switch is not repeated.
        	 if( this.pendingFilterMode>0 && this.filterTargetLayer!=null ){
    			 if(pendingFilterMode==1){  
    				 this.filterTargetLayer.applyFilter( this.pendingFilter);
    			 }else{
    				 this.filterTargetLayer.applyFilterList( this.pendingFilterList);
    			 } 
    			 this.filterTargetLayer=null;
    			 pendingFilterMode=0;
    			 pendingFilterList=null;
    			 pendingFilter=null;
    		 }
        }
		
	}
	/**
	 * 切换一个Filter.
	 * @param layer
	 * @param filter
	 */
	public void switchFilterTo(Layer layer, GPUImageFilter filter) { 
		// Overwrites any pending switch, even one meant for another layer, so only the latest call
		// before the next frame takes effect.
		synchronized(filterLock) {
			 if(layer!=null){
				 filterTargetLayer=layer;
				 pendingFilterMode=1; 
				 pendingFilter=filter;
				 pendingFilterList=null;
			 }
	     }
	}
	/**
	 * 切换一个FilterList
	 * @param layer
	 * @param filterList
	 */
	public void switchFilterList(Layer layer, ArrayList filterList) {
		// The list is stored as given and applied by the draw thread later, so changes made to it
		// in the meantime are visible.
		synchronized(filterLock) {
			 if(layer!=null){
				 filterTargetLayer=layer;
				 pendingFilterMode=2;
				 pendingFilterList=filterList;
				 pendingFilter=null;
			 }
	     }
	}
	/**
	 * *****************************
	 * 释放所有的各种列表, 包括layer
	 * *****************************
	 */
	 
	private  void releaseAllLayers(){
		// Destroys queued, removed and drawn layers in turn, walking each list backwards; this is
		// called only after the render loop ends or fails.
		if ( pendingLayers.size() > 0 ) {
            for ( int i = pendingLayers.size()-1; i >= 0; --i ) {
            	Layer layer = (Layer)pendingLayers.get(i);
            	layer.onDestroy();
            	pendingLayers.remove(i);
            }
            pendingLayers.clear();
       }
	
       if ( removedLayers.size() > 0 ){
    	   for ( int i = removedLayers.size()-1; i >= 0; --i ) {
    		   Layer layer = (Layer)removedLayers.get(i);
    		   layer.onDestroy();
    		   removedLayers.remove(i);
    	   }
    	   removedLayers.clear();
       }
       
       if ( drawLayers.size() > 0 ) {
           for ( int i = drawLayers.size()-1; i >= 0; --i ) {
        	   Layer layer = (Layer)drawLayers.get(i);
      		   layer.onDestroy();
      		   drawLayers.remove(i);
           }
           drawLayers.clear();
     }
	}
	/**
	 * 按照传入的视频,生成主视频Layer 
	 */
	private void createMainVideoLayer(){
	       //如果是0, 90, 180,270之外的其它角度,保持原始宽度和高度,交给业务处理.
	       if(mediaInfo.vRotateAngle==90|| mediaInfo.vRotateAngle==270){
		    	  if(Build.VERSION.SDK_INT >=21){ //获取视频经Rotate后的实际宽度.
		              videoWidth= mediaInfo.vCodecHeight;  //90度 或者270度时,宽度代表视觉宽度.
		              videoHeight= mediaInfo.vCodecWidth;
		    	  }
		    	  else{
		    		  videoWidth=mediaInfo.vCodecWidth;
		    		  videoHeight=mediaInfo.vCodecHeight;
		    	  }
		   	}else{
		   		videoWidth=mediaInfo.vCodecWidth;
		    	videoHeight=mediaInfo.vCodecHeight;
		   	}
	       
	       if(startTimeUs>0){  //当设置了起始播放时间后.
	    	   this.mainVideoLayer= new VideoLayer2(this.context,sourcePath,this.startTimeUs,videoWidth, videoHeight,padWidth, padHeight,filter,updateMode);
	       }else{
	    	   this.mainVideoLayer= new VideoLayer2(this.context,sourcePath,0,videoWidth, videoHeight,padWidth, padHeight,filter,updateMode);
	       }

	       /** 如果有变速的参数 */
		   if(this.timeStretches!=null){ 
			  // Each edit goes to both the video layer and the main audio source so that the two
			  // timelines stay aligned. Note that the audio stretch takes its arguments as start,
			  // end and rate.
			  for(TimeRange timeStrech:(List<TimeRange>)this.timeStretches){
				  this.mainVideoLayer.addTimeStretchForExecute(timeStrech.timeRate, timeStrech.startUs, timeStrech.endUs);
				  if(this.mainAudioSource!=null){
					  this.mainAudioSource.addTimeStretch(timeStrech.startUs, timeStrech.endUs, timeStrech.timeRate);
				  }
			  }
		   }
		   if(this.timeFreezes!=null){ 
				 for(TimeRange timeFreeze:(List<TimeRange>)this.timeFreezes){
					 this.mainVideoLayer.addTimeFreezeForExecute(timeFreeze.startUs, timeFreeze.endUs);
					 if(this.mainAudioSource!=null){
						  this.mainAudioSource.addTimeFreeze(timeFreeze.startUs, timeFreeze.endUs);
					  }
				 }
		   }
		   if(this.timeRepeats!=null){ 
				 for(TimeRange timeRepeat:(List<TimeRange>)this.timeRepeats){
					 this.mainVideoLayer.addTimeRepeatForExecute(timeRepeat.startUs, timeRepeat.endUs, timeRepeat.loopCnt);
					 if(this.mainAudioSource!=null){
						  this.mainAudioSource.addTimeRepeat(timeRepeat.startUs, timeRepeat.endUs, timeRepeat.loopCnt);
					  }
				 }
		   }
		   
		   // The layer is opened before the rotation below is applied.
		   this.mainVideoLayer.openLayer(); //打开Layer
		   // 在android 5.0以下, 需要手动旋转图像.
		   if((mediaInfo.vRotateAngle==90 || mediaInfo.vRotateAngle==270) && (Build.VERSION.SDK_INT<21)){
		      // The image is rotated the opposite way, so a 90 degree source is set to 270.
		      this.mainVideoLayer.setRotate(360-mediaInfo.vRotateAngle);
		   }
	}
	
	/**
	 * The AudioPad starts only together with the encoder, so audio mixing does not begin while the
	 * pad is paused.
	 */
	private void startEncoding(){
		encoder.start();
		if(this.audioPad!=null){
			audioPad.start();
		}
	}
	
    /**
     * 外界是否强制设置了跳过当前帧?
     * @return true: 跳过   false:没有跳过
     */
    private boolean shouldSkipFrame(){
    	// Both a draw pause and a record pause skip the whole frame step, including encoder
    	// draining.
    	if(isDrawPaused() || isRecordPaused()){
    		return true;
    	}else{
    		return false; 
    	}
    }
    
    /**
     * Uses the pts that updateLayerStates took from the main layer. Every layer is told that pts
     * before drawing, and a shader is built and destroyed around each frame.
     */
    private void drawVideoFrame(){
		 if(isDrawPaused()==false){
			long ptsUs=videoPtsUs;
			
		    if(ptsChecker.check(ptsUs)==false){  //检测到视频播放的PTS有问题, 不处理. 
		    	LSLog.w("WARNNING::  check video pts Error. ignore this frame");
		    	return;
		    }
		        //必须在gl上下文执行,否则报错.
                for(Layer layer2:(ArrayList<Layer>)drawLayers) {
             	   layer2.updatePts(ptsUs);
                }
				prepareFramePts(ptsUs);
				handleFramePts(ptsUs);
			
				//1, SHADER 为新建shader 
				if(LayerShader.buildLayer(0.f, 0.f, 0,0)==false) {  //当前线程开启shader. 
					notifyError(-105);
				}
			    synchronized (this) {
					if(encoder!=null){
						 for(Layer layer2:(ArrayList<Layer>)drawLayers) {
					       	 layer2.prepareFrame(); 
					       	 layer2.drawLayer();
			             }
			         }
				}
				LayerShader.destoryLayer();  //在画板线程销毁shader
			    //2,编码帧
				if(encoder!=null){
					encoder.encodeFrame(ptsUs);
				}
				notifyProgress(ptsUs);//回调给用户的. 
				
				// With durationUs 5,000,000, the first frame whose pts reaches 5,000,000 is still
				// encoded, and the loop exits afterwards.
				if(durationUs>0 && ptsUs >=durationUs){ 
					this.running=false;
				}
		 } 
	}
    
    private boolean hasPendingFrame;
    /**
     * Only the main video layer's pts drives videoPtsUs and hasPendingFrame; other video layers
     * are only read. MV and GIF layers advance their frames on every pass, whether or not a new
     * main frame arrived.
     */
    private void updateLayerStates() {
 	    for (Layer layer : (ArrayList<Layer>)drawLayers) {
 	    		if (layer instanceof VideoLayer2) {
 	    			VideoLayer2 featuredLayer = (VideoLayer2)layer;
 					long ptsUs = featuredLayer.getFramePts();
 					if (ptsUs >= 0) {
 						 //因为可以有多个视频, 我们采用主Layer的pts计数.
 						 if ( layer == mainVideoLayer ) {  
 							videoPtsUs=ptsUs;
 							hasPendingFrame = true;
 				        } 
 					}
 				}
 			 
 	    		 if (layer instanceof MVLayer){
 		    		((MVLayer)layer).updateFrame();
 		    	 }
 		    	 if(layer instanceof GifLayer){
 		    		((GifLayer)layer).updateFrame();
 		    	 }
 	    }
    }
   
    /**
     * Loops pollFrame on each video layer until it returns false.
     */
    private void drainVideoLayers() {
    	for (Layer layer : (ArrayList<Layer>)drawLayers) {
 	    	if (layer instanceof VideoLayer2) {
 	    		VideoLayer2 layerTmp=(VideoLayer2)layer;
 	    		while (layerTmp.pollFrame()){}
 	    	}
 	    }
    }
    
    /**
     * The returned flag reflects only the last non-main video layer in the list. Canvas layers are
     * redrawn on every call.
     */
    private boolean renderOverlayLayers(){
	    boolean changed = false; 
    	for (Layer layer : (ArrayList<Layer>)drawLayers) {
    		if(layer!=mainVideoLayer) {  //排除主Layer
    			if (layer instanceof VideoLayer2) {
		    		VideoLayer2 layerTmp=(VideoLayer2)layer; 
		    		changed=layerTmp.renderToFbo();
		    		layerTmp.finishRender();
		    	}
	    		if(layer instanceof CanvasLayer){
		    			((CanvasLayer) layer).drawCanvas(); 
		    	} 
    		}
    	}
    	return changed;
    }

    /**使用ffmepg的命令行, 合成音视频到新的输出路径上*/
    private static int muxAudioVideo(String videoPath, String podcastAudiPath, String newfile_path) {
       List command = new ArrayList();
       command.add("-i");
       command.add(podcastAudiPath);
       
       command.add("-i");
       command.add(videoPath);

       command.add("-map");
       command.add("0:a");
       command.add("-map");
       command.add("1:v");
       command.add("-acodec");
       command.add("copy");
       command.add("-vcodec");
       command.add("copy");
       command.add("-absf");
       command.add("aac_adtstoasc"); 
       
       command.add("-y");
       command.add(newfile_path);

       String[] cmds=new String[command.size()];
       for(int i=0;i<command.size();i++){
    	   cmds[i]=(String)command.get(i);
       }
     
       BoxVideoEditor vea=new BoxVideoEditor();
       return vea.executeVideoEditor(cmds);
	}
    
    
    /**使用ffmepg的命令行, 合成音视频到新的输出路径上, 时长限制为最后编码的pts.*/
    private int muxWithDuration(String videoPath, String podcastAudiPath, String newfile_path) {
     	
       List command = new ArrayList();
       command.add("-i");
       command.add(videoPath);
       
       command.add("-i");
       command.add(podcastAudiPath);

       if (lastPtsUs > 0) {
    	   float duration = (float)lastPtsUs/1000000.0f;
    	   if (duration > 1) {
    		   command.add("-t");
               command.add(String.valueOf(duration));
    	   }
       }
       
       command.add("-vcodec");
       command.add("copy");
       command.add("-acodec");
       command.add("copy");

       command.add("-y");
       command.add(newfile_path);

       String[] cmds=new String[command.size()];
       for(int i=0;i<command.size();i++){
    	   cmds[i]=(String)command.get(i);
       }
    
       BoxVideoEditor vea=new BoxVideoEditor();
       return vea.executeVideoEditor(cmds);
	}
}
