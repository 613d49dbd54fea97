/*
 * Displays video frames that the caller pushes as NV21 byte arrays. pushNV21DataToTexture hands
 * each array to a YuvRenderTarget, applyAnimations renders it to a texture and passes that to the
 * base Layer's drawFrame, and drawContent draws the layer texture on the pad through a
 * LayerRenderer, with sub-layers drawn afterwards. prepare, which configureRotation runs, sizes
 * the layer, creates the converter and the sub-layer manager, then wakes threads blocked in
 * isReady. Frames pushed before prepare are dropped because the converter is still null, and
 * release nulls it again.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

public class VideoDataLayer extends Layer {
    /**
     * Guards frameReady: prepare sets it and notifies, and isReady waits on it.
     */
    private final Object lock = new Object();
    private final VertexBuffer drawBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
    private SubLayerManager subLayers;
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private boolean keepAspect;
    private boolean configured = false;
    private volatile boolean frameReady = false;

    private float[] transformMatrix = new float[16];
    private YuvRenderTarget frameConverter = null;

    public VideoDataLayer(int videoWidth, int videoHeight, int drawWidth, int drawHeight, LanSongFilter filter,
                          DrawPadUpdateMode updateMode) {
        super(drawWidth, drawHeight, filter, updateMode);

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.transform = new LayerRenderer(this.drawBuffer);

        // The unrotated source size is also kept in the base class's reserved slots.
        this.reservedIntC = videoWidth;
        this.reservedIntD = videoHeight;
    }

    /**
     * Stores the fit mode and rotation, then runs prepare, which rebuilds the converter and
     * sub-layer manager from these values; configured is then true when the converter is created.
     */
    protected final void configureRotation(boolean keepAspect, int rotation) {
        this.configured = true;
        this.keepAspect = keepAspect;
        this.rotation = rotation;
        prepare();
    }

    @Override
    protected final int prepare(){
    	super.prepare();
    	
        this.subLayers = new SubLayerManager(this.padWidth, this.padHeight, 8);

        // The projection maps pad pixels, 0..padWidth by 0..padHeight, to clip space, and the
        // layer is centred on the pad.
        MatrixUtils.setOrthographic(this.transformMatrix, 0.0f, this.padWidth, 0.0f,  this.padHeight);
        this.transform.setPosition(this.padWidth / 2f, this.padHeight / 2f);

        int effectiveWidth = this.videoWidth;
        int effectiveHeight = this.videoHeight;

        // A quarter turn swaps the displayed sides, so a 1920x1080 stream at 90 is laid out as
        // 1080x1920.
        if ((this.rotation == 90) || (this.rotation == 270))
        {
            effectiveWidth = this.videoHeight;
            effectiveHeight = this.videoWidth;
        }

        this.transform.setSize(this.padWidth, this.padHeight);

        if (this.keepAspect)
        {
            // 保持视频宽高比, 适配到画布内.
            int newWidth = this.padHeight;
            int newHeight = this.padWidth;

            float sourceRatio = (float) effectiveWidth / effectiveHeight;

            // Worked example with a 720x1280 pad (start values 1280 and 720): a 1080x1920 source
            // (ratio 0.5625) gets height 1280 and width 1280*1080/1920 = 720, filling the pad; a
            // 1920x1080 source takes the last branch, width 720 and height 720*1080/1920 = 405. A
            // square source gets the smaller pad side on both axes.
            if (sourceRatio < 1)
            {
                newHeight = newWidth;
                newWidth = (int) ((float) (newWidth * effectiveWidth) / effectiveHeight);
            }
            else if (sourceRatio == 1)
            {
                if (newHeight > newWidth)
                {
                    newHeight = newWidth;
                }
                else
                {
                    newWidth = newHeight;
                }
            }
            else
            {
                newWidth = newHeight;
                newHeight = (int) ((float) (newHeight * effectiveHeight) / effectiveWidth);
            }
         
            Vector2 newSize = new Vector2(newWidth, newHeight);
            this.layerWidth = (int) newSize.x;
            this.layerHeight = (int) newSize.y;

            // When TimeUtil.isSameAspect reports that the fitted size matches the pad's aspect,
            // the layer takes the exact pad size, removing any difference left by the integer
            // casts.
            if (TimeUtil.isSameAspect(this.padWidth, this.padHeight, this.layerWidth, this.layerHeight))
            {
                this.layerWidth = this.padWidth;
                this.layerHeight = this.padHeight;
            }
        }
        else
        {
            // Without keepAspect the layer keeps the video's own rotated pixel size, whatever the
            // pad size.
            this.layerWidth = effectiveWidth;
            this.layerHeight = effectiveHeight;
        }

        this.transform.setSize(this.layerWidth, this.layerHeight);

        // The converter gets the unrotated video size, and the configured flag records whether
        // configureRotation has run.
        this.frameConverter =
                new YuvRenderTarget(this.padWidth, this.padHeight, this.videoWidth, this.videoHeight, this.configured);
        
        applyPendingSettings();
        
        // The IO size is the rotated video size, while the sub-layers match the fitted layer size.
        this.setIoSize(effectiveWidth, effectiveHeight);
        this.subLayers.setSize(this.layerWidth, this.layerHeight);
        synchronized (lock) {
            this.frameReady = true;
            // notifyAll wakes every thread waiting in isReady.
            lock.notifyAll();
        }
        return 0;
    }


    /**
     * 更新NV21数据到纹理.
     */
    public void pushNV21DataToTexture(byte[] data, int dataSize, boolean preventFilter, boolean forceDraw) {
    	
        if (frameConverter != null) {
        	
            frameConverter.feedFrame(data, preventFilter, forceDraw);
        }
    }

    @Override
    protected final void applyAnimations() {
        // Renders the latest fed frame, draws it into the layer, and passes the sub-layers both
        // the converted texture and the layer's own texture before the base class applies its
        // animations.
        this.frameConverter.render();   
        this.drawFrame(this.frameConverter.getTextureId());

        if (this.subLayers != null)
            this.subLayers.updateTexture(this.frameConverter.getTextureId(), this.getTextureId());
        
        
        super.applyAnimations();
    }

    @Override
    protected final void drawContent() {
        // The main picture is drawn only while isShownNow holds; sub-layers are drawn either way.
        if (this.isShownNow())
            this.transform.draw(this.colorAdjuster, this.transformMatrix, this.getTextureId());
        
        if (this.subLayers != null)
            this.subLayers.drawSubLayers();
    }

    @Override
    protected final void release() {
    	super.release();
    	
        if (this.frameConverter != null) {
            this.frameConverter.release();
            this.frameConverter = null;
        }
        if (this.subLayers != null) {
            this.subLayers.release();
            this.subLayers = null;
        }
     
    }

    @Override
    protected final boolean isReady() {
        
    	// Blocks until prepare has run; an interrupt is swallowed and the wait resumes, so the
    	// result is always true.
    	synchronized (lock) {
                while (!this.frameReady) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
          }
          return this.frameReady; 
    }

    @Override
    protected final void onAttached() {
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
    	
        if (this.subLayers != null)
            this.subLayers.enableTransform();
    }

    @Override
    protected final void disableTransform() {
    	super.disableTransform();
    	
        if (this.subLayers != null)
            this.subLayers.disableTransform();
    }

    @Override
    protected final void updateFilters() {
    	super.updateFilters();
    	
        if (this.subLayers != null)
            this.subLayers.updateFilters();
    }


    /**
     * Returns null before prepare creates the manager or after release; the size getter then
     * reports 0.
     */
    public SubLayer addSubLayer() {
        return this.subLayers != null ? this.subLayers.addSubLayer() : null;
    }

    public void removeSubLayer(SubLayer SubLayer) {
        if (SubLayer != null && this.subLayers != null)
            this.subLayers.removeSubLayer(SubLayer);
    }

    public int getSubLayerSize() {
        return this.subLayers != null ? this.subLayers.getSubLayerSize() : 0;
    }

    public void removeAllSubLayer() {
        if (this.subLayers != null)
            this.subLayers.removeAllSubLayer();
    }
}
