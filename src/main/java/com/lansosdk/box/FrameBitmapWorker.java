/*
 * Turns queued raw frames into Bitmaps on a worker thread that owns its own EGL pbuffer context.
 * Callers push byte frames with enqueueFrame, and the thread feeds each one to a ByteFrameLayer,
 * draws it, reads the pixels back and adds an ARGB_8888 Bitmap to a queue that pollBitmap drains.
 * start, stop and abort block on a lock-and-flag handshake until the thread signals that GL is
 * ready or that it has shut down. configure must come before start, because it is ignored once
 * running.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongSepiaFilter;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public  final class FrameBitmapWorker implements Runnable {
    private int sourceWidth;
    private int sourceHeight;

    private int outputWidth;
    private int outputHeight;
    private int rotation = 0;

    /**
     * Chosen once in the constructor: when true, frames are read back through PixelReader, and
     * otherwise with a direct glReadPixels call.
     */
    private boolean usePbo;
    private boolean finished;

    private ConcurrentLinkedQueue<byte[]> inputQueue;
    private ConcurrentLinkedQueue<Bitmap> outputQueue;

    private boolean ready = false;
    private boolean running = false;
    /**
     * Set only by abort, and it makes the thread skip the frames still queued at shutdown.
     */
    private boolean forceStop = false;

    private EglCore glRenderer;
    private IntBuffer pixelBuffer;
    private PixelReader pboReader = null;

    private final Object lock = new Object();
    private volatile boolean frameReady = false;

    private LanSongFilter sepiaFilter= new LanSongSepiaFilter();

    public FrameBitmapWorker(int sourceWidth, int sourceHeight) {
        this.running = false;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.finished = false;
        this.outputWidth = sourceWidth;
        this.outputHeight = sourceHeight;
        this.rotation = 0;
        this.inputQueue = new ConcurrentLinkedQueue<byte[]>();
        this.outputQueue = new ConcurrentLinkedQueue<Bitmap>();
        this.usePbo = HardwareInfo.canUseHardwareCodec();
    }

    /**
     * Swaps width and height for 90 or 270 so the output matches the rotated picture; for example,
     * 1280x720 with rotation 90 becomes 720x1280. Non-positive sizes, or a call while running,
     * change nothing, including rotation.
     */
    public final void configure(int rotation, int outputWidth, int outputHeight) {
        if ((outputWidth > 0 && outputHeight > 0) && !this.running) {
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;

            if ((rotation == 90) || (rotation == 270)) {
               int temp = this.outputWidth;
                this.outputWidth = this.outputHeight;
                this.outputHeight = temp;
            }
            this.rotation = rotation;
        }
    }

    public final void enqueueFrame(byte[] bytes) {
        this.inputQueue.add(bytes);
    }

    public final Bitmap pollBitmap() {
        return this.outputQueue.poll();
    }

    /**
     * running is set before the thread is created, so a second start returns at once. The caller
     * then blocks until run has made its GL context current or has failed.
     */
    public final void start() {
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
            this.awaitSignal();
        }
    }

    /**
     * finished ends the main loop. Without forceStop the thread first renders every frame still
     * queued, so this returns only after those Bitmaps are in the output queue and GL is released.
     */
    public final void stop() {
        if (this.running) {
            this.finished = true;
            this.awaitSignal();
        }
    }

    public final void abort() {
        if (this.running) {
            this.finished = true;
            this.forceStop = true;
            this.awaitSignal();
        }

        // Both queues are emptied even when the worker was never started, which drops undelivered
        // input and unread Bitmaps.
        this.inputQueue.clear();
        this.outputQueue.clear();
    }

    /**
     * Clears frameReady as the wait takes it, so a signal sent before this call is not lost.
     */
    private void awaitSignal() {
        synchronized (this.lock) {
            while (!this.frameReady) {
                try {
                    this.lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            this.frameReady = false;
        }
    }

    /**
     * notify wakes a single waiter; with more than one thread in awaitSignal, the others keep
     * waiting for a later signal.
     */
    private void signalWaiter() {
        synchronized (lock) {
            this.frameReady = true;
            this.lock.notify();
        }
    }

    @Override
    public final void run() {
    	
    	try {
        // The size is adjusted with TimeUtil.alignTo32 on this thread before anything is
        // allocated. The pbuffer, viewport, PixelReader, pixel buffer and every Bitmap therefore
        // share these dimensions rather than the configured ones.
        this.outputWidth  = TimeUtil.alignTo32(this.outputWidth);
        this.outputHeight = TimeUtil.alignTo32(this.outputHeight);
        this.glRenderer = new EglCore();
        this.glRenderer.createPbuffer(this.outputWidth, this.outputHeight);
        this.glRenderer.makeCurrent();
        this.ready = true;
        this.running = true;
        // Releases start only after the context is current, so no caller proceeds before GL is
        // ready.
        this.signalWaiter();
        GlViewport.set(this.outputWidth, this.outputHeight);
        GlViewport.apply();
        this.pboReader = new PixelReader(this.outputWidth, this.outputHeight);
        this.pixelBuffer = IntBuffer.allocate(this.outputWidth * this.outputHeight);

        ByteFrameLayer videoLayer=new ByteFrameLayer(sourceWidth, sourceHeight, this.outputWidth, this.outputHeight, 
        		 DrawPadUpdateMode.AUTO_FLUSH);
        
        videoLayer.releaseFilterChain();
        while (!this.finished) {
            // An empty queue makes the loop sleep 1 ms and then check finished again.
            if (inputQueue.size() > 0) {
                videoLayer.feedFrame(inputQueue.poll(),rotation,false);
               if(LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, GLES20.GL_TRIANGLES)){
                videoLayer.applyAnimations();
                videoLayer.drawContent();
                LayerShader.flushLayers();
                if (this.usePbo) {
                    this.readPboToBitmap();
                } else {
                    this.readPixelsToBitmap();
                }
              }else{
                return;
              }
            } else {
                TimeUtil.sleepMillis(1);
            }
        }

        // After stop, the remaining frames are rendered the same way. After abort this drain is
        // skipped, and the queued frames are left for abort to clear.
        if (!this.forceStop) {
            while (inputQueue.size() > 0) {
                videoLayer.feedFrame(inputQueue.poll(),rotation,false);
                if(LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f, GLES20.GL_TRIANGLES)){
                    videoLayer.applyAnimations();
                    videoLayer.drawContent();
                    LayerShader.flushLayers();
                    if (this.usePbo) {
                        this.readPboToBitmap();
                    } else {
                        this.readPixelsToBitmap();
                    }
                }else{
                    return;
                }
               
            }

            // With PBO reading, one more mapBuffer call is made after the last draw; if it yields
            // a buffer, one more Bitmap is queued.
            if (this.usePbo) {
                this.readPboToBitmap();
            }
        }

        // The waiter is signalled only after the layer and EGL context are released, so stop and
        // abort return once GL is gone.
        this.running = false;
        videoLayer.release();
        if (this.glRenderer != null) {
            this.glRenderer.release();
            this.glRenderer = null;
        }

        this.signalWaiter();
    	} catch (Exception e) {
    		// Any failure still clears running and signals, so a caller blocked in start, stop or
    		// abort is released instead of waiting forever.
    		this.running = false;
    		this.signalWaiter();
    		e.printStackTrace();
    		LSOLog.e("x run is error!!!", e);
    	}
    }

    /**
     * Each call allocates a new Bitmap, and the output queue keeps every one until pollBitmap
     * takes it.
     */
    private void readPixelsToBitmap() {
        if (null != this.pixelBuffer) {
            // The position is reset before the read and again before the copy, because
            // copyPixelsFromBuffer starts at the buffer's current position.
            this.pixelBuffer.position(0);
            GlUtils.glReadPixels(0, 0, this.outputWidth, this.outputHeight,
            		GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
           
            Bitmap bmp = Bitmap.createBitmap(this.outputWidth, this.outputHeight, Bitmap.Config.ARGB_8888);
            this.pixelBuffer.position(0);
            bmp.copyPixelsFromBuffer(this.pixelBuffer);
            this.outputQueue.add(bmp);
        }
    }

    private void readPboToBitmap() {
        ByteBuffer buffer = this.pboReader.mapBuffer();
        if (null != buffer) {
            Bitmap bmp = Bitmap.createBitmap(this.outputWidth, this.outputHeight, Bitmap.Config.ARGB_8888);
            buffer.rewind();
            bmp.copyPixelsFromBuffer(buffer);
            this.outputQueue.add(bmp);
        } else {
            LSOLog.w("read frame from pbo error. not ready.");
        }
    }
}
