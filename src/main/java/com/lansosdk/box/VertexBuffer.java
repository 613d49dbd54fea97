/*
 * Describes a quad as four 2D vertices plus matching texture coordinates. It chooses between two
 * shared static sets: a centered quad spanning -0.5 to 0.5, and a full quad spanning -1 to 1 whose
 * texture coordinates run the opposite way in the second component. The flip calls and
 * setVertexScale replace the instance's buffers with newly built ones, so the static sets are
 * never modified, and resetTexCoords returns to the defaults.
 */
package com.lansosdk.box;

import java.nio.FloatBuffer;

/**
 * 定点的boxBuffer的类。
 */
public final class VertexBuffer {
	
	/**
	 * The centered corners run in the order (-0.5,-0.5), (0.5,-0.5), (-0.5,0.5), (0.5,0.5), and
	 * each texture pair lines up with the vertex at the same position.
	 */
	private static final float CENTERED_VERTICES[] = { -0.5f, -0.5f, 0.5f,-0.5f, -0.5f, 0.5f, 0.5f, 0.5f, };
    private static final float CENTERED_TEX_COORDS[] = { 0.0f, 1.0f,1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, };
	
	private static final FloatBuffer CENTERED_VERTEX_BUFFER = GlHelper.toFloatBuffer(CENTERED_VERTICES);
	private static final FloatBuffer CENTERED_TEX_BUFFER = GlHelper.toFloatBuffer(CENTERED_TEX_COORDS);
	
	private static final float FULL_VERTICES[] = { -1.0f, -1.0f, 1.0f,-1.0f, -1.0f, 1.0f, 1.0f, 1.0f, };
    private static final float FULL_TEX_COORDS[] = {  0.0f, 0.0f,1.0f, 0.0f, 0.0f,1.0f,  1.0f, 1.0f, };
    private static final FloatBuffer FULL_VERTEX_BUFFER = GlHelper.toFloatBuffer(FULL_VERTICES);
	private static final FloatBuffer FULL_TEX_BUFFER = GlHelper.toFloatBuffer(FULL_TEX_COORDS);
	
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private int vertexCount;
	private int coordsPerVertex;
	private int stride;
	private int floatCount;
	
	private float defaultTexCoords[];
	private int type=GlConstants.FULL_SCREEN_BOX;
	
	/***
	 * 根据类型创建boxBuffer.
	 * @param glBoxType box的类型
	 */
	public VertexBuffer(int glBoxType){
		type=glBoxType;
		// Only glBoxType 1 reaches case 0 and takes the centered set, after which type is set to
		// MATRIX_BOX. Every other value falls back to the full-screen set.
		switch(type - 1){
		case 0:
			type=GlConstants.MATRIX_BOX;
			this.vertexBuffer=CENTERED_VERTEX_BUFFER;
			this.textureBuffer=CENTERED_TEX_BUFFER;
			defaultTexCoords=CENTERED_TEX_COORDS;
			coordsPerVertex = 2;  //vertexComponents
	        // The stride is 4 bytes per float times 2 floats = 8 bytes, and 8 coordinates / 2 = 4
	        // vertices.
	        stride = 4 * coordsPerVertex;  //bytesoffVertex;
	        vertexCount = CENTERED_VERTICES.length / coordsPerVertex; //indexcounts
			break;
		default : 
			type=GlConstants.FULL_SCREEN_BOX;
			this.vertexBuffer=FULL_VERTEX_BUFFER;
			this.textureBuffer=FULL_TEX_BUFFER;
			defaultTexCoords=FULL_TEX_COORDS;
			coordsPerVertex = 2;  
	        stride = 4 * coordsPerVertex;
	        vertexCount = FULL_VERTICES.length / coordsPerVertex;
			break;
		}
		floatCount=8;
	}
	
		/**
     * Flips the value of the input in a 1.0 system.
     *
     * @param v The value we wish to flip.
     * @return The value on the opposite side of the 0.5 line.
     */
    private static float flipValue(float v) {
        // Exact only for coordinates that are 0 or 1, which is all the default sets contain: 0
        // maps to 1, and any other value maps to 0.
        if (v == 0) {
            return 1;
        }
        return 0;
    }
	
	public final FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}
	
	public final FloatBuffer getDefaultVertexBuffer(){
		if(type==GlConstants.MATRIX_BOX){
			return CENTERED_VERTEX_BUFFER;	
		}else{		
			return FULL_VERTEX_BUFFER;
		}
	}
	/****
	 * 调整box的宽度和高度, 大于1时不调整
	 * @param width  目标宽度比例
	 * @param height 目标高度比例
	 */
	public final void setVertexScale(float width, float height){
		// Scaling always starts from the full-screen corners, whatever the type. Width 0.5 and
		// height 1 give x from -0.5 to 0.5 and y from -1 to 1. Values of 1 or less, including 0
		// and negatives, are applied as given.
		if(width > 1 || height >1){
			return;
		}
		 float[] vertices =  {FULL_VERTICES[0]* width , FULL_VERTICES[1]* height,
                              FULL_VERTICES[2]* width , FULL_VERTICES[3]* height, 
                              FULL_VERTICES[4]* width , FULL_VERTICES[5]* height,
                              FULL_VERTICES[6]* width , FULL_VERTICES[7]* height };

		vertexBuffer= GlHelper.toFloatBuffer(vertices);
	}
	/**
     * 将图像上下颠倒，只做用于采样顶点
     */
    protected final void setFlipY() {
        // This passes true as the second flag, which inverts the second component of every
        // coordinate pair.
        float[] texCoords = flipTexCoords(this.defaultTexCoords, false, true);
        textureBuffer = GlHelper.toFloatBuffer(texCoords);
    }


    protected final void setFlip(boolean flipVertical, boolean flipHorizontal) {
        // Each call starts again from the defaults, so flips do not accumulate. The first flag
        // inverts the first component of each pair, and the second flag inverts the second.
        float[] coords = flipTexCoords(this.defaultTexCoords, flipVertical, flipHorizontal);
        textureBuffer = GlHelper.toFloatBuffer(coords);
    }

    protected final void resetTexCoords() {
        textureBuffer = GlHelper.toFloatBuffer(defaultTexCoords);
    }

    public final FloatBuffer getTextureBuffer() {
        return textureBuffer;
    }
    
    public final FloatBuffer getDefaultTextureBuffer(){
    	if(type==GlConstants.MATRIX_BOX){
    		return CENTERED_TEX_BUFFER;
    	}else{
    		return FULL_TEX_BUFFER;
    	}
    }

    public final int getVertexCount() {
        return vertexCount;
    }

    public final int getStride() {
        return stride;
    }

    public final int getFloatCount() {
        return floatCount;
    }
    public final int getCoordsPerVertex() {
        return coordsPerVertex;
    }

    private static float[] flipTexCoords(float[] texCoords, boolean flipVertical, boolean flipHorizontal) {
        // With no flag set, the default array itself is returned. Each flip builds a new array, so
        // the static defaults stay intact. For example, flipping the second component of the full
        // set 0,0 1,0 0,1 1,1 gives 0,1 1,1 0,0 1,0, which is the centered set's coordinates.
        float[] newCoords = texCoords;

        if (flipVertical) {
            newCoords = new float[]{ //
                    flipValue(newCoords[0]), newCoords[1], //
                    flipValue(newCoords[2]), newCoords[3], //
                    flipValue(newCoords[4]), newCoords[5], //
                    flipValue(newCoords[6]), newCoords[7], //
            };
        }

        if (flipHorizontal) {
            newCoords = new float[]{ //
                    newCoords[0], flipValue(newCoords[1]), //
                    newCoords[2], flipValue(newCoords[3]), //
                    newCoords[4], flipValue(newCoords[5]), //
                    newCoords[6], flipValue(newCoords[7]), //
            };
        }
        return newCoords;
    }
}
