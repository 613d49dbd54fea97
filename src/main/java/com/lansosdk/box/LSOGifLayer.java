/*
 * Shows an LSOGifAsset as a looping layer. Each applyTransform asks the asset for the frame at the
 * layer time, which the asset wraps into one GIF loop, copies it into a four-bytes-per-pixel
 * buffer and uploads it to a single reused texture. initTransform unblocks canProcessOnGpu, and
 * thumbnails are not provided.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF图层, 根据GIF展示的时间, 做循环展示.
 */
public class LSOGifLayer extends LSOLayer {
    private LSOGifAsset asset;
    private final Object lock = new Object();
    /**
     * Set by initTransform under lock; canProcessOnGpu blocks until it is true.
     */
    private volatile boolean prepared = false;
    private byte[] pixelBuffer = null;
    /**
     * -1 until the first upload; afterwards the returned id is passed back so the same texture is
     * refilled.
     */
    private int textureId=-1;

    /**
     * 创建GifLayer.
     *
     * @param asset GIF素材
     */
    public LSOGifLayer(LSOGifAsset asset) {
        super(6, null);
        this.asset = asset;
        // Four bytes per pixel, e.g. 200x100 gives 80,000 bytes.
        pixelBuffer = new byte[asset.getWidth() * asset.getHeight() << 2];
        setOriginalSource(asset.path, asset.getWidth(), asset.getHeight(), asset.getDurationUs());
        setLooping(true);
    }

    @Override
    protected final int initTransform() {
        super.initTransform();
        setScaleType(LSOScaleType.ORIGINAL);
        synchronized (lock) {
            prepared = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean canProcessOnGpu() {
        synchronized (lock) {
            // Waits with no timeout and ignores interrupts, so the caller blocks until
            // initTransform has run.
            while (!prepared) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return prepared;
    }

    @Override
    protected final void applyTransform() {
        long pts = currentTimeUs - getStartTimeOfComp();
        boolean ret = asset.readFrame(pts, pixelBuffer);
        // A failed read is only logged; the buffer is still uploaded with whatever it held before.
        if (ret == false) {
            LSOLog.e("gif layer get frame error . want pts: " + pts);
        }
        textureId= GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(pixelBuffer), assetWidth, assetHeight,textureId);
        updateRenderState(textureId);
        super.applyTransform();
    }

    @Override
    protected final void setForceRender(boolean suspended) {
        super.setForceRender(suspended);
    }

    /**
     * GIF图层来说,这个代码永远不支持.
     */
    @Override
    public List<Bitmap> getDisplayThumbnailList() {
        LSOLog.e("GifLayer not support thumbnail");
        // Returns a new empty list on every call.
        return  new ArrayList<Bitmap>();
    }

    /**
     * GIF图层来说,这个代码永远不支持.
     */
    @Override
    public List<Bitmap> getThumbnailListWithCount(int count) {
        LSOLog.e("GifLayer not support thumbnail");
        return  new ArrayList<Bitmap>();
    }

    @Override
    public void release() {
        super.release();
    }
}
