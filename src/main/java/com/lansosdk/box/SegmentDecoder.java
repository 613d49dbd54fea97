/*
 * Decodes a time range of a video on its own thread with an offscreen GL context, sampling frames
 * at a fixed step and saving each sample through BitmapSaveTask. The constructor clamps the range
 * to the file and picks an output size. run sets up EGL, a looper and a FrameDecoder3, then loops
 * until the looper is quit. processFrame handles each decoded frame: it renders a sample once at
 * surface size to read RGBA and convert it to YUV, then again into an output-size framebuffer.
 * After the loop, run tears down GL and the player. If cancel was called it frees buffers;
 * otherwise it starts a worker thread and reports completion.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SegmentDecoder implements Runnable { 
     public MediaSource source;
     public long startUs = 0L;
     public long endUs;
     public long durationUs;
     
     /**
      * Static, so a change affects every instance and any decode started afterwards.
      */
     public static long segmentIntervalUs = 50000L;	//1000*1000/20=50000

     int surfaceWidth;
     int surfaceHeight;
     TextureInfo displayHelper = null;
     EglCore glRenderer;
     FrameDecoder3 player;
     
     /**
      * With yuvData, holds copies of the first captured frame, taken only when a frame listener is
      * set.
      */
     byte[] pixelData;
     byte[] yuvData;
     
     /**
      * Reader A reads the surface-size render, whose RGBA becomes yuvBuffer; reader B reads the
      * output-size render into readBufferB for the JPEG.
      */
     PixelReader frameReaderA;
     byte[] readBufferA;
     
     PixelReader frameReaderB;
     byte[] readBufferB;
     
     int outputWidth;
     int outputHeight;
     
     SegmentMessageHandler messageHandler;
     
     /**
      * Source time, relative to startUs, at which the next sample is due.
      */
     long nextCaptureUs = 0L;

     /**
      * Latest YUV conversion of readBufferA; BitmapSaveTask reads this field when it runs.
      */
     byte[] yuvBuffer;
     long currentTimeUs = 0L;
     
     SegmentFrameListener frameListener = null;
     
     boolean notified = false;
     private PlayerEndCallback completionListener = null;
     PlayerTimeCallback progressListener = null;
    

     byte[] rgbaData = null;
     Bitmap bitmap = null;
     Timer ticker = null;
     AtomicBoolean completed = new AtomicBoolean(false);
     /**
      * Receives one SegmentFrameInfo per saved sample, appended by BitmapSaveTask.
      */
     List<SegmentFrameInfo> results = new ArrayList();
   
     FrameBuffer3 scaler = null;
     /**
      * Set by cancel while the loop runs; tells run's cleanup to free buffers instead of reporting
      * completion.
      */
     private AtomicBoolean stopped = new AtomicBoolean(false);

    private SegmentDecodeHandler frameHandler;
    private HandlerThread workerThread;
 
    com.lansosdk.box.sync.FrameSync frameSync; 

     public SegmentDecoder(MediaSource ms, long start, long end) {
       LSOLog.d("segment video frame interval is 30...");
       source = ms;
       durationUs = source.getDurationUs();
       // A range with end > start is clamped into [0, duration]; anything else uses the whole
       // file. Example: start -1,000,000 and end 5,000,000 on a 3,000,000 us file give startUs 0
       // and endUs 3,000,000.
       if (end > start) {
    	   startUs = start;
         endUs = end;
         if (endUs > durationUs) {
           endUs = durationUs;
         }
         if (start < 0) {
           startUs = 0L;
         }
       }else {
         startUs = 0L;
         endUs = durationUs;
       }
       
       LSOLog.d("segment segmentIntervalUs  is : "+segmentIntervalUs);
       
       // From here on, durationUs is the length of the range, not of the file.
       durationUs = (endUs - startUs);

       outputWidth = ms.getWidth();
       outputHeight = ms.getHeight(); 
       // Sources above 2,088,960 pixels are fitted into 1280x720 if landscape, or into 720x1280 if
       // portrait or square.
       if ((outputWidth * outputHeight) > 2088960){ 
    	   
         int oldWidth = outputWidth;
         int oldHeight = outputHeight;
         if (oldWidth > oldHeight) {
           Vector2 size = TimeUtil.fitSize(oldWidth, oldHeight, 1280, 720);
           outputWidth = (int)size.x;
           outputHeight = (int)size.y;
         } else {
         	Vector2 size = TimeUtil.fitSize(oldWidth, oldHeight, 720, 1280);
           outputWidth = (int)size.x;
           outputHeight = (int)size.y;
         }
       }
       
       outputWidth = TimeUtil.alignTo16(outputWidth);
       outputHeight = TimeUtil.alignTo16(outputHeight);
     }

     public final int getOutputWidth() {
       return outputWidth;
     }

     public final int getOutputHeight() {
       return outputHeight;
     }

     public final byte[] getPixelData() {
       return pixelData;
     }
     
     public final byte[] getYuvData() {
         return yuvData;
       }

     public final void setFrameListener(SegmentFrameListener listener) {
       frameListener = listener;
     }

     public final void setCompletionListener(PlayerEndCallback listener) {
       completionListener= listener;
     }

     public final void setProgressListener(PlayerTimeCallback listener) {
       progressListener = listener;
     }

     public final Bitmap getBitmap() {
       // frameSync is created only in startWorkerThread, so this must not be called before run has
       // finished without a cancel.
       frameSync.await();
      return bitmap;
     }

     public final byte[] getRgbaData() {
    	 frameSync.await();
      return rgbaData;
     }

     public final void postTime(long timeUs) {
       // Does nothing until the worker thread exists, that is, until run has completed without a
       // cancel.
       if (frameHandler != null)
         frameHandler.sendTime(timeUs);
     }

     @Override
     public final void run() {
       
       try 
       {
    	  // A context is made current first so TextureInfo can report the surface size; a pbuffer
    	  // context of that size then takes over all rendering.
    	  displayHelper = TextureInfo.create();
    	  displayHelper.makeCurrent();

          surfaceWidth = TextureInfo.getSurfaceWidth();
          surfaceHeight = TextureInfo.getSurfaceHeight();
        
          glRenderer = new EglCore();
          glRenderer.createPbuffer(surfaceWidth, surfaceHeight);
          glRenderer.makeCurrent();

          GlViewport.set(surfaceWidth, surfaceHeight);
          
          GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
          GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

          LayerShader.init();

          GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);

          // Looper.prepare must come before the handler is created on this thread; Looper.loop
          // blocks until the looper is quit, and then the finally block runs.
          Looper.prepare();
          messageHandler = new SegmentMessageHandler(this, this);

          player = new FrameDecoder3(source, messageHandler);
          player.prepare();
          player.start(startUs);
          startTicker();
          Looper.loop();
        } 
        catch (Exception e) 
        {
          LSOLog.e("convert frame run is error!!!",e);
          e.printStackTrace();
          TimeUtil.sleepMillis(20);
        } 
       finally {
          
            LayerShader.shutdown();
            messageHandler = null;
           
            // Only when not cancelled: the worker thread and frameSync are created, and time 0 is
            // posted, before the completion callback below fires.
            if (!stopped.get()) {
              startWorkerThread();
              this.   frameHandler.sendTime(0L);
            }

            if (frameReaderA != null){
             frameReaderA = null;
            }
            if ( frameReaderB != null){
               frameReaderB = null;
            }

            // The ticker is stopped before the player it drains is released.
            if (ticker != null) {
              ticker.cancel();
              ticker = null;
            }
            if (player != null) {
              player.release();
            }
            
            if (glRenderer!= null){
               glRenderer.release();
               glRenderer = null;
            }

            if (displayHelper != null){
              displayHelper.release();
              displayHelper = null;
            }

            // A cancel during the loop ends up here, where buffers are freed instead of the
            // completion listener being notified.
            if (stopped.get())
             SegmentDecoder.this.releaseResources();
            else if (completionListener!= null) 
               completionListener.onEnd();
        
        }
     }
     
     final void startTicker() {
       // Runs TickerTask every 1 ms from now, until a drain returns a non-negative value and the
       // task cancels the timer itself.
       ticker = new Timer();
       ticker.schedule(new TickerTask(this), 0L, 1L);
     }

     private void releaseResources() {
       pixelData = null;
       yuvData = null;
       readBufferA = null;
      
       yuvBuffer = null;
       readBufferB = null;

       TaskExecutor.getInstance().submit(new SegmentReleaseTask(this));
       
       LSOLog.d(getClass().getName() + " released ...");
     }

     private void startWorkerThread() {
    	 
       workerThread = new HandlerThread("DecoderThread");
       workerThread.start();
       frameHandler = new SegmentDecodeHandler(this, workerThread.getLooper());
       frameSync = new com.lansosdk.box.sync.FrameSync();
     }

     public final void cancel() {
       // While the loop runs (messageHandler non-null), this only flags and quits, and run's
       // finally block does the cleanup; otherwise buffers are freed here directly.
       if (messageHandler != null) {
         stopped.set(true);
         messageHandler.quit();
       } else {
         releaseResources();
       }

       if (workerThread != null) {
         // quitSafely lets messages that are already due finish first.
         workerThread.quitSafely();
       }
       workerThread = null;
     }

     static void quitLooper() {
       // Must run on a thread with a prepared looper, because myLooper returns null otherwise.
       Looper.myLooper().quit();
     }

     /**
      * 每解码出一帧时调用: 按间隔抽取一帧, 读出RGBA和YUV数据并保存;
      */
     final void processFrame() {
       glRenderer.makeCurrent();
       GlViewport.set(surfaceWidth, surfaceHeight);
       LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 6);
       GlViewport.apply();
       GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
       GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
       player.updateTexture();
       // Frames before startUs that are decoded after a seek are neither timed nor captured.
       if (player.getPresentationTimeUs() >= startUs) {
         currentTimeUs = player.getPresentationTimeUs() - startUs;
         if (currentTimeUs < 0L) {
           currentTimeUs = 0L;
         }
         if (progressListener != null) {
           progressListener.onTimeChanged(currentTimeUs);
         }
         // Example with a 50,000 us step: frames at 0, 33,333, 66,666 and 100,000 capture at 0 and
         // 66,666, and the next one is due at 116,666. Samples are the first frames at or after
         // each due time, not an exact grid.
         if (currentTimeUs >= nextCaptureUs) {
           nextCaptureUs = currentTimeUs + segmentIntervalUs;
           // First pass: render to the pbuffer at surface size; its RGBA readback is converted to
           // YUV.
           player.drawFrame();
           LayerShader.flushLayers();
           if (frameReaderA == null) {
             frameReaderA = new PixelReader(surfaceWidth, surfaceHeight);
             readBufferA = new byte[frameReaderA.getStride() * surfaceHeight];
           }
           if (frameReaderA.readPixels(readBufferA)) {
             yuvBuffer = displayHelper.rgbaToYuv(readBufferA);
           }
           // Second pass: render into a framebuffer of output size, created once and reused; its
           // readback is what gets saved as JPEG.
           if (scaler == null) {
             scaler = new FrameBuffer3(outputWidth, outputHeight);
           }
           scaler.bind();
           LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 7);
           player.drawFrame();
           LayerShader.flushLayers();
           if (frameReaderB == null) {
             frameReaderB = new PixelReader(outputWidth, outputHeight);
             readBufferB = new byte[frameReaderB.getStride() * outputHeight];
           }
           // Saving needs a YUV conversion to exist and the output-size read to succeed.
           if (yuvBuffer != null && frameReaderB.readPixels(readBufferB)) {
             TaskExecutor.getInstance().submit(new BitmapSaveTask(this));
             // The listener fires once, on the first captured frame.
             if (!notified && frameListener != null) {
               // Copies are needed because readBufferB and yuvBuffer are overwritten by later
               // samples.
               pixelData = new byte[readBufferB.length];
               TimeUtil.safeArrayCopy(readBufferB, 0, pixelData, 0, readBufferB.length);
               yuvData = new byte[yuvBuffer.length];
               TimeUtil.safeArrayCopy(yuvBuffer, 0, yuvData, 0, yuvBuffer.length);
               frameListener.onFrameReady();
               notified = true;
             }
           }
           scaler.unbind();
         }
         // A negative drain result starts the ticker again, so draining continues between frames.
         if (player.drainOutput() < 0L) {
           startTicker();
         }
         // Stops at end of stream or once relative time passes the range length; for
         // 2,000,000..5,000,000, the first frame beyond 3,000,000 us relative ends the loop.
         if (player.isEnded() || currentTimeUs > endUs - startUs) {
           messageHandler.quit();
           completed.set(true);
         }
       }
     }
}
