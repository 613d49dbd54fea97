/*
 * Decodes a video frame at a requested time and draws it into an offscreen frame buffer whose
 * texture other code can sample. The decoder, frame buffer and shader are built on the first
 * drawFrame, with an orthographic matrix covering width by height and the quad centred and sized
 * to fill it. release frees only the decoder.
 */
package com.lansosdk.box;

/**
 * 从视频中读取的某帧,渲染到FBO中去.
 */
public final class VideoFrameRenderer {
    private Object lock = new Object();

    private final VertexBuffer geometry = new VertexBuffer(GlConstants.MATRIX_BOX);
    private VideoDecoder decoder = null;
    private MediaSource source = null;
    private LayerRenderer drawer = null;
    private float[] mvpMatrix = new float[16];

    private volatile boolean ready = false;

    private FrameBuffer3 frameBuffer = null;
    private ImageShapeShader shaderProgram;

    private int textureId = -1;
    private int width;
    private int height;

    public VideoFrameRenderer(MediaSource src) {
        this.width = src.getWidth();
        this.height = src.getHeight();
        this.source = src; // 初始化时候,就赋值，在drawFrame中再初始化decoder
        drawer = new LayerRenderer(geometry);
    }

    /**
     * Seeks the decoder to currentTimeUs, waits for the frame and draws its texture into the frame
     * buffer, then rebinds framebuffer 0; a -1 texture leaves the previous frame's contents in
     * place.
     */
    protected final void drawFrame(long currentTimeUs) {

        if (this.decoder == null) {
            decoder = new VideoDecoder(source);
            if (decoder.prepare() == true) {
                frameBuffer = new FrameBuffer3(width, height);
                shaderProgram = new ImageShapeShader();
                shaderProgram.setFrameSize(width, height);
                drawer.reset();
                drawer.setPosition(width / 2.0f, height / 2.0f);
                MatrixUtils.setOrthographic(mvpMatrix, 0.0f, width, 0.0f, height);
                drawer.setSize(width, height);
            } else {
                // decoder stays set after a failed prepare; with no frame buffer, later calls
                // skip decoding.
                LSOLog.e("Video error,may be not support this format!");
            }
        }
        if (decoder != null && frameBuffer != null) {
            decoder.decodeAt(currentTimeUs);

            if (decoder != null) {
                decoder.waitForFrame();
            }

            textureId = decoder.drawFrame();
            if (textureId == -1) { // 没有读到有效的纹理
                return;
            }

            frameBuffer.bind();
            drawer.draw(shaderProgram, textureId, mvpMatrix, GlHelper.IDENTITY_MATRIX);
            GlUtils.bindFramebuffer(0);
        }
    }

    public final int getTextureId() {
        // -1 until a first drawFrame has prepared the decoder, and for good if that prepare
        // failed: frameBuffer is then null.
        return frameBuffer != null ? frameBuffer.getTextureId() : -1;
    }

    /**
     * Frees only the decoder; since drawFrame builds a decoder whenever it is null, a later call
     * would create a new decoder, frame buffer and shader.
     */
    protected final void release() {
        if (decoder != null) {
            this.decoder.release();
            this.decoder = null;
        }
    }
}
