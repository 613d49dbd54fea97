/*
 * Renders one frame of a video into an offscreen framebuffer, whose texture getOutputTexture
 * returns. initialize must run first; it prepares the decoding source and builds the framebuffer,
 * shader and projection. For each time, prepareFrame either takes a frame the owner already holds
 * or asks the source to decode one, recording which in frameKind. drawFrame then composites the
 * held frame or draws the decoded texture into the framebuffer. destroy frees the framebuffer and
 * the source.
 */
package com.lansosdk.box;

/**
 * 将视频帧渲染到离屏纹理.
 */
public final class VideoTextureRenderer {

    private Object lock = new Object();
    private final VertexBuffer pictureTexture = new VertexBuffer(GlConstants.MATRIX_BOX);
    private final VertexBuffer overlayTexture = new VertexBuffer(GlConstants.MATRIX_BOX);
    private VideoFrameSource3 videoSource = null;

    private float[] projectionMatrix = new float[16];

    private volatile boolean released = false;
    private boolean frameDirty = false;

    private LayerRenderer pictureRenderer = null;
    private LayerRenderer overlayRenderer = null;

    private FrameBuffer3 outputFbo = null;

    private ImageShapeShader processor;

    private int width;
    private int height;

    private VideoMeta owner;

    private FrameData2 currentFrame = null;
    private FrameTimer frameTimer = new FrameTimer();

    private int frameKind = 0;      // 0=无, 1=已有的帧, 2=解码得到的纹理
    private int frameTexture = -1;  // 解码得到的纹理ID
    private VideoFrameLayer3 compositor = null;

    public VideoTextureRenderer(VideoMeta owner) {
        this.owner = owner;
        this.width = owner.getWidth();
        this.height = owner.getHeight();

        pictureRenderer = new LayerRenderer(pictureTexture);
        overlayRenderer = new LayerRenderer(overlayTexture);

        videoSource = new VideoFrameSource3(owner.source);
    }

    public final void requestRender() {
        owner.startDecoder();
    }

    /**
     * 初始化解码器和渲染目标.
     *
     * @return 总是 0
     */
    protected final int initialize() {
        // If prepare fails, this only logs, and outputFbo stays null. drawFrame then does nothing
        // and getOutputTexture returns -1, even though the return value is still 0.
        if (videoSource.prepare()) {
            outputFbo = new FrameBuffer3(this.width, this.height);
            this.processor = new ImageShapeShader();
            this.processor.setFrameSize(this.width, this.height);
            pictureRenderer.reset();
            // Centring a full-size quad under an orthographic range of 0..width by 0..height makes
            // it cover the output exactly; at 1280x720 the centre is (640, 360).
            pictureRenderer.setPosition(this.width / 2.0f, this.height / 2.0f);
            MatrixUtils.setOrthographic(projectionMatrix, 0.0f, this.width, 0.0f, this.height);
            this.pictureRenderer.setSize(this.width, this.height);
            overlayRenderer.reset();
            overlayRenderer.setPosition(this.width / 2.0f, this.height / 2.0f);
            this.overlayRenderer.setSize(this.width, this.height);
        } else {
            LSOLog.e("Video error,may be not support this format!");
        }

        frameDirty = false;
        return 0;
    }

    /**
     * 准备某一时间点的帧.
     *
     * @param timeUs  时间戳.
     * @param refresh 为 true 时先尝试取已有的帧.
     */
    protected final void prepareFrame(long timeUs, boolean refresh) {
        // 优先尝试已有的帧
        frameKind = 0;
        // With refresh set, an exact frame for the time is used if the owner has one; if not, the
        // nearest frame is tried when the timer allows.
        if (refresh) {
            currentFrame = owner.findFrameAt(timeUs);
            if (currentFrame != null) {
                frameKind = 1;
                return;
            }
            // 按帧时间决定是否再读取一帧
            if (frameTimer.shouldRender(timeUs)) {
                currentFrame = owner.findNearestFrame(timeUs);
                if (currentFrame != null) {
                    frameKind = 1;
                    return;
                }
            }
        }

        // Clearing the held frame makes drawFrame take the decoded-texture path.
        currentFrame = null;

        // If decoding fails, frameKind stays 0, and drawFrame then draws nothing.
        if (this.videoSource.decodeFrame(timeUs, refresh)) {
            frameKind = 2;
        }
    }

    public final void stopDecoder() {
        if (videoSource != null) {
            videoSource.requestStop();
        }
    }

    /**
     * 将当前帧绘制到输出 FBO.
     */
    public final void drawFrame() {
        if (outputFbo == null) return;

        if (currentFrame != null) {
            // 绘制已有的帧
            if (compositor == null) {
                // The compositor is built once, sized from the first held frame and the output
                // size, and reused for every later frame.
                compositor = new VideoFrameLayer3(currentFrame.width, currentFrame.height, this.width, this.height);
            }
            this.compositor.updateFrame(currentFrame);
            this.outputFbo.bind();
            this.compositor.refreshTexture();
        } else if (frameKind == 2) {
            // 绘制解码得到的纹理
            this.frameTexture = videoSource.renderFrame();

            this.outputFbo.bind();
            this.pictureRenderer.draw(this.processor, this.frameTexture, projectionMatrix, GlHelper.IDENTITY_MATRIX);
        }
        // 解绑 FBO
        GlUtils.bindFramebuffer(0);

    }

    public final int getOutputTexture() {
        if (this.outputFbo != null) {
            return outputFbo.getTextureId();
        }
        return -1;
    }

    /**
     * Only a decoded frame makes the source await a frame; for a held frame, or no frame, this
     * returns false and leaves the source alone.
     */
    protected final boolean readNextFrame() {
        if (videoSource != null && frameKind == 2) {
            videoSource.awaitFrame();
            return true;
        }
        return false;
    }

    /**
     * Both fields are set to null, so later drawFrame calls return early, getOutputTexture gives
     * -1, and stopDecoder does nothing.
     */
    protected final void destroy() {
        if (outputFbo != null) {
            outputFbo.release();
            outputFbo = null;
        }

        if (videoSource != null) {
            videoSource.release();
            videoSource = null;
        }
    }
}
