/*
 * Blends an input texture with mask frames chosen by time into an offscreen texture, using a
 * LanSongMaskBlendFilter. drawFrame runs on the GL thread and first rebuilds the framebuffer,
 * texture and renderbuffer when the output size changes. It then sets up the program and attribute
 * handles once, and asks the MaskAnimation for the mask path given the frame pts and the timestamp
 * from setTimestamp. That mask is read into a source-sized byte buffer, uploaded, and the quad is
 * drawn through drawFrame_GL. Replacing or releasing the source removes the old one from
 * SourcePool.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class TimedFilterRenderer {
	/**
	 * Corners of a full-viewport quad as x,y pairs: bottom-left, bottom-right, top-left,
	 * top-right.
	 */
	private static final float[] vertexCoords = { -1.0f, -1.0f, 1.0f, -1.0f,
			-1.0f, 1.0f, 1.0f, 1.0f };

	/**
	 * Texture coordinates paired one to one with the corners, mapping the whole input texture onto
	 * the quad.
	 */
	private static final float[] textureCoords = { 0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 1.0f, 1.0f, 1.0f };

	private static final FloatBuffer vertexBuffer = GlHelper
			.toFloatBuffer(vertexCoords);

	private static final FloatBuffer textureBuffer = GlHelper
			.toFloatBuffer(textureCoords);

	/**
	 * Buffers handed to drawFrame_GL, pointed at the shared static quad data by the constructor.
	 */
	private FloatBuffer currentTextureBuffer;
	private FloatBuffer currentVertexBuffer;

	/**
	 * -1 until drawFrame sets up a program; release resets it.
	 */
	private int programId = -1;
	private int vertexCount;
	private int coordsPerVertex;
	private int vertexStride;
	private int textureStride;

	private int[] framebuffers;
	private int[] textures;
	private int[] renderbuffers;

	private int positionHandle;
	private int texCoordHandle;
	/**
	 * Current offscreen size, 0 at first, so the first drawFrame with a nonzero size allocates the
	 * target.
	 */
	private int width;
	private int height;

	private LanSongMaskBlendFilter filter = new LanSongMaskBlendFilter();
	private MaskAnimation source;


	/**
	 * RGBA mask storage of source width*height*4 bytes.
	 */
	private ByteBuffer pixelBuffer = null;

	/**
	 * Stays 0 until setTimestamp is called, and is passed with each frame's pts when picking the
	 * mask.
	 */
	private long timestamp = 0;

	public TimedFilterRenderer() {
		currentTextureBuffer = textureBuffer;
		currentVertexBuffer = vertexBuffer;

		coordsPerVertex = 2;
		vertexStride = coordsPerVertex * 4;
		// 8 floats at 2 per vertex gives 4 vertices, and 2 floats of 4 bytes each make both
		// strides 8 bytes.
		vertexCount = 8 / coordsPerVertex;
		textureStride = 2 * 4;
	}

	/**
	 * Deletes only existing objects and nulls their arrays, so calling it again or before any
	 * allocation has no effect.
	 */
	public final void releaseBuffers() {
		if (framebuffers != null) {
			GlUtils.glDeleteFramebuffers(1, framebuffers, 0);
			framebuffers = null;
		}

		if (textures != null) {
			GlUtils.deleteTextures(1, textures);
			textures = null;
		}
		if (renderbuffers != null) {
			GlUtils.glDeleteRenderbuffers(1,renderbuffers,  0);
			renderbuffers = null;
		}
	}

	protected final void setTimestamp(long pts) {
		timestamp = pts;
	}

	protected final void setSource(MaskAnimation source) {

		// The previous source is taken out of SourcePool before the new one is stored, so only the
		// current source stays pooled by this renderer.
		if (this.source != null) {
			SourcePool.getInstance().remove(this.source);
		}
		this.source = source;
	}

	// this method should be called in GL thread.
	protected final int drawFrame(final int textureId, final int width,
			final int height, long pts) {

		// A disabled filter returns the input texture unchanged and skips buffer and program work.
		if (filter != null) {
			if (filter.disableFilter) {
				return textureId;
			}
		}

		// Size handling comes before program setup, so the onOutputSizeChanged call below already
		// sees the new width and height.
		if (this.height != height || this.width != width) {

			this.width = width;
			this.height = height;

			releaseBuffers();

			framebuffers = new int[1];
			textures = new int[1];
			renderbuffers = new int[1];

			GlUtils.genFramebuffers(framebuffers, 0);
			GlUtils.genRenderbuffers(renderbuffers);

			// generate texture
			GlUtils.genTextures(1, textures, 0);
			GlUtils.bindFramebuffer(framebuffers[0]);
			GlUtils.activeTexture(GL10.GL_TEXTURE0);
			GlUtils.bindTexture(GL11.GL_TEXTURE_2D, textures[0]);
			GlUtils.texImage2D(GL10.GL_RGBA, width, height, GL10.GL_RGBA,
					GL10.GL_UNSIGNED_BYTE, null);

			// attach the texture and the render buffer to the frame buffer.
			GlUtils.setupFramebuffer(width,
					height, textures[0], renderbuffers[0]);
		}

		// Runs once. A filter that is not yet initialised gets the program from LayerShader.vf1,
		// while an initialised filter lends its own. The attribute locations are looked up by name
		// either way.
		if (programId == -1) {
			if (!filter.disableFilter) {
				if (!filter.isInited()) {
					programId = LayerShader.vf1();
					filter.init(programId);
					filter.onOutputSizeChanged(this.width, this.height);
				} else {
					programId = filter.getProgram();
				}

				positionHandle = GlUtils.getAttribLocation(programId, "position");
				texCoordHandle = GlUtils.getAttribLocation(
						programId, "inputTextureCoordinate");
			}
		}

		// update source
		if (source != null) {
			// read the current mask frame and upload it.
			String image = source.getMaskAt(pts, timestamp);

			// With no mask path for this time, the previous mask stays on the GPU and the frame is
			// still drawn.
			if (image != null) {
				// The buffer follows the source size. For example, a 720x1280 source needs 3686400
				// bytes, and any other size allocates a new buffer.
				if (pixelBuffer == null || pixelBuffer.capacity() != source.getWidth()
						* source.getHeight() * 4) {
					pixelBuffer = ByteBuffer.allocate(source.getWidth()
							* source.getHeight() * 4);
				}
				// The mask is uploaded only when the read returns a positive count.
				int ret = TimeUtil.readFile(image, pixelBuffer.array(),0);
				if (ret > 0) {
					filter.setBitmapBufferOnGPU(pixelBuffer,
							source.getWidth(),
							source.getHeight());
				}
			}

			// The offscreen framebuffer and viewport are set here because drawFrame_GL draws into
			// whichever framebuffer is bound.
			GlUtils.bindFramebuffer(framebuffers[0]);
			GlViewport.set(this.width, this.height);

			// draw to my texture.
			drawFrame_GL(textureId, currentVertexBuffer, this.vertexCount,
					this.coordsPerVertex, this.vertexStride,
					currentTextureBuffer, this.textureStride);
		} else {
			return textureId;
		}

		// drawFrame_GL has already restored framebuffer 0, and the blended frame is now in this
		// texture.
		return textures[0];
	}

	/**
	 * this method should be called in GL thread.
	 */
	protected final void release() {

		// The program is deleted only if one was created. The source is taken out of SourcePool
		// before the GL buffers are freed, and the filter is destroyed and nulled last.
		if (programId != -1) {
			GlUtils.glDeleteProgram(programId);
			programId = -1;
		}

		SourcePool.getInstance().remove(source);
		releaseBuffers();
		if (filter != null) {
			filter.onDestroy();
		}
		filter = null;
	}

	/**
	 * The program is bound before the filter's queued tasks run. Attributes point at the quad
	 * buffers, and the filter's pre and post hooks wrap LayerShader.setLayerFlag. Every binding is
	 * then reset to 0, so later GL code starts from the default state.
	 */
	private void drawFrame_GL(int texId, FloatBuffer vertexBuffer,
			int vertexCount, int coordsPerVertex, int vertexStride,
			FloatBuffer texBuffer, int texStride) {

		GlUtils.glUseProgram(programId);
		if (filter != null) {
			filter.runDrawTasks();
		}
		GlUtils.activeTexture(GL10.GL_TEXTURE0);
		GlUtils.bindTexture(GL11.GL_TEXTURE_2D, texId);
		GlUtils.glEnableVertexAttribArray(positionHandle);
		GlUtils.glVertexAttribPointer(positionHandle, coordsPerVertex,
					GL10.GL_FLOAT, false, vertexStride, vertexBuffer);
		GlUtils.glEnableVertexAttribArray(texCoordHandle);
		GlUtils.glVertexAttribPointer(texCoordHandle, 2,
				GL10.GL_FLOAT, false, texStride, texBuffer);

		if (filter != null) {
			filter.onOutputSizeChanged(width, height);
			filter.onDrawArraysPre();
		}

		LayerShader.setLayerFlag(vertexCount);
		if (filter != null) {
			filter.onDrawArraysAfter();
		}

		GlUtils.glDisableVertexAttribArray(positionHandle);
		GlUtils.glDisableVertexAttribArray(texCoordHandle);

		GlUtils.bindTexture(GL11.GL_TEXTURE_2D, 0);
		GlUtils.glUseProgram(0);

		GlUtils.bindFramebuffer(0);
	}

}
