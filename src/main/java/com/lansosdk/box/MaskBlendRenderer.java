/*
 * Runs a source texture through a mask-blend filter into an offscreen framebuffer and returns that
 * framebuffer's colour texture for later passes. The framebuffer, its RGBA texture and a
 * renderbuffer are built on first use at the requested size and rebuilt when the size changes. The
 * shader program either comes from LayerShader.vf1 and is handed to a filter that is not yet
 * initialised, or is the program the filter already holds. All calls need a current GL context,
 * and release deletes the program and framebuffer objects and destroys the filter.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;

import java.nio.FloatBuffer;

/**
 * 自定义混合的渲染器.
 *
 */
public final class MaskBlendRenderer {
	/**
	 * Corner positions in clip space as (x, y) pairs, in the order bottom-left, bottom-right,
	 * top-left, top-right.
	 */
	private static final float[] VERTEX_COORDS = { // vertices
			-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, };
	/**
	 * Matches VERTEX_COORDS corner for corner, so vertex (-1,-1) samples texel (0,0) and vertex
	 * (1,1) samples (1,1).
	 */
	private static final float[] TEXTURE_COORDS = { // texture coords
			0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, };
	private static final FloatBuffer VERTEX_BUFFER = GlHelper.toFloatBuffer(VERTEX_COORDS);
	private static final FloatBuffer TEXTURE_BUFFER = GlHelper.toFloatBuffer(TEXTURE_COORDS);
	

	/**
	 * -1 means no program is held, and release deletes a program only when the value differs from
	 * -1.
	 */
	private int programId = -1;

	/** GL相关 **/
	private int positionHandle;
	private int texCoordHandle;
	
	
	
	/**
	 * Single-element arrays of GL object names, where null means not allocated; textureIds[0] is
	 * the colour attachment that renderBitmapToTexture returns.
	 */
	private int[] frameBufferIds;
	private int[] textureIds;
	private int[] renderBufferIds;
	/**
	 * Size of the current framebuffer; a request with a different size makes renderBitmapToTexture
	 * rebuild it.
	 */
	private int width;
	private int height;
	private int coordsPerVertex;
	private int vertexStride; // 步长
	private int vertexCount;
	private int  texCoordStride;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	
	private LanSongMaskBlendFilter maskBlendFilter=null;
	private boolean initialized=false;
	public MaskBlendRenderer() {

		maskBlendFilter=new LanSongMaskBlendFilter();
		texCoordBuffer = TEXTURE_BUFFER;
		vertexBuffer = VERTEX_BUFFER;
        coordsPerVertex=2;
		// Byte stride per vertex: 2 floats × 4 bytes = 8.
		vertexStride = coordsPerVertex << 2; // 4 bytes per float
		// 8 floats / 2 per vertex = 4 vertices.
		vertexCount = VERTEX_COORDS.length / coordsPerVertex;
		texCoordStride = 8;
		initialized=false;
	}

	/**
	 * Does nothing until initFrameBuffer has run; each name is nulled after deletion, so a second
	 * call deletes nothing.
	 */
	private void   releaseFrameBuffer(){
		if(initialized==false){
			return;
		}
		if (frameBufferIds != null) {
			GlUtils.glDeleteFramebuffers(1,frameBufferIds,0);
			frameBufferIds = null;
		}
		if (textureIds != null) {
			GlUtils.deleteTextures(1, textureIds);
			textureIds = null;
		}
		if (renderBufferIds != null) {
			GlUtils.glDeleteRenderbuffers(1,renderBufferIds,0);
			renderBufferIds = null;
		}
		initialized=false;
	}
	/**
	 * Returns srcTextureId unchanged when the filter is disabled; otherwise returns this
	 * renderer's single output texture, which the next call draws over again.
	 */
	protected final int  renderBitmapToTexture(int srcTextureId,int width,int height,Bitmap bmp){
		if(maskBlendFilter!=null  && maskBlendFilter.disableFilter){
			return srcTextureId;
		}
		
		// A size change, for example 1280x720 to 720x1280, frees the old objects so that the check
		// below reallocates them at the new size.
		if(this.height!=height || this.width!=width){
			this.width=width;
			this.height=height;
			
			releaseFrameBuffer();
		}
		
		if(initialized==false){
			initFrameBuffer(this.width, this.height);
		}
		
		// A null bitmap leaves whatever mask the filter already holds on the GPU.
		if(bmp !=null){
			maskBlendFilter.setBitmapOnGPU(bmp, false);
		}
		
		GlUtils.bindFramebuffer(frameBufferIds[0]);
		GlViewport.set(this.width, this.height);
		
		FloatBuffer positionBuffer= VERTEX_BUFFER;
        int drawVertexCount=vertexCount;
        int positionComponents=this.coordsPerVertex;
        int positionStride=vertexStride;
        FloatBuffer textureCoordBuffer=texCoordBuffer;
        int textureCoordStride=texCoordStride;
        
		// The program is bound first, so the filter's queued draw tasks and the attribute pointers
		// below act on it.
		GlUtils.glUseProgram(programId);

		if (maskBlendFilter != null) {
			maskBlendFilter.runDrawTasks();
		}

		GlUtils.activeTexture(GLES20.GL_TEXTURE0);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, srcTextureId);
		GlUtils.glEnableVertexAttribArray(positionHandle);
		
		GlUtils.glVertexAttribPointer(positionHandle, positionComponents,
				GLES20.GL_FLOAT, false, positionStride, positionBuffer);
		GlUtils.glEnableVertexAttribArray(texCoordHandle);
		// Two components with an 8-byte stride match each two-float texture coordinate pair;
		// keep the stride and buffer in step if this changes.
		GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT,
				false, textureCoordStride, textureCoordBuffer);
		
		// The output size is sent again on every call, just before the filter's pre-draw hook.
		if (maskBlendFilter != null) {
			maskBlendFilter.onOutputSizeChanged(this.width,this.height);
			maskBlendFilter.onDrawArraysPre();
		}
		LayerShader.setLayerFlag( drawVertexCount );
		
		if (maskBlendFilter != null) {
			maskBlendFilter.onDrawArraysAfter();
		}
		
		// Restores default bindings so that later passes start clean and draw to the default
		// framebuffer.
		GlUtils.glDisableVertexAttribArray(positionHandle);
		GlUtils.glDisableVertexAttribArray(texCoordHandle);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtils.glUseProgram( 0);
		
		
		GlUtils.bindFramebuffer(0);
		return  textureIds[0];
	}
	
	
	
    /**
     * Program handles are fetched only while the filter is enabled. Any old objects are then
     * deleted, and a new framebuffer is built with a width×height RGBA texture that has no initial
     * data, plus a renderbuffer attached by setupFramebuffer.
     */
    private void  initFrameBuffer(int width ,int height){
    	
    	if(maskBlendFilter.disableFilter==false){
    		if(maskBlendFilter.isInited()==false){
    			this.programId=LayerShader.vf1();
    			maskBlendFilter.init(programId);
    			maskBlendFilter.onOutputSizeChanged(this.width,this.height);
    		}else{
    			this.programId=maskBlendFilter.getProgram();
    		}
    		
    		// These attribute names must match the ones declared in the filter's shader, or the
    		// locations come back invalid.
    		positionHandle = GlUtils.getAttribLocation(programId, "position");
    		texCoordHandle = GlUtils.getAttribLocation(programId,"inputTextureCoordinate");
    	}
    	if (frameBufferIds != null) {
			GlUtils.glDeleteFramebuffers(1,frameBufferIds,0);
			frameBufferIds = null;
		}
		if (textureIds != null) {
			GlUtils.deleteTextures(1, textureIds);
			textureIds = null;
		}
		if (renderBufferIds != null) {
			GlUtils.glDeleteRenderbuffers(1,renderBufferIds,0);
			renderBufferIds = null;
		}
    	
       	frameBufferIds = new int[1];
    	textureIds = new int[1];
    	renderBufferIds = new int[1];

    	GlUtils.genFramebuffers(frameBufferIds,0);
    	GlUtils.genRenderbuffers( renderBufferIds);
        GlUtils.genTextures(1,textureIds,0);

        GlUtils.bindFramebuffer(frameBufferIds[0]);
        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GlUtils.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, null);
		
		GlUtils.setupFramebuffer(width, height, textureIds[0], renderBufferIds[0]);
		
		initialized=true;
    }
    /**
     * Deletes the program only if one is held, then the framebuffer objects, then destroys the
     * filter and drops the reference to it.
     */
    protected final void release() {
		if (programId != -1) {
			GlUtils.glDeleteProgram(programId);
			this.programId = -1;
		}
		
		releaseFrameBuffer();
		
		if(maskBlendFilter!=null){
			maskBlendFilter.onDestroy();
		}
		maskBlendFilter=null;
		
	}
}
