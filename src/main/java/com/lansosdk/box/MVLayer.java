/*
 * Plays a video and its mask video from a MaskedVideoAsset as a draw-pad layer, decoding frames
 * into an RGBA buffer and uploading them into one GL texture when their time arrives. Two pacing
 * paths exist: releaseFilterChain compares against the pad clock currentTimeUs, and canDraw
 * compares against wall-clock time minus paused time. Both share frameIndex, framePts,
 * frameBaseTime, loopOffset and timeOffset, so a frame decoded by one can be uploaded by the
 * other. pause and resume freeze and account for wall-clock time, drawContent draws the texture
 * according to preview and encode visibility, and release frees the filter and the texture.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MVLayer extends Layer{

	private MaskedVideoAsset asset;
	private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
	private ShaderLayerRenderer colorFilter;

	/**
	 * Pad time of the last upload in releaseFilterChain; -1 makes the next frame upload at once,
	 * and while paused it follows the pad clock.
	 */
	private  long lastUpdateTime = -1;
	/**
	 * Media time matched so far by releaseFilterChain uploads; canDraw resets it to 0 on its first
	 * tick and subtracts it from its targets.
	 */
	private  long timeOffset =0;
	private final Object frameLock = new Object();
	
	/**
	 * -1 means the decoded frame has been uploaded and the next one must be decoded.
	 */
	private long framePts=-1;       // 帧的时戳
	
	/**
	 * Wall-clock time in microseconds, built from milliseconds times 1000, at canDraw's first
	 * upload; 0 means canDraw has not started.
	 */
	private long startWallTime = 0;
	/**
	 * Wall-clock microseconds when pause() ran; 0 means no pause is waiting to be added up by
	 * resume().
	 */
	private long pauseWallTime = 0;
	/**
	 * Total paused wall-clock microseconds, subtracted from elapsed time in canDraw.
	 */
	private long  pausedDuration = 0;
	/**
	 * Sum of the last frame timestamp at each loop restart, added to framePts so targets keep
	 * rising across loops; for example a last timestamp of 4,960,000 puts the new frame 0 at
	 * 4,960,000.
	 */
	private long loopOffset= 0;
	
	private int textureId = -1;
	private float[] matrix = new float[16];
	
	private ByteBuffer frameBuffer=null;
	private int frameIndex;
	
	private volatile boolean initialized = false;
	
	private MVLayerENDMode endMode;
	private long frameInterval =0;
	private long durationUs;
	
	private boolean paused;
    private boolean ended = false;
    private boolean enabled = true;
    /**
     * Timestamp of the most recently decoded frame, added into loopOffset when the layer loops.
     */
    private long frameBaseTime =0;   
    private boolean finished=false;
	public MVLayer(String mp4Path, String mp4MaskPath,int padWidth, int padHeight,DrawPadUpdateMode updateMode) {
		super(padWidth, padHeight, null, updateMode);
		endMode = MVLayerENDMode.LOOP;
		frameIndex=0;
		transform = new LayerRenderer(vertexBuffer);
		try {
	       
			// Any exception is printed and swallowed; if this constructor throws, asset stays null
			// and decoding is skipped on every tick.
			this.asset = new MaskedVideoAsset(mp4Path, mp4MaskPath);
			this.layerWidth=asset.width;
			this.layerHeight=asset.height;
			this.durationUs = asset.getDurationUs();
			this.frameInterval =asset.getFrameDurationUs();
			this.frameBuffer=ByteBuffer.allocate(this.layerWidth*this.layerHeight*4);
			
			// The asset dimensions are also copied into the base-class fields reservedIntC and
			// reservedIntD.
			reservedIntC =asset.width;
		    reservedIntD =asset.height;
	       
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MVLayer(MaskedVideoAsset assets,int padWidth, int padHeight,DrawPadUpdateMode updateMode) {
		super(padWidth, padHeight, null, updateMode);
		endMode = MVLayerENDMode.LOOP;
		frameIndex=0;
		transform = new LayerRenderer(vertexBuffer);
		// A null asset leaves asset, frameBuffer and the sizes from this class unset, so no frame
		// is decoded.
		if(assets!=null){
			this.asset = assets;
			this.layerWidth=asset.width;
			this.layerHeight=asset.height;
			this.durationUs = asset.getDurationUs();
			this.frameInterval =asset.getFrameDurationUs();
			this.frameBuffer=ByteBuffer.allocate(this.layerWidth*this.layerHeight*4);
			reservedIntC =asset.width;
		    reservedIntD =asset.height;
		}
	}
	
	@Override
	protected final int prepare() {
		super.prepare();
		
		if (this.layerWidth > 0 && this.layerHeight > 0) {
			colorFilter = new ShaderLayerRenderer();

			transform.reset();

			// The projection and layer placement are set only for a positive pad size; otherwise
			// matrix stays all zeros.
			if (this.padWidth > 0 && this.padHeight > 0) {
				MatrixUtils.setOrthographic(matrix, 0f, this.padWidth, 0f, this.padHeight);
				transform.setSize(this.layerWidth, this.layerHeight);
				transform.setPosition(this.padWidth / 2f, this.padHeight / 2f);
			}
		}
      
		applyPendingSettings();

	   
		// Setting the flag under frameLock and notifying wakes a thread waiting in isReady before
		// its 500 ms timeout.
		synchronized (this.frameLock) {
			this.initialized = true;
			this.frameLock.notify();
		}
		return 0;
	}
	@Override
	protected final boolean isReady() {
		synchronized (this.frameLock) {
			try {
				if (!this.initialized) this.frameLock.wait(500);
			} catch (Exception e) {
				LSOLog.e("mv layer  init timeout...");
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
	
	public void setEndMode(MVLayerENDMode mode)
    {
        synchronized(this) {
            endMode     = mode;
            ended = false;
        }
    }

    public void setLooping(boolean looping)
    {
        if (looping) {
            synchronized(this) {
                endMode     = MVLayerENDMode.LOOP;
                ended = false;
            }
        }else {
            synchronized(this) {
                endMode     = MVLayerENDMode.INVISIBLE;
                ended = false;
            }
        }
    }
	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected final void releaseFilterChain() {
		// Keeping lastUpdateTime on the pad clock while paused stops the pause span from counting
		// as elapsed time after resume.
		if(paused){
			 lastUpdateTime = currentTimeUs;
			return;
		}
		  if (ended) {
	            return;
	        }
	        if (isShownNow()==false) {
	            return;
	        }
	  
	        // 检查帧是否用完，读取下一帧
	        boolean needNextFrame = (framePts == -1);
	      

	        if (needNextFrame && this.asset != null) {
	            // 解码下一帧
	            if (this.asset.isFrameReady(this.frameIndex)) {
	                if (this.endMode == MVLayerENDMode.LOOP) {
	                    // 循环
	                	this.frameIndex=0;
	                	// The last frame's timestamp is carried into loopOffset before the
	                	// counters restart, so the restarted frame 0 is timed after it.
	                	this.loopOffset += this.frameBaseTime;
	                	this.asset.decodeFrame(this.frameIndex++, this.frameBuffer.array());
		                this.frameBaseTime = this.framePts = 0;
		                
	                } else if (endMode == MVLayerENDMode.INVISIBLE) {
	                    setVisibility(View.INVISIBLE);
	                } else {
	                    ended = true;
	                }
	            } else {
	            	// 解码下一帧到缓冲区（CPU 操作）
	                this.frameBaseTime = this.framePts =  this.asset.decodeFrame(this.frameIndex++, this.frameBuffer.array()).timestamp;
	            }
	        }
	        // 判断是否到了该显示这一帧的时间（GPU 上传）
	        if (this.framePts>= 0) {
	            long targetTime = this.framePts + loopOffset;
	            
	            boolean shouldUpload = false;

	            if (lastUpdateTime == -1) {
		            
	            	lastUpdateTime = currentTimeUs;
	            	// The first upload also clears pause bookkeeping, so earlier pause state does
	            	// not carry into this timeline.
	            	pausedDuration = 0;
	    	        pauseWallTime = 0;
	            	shouldUpload = true;
		        } else {
		        	// Example: framePts 80,000, loopOffset 0, timeOffset 40,000 gives 40,000; a
		        	// gap over frameInterval plus 5 ms is cut to one interval, and over 10 s to 5
		        	// s.
		        	long mediaElapsed = targetTime - this.timeOffset; // 媒体时间差
		            
		            if (mediaElapsed < 0) {
		                mediaElapsed = 0;
		            } else if (mediaElapsed != 0){
			                // 容错：超过10秒按5秒处理，超过帧间隔5毫秒以上按帧间隔处理
			                if (mediaElapsed > 10000000L) {
			                	mediaElapsed = 5000000L;
			                } else if (mediaElapsed > this.frameInterval + 5000) {
			                	mediaElapsed = this.frameInterval;
			                }
			            }
		            long realElapsed = currentTimeUs - lastUpdateTime;  // 实际经过的时间
		            // Uploads when pad time since the last upload passes the media gap or is
		            // within 1 ms of it, then advances timeOffset by that gap.
		            if (realElapsed > mediaElapsed) {
		                shouldUpload = true;
		            	lastUpdateTime = currentTimeUs;
		                this.timeOffset += mediaElapsed ;
		                //时间差很小，当前时间需要上传 
		            }else if (Math.abs(mediaElapsed-realElapsed) < 1000) { 
		                shouldUpload = true;
		            	lastUpdateTime = currentTimeUs;
		                this.timeOffset += mediaElapsed;
		            }
		        }
	           
            // === 上传 GPU ===
            if (shouldUpload) {
            	// uploadTexture creates the texture on the first call and afterwards reuses the
            	// same id.
            	this.textureId=uploadTexture(this.frameBuffer, this.layerWidth, this.layerHeight, this.textureId);
            	this.framePts = -1;
            }
	     }
	}
	
	@Override
	protected final void applyAnimations() {
		 super.applyAnimations(); 
	}
	
	 @Override
	protected final boolean canDraw() {
       // Returns true on every path; the early return skips frame work when finished, ended,
       // paused or hidden.
       if(finished==true|| ended || paused || (isShownNow() ==false) ) {
        	return true;
        }
        
        // 检查帧是否用完，读取下一帧
        boolean needNextFrame = (this.framePts == -1);
      

        if (needNextFrame && this.asset != null) {
            // 解码下一帧
            if (this.asset.isFrameReady(this.frameIndex)) {
            	
                if (this.endMode == MVLayerENDMode.LOOP) {
                    // 循环
                	this.frameIndex=0;
                	this.loopOffset += this.frameBaseTime;
                	this.asset.decodeFrame(this.frameIndex++, this.frameBuffer.array());
	                this.frameBaseTime = this.framePts = 0;
                } else if (endMode == MVLayerENDMode.INVISIBLE) {
                    setVisibility(View.INVISIBLE);
                } else {
                    ended = true;
                }
            } else {
              	// 解码下一帧到缓冲区（CPU 操作）
                this.frameBaseTime = this.framePts =  this.asset.decodeFrame(this.frameIndex++, this.frameBuffer.array()).timestamp;
            }
        }
        // Upload only happens while enabled is true, so a decoded frame stays pending otherwise.
        if (this.framePts>= 0&& enabled) {
            // 判断帧时间,然后显示到屏幕上。
            long targetTime = this.framePts + loopOffset;
            boolean shouldUpload = false;

            // The first frame seen here starts the wall clock and is uploaded immediately.
            if (startWallTime == 0) {
	            
                startWallTime = System.currentTimeMillis() * 1000;
                timeOffset = 0;
                pausedDuration = 0;
	            pauseWallTime = 0;
                shouldUpload = true;
	        } else {
	            // Example: started at 10,000,000, now 10,046,000, no pause gives 46,000; a frame
	            // at 40,000 with timeOffset 0 needs more than 45,000 and uploads.
	            long realElapsed = (System.currentTimeMillis() * 1000) - startWallTime - pausedDuration;
	            long mediaTime = targetTime - this.timeOffset;
	            // timeOffset may also be advanced by releaseFilterChain, which changes this
	            // comparison.
	            if (realElapsed > mediaTime + 5000) {
	                shouldUpload=true;
		        }
	        }
            //提前5毫秒的时间去上传
            // === 上传 GPU ===
            if (shouldUpload) {
            	 this.textureId=uploadTexture(this.frameBuffer, this.layerWidth, this.layerHeight, this.textureId);
            	 this.framePts = -1;
            }
	     }
        return true;
        
    }
	@Override
	protected final void drawContent() {
		if (enabled==false ||isReleased() == true  || textureId == -1) {
            LSOLog.e("mv layer  draw error. id:"+textureId);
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
	     // Returns true unconditionally.
	     return true;
	    }
	
	  
    public void pause() {
		synchronized (this) { 
		    this.paused = true;
		    // Recorded in microseconds at millisecond resolution to match startWallTime and
		    // canDraw.
		    this.pauseWallTime = System.currentTimeMillis() * 1000;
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
			 // Adds the paused span, for example pause at 5,000,000 and resume at 7,000,000 adds
			 // 2,000,000; resume without a pause adds nothing.
			 if (pauseWallTime != 0) {
				 long pauseDuration = (System.currentTimeMillis() * 1000) - pauseWallTime;
		         pausedDuration += pauseDuration;
		         pauseWallTime = 0;
			 }
		}
	}
	 @Override
	 protected final void markDeletedFromPad(){
		 synchronized (this) {
			 // Makes isReleased return true, which stops drawContent from drawing.
			 finished=true;
		}
	 }
	 @Override
	 protected final boolean isReleased(){
		 return finished;
	 }
	 
	@Override
	protected final void updateFilters() {
	  super.updateFilters();
	}
	
	/**
	 * With currentTexId -1 it creates, configures and fills a new texture; otherwise it overwrites
	 * the bound texture, so width and height must match the first upload.
	 */
	private static int uploadTexture(Buffer buffer,int width,int height, int currentTexId) {
        int[] tex = new int[1];
        if (currentTexId == -1) {
            GlUtils.genTextures(1, tex, 0);
            GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            GlUtils.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        } else {
        	GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, currentTexId);
        	GlUtils.texSubImage2D(width, height, GLES20.GL_UNSIGNED_BYTE, buffer);
            tex[0] = currentTexId;
        }
        return tex[0];
    }
	
	
	@Override
	public void setRedPercent(float percent) {
		if(colorFilter!=null){
			 // Clamped to 0..1, for example -0.2 becomes 0.0; ignored before prepare because
			 // colorFilter is null.
			 if(percent > 1.0f) percent = 1.0f;
		     if(percent < 0.0f) percent = 0.0f;
			colorFilter.setRed(percent);
		}
	}
	@Override
	public void setGreenPercent(float percent) {
		if(colorFilter!=null){
			 if(percent > 1.0f) percent = 1.0f;
		     if(percent < 0.0f) percent = 0.0f;
			colorFilter.setGreen(percent);
		}
	}
	@Override
	public void setBluePercent(float percent) {
		if(colorFilter!=null){
			 if(percent > 1.0f) percent = 1.0f;
		     if(percent < 0.0f) percent = 0.0f;
			colorFilter.setBlue(percent);
		}
	}
	@Override
	public void setAlphaPercent(float percent) {
		if(colorFilter!=null){
			 if(percent > 1.0f) percent = 1.0f;
		     if(percent < 0.0f) percent = 0.0f;
			colorFilter.setOpacity(percent);
		}
	}
	@Override
	public void setRGBAPercent(float percent){
		if(colorFilter!=null){
			 if(percent > 1.0f) percent = 1.0f;
		     if(percent < 0.0f) percent = 0.0f;
		    // The same clamped value is applied to all four channels.
		    colorFilter.setRed(percent);
		    colorFilter.setGreen(percent);
		    colorFilter.setBlue(percent);
		    colorFilter.setOpacity(percent);   
		}
	}
	
	@Override
	public void setVisibleCircle(float radiusPercent,PointF centerPointPercent){
		if(colorFilter!=null){
			colorFilter.setCircle(radiusPercent, centerPointPercent);
		}
	}
	@Override
	public void setVisibleCircleBorder( float radius, float smoothness ,float lineWidth, float lineWidthSmoothness, float lineAlpha){
		if(colorFilter!=null){
			colorFilter.setEdge(radius, smoothness,lineWidth,lineWidthSmoothness,lineAlpha);
		}
	}
	@Override
	public void setVisibleRect(float x, float y, float z, float k){
		if(colorFilter!=null){
			colorFilter.setRect(x,y,z,k);
		}
	}
	@Override
	public void setVisibleRectBorder(float all,float left, float top,float right,float bottom) {
		if(colorFilter!=null){
			colorFilter.setBlur(all,left,top,right,bottom);
		}
	}
	@Override
	protected final void release() {
		super.release();
		if (colorFilter != null) {
			colorFilter.release();
			colorFilter = null;
		}
		// Deleting the texture and resetting the id to -1 makes drawContent skip drawing
		// afterwards.
		if (textureId != -1) {
			GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
			textureId = -1;
		}
	}
}
