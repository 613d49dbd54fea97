/*
 * Renders layers on a private thread, one frame per loop pass, into either a video encoder surface
 * or an off-screen EGL buffer. startDrawPad spawns the thread and blocks in awaitStart until run
 * either fails encoder setup or finishes setup and calls signalStart. releaseDrawPad clears
 * running and blocks again until the loop ends and resources are freed. Callers on other threads
 * never touch the layer list directly: adds, removals, z-order moves and filter switches go into
 * pending fields under their own locks, and applyPendingChanges applies them at the start of each
 * pass. Frame timestamps come from the frame counter and the frame rate, not from the wall clock.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

public class DrawPadBitmapRunnable extends DrawPad  implements Runnable{
    private static final String logTag = LanSoEditorBox.TAG;;
    private Object layerLock=new Object();
    private final Object runLock = new Object();
    private final String outputPath; // 输出路径
    private final int maxDurationSec; // 输出视频的最大长度
    private final int frameRate; // 视频帧率(帧/秒)
    /**
     * Handshake flag between signalStart and awaitStart; it is used once for start and once for
     * release.
     */
    private volatile boolean ready = false;
    private int bitRate;
    private EglCore renderer;
    private VideoEncoder encoder;
    private Object filterLock=new Object();
    /**
     * 0 means no pending filter change, 1 means a single filter in pendingFilter, and 2 means a
     * list in pendingFilterList.
     */
    private int pendingFilterMode=0;
    private Layer pendingFilterLayer=null;
    private ArrayList pendingFilterList=null;
    private GPUImageFilter pendingFilter=null;
    /**
     * Read only once, near the top of run, so it must be set before startDrawPad to take effect.
     */
    private boolean encodeDisabled=false;
    /**
     * Set at the top of run; isDrawThread compares against it to decide whether a new layer can be
     * prepared at once.
     */
    private Thread drawThread; 
    /**
     * Handed to each layer built by the add methods.
     */
    private DrawPadUpdateMode updateMode=DrawPadUpdateMode.AUTO_FLUSH;
    private FrameTimer timeSync = null;
    private boolean started = false;

    /**
     * Layers created off the draw thread wait here until applyPendingChanges prepares and adds
     * them; each pending list is also used as its own lock, and the removal list's lock also
     * guards removeAllPending.
     */
    private ArrayList pendingAddLayers;
    private ArrayList pendingRemoveLayers;
    private boolean removeAllPending=false;
    
    /**
     * Each z-order request has one slot, so a newer request replaces one that has not been applied
     * yet.
     */
    private Layer bringToBackLayer=null;
    private Layer bringToFrontLayer=null;
    
    public DrawPadBitmapRunnable(Context context, int viewWidth, int viewHeight, int maxDuration, int videoFrameRate,
    		int videoBitRate, String aVideoPath) {
        super(context,viewWidth,viewHeight);
        this.pendingRemoveLayers=new ArrayList();
        this.pendingAddLayers=new ArrayList();
        this.bitRate = videoBitRate;
        this.frameRate = videoFrameRate;
        this.maxDurationSec = maxDuration;
        this.outputPath = aVideoPath;
        this.running = false;
    }

    /**
     * 检查当前是否是容器的渲染线程中
     * @return
     */
    private boolean isDrawThread(){
    	 
    	if( Thread.currentThread() == this.drawThread ) {
    		 return true;
    	 }
    	return false;
    }
    
    /**
     * 设置是否要编码视频, 默认是false,进行编码, 如果设置true,则不编码了.
     * @param disable
     */
    public void setDisableEncode(boolean disable){
    	this.encodeDisabled=disable;
    }
    
    /**
     * Prepare and start DrawPad.
     */
    @Override
    public  boolean startDrawPad() {
        // If the pad is already running, nothing is started and the earlier started value is
        // returned.
        if (!this.running) {
        	setOutFrameEnabled(true);
            new Thread(this).start();
            // Blocks until run signals, either after encoder setup fails or once drawing is ready.
            awaitStart();
        }
        return this.started;
    }
    
    /**
     * Prepare and start DrawPad after applying the given start option.
     * @param bool
     */
    public boolean startDrawPad(boolean bool){
    	// With true, the loop starts paused and only ticks until refresh resumes.
    	setRefreshPaused(bool);
    	return this.startDrawPad();
    }
    
    /**
     * Stop the DrawPad.
     */
    @Override
    public  void stopDrawPad() {
        releaseDrawPad();
    }
    
    /**
     * release the DrawPad.
     */
    @Override
    public  void releaseDrawPad()  {
        // Only a running pad waits here. The loop sees running as false after its current pass,
        // frees layers and EGL objects, then signals, which ends this wait.
        if (this.running) {
        	setOutFrameEnabled(false);
            this.running = false;
            awaitStart();
        }
        this.running = false;
    }
    

    public boolean isRunning(){
    	return this.running;
    }
    /**
     * 释放容器.
     */
    @Override
    public void release(){
    	releaseDrawPad();
    }
    
    public void switchFilterTo(Layer layer,GPUImageFilter filter){
    	synchronized(this.filterLock){
        	// A null layer is ignored; otherwise this replaces any request not yet applied,
        	// including a list request.
        	if(layer!=null){
        		this.pendingFilterLayer=layer;
        		this.pendingFilterMode=1;
        		this.pendingFilter=filter;
        		this.pendingFilterList=null;
        	}
    	}
    }
    
    public void switchFilterList(Layer layer,ArrayList filters){
    	synchronized(this.filterLock){
        	if(layer!=null){
        		this.pendingFilterLayer=layer;
        		this.pendingFilterMode=2;
        		this.pendingFilterList=filters;
        		this.pendingFilter=null;
        	}
    	}
    }
    
    private void awaitStart() {
        // ready is reset as the wait takes it, so a signal sent before the wait is not lost and
        // none ends a later wait early.
        synchronized(this.runLock) {
            while(!ready) {
                try {
                    this.runLock.wait();
                }
                catch(InterruptedException ex) { }
            }
            ready = false;
        }
    }
    
    @Override
    public void setUpdateMode(DrawPadUpdateMode mode,int fps){
    }
    
    private void signalStart() {
        synchronized(this.runLock) {
            ready = true;
            this.runLock.notify();
        }
    }
    
    private boolean running = false;
    private long frameIndex=0;
    
	@Override
	public void run() {

		try {
			
			long presentationTimeUs = 0;
			this.timeSync = new FrameTimer();
			
			// Width and height are rounded by alignTo16 before the encoder or buffer is sized from
			// them.
			if (this.checkPadSize) {
				this.padWidth = TimeUtil.alignTo16(this.padWidth);
				this.padHeight = TimeUtil.alignTo16(this.padHeight);
			}
 
			drawThread=Thread.currentThread();
			
			
			
			// A zero bit rate, or checkBitRate, lets maxBitrate choose one from the pixel count.
			if (this.checkBitRate || this.bitRate == 0) {
				this.bitRate = TimeUtil.maxBitrate(this.padWidth * this.padHeight, this.bitRate);
			}

			// With encoding disabled, frames are drawn into an off-screen pbuffer of pad size and
			// nothing is written to outputPath.
			if (this.encodeDisabled) {
				renderer = new EglCore();
				renderer.createPbuffer( this.padWidth,  this.padHeight);
				renderer.makeCurrent();
				encoder = null;
			} else {
				encoder = new VideoEncoder();
				encoder.init();

				// On setup failure, the waiting starter is released with started still false and
				// the thread ends without entering the loop.
				if (!encoder.setup( this.padWidth, this.padHeight,
						this.bitRate, this.frameRate, this.outputPath)) {
					this.signalStart();
					started = false;
					return;
				}

				encoder.makeCurrent();
				encoder.makeCurrent();
				renderer = null;
			}
			
			timeSync.start();
 
			// started and running are set before signalStart, so the woken caller reads them as
			// true.
			started = true;
			running = true;
			signalStart();

			GlViewport.set( this.padWidth, this.padHeight);
			GlViewport.apply();
			
	        frameIndex=0;
		 
			while (running) {
				
				updateLayers();
				
				// Queued changes from other threads are applied here, on the thread that owns the
				// GL context, before anything is drawn this pass.
				applyPendingChanges();

				boolean isEnd = false;
				isEnd = (isRecordPaused() || isRefreshPaused());
				 
				// While paused or with no layers, no frame is drawn or encoded and frameIndex does
				// not advance, so the timeline resumes where it stopped.
				if (!isEnd && layers.size()>0) {
					
						for(Layer layer:this.layers){	 
							if (layer instanceof MVLayer) {
								((MVLayer) layer).releaseFilterChain(); 
							}
							if(layer instanceof GifLayer){
								((GifLayer) layer).applyAnimations();
							}
							if(layer instanceof   CanvasLayer){
								((   CanvasLayer) layer).applyAnimations();
							}
						 }
						
						boolean  isbuildsuccess= LayerShader.isLayerValid(0, 0, 0, 0, 6);
						
						if(isbuildsuccess==false){
							// A failed check is reported as error -105, but drawing still goes
							// ahead.
							notifyError(-105);
						}
					 
					 synchronized(this){
						 
						 // Layers are drawn into the encoder surface, or into the off-screen
						 // surface when encoding is disabled.
						 if(encoder!=null || renderer!=null){
							for(Layer layer:this.layers){	 
								 layer.applyAnimations();
								 layer.drawContent(); 
							 } 
						 }
					 }
					 
					 LayerShader.shutdown();
					
					 
					long temp = frameIndex;
					// 帧率为0时按25帧计算
					presentationTimeUs = frameRate != 0 ? temp * 1000000L / frameRate : temp * 1000000L / 25L;
					frameIndex++;
					
					notifyThreadProgress(presentationTimeUs);
					notifyRunTime(presentationTimeUs);

					for (Layer layer: this.layers) {
						// Layers get the time of the frame just drawn only after drawing, so
						// time-based layers advance for the next pass.
						layer.setCurrentTimeUs(presentationTimeUs);
					}

					if (encoder != null) {
						// A non-final drain pulls the encoded output produced so far without
						// ending the stream.
						encoder.drainEncoder(false);
					}

					// FrameTimer works in nanoseconds; a negative result means no time update for
					// this frame.
					long presentationTimeNs =  presentationTimeUs * 1000;
					if (this.timeSync != null) {
						long timeUs = this.timeSync.adjustTimestamp(presentationTimeNs);
						if(timeUs >= 0) {
							updateTime(timeUs / 1000);  
						}
					} else {
						updateTime(presentationTimeNs / 1000); 
					}
					
					// With maxDurationSec 10 at 25 fps, frame index 250 gives 10000000 us, so the
					// loop stops after that frame; a value of 0 or less means no limit.
					if (this.maxDurationSec > 0 && presentationTimeUs >= this.maxDurationSec * 1000000L) {
						running = false;
					}
				} else {
					// On an idle pass, tickFrame runs and a 2 ms sleep keeps the loop from
					// spinning.
					tickFrame();
					TimeUtil.sleepMillis(2);
				}
					
				
			}

			if (encoder != null) {
				// End of stream is signalled once, after the loop exits and before the encoder is
				// released.
				encoder.signalEndOfStream();
			}
					
			updateTime(presentationTimeUs);  
			running = false;
			
			 // Layers still waiting in the removal or add queues are released here along with the
			 // active layers.
			 if (pendingRemoveLayers.size() > 0) {
		            for (int i = pendingRemoveLayers.size() - 1; i >= 0; i--) {
		                Layer l = (Layer) pendingRemoveLayers.get(i);
		                l.release();
		                pendingRemoveLayers.remove(i);
		            }
		            pendingRemoveLayers.clear();
		        }

		        if (pendingAddLayers.size() > 0) {
		            for (int i = pendingAddLayers.size() - 1; i >= 0; i--) {
		                Layer l = (Layer) pendingAddLayers.get(i);
		                l.release();
		                pendingAddLayers.remove(i);
		            }
		            pendingAddLayers.clear();
		        }

		        if (this.layers.size() > 0) {
		            for (int i = this.layers.size() - 1; i >= 0; i--) {
		                Layer l = this.layers.get(i);
		                l.release();
		                this.layers.remove(i);
		            }
		            this.layers.clear();
		        }
			        
			  
			// EGL objects are released on this thread, which made their context current above.
			if (renderer != null) {
				renderer.release();
				renderer = null;
			}

			if (encoder != null) {
				encoder.release();
				encoder = null;
			}

			Log.i(logTag,"DrawPadBitmapRunnable released");
			notifyRecordFinished();
			// Wakes the waiting releaseDrawPad, after notifyRecordFinished has run.
			signalStart();
			 
		} catch (Exception ex) {
			// On any exception, the active layers and EGL objects are released and the waiter is
			// woken so neither start nor release hangs; error -101 is then reported.
			running = false;
			for (int i = this.layers.size() - 1; i >= 0; i--) {
				this.layers.get(i).release();
			}
			this.layers.clear();
			if (renderer != null) {
				renderer.release();
				renderer = null;
			}
			if (encoder != null) {
				encoder.release();
				encoder = null;
			}
			signalStart();
			ex.printStackTrace();
			notifyError(-101);
			Log.e(logTag, "DrawPad run is error!!!");
		}
	}

	 /**  把某个层移动到底层
     * @param currentLayer
     */
    public void bringToBack(Layer currentLayer){

    	synchronized(layerLock) {
        	bringToBackLayer=currentLayer;
    	}
    }
    
    /**  移动到最前层
     * @param currentLayer
     */
    public void bringToFront(Layer currentLayer){
    	synchronized(layerLock) {
        	bringToFrontLayer=currentLayer;
    	}
    	
    }
    	
	/**
	 * 增加一个bitmap层, 返回该层的句柄
	 * @param bitmap
	 * @param mFilter 滤镜
	 * @return Baselayer
	 */
	@Override
	public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter mFilter) {
		 BitmapLayer newLayer = new BitmapLayer(bitmap, this.padWidth, this.padHeight,mFilter,this.updateMode);

		// On the draw thread the layer is prepared and added at once. Elsewhere it is queued and
		// returned unprepared, and it is drawn only after the next applyPendingChanges.
		if (this.isDrawThread() )  {
			 newLayer.prepare();   
			 addLayer(newLayer);
		} else {
			synchronized (this.pendingAddLayers) {
				 pendingAddLayers.add(newLayer);
			}
			newLayer.isReady();
		 }
		return newLayer;
	}
	
	
    /**
     * 增加一个数据层, 用于opengl的数据.
     * @param w opengl数据宽度
     * @param h opengl数据高度
     * @return 返回数据层句柄.
     */
	@Override
    public DataLayer addDataLayer(int w,int h){
		DataLayer newLayer=new DataLayer(w,h,this.padWidth,this.padHeight,null,this.updateMode);
		
		if (this.isDrawThread())  {
			 newLayer.prepare();   
			 addLayer(newLayer);
		 }else{
			synchronized (this.pendingAddLayers) {
				pendingAddLayers.add(newLayer);
	        }
		  newLayer.isReady();  
		 }
		return newLayer;
	}
	
	

	 /**
     * 增加一个画布层.
     * @return 返回一个画布层句柄.
     */
	@Override
	public CanvasLayer addCanvasLayer(){
		CanvasLayer newLayer=new CanvasLayer(this.padWidth,this.padHeight,null,this.updateMode);
		if (this.isDrawThread())  {
			 newLayer.prepare();   
			 addLayer(newLayer);
		 }else{
			synchronized (this.pendingAddLayers) {
				pendingAddLayers.add(newLayer);
	        }
		  newLayer.isReady();  
		 }
		return newLayer;
	}
	
	
    /**
     * 增加一个MV层.
     * @param aColorPath 彩色部分地址.
     * @param aMaskPath  遮罩部分地址.
     * @param isSingle
     * @return MVLayer层的句柄.
     */
	public MVLayer addMVLayer(String aColorPath, String aMaskPath,boolean isSingle){
		
		MVLayer newLayer=new MVLayer(aColorPath,aMaskPath,this.padWidth,this.padHeight,	this.updateMode);
		// isSingle is passed as the looping flag; the two-argument form below always passes false.
		newLayer.setLooping(isSingle);
		if (this.isDrawThread())  {
			 newLayer.prepare();   
			 addLayer(newLayer);
		 }else{
			synchronized (this.pendingAddLayers) {
				pendingAddLayers.add(newLayer);
	        }
		  newLayer.isReady();  
		 }
		return newLayer;
	}
	
	public MVLayer addMVLayer(String aColorPath, String aMaskPath){
		MVLayer newLayer=new MVLayer(aColorPath,aMaskPath,this.padWidth,this.padHeight,this.updateMode );
		newLayer.setLooping(false);
		
		if (this.isDrawThread())  {
			 newLayer.prepare();   
			 addLayer(newLayer);
		 }else{
			synchronized (this.pendingAddLayers) {
				pendingAddLayers.add(newLayer);
	        }
		  newLayer.isReady();  
		 }
		return newLayer;
	}
	
    /**
     * 增加一个gif层.
     * @param path gif地址.
     * @return 返回一个GifLayer对象.
     */
	public GifLayer addGifLayer(String  path){
		GifLayer newLayer=new GifLayer(path, this.padWidth,this.padHeight);
		
		if (this.isDrawThread())  {
			 newLayer.prepare();   
			 addLayer(newLayer);
		 }else{
			synchronized (this.pendingAddLayers) {
				pendingAddLayers.add(newLayer);
	        }
		  newLayer.isReady();  
		 }
		return newLayer;
	}
	
	public GifLayer addGifLayer(int resid){
		GifLayer newLayer=new GifLayer(this.context,resid,this.padWidth,this.padHeight);
		
		if (this.isDrawThread())  {
			 newLayer.prepare();   
			 addLayer(newLayer);
		 }else{
			synchronized (this.pendingAddLayers) {
				pendingAddLayers.add(newLayer);
	        }
		  newLayer.isReady();  
		 }
		return newLayer;
	}
	/**
     * 删除一个图层
     * @param mLayer  要删除的图层对象;
     */
	@Override
	public void removeLayer(Layer mLayer){
		
		// Removal is deferred to the draw thread, which detaches and releases the layer.
		synchronized (this.pendingRemoveLayers) {
			 pendingRemoveLayers.add(mLayer);
		}
	}
	
	@Override
	public void removeAllLayer(){
	     synchronized (this.pendingRemoveLayers) {
	    	 // When applied, the flag clears every layer and discards any queued removals.
	    	 removeAllPending=true;
	     }
	}
	/**
	 * 让每个图层更新尺寸和绘制参数.
	 */
	@Override
	protected final void onDraw(){
		 // Animations are applied here only with the off-screen renderer; every layer is then
		 // drawn between enableTransform and disableTransform.
		 if (this.renderer != null) {
			 for (Layer layer: this.layers) {
				  layer.applyAnimations();
	         }
	     }

		for (Layer layer:layers) {
			 layer.enableTransform();
			 layer.drawContent();
			 layer.disableTransform();
	     }

	}
	
	
	 /**
	  * Called once per loop pass on the draw thread, in a fixed order: clear-all and removals
	  * first, then adds in queue order, then z-order moves, then the filter switch. Because of
	  * this order, a move aimed at a layer added in the same call already finds it in the list.
	  */
	 private void applyPendingChanges() {
	        synchronized (pendingRemoveLayers) {
	        	if(removeAllPending){
	        		clearLayers();
	        		this.pendingRemoveLayers.clear();
	        		removeAllPending=false;
	        	}
	            if (pendingRemoveLayers.size() > 0) {
	                for (int i = pendingRemoveLayers.size() - 1; i >= 0; i--) {
	                    Layer l = (Layer) pendingRemoveLayers.get(i);
	                    // Queued layers are detached and released from the end of the queue
	                    // backwards.
	                    detachLayer(l);
	                    l.release();
	                    pendingRemoveLayers.remove(i);
	                }
	                pendingRemoveLayers.clear();
	            }
	        }
	 
	        synchronized (pendingAddLayers) {
	            if (pendingAddLayers.size() > 0) {
	                for (int i = 0; i < pendingAddLayers.size(); i++) {
	                   Layer l = (Layer) pendingAddLayers.get(i);
	                   l.prepare();
	                   addLayer(l);
	                }
	                pendingAddLayers.clear();
	            }
	        }

	        synchronized(layerLock) { 
 			 	// A move request for a layer not in the list is kept and retried on later passes,
 			 	// because its slot is cleared only when the move is applied.
 			 	if(this.bringToBackLayer !=null && this.layers.contains(this.bringToBackLayer)){
 				 	sendLayerToBack(this.bringToBackLayer); 	 
			 		this.bringToBackLayer=null;
			 	}
 			 	if(this.bringToFrontLayer !=null && this.layers.contains(this.bringToFrontLayer)){
 				 	bringLayerToFront2(this.bringToFrontLayer); 	 
				 	this.bringToFrontLayer=null;
				}
	        }
 
	        synchronized(this.filterLock){
	        	if(pendingFilterMode>0 && pendingFilterLayer!=null ){

	        		// Mode 1 applies the single filter; any other positive mode applies the list.
	        		if(pendingFilterMode==1){
	        			pendingFilterLayer.switchFilterTo(pendingFilter);
	        		}else{
	        			pendingFilterLayer.switchFilterList(pendingFilterList);
	        		}
	        		
	        		// All pending filter fields are cleared so the change runs only once.
	        		pendingFilterLayer=null;
	        		pendingFilterMode=0;
	        		pendingFilterList=null;
	        		pendingFilter=null;
	        	}
	        }

	 }
	    
	    /**
	     * When encoding, gives the encoder a frame at this timestamp; progress is reported in both
	     * modes.
	     */
	    private void updateTime(long presentationTimeUs) {
	        if (encoder != null) {
	            encoder.encodeFrame(presentationTimeUs);
	        }
	        notifyProgress(presentationTimeUs);
	    }
}
