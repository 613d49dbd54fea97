package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Decodes the first video track of a file on the caller's thread, one step at a time, into a
 * Surface: the caller's, or one made on the caller's external texture. In the second case each
 * frame drainOutput returns has already been latched into that texture.
 */
final class SurfaceVideoDecoder implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Each dequeue waits at most 10000 µs (10 ms), so one feed or drain step never blocks for
     * long.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * 40 ms is one frame time at 25 frames a second.
     */
    private static final int FRAME_WAIT_MS = 40;

    private final String path;
    private Surface surface;
    private SurfaceTexture surfaceTexture;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private boolean started = false;
    private boolean inputEnded = false;
    /**
     * Volatile so isEndOfStream sees the value from any thread.
     */
    private volatile boolean ended = false;
    private long startUs = 0;
    private long lastUs = 0;

    private final Object frameLock = new Object();
    /**
     * Guarded by frameLock: onFrameAvailable sets it and awaitFrame clears it.
     */
    private boolean frameAvailable = false;

    SurfaceVideoDecoder(Surface surface, String path) {
        this.surface = surface;
        this.path = path;
    }

    /**
     * Decodes into the external texture textureId; call on the GL thread that owns it.
     */
    SurfaceVideoDecoder(int textureId, String path) {
        this.path = path;
        surfaceTexture = new SurfaceTexture(textureId);
        // Frame callbacks can arrive on another thread, which is why frameAvailable goes through
        // frameLock.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Opens the file and its video decoder. Returns false when the file has no decodable video.
     */
    public boolean prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaFormat format = selectVideoTrack(extractor);
            if (format != null) {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // With a Surface, output buffers are rendered to it instead of being read back.
                codec.configure(format, surface, null, 0);
                return true;
            }
            LSOLog.e("SurfaceVideoDecoder no video track: " + path);
        } catch (Exception e) {
            LSOLog.e("SurfaceVideoDecoder prepare error: " + path, e);
        }
        // After a failed prepare isEndOfStream reports true, while the other calls do nothing
        // because the codec never starts.
        ended = true;
        return false;
    }

    /**
     * Selects the first video track; returns its format, or null when there is none.
     */
    static MediaFormat selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                // The extractor then returns only this track's samples.
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    public void start() {
        // Later calls do nothing, so seekTo only takes effect before the first start.
        if (codec != null && !started) {
            codec.start();
            started = true;
        }
    }

    /**
     * Starts decoding at timeUs: frames before it are decoded but not drawn.
     */
    public void seekTo(long timeUs) {
        // A timeUs of 0 or less decodes from the beginning. After start, this only calls start().
        if (codec != null && !started && timeUs > 0) {
            // Decoding resumes at the sync frame at or before timeUs. For example, with sync
            // frames every 2 s, seekTo(3500000) decodes from 2 s and draws from 3.5 s.
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            startUs = timeUs;
        }
        start();
    }

    /**
     * Queues the next sample, or the end of input after the last. Returns true when a sample was
     * queued.
     */
    public boolean feedInput() {
        if (!started || inputEnded) {
            return false;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        // No end cut here: input ends only when the file runs out, and after that every call
        // returns false.
        inputEnded = !queueSample(codec, index, extractor, Long.MAX_VALUE);
        return !inputEnded;
    }

    /**
     * Queues the next sample into input buffer index, or the end of input once the samples run
     * out or pass endUs. Returns false at the end.
     */
    static boolean queueSample(MediaCodec codec, int index, MediaExtractor extractor, long endUs) {
        ByteBuffer buffer = codec.getInputBuffers()[index];
        // Clearing lets readSampleData fill the buffer from position 0 across its whole capacity.
        buffer.clear();
        int size = extractor.readSampleData(buffer, 0);
        // A negative size means no samples are left. The empty end-of-stream buffer makes the
        // codec flush its remaining frames and then flag the end.
        if (size < 0 || extractor.getSampleTime() > endUs) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return false;
        }
        codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
        // Advance only after queueing, so each sample goes in exactly once.
        extractor.advance();
        return true;
    }

    /**
     * Draws the next decoded frame into the surface. Returns its time in microseconds, -1 when no
     * frame was drawn this time, or after the end the last frame's time.
     */
    public long drainOutput() {
        if (!started) {
            return -1;
        }
        // Once ended, the last frame's time comes back on every call.
        if (ended) {
            return lastUs;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        // A negative index covers both "try again" and the format or buffer change notices; none
        // of them carry a frame.
        if (index < 0) {
            return -1;
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // The end-of-stream buffer may still carry a frame, so it goes through the render
            // check below.
            ended = true;
        }
        // Empty buffers, and frames decoded only to reach startUs, are released without drawing.
        boolean render = info.size != 0 && info.presentationTimeUs >= startUs;
        codec.releaseOutputBuffer(index, render);
        if (!render) {
            return -1;
        }
        if (surfaceTexture != null) {
            // Rendering only queues the frame to the Surface and it reaches the texture later.
            // Latching without waiting could pick up the previous frame.
            awaitFrame();
        }
        lastUs = info.presentationTimeUs;
        return lastUs;
    }

    public boolean isEndOfStream() {
        return ended;
    }

    /**
     * Waits at most one frame time for the frame, then latches the texture.
     */
    private void awaitFrame() {
        synchronized (frameLock) {
            if (!frameAvailable) {
                try {
                    // No loop here: after a timeout or an early wakeup the texture is latched
                    // anyway.
                    frameLock.wait(FRAME_WAIT_MS);
                } catch (InterruptedException e) {
                    LSOLog.w("SurfaceVideoDecoder wait interrupted");
                }
            }
            // Cleared so that the next frame waits for its own callback.
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    public void release() {
        if (codec != null) {
            if (started) {
                codec.stop();
                started = false;
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // The Surface is released only when this class made it; a Surface passed in by the caller
        // is left to the caller.
        if (surfaceTexture != null) {
            surface.release();
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
