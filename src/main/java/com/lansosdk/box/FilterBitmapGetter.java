/*
 * Renders one image file into an offscreen pbuffer on its own thread and reads the result back as
 * Bitmaps, which go to the callback at the end. start spawns the thread and blocks until the GL
 * context is current or setup fails, then returns whether setup got that far. Rendering and
 * readback go on in the background, and waitUntilDone blocks until the final signal. Readback uses
 * PixelReader when TimeUtil.canUseHardwareCodec is true, and glReadPixels into pixelBuffer
 * otherwise.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 在一个单独的线程中把图片渲染一次, 再用PboByteReader或glReadPixels读取为Bitmap.
 */
public final class FilterBitmapGetter implements Runnable {
	
	final private Object lock = new Object();
	/**
	 * Reset by each waitForSignal and set by signal, so each wait pairs with the next signal call.
	 */
	volatile private boolean finished = false;
	
	private List<Bitmap> bitmaps;   //暂时存储bitmap.
	
	private boolean success=false;
	private List<Bitmap> cachedFrames=null;
	private int rotation;
	private String filePath;
	private boolean running;
	
	private int width;
	private int height;
	 //此回调是整个线程结束,读取完毕,返回的列表;
	private ThumbnailListCallback callback = null; 
	
	private PixelReader pixelReader=null;
	private byte []pixelBytes=null;
	private IntBuffer pixelBuffer;
	
	private EglCore filterChain;
	/**
	 * 
	 * @param _filePath 图片路径
	 * @param _rotation 旋转角度
	 * @param frameLimitWidth
	 * @param frameLimitHeight
	 */
	public FilterBitmapGetter(String _filePath,int _rotation,int frameLimitWidth,int frameLimitHeight) {
		running=false;
		cachedFrames=null;
		this.rotation=_rotation;
		width = frameLimitWidth;
		height= frameLimitHeight;
		
		bitmaps = new ArrayList<Bitmap>();
		filePath=_filePath;
	}
	/**
	 * 设置在获取完成后的回调.
	 * @param cb
	 */
	public final void setCallback(ThumbnailListCallback cb){
		this.callback=cb;
	}
	public final boolean start(){
		// While a run is active, start spawns no thread and returns the earlier success at once.
		if(!this.running){
			new Thread(this).start();
			waitForSignal();
		}
		return success;
	}
	
	/**
	 * 等待本线程运行结束后继续运行.
	 */
	public final void waitUntilDone(){
		if(running){
			waitForSignal();
		}
	}
	
	private void waitForSignal() {
		finished=false;
		synchronized (lock) {
			// Waits in 3-second slices until finished is set; interrupts are swallowed, so only
			// signal ends the wait.
			while (!finished) {
		        try {
 		            lock.wait(3000);
 		        } catch (InterruptedException ie) {
		        	
		        }
			}
		}
	}
	private void signal() {
		synchronized (lock) {
			finished=true;
	        lock.notify();
		}
	}
	
	@Override
	public final void run(){
		
		try {
			// Aligned before the pbuffer is created, so the pbuffer, viewport, reader and buffers
			// all share the adjusted size.
			this.width=TimeUtil.alignTo32(this.width);
			this.height=TimeUtil.alignTo32(this.height);
			
			this.filterChain=new EglCore();
			this.filterChain.createPbuffer(this.width,this.height);//must call this
			this.filterChain.makeCurrent();
			
			success=true;
	    	running=true;
			// Releases start as soon as the context exists, while rendering and reading go on in
			// this thread.
			signal();
			GlViewport.set(this.width, this.height); //子线程中设置.
	    	GlViewport.apply();
			
	    	pixelReader=new PixelReader(this.width, this.height);
	    	pixelBuffer=IntBuffer.allocate(this.width*this.height);
	    	BitmapLayer layer=null;
	    	
	    	if(this.filePath!=null){
	    		Bitmap bmp=BitmapFactory.decodeFile(this.filePath);
	    		layer=new BitmapLayer(bmp, this.width, this.height);
	    		layer.prepare();
	    		layer.setRotate(this.rotation);

	    		// For 90 or 270 degrees the scaled size is given with width and height swapped.
	    		if(this.rotation==90 || this.rotation==270){
	    			layer.setScaledValue(this.height,this.width);
	    		}else{
	    			layer.setScaledValue(this.width,this.height);
	    		}
	    		LayerShader.isLayerValid(1.0f, 0.0f, 0.0f, 1.0f, 4);
	    		
	    		
	    		layer.applyAnimations();
	    		
	    		layer.markEnded();
	    		layer.drawContent();
	    		
	    		LayerShader.flushLayers();
	    		bmp.recycle();
	    		
	    		if(TimeUtil.canUseHardwareCodec()){
	    			readFrame();
	    		}else{
	    			if(pixelBuffer!=null){
	    				pixelBuffer.position(0);
	        			GlUtils.glReadPixels(0,0,width,height,  //这句必不可少!!!
	        					GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,pixelBuffer); //0表示从左下角开始读取, 
	        				
	        			Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        			pixelBuffer.position(0);
	        			frameBitmap.copyPixelsFromBuffer(pixelBuffer);
	        			bitmaps.add(frameBitmap);
	    			}
	    		}
	    	}
	    	
    		if(TimeUtil.canUseHardwareCodec()){  
    			readFrame();  //刷一次空帧
    		}
    		
    		if(layer!=null){
    			layer.release();
    		}
			if(this.filterChain!=null){
				this.filterChain.release();
				this.filterChain=null;
			}
			
			// The exception path below skips the callback and only signals.
			if(running && callback!=null){
				this.callback.onThumbnailsReady(bitmaps);
			}
		    running=false;
		    this.pixelBytes=null;
		    signal(); //通知等待的线程
		    
		}catch (Exception e) {
			running=false;
			signal(); //通知等待的线程
			e.printStackTrace();
			LSOLog.e("BitmapGetFilters run is error!!!", e);
		}
	}
	/**
	 * 从PBO读取像素, 并转为bitmap
	 */
	private void readFrame(){
		if(this.pixelBytes==null){
			// Allocated once per instance as the reader's stride times height bytes, then reused
			// for every read.
			this.pixelBytes=new byte[this.pixelReader.getStride()*height];
		}
		
		// A Bitmap is added only when readPixels reports success, so the list can hold fewer
		// frames than there were reads.
		if(this.pixelReader.readPixels(this.pixelBytes)==true){
			Bitmap bmp = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixelBytes));
			this.bitmaps.add(bmp);
		}
	}
}
