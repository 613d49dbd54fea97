/*
 * Shows caller-supplied pixels as a layer: a Bitmap or an RGBA IntBuffer is stored by a push
 * method on any thread and uploaded to a GL texture in applyAnimations() on the render thread. The
 * pending fields and pendingLock carry data between the two threads, and only the latest push
 * before an upload is kept. prepare() must run first to set the projection, size and scale and to
 * create the sub-layer manager; isReady() blocks until then. drawContent() draws the texture once
 * one exists, and sub-layers get the same texture.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.IntBuffer;

/**
 * 接收Bitmap或IntBuffer数据的Layer层.
 */
public class DataLayer extends Layer
{
    private final VertexBuffer vertexBuffer;
    private final Object lock;
    /**
     * Orthographic projection over the pad, used when the layer is drawn.
     */
    private float[] transformMatrix;
    /**
     * -1 means no texture has been created yet.
     */
    private int textureId;
    private volatile boolean ready;
    /**
     * Keeps the projection, position, size and scale from being set more than once.
     */
    private boolean matrixReady;
    private SubLayerManager subLayers;
    private Object pendingLock;
    private Bitmap pendingBitmap;
    private boolean pendingCycle;
    private IntBuffer pendingBuffer;
    
    /**
     * The layer size fixed here is the size every IntBuffer upload assumes.
     */
    public DataLayer(final int layerWidth, final int layerHeight, final int maxLayers , final int padHeight , final LanSongFilter colorAdjust , final DrawPadUpdateMode updateMode  ) {
        super(maxLayers , padHeight  , colorAdjust ,updateMode);
        this.vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
        this.lock = new Object();
        this.transformMatrix = new float[16];
        this.textureId = -1;
        this.ready = false;
        this.matrixReady = false;
        this.pendingLock = new Object();
        this.pendingBitmap = null;
        this.pendingCycle = false;
        this.layerWidth = layerWidth;
        this.layerHeight = layerHeight;
        this.transform = new LayerRenderer(this.vertexBuffer);
    }
    
    @Override
    protected final int prepare() {
        super.prepare();
        // Runs only the first time the pad size is positive, so calling prepare() again keeps any
        // position, size or scale set since.
        if (this.padWidth > 0 && this.padHeight > 0 && !this.matrixReady) {
            MatrixUtils.setOrthographic(this.transformMatrix, 0.0f, this.padWidth, 0.0f, this.padHeight);
            this.transform.setPosition(this.padWidth / 2.0f, this.padHeight / 2);

            this.transform.setSize(this.layerWidth, this.layerHeight);
            // The shorter side gets twice its ratio to the longer side: 1280x720 gives ratio
            // 0.5625 and scale (1.0, 1.125); 480x640 gives (1.5, 1.0).
            if (this.layerWidth > this.layerHeight) {
                final float ratio = this.layerHeight / (float)this.layerWidth;
                this.transform.setScale(1.0f, ratio * 2.0f);
            }
            else {
                final float ratio = this.layerWidth / (float)this.layerHeight;
                this.transform.setScale(ratio * 2.0f, 1.0f);
            }
            this.matrixReady = true;
        }
        this.subLayers = new SubLayerManager(this.padWidth, this.padHeight, 7);
        this.applyPendingSettings();
        this.subLayers.setSize(this.layerWidth, this.layerHeight);
        // Setting ready under the lock and notifying releases a thread blocked in isReady().
        synchronized (this.lock) {
            this.ready = true;
            this.lock.notify();
        }
        return 0;
    }
    
    @Override
    protected final void release() {
        super.release();
        if (this.subLayers != null) {
            this.subLayers.release();
            this.subLayers = null;
        }
    }
    
    @Override
    protected final boolean isReady() {
        synchronized (this.lock) {
            // Waits until prepare has set ready; interrupts are ignored.
            while (!this.ready) {
                try {
                    this.lock.wait();
                }
                catch (InterruptedException ex) {}
            }
        }
        return this.ready;
    }
    
    @Override
    public void setScale(final float scale) {
        // Size is computed from the fixed layer size, so calls do not compound: 640x480 at 0.5
        // gives 320x240 every time.
        final float width = this.layerWidth * scale;
        final float height = this.layerHeight * scale;
        this.transform.setSize(width, height);
    }
     
    @Override
    public void setScale(final float scaleX, final float scaleY) {
        // Each axis is scaled on its own: 640x480 with (2, 0.5) gives 1280x240.
        final float width = this.layerWidth * scaleX;
        final float height = this.layerHeight * scaleY;
        this.transform.setSize(width, height);
    }
    
 
    @Override
    protected final void onAttached() {
    }
    
    @Override
    protected final boolean canDraw() {
        return true;
    }
    
    public void pushFrameToTexture(final Bitmap pendingBitmap) {
        // Replaces any bitmap not yet uploaded and sets the cycle flag to true; the upload happens
        // in the next applyAnimations().
        synchronized (this.pendingLock) {
            this.pendingBitmap = pendingBitmap;
            this.pendingCycle = true;
        }
    }
    
    public void pushBitmapWithCycle(final Bitmap pendingBitmap, final boolean pendingCycle) {
        // Same as the bitmap push, but the caller chooses the cycle flag handed to
        // GlHelper.loadTexture.
        synchronized (this.pendingLock) {
            this.pendingBitmap = pendingBitmap;
            this.pendingCycle = pendingCycle;
        }
    }
    
    public void pushFrameToTexture( IntBuffer pendingBuffer) {
        // The buffer must hold layerWidth x layerHeight RGBA pixels; it replaces any buffer not
        // yet uploaded.
        synchronized (this.pendingLock) {
            this.pendingBuffer = pendingBuffer;
            this.pendingCycle = true;
        }
    }
    
    
    @Override
    protected final void applyAnimations() {
        super.applyAnimations();
         
        // Uploads run under pendingLock, so a push blocks until the current upload ends; if a
        // bitmap and a buffer are both pending, the buffer is uploaded second into the same
        // texture.
        synchronized (this.pendingLock) {
	        if (this.pendingBitmap != null) {
	            // The bitmap upload reuses textureId when it is set and passes on the cycle flag.
	            this.textureId = GlHelper.loadTexture(this.pendingBitmap, this.textureId, this.pendingCycle);
	            this.pendingBitmap = null;
	        }
	        if( this.pendingBuffer !=null)
	        {
	        	// upload the RGBA buffer, creating the texture on first use
	        	int[] textures = new int[1];
	        	// The first buffer upload creates the texture at the layer size with texImage2D;
	        	// later ones overwrite it with texSubImage2D at that same size.
	        	if (this.textureId == -1) {
	        		GlUtils.genTextures(1, textures, 0);
	        		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
	        		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	        		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	        		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	        		GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	        		GlUtils.texImage2D(GLES20.GL_RGBA, this.layerWidth, this.layerHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pendingBuffer);
	        	} else {
	        		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
	        		GlUtils.texSubImage2D(this.layerWidth, this.layerHeight, GLES20.GL_UNSIGNED_BYTE, this.pendingBuffer);
	        		textures[0] = this.textureId;
	        	}
	        	// Keeps the new or reused id so later uploads take the sub-image path.
	        	this.textureId = textures[0];
	        	this.pendingBuffer=null; 
	        } 
        }
        // Draws even when textureId is still -1 because nothing has been pushed yet.
        this.drawFrame(this.textureId);
        // Sub-layers get both the uploaded texture and the layer's own output texture.
        this.subLayers.updateTexture(this.textureId, this.getTextureId());
    }
    
    @Override
    protected final void drawContent() {
        // The main layer is drawn only once a texture exists, but sub-layers are drawn every
        // frame.
        if (this.isShownNow() && this.textureId != -1) {
            this.transform.draw(this.colorAdjuster, this.transformMatrix, this.getTextureId());
        }
        this.subLayers.drawSubLayers();
    }
    
    @Override
    protected final boolean shouldDrawFrame() {
        return true;
    }
    
    @Override
    protected final void enableTransform() {
        super.enableTransform();
        if (this.subLayers != null) {
            this.subLayers.enableTransform();
        }
    }
    
    @Override
    protected final void disableTransform() {
        super.disableTransform();
        if (this.subLayers != null) {
            this.subLayers.disableTransform();
        }
    }
    
    @Override
    protected final void updateFilters() {
        super.updateFilters();
        if (this.subLayers != null) {
            this.subLayers.updateFilters();
        }
    }
    
    public SubLayer addSubLayer() {
        return (this.subLayers != null) ? this.subLayers.addSubLayer() : null;
    }
    
    public SubLayer addSubLayerUseMainFilter( boolean yuv)
    {
        return (this.subLayers != null) ? this.subLayers.addSubLayerUseMainFilter( yuv) : null;
    }
    
    public void removeSubLayer(final SubLayer subLayer) {
        if (subLayer != null && this.subLayers != null) {
            this.subLayers.removeSubLayer(subLayer);
        }
    }
    
    public void removeAllSubLayer() {
        if (this.subLayers != null) {
            this.subLayers.removeAllSubLayer();
        }
    }
}
