/*
 * Draws a photo album as a layer. On each animation step it reads the asset's frame for the
 * layer-relative time into an RGBA byte buffer and uploads it as a texture, and the draw step
 * renders that texture scaled to fill the pad. The constructor starts the asset's frame provider,
 * prepare sets up the projection and marks the layer ready, and isReady waits briefly for that.
 * Outside the range given by setTimeRange the layer neither reads nor draws.
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;

/**
 * LSOPhotoAlbumLayer相册图层.
 * img是按照顺序摆放的图片生成的相册. img和Json,分别用于绘制图片和处理各自的动画.
 * 
 */
public class LSOPhotoAlbumLayer extends Layer
{
	private final VertexBuffer buffer = new VertexBuffer(GlConstants.MATRIX_BOX);
	private float[] matrix=new float[16];
	
    /**
     * Four bytes per pixel at the asset's size: 720x1280 needs 3,686,400 bytes.
     */
    private byte[] pixels;
    private final Object lock = new Object();
    /**
     * Set under the lock by prepare; isReady waits on the same lock.
     */
    private volatile boolean frameReady = false;
	
    private long startUs=0;  
    private long endUs=Long.MAX_VALUE; 
    private LSOPhotoAlbumAsset asset=null;
    private int textureId=-1;
    
    /**
     * 根据传入的相册Album资源构造一个相册Layer. 
     * @param asset 相册资源. 里面保存了,相册的Json路径,图片列表等. 
     * @param width
     * @param height
     */
    public LSOPhotoAlbumLayer(LSOPhotoAlbumAsset asset,int width,int height) 
    {
        super(width, height,null, DrawPadUpdateMode.AUTO_FLUSH);
        // Starts the provider before any frame is read; a null asset throws NullPointerException
        // here.
        asset.createProvider();
        
        this.asset=asset;  
        int aeWidth = this.asset.getWidth();
        int aeHeight = this.asset.getHeight();
        this.pixels = new byte[aeWidth * aeHeight << 2];
        transform = new LayerRenderer(this.buffer);
        // Layer size follows the asset, not the width and height passed to the constructor.
        this.layerWidth = aeWidth;
        this.layerHeight = aeHeight;  
    }
      
    @Override
    protected final int prepare() {
    	super.prepare();
    	
        // Orthographic projection over the pad, with the quad centred and sized to cover it.
        MatrixUtils.setOrthographic(this.matrix, 0.0f, this.padWidth, 0.0f, this.padHeight);
        transform.setPosition(this.padWidth / 2.0f, this.padHeight / 2.0f);
        transform.setSize(this.padWidth,this.padHeight); 
        
        this.applyPendingSettings();
        
        synchronized (lock) {
            this.frameReady = true;
            lock.notify();
        }
        
        return 0;
    }  
    
    /**
     * Pad 库调用的方法.
     */
    @Override
    protected final boolean isReady() {
        synchronized (lock) {
            try {
                // Waits at most 500 ms, once; the result can still be false if prepare has not
                // run.
                if (!this.frameReady) lock.wait(500);
            } catch (Exception ignored) { 
            }
        }
        return this.frameReady;
    }
     
    
    /**
     * 这里非常重要, 必须指定本图层的开始结束时间. 
     * 否则会在很后的时候还显示 本图层. 
     * @param startUs
     * @param endUs
     */
    protected final void setTimeRange(long startUs,long endUs){
    	this.startUs=startUs;
    	this.endUs=endUs;
    }
    
    private boolean releaseFilterChain() {
        // Inclusive on both ends; without a range set, endUs stays Long.MAX_VALUE and the layer
        // shows for the rest of the timeline.
        if (currentTimeUs < startUs || currentTimeUs > endUs)  //当前参数在区间中就绘制.否则,就过滤掉.
        {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Pad lib method. 
     */
    @Override
    protected final void applyAnimations() {
        if (!this.releaseFilterChain()) {
            return;
        }
  
        // Asset times start at zero, so the layer start is subtracted. Example: start 2,000,000
        // and current 2,500,000 read asset time 500,000.
        long relativeTimeUs = currentTimeUs - startUs;

        if (asset != null) {
        	// The return value is ignored, so a failed read uploads whatever the buffer still
        	// holds from the previous frame.
        	asset.readFrame(pixels,relativeTimeUs );
        }
      
        // Reuses textureId after the first upload; -1 asks for a new texture.
        textureId=GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(pixels), layerWidth, layerHeight,textureId);
    	this.drawFrame(textureId);
    	
        super.applyAnimations();
    }

    /**
     * Pad lib method
     */
    @Override
    protected final  void drawContent() {
    	   if (!this.releaseFilterChain()) {
               return;
           }
    	   if(isShownNow())
    	   {
    		   transform.draw(colorAdjuster, matrix, getTextureId());    //自由图层绘制buffer,
    
    	   }
    }
    
    @Override
    protected final void release()
    {
    	super.release();
    	// Drops only the reference; the asset's own release is not called here.
    	this.asset=null;
    }

    /**
     * Pad lib method.
     */
    @Override protected final void onAttached() {
    }

    @Override
    protected final boolean canDraw() {
        return true;
    }
    
    @Override
    protected final boolean shouldDrawFrame() {
        return true;
    }

    @Override
    protected final void enableTransform() {
        super.enableTransform();
    }
    @Override
    protected final void disableTransform() {
        super.disableTransform();
    }
    @Override
    protected final void updateFilters() {
        super.updateFilters();
    }

  
}
