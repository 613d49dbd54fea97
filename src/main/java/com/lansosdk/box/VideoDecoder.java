/*
 * Decodes to a requested time: decodeAt() decides whether to seek, then loops drainOutput(), which
 * feeds one sample and takes at most one output buffer per pass, rendering to the SurfaceTexture
 * only a frame at or near the target. onFrameAvailable() may run on another thread and raises a
 * flag that waitForFrame() waits on before latching the frame and its matrix; drawFrame() then
 * copies that frame into the frame buffer. prepare() must succeed before decoding, and
 * waitForFrame() and drawFrame() call into GL, so they need the thread holding the GL context.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes the first video track of a file into a SurfaceTexture and renders chosen frames to a
 * FrameBuffer3.
 */
public final class VideoDecoder implements SurfaceTexture.OnFrameAvailableListener
{
    private Surface surface;
    private String filePath;
    private MediaExtractor extractor;
    private MediaCodec codec=null;
    /**
     * Makes sure codec.release() runs once.
     */
    private AtomicBoolean released;
    private long durationUs;
    /**
     * Presentation time of the last dequeued output; -1 when none yet or after end of stream,
     * which forces a seek.
     */
    private long lastPtsUs;
    private FrameBuffer3 renderer;
    private GlRenderState filter;
    private int width;
    private int height;
    private final VertexBuffer texBuffer;
    private LayerRenderer drawer;
    private float[] transformMatrix;
    /**
     * Frame spacing from the source, used as the timing tolerance in isFrameOnTime().
     */
    private long frameIntervalUs;
    private boolean started;
    private Object lock;
    /**
     * Set by onFrameAvailable() and cleared whenever a frame is latched.
     */
    private AtomicBoolean frameAvailable;
    private SurfaceTexture surfaceTexture;
    private int[] textureIds;
    private long seekTargetUs;
    private AtomicBoolean frameDecoded;
    private boolean inputEos;
    private AtomicBoolean decodeDone;
    private boolean outputEos;
    private int frameWaitMs;

    public VideoDecoder( MediaSource mediaSource) {
        this.codec = null;
        this.durationUs = 0L;
        this.lastPtsUs = -1L;
        this.renderer = null;
        this.filter = null;
        this.texBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
        this.started = false;
        this.lock = new Object();
        this.frameAvailable = new AtomicBoolean(false);
        this.textureIds = new int[1];
        this.seekTargetUs = 0L;
        this.frameDecoded = new AtomicBoolean(false);
        this.inputEos = false;
        this.decodeDone = new AtomicBoolean(false);
        this.frameWaitMs = 40;
        this.filePath = mediaSource.filePath;
        this.width = mediaSource.getWidth();
        this.height = mediaSource.getHeight();
        this.frameIntervalUs = mediaSource.getFrameIntervalUs();
        this.released = new AtomicBoolean(false);
        this.drawer = new LayerRenderer( this.texBuffer);
    }

    
    /**
     * Selects the first track whose MIME type starts with video/ and reads its duration; returns
     * false if the file cannot be read, has no video track, or the codec cannot start.
     */
    public final boolean prepare() {
        this.extractor = new MediaExtractor();
        String mime = null;
        MediaFormat mediaFormat = null;
        try {
            this.extractor.setDataSource(this.filePath);
            for (int i = 0; i < this.extractor.getTrackCount(); ++i) {
                final MediaFormat trackFormat = this.extractor.getTrackFormat(i);
                final String string = trackFormat.getString("mime");
                if (string.startsWith("video/")) {
                    mediaFormat = trackFormat;
                    mime = string;
                    this.extractor.selectTrack(i);
                    this.durationUs = trackFormat.getLong("durationUs");
                    break;
                }
            }
        }
        catch (Exception ex) {
            LSOLog.e("Decoder ", ex);
            return false;
        }
        if (mediaFormat == null) {
            return false;
        }
        this.transformMatrix = new float[16];
        this.drawer.setScale(1.0f, 1.0f);
        this.textureIds[0] = FBOProgram.createTextureObject();
        (this.surfaceTexture = new SurfaceTexture(this.textureIds[0])).setOnFrameAvailableListener(this);
        this.surface = new Surface(this.surfaceTexture);
        this.filter = new GlRenderState();
        this.renderer = new FrameBuffer3(this.width, this.height);
        try {
            this.codec = MediaCodec.createDecoderByType(mime);
            // Configuring with the Surface sends output frames to the SurfaceTexture rather than
            // to readable byte buffers.
            this.codec.configure(mediaFormat, this.surface, null, 0);
            this.lastPtsUs = -1L;
            this.codec.start();
            this.started = true;
        }
        catch (Exception ex) {
            LSOLog.e("Decoder ", ex);
            return false;
        }
        return true;
    }
    
    public final boolean decodeAt(final long timeUs) {
        // Seeks when input ended and the last frame is past 80% of the duration, when nothing was
        // decoded yet, when going backward, or when more than 0.5 s ahead: with lastPtsUs
        // 1,000,000, a target of 1,400,000 decodes forward, while 1,600,000 seeks.
        if ((this.inputEos && this.lastPtsUs > this.durationUs * 0.8f) || this.lastPtsUs == -1L || timeUs < this.lastPtsUs || timeUs - this.lastPtsUs > 500000L) {
        	// Targets outside [0, durationUs) never seek; decoding just goes on from the current
        	// position.
        	if (timeUs >= 0L && timeUs < this.durationUs) {
        		inputEos = false;
        		// Seeking to the previous key frame and flushing drops queued buffers; frames
        		// between that key frame and the target are decoded and discarded in
        		// drainOutput().
        		extractor.seekTo(timeUs,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        		codec.flush();
        		outputEos = false;
        	}
        }
        return decodeUntilFrame(timeUs);
    }
    
    /**
     * Returns true when a frame at or after the target was rendered, and also at end of stream,
     * since the end-of-stream buffer is marked as decoded.
     */
    private boolean decodeUntilFrame(final long seekTargetUs) {
        this.seekTargetUs = seekTargetUs;
        this.frameDecoded.set(false);
        this.decodeDone.set(false);
        this.drainOutput();
        while (!this.frameDecoded.get() && !this.decodeDone.get()) {
            if (this.drainOutput()) {
                break;
            }
        }
        return this.frameDecoded.get();
    }

    private boolean feedInput() {
        // Synchronized on the decoder; waits 100 microseconds for an input buffer and returns true
        // only when one was queued.
        synchronized (this) {
            boolean b = false;
            final ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
            final int dequeueInputBuffer;
            if ((dequeueInputBuffer = this.codec.dequeueInputBuffer(100L)) >= 0) {
            	
                ByteBuffer byteBuffer = inputBuffers[dequeueInputBuffer];
                byteBuffer.clear();
                final int sampleData = extractor.readSampleData(byteBuffer,0);
                final long sampleTime =extractor.getSampleTime();

                
                // An empty read means the end of the track, so an end-of-stream buffer is
                // queued.
                if (sampleData <= 0) {
                	// An end-of-stream buffer carries no data and time 0.
                	this.codec.queueInputBuffer(dequeueInputBuffer, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                	this.inputEos = true;
                } else {
                	this.codec.queueInputBuffer(dequeueInputBuffer, 0, sampleData, sampleTime, 0);
                	// Advancing only after queuing means the next call reads the following sample.
                	this.extractor.advance();
                	this.inputEos = false;
                }
                b = true;
            }
            return b;
        }
    }
    
    
    
    /**
     * Returns true only when an output buffer was released with rendering on; decodeDone is set
     * when the codec never started or output already ended.
     */
    private boolean drainOutput() {
        if (!this.started) {
            LSOLog.e("feed slice error. before not start....");
            this.decodeDone.set(true);
            return false;
        }
        if (this.outputEos) {
            this.decodeDone.set(true);
            return false;
        }
        this.feedInput();
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        final int dequeueOutputBuffer;
        // Try-again-later and buffers-changed results are both skipped.
        if ((dequeueOutputBuffer = this.codec.dequeueOutputBuffer (bufferInfo, 100L)) != MediaCodec.INFO_TRY_AGAIN_LATER && dequeueOutputBuffer != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new format is read and ignored; output size stays as given by the media
                // source.
                this.codec.getOutputFormat();
            }
            else {
                if (dequeueOutputBuffer >= 0) {
                    // Frames before the target are released without rendering, but lastPtsUs still
                    // advances to them.
                    boolean b = bufferInfo.size != 0 && this.isFrameOnTime(bufferInfo.presentationTimeUs, this.seekTargetUs);
                    this.frameDecoded.set(b);
                    this.lastPtsUs = bufferInfo.presentationTimeUs;
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0x0) {
                        this.frameDecoded.set(true);
                        // Resetting to -1 makes the next decodeAt() seek.
                        this.lastPtsUs = -1L;
                        this.outputEos = true;
                        b = true;
                    }
                    // Rendering sends the frame to the SurfaceTexture, which then calls
                    // onFrameAvailable().
                    this.codec.releaseOutputBuffer(dequeueOutputBuffer, b);
                    return b;
                }
                LSOLog.e("unexpected result dequeueOutputBuffer: " + dequeueOutputBuffer);
            }
        }
        return false;
    }
    
    private boolean isFrameOnTime(final long ptsUs, final long targetUs) {
        // With frameIntervalUs 40,000 the tolerance is 20,000: for target 1,000,000, pts 985,000
        // passes, 980,000 fails, and any pts above the target passes.
        return Math.abs(ptsUs - targetUs) < this.frameIntervalUs / 2L || ptsUs > targetUs;
    }
    
    public final int drawFrame() {
        // Draws the latched external frame into the frame buffer at video size with the
        // SurfaceTexture's matrix, and returns what unbind() returns.
        GlViewport.set(this.width, this.height);
        this.renderer.bind();
        this.drawer.draw(this.filter, this.textureIds[0], this.transformMatrix);
        GlUtils.glUseProgram(0);
        return this.renderer.unbind();
    }
    
    private void updateFrame() {
        // updateTexImage latches the newest frame and must run with the GL context current.
        this.surfaceTexture.updateTexImage();
        this.surfaceTexture.getTransformMatrix(this.transformMatrix);
        this.frameAvailable.set(false);
    }
    
    protected final boolean waitForFrame() {
        // Latches at once if a frame was signalled; otherwise waits up to 40 ms and latches
        // anyway, so it returns true even when no new frame came and the previous image stays.
        if (this.frameAvailable.get()) {
            this.updateFrame();
            this.frameAvailable.set(false);
            return true;
        }
        synchronized (this.lock) {
            // Checking again under the lock keeps a signal between the first check and the wait
            // from being lost.
            if (!this.frameAvailable.get()) {
                try {
                	this.lock.wait(40L);
                }
                catch (InterruptedException ex) {
                    LSOLog.w("wait timed InterruptedException ");
                }
            }
        }
        this.updateFrame();
        this.frameAvailable.set(false);
        return true;
    }
    
    public final void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        synchronized (this.lock) {
            this.frameAvailable.set(true);
            // notifyAll wakes every thread waiting in waitForFrame().
            this.lock.notifyAll();
        }
    }
    
    /**
     * Frees the texture and frame buffer, then stops the codec if it started, releases it once,
     * and releases the extractor.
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
            // A failed stop is only logged, so the codec is still released.
            if (this.started && !this.released.get()) {
                try {
                	this.codec.stop();
                }
                catch (IllegalStateException ex) {
                    LSOLog.e("released:" + this.released.get(), ex);
                }
                this.started = false;
            }
            if (!this.released.get()) {
            	this.codec.release();
                this.released.set(true);
            }
            this.codec = null;
        }
        if (this.extractor != null) {
            this.extractor.release();
            this.extractor = null;
        }
    }
}
