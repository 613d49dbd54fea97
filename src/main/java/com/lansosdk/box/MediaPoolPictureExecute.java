/*
 * Renders a stack of sprites into a video encoder at a fixed frame rate on its own thread until a
 * set duration is reached. obtain*Sprite queues a sprite in pendingSprites and blocks until the
 * loop thread has initialized it; removeSprite queues it for release on the loop's next pass. The
 * lock/ready pair is used twice: start waits until the encoder and EGL surface are up, and
 * releaseMediaPool clears ready and then waits for the loop's final signal after cleanup.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;

/**
 * 图片转换成输出视频类.
 * 
 *
 */
public class MediaPoolPictureExecute  extends MediaPool implements Runnable {

	private final int durationMs;//时长, 毫秒
	private final int frameRate; //输出视频的帧率.
	private final int bitRate; //编码的比特率.
	
	private final String outputPath;

	private final Object lock = new Object();// 同步锁
	private volatile boolean ready = false; //是否线程初始化完成
	/**
	 * Set on the loop thread once setup succeeds; cleared by releaseMediaPool or when the duration
	 * is reached.
	 */
	private boolean running = false; //是否正在运行
	
	private EglCore eglCore; //编码期使用的EGL
	private EglWindowSurface encoderSurface=null;// 需要的surface


	//绘制的队列, 绘制前初始化, 删除时在release
	private ArrayList drawSprites;
	private ArrayList removedSprites; // 等待删除的队列
	private ArrayList pendingSprites; // 准备中的队列. 

	private VideoEncoder   encoder=null;
	/**
	 * Counts encoded frames and gives each frame's timestamp; paused passes do not advance it.
	 */
	private int frameIndex=0;        //显示到第几帧.
	
	public MediaPoolPictureExecute( Context context, int viewWidth,
			int viewHeight,int  durationMs, int fps, int bitrate,String path)
	{
		super(context,viewWidth, viewHeight);
		
		drawSprites=new ArrayList();
		removedSprites=new ArrayList();
		pendingSprites=new ArrayList();
		
		this.bitRate=bitrate;
		this.frameRate=fps;
		this.durationMs=durationMs;
		this.outputPath=path;
	}

	@Override
	public void startMediaPool(onMediaPoolProgressListener progress, onMediaPoolCompletedListener completed) 
	{
		setMediaPoolCompletedListener(completed);
		setMediaPoolProgressListener(progress);
		
		// Blocks until the new thread signals ready, either after setup or after a setup failure
		// in run().
		if (!running) {
			Thread s = new Thread(this);
			s.start();
			waitReady();
		}
	}
	
	public void start() {
		if (!running) {
			Thread s = new Thread(this);
			s.start();
			waitReady();
		}
	}
	@Override
	public void releaseMediaPool(){
		boolean wait=false;
		// If the loop has already ended, running is false and this returns without waiting.
		synchronized (lock) {
			if(running){
				ready=false;
				running=false;
				wait=true;
			}
		}
		if(wait){
			// ready was cleared above, so this waits for the loop to finish and release.
			waitReady();
		}
		running=false;
	}
	
	public void  release(){
		releaseMediaPool();
	}

	/**
	 * 等待线程ok
	 */
	private void waitReady() {
		synchronized (lock) {
			while (!ready) {
				try {
					lock.wait();
				} catch (InterruptedException ie) { 
				}
			}
		}
	}
	private void signalReady() {
		synchronized (lock) {
			ready = true;
			lock.notify();
		}
	}
	
	/**
	 * 本类中不做处理.
	 * @param  mode  模式
	 * @param  value 模式对应的值
	 */
	@Override
	public void setUpdateMode(MediaPoolUpdateMode mode, int value){
			
	}
	
	/**
	 * 线程开始...
	 */
	@Override
	public void run(){

		Log.i("MediaPoolPictureExecute","viewWidth "+viewWidth +" viewHeight:"+viewHeight);
		try{
			runEditLoop();
		}catch(Exception e){
			// The failure path tears down what was built and still posts completion and signals
			// ready, so a caller blocked in start or releaseMediaPool returns.
			running=false;
			if(encoder!=null){
				try{
					encoder.stop();
				}catch(Exception ex){
				}
				encoder.release();
				encoder=null;
			}
			releaseSprites();
			if(encoderSurface!=null){
				encoderSurface.release();
				encoderSurface=null;
			}
			if(eglCore!=null){
				eglCore.release();
				eglCore=null;
			}
			postCompleted();
			signalReady();
			e.printStackTrace();
			Log.e("MediaPoolPictureExecute","MediaPool run is error!!!");
		}
	}

	@Override
	public BitmapSprite obtainBitmapSprite(Bitmap bitmap) {
		BitmapSprite bitmapSprite = new BitmapSprite(bitmap,viewWidth, viewHeight);
		synchronized (pendingSprites) {
			// The loop thread initializes the sprite on its next pass and waitInit blocks until
			// then, so this needs the loop running and a caller other than the loop thread.
			pendingSprites.add(bitmapSprite);
		}
		bitmapSprite.waitInit(); // 等待,确保bitmapSprite创建好了.在图层中可显示
		return bitmapSprite;
	}
	@Override
	public CanvasSprite obtainViewSprite() {
		CanvasSprite viewSprite = new CanvasSprite(viewWidth, viewHeight);
		synchronized (pendingSprites) {
			pendingSprites.add(viewSprite);
		}
		viewSprite.waitInit(); // 等待,确保viewSprite创建好了.在图层中可显示
		return viewSprite;
	}
	

	/**
	 * 删除指定的Sprite, 指定该删除的VideoSprite到丢弃列表
	 * @param videoSprite the sprite which will be set to be dropped.
	 */
	@Override
	public void removeSprite(ISprite videoSprite) {

		synchronized (removedSprites) 
		{
			// Released on the loop thread at its next pass, where the GL context is current.
			removedSprites.add(videoSprite);
		}
	}
	
	private boolean isNotPaused(){
		synchronized(this){
			if(paused){
				return false;
			}else{
				return true;
			}
		}
	}

	
	
	private void releaseSprites(){
		if(pendingSprites!=null && pendingSprites.size()>0){
			// Each list is walked from the end, so removing by index does not shift entries still
			// to be visited.
			for(int i=pendingSprites.size()-1;i>=0;i--){
				
				ISprite iSprite=(ISprite) (pendingSprites.get(i));
				iSprite.release();
				pendingSprites.remove(i);
			}
			pendingSprites.clear();
		}
		
		if(removedSprites!=null &&  removedSprites.size()>0){
			for(int i=removedSprites.size()-1;i>=0;i--){
				ISprite iSprite=(ISprite) removedSprites.get(i);
				iSprite.release();
				removedSprites.remove(i);
			}
			removedSprites.clear();
		}
		
		if(drawSprites!=null &&  drawSprites.size()>0){
			for(int i=drawSprites.size()-1;i>=0;i--){
				ISprite iSprite=(ISprite) drawSprites.get(i);
				iSprite.release();
				drawSprites.remove(i);//删除
			}
			drawSprites.clear();
		}
	}

	private void runEditLoop() {
	    
	    long ptsUs=0;
	    
	    this.encoder=new VideoEncoder();
        // The encoder frame size equals the view size; frameRate is passed as given, even 0.
        this.encoder.configure(viewWidth, viewHeight, bitRate, frameRate, outputPath);
	    
        eglCore=new EglCore(null, 1);
        encoderSurface=new EglWindowSurface(eglCore, encoder.getInputSurface() , false);
    	encoderSurface.makeCurrent();
    	this.encoder.start();
    	
    	// Ready is signalled only after the encoder and its surface are started, so start()
    	// returns with the pipeline up.
    	running=true;
		signalReady();
		
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		
		Log.d("MediaPoolPictureExecute","edit loop");
		frameIndex=0;
		
		while (running) {
				//1. 加入新的贴图块
			synchronized(pendingSprites){
					// New sprites are initialized and given the view size here because the EGL
					// context is current only on this thread; a sprite already in drawSprites is
					// not added twice.
					if(pendingSprites.size()>0){
						for(int i=0;i<pendingSprites.size();i++){
							
							ISprite iSprite=(ISprite) pendingSprites.get(i);
							iSprite.init();
							iSprite.setViewPort(viewWidth, viewHeight);
							if(!drawSprites.contains(iSprite)){
								drawSprites.add(iSprite);
								}
						}
						pendingSprites.clear();
					}
				}
				//2. 移除贴图块
				synchronized(removedSprites){
					if (removedSprites.size()> 0)
					{
						// Pending sprites are handled before removals, so a sprite queued and
						// removed within one pass is initialized and then released in that pass.
						for(int i=removedSprites.size()-1;i>=0;i--)
						{
							ISprite iSprite=(ISprite) removedSprites.get(i);
							if(drawSprites.contains(iSprite)) {
								drawSprites.remove(iSprite);
							}
							iSprite.release();
							removedSprites.remove(i);
						}
						removedSprites.clear();
					}
				}
				if(isNotPaused()){
						//3. 渲染到画布
						GLES20.glClearColor(0, 0, 0, 0);
						GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
						  GLES20.glEnable(GLES20.GL_BLEND);
			              // After a clear to transparent black, blending with GL_ONE and
			              // GL_ONE_MINUS_SRC_ALPHA lays each sprite over the earlier ones, later
			              // list entries on top.
			              GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                        //按照队列加入的顺序绘制
						for (ISprite iSprite : (ArrayList<ISprite>)drawSprites) 
						{
							iSprite.draw();
						}
						GLES20.glDisable(GLES20.GL_BLEND);
						
					
						if(this.frameRate!=0){
						  // At 30 fps frame 1 is 33333 us and frame 30 is 1000000 us; a frameRate
						  // of 0 uses 25, or 40000 us per frame.
						  ptsUs=(long)frameIndex*1000000/this.frameRate;
						}else{
						  ptsUs=(long)frameIndex*1000000/25;
						}  
						frameIndex++;
						
						//通知surface去更新.
						encoder.drainEncoder();
						// Microseconds times 1000 give nanoseconds.
						encoderSurface.setPresentationTime(ptsUs*1000);
						encoderSurface.swapBuffers();
					
						
						Log.d("MediaPoolPictureExecute", "spriteDrawArray.size:"+drawSprites.size()+" ptsUs:"+ptsUs+" mDurationMs:"+durationMs);
					
						//通知进度
						postProgress(ptsUs);
				}else{
					// While paused no frame is encoded and ptsUs does not move, so the loop keeps
					// polling for sprite changes without advancing time.
					Log.e("MediaPoolPictureExecute","frame is not available---->");
				}
				
				//判断是否结束录制.
				if(ptsUs>=durationMs*1000L){
					// Stops once a frame at or past the duration has been encoded: 1000 ms at 25
					// fps ends after frame 25 at 1000000 us, 26 frames in all; 1000L keeps the
					// product in long.
					running=false;
				}
			}
			if (running) {
				encoder.drainEncoder();
			}
			running=false;
			
			// After the loop the encoder is stopped and the sprites, EGL surface and context are
			// released, then completion is posted and ready is signalled for releaseMediaPool.
			if(encoder!=null){
				encoder.stop();
				encoder.release();
			}
		
			releaseSprites();// 直接删除
			
		
			if(encoderSurface!=null){
				encoderSurface.release(); 
				encoderSurface=null;
			}
			
			if(eglCore!=null){
				eglCore.release();
				eglCore=null;
			}
			
			
			postCompleted();
			signalReady();
	}
}
