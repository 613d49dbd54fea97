/*
 * Renders queued byte frames on its own thread into a 192x192 EGL pbuffer and hands each result to
 * a FrameListener4 as a Bitmap. enqueueFrame copies data into a concurrent queue, and run() polls
 * it and feeds each frame into a ByteFrameLayer scaled with CROP_FILL_COMPOSITION. After drawing,
 * readFrame maps pixels through PixelReader into an ARGB_8888 Bitmap. The started, stopRequested
 * and drainOnStop flags, together with lock and workDone, coordinate shutdown. deleteFiles stops
 * the loop, lets the remaining queue be drawn and blocks until the thread signals, while release
 * stops without waiting and discards queued frames.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public  final class FrameRenderThread extends LSOObject implements Runnable {

    /**
     * Monitor for workDone: signalDone notifies on it and deleteFiles waits on it.
     */
    private final Object lock = new Object();

    private EglCore glContext;
    private final int width;
    private final int height;
    private int orientation=0;
    private boolean started=false;
    private volatile boolean workDone=false;

    private boolean stopRequested;
    private boolean drainOnStop=false;
    private ConcurrentLinkedQueue<byte[]> frameQueue;
    private  FrameListener4 frameCallback=null;

    private int inputWidth=0;
    private int inputHeight=0;
    private PixelReader pixelReader=null;

    public FrameRenderThread(int w,int h,int orientation)
    {
        this.started=false;
        this.inputWidth=w;
        this.inputHeight=h;

        this.stopRequested=false;
        this.orientation=orientation;

        // Output size is fixed whatever the input size. readFrame repeats 192, so the two must
        // change together.
        this.width=192;
        this.height=192;

        this.frameQueue=new ConcurrentLinkedQueue<byte[]>();
    }

    public  void setFrameCallback(FrameListener4 frameCallback){
        this.frameCallback=frameCallback;
    }
    public void enqueueFrame(byte[] frameData){
        // The copy lets the caller reuse its buffer as soon as this returns.
        byte[] frameCopy=new byte[frameData.length];
        TimeUtil.safeArrayCopy(frameData,0,frameCopy,0,frameData.length);
        frameQueue.add(frameCopy);
    }

    public void deleteFiles(){
        if(started)
        {
            stopRequested=true;
            // Cleared so the signal sent after GL setup cannot end the wait early. The loop also
            // needs started to be false, which only the thread's exit paths set.
            workDone=false;
            synchronized (lock){
                while (!workDone || started) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    public void start(){
        if(!started){
            // Set before the thread launches so a second start() cannot spawn another thread.
            started=true;
            new Thread(this).start();
        }
    }
    private void signalDone(){
        synchronized(lock){
            workDone = true;
            lock.notify();
        }
    }
    private void finishRun(ByteFrameLayer layer){
        started=false;
        layer.release();
        if(glContext!=null){
            glContext.release();
            glContext=null;
        }
        signalDone();
    }
    @Override
    public void run()
    {
        try {
            glContext=new EglCore();
            glContext.createPbuffer(width,height);
            glContext.makeCurrent();
            started=true;

            // First signal, sent once the context is current.
            signalDone();

            GlViewport.set(width,height);
            GlViewport.apply();

            ByteFrameLayer dataLayer=null;
            dataLayer=new ByteFrameLayer(this.inputWidth,this.inputHeight,width,height,DrawPadUpdateMode.AUTO_FLUSH);
            dataLayer.releaseFilterChain();
            dataLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);

            /// 第一步,只处理完队列的读取,
            while(!stopRequested){

                // Polls with a 1 ms sleep when the queue is empty instead of blocking.
                if(this.frameQueue.size()>0){
                    byte[] frameData=this.frameQueue.poll();
                    dataLayer.feedFrame(frameData,orientation,false);

                    // If the check fails, run() releases the GL context and sends the final signal
                    // before returning.
                    if(!LayerShader.isLayerValid(0,0,0,0,6)){
                        finishRun(dataLayer);
                        return;
                    }
                    dataLayer.applyAnimations();
                    dataLayer.drawContent();
                    LayerShader.flushLayers();
                    readFrame();
                }else{
                    TimeUtil.sleepMillis(1);
                }
            }
            //// 然后再处理完剩余的数据;
            if(!drainOnStop){
                while(this.frameQueue.size()>0){
                    byte[] frameData=this.frameQueue.poll();
                    dataLayer.feedFrame(frameData,orientation,false);

                    if(!LayerShader.isLayerValid(0,0,0,0,6)){
                        finishRun(dataLayer);
                        return;
                    }
                    dataLayer.applyAnimations();
                    dataLayer.drawContent();
                    LayerShader.flushLayers();
                    readFrame();
                }
                // One more readback after the queue empties, which delivers another bitmap if the
                // buffer maps.
                readFrame();
                if(frameCallback!=null){
                    frameCallback.onEnd();
                }
            }
            // started and workDone must both change here before a deleteFiles waiter can return.
            started=false;
            dataLayer.release();

            if(glContext!=null){
                glContext.release();
                glContext=null;
            }
            signalDone();
        } catch (Exception ex) {
            // Signals even on failure so that a deleteFiles caller is not left waiting.
            started=false;
            signalDone();
            ex.printStackTrace();
            LSOLog.e("201524 run is error!!!", ex);
        }
    }
    private void readFrame(){
        if(pixelReader==null){
            // Created lazily on the render thread, where the GL context is current.
            pixelReader=new PixelReader(192,192);
        }
        ByteBuffer buffer=pixelReader.mapBuffer();
        if(buffer!=null){
            // A new Bitmap is made for each readback and passed to the callback with timestamp 0.
            Bitmap tmp=Bitmap.createBitmap(192,192, Bitmap.Config.ARGB_8888);
            buffer.rewind();
            tmp.copyPixelsFromBuffer(buffer);
            if(this.frameCallback!=null){
                this.frameCallback.onFrame(tmp,0L);
            }
        }else{
            LSOLog.w("read frame from pbo error. not ready.");
        }
    }

    @Override
    public void release() {
        // Does not wait for the thread to exit. Pending frames are dropped and onEnd is not sent.
        if(started)
        {
            stopRequested=true;
            drainOnStop=true;
        }
        frameQueue.clear();
    }
}
