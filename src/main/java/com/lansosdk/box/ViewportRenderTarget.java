package com.lansosdk.box;

import android.opengl.GLES20;

/**
 * 设置一个画板
 */
public final class ViewportRenderTarget {

	
	private int[] framebufferIds; // holds framebuffer id
	private int[] textureIds; // holds texture id
	private int[] renderbufferIds; // holds render buffer id 
	
	private int width; // viewport width
	private int height; // viewport height

	
	/**
	 * The blue field is not read by bindAndClear, which passes 0 for blue, so the clear color is
	 * opaque yellow.
	 */
	private float clearRed = 1.0f; // default clear red value
	private float clearGreen = 1.0f; // default clear green value
	private float clearBlue = 0.0f; // default clear blue value
	private float clearAlpha = 1.0f; // default clear alpha value
 
	
	/**
	 * 画板.
	 * @param width        画板宽度
	 * @param height       画板高度
	 */
	protected ViewportRenderTarget(int width, int height){
		this.width = width;
		this.height = height;
		
		// Fields are always null in a new object, so these deletes never run.
		if (this.framebufferIds != null) {
			GlUtils.glDeleteFramebuffers(1, this.framebufferIds, 0);
			this.framebufferIds = null;
		}
		
		if (this.textureIds != null) {
			GlUtils.deleteTextures(1, this.textureIds);
			this.textureIds = null;
		}
		
		if (this.renderbufferIds != null) {
			GlUtils.glDeleteRenderbuffers(1, this.renderbufferIds, 0);
			this.renderbufferIds = null;
		}
		
		this.framebufferIds = new int[1];
		this.textureIds = new int[1];
		this.renderbufferIds = new int[1];
		
		GlUtils.genFramebuffers(framebufferIds, 0);
		GlUtils.genRenderbuffers(renderbufferIds);
		
		// Generate one texture pointer and bind it as an OpenGL 2D texture
		//使用0号纹理
		GlUtils.activeTexture(GLES20.GL_TEXTURE0);
		GlUtils.genTextures(1, textureIds, 0);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureIds[0] );
		
		// Allocate the texture storage, clamp to edge with linear filtering
		GlUtils.texImage2D(GLES20.GL_RGBA, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		
		//给当前绑定的renderbuffer创建存储空间
		GlUtils.bindRenderbuffer(renderbufferIds[0]);
		// The renderbuffer is bound before storage is set and attached, since the storage call
		// takes no id.
		GlUtils.renderbufferStorage(this.width, this.height);
		//renderbuffer
		GlUtils.attachRenderbuffer(renderbufferIds[0]);
		//framebuffer
		
		GlUtils.bindFramebuffer(framebufferIds[0]);
		GlUtils.attachTexture(textureIds[0]);
		// A failed completeness check is only logged; the object is still usable in name only.
		int i = GlUtils.checkFramebufferStatus();
		if (i != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			LSOLog.e(": Failed to set up render buffer with status " + i);
		}
		// Restore default bindings
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtils.bindFramebuffer(0);
	}
	
	/**
	 * 清除缓冲区
	 */
	protected final void bindAndClear() {
		// The viewport is set first so drawing matches this target's size rather than the previous
		// one.
		GlViewport.set(width, height);
		//改回0号缓冲区.
		GlUtils.bindFramebuffer(0);
		//绑定本画板的缓冲区
		GlUtils.bindFramebuffer(framebufferIds[0]);
		
		// Blue is hard-coded to 0 here, so clearBlue has no effect.
		GlUtils.clearColor(clearRed, clearGreen, 0.0f, clearAlpha);
		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}
	/**
	 * * 返回纹理ID
	 * @return 纹理ID
	 */
	protected final int getTextureId()
	{
		return textureIds[0];
	}
	
    /**
     * 清除所有
     * */
	protected final void release(){
		 // Deleting and nulling the ids makes repeated release calls harmless.
		 if (this.framebufferIds != null)
			{
				GlUtils.glDeleteFramebuffers(1, this.framebufferIds, 0);
				this.framebufferIds = null;
			}

			if (this.textureIds != null)
			{
				GlUtils.deleteTextures(1, this.textureIds);
				this.textureIds = null;
			}

			if (this.renderbufferIds != null)
			{
				GlUtils.glDeleteRenderbuffers(1, this.renderbufferIds, 0);
				this.renderbufferIds = null;
			}

	}
		
}
