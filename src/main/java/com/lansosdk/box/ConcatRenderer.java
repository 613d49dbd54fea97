/*
 * Renders a list of AeVideoLayer objects on a background thread into an offscreen EGL surface
 * sized from the first layer's composition. It reads back each frame's pixels and passes them,
 * with a timestamp, to a SliceRenderer. start launches run once. run prepares every layer and
 * draws the layers one after another until each finishes or the frame limit is reached. It then
 * pushes a closing frame and releases the layers and the EGL context. readFrame copies the stored
 * slice for a given time into a caller buffer.
 */
package com.lansosdk.box;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 在后台线程中依次渲染各图层,把读出的每帧像素数据交给切片存储.
 */
public final class ConcatRenderer implements Runnable {

    private EglCore renderSurface;
    private AtomicBoolean running = new AtomicBoolean(false);

    private PixelReader frameInfo = null;
    private byte[] frameBuffer = null;

    private int width = 0;
    private int height = 0;
    private SliceRenderer frameStore;

    private long currentTimeUs;
    private List<AeVideoLayer> layers;

    private int frameLimit = 0;
    private long frameDurationUs;

    private boolean started = false;
    private AtomicBoolean finished = new AtomicBoolean(false);
    private AtomicBoolean completed = new AtomicBoolean(false);

    private int errorCount = 0;
    
    private final Object lock = new Object();
    private volatile boolean ready = false;
    
    
    /**
     * A null list leaves width, height and frame duration at zero; an empty list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    public ConcatRenderer(List<AeVideoLayer> layers, int frames) {

        this.layers = layers;
        this.frameLimit = frames;

        if (layers != null) {

            AeVideoLayer firstLayer = layers.get(0);
            if (firstLayer != null) {

                this.width = firstLayer.getInfo().getCompositionWidth();
                this.height = firstLayer.getInfo().getCompositionHeight();
                this.frameDurationUs = firstLayer.getInfo().getFrameDuration();
            }
        }
    }


    /**
     * Begins the conversion process
     * 
     * @return
     */
    public final boolean start() {
        // The return value is whatever run has set on its own thread so far, so right after a new
        // thread is spawned it can still be false.
        if (!running.get() && !finished.get()) {
            running.set(true);
            new Thread(this).start();
        }

        return started;
    }

    /**
     * Get the frame at the specified time
     * 
     * @param buffer
     * @param usec
     * @return True if successful, false if frame not yet decoded or read error
     */
    public final synchronized boolean readFrame(byte[] buffer, long usec) {
        boolean result = false;

        BufferedInputStream fis = null;

        String sliceFile = null;

        if(frameStore != null)
        {
            // getSliceAt maps the requested time to a slice file path; with no store or no slice,
            // the method returns false without touching buffer.
            sliceFile = frameStore.getSliceAt(usec);
        }
        
        if(sliceFile != null)
        {
            try {
                fis = new BufferedInputStream(new FileInputStream(sliceFile));
                // A single read call fills the buffer; true is returned as long as opening and
                // reading throw nothing.
                fis.read(buffer);
                FileUtils.closeQuietly(fis);               
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Stop the process (does not notify any listeners)
     */
    public final void stop() {
        // While run is active, only the flag is cleared here, and run stops the slice store itself
        // at the end when it sees running false; otherwise the store is stopped and dropped here.
        if (running.get()) {
            running.set(false);
        } else {
            if (frameStore != null) {
                frameStore.stop();
                frameStore = null;
            }
        }

        running.set(false);
    }

    @Override
    public final void run() {

        try {
            renderSurface = new EglCore();
            renderSurface.createPbuffer(width, height);
            // The context must be current on this thread before the viewport, pixel reader and
            // layer drawing below issue GL calls.
            renderSurface.makeCurrent();

            started = true;
            running.set(true);

            GlViewport.set(width, height);
            GlViewport.apply();

            frameInfo = new PixelReader(width, height);
            frameBuffer = new byte[frameInfo.getStride() * height];

            frameStore = new SliceRenderer(width, height, frameInfo.getStride());
            frameStore.setFastMode(true);
            frameStore.start();

            for (AeVideoLayer layer : layers) {
            	layer.prepare();
            }
           
            running.set(true);
            started = true;
            errorCount = 0;
            int frameCount = 0;
       
            signalReady();
            
            
            long frameUsInterval=0;

            // frameCount is shared across all layers, so timestamps keep rising from one layer to
            // the next. With a 40,000 µs frame duration, frame 3 is stamped 120,000 µs whichever
            // layer drew it.
            for (AeVideoLayer layer : layers) {

                while(!layer.isFinished())
                {
                    
                    if (frameStore == null)
                    {
                        continue;
                    }
                    
                    frameUsInterval=frameDurationUs*frameCount;
                    currentTimeUs =frameUsInterval;
                   
                    // A false check throws an IOException, which ends rendering through the catch
                    // block below.
                    if(!LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, 3)){
                        throw new IOException("AE build layer error. maybe not Permission");
                    }
                    
                    layer.updateFilters();
                    layer.applyAnimations();
                    
                    layer.drawContent();
                    
                  
                    LayerShader.flushLayers();
                    
                    this.pushFrame();
                    
          
                    frameCount++;
                    
                    // With frameLimit 10, the inner loop breaks after the frame numbered 10 is
                    // pushed (frameCount 11), and the outer check then stops all layers. A layer
                    // that finishes with frameCount exactly 10 also stops the outer loop.
                    if (frameCount > frameLimit) {
                        break;
                    }
                  
                }
                
                if (frameCount >= frameLimit){
                    break;
                }
                
            }

            
            // The closing frame is stamped one frame duration after the last loop frame and reads
            // whatever the framebuffer currently holds.
            frameUsInterval=frameDurationUs*frameCount;
            currentTimeUs =frameUsInterval;  
            // then export end frame.
            pushFrame();

            completed.set(true);
            
            if (frameInfo != null) {
                frameInfo=null;
            }

			for (AeVideoLayer l : layers) {
				l.release();
			}

            if (frameStore != null)
            {
                frameStore.requestFinish();
            }

            // If stop was called during rendering, the store is stopped here rather than in stop.
            if (!running.get()){
                frameStore.stop();
            }

            if(renderSurface!=null){
            	renderSurface.release();
                renderSurface = null;
            }
            running.set(false);
            // finished stays set, so later start calls do not spawn another thread.
            finished.set(true);
            signalReady();

        } catch (Exception ex) {

            // On failure finished stays false, so start may launch run again.
            running.set(false);
            
            ex.printStackTrace();
            LSOLog.e("ConcatRender run is error:", ex);
            
            signalReady();

        }

    }

    private void pushFrame() {
        if (frameInfo.readPixels(frameBuffer)) {
            if(frameStore != null){
                frameStore.offerFrame(frameBuffer,currentTimeUs);
            }
           
        } else {
            // errorCount is checked before it is incremented, so the message is logged from the
            // fourth failed read onward.
            if (errorCount > 2) {
                LSOLog.e("AERender read data error....");
            }

            errorCount++;
        }
    }

    private void signalReady() {
		synchronized (lock) {
			ready = true;
			lock.notify();
		}
	}
}
