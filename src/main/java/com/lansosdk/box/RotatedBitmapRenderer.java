/*
 * Renders a bitmap through a 3D-rotation filter on its own GL thread and reads the pixels back
 * into a new bitmap. start launches the thread and blocks until the EGL pbuffer is ready or setup
 * has failed. submit stores the bitmap and angles and raises the pending flag. The render loop
 * checks that flag every millisecond, then draws, reads back and clears it. awaitResult spins
 * until the flag drops and returns the last result. The size is rounded by alignTo32 on the render
 * thread before the surface is made.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongTransformFilter;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 将一个位图做一次3D旋转,反馈一个新的位图. 
 */

public final class RotatedBitmapRenderer implements Runnable {

	private boolean initialized = false;
	private boolean running = false;
	private EglCore  glRenderer ;
	private PixelReader readback = null;
	private int width;
	private int height;
	
	private float skew=0;
	private float skewX;
	private float skewY;
	private float skewZ;
	private Bitmap sourceBitmap;
	
	private LanSongTransformFilter  transformFilter;
	
	/**
	 * Handshake between submit/awaitResult and the render loop: set by the caller, cleared by the
	 * render thread only after resultBitmap is written.
	 */
	private AtomicBoolean pending = new AtomicBoolean(false);
	private IntBuffer pixelBuffer;
	
	private Bitmap resultBitmap=null;
	
	/** Used by the caller thread to wait for the render thread. */
    private final Object lock = new Object();
    private volatile boolean frameReady = false;
	
    public RotatedBitmapRenderer(int w,int h){
    	running = false;
    	transformFilter=new LanSongTransformFilter();		
    	width=w;height=h;
    }
	
    /**
     * 旋转一个位图,然后返回一个位图
     * @param bmp
     */
    public final void submit(Bitmap bmp,float sx,float sy,float sz){
    	sourceBitmap=bmp;
    	skewX=sx; skewY=sy;skewZ=sz;
    	
    	pending.set(true);
    }
    
    
    public final boolean start() {
        if (!this.running) {
        	// Cleared before the thread starts so waitReady blocks until the render thread
        	// signals, not on a leftover signal from an earlier run.
        	frameReady=false;
        	new Thread(this).start();
        	waitReady();
        }
        return this.initialized;
      }
    
    public final Bitmap awaitResult() {
	    while(pending.get()){
	    	TimeUtil.sleepMillis(1);
	    }
	    return resultBitmap;
    }
    
    public final void stop() {
        if (this.running) this.running = false;
        this.running = false;
      }
    
    private void waitReady() {
        synchronized (lock) {
          // Loops on the flag, so spurious wakeups and interrupts do not end the wait early.
          while (!frameReady) {
            try {
            	lock.wait();
            } catch (InterruptedException ex) {
            }
          }
        }
      }
	
	private void signalReady() {
        synchronized (lock) {
        	frameReady = true;
        	lock.notify();
        }
     }
    
	@Override
	public final void run() {
		try{
		width = TimeUtil.alignTo32(width);
		height = TimeUtil.alignTo32(height);	
		
		glRenderer = new EglCore();
		glRenderer.createPbuffer(width, height);
		glRenderer.makeCurrent();
		
		// Set before signalReady, so start returns true once the context is current; the readback
		// buffers are allocated after the signal.
		initialized=true;
		running=true;
		
		signalReady();
		
		GlViewport.set(width, height);
		GlViewport.apply();
		
		readback = new PixelReader(width, height);
		pixelBuffer = IntBuffer.allocate(width * height);
		
		while(running){
			if(pending.get()){
				BitmapLayer bitmapLayer=new BitmapLayer(sourceBitmap, width, height, null, DrawPadUpdateMode.AUTO_FLUSH);
				
				bitmapLayer.prepare();				
				bitmapLayer.setScaledValue(width, height);
				bitmapLayer.setRotate(0);
				transformFilter.setRotate3dSkewly(skewX, skewY, skewZ);
				bitmapLayer.setFilter(transformFilter);
				bitmapLayer.switchBitmapWithRecycle(sourceBitmap, false);

				// When LayerShader.isLayerValid fails, the loop breaks and the thread releases its
				// GL resources.
				if(LayerShader.isLayerValid(0, 0, 0, 0,4)){
					bitmapLayer.applyAnimations();
					bitmapLayer.markEnded();
					bitmapLayer.drawContent();
					
					LayerShader.flushLayers();
					
					if(HardwareInfo.canUseHardwareCodec()){
						captureFrame();
					}else{
						// Without the hardware path the pixels are read with glReadPixels into the
						// IntBuffer and copied into a new ARGB_8888 bitmap of the aligned size.
						if(pixelBuffer !=null){
							pixelBuffer.position(0);
							GlUtils.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
							Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							pixelBuffer.position(0);
							outBitmap.copyPixelsFromBuffer(pixelBuffer);
							resultBitmap=outBitmap;	
						}	
					}
					
				}else{
					break;
				}
				
		      if(HardwareInfo.canUseHardwareCodec()){
				  captureFrame();
		      }
				bitmapLayer.release();
				signalReady();				
				// Cleared last, after the result is stored, so awaitResult returns only once the
				// new bitmap is set.
				pending.set(false);
			}else{
				TimeUtil.sleepMillis(1);
			}
		}
		transformFilter.onDestroy();
		running=false;
		if(glRenderer !=null){
			glRenderer.release();
			glRenderer=null;
		}
		signalReady();
		}catch(Exception e){
			 running=false;
			 // Wakes a thread waiting in start when setup fails, so it sees initialized false.
			 signalReady();
			 e.printStackTrace();
			 LSOLog.e("run is error!!!",e);
		}
		
	}
	
	/**
	 * Maps the PixelReader buffer and copies it into a new bitmap; when mapBuffer returns null,
	 * the previous resultBitmap is kept.
	 */
	private void captureFrame(){
		ByteBuffer rgba;
		
		if( (rgba = readback.mapBuffer())!=null ){
			Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			rgba.rewind();
			outBitmap.copyPixelsFromBuffer(rgba);
			resultBitmap=outBitmap;	
		}
		
	}
}
