/*
 * Holds a shared half-unit vertex quad and a per-instance set of texture coordinates that can be
 * flipped and rebuilt as a FloatBuffer for drawing.
 */
package com.lansosdk.box;

import java.nio.FloatBuffer;

public final class FlippableQuad {
	private static final float[] VERTICES = { -0.5f, -0.5f,  0.5f, 
									 -0.5f, -0.5f,  0.5f,  0.5f,  0.5f };

	private static final float[] TEX_COORDS = {0, 0,
												1, 0,
												0, 1,
												1, 1,};
	
	
	private static final FloatBuffer DEFAULT_BUFFER=GlHelper.toFloatBuffer(VERTICES);
	private static final int COORDS_PER_VERTICE=4;
	
	
	private float[] sourceCoords;
	private float[] coords;
	private FloatBuffer textureBuffer;
	
	public FlippableQuad()
	{
		this.coords = TEX_COORDS;
		this.sourceCoords = TEX_COORDS;
		
		this.textureBuffer = GlHelper.toFloatBuffer(this.coords);
	}
	
	/**
	 * Maps 0 to 1 and any other value to 0, so it only inverts the 0 and 1 coordinates used here.
	 */
	private static float flipCoord(float coord)
	{
		return coord == 0.0f ? 1.0f : 0.0f;
	}
	
	
	/**
	 * Inverts the second value of each pair, turning 0,0,1,0,0,1,1,1 into 0,1,1,1,0,0,1,0.
	 */
	protected final void flipVertically()
	{
		this.coords = flipArray(this.sourceCoords, false, true);
		this.textureBuffer = GlHelper.toFloatBuffer(this.coords);
	}

	/**
	 * Each call starts from sourceCoords, so flips replace one another rather than stacking. The
	 * vertical flag inverts the first value of each pair, and the horizontal flag inverts the
	 * second.
	 */
	protected final void flipCoords(boolean vertical, boolean horizontal)
	{
		this.coords = flipArray(this.sourceCoords, vertical, horizontal);
		this.textureBuffer = GlHelper.toFloatBuffer(this.coords);
	}
	
	/**
	 * Restores the unflipped buffer but leaves coords holding the last flip.
	 */
	protected final void resetBuffer()
	{
		this.textureBuffer = GlHelper.toFloatBuffer(this.sourceCoords);
	}
	
	public static FloatBuffer getDefaultBuffer()
	{
		return DEFAULT_BUFFER;
	}
	
	public final FloatBuffer getTextureBuffer()
	{
		return this.textureBuffer;
	}

	public static int getCoordsPerVertex()
	{
		return COORDS_PER_VERTICE;
	}
	
	private static float[] flipArray(float[] array, boolean flipVertically,
	        boolean flipHorizontally)
	{
		if (flipVertically) {
			array = new float[]{flipCoord(array[0]), array[1],flipCoord(array[2]), array[3],
			        flipCoord(array[4]), array[5],flipCoord(array[6]), array[7]};
		}
		if (flipHorizontally) {
			array = new float[]{array[0], flipCoord(array[1]),array[2], flipCoord(array[3]),
			        array[4], flipCoord(array[5]),array[6], flipCoord(array[7])};
		}
		return array;
	}

}
