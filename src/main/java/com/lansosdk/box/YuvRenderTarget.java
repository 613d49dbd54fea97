/*
 * Offscreen YUV target that builds everything at once: the constructor creates a
 * YuvTextureRenderer2 and an RGBA framebuffer texture of exactly the given size, with no
 * alignment. feedFrame hands each frame to the renderer, render draws it into the framebuffer, and
 * getTextureId exposes the result for later passes.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

public final class YuvRenderTarget {
	private int[] framebufferIds;
	private int[] textureIds;

	private YuvTextureRenderer2 yuvRenderer = null;

	/**
	 * Needs a current GL context, since both the renderer and setupFramebuffer create GL objects.
	 */
	public YuvRenderTarget(int targetWidth, int targetHeight, int frameWidth,
			int frameHeight, boolean useAlternateShader) {
		yuvRenderer = new YuvTextureRenderer2(frameWidth,
				frameHeight, useAlternateShader);

		setupFramebuffer(targetWidth, targetHeight);
	}

	/**
	 * Deletes any previous framebuffer and texture, then allocates an empty RGBA texture and
	 * attaches it. It ends by unbinding both, so later drawing goes to the default framebuffer.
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

		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D,
				0);
		GlUtils.bindFramebuffer(0);
	}

	/**
	 * Rotation is always 0 here, so only the two flips change how the frame is mapped.
	 */
	public final void feedFrame(byte[] frameData, boolean flipHorizontal,
			boolean flipVertical) {
		if (yuvRenderer != null) {
			yuvRenderer.updateFrame(frameData, 0, flipHorizontal, flipVertical);
		}
	}

	/**
	 * No viewport is set here, so the caller must already have one that matches the target size.
	 * Returns false when there is no renderer.
	 */
	public final boolean render() {

		if (yuvRenderer != null) {
			GlUtils.bindFramebuffer(
					this.framebufferIds[0]);

			// Alpha 1 clears to opaque black, so uncovered pixels are black rather than
			// transparent.
			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);

			yuvRenderer.draw();

			GlUtils.bindFramebuffer(0);

			return true;
		}

		return false;
	}

	/**
	 * Throws a NullPointerException once release has cleared the array.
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

	}
}
