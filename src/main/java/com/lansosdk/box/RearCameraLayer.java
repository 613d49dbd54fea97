/*
 * Camera layer backed by a CameraController3 source. The constructor opens the camera and gives
 * the base layer the preview size with width and height swapped. initLayer prepares the preview
 * texture and builds a CameraController2 for that camera, and each drawLayer passes the source's
 * rendered texture to the base layer. Control calls go to the source or, under rendererLock, to
 * the controller, and restartCamera switches cameras and builds a new controller. sizeType is read
 * by CameraInstance2 when it chooses a preview size.
 */
package com.lansosdk.box;

import android.content.Context;
import com.lansosdk.box.gles.FilterOptions;
import com.lansosdk.box.gles.GlFilterChain;

public final class RearCameraLayer extends LSOCamLayer
{
	private CameraController2 layerRenderer = null;
	private CameraController3 cameraSource;
	private static Context appContext;
	private boolean paused = false;
	private Object lock = new Object();
		
	private volatile boolean running = false;
	private Object rendererLock = new Object();
	
	private GlFilterChain filterChain;
	private FrameBuffer3 textureTarget;
	
	
    protected RearCameraLayer(Context context, boolean front , int wantWidth, int wantHeight)
	{ 
        super(8);
		appContext = context;
		cameraSource = new CameraController3(context, front , wantWidth, wantHeight);
		// Height is passed as width and width as height, so the source is preview height wide and
		// preview width tall.
		super.setOriginalSource(null, cameraSource.getPreviewHeight(), cameraSource.getPreviewWidth(), Long.MAX_VALUE);
		LSOLog.d("camera layer size is :"+cameraSource .getPreviewHeight()+" x "+cameraSource .getPreviewWidth());
	}

    /**
     * Read by CameraInstance2.configureParameters on each configuration; it must be set before a
     * camera is opened to affect its size choice.
     */
    public static LSOCameraSizeType sizeType=LSOCameraSizeType.TYPE_1080P;
    protected static void ensureColorFilter(){
    	CameraInstance.previewFrameRate=30;
    }
    
	@Override
	protected final int initLayer()
    {
        super.initLayer();
        
        // Creates GL objects, so this needs the GL context that initLayer runs with.
        cameraSource.updatePreviewTexture();
        filterChain = new GlFilterChain(new FilterOptions());
        textureTarget = new FrameBuffer3(originalWidth, originalHeight);
        
        synchronized(rendererLock)
    	{

        	// The third argument is the result of initialize() on the source.
        	layerRenderer = new CameraController2(appContext, 
        			cameraSource.getCamera(), cameraSource.initialize());
    		layerRenderer.configureDisplay(compWidth, compHeight);
    	}
        this.setScaleType(LSOScaleType.FILL_COMPOSITION);
        return 0;
    }
    
	protected final boolean isStable(){
	        // Stable as soon as the source reports preview running.
	        return cameraSource.isPreviewing();
	}
	 
	@Override
	protected final void drawLayer() 
	{
		 // The source renders the current frame and returns its texture id.
		 int tex = cameraSource.renderFrame(); 
		 
		 super.prepareFrameBuffers(tex);
		 super.drawLayer();
	}
	
	public final boolean isCameraRunning()
	{
		if(cameraSource != null)
		{
			// Reports the source's isFrontCamera result.
			return cameraSource.isFrontCamera();
		}
		else
		{
			return false;
		}
	}
public final void pauseCamera(){
	if(cameraSource != null)
	{
		cameraSource.pauseCamera();
	}
}
public final boolean resumeCamera(){
	if(cameraSource != null)
	{
		return cameraSource.resumeCamera();
	}
	else
	{
		// Without a source there is nothing to resume, and true is returned.
		return true;
	}
}
public final boolean isCameraPaused(){
	if(cameraSource!=null && cameraSource.isPaused())
	{
		return true;
	}
	return false;
}
	
	public final void restartCamera()
	{
		
		synchronized(rendererLock)
		{
			// The old controller is released before the switch, which replaces the camera it was
			// built on.
			if (layerRenderer != null) {
				layerRenderer.release();
				layerRenderer = null;
			}
			
			if(cameraSource != null)
			{
				cameraSource.switchCamera();
				// The new controller is bound to the camera after switchCamera.
				layerRenderer = new CameraController2(appContext, 
						cameraSource.getCamera(), cameraSource.initialize());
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
				layerRenderer.setZoom(requested);
			}
		}
	}
	/* Camera Controll Section - End */

	@Override
	protected final void releaseResources()
	{
		// Base resources go first, then source and controller under rendererLock so control calls
		// cannot use them halfway through release.
		super.releaseResources();
		
		synchronized(rendererLock)
		{
			if(cameraSource != null) 
			{
				cameraSource.release();
				cameraSource = null;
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
