/*
 * Renders one decoded video segment as a GPU layer and feeds its output texture to a list of child
 * frame layers. Each frame the segment decoder supplies an RGBA bitmap and a luminance plane.
 * applyTransform uploads both, draws them through an AlphaMaskFilter pass, and passes the result
 * to the base layer and then to every child. Creating and releasing children is queued as events
 * rather than done inline. setForceRender drops the GL objects and rewinds the decoder to time 0,
 * so the next applyTransform rebuilds them.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 分段视频图层。
 */
public final class BitmapLayer3 extends LSOLayer {
	private SegmentDecoder source;
	private FilterRenderer2 frameProcessor;
	private FrameBuffer3 renderer;
	private int sourceTextureId = -1;

	/**
	 * Children in creation order: hit testing checks them in this order, and applyTransform
	 * filters each with the same output texture.
	 */
	List<FrameLayer> subLayers = new ArrayList<FrameLayer>();

	private AlphaMaskFilter yuvTexture = null;
	private int[] textureIds;

	private int yTextureId = -1;
	private byte[] luminanceBuffer = null;

	/**
	 * LayerStartTask reads this when its queued event runs, so it then refers to whichever child
	 * was created last.
	 */
	FrameLayer lastSubLayer;

	private Object lock = new Object();
	private volatile boolean ready = false;
	private String pcmPath = null;

	public BitmapLayer3(SegmentDecoder decoder) {
		super(7, null);
		setOriginalSource(null, decoder.getOutputWidth(), decoder.getOutputHeight(),
				Long.MAX_VALUE);

		this.displayDurationUs = decoder.durationUs;
		this.source = decoder;
	}

	
	@Override
	protected final int initTransform()
	{
		super.initTransform();
		setScaleType(LSOScaleType.FILL_COMPOSITION);
		this.renderer=new FrameBuffer3(this.originalWidth, this.originalHeight);
		
		return 0;
	}
	
	@Override
	protected final boolean canProcessOnGpu() {
		return true;
	}
	
	@Override
	protected final void drawFilters() {
		super.drawFilters();
	}

	/**
	 * The body runs only while yuvTexture is null. It builds one linear, edge-clamped
	 * single-channel texture sized by TextureInfo, fills it with the given bytes, attaches it as
	 * the filter's second texture and wraps the filter in the renderer that applyTransform draws
	 * through.
	 */
	private void initYuvTexture(byte[] yuvBuffer) {
		if (yuvTexture == null) {
			yuvTexture = new AlphaMaskFilter();
			textureIds = new int[1];
			GlUtils.genTextures(1, textureIds, 0);
			GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,     GLES20.GL_CLAMP_TO_EDGE);
			GlUtils.texParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,     GLES20.GL_CLAMP_TO_EDGE);

			yTextureId = textureIds[0];
			GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, yTextureId);
			int ywid = TextureInfo.getInstance().getWidth();
			int yhei = TextureInfo.getInstance().getHeight();
			GlUtils.texImage2D(GLES20.GL_LUMINANCE, ywid,yhei, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,ByteBuffer.wrap(yuvBuffer));

			yuvTexture.setSecondTextureId(yTextureId);
			frameProcessor = new FilterRenderer2(null, yuvTexture);
		}
	}

	@Override
	protected final void setForceRender(boolean render) {
		super.setForceRender(render);
		
		// Clearing these and yuvTexture leaves sourceTextureId at -1, so the next applyTransform
		// rebuilds the texture, the mask and the renderer.
		if (this.frameProcessor != null) {
			this.frameProcessor.destroy();
			this.frameProcessor = null;
		}
		if (this.sourceTextureId != -1) {
			GlHelper.releaseTexture(this.sourceTextureId);
			this.sourceTextureId = -1;
		}
		this.yuvTexture = null;
		if (this.source != null) {
			this.source.postTime(0L);
		}
	}

	@Override
	protected final void applyTransform() {
		boolean isforce=forceRenderFlag.get();
		// Outside forced rendering, the texture is built once from the decoder's pixel and YUV
		// data and then reused for every later frame.
		if (!isforce) {
				if(this.sourceTextureId==-1)
				{
					this.sourceTextureId =GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(this.source.getPixelData()),this.source.getOutputWidth(), this.source.getOutputHeight(),-1);
					initYuvTexture(this.source.getYuvData());
					// drawFrame returns the filtered texture, which replaces the uploaded one.
					this.sourceTextureId =frameProcessor.drawFrame(this.originalWidth, this.originalHeight, this.sourceTextureId,0L);
				}
		} else {
			Bitmap bitmap =this.source.getBitmap();
			byte[] luminance_data=this.source.getRgbaData();
			// A frame is uploaded only when both the bitmap and the luminance bytes exist;
			// otherwise the previous texture is drawn again.
			if( (bitmap!=null) && (luminance_data!=null))
			{
				int ywid = TextureInfo.getInstance().getWidth();
				int yhei = TextureInfo.getInstance().getHeight();
				// Allocated once at TextureInfo width times height and reused; for example,
				// 720×1280 gives 921,600 bytes.
				if( luminanceBuffer==null)
				{
					int ysize=TextureInfo.getInstance().getWidth()*TextureInfo.getInstance().getHeight();
					luminanceBuffer=new byte[ysize];
				}
				TimeUtil.safeArrayCopy(luminance_data, 0, luminanceBuffer, 0,luminanceBuffer.length);
				// On the first forced frame, the mask texture is created from the raw data. After
				// that, only its contents are replaced, using the copy.
				if(this.sourceTextureId==-1)//如果texture为空
				{
					initYuvTexture(luminance_data);
				}else{
					yuvTexture.setLuminanceByteBuffer(ByteBuffer.wrap(luminanceBuffer), ywid, yhei);
				}
				
				this.sourceTextureId = GlHelper.loadTexture(bitmap, this.sourceTextureId,true);
				this.sourceTextureId =frameProcessor.drawFrame(this.originalWidth, this.originalHeight, this.sourceTextureId,0L);
			}
			
			this.source.postTime(this.lastRenderTimeUs);
		}
		
		updateRenderState(this.sourceTextureId);
		
		super.applyTransform();
		
		for ( FrameLayer layer : subLayers) {
			layer.applyAllFilters(this.sourceTextureId);
		}
	}

	@Override
	protected final void refreshTexture() {
		super.refreshTexture();
		for ( FrameLayer layer : subLayers) {
			layer.refreshTexture();
		}
	}
	

	public final LSOLayer ensureColorFilter() {
		this.lastSubLayer=new FrameLayer(context, originalWidth, originalHeight, originalDurationUs);
		lastSubLayer.setCompAndViewSize(viewWidth, viewHeight, containerWidth, containerHeight);
		lastSubLayer.setStartTimeOfComp(getStartTimeOfComp());
		lastSubLayer.applyAllFilters(layerIndex);
		this.queueEvent(new LayerStartTask(this));
		lastSubLayer.canProcessOnGpu();
		subLayers.add(lastSubLayer);
		return lastSubLayer;
	}

	public final void removeSubLayer(LSOLayer layer) {
		if (subLayers.contains(layer)) {
			this.queueEvent(new LayerReleaseTask(this, layer));
			subLayers.remove(layer);
		}
	}
	
	@Override
	protected final String getSourcePathInternal() {
		
		// Extraction runs once and the path is cached. For example, startUs 2,000,000 and endUs
		// 5,500,000 give a start of 2.0 s and a length of 3.5 s.
		if(pcmPath==null){
			AudioCommandEditor aCmd=new AudioCommandEditor();
			float start=this.source.startUs/1000000.0f;
			float end=this.source.endUs/1000000.0f;
			pcmPath = aCmd.extractPcmSegment(this.source.source.filePath, start, end -start);
		}
		return pcmPath;
	}
	
	@Override
	public final long getOriginalDurationUs() {
		return source.durationUs;
	}

	@Override
	protected final LSOLayer getLayerAtPosition(float x, float y) {
		float currentX = x;
		float currentY = y;
		// Returns the first child whose view rectangle contains the point (edges included) and
		// that is displayed and touch-enabled. This layer itself is never returned.
		for ( FrameLayer layer : subLayers) {
			LSORect rect = layer.getCurrentRectInView();
			if ((currentX >= rect.x)
					&& (currentX <= rect.x + rect.width)
					&& (currentY >= rect.y)
					&& (currentY <= rect.y + rect.height)
					&& layer.checkDisplayState() && layer.getTouchEnable()) {
				return layer;
			}
		}

		return null;
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		if (this.frameProcessor != null) {
			this.frameProcessor.destroy();
			this.frameProcessor = null;
		}
		if (this.renderer != null) {
			this.renderer.release();
			this.renderer = null;
		}
		this.queueEvent(new SubLayersReleaseTask(this));
		this.sourceTextureId = -1;
		TenLineManager.release();
		
	}
}
