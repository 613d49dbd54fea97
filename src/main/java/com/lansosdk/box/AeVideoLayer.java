/*
 * Plays an AeDrawable frame by frame as a layer: each applyAnimations call sets the drawable to
 * the current frame index, draws it onto a bitmap the size of the composition, uploads that bitmap
 * as a GL texture and passes it to drawFrame. drawContent then draws the layer through the
 * LayerRenderer using the pad-sized orthographic matrix built in prepare. Stepping starts at the
 * drawable's cut start index and stops once the drawable reports its last frame; after that no new
 * frames are uploaded, and drawing goes on while keepDrawing is true.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;

import com.lansosdk.LanSongAe.AeDrawable;

/**
 * 用于对Ae绘制的surface进行类似Canvas的操作.
 * 
 *
 */
public final class AeVideoLayer extends Layer {
    /**
     * Draws frames from an AeDrawable, rendered into a bitmap and then uploaded as a
     * texture.
     */
    private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);

    /**
     * -1 means no start delay; with a non-negative start, earlier times neither step frames nor
     * draw.
     */
    private long startTimeUs = -1;
    private long endTimeUs = Long.MAX_VALUE;
   
    private int frameIndex=0;
    /**
     * Set once the last frame is reached; stops further stepping and is what isFinished reports.
     */
    private boolean decodeDone = false;

    private boolean keepDrawing = true; //停止后是否继续画,否则不画.
    private AeDrawable canvasDrawable;

    /**
     * True only while currentTimeUs lies between 0 and endTimeUs; both applyAnimations and
     * drawContent do nothing outside that window.
     */
    private boolean ensureIoSize() {
        return ((currentTimeUs >= 0) && (currentTimeUs <= endTimeUs));
    }
    private long frameOffset = 0;

    private Bitmap canvasBitmap=null;
    
    private int sourceWidth;
    private int sourceHeight;

    public AeVideoLayer(AeDrawable drawable, int outWidth, int outHeight) {
        super(outWidth, outHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
        this.transform = new LayerRenderer(this.vertexBuffer);
        canvasDrawable=drawable;
        
        frameIndex=canvasDrawable.getCutStartIndex();
        // Frame duration from the frame rate, computed in float: 25 fps gives 40000 us.
        frameIntervalUs=(long)(1E06F/canvasDrawable.getFrameRate());
      
        sourceWidth=canvasDrawable.getCompositionWidth();
        sourceHeight=canvasDrawable.getCompositionHeight();
    }
    
    public final  AeDrawable getInfo(){
    	return  canvasDrawable;
    }


    /**
     * 源尺寸大于画板时, 按比例缩小到画板内.
     */
    @Override
    protected final int prepare() {
        super.prepare();

         // Fitting compares areas, not sides: 1920x1080 on a 1280x720 pad becomes 1280x720, and
         // 1000x2000 becomes 360x720, but 1400x600 (840000 is less than 921600) keeps its size
         // even though it is wider than the pad.
         if ((padWidth > 0) && (padHeight > 0)) {
             // The matrix spans the pad in pixels, and the layer is centred on the pad.
             MatrixUtils.setOrthographic(matrix, 0.0F, padWidth, 0.0F, padHeight);
             transform.setPosition(padWidth / 2.0F, padHeight / 2.0F);

             float scaleX = sourceWidth;
             float scaleY = sourceHeight;

             if ((sourceWidth * sourceHeight) > (padWidth * padHeight)) {
                 if (sourceWidth > sourceHeight) {
                     scaleX = padWidth;
                     scaleY = sourceHeight * scaleX / sourceWidth;
                 } else {
                     scaleY = padHeight;
                     scaleX = sourceWidth * scaleY / sourceHeight;
                 }
             }

             if (this.transform != null) {
                 this.transform.setSize(scaleX, scaleY);
             }
             layerWidth = (int)scaleX;
             layerHeight = (int)scaleY;

             applyPendingSettings();
         }
        applyPendingSettings();
        return 0;
    }

    /**
     * Each resource is nulled or set to -1 after freeing, so a repeated call skips them.
     */
    @Override
    protected final void release() {
        super.release();
        if(canvasDrawable!=null){
        	canvasDrawable.releaseResources();
        	canvasDrawable=null;
        }
        if(bitmapTexture!=-1){
        	GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
        	bitmapTexture=-1;
        }
        if(canvasBitmap!=null){
        	canvasBitmap.recycle();
        	canvasBitmap=null;
        }
    }

    @Override
    protected final boolean isReady() {
        // Frames are drawn synchronously in applyAnimations, so the layer is always ready.
        return true;
    }

    @Override
    protected final void applyAnimations() {

        if (!ensureIoSize()) {
            return;
        }
        super.applyAnimations();

        if ((startTimeUs >= 0) && (currentTimeUs < startTimeUs)) {
            return;
        }
        if(decodeDone){
        	return ;
        }

        if(! decodeDone){
        	
        	 // Created at composition size on first use, or again if recycled, and drawn over for
        	 // every frame.
        	 if ((canvasBitmap == null) || (canvasBitmap.isRecycled())) {
        		 canvasBitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
             }
        	 canvasDrawable.setFrame(frameIndex);
        	 frameIndex++;
        	 
        	 // On the last frame the index is stepped back to the frame just set, e.g. last index
        	 // 99: set 99, index 100, then back to 99; that frame is still drawn and uploaded
        	 // below.
        	 if(canvasDrawable.isAtLastFrame()){
        		  decodeDone = true;
        		  frameIndex--;
        	 }
             Canvas canvas = new Canvas(canvasBitmap);
             
             canvasDrawable.draw(canvas);
        }
        
        // The current texture id is passed in and the returned id kept; it is -1 before the first
        // upload.
        this.bitmapTexture = GlHelper.loadTexture(canvasBitmap, bitmapTexture, true);
        drawFrame(bitmapTexture);
       
        
    }
    
	// 用于在屏幕上画 的纹理Texture.
    private int bitmapTexture = -1;

    @Override
    protected final void drawContent() {

        if (!ensureIoSize()) {
            return;
        }
       

        if ((startTimeUs >= 0) && (currentTimeUs < startTimeUs)) {
            return;
        }
        // With keepDrawing false the layer disappears after its last frame; by default it stays.
        if ((!keepDrawing) && decodeDone) {
            return;
        }
        // Nothing is drawn before the first texture upload.
        if (bitmapTexture != -1) {
            this.transform.draw(this.colorAdjuster, matrix, getTextureId());
        } 
    }

    protected final boolean isFinished() {
        return decodeDone;
    }

    @Override
    protected final boolean shouldDrawFrame() {
        return true;
    }

    @Override
    protected final void updateFilters() {
        super.updateFilters();
    }

    private long frameIntervalUs;
 

    private float[] matrix = new float[16];
    
    @Override
    protected final void enableTransform() {
        super.enableTransform();
    }

    @Override
    protected final void disableTransform() {
        super.disableTransform();
    }

    @Override
    protected final void onAttached() {}

    @Override
    protected final boolean canDraw() {
       return true;
    }

}
