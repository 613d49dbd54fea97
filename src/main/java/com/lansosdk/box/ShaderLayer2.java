/*
 * A layer created and driven by LayerManager3. The constructor runs on the caller's thread; the
 * render thread then calls prepare and resize, and resize sets the size, projection and frameReady
 * that isReady waits for. On each frame, LayerManager3 stores the texture to draw in texIndex
 * before applyAnimations passes it to drawFrame. drawContent then draws the layer with the stored
 * projection when isShownNow() returns true.
 */
package com.lansosdk.box;

public final class ShaderLayer2 extends Layer{
	/**
	 * Package-private so that LayerManager3.setTextureIndex can write it before each
	 * applyAnimations.
	 */
	int texIndex;
	private boolean initialized;
	private float[] mvpMatrix;
	private float[] textureMatrix;

	private final Object lock;
	private volatile boolean frameReady;
	private boolean flushEnabled;


	protected  ShaderLayer2(int canvasWidth, int canvasHeight, final VertexBuffer drawState) {
		super(canvasWidth, canvasHeight,null, DrawPadUpdateMode.AUTO_FLUSH);
		this.initialized = false;
		this.mvpMatrix = new float[16];
		this.textureMatrix = GlHelper.IDENTITY_MATRIX;
		this.lock = new Object();
		this.frameReady = false;
		this.flushEnabled = true;
		super.transform = new LayerRenderer(drawState);
		// padWidth and padHeight are halved in integer arithmetic, so a pad 721 wide centres at
		// 360.
		super.transform.setPosition(super.padWidth / 2, super.padHeight / 2);
	}

	@Override
	protected final int prepare() {
		return super.prepare();
	}

	/**
	 * w and h are the view size from LayerManager3, for example 720x1280, while the projection
	 * still spans the pad size.
	 */
	protected final void resize(final int w, final int h) {
		super.layerWidth = w;
		super.layerHeight = h;

		super.transform.setSize(super.layerWidth, super.layerHeight);

		MatrixUtils.setOrthographic(this.mvpMatrix, 0.0f, (float) super.padWidth, 0.0f, (float) super.padHeight);

		super.applyPendingSettings();

		synchronized (this.lock) {
			this.frameReady = true;
			this.lock.notify();
		}
	}

	@Override
	protected final boolean isReady() {
		// Waits up to 1 second for resize(), unless it already ran. It returns false on timeout.
		synchronized (this.lock) {
			try {
				if (!this.frameReady) this.lock.wait(1000L);
			} catch (InterruptedException e) {
			}
		}
		return this.frameReady;
	}

	protected final LayerRenderer getTransform() {
		return super.transform;
	}

	@Override
	public final void setScale(float scale) {
		if (super.transform != null) {
			float w = (float) super.layerWidth * scale;
			float h = (float) super.layerHeight * scale;
			super.transform.setSize(w, h);
		}
	}

	@Override
	public final void setScale(float scaleX, float scaleY) {
		if (super.transform != null) {
			final float w = (float) super.layerWidth * scaleX;
			final float h = (float) super.layerHeight * scaleY;
			super.transform.setSize(w, h);
		}
	}

	@Override
	protected final void enableTransform() {
		if (super.transform != null) {
			super.transform.enable();
		}
	}

	@Override
	protected final void disableTransform() {
		if (super.transform != null) {
			super.transform.disable();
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

	@Override
	protected final void onAttached() {
	}

	@Override
	protected final boolean canDraw() {
		return true;
	}

	@Override
	protected final void applyAnimations() {
		drawFrame(texIndex);
		super.applyAnimations();
	}


	@Override
	protected final void drawContent() {
		if ((super.transform != null) && isShownNow()) {
			// The identity texture matrix means the texture is sampled untransformed.
			super.transform.draw(super.colorAdjuster, getTextureId(), this.mvpMatrix, this.textureMatrix);
		}
	}

	@Override
	protected final boolean shouldDrawFrame() {
		return false;
	}

}
