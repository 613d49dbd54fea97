/*
 * Provides a shared half-unit vertex quad and a texture-coordinate buffer whose default has t
 * inverted, plus updateCoords to build the upright set.
 */
package com.lansosdk.box;

import java.nio.FloatBuffer;

public final class TextureQuad {
	private static final float[] VERTICES;
	private static final float[] TEX_COORDS;
	
	private static final FloatBuffer VERTEX_BUFFER;
	/**
	 * The vertex count of the draw, not a stride: ColorShader.draw hands it to
	 * LayerShader.setLayerFlag and reads the 8-value arrays as four vertices of two floats.
	 */
	private static final int COORDS_PER_VERTEX = 4;
	static {
		VERTICES = new float[] { -0.5f, -0.5f,  0.5f, 
				-0.5f,  -0.5f,  0.5f,  0.5f, 0.5f };
		
		VERTEX_BUFFER = GlHelper.toFloatBuffer(VERTICES);
	}
	static {
		// The default t values run 1,1,0,0, so the lower vertices of VERTICES sample t=1.
		TEX_COORDS = new float[] { 0, (1), 1, (1), 0, (0), 1,(0)};
	}
	
	private float[] coords;
	FloatBuffer textureBuffer;
	private float[] sourceCoords;

	public TextureQuad()
	{
		this.coords = TEX_COORDS;
		this.sourceCoords = TEX_COORDS;
		
		this.textureBuffer = GlHelper.toFloatBuffer(this.coords);
	}
	private static float flipCoord(float coord)
	{
		return coord == 0.0f ? 1.0f : 0.0f;
	}
	
	/**
	 * Always derives from sourceCoords, so every call yields 0,0,1,0,0,1,1,1 rather than toggling
	 * back.
	 */
	protected final void updateCoords()
	{
		float[] s = this.sourceCoords;
		this.coords = new float[]{s[0], flipCoord(s[1]), s[2], flipCoord(s[3]),
		        s[4], flipCoord(s[5]), s[6], flipCoord(s[7])};       
		
		this.textureBuffer = GlHelper.toFloatBuffer(this.coords);
	}
	public static FloatBuffer getVertexBuffer()
	{
		return VERTEX_BUFFER;
	}
	
	public static int getCoordsPerVertex()
	{
		return COORDS_PER_VERTEX;
	}
}
