/*
 * Plays an AE composition through AeDrawableRenderer, either as a preview on a Surface paced to
 * the composition frame rate or as an export that encodes every frame into an MP4 and then muxes
 * in audio. startDrawPad and startExport each start a thread that runs run(), which reads size and
 * frame rate from the drawable and then picks a loop. The caller blocks in awaitSignal until that
 * loop reports prepared or fails. setSurface and setDrawable must both be called first, because
 * run returns at once if the surface is missing or invalid or no drawable is set, even for export.
 * Both loops get timestamps from nextFrameTimeUs, which derives them from frameCounter and
 * frameRate.
 */
package com.lansosdk.box;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.AeDrawable;

import java.util.ArrayList;
import java.util.List;

public class LSOAeTextRunnable extends DrawPad implements Runnable{
	/**
	 * Pairs with frameReady for the handshake; awaitSignal clears frameReady on waking, so each
	 * signal releases exactly one wait.
	 */
	private final Object renderLock = new Object();
    private volatile boolean frameReady = false;

	/**
	 * Result of the last start attempt, which startDrawPad returns after the handshake.
	 */
	private boolean prepared=false ;
	private boolean running = false;
	private boolean cancelled=false;
	
	private int width=0;
	private int height=0;
	private int bitrate=0;
	/**
	 * Index used by nextFrameTimeUs to derive each timestamp; the export loop resets it to 0
	 * before it starts.
	 */
	private long frameCounter=0; //用于表示帧序列
	
	private int frameRate=0;
	
	private long durationCacheUs=0;
    /**
     * Replaced in run by 1000 / frameRate once the composition frame rate is known.
     */
    private long frameIntervalMs = 1000 / 25; /** frame interval in milliseconds, default to 25fps */
	
	private EglWindowSurface eglWindowSurface;
	private EglCore eglCore;
    private  Surface outputSurface=null;
    
    private MediaPlayer audioPlayer;
    private String audioPath=null;
    private String extraAudioPath=null;
    
    
    private float audioVolume=1.0f;
    private float extraAudioVolume=1.0f;
    
    private AeDrawableRenderer renderer;
    
    
    private  String tempAudioPath;
    
	/**
	 * Guards currentFrame, which the loops increment and getCurrentFrame reads from other threads.
	 */
	private final Object countLock = new Object();
	private int currentFrame = 0;
	private long lastTimestamp = 0;
	private boolean exportMode;
	
	private AeDrawable aeDrawable;
	/**
	 * Kept so that the export loop can rebuild the renderer with the same layers.
	 */
	private  List textLayers;
	
	
	private AudioPad audioPad=null;
	
	public String exportDstPath; //最终视频输出路径
    private VideoEncoder encoder;
    private String tempVideoPath=null;
    private boolean exporting=false;
    /**
     * encodedFrames counts drains that returned 0 or more; submittedFrames counts frames handed to
     * encodeFrame.
     */
    private int encodedFrames;
    private int submittedFrames;

    private boolean loopFinished=false;
    private boolean audioDone=false;
    
    
    /**
     * -1 means not yet computed; getDurationUS fills it on first use.
     */
    private long durationUs=-1;
    private long startTimeUs = -1, lastRenderUs = -1;
    
	public LSOAeTextRunnable(Context context) {
		super(context);
	}
    
	@Override
	public void updateDrawPadSize(int newWidth, int newHeight)
    {
        width=newWidth;
        height=newHeight;
    }

    public void setSurface(Surface surface) {
    	this.outputSurface=surface;
    }
    
  public void setDrawable(LSOAeDrawable drawable,List layers){
	 
	// The preview renderer is sized from the drawable's JSON dimensions; export later builds a new
	// renderer from the composition size.
	renderer=new AeDrawableRenderer(drawable.getAeDrawable(),drawable.getJsonWidth(),drawable.getJsonHeight(),layers);
	aeDrawable=drawable.getAeDrawable();
    textLayers = layers;
  }

    /** 预览要使用的启动函数.
     * 
     *@return true表示 运行成功
     *   <br>false运行失败.
     */
    @Override
    public boolean startDrawPad()
    {
        // Starts a preview: a new thread runs run() with exportMode false, and this call returns
        // prepared once the preview loop has signalled.
        if (!running) {
        	exportMode=false;
        	synchronized (renderLock) {
        		frameReady = false;
        	}
            new Thread(this).start();
            awaitSignal();
        }
        return prepared;
    }
    /**
     * 生成视频时使用的启动函数<br>
     * 本函数会将当前的图片帧+音频合成到一个mp4文件中.<br>
     * 用户可以使用{@link #startDrawPad()}函数测试预览效果, 当觉得效果ok时,再使用本函数合成mp4.
     * @param dstPath 设置合成视频的输出路径.
     */
    public void startExport(String dstPath) {
    	
    	// A null path keeps any path set earlier.
    	if(dstPath!=null) exportDstPath=dstPath;
    	
    	// While a preview is running, this only switches the mode and stops the preview loop
    	// without waiting; after its cleanup, the preview loop runs the export on the same thread.
    	if(running){ 
    		exportMode=true;
    		running=false;
    	}else{  
    		exportMode=true;
    		running=false;
    		synchronized (renderLock) {
    			frameReady = false;
    		}
    		// Otherwise a new thread runs the export, and this returns once the export has
    		// signalled prepared or failure.
    		new Thread(this).start();
            awaitSignal();
    	}
	}
    /**
     * 是否处于制作模式
     * @return true表示处于制作模式
     */
	public boolean isExportMode() {
		return exportMode;
	}

	
    public void addAudioPath(String newPath){
        // The path is stored only if the file exists; otherwise the previous audio path stays.
        if(FileUtils.fileExist(newPath)){
            audioPath=newPath;
        }
    }

    /**
     * Stores both paths and their volumes without checking the files; the export loop mixes them.
     */
    public void addAudioPath(String mainPath, float path1Value, String minorPath,float path2Value) {
		audioPath=mainPath;
		extraAudioPath=minorPath;
		audioVolume=path1Value;
		extraAudioVolume=path2Value;
	}

 
	@Override
	public void run() {
		//configure surface for OpenGL
		if (outputSurface == null || !outputSurface.isValid()
				|| aeDrawable == null) { // we have to ensure that call to
											// run() view's been attached to
											// window
			sendSignal();
			return;
		}

		// init configurations
		width = aeDrawable.getCompositionWidth();
		height = aeDrawable.getCompositionHeight();
		// may be 0. 浮点值, 四舍五入
		frameRate = (int) (aeDrawable.getComposition().getFrameRate() + 0.5f);
		
		  super.updateDrawPadSize(width,height); 
		
	    if(frameRate==0){ 
	    	LSOLog.w("enc frame rate is 0; setting to 15");
	        frameRate = 15;   // must be non-zero/i.e. invalid configuration.
	    }
	        
	    // frame interval in milliseconds. 帧间隔,毫秒数.
	    frameIntervalMs = 1000 / frameRate;
	    
	    // The default bitrate is derived from the composition's pixel count.
	    bitrate=TimeUtil.maxBitrate(width*height,bitrate); //默认码率.
		try {
			// The MediaPlayer is used only for preview playback; export handles audio through
			// muxing.
			if (audioPath != null && !exportMode) {
				audioPlayer = new MediaPlayer();
				audioPlayer.setDataSource(audioPath);
				audioPlayer.prepare();
			}
			cancelled = false;
			if (exportMode)
				runExportLoop();
			else
				runPreviewLoop();

		}catch(Exception e) {
			// On any failure this reports -101, shuts down the shader state, releases the player
			// and the EGL objects, and wakes the waiting caller.
			LSOLog.e("DrawPad run is error!!!", e);
	        notifyError(-101);
			LayerShader.shutdown();
			
			 if (audioPlayer != null) {
                 audioPlayer.release();
                 audioPlayer = null;
             }

             if (eglWindowSurface != null) {  // may be null if error release
                 eglWindowSurface.release();
                 eglWindowSurface = null;
             }
             if (eglCore != null) {   // may be null if error release
                 eglCore.release();
                 eglCore = null;
             }
            running = false;
			e.printStackTrace();
			sendSignal();
		}
	
	}
	
    

	/**
	 * Draws the composition to the window surface, sleeping between frames to hold roughly
	 * frameIntervalMs per frame. After the loop it tears down EGL and audio, and it runs the
	 * export here as well if startExport switched the mode in the meantime.
	 */
	private void runPreviewLoop() throws Exception{
		
		eglCore = new EglCore(1); 

        if (outputSurface != null) {
            eglWindowSurface = new EglWindowSurface(eglCore, outputSurface);  //关联.
            // 需要之前配置是否有错误.
            prepared = eglWindowSurface.create();
            if (!prepared) {
          
                if (eglCore != null) { // may be null if error release
                    eglCore.release();
                    eglCore = null;
                }     
                sendSignal();
            }
        }

        // Binds the window surface's context to this thread before any GL setup.
        eglWindowSurface.makeCurrent(); /** 默认就设为view的上下文*/
        
        // 设置原始的宽高.
        GlViewport.set(width, height);
        GlViewport.apply();
        LayerShader.init();
        
        renderer.prepare();
        renderer.preparePreview();
        // Draws the composition scaled to the pad size set in run via updateDrawPadSize.
        renderer.setScaledValue(padWidth,padHeight); //设置最终输出的尺寸.
        
		// start audio and video playback
		if (audioPlayer != null)
			audioPlayer.start();
		// running and prepared are both set before sendSignal, so startDrawPad returns true.
		running = true;
		prepared =true; 
		sendSignal();
		
    	long lastFrameCostUs=0;
    	currentFrame=0;
		while (!renderer.isFinished() && running) {
			long readyUs = TimeUtil.nowMillis();
            long nextUs = nextFrameTimeUs(); //不断更换帧时间
            long delta = TimeUtil.nowMillis()-readyUs;

            // The sleep is the interval minus the time spent advancing and the last frame's render
            // cost, with a further 2 ms margin and a floor of 0. For example, 33 - 3 - 10 = 20,
            // which becomes an 18 ms sleep. All three values come from TimeUtil.nowMillis.
            int timeOut=(int) (frameIntervalMs-delta-lastFrameCostUs);
            if(timeOut-2>0) timeOut-=2;
            else timeOut=0;
            TimeUtil.sleepMillis( timeOut);

            long beginUs = TimeUtil.nowMillis();
			renderFrame(nextUs);
            // The timestamp is multiplied by 1000 for the surface's presentation time.
            eglWindowSurface.setPresentationTime(nextUs*1000);//设置显示时间戳.
            eglWindowSurface.swapBuffers();
            
            lastFrameCostUs = TimeUtil.nowMillis() - beginUs;
     		synchronized (countLock) {
     			currentFrame++;
     		}
		}

		if (eglWindowSurface != null) {
			eglWindowSurface.release();
			eglWindowSurface = null;
		}
		if (eglCore != null) {
			eglCore.release();
			eglCore = null;
		}
		running = false;
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        
        renderer.release();
        // Set when startExport stopped a running preview; the export then runs on this thread
        // before the finished callback.
        if(exportMode){ 
        	runExportLoop();
        }
        super.release();
        deleteTempFiles();   
        if(!cancelled){
        	notifyRecordFinished();
        }
        
        sendSignal();
		
	}
    /**
     * Encodes every composition frame from frame 0 into muxerPath, then muxes audio into
     * exportDstPath when there is any. The waiter is signalled once after encoder setup and again
     * at the end.
     */
    private  void runExportLoop() throws Exception{
    	
    	// Without a destination, nothing is encoded; prepared is false and the waiter is woken.
    	if(exportDstPath==null){ 
    		prepared=false;
    		sendSignal();   //通知preview
    		return ;
    	}
    	//主音频不是m4a文件,或者有第二个音频时,先合成音频.
    	if(this.audioPath==null || !this.audioPath.endsWith(".m4a") || extraAudioPath!=null){
    		
    		// --------------------生成音频---------------------
    		tempAudioPath=FileUtils.createTempPath();
        	audioPad=new AudioPad();
        	AudioLayer mainLayer=audioPad.addFileLayer(audioPath);
        	if(mainLayer!=null)
        	mainLayer.setVolume(audioVolume);
        	if(extraAudioPath!=null)
        	audioPad.addPcmLayer(extraAudioPath).setVolume(extraAudioVolume);
        	audioPad.start();
    	}
    	
		// The encoder is created after the optional audio mix has been started.
		encoder = new VideoEncoder();
        encoder.init();
        //2:生成无音频的视频.
        String muxerPath=exportDstPath;
        // When there is an audio path, the video goes to a temporary file first so that audio can
        // be muxed into the final path.
        if(audioPath!=null){ 
        	tempVideoPath=FileUtils.createTempPath();
        	muxerPath=tempVideoPath;
        }
        boolean isok=encoder.setup(padWidth, padHeight, bitrate, frameRate, muxerPath);
        if(!isok){ 
       	 prepared=false;
    		 sendSignal();   //通知preview
            return ;
           }
        encoder.makeCurrent();
        encoder.start();
        prepared=true;
        sendSignal();
        // Rewinds to frame 0 and rebuilds the renderer at composition size, drawing scaled to the
        // pad size set for the encoder.
        aeDrawable.setFrame(0);//确保从第一帧开始.
        renderer=new AeDrawableRenderer(aeDrawable, aeDrawable.getCompositionWidth(), aeDrawable.getCompositionHeight(), textLayers);
        GlViewport.set(padWidth, padHeight);
        GlViewport.apply();
        renderer.prepare();
 		renderer.setScaledValue(padWidth, padHeight);//生产模式,最终宽高.
 		frameCounter=0;
 		exporting=true;
 		submittedFrames=0;
 		encodedFrames=0;
 		// cancelDrawPad can end this loop early by clearing exporting; the encoder is drained
 		// before and after each render so that finished output is collected.
 		while(!renderer.isFinished()&& exporting){
 			long nextUs = nextFrameTimeUs(); //不断更换帧时间
 			countEncodedFrame();
 			renderFrame(nextUs);
 			// Each frame is reported and then submitted with the same microsecond timestamp
 			// produced by nextFrameTimeUs.
 			if(encoder!=null){ 
 				submittedFrames++;
 				
 				  notifyProgress(nextUs);
                  encoder.encodeFrame(nextUs);
 			}
 			countEncodedFrame();
 			synchronized (countLock) {
 				currentFrame++;
 			}
 		}
 		
        //视频渲染完成,
	 	if(encoder!=null)  //此处需要彻底结束. 
	     	encoder.signalEndOfStream();
	     
	     exporting=false;
	     
	     renderer.release();
	     
	     if(encoder!=null  ){
         	 encoder.release();
         	 encoder=null;
         }

	     // The mixed audio saved by AudioPad is muxed when it exists and a temporary video was
	     // written; otherwise an .m4a main audio is muxed directly.
	     if(audioPad!=null && tempVideoPath!=null){ 
	    	    tempAudioPath=audioPad.saveWav();
	    	    mergeAudioVideo(tempVideoPath, tempAudioPath, exportDstPath);
	     }else if(audioPath!=null && audioPath.endsWith(".m4a")){
	            mergeAudioVideo(tempVideoPath,audioPath,exportDstPath);
	            FileUtils.deleteFile(tempVideoPath);
	     }
        // Both temporary files are deleted after muxing.
        FileUtils.deleteFile(tempVideoPath);
        FileUtils.deleteFile(tempAudioPath);
	    
        if(!cancelled){
        	notifyRecordFinished();
        }
        sendSignal();
	}
    /**
     * A drain result of 0 or more counts as one encoded frame.
     */
    private void countEncodedFrame() {  //检查编码器是否输出了数据.
        if (encoder != null) {
            if(encoder.drainEncoder()>=0){
                 encodedFrames++;
             }
          }
     }
    /**
     * Returns -1 once the renderer is finished; otherwise it advances one frame. For example,
     * frameCounter 45 at 30 fps gives 45*1000000/30 = 1500000 µs.
     */
    private long nextFrameTimeUs() {
    	  long nextUs = -1;
    	  
	        if (!renderer.isFinished()) {
	        	 renderer.advanceFrame();
	             nextUs=((frameCounter) * ( 1000000))/frameRate;
	             frameCounter++; 
	        }

	        return nextUs;
    }
    /**
     * Reports -105 and draws nothing if the shader check fails; otherwise it updates and draws the
     * renderer, flushes, and reports progress.
     */
    private void renderFrame(long timeUs) {
    	
    	 if (!LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 3))
         {
             notifyError(-105);
             return;
         }
         renderer.updateFrame(timeUs);
         renderer.draw();
        
         LayerShader.flushLayers();  
         
         notifyProgress(timeUs);
    }


    /** * 获取当前AeDrawable的播放时间. 单位微妙. 
     * */ 	
    public long getDurationUS() {
    	// The composition duration is multiplied by 1000, then cached so that later calls skip the
    	// renderer.
    	if(durationUs==-1){ 
    		durationUs=renderer.getAeComposition().getDuration()*1000; //毫秒.
    	}
        return durationUs;
    }
    @Override
    public void stopDrawPad() {
		releaseDrawPad();
	}
    @Override
    public void releaseDrawPad() {
    	// When running, this stops the loop and blocks until the render thread sends its final
    	// signal.
    	if (running) {
			running = false;
			awaitSignal();
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer=null;
		}
		running = false;
	}
    /**
     * 取消当前AeDrawable的制作,取消后释放所有资源.<br>
     * 该函数必须在当前DrawPad处于运行状态{@link #isRunning()}时,才能生效.<br>
     */
    public void cancelDrawPad(){
        // While running, it stops the loop and waits for it. During an export started straight
        // from startExport, it only clears exporting, and the export loop stops at its next check
        // without waiting here.
        if(running){
        	running=false;
            cancelled=true;
            
            awaitSignal();
        }else if(exporting){
        	exporting=false;
        	cancelled=true;
        }
        
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer=null;
		}
		running = false;
    }
    
	public int getCurrentFrame() {
		synchronized (countLock) {
			return currentFrame;
		}
	}
	public boolean isRunning(){
        return running;
    }
   
    
    /**
     * Unlike a plain wait, this clears frameReady on waking, so the next wait needs a new signal;
     * interrupts are ignored.
     */
    private void awaitSignal() {
		synchronized (renderLock) {
			while (!frameReady) {
				try {
					renderLock.wait();
				} catch (InterruptedException ie) {
				}
			}
			frameReady = false;
		}
	}

	/**
	 * Wakes one thread blocked in awaitSignal.
	 */
	private void sendSignal() {
		synchronized (renderLock) {
			frameReady = true;
			renderLock.notify();
		}
	}
	 
   /**
    * Builds command-line arguments that take the video and audio inputs, copy both streams without
    * re-encoding and overwrite dstFile. It returns whatever BoxVideoEditor.executeVideoEditor
    * returns.
    */
   private   static int mergeAudioVideo(String videofile,String  sourceAudioFile,String dstFile) {
	   List command=new ArrayList();
        command.add("-i");
        command.add(videofile);
        command.add("-i");
        command.add(sourceAudioFile); 
        command.add("-vcodec");
        command.add("copy");
        command.add("-acodec");
        command.add("copy");
        command.add("-y");
        command.add(dstFile);
        
       
       //List 转换为String[]
       String[] commands = new String[command.size()];
       for (int i=0;i<command.size();i++){
           commands[i] = (String) command.get(i);
       }
     	
        BoxVideoEditor vp= new BoxVideoEditor();
        return vp.executeVideoEditor(commands);
   }
    
      @Override
    public void finalize() {
        release();
    } 
}
