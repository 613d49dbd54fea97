/*
 * Shows a single still image as a layer, from either a Bitmap or a BitmapAsset, and uploads it to
 * a GL texture once, on the first render. initialize picks the scale type by comparing the image
 * size with the composition size, then sets ready under lock to wake canDraw, which waits up to
 * 500 ms for that flag. Every renderFrame hands the same texture id to the base layer; drawFrame
 * has nothing to do for a still image.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public final class BitmapLayer4 extends LSOVLogLayer {
	
	private BitmapAsset textureSource;
	
	private Bitmap bitmap = null;
	
    private int bitmapWidth;
    private int bitmapHeight;
    
	private boolean loaded;	
	private final Object lock = new Object();
	/**
	 * Written by initialize and read by canDraw, so it is volatile and is also set under lock for
	 * the wait/notify handshake.
	 */
	private volatile boolean ready = false;
	
	/**
	 * 利用一个已经存在的bitmap来构造
	 * @param bm  bitmap
	 */
	public BitmapLayer4(Bitmap bm){
		
		super(3);	//纹理类型为3;表示使用bitmap
		
		this.textureId = -1;
		
		// Width and height come from the bitmap returned here, so layout uses the size
		// TimeUtil.ensureEvenSize produced.
		bitmap=TimeUtil.ensureEvenSize(bm);
		
		this.bitmapWidth = bitmap.getWidth();
		this.bitmapHeight = bitmap.getHeight();
        
		// Both constructors fix the source duration at 3,000,000 us, that is 3 seconds.
		super.setSourceInfo(null, bitmapWidth, bitmapHeight, 3000000L); 
		
		this.loaded = false;
	}
	
	private int textureId;
    
    /**
     * 利用一个BitmapAsset 资源类来构造
     * @param ba BitmapAsset
     */
    public BitmapLayer4(BitmapAsset ba) { 
    	
    	super(2);	//纹理类型为2;表示使用bitmapAsset
    	this.textureId = -1;
    	
		this.textureSource = ba;
		
		this.bitmapWidth = textureSource.getWidth();
        this.bitmapHeight = textureSource.getHeight();
        
        super.setSourceInfo(null, bitmapWidth, bitmapHeight, 3000000L); 
        
        this.loaded = false;
	}
	

    @Override
	protected int initialize() {
		super.initialize();
		
		// Example: a 1920x1080 image in a 1280x720 composition is larger in a dimension and gets
		// VIDEO_SCALE_TYPE; a 640x480 image keeps ORIGINAL.
		if(this.bitmapWidth>this.compWidth || this.bitmapHeight>this.compHeight){
			LSOLog.d(" bitmap width and height  bigger than composition size ; use video scale type;");
			this.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
		}else{
			this.setScaleType(LSOScaleType.ORIGINAL);
		}
		
		 synchronized (lock) {
	          ready = true;
	          lock.notify();
	        }
		
        return 0;
	}

	@Override
	protected boolean canDraw() {
		
		 // Waits up to 500 ms for initialize to set ready, unless it already has; returns false
		 // on timeout.
		 synchronized (lock) {
	          try {
	            if (!ready) lock.wait(500);
	          } catch (Exception e) {
	          }
		 }
		 return this.ready;
	}

	@Override
	protected void drawFrame(boolean isFirst) {
		//对bitmap, 不用执行任何操作
	}
    
	@Override
	protected void renderFrame() {
		
		
		// -1 means no texture yet; if loading throws, the id stays -1 and the load is tried again
		// on the next frame.
		if(textureId == -1 ){
	    	 
	    	 if(bitmap!=null ){
	    		 textureId=GlHelper.loadTexture(this.   bitmap, -1,false);
	    	 }else if(this.textureSource!=null ){
	    		 try {
					textureId= GlHelper.loadTexture(this.textureSource.getBitmap(), -1,false);
					// The asset's bitmap is recycled only after a successful upload, so later
					// frames rely on textureId alone.
					this.textureSource.recycleBitmap();
				} catch (Exception e) {
					LSOLog.e("load texture error.",e);
				}
	    	 }
		}
	    this.setTextureId(textureId);
	    super.renderFrame();
	}
	
	@Override
	protected void releaseResources() {
		super.releaseResources();
	}
}
