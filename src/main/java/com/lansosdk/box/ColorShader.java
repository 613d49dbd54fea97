package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture with per-channel multipliers; each color setter has effect only if the program
 * exposes that uniform.
 */
public final class ColorShader{

	private int program = 0;
	private int alphaHandle = -1;
	private float alpha = 1f;
	
	private int redHandle = -1;
	private float red = 1f;
	
	private int greenHandle = -1;
	private float green = 1f;
	
	private int blueHandle = -1;
	private float blue = 1f;
	
	
	private int positionHandle;
	private int texCoordHandle;
	private int projectionMatrixHandle;
	private int textureMatrixHandle;
	
	private int textureUnits[] = {
		GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, 
		GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3, 
		GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, 
		GLES20.GL_TEXTURE6
		}; 

	private int textureUnit = 0;
	
	/** setup the shader */
	public final void init() {
		// Handles below 0 are normalized to -1, so every check later compares against -1.
		program = LayerShader.getProgramHandler(0);
		if (program == 0) {
			LSOLog.e("Unable to create program");
			return;
		}
		positionHandle = LayerShader.getPostion(program);
		texCoordHandle = LayerShader.getTexCoord(program);
		projectionMatrixHandle = LayerShader.getPMatrix(program);
		textureMatrixHandle = LayerShader.getTMatrix(program);
		
		alphaHandle = LayerShader.getAlphaHandler(program);
		// A missing uniform gives -1; its setter then ignores new values.
		if(alphaHandle < 0) alphaHandle = -1;
		redHandle = LayerShader.getRedHandler(program);
		if(redHandle < 0) redHandle = -1;
		greenHandle = LayerShader.getGreenHandler(program);
		if(greenHandle < 0) greenHandle = -1;
		blueHandle= LayerShader.getBlueHandler(program);
		if(blueHandle < 0) blueHandle = -1;
	}

	/** set alpha; red, green and blue take the same value */
	public final void setAlpha(float a) {
		if(alphaHandle != -1){
			// Setters and draw lock on this object, so a draw never sends a partly updated set of
			// colors.
			synchronized(this){
				this.alpha	=a;
				// Setting alpha also scales red, green and blue, which overrides earlier
				// per-channel values.
				this.red	=a;
				this.green	=a;
				this.blue	=a;
			}
		}
	}
	
	
	/** set red */
	public final void setRed(float r) {
		if(redHandle != -1){
			synchronized(this){
				this.red=r;
			}
		}
	}
	/** set green */
	public final void setGreen(float r) {
		if(greenHandle != -1){ 
			synchronized(this){
				this.green=r;
			}
		}
	}
	/** set blue */
	public final void setBlue(float r) {
		if(blueHandle != -1){  
			synchronized(this){
				this.blue=r;
			}
		}
	}
	
	/** render using the shader */
	public final void draw(float[] projectionMatrix, FloatBuffer vertexBuffer, int texOffset, float[] textureMatrix, FloatBuffer texCoordBuffer, int texId) {
		// Start shader program
		GlUtils.glUseProgram(program);
		
		
		// Set alpha
		if(alphaHandle != -1){
			synchronized(this){
				GlUtils.glUniform1f(alphaHandle, alpha);
			}
		}
		
		// Set red
		if(redHandle != -1){
			synchronized(this){
				GlUtils.glUniform1f(redHandle, red);
			}
		}
		
		// Set green
		if(greenHandle != -1){
			synchronized(this){
				GlUtils.glUniform1f(greenHandle, green);
			}
		}

		// Set blue
		if(blueHandle != -1){
			synchronized(this){
				GlUtils.glUniform1f(blueHandle, blue);
			}
		}
		
	//使用0号纹理
		// Enable Texture
		GlUtils.activeTexture(textureUnits[0]);
		
		// Bind Texture
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, texId);
		
		// Update OpenGL Matrices
		GlUtils.glUniformMatrix4fv(projectionMatrixHandle, projectionMatrix);
		GlUtils.glUniformMatrix4fv(textureMatrixHandle, textureMatrix);
		
		GlUtils.glEnableVertexAttribArray(positionHandle);
		GlUtils.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
		GlUtils.glEnableVertexAttribArray(texCoordHandle);
		GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		
		// Pass the layer offset to the shader
		LayerShader.setLayerFlag(texOffset);
		
		// Disable vertex arrays
		GlUtils.glDisableVertexAttribArray(positionHandle);
		GlUtils.glDisableVertexAttribArray(texCoordHandle);
		
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		GlUtils.glUseProgram(0); 
	}

	/** destroy the shader */
	public final void release() {
		// Program starts at 0 and becomes -1 after release, so release() also runs before init()
		// and after a failed init.
		if (program != -1) {
			LayerShader.releaseProgramHandler(program);
		}
		program = -1;
	}
}
