/*
 * Lets callers paint on an Android Canvas each frame and shows the result as a layer. Registered
 * CanvasRunnable objects draw into a Surface backed by an external OES texture, which is then
 * copied into a frame buffer and drawn with the layer's transform. prepare() must run first on the
 * GL thread; it creates the texture, surface, projection and frame buffer and sets ready, which
 * isReady() blocks on. Each frame, applyAnimations() runs the runnables under the list lock and
 * marks a pending draw, and drawContent() consumes that mark once. Sub-layers receive the same
 * texture and follow the layer's transform and filter updates.
 */
package com.lansosdk.box;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.Iterator;
import java.util.LinkedList;

public class CanvasLayer extends Layer
{
    /**
     * Drawing callbacks in insertion order; the list itself is the monitor shared by the add and
     * remove methods and applyAnimations().
     */
    private final LinkedList<CanvasRunnable> runnables;
    private final VertexBuffer vertexBuffer;
    /**
     * Monitor for the ready flag, notified by prepare() and waited on by isReady().
     */
    private final Object lock;
    /**
     * Size factor used by releaseFilterChain(); at 1.0 the layer is half of each pad dimension.
     */
    private float scale;
    /**
     * Holds the external texture id; 0 after release().
     */
    private int[] textureIds;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private float[] projectionMatrix;
    private float centerX;
    private float centerY;
    private volatile boolean ready;
    private FrameBuffer3 frameBuffer;
    private float[] textureMatrix;
    /**
     * Only ever 1.0 in this class; the setRotate methods pass them on with signs and order
     * changed.
     */
    private float scaleX;
    private float scaleY;
    private boolean clearEachFrame;
    private SubLayerManager subLayers;
    /**
     * Set after a canvas frame is copied in applyAnimations() and cleared by drawContent(), so
     * each copied frame is drawn once.
     */
    private boolean hasPendingDraw;

    /**
     * Only the transform renderer is built here; layer size, projection and textures come from
     * prepare().
     */
    public CanvasLayer(int maxLayers , int padHeight, LanSongFilter colorAdjust , DrawPadUpdateMode updateMode ) {
        super(maxLayers , padHeight, colorAdjust , updateMode);
        this.vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);
        this.lock = new Object();
        this.scale = 1.0f;
        this.textureIds = new int[1];
        this.projectionMatrix = new float[16];
        this.ready = false;
        this.frameBuffer = null;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.clearEachFrame = true;
        this.hasPendingDraw = false;
        this.transform = new LayerRenderer(this.vertexBuffer);
        this.runnables = new LinkedList<CanvasRunnable>();
    }
    
    @Override
    protected final boolean isReady() {
        // Blocks until prepare() sets ready on the GL thread, also when prepare() ran first.
        // Interrupts are swallowed and the wait goes on.
        synchronized (this.lock) {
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
    protected final int prepare() {
        super.prepare();
        this.textureMatrix = new float[16];
        // create the external texture that backs the canvas surface
        int[] textures = new int[1];
        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
        GlUtils.genTextures(1, textures, 0);
        GlUtils.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtils.texParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.texParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        this.textureIds[0] = textures[0];
        // A zero id means no texture was created, so surface and surfaceTexture stay null.
        if (this.textureIds[0] > 0) {
            this.surfaceTexture = new SurfaceTexture(this.textureIds[0]);
            // The canvas buffers match the pad size, so runnables draw in pad pixels.
            this.surfaceTexture.setDefaultBufferSize(this.padWidth, this.padHeight);
            this.surface = new Surface(this.surfaceTexture);
        }
        // Without positive pad dimensions, no projection or frame buffer is made and the layer
        // size is left as it was.
        if (this.padWidth > 0 && this.padHeight > 0) {
            MatrixUtils.setOrthographic(this.projectionMatrix, 0.0f, this.padWidth, 0.0f, this.padHeight);
            this.centerX = this.padWidth / 2.0f;
            this.centerY = this.padHeight / 2.0f;
            // Sizes the transform from scale: with a 720x1280 pad and scale 1 it becomes 360x640,
            // centred at (360, 640).
            this.releaseFilterChain();
            this.layerWidth = this.padWidth;
            this.layerHeight = this.padHeight;
            this.frameBuffer = new FrameBuffer3(this.padWidth, this.padHeight);
        }
        // Sub-layers are given the layer size only after the pending settings have been applied.
        this.subLayers = new SubLayerManager(this.padWidth, this.padHeight, 5);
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
    public void setScale(final float scale) {
        this.scale = scale;
        this.releaseFilterChain();
    }
    
    @Override
    public void setPosition(final float centerX, final float y) {
        this.centerX = centerX;
        this.centerY = this.padHeight - y;
        this.transform.setPosition(this.centerX, this.centerY);
    }
    
    /**
     * Resizes and re-centres the transform from scale: the shorter pad side times scale gives
     * halfSize, and the longer side is halfSize scaled by the aspect. Landscape 1280x720 at scale
     * 2: halfSize 720, aspect 1.78, so width 1280 and height 720.
     */
    private void releaseFilterChain() {
        final int padWidth = this.padWidth;
        final int padHeight = this.padHeight;
        final float halfSize = Math.min(padWidth, padHeight) * this.scale * 0.5f;
        final float aspect = padWidth / (float)padHeight;
        int width;
        int height;
        if (aspect < 1.0f) {
            height = Math.round(halfSize / aspect);
            width = Math.round(halfSize);
        }
        else {
            width = Math.round(halfSize * aspect);
            height = Math.round(halfSize);
        }
        this.transform.setSize(width, height);
        this.transform.setPosition(this.centerX, this.centerY);
    }
    
    
    /**
     * True when both scale factors lie in (0, 1] by magnitude; since scaleX and scaleY stay 1.0,
     * the rotate methods below always apply.
     */
    private boolean isSizeUnset(){
    	if( (Math.abs(scaleX) <= 1.0f && Math.abs(scaleX) > 0.0f) && (Math.abs(scaleY) <= 1.0f && Math.abs(scaleY) > 0.0f) ){
    		return true;
    	}else{
    		return false;
    	}
    		
    }
    
    /**
     * 设置绘制的时候,旋转0度.
     */
    public  void setRotate0(){
    	if( isSizeUnset() ){
    		transform.setRotation(0.0f);
    		transform.setScale(scaleX, scaleY);
    	}
    }
    /**
     * 设置绘制的时候,旋转90度.
     */
    public void setRotate90(){
    	if( isSizeUnset() ){
    		transform.setRotation(90);
    		// Rotating by 90 degrees swaps the two scale factors and negates both.
    		transform.setScale(-scaleY, -scaleX);
    	}
    }
    /**
     * 设置绘制的时候,旋转180度.
     */
    public void setRotate180(){
    	if( isSizeUnset() ){
    		transform.setRotation(0.0f);
    		// 180 degrees is done without a rotation, by flipping both axes.
    		transform.setScale(-scaleX, -scaleY);
    	}
    }
    /**
     * 设置绘制的时候,旋转270度.
     */
    public void setRotate270(){
    	if( isSizeUnset() ){
    		// As with 90 degrees, the factors are swapped and negated.
    		transform.setRotation(270);
    		transform.setScale(-scaleY, -scaleX);
    	}
    }


	@Override
	protected final void release() {
        // The Surface is released before its SurfaceTexture, then the GL texture; runnables are
        // dropped, so callers must add them again after release.
        super.release();
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        if (this.surfaceTexture != null) {
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }
        this.surface = null;
        this.surfaceTexture = null;
        if (this.textureIds[0] > 0) {
            GlUtils.deleteTextures(1, this.textureIds);
            this.textureIds[0] = 0;
        }
        this.runnables.clear();
        if (this.frameBuffer != null) {
            this.frameBuffer.release();
            this.frameBuffer = null;
        }
        if (this.subLayers != null) {
            this.subLayers.release();
            this.subLayers = null;
        }
    }
    
    @Override
    protected final void onAttached() {
    }
    
    @Override
    protected final boolean canDraw() {
        return true;
    }
    
    /**
     * Duplicates by equals are ignored, so a runnable is called once per frame however often it is
     * added.
     */
    public void addCanvasRunnable(final CanvasRunnable canvasRunnable) {
        synchronized (this.runnables) {
            if (!this.runnables.contains(canvasRunnable)) {
                this.runnables.addLast(canvasRunnable);
            }
        }
    }
    
    public void removeCanvasRunnable(final CanvasRunnable canvasRunnable) {
        synchronized (this.runnables) {
            if (this.runnables.contains(canvasRunnable)) {
                this.runnables.remove(canvasRunnable);
            }
        }
    }
    
    public void removeAllCanvasRunnable() {
        synchronized (this.runnables) {
            this.runnables.clear();
        }
    }
    
    /**
     * Reads the size under the list lock, so it never sees a half-done add or remove.
     */
    public int getCanvasRunnableSize() {
    	int size=0;
        synchronized (this.runnables) {
        		size= this.runnables.size();
        }
        return size;
    }
    
    /**
     * With false, the CLEAR pass is skipped and runnables draw over whatever the locked canvas
     * buffer holds.
     */
    public void setClearCanvas(final boolean clearEachFrame) {
        this.clearEachFrame = clearEachFrame;
    }
    
    @Override
    protected final void applyAnimations() {
        // The emptiness check reads the list without its lock; an empty list skips the copy, and
        // drawContent() then skips as well.
        if (!this.isShownNow() || this.runnables.size() == 0) {
            return;
        }
        // Passing null locks the whole surface; a null canvas skips this frame.
        final Canvas lockCanvas = this.surface.lockCanvas(null);
        if (lockCanvas == null) {
            return;
        }
        // Holding the list lock through the upload stops add and remove calls from changing the
        // list while runnables draw.
        synchronized (this.runnables) {
            if (this.clearEachFrame) {
                // CLEAR mode makes every pixel transparent before the runnables draw.
                final Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                lockCanvas.drawPaint(paint);
            }
            final Iterator<CanvasRunnable> iterator = this.runnables.iterator();
            while (iterator.hasNext()) {
                // Each runnable gets this layer, the canvas and the current time in microseconds,
                // in insertion order.
                iterator.next().onDrawCanvas(this, lockCanvas, this.currentTimeUs);
            }
            // Posting queues the frame, updateTexImage latches it into the external texture and
            // getTransformMatrix reads its matrix, so these three must stay in this order.
            this.surface.unlockCanvasAndPost(lockCanvas);
            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(this.textureMatrix);
            // The frame buffer's texture becomes the input for drawFrame() and for the sub-layers.
            this.transform.drawToFrameBuffer(this.frameBuffer, this.textureIds[0]);
            this.drawFrame(this.frameBuffer.getTextureId());
            this.subLayers.updateTexture(this.frameBuffer.getTextureId(), this.getTextureId());
            super.applyAnimations();
            this.hasPendingDraw = true;
        }
    }
    
    @Override
    protected final void drawContent() {
        if (!this.isShownNow() || this.runnables.size() == 0) {
            return;
        }
        // Draws only after applyAnimations() posted a frame, then clears the mark so the same
        // frame is not drawn twice.
        if (this.hasPendingDraw) {
            this.transform.draw(this.colorAdjuster, this.getTextureId(), this.projectionMatrix, this.textureMatrix);
            this.subLayers.drawSubLayers();
            this.hasPendingDraw = false;
        }
    }
    
    @Override
    protected final boolean shouldDrawFrame() {
        return true;
    }
    
    @Override
    protected final void enableTransform() {
        super.enableTransform();
        // subLayers exists only between prepare() and release(), so before or after that only the
        // layer itself is changed.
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
        // Returns null before prepare() or after release().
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
