/*
 * Wraps a LayerRenderer over a MATRIX_BOX vertex quad and an ImageShapeShader target. It keeps an
 * orthographic projection in pixel units, so a texture drawn with the renderer centered and at
 * full size fills the target.
 */
package com.lansosdk.box;

/*
* 将纹理渲染到离屏目标。
* 用法：1）创建一个ViewportRenderer，调用setSize设置想要的宽和高。
* 2）调用start方法。
* 3）当渲染一个纹理的时候，调用drawTexture。
* 4）调用stop方法。
* 也可以通过drawTextureSized为每个纹理指定大小。
*/
public final class ViewportRenderer {

	/**
	 * Stays null until setSize or updateSize runs, and drawing is skipped until then.
	 */
	private ImageShapeShader offscreenBuffer;
	private float[] projectionMatrix;
	private LayerRenderer frameRenderer;
	private final VertexBuffer quad;
	
	private int width,height;
	
	
	public ViewportRenderer() {
		quad = new VertexBuffer(GlConstants.MATRIX_BOX);
		projectionMatrix = new float[16];
		frameRenderer = new LayerRenderer(quad);
	}

	protected final void start() {
		this.frameRenderer.beginDraw();
	}

	protected final void stop() {
		this.frameRenderer.endDraw();
	}
	
	public final int getWidth(){
		return this.width;
	}
	public final int getHeight(){
		return this.height;
	}

	/**
	 * For 720x1280 the projection spans 0 to 720 by 0 to 1280, and the renderer is centered at
	 * (360, 640) at full size. Non-positive sizes keep the old projection but still create a new
	 * ImageShapeShader at that size.
	 */
	protected final void setSize(int width, int height) {
		if (width > 0 && height > 0) {
			this.width=width;
			this.height=height;
			
			MatrixUtils.setOrthographic(this.projectionMatrix, 0.0F, width, 0.0F, height);
			this.frameRenderer.setPosition(width / 2.0F, height / 2.0F);
			this.frameRenderer.setSize(width, height);
		}
		
		offscreenBuffer=new ImageShapeShader();
		this.offscreenBuffer.setFrameSize(width, height);
	}
	
	protected final void drawTexture(int texture) {
		if(offscreenBuffer!=null){
			this.frameRenderer.draw(offscreenBuffer, this.projectionMatrix, texture);
		}
	}

	/**
	 * The size set here stays in effect for later drawTexture calls until setSize or updateSize
	 * resets it.
	 */
	protected final void drawTextureSized(int texture, int width, int height) {
		if(offscreenBuffer!=null){
			this.frameRenderer.setSize(width, height);
			this.frameRenderer.draw(offscreenBuffer, this.projectionMatrix, texture);
		}
	}

	/**
	 * Works like setSize but writes a new projection array and leaves the width and height fields
	 * unchanged, so getWidth and getHeight keep reporting the values from setSize.
	 */
	public final void updateSize(int width, int height) {
		if (width > 0 && height > 0) {
			this.projectionMatrix = new float[16];
			MatrixUtils.setOrthographic(this.projectionMatrix, 0.0F, width, 0.0F, height);
			this.frameRenderer.setPosition(width / 2.0F, height / 2.0F);
			this.frameRenderer.setSize(width, height);
		}
		
		offscreenBuffer=new ImageShapeShader();
		this.offscreenBuffer.setFrameSize(width, height);
	}


	public final void release() {
		if(this.offscreenBuffer!=null){
			this.offscreenBuffer.release();
			this.offscreenBuffer=null;
		}
		if (this.frameRenderer != null){
			this.frameRenderer.release();
			this.frameRenderer=null;
			}
	}
}
