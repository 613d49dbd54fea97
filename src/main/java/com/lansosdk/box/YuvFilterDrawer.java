/*
 * Draws an external OES texture over the whole viewport through a LanSongFilter program. The
 * constructor builds direct, native-order float buffers for the quad and for the texture
 * coordinates, which it flips horizontally. initProgram() must then run with a current GL context
 * to build the program and look up attribute and uniform locations, and until it has run draw()
 * does nothing. invalidate() makes draw() a no-op again until initProgram() runs once more.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongBeautyFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyWhiteFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Code for rendering a texture onto a surface using OpenGL ES 2.0.
 */
public final class YuvFilterDrawer {
	/**
	 * Used as the texture-coordinate source when invert is false; the constructor then swaps every
	 * x value.
	 */
	private static float vertexCoordsFlipped[] = {1.0f, 1.0f,
			1.0f, 0.0f,
			0.0f, 1.0f,
			0.0f, 0.0f,
	};
	private static float texCoordsFlipped[] = {0.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f,
	};

	/**
	 * Clip-space corners covering the whole viewport, two floats per vertex.
	 */
	private static float vertexCoords[] = {-1.0f, -1.0f, // bottom left
			1.0f, -1.0f, // bottom right
			-1.0f, 1.0f, // top left
			1.0f, 1.0f, // top right
	};

	/**
	 * Prepended to the filter's fragment shader so that it samples an external OES texture named
	 * inputImageTexture.
	 */
	private final String shaderHeader = "#extension GL_OES_EGL_image_external : require\n" + "precision mediump float;"
			+ "uniform samplerExternalOES inputImageTexture;\n";
	/**
	 * Byte stride of one vertex: two floats of four bytes each.
	 */
	private final int stride = 8;
	private FloatBuffer vertexBuffer; // pos
	private FloatBuffer texCoordBuffer; // coord
	private float[] texCoords;

	private int drawWidth, drawHeight;

	private int textureId;

	private int alphaLocation = -1;
	private float alphaValue = 1.0f;
	private int redLocation = -1;
	private float redValue = 1.0f;
	private int greenLocation = -1;
	private float greenValue = 1.0f;

	private int blueLocation = -1;
	private float blueValue = 1.0f;

	private LanSongFilter filter = null;

	private int program = -1;
	private int positionHandle;
	private int texCoordHandle;

	public YuvFilterDrawer(int texId, boolean invert, int w, int h) {
		this.textureId = texId;
		// pos
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertexCoords.length << 2);
		byteBuf.order(ByteOrder.nativeOrder());
		this.vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertexCoords).position(0);

		drawWidth = w;
		drawHeight = h;

		if (invert) {
			this.texCoords = texCoordsFlipped;
		} else {
			this.texCoords = vertexCoordsFlipped;
		}

		// Every even-index (x) value is swapped between 0 and 1. Example: with invert false, {1,1,
		// 1,0, 0,1, 0,0} becomes {0,1, 0,0, 1,1, 1,0}; with invert true, {0,1, 0,0, 1,1, 1,0}
		// becomes {1,1, 1,0, 0,1, 0,0}.
		float[] invertCoords = this.texCoords;

		// 水平翻转纹理坐标
		this.texCoords = new float[] { this.invert(invertCoords[0]), invertCoords[1], this.invert(invertCoords[2]), invertCoords[3],
				this.invert(invertCoords[4]), invertCoords[5], this.invert(invertCoords[6]), invertCoords[7], };
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(this.texCoords.length << 2);
		byteBuffer.order(ByteOrder.nativeOrder());
		this.texCoordBuffer = byteBuffer.asFloatBuffer();
		this.texCoordBuffer.put(this.texCoords).position(0);
	}

	/**
	 * 取反.
	 */
	private static float invert(float v) {
		// Maps 0 to 1 and any other value to 0, which flips coordinates that are exactly 0 or 1.
		if (v == 0.0f)
			return 1.0f;
		return 0.0f;
	}

	final int initProgram() {

		// The filter is rebuilt as a plain LanSongFilter on every call, so the program comes from
		// its vertex shader and the header-prefixed fragment shader.
		filter = null;

		if (filter == null) {
			filter = new LanSongFilter();
		}
		
		if (filter instanceof LanSongBeautyWhiteFilter) {
			program = LanSongBeautyWhiteFilter.createBeautyWhiteProgram(1);
		} else if (filter instanceof LanSongBeautyFilter) {
			program = LanSongBeautyFilter.createBeautyProgram(1);
		} else {
			String fragStr = shaderHeader + filter.getFragmentShader();
			program = GlHelper.createProgram(filter.getVertexShader(), fragStr);
		}
		// The GL calls from here on need a context that is current on the calling thread.
		filter.init(program);

		filter.onOutputSizeChanged(drawWidth, drawHeight);

		positionHandle = GlUtils.getAttribLocation(program, "position");
		texCoordHandle = GlUtils.getAttribLocation(program, "inputTextureCoordinate");

		// A uniform absent from the shader yields -1, and draw() then skips it.
		alphaLocation = GlUtils.glGetUniformLocation(program, "alphaPercent");
		redLocation = GlUtils.glGetUniformLocation(program, "redPercent");
		greenLocation = GlUtils.glGetUniformLocation(program, "greenPercent");
		blueLocation = GlUtils.glGetUniformLocation(program, "bluePercent");
		
		return this.program;
	}

	/**
	 * 绘制外部纹理.
	 */
	public final void draw() {

		if (program == -1) {
			return;
		}
		GlUtils.glUseProgram(program);

		if (alphaLocation != -1) {
			GlUtils.glUniform1f(alphaLocation, alphaValue);
		}
		if (redLocation != -1) {
			GlUtils.glUniform1f(redLocation, redValue);
		}
		if (greenLocation != -1) {
			GlUtils.glUniform1f(greenLocation, greenValue);
		}
		if (blueLocation != -1) {
			GlUtils.glUniform1f(blueLocation, blueValue);
		}
		if (filter != null) {
			filter.runDrawTasks();
		}
		// The texture is bound to unit 0 as an external OES texture, matching the
		// samplerExternalOES in shaderHeader.
		GlUtils.activeTexture(GLES20.GL_TEXTURE0);
		GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

		GlUtils.glEnableVertexAttribArray(positionHandle);
		GlUtils.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, stride, vertexBuffer);

		GlUtils.glEnableVertexAttribArray(texCoordHandle);
		GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, stride, texCoordBuffer);

		if (filter != null) {
			// The output size is pushed again on every draw, before the filter's pre-draw hook.
			filter.onOutputSizeChanged(drawWidth, drawHeight);
			filter.onDrawArraysPre();
		}
		// 画图形.
		GlUtils.drawArrays(4);
		if (filter != null) {
			filter.onDrawArraysAfter();
		}

		// Attributes, the texture binding and the program are reset after drawing, so other GL
		// code starts with nothing bound.
		GlUtils.glDisableVertexAttribArray(positionHandle);
		GlUtils.glDisableVertexAttribArray(texCoordHandle);

		GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

		GlUtils.glUseProgram(0);
	}

	final void invalidate() {
		program = -1;
	}
}
