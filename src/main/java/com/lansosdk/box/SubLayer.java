/*
 * Draws an extra image on behalf of a parent layer, using a texture the parent passes in each
 * frame instead of a source of its own. attachTexture prepares the base layer and builds a
 * renderer centred on the pad; setSize must follow, since it sizes that renderer, sets up the
 * orthographic matrix and wakes any thread blocked in isReady. Per frame, setPendingTexture stores
 * a texture id, applyAnimations runs it through the filter chain, and drawContent draws the
 * result; deactivate stops both.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用于在背景层的子层,可以独立设置动画和缩放. <br>
 * 增加一个子层的方法叫 <br>
 * {@link TextureLayer#addSubLayer()} <br>
 * 
 * 可以缩放和移动,具体参数可见父类{@link Layer}
 */
public class SubLayer extends Layer {
	private final Object lock = new Object();
	private int pendingTexture;
	private boolean releaseFilterChain = false;
	private float[] matrix = new float[16];

	private float[] identityMatrix = GlHelper.IDENTITY_MATRIX;

	private volatile boolean frameReady = false;

	private float scaleX = 1.0f;
	private float scaleY = 1.0f;

	private AtomicBoolean textureSet = new AtomicBoolean(false);
	private boolean active = true;

	/*
	 * Prevent the redrawing of the source if it has not been refreshed.
	 */
	private AtomicBoolean textureUsed = new AtomicBoolean(false);
	private AtomicBoolean autoSize = new AtomicBoolean(false);

	protected SubLayer(int leftBottomX, int leftBottomY) {
		super(leftBottomX, leftBottomY, null, DrawPadUpdateMode.AUTO_FLUSH);
		releaseFilterChain = false;
	}

	/**
	 * 构造函数. <br>
	 * 
	 * @param lbx
	 *            the lbx
	 * @param lby
	 *            the lby
	 * @param releaseFilterChain
	 *            the release filter chain
	 */
	protected SubLayer(int lbx, int lby, boolean releaseFilterChain) {
		super(lbx, lby, null, DrawPadUpdateMode.AUTO_FLUSH);
		this.releaseFilterChain = releaseFilterChain;
	}
	
	
	
	/**
	 * Reports the flag given to the constructor; the two-argument constructor leaves it false.
	 */
	protected final boolean releaseFilterChain(){
		return releaseFilterChain;
	}
	/*
	 * 准备图层,并用给定的顶点数据创建渲染器.
	 */
	protected final int attachTexture(VertexBuffer buffer) {
		int ret = super.prepare();
		transform = new LayerRenderer(buffer);
		transform.setPosition(padWidth / 2.0f, padHeight / 2.0f);
		return ret;
	}

	protected final void setSize(int width, int height) {
		layerWidth = width;
		layerHeight = height;
		// Scale factors set earlier are applied here, e.g. a 640x360 layer at scale 0.5 is drawn
		// 320x180.
		transform.setSize(layerWidth * scaleX, layerHeight * scaleY);
		MatrixUtils.setOrthographic(matrix, 0, padWidth, 0, padHeight);
		super.applyPendingSettings();
		synchronized (lock) {
			frameReady = true;
			lock.notify();
		}
	}

	@Override
	protected final boolean isReady() {
		// The flag stays set once setSize() has run, so a later call returns true at once.
		synchronized (lock) {
			try {
				// Waits at most one second; on timeout or interrupt the current flag is returned,
				// which may still be false.
				if (!frameReady) lock.wait(1000);
			} catch (InterruptedException e) {
			}
		}
		return frameReady;
	}

	protected final LayerRenderer getTransform() {
		return transform;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lansosdk.box.Layer#setScale(float)
	 */
	@Override
	public void setScale(float scale) {
		scaleX = scale;
		scaleY = scale;
		// The scale is kept even before attachTexture creates the renderer, so setSize can apply
		// it later.
		if (transform != null) {
			transform.setSize(layerWidth * scale, layerHeight * scale);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lansosdk.box.Layer#setScale(float, float)
	 */
	@Override
	public void setScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		if (transform != null) {
			transform.setSize(layerWidth * scaleX, layerHeight * scaleY);
		}
	}

	@Override
	protected final void enableTransform() {
		if (transform != null) {
			transform.enable();
		}
	}

	@Override
	protected final void disableTransform() {
		if (transform != null) {
			transform.disable();
		}
	}

	@Override
	protected final void release() {
		super.release();
	}

	@Override
	protected final void updateFilters() {
		super.updateFilters();
	}

	protected final void setPendingTexture(int textureId) {
		pendingTexture = textureId;
		textureSet.set(true);
	}

	protected final void deactivate() {
		active = false;
	}

	@Override
	protected final void applyAnimations() {
		if (!active) {
			return;
		}
		// Nothing is drawn until setPendingTexture has supplied a texture; textureUsed records
		// that this frame rendered one.
		if (textureSet.get()) {
			drawFrame(pendingTexture);
			super.applyAnimations();
			textureUsed.set(true);
		}
	}

	@Override
	protected final void drawContent() {
		if (!active) {
			return;
		}
		// In user layout mode each call clears the pending-texture flag, so applyAnimations skips
		// until a new texture is set, and when applyAnimations has just rendered, its flag is
		// cleared and this call returns without drawing.
		if (autoSize.get()) {
			if (textureSet.get()) {
				textureSet.set(false);
			}
			if (textureUsed.get()) {
				textureUsed.set(false);
				return;
			}
		}
	
        if (transform != null && isShownNow()) {
        	transform.draw(colorAdjuster, getTextureId(),matrix,identityMatrix);
        }
	}

	public void setLayoutByUser(boolean enable) {
		autoSize.set(enable);
	}

	@Override
	protected final boolean shouldDrawFrame() {
		return false;
	}

}
