/*
 * Video layer that plays a cut range of a MediaSource. VideoFrameSource2 decodes the frames,
 * TenLineManager.segment derives a mask from each frame, and a GlFilterChain draws the frame with
 * that mask into a FrameBuffer3. initTransform builds these objects and signals lock, and
 * canProcessOnGpu blocks until it has done so. applyTransform renders a frame once and reuses its
 * texture unless forceRenderFlag is set, then passes the texture to the base layer and to each sub
 * layer. Audio for the range is extracted on first request and cached.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

import com.lansosdk.box.gles.FilterOptions;
import com.lansosdk.box.gles.GlFilterChain;
import com.lansosdk.box.gles.GlRenderMode;

/**
 * 能截取的视频图层 不能和一般的 Video图层混淆.
 */
public final class CutVideoLayer extends LSOLayer {
	
	private FrameBuffer3 frameBuffer;

	private int outputTexture = -1;

	List<FrameLayer> subLayers = new ArrayList<FrameLayer>();
	private String cachedText = null;

	private GlFilterChain filterChain;

	private MediaSource source;
	private VideoFrameSource2 frameSource;

	private long startUs;
	private long endUs;
	private volatile boolean initDone = false;
	private Object lock = new Object();
	private long lastPtsUs;

    /**
     * 截取的起止时间是相对原始视频来说的.
     * @param originalVideoSource
     * @param start
     * @param end
     */
	public CutVideoLayer(MediaSource originalVideoSource, long start, long end) {
		super(7, null);

		this.source = originalVideoSource;

		int width = originalVideoSource.getWidth();
		int height = originalVideoSource.getHeight();

		this.startUs = start;
		this.endUs = end;

		// The layer duration is the cut length, while displayDurationUs starts as the full source
		// duration until setCutDurationUs replaces it.
		setOriginalSource(originalVideoSource.filePath, width, height, this.endUs - this.startUs);
		displayDurationUs=originalVideoSource.getDurationUs();
		
		frameSource = new VideoFrameSource2(originalVideoSource, width, height);
	}
	@Override
	public final void setCutDurationUs(long startUs, long endUs) {
		super.setCutDurationUs(startUs, endUs);
		
		this.startUs=startUs;
		this.endUs=endUs;
		
		// A range longer than the source is capped by moving endUs: start 2 s and end 12 s on an 8
		// s source give a 10 s range, so endUs becomes 8 s.
		if ((this.endUs - this.startUs) > this.source.getDurationUs()) {
			this.endUs=this.source.getDurationUs();
		}
		this.displayDurationUs=endUs-startUs;
	}
	
	@Override
	protected final int initTransform() {
		super.initTransform();
		this.setScaleType(LSOScaleType.FILL_COMPOSITION);
		this.frameSource.initialize(startUs);
		this.frameSource.setScale(this.source.getWidth(), this.source.getHeight() );
		
	    this.frameBuffer=new FrameBuffer3(this.originalWidth , this.originalHeight);
	    
		this.filterChain=new GlFilterChain(new FilterOptions());
		synchronized (this.lock) {
			initDone = true;
			lock.notify();
		}
		return 0;
	}

	
	@Override
	protected final boolean canProcessOnGpu() {
		synchronized (lock) {
			// Loops on 500 ms waits until initTransform sets initDone, so the method only ever
			// returns true, possibly after blocking without limit.
			while (!this.initDone) {
				try {
					this.lock.wait(500);
				} catch (InterruptedException e) {
				}
			}
		}
		return this.initDone;
	}

	@Override
	protected final void drawFilters() {
		super.drawFilters();
	}
	
	/**
	 * 获取解码器当前位置.
	 * @return 相对截取起点的时间,单位是us微妙
	 */
    public final long ensureColorFilter() {
		if (frameSource != null) {
			long tmpUs = frameSource.getTimestampUs();
			if (tmpUs >= 0) {
				lastPtsUs = tmpUs;
			}
			return lastPtsUs - startUs;
		}
		return 0;
    }
    public final boolean advanceFrame(boolean flagb) {
		if(frameSource!=null && frameSource.decodeFrame(flagb)){
			return true;
		}
		return false;
	}
	
	protected final boolean isFinished(){
		if (frameSource != null) {
			// Finished when readFrame reports true, or when the last position seen by
			// ensureColorFilter is past endUs.
			if(frameSource.readFrame() || lastPtsUs > endUs ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * frame  获取帧 ,绘制
	 */
	@Override
	protected final void applyTransform() {
		int textureId;
		if (!forceRenderFlag.get()) {
			// outputTexture caches the first rendered frame; -1 means none yet, and
			// releaseResources resets it to -1.
			if (outputTexture == -1) {
				frameSource.getTimestampUs();
				frameSource.getTimestampUs();
			   
			   boolean flag=advanceFrame(true);
			   if(flag){
					TenLineManager.useFineMode();
					outputTexture=renderFrame();
			   }else{
				   LSOLog.e("waitFrameAvailable  error. ");
			   }
			}
			textureId=outputTexture;
		} else {
			// In force-render mode a new texture is rendered on every call, without advancing the
			// decoder here.
			textureId=renderFrame();
		}
		updateRenderState(textureId);
		super.applyTransform();
		for (FrameLayer l : subLayers) {
			l.applyAllFilters(textureId);
		}
	}

	@Override
	protected final void refreshTexture() {
		super.refreshTexture();
		for (FrameLayer l : subLayers) {
			l.refreshTexture();
		}
	}

	@Override
	protected final String getSourcePathInternal() {
		// Extracted once, with start and length in seconds: startUs 2,000,000 and endUs 5,000,000
		// give 2.0 and 3.0. Later calls return the cached string even after the range changes.
		if (cachedText == null) {
			AudioCommandEditor vce = new AudioCommandEditor();
			cachedText = vce.extractPcmSegment(this.source.filePath, this.startUs / 1000000f,
					this.endUs / 1000000f - this.startUs / 1000000f);
		}
		return cachedText;
	}
	
	@Override
	protected final LSOLayer getLayerAtPosition(float x, float y) {
		for (LSOLayer layer :subLayers) {
			if (isLayerMatchTouch(layer, x, y))
				return layer;
		}
		return null;
	}

	private boolean isLayerMatchTouch(LSOLayer layer, float x, float y) {

		boolean flag = false;
		float x2 = x;
		float y2 = y;

		LSORect rect = layer.getCurrentRectInView();

		// Points on the edges count as hits, and the layer must also be displayed and
		// touch-enabled; the first match in list order is returned.
		if (x2 >= rect.x && x2 <= (rect.x + rect.width)) {
			if (y2 >= rect.y && y2 <= (rect.y + rect.height)) {
				if (layer.checkDisplayState()) {
					if (layer.getTouchEnable()) {
						flag = true;
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * 取当前帧的纹理,并用截取得到的纹理处理后绘制到frameBuffer中.
	 * 
	 * @return 处理后的纹理ID, 失败返回-1
	 */
	private int renderFrame() {

		if(frameSource==null){
			return -1;
		}
		// The decoded frame feeds both steps: segment derives a mask texture from it, then the
		// filter chain draws the same frame with that mask. A result of -1 from segment skips the
		// drawing.
		int frameTextID= frameSource.drawFrame();
			
		try {
			int renderTextID=TenLineManager.segment(false, frameTextID, GlHelper.IDENTITY_MATRIX,originalWidth,originalHeight);
			
			if(renderTextID==-1){
				return -1;
			}
			FilterOptions fs=(FilterOptions) filterChain.getFilter();
			fs.setMaskTexture(renderTextID);
			
			frameBuffer.bind();
			if(filterChain!=null){
				filterChain.drawFrame(GlRenderMode.TEXTURE_2D, frameTextID, GlHelper.IDENTITY_MATRIX);
			}
			GlUtils.bindFramebuffer(0);
			return frameBuffer.getTextureId();
		} catch (Exception e) {
			e.printStackTrace();
			LSOLog.e("segment error.");
		}
		return -1;
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		
		if(frameSource!=null){
			frameSource.release();
			frameSource=null;
		}
		if(this.frameBuffer!=null){
			frameBuffer.release();
			frameBuffer=null;
		}
		
		this.queueEvent(new ReleaseSubLayersTask(this));
		
		outputTexture = -1;
		TenLineManager.release();
	}
}
