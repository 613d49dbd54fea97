/*
 * Turns an existing OpenGL texture into a layer and hosts sub layers drawn on top of it. prepare
 * fits the source size inside the pad, centres the renderer, creates the SubLayerManager and wakes
 * threads waiting in isReady. Each frame applyAnimations filters the source texture and hands both
 * the source and the filtered texture ids to the sub layers, then drawContent draws the layer
 * followed by the sub layers. Because the manager exists only between prepare and release, the
 * sub-layer methods return null or do nothing outside that span.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 使用纹理ID作为输入的数据源.<br>
 * <p>
 * 使用addSubLayer可以在此层上添加一些其他你要显示的Layer类型.
 * </p>
 */
public class TextureLayer extends Layer {
	private final VertexBuffer sourceTexture = new VertexBuffer(GlConstants.MATRIX_BOX);
	private final Object lock = new Object();
	private float[] matrix = new float[16];
	/**
	 * 输入的源纹理ID.
	 */
	private int textureId;

	private int sourceWidth, sourceHeight;

	private SubLayerManager subLayers;
	private volatile boolean frameReady = false;

	public TextureLayer(int sourceTextureId, int sourceTexWidth,
			int sourceTexHeight, int leftBottomX, int leftBottomY,
			LanSongFilter filter, DrawPadUpdateMode mode) {
		super(leftBottomX, leftBottomY, filter, mode);
		textureId = sourceTextureId;
		sourceWidth = sourceTexWidth;
		sourceHeight = sourceTexHeight;
		transform = new LayerRenderer(sourceTexture);
	}

	@Override
	protected final int prepare() {
		super.prepare();
		MatrixUtils.setOrthographic(matrix, 0, padWidth, 0, padHeight);

		transform.setPosition(padWidth / 2.0f, padHeight / 2.0f);

		int width = sourceWidth;
		int height = sourceHeight;
		int desWidth = padWidth;
		int desHeight = padHeight;

		// 源纹理大于画布时,按比例缩小到画布内
		float w = width, h = height;
		// Only the areas are compared, then the longer side is fitted: 1920x1080 on a 1280x720 pad
		// becomes 1280x720, 1080x1920 on 720x1280 becomes 720x1280, and 1000x100 on 720x1280 keeps
		// its size.
		if (width * height > desWidth * desHeight) {
			if (width > height) {
				w = desWidth;
				h = height * w / width;
			} else {
				h = desHeight;
				w = width * h / height;
			}
		}
		if(transform!=null){
			transform.setSize(w, h);
		}
		
		layerWidth=(int) w;
		layerHeight=(int) h;
		applyPendingSettings();

		subLayers = new SubLayerManager(padWidth, padHeight, 3);
		applyPendingSettings();
		// Sub layers are sized to the fitted layer, while the manager itself was built with the
		// pad size.
		subLayers.setSize(layerWidth, layerHeight);
		synchronized (lock) {
			frameReady = true;
			lock.notify();
		}
		return 0;
	}

	@Override
	protected final void release() {
		super.release();
		if (subLayers != null) {
			subLayers.release();
			subLayers = null;
		}

	}

	@Override
	protected final boolean isReady() {
		synchronized (lock) {
			try {
				// Waits at most 500 ms for prepare; the flag may still be false afterwards.
				if (!frameReady) lock.wait(500);
			} catch (Exception e) {
			}
		}
		return frameReady;
	}

	@Override
	protected final boolean shouldDrawFrame() {
		return true;
	}

	@Override
	protected final void onAttached() {

	}

	@Override
	protected final boolean canDraw() {
		return true;
	}

	@Override
	protected final void applyAnimations() {
		super.applyAnimations();
		drawFrame(textureId);
		// Assumes prepare has run, since subLayers is created there.
		subLayers.updateTexture(textureId, getTextureId());
	}

	@Override
	protected final void drawContent() {
		// When a redraw request is consumed the preview visibility decides, otherwise the encode
		// visibility; the sub layers are drawn in both cases.
		if (consumeRedrawRequest()) {// 判断是不是要更新,
			if (isVisibleInPreview()) {
				transform.draw(colorAdjuster, matrix,getTextureId());
			}
		} else if (isVisibleInEncode()) {
			transform.draw(colorAdjuster, matrix,
					getTextureId());
		}
		subLayers.drawSubLayers();
	}

	@Override
	protected final void updateFilters() {
		super.updateFilters();
		if (subLayers != null)
			subLayers.updateFilters();
	}

	/*
	 * override super Layer;
	 */
	@Override
	protected final void enableTransform() {
		super.enableTransform();
		if (subLayers != null) {
			subLayers.enableTransform();
		}
	}

	/*
	 * override super Layer;
	 */
	@Override
	protected final void disableTransform() {
		super.disableTransform();
		if (subLayers != null) {
			subLayers.disableTransform();
		}
	}

	/**
	 * 增加一个子层<br>
	 * 此层表示将使用你自己设置的滤镜为画面效果.<br>
	 * 
	 * @return the sub layer
	 */
	public SubLayer addSubLayer() {
		if (subLayers != null) {
			return subLayers.addSubLayer();
		} else {
			return null;
		}
	}

	/**
	 * 增加自定义的子层,<br>
	 * 此层表示使用父层的滤镜.也就是和父层使用完全相同的滤镜类型.
	 * 
	 * @param openMainFilter
	 *            the open main filter
	 * @return the sub layer
	 */
	public SubLayer addSubLayerUseMainFilter(boolean openMainFilter) {
		if (subLayers != null) {
			return subLayers.addSubLayerUseMainFilter(openMainFilter);
		}
		return null;
	}

	/**
	 * 删除子层.
	 * 
	 * @param layer
	 *            要删除的子层
	 */
	public void removeSubLayer(SubLayer layer) {
		if (layer != null && subLayers != null) {
			subLayers.removeSubLayer(layer);
		}
	}

	/**
	 * 删除所有的子层.
	 */
	public void removeAllSubLayer() {
		if (subLayers != null) {
			subLayers.removeAllSubLayer();
		}
	}

}
