/*
 * Copies the filter's second input buffer into its existing second input texture on texture unit
 * 6, keeping the texture id. It does nothing while inputBuffer2 is null, and it needs a current GL
 * context.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

import com.lansosdk.box.GlUtils;

//把缓冲区的数据上传到第二个输入纹理.
final class TextureUploadTask implements Runnable {

	private int width;
	private int height;

	  TextureUploadTask(LanSongTwoInputFilter fil,int width,int height)
	  {
		this.filter=fil;
		this.width=width;
		this.height=height;
	}

	 private LanSongTwoInputFilter filter;
     @Override
   public final void run() {
       if (filter.inputBuffer2 != null) {
           GlUtils.activeTexture(GLES20.GL_TEXTURE6);
           GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, filter.inputTexture2);
           // Luminance with unsigned bytes uses one byte per pixel, so inputBuffer2 must hold at
           // least width*height bytes; a 640x480 frame needs 307200.
           GlUtils.texImage2D(GLES20.GL_LUMINANCE, width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, filter.inputBuffer2);
       }
   }

}
