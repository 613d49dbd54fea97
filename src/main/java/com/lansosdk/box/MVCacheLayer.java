/*
 * Plays a video, with an optional mask video, as a draw-pad layer by reading RGBA frames from a
 * FileFrameCache into a CPU buffer and uploading them into one GL texture, paced by the pad clock
 * currentTimeUs. The constructor probes the source with MediaSource, sizes the layer and buffer
 * from it, and starts the cache. prepare builds the color filter and projection, then wakes a
 * thread waiting in isReady. On each tick releaseFilterChain reads a frame when none is pending
 * and uploads it once enough pad time has passed, and drawContent draws the resulting texture.
 * When the cache runs out, the end mode loops, hides the layer or stops it.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.View;

import java.nio.ByteBuffer;

public class MVCacheLayer extends Layer{

	/**
	 * Probed in the constructor; if its prepare() fails, frameReader and frameBuffer stay null, so
	 * no frame is ever read and drawContent never finds a texture.
	 */
	protected MediaSource videoInfo;
	/**
	 * Passed to the LayerRenderer built in the constructor, so the transform draws with this
	 * vertex data.
	 */
	private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
	private ShaderLayerRenderer colorFilter;
    
	private FileFrameCache frameReader;
	
	private final Object frameLock = new Object();
	/**
	 * -1 means no GL texture exists yet; the first upload generates it and drawContent skips
	 * drawing until then.
	 */
	private int textureId = -1;
	private float[] matrix = new float[16];
	
	/**
	 * Holds one RGBA frame of layerWidth*layerHeight*4 bytes, for example 720x1280 gives 3,686,400
	 * bytes; it is reused for every frame.
	 */
	private ByteBuffer frameBuffer=null;
	/**
	 * Index of the next frame to request from frameReader; it is reset to 0 when the layer loops.
	 */
	private int frameIndex;
	
	private volatile boolean initialized = false;
	
	/**
	 * Media time, in microseconds, already matched by uploads since the last loop restart; each
	 * upload adds its clamped mediaElapsed.
	 */
	private  long timeOffset =0;
	
	private MVLayerENDMode endMode;
	/**
	 * Microseconds per frame, for example 30 fps gives 33,333; it also caps how large one media
	 * step may be.
	 */
	private long frameInterval =0;
	private long durationUs;
	
	private long nextFrameTime = -1; // 下一帧的时间戳(PTS)

    private boolean ended = false;
    private boolean pendingSeek = false;
    /**
     * Pad time of the last upload; -1 makes the next pending frame take the first-frame path and
     * upload at once.
     */
    private long lastTickTime = -1;
    private boolean finished=false;
    
	public MVCacheLayer(String videoPath, String maskVideoPath,int padWidth, int padHeight,DrawPadUpdateMode updateMode) {
		super(padWidth, padHeight, null, updateMode);
		endMode = MVLayerENDMode.LOOP;
		frameIndex=0;
		transform = new LayerRenderer(vertexBuffer);
		
		videoInfo =new MediaSource(videoPath);
		if(videoInfo.prepare()){
			this.layerWidth=videoInfo.vWidth;
			this.layerHeight=videoInfo.vHeight;
			// vDuration is treated as seconds and converted to microseconds, for example 4.5 s
			// becomes 4,500,000.
			this.durationUs = (long)(videoInfo.vDuration * 1000000.0f);
			this.frameInterval = (long)(1000000.0f / videoInfo.vFrameRate);
			
			frameReader = new FileFrameCache(videoPath,maskVideoPath,videoInfo.getWidth(),videoInfo.getHeight());
			// The cache is started here, before prepare, so frames can be requested on the first
			// tick.
			frameReader.start();
			// Sized from the layer dimensions, which were just copied from the probed video, so
			// one frame fills it exactly.
			frameBuffer=ByteBuffer.allocate(this.layerWidth*this.layerHeight*4);
		}else{
			LSOLog.e("source video videoPath  is error. please check video infomation!! file info:"+videoInfo.toString() );
		}
	}
	@Override
	protected final int prepare() {
		super.prepare();
		
		// colorFilter is created only when the layer size is positive; otherwise it stays null
		// and the setSize call below is skipped.
		if (this.layerWidth > 0 && this.layerHeight > 0) {
			colorFilter = new ShaderLayerRenderer();

			transform.reset();

			// Maps pad pixel coordinates for drawing; the layer is sized to its native video size
			// and centred, for example at (540, 960) on a 1080x1920 pad.
			MatrixUtils.setOrthographic(matrix, 0f, this.padWidth, 0f, this.padHeight);
			transform.setSize(this.layerWidth, this.layerHeight);
			transform.setPosition(this.padWidth / 2f, this.padHeight / 2f);
		}
      
		if (colorFilter != null) {
			colorFilter.setSize(this.layerWidth, this.layerHeight);
		}
		
		applyPendingSettings();

		setIoSize(this.layerWidth, this.layerHeight);
	   
		// Setting the flag under frameLock and notifying lets a thread blocked in isReady return
		// before its 500 ms timeout.
		synchronized (this.frameLock) {
			this.initialized = true;
			this.frameLock.notify();
		}
		return 0;
	}
	@Override
	protected final boolean isReady() {
		// Waits at most 500 ms, once, and returns false if prepare has not run by then; notify
		// wakes only one such waiter.
		synchronized (this.frameLock) {
			if (!this.initialized) {
				try {
					this.frameLock.wait(500);
				} catch (Exception e) {
					LSOLog.e("mvlayer  init timeout...");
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
            // Scale is applied to the native layer size, for example 1280x720 at 0.5 becomes
            // 640x360.
            float scaledW = this.layerWidth * scale;
            float scaledH = this.layerHeight * scale;

            this.transform.setScale(scaledW, scaledH);
        }
    }
	
	public void setEndMode(MVLayerENDMode mode)
    {
        // Clearing ended lets a layer that stopped under the STOP-like mode resume ticking with
        // the new mode.
        synchronized(this) {
            endMode     = mode;
            ended = false;
        }
    }

    public void setLooping(boolean looping)
    {
        // false maps to INVISIBLE, so a non-looping layer hides at the end rather than setting
        // ended.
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
	/**
	 * Restarts the time base for a new loop: the next frame read is uploaded at once.
	 */
	private void resetTiming() {
		timeOffset = 0;
		lastTickTime = -1;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected final void releaseFilterChain() {
		  // Once ended is set, only setEndMode or setLooping clear it and let ticks run again.
		  if (ended) {
	            return;
	        }
	        if (isShownNow()==false) {
	            return;
	        }

	        // 检查是否需要读取下一帧
	        boolean needNextFrame = (nextFrameTime == -1);

	        // A frame is read only after the previous one was uploaded, because the upload resets
	        // nextFrameTime to -1.
	        if (needNextFrame && this.frameReader != null) {
	            // 检查是否已播放完
	            if (this.frameReader.isExhausted(this.frameIndex)) {
	                if (this.endMode == MVLayerENDMode.LOOP) {
	                    // 循环：重置计数和时间基准
	                    resetTiming();
	                    this.frameIndex = 0;
	                    // On loop the time base is cleared first, so frame 0 is uploaded
	                    // immediately instead of waiting on a timestamp gap.
	                    nextFrameTime = this.frameReader.getLastTime();

	                    this.frameReader.getFrameByIndex(this.frameIndex++, this.frameBuffer.array());

	                } else if (this.endMode == MVLayerENDMode.INVISIBLE) {
	                    // nextFrameTime is left at -1 here, so the exhausted check repeats on
	                    // every later tick while the layer is shown.
	                    setVisibility(View.INVISIBLE);
	                } else {
	                    // Stops all further frame reads and uploads.
	                    ended = true;
	                }
	            } else {
	            	// 读取下一帧到缓冲区（CPU 解码）
	                nextFrameTime = this.frameReader.getLastTime(); // 获取当前读取帧的 PTS
	                this.frameReader.getFrameByIndex(this.frameIndex++, this.frameBuffer.array());
	            }
	        }
	        // 判断是否到了该显示这一帧的时间（GPU 上传）

	        if (nextFrameTime >= 0) {
	            long targetTime = nextFrameTime;
	            long mediaElapsed = 0;
	            boolean shouldUpload = false;

	            // 第一帧处理：记录起始时间戳
	            if (lastTickTime == -1) {
	                // The first frame anchors lastTickTime to the pad clock and is uploaded
	                // without any timing test.
	                lastTickTime = currentTimeUs;
	                shouldUpload = true;
	            } else {
	                // 记录每次画面刷新的时间间隔
	                mediaElapsed = targetTime - timeOffset;

	                // 容错：如果 mediaElapsed 小于 0，说明数据发生问题，按照 0 处理
	                if (mediaElapsed < 0) {
	                    mediaElapsed = 0;
	                }else if (mediaElapsed != 0){
	                	// 容错：超过10秒按5秒处理，超过帧间隔5毫秒以上按帧间隔处理
                        if (mediaElapsed > 10000000L) {
                        	mediaElapsed = 5000000L;
                        } else if (mediaElapsed > frameInterval + 5000L) {
                        	mediaElapsed = frameInterval;
                        }
                    }

                    // 当前物理时间去匹配目标 mediaElapsed
                    long realElapsed = currentTimeUs - lastTickTime;
                    // Uploads once pad time since the last upload passes the media gap, or comes
                    // within 1 ms of it; for example mediaElapsed 33,333 and realElapsed 32,500
                    // differ by 833 and upload.
                    if (realElapsed > mediaElapsed) {
                        shouldUpload = true;
                        lastTickTime = currentTimeUs;
                        timeOffset += mediaElapsed; // 再次记录当前已经展示的媒体时间戳
                    } else if (Math.abs(mediaElapsed-realElapsed) < 1000L) {
                        // 如果时间差小于1毫秒，粗略判定为到约定时间也会上传
                        shouldUpload = true;
                        lastTickTime = currentTimeUs;
                        timeOffset += mediaElapsed;
                    }
                }
             // === 真正上传纹理到 GPU ===
                if (shouldUpload) {
                    int width = this.layerWidth;
                    int height = this.layerHeight;

                    // 1. 准备接收数据的容器数组
                    int[] tex = new int[1];

                    // Allocate texture only once in the beginning
                    if (textureId == -1) {
                        // The texture is generated and sized only once; later frames overwrite it
                        // with texSubImage2D, which relies on the layer size staying the same.
                        GlUtils.genTextures(1, tex, 0);

                        // Bind the new texture
                        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
                        GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                        GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                        GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                        GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

                        // 新建立纹理
                        GlUtils.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.frameBuffer);
                    } else {
                        // Bind the existing texture
                    	GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureId);

                        // 替换重用已存在纹理
                    	GlUtils.texSubImage2D(width, height, GLES20.GL_UNSIGNED_BYTE, this.frameBuffer);

                        tex[0] = textureId;
                    }
                    // Both paths leave tex[0] holding the texture id, so this line is correct
                    // whether the texture was new or reused.
                    textureId=tex[0];
                    
                    // Marks the frame as consumed, so the next tick reads the following frame.
                    nextFrameTime = -1;
                }
            
        }
        
	}
	@Override
	protected final void applyAnimations() {
		drawFrame(this.textureId);
		 super.applyAnimations(); 
	}
	
	@Override
	protected final void drawContent() {
		// Skips drawing while the layer is hidden, after markDeletedFromPad, or before the first
		// upload has produced a texture.
		if (isShownNow() ==false || isReleased() == true  || textureId == -1) {
            LSOLog.e("mv layer  draw error. id:"+textureId);
           return;
        }
        transform.draw(colorFilter, matrix, getTextureId());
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
	
	@Override
	public void setRedPercent(float percent) {
		if(colorFilter!=null){
			 // Clamped to 0..1, for example 1.3 becomes 1.0; calls made before prepare are dropped
			 // because colorFilter is still null.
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
			 // The same clamped value is applied to red, green, blue and opacity.
			 if(percent > 1.0f) percent = 1.0f;
		     if(percent < 0.0f) percent = 0.0f;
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
		// Nulling frameReader makes releaseFilterChain skip frame reads afterwards and makes a
		// second release call skip stop().
		super.release();
		if (colorFilter != null) {
			colorFilter.release();
			colorFilter = null;
		}
		if (this.frameReader != null) {
			this.frameReader.stop();
			this.frameReader = null;
		}
	}
}
