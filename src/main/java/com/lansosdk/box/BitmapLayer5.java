/*
 * Shows one bitmap as a layer on the pad, with a SubLayerManager drawing effect sub-layers after
 * it. The constructor only records the bitmap and its size. prepare, which must run before any
 * frame, uploads the texture, fits the bitmap into the pad once, builds the sub-layer manager, and
 * then wakes any thread blocked in isReady through lock and frameReady. On each frame,
 * applyAnimations passes the bitmap texture to drawFrame and to the sub-layers, and drawContent
 * draws the layer and then the sub-layers.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongFilter.LanSongFilter;

public final class BitmapLayer5 extends Layer {
    private Object syncLock;
    private Bitmap bitmap;
    private boolean textureLoaded;
    private int textureId;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Guards the sizing block in prepare, so the fit is computed only on the first prepare that
     * sees a nonzero pad size.
     */
    private boolean sizeApplied;
    private final VertexBuffer drawState;
    private float[] mvpMatrix;
    private final Object lock;
    /**
     * Set under lock by prepare and read by isReady; being volatile, the final read in isReady
     * sees the write even outside the lock.
     */
    private volatile boolean frameReady;
    private boolean preserveAspect;


    /**
     * Created anew in every prepare, so applyAnimations and drawContent rely on prepare having run
     * first; release sets it back to null.
     */
    private  SubLayerManager effectRenderer;

    public BitmapLayer5(Bitmap bm, int canvasWidth, int canvasHeight, LanSongFilter filter, DrawPadUpdateMode updateMode) {
        super(canvasWidth, canvasHeight, filter, updateMode);
        this.sizeApplied = false;
        this.preserveAspect = true;
        this.drawState = new VertexBuffer(GlConstants.MATRIX_BOX);
        this.mvpMatrix = new float[16];
        this.lock = new Object();
        this.frameReady = false;
        this.syncLock = new Object();
        this.bitmap = bm;

        this.bitmapWidth = this.bitmap.getWidth();
        this.bitmapHeight = this.bitmap.getHeight();
        this.textureLoaded = false;
        super.transform = new LayerRenderer(this.drawState);
    }

    @Override
    protected final int prepare() {
        super.prepare();
        if (this.bitmap != null) {
            // The texture must exist before the pass that runs after the sizing block. With a null
            // bitmap, textureId keeps its default value of 0.
            this.textureId = GlHelper.loadTexture(this.bitmap, -1, false);

            // A pad size of zero skips the fit, and layerWidth and layerHeight keep whatever the
            // superclass set.
            if (this.padWidth > 0 && this.padHeight > 0 && !this.sizeApplied) {
                // The projection spans pad pixels, so the centre position set next is in pixels
                // too, for example (360, 640) on a 720x1280 pad.
                MatrixUtils.setOrthographic(this.mvpMatrix, 0.0F, (float)this.padWidth, 0.0F, (float)this.padHeight);
                super.transform.setPosition((float)this.padWidth / 2.0F, (float)this.padHeight / 2.0F);

                // 图片比画面大时, 按比例缩小到画面内
                int bmpW = this.bitmapWidth;
                int bmpH = this.bitmapHeight;
                int boxW = this.padWidth;
                int boxH = this.padHeight;
                float outW;
                float outH;
                // The width and height names are swapped here: outH holds the width and outW holds
                // the height. A bitmap whose width and height fit in the pad keeps its own pixel size, for
                // example 300x200 on a 720x1280 pad stays 300x200.
                if (bmpW <= boxW && bmpH <= boxH) {
                    outH = (float)bmpW;
                    outW = (float)bmpH;
                } else if (bmpW > bmpH) {
                    // A wider-than-tall bitmap that overflows gets its width pinned to the pad:
                    // 1920x1080 on a 720x1280 pad becomes 720 wide by 720*1080/1920 = 405 high.
                    outH = (float)boxW;
                    outW = (float)boxW * (float)bmpH / (float)bmpW;
                } else {
                    // Otherwise the height is pinned: 1080x1920 on a 720x1280 pad becomes 1280
                    // high by 1280*1080/1920 = 720 wide. The branch is chosen by the bitmap's own
                    // orientation.
                    outW = (float)boxH;
                    outH = (float)boxH * (float)bmpW / (float)bmpH;
                }

                if (super.transform != null) {
                    super.transform.setSize(outH, outW);
                }

                // The int cast truncates, so 405.6 would be stored as 405; setScale later scales
                // from these stored sizes.
                super.layerWidth = (int)outH;
                super.layerHeight = (int)outW;

                this.applyPendingSettings();

                this.sizeApplied = true;
            }
        }

        effectRenderer =new SubLayerManager(this.padWidth,this.padHeight,3 );
        applyPendingSettings();
        // The sub-layer manager gets the pad size at creation and the fitted layer size here.
        effectRenderer.setSize(super.layerWidth,super.layerHeight);



        // frameReady is set before notify, so a thread that reaches isReady later sees the flag
        // and does not wait.
        synchronized(this.lock) {
            this.frameReady = true;
            this.lock.notify();
        }

        return 0;
    }

    @Override
    protected final void release() {
        super.release();
        if(effectRenderer != null){
            effectRenderer.release();
            effectRenderer=null;
        }
    }

    @Override
    protected final boolean isReady() {
        synchronized (this.lock) {
            try{

                if (!this.frameReady) {
                    // Waits at most 500 ms. A timeout or exception falls through, and the method
                    // returns the current flag, so false means prepare has not finished.
                    this.lock.wait(500);
                }
            }catch (Exception e){


            }

        }
        return this.frameReady;
    }


    @Override
    public final void setScale(float scale) {
        if (super.transform != null) {
            // Scales from the fitted size, not the current one, so repeated calls don't compound:
            // 720x405 at 0.5 gives 360x202.5 every time.
            float w = (float)super.layerWidth * scale;
            float h = (float)super.layerHeight * scale;
            super.transform.setSize(w, h);
        }

    }

    @Override
    public final void setScale(float scaleX, float scaleY) {
        if (super.transform != null) {
            float w = (float)super.layerWidth * scaleX;
            float h = (float)super.layerHeight * scaleY;
            super.transform.setSize(w, h);
        }

    }

    @Override
    protected final void onAttached() {
    }


    @Override
    protected final boolean canDraw() {
        return true;
    }

    @Override
    protected final void applyAnimations() {
        synchronized(this.syncLock) {
        }

        super.applyAnimations();

        drawFrame(textureId);

        // The sub-layers receive both the bitmap texture and this layer's getTextureId() output
        // after drawFrame has run.
        effectRenderer.updateTexture(textureId,
                getTextureId()
        );
    }

    @Override
    protected final void drawContent() {
        // When consumeRedrawRequest() returns true, preview visibility decides the draw; otherwise
        // encode visibility does. The sub-layers are drawn in both cases, after the layer.
        if (consumeRedrawRequest()) {
            if (isVisibleInPreview()) {

                super.transform.draw(this.colorAdjuster, this.mvpMatrix, this.getTextureId());
            }
        } else if (this.isVisibleInEncode()) {
            super.transform.draw(this.colorAdjuster, this.mvpMatrix, this.getTextureId());
        }

        effectRenderer.drawSubLayers();
    }

    @Override
    protected final boolean shouldDrawFrame() {
        return true;
    }

    @Override
    protected final void updateFilters() {
        super.updateFilters();

        // The null check covers calls made before prepare or after release.
        if(effectRenderer != null){
            effectRenderer.updateFilters();
        }
    }

    @Override
    protected final void enableTransform() {
        super.enableTransform();

        if(effectRenderer != null){
            effectRenderer.enableTransform();
        }
    }
    @Override
    protected final void disableTransform() {
        super.disableTransform();

        if(effectRenderer != null){
            effectRenderer.disableTransform();
        }
    }
}
