/*
 * Decodes frames of a media source and draws each one into an offscreen framebuffer of the
 * source's size, exposing the result as a texture. init() starts the decoder and builds the
 * framebuffer, shader and orthographic projection. If the decoder does not start, these stay null,
 * so drawFrame() does nothing and getTextureId() returns -1. Callers seek with decodeFrame() or
 * getFrameTimestamp() and then call drawFrame() with the GL context current. release() frees the
 * framebuffer and the decoder.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

public final class VideoFrameRenderer2 {

	private LayerRenderer renderer;
	private FrameBuffer3 frameBuffer;
	private ImageShapeShader filter;
	private int width, height;

	private final VertexBuffer glProgram = new VertexBuffer(GlConstants.MATRIX_BOX);

	private float[] transformMatrix = new float[16];

	private Object lock = new Object();
	private volatile boolean ready = false;
	private boolean initPending = false;

	private FrameDecoder2 decoder = null;

	public VideoFrameRenderer2(MediaSource source) {
		width = source.getWidth();
		height = source.getHeight();
		renderer = new LayerRenderer(glProgram);
		decoder = new FrameDecoder2(source);
	}

	protected final int init() {

		if (decoder.start()) {
			frameBuffer = new FrameBuffer3(this.width, this.height);

			filter = new ImageShapeShader();
			filter.setFrameSize(this.width, this.height);

			renderer.reset();
			// The quad is centred at half the size and spans all of it; 1280x720 puts the centre
			// at (640,360), matching a projection from 0 to width and 0 to height.
			renderer.setPosition(this.width / 2.0F, this.height / 2.0F);
			MatrixUtils.setOrthographic(transformMatrix, 0.0F, this.width, 0.0F, this.height);
			renderer.setSize(this.width, this.height);
		}
		else {
			LSOLog.e("Video error,may be not support this format!");
		}
		initPending = false;
		return 0;
	}

	protected final void decodeFrame(long timestamp) {
		if (decoder != null) {
			decoder.seekTo(timestamp);
		}
	}
	public final boolean hasFrame() {
		// Returns true only when the decoder reports end of output; a null decoder gives false.
		if (decoder != null && decoder.isOutputEos()) {
			return true;
		}
		return false;
	}
	public final long getFrameTimestamp(long timestamp) {
		if (decoder != null) {
			return decoder.getFrameAt(timestamp);
		}

		return 0;
	}

	public final void drawFrame() {

		if (frameBuffer != null && decoder != null) {
			decoder.drawFrame();
			GlViewport.set(this.width, this.height);
			GlUtils.clearColor(0, 0, 0, 0);
			
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
			frameBuffer.bind();
			renderer.draw(filter, decoder.getRendererHandle(), transformMatrix, GlHelper.IDENTITY_MATRIX);
			// Rebinds the default framebuffer so later drawing does not land in the offscreen one.
			GlUtils.bindFramebuffer(0);
		}
	}

	public final int getTextureId() {
		if (frameBuffer != null) {
			return frameBuffer.getTextureId();
		}
		else {
			return -1;
		}
	}
	
	protected final boolean startDecoder(){
		if(decoder!=null){
			decoder.updateTexture();
			return true;
		}else{
			return false;
		}
	}

	protected final void release() {
		if (frameBuffer != null) {
			frameBuffer.release();
			frameBuffer = null;
		}
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
	}
}
