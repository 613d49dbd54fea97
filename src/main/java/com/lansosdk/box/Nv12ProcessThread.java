/*
 * Render thread that turns queued raw frames into pixel frames held by a FrameCache. feedFrame
 * writes a frame into a three-slot ring buffer, waiting while it is full; run creates an offscreen
 * EGL pbuffer, draws each queued frame with Nv12FrameDrawer and reads the result back through a
 * PixelReader into the sink. start must come first, as it creates the sink and the thread; scale
 * mode, size, position and rotation are read once when run begins. requestStop lets run drain the
 * queue and exit, while release clears running to end the loop.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Nv12ProcessThread implements Runnable {

    /**
     * Source rotation; rotation is this plus the offset set through setRotateOffset.
     */
    private int baseRotation = 0;
    private int rotation = 0;
    private int srcWidth = 0;
    private int srcHeight = 0;
    private int outWidth;
    private int outHeight;
    private int scaleMode = ScaleModes.FIT_INSIDE;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * -1 in either coordinate means the frame is centred in the output.
     */
    private int posX;
    private int posY;

    private float colorR = 0;
    private float colorG = 0;
    private float colorB = 0;
    private float colorA = 1.0f;

    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean finished = new AtomicBoolean(false);

    private FrameRingBuffer frameQueue; // nv12输入的采集队列.
    private int bufferSize;

    /**
     * Null until start; feedBitmap returns false before then.
     */
    FrameCache sink;

    private final Object lock = new Object();

    public Nv12ProcessThread(int inW, int inH, int inE, int outW, int outH) {
        srcWidth = inW;
        srcHeight = inH;
        baseRotation = inE;
        rotation = baseRotation;
        outWidth = outW;
        outHeight = outH;

            // Each of the 3 slots holds one source frame, e.g. 1382400 bytes for 1280x720.
            int size = srcWidth * srcHeight * 3 / 2;
            frameQueue = new FrameRingBuffer(size, 3);
            finished.set(false);

        scaledWidth = 0;
        scaledHeight = 0;

        posX = -1;
        posY = -1;
    }

    public final void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public final void setScaledSize(int width, int height) {
        scaledHeight = height;
        scaledWidth = width;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setColor(int color) {
        int intR = Color.red(color);
        int intG = Color.green(color);
        int intB = Color.blue(color);
        int intA = Color.alpha(color);

        colorR = (float)intR / 255;
        colorG = (float)intG / 255;
        colorB = (float)intB / 255;
        colorA = intA;
    }

    /**
     * A total above 360 is reduced once: 90 plus 300 gives 390, which becomes 30, while 270 plus
     * 90 stays 360.
     */
    public final void setRotateOffset(int angle) {
        rotation = baseRotation + angle;
        if(rotation>360){
            rotation=rotation-360;
        }
    }

    /**
     * Both output sides go through alignTo32 before the buffer size is derived, so the sink and
     * the pbuffer in run use the aligned size.
     */
    public final void start() {
       
        if ((!running.get() && !finished.get())) {
            running.set(true);

            outWidth = TimeUtil.alignTo32(outWidth);
            outHeight = TimeUtil.alignTo32(outHeight);
            bufferSize = PixelReader.alignStride(outWidth) * outHeight;
        
            sink = new FrameCache(outWidth, outHeight, bufferSize);
            sink.start();
            
            new Thread(this).start();//开启渲染线程.
        }
    }

    public final synchronized boolean feedBitmap(Bitmap bitmap, long timestampUs) {
        if(sink!=null){
            return  sink.getFrame(bitmap, timestampUs);
        }else{
            return  false;
        }
    }

    /**
     * Blocks the caller, polling every 10 ms while the queue is full; if running drops meanwhile,
     * the frame is written only if a slot has opened, otherwise it is dropped.
     */
    public final void feedFrame(byte[] bytes, long timestampUs) {

        while (!frameQueue.canWrite() && running.get()) {
            TimeUtil.sleepMillis(10);
        }

        if (frameQueue.canWrite()) {
            frameQueue.writeFrameWithFlags(bytes, timestampUs, 0);
        }
    }

    private AtomicBoolean stopRequested = new AtomicBoolean(false);

    @Override
    public final void run() {

        EglCore eglCore = null;
        try {
            eglCore = new EglCore();
            eglCore.createPbuffer(outWidth, outHeight);
            eglCore.makeCurrent();
            running.set(true);

            GlViewport.set(outWidth, outHeight);
            GlViewport.apply();

            pboReader = new PixelReader(outWidth, outHeight);
            pixelBuffer = new byte[PixelReader.alignStride(outWidth) * outHeight];

            // For 90 or 270 the sides are swapped so fitting uses the displayed shape: 1920x1080
            // at 90 fits as 1080x1920.
            int tempWidth = srcWidth;
            int tempHeight = srcHeight;

            if (rotation == 90 || rotation == 270) {
                tempWidth = srcHeight;
                tempHeight = srcWidth;
            }

            Nv12FrameDrawer rgbDrawer = new Nv12FrameDrawer(srcWidth, srcHeight, rotation, outWidth, outHeight);
            rgbDrawer.init();

            Vector2 scaleValue;
            // An explicit scaled size is used only when the mode is neither FIT_INSIDE nor
            // FIT_SIZE and both sides are non-zero; all other cases fall back to fitSize.
            if (scaleMode == ScaleModes.FIT_INSIDE) {
                scaleValue = TimeUtil.fitInside(tempWidth, tempHeight, outWidth, outHeight);
            } else if (scaleMode != ScaleModes.FIT_SIZE && scaledWidth != 0 && scaledHeight != 0) {
                scaleValue = new Vector2(scaledWidth, scaledHeight);
            } else {
                scaleValue = TimeUtil.fitSize(tempWidth, tempHeight, outWidth, outHeight);
            }
            rgbDrawer.setScaledValue(scaleValue.x, scaleValue.y);

            if (posX != -1 && posY != -1) {
                // posY is measured from the top and turned bottom-up for the drawer: y 100 on a
                // 720-high output becomes 620.
                rgbDrawer.setPosition(posX, outHeight - posY);
            } else {
                rgbDrawer.setPosition(outWidth / 2f, outHeight / 2f);
            }

            while (running.get()) {

                if(frameQueue.canRead()){
                    FrameSlot slot = frameQueue.peekReadSlot();
                    rgbDrawer.update(slot.primaryData, baseRotation);

                    if (!LayerShader.isLayerValid(colorR, colorG, colorB, colorA, 4)) {
                        return;
                    }
                    // The timestamp is read before releaseSlot, since the slot may be reused after
                    // its release.
                    long slotPtsUs = slot.timestamp;
                    frameQueue.releaseSlot();

                    rgbDrawer.draw();
                    rgbDrawer.finish();
                    LayerShader.flushLayers();

                    // PBO读取的是上一帧, 所以先输出, 再更新时间戳.
                    readFrameFromPbo();
                    this.timestampUs=slotPtsUs;
                    
                }else{
                    // The stop request is only checked when the queue is empty, so frames already
                    // queued are all drawn first.
                    if(stopRequested.get()){
                        break;
                    }else{
                        TimeUtil.sleepMillis(12);
                    }
                }
            }

            // On a requested stop, one more read fetches the last frame still pending in the PBO
            // before sink.stop; when release cleared running, that read is skipped and the sink is
            // finished.
            if (running.get()) {
                readFrameFromPbo();
                sink.stop();
            } else {
                sink.finish();
            }
            finished.set(true);

            rgbDrawer.release();
            eglCore.release();
            eglCore = null;

            running.set(false);
        } catch (Exception e) {
            running.get();
            e.printStackTrace();
            LSOLog.e("NV12 process run is error!!!", e);
        }
    }

    public final void requestStop() {
        stopRequested.set(true);
    }

    /**
     * If readPixels reports not ready, that frame is skipped with a warning rather than retried.
     */
    private void readFrameFromPbo() {
        if(pboReader.readPixels(pixelBuffer)) {
            sink.addFrame(pixelBuffer, timestampUs);
        }
        else {
            LSOLog.w("read frame from pbo error. not ready.");
        }

    }

    /**
     * The sink is finished here only if run has already ended; otherwise run's exit path finishes
     * it once it sees running cleared.
     */
    public final void release() {
        if (finished.get()) {
            if (sink != null) {
                sink.finish();
            }
        }
        running.set(false);
       
    }
    private PixelReader pboReader = null;
    
    private byte[] pixelBuffer = null;
    private long timestampUs = 0;
  
}
