/*
 * Draws a YUV frame into an RGBA texture attached to its own framebuffer, using a
 * YuvTextureRenderer2 for the conversion. The target size is rounded with TimeUtil.alignTo16. The
 * four-argument constructor builds the renderer and framebuffer at once. The five-argument one
 * only stores sizes, and reinitialize must run on the GL thread before feedFrame, render or
 * getTextureId do anything.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

public final class LazyYuvRenderTarget {
	private int targetWidth;
	private int targetHeight;
	private int frameWidth;
	private int frameHeight;
	private int[] framebufferIds;
	private int[] textureIds;

	private YuvTextureRenderer2 yuvRenderer = null;
	private boolean useAlternateShader = false;

	/**
	 * Needs a current GL context, since it creates textures and a framebuffer. The renderer here
	 * is built with the shader flag set to true.
	 */
	public LazyYuvRenderTarget(int targetWidth, int targetHeight,
			int frameWidth, int frameHeight) {

		this.targetWidth = TimeUtil.alignTo16(targetWidth);
		this.targetHeight = TimeUtil.alignTo16(targetHeight);

		yuvRenderer = new YuvTextureRenderer2(frameWidth,
				frameHeight, true);
		setupFramebuffer(this.targetWidth, this.targetHeight);
	}

	/**
	 * No GL work happens here, so this may run off the GL thread. Until reinitialize is called,
	 * render returns false.
	 */
	public LazyYuvRenderTarget(int targetWidth, int targetHeight,
			int frameWidth, int frameHeight, boolean useAlternateShader) {

		this.targetWidth = TimeUtil.alignTo16(targetWidth);
		this.targetHeight = TimeUtil.alignTo16(targetHeight);

		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;

		this.useAlternateShader = useAlternateShader;
	}

	public final void reinitialize() {
		yuvRenderer = new YuvTextureRenderer2(frameWidth,
				frameHeight, useAlternateShader);
		setupFramebuffer(this.targetWidth, this.targetHeight);
	}

	/**
	 * Any previous framebuffer and texture are deleted first, so calling this again replaces them
	 * rather than keeping both.
	 */
	private void setupFramebuffer(int width, int height) {

		if (this.framebufferIds != null) {
			GlUtils.glDeleteFramebuffers(1,
					this.framebufferIds, 0);
			this.framebufferIds = null;
		}

		if (this.textureIds != null) {
			GlUtils.deleteTextures(1,
					this.textureIds);
			this.textureIds = null;
		}

		this.framebufferIds = new int[1];
		this.textureIds = new int[1];

		GlUtils.genFramebuffers(
				this.framebufferIds, 0);
		GlUtils.genTextures(1,
				this.textureIds, 0);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D,
				this.textureIds[0]);

		// A null pixel pointer allocates width x height RGBA storage without filling it; render
		// clears it before each draw.
		GlUtils.texImage2D(
				GLES20.GL_RGBA,
				width, height,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR);

		GlUtils.bindFramebuffer(
				this.framebufferIds[0]);
		GlUtils.attachTexture(
				this.textureIds[0]);
		

		int status = GlUtils.checkFramebufferStatus();
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
		// 这里不要用抛出错误, 要用LOG打印出来
		LSOLog.e(": Failed to set up render buffer with status "
				+ status + " and error " + GlUtils.getError());
	}

		// Unbinding both leaves the default framebuffer current, so later drawing does not land in
		// this texture.
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D,
				0);
		GlUtils.bindFramebuffer(0);
	}

	public final void feedFrame(byte[] frameData, int rotation,
			boolean flipHorizontal, boolean flipVertical) {
		if (yuvRenderer != null) {
			yuvRenderer.updateFrame(frameData, rotation, flipHorizontal,
					flipVertical);
		}
	}

	public final boolean render() {

		if (yuvRenderer != null) {

			GlUtils.bindFramebuffer(
					this.framebufferIds[0]);

			GlViewport.set(this.targetWidth, this.targetHeight);

			// Alpha 0 clears to transparent black, so any pixel the frame does not cover stays
			// transparent in the texture.
			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);

			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);

			yuvRenderer.draw();

			GlUtils.bindFramebuffer(0);

			return true;
		}

		return false;
	}

	/**
	 * Valid only while the texture exists: before setup or after release the array is null and
	 * this throws.
	 */
	public final int getTextureId() {
		return this.textureIds[0];
	}

	public final void release() {

		if (this.framebufferIds != null) {
			GlUtils.glDeleteFramebuffers(1,
					this.framebufferIds, 0);
			this.framebufferIds = null;
		}

		if (this.textureIds != null) {
			GlUtils.deleteTextures(1,
					this.textureIds);
			this.textureIds = null;
		}

		if (yuvRenderer != null) {
			yuvRenderer.release();
			yuvRenderer = null;
		}
	}
}
