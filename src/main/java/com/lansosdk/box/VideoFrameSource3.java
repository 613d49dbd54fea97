/*
 * Decodes the first video track of a file with MediaCodec onto a SurfaceTexture, then copies the
 * latched image into an offscreen framebuffer texture. prepare() must succeed first, because it
 * creates the texture, surface and decoder, and drainOutput refuses to run until started is set.
 * decodeFrame() either keeps decoding forward or seeks and flushes, then runs a feed/drain loop
 * until a buffer near the wanted time is released to the surface. onFrameAvailable signals
 * frameLock, awaitFrame latches the image, and renderFrame draws it into the framebuffer.
 * lastPtsUs, endOfStream and the timeouts carry over between calls and decide whether the next
 * request seeks.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoFrameSource3 implements SurfaceTexture.OnFrameAvailableListener {
    private String filePath;
    private Surface surface;
    private MediaCodec decoder = null;
    private SurfaceTexture surfaceTexture;
    private MediaExtractor extractor;
    private LayerRenderer renderer;
    private float[] transformMatrix;
    private GlRenderState frameFilter = null;
    private int[] textureId = new int[1];
    private FrameBuffer3 frameBuffer = null;
    /**
     * Set only after decoder.start() succeeds; release() uses it to decide whether stop() is
     * needed.
     */
    private boolean started = false;

    private Object frameLock = new Object();// Guard frameAvailable
    private AtomicBoolean frameAvailable = new AtomicBoolean(false);
    private AtomicBoolean released;
    private AtomicBoolean frameOutput = new AtomicBoolean(false);//作为输出,编码前的同步
    private AtomicBoolean frameReady = new AtomicBoolean(false);//作为输出,编码前的同步
    private AtomicBoolean stopRequested = new AtomicBoolean(false);//编码终止标记
    private int width;
    private int height;

    private long frameIntervalUs;
    /**
     * Target timestamp that shouldRender compares each decoded buffer against; waitForFrame sets
     * it on every request.
     */
    private long wantUs = 0;
    /**
     * Reassigned by every waitForFrame: 40 ms when precise, 100 ms otherwise, and 2000 ms until
     * the first output buffer has been decoded.
     */
    private long timeoutMs = 60;
    private long startTimeMs = 0;
    private int maxRetries = 40;

    private long durationUs = 0;
    /**
     * -1 means no known decode position, either before the first output or after end of stream,
     * and it makes the next decodeFrame seek.
     */
    private long lastPtsUs = -1;
    /**
     * Counts output buffers dequeued during the current wait; drop mode uses it to force a render
     * from the second buffer on.
     */
    private int decodedCount=0;

    private boolean hasDecoded = false;
    private boolean dropFrames = false;

    private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);

    public VideoFrameSource3(MediaSource ls) {
        filePath = ls.filePath;
        width = ls.getWidth();
        height = ls.getHeight();
        frameIntervalUs = ls.getFrameIntervalUs();

        released = new AtomicBoolean(false);
        renderer = new LayerRenderer(vertexBuffer);
    }

    public final boolean prepare() {
        boolean isSelectedVideoTrack = false;
        String mime = null;
        MediaFormat videoFmt = null;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(this.filePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat format = extractor.getTrackFormat(i);

                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    isSelectedVideoTrack = true;
                    videoFmt = format;

                    // A track format without a duration key makes getLong throw, and the catch
                    // below reports that as a failed prepare.
                    durationUs = format.getLong("durationUs");
                    break;
                }
            }

        } catch (Exception e) {
            LSOLog.e("Decoder ", e);
            return false;
        }
        if (videoFmt == null || !isSelectedVideoTrack)
            return false;

        transformMatrix = new float[16];
        renderer.setScale(1.0f, 1.0f);
        textureId[0] = FBOProgram.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        frameFilter = new GlRenderState();
        frameBuffer = new FrameBuffer3(width, height);

        try {
            decoder = MediaCodec.createDecoderByType(mime);
            // Decoding straight to the surface means a buffer released with render=true becomes a
            // SurfaceTexture frame instead of readable bytes.
            decoder.configure(videoFmt, surface, null, 0);
            lastPtsUs = -1;
            decoder.start();
            started = true;
        } catch (Exception e) {
            LSOLog.e("Decoder ", e);
            return false;
        }
        return true;
    }

    /**
     * 渲染视频在指定时间戳的一帧.
     * 在执行时,会结合上一次的显示或编码时间戳来判定是否需要seek.
     */
    public final boolean decodeFrame(long timeUs,boolean precise) {
        // The first request at time zero needs no seek, because the extractor already starts at
        // the beginning.
        if ((timeUs == 0) && (lastPtsUs == -1)) {
            return waitForFrame(timeUs,true);
        }
        boolean success = false;
        // After end of input late in the file, a seek is needed to rewind: for a 10 s file, a last
        // pts of 9 s exceeds the 8 s threshold.
        if (endOfStream == true && lastPtsUs > durationUs * 0.8f) {
            success = seekAndWait(timeUs,precise);
        } else if (lastPtsUs == -1) {
            success = seekAndWait(timeUs,precise);
        } else {
            if (precise) {
                // Forward jumps of up to 0.5 s are decoded through. With the last pts at
                // 1,000,000, a request at 1,400,000 decodes forward, while 1,600,000 or anything
                // earlier seeks.
                if (timeUs >= lastPtsUs && timeUs - lastPtsUs <= 500000) {
                    success = waitForFrame(timeUs,true);
                } else {
                    success = seekAndWait(timeUs,true);
                }
            } else {
                // In non-precise mode only backward requests seek; any forward jump is decoded
                // through.
                if (timeUs < lastPtsUs) {
                    success = seekAndWait(timeUs,false);
                } else {
                    success = waitForFrame(timeUs,false);
                }
            }
        }

        return success;
    }

    private boolean waitForFrame(long wantTime,boolean precise) {
        wantUs = wantTime;
        startTimeMs = TimeUtil.nowMillis();

        dropFrames = !precise;//若精度要求很高,则不丢帧.否则一般情况下丢帧
        if(precise){
            timeoutMs = 40;
        }else{
            timeoutMs = 100;
        }
        if(hasDecoded==false){ //初始化的第一帧,等待的时间很大
            timeoutMs = 2000;
        }
        decodedCount=0;
        frameReady.set(false);
        frameOutput.set(false);
        stopRequested.set(false);

        // One feed/drain step runs before the clock starts, and its result is picked up through
        // frameOutput.
        drainOutput();// Drain grabs frame if it hits one.
        long loopTime=System.currentTimeMillis();
        // The loop ends when a buffer was rendered, requestStop was called, or the timeout passes;
        // each pass feeds at most one input buffer and drains at most one output buffer.
        while (!frameOutput.get() && !stopRequested.get() && !drainOutput()) {
            if(TimeUtil.nowMillis()-loopTime>timeoutMs){
               break;// timed out
            }
        }
        if (frameReady.get() == false && dropFrames) {
            LSOLog.w("frame pool error play status is not update image.wantUs:"+wantUs+" current:"+lastPtsUs );
        }
        // True when a frame was released to the surface or end of stream was reached, false on
        // timeout or stop.
        return frameReady.get();
    }

    private boolean seekAndWait(long wantTime,boolean precise) {
        startTimeMs = TimeUtil.nowMillis();
        // A target outside [0, durationUs) skips the seek, so decoding simply continues from the
        // current position.
        if (wantTime < 0 || wantTime >= durationUs) {
        } else {
            endOfStream = false;
            if (precise) {
                extractor.seekTo(wantTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            } else {
                extractor.seekTo(wantTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            // Flushing drops input and output still queued from before the seek, so the next
            // output comes from the new position.
            decoder.flush();
        }
        return waitForFrame(wantTime,precise);
    }

    // 暂停解码
    public final void requestStop() {
        // Read only inside the waitForFrame loop; waitForFrame clears it at the start of each
        // request.
        stopRequested.set(true);
    }

    /**
     * Set when the extractor runs out of samples; only seekAndWait clears it besides a later
     * successful read.
     */
    private boolean endOfStream = false;

    private boolean feedInput() {
        boolean stepMade = false;
        synchronized (this) {
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            // Waits at most 100 µs for an input buffer; if none is free, this step queues nothing
            // and returns false.
            final int index = decoder.dequeueInputBuffer(100);

            if (index >= 0) {
                stepMade = true;
                final ByteBuffer buffer = inputBuffers[index];
                buffer.clear();

                final int chunkInputSize = extractor.readSampleData(buffer, 0);
                long thisPtsUs = extractor.getSampleTime();

                // When no sample is left, an empty buffer flagged end of stream is queued so the
                // decoder flushes its remaining output.
                if (chunkInputSize <= 0) {
                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfStream = true;
                } else {
                    decoder.queueInputBuffer(index, 0, chunkInputSize, thisPtsUs, 0/* flags */);
                    extractor.advance();
                    endOfStream = false;

                }

            }
        }


        return stepMade;
    }

    private boolean drainOutput() {
        if(!started){ LSOLog.e("feed slice error. before not start...."); return false; }

        feedInput();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final int res = decoder.dequeueOutputBuffer(info, 100);
        // No output is ready yet; the next loop pass simply tries again.
        if (res == MediaCodec.INFO_TRY_AGAIN_LATER || res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            ;
        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            decoder.getOutputFormat();
        } else if (res < 0) {
            LSOLog.e("unexpected result dequeueOutputBuffer: " + res);
        } else {
            boolean doRender = false;
            // Zero-size buffers, such as a bare end-of-stream marker, are never rendered by the
            // time check.
            if (info.size != 0) {
                doRender = shouldRender(info.presentationTimeUs, wantUs);
            }

            frameReady.set(doRender);
            decodedCount++;
            Boolean nowFrameOutput =  doRender;
            frameOutput.set(nowFrameOutput);

            // frameOutput stays false here, so the loop ends through the true return below rather
            // than through the flag.
            if(doRender==false && dropFrames==true && decodedCount>=2){// 快速拖动播放的情况下, 容易丢帧.
                doRender=true;
                frameReady.set(true);
            }


            hasDecoded = true;
            decoder.releaseOutputBuffer(res, doRender);
            lastPtsUs = info.presentationTimeUs;
            // End of stream counts as success for the caller, and resetting lastPtsUs makes the
            // next request seek.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                frameReady.set(true);
                lastPtsUs = -1;
            }
            if (doRender) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldRender(long currentTimeUs, long wantUs) {
        boolean doRender = false;
        // Renders when within half a frame of the target or already past it. With a 40,000 µs
        // interval and a target of 1,000,000, pts 985,000 renders, while 970,000 renders only
        // after the timeout.
        if (Math.abs(currentTimeUs - wantUs) < (frameIntervalUs / 2) || (currentTimeUs > wantUs)) {
            doRender = true;
        } else {

            long costTimeMs = TimeUtil.nowMillis() - startTimeMs;
            if (costTimeMs > timeoutMs) {
                doRender = true;
            }
        }
        return doRender;
    }

    public final int renderFrame() {
        // Draws the latched external texture into frameBuffer and rebinds framebuffer 0 so later
        // drawing goes to the default target; the caller receives the framebuffer's texture id.
        GlViewport.set(width, height);
        frameBuffer.bind();
        renderer.draw(frameFilter, textureId[0], transformMatrix);
        GlUtils.bindFramebuffer(0);
        return frameBuffer.getTextureId();
    }

    private void updateTexture() {
        // updateTexImage latches the newest frame, and its transform matrix is needed by
        // renderer.draw.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transformMatrix);
        frameAvailable.set(false);
    }

    /**
     * Waits up to 40 ms for a new frame and latches the texture, returning true even when the wait
     * timed out.
     */
    protected final boolean awaitFrame() {
        if (this.frameAvailable.get()) {
            updateTexture();
            frameAvailable.set(false);
            return true;
        }
        synchronized (frameLock) {
            if (frameAvailable.get() == false) {
                try {
                    frameLock.wait(40);
                } catch (final InterruptedException e) {
                    LSOLog.w("wait timed InterruptedException ");
                }
            }
        }

        updateTexture();
        frameAvailable.set(false);
        return true;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The flag is set under frameLock, so a waiter cannot check it and then miss this notify.
        synchronized (frameLock) {
            frameAvailable.set(true);
            frameLock.notifyAll();
        }
    }

    /**
     * Frees the GL texture and framebuffer, then the codec and extractor. Each step nulls or flags
     * its resource, so a second call skips what is already freed.
     */
    public final void release() {
        if (textureId[0] > 0) {
            GlUtils.deleteTextures(1, textureId);
            textureId[0] = 0;
        }

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }

        if (decoder != null) {
            // stop() is valid only on a started codec, so a decoder that failed before start goes
            // straight to release().
            if (started && !released.get()) {
                try {
                    decoder.stop();
                } catch (IllegalStateException e) {
                    LSOLog.e("released:" + released.get(), e);
                }
                started = false;
            }
            if (!released.get()) {
                decoder.release();
                released.set(true);
            }
            decoder = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

    }
}
