/*
 * Renders a stack of layers on its own thread and encodes each frame into an MP4 through
 * VideoEncoder, stamping frames by frame count and frame rate rather than by wall clock.
 * startDrawPad starts the thread and blocks in awaitSignal until runRenderLoop has either failed
 * to set up the encoder or started encoding, and then calls sendSignal. Layers added or removed
 * from other threads wait in the pending lists, which the loop drains at the top of each frame
 * under each list's own monitor; add calls made on the render thread itself take effect at once.
 * The loop ends when running is cleared by releaseDrawPad or cancel, or when the clock reaches
 * maxDurationUs. It then closes the stream unless cancelled, releases every layer and the encoder,
 * and signals any waiting caller.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 在 {@link Runnable } 中按帧率自动生成时间戳的画板, 达到设定的时长后会自动停止运行。
 */

public class DrawPadAutoRunnable extends DrawPad implements Runnable
{
    /**
     * Guards bringToBackLayer and bringToFrontLayer between the public setters and the render loop
     * that applies them.
     */
    private Object renderLock = new Object();
    /**
     * Its wait/notify pair is also the start and stop handshake between callers and the render
     * thread.
     */
    private final Object frameLock = new Object(); // guards frameReady/paused

    /**
     * Compared against the frame clock in microseconds, so a value of 0 or below never stops the
     * loop by itself.
     */
    private  final long maxDurationUs;
    /**
     * Passed unchanged to the encoder; the frame clock uses 25 in its place when this is 0.
     */
    private final int frameRate;
    /**
     * Set only by sendSignal; callers clear it before they trigger the render thread and then wait
     * on it.
     */
    private volatile boolean frameReady = false;
    private Thread renderThread; //渲染线程

    private VideoEncoder encoder; //输出视频的编码器
    /**
     * Created at the start of each loop run; its adjusted timestamp decides whether a frame is
     * submitted at all.
     */
    private FrameTimer frameTimer = null;
    
    /**
     * Raw lists whose own monitors serve as locks, so callers and the loop never touch them at the
     * same time during a frame.
     */
    private ArrayList pendingAddLayers; //添加进画面的layer队列
    private ArrayList pendingRemoveLayers;
    /**
     * Read and cleared by the loop under the pendingRemoveLayers monitor, before any queued single
     * removals.
     */
    private boolean removeAllRequested = false;
    /**
     * Holds the outcome of the last start attempt, which startDrawPad returns after the handshake.
     */
    private boolean started = false;
    
    /**
     * Only one pending reorder per direction is kept: a second call before the next frame replaces
     * the first.
     */
    private Layer bringToBackLayer = null;
    private Layer bringToFrontLayer = null;  

    /**
     * Set true by the render thread only after the encoder has started; clearing it from another
     * thread ends the loop after the current frame.
     */
    private boolean running;

    /**
     * Count of frames actually rendered; paused or empty frames do not advance it, so they add no
     * time to the output.
     */
    private long frameIndex=0; //帧序列, 
    private boolean paused=false; 
    
    
    private String  outputPath; //最终输出的路径.
    private int encodeBitrate;  //输出mp4的编码速率.

    /**
     * When set, the loop skips the end-of-stream step and the finished callback but still releases
     * everything.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    

    /**
     * 初始化DrawPad.
     * 
     * @param ctx 上下文对象
     * @param drawPad_width 宽
     * @param drawPad_height 高
     * @param durationUs 设置的时长1000*1000表示1秒, 小于等于0 表示不会主动停止, 需要调用{@link #cancel() 取消}
     * @param framerate 帧率, 为0时按每秒25帧计算.
     * @param video_output 表示最终合成的视频路径.
     */
    public DrawPadAutoRunnable(Context ctx,int drawPad_width, int drawPad_height,long durationUs, int framerate,
            String video_output)
    {
        super(ctx, drawPad_width, drawPad_height);
        pendingRemoveLayers=new ArrayList();
        pendingAddLayers=new ArrayList();

        outputPath=video_output;
        maxDurationUs=durationUs;
        frameRate=framerate;
        running=false;
    }
   
/**
 * 设置编码时的mp4的码率,默认根据当前的尺寸来计算.
 * @param speed 码率
 */
    public void setEncodeBitrate(int speed){
    	// A value of 0 makes runRenderLoop derive the bitrate from the pad size.
    	encodeBitrate = speed;
    }
    
    /**
     * Before runRenderLoop records renderThread this is false for every caller, so layers added
     * before start always go through the pending queue.
     */
    private boolean isOnDrawThread(){
        if(Thread.currentThread()==renderThread){
            return true;
        }
        return false;
    }
    /**
     *  启动运行drawPad
     *   <br>运行成功后, 就可以使用该DrawPad来创建各种Layer，比如 {@link DrawPadAutoRunnable#addDataLayer(int, int) DataLayer},
     * {@link DrawPadAutoRunnable#addBitmapLayer(Bitmap, com.lansosdk.LanSongFilter.LanSongFilter)},
     * {@link DrawPadAutoRunnable#addMVLayer(String, String)} 
     * 
     *  @return true表示 运行成功
     *   <br>false运行失败.
     */
    @Override
    public boolean startDrawPad()
    {
        // A new thread is started only when not already running; awaitSignal returns once
        // runRenderLoop has signalled either encoder failure (started false) or a running encoder.
        if (!running) { 
            frameReady = false;
            new Thread(this).start();
            awaitSignal();//等待,确保started生效.
        }
        // Also returned when already running, in which case it still holds the value from the
        // earlier start.
        return started;
    }
    
        @Override
        public void stopDrawPad() {
            releaseDrawPad();
        }

        @Override
        public void releaseDrawPad() {
            	// Clearing running ends the loop; awaitSignal then blocks until the render thread
            	// has finished its cleanup and sent its final signal. frameReady is reset first so
            	// the earlier startup signal cannot end the wait early.
            	if(running){
        		 frameReady = false;
        		 running=false;
        		 awaitSignal();  
        	         }
        	running=false;
        }  
        
        public boolean isRunning(){
            return running;
        }
       
   
    @Override public void release(){
        releaseDrawPad();
    }
    
    
    @Override
    public void run() {
        try {
            // Any exception from the loop lands in the catch below, which releases layers and the
            // encoder, wakes a waiting caller and reports error -101.
            runRenderLoop(); //在当前线程(run中运行表示开启了thread的线程)中 运行渲染画面的loop函数. 
        } catch (Exception e) {

            running=false;
            releaseLayersAndEncoder();
            sendSignal();
            e.printStackTrace();
            notifyError(-101);
            LSOLog.e("DrawPad run is error!!!", e);
        }
    }
    /**
     * Builds the encoder, signals the starting thread, then renders one frame per pass until
     * running is cleared. Every exit path calls sendSignal, so a caller blocked in startDrawPad or
     * releaseDrawPad is always woken.
     */
    private void runRenderLoop() throws Exception{
    	
    	 frameTimer=new FrameTimer();
    	 
    	 // checkPadSize comes from the base class; when it is set, both sides are adjusted with
    	 // TimeUtil.alignTo16 before the encoder is set up with them.
    	 if (checkPadSize) {// 对齐输出的宽高.
             padWidth = TimeUtil.alignTo16(padWidth);
             padHeight = TimeUtil.alignTo16(padHeight);     
         }
    	 // Recorded before any layer is added here, so add calls made from callbacks on this
    	 // thread prepare their layer at once instead of queueing it.
    	 renderThread=Thread.currentThread();
    	
            //未设置码率时,根据尺寸计算码率.
    	if(checkBitRate || encodeBitrate==0) {
    		 // Uses the pixel count, for example 1280*720 = 921600, together with any bitrate the
    		 // caller set.
    		 encodeBitrate=TimeUtil.maxBitrate(padWidth*padHeight,encodeBitrate);
    	} 

         encoder=new VideoEncoder();
         encoder.init();
         boolean isok= encoder.setup(padWidth,padHeight,encodeBitrate,frameRate,outputPath);
         // On setup failure the waiter is woken with started false and running never becomes true,
         // so startDrawPad returns false.
         if(!isok){
        	 sendSignal(); 
        	 started=false;
        	 return;
         }
         // Binds the encoder's GL surface to this thread; every later GL call in the loop draws
         // into it.
         encoder.makeCurrent();
         encoder.start();
         frameTimer.start();
         
         // started and running are both set before sendSignal, so the woken caller sees true and
         // isRunning agrees.
         started=true;
         running = true;
         sendSignal();
         
         GlViewport.set(padWidth,padHeight);
         GlViewport.apply();
         frameIndex=0;
         long clock=0;
         
        while (running) {  //不断循环产生帧. 
        	
        	 updateLayers();
        	 
        	 // A remove-all request clears the live layers and drops the queued removals.
        	 // Otherwise queued layers are detached and released from the end backwards, so
        	 // remove(i) never shifts an entry that is still to be visited.
        	 synchronized (pendingRemoveLayers) {
                if(removeAllRequested){
                    clearLayers();
                    pendingRemoveLayers.clear();
                    removeAllRequested=false;
                }
                
        		 if (pendingRemoveLayers.size() > 0) {
                     for (int i = pendingRemoveLayers.size() - 1; i >= 0; i--) {
                         Layer touchObject = (Layer) pendingRemoveLayers.get(i);
                         detachLayer(touchObject);
                         touchObject.release();
                         pendingRemoveLayers.remove(i);
                     }
                     pendingRemoveLayers.clear();
                    }
        	 }
        	 // Queued layers are prepared here because this thread holds the GL context; they join
        	 // the scene in the order they were queued.
        	 synchronized (pendingAddLayers) {
        		if(pendingAddLayers.size()>0){
                for(int i=0;i<pendingAddLayers.size();i++){
                	Layer  player=(Layer)pendingAddLayers.get(i);
                	player.prepare();
                	addLayer(player);
                }
                pendingAddLayers.clear();
        		}
			}
        	
        	synchronized (renderLock) {
		    // A reorder is applied only if the layer is still in the scene, and the request is
		    // cleared once it has been applied.
		    if (bringToBackLayer  != null && layers.contains(bringToBackLayer)) {
		            		 sendLayerToBack(bringToBackLayer);
		            		 bringToBackLayer=null;
		    }
		    if (bringToFrontLayer  != null && layers.contains(bringToFrontLayer)) {
		        		 bringLayerToFront2(bringToFrontLayer);
		            		 bringToFrontLayer=null;
		    }                       
        }
        	
        // While paused or empty the loop just sleeps 1 ms; no frame is drawn or encoded and the
        // clock stays where it was.
        if(isPaused()||layers.size()==0)
        {
            TimeUtil.sleepMillis(1);
            continue;
        }
        
        for(Layer layer : layers){
        	if(layer instanceof MVLayer ){
        		((MVLayer)layer).releaseFilterChain();	
        	}
        	
        	if(layer instanceof GifLayer ){
        		((GifLayer)layer).applyAnimations();	
        	}
        }

         // When this check fails the loop reports -105 and returns without ending the stream or
         // calling the finished callback, releasing layers and the encoder and waking the waiter.
         if (!LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 4))//重建输出的fbo
         {
             notifyError(-105);
             running=false;
             releaseLayersAndEncoder();
             sendSignal();
             return;
         }
         
         // CanvasLayer animations run first, then the other layers are animated, and every layer
         // is drawn in list order.
         synchronized (this) {
             if(encoder!=null){
            for(Layer layer : layers){
            	if(layer instanceof CanvasLayer){
            		layer.applyAnimations();
            	}
             }
            
            for(Layer layer : layers){
            	if(!(layer instanceof CanvasLayer)){
            		layer.applyAnimations();
            	}
            		layer.drawContent();
             }
          }
        }
         
         LayerShader.flushLayers();
         
         // The clock uses the index before it is incremented, so the first frame is at 0; for
         // example, frame 50 at 25 fps gives 50*1000000/25 = 2000000 µs.
         if(frameRate!=0){
             clock=frameIndex * 1000000 / frameRate;
         }else{
             clock=frameIndex * 1000000 / 25;
         }
        
        frameIndex+=1; //渲染的总帧数计数.
        
       notifyThreadProgress(clock);
       
         notifyProgress(clock);
         
         for(Layer layer : layers){
         		// Layers receive the time of the frame just drawn, after drawing, so the next
         		// frame's animations see it.
         		layer.setCurrentTimeUs(clock); 
         }
         
        if(encoder!=null)
        encoder.drainEncoder(); //取出编码器中已编码的数据.
        
        // Converted to nanoseconds for the frame timer, for example 40000 µs becomes 40000000 ns.
        // The adjusted value is divided back to microseconds, and a negative result skips this
        // frame's encodeFrame call.
        long nstime=clock*1000;
        if (frameTimer != null) { 
        	
            long value=frameTimer.adjustTimestamp(nstime);
            if(value>=0){
                setEncodeTimestamp(value/1000);
            }
   	    } else {
   	    	setEncodeTimestamp(nstime/1000);
   	    }
        
        // For example, with 3000000 µs at 25 fps the frame with index 75 has a clock of exactly
        // 3000000, so frames 0 to 75 are rendered and then the loop ends.
        if(maxDurationUs>0){ 
        	if(clock>=maxDurationUs)
        	running=false;
        }
    }
        
        // A normal ending closes the stream and submits one more frame with the last clock value;
        // a cancelled run skips both.
        if(!cancelled.get()){
            if(encoder!=null){
                encoder.signalEndOfStream();
            }
            setEncodeTimestamp(clock);
        }
		 running=false;
        
        //释放仍在队列中以及画面中的图层.
 		if (pendingRemoveLayers.size() > 0) {
                for (int i = pendingRemoveLayers.size() - 1; i >= 0; i--) {
                    Layer touchObject = (Layer) pendingRemoveLayers.get(i);
                    touchObject.release();
                    pendingRemoveLayers.remove(i);
                   }
                pendingRemoveLayers.clear();
               }
 		if(pendingAddLayers.size()>0){ 
                 for(int i=pendingAddLayers.size()-1 ;i>=0;i--){
                 	Layer  player=(Layer)pendingAddLayers.get(i);
                 	player.release();
                 	pendingAddLayers.remove(i);
                 }
                 pendingAddLayers.clear();
         		}      
	    	if (layers.size() > 0) {
	                for (int i = layers.size() -1; i >= 0 ; i--) {
	                    Layer layer = layers.get(i);
	                    layer.release();
	                    layers.remove(i);
	                }
	                layers.clear();
	        	}

            if(encoder!=null){
                encoder.release();
                encoder=null;
            }
            
            // The finished callback fires only when the run was not cancelled.
            if(!cancelled.get()){
                notifyRecordFinished();
            }

            // Wakes the caller blocked in releaseDrawPad, if any.
            sendSignal();
    }

   
    /**
     * Does nothing once the encoder has been released or was never created.
     */
    private void setEncodeTimestamp(long clock){
        if(encoder!=null){
            encoder.encodeFrame(clock);
        }
    }

    /**
     * Used on the error paths; unlike the normal ending, it leaves the pending lists and the
     * end-of-stream step alone.
     */
    private void releaseLayersAndEncoder(){
        for (int i = layers.size() - 1; i >= 0; i--) {
            layers.get(i).release();
        }
        layers.clear();
        if(encoder!=null){
            encoder.release();
            encoder=null;
        }
    }

    /**
     * 将某个图层移动至最低层.
     * 
     * @param layer 要移动的图层
     */
    public void bringToBack(Layer layer) {
        // Only stores the request; the loop applies it at the start of the next frame.
        synchronized (renderLock) {
            this.bringToBackLayer = layer;
                }
    }

    /**
     * 将某个图层移动至最顶层.
     * 
     * @param layer 要移动的图层
     */
    public void bringToFront(Layer layer) {
        synchronized (renderLock) {
            this.bringToFrontLayer = layer;
                }
    }
    
    /** 给一个Bitmap创建一个图片图层<br>
     * 
     * @param bitmap Bitmap类型(可以为任意尺寸大小)<br>
     * @param new_filter 图层使用的滤镜
     * @return {@link BitmapLayer}
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap,LanSongFilter new_filter)
    {
        // The same pattern is used by every add method: on the render thread the layer is prepared
        // and added at once. From any other thread it is queued for the next frame and isReady is
        // called right away on the caller's thread.
        BitmapLayer layer=new BitmapLayer(bitmap, padWidth, padHeight, new_filter, DrawPadUpdateMode.AUTO_FLUSH);
        
        if(isOnDrawThread()){ 
        	 layer.prepare(); //立刻创建layerTexture
        	 addLayer(layer);
        }else{ 
            synchronized (pendingAddLayers) {
            	pendingAddLayers.add(layer);
            }
            layer.isReady(); //设置outputFilter大小,方向. 
        }
        return layer;
    }

    /**
     * 创建 数据图层, 数据图层的出现是为了实现图层的重用；即可以为用一个DataLayer 来不停的设置 改变数据的内容.<br>
     * 
     * @param width 数据的宽度
     * @param height 数据的高度
     * @return {@link DataLayer}
     */
    @Override
    public DataLayer addDataLayer(int width, int height)
    {
        DataLayer layer= new DataLayer(width, height, padWidth, padHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
        if(isOnDrawThread()){ 
       	 layer.prepare(); //立刻创建layerTexture
       	 addLayer(layer);
       }else{ 
           synchronized (pendingAddLayers) {
           	pendingAddLayers.add(layer);
           }
           layer.isReady(); //设置outputFilter大小,方向. 
       }
        return layer;
    }
    
    /** 创建一个Canvas画板图层, 通常用来在DrawPad中显示逐帧动画. <br>
     * <br> 这个画板的尺寸和整个DrawPad的尺寸相同.
     * @return  canvaslayer图层
     */
    @Override
    public CanvasLayer  addCanvasLayer(){
        CanvasLayer layer = new CanvasLayer(padWidth,padHeight,null,DrawPadUpdateMode.AUTO_FLUSH);
        
        if(isOnDrawThread()){ 
         	 layer.prepare(); //立刻创建layerTexture
         	addLayer(layer);
         }else{ 
             synchronized (pendingAddLayers) {
             	pendingAddLayers.add(layer);
             }
             layer.isReady(); //设置outputFilter大小,方向. 
         }
    	return layer;
    }

    /** 给一个MV文件创建一个MV图层.
     * 
     * @param rgbaMP4Filename mv包中的rgba.mp4的文件名.
     * @param  zipDirectory 表示MV素材包解压后的目录.
     * @return MVlayer, 创建失败返回null.
     */
    public MVLayer addMVLayer(String rgbaMP4Filename, String zipDirectory)
    {
    	try {
			// If the MaskedVideoAsset or layer constructor throws, the exception is printed and
			// null is returned.
			MVLayer layer=   new MVLayer(new MaskedVideoAsset(rgbaMP4Filename, zipDirectory), padWidth, padHeight, DrawPadUpdateMode.AUTO_FLUSH);
			 if(isOnDrawThread()){ 
			        layer.prepare(); //立刻创建layerTexture
			     	addLayer(layer);
			 }else{ 
			     synchronized (pendingAddLayers) {
			         pendingAddLayers.add(layer);
			                }
			     layer.isReady(); //设置outputFilter大小,方向. 
			  }
			 return layer;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    	
    }

    /**
     * 将一个gif文件放入画面<br>
     * 
     * @param filename gif的文件名
     * @return gif图层 
     */
    public GifLayer  addGifLayer(String filename){
    	GifLayer layer=new GifLayer(filename,padWidth, padHeight);
    	
    	if(isOnDrawThread()){ 
       	 layer.prepare(); //立刻创建layerTexture
       	 addLayer(layer);
       }else{ 
           synchronized (pendingAddLayers) {
           	pendingAddLayers.add(layer);
           }
           layer.isReady(); //设置outputFilter大小,方向. 
       }
    	
    	return layer;
    	
    }
    /** 将一个gif放入画面<br>
     * 
     * @param resourceId 在raw目录里存放的gif文件id
     * @return gif图层对象
     */
    public GifLayer addGifLayer(int resourceId){
    	GifLayer layer= new GifLayer(context,resourceId,padWidth, padHeight);
    	 if(isOnDrawThread()){ 
         	 layer.prepare(); //立刻创建layerTexture
         	 addLayer(layer);
         }else{ 
             synchronized (pendingAddLayers) {
             	pendingAddLayers.add(layer);
             }
             layer.isReady(); //设置outputFilter大小,方向. 
         }
    	
    	return layer;
    }

    /** 将一个layer从DrawPad中移除.<br>
     * 移除在下一帧画面生效, 移除后的图层会被释放.<br>
     * @param layer 要移除的图层
     */
    @Override
    public void removeLayer(Layer layer)
    { 
    	// Queued only; the loop detaches and releases the layer at the start of the next frame.
    	synchronized (pendingRemoveLayers) {
	        pendingRemoveLayers.add(layer);
		}
    }
    
    /**
     * 移除画面中的所有图层。
     */
    @Override
    public void removeAllLayer() { 
    	synchronized (pendingRemoveLayers) {
    		// Handled on the next frame, before any queued single removals.
    		removeAllRequested=true;
		}
    }
    
    /**
     * An interrupt does not end the wait; the loop keeps waiting until frameReady is true.
     */
    private void awaitSignal(){
        // frameReady is reset by the caller before the render thread is triggered, so a signal
        // sent before this point is kept; sendSignal wakes one waiter.
        synchronized (frameLock) {
        while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException ie) {
                    }
        }
      }
    }
    /**
     * notify wakes only one waiter; start and release each block a single caller.
     */
    private void sendSignal(){
        synchronized (frameLock) {
            frameReady=true;
            frameLock.notify();
        }
    }
    
    /**
     * The render loop keeps spinning at 1 ms per pass while paused, without rendering, so the
     * output time excludes the pause.
     */
    public   void  pauseThread(){
        synchronized (frameLock) {
            paused=true;
        }
    }
    
    public void resumeThread(){
        synchronized (frameLock) {
            paused=false;
        }
    }
    private boolean  isPaused(){
        boolean ret;
        synchronized (frameLock) {
        ret=paused;
        }
        return ret;
    }
    /**
     * 取消当前DrawPad的制作,取消后释放所有资源.<br>
     * 该函数必须在当前DrawPad处于运行状态{@link #isRunning()}时,才能生效.<br>
     */
    public void cancel(){
        // Only has an effect while running. It does not wait: the loop finishes its current frame,
        // skips the end-of-stream step and the finished callback, and then releases resources.
        if(running){
            cancelled.set(true);
            running=false;
        }
    }

}
