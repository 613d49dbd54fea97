/*
 * Plays a video through a VideoSource that returns a texture for a given time, optionally cuts a
 * sub-rectangle out of it with a TransformRenderer, and draws the result as a layer with
 * sub-layers on top. The constructor reads size, loop and crop or scale settings from an
 * LSOVideoOption and clamps the crop to the frame. prepare sets the time range, seeks to its
 * start, builds the crop pass and wakes isReady. Each applyAnimations asks the source for the
 * frame at currentTimeUs minus baseTime, and drawContent picks that texture or a blank by playback
 * window and the flags set through setFrameFlags.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.EGLContext;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * @hide
 */
public class VideoFrameLayer2 extends Layer {
    private final Object lock = new Object();
    private final VertexBuffer drawBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);

    private float[] transformMatrix = new float[16];
    private volatile boolean frameReady = false;

    private VideoSource videoSource;
    private YuvRenderTarget frameConverter = null;
    protected long baseTime=0;    //默认的渲染起始时间.
    protected long lastTimestamp=0;   //默认的渲染结束时间.

    private LSOVideoOption videoOption;

    public EGLContext mEGLContext;
    private boolean audioEnabled = true;

    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private TransformRenderer cropTransform = null;
    private MediaSource sourceSize;
    private SubLayerManager subLayers;
    
    

    public VideoFrameLayer2(Context context, LSOVideoOption data, int drawWidth, int drawHeight, LanSongFilter filter, DrawPadUpdateMode updateMode) {
        super(drawWidth, drawHeight, filter, updateMode);

        this.videoSource = new VideoSource(data.videoInfo);
        this.videoOption=data;
        
        this.sourceSize=data.videoInfo;   //ignore null.
        
        this.videoSource.setLoop(data.loop);  
        // The crop defaults to the full frame at origin 0,0, so without a valid crop prepare
        // builds no crop pass.
        this.cropWidth=this.sourceSize.getWidth(); 
        this.cropHeight=this.sourceSize.getHeight();
        
        this.layerWidth =this.sourceSize.getWidth(); 
        this.layerHeight=this.sourceSize.getHeight();
        
        this.transform = new LayerRenderer(this.drawBuffer);
        this.reservedIntC =this.sourceSize.getWidth(); 
        this.reservedIntD =this.sourceSize.getHeight();
        
        
		if(data.hasCrop){
			 
			// The layer takes the requested crop size before clamping, so it keeps that size even
			// when the rectangle below is cut back.
			this.layerWidth=data.cropWidth;
			this.layerHeight=data.cropHeight;
			
			int tempcropX,tempcropY,tempcropWidth,tempcropHeight;
			tempcropX=data.cropX;
			tempcropY=data.cropY;
			tempcropWidth=data.cropWidth;
			tempcropHeight=data.cropHeight;
			
			int videoWidth=this.sourceSize.getWidth();
			int videoHeight=this.sourceSize.getHeight();
			
			// A crop reaching or passing the right or bottom edge is cut back to the edge: on a
			// 1280-wide frame, x 1000 with width 400 becomes width 280. If a side ends up zero or
			// negative, the full-frame crop stays and an error is logged.
			if( tempcropWidth+tempcropX<videoWidth ){
			
			}else{
				tempcropWidth=videoWidth-tempcropX;
			}
			if( tempcropHeight+tempcropY<videoHeight ){
			
			}else {
				tempcropHeight=videoHeight-tempcropY;
			}
			if(tempcropWidth>0 && tempcropHeight>0 ){
				this.cropX=tempcropX;
				this.cropY=tempcropY;
				this.cropWidth=tempcropWidth;
				this.cropHeight=tempcropHeight;
			}else{
				LSOLog.e(" set crop rect error. input is :" +this.cropX+" x "+this.cropY+" size:"+this.cropWidth+ " x "+this.cropHeight);
			}
		} 
		// An explicit scale size replaces the crop size as the layer size.
		if(data.scaleWidth>0 && data.scaleHeight>0){
			this.layerWidth=data.scaleWidth; //直接指定宽和高.
			this.layerHeight=data.scaleHeight;
		}
		
	   
    }

    /**
     * The video's own audio is mixed by the pad that adds this layer; flip mirrors the frame
     * vertically.
     */
    public void setAudioAndFlip(boolean audio, boolean flip) {
        this.audioEnabled = audio;
        this.transform.setMirror(false, flip);
    }

    @Override
    protected final int prepare(){
    	super.prepare();
    	
        MatrixUtils.setOrthographic(this.transformMatrix, 0.0f, this.padWidth, 0.0f, this.padHeight);  

        this.transform.setPosition(this.padWidth / 2f, this.padHeight / 2f);
        this.transform.setSize(this.layerWidth, this.layerHeight);
 
         
        if (this.videoSource != null) {
            // The range start is also the seek target, so playback begins at the start of the
            // clipped range.
            this.videoSource.setRange( this.videoOption.timeRangeStart,this.videoOption.timeRangeEnd);
            this.videoSource.seek(this.videoOption.timeRangeStart, 0);   // starts the decoder on this GL thread
        }
        
        this.subLayers = new SubLayerManager(this.padWidth, this.padHeight, 1);
        this.subLayers.setSize(this.layerWidth, this.layerHeight);
        
        this.setIoSize(this.layerWidth, this.layerHeight);
        
        // A crop pass is built only when the crop size differs from the source. For a 1280x720
        // source with crop (100, 50, 640x360), the renderer is 640x360, positioned at (1280, 720)
        // with centre (540, 310).
        if( this.sourceSize.getWidth()!=this.cropWidth || this.sourceSize.getHeight()!=this.cropHeight){
	       	  
	        	 if(this.cropX==0 && this.cropY==0 &&
	        			 this.cropWidth==this.sourceSize.getWidth() && this.cropHeight==this.sourceSize.getHeight() ){
	        		 //do nothing.
	        	 }else{
	        		 int viewport_width=this.sourceSize.getWidth();
					 int viewport_height=this.sourceSize.getHeight(); 
					 this.cropTransform = new TransformRenderer(this.cropWidth, this.cropHeight, this.cropWidth, this.cropHeight);
					 this.cropTransform.setPosition(viewport_width, viewport_height);
					 this.cropTransform.setCenter((float) viewport_width / 2 - this.cropX, (float) viewport_height / 2 - this.cropY);
	        	 }
        }
        applyPendingSettings();
        
        synchronized (this.lock) {
            this.frameReady = true;
            // notify wakes a single thread waiting in isReady.
            this.lock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean isReady() {
        synchronized (this.lock) {
            while (!this.frameReady) {
                try {
                    this.lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return this.frameReady;
    }

    private boolean pendingKeyFrame = false;
    /**
     * keyFrame renders one frame on the first applyAnimations and keeps it drawn while hidden;
     * refresh keeps the last texture drawn while hidden or past lastTimestamp, and stops fetching
     * once the source is finished.
     */
    protected final void setFrameFlags(boolean keyFrame, boolean refresh) {
        this.pendingKeyFrame = keyFrame;
        this.pendingRefresh = refresh;
    }

    private boolean frameSent = false;
    private boolean pendingRefresh = false;

    @Override
    protected final void applyAnimations() {
        // After release videoSource is null, so nothing is fetched or drawn into the layer.
        if (this.videoSource == null) return;
        

        int tex = -1;
        // The first key-frame request renders one frame, through the crop pass like any other.
        if (pendingKeyFrame && !this.frameSent) {   
        	long time=this.currentTimeUs-this.baseTime;   
            tex=this.videoSource.getFrame(time);   
            if(this.cropTransform!=null){
            	tex=this.cropTransform.drawFrame(tex);
            }
            this.frameSent = true;
        } else {
            // A new frame is fetched unless the source has finished while a refresh is pending;
            // then tex stays -1, and that is what drawFrame receives.
            if (!this.videoSource.isFinished() || !this.pendingRefresh) {
            	long time=this.currentTimeUs-this.baseTime; 
                tex =this.videoSource.getFrame(time); 	
                
                if(this.cropTransform!=null){
                	tex=this.cropTransform.drawFrame(tex);
                }
            }
        }
        this.drawFrame(tex);
        // Sub-layers receive the cropped source texture and the layer's own output texture.
        if (this.subLayers != null)
            this.subLayers.updateTexture(tex, this.getTextureId());
        
        super.applyAnimations();
    }

    @Override
    protected final void drawContent() {
        // Blank past lastTimestamp unless refreshing; drawn while shown, which also ends the
        // key-frame hold; otherwise a pending key frame or refresh redraws, and anything else is
        // blank.
        if(this.currentTimeUs > this.lastTimestamp && !this.pendingRefresh){
         	this.drawBlank();
        }else if (this.isShownNow()) {
            this.pendingKeyFrame = false;
            this.transform.draw(this.colorAdjuster, this.transformMatrix, this.getTextureId());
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
     * Returns null before prepare or after release; the create methods behave the same as the add
     * methods.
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
     * The range comes from the option passed to the constructor, so this override only logs.
     */
    @Override
    public void  setDisplayTimeRange(long start, long end){
    	//禁用此方法
    	LSOLog.e("setDisplayTimeRange ERROR.  use addVideoLayer to set time range.");
    }

    @Override
    protected final void release() {
    	 super.release();
    	
        // Nulling the source makes later applyAnimations calls return at once.
        if (this.videoSource != null) {
            this.videoSource.release();
            this.videoSource = null;
        }
        if (this.subLayers != null) {
            this.subLayers.release();
            this.subLayers = null;
        }
    }

 
}
