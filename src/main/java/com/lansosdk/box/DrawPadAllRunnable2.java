/*
 * Renders a set of timed layers into an encoded video file on a dedicated worker thread, then
 * optionally merges a mixed audio track into the result. setup() starts the worker and blocks on a
 * monitor handshake until the encoder is ready or has failed. The worker then idles, applying
 * queued layer changes, until start() clears keepRunning. The frame loop advances a timestamp by a
 * fixed step derived from the frame rate, draws every layer into the encoder's GL context and
 * encodes each frame until the timestamp passes the total duration or running is cleared. Other
 * threads never touch layers directly: additions, removals and reorders are queued under locks and
 * applied by the worker between frames. At the end the worker releases the encoder and all layers,
 * then either deletes the output when cancelled or reports a file path through the listener
 * callbacks.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES32;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 合成器:
 * 把添加进来的各个图层逐帧绘制并编码, 输出mp4.
 */

public class DrawPadAllRunnable2 extends ListenerFeedback implements Runnable {
	/**
	 * Guards the three reorder slots (pendingBackLayer, pendingFrontLayer, pendingPositionChange),
	 * which caller threads fill and the worker empties in applyPendingChanges.
	 */
	private Object layerLock = new Object();
	   /**
	    * Monitor for the setup/cancel handshake: the caller blocks in waitForSignal and the worker
	    * releases it through signalWaiter.
	    */
	   private final Object signalMonitor = new Object();

	 // 在等待事件,信号灯, 防止设置fbo前无效的标志.
	    private volatile boolean signaled = false;
	    
	/**
	 * 0 means unset, in which case run() derives a bitrate from the pixel count; setEncodeBitrate
	 * changes it only while the worker is not running.
	 */
	private int encodeBitrate=0;// 编码码率.
	/**
	 * 0 means unset. After the idle phase run() may replace 0 with the average rate of the added
	 * video layers; if it is still 0, timestamps are spaced at 25 fps.
	 */
	private int frameRate=0;
	
	private VideoEncoder encoder;  //编码器.
	
	  
	    /**
	     * True once the encoder has been set up; start() returns it, and the exception path clears
	     * it.
	     */
	    private boolean started = false;
	/**
	 * Layers added from threads other than the worker; its own monitor guards it, and the worker
	 * prepares them and moves them into layers.
	 */
	private ArrayList<Layer> pendingLayers;
	/**
	 * Layers queued for removal; its monitor also guards removeAllPending.
	 */
	private ArrayList<Layer> removedLayers;
	private boolean removeAllPending;
	
	/**
	 * Each of these is a single slot, so a second bringToBack or bringToFront made before the
	 * worker applies the first one replaces it.
	 */
	private Layer pendingBackLayer=null;
	private Layer pendingFrontLayer=null;
	/**
	 * Only one reorder can wait at a time; changeLayerPosition and swapTwoLayerPosition drop new
	 * requests while this is non-null.
	 */
	private LayerPositionChange pendingPositionChange=null;
	
	
	/**
	 * True from successful encoder setup until the frame loop ends; clearing it from cancel() ends
	 * both the idle loop and the frame loop.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set at the start of run(); isWorkerThread compares against it to decide whether a new layer
     * can be prepared at once or must be queued.
     */
    private Thread workerThread;
	private Context context;
   
	/**
	 * In microseconds, since the frame loop compares it directly with presentationTimeUs.
	 */
	private long duration;// 合成的总时长.
	private int width;
	private int height;
	
	/**
	 * Number of frames rendered so far; the next presentation timestamp is computed from it.
	 */
	private long frameCount=0;
	/**
	 * File the encoder writes to; it is deleted on cancel, on failure, or after a successful audio
	 * merge.
	 */
	private String encodedVideoPath; // 默认的初始视频.
	/**
	 * Receives the audio of added video, MV and audio layers, on top of the silence layer added in
	 * the constructor.
	 */
	private AudioEncodePad audioMixer;
	
	/**
	 * Set from audioMixer.start() when the idle phase ends; only then does the finished run
	 * attempt an audio merge.
	 */
	private boolean needsAudioMerge=false; // 是否需要合并音频.
	/**
	 * Set by cancel(), by an encoder error state or by a failed layer check in renderFrame; makes
	 * the worker delete the output instead of reporting it.
	 */
	private boolean cancelled=false;  // 是否是被取消的
	
	/**
	 * Set after an exception in run(); cancel() then returns immediately.
	 */
	private AtomicBoolean failed = new AtomicBoolean(false);
	
	
	 /* 图层list*/
    private ArrayList<Layer> layers = new ArrayList<Layer>();
    /**
     * 为true, 则会对pad的宽高做对齐处理
     */
    private boolean checkDrawPadSize=true;
    /**
	 * 标记是否没有渲染过.
	 */
	private boolean noFrameRendered=true;
    /**
     * Keeps the worker in its idle phase; start() clears it so frame rendering can begin.
     */
    private boolean keepRunning=true;
	/**
	 * 多个视频中, 设定的帧率, 求合, 平均.
	 */
	private int frameRateSum=0;
	/**
	 * frameRateSum and frameRateCount collect the rates of added video layers that lie between 20
	 * and 31 fps, e.g. 24 and 30 give 54/2 = 27 by integer division.
	 */
	private int frameRateCount=0;
	/**
	 * time is the total duration in microseconds. width and height are kept as passed here and may
	 * be aligned later in run().
	 */
	public DrawPadAllRunnable2(Context ctx, int vwidth, int vheight, long time)
	{
		    // totalDuration is not declared in this class, so it is an inherited field; it
		    // receives the same value as duration.
		    totalDuration=time;
		    this.context=ctx;
	        this.width=vwidth;
	        this.height=vheight;
	       
	        // The mixer gets a silence layer of the full duration before any real audio is added
	        // to it.
	        audioMixer = new AudioEncodePad();
	        // 用以存放传递进来的所有视频的音频数据 
	        audioMixer.addSilenceLayer(time);
	    
	        removedLayers=new ArrayList<Layer>();
	        pendingLayers=new ArrayList<Layer>();

	        this.duration=time;
	}
	
	
	public void setFrameRate(int rate)
	{
		// Values outside 15..60 are ignored silently, e.g. 10 or 120 leave the previous value in
		// place.
		if(rate<=60 && rate >=15)
		frameRate=rate;
	}
	
	// 设置编码的码率
	public void setEncodeBitrate(int bps)
	{
		// Once running, the encoder is already configured, so a later bitrate would have no effect
		// and is dropped.
		if(!this.running.get())
		{
		     this.encodeBitrate=bps;
		}
	}
	
	 private boolean isWorkerThread()
	    {
	        return (Thread.currentThread() == workerThread);
	    }
	 
	 /**
	  * 启动线程.
	  */
	public void setup(){
		// Blocks the caller until the worker signals, which it does on a too-small size, on
		// encoder setup failure, on success or on an exception; check isRunning() afterwards.
		// signaled is cleared before the thread starts so only this run's signal releases the
		// wait.
		if(!this.running.get()){
		keepRunning=true;
			signaled = false;
			new Thread(this).start();
			waitForSignal();
		}
	}
	
	/**
	 * 开始合成..  从Idle变为Running
	 */
	public boolean start(){
		// Clearing keepRunning ends the worker's idle loop and starts frame rendering; if setup
		// failed, running is false and this only returns false.
		if(this.running.get()){
		      this.keepRunning=false;
		}
		return started;
	}
	/**
	 * 取消合成, 会释放encoder等一系列内容
	 */
	public void cancel() {
		// After a failed run the worker has already cleaned up and exited, so there is nothing to
		// wait for.
		if(failed.get()){
			return;
		}
		 // signaled is cleared before running is cleared, so the wait below is released only by
		 // the worker's final signal, sent after it has released the encoder and deleted the
		 // output; cancel() therefore blocks until teardown is done.
		 if(running.get())
		    {
			 cancelled=true;
			 signaled = false;
		     this.running.set(false);
		     waitForSignal();
		    }
		 this.running.set(false);
    }
	@Override
	public void release(){
		// Release is the same as cancel, including the wait for the worker to finish.
		cancel();
	}
	
	 /**
	  * Callers clear signaled before they set the worker going, so a signal sent before this call
	  * is kept.
	  */
	 private void waitForSignal(){
	    	
	        synchronized (signalMonitor) {
	            // The loop re-checks the flag to survive spurious wakeups; interrupts are
	            // swallowed and the wait continues.
	            while (!signaled) {
	                try {
	                   signalMonitor.wait();
	                } catch (InterruptedException e) { /* empty */ }
	            }
	        }
	    } ;
	    
	  private void signalWaiter() {
	        synchronized (signalMonitor) {
	            // The flag is set under the monitor before notify, so a caller that has not yet
	            // reached wait() still sees it and does not block.
	            signaled = true;
	            signalMonitor.notify();
	        }
	    }; 
	
	@Override
	public void run() {
		try{
		
		if(checkDrawPadSize){
			// Aligned before the encoder is set up and before setup() returns, so layers added
			// after setup() see the aligned size.
			this.width=TimeUtil.alignTo16(width);
			this.height=TimeUtil.alignTo16(height);
		}
		// Minimum area is 102400 pixels: 320x320 passes, 320x240 (76800) fails with event 1206 and
		// running stays false.
		if(this.height*this.width < 102400){
			LSOLog.e("分辨率过低, 抛出错误");
			sendEventCode(1206);
			signalWaiter();
			return;
		}
		
		// Recorded only after the size check, so isWorkerThread is false during a rejected run.
		workerThread = Thread.currentThread();
		 if(encodeBitrate ==0){
	        	encodeBitrate=TimeUtil.bitrateForPixels(width*height);
	        }
	        
	        encoder=new VideoEncoder();
	        encoder.init();
	    	encodedVideoPath=FileUtils.createVideoPath();
	        // The encoder is configured with the user rate or 25; the averaged rate computed later
	        // changes only the spacing of timestamps, not this setting.
	        int frame=frameRate; // 因为是多个视频合成,所以没法统一帧率.暂时使用25fps的.
	        if(frame==0){
	        	frame=25;
	        }
	        
	        // On failure the caller is released with started and running both false.
	        started=encoder.setup(width, height, encodeBitrate, frame, encodedVideoPath);
	        if(!started){
	        	signalWaiter();
	        	return;
	        }
    		TimeUtil.logRunning(this.getClass().getName());
    	
	        // The encoder's GL context becomes current on this thread, so every layer prepare and
	        // draw must happen here; this is why other threads queue their changes.
	        encoder.makeCurrent();
	        
		    // 设置背景色
		    GlUtils.clearColor(bgRed,bgGreen, bgBlue, bgAlpha);
		    GlUtils.clear(GLES32.GL_COLOR_BUFFER_BIT); //使用此背景色进行刷屏.
		
		
		    // running is set before the signal so the caller of setup() sees isRunning() true on
		    // return and addVideoLayer passes its running check.
		    this.running.set(true);
		    started=true;
		    
		    signalWaiter();
		    
	    	
	    	// 下面开始绘制每一帧.
		    GlViewport.set(width, height);
		    GlUtils.clearColor(bgRed,bgGreen, bgBlue, bgAlpha);
		    GlUtils.clear(GLES32.GL_COLOR_BUFFER_BIT); //使用此背景色进行刷屏.
		
		    LayerShader.init();
		    
		    long presentationTimeUs = 0;

		    // Idle phase: nothing is encoded, and the worker keeps applying queued additions,
		    // removals and reorders without sleeping until start() or cancel().
		    while (this.keepRunning  && this.running.get()){
		    	
		    	this.updateLayers();
		    	this.applyPendingChanges();	
		    }
		    if(audioMixer!=null){
		        // Started only after the idle phase, once the layers added before start() have
		        // registered their audio; the result decides whether a merge is attempted.
		        this.needsAudioMerge=audioMixer.start();
		    }
		    if(this.running.get()){
		    	if(this.encoder!=null){  //主动停止.
		    		if(this.encoder.isStarted()){
		    			this.encoder.signalEndOfStream();
		    		}
		    	}
		    }
		   
		    this.frameCount=0;
		    // Averaging applies only when no rate was set by the user, e.g. layers at 25 and 30
		    // fps give 27.
		    if(this.frameRateSum>0 && this.frameRateCount >0 && this.frameRate ==0){
		    	// 没有设置帧率才需要,如果设置了帧率, 用户设定的值优先.
		    	this.frameRate=this.frameRateSum/this.frameRateCount;
		    	
		    	LSOLog.d("set DrawPadAllExecute2 frame rate is :" + this.frameRate);
		    }
		    
		    
		    
		    // Frames are rendered for timestamps from 0 up to and including duration: at 25 fps
		    // and a duration of 1,000,000 µs that is 26 frames, the last at exactly 1,000,000.
		    while (this.running.get() && presentationTimeUs <= this.duration) {
		    	
		    	this.updateLayers();
		    	
		    	this.applyPendingChanges();	
		    		// While no layer exists the timestamp does not advance, so the loop waits for
		    		// a layer or for cancel().
		    		if(this.layers.size()>0){  // release/addVideoLayer 的操作, 都在render之外.
		    			
		    			this.updateMvLayers(); // 更新mv的顶点.
		    			
		    			this.renderFrame(presentationTimeUs);
		    			
		    	
		    		if(this.encoder!=null){
		    			// The encoder state is checked only after the first frame has been
		    			// encoded; state -2 ends the run as a cancellation with event 1200, so the
		    			// output is deleted.
		    			if(!this.noFrameRendered){
		    		     if(this.encoder.getEncodeState()==-2){
					        sendEventCode(1200);
					        this.running.set(false);
							this.cancelled=true;
		    		     }
		    			}
		    		}
		    		this.frameCount=this.frameCount+1;
		    		if(this.frameRate != 0){
				    	 // The 1000000L literal keeps the product in long arithmetic; e.g. at 30
				    	 // fps frame 3 maps to 100,000 µs.
				    	 presentationTimeUs=this.frameCount*1000000L/this.frameRate;
				     }else{
				    	 presentationTimeUs=this.frameCount*1000000L/25; //默认以25fps写入.
				     }
		    	 }else{
		    		 TimeUtil.sleepMillis(2);// 延时2毫秒.
		    		 if(layers.size()==0){
		    			 emptyFrameCount++;
		    			 // With integer division this holds while emptyFrameCount is below 2000,
		    			 // so the warning is logged on each of the first 1999 empty waits and not
		    			 // after.
		    			 if(emptyFrameCount/2000==0){
		    			     LSOLog.w("drawPad container is not Run.  no layer..");
		    			 }
		    		 }
		    		
		    	 }
		    	 
		    }
		    // Teardown order: shader shutdown, encoder stop, layer release, then encoder release
		    // and clearing of the reference.
		    LayerShader.shutdown();
		    
		    if(this.encoder!=null)
		     this.encoder.stop();    // 停止filter.
		    this.releaseLayers();
		    if(this.encoder!=null){
		    	this.encoder.release();       //停止runnnable.
		    	this.encoder=null;
		    }
		    
		   
		   
		   this.running.set(false);
		   
		   // A cancelled run reports no path; the encoded file is removed, and the mixer is
		   // released only if it was started.
		   if(this.cancelled){
			 FileUtils.deleteFile(this.encodedVideoPath);
			 if(this.needsAudioMerge){
				 if(this.audioMixer!=null){
					 this.audioMixer.release();
					 this.audioMixer=null;
					 this.needsAudioMerge=false;
				 }
			 }
		   }else{
	    	 // The merged file replaces the silent video only when the merge succeeds; if the
	    	 // audio file is missing or the merge fails, the silent video path is reported
	    	 // instead.
	    	 if(this.needsAudioMerge){
	    		 String audioFile=this.audioMixer.getOutputPath();
	    		 String mixFile=FileUtils.createVideoPath();
	    		 if(FileUtils.fileExist(audioFile)){
	    			 if(mergeAudioVideo(this.encodedVideoPath,audioFile,mixFile)){
	    				 FileUtils.deleteFile(this.encodedVideoPath);
	    				 this.sendOutputPath(mixFile);  
	    			 }else{ // 融合失败.
	    				 this.sendOutputPath(this.encodedVideoPath);  //返回的还是这些.
	    			 }
	    		 }else{  // 音频文件错误.
	    			 this.sendOutputPath(this.encodedVideoPath);    // 合成的无声音.
	    		 }
	    		
	    	 }else{
	    		 // 不需要合成音频的话, 把这个path 回调出来.
		    	 this.sendOutputPath(this.encodedVideoPath);    // 合成的无声音.
	    	 }
	    	
		   }
		   TimeUtil.logCompleted(this.getClass().getName());
		   // This final signal is what releases a caller blocked in cancel().
		   signalWaiter();
		   
	}catch(Exception e){ 
		// Failure path: releases what exists, deletes the partial output, reports event 1200 and
		// releases any waiter, then marks the runnable as failed.
		LSOLog.e("DrawPadAllRunnable2 run is error!!!",e);
		LayerShader.shutdown();
	    
	    this.releaseLayers();
	    	try{
	    	  if(this.encoder!=null){
	    		 this.encoder.release();       //停止runnnable.
	    		 this.encoder=null;
	    	  }
	    	}catch(Exception e1){
	    		e1.printStackTrace();
	    	}
	    FileUtils.deleteFile(this.encodedVideoPath);
	   this.running.set(false);
	   started=false;
	   sendEventCode(1200); 
	   signalWaiter();
	   e.printStackTrace();
	   failed.set(true);
	   TimeUtil.sleepMillis(20);// delay 20ms, 以免继续执行.
	   return;
	}
	}
	
	 /**
	  * Applied on the worker's next pass: the layer moves to index 0, which is drawn first and so
	  * ends up beneath all others; ignored if the layer is not in the list by then.
	  */
	 public void bringToBack(Layer layer)
	 {
		 synchronized (layerLock) {
			pendingBackLayer=layer;
		}
	 }
	 /**
	  * Applied on the worker's next pass: the layer moves to the end of the list, which is drawn
	  * last and so ends up on top.
	  */
	 public void bringToFront(Layer layer){
		 synchronized (layerLock) {
			 pendingFrontLayer=layer;
		}
	 }
	 
	 /**
	  * Applied only if the layer is present and index is below the current layer count; otherwise
	  * the worker logs an error and drops the request.
	  */
	 public void changeLayerPosition(Layer layer, int index)
	    {
		 synchronized (layerLock) {
			 if(pendingPositionChange==null){
				 pendingPositionChange=new LayerPositionChange(layer,index);
			 }
		}
	    }
	  /**
	   * Applied only if both layers are present when the worker processes the request.
	   */
	  public void swapTwoLayerPosition(Layer a, Layer b)
	    {
		  synchronized (layerLock) {
			  if(pendingPositionChange==null){
				  pendingPositionChange=new LayerPositionChange(a,b);
			  }
		}
	    }
	    
	/**
	 * Duplicates are ignored; a new layer is appended, so it is drawn above the existing ones.
	 */
	private void addLayerInternal(Layer layer) {
		synchronized (layers){
		if (!layers.contains(layer))
		{
		    layers.add(layer);
		    
		    updateLayerIndices();
		}
		}
	}
	/**
	 * Each layer's index equals its list position; it is recomputed after every structural change
	 * while the layers lock is held.
	 */
	private void updateLayerIndices() {
		for (int i=0; i<layers.size(); i++)
		{
			Layer layer = layers.get(i);
		    layer.setIndexLayerInDrawPad(i);
		}
	}
	
	/**
	 * Shared pattern of the add methods: on the worker the layer is prepared and inserted at once,
	 * otherwise it is queued for applyPendingChanges, so the returned layer may not yet be in the
	 * list.
	 */
	public BitmapLayer addBitmapLayer(Bitmap bmp, long start,long end){
	    if (bmp != null)
	    {
	    	BitmapLayer layer = new BitmapLayer(bmp,width,height,null, DrawPadUpdateMode.AUTO_FLUSH);
	    	
	    	if (isWorkerThread())
		    {
		            layer.prepare();
		            addLayerInternal(layer);
		    }
		    else
		    {
		            synchronized (pendingLayers) {
		            	pendingLayers.add(layer);
		            }
		            layer.isReady();
		    }
		    // The display range is attached on the caller's thread, also for a layer that is still
		    // queued.
		    layer.addDisplayTimeRange(start,end);
		    return layer;
	    }else{
	    	LSOLog.w("addBitmapLayer error byteBuffer is null");
	    }
	    return null;
	 
	}
	 
	
	public BitmapLayer addBitmapLayer(LSOAsset asset, long start,long end){
		
		// Only bitmap assets are accepted; anything else, or null, logs a warning and returns
		// null.
		if (asset != null && asset.isBitmap())
	    {
	    	
			BitmapAsset bAsset=asset.bitmapAsset;
			
	    	BitmapLayer layer = new BitmapLayer(bAsset,width,height,null, DrawPadUpdateMode.AUTO_FLUSH);
	    	
	    	if (isWorkerThread())
		    {
		            layer.prepare();
		            addLayerInternal(layer);
		    }
		    else
		    {
		            synchronized (pendingLayers) {
		            	pendingLayers.add(layer);
		            }
		            layer.isReady();
		    }
		    layer.addDisplayTimeRange(start,end);
		    return layer;
	    }else{
	    	LSOLog.w("addBitmapLayer error asset is null");
	    }
	    return null;
	 
	}
	 
	public BitmapListLayer addBitmapListLayer(List<Bitmap> bitmaps,long frameDurationUs,boolean isLoop,long start,long end){
	 
	        if (bitmaps != null && bitmaps.size()>0 )
	        {
	            BitmapListLayer layer =new BitmapListLayer(bitmaps,frameDurationUs,isLoop,width,height);
	            if (isWorkerThread())
	            {
	                layer.prepare();
	                addLayerInternal(layer);
	            }
	            else
	            {
	                synchronized (pendingLayers) {
	                	pendingLayers.add(layer);
	                }
	                layer.isReady();
	            }
	            
	            layer.addDisplayTimeRange(start,end);
	            return layer;
	        }else{
	             LSOLog.w("addBitmapLayer error list is null");
	        }
	       
	        return null;
	 }
	 
	public BitmapListLayer addBitmapListLayer(List<String> bitmapFileNames,long frameDurationUs, boolean isLoop) {
	        // Only the first file name is checked for existence; the layer is shown over the whole
	        // timeline (0 to Long.MAX_VALUE).
	        if (bitmapFileNames != null && bitmapFileNames.size()>0 && FileUtils.fileExist(bitmapFileNames.get(0)))
	        {
	            BitmapListLayer layer =new BitmapListLayer(bitmapFileNames,frameDurationUs,isLoop,null,width,height);
	            if (isWorkerThread())
	            {
	                layer.prepare();
	                addLayerInternal(layer);
	            }
	            else
	            {
	                synchronized (pendingLayers) {
	                	pendingLayers.add(layer);
	                }
	                layer.isReady();
	            }
	            layer.addDisplayTimeRange(0, Long.MAX_VALUE);
	            return layer;
	        }else{
	                LSOLog.e("addBitmapLayer error list is null");
	        }
	       
	        return null;
	 }
	 
public BitmapListLayer addBitmapListLayer(List<String> colorPaths,List<String> maskPaths,long frameDurationUs, boolean isLoop) {
	        // Both lists must be non-empty, but only the first color path is checked for
	        // existence.
	        if (colorPaths != null && colorPaths.size()>0 && maskPaths != null && maskPaths.size()>0 && FileUtils.fileExist(colorPaths.get(0)))
	        {
	            BitmapListLayer layer =new BitmapListLayer(colorPaths,maskPaths,frameDurationUs,isLoop,width,height);
	            if (isWorkerThread())
	            {
	                layer.prepare();
	                addLayerInternal(layer);
	            }
	            else
	            {
	                synchronized (pendingLayers) {
	                	pendingLayers.add(layer);
	                }
	                layer.isReady();
	            }
	            layer.addDisplayTimeRange(0, Long.MAX_VALUE);
	            return layer;
	        }else{
	                LSOLog.e("addBitmapLayer error bitmapPaths is null");
	        }
	       
	        return null;
	 }
	 
public BitmapListLayer addBitmapListLayer(Map<Long,String> bitmapFiles) {
	        // An empty or null map returns null; the layer spans the whole timeline.
	        if (bitmapFiles != null && bitmapFiles.size()>0 )
	        {
	        	BitmapListLayer layer =new BitmapListLayer(bitmapFiles,width,height);
	            if (isWorkerThread())
	            {
	                layer.prepare();
	                addLayerInternal(layer);
	            }
	            else
	            {
	                synchronized (pendingLayers) {
	                	pendingLayers.add(layer);
	                }
	                layer.isReady();
	            }
	            layer.addDisplayTimeRange(0, Long.MAX_VALUE);
	            return layer;
	        }else{
	                LSOLog.e("addBitmapLayer error bitmapTimes is null");
	        }
	       
	        return null;
	 }
	 
public DataLayer addDataLayer(int dw, int dh,long start,long end) {
	// No input checks; the layer is created with the pad size and the given display range.
	DataLayer layer=new DataLayer(dw,dh,width,height,null, DrawPadUpdateMode.AUTO_FLUSH);
	if (isWorkerThread())
	{
		layer.prepare();
	    addLayerInternal(layer);
	}
	else
	{
	    synchronized (pendingLayers) {
	    	pendingLayers.add(layer);
	    }
	    layer.isReady();
	}
	layer.addDisplayTimeRange(start, end);
	return layer;
}
	 
public VideoFrameLayer addVideoLayer(LSOVideoOption option, long start, long end, boolean isAudio,boolean flip) {
	  // Requires a running worker, i.e. a successful setup(), because the encoder's EGL context is
	  // handed to the layer below.
	  if (!this.running .get()) {
		  LSOLog.e("addVideoLayer error.  running is  false ");
          return null;
      }
 	VideoFrameLayer layer = new VideoFrameLayer(context,option.getWidth(),option.getHeight(),width,height,null, DrawPadUpdateMode.AUTO_FLUSH);
    layer.baseTime=start;
    layer.lastTimestamp=end;
    
    layer.setAudioEnabled(isAudio);
    layer.setFlip(flip);
    layer.applyOption(option);
    
	if (isWorkerThread()) {
		layer.prepare();
		addLayerInternal(layer);
	} else {
		synchronized (pendingLayers) {
			pendingLayers.add(layer);
		}
		layer.isReady();
	}
	
	layer.mEGLContext =encoder.getEGLContext();
	// Only rates between 20 and 31 fps count toward the average used when no frame rate was set.
	if(option.videoInfo.vFrameRate <=31 && option.videoInfo.vFrameRate >=20 ){//fps帧率在合理的区间, 这样做是避免有些视频文件设置了其他的帧率无效值,如原生的相机拍摄的视频文件.
		int  frameRate=(int)option.videoInfo.vFrameRate;
		if((option.videoInfo.vFrameRate +0.5f ) > 45  ){
			frameRate=frameRate/2;
		}
		this.frameRateSum=this.frameRateSum+frameRate;
		this.frameRateCount++;
	}
	if(option.videoInfo.hasAudio() && option.audioVolume >0)
	{
		// The audio segment is the shorter of the display span and the cut span, e.g. display
		// 0..10 s with a cut of 2..5 s gives 3 s, taken from 2 s to 5 s of the source and placed
		// at start.
		long duration=TimeUtil.minLong(end-start,option.cutEndUs-option.cutStartUs);
		AudioLayer alayer= audioMixer.addTrimmedPcmLayer(option.getAudioPath(), start,option.cutStartUs, option.cutStartUs+duration);
		if(alayer!=null){
			alayer.setLooping(option.audioLooping);
			alayer.setVolume(option.audioVolume);
		}
	}
	// 下面是以视频的实际size为基准去适配.
	 float sw= layer.getLayerWidth();     // 原始从视频中获取的size , 选择layerWidth, 以便可以贴合视频的实际size
	 float sh=layer.getLayerHeight(); 
	 
	 // Sizes within 10 pixels of the pad are snapped to it, e.g. a 1076-wide layer on a 1080-wide
	 // pad is scaled to 1080.
	 if(TimeUtil.absInt(layer.getPadWidth()-layer.getLayerWidth())<10){    
	        sw=layer.getPadWidth();//接近相等的话,当相等处理.
	 }
	 if(TimeUtil.absInt(layer.getPadHeight()-layer.getLayerHeight())<10){
	        sh=layer.getPadHeight();
	 }
	 
	layer.setScaledValue(sw, sh);
	 layer.addDisplayTimeRange(start,end);
	return layer;
}
/**
 * Unlike addVideoLayer, the layer is always queued, even on the worker, so it is prepared in the
 * next applyPendingChanges pass; frame rate, audio and size handling match addVideoLayer.
 */
public VideoFrameLayer2 addVideoLayer2(LSOVideoOption option, long start, long end, boolean isAudio,boolean flip) {
	  if (!this.running .get()) {
		    LSOLog.e("addVideoLayer2 error.  running is  false ");
          return null;
      }
	
	VideoFrameLayer2 layer = new VideoFrameLayer2(context,option,width,height,null, DrawPadUpdateMode.AUTO_FLUSH);
    layer.baseTime=start;
    layer.lastTimestamp=end;
    layer.setAudioAndFlip(isAudio, flip);
    
	synchronized (pendingLayers) {
		pendingLayers.add(layer);
	}
	layer.isReady();
	
	if(option.videoInfo.vFrameRate <=31 && option.videoInfo.vFrameRate >=20 ){//fps帧率在合理的区间, 这样做是避免有些视频文件设置了其他的帧率无效值,如原生的相机拍摄的视频文件.
		int  frameRate=(int)option.videoInfo.vFrameRate;
		if((option.videoInfo.vFrameRate +0.5f ) > 45  ){
			frameRate=frameRate/2;
		}
		this.frameRateSum=this.frameRateSum+frameRate;
		this.frameRateCount++;
	}
	
	if(option.videoInfo.hasAudio() && option.audioVolume >0)
	{
		long duration=TimeUtil.minLong(end-start,option.cutEndUs-option.cutStartUs);
		AudioLayer alayer= audioMixer.addTrimmedPcmLayer(option.getAudioPath(), start,option.cutStartUs, option.cutStartUs+duration);
		if(alayer!=null){
			alayer.setLooping(option.audioLooping);
			alayer.setVolume(option.audioVolume);
		}
	}
	// 下面是以视频的实际size为基准去适配.
	 float sw= layer.getLayerWidth();     // 原始从视频中获取的size , 选择layerWidth, 以便可以贴合视频的实际size
	 float sh=layer.getLayerHeight(); 
	 
	 if(TimeUtil.absInt(layer.getPadWidth()-layer.getLayerWidth())<10){    
	        sw=layer.getPadWidth();//接近相等的话,当相等处理.
	 }
	 if(TimeUtil.absInt(layer.getPadHeight()-layer.getLayerHeight())<10){
	        sh=layer.getPadHeight();
	 }
	    
	layer.setScaledValue(sw, sh);
	 layer.addDisplayTimeRange(start,end);
	return layer;
}
	 
	 /**
		 *  将MV相关图层添加到容器.
		 * @param colorFilePath  mv彩色文件
		 * @param alphaFilePath  mv的透明通道文件
		 * @param start    开始显示时间.
		 * @param end      消失时间.
		 * @param isMute   是否静音, 默认不是静音.为false;
		 * @return
		 */
	public MVCacheLayer addMVLayer(String colorFilePath, String alphaFilePath, long start, long end,boolean isMute) {
		
		// Both paths are required. The MV audio, unless muted, is taken from 0 to end-start of the
		// source, placed at start and looped.
		if(colorFilePath!=null && alphaFilePath!=null)
		{
			MVCacheLayer layer = new MVCacheLayer(colorFilePath, alphaFilePath,width, height, DrawPadUpdateMode.AUTO_FLUSH);
			
			if (isWorkerThread())
		    {
		        layer.prepare();
		        addLayerInternal(layer);
		    }else
		    {
		        synchronized (pendingLayers) {
		             pendingLayers.add(layer);
		        }
		        layer.isReady();
		    }
			
			AudioLayer alayer=null;
			if( layer.videoInfo.hasAudio() && !isMute ){
				 // E.g. start 2,000,000 and end 7,000,000 take source audio 0..5,000,000 and place
				 // it at 2,000,000.
				 alayer =audioMixer.addTrimmedPcmLayer(layer.videoInfo.filePath, start,0, end-start );
			     if(alayer!=null){
				      alayer.setLooping(true);
			     }
			}
			
			layer.addDisplayTimeRange(start,end);
		    return layer;
		}else{
			return null;
		}
	}	
		
	 /**
		 *  将MV相关图层添加到容器.
		 * @param asset  mv类型的资源
		 * @param start    开始显示时间.
		 * @param end      消失时间.
		 * @param isMute   是否静音, 默认不是静音.为false;
		 * @return
		 */
	public MVCacheLayer addMVLayer(LSOAsset asset, long start, long end,boolean isMute) {
			
			// Same as the path-based version, with the color and mask paths taken from an MV
			// asset; non-MV or null assets return null.
			if(asset!=null && asset.isMV())
			{
		        MaskedVideoAsset mvAsset=asset.mvAsset;	
		        
				MVCacheLayer layer = new MVCacheLayer(mvAsset.colorPath, mvAsset.maskPath,width, height, DrawPadUpdateMode.AUTO_FLUSH);
				
				if (isWorkerThread())
			    {
			        layer.prepare();
			        addLayerInternal(layer);
			    }else
			    {
			        synchronized (pendingLayers) {
			             pendingLayers.add(layer);
			        }
			        layer.isReady();
			    }
				
				AudioLayer alayer=null;
				if( layer.videoInfo.hasAudio() && !isMute ){
				    
					 alayer =audioMixer.addTrimmedPcmLayer(layer.videoInfo.filePath, start,0, end-start );
				     if(alayer!=null){
					      alayer.setLooping(true);
				     }
				}
				
				layer.addDisplayTimeRange(start,end);
			    return layer;
			}else{
				return null;
			}
	}	
		
	public GifLayer addGifLayer(LSOAsset asset,  long start, long end) {
		// The GIF is loaded from the asset's decoder path.
		GifDecoder giff=asset.gifAsset;
		GifLayer layer=new GifLayer(giff.path,width,height);
		if (isWorkerThread())
	    {
	            layer.prepare();
	            addLayerInternal(layer);
	    }
	    else
	    {
	            synchronized (pendingLayers) {
	            	pendingLayers.add(layer);
	            }
	            layer.isReady();
	    }
	    layer.addDisplayTimeRange(start,end);
	    return layer;
	}
	public GifLayer addGifLayer(String gifFile,  long start, long end) {
		GifLayer layer=new GifLayer(gifFile,width,height);
		if (isWorkerThread())
	    {
	            layer.prepare();
	            addLayerInternal(layer);
	    }
	    else
	    {
	            synchronized (pendingLayers) {
	            	pendingLayers.add(layer);
	            }
	            layer.isReady();
	    }
	    layer.addDisplayTimeRange(start,end);
	    return layer;
	}
	public GifLayer addGifLayer2(String gifFile,long start, long end) {
		GifLayer layer=new GifLayer(gifFile,width,height);
		if (isWorkerThread())
	    {
	            layer.prepare();
	            addLayerInternal(layer);
	    }
	    else
	    {
	            synchronized (pendingLayers) {
	            	pendingLayers.add(layer);
	            }
	            layer.isReady();
	    }
	    // Uses setDisplayTimeRange where addGifLayer(String, long, long) uses addDisplayTimeRange;
	    // otherwise the two are the same.
	    layer.setDisplayTimeRange(start,end);
	    return layer;
	}
	public GifLayer addGifLayer(int resourceid,  long start, long end) {
		// The GIF is loaded from an Android resource through the stored context.
		GifLayer layer=new GifLayer(context,resourceid,width,height);
		if (isWorkerThread())
	    {
	            layer.prepare();
	            addLayerInternal(layer);
	    }
	    else
	    {
	            synchronized (pendingLayers) {
	            	pendingLayers.add(layer);
	            }
	            layer.isReady();
	    }
	    layer.addDisplayTimeRange(start,end);
	    return layer;
	}
	public CanvasLayer addCanvasLayer(){
		// No time range is set here; in renderFrame, CanvasLayers get their animation pass before
		// the other layers.
		CanvasLayer layer = new CanvasLayer(width,height,null, DrawPadUpdateMode.AUTO_FLUSH);
        if (isWorkerThread())
	    {
	            layer.prepare();
	            addLayerInternal(layer);
	    }
	    else
	    {
	            synchronized (pendingLayers) {
	            	pendingLayers.add(layer);
	            }
	            layer.isReady();
	    }
	    return layer;
	}
	   /**
	    * 添加一个子图层进入容器内部
	    * @param sub
	    * @return
	    */
	   public boolean addSubLayer(SubLayer sub){
		   // A SubLayer is never prepared, only flagged as user-laid-out; true is returned even
		   // when it is merely queued.
		   if(sub!=null){
			   if (isWorkerThread())
			    {
			            sub.setLayoutByUser(true); //客户自定义宽高.
			            addLayerInternal(sub);
			    }
			    else
			    {
			            synchronized (pendingLayers) {
			            	pendingLayers.add(sub);
			            }
			    }
			   return true;
		   }
		   return false;
	   }
	 /**
	  * 添加一个特效文件进去进行合成.
	  * @param aeComposition
	  * @param start 开始绘制
	  * @param end   结束绘制
	  * @return
	  */
	public LSOAECompositionLayer addAECompositionLayer(LSOAeCompositionAsset aeComposition,long start,long end){
		 // The time range goes through setTimeRange rather than addDisplayTimeRange.
		 LSOAECompositionLayer layer = new LSOAECompositionLayer(aeComposition,width,height);
	       if (isWorkerThread())
	        {
	            layer.prepare();
	            addLayerInternal(layer);
	        }
	        else
	        {
	            synchronized (pendingLayers) {
	            	pendingLayers.add(layer);
	            }
	            layer.isReady();
	        }
	       layer.setTimeRange(start, end);
	       return layer;
	}
	public  LSOPhotoAlbumLayer addPhotoAlbumLayer(LSOPhotoAlbumAsset asset){
	      // The album layer spans the whole timeline; null asset returns null.
	      if(asset!=null){
	    	  LSOPhotoAlbumLayer layer = new LSOPhotoAlbumLayer(asset,width,height);
	    	  
	    	  if (isWorkerThread())
		        {
		            layer.prepare();
		            addLayerInternal(layer);
		        }
		        else
		        {
		            synchronized (pendingLayers) {
		            	pendingLayers.add(layer);
		            }
		            layer.isReady();
		        }
		       layer.setTimeRange(0, Long.MAX_VALUE);
		       return layer;
	      }
	      return null;
	}

	/**
	 * 添加无需替换的一个AE
	 * @param ae  AE
	 * @param start 开始时间
	 * @param end   
	 * @return
	 */
	public  AEJsonLayer addAeJsonLayer(LSOAeDrawable ae, long start, long end){
		// Requires a loaded composition; the layer is sized by the composition's own width and
		// height, not by the pad.
		if(ae != null && ae.getAeDrawable().getComposition() !=null){
	    	  AEJsonLayer layer = new AEJsonLayer(ae.getAeDrawable(),ae.getAeDrawable().getCompositionWidth(),ae.getAeDrawable().getCompositionHeight());
	    	 
	    	  
	    	  if (isWorkerThread())
		        {
		            layer.prepare();
		            addLayerInternal(layer);
		        }
		        else
		        {
		            synchronized (pendingLayers) {
		            	pendingLayers.add(layer);
		            }
		            layer.isReady();
		        }
		       layer.setTimeRange(start, end);
		       return layer;
	      }
	      return null;
	}
	
	 public AudioLayer addAudioLayer(String audioFileName,long startTimeUs,long audioStartUs,long audioEndUs) {
	        // Adds audio to the mix only; returns null once the mixer has been released at the end
	        // of a cancelled run.
	        if (audioMixer != null)
	        {
	        		return audioMixer.addTrimmedPcmLayer(audioFileName, startTimeUs, audioStartUs, audioEndUs);
	        }
	        return null;
	    }
	 public void removeLayer(Layer layer){
		 if(layer!=null){
			 
			 // The layer is flagged right away, but it is removed from the list and released only
			 // by the worker in applyPendingChanges.
			 layer.markDeletedFromPad();
			 synchronized (removedLayers) {
				 removedLayers.add(layer);
				}
		 }
	 }
	 public void removeAllLayer(){
		 synchronized (removedLayers) {
			 // Only sets a flag; the worker releases and clears every layer on its next pass.
			 removeAllPending=true;
		 }
		
	 }
		public boolean isRunning(){
			return this.running.get();
		}
	 /**
	  * Runs on the worker in this order: remove-all, single removals, queued additions, position
	  * change, bring-to-back, bring-to-front. Each step takes its own monitor first and layers
	  * inside it.
	  */
	 private void applyPendingChanges(){
		 synchronized (removedLayers) {
			// Remove-all releases every listed layer and also drops any single removals queued at
			// the same time.
			if(this.removeAllPending){
				synchronized (layers){
					for (int i = layers.size()-1; i>=0; i--) {
						layers.get(i).release();
						layers.remove(i);
					}
					layers.clear();
				}
				 removedLayers.clear();
				 removeAllPending=false;
			}
			
			if(removedLayers.size()>0){
				 
			     // Each queued layer is released even if it is no longer in the list.
			     for(int i=removedLayers.size()-1 ;i>=0;i--){
					 Layer pl =removedLayers.get(i);
					 synchronized (layers){
						 if (layers.contains(pl)){
							 layers.remove(pl);
				              updateLayerIndices();
						 }
					 }
					 pl.release();
					 removedLayers.remove(i);
				 }
			     removedLayers.clear();
			}
		}
		 
		// Queued additions are prepared here because only this thread has the GL context current;
		// SubLayers are flagged instead of prepared.
		synchronized (pendingLayers) {
			if(pendingLayers.size()>0){
				 for(int i=0;i <pendingLayers.size();i++){
					 Layer pl=pendingLayers.get(i);
					 if(pl instanceof SubLayer){
						 ((SubLayer) pl).setLayoutByUser(true); //客户自定义宽高.
					 }else{
						 pl.prepare();
				 	}
					 addLayerInternal(pl);
			 }
				 pendingLayers.clear();
			}
		}
		 // 执行layer顺序变换操作.
		 synchronized (layerLock) {
		 if(pendingPositionChange!=null){
			 LayerPositionChange data=pendingPositionChange;
			if (data != null)
		    {
		        synchronized (layers)
		        {
		            // Move, e.g. [A,B,C] with A to index 2: the size check uses 3 > 2, A is
		            // removed giving [B,C], then inserted at 2 giving [B,C,A].
		            if (data.type == 0
		                    && data.layer != null && layers.contains(data.layer)
		                    && layers.size() > data.index)
		            {
		                layers.remove(data.layer);
		                layers.add(data.index, data.layer);
		                updateLayerIndices();
		            }
		            else if (data.type == 1
		                    && data.layer != null && data.targetLayer != null
		                    && layers.contains(data.layer) && layers.contains(data.targetLayer))
		            {
		                // Swap exchanges the two positions and leaves every other layer in place.
		                int idx1 = layers.indexOf(data.layer);
		                int idx2 = layers.indexOf(data.targetLayer);
		                Collections.swap(layers, idx1, idx2);
		                updateLayerIndices();
		            }else
		            {
		            	LSOLog.e("DrawPadAllRunnable2 change Layer Position error.");
		            }
		            
		        }
		    }
			 // The request is cleared whether it was applied or rejected, so a new one can be
			 // accepted.
			 pendingPositionChange=null;
			
			 
		 }
		 
		 if(pendingBackLayer!=null){
			 Layer layer=pendingBackLayer;
			 
		     synchronized (layers)
		        {
		            if (layers.contains(layer))
		            {
		                layers.remove(layer);
		                layers.add(0, layer);
		                updateLayerIndices();
		            }
		        }
		     pendingBackLayer=null;
		 }
		 // Front runs after back, so if the same layer was sent both ways before this pass it ends
		 // up on top.
		 if(pendingFrontLayer!=null){
			 Layer layer=pendingFrontLayer;
			 
		     synchronized (layers)
		        {
		            if (layers.contains(layer))
		            {
		                layers.remove(layer);
		                layers.add(layer);
		                updateLayerIndices();
		            }
		        }
		     pendingFrontLayer=null;
		  }
	}

	    }
	 
	 

	 /**
	  * Called on the worker after the loops end, without taking the list locks; queued layers that
	  * were never prepared are released too.
	  */
	 private void releaseLayers(){
		 if(pendingLayers.size()>0){
				for(int i=pendingLayers.size()-1;i>=0;i--){
					Layer layer = pendingLayers.get(i);
					layer.release();
					pendingLayers.remove(i);
				}
				pendingLayers.clear();
			}
		 if(removedLayers.size()>0){
				for(int i=removedLayers.size()-1;i>=0;i--){
					Layer layer=removedLayers.get(i);
					layer.release();
					removedLayers.remove(i);
				}
				removedLayers.clear();
			}
			if(layers.size()>0){
				for(int i=layers.size()-1;i>=0;i--){
					Layer layer = layers.get(i);
					layer.release();
					layers.remove(i);
				}
				layers.clear();
			}
		
	 }
	 
/**
 * 不对pad的宽高做对齐处理.
 */
	public void setNotCheckDrawPadSize() {
		// Must be called before setup(), since run() reads the flag once at its start.
		checkDrawPadSize=false;
	}
	 /**
	  * Counts loop passes that found no layer; it drives the warning in run().
	  */
	 private int emptyFrameCount=0;;
	    private void updateLayers()
	    {
	        // Runs on every pass of both the idle and the frame loop, before queued changes are
	        // applied.
	        for (Layer l : this.layers) {
	            l.updateFilters();
	        }
	    }


	    
	    /**
	     * 渲染一帧画面.
	     */
	    private void renderFrame(long timeUs)
	    {
	        // The time is set first so the progress callbacks and the layer check below see the
	        // current frame.
	        for (Layer l : this.layers) {
	            l.setCurrentTimeUs(timeUs);
	        }
	        
	        notifyProgress(timeUs);
	        sendProgressTime(timeUs);
	        
	        // If the check fails, event 1204 is sent and the run ends as cancelled without
	        // encoding this frame.
	        if(!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha,6)){
	        	 sendEventCode(1204);
	        	 this.running.set(false);
				 this.cancelled=true;
				 return;
	        }
	        

	        synchronized (this) {
	        	if(this.encoder!=null){
	        	
	        		 GlViewport.set(width,height);
					    GlUtils.clearColor(bgRed,bgGreen, bgBlue, bgAlpha);//背景色, 透明.
					    GlUtils.clear(GLES32.GL_COLOR_BUFFER_BIT); //使用此背景色进行刷屏.
					    
					    // Three passes, each after a clear: CanvasLayer animations, then the other
					    // layers' animations and time, then drawing; only what the last pass draws
					    // remains in the frame.
					    for (Layer l : this.layers) {
					    	if(l instanceof CanvasLayer){
					    		l.applyAnimations();
					    	}
				        } 
					    
					    GlViewport.set(width,height);
					    GlUtils.clearColor(bgRed,bgGreen, bgBlue, bgAlpha);
					    GlUtils.clear(GLES32.GL_COLOR_BUFFER_BIT); //使用此背景色进行刷屏.
					    
					    for (Layer l : this.layers) {
					    	if(l instanceof CanvasLayer)
					    	{
					    		
					    	}
					    	else{
					    		l.applyAnimations();
					    	}
					    	l.setCurrentTimeUs(timeUs);
				        }
					    GlViewport.set(width,height);
					    GlUtils.clearColor(bgRed,bgGreen, bgBlue, bgAlpha);
					    GlUtils.clear(GLES32.GL_COLOR_BUFFER_BIT); //使用此背景色进行刷屏.
					    
					    // Layers draw in list order, so index 0 is at the bottom and the last
					    // layer is on top.
					    for (Layer l : this.layers) {
					    	l.drawContent();
				        } 
	        	}
			}
	 
	        // Layer output is flushed before the frame is handed to the encoder.
	        LayerShader.flushLayers();
	        
	        if (encoder!=null)
	        {
	            // 编码时间戳不超过合成时长.
	            long tex=timeUs;
	            // The encoded timestamp is capped at the composition duration.
	            if (tex > this.duration) tex = duration;

	            encoder.encodeFrame(tex);
	        }
	        // Cleared after the first encoded frame, which enables the encoder state check in
	        // run().
	        this.noFrameRendered=false;
	    	
	    }
	    	
	    /**
	     * 返回当前有多少layer..
	     * @return
	     */
public int getLayerSize(){
	// Reads the list size without taking the layers lock.
	if(layers!=null){
		return layers.size();
	}
  	return 0;
}
	    private void updateMvLayers()
	    {
	        // Before each render, every MVLayer and MVCacheLayer has releaseFilterChain called on
	        // it.
	        for (Layer l : layers) {
	        	if (l instanceof MVLayer) {
	        		MVLayer  softwareLayer = (MVLayer)l;
	                   softwareLayer. releaseFilterChain();
	                }
	        	if (l instanceof MVCacheLayer) {
	        		MVCacheLayer  MVCacheLayer = (MVCacheLayer)l;
	        		MVCacheLayer. releaseFilterChain();
	                }
	        }
	    }
	       /**
	      * 合成视频和音频, 输出文件
	      * @param videopath 视频文件
	      * @param audiopath 音频文件
	      * @param outputpath 输出文件full路径.
	      */
	     protected static boolean mergeAudioVideo(String videopath,String audiopath,String outputpath){
	    	    // Builds the argument list: video input, audio input, copy for the video codec and
	    	    // for the audio codec, -y, then the output path.
	    	    List<String> cmdList=new ArrayList<String>();
	    	    
	    	// 设置输入文件路径 --mp4
	        cmdList.add("-i");
	        cmdList.add(videopath);
	        
	        // 设置输入文件路径  --- acc
	        cmdList.add("-i");
	        cmdList.add(audiopath);
	        
	         cmdList.add("-vcodec");
	         cmdList.add("copy");
	         cmdList.add("-acodec");
	         cmdList.add("copy");
	         
	        cmdList.add("-y");
	        cmdList.add(outputpath);
	       
	        /**
	         * 将list转成数组.
	         */
	         String[] cmds=new String[cmdList.size()];
	         for(int j=0;j<cmdList.size();j++){
	        	 cmds[j]=cmdList.get(j);
	         }
	         BoxVideoEditor  sdkExe=new BoxVideoEditor();
	          int ret=sdkExe.executeVideoEditor(cmds);
	       
	          
	        // Success needs both return code 0 and an existing output file; anything else returns
	        // false, and the caller then reports the silent video.
	        if(ret==0){       // 转换成功.
	        	if(FileUtils.fileExist(outputpath)){ //混音结束后，判断文件是否有效.
	        		return true;
	        	}
	        }
	        return false;
	     }
}
