/*
 * Camera layer fed by a CameraInstance2. The constructor opens the camera and gives the base layer
 * the preview size as its source size. initLayer opens the GL surface and builds a
 * CameraController2 for the same camera, and each drawLayer pulls the latest frame texture and
 * hands it to the base layer. Control calls go to the instance or, under rendererLock, to the
 * controller; restartCamera switches cameras and builds a new controller for the reopened camera.
 */
package com.lansosdk.box;

import android.content.Context;
import com.lansosdk.box.gles.FilterOptions;
import com.lansosdk.box.gles.GlFilterChain;

public final class FrontCameraLayer extends LSOCamLayer
{
	private CameraController2 layerRenderer = null;
	private CameraInstance2 cameraInstance;
	/**
	 * Static, so every instance shares the context of the most recently constructed layer.
	 */
	private static Context appContext;
	private boolean paused = false;
	private Object sizeLock = new Object();
		
	private volatile boolean started = false;
	private Object rendererLock = new Object();
	
	
	private GlFilterChain filterChain;
	private FrameBuffer3 textureTarget;
	
	static {
		LSOCameraSizeType sizeType = LSOCameraSizeType.TYPE_720P;
	}
	
    protected FrontCameraLayer(Context context, boolean front , int wantWidth, int wantHeight)
	{ 
        super(8);
		appContext = context;
		cameraInstance = new CameraInstance2(context, front , wantWidth, wantHeight);
		// Source size is preview width by preview height, known here because CameraInstance2 picks
		// it in its constructor.
		super.setOriginalSource(null, cameraInstance.getPreviewWidth(), cameraInstance.getPreviewHeight(), Long.MAX_VALUE);
		LSOLog.d("camera layer size is :"+cameraInstance .getPreviewWidth()+" x "+cameraInstance .getPreviewHeight());
	}
    
    protected static void ensureColorFilter(){
    	CameraInstance.previewFrameRate=30;
    }
    
	@Override
	protected final int initLayer()
    {
        super.initLayer();
        
        // Creates GL objects, so this needs the GL context that initLayer runs with.
        cameraInstance.openSurface();
        filterChain = new GlFilterChain(new FilterOptions());
        textureTarget = new FrameBuffer3(originalWidth, originalHeight);
        
        synchronized(rendererLock)
    	{
        	// Built under rendererLock because every control method reads the controller under the
        	// same lock.
        	layerRenderer = new CameraController2(appContext, cameraInstance.getCamera(), cameraInstance.isFrontCamera());
    		layerRenderer.configureDisplay(compWidth, compHeight);
    	}
        
        this.setScaleType(LSOScaleType.FILL_COMPOSITION);
        return 0;
    }
    
	protected final boolean isStable(){
	        return cameraInstance.hasStableFrames();
	    }
	 
	@Override
	protected final void drawLayer() 
	{
		 // Returns a texture even when no new frame arrived, so the layer redraws the last image.
		 int tex = cameraInstance.updateFrame();
         
		 super.prepareFrameBuffers(tex);
		 super.drawLayer();

	}
	
	/* Camera Controll Section */
	public final boolean isCameraRunning()
	{
		if(cameraInstance != null){
			return cameraInstance.isPreviewing();
		}else{
			return false;
		}
		
	}

	public final void pauseCamera(){
		if (cameraInstance != null) {
			cameraInstance.pause();
		}
	}
	
	/**
	 * Without an instance there is nothing to resume, and true is returned.
	 */
	public final boolean resumeCamera(){
		if(cameraInstance != null){
			return cameraInstance.resume();
		}else{
			return true;
		}
	}
	public final boolean isCameraPaused(){
		if(cameraInstance!=null && cameraInstance.isPaused()){
			return true;
		}
		return false;
	}
	
	public final void restartCamera()
	{
		synchronized(rendererLock)
		{
			// The old controller is released before the switch, because the switch closes and
			// reopens the camera it was built on.
			if (layerRenderer != null) {
				layerRenderer.release();
				layerRenderer = null;
			}
			if (cameraInstance != null) {
				cameraInstance.switchCamera();
				// The new controller is bound to the camera opened by switchCamera.
				layerRenderer = new CameraController2(appContext, cameraInstance.getCamera(), cameraInstance.isFrontCamera());
				layerRenderer.configureDisplay(compWidth, compHeight);
				
			}
		}
	}
	public final void stopRenderer()
	{
		synchronized(rendererLock)
		{
			if(layerRenderer != null)
			{
				// Calls toggleTorch on the controller, or does nothing when there is none.
				layerRenderer.toggleTorch();
			}
		}
	}

	public final void setSurfaceSize(int pX, int pY)
	{
		synchronized(rendererLock)
		{
			if(layerRenderer != null)
			{
				// Passes the point to the controller's focusAt.
				layerRenderer.focusAt(pX, pY);
			}
		}
	}
	public final int getTextureId()
	{
		synchronized(rendererLock)
		{
			if(layerRenderer != null)
			{
				// The controller's zoom value, 0 when there is no controller.
				return layerRenderer.getZoom();
			}
			else
			{
				return 0;
			}
		}
	}
	public final void applyFilters(int requested)
	{
		synchronized(rendererLock)
		{
			if(layerRenderer != null)
			{
				// Passes the value to the controller's setZoom.
				layerRenderer.setZoom(requested);
			}
		}
	}
	/* Camera Controll Section - End */

	@Override
	protected final void releaseResources()
	{
		// Base resources go first, then camera and controller under rendererLock so control calls
		// cannot use them halfway through release.
		super.releaseResources();
		
		synchronized(rendererLock)
		{
			if(cameraInstance != null) 
			{
				cameraInstance.release();
				cameraInstance = null;
			}
	
			if(layerRenderer != null)
			{
				layerRenderer.release();
				layerRenderer = null;
			}
		}
		LSOLog.d("CameraLayer  released...");
	}

   
}
