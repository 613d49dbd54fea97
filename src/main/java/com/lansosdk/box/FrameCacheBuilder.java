/*
 * Builds a cache of decoded video frames for one time segment on a worker thread and serves them
 * back as GL textures. start launches run. run makes its own EGL pbuffer at the segment size,
 * pulls frames from a CutVideoLayer and keeps at most one frame per 40 ms of presentation time.
 * Each kept frame is read back through PixelReader, appended to a temporary file, and its pts is
 * recorded in frames. getFrameAtTime, on the caller's GL thread, finds the first cached frame at
 * or after the requested time, reads its bytes from the file by index and uploads them to a reused
 * texture. Appends and file reads both happen under frameLock, and waitForDone blocks until the
 * worker signals that it has finished.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameCacheBuilder implements Runnable {


    private MediaSource source;

    private long cutStartUs = 0;
    private long cutEndUs = TimeUtil.unlimitedDuration();
    /**
     * Stays -1 until the first pts arrives; copyFrameAtTime refuses any time beyond this value.
     */
    private long lastDecodedPtsUs = -1;
    private final long segmentDurationUs;

    private final Object lock = new Object();
    private volatile boolean segmentDone = false;
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Static, so it is shared by every instance; it is set only on the successful end of run.
     */
    private static AtomicBoolean allDone = new AtomicBoolean(false);
    private String cacheFilePath;


    private CacheFileWriter fileWriter;
    /**
     * Created lazily when the first frame is kept.
     */
    private PixelReader pboBuffer;
    private byte[] frameBuffer = null;
    /**
     * Staging buffer of stride times height bytes; it is created once, together with the cache
     * file and its writer.
     */
    private byte[] fileBuffer;
    private int frameCount = 0;
    private OnAddPathListener listener = null;
    private Object frameLock = new Object();

    private int segmentWidth;
    private int segmentHeight;

    private CutVideoLayer videoLayer;
    private AtomicBoolean cancel = new AtomicBoolean(false);

    private String filePath;
    private EglCore eglCore;

    private int frameWidth;
    private int frameHeight;

    private int lastTexture = -1;

    /**
     * Entry i describes the i-th frame block in the cache file, in increasing pts order.
     */
    private List<FrameRecord> frames = new ArrayList<FrameRecord>();

    public FrameCacheBuilder(MediaSource parseBox, long startMs, long endMs) {
        filePath = parseBox.filePath;
        source = parseBox;
        cutStartUs = 0;
        cutEndUs = parseBox.getDurationUs();

        // A range is used only when endMs is greater than startMs. Otherwise the whole source is
        // cached, e.g. 0 and 0 give 0 to the full duration. The end is clamped to the duration.
        if (endMs > startMs) {
            cutStartUs = startMs;
            cutEndUs = endMs;

            if (cutEndUs > parseBox.getDurationUs()) {
                cutEndUs = parseBox.getDurationUs();
            }
        }
        segmentDurationUs = (cutEndUs - cutStartUs);

        // Sources above this pixel count are first fitted into 720x1280, or into 1280x720 when
        // wider than tall, before alignment.
        int maxResolution = 921600;//720X1280.
        if (parseBox.getWidth() * parseBox.getHeight() > maxResolution) {
            int divisor = 32;
            int scalePointW = 720;
            int scalePointH = 1280;
            if (parseBox.getWidth() > parseBox.getHeight()) {
                scalePointW = 1280;
                scalePointH = 720;
            }
            Vector2 ret = TimeUtil.fitSize(parseBox.getWidth(), parseBox.getHeight(), scalePointW, scalePointH);
            segmentWidth = (int)ret.x;
            segmentHeight = (int)ret.y;

            segmentWidth = (segmentWidth / divisor) << 5;
            segmentHeight = (segmentHeight / divisor) << 5;
        } else {
            segmentWidth = parseBox.getWidth();
            segmentHeight = parseBox.getHeight();
        }
        // Rounds both sides down to a multiple of 32, e.g. 720 becomes 704 and 1080 becomes 1056.
        // Sizes already rounded in the branch above do not change.
        segmentWidth = (segmentWidth / 32) << 5;
        segmentHeight = (segmentHeight / 32) << 5;


        LSOLog.d("prepare segment size is :" + segmentWidth + " x " + segmentHeight + " cut start :" + cutStartUs + " ----to " + cutEndUs);
    }

    public final void setListener(OnAddPathListener listener) {
        this.listener = listener;
    }


    /**
     * 得到当前帧宽度
     *
     * @return 当前宽度
     */
    public final int getFrameWidth() {
        // Divides PixelReader.alignStride by 4, the bytes per pixel used for frameBuffer, so the
        // width can exceed segmentWidth when the stride is padded.
        return PixelReader.alignStride(segmentWidth) / 4;
    }

    /**
     * 得到当前帧高度
     *
     * @return 当前高度
     */
    public final int getFrameHeight() {
        return segmentHeight;
    }

    /**
     * 获取已经分割好的视频资源对应时间的纹理
     *
     * @param scaledTimeUs 时间戳
     * @return 纹理ID
     */
    public final int getFrameAtTime(long scaledTimeUs) {
        // Allocated on first use and then reused; cancel drops it, so the next call allocates it
        // again.
        if (frameBuffer == null) {
            frameWidth = getFrameWidth();
            frameHeight = getFrameHeight();
            frameBuffer = TimeUtil.allocBytes(frameWidth * frameHeight * 4);
        }
        if (copyFrameAtTime(frameBuffer, scaledTimeUs)) {
            // lastTexture is passed to GlHelper so the same texture can be refilled. On failure
            // the previous id, or -1 before any upload, is returned unchanged.
            lastTexture = GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(frameBuffer), frameWidth, frameHeight, lastTexture);
        } else {
            LSOLog.d("get frame error. time:" + scaledTimeUs);
        }
        return lastTexture;
    }

    private boolean copyFrameAtTime(byte[] frameBuffer, long scaledTimeUs) {
        synchronized (this) {
            if (cancel.get()) {
                return false;
            }
            // Times after the latest decoded pts are not served yet, so a caller asking ahead of
            // the worker gets false instead of some later frame.
            if (scaledTimeUs > lastDecodedPtsUs || frames.isEmpty()) {
                LSOLog.e("get Frame at Time error.  ptsUs: " + scaledTimeUs + " last decode:" + lastDecodedPtsUs);
                return false;
            }
            for (int i = 0; i < frames.size(); ++i) {
                // The first record at or after the time is the nearest following frame. With pts
                // 0, 40000 and 80000, a request for 50000 picks index 2 and reads from byte offset
                // 2 * frameBuffer.length.
                if (frames.get(i).ptsUs >= scaledTimeUs) {
                    int offset = i * frameBuffer.length;
                    synchronized (frameLock) {
                        TimeUtil.readFile(cacheFilePath, frameBuffer, offset);
                    }
                    return true;
                }
            }
            LSOLog.e("getFrameAtTime error pts:" + scaledTimeUs);
            return false;
        }
    }

    public final void start() {
        Thread thread=new Thread(this);
        // running is set before the thread starts, so a waitForDone called right after start
        // already blocks.
        running.set(true);
        thread.start();
    }
    private void signalDone() {
        // Sets the flag and wakes the waiter under the same lock that waitForDone waits on, so the
        // wake-up cannot slip past its loop test.
        synchronized (lock) {
            segmentDone = true;
            lock.notify();
        }
    }

    public final void waitForDone() {
        if (running.get()) {
            // Reset before locking; the wait also ends once running has gone false, since the
            // worker clears it before signalling.
            segmentDone = false;
            synchronized (lock) {
                while (!segmentDone && running.get()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
    }
    @Override
    public final void run() {
        try {
            // Rendering uses a private EGL context on an offscreen pbuffer of the segment size,
            // made current on this worker thread.
            eglCore = new EglCore();
            eglCore.createPbuffer(segmentWidth, segmentHeight);
            eglCore.makeCurrent();

            GlViewport.set(segmentWidth, segmentHeight);
            GlUtils.clearColor(0, 0, 0, 0);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);


            LayerShader.init();

            videoLayer = new CutVideoLayer(source, cutStartUs, cutEndUs);
            videoLayer.setCompAndViewSize(segmentWidth, segmentHeight,segmentWidth, segmentHeight);
            videoLayer.initTransform();
            videoLayer.setScaledValue(segmentWidth, segmentHeight);

            boolean isFirstFrame = true;
            final long FRAME_INTERVAL_US = 40000;

            long lastRenderTime = 0;

            frames.clear();
            frameCount = 0;

            videoLayer.setForceRender(true);

            while (running.get()  && (!videoLayer.isFinished())) {
                // advanceFrame reports whether a new decoded frame is ready. When it is not, the
                // else branch still updates the pts and sleeps 5 ms.
                boolean available = videoLayer.advanceFrame(isFirstFrame);
                if (available) {
                    isFirstFrame = false;

                    GlViewport.set(segmentWidth, segmentHeight);
                    // If this check fails the worker stops at once. finally still clears running
                    // and wakes waitForDone, but listener.onSuccess is not called.
                    if (!LayerShader.isLayerValid(0, 0, 0, 0, 6)) {
                        running.set(false);
                        return;
                    }
                    long presetationTimeUs = videoLayer.ensureColorFilter();
                    if (presetationTimeUs >= 0) {
                        lastDecodedPtsUs = presetationTimeUs;
                    }
                    // 与上次缓存的帧间隔不足40ms时跳过
                    if ((lastDecodedPtsUs < (lastRenderTime + FRAME_INTERVAL_US)) && (lastDecodedPtsUs != 0) && (!videoLayer.isFinished())) {
                        continue;
                    }
                    // A frame is kept when its pts is 0, when the layer has finished, or when it
                    // is at least 40000 us past the last kept frame. After keeping 80000, pts
                    // 100000 is skipped and 120000 is kept.
                    lastRenderTime = lastDecodedPtsUs;
                    videoLayer.applyTransform();

                    // Progress is the latest pts as a percentage of the segment length, e.g.
                    // 2000000 of 4000000 gives 50.
                    int percent = (int) ((lastDecodedPtsUs) * 100 / segmentDurationUs);
                    if (listener != null) {
                        listener.onPercent(percent);
                    }
                    GlViewport.set(segmentWidth, segmentHeight);
                    GlViewport.apply();
                    GlUtils.clearColor(0, 0, 0, 0);
                    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                    videoLayer.refreshTexture();

                    LayerShader.flushLayers();

                    // The reader, staging buffer, temp file and writer all appear with the first
                    // kept frame, so a segment that keeps none leaves cacheFilePath null.
                    if (pboBuffer == null) {
                        pboBuffer = new PixelReader(segmentWidth, segmentHeight);
                    }

                    if (fileBuffer == null) {
                        int fileStride = pboBuffer.getStride();
                        fileBuffer = new byte[segmentHeight * fileStride];
                        cacheFilePath = FileUtils.createTempPath();
                        fileWriter = new CacheFileWriter(cacheFilePath);
                    }
                    // A failed readback adds no record, so indices in frames stay in step with
                    // blocks in the file.
                    boolean success = pboBuffer.readPixels(fileBuffer);
                    if (success) {
                        synchronized (frameLock) {
                            frames.add(new FrameRecord(this, lastDecodedPtsUs, frameCount));
                            frameCount++;
                            fileWriter.write(fileBuffer);
                        }
                    }
                } else {
                    long presentationTimeUs = videoLayer.ensureColorFilter();
                    if (presentationTimeUs >= 0) {
                        lastDecodedPtsUs = presentationTimeUs;
                    }
                    TimeUtil.sleepMillis(5);
                }
            }
            // 缓存最后一帧
            if (pboBuffer != null && pboBuffer.readPixels(fileBuffer)) {
                // Re-reads what the pbuffer currently holds, the last rendered frame, and files it
                // under the latest decoded pts so that requests up to that time can be served.
                synchronized (frameLock) {
                    frames.add(new FrameRecord(this, lastDecodedPtsUs, frameCount));
                    frameCount++;
                    fileWriter.write(fileBuffer);
                }
            }
            // The shader and layer are torn down while the EGL context is still current; the
            // writer is closed and the context released only after that.
            videoLayer.ensureColorFilter();
            LayerShader.shutdown();
            videoLayer.release();
            if (fileWriter != null) {
                fileWriter.close();
                fileWriter = null;
            }
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            // running is cleared before the listener and signalDone are called, so a waiter sees
            // completion through either of its exit conditions.
            allDone.set(true);
            running.set(false);
            if (listener != null)
                listener.onSuccess(null, true);
            signalDone();
        } catch (Exception e) {
            // On an exception the listener is not told; the cleanup in finally still wakes any
            // waiter.
            LSOLog.e("convert frame run is error!!!", e);
            e.printStackTrace();
            LayerShader.shutdown();
            TimeUtil.sleepMillis(20);
        } finally {
            // Runs on every exit, including the early return. After a normal finish eglCore is
            // already null, so the context is released only once. TimeUtil.setAuthorized(false) is
            // also called on each exit.
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }

            TimeUtil.setAuthorized(false);
            running.set(false);
            signalDone();
        }
    }

    public final void cancel() {
        // Clearing running ends the worker loop at its next check. The cancel flag makes every
        // later copyFrameAtTime return false.
        running.set(false);
        cancel.set(true);

        if (cacheFilePath != null) {
            // The cache path is passed to TaskExecutor's logAsync and then forgotten by this
            // object.
            TaskExecutor.getInstance().logAsync(cacheFilePath);
            cacheFilePath = null;
        }
        if (frameBuffer != null) {
            frameBuffer = null;
        }
    }


}
