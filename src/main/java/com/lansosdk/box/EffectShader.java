/*
 * Gets a shared program from LayerShader, looks up its attribute and uniform locations once in
 * init, and keeps colour, crop and edge values in fields that the setters change under the
 * object's lock. draw binds the program, uploads the stored values as float uniforms, binds the
 * given texture on unit 0, loads both matrices and the two vertex attributes, passes the layer
 * offset to LayerShader, then unbinds everything. Because the setters and draw lock on this,
 * setters can be called from a thread other than the one that calls draw without a half-changed
 * set being uploaded. init must run with the GL context current and before draw; release hands the
 * program back.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Like ColorShader, with crop-region and edge uniforms; crop values are sent on every draw, edge
 * values only after setCrop marks them dirty.
 */
public final class EffectShader{

	/**
	 * Starts at 0, stays 0 when creation fails, and becomes -1 after release.
	 */
	private int program = 0;
	/**
	 * A value of -1 means the uniform is absent: setAlpha then ignores calls and draw skips all
	 * four colour uploads.
	 */
	private int alphaHandle = -1;
	private float alpha = 1f;
	
	/**
	 * Defaults to 1; setRed ignores calls while redHandle is -1.
	 */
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
	
	
	/**
	 * In draw, handles 1 and 2 only decide whether the crop values are sent; neither receives a
	 * value itself.
	 */
	private int centerHandle1 = -1;
	private int centerHandle2 = -1;
	private int centerHandle3 = -1;
 
	//裁切指定区域的画面handle 
	private int centerHandle4 = -1;  //纹理被处理的左边界.
	private int centerHandle5 = -1;  //纹理被处理的右边界 
	private int centerHandle6 = -1;  //纹理被处理的底边界 
	private int centerHandle7 = -1;  //纹理被处理的上边界
	private int centerHandle8 = -1;  //是否需要处理
	/**
	 * draw always sends a fixed 0 to this handle.
	 */
	private int centerHandle9 = -1;
	
	//纹理的左边界
	private float cropLeft      = 0.05f;
	//纹理的右边界,应该大于cropLeft
	private float cropRight     = 0.95f;
	//纹理的底边界
	private float cropBottom    = 0.05f;
	//纹理的上边界,应该大于cropBottom
	private float cropTop       = 0.95f;
	//crop flag (0/1)
	private float cropAlpha    = 0f;
	/**
	 * Both branches of setCrop reset this to 0, and draw does not send it.
	 */
	private float cropOffset   = 0f;
	
	
	
	//边缘处理的handle
	private int centerHandle10  = -1;
	private int centerHandle11  = -1; 
	private int centerHandle12  = -1;  
	private int centerHandle13  = -1;  //强度
	/**
	 * draw sends a fixed 0 to handles 14 and 15.
	 */
	private int centerHandle14  = -1;
	private int centerHandle15  = -1;
	private int  centerHandle16 = -1;
	
	/**
	 * These go to handles 10, 11 and 12 only on a draw where dirty is set.
	 */
	private float offsetX = 0.02f;
	private float offsetY = 0.01f;
	private float step    = 0.01f;
	private float strength =1f;     //强度
	/**
	 * resetEffect clears extraA and extraB, but draw sends only extraC, to handle 16.
	 */
	private float extraA = 0;      
	private float extraB = 0f;
	private float extraC = 1f;
	/**
	 * Set by an accepted setCrop and by resetEffect, and cleared by draw after the edge upload, so
	 * the edge values go to the GPU once per change rather than on every frame.
	 */
	private boolean dirty = false;   //指示是否需要置入. 
	
	/** setup the shader */
	public final void init() {
		// If this returns 0, the method returns before any lookup, so the colour, crop and edge
		// handles stay at -1 and every setter does nothing.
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
		// Mapping any negative location to -1 lets the setters and draw test against the single
		// value -1.
		if(alphaHandle < 0) alphaHandle = -1;
		
		redHandle = LayerShader.getRedHandler(program);
		if(redHandle < 0) redHandle = -1;
		
		greenHandle = LayerShader.getGreenHandler(program);
		if(greenHandle < 0) greenHandle = -1;
		
		blueHandle= LayerShader.getBlueHandler(program);
		if(blueHandle < 0) blueHandle = -1;
		
		// The crop and edge handles are stored as returned, without the negative-to-minus-one step
		// used for the colour handles.
		centerHandle1 =LayerShader.cen1(program);
		centerHandle2=LayerShader.cen2(program);
		centerHandle3=LayerShader.cen3(program);
		
		centerHandle4=LayerShader.cen4(program);
		centerHandle5=LayerShader.cen5(program);
		centerHandle6=LayerShader.cen6(program);
		centerHandle7=LayerShader.cen7(program);
		centerHandle8=LayerShader.cen8(program);
		centerHandle9=LayerShader.cen9(program);
		
		centerHandle10=LayerShader.cen10(program);
		centerHandle11=LayerShader.cen11(program);
		centerHandle12=LayerShader.cen12(program); 
		centerHandle13=LayerShader.cen13(program); 
		centerHandle14=LayerShader.cen14(program);
		centerHandle15=LayerShader.cen15(program);
		centerHandle16=LayerShader.cen16(program);
	}

	/** set alpha; red, green and blue take the same value */
	public final void setAlpha(float a) {
		// The three channels are overwritten as well, so calling setRed(0.5f) and then
		// setAlpha(0.8f) leaves red at 0.8; any tint must be set after alpha.
		if(alphaHandle != -1){
			synchronized(this){
				this.alpha	=a;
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
	
	protected final void setCrop(float left,float right,float bottom,float top){
		// The region is taken only when both handles exist and the region has positive width and
		// height: setCrop(0.1f,0.9f,0.2f,0.8f) stores it with the flag at 1, while
		// setCrop(0.5f,0.5f,0.2f,0.8f) fails right>left.
		if(centerHandle4 != -1 && centerHandle7 !=-1 && right>left && top>bottom)
		{       
			synchronized(this){
				this.cropLeft   =left;
				this.cropRight  =right;
				this.cropBottom =bottom;
				this.cropTop    =top;
				
				this.cropAlpha  =1;
				this.dirty=true; 
				this.cropOffset=0f;
			}
		}else{
			// A rejected call keeps the old bounds but turns the crop flag off and clears dirty,
			// which drops any pending edge upload from resetEffect.
			this.dirty=false;
			this.cropAlpha  =0f;
			this.cropOffset =0f;
		}
	}
	
	
	
	/**
	 *  取消边缘处理
	 */
	protected final void resetEffect(){
		// Marks dirty so the next draw sends the cleared edge values.
		synchronized(this){
			this.strength=0f;  
			this.extraA=0f;
			this.extraB=0f;
			this.extraC=0f;
			this.dirty=true;
		}
	}
	
	/** render using the shader */
	public final void draw(float[] projectionMatrix, FloatBuffer vertexBuffer, int texOffset, float[] textureMatrix, FloatBuffer texCoordBuffer, int texId) {
		// Start shader program
		GlUtils.glUseProgram(program);
		
		// Set alpha
		if(alphaHandle != -1){
			// All four colour uniforms depend only on the alpha check, and they are read under one
			// lock so they come from the same setter call.
			synchronized(this){
				GlUtils.glUniform1f(alphaHandle, alpha);
				GlUtils.glUniform1f(greenHandle, green);
				GlUtils.glUniform1f(blueHandle, blue);
				GlUtils.glUniform1f(redHandle, red);
			}
		}
		
		//设置裁切区域
		if(centerHandle1 != -1 && centerHandle2 != -1){
			// The bounds are read under the lock so a concurrent setCrop cannot give a mix of old
			// and new edges.
			synchronized(this){
				GlUtils.glUniform1f(this.centerHandle4, cropLeft);
				GlUtils.glUniform1f(centerHandle5, cropRight);
				GlUtils.glUniform1f(centerHandle6, cropBottom);
				GlUtils.glUniform1f(centerHandle7, cropTop);
				GlUtils.glUniform1f(centerHandle8, cropAlpha);
				GlUtils.glUniform1f(centerHandle9, 0f);
			}
		}
		
		//设置自己的边缘处理.
		synchronized(this){
			// dirty is tested and cleared inside one locked block, so a resetEffect change is
			// either uploaded here or left pending, not lost in between.
			if(this.dirty){
				// If handle 12 or 13 is missing, nothing is sent but dirty is still cleared, so
				// the values are not tried again on the next draw.
				if(this.centerHandle12!=-1 && this.centerHandle13!=-1){
					GlUtils.glUniform1f(this.centerHandle12, this.step);
					GlUtils.glUniform1f(this.centerHandle10, this.offsetX);
					GlUtils.glUniform1f(this.centerHandle11, this.offsetY);
					GlUtils.glUniform1f(this.centerHandle13, this.strength);
					GlUtils.glUniform1f(this.centerHandle14, 0f);
					GlUtils.glUniform1f(this.centerHandle15, 0f); 
					GlUtils.glUniform1f(this.centerHandle16, this.extraC);
				} 
				this.dirty=false;
			}
		}
		
	//使用0号纹理
		// Enable Texture
		GlUtils.activeTexture(GLES20.GL_TEXTURE0);
		
		// Bind Texture
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, texId);
		
		// Update OpenGL Matrices
		GlUtils.glUniformMatrix4fv(projectionMatrixHandle, projectionMatrix);
		GlUtils.glUniformMatrix4fv(textureMatrixHandle, textureMatrix);
		
		GlUtils.glEnableVertexAttribArray(positionHandle);
		// Size 2 with stride 8 means tightly packed x,y pairs of 4-byte floats.
		GlUtils.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
		GlUtils.glEnableVertexAttribArray(texCoordHandle);
		GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		
		// Pass the layer offset to the shader
		LayerShader.setLayerFlag(texOffset);
		
		// Disable vertex arrays
		GlUtils.glDisableVertexAttribArray(positionHandle);
		GlUtils.glDisableVertexAttribArray(texCoordHandle); 
		
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		// Texture 0 and program 0 are left bound so GL code that runs later finds no state left
		// behind by this shader.
		GlUtils.glUseProgram(0); 
	}

	/** destroy the shader */
	public final void release() {
		// Because program starts at 0, a release before init, or after init failed, still passes 0
		// to releaseProgramHandler; a second release is skipped by the -1 check.
		if (program != -1) {
			LayerShader.releaseProgramHandler(program);
		}
		program = -1;
	}
}
