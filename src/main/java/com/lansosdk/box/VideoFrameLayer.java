/*
 * Plays a video file inside a layer by pulling decoded YUV frames from a ThreadedDecoder, copying
 * each into frameData and uploading it through a YuvRenderTarget. applyOption configures the
 * decoder and must run before the first applyAnimations, which sizes the converter from the
 * decoder's output size. Each applyAnimations call decides from currentTimeUs minus baseTime
 * whether a new frame is due, lets frameOutListener replace the bytes and customFrameListener
 * supply a mask or a replacement picture, then draws into the layer and updates the sub-layers.
 * drawContent then draws that texture or a blank, based on the playback window and the key-frame
 * and refresh flags.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.EGLContext;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;

import java.nio.ByteBuffer;

/**
 * 
 * @hide
 */
public class VideoFrameLayer extends Layer {
    /**
     * fetchFrame polls up to 11 times (counts 0 through 10), sleeping 2 ms after each empty poll.
     */
    private final static int READ_RETRY_COUNT = 10;
    private final Object lock = new Object();
    private final VertexBuffer drawBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);

    private float[] transformMatrix = new float[16];
    private volatile boolean frameReady = false;
    private YuvRenderTarget frameConverter = null;
    private ThreadedDecoder videoDecoder;

    private long frameDuration = 0;
    protected long baseTime=0;    //默认的渲染起始时间.
    protected long lastTimestamp=0;   //默认的渲染结束时间.
 
    private OnLanSongSDKFrameOutListener frameOutListener; 
    private FrameBuffer3 frameBuffer=null;
    private LanSongMaskBlendFilter maskFilter=null;
    private OnCustomFrameOutListener customFrameListener;
    private ByteBuffer rgbBuffer=null;
    private ByteBuffer maskBuffer=null;
    private  int textureId=-1;
    public EGLContext mEGLContext;
    private boolean audioEnabled = true;
    private SubLayerManager subLayers;
    
    public VideoFrameLayer(Context context, int bitmapWidth, int bitmapHeight, int drawWidth, int drawHeight,
            LanSongFilter filter, DrawPadUpdateMode updateMode) {
        super(drawWidth, drawHeight, filter, updateMode);
        this.layerWidth = bitmapWidth;
        this.layerHeight = bitmapHeight;
        this.transform = new LayerRenderer(this.drawBuffer);

        this.reservedIntC = bitmapWidth;
        this.reservedIntD = bitmapHeight;
 
    }

    protected final void applyOption(LSOVideoOption option){
	   if(option!=null){
	       videoDecoder = new ThreadedDecoder(option.videoInfo);

		   videoDecoder.setLoop(option.loop);

		    // Microseconds per frame, for example 40000 at 25 fps; the pacing in applyAnimations
		    // measures lateness in these units.
		    frameDuration = (long) (1E06F / option.videoInfo.vFrameRate);
	        
	        videoDecoder.lastTimestamp=this.baseTime;
			if(option.rotateAngle!=0){
				videoDecoder.rotate(option.rotateAngle);
			}
	        //按时间截取处理.
			if (option.hasTimeRange) {
				videoDecoder.setRange(option.timeRangeStart, option.timeRangeEnd);
			}
			//按区域截取处理.
			if(option.hasCrop){
				 videoDecoder.setCrop(option.cropX, option.cropY, option.cropWidth, option.cropHeight);
				 this.layerWidth=option.cropWidth;  //将设置了crop的宽和高设置给图层.
				 this.layerHeight=option.cropHeight;
			}
			// Runs after the crop step, so an explicit scale size replaces the crop size as the
			// layer size.
			if(option.scaleWidth>0 && option.scaleHeight>0){
				this.layerWidth=option.scaleWidth;    //直接指定宽和高.
				this.layerHeight=option.scaleHeight;
			}
			
			  this.frameOutListener=option.frameOutListener;
			  this.customFrameListener=option.customFrameOutListener;
			  
		   if (option.hasTimeRange) {
			   videoDecoder.setRange(option.timeRangeStart, option.timeRangeEnd);
		   }

		   // If setKeyFrame was called before this, decoding starts at once instead of waiting for
		   // the layer to be shown.
		   if(pendingKeyFrame){
				   videoDecoder.startDecoding(); 
		   }
	   }
    }

    /**
     * The video's own audio is mixed by the pad that adds this layer; the flag is kept with it.
     */
    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
    }

    /** Mirrors the frame vertically. */
    public void setFlip(boolean flip) {
        this.transform.setMirror(false, flip);
    }

    @Override
    protected final boolean isReady() {
        synchronized (this.lock) {
            while (!this.frameReady) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return this.frameReady;
    }

    @Override
    protected final int prepare(){
    	super.prepare();
    	
        // Projection and placement are skipped while the pad size is not positive; the sub-layer
        // manager is still created.
        if(this.padWidth>0 && this.padHeight>0) {
        	MatrixUtils.setOrthographic(this.transformMatrix, 0.0f, this.padWidth, 0.0f,  this.padHeight);
        	this.transform.setPosition(this.padWidth / 2f, this.padHeight / 2f);
        	this.transform.setSize(this.layerWidth, this.layerHeight);
        }
        
        this.subLayers = new SubLayerManager(this.padWidth, this.padHeight, 1);
        this.subLayers.setSize(this.layerWidth, this.layerHeight);
        
        applyPendingSettings();

        this.setIoSize(this.layerWidth, this.layerHeight);

        synchronized (this.lock) {
            this.frameReady = true;
            // notify wakes a single waiting thread in isReady.
            this.lock.notify();
        }
        return 0;
    }

    /**
     * 方法描述： 检查视频是否播放完毕.
     * 
     * @return 播放完毕了,返回true,否则返回false.
     */
    public boolean  isFrameEnd()
    {
    	// Returns false before applyOption and also after the decoder has been stopped and dropped
    	// when the layer was hidden.
    	if(this.videoDecoder!=null){
    		return this.videoDecoder.isEof() ;
    	}else{
    		return false;
    	}
    }
     
    /**
     * When set, the first applyAnimations reads one frame even if the layer is hidden, and
     * drawContent keeps drawing it until a shown draw clears the flag.
     */
    private boolean pendingKeyFrame = false;
    protected final void setKeyFrame(boolean preventFilter) {
        this.pendingKeyFrame = preventFilter;
    }
    /**
     * When set, drawContent keeps drawing the last texture while hidden and even past
     * lastTimestamp.
     */
    private boolean pendingRefresh = false;
    protected final void setRefresh(boolean preventRefresh) {
        this.pendingRefresh = preventRefresh;
    }

    /**
     * frameWritten marks that the first frame was read, hasFrame that frameData holds bytes not
     * yet uploaded, and decoderActive that reading started because the layer was shown.
     */
    private boolean frameWritten = false;
    private long lastFrameTime;
    private byte[] frameData = null;
    private boolean hasFrame = false;
    private int frameRotation = 0;
    private boolean decoderActive = false;

    @Override
    protected final void applyAnimations() {
        if (this.frameConverter == null) 
        {
            // Built once, from the decoder's output size, so videoDecoder must already exist;
            // frameData holds one frame of width*height*3/2 bytes, 1,382,400 for 1280x720.
            this.frameConverter =new YuvRenderTarget(this.padWidth, this.padHeight,this.videoDecoder.getOutputWidth(), this.videoDecoder.getOutputHeight(), true);  
            this.frameData = TimeUtil.allocBytes(this.videoDecoder.getOutputWidth() * this.videoDecoder.getOutputHeight() * 3 / 2);
        }

        boolean readFrame=false;   		
		// Past lastTimestamp nothing is read or uploaded, and drawContent blanks unless
		// pendingRefresh is set.
		if(this.currentTimeUs > this.lastTimestamp )	{	      
		    	return ;
		}
        // Key-frame path: reads one frame and takes the decoder's rotation; this branch does not
        // call startDecoding.
        if (this.pendingKeyFrame && !this.frameWritten) {
            this.fetchFrame();
            this.frameWritten = true;
            this.frameRotation = this.videoDecoder.rotation;
            readFrame=true;
        } else if (this.isShownNow()) {   	 
        	if (this.videoDecoder != null && !this.videoDecoder.started) {
        		
        		this.videoDecoder.startDecoding();   //start fetch thread.
        	}
            // First shown frame: two reads in a row, so the bytes uploaded are those of the second
            // frame.
            if (!this.frameWritten) {
                this.fetchFrame();
                this.fetchFrame();
                this.frameWritten = true;
                readFrame=true;
                this.decoderActive = true;
            } else if (!this.hasFrame) {
                this.fetchFrame();
                this.decoderActive = true;
            }
        } else if (this.decoderActive) {
        	 
            // Hidden after playing: the decoder is stopped and dropped, so isFrameEnd then returns
            // false and later fetchFrame calls read nothing.
            this.decoderActive = false;
        	if (this.videoDecoder != null ) {
        		this.videoDecoder.stop();
            	 this.videoDecoder=null;
            	 this.hasFrame=false;
        	}
        }

        if (this.hasFrame && !readFrame) {

			// At 25 fps with lastFrameTime 1,000,000, a held frame is due once time passes
			// 986,667, a third of a frame early. At time 1,100,000, past 1,040,000, up to three
			// more frames are read; with timestamps 40000 apart it stops after two, at 1,080,000.
			long time = this.currentTimeUs - this.baseTime;

			if ((time > this.lastFrameTime - this.frameDuration / 3)) {
				if (time > this.lastFrameTime + this.frameDuration) {
					this.fetchFrame();

					if (time > this.lastFrameTime + this.frameDuration){
							this.fetchFrame();
					}

					if (time > this.lastFrameTime + this.frameDuration) {
							this.fetchFrame();
					}

				}
				// A frame that is not yet due leaves hasFrame set and is checked again on the next
				// call.
				readFrame = true;
			}
		}

        int tex=0;
        if (readFrame) {
            if (this.frameConverter != null) {
            	
            	byte[] preData = this.frameData;
            	
            	if(this.frameOutListener!=null) {
            		
            		int videoWidth=this.videoDecoder.getOutputWidth();
            		int videoHeight=this.videoDecoder.getOutputHeight();
            		
            		// A non-null array from the listener is uploaded in place of frameData even if
            		// its length is not width*height*3/2, which is only logged; null keeps the
            		// decoded bytes.
            		byte[] data=this.frameOutListener.onVideoFrameOut(this.frameData, videoWidth, videoHeight,this.frameRotation);
            		if(data!=null){   
            			preData=data;
            			if(data.length !=( videoWidth*videoHeight*3/2)){
            				LSOLog.e(" OnLanSongSDKFrameOutListener return error. length is not equal.");
            			}
            		}else{
            			LSOLog.e(" OnLanSongSDKFrameOutListener return null. use original data.");
            		}
            	}
                this.frameConverter.feedFrame(preData, false, true); 
            }
            this.frameConverter.render();
            tex=this.frameConverter.getTextureId();
            
            if(this.customFrameListener!=null) {
            	
            	// On first use, creates a FrameBuffer3 at layer size and installs a
            	// LanSongMaskBlendFilter as the extra filter; both are kept for later frames.
            	if(this.frameBuffer==null) {
            		this.frameBuffer = new FrameBuffer3(this.layerWidth, this.layerHeight);
            		
            		this.maskFilter=new LanSongMaskBlendFilter();
            		this.setExtraFilter(this.maskFilter);
            	}
            	
            	int sourceWidth=this.videoDecoder.getOutputWidth();
            	int sourceHeight=this.videoDecoder.getOutputHeight();
            	
            	// Both buffers hold 4 bytes per pixel and are sized from the first frame,
            	// 3,686,400 bytes for 1280x720.
            	if(this.rgbBuffer==null) {
            		this.rgbBuffer=ByteBuffer.allocate(sourceWidth*sourceHeight<<2);
            	}
            	if(this.maskBuffer==null) {
            		this.maskBuffer=ByteBuffer.allocate(sourceWidth*sourceHeight<<2);
            	}
                
				int w = sourceWidth;
				int h = sourceHeight;
				// Rotates frameData itself, after it was fed to the converter and whatever the
				// frame-out listener returned; 90 and 270 swap w and h, so the listener receives
				// the turned size.
				if (frameRotation == 90 || frameRotation == 270) {
				    rotateFrame(frameData, frameRotation, w, h);
					w = sourceHeight;
					h = sourceWidth;
                } else if (frameRotation == 180) {
				    rotateFrame(frameData, frameRotation, w, h);
				}

				AexJsonLoader.yuvToRgba(frameData, w, rgbBuffer.array(), w << 2, w, h);
                     
                 int outRet=this.customFrameListener.onCustomFrameOut(this.rgbBuffer, this.maskBuffer, w, h);
                 // 101 uploads maskBuffer as the mask and runs the frame texture through the extra
                 // filter; 102 uploads maskBuffer as the picture itself into textureId, reusing
                 // the previous id, and tex changes only if the result is not -1; any other value
                 // keeps the frame texture.
                 if(outRet==101)
                 {  
                     this.maskFilter.setBitmapBufferOnGPU(this.maskBuffer,w,h); 
                     tex=this.processExtraFilter(tex);
                 }else if(outRet==102) {
                	 
                	 this.textureId=GlHelper.loadTextureFromBuffer(this.maskBuffer, w, h, this.textureId);
                     if (this.textureId != -1){
					     tex = this.textureId;
                     }
                 }
            }

            this.drawFrame(tex);

            if (this.subLayers != null)
                this.subLayers.updateTexture(tex, this.getTextureId());
            super.applyAnimations();
            // Cleared so the next upload waits for a fresh fetch.
            this.hasFrame = false;
        }
    }
    
    
 
    @Override
    protected final void drawContent() {
        // Blank past lastTimestamp unless refreshing; drawn while shown with a decoder not at end
        // of stream, which also ends the key-frame hold; otherwise a pending key frame or refresh
        // redraws the last texture, and anything else is blank.
        if(this.currentTimeUs > this.lastTimestamp && !this.pendingRefresh){
        	this.drawBlank();
        }else if (this.isShownNow() && this.videoDecoder != null && !this.videoDecoder.isEof()) {
            this.pendingKeyFrame = false;
            this.transform.draw( this.colorAdjuster, this.transformMatrix, this.getTextureId());
            this.drawSubLayers();
        } else if (this.pendingKeyFrame) {
            this.transform.draw(this.colorAdjuster, this.transformMatrix, this.getTextureId());
            this.drawSubLayers();
        } else if (this.pendingRefresh) {
            this.transform.draw(this.colorAdjuster, this.transformMatrix, this.getTextureId());
            this.drawSubLayers();
        } else {
            this.drawBlank();
        }
    }

    @Override
    protected final void release() {
    	super.release();
    	
        // The converter and decoder are released or stopped but stay referenced; only the
        // sub-layer manager is nulled.
        if (this.frameConverter != null) {
            this.frameConverter.release();
        }
        if (this.videoDecoder != null) {
            this.videoDecoder.stop();
        }
        if (this.subLayers != null) {
            this.subLayers.release();
            this.subLayers = null;
        }
    }

    private byte[] _frameBuffer = null;
    private byte[] _rotateBuffer = null;

    /**
     * Scratch buffers are allocated once at width*height*3/2, a size that fits every rotation of
     * the same frame. Steps: convertNv12ToI420 into _frameBuffer, rotate into _rotateBuffer, then
     * convertI420ToNv12 back into frameData using the rotated width as stride. Other rotation
     * values leave the data unchanged.
     */
    private void rotateFrame(byte[] frameData, int rotation, int width, int height) {
        if (rotation == 90 || rotation == 180 || rotation == 270) {
            int w = width;
            int h = height;
            if (this._frameBuffer == null) {
                this._frameBuffer = TimeUtil.allocBytes(w * h * 3 / 2);
                this._rotateBuffer = TimeUtil.allocBytes(w * h * 3 / 2);
            }

            AexJsonLoader.convertNv12ToI420(frameData, width, this._frameBuffer, width, width, height);
            if (rotation == 90) {
                AexJsonLoader.rotate90(this._frameBuffer, this._rotateBuffer, width, height);
                w = height;
                h = width;
            } else if (rotation == 180) {
                AexJsonLoader.rotate180(this._frameBuffer, this._rotateBuffer, width, height);
            } else {
                AexJsonLoader.rotate270(this._frameBuffer, this._rotateBuffer, width, height);
                w = height;
                h = width;
            }

            AexJsonLoader.convertI420ToNv12(this._rotateBuffer, w, frameData, w, w, h);

        }
    }

    private void fetchFrame() {
        int readCount = 0;
        // Stops at the first slot, at end of stream, when there is no decoder, or after 11 empty
        // polls (about 22 ms of sleep).
        while (this.videoDecoder != null && readCount <= VideoFrameLayer.READ_RETRY_COUNT) {
            if (this.videoDecoder.isEof()) {
                break;
            } else {
                FrameSlot slot = this.videoDecoder.getFrame();
                if (slot == null) {
                    readCount++;
                    TimeUtil.sleepMillis(2);
                } else {
                    // A slot of a different size than frameData is not copied, so hasFrame and
                    // lastFrameTime keep their values; every slot received is released back to the
                    // decoder.
                    if (slot.primaryData != null && this.frameData != null && this.frameData.length == slot.primaryData.length) {
                        TimeUtil.safeArrayCopy(slot.primaryData, 0,  this.frameData, 0, this.frameData.length);
                        this.hasFrame = true;
                        this.lastFrameTime = slot.timestamp;
                        // The slot's flags become the rotation passed to the frame listeners.
                        this.frameRotation = slot.flags;
                    }
                    this.videoDecoder.releaseFrame();
                    break;
                }
            }
        }
        // Logs only when every poll came back empty; ending on end of stream logs nothing.
        if (readCount > VideoFrameLayer.READ_RETRY_COUNT) {
            LSOLog.e("video cannot get one frame maybe finish. check time: " + readCount);
        }
    }

 
    @Override
    protected final void enableTransform() {
    	super.enableTransform();
    	
        if (this.subLayers != null)
            this.subLayers.enableTransform();
    }

    @Override
    protected final void disableTransform() {
    	super.disableTransform();
    	
        if (this.subLayers != null)
            this.subLayers.disableTransform();
    }

    @Override
    protected final void updateFilters() {
    	super.updateFilters();

        if (this.subLayers != null)
            this.subLayers.updateFilters();
    }

    private void drawBlank() {
        if (this.subLayers != null)
            this.subLayers.drawBlank();
    }

    private void drawSubLayers() {
        if (this.subLayers != null)
            this.subLayers.drawSubLayers();
    }

    
    /**
     * Returns null before prepare or after release; createSubLayer and createSubLayerUseMainFilter
     * behave the same as the add methods.
     */
    public SubLayer addSubLayer() {
        return this.subLayers != null ? this.subLayers.addSubLayer() : null;
    }

    public SubLayer addSubLayerUseMainFilter(boolean canUse)
    {
    	return this.subLayers != null ? this.subLayers.addSubLayerUseMainFilter(canUse) : null;
    } 
 
    
    public SubLayer createSubLayer() {
        return this.subLayers != null ? this.subLayers.addSubLayer() : null;
    }
    public SubLayer createSubLayerUseMainFilter(boolean canUse)
    {
        return this.subLayers != null ? this.subLayers.addSubLayerUseMainFilter(canUse) : null;
    }
    
    
    
    public void removeSubLayer(SubLayer sublayer) {
        if (sublayer != null && this.subLayers != null)
            this.subLayers.removeSubLayer(sublayer);
    }

    public int getSubLayerSize() {
        return this.subLayers != null ? this.subLayers.getSubLayerSize() : 0;
    }

    public void removeAllSubLayer() {
        if (this.subLayers != null)
            this.subLayers.removeAllSubLayer();
    }
    
    
    /**
     * The time range comes from the video option through applyOption, so this override only logs.
     */
    @Override
    public void  setDisplayTimeRange(long start, long end){
    	//禁用此方法
    	LSOLog.e("setDisplayTimeRange ERROR.  use addVideoLayer to set time range.");
    }
}
