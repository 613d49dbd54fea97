/*
 * Shows frames cached by a FrameExtractor2 as a looping layer. Each draw maps the layer's running
 * time onto the clip, asks the extractor for the matching RGBA frame and uploads it to one reused
 * texture. The layer's width is the extractor's row stride in pixels, so one frame fills width ×
 * height × 4 bytes. initLayer must run before drawing proceeds, because isRenderDisabled blocks
 * until it sets ready. releaseResources deletes the texture and cancels the extractor.
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;

/**
 * 播放视频层, 适用于原始视频.
 *
 */
public final class FrameExtractLayer extends LSOCamLayer {
    private FrameExtractor2  frameSource=null;
    private boolean started=false;
    private long  lastPtsUs=-1;
    private byte[] frameBytes;
    private int textureId=-1;

    private volatile boolean ready = false;
    private Object lock = new Object();

    private final VertexBuffer matrixHolder=new VertexBuffer(GlConstants.MATRIX_BOX);

    public FrameExtractLayer(FrameExtractor2 s) {
        super(10);
        frameSource=s;
        super.setOriginalSource(null,frameSource.getStride(), frameSource.getOutHeight(), frameSource.getDurationUs());
        setLooping(true);//默认是循环播放的

    }

    @Override
    protected final int initLayer() {
        super.initLayer();
        // Setup runs only once, even if initLayer is called again.
        if(started){
            return 0;
        }else{
            started=true;
        }
        if(scaleType==LSOScaleType.NONE){
            setScaleType(LSOScaleType.ORIGINAL);
        }
        synchronized(lock) {
            ready=true;
            lock.notify();
        }

        return  0;
    }
    @Override
    protected final boolean isRenderDisabled() {
        synchronized(lock) {
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) { }
            }
        }
        return !ready;
    }


    @Override
    public final void setAudioVolume(float volume){
        super.setAudioVolume(volume);
    }
    @Override
    public final void setLooping(boolean aLoop) {
        super.setLooping(aLoop);
    }
    @Override
    protected final void drawLayer() {
        synchronized (this) {
            if(frameBytes==null){
                // Four bytes per RGBA pixel; for example, 640 × 352 needs 901,120 bytes.
                frameBytes=new byte[originalWidth*originalHeight<<2];
            }
            // The first draw's time becomes time zero, so playback starts at the clip's beginning
            // whenever the layer first appears.
            if(lastPtsUs==-1){
                lastPtsUs=currentTimeUs;
            }
            long reallyPtsUs=currentTimeUs-lastPtsUs;
            // Wraps the elapsed time into the clip: with a duration of 3,000,000 µs, an elapsed
            // 7,500,000 µs becomes 1,500,000 µs.
            if(originalDurationUs>0 && reallyPtsUs>originalDurationUs){
                while(reallyPtsUs>originalDurationUs){
                    reallyPtsUs-=originalDurationUs;
                }
            }
            if(frameSource!=null){
                // The result is not checked. When the lookup fails the buffer keeps what it held,
                // so the previous frame is uploaded again.
                frameSource.getFrameAtTime(frameBytes,reallyPtsUs);
            }

          textureId= GlHelper.loadTextureFromBuffer( ByteBuffer.wrap(frameBytes), originalWidth, originalHeight, textureId);
          prepareFrameBuffers( textureId);
          super.drawLayer();
        }
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
        if(textureId !=-1){
            GlHelper.deleteTexture(textureId);
            textureId=-1;
        }
        frameBytes=null;
        if(frameSource !=null){
            frameSource.cancel();
            frameSource=null;
        }
    }
}
