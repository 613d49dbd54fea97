/*
 * Draws a decoded video source as one layer of a drawing pad. The constructor sizes the layer from
 * the source and starts a ThreadedDecoder at once. prepare sets an orthographic projection centred
 * on the pad and then wakes any thread blocked in isReady. Each applyAnimations call polls the
 * decoder for one frame, copies its bytes into a private buffer, uploads them to a YuvRenderTarget
 * and draws that texture through drawFrame, while drawContent draws the layer's texture with
 * mvpMatrix.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

public class AEVideoLayer extends Layer {
    protected MediaSource videoSource;
    private boolean loopFrames = true;
    private final VertexBuffer vertices = new VertexBuffer(GlConstants.MATRIX_BOX);
    private final Object frameLock = new Object();
    private float[] mvpMatrix = new float[16];
    /**
     * Handshake flag between prepare and isReady, guarded by frameLock; volatile so the final read
     * in isReady outside the lock sees prepare's write.
     */
    private volatile boolean frameReady = false;
    private YuvRenderTarget frameRenderer = null;
    private ThreadedDecoder frameReader = null;
    /**
     * Timestamp of the last frame copied in applyAnimations; it keeps its old value when a poll
     * yields nothing.
     */
    private long framePtsUs;
    /**
     * Sized lazily to width*height*3/2 bytes, 1.5 bytes per pixel, e.g. 1280x720 gives 1382400.
     */
    private byte[] frameBuffer = null;

    private boolean hasFrame = false;
    private int frameType = 0;

    public AEVideoLayer(MediaSource vSource, int w, int h, LanSongFilter filter, DrawPadUpdateMode mode) {
        super(w, h, filter, mode);
        this.videoSource = vSource;

        // Layer size comes from the source, not from w and h, which only reach the superclass.
        this.layerWidth = this.videoSource.getWidth();
        this.layerHeight = this.videoSource.getHeight();

        this.transform = new LayerRenderer(this.vertices);
        // Decoding starts here, so frames may already be queued before prepare runs.
        this.frameReader = new ThreadedDecoder(this.videoSource);
        this.frameReader.startDecoding();
    }

    public int getWidth() {
        return layerWidth;
    }

    public int getHeight() {
        return layerHeight;
    }

    protected final float releaseFilterChain() {


        // Returns the source's frame rate; nothing else happens here.
        return videoSource.vFrameRate;
    }

    @Override
    protected final boolean isReady() {
        synchronized (frameLock) {
            // The flag is cleared before waiting, so the caller blocks until the next prepare call
            // sets it and notifies, and an interrupt does not end the wait.
            this.frameReady = false;
            while (!this.frameReady) {
                try {
                    frameLock.wait();
                } catch (final InterruptedException e) {
                    // keep waiting until prepare() signals
                }
            }
        }
        return this.frameReady;
    }

    @Override
    protected final int prepare() {
        super.prepare();

        // With a zero pad size the projection, centre and size are left unset.
        if (padWidth > 0 && padHeight > 0) {
            // Projection spans 0..padWidth by 0..padHeight, so positions are pad pixels; on a
            // 720x1280 pad the layer is centred at (360, 640) at source size.
            MatrixUtils.setOrthographic(this.mvpMatrix, 0f, padWidth, 0f, padHeight);
            final float cx = padWidth / 2F;
            final float cy = padHeight / 2F;
            this.transform.setPosition(cx, cy);
            // Default: PRESERVE source size
            this.transform.setSize(layerWidth, layerHeight);
        }
        applyPendingSettings();

        this.setIoSize(videoSource.getWidth(), videoSource.getHeight());
        // Signalling comes last, so a waiter in isReady resumes only after projection and settings
        // are applied.
        synchronized (frameLock) {
            this.frameReady = true;
            frameLock.notify();
        }
        return 0;
    }

    public boolean isFrameEnd() {
        boolean ret = false;
        if (frameReader != null) {
            ret = this.frameReader.isEof();
        }
        return ret;
    }

    /**
     * Same result as isFrameEnd: true only once the decoder reports end of stream, and false after
     * release.
     */
    public boolean isEnd() {
        boolean ret = false;
        if (frameReader != null) {
            ret = this.frameReader.isEof();
        }
        return ret;
    }

    public long getFramePtsUs() {
        return framePtsUs;
    }

    @Override
    protected final void applyAnimations() {
        if (frameRenderer == null) {
            frameRenderer =
                    new YuvRenderTarget(
                            padWidth,
                            padHeight,
                            frameReader.getOutputWidth(),
                            frameReader.getOutputHeight(),
                            this.loopFrames);
            this.frameBuffer = TimeUtil.allocBytes(frameReader.getOutputWidth() * frameReader.getOutputHeight() * 3 / 2);
        }

        // Polls at most 11 times (counter 0 through 10) with 2 ms sleeps, about 22 ms in all,
        // stopping early at end of stream or on the first frame obtained.
        int next_frameRetry = 0;
        final int nextFrameRetryMax = 10;
        AEVideoLayer videoLayer = this;
        while (next_frameRetry <= nextFrameRetryMax && !videoLayer.frameReader.isEof()) {
            final FrameSlot slot = videoLayer.frameReader.getFrame();
            if (slot == null) {
                TimeUtil.sleepMillis(2);
                next_frameRetry++;
            } else {
                // A frame is copied only when its size matches the buffer; otherwise it is dropped
                // and the buffer keeps the previous frame.
                if (slot.primaryData != null && videoLayer.frameBuffer != null
                        && videoLayer.frameBuffer.length == slot.primaryData.length) {
                    TimeUtil.safeArrayCopy(slot.primaryData, 0, videoLayer.frameBuffer, 0, videoLayer.frameBuffer.length);
                    videoLayer.hasFrame = true;
                    videoLayer.framePtsUs = slot.timestamp;
                    videoLayer.frameType = slot.flags;
                }
                // The slot goes back to the decoder whether or not it was copied.
                videoLayer.frameReader.releaseFrame();
                break;

            }
        }
        // The counter reaches 11 only when every poll came back empty.
        if (next_frameRetry > nextFrameRetryMax) {
            LSOLog.e("video cannot get one frame maybe finish.: ");
        }

        if (frameRenderer != null) {
            // The buffer is fed on every call, so after a timeout or at end of stream the last
            // copied frame is shown again.
            frameRenderer.feedFrame(this.frameBuffer, false, true);
        }

        this.frameRenderer.render();
        this.drawFrame(this.frameRenderer.getTextureId());
        super.applyAnimations();
        videoLayer.hasFrame = false;
    }

    @Override
    protected final void drawContent() {
        if (transform != null) {
            this.transform.draw(this.colorAdjuster, this.mvpMatrix, this.getTextureId());
        }
    }

    @Override
    protected final void release() {
        super.release();

        // Renderer is released before the decoder; afterwards both are null, so isFrameEnd and
        // isEnd return false.
        if (frameRenderer != null) {
            frameRenderer.release();
            this.frameRenderer = null;
        }
        if (frameReader != null) {
            this.frameReader.stop();
            this.frameReader = null;
        }

    }

    @Override
    protected final void enableTransform() {
        super.enableTransform();

    }

    @Override
    protected final void disableTransform() {
        super.disableTransform();

    }

    @Override
    protected final void updateFilters() {
        super.updateFilters();
    }

}
