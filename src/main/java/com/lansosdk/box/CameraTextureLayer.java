/*
 * Shows camera frames. initLayer makes an external texture and wraps it in a SurfaceTexture and a
 * Surface that the camera writes into. drawLayer copies the newest camera image, using the
 * SurfaceTexture transform matrix, into an offscreen FrameBuffer3 of the layer size. That buffer's
 * 2D texture is then handed to prepareFrameBuffers for the rest of the layer pipeline. getSurface
 * returns null until initLayer has run. isRenderDisabled waits on lock until initLayer sets
 * frameReady, checking again every 2 seconds.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/* 专门用来显示Camera的图层,  通过
 * Camera -->  surfaceTexture(GL_TEXTURE_EXTERNAL_OES)
 *       OpenGL     --> (GL_TEXTURE_2D)   -- --> filter;
 */                                                                   
public final class CameraTextureLayer extends LSOCamLayer {
	private Object lock = new Object();
	private volatile boolean frameReady = false;

	private final VertexBuffer vertexBuffer=new VertexBuffer(GlConstants.MATRIX_BOX);
	private int[] textureIds = new int[1];  
	
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private float[] transformMatrix;
	private FrameBuffer3 renderTarget = null;
	private GlRenderState shader = null;
	private LayerRenderer drawer = null;
	FrameListener2 frameListener;
	private int width;
	private int height;

	/**
	 * 
	 * @param width  图层的宽度
	 * @param height 图层的高度
	 * @param frameListener
	 */
	public CameraTextureLayer(int width, int height, FrameListener2 frameListener) {
		super(10);
		
		this.width = width;
		this.height = height;
		this.frameListener = frameListener;

		// A duration of Long.MAX_VALUE together with looping means the camera layer never runs out
		// of time.
		super.setOriginalSource(null, this.width, this.height, Long.MAX_VALUE);
		this.setLooping(true);

		this.drawer = new LayerRenderer(vertexBuffer);
		
	}

	@Override
	public Surface getSurface(){
		return surface;
	}
	
	
	private boolean layerInitialized=false;
	@Override
	protected int initLayer() {
		
		// This guard stops a second call from creating a second texture and SurfaceTexture.
		if(layerInitialized)
			return 0;
		layerInitialized=true;
		
		super.initLayer();
		
		this.shader = new GlRenderState();
		transformMatrix = new float[16];
		
		textureIds[0] = FBOProgram.createTextureObject();
		surfaceTexture = new SurfaceTexture(textureIds[0]);
		
		surfaceTexture.setOnFrameAvailableListener(new CameraFrameListener(this));
		surface = new Surface(surfaceTexture);

		this.renderTarget = new FrameBuffer3(this.width, this.height);

		this.drawer.setScale(1, 1);
		this.drawer.setPosition(this.width / 2.0f, this.height / 2.0f);
		this.drawer.setSize(this.width, this.height);

		// Wakes the thread blocked in isRenderDisabled. frameReady is never cleared afterwards, so
		// later waits return at once.
		synchronized (this.lock) {
			this.frameReady = true;
			this.lock.notify();
		}
		return 0;
	}
	
	@Override
	protected boolean isRenderDisabled(){
		
		synchronized(this.lock) {
			while (!frameReady) {
				
				try {
					this.lock.wait(2000);
				} catch (InterruptedException e) {
				}
				
			}
		}
		
		return true;
	}
	
	
	@Override
	protected void onPrepare(){
		super.onPrepare();
		
		if(surfaceTexture!=null){
			// Latches the newest camera image before preparation, and drawLayer latches again on
			// every draw.
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(transformMatrix);
		}
		
	}
	@Override 
	 protected final void drawLayer(){
		if(this.surfaceTexture!=null && this.renderTarget!=null){
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(transformMatrix);
			// The viewport must match the framebuffer size before binding, so that the copy fills
			// the whole target.
			GlViewport.set(width, height);//设置fbo的视口
			this.renderTarget.bind();
			this.drawer.draw(this.shader,  textureIds[0], transformMatrix);
			// Unbinds back to the default framebuffer before the texture is handed on.
			GlUtils.bindFramebuffer(0);
			
			prepareFrameBuffers(this.renderTarget.getTextureId());
		}
		super.drawLayer(); 
	 }
	 
	 @Override
	 protected void releaseResources(){
		 super.releaseResources();
			// A texture id of 0 means none is held, so a second releaseResources skips the delete.
			if (textureIds[0] > 0) {
				GlUtils.deleteTextures(1, textureIds);
				textureIds[0] = 0;
			}
			if (this.drawer != null) {
				this.drawer = null;
			}
			if (this.renderTarget != null) {
				this.renderTarget.release();
				this.renderTarget = null;
			}
			if (this.surface != null) {
				this.surface.release();
				this.surface = null;
			}
			if (this.surfaceTexture != null) {
				this.surfaceTexture.release();
				this.surfaceTexture = null;
			}
			 
	 }

}
