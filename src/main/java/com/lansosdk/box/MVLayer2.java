/*
 * Plays an LSOMvAsset2 as a draw-pad layer, with optional audio through a PcmAudioPlayer, by
 * choosing frames by wall-clock position rather than by frame index. canDraw computes the position
 * as wall time since its first tick minus paused time. At most once per frame interval,
 * renderFrame reads the frame for that position into an RGBA buffer and loads it into a GL
 * texture. Past the asset duration the end mode wraps the position (re-seeking audio once per new
 * loop), hides the layer or stops it. pause and resume keep paused time out of the position and
 * pause or resume the audio.
 */
package com.lansosdk.box;

import android.view.View;

import java.nio.ByteBuffer;

public class MVLayer2 extends Layer{

	private LSOMvAsset2 asset;
	private PcmAudioPlayer audioPlayer;
	private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
	private ShaderLayerRenderer colorFilter;

	private final Object frameLock = new Object();
	
	/**
	 * Wall-clock values in microseconds: start of playback, moment of the current pause, and total
	 * paused time.
	 */
	private long startWallTime = 0;
	private long pauseWallTime = 0;
	private long  pausedDuration = 0;
	
	
	private int textureId = -1;
	private float[] matrix = new float[16];
	
	private ByteBuffer frameBuffer=null;
	
	private volatile boolean initialized = false;
	
	private MVLayerENDMode endMode;
	private long frameInterval =0;
	private long durationUs;
	
	private boolean paused;
    private boolean ended = false;
    private boolean enabled = true;
    private boolean finished=false;
    
    /**
     * Playback position of the last frame read; a read happens again only once the position moves
     * more than frameInterval past it.
     */
    private long lastFrameTime;
    /**
     * Loop count at which audio was last re-sought, so the re-seek happens once per loop.
     */
    private long loopIndex = 0;
    
	public MVLayer2(LSOMvAsset2 assets,int padWidth, int padHeight,DrawPadUpdateMode updateMode) throws Exception {
		super(padWidth, padHeight, null, updateMode);
		endMode = MVLayerENDMode.LOOP;
		transform = new LayerRenderer(vertexBuffer);
		
		this.asset =assets;
		
		if(assets!=null){
			this.frameInterval =assets.getFrameDurationUs();
			this.layerWidth=assets.width;
			this.layerHeight=assets.height;
			this.durationUs = assets.getDurationUs();
			this.frameBuffer=ByteBuffer.allocate(this.layerWidth*this.layerHeight*4);
			reservedIntC =assets.width;
		    reservedIntD =assets.height;
			
			// An audio player is built only when the asset reports audio; otherwise every audio
			// call below is skipped.
			if(assets.hasAudio()){
				  this.audioPlayer =new PcmAudioPlayer( assets.getAudioPath(),assets.getDurationUs());
				  // The player thread is started right after the player is built, paused.
				  this.audioPlayer.start();
			}else{
				this.audioPlayer=null;
			}
		}
	}

	@Override
	protected final int prepare() {
		super.prepare();
		
		if (this.layerWidth > 0 && this.layerHeight > 0) {
			colorFilter = new ShaderLayerRenderer();

			transform.reset();

			if (this.padWidth > 0 && this.padHeight > 0) {
				MatrixUtils.setOrthographic(matrix, 0f, this.padWidth, 0f, this.padHeight);
				transform.setSize(this.layerWidth, this.layerHeight);
				transform.setPosition(this.padWidth / 2f, this.padHeight / 2f);
			}
		}
      
		applyPendingSettings();

		synchronized (this.frameLock) {
			this.initialized = true;
			this.frameLock.notify();
		}
		return 0;
	}
	@Override
	protected final boolean isReady() {
		synchronized (this.frameLock) {
			if (!this.initialized) {
				try {
					this.frameLock.wait(500);
				} catch (Exception e) {
					LSOLog.e("mv layer  init timeout...");
				}
			}
		}
		return this.initialized;
	}
	@Override
    public void setScale(float scale)
    {
        if (this.transform != null)
        {
            float scaledW = this.layerWidth * scale;
            float scaledH = this.layerHeight * scale;

            this.transform.setScale(scaledW, scaledH);
        }
    }
	
	private void renderFrame(long t) {
	
		// The texture is replaced only when readFrame returns true; otherwise the previous frame
		// stays on screen.
		if (this.asset.readFrame(t, this. frameBuffer.array())) {
			this.textureId=GlHelper.loadTextureFromBuffer(this.frameBuffer,this.layerWidth,this.layerHeight,this.textureId);
        }  
    }
	public void setEndMode(MVLayerENDMode mode)
    {
        synchronized(this) {
            endMode     = mode;
            ended = false;
        }
    }

    public void setLooping(boolean looping)
    {
        synchronized(this) {
        	if (looping) {
                endMode     = MVLayerENDMode.LOOP;
                ended = false;
            }else {
                endMode     = MVLayerENDMode.INVISIBLE;
                ended = false;
            }
        }
    }
	@Override
	protected final boolean canDraw() {
       // Returns true on every path; the early return skips all frame and audio work.
       if(finished==true|| ended || paused ||isShownNow() ==false || this.asset==null) {
        	return true;
        }
        
        // 检查是否到下一帧时间
        long currentFrame;
        // The first tick starts the wall clock at position 0, which forces an immediate frame
        // read.
        if (startWallTime == 0) {
        	startWallTime = System.currentTimeMillis() * 1000;
        	pausedDuration = 0;
        	pauseWallTime = 0;
        	currentFrame = 0;
        } else {
        	currentFrame = System.currentTimeMillis() * 1000 - startWallTime - pausedDuration;
        }
        
        // Example: frameInterval 40,000, lastFrameTime 80,000, position 121,000 gives a gap of
        // 41,000, so a frame is read.
        if (currentFrame == 0 || (currentFrame - lastFrameTime > frameInterval)) {
        	lastFrameTime = currentFrame;
        	// Whenever the player is not playing at a read, audio is sought to the current
        	// position and resumed.
        	if(this.audioPlayer!=null){
	             if(this.audioPlayer.isPlaying()==false){
	            	 this.audioPlayer.seek(currentFrame);
	            	 this.audioPlayer.resume();
	             }
	        }
            if (currentFrame >= durationUs) {
                if (endMode == MVLayerENDMode.LOOP) {
                	// Example: durationUs 5,000,000 and position 12,300,000 give loop 2 and a
                	// wrapped position of 2,300,000.
                	long loop = currentFrame / durationUs;
                	while (currentFrame >= durationUs) {
                		currentFrame -= durationUs;
                    }
                	renderFrame(currentFrame);
                	if(this.audioPlayer!=null && loop != loopIndex){
                	    loopIndex = loop;
            	        this.audioPlayer.seek(currentFrame);
            	        this.audioPlayer.resume();
            	    }
                } else if (endMode == MVLayerENDMode.INVISIBLE) {
                    // The position is not wrapped here, so every later tick takes this branch
                    // again.
                    setVisibility(View.INVISIBLE);
                } else {
                    ended = true;
                }
            } else {
               renderFrame(currentFrame);
            }
        }    
        return true;
    }
	
	@Override
	protected final void applyAnimations() {
		 super.applyAnimations(); 
	}
	
	@Override
	protected final void drawContent() {
		if (enabled==false ||isReleased() == true  || textureId == -1) {
            LSOLog.w("mv layer  draw error. id:"+textureId);
           return;
        }
        // 按图层的显示条件决定是否绘制
        if (consumeRedrawRequest()) {
            if (isVisibleInPreview()) {
                transform.draw(colorFilter, matrix, this.textureId);
            }
        } else if (isVisibleInEncode()) {
            transform.draw(colorFilter, matrix, this.textureId);
        }
	}
	
	  @Override
	protected final boolean shouldDrawFrame() {
	     return true;
	    }
	
	  
    public void pause() {
		synchronized (this) { 
		    this.paused = true;
		    this.pauseWallTime = System.currentTimeMillis() * 1000;
		    // Audio is paused together with the video clock so both resume from the same point.
		    if (audioPlayer != null) {
	            audioPlayer.pause();
	        }
		}
	}
	public boolean isPlaying() {
		 synchronized (this) { 
			 return !paused; 
		 }
	}
	public void resume() {
		synchronized (this) { 
			this.paused = false;
			// The paused span is added to pausedDuration, so the wall-clock position resumes where
			// it stopped.
			if (pauseWallTime != 0) {
				long pauseDuration = (System.currentTimeMillis() * 1000) - pauseWallTime;
		         pausedDuration += pauseDuration;
		         pauseWallTime = 0;
			}
			if (audioPlayer != null) {
                audioPlayer.resume();
            }
		}
	}
	 @Override
	 protected final void markDeletedFromPad(){
		 // Makes isReleased return true, which stops drawContent from drawing.
		 this.finished=true;
	 }
	 @Override
	 protected final boolean isReleased(){
		 return finished;
	 }
	 
	@Override
	protected final void updateFilters() {
	  super.updateFilters();
	}
	
	@Override
	protected final void release() {
		super.release();
		if (colorFilter != null) {
			colorFilter.release();
			colorFilter = null;
		}
		// Nulling audioPlayer makes a second release call skip it.
		if(audioPlayer!=null){
			audioPlayer.release();
			audioPlayer=null;
		}
	}
}
