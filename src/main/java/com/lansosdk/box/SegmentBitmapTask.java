/*
 * Runs a one-shot cut-out on its own thread. An image file, or the first frame of a video file, is
 * loaded, shrunk when its area is too large, drawn through a StillImageLayer into an offscreen EGL
 * pbuffer and read back into resultBitmap. start sets TimeUtil.busy and launches the thread only
 * when no run is active. The finally block of run releases the GL objects, recycles the input,
 * clears busy, delivers the result to the listener, clears running and sets done. While a run is
 * active, cancelIfRunning and stop block on lock until done is set.
 */
package com.lansosdk.box;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 把设置的图像/视频第一帧分割成无背景的图像;
 * <p>
 *   参考 {@link #setListener}
 */
public final class SegmentBitmapTask implements Runnable {

    /**
     * Null when loading, validation or readback fails. This is the value the listener receives.
     */
    Bitmap resultBitmap = null;
    OnSegmentBitmapListener listener = null;

    private EglCore eglCore;
	 private int width;
	 private int height;
   private IntBuffer pixelBuffer;
   private StillImageLayer renderer;

    private String imagePath;
	/**
	 * Package-visible so SegmentBitmapReceiver can replace it with the shrunken bitmap.
	 */
	Bitmap inputBitmap;
	private Activity activity;
	
	 private final Object lock = new Object();
	 private volatile boolean done = false;
	 private AtomicBoolean running = new AtomicBoolean(false);
	 /**
	  * Set in run once GL setup begins. start returns its value at call time, so a call made
	  * before that point returns false.
	  */
	 private boolean resultReady= false; // 是否准备好结果了.
	 private PixelReader frameReader=null;

	public SegmentBitmapTask(Activity act, String path){
		activity=act;
		imagePath=path;
	}
	 /**
	  * 在子线程中运行抠图,这个接口会立即返回.
	  * @return 当前是否已准备好结果.
	  */
	 public boolean start() {
		 TimeUtil.busy.set(true);
	        if ( !running.get()) {
	        	running.set(true);
	        	// done is reset so that waiters block on this run.
	        	done = false;
	        	new Thread(this).start();
	        }
		    return resultReady;
	 }

    public void cancelIfRunning() {
        if (running.get()) {
            waitForSignal();
        }
    }

    private void waitForSignal() {
        synchronized (lock) {
            // Interrupts are ignored, and waiting ends only when signalDone sets done.
            while ( !done) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    private void signalDone() {
        synchronized (lock) {
            done = true;
            lock.notify();
        }
    }

	/**
	 * 运行处理方法;
	 *
	 * 抠图会根据imagePath是图像还是视频来区分。
	 *
	 * 如果是图像，则从AsyncBitmap中加载Bitmap; 如果是视频,则取第一帧.
	 * 面积过大时会先缩小, 处理完成后调用listener.
	 */
	 public void run() {
	   try {
		     int srcWidth=0;
		     int srcHeight=0;

		   	// A path that is neither an image nor a video leaves the size at 0, so nothing is
		   	// drawn and the listener receives null.
		   	if(TimeUtil.isImageFile(imagePath)){
		   		final AsyncBitmap  asyncBitmap=new AsyncBitmap(imagePath);
		   		inputBitmap=asyncBitmap.getBitmap();
                srcWidth=asyncBitmap.getWidth();
                srcHeight=asyncBitmap.getHeight();
            }else if(TimeUtil.isVideoFile(imagePath)){
           	 	// 取视频第一帧作为图像
           	 	inputBitmap = TimeUtil.extractFirstFrame(imagePath);
           	 	if(inputBitmap!=null){
           	 		srcWidth=inputBitmap.getWidth();
           	 		srcHeight=inputBitmap.getHeight();
           	 	}
            }
		   	// Above this area the bitmap is shrunk by fitTo1088, aligned with alignTo16 and
		   	// rendered by BitmapRenderTask. A non-null result from that task replaces inputBitmap
		   	// through the receiver.
		   	final int maxArea= 6150400;
	        if (srcWidth!=0  && srcHeight!=0 && inputBitmap!=null ) {
	        	 if(srcWidth*srcHeight>maxArea){
	        		 // 缩小后的图像通过回调写回 inputBitmap
	        		 Vector2 v2=TimeUtil.fitTo1088(new Vector2(srcWidth,srcHeight));
	        		 int w= TimeUtil.alignTo16((int)v2.x);
                     int h= TimeUtil.alignTo16((int)v2.y);
                     BitmapRenderTask b=new BitmapRenderTask(inputBitmap, w, h);
                     b.setCallback(new SegmentBitmapReceiver(this));
                     b.startAndWait();
                     b.awaitIfReady();
	        	 }else{
	        		 // Odd sides are cut down to multiples of 16; for example, 1001x750 becomes
	        		 // 992x736. The old bitmap is recycled only when scaling succeeded.
	        		 if (inputBitmap.getWidth() % 2 != 0 || inputBitmap.getHeight() % 2 != 0) {
	      				 int tmpw=(inputBitmap.getWidth()/16)<<4;
	 					 int tmph=(inputBitmap.getHeight()/16)<<4;
	 		             final Bitmap bitmap = Bitmap.createScaledBitmap(inputBitmap, tmpw, tmph, true);
	 		             if (bitmap != null) {
	 		            	 inputBitmap.recycle();
	 		             }
	 		             inputBitmap = bitmap;
	 		        }
	        	 }

	        	 width= inputBitmap.getWidth();
				 height=inputBitmap.getHeight();
	         
				 width = TimeUtil.alignTo32(width);
				 height = TimeUtil.alignTo32(height);

                 eglCore = new EglCore();
                 eglCore.createPbuffer(width,height);
                 eglCore.makeCurrent();

                 TenLineManager.useFineMode();

                 // Marked ready before drawing, so start may report true while the result is still
                 // being produced.
                 resultReady = true;
                 GlViewport.set(width,height);
                 GlViewport.apply();

                 frameReader=new PixelReader(width,height);
                 pixelBuffer=IntBuffer.allocate(width*height);
                 renderer=new StillImageLayer(inputBitmap,width,height, DrawPadUpdateMode.AUTO_FLUSH);
                 renderer.prepare();
                 renderer.setScaledValue(width,height);

			        // Drawing and readback happen only when LayerShader.isLayerValid returns true;
			        // otherwise resultBitmap stays null.
			        final boolean isvalid =LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 6);
                   if(isvalid){
                     GlUtils.clearColor(0f,0f,0f,0f);
                     renderer.applyAnimations();
                     renderer.drawContent();
                     renderer.release();
                     LayerShader.flushLayers();

                     // Devices where HardwareInfo.canUseHardwareCodec() is true read the result
                     // through PixelReader. Other devices use glReadPixels, but only when a
                     // listener is already set.
                     if (HardwareInfo.canUseHardwareCodec()) {
                         resultBitmap = readResultBitmap();
                     } else {
                         if (pixelBuffer != null && listener != null) {
                             pixelBuffer.position(0);
                             GlUtils.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer);
                             resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                             pixelBuffer.position(0);
                             resultBitmap.copyPixelsFromBuffer(pixelBuffer);
                         } else {
                             resultBitmap = null;
                         }
                     }

                         if(HardwareInfo.canUseHardwareCodec()){
                             resultBitmap = readResultBitmap();
                 }
                  
	          }
		      
	      }
		} catch(final Exception e) {
			 e.printStackTrace();
			 LSOLog.e(getClass().getName()+"run is error!!!",e);
        } finally {
        	// Cleanup runs even after an exception, and the listener is delivered to before
        	// signalDone.
        	if(renderer!=null){
        		renderer.release();
        	}
        	if(eglCore!=null){
				eglCore.release();
				eglCore=null;
	        }
	          if(inputBitmap!=null){
	        	  inputBitmap.recycle();
	          }
	          inputBitmap=null;
	          
                TimeUtil.busy.set(false);
                // The listener has the result before a waiter wakes.
                notifyListener();
	          running.set(false);
              running.set(false); 
                signalDone();
        }
	   
	}
	 
	 public void setListener(OnSegmentBitmapListener listenerBack){
		 listener=listenerBack;
	 }

	/**
	 * Copies the PixelReader's mapped buffer into a new ARGB_8888 bitmap of the pbuffer size, or
	 * returns null when mapBuffer returns null.
	 */
	private Bitmap readResultBitmap(){
		Bitmap bitmap=null;
		ByteBuffer buffer = frameReader.mapBuffer();
		if(buffer!=null){
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			buffer.rewind();
			bitmap.copyPixelsFromBuffer(buffer);
		}
		return bitmap;
	}

	/**
	 * With an activity, the listener is posted to that activity's UI thread and may run after
	 * waiters have returned. Without one, it is called on the worker thread.
	 */
	private void notifyListener(){
		if(listener!=null) {
			if (activity != null) {
				activity.runOnUiThread( new ListenerNotifier(this));
			} else {
				listener.onSegmentBitmap(resultBitmap);
			}
		}
	}

	/**
	 * run never checks running while working, so clearing the flag does not cut the run short;
	 * stop simply waits for done.
	 */
	public void stop() {
        if (running.get()) {
     	   running.set(false);
     	   waitForSignal();
		}
			
        running.set(false); 
   }

	/**
	 * Reads resultBitmap when the UI thread runs it, not when it is posted.
	 */
	private static final class ListenerNotifier implements Runnable {
		private final SegmentBitmapTask task;

		ListenerNotifier(SegmentBitmapTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			task.listener.onSegmentBitmap(task.resultBitmap);
		}
	}
}
