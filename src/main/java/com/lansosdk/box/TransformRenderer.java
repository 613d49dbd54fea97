/*
 * Draws a texture into an offscreen FBO with position, scale, rotation, mirroring, colour factors,
 * an optional visible rect and a select frame, and returns the FBO texture. The setters update
 * fields and pass them to a MatrixTransform; drawFrame() creates the FBO lazily at the output size
 * with the background as its clear colour, then scissors, draws through a ColorShader and paints
 * the frame. translateX and translateY hold the drawn size, which applyPan() passes on as the pan,
 * negated on mirrored axes. GLES20 calls need a current GL context on the calling thread.
 */
package com.lansosdk.box;

import android.graphics.Color;
import android.opengl.GLES20;

public final class TransformRenderer {
	/**
	 * Orthographic projection over the output size in pixels, with its origin at the bottom left.
	 */
	private float[] matrix = new float[16];

	private MatrixTransform transformer = null; // 最终写入到FBO时,矩阵的变化.
	private ColorShader drawer = null;

	// 离屏渲染用的FBO.
	private FrameBuffer3 program = null;

	private int viewWidth, viewHeight;
	private int outputWidth, outputHeight; // 绘制到FBO纹理的大小

	private float bgRed = 0.0f;
	private float bgGreen = 0.0f;
	private float bgBlue = 0.0f;
	private float bgAlpha = 0.0f;

	public TransformRenderer(int viewWidth, int viewHeight, int outputWidth, int outputHeight) {
		this.viewWidth = viewWidth; 
		this.viewHeight = viewHeight;  

		this.outputWidth = outputWidth; 
		this.outputHeight = outputHeight;
		MatrixUtils.setOrthographic(matrix, 0, outputWidth, 0, outputHeight);

		transformer = new MatrixTransform();
		drawer = new ColorShader();
		drawer.init();

		// By default the layer is centred on the output and drawn at the view size.
		pivotX = outputWidth / 2.0f;
		pivotY = outputHeight / 2.0f;

		translateX = viewWidth;
		translateY = viewHeight;

		fitWidth = viewWidth;
		fitHeight = viewHeight;

		rotation = 0;

		transformer.setPositionIfUnset(outputWidth / 2.0f, outputHeight / 2.0f);
		transformer.setPan(viewWidth, viewHeight);
		transformer.release();
	}

	public final void setBackgroundColor(int defaultBackgroundColor) {
		int r = Color.red(defaultBackgroundColor);
		int g = Color.green(defaultBackgroundColor);
		int b = Color.blue(defaultBackgroundColor);
		int a = Color.alpha(defaultBackgroundColor);

		// Channels are scaled from 0-255 to 0-1, so 0x80 becomes about 0.502. The colour is used
		// only when the FBO is next created.
		this.bgRed = r / 255.0f;
		this.bgGreen = g / 255.0f;
		this.bgBlue = b / 255.0f;
		this.bgAlpha = a / 255.0f;
	}

	


	/** 重新绘制图像 输出为背景颜色 */
	protected final int drawFrame(int textureId) 
	{
		// Created on the first draw and again after setViewSize() drops it, so a size change takes
		// effect on the next frame.
		if (program == null)
		{
			program = new FrameBuffer3(outputWidth, outputHeight);
			program.setClearColor(bgRed, bgGreen, bgBlue, bgAlpha);
		}
		
		program.bind();
		
		// Scissoring is used only when part of the layer is hidden; the default 1x1 rect draws
		// unclipped.
		if (visibleWidth < 1.0f || visibleHeight < 1.0f) {
			scissorLayer(visibleLeft, visibleTop, visibleWidth, visibleHeight);
		}
		transformer.draw(drawer, matrix, textureId);
		// Turned off before the select frame, which sets its own scissor boxes.
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		if (selectFrameVisible) {
			drawSelectFrame();
		}
		
		GlUtils.activeTexture(0);
		return program.getTextureId();
	}

	private float pivotX;
	private float pivotY;
	private float translateX;
	private float translateY;
	private float rotation;
	
	private float fitWidth;
	private float fitHeight;

	private static final float SELECT_FRAME_WIDTH = 4.0f;
	private boolean mirrorX;
	private boolean mirrorY;
	private boolean selectFrameVisible;
	private float frameRed = 1.0f;
	private float frameGreen = 1.0f;
	private float frameBlue = 0.0f;
	private float visibleLeft = 0.0f;
	private float visibleTop = 0.0f;
	private float visibleWidth = 1.0f;
	private float visibleHeight = 1.0f;

	public final void setCenter(float x, float y) {
		this.pivotX = x;
		this.pivotY = y;
		transformer.setPosition(x, y);
	}

	/** 坐标系位于左下角,单位是像素 */
	public final void setPosition(float x, float y) {
		this.translateX = x;
		this.translateY = y;
		applyPan();
	}

	/** Scales the fitted size, e.g. 0.5 draws at half the fitted width and height. */
	public final void setScale(float scaleX, float scaleY) {
		this.translateX = fitWidth * scaleX;
		this.translateY = fitHeight * scaleY;
		applyPan();
	}

	public final void setRotation(float rotation) {

		float r = rotation;
		// The angle is wrapped into 0 to 360 for the transform, so -90 becomes 270 and 450 becomes
		// 90; the field keeps the raw value.
		while (r >= 360) {
			r -= 360;
		}
		while (r < 0) {
			r += 360;
		}
		this.rotation = rotation;
		transformer.setRotation(r);
	}

	public final void setScaleType(LSOScaleType type) 
	{
		Vector2 size;

		// The first two types take their size from TimeUtil helpers, FILL_COMPOSITION stretches to
		// the output, and any other type keeps the view size.
		if (type == LSOScaleType.VIDEO_SCALE_TYPE)
		{
			size = TimeUtil.fitInside(viewWidth, viewHeight, outputWidth, outputHeight);
		} else if (type == LSOScaleType.CROP_FILL_COMPOSITION)
		{
			size = TimeUtil.fitSize(viewWidth, viewHeight, outputWidth, outputHeight);
		} else if (type == LSOScaleType.FILL_COMPOSITION) {
			size = new Vector2(outputWidth, outputHeight);
		} else {
			size = new Vector2(viewWidth, viewHeight );
		}

		fitWidth = size.x;
		fitHeight = size.y;

		// Resets any earlier scale to 1 against the new fitted size.
		translateX = fitWidth;
		translateY = fitHeight;

		applyPan();
	}

	/** Loads the shader program again, e.g. on a new GL context. */
	public final void init() {
		drawer.init();
	}

	/** The output size: the FBO is made again at this size on the next draw. */
	public final void setViewSize(int width, int height) {
		outputWidth = width;
		outputHeight = height;
		MatrixUtils.setOrthographic(matrix, 0, outputWidth, 0, outputHeight);
		if (program != null) {
			program.recycle();
			program = null;
		}
	}

	public final int getViewWidth() {
		return outputWidth;
	}

	public final int getViewHeight() {
		return outputHeight;
	}

	public final void setMirror(boolean mirrorX, boolean mirrorY) {
		this.mirrorX = mirrorX;
		this.mirrorY = mirrorY;
		applyPan();
	}

	public final void setRedPercent(float value) {
		drawer.setRed(value);
	}

	public final void setGreenPercent(float value) {
		drawer.setGreen(value);
	}

	public final void setBluePercent(float value) {
		drawer.setBlue(value);
	}

	public final void setAlphaPercent(float value) {
		drawer.setAlpha(value);
	}

	/** Draws a frame around the layer. */
	public final void setSelectFrameVisible(boolean visible) {
		this.selectFrameVisible = visible;
	}

	public final void setSelectFrameColor(float red, float green, float blue) {
		this.frameRed = red;
		this.frameGreen = green;
		this.frameBlue = blue;
	}

	/**
	 * Shows only part of the layer. All values are fractions of the layer size: left and top
	 * place the visible part, width and height size it.
	 */
	public final void setVisibleRect(float left, float top, float width, float height) {
		this.visibleLeft = left;
		this.visibleTop = top;
		this.visibleWidth = width;
		this.visibleHeight = height;
	}

	/** A negative size mirrors the drawn quad. */
	private void applyPan() {
		transformer.setPan(mirrorX ? -translateX : translateX, mirrorY ? -translateY : translateY);
	}

	/** Limits drawing to a part of the layer's unrotated box, given in fractions of its size. */
	private void scissorLayer(float left, float top, float width, float height) {
		// Absolute values because mirroring stores negative sizes.
		float w = Math.abs(translateX);
		float h = Math.abs(translateY);
		// The box is centred on the pivot and top is measured down from its top edge. For a
		// 200x100 box centred at (100, 50), left 0, top 0, width 1 and height 0.5 give a 200x50
		// scissor at (0, 50), the upper half.
		float x0 = pivotX - w / 2 + left * w;
		float y0 = pivotY + h / 2 - (top + height) * h;
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor(Math.round(x0), Math.round(y0), Math.round(width * w), Math.round(height * h));
	}

	private void drawSelectFrame() {
		float w = Math.abs(translateX);
		float h = Math.abs(translateY);
		// The 4-pixel border is turned into fractions of the box, 0.02 for a 200-pixel width. Each
		// edge is painted by clearing a scissored strip to the frame colour.
		float line = SELECT_FRAME_WIDTH / w;
		float lineY = SELECT_FRAME_WIDTH / h;
		GlUtils.clearColor(frameRed, frameGreen, frameBlue, 1.0f);
		scissorLayer(0, 0, 1, lineY);
		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
		scissorLayer(0, 1 - lineY, 1, lineY);
		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
		scissorLayer(0, 0, line, 1);
		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
		scissorLayer(1 - line, 0, line, 1);
		GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	public final void release() {
		// Nulling both fields makes a second call do nothing.
		if (program != null) {
			program.recycle();
			program = null;
		}
		if (drawer != null) {
			drawer.release();
			drawer = null;
		}
	}

}
