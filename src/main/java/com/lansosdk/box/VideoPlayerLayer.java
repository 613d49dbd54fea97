/*
 * A layer that plays a media file through VideoPlayer2 into a GL texture and hands each new frame
 * to the base layer's pipeline. The constructor creates the player and turns looping on. initLayer
 * creates the texture, offscreen FrameBuffer3 and drawer state, then releases any thread waiting
 * in isRenderDisabled. drawLayer starts playback on its first call and draws only once a frame is
 * available. renderOutput stays silent until that first draw has happened. onEnter pauses playback
 * and onExit resumes it, and releaseResources frees the texture, player and framebuffer under the
 * same lock that drawLayer holds.
 */
package com.lansosdk.box;

import android.media.MediaPlayer;

/**
 * 本类是播放器层.
 */
public final class VideoPlayerLayer extends LSOCamLayer {

	/**
	 * readyLock and ready form the handshake between initLayer and isRenderDisabled.
	 */
	private  Object readyLock = new Object();
	private  volatile boolean ready = false;
	private final VertexBuffer texture = new VertexBuffer(
			GlConstants.MATRIX_BOX);

	private FrameBuffer3 frameRenderer=null;
	private GlRenderState renderState=null;
	private int[] textureIds = new int[1];
	private float[] transformMatrix;
	private VideoPlayer2 playerWrapper=null;
	private LayerRenderer drawer=null;
	private boolean prepared=false;
	private boolean initialized=false;
	private float volume=1.0f;
	private boolean wasPlaying=false;
	private int width;
	private int height;
	private long durationUs;
	private boolean rendered=false;
	
	public VideoPlayerLayer(MediaSource info,float volume) 
	{
		super(10);
		this.volume=volume;
		playerWrapper = new VideoPlayer2(info.filePath,volume);
		this.width=info.getWidth();
		this.height=info.getHeight();
		this.durationUs=info.getDurationUs();
		super.setOriginalSource(info.filePath, width, height, durationUs);
		
		// Looping is on by default; setLooping forwards it only when the wrapper has a
		// MediaPlayer.
		setLooping(true); 
		
		drawer = new LayerRenderer(texture);
	}
	/**
	 * Reports whether initLayer has already run.
	 */
	public final boolean ensureColorFilter() {
		return initialized;
	}
	
	@Override
	protected final int initLayer() 
	{
		super.initLayer();
		// Repeated calls return early after the first, although super.initLayer still runs every
		// time.
		if (initialized) {
			return 0;
		}
		playerWrapper.deleteFiles();
		initialized=true;
		
		// A scale type of NONE is replaced with CROP_FILL_COMPOSITION.
		if(scaleType==LSOScaleType.NONE)
			setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
		
		renderState=new GlRenderState();
		transformMatrix=new float[16];
		// The texture must exist and be attached to the player before updateTexture can deliver
		// frames into it.
		textureIds[0]=FBOProgram.createTextureObject();
		playerWrapper.attachTexture(textureIds[0]);
		// The framebuffer matches the composition size, and the drawer covers that whole area,
		// centered at half the width and height.
		frameRenderer=new FrameBuffer3(compWidth,compHeight);
		
		drawer.setScale(1.0f, 1.0f);
		drawer.setSize(compWidth, compHeight);
		drawer.setPosition(compWidth/2.0f, compHeight/2.0f);

		// Wakes a thread blocked in isRenderDisabled; ready must be set inside the lock so the
		// notify is not missed.
		synchronized (readyLock) {
			ready=true;
			readyLock.notify();
		}
		return 0;
	}
	
	public final MediaPlayer getPlayer() 
	{
		if(playerWrapper!=null)
			return playerWrapper.getMediaPlayer();
		else
		     return null;
	}
	
	@Override
	protected final boolean isRenderDisabled() {
		synchronized (readyLock) {
			// Blocks until initLayer has run, unless it already has; an interrupt is swallowed
			// and the wait goes on.
			while (!ready) {
				try {
					readyLock.wait();
				} catch (InterruptedException e) {

				}
			}
		}
		// The loop only exits once ready is true, so this always returns true.
		return ready;
	}

	/*
	 * 播放器已经可以播放了
	 */
	public final boolean isPlayerReady()
	{
		if(playerWrapper!=null && playerWrapper.isFrameAvailable())
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}
	/*
	 * 设置音量
	 */
	@Override
	public final void setAudioVolume(float vol) 
	{
		this.volume=vol;
		// The volume is stored even when the player has already been released.
		if(this.playerWrapper!=null)
			playerWrapper.setVolume(vol);
	}
	
	@Override
	public final void setLooping(boolean loop) 
	{
		super.setLooping(loop);
		if(playerWrapper!=null)
		{
			MediaPlayer player=playerWrapper.getMediaPlayer();
			if(player!=null)
			{
				player.setLooping(loop);
			}
		}
	}
	
	/*
	 * 暂停播放,并记录暂停前是否正在播放.
	 */
	@Override
	protected final void onEnter() 
	{
		super.onEnter();
		if(playerWrapper!=null)
		{
			// Remembers whether the player was playing, so that onExit resumes it only in that
			// case.
			wasPlaying= playerWrapper.getMediaPlayer().isPlaying();
			playerWrapper.getMediaPlayer().pause();
		}
		
	}
	
	@Override
	protected final void onExit() 
	{
		super.onExit();
		if(playerWrapper!=null && wasPlaying)
		{
			playerWrapper.getMediaPlayer().start();
		}
	}
	
	@Override
	protected final void onPrepare()
	{
		if(playerWrapper!=null)
		{
			playerWrapper.updateTexture(transformMatrix);
		}	
	}
	
	@Override
	protected final void drawLayer()
	{
		
		synchronized (this) 
		{
			// Playback starts on the first drawLayer call, and prepared keeps it from starting
			// twice.
			if(false==prepared) 
			{
				playerWrapper.startPlayback();
				prepared=true;
			}
			
			// Returning here also skips super.drawLayer for this call.
			if(playerWrapper==null || frameRenderer==null || drawer==null || !playerWrapper.isFrameAvailable())
			{
				return;
			}
			
			// Set on the first drawn frame, which allows renderOutput from then on.
			rendered=true;
			playerWrapper.updateTexture(transformMatrix);
			
			// Draws the player texture into the offscreen framebuffer, rebinds the default
			// framebuffer 0, and passes the framebuffer's texture to the base layer.
			frameRenderer.bind();
			drawer.draw(renderState,textureIds[0], transformMatrix);
			GlUtils.bindFramebuffer(0);
			  
			this.prepareFrameBuffers(frameRenderer.getTextureId());
		}
	    super.drawLayer();
	}
	
	/*
	 * 只有已经渲染过画面后才输出.
	 */
	@Override
	protected final void renderOutput()
	{
		if(rendered)
			super.renderOutput();
	}
	
	@Override
	protected final void releaseResources() 
	{
		super.releaseResources();
		// Holding the same lock as drawLayer keeps resources from being freed while a draw is
		// running; only a texture id above 0 is deleted.
		synchronized (this) 
		{
			if(textureIds[0]>0)
			{
				GlUtils.deleteTextures(1, textureIds);
				textureIds[0]=0;
			}
			if(playerWrapper!=null)
			{
				playerWrapper.release();
				playerWrapper=null;
			}

			if (drawer != null) {
				drawer=null;
			}
			if(frameRenderer!=null)
			{
			   frameRenderer.release();
			   frameRenderer=null;
			}
		}
	}
	
	
}
