/*
 * Decodes a video on a background thread and caches its frames in a FrameCache2 by timestamp,
 * which feedFrame reads back. The constructor sizes the cache and a w*h*3/2 byte buffer and sets
 * running. run loops until LayerShader.fox4 reports true or release clears running, keeping frames
 * spaced by frameIntervalUs. It then closes the cache, or clears it if decoding was cancelled.
 * feedFrame and the cancel path share the instance lock, so feedFrame does not run while the cache
 * is being dropped.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoFrameFeeder implements Runnable{

    private FrameCache2 encoder;
    private String videoPath;
    
    private byte[] frameBuffer=null;
    
    private MediaSource videoInfo;
    
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean finished = new AtomicBoolean(false);


    /**
     * Minimum gap between kept frames. For example, decoded times 0, 33366 and 66733 keep 0 and
     * 66733.
     */
    private long frameIntervalUs = 40000L;
    /**
     * -1 means nothing has been kept yet, so the first non-negative frame time is always stored.
     */
    private long lastFrameTimeUs = -1;
    
    public VideoFrameFeeder(MediaSource info){
        
        int w=info.vWidth;
        int h=info.vHeight;
        
    	videoPath=info.filePath;
    	videoInfo=info;
    	
        encoder = new FrameCache2(w,h);
        frameBuffer = TimeUtil.allocBytes(w * h * 3/2);
        
        LSOLog.d("aex bg video size is : "+w+" x " +h);
       
    	running.set(true);
    }
    public final MediaSource getVideoInfo(){
    	return videoInfo;
    }
    
    /**
     * Returns false once the cache has been dropped, or when readFrame finds no frame for timeUs.
     */
    public synchronized final  boolean feedFrame(byte[] buffer, long timeUs){
    	if(encoder!=null && encoder.readFrame(buffer,timeUs)){
    		return true;
    	}
    	return false;
    }

    public void start() {
    	new Thread(this).start();
    }
    
    
    private final Object lock = new Object();
    private volatile boolean done = false;

    /**
     * Returns at once when not running. Otherwise it waits in rounds of the video duration in
     * milliseconds until run sets done, ignoring interrupts.
     */
    public void waitUntilDone() {
        if (this.running.get()) {
        	 
             synchronized (lock) {
                 while (!done) {
                     try {
                         lock.wait(videoInfo.getDurationUs()/1000);
                     } catch (InterruptedException ie) {
                     }
                 }
             }
         }        
    }
	public void run() {
		try {
			long decode=LayerShader.fox1(videoPath);
			long frameTimeUs=0;
			while(!LayerShader.fox4(decode) && running.get()){
				// A negative frame time means no frame was returned, and that frame is skipped.
				frameTimeUs= AexJsonLoader.readFrame(decode, -1,frameBuffer);
				// 只缓存与上一帧间隔不小于 frameIntervalUs 的帧
				if((frameTimeUs>=0) && 
						((lastFrameTimeUs==-1) || ( frameTimeUs>=(lastFrameTimeUs+frameIntervalUs)))){
				    encoder.writeFrame(frameBuffer, frameTimeUs);
				    lastFrameTimeUs=frameTimeUs;
				}
			}
		    LayerShader.fox3(decode);
		    encoder.logSliceFiles();

		    // If running is still true, decoding reached the end rather than being cancelled.
		    if(running.get()){ // 正常解码结束, 关闭缓存
	            encoder.close();
		        finished.set(true);
		    }else{ // 被取消, 清除缓存
		    	synchronized (this) {
		    		encoder.clearCache();
		    		encoder=null;
		    		frameBuffer=null;
		    	}
		        finished.set(false);
		    }

		    running.set(false);
		} catch(final Exception e) {
            LSOLog.e(getClass().getName()+" run is error!!!",e);
        } finally {
            // done is set even when run throws, so waitUntilDone can return.
            synchronized (lock) {
                done = true;
                lock.notify();
            }
        	TimeUtil.sleepMillis(10);
        	
        	LayerShader.shutdown();
        }
        
	}

    /**
     * While decoding, only the flag is cleared and run drops the cache itself. After decoding, the
     * cache is cleared here.
     */
    public synchronized void release() {
        if(running.get()){ 
 		   running.set(false);
       }else{
    	   if(encoder!=null){
 	        	encoder.clearCache();
 	        	encoder=null;
 	        }
           frameBuffer=null;
       }
    }

}
