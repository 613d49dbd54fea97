package com.lansosdk.box;

import android.graphics.Color;

public final class TransformRenderer {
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
		GlOrthoUtil.setOrtho(matrix, 0, outputWidth, 0, outputHeight);

		transformer = new MatrixTransform();
		drawer = new ColorShader();
		drawer.init();

		pivotX = outputWidth / 2.0f;
		pivotY = outputHeight / 2.0f;

		translateX = viewWidth;
		translateY = viewHeight;

		fitWidth = viewWidth;
		fitHeight = viewHeight;

		rotation = 0;

		// Places the content at the center of the output and pans by the view size.
		transformer.setPositionIfUnset(outputWidth / 2.0f, outputHeight / 2.0f);
		transformer.setPan(viewWidth, viewHeight);
		transformer.release();
	}

	public final void setBackgroundColor(int defaultBackgroundColor) {
		int r = Color.red(defaultBackgroundColor);
		int g = Color.green(defaultBackgroundColor);
		int b = Color.blue(defaultBackgroundColor);
		int a = Color.alpha(defaultBackgroundColor);

		// Channels go from 0..255 to 0..1, for example 0xFF808080 gives alpha 1.0 and about 0.502
		// for each color.
		this.bgRed = r / 255.0f;
		this.bgGreen = g / 255.0f;
		this.bgBlue = b / 255.0f;
		this.bgAlpha = a / 255.0f;
	}

	


	/** 重新绘制图像 输出为背景颜色 */
	protected final int drawFrame(int textureId) 
	{
		// The FBO is created on the first draw, which must run on the GL thread, using the clear
		// color set at that moment. Later setBackgroundColor() calls do not change it.
		if (program == null)
		{
			program = new FrameBuffer3(outputWidth, outputHeight);
			program.setClearColor(bgRed, bgGreen, bgBlue, bgAlpha);
		}
		
		program.bindAndClear();
		
		transformer.draw(drawer, matrix, textureId);
		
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

	public final void setCenter(float x, float y) {
		this.pivotX = x;
		this.pivotY = y;
		transformer.setPosition(x, y);
	}

	/** 坐标系位于左下角,单位是像素 */
	public final void setPosition(float x, float y) {
		this.translateX = x;
		this.translateY = y;
		transformer.setPan(x, y);
	}

	public final void setRotation(float rotation) {

		float r = rotation;
		// Normalizes to [0, 360), for example -90 becomes 270 and 450 becomes 90. The field keeps
		// the raw value.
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
		SizeF size;

		// VIDEO_SCALE_TYPE fits inside the output, CROP_FILL fills it by fitSize, FILL stretches
		// to the output size, and any other type keeps the view size. The result is also used as
		// the pan.
		if (type == LSOScaleType.VIDEO_SCALE_TYPE)
		{
			size = SizeUtils.fitInside(viewWidth, viewHeight, outputWidth, outputHeight);
		} else if (type == LSOScaleType.CROP_FILL_COMPOSITION)
		{
			size = SizeUtils.fitSize(viewWidth, viewHeight, outputWidth, outputHeight);
		} else if (type == LSOScaleType.FILL_COMPOSITION) {
			size = new SizeF(outputWidth, outputHeight);
		} else {
			size = new SizeF(viewWidth, viewHeight );
		}

		fitWidth = size.x;
		fitHeight = size.y;

		translateX = fitWidth;
		translateY = fitHeight;

		transformer.setPan(size.x, size.y);
	}

	public final void release() {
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
