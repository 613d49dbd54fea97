package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

import com.lansosdk.box.GlHelper;
import com.lansosdk.box.GlUtils;

/**
 * Runnable meant to run on the GL thread. It replaces filter.inputTexture2 with whatever
 * loadTextureFromBuffer returns and passes the old id in, so the id may change after each run.
 */
final class TextureRefreshTask implements Runnable {

	private int width;
	private int height;

	TextureRefreshTask(LanSongTwoInputFilter fil,int width,int height) {
		this.filter=fil;
		this.width=width;
		this.height=height;
	}

	private LanSongTwoInputFilter filter;
   @Override
public final void run() {
        if (filter.inputBuffer2 != null) {
            // This must select the same texture unit as TextureUploadTask, or the two tasks would
            // write to different units.
            GlUtils.activeTexture(GLES20.GL_TEXTURE6);
            filter.inputTexture2 = GlHelper.loadTextureFromBuffer(filter.inputBuffer2, width, height, filter.inputTexture2);
        }
    }

}
