/*
 * Renders one Bitmap once on a worker thread, either through a Gaussian blur of a given strength
 * or through a list of filters, and keeps the result as a new ARGB_8888 Bitmap. start launches
 * run, which builds an offscreen EGL pbuffer, draws the bitmap through BitmapLayer5 and reads the
 * pixels back. getRenderBitmap and release block on lock until run calls signalFrame, which it
 * does after rendering or after an exception.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class OneBitmapBlurRunnable implements Runnable {
	private final Object lock = new Object();
	/**
	 * Set by signalFrame and cleared by start; waitForFrame loops on it so that a spurious wakeup
	 * does not end the wait.
	 */
	private volatile boolean frameReady = false;

	private boolean running = false;
 
	private EglCore mEglCore;
	private int width;
	private int height;
    
    /**
     * Chooses the read-back path: PixelReader when HardwareInfo.canUseHardwareCodec() is true,
     * glReadPixels otherwise.
     */
    private boolean useGlThread;
    private Bitmap mInputBitmap;
    private Bitmap mRenderBitmap=null;

	private IntBuffer pixelBuffer; 
	private PixelReader mPboReader=null;
	
    private float mGaussBlurRatio=0.0f;
    private LanSongGaussianBlurFilter gaussFilter=null;
    
    private ArrayList<LanSongFilter> filterList=null;
	public OneBitmapBlurRunnable(Bitmap inputBitmap,float blur){
		running=false;
		width=inputBitmap.getWidth();
		height=inputBitmap.getHeight();
		gaussFilter=new LanSongGaussianBlurFilter();
		
		mInputBitmap=inputBitmap;
		mGaussBlurRatio=blur;
		
		useGlThread=HardwareInfo.canUseHardwareCodec();
	}
	/**
	 * 使用滤镜列表处理图片.
	 */
	public OneBitmapBlurRunnable(Bitmap inputBitmap,ArrayList<LanSongFilter> filters){
		running=false;
		mGaussBlurRatio=0.0f;
		// With gaussFilter null, BitmapLayer5 gets no blur filter, and the list is applied through
		// setFilterList instead.
		gaussFilter=null;
		filterList=filters;
		
		width=inputBitmap.getWidth();
		height=inputBitmap.getHeight();
		mInputBitmap=inputBitmap;
		
		useGlThread=HardwareInfo.canUseHardwareCodec();
	}
	
	public void start(){
		if(running==false){
			// running is set before the thread starts, so a getRenderBitmap call right after start
			// waits for the result instead of returning null.
			running=true;
			frameReady = false;
            new Thread(this).start();
		}
		
	}
	@Override
	public void run() {
		
		try {
			// The pbuffer and the result bitmap take the sizes returned by alignTo32, not the
			// input bitmap's own size.
			width=TimeUtil.alignTo32(width);
			height=TimeUtil.alignTo32(height);
			
			mEglCore=new EglCore();
			mEglCore.createPbuffer(width, height);
			mEglCore.makeCurrent(); 
        	 
			running=true;
			GlViewport.set(width, height);
			GlViewport.apply();
	        
			mPboReader=new PixelReader(width, height);
        	// Holds one int per RGBA pixel for the glReadPixels path.
        	pixelBuffer = IntBuffer.allocate(width * height);
        	
        	
            BitmapLayer5 bitmapLayer=new BitmapLayer5(mInputBitmap, width, height, gaussFilter,DrawPadUpdateMode.AUTO_FLUSH);
            bitmapLayer.prepare();
            bitmapLayer.enableTransform();
            bitmapLayer.setScaledToPadSize();
            
            if(gaussFilter!=null){
                gaussFilter.setBlurFactor(this.mGaussBlurRatio);
            }
        	
            // Drawing, read-back and the cleanup below all run only when this check passes.
            if(LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 4)){
                
        		if(filterList!=null){
        		    bitmapLayer.setFilterList(filterList);
        		}
        	    bitmapLayer.applyAnimations();
        	    bitmapLayer.drawContent();
        	     
                LayerShader.flushLayers();

        		if(useGlThread){
        			readResult();
        		}else{
        		   if(pixelBuffer!=null){
        	 		   pixelBuffer.position(0);
        	 		   GlUtils.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer); 
        	 		   
        	 		   mRenderBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	 		   pixelBuffer.position(0);
        	 		   mRenderBitmap.copyPixelsFromBuffer(pixelBuffer);  
        	 		}
        	    } 
        		
        		if(useGlThread){
  	  			    readResult();
  	  		    }
        		
                running=false;
                bitmapLayer.release();
                if(mEglCore!=null){
                	mEglCore.release();
                	mEglCore=null;
                }
                signalFrame();
            }
		} catch (Exception e) {
			// On failure, waiters are still woken, and getRenderBitmap returns whatever
			// mRenderBitmap holds, which is null if nothing was read.
			running=false; 
			signalFrame();
			e.printStackTrace();
			 LSOLog.e("BitmapGetFilters run is error!!!",e);
		}
    }
	
	private void readResult(){
	    ByteBuffer buffer = mPboReader.mapBuffer();
	 
        // If mapping fails, mRenderBitmap is left unchanged.
        if (buffer != null) { 
            mRenderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
            buffer.rewind();
            mRenderBitmap.copyPixelsFromBuffer(buffer);  
        }
		
	}
	
	/**
	  * 获取处理后的图片, 如果还在处理中则等待.
	  * @return
	  */
	public Bitmap getRenderBitmap()
	{
    	if(running){
    		waitForFrame();
    	}
		// Null when start was never called or the read-back failed.
		return mRenderBitmap;
	}
	 
	  /**
	   * 释放处理后的图片
	   */
	  public  void release() { 
 
		  if(running){
				waitForFrame();
		    } 
		  
	      // getRenderBitmap returns this same object, so a bitmap a caller holds is recycled here
	      // too.
	      if(mRenderBitmap!=null && !mRenderBitmap.isRecycled()){
	    	  mRenderBitmap.recycle();
	    	  mRenderBitmap=null;
	      }
	 
	     
	  }
		
	private void waitForFrame() {
		// start() clears the flag before the worker runs, so a signal sent before this call
		// counts.
		synchronized (lock) {
			while (!frameReady) {
				try {
					lock.wait();
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/**
	 * 通知等待的线程处理已结束.
	 */
	private void signalFrame() {
		synchronized (lock) {
			frameReady = true;
			// notify wakes one waiting thread.
			lock.notify();
		}
	}
	 
}
