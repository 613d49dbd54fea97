/*
 * Serves video frames by timestamp to a GL renderer. start() must run first; it picks the track
 * and builds the texture, Surface and codec. getFrameAt then loops drainOutput, which feeds one
 * sample per call and releases decoded buffers to the Surface, until a frame at or past the target
 * is rendered. updateTexture latches that image, waiting briefly for onFrameAvailable, and
 * drawFrame copies it through the transform matrix. frameLock and frameAvailable are the only
 * state touched by the SurfaceTexture callback.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes the first video track into a SurfaceTexture and copies frames into an offscreen
 * FrameBuffer3.
 */
public final class FrameDecoder2 implements SurfaceTexture.OnFrameAvailableListener {
    private Surface surface;
    private String path;
    private MediaExtractor extractor;
    private MediaCodec codec = null;
    /**
     * Lets release() free the codec at most once.
     */
    private AtomicBoolean released;
    private long durationUs = 0L;
    /**
     * Presentation time of the last output buffer, -1 before any output; getFrameAt returns it.
     */
    private long lastPtsUs = -1L;
    private FrameBuffer3 renderer = null;
    private GlRenderState frameBuffer = null;
    private int width;
    private int height;
    private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
    private LayerRenderer matrixHelper;
    private float[] transformMatrix;
    /**
     * Half of this is the tolerance isStale uses to accept a frame near the target.
     */
    private long frameIntervalUs;
    private boolean started = false;
    private Object frameLock = new Object();
    private AtomicBoolean frameAvailable = new AtomicBoolean(false);
    private SurfaceTexture surfaceTexture;
    private int[] textureIds = new int[1];
    private long targetUs = 0L;
    /**
     * Set by drainOutput when the buffer just released is at or past targetUs; ends getFrameAt's
     * loop.
     */
    private AtomicBoolean frameReady = new AtomicBoolean(false);
    private boolean decoded = false;
    /**
     * Output buffers seen since the current getFrameAt began; from the second one on, buffers are
     * rendered even before the target.
     */
    private int outputCount = 0;
    /**
     * Set once the end-of-stream sample is queued; seekTo clears it so feeding resumes.
     */
    private boolean inputEos = false;
    /**
     * Set when the codec emits its end-of-stream buffer; cleared whenever input is fed or a seek
     * happens.
     */
    private boolean outputEos = false;
    /**
     * Longest time in milliseconds that updateTexture waits for a new image before latching
     * anyway.
     */
    private int frameWaitMs = 40;

    public FrameDecoder2(MediaSource source) {
        this.path = source.filePath;
        this.width = source.getWidth();
        this.height = source.getHeight();
        this.frameIntervalUs = source.getFrameIntervalUs();
        this.released = new AtomicBoolean(false);
        this.matrixHelper = new LayerRenderer(this.vertexBuffer);
    }

    /**
     * Creates a GL texture, so the GL context must be current. Returns false if the file cannot be
     * opened, has no video/ track, or the codec fails to create or configure; only a true return
     * sets started, without which drainOutput does nothing.
     */
    public final boolean start() {
        MediaFormat format = null;
        String mime = null;
        this.extractor = new MediaExtractor();

        try {
            this.extractor.setDataSource(this.path);

            for(int i = 0; i < this.extractor.getTrackCount(); ++i) {
                MediaFormat fmt;
                String trackMime;
                if ((trackMime = (fmt = this.extractor.getTrackFormat(i)).getString("mime")).startsWith("video/")) {
                    format = fmt;
                    mime = trackMime;
                    this.extractor.selectTrack(i);
                    this.durationUs = fmt.getLong("durationUs");
                    break;
                }
            }
        } catch (Exception e) {
            LSOLog.e("Decoder ", e);
            return false;
        }

        if (format == null) {
            return false;
        } else {
            this.transformMatrix = new float[16];
            this.matrixHelper.setScale(1.0F, 1.0F);
            this.textureIds[0] = FBOProgram.createTextureObject();
            this.surfaceTexture = new SurfaceTexture(this.textureIds[0]);
            this.surfaceTexture.setOnFrameAvailableListener(this);
            this.surface = new Surface(this.surfaceTexture);
            this.frameBuffer = new GlRenderState();
            this.renderer = new FrameBuffer3(this.width, this.height);

            try {
                this.codec = MediaCodec.createDecoderByType(mime);
                // With a Surface attached, decoded frames are rendered to it rather than read from
                // output buffers.
                this.codec.configure(format, this.surface, null, 0);
                this.lastPtsUs = -1L;
                this.codec.start();
                this.started = true;
                return true;
            } catch (Exception e) {
                LSOLog.e("Decoder ", e);
                return false;
            }
        }
    }

    /**
     * Ignored outside [0, duration). The codec is flushed so output from before the seek is
     * discarded. Seeks to the previous sync frame.
     */
    public final void seekTo(long positionUs) {
        if (positionUs >= 0L && positionUs < this.durationUs) {
            this.inputEos = false;
            this.extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            this.codec.flush();
            this.outputEos = false;
        }

    }

    /**
     * Returns the time of the last buffer drained, which can be before positionUs. e.g. target
     * 1,000,000 with 40,000 µs frames: an output at 900,000 is only counted, the next at 940,000
     * is rendered because outputCount reaches 2, and that true return ends the loop.
     */
    public final long getFrameAt(long positionUs) {
        this.targetUs = positionUs;
        this.outputCount = 0;
        this.frameReady.set(false);
        this.drainOutput();
        long start = System.currentTimeMillis();

        // decode until the target frame is rendered or two seconds pass
        while(!this.frameReady.get() && !this.drainOutput() && TimeUtil.nowMillis() - start <= 2000L) {
        }

        return this.lastPtsUs;
    }

    /**
     * Needs the GL context current. Clears the viewport to transparent, draws the external texture
     * with the latched transform into renderer's framebuffer, then rebinds the default
     * framebuffer.
     */
    public final void drawFrame() {
        GlViewport.set(this.width, this.height);
        GlUtils.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
        this.renderer.bind();
        this.matrixHelper.draw(this.frameBuffer, this.textureIds[0], this.transformMatrix);
        GlUtils.bindFramebuffer(0);
    }

    public final int getRendererHandle() {
        return this.renderer.getTextureId();
    }

    /**
     * Queues at most one sample per call, waiting 100 µs for an input buffer; an empty read queues
     * an end-of-stream flag instead. Returns whether anything was queued.
     */
    private boolean feedInput() {
        if (this.inputEos) {
            return false;
        } else {
            this.outputEos = false;
            boolean queued = false;
            ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
            int inputIndex;
            if ((inputIndex = this.codec.dequeueInputBuffer(100L)) >= 0) {
                ByteBuffer buffer;
                (buffer = inputBuffers[inputIndex]).clear();
                int sampleSize = this.extractor.readSampleData(buffer, 0);
                long sampleTime = this.extractor.getSampleTime();
                if (sampleSize <= 0) {
                    this.codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    this.inputEos = true;
                } else {
                    this.codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
                    this.extractor.advance();
                    this.inputEos = false;
                }

                queued = true;
            }

            return queued;
        }
    }

    /**
     * One decode step: feed one input, then wait 100 µs for one output. Returns true only when the
     * output buffer was sent to the Surface; format changes, buffer changes, timeouts and errors
     * return false so the caller just retries.
     */
    private boolean drainOutput() {
        if (!this.started) {
            LSOLog.e("feed slice error. before not start....");
            return false;
        } else {
            this.feedInput();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputIndex;
            if ((outputIndex = this.codec.dequeueOutputBuffer(info, 100L)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    return false;
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    this.codec.getOutputFormat();
                    return false;
                } else if (outputIndex < 0) {
                    LSOLog.e("unexpected result dequeueOutputBuffer: " + String.valueOf(outputIndex));
                    return false;
                } else {
                    // Empty buffers never count as reaching the target.
                    boolean reached = info.size != 0 && this.isStale(info.presentationTimeUs, this.targetUs);
                    this.outputCount++;
                    boolean render = reached;
                    this.frameReady.set(reached);
                    // From the second output buffer of a request on, every buffer is rendered
                    // whether or not it reached the target.
                    if (!reached && this.outputCount >= 2) {
                        render = true;
                    }

                    this.decoded = true;
                    this.codec.releaseOutputBuffer(outputIndex, render);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        this.lastPtsUs = -1L;
                        this.outputEos = true;
                    }

                    this.lastPtsUs = info.presentationTimeUs;
                    return render;
                }
            } else {
                return false;
            }
        }
    }

    public final boolean isOutputEos() {
        return this.outputEos;
    }

    /**
     * True within half a frame interval of the target or anywhere after it; e.g. interval 40,000
     * and target 1,000,000: 985,000 passes (15,000 < 20,000), 970,000 fails, 1,100,000 passes.
     */
    private boolean isStale(long presentationUs, long targetUs) {
        return Math.abs(presentationUs - targetUs) < this.frameIntervalUs / 2L || presentationUs > targetUs;
    }

    /**
     * If no frame is flagged it waits up to frameWaitMs on frameLock, rechecking the flag under
     * the lock so a notify between check and wait is not lost, then latches whatever image is
     * there and reads its transform; it returns true in every case.
     */
    protected final boolean updateTexture() {
        if (this.frameAvailable.get()) {
            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(this.transformMatrix);
            this.frameAvailable.set(false);
            return true;
        } else {
            synchronized(this.frameLock) {
                if (!this.frameAvailable.get()) {
                    try {
                        this.frameLock.wait(this.frameWaitMs);
                    } catch (InterruptedException e) {
                        LSOLog.w("wait timed InterruptedException ");
                    }
                }
            }

            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(this.transformMatrix);
            this.frameAvailable.set(false);
            return true;
        }
    }

    /**
     * Called by SurfaceTexture when a frame is rendered to it; sets the flag and wakes a waiting
     * updateTexture.
     */
    public final void onFrameAvailable(SurfaceTexture texture) {
        synchronized(this.frameLock) {
            this.frameAvailable.set(true);
            this.frameLock.notifyAll();
        }
    }

    /**
     * Frees GL objects first, so the GL context must be current, then the codec (stopped only if
     * started), Surface, SurfaceTexture and extractor; each is nulled so a second call skips it.
     * Clearing the listener stops late callbacks.
     */
    public final void release() {
        if (this.textureIds[0] > 0) {
            GlUtils.deleteTextures(1, this.textureIds);
            this.textureIds[0] = 0;
        }

        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }

        if (this.codec != null) {
            if (this.started && !this.released.get()) {
                try {
                    this.codec.stop();
                } catch (IllegalStateException e) {
                    LSOLog.e("released:" + this.released.get(), e);
                }

                this.started = false;
            }

            if (!this.released.get()) {
                this.codec.release();
                this.released.set(true);
            }

            this.codec = null;
        }

        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }

        if (this.surfaceTexture != null) {
            this.surfaceTexture.setOnFrameAvailableListener(null);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }

        if (this.extractor != null) {
            this.extractor.release();
            this.extractor = null;
        }

    }
}
