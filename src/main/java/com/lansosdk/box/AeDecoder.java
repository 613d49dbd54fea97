/*
 * Decodes frames of a MediaSource on a separate thread and passes each raw frame to a
 * Nv12ProcessThread, which renders it into a frame cache that callers read as bitmaps. The calls
 * must come in order: initSource creates the reader, startProcessing creates and starts the
 * process thread, then start launches decodeLoop; start does nothing while the process thread is
 * missing. decodeLoop skips frames that do not move forward, stops after the preview range end and
 * thins frames by frameGapUs. When the loop ends, finished makes the effective duration the last
 * fed timestamp, and feedFrame wraps looping timestamps by that duration.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 解码视频帧, 交给Nv12ProcessThread处理.
 */
public final class AeDecoder implements Runnable {

    public AeDecoder(MediaSource info, String key) {
        width = info.vWidth;
        height = info.vHeight;
        rotation = (int)info.vRotateAngle;
        source = info;

        // One frame of width*height*3/2 bytes (1280x720 gives 1382400), reused by every readFrame
        // call in decodeLoop.
        frameBuffer = TimeUtil.allocBytes((width * height) * 3 / 2);
        path = key;
    }

    public final void setLooping(boolean value) {
        looping = value;
    }

    /**
     * Only the first call creates the thread, so later calls keep the first output size; until it
     * exists, the setters below are ignored and start will not run.
     */
    public final void startProcessing(int outWidth, int outHeight) {
        if (processThread == null) {
 
            processThread = new Nv12ProcessThread(width, height, rotation, outWidth, outHeight);
            
            processThread.start();
        }
    }

    /**
     * Minimum spacing between frames passed on by decodeLoop; the default 40000 us lets through at
     * most about 25 frames per second.
     */
    public final void setFrameGapUs(long interval) {
        frameGapUs = interval;
    }

    /**
     * Nv12ProcessThread reads scale mode, scaled size, position and rotation once when its run
     * begins, so these setters only take effect if that has not happened yet.
     */
    public final void setScaleMode(int scaleMode) {
        if (processThread != null) {
            processThread.setScaleMode(scaleMode);
        }
    }

    public final void setScaledSize(int width, int height) {
        if (processThread != null) {
            processThread.setScaledSize(width, height);
        }
    }

    public final void setPosition(int x, int y) {
        if (processThread != null) {
            processThread.setPosition(x, y);
        }
    }

    public final void setRotateOffset(int angle) {
        if (processThread != null) {
            processThread.setRotateOffset(angle);
        }
    }

    public final void setColor(int color) {

        if (processThread != null) {
            processThread.setColor(color);
        }
    }

    public final void setRotateOffsetDegrees(int degrees) {
        if (processThread != null) {
            processThread.setRotateOffset(degrees);
        }
    }

    /**
     * Stored for decodeLoop's end check; it reaches the reader only if initSource has already
     * created it.
     */
    public final void setPreviewRange(long startTimeUs, long endTimeUs) {
        rangeStartUs = startTimeUs;
        rangeEndUs = endTimeUs;
        if (reader != null) {
            reader.setRange(startTimeUs, endTimeUs);
        }
    }

    private boolean looping;
    private  int width;
    private  int height;
    private  int rotation;
    private  MediaSource source;
    private long frameGapUs = 40000;
    private long rangeStartUs = 0;
    private long rangeEndUs = Long.MAX_VALUE;
    /**
     * -1 means no frame fed yet, which lets the first decoded frame pass the gap check in
     * decodeLoop.
     */
    private  long lastPtsUs = -1;
    private  ThreadedDecoder reader;
    private  Nv12ProcessThread processThread;
    private byte[] frameBuffer = null;
    private String path;
    private AtomicBoolean running = new AtomicBoolean(false); // 是否开启解码和队列读取.
    private AtomicBoolean released = new AtomicBoolean(false); // 是否已销毁.
    /**
     * Set when decodeLoop exits; switches getEffectiveDurationUs to lastPtsUs and keeps start from
     * launching a second loop.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);
    private final Object doneLock = new Object();
    private volatile boolean loopDone = false;

    /**
     * Returns null until startProcessing has run and the process thread's start has created its
     * sink.
     */
    public final Bitmap getFrame() {
        if (processThread != null) {
            if (processThread.sink != null) {
                return processThread.sink.getFrameBitmap();
            }
            return null;
        } else {
            return null;
        }
    }

    public final synchronized boolean isPastEnd(long ptsUs) {
        long sourceDuration = getEffectiveDurationUs();
        return (looping == false && ptsUs > sourceDuration);
    }

    /**
     * Returns false when no process thread exists, or when ptsUs is past the duration and looping
     * is off.
     */
    public final synchronized boolean feedFrame(Bitmap bitmap, long ptsUs) {
        if (processThread != null) {
            long sourceDuration = getEffectiveDurationUs();
            if (ptsUs > sourceDuration) {
                if (looping == false) {
                    return false;
                } else {
                    // Wraps by repeated subtraction: duration 5000000 and ptsUs 12000000 give
                    // 7000000, then 2000000. A timestamp exactly on a multiple stays at the full
                    // duration, since only values above it are reduced; the positive-duration
                    // check keeps the loop from running forever.
                    long calculatedDuration = ptsUs;
                    while (sourceDuration > 0 && calculatedDuration > sourceDuration) {
                        calculatedDuration -= sourceDuration;
                    }
                    ptsUs = (calculatedDuration < 0) ? 0 : calculatedDuration;
                }
            }
            return processThread.feedBitmap(bitmap, ptsUs);
        } else {
            return false;
        }
    }

    public final boolean initSource() {
        reader = new ThreadedDecoder(source);
        return true;
    }

    /**
     * A running loop blocks a second thread, and once a loop has finished the decoder cannot be
     * started again.
     */
    public final void start() {
        if (!running.get() && !(finished.get())) {
            if (processThread != null) {
                running.set(true);
                new Thread(this).start();
            }
        }
    }

    @Override
    public final void run() {
        try {
            decodeLoop();
        } catch (Exception e) {
            e.printStackTrace();
            LSOLog.e("AE Decoder error", e);
        }
    }

    private void decodeLoop() throws Exception {
        long ptsUs;
        finished.set(false);

        reader.startDecoding();
        while (running.get() && !reader.isEof()) {

            ptsUs = reader.readFrame(frameBuffer);

            // Frames whose timestamp does not advance past the last fed one are dropped.
            if (ptsUs <= lastPtsUs) {
                continue;
            }
            if (ptsUs > rangeEndUs) {
                break;
            }
            // With gap 40000 and last 1000000, a frame at 1033333 is skipped and one at 1066667 is
            // fed; the gap must be strictly exceeded.
            if (lastPtsUs < 0 || ptsUs > lastPtsUs + frameGapUs) {
                processThread.feedFrame(frameBuffer, ptsUs);
                lastPtsUs = ptsUs;
            }
        }
        reader.stop();

        // running still true means the loop ended on its own, at end of stream or past rangeEndUs,
        // so the process thread drains its queue and stops; otherwise release cleared it and the
        // thread is released.
        if (running.get()) {
            processThread.requestStop();
        } else {
            processThread.release();
        }
        finished.set(true);
        running.set(false);

        LSOLog.d("AE video framePool is finish...");
        synchronized (doneLock) {
            loopDone = true;
            doneLock.notify();
        }
    }

    /**
     * Before the loop finishes this is the source duration; afterwards it is the last timestamp
     * actually fed, so a shortened preview range sets the looping length.
     */
    private long getEffectiveDurationUs() {
        if (finished.get()) {
            return lastPtsUs;
        } else {
            return source.getDurationUs();
        }
    }

    /**
     * Clearing running makes decodeLoop leave at its next check and end the process thread's loop.
     */
    public final void release() {
        released.set(true);
        running.set(false);

        if (processThread != null) {
            processThread.release();
        }

        frameBuffer = null;
    }
}
