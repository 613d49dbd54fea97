/*
 * Renders a video file into an offscreen framebuffer, one frame at a time, for preview. The
 * constructor builds a VideoSurfacePlayer and a LayerRenderer. init runs from the first
 * renderFrame: it creates the texture, binds it to the player and sizes the framebuffer to the
 * video. Each renderFrame keeps the player in step with the requested time, latches the newest
 * decoded frame into the texture and draws it into the framebuffer. It returns that framebuffer's
 * texture id.
 */
package com.lansosdk.box;

import android.content.Context;

public final class PreviewRenderer {

	private final VertexBuffer geometry = new VertexBuffer(GlConstants.MATRIX_BOX);
	private int textureId[] = new int[1];
	private float[] transformMatrix;

	private FrameBuffer3 framebuffer = null;
	private GlRenderState renderState = null;
	private VideoSurfacePlayer player = null;
	private LayerRenderer transformer = null;
	
	private MediaSource media;
	private int width;
	private int height;
	
	private boolean initialized = false;
	/**
	 * -1 means nothing has been rendered yet, so the pause check cannot match on the first call.
	 */
	private long lastPosition = -1L;

	
	public PreviewRenderer(Context context,MediaSource file) {
		media = file;
		player = new VideoSurfacePlayer(context,file);
		transformer = new LayerRenderer(geometry);
	}

	public final int init() {
		renderState = new GlRenderState();
		transformMatrix= new float[16];
		
		textureId[0] = FBOProgram.createTextureObject();
		player.bindTexture(textureId[0]);

		width = media.getWidth();
		height = media.getHeight();
		
		framebuffer = new FrameBuffer3( width, height);

		transformer.setScale(1.0f,1.0f);
		// Centring at half the width and height, at full size, makes the layer cover the whole
		// framebuffer.
		transformer.setPosition(width/2.0f, height/2.0f);
		transformer.setSize(width,height);
		
		return 0;
	}

	public final int renderFrame(long timeUs) {
		
		if (framebuffer == null)
			init();
			
		// A repeated time means the caller paused, so the last rendered texture is returned
		// without drawing.
		if (timeUs == lastPosition && lastPosition >= 0L) {
			/** 视频暂停的时候, timeUs是相同的, 不调整位置, 只暂停播放。 ***/
			player.pause();
			return framebuffer.getTextureId();
		}
		lastPosition = timeUs;

		// On the first render, deleteFiles starts playback.
		if (initialized == false) {
			player.deleteFiles();
			initialized = true;
		}
		
		if (player.isStopped() ) {
			
			// Seeks only when the request is behind the player or at least one second ahead.
			// Example: with the player at 2000000 us, a request for 3500000 us seeks, while
			// 2400000 us just resumes.
			if( timeUs<player.getPosition() || timeUs>= player.getPosition()+1000000L){
				LSOLog.d("json body preview player seek to :"+timeUs);
				player.seekTo(timeUs);
			}
			player.deleteFiles();
		}
		
		GlViewport.set( width,height);
		
		framebuffer.bind();
		player.updateTexture(transformMatrix);

		transformer.draw(renderState, textureId[0], transformMatrix);
		
		// Unbinds the program so later GL code starts with no program bound.
		GlUtils.glUseProgram(0);
		
		return framebuffer.getTextureId();
	}

	/**** 释放纹理, 播放器和帧缓冲  *****/
	public final void release() {
		// A texture id above 0 means init created it. Zeroing it makes a second release skip the
		// delete.
		if (textureId[0] > 0) {
			GlUtils.deleteTextures(1, textureId);
			textureId[0] = 0;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		if (transformer != null) {
			transformer = null;
		}
		if (framebuffer != null) {
			framebuffer.release();
			framebuffer = null;
		}
	}

}
