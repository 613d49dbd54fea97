/*
 * A looping camera-pad layer that shows one ImageAsset bitmap as a texture. initLayer sets
 * frameReady under frameLock and notifies. Until that happens, isRenderDisabled blocks any caller.
 * drawLayer uploads the bitmap to a texture on first use. releaseResources deletes the texture and
 * releases the asset, so the next draw would upload it again.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

/**
 * 把图片资源作为纹理循环显示的相机图层.<br>
 */
public final class CameraPreviewLayer extends LSOCamLayer {
   
	private final Object lock = new Object();

    @Override
    protected int initLayer() {
    	super.initLayer();
        // Unless a scale type was chosen, the image defaults to crop-filling the composition.
        if (this.scaleType == LSOScaleType.NONE) {
            setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        }

        // The notify releases any thread blocked in isRenderDisabled waiting for initialization.
        synchronized (frameLock) {
        	frameReady = true;
        	frameLock.notify();
    	}
        return 0;
    }
    
    // 阻塞到initLayer完成后通知
    @Override
    protected boolean isRenderDisabled(){
    	
    	// Waits for the initLayer signal; once set, the flag stays set, so later calls return at once.
    	synchronized (frameLock) {
    		
        	while (!frameReady) {
    			try {
    				frameLock.wait();
    			} catch (InterruptedException e) {
    				
    			}
    		}
    	}
    	
    	// When this return is reached, frameReady is true, so callers always get true.
    	return frameReady;
    }
        
    private int textureId = -1;
    @Override
    protected void drawLayer() {
    	
    	// A textureId of -1 means no texture is loaded. The bitmap is uploaded once and reused on
    	// every later draw.
    	if(textureId==-1 && source!=null){
			bitmap = source.getBitmap();
			textureId = GlHelper.loadTexture(bitmap, -1, false);
    	}
    	
    	prepareFrameBuffers(textureId);
    	
    	super.drawLayer();
    }

    @Override
    protected void onDeactivated() {
        super.onDeactivated();
    }
    
    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Resetting the id to -1 makes a later drawLayer load the texture again.
        if(textureId!=-1) {
            GlHelper.deleteTexture(textureId);
            textureId=-1;
        }
        super.onDeactivated();
        
        if(source!=null){
        	source.release();
        	bitmap=null;
        }
    }
    
    private int width;
    private int height;
    private Bitmap bitmap=null;
    private ImageAsset source=null;
	
    public CameraPreviewLayer(ImageAsset bmp)
    {
    	super(3);
    	
    	source=bmp;
	        
	    width=source.getWidth();
	    height=source.getHeight();
        
        // There is no media path, and the duration is Long.MAX_VALUE with looping enabled, so the
        // still image never reaches an end.
        super.setOriginalSource(null, width,height, Long.MAX_VALUE);
        setLooping(true);
        ready=false;
    }

    private boolean ready=false;
    private Object frameLock = new Object();
    private volatile boolean frameReady = false;
}
