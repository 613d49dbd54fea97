/*
 * Converts a semi-planar YUV 4:2:0 frame on the GPU. A full-size Y plane goes into a LUMINANCE
 * texture, and the interleaved chroma bytes that follow go into a half-size LUMINANCE_ALPHA
 * texture; a program taken from LayerShader samples both. updateFrame copies a frame into two byte
 * arrays under a lock, and draw, on the GL thread, uploads them and issues the quad. Rotation and
 * flips are applied by choosing texture coordinates, not by moving pixels.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class YuvTextureRenderer2 {
	/**
	 * Paired with vertexCoords corner by corner: the bottom vertices sample t = 1 and the top ones
	 * t = 0, so the first row of the frame bytes ends up at the top of the output.
	 */
	private static float NORMAL_TEXTURE_COORDS[] = new float[] { 0.0f, 1.0f,
			1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	/**
	 * Each rotated table reorders the same four corners; for 90, the bottom-left vertex samples
	 * (1, 1).
	 */
	private static float ROTATED_90_TEXTURE_COORDS[] = new float[] { 1.0f,
			1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f };
	private static float ROTATED_180_TEXTURE_COORDS[] = new float[] { 1.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };
	private static float ROTATED_270_TEXTURE_COORDS[] = new float[] { 0.0f,
			0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f };

	private float[] textureCoords = NORMAL_TEXTURE_COORDS;
	private float vertexCoords[] = new float[] { -1.0f, -1.0f, 1.0f, -1.0f,
			-1.0f, 1.0f, 1.0f, 1.0f };

	/**
	 * ======================== 顶点数据=========================
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	/**
	 * ======================== shaderId=========================
	 */
	private int positionHandle;
	private int textureCoordHandle;
	private int programHandle = -1;

	/**
	 * ======================== textureId=========================
	 */
	private int yTextureId = -1;
	private int uvTextureId = -1;

	private int inputImageTextureHandle;
	private int uvTextureHandle;

	private int width;
	private int height;

	private int rotation;
	private boolean flipHorizontal;
	private boolean flipVertical;

	private boolean unusedFlag = false;

	/**
	 * Set by the first accepted frame and never cleared, and draw does nothing until then.
	 */
	private boolean hasNewFrame = false;
	private byte[] yBytes;
	private byte[] uvBytes;

	private boolean useAlternateShader;

	/**
	 * Stays true once set, so every draw after the first frame re-uploads the latest copied
	 * planes.
	 */
	private AtomicBoolean dataReady = new AtomicBoolean(false);

	/**
	 * Needs a current GL context, since it creates two textures and looks up attribute and uniform
	 * locations.
	 */
	public YuvTextureRenderer2(int width, int height,
			boolean useAlternateShader) {
		this.width = width;
		this.height = height;

		rotation = 0;
		flipHorizontal = false;
		flipVertical = false;

		this.useAlternateShader = useAlternateShader;

		// Direct buffers in native order are used because glVertexAttribPointer reads client
		// memory.
		vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertexCoords).position(0);
		textureBuffer = ByteBuffer
				.allocateDirect(textureCoords.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		updateTextureCoords();

		this.textureIds = new int[2];
		GlUtils.genTextures(2, this.textureIds, 0);

		// normal y texture
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);

		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER,
						(float) GLES20.GL_LINEAR);
		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER,
						(float) GLES20.GL_LINEAR);
		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_S,
						(float) GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_T,
						(float) GLES20.GL_CLAMP_TO_EDGE);

	
		this.yTextureId = this.textureIds[0];
		this.uvTextureId = this.textureIds[1];

		// UV texture
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, this.uvTextureId);
		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER,
						(float) GLES20.GL_LINEAR);
		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER,
						(float) GLES20.GL_LINEAR);
		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_S,
						(float) GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_WRAP_T,
						(float) GLES20.GL_CLAMP_TO_EDGE);

		// Locations are looked up by name, so the program must declare position,
		// inputTextureCoordinate, inputImageTexture and uvTexture.
		int program = LayerShader.getProgramHandlerFlag(this.useAlternateShader);

		positionHandle = GlUtils.getAttribLocation(program,
				"position");
		textureCoordHandle = GlUtils.getAttribLocation(program,
						"inputTextureCoordinate");
		inputImageTextureHandle = GlUtils.glGetUniformLocation(
				program, "inputImageTexture");
		uvTextureHandle = GlUtils.glGetUniformLocation(program,
				"uvTexture");

		programHandle = program;
	}

	/**
	 * Returns the input array itself when neither flip is set and a new array otherwise, so the
	 * shared static tables are never changed. For example, NORMAL with a horizontal flip gives
	 * {1,1, 0,1, 1,0, 0,0}.
	 */
	private static float[] flipTextureCoords(float[] aTextureCoords,
			boolean flipHorizontal, boolean flipVertical) {
		float[] temp = aTextureCoords;
		if (flipHorizontal) {
			temp = new float[] { flipCoordValue(temp[0]), temp[1],
					flipCoordValue(temp[2]), temp[3], flipCoordValue(temp[4]),
					temp[5], flipCoordValue(temp[6]), temp[7], };
		}
		if (flipVertical) {
			temp = new float[] { temp[0], flipCoordValue(temp[1]), temp[2],
					flipCoordValue(temp[3]), temp[4], flipCoordValue(temp[5]),
					temp[6], flipCoordValue(temp[7]), };
		}
		return temp;
	}

	/**
	 * Any value other than 0 maps to 0; since the tables hold only 0 and 1, this swaps the two.
	 */
	private static float flipCoordValue(float value) {
		return value == 0.0f ? 1.0f : 0.0f;
	}

	public final void updateFrame(byte[] frameData, int rotation,
			boolean flipHorizontal, boolean flipVertical) {
		if (frameData == null) {
			return;
		}
		// Frames shorter than a full YUV 4:2:0 frame are dropped. For example, 640x480 needs at
		// least 460800 bytes: 307200 of Y and 153600 of chroma.
		if (frameData.length < (width * height * 3 / 2)) {
			return;
		}
		if ((this.rotation != rotation)
				|| (flipHorizontal != this.flipHorizontal)
				|| (flipVertical != this.flipVertical)) {
			this.rotation = rotation;
			this.flipHorizontal = flipHorizontal;
			this.flipVertical = flipVertical;
			updateTextureCoords();
		}
		hasNewFrame = true;
		int width = this.width;
		int height = this.height;
		// The plane arrays are sized once from the constructor dimensions and reused for every
		// later frame.
		if (yBytes == null || uvBytes == null) {
			yBytes = new byte[width * height];
			uvBytes = new byte[width * height / 2];
		}

		// The lock shared with draw keeps an upload from reading a half-copied frame.
		synchronized (this) {
			System.arraycopy(frameData, 0, yBytes, 0, yBytes.length);
			System.arraycopy(frameData, width * height, uvBytes, 0,
					uvBytes.length);
			dataReady.set(true);
		}
	}

	public final void draw() {
		if (!hasNewFrame)
			return;
		// Y
		synchronized (this) {
			if (dataReady.get()) {

				GlUtils.bindTexture(GLES20.GL_TEXTURE_2D,
						this.yTextureId);
				GlUtils.texImage2D(
						GLES20.GL_LUMINANCE, this.width, this.height,
						GLES20.GL_LUMINANCE,
						GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(yBytes));

				GlUtils.bindTexture(GLES20.GL_TEXTURE_2D,
						this.uvTextureId);
				// Chroma is width/2 by height/2 texels of two bytes each, width*height/2 bytes in
				// all, and odd sizes round down.
				GlUtils.texImage2D(
						GLES20.GL_LUMINANCE_ALPHA, this.width / 2,
						this.height / 2, GLES20.GL_LUMINANCE_ALPHA,
						GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(uvBytes));
			}
		}

		GlUtils.glUseProgram(
				this.programHandle);

		// The Y texture goes on unit 2 and chroma on unit 3, and each sampler uniform is given its
		// unit number to match.
		GlUtils.activeTexture(
				GLES20.GL_TEXTURE2);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D,
				this.yTextureId);
		GlUtils.glUniform1i(
				this.inputImageTextureHandle, 2);

		GlUtils.activeTexture(
				GLES20.GL_TEXTURE3);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D,
				this.uvTextureId);
		GlUtils.glUniform1i(this.uvTextureHandle, 3);

		// position
		GlUtils.glEnableVertexAttribArray(this.positionHandle);
		GlUtils.glVertexAttribPointer(this.positionHandle, 2,
				GLES20.GL_FLOAT, false, 0, this.vertexBuffer);

		// texture
		GlUtils.glEnableVertexAttribArray(this.textureCoordHandle);
		GlUtils.glVertexAttribPointer(this.textureCoordHandle, // 要为attribute指定值的顶点属性的Index。
				2, GLES20.GL_FLOAT,
				false, // 指定当被访问时，顶点各顶点的各属性是否需要被归一化。
				// 如果是GL_FLOAT和GL_FIXED，那么此值应该设置为GL_FALSE
				0, // stride strides (aka, the number of bytes between complete sets) 执行 下一个顶点，要跨过的字节数
				this.textureBuffer // ptr 指定指针，
		);

		LayerShader.setLayerFlag(GLES20.GL_TRIANGLES);

		// Cleanup below unbinds only unit 3, the active unit, so unit 2 keeps the Y texture bound.
		GlUtils.glDisableVertexAttribArray(
				positionHandle);
		GlUtils.glDisableVertexAttribArray(
				textureCoordHandle);

		/**
		 * ======================================================= 取消绑定， ========
		 */
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D,
				0);
		GlUtils.glUseProgram(0);

	}

	/**
	 * The two generated texture names, Y at index 0 and chroma at index 1, which release deletes
	 * together.
	 */
	private int[] textureIds;

	private void updateTextureCoords() {
		if (rotation == 90) {
			textureCoords = ROTATED_90_TEXTURE_COORDS;

		} else if (rotation == 270) {
			textureCoords = ROTATED_270_TEXTURE_COORDS;

		} else if (rotation == 180) {
			textureCoords = ROTATED_180_TEXTURE_COORDS;
		} else {
			textureCoords = NORMAL_TEXTURE_COORDS;

		}

		// Flips are applied after rotation, on the rotated table.
		textureCoords = flipTextureCoords(textureCoords, flipHorizontal,
				flipVertical);

		// clear resets the position before put, and position(0) afterwards lets the attribute
		// pointer read from the first coordinate.
		textureBuffer.clear();
		textureBuffer.put(textureCoords).position(0);

	}

	public final void release() {
		this.yBytes = null;
		this.uvBytes = null;

		// The yTextureId check makes a second release skip deletion, since both ids and the array
		// are reset together.
		if (this.yTextureId != -1) {
			GlUtils.deleteTextures(2, this.textureIds);
			this.yTextureId = -1;
			this.uvTextureId = -1;
			this.textureIds = null;
		}
		if (this.programHandle != -1) {
			GlUtils.glDeleteProgram(this.programHandle);
			programHandle = -1;
		}
	}
}
