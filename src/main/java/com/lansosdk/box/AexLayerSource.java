/*
 * Renders one AEX element body, which holds a bitmap, an image source or a video, as a layer whose
 * transform follows the body's per-frame params. shouldRender maps currentTime to a frame index,
 * looks up that frame's params into frameRecord and decides whether the element is in range and
 * visible. Once applyFilter has set resetX, a repeat call at the same time reuses frameRecord
 * instead of looking it up again. applyEffects copies the params into the base layer, draws the
 * body's texture through a TransformRenderer that is rebuilt whenever the body reports itself
 * dirty, and passes the result on. onRangeExit, onPrepare and clearTasks stop the body's drawing,
 * and clearTasks also releases the renderer.
 */
package com.lansosdk.box;

import com.lansosdk.aex.model.frame.AexFrameParam;
import com.lansosdk.aex.render.AexImageBody;

/**
 * AEX元件对应的图层; 元件内容可以是图像、图片源或视频.
 */
public final class AexLayerSource extends BaseLayer {

    /**
     * Together with lastTimeUs, this marks that shouldRender has already evaluated lastTimeUs.
     * Only applyFilter sets it, and refresh or any new time clears it.
     */
    private boolean resetX = false;
    /**
     * -1 means no time has been evaluated yet, so the next shouldRender always looks the frame up.
     */
    private long lastTimeUs = -1;
    /**
     * True when the body has a bitmap. It selects the bitmap branch of applyEffects and mutes the
     * layer.
     */
    private boolean isImage;
    private int srcWidth;
    private int srcHeight;

    /**
     * Layer size. For non-bitmap bodies it is the body's image size passed through alignUp16, and
     * for bitmap bodies it is the bitmap size. applyEffects multiplies it by the frame scale and
     * resets it to the bitmap size whenever a bitmap is reloaded.
     */
    private int alignWidth;
    private int alignHeight;
    private String imagePath;
    private int textureId = -1;
    /**
     * Source texture fed to the renderer. While it is -1, the bitmap and image-source branches
     * build their texture and renderer on the next draw.
     */
    private int bitmapTexture = -1;
    /**
     * Frame params found by the latest lookup in shouldRender. applyEffects applies nothing while
     * it is null.
     */
    private  AexFrameParam frameRecord;
    /**
     * currentFrame and currentScaleType hold the values last pushed into the renderer, so the
     * background colour and scale type are set again only when the body's values change.
     */
    private int currentFrame = 0;
    private AexImageBody layerSource;
    private TransformRenderer renderer;
    private  LSOScaleType currentScaleType;

	public AexLayerSource(AexImageBody  imageBody) {
    	super(1);
    	
        this.renderer = null;
    	this.frameRecord= null;
    	this.bitmapTexture = -1;
    	this.currentFrame = 0;
        this.currentScaleType = LSOScaleType.NONE;

        this.resetX = false;
        this.lastTimeUs = -1;
        
        isImage  = imageBody.hasImage();
        if(!isImage){// 不是图像.
            alignWidth=TimeUtil.alignUp16(imageBody.imageWidth);
            alignHeight = TimeUtil.alignUp16(imageBody.imageHeight);
            imagePath=imageBody.imageName;
        }else{
            alignWidth = imageBody.bitmap.getWidth();
            alignHeight = imageBody.bitmap.getHeight();
            
            muted = true;  // 静音
        }
        initialize(null,alignWidth, alignHeight, imageBody.durationUs);
        setStartTime(imageBody.startUs);

        layerSource = imageBody;
    }

    private boolean selected = false;
    private boolean touching = false;

    public AexImageBody getAsset() {
        return layerSource;
    }

    public void setSelected(boolean flag) {
        this.selected = flag;
    }

    public void setTouching(boolean flag) {
        this.touching = flag;
    }

    /**
     * Drops the frame looked up for the current pts, so the next frame reads the body again.
     */
    public void refresh() {
        resetX = false;
        lastTimeUs = -1;
    }

    /**
     * Set under lock after the base preparation, and then one thread waiting on lock is woken.
     */
    private volatile boolean prepareComplete = false;
	private final Object lock=new Object();
    @Override
    protected   int prepareRender(){
        super.prepareRender();
        synchronized (lock) {
        	prepareComplete = true;
            lock.notify();
        }
        return 0;
    }
    
    @Override
    protected boolean shouldRender() {
        // Cached path: the time matches the last evaluation and applyFilter has run since then, so
        // the answer comes from frameRecord without a new lookup.
        if(resetX && (lastTimeUs  == currentTime)){
            if(frameRecord==null){
                return false;
            }else{
                return true;
            }
        }else{
            // A new time: clear the cache flag and remember this time before evaluating.
            resetX=false;
            lastTimeUs = (currentTime);
            //下面是具体帧的判断.
            if(layerSource!=null && layerSource.hasSource()){
            	// Outside startUs through startUs + lastTimeUs, with both ends inclusive, nothing
            	// is drawn and frameRecord is left as it was.
            	if(currentTime < layerSource.startUs ||
                    currentTime > layerSource.startUs+layerSource.lastTimeUs){
                    return false;
                }
                // The index is currentTime scaled by totalFrames/durationUs and truncated. With
                // currentTime 1,000,000, durationUs 4,000,000 and totalFrames 100, it gives 25.
                int frameIndex=(int)((float)currentTime/layerSource.durationUs*layerSource.totalFrames);
                // Only indices from inFrame to outFrame, inclusive, are looked up.
                if(frameIndex<layerSource.inFrame || frameIndex> layerSource.outFrame){
                    return false;
                }else{
                    
                    frameRecord = layerSource.findFrameParam(frameIndex);
                    if(frameRecord !=null && frameRecord.visible){
                        return true;
                    }else{
                        // isMakeExtend is set after each drawn frame. The first hidden or missing
                        // frame after drawing therefore calls onRangeExit once, and later hidden
                        // frames skip it.
                        if(isMakeExtend){
                        	onRangeExit();
                        	isMakeExtend = false;
                        }
                        return false;
                    }
                }
            }else{
                return false;
            }
        }
    }
    
       @Override
       protected void onPrepare(){
        if(layerSource!=null){
            layerSource.stopDraw();
        }
       }
       
    /**
     * True after applyEffects has drawn a frame, and cleared by the first following frame that is
     * not drawn.
     */
    private boolean isMakeExtend = false;
    @Override
    protected void applyFilter(){
        super.applyFilter();
        // Arms the shouldRender cache for the time just evaluated.
        resetX = true;
    }

    @Override
    protected void applyEffects(){
        // Without frameRecord, or when TimeUtil.isAexEnabled() is false, no transform or texture
        // is applied and only reportAexAuthFailed is called. Otherwise the base effects run once
        // before the texture is set and again after it.
        if(frameRecord !=null && TimeUtil.isAexEnabled()){
                super.applyEffects();
                // Scale is the frame factor times the layer size; for example, scaleX 0.5 on
                // alignWidth 640 gives 320.
                setScale(frameRecord.scaleX * alignWidth, frameRecord.scaleY * alignHeight);
                setPosition(frameRecord.positionX, frameRecord.positionY);
                setRotation(frameRecord.rotation);
                setOpacity(frameRecord.opacity);
                setActive(frameRecord.visible);

                isMakeExtend = true;

                if(isImage){
                    // The bitmap is rebuilt on first use or when the body is dirty. The dirty flag
                    // is cleared first, and the layer is re-initialized to the bitmap size with
                    // the body's lastTimeUs as duration. The old GL texture is deleted before the
                    // bitmap is uploaded, and a new renderer maps the bitmap to the same size with
                    // ORIGINAL scaling.
                    if(bitmapTexture==-1 || layerSource.isDirty()){
                        layerSource.clearDirty();

                        int width=layerSource.bitmap.getWidth();
                        int height=layerSource.bitmap.getHeight();
                        
                        alignWidth=width;
                        alignHeight=height;
                        
                        super.initialize(null,width,height,layerSource.lastTimeUs); // 更新尺寸等.
                        
                        srcWidth = layerSource.bitmap.getWidth();
                        srcHeight = layerSource.bitmap.getHeight();
                    
                        if(bitmapTexture!=-1) {
                        	GlHelper.deleteTexture(bitmapTexture);
                        }
                        bitmapTexture = GlHelper.loadTexture(layerSource.bitmap, -1,false);
                        if(renderer!=null){
                            renderer.release();
                            renderer=null;
                        }
                        renderer = new TransformRenderer(srcWidth, srcHeight, alignWidth, alignHeight);
                        renderer.setScaleType(LSOScaleType.ORIGINAL);
                    }
                    // When the body's transform is dirty, its centre and scaled size are passed to
                    // the renderer before drawing.
                    if(layerSource.isTransformDirty()){
                        renderer.setCenter(layerSource.getCenterX(),layerSource.getCenterY());
                        renderer.setPosition(layerSource.getScaleWidth(),layerSource.getScaleHeight());
                    }
                    textureId=renderer.drawFrame(bitmapTexture);
                }else{
                    // Image-source bodies supply their own texture through getTextureId, and this
                    // layer never deletes it. The renderer maps the body's bitmap size onto the
                    // layer size.
                    if(layerSource.imageSource!=null){
                        //*************************************** when the source is the images.
                        if(bitmapTexture==-1 ||  layerSource.isDirty()){
                        	layerSource.clearDirty();
                        	
                            if(renderer!=null){
                                renderer.release();
                                renderer=null; 
                            }
                            srcWidth =  layerSource.getBitmapWidth();
                            srcHeight = layerSource.getBitmapHeight();
                            bitmapTexture = layerSource.getTextureId();
                            
                            renderer = new TransformRenderer(srcWidth, srcHeight, alignWidth, alignHeight);
                            renderer.setScaleType(layerSource.scaleType);

                            LSOLog.d("aex image  scale type is "+layerSource.scaleType);
                            
                            currentScaleType = layerSource.scaleType;
                            
                            // The renderer's background colour is driven by the body's
                            // getCurrentFrame() value. That value is remembered so later frames
                            // update it only when it changes.
                            renderer.setBackgroundColor(layerSource.getCurrentFrame()); // 背景色.
                            currentFrame = layerSource.getCurrentFrame();
                        }
                        
                        if(currentFrame !=  layerSource.getCurrentFrame()){
                        	currentFrame=layerSource.getCurrentFrame();
                            renderer.setBackgroundColor(currentFrame);
                        }
                        if(currentScaleType != layerSource.scaleType){
                        	currentScaleType=layerSource.scaleType;
                            renderer.setScaleType(layerSource.scaleType);
                            LSOLog.d("aex image  scale type is "+layerSource.scaleType+ " w " + srcWidth+" x " + srcHeight);
                        }

                        if(layerSource.isTransformDirty()){
                            renderer.setCenter(layerSource.getCenterX(),layerSource.getCenterY());
                            renderer.setPosition(layerSource.getScaleWidth(),layerSource.getScaleHeight());
                        }
                        textureId = renderer.drawFrame(bitmapTexture);
                    }else{ 
                        // If the body has neither an image source nor a video, textureId keeps the
                        // texture from the previous frame.
                        if(layerSource.video!=null){ //是视频
                            // frameTime is relative to the element start, and getFrameIndexAt
                            // turns it into the texture that is drawn.
                            long frameTime = currentTime -  layerSource.startUs;// 元件内的相对时间

                            // A dirty body only drops the renderer, which is rebuilt below with
                            // the current sizes.
                            if(layerSource.isDirty()) {
                            	layerSource.clearDirty();
                                if(renderer!=null){
                                    renderer.release();
                                    renderer=null;
                                }
                            	
                            }

                            textureId =  layerSource.getFrameIndexAt(frameTime);
                            if(renderer==null){
                                // The renderer maps the video size onto the layer size passed
                                // through alignUp16. Its scale type and background are recorded
                                // for the change checks that follow.
                                int width=TimeUtil.alignUp16(alignWidth);
                                int height=TimeUtil.alignUp16(alignHeight);
                                renderer = new TransformRenderer( layerSource.video!=null? layerSource.video.getWidth():320,
                                		layerSource.video!=null? layerSource.video.getHeight():320, width, height);

                                renderer.setScaleType(layerSource.scaleType);
                                renderer.setBackgroundColor(layerSource.getCurrentFrame()); // 背景色.
                                
                                currentScaleType = layerSource.scaleType;
                            	currentFrame = layerSource.getCurrentFrame();

                                LSOLog.d("aex image  scale type is "+layerSource.scaleType);
                            }
                            		
                            if(currentFrame !=   layerSource.getCurrentFrame()){
                            	currentFrame= layerSource.getCurrentFrame();
                                renderer.setBackgroundColor(currentFrame);
                            }
                            if(currentScaleType != layerSource.scaleType){
                            	currentScaleType = layerSource.scaleType;
                                renderer.setScaleType(layerSource.scaleType);
                                LSOLog.d("aex image  scale type is "+layerSource.scaleType);
                            }

                            if(layerSource.isTransformDirty()){
                                renderer.setCenter(layerSource.getCenterX(),layerSource.getCenterY());
                                renderer.setPosition(layerSource.getScaleWidth(), layerSource.getScaleHeight());
                            }

                            textureId = renderer.drawFrame(textureId);
                        }
                    }
                }
                 
                // The drawn texture becomes the layer's input before the second base pass.
                setFilterIndex(textureId);
                super.applyEffects();
        }else{
            TimeUtil.reportAexAuthFailed();
        }
    }
    @Override
    protected void onDraw(){
    	if(layerSource!=null){
    		layerSource.cancel();
    	}
    }
    @Override
    protected void onRangeExit(){
    	super.onRangeExit();
    	if(layerSource!=null){
    		layerSource.stopDraw();
    	}
    }

	@Override
    protected void clearTasks(){
		super.clearTasks();
		onRangeExit();
	    if(renderer!=null){
            renderer.release();
            renderer=null;
        }
	}

   
   }
