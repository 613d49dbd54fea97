/*
 * Offscreen render target that joins a width x height RGBA texture and a renderbuffer on one
 * framebuffer object. Rendering goes between bind and unbind. bind selects the FBO, sets the
 * viewport and clears to the stored color; unbind selects the default framebuffer and returns the
 * texture id to sample from. release deletes the three GL objects, after which getTextureId and
 * unbind fail on the null array. Every call needs a current GL context.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

/**
 * 离线渲染用的FBO: 颜色附件是一个2D纹理, 并附带一个renderbuffer.
 */
public final class FrameBuffer3 {
	private int []framebufferId;
	private int []textureId;

	private int width; 
	private int height;

	/**
	 * The default clear color is transparent black; setClearColor must come before bind to take
	 * effect.
	 */
	private float clearRed = 0.0f;
	private float clearGreen = 0.0f;
	private float clearBlue = 0.0f;
	private float clearAlpha = 0.0f;
	private int[] renderbufferId;
	
	/**
	 * Builds the texture, renderbuffer and framebuffer while texture unit 0 is active.
	 */
	protected FrameBuffer3(int w, int h) {//创建一个FBO
		this.width = w;
		this.height = h;
		
		if (framebufferId != null) {
			 GlUtils.glDeleteFramebuffers(1, framebufferId, 0);
			 framebufferId = null;
        }
		if (textureId != null) {
			GlUtils.deleteTextures(1, textureId);
			 textureId = null;
	    }
		if(renderbufferId!=null){
			GlUtils.glDeleteRenderbuffers(1, renderbufferId, 0);
			renderbufferId=null;
		}
		
		framebufferId = new int[1];
		textureId = new int[1];
		renderbufferId= new int[1];
		
		GlUtils.genFramebuffers(this.framebufferId, 0);
		GlUtils.genRenderbuffers(this.renderbufferId);
		
		GlUtils.activeTexture(GLES20.GL_TEXTURE0);
		GlUtils.genTextures(1, textureId, 0);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
		// Storage is allocated without pixel data; clamp and linear filtering set how the texture
		// is sampled at other sizes.
		GlUtils.texImage2D(GLES20.GL_RGBA, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,  GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER , GLES20.GL_LINEAR);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER , GLES20.GL_LINEAR);
		
		GlUtils.bindRenderbuffer(this.renderbufferId[0]);
		GlUtils.renderbufferStorage(this.width,this.height);
		GlUtils.attachRenderbuffer( this.renderbufferId[0]);
		
		GlUtils.bindFramebuffer(this.framebufferId[0]);
		GlUtils.attachTexture( this.textureId[0]);
		
		int status = GlUtils.checkFramebufferStatus();
		// An incomplete framebuffer is only logged, and construction goes on.
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			LSOLog.e(": Failed to set up render buffer with status " +
					status);
		}
		// Resets the texture and framebuffer bindings to 0 so the GL calls that follow do not
		// touch this target.
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtils.bindFramebuffer( 0);
	}

	/**
	 * 与上面相同, 但纹理创建在GL_TEXTURE2单元上.
	 */
	protected FrameBuffer3(int w, int h,byte noUsedValue) {//创建一个FBO
		this.width = w;
		this.height = h;
		
		if (framebufferId != null) {
			 GlUtils.glDeleteFramebuffers(1, framebufferId, 0);
			 framebufferId = null;
        }
		if (textureId != null) {
			GlUtils.deleteTextures(1, textureId);
			 textureId = null;
	    }
		if(renderbufferId!=null){
			GlUtils.glDeleteRenderbuffers(1, renderbufferId, 0);
			renderbufferId=null;
		}
		
		framebufferId = new int[1];
		textureId = new int[1];
		renderbufferId= new int[1];
		
		GlUtils.genFramebuffers(this.framebufferId, 0);
		GlUtils.genRenderbuffers(this.renderbufferId);
		
		// The only difference from the other constructor: unit 2 stays active afterwards, which
		// matters to code that assumes unit 0.
		GlUtils.activeTexture(GLES20.GL_TEXTURE2); 
		GlUtils.genTextures(1, textureId, 0);
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
		GlUtils.texImage2D(GLES20.GL_RGBA, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,  GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER , GLES20.GL_LINEAR);
		GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER , GLES20.GL_LINEAR);
		
		GlUtils.bindRenderbuffer(this.renderbufferId[0]);
		GlUtils.renderbufferStorage(this.width,this.height);
		GlUtils.attachRenderbuffer( this.renderbufferId[0]);
		
		GlUtils.bindFramebuffer(this.framebufferId[0]);
		GlUtils.attachTexture( this.textureId[0]);
		
		int status = GlUtils.checkFramebufferStatus();
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			LSOLog.e(": Failed to set up render buffer with status " +
					status);
		}
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtils.bindFramebuffer( 0);
	}

	/**
	 * Each array is nulled after its delete, so a second call deletes nothing.
	 */
	public final void release() {//释放FBO
		if (framebufferId != null) {
			 GlUtils.glDeleteFramebuffers(1, framebufferId, 0);
			 framebufferId = null;
           }
		
		if(renderbufferId!=null){
			GlUtils.glDeleteRenderbuffers(1, renderbufferId, 0);
			renderbufferId=null;
		}
		
		if (textureId != null) {
			 GlUtils.deleteTextures(1, textureId);
			 textureId = null;
	     }
	}

	public final void setClearColor(float red, float green, float blue, float alpha) {
		clearRed = red;
		clearGreen = green;
		clearBlue  = blue;
		clearAlpha = alpha;
	}

	protected final void bind() {
	    GlUtils.bindFramebuffer(framebufferId[0]);
	    GlViewport.set(width, height);
        GlUtils.clearColor(clearRed, clearGreen, clearBlue, clearAlpha);
	    // The clear erases what the previous bind rendered, so the texture holds only the latest
	    // pass.
	    GlUtils.clear( GLES20.GL_COLOR_BUFFER_BIT |  GLES20.GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Binds the default framebuffer again and returns this FBO's texture.
	 */
	protected final int unbind() {
		GlUtils.bindFramebuffer(0);
		return textureId[0];
	}

	/**
	 * 返回当前framerbuffer对应的2D纹理.
	 * @return
	 */
	protected final int getTextureId(){
		return textureId[0];
	}
	
	/**
	 * Same effect as release.
	 */
	protected final void recycle() {//释放FBO对象
		release();
	}
}
