/*
 * Wraps a VideoFrameSource2 decoder as a layer that FrameExtractor2 drives frame by frame on its
 * own GL thread. The constructor only records size and duration and creates the decoder.
 * initTransform must run next, with a GL context current: it prepares the decoder and framebuffer
 * and sets the ready flag that canProcessOnGpu waits on. The caller then repeats advanceFrame,
 * getCurTimeUs and applyTransform, wrapping drawing in beginRender and endRender, and finally
 * calls releaseResources.
 */
package com.lansosdk.box;

import android.content.Context;

public final class DecodeLayer extends LSOLayer {

    private MediaSource mediaInfo;

    private VideoFrameSource2 decoder;

    private FrameBuffer3 drawer;

    private int textureId;

    private volatile boolean ready = false;
    private Object lock = new Object();//等待object,通知之.

    // 初始化
    public DecodeLayer(final MediaSource info,Context c) {
        super(7,c );
        mediaInfo = info;

        int fileWidth=info.getWidth();
        int fileHeight=info.getHeight();
        setOriginalSource(info.filePath, fileWidth, fileHeight,
                info.getDurationUs());

        displayDurationUs = info.getDurationUs();
        decoder = new VideoFrameSource2(info,fileWidth,fileHeight);
    }
   /**
     * 初始化变换矩阵的操作,同时,解码器也在这时候准备好..
     */
    @Override
    protected final int initTransform() {
        super.initTransform();
        setScaleType(LSOScaleType.FILL_COMPOSITION);//默认是拉伸全屏的.

        decoder.initialize(0);//准备解码器.在此处准备解码器
        decoder.setScale(mediaInfo.getWidth(), mediaInfo.getHeight());

        drawer = new FrameBuffer3(originalWidth, originalHeight);
        // Setting ready under the lock wakes any thread blocked in canProcessOnGpu as soon as
        // setup is done.
        synchronized (lock) {
            ready = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    public final void setTag(String aTag) {
        tag = aTag;
    }

    //解码器准备OK了,以后就可以显示了.
    @Override
    protected final boolean canProcessOnGpu() {
        // Blocks until initTransform has run, re-checking every 500 ms. Interrupts are swallowed,
        // so the loop exits only when ready is true, and the method then always returns true.
        synchronized (lock) {
            while (!ready) {
                try {
                    lock.wait(500);
                } catch (InterruptedException ie) { }
            }
        }
        return ready;
    }

    @Override
    protected final void drawFilters() {
        super.drawFilters();
    }

    //获取当前解码的时间戳.
    public final long  getCurTimeUs(){
        if(decoder!=null){
            return  decoder.getTimestampUs();
        }else{
            return 0;
        }
    }


    public final boolean  advanceFrame(){
        if (decoder != null) {
            // Decodes the next frame. It returns false when there is no decoder or nothing was
            // decoded; FrameExtractor2 answers that by sleeping 5 ms and retrying.
            if(decoder.decodeFrame(true)){
               return  true;
            }
        }
        return  false;
    }

    /**
     * Returns decoder.readFrame(), or false after release. The extraction loop in FrameExtractor2
     * stops once this is true.
     */
    protected final boolean hasFrame(){
        if (decoder != null) {
            if(decoder.readFrame()){
               return  true;
            }
        }
        return  false;
    }


    @Override
    protected final void applyTransform() {
        // The decoded frame's texture id goes to updateRenderState before the base transform runs.
        // After releaseResources nothing is drawn.
        if (decoder != null) {
            textureId = decoder.drawFrame();
            this.updateRenderState(textureId);
            super.applyTransform();
        }
    }

    protected final void beginRender(){
        textureIO.start();
    }
    protected final void endRender(){
         textureIO.stop();
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();

        if (decoder != null) {
            decoder.release();
            decoder = null;
        }

        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }
}
