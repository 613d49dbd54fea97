/*
 * Draws a two-plane YUV frame as a full-screen quad and converts it to RGB in a fragment shader.
 * The frame is a full-size Y plane plus a half-size plane of interleaved chroma byte pairs.
 * uploadYPlane creates both textures and the program on its first call, so it must run before
 * uploadUvPlane and draw; draw does nothing until then. The vertex positions are fixed, while the
 * texture coordinates are chosen from the rotation and flip, either in the constructor or in
 * setRotation. All GLES20 calls need a current GL context on the calling thread.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class YuvTextureRenderer
{
	private Context context;
	
	private int frameWidth;
	private int frameHeight;
	
	/**
	 * Clip-space corners in the order top-left, bottom-left, top-right, bottom-right, with three
	 * floats per corner.
	 */
	private float[] vertices = {
			-1, 1, 0,
			-1, -1, 0,
			1, 1, 0,
			1, -1, 0
	};
	
	/**
	 * Each coordinate table pairs with the vertices in the same corner order, two floats per
	 * corner, using only the values 0 and 1.
	 */
	private static float[] texCoordsRot270 = {
			0, 1,
			1, 1,
			0, 0,
			1, 0
	};
	
	private static float[] texCoordsDefault = {
			1, 1,
			1, 0,
			0, 1,
			0, 0
	};
	
	private static float[] texCoordsRot90 = {
			1, 0,
			0, 0,
			1, 1,
			0, 1
	};
	
	private float[] texCoords;
	
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	
	private int positionHandle;
	private int texCoordHandle;
	
	private int inputImageHandle;
	private int uvTextureHandle;
	
	private int uvTexture;
	private int yTexture;
	
	private int program;
	
	private boolean initialized = false;
	
	public YuvTextureRenderer (Context context, int width, int height, int rotation,boolean flipVertical) {
		this.context = context;
		this.frameWidth = width;
		this.frameHeight = height;
		
		// Rotation 270 uses its table unchanged and 90 flips the table's V. Any other value, 0 and
		// 180 included, uses the default table: flipped horizontally when flipVertical is false,
		// and unchanged when it is true, since both flags are then false. Example: a horizontal
		// flip turns the first pair (1,1) into (0,1).
		if (rotation == 270)
			texCoords = texCoordsRot270;
		else if (rotation == 90) {
			texCoords = texCoordsRot90;
			if (flipVertical)
			{
				texCoords = flipTexCoords(texCoords, false, true);
			} 
			else
			{
				texCoords = flipTexCoords(texCoords, false, true);
			}	
		}
		else 
		{
			texCoords = texCoordsDefault;
			
			if (flipVertical) {
				texCoords = flipTexCoords(texCoords, false, false);
			}
			else
			{
				texCoords = flipTexCoords(texCoords, true, false);
			}	
		}

		// GL reads these through glVertexAttribPointer, so they are direct buffers in native byte
		// order at 4 bytes per float; position(0) rewinds them after the put so reading starts at
		// the first value.
		vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertices).position(0);
		
		texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoordBuffer.put(texCoords).position(0);
	}
	
	public void setRotation(int rotation,boolean flipVertical) {
		if (rotation == 270)
			texCoords = texCoordsRot270;
		else if (rotation == 90){
			texCoords = texCoordsRot90;
			
			if(flipVertical)
			{
			 texCoords = flipTexCoords(texCoords,false, false);
			}
			else
			{
			 texCoords = flipTexCoords(texCoords, false, true);
			}	
		}
		else
		{
		 texCoords = texCoordsDefault;
		 if (flipVertical) {
			 texCoords = flipTexCoords(texCoords,false, false);
		 }
		 else
		 {
			 texCoords = flipTexCoords(texCoords, true, false);
		 }	 
		}
		
		// A new buffer is allocated on every call.
		texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoordBuffer.put(texCoords).position(0);
	}
	
	/**
	 * With both flags false the input array itself is returned; otherwise new arrays are built, so
	 * the static tables are never changed.
	 */
	private static float[] flipTexCoords(float[] texCoords, boolean flipHorizontal,boolean flipVertical)
	{
		float[ ] flipped = texCoords;
		if (flipHorizontal) 
		{
			flipped = new float[] { 
					flipCoord(flipped[0]), flipped[1],
					flipCoord(flipped[2]), flipped[3],
					flipCoord(flipped[4]), flipped[5],
					flipCoord(flipped[6]), flipped[7]
					};
		}
		if (flipVertical) 
		{
			flipped = new float[] {
					flipped[0], flipCoord(flipped[1]) ,
					flipped[2], flipCoord(flipped[3]) ,
					flipped[4], flipCoord(flipped[5]) ,
					flipped[6], flipCoord(flipped[7]) 
					};
		}
		
		return flipped;
	}

	/**
	 * Maps exactly 0 to 1 and any other value to 0, which inverts correctly only because the
	 * tables hold nothing but 0 and 1.
	 */
	private static float flipCoord(float t) {
		if(t==0) {
			return 1;
		}else {
			return 0;
		}
	}
	
	protected final void draw()
	{
		if(!initialized) return;
		
		GlUtils.glUseProgram(program);
		
		// Y is bound to texture unit 2 and chroma to unit 3, and each sampler uniform is set to
		// the matching unit number.
		GlUtils.activeTexture(GLES20.GL_TEXTURE2);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, yTexture);
		GlUtils.glUniform1i(inputImageHandle, 2);
		
		GlUtils.activeTexture(GLES20.GL_TEXTURE3);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, uvTexture);
		GlUtils.glUniform1i(uvTextureHandle, 3);
		
		GlUtils.glEnableVertexAttribArray(positionHandle);
		GlUtils.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		
		GlUtils.glEnableVertexAttribArray(texCoordHandle);
		GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		
		LayerShader.setLayerFlag(4);	
		GlUtils.glDisableVertexAttribArray(positionHandle);
		GlUtils.glDisableVertexAttribArray(texCoordHandle);
	
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtils.glUseProgram(0);
	}
	
	public final void uploadYPlane(final byte[] data) 
	{
		if(!initialized) 
		{
			// Both textures use linear filtering and edge clamping; the program is compiled and
			// its handles are looked up only on this first call.
			int[] texture_ids = new int[2];

			GlUtils.genTextures(2, texture_ids, 0);

			GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, texture_ids[0]);

			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,(float)GLES20.GL_CLAMP_TO_EDGE);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float)GLES20.GL_CLAMP_TO_EDGE);
			
			yTexture = texture_ids[0];
			
			uvTexture = texture_ids[1];
			
			GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, uvTexture);

			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float)GLES20.GL_CLAMP_TO_EDGE);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float)GLES20.GL_CLAMP_TO_EDGE);
			
			String vertexShader = "attribute vec4 position;\n"
					+ "attribute vec4 inputTextureCoordinate;\n"
					+ "varying vec2 textureCoordinate;\n" 
					+ "void main() {\n" 
					+ "    gl_Position = position;\n"
					+ "    textureCoordinate = (inputTextureCoordinate).xy;\n"
					+ "}\n";

			// Limited-range conversion: Y has 16/255 subtracted and is scaled by 1.164, so Y byte
			// 16 gives 0 and byte 235 gives about 1.0. In a LUMINANCE_ALPHA texture the first byte
			// of each pair is read as luminance (.r) and the second as alpha (.a), so the shader
			// treats the first byte as V and the second as U.
			String fragmentShader = " precision mediump float;\n"
					+ " varying vec2 textureCoordinate;\n"
					+ " uniform sampler2D inputImageTexture;\n"
					+ " uniform sampler2D uvTexture;\n"
					+ "void main() {\n"
					+ "\tvec4 y = vec4((texture2D(inputImageTexture, textureCoordinate).r - 16./255.) * 1.164);\n"
					+ "\tvec4 u = vec4(texture2D(uvTexture, textureCoordinate).a - 128./255.);\n"
					+ "\tvec4 v = vec4(texture2D(uvTexture, textureCoordinate).r - 128./255.);\n"
					+ "\ty += v * vec4(1.596, -0.813, 0, 0);\n" + "\ty += u * vec4(0, -0.392, 2.017, 0);\n"
					+ "\ty.a = 1.0;\n" + "\tgl_FragColor = y;\n" + "}\n";

			program = GlHelper.createProgram(vertexShader, fragmentShader);

			positionHandle = GlUtils.getAttribLocation(program, "position");

			texCoordHandle = GlUtils.getAttribLocation(program, "inputTextureCoordinate");

			inputImageHandle = GlUtils.glGetUniformLocation(program, "inputImageTexture");
			uvTextureHandle = GlUtils.glGetUniformLocation(program, "uvTexture");
			
			initialized = true;
		}

		// Each call re-specifies the whole Y texture, so data must hold at least width × height
		// bytes; for example, 1280×720 needs 921,600 bytes.
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, yTexture);

		GlUtils.texImage2D(
				GLES20.GL_LUMINANCE,
				frameWidth,
				frameHeight, 
				GLES20.GL_LUMINANCE, 
				GLES20.GL_UNSIGNED_BYTE, 
				ByteBuffer.wrap(data));
	}
	
	/**
	 * uvTexture is 0 until uploadYPlane has run once. Each texel is 2 bytes at half width and
	 * height, so a 1280×720 frame needs 640×360×2 = 460,800 bytes, and an odd width or height is
	 * truncated by the division.
	 */
	public final void uploadUvPlane(final byte[] data) 
	{		
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, uvTexture);
		GlUtils.texImage2D(
				GLES20.GL_LUMINANCE_ALPHA,
				frameWidth / 2, 
				frameHeight / 2, 
				GLES20.GL_LUMINANCE_ALPHA, 
				GLES20.GL_UNSIGNED_BYTE,
				ByteBuffer.wrap(data)); 
	}
}
