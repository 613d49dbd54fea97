/*
 * Builds an offscreen render target of a fixed size: a framebuffer whose colour attachment is an
 * RGBA texture, plus a renderbuffer attachment sized the same. Callers draw into it after
 * bindAndClear and then sample the result through getTextureId; release deletes all three GL
 * objects. Every method issues GL calls, so a GL context must be current.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

/**
 * FrameBufferObject 带颜色纹理和渲染缓冲的FBO.
 */
public final class FrameBufferObject {

	
	private int[] framebufferIds;
	private int[] textureIds;
	private int[] renderbufferIds; 
	
	private int width; 
	private int height; 

	/**
	 * No method changes these four zeros, so bindAndClear always clears to transparent black.
	 */
	private float clearRed = 0; 
	private float clearGreen = 0; 
	private float clearBlue = 0; 
	private  float clearAlpha = 0; 

	/**
	 * 画板.
	 * @param width        画板宽度
	 * @param height       画板高度
	 */
	 protected FrameBufferObject(int width, int height)
	{
		this.width = width;
		this.height = height;

		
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

		this.framebufferIds = new int[1];
		this.textureIds = new int[1];
		this.renderbufferIds = new int[1];

		
		GlUtils.genFramebuffers(framebufferIds, 0);
		
		GlUtils.genRenderbuffers(renderbufferIds);
		
			//使用0号纹理
		GlUtils.activeTexture(GLES20.GL_TEXTURE0);
		GlUtils.genTextures(1, textureIds, 0);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureIds[0] );
		// Passing null allocates width x height storage with no contents; clamp-to-edge and linear
		// filtering keep sampling at the borders from wrapping around.
		GlUtils.texImage2D(GLES20.GL_RGBA, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		
		
			//给当前绑定的renderbuffer创建存储空间
		GlUtils.bindRenderbuffer(renderbufferIds[0]);
		// The renderbuffer uses the same size as the texture, because GLES 2.0 treats attachments
		// of different sizes as an incomplete framebuffer.
		GlUtils.renderbufferStorage(this.width, this.height);
			//renderbuffer
		GlUtils.bindFramebuffer(framebufferIds[0]);
		GlUtils.attachRenderbuffer(renderbufferIds[0]);
		
		
		//framebuffer
		GlUtils.bindFramebuffer(framebufferIds[0]);
		GlUtils.attachTexture(textureIds[0]);

		
		// An incomplete framebuffer is only logged and construction goes on, so the log is the
		// only sign of failure.
		int i = GlUtils.checkFramebufferStatus();
		if (i != GLES20.GL_FRAMEBUFFER_COMPLETE)
		{
			LSOLog.e(": Failed to set up render buffer with status " + i);
		}

		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		// Restoring the default framebuffer sends later drawing to the screen rather than into
		// this target.
		GlUtils.bindFramebuffer(0);
	}
	
	/**
	 * 清除FBO内容
	 */
	protected final void bindAndClear()
	{
		// Only the framebuffer is bound here; the caller must set the viewport to width x height.
		GlUtils.bindFramebuffer(framebufferIds[0]);
		GlUtils.clearColor(clearRed, clearGreen, clearBlue, clearAlpha);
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
		 // Setting the arrays to null makes a second release skip deletion, but getTextureId then
		 // throws NullPointerException.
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
