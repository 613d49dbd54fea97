/*
 * Applies a mask effect in two steps per frame. drawFrame asks TenLineManager for a mask texture
 * from the input. processFrame then draws the input through a FilterOptions chain into its own
 * framebuffer using that mask. While disabled, drawFrame resets the mask to -1 and processFrame
 * returns the input texture unchanged.
 */
package com.lansosdk.box;

import com.lansosdk.box.gles.FilterOptions;
import com.lansosdk.box.gles.GlFilterChain;
import com.lansosdk.box.gles.GlRenderMode;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用来控制一个Shader,如果没有启用,则不会启动. 
 */
public final class ShaderEffectController {
	private GlFilterChain  glProgram;
	private FrameBuffer3  encoder =null;

	private AtomicBoolean flipped =new AtomicBoolean(false);
	private AtomicBoolean dirty =new AtomicBoolean(false);
	
	private int textureId = -1;
	private AtomicBoolean enabled = new AtomicBoolean(false);

	public final void setEnabled(boolean en){
		enabled.set(en);
	}
	/**
	 * 开启, 并置脏,准备绘制
	 * @param flippedEnable
	 */
	public final void enable(boolean flippedEnable){
		enabled.set(true);
		dirty.set(true);
		flipped.set(flippedEnable);
	}
	
	
	protected final void drawFrame(int texture,float[] texMatrix,int w,int h){
		if(enabled.get()==false){
			textureId=-1;
			return;
		}

		try {
			
			// The dirty flag set by enable switches TenLineManager to fine or classic mode once,
			// before the next segment call.
			if(dirty.get()){
				dirty.set(false);
				
				if(flipped.get()){
					TenLineManager.useFineMode();
				}else{
					TenLineManager.useClassicMode();
				}
			}
			textureId=TenLineManager.segment(true, texture, texMatrix, w, h);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int processFrame(int texture,int w,int h){
		if(enabled.get() && textureId !=-1){
			try {
				// The chain and framebuffer are created on the first processed frame and keep that
				// first w and h.
				if (this.glProgram == null) {
					glProgram = new GlFilterChain(new FilterOptions());
					encoder = new FrameBuffer3(w ,h);
				}
				
				((FilterOptions) glProgram.getFilter()).setMaskTexture(textureId);
				
				encoder.bind();
				if (glProgram != null) {
					glProgram.drawFrame(GlRenderMode.TEXTURE_2D, texture, GlHelper.IDENTITY_MATRIX);
				}
				
				// Rebinds the default framebuffer so later drawing does not land in the effect's
				// target.
				GlUtils.bindFramebuffer(0);
				
				return encoder.getTextureId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		return texture;
	}
	
	public final void release(){
		enabled.set(false);
		TenLineManager.release();
		
		if(glProgram !=null){
			glProgram.release();
			glProgram = null;
		}
		
		if(encoder !=null){
			encoder.release();
			encoder=null;
		}
		
		textureId=-1;
	}
}
