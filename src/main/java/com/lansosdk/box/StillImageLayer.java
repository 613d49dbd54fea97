/*
 * Draws one fixed Bitmap as a layer, fitting it into the pad and masking it through
 * TenLineManager.segment when a mask is produced. prepare sets the projection and size, creates
 * the filter chain and frame buffer, then signals lock for isReady. applyAnimations runs prepare
 * first if it has not run, uploads the Bitmap once, builds the masked texture when a mask exists
 * and passes the chosen texture to drawFrame. drawContent then draws getTextureId() through
 * LayerRenderer.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.box.gles.FilterOptions;
import com.lansosdk.box.gles.GlFilterChain;
import com.lansosdk.box.gles.GlRenderMode;

/**
 * 叠加一张静态图片的图层.
 */
public final class StillImageLayer extends Layer {

    // ////////////////////////
	// 绑定 和 GPU转换相关.
	private final VertexBuffer quadMesh = new VertexBuffer(GlConstants.MATRIX_BOX);

	private float[] transformMatrix = new float[16];
	// ////////////////

	private int bitmapTexture = -1;

	private Bitmap bitmap = null;
	private boolean loaded = false; // 是否加载图片已经成功.

	private final Object lock = new Object();
	private volatile boolean initDone = false;

	private int originalWidth; // 原始的内容宽和高
	private int originalHeight;

	private float scaleX = 1f;
	private float scaleY = 1f;
	/**
	 * Set only at the end of prepare; applyAnimations checks it so that prepare does not run
	 * twice.
	 */
	private boolean setupDone = false ;
	
	private GlFilterChain filterChain;
	private FrameBuffer3 frameBuffer;

	/**
	 * 静态图片图层. 有这构造函数指定一张bitmap.
	 * 
	 * @param bmp
	 *            图片.
	 * @param contentWidth
	 *            内容的宽度
	 * @param contentHeight
	 *            内容的高度
	 */
	public StillImageLayer(Bitmap bmp, int contentWidth, int contentHeight,DrawPadUpdateMode mode) {
		super(contentWidth, contentHeight, null, mode);
		
		// The Bitmap goes through ensureEvenSize before its size is recorded, so every size here
		// comes from the returned Bitmap.
		this.bitmap = TimeUtil.ensureEvenSize(bmp);
		originalWidth = this.bitmap.getWidth();
		originalHeight = this.bitmap.getHeight();

		// 记录图片的原始尺寸.
		layerWidth = originalWidth;
		layerHeight = originalHeight;
		this.loaded = false;
		transform = new LayerRenderer(quadMesh);
	}

	@Override
	protected final int prepare() {
		
		super.prepare();
		
		if (padWidth > 0 && padHeight > 0) {
			// Pixel-space orthographic projection, with the layer placed at the centre of the pad.
			MatrixUtils.setOrthographic(transformMatrix, 0, padWidth, 0, padHeight);
			transform.setPosition(padWidth / 2.0f, padHeight / 2.0f);// 设置画面中心.

			StillImageLayer imagelayer=this;
			int contentWidth = imagelayer.originalWidth;
			int contentHeight = imagelayer.originalHeight;

			float imageWidth = imagelayer.padWidth;
			float imageHeight = imagelayer.padHeight;
			// Only images larger in area than the pad are scaled, fitted by their longer side. For
			// example, 1920x1080 on a 1280x720 pad gives 1280x720, while an 800x600 image keeps
			// its size.
			if (contentWidth * contentHeight > imageWidth * imageHeight) {
				if (contentWidth > contentHeight) {
					imageWidth = imagelayer.padWidth;
					imageHeight = contentHeight * imageWidth / contentWidth;
				} else {
					imageHeight = imagelayer.padHeight;
					imageWidth = contentWidth * imageHeight / contentHeight;
				}
			} else {
				imageWidth = contentWidth;
				imageHeight = contentHeight;
			}
			imagelayer.layerWidth = (int) imageWidth;
			imagelayer.layerHeight = (int) imageHeight;
			
			if (imagelayer.transform != null) {
				imagelayer.transform.setSize(imageWidth* imagelayer.scaleX ,imageHeight* imagelayer.scaleY );
			}
			imagelayer.applyPendingSettings();
		}

		
		this.applyPendingSettings();
		setIoSize(originalWidth, originalHeight);
		setupDone=true;
		
		filterChain=new GlFilterChain(new FilterOptions());
		// The frame buffer uses the fitted layer size, which is also the size segment receives in
		// applyAnimations.
		frameBuffer=new FrameBuffer3(layerWidth,layerHeight);
		
		synchronized (lock) {
			initDone = true;
			lock.notify();
		}
		return 0;
	}

	@Override
	protected final boolean isReady() {
		synchronized (lock) {
			// Waits up to 500 ms for prepare to set the flag if it is not set yet; false means it
			// was not signalled in time.
			try {
				if (!this.initDone) lock.wait(500);
			} catch (Exception e) {
			}
		}
		return this.initDone;
	}

	@Override
	protected final void applyAnimations() {
		
		 // Lets drawing proceed even when prepare was not called beforehand.
		 if(!setupDone){
			   prepare();
		}

		if (bitmap != null && bitmapTexture==-1) {
			bitmapTexture = GlHelper.loadTexture(bitmap, -1,false);
		}
		
		
		int outTextureId=-1;
		int drawTexture=bitmapTexture;
		try {
			// When segmentation gives a mask, the image is filtered through it into the frame
			// buffer, and the frame buffer texture is drawn. bitmapTexture keeps the original
			// image and the bitmap is not uploaded again.
			outTextureId=TenLineManager.segment(false, bitmapTexture, GlHelper.IDENTITY_MATRIX,layerWidth,layerHeight);
			
			// With no mask, or if segment throws, the unmasked bitmap texture is drawn.
			if(outTextureId!=-1){
				FilterOptions fs=(FilterOptions) filterChain.getFilter();
				fs.setMaskTexture(outTextureId);
				
				frameBuffer.bind();
				if(filterChain!=null){
					filterChain.drawFrame(GlRenderMode.TEXTURE_2D, bitmapTexture, GlHelper.IDENTITY_MATRIX);
				}
				
				GlUtils.bindFramebuffer(0);
				drawTexture= frameBuffer.getTextureId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.applyAnimations();
		
		drawFrame(drawTexture);
	}

	@Override
	protected final void drawContent() {
		if (!isShownNow() ) {
			return;
		}
		transform.draw(colorAdjuster, transformMatrix,
				getTextureId());
	}

	@Override
	protected final boolean shouldDrawFrame() {
		return true;
	}

	@Override
	protected final void updateFilters() {
		super.updateFilters();
	}

	@Override
	protected final void enableTransform() {
		super.enableTransform();
	}

	@Override
	protected final void disableTransform() {
		super.disableTransform();
	}

	@Override
	protected final void release() {
		super.release();
		
		// TenLineManager is released here too, as it is in CutVideoLayer.releaseResources.
		TenLineManager.release();
	}
	

}
