/*
 * Opens a GIF through MediaSource, takes its size and frame rate, and starts a GifFrameCache that
 * holds the decoded frames. readFrame then copies the frame for a requested time into a buffer the
 * caller supplies. The constructor throws when the source cannot be prepared, so an instance has a
 * running cache until release() stops it. release() acts only once, guarded by the released flag,
 * and finalize() calls it as a fallback.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GIF文件的帧获取功能, 只负责获取帧的数据, 告诉gif的基本信息.
 * <p/>
 * GifLayer时会调用readFrame来获取帧的数据，然后再显示， GifLayer只负责显示当前的图片
 */
public final class GifDecoder {

    protected String path;
    private MediaSource source;
    private int width;
    private int height;
    private long frameIntervalUs;
    private long durationUs;
    private GifFrameCache frameCache;
    private AtomicBoolean released = new AtomicBoolean(false);

    public GifDecoder(String videoPath) throws Exception {
        path = videoPath;

        boolean activated = false;

        source = new MediaSource(videoPath);
        if (source.prepare()) {
            width = source.getWidth();
            height = source.getHeight();
            // Microseconds between frames; for example, 25 fps gives 1000000 / 25 = 40000.
            frameIntervalUs = (long) (1000000f / source.vFrameRate);
            durationUs = TimeUtil.getGifDurationUs(videoPath);
            activated = true;
            frameCache = new GifFrameCache(videoPath, width, height, frameIntervalUs);
            frameCache.start();
        }

        if (!activated) {
            throw new Exception("this Gif asset is error. videoPath is :" + videoPath);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }


    protected final synchronized boolean readFrame(long timeUs, byte[] outPixels) {
        long lastPtsUs = this.frameCache.getLastPtsUs();
        // Wraps the requested time into the cache's last timestamp so the GIF loops. With a last
        // pts of 1000000, a request for 2500000 becomes 1500000 and then 500000. A time exactly
        // equal to the last pts is left unchanged, and a last pts of 0 or less skips the wrapping.
        while (lastPtsUs > 0 && timeUs > lastPtsUs) {
            timeUs -= lastPtsUs;
        }
        return this.frameCache.readFrameAt(outPixels, timeUs);
    }

    public final long getDurationUs() {
        return durationUs;
    }

    public final void release() {

        if (released.get()) {
            return;
        }

        if (frameCache != null) {
            frameCache.stopDecoding();
            frameCache = null;
        }
        released.set(true);
        FileUtils.deleteFile(null);
    }

    // Frame decoding of the native engine: open a handle, read the next frame (index -1) into
    // ARGB pixels returning its pts in us (negative on error), test for the end, close.
    static native long decoderInit(String path);

    static native long decoderFrame(long handle, int index, int[] pixels);

    static native boolean decoderIsEnd(long handle);

    static native void decoderRelease(long handle);

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        release();
    }


}
