/*
 * Layer that plays two videos at once and shows them screen-blended. prepare creates two external
 * textures with SurfaceTextures and starts a VideoDecoder3 on each. It also fits the layer into
 * the pad by the first video's aspect ratio, and builds two pad-sized FrameBuffer3 targets plus an
 * OffscreenFilterRenderer around LanSongScreenBlendFilter. onFrameAvailable sets the flags read by
 * canDraw and shouldDrawFrame, and onAttached latches both textures. applyAnimations renders each
 * video into its framebuffer and blends them, and drawContent draws the blended texture. isReady
 * blocks until prepare has finished.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.lansosdk.LanSongFilter.LanSongScreenBlendFilter;
import com.lansosdk.LanSongFilter.Rotation;

/**
 * 两个视频混合显示的图层。
 */
public class TwoVideoLayer  extends Layer implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Pairs with frameSignal: isReady blocks on this lock until prepare has set it and called
     * notify.
     */
    private Object textureLock = new Object();

    private int videoWidth;
    private int videoHeight;

    private final VertexBuffer matrixHolder = new VertexBuffer(GlConstants.MATRIX_BOX);

    private FrameListener frameListener; 

    private SurfaceTexture videoTexture;  //第一层和第二层视频 使用的纹理。
    private SurfaceTexture videoTexture2; 
    
    private int[] textureIds2=new int[1]; //解码后的纹理id 
    private int[] textureIds=new int[1]; //解码后的纹理id 
    private float[] projectionMatrix=new float[16];
    private float[] videoTexMatrix;
    private volatile boolean frameSignal=false;
    
    private String videoPath =null;   
    private String videoPath2 =null;   
   
    private VideoDecoder3 decoder1=null;
    private VideoDecoder3 decoder2=null;

    /**
     * True until the first onFrameAvailable call. While it is set, applyAnimations and drawContent
     * do nothing.
     */
    private boolean skipDraw=true;
    private int frameCounter = 0;
    
    private float posX,posY;
    private float scaleX,scaleY;
    
    /**
     * Set by onFrameAvailable for the first texture and cleared in onAttached after that frame is
     * latched; canDraw reads it.
     */
    private boolean frameAvailable = false;

    private FrameBuffer3 inputFbo=null;
    private FrameBuffer3 secondFbo=null;
    
    private LanSongScreenBlendFilter blendFilter=new LanSongScreenBlendFilter();
    private  OffscreenFilterRenderer blendPipeline;
  

    /**
     * Layer size divided by pad size. Each lies in (0, 1] once prepare has sized the layer and is
     * 0 before that; these are the texture scale and the input to isSizeUnset.
     */
    private float ratioX; 
    private float ratioY;
    private boolean loopEffect=false;
    
    /**
     * Makes the fit computation in prepare run once per object, so a later prepare keeps the
     * sizes, position and scale already set.
     */
    private boolean sizeComputed=false;

    private Object frameWaitLock=new Object();
    /**
     * Set for a frame from either texture that has this layer as listener; shouldDrawFrame waits
     * for it on frameWaitLock. Nothing in this class clears it.
     */
    private boolean frameArrived=false;
    
    public TwoVideoLayer(Context context, FrameListener frameListener, String videoPath,String videoPath2,
                         int videoWidth,int videoHeight,
                         int padWidth,int padHeight, DrawPadUpdateMode updateMode) {

        super(padWidth, padHeight, null,updateMode);
        this.frameListener = frameListener;

        this.videoPath=videoPath;
        this.videoPath2=videoPath2;
        
        this.videoWidth=videoWidth;
        this.videoHeight=videoHeight;

        this.transform = new LayerRenderer(matrixHolder);
        
         
    }
    /**
     * 在要循环播放的时候使用、
     */
    public void setEffectVideoLoop(boolean isloop)
    {
    	this.loopEffect=isloop;
    }

    @Override
    protected final int prepare() {
        super.prepare();
        videoTexMatrix = new float[16];
        
        textureIds[0]=FBOProgram.createTextureObject();/*只需要一次*/
        textureIds2[0]=FBOProgram.createTextureObject();/*只需要一次*/
        
        videoTexture = new SurfaceTexture(textureIds[0]);
        videoTexture.setOnFrameAvailableListener(this);

        videoTexture2 = new SurfaceTexture(textureIds2[0]);
        // The second texture reports frames only when no frameListener was given. With a listener,
        // its frames never reach onFrameAvailable.
        if(frameListener==null){
        	videoTexture2.setOnFrameAvailableListener(this); 
        }

        // Decoders start only when both paths are given. Otherwise the textures exist but this
        // class sends them no frames.
        if((videoPath!=null) && (videoPath2!=null)){
	        decoder1=new VideoDecoder3(new Surface(videoTexture), videoPath);
	        if(decoder1.configure()){
	        	decoder1.start();	
	        }else{
	        	LSOLog.e("Video AeLayer decode video failed .may be not support this format!");
	        }
	        	
	        if(decoder2!=null){
	        	decoder2.release();
	        	decoder2=null;
	        }
	        decoder2=new VideoDecoder3(new Surface(videoTexture2), videoPath2);
	        // The loop flag is copied here, so setEffectVideoLoop affects the second decoder only
	        // when called before prepare.
	        decoder2.setLooping(this.loopEffect);
	        if(decoder2.configure()){
	        	decoder2.start();	
	        }else{
	        	LSOLog.e("Video AeLayer decode video failed .may be not support this format!");
	        }
	         
        }
	        

    	int padWidth=this.padWidth;
    	int padHeight=this.padHeight;
    	
    	// 计算出真实的视频像素点，因为是scaleType关系。
        if (padWidth > 0 && padHeight > 0) {

        // For example, a 720x1280 video on a 1080x1920 pad is fitted by height: 1920 high and
        // 1920*720/1280 = 1080 wide. A 1280x720 video on a 720x1280 pad is fitted by width: 720
        // wide and 720*720/1280 = 405 high. A square video fills the pad's shorter side.
        float ratio = (float) (videoWidth) / videoHeight;

        if (!sizeComputed) {
            sizeComputed = true;

            if (ratio < 1.0f) {
                // 3. 视频是竖着的，按画布的高为基准
                this.layerHeight = padHeight;
                this.layerWidth = (int) (((float) (padHeight * videoWidth) / videoHeight));

            } else if (ratio == 1.0f) {
                if (padWidth > padHeight) {
                    // 1.视频是正方形,画布是横着的。那么按画布的高为基准.视频也是正方形
                    this.layerHeight = padHeight;
                    this.layerWidth = (int) (((float) (padHeight * videoWidth) / videoHeight));
                } else {
                    this.layerWidth = padWidth;
                    this.layerHeight = (int) ((float) (padWidth * videoHeight) / videoWidth);

                }
            } else {
                // 2. 视频是横着的，按画布的宽计算。
                this.layerWidth = padWidth;
                this.layerHeight = (int) (((float) (padWidth * videoHeight) / videoWidth));
                
            }

            // Scale starts as the fitted size and the position at its centre, both in layer
            // pixels.
            scaleX = layerWidth;
            scaleY = layerHeight;
            
            posX = layerWidth/2.0f;
            posY = layerHeight/2.0f;
           
            releaseFilterChain();
            
            // For the 720x405 layer on a 720x1280 pad this gives 1.0 and about 0.316.
            ratioX = (float) this.layerWidth;
            ratioX = ratioX / (float) padWidth;

            ratioY = (float) this.layerHeight;
            ratioY = ratioY / (float) padHeight;
            
            //默认是0角度。
         	transform.setTextureScale(ratioX,ratioY);
	        // The projection spans the layer, not the pad, so positions and sizes are given in
	        // layer pixels.
	        MatrixUtils.setOrthographic(projectionMatrix, 0f, layerWidth, 0f, layerHeight);

        }

        // Both framebuffers and the blend renderer are rebuilt on every prepare, but only when the
        // pad has a size. The blend filter takes secondFbo's texture as its second input.
        inputFbo = new FrameBuffer3(this.padWidth, this.padHeight);
        secondFbo = new FrameBuffer3(this.padWidth, this.padHeight);

	    blendPipeline= new OffscreenFilterRenderer(this.padWidth,this.padHeight,this.padWidth,this.padHeight,(byte) 0);
	    blendPipeline.setFilter(blendFilter);
	    
	    blendFilter.setSecondTextureId(secondFbo.getTextureId());
        }
	    
        applyPendingSettings();
        // Wakes isReady, which blocks until this point.
        synchronized (this.textureLock) {
            frameSignal = true;
            this.textureLock.notify();
        }
        
        return 0;
        
    }

    public void setZoom(int zoom) {

    }
    
  
    @Override
    public void setPosition(float posX, float posY) {

    	// Converts a pad coordinate into layer units on the axis where the layer is shorter than
    	// the pad. For a 720x405 layer in a 720x1280 pad, y = 640 becomes 640 / (1280/405) =
    	// 202.5, and is then measured from the other edge as 405 - 202.5 = 202.5.
    	if (layerWidth > layerHeight) { // 按画布的宽，来计算保留率。x值不变，y值变小。
            float widthOffset =(float)(padHeight)/layerHeight;
            this.posX=posX; 
            this.posY = posY/widthOffset;
        } else {
            float heightOffset = (float)(padWidth) / layerWidth;
            this.posX = posX / heightOffset;
            this.posY = posY; 
        }
    	this.posY = layerHeight - this.posY;
    	transform.setPosition(this.posX,this.posY);
    }

    @Override
    public float getPositionX() {
        // Only a portrait layer scales x back into pad units.
        float  outputX=posX;
        if (layerWidth < layerHeight) {
            float widthOffset = (float)(padWidth)/layerWidth;
            outputX = posX * widthOffset;
        }
        return outputX;
    }

    @Override
    public float getPositionY() {
        // 简单说：图层的Y坐标，是从上到下划分的+正数，是从下到上的负数。

        float outputY = layerHeight - posY;

        // The line above undoes setPosition's flip; landscape layers then scale y back into pad
        // units.
        if (layerWidth > layerHeight) {
            outputY = outputY * ((float) (padHeight) / layerHeight);
        }
        return outputY;
    }

    
    @Override
    public void setScale(float scale) {
        // A factor of the fitted layer size, so 0.5 on a 720x405 layer draws at 360x202.5.
        this.scaleX=layerWidth*scale;
        this.scaleY=layerHeight*scale;
        
        releaseFilterChain();
    }
    @Override
    public void setScale(float scaleX, float scaleY) {
    	this.scaleX=layerWidth*scaleX;
        this.scaleY=layerHeight*scaleY;
    	
        releaseFilterChain();
    }
    @Override
    public void setScaledValue(float scaledValueX, float scaledValueY) {

        // Takes sizes in layer pixels directly, unlike the two factor-based setters.
        this.scaleX = scaledValueX;
        this.scaleY = scaledValueY;
      
        releaseFilterChain();


    }
    
    @Override
    public float getScaleX() {
        return this.scaleX;
    }
    /**
     * 设置播放镜像.
     * @param xMirror 左右 镜像
     * @param yMirror 上下镜像
     */
    public void  setSecondVideoMirror(boolean xMirror,boolean yMirror){
    	if(blendFilter!=null){
    		// This overload always passes ROTATION_180 together with the mirror flags.
    		blendFilter.setRotation(Rotation.ROTATION_180, xMirror, yMirror);
    	}
    }
    
    public void  setSecondVideoMirror(Rotation rotation,boolean xMirror,boolean yMirror){
    	if(blendFilter!=null){
    		blendFilter.setRotation(rotation, xMirror, yMirror);
    	}
    }    
    @Override
    public float getScaleY() {
        return this.scaleY;
    }



   /**
    * Pushes the current scale, as the drawn size, and the current position into the renderer. Every
    * scale setter must call this.
    */
   private void releaseFilterChain() {

        transform.setSize(this.scaleX, this.scaleY);
        transform.setPosition(this.posX, this.posY);
    }

   /**
    * 用来判断角度时,尺寸是否已经设置过.
    */
   private boolean isSizeUnset(){
       // Returns true only when both ratios lie in (0, 1], which holds once prepare has sized the
       // layer. Before that both are 0, so the rotate methods do nothing.
       if((Math.abs(ratioX)>1.0f) || (Math.abs(ratioX)<=0)){
    	   return false;
       }
       else if((Math.abs(ratioY)>1.0f) || (Math.abs(ratioY)<=0)){
    	return false;
       }
       else
    	   return true;
   }
   /**
    * 设置0度旋转。
    */
    public void setRotate0(){
    	
    	if(isSizeUnset())
    	{
    		transform.setRotation(0.0f);
    		transform.setTextureScale(ratioX, ratioY);
    	}
    }
    /**
     * 设置90度旋转
     */
    public void setRotate90(){
    	
    	if(isSizeUnset())
    	{
    		transform.setRotation(90f);
    		// For 90 and 270 degrees the texture scale swaps its axes and negates both, so a 1.0
    		// by 0.316 fit becomes -0.316 by -1.0.
    		transform.setTextureScale(-ratioY, -ratioX);
    	}
    }
    /**
     * 设置180度旋转
     */
    public void setRotate180(){
    	
    	if(isSizeUnset())
    	{
    		// 180 degrees is done as rotation 0 with both texture axes negated, which flips the
    		// image both ways.
    		transform.setRotation(0.0f);
    		transform.setTextureScale(-ratioX, -ratioY);
    	}
    }
    /**
     * 设置270度旋转
     */
    public void setRotate270(){
    	
    	if(isSizeUnset())
    	{
    		transform.setRotation(270.0f);
    		transform.setTextureScale(-ratioY, -ratioX);
    	}
    	
    }    
   

    
    @Override
    protected final boolean isReleased() {
        synchronized (this) {
            return released;
        }
    }

    @Override
    protected final void release() {
        super.release();

        if(decoder1!=null){
        	decoder1.release();
        	decoder1=null;
        }
        if(decoder2!=null){
        	decoder2.release();
        	decoder2=null;
        }

        // Ids are zeroed after deletion, so a second release skips them.
        if(textureIds[0]>0){
        	GlUtils.deleteTextures(1, textureIds);
        	textureIds[0]=0;
        }
        if(textureIds2[0]>0){
        	GlUtils.deleteTextures(1, textureIds2);
        	textureIds2[0]=0;
        }

        if(inputFbo!=null){
        	inputFbo.release();
        	inputFbo=null;
        }
        if(secondFbo!=null){
        	secondFbo.release();
        	secondFbo=null;
        }
    }

    @Override
    protected final boolean canDraw() {
       
        // A hidden layer or AUTO_FLUSH mode never waits. Otherwise drawing needs a new frame from
        // the first video.
        if (!isShownNow()) {
            return true;
        }
        if(updateMode==DrawPadUpdateMode.AUTO_FLUSH){
            return true;
        }
        synchronized (this) {
            return this.frameAvailable;
        }
    }

    @Override
    protected final void onAttached() { 
        // Latches the newest frame of both videos. Only the first texture's transform matrix is
        // kept, and drawContent uses it.
        videoTexture.updateTexImage();
        videoTexture2.updateTexImage();
        
        videoTexture.getTransformMatrix(videoTexMatrix);
        this.frameAvailable = false;
    }
    
   
    public SurfaceTexture getVideoTexture() {
        return this.videoTexture;
    }
    public SurfaceTexture getVideoTexture2() {
        return this.videoTexture2;
    }
    
    /**
     * A pending change to the blend's second input, consumed once by applyAnimations under
     * displayLock.
     */
    private int displayMode=0; //0不改变,1使用第二个层显示, 2使用第一个层显示.
    private Object displayLock=new Object();
    public void setDisplayTexture2(boolean isStartPlay2){
    	synchronized (displayLock) {
        	if(isStartPlay2){
        		displayMode=1;
        	}else{
        		displayMode=2;
        	}
		}
    	
    }
    /** 
     * 设置一张位图，作为第二层进行混合. 当使用第二层混合的时候,才有效
     */
    public void setBitmap(Bitmap  bitmap)
    {
    	if(blendFilter!=null && bitmap!=null){
    		blendFilter.setBitmapOnGPU(bitmap, false);
    	}
    }
   
  


    @Override
    protected final void applyAnimations() {

        if (skipDraw)
            return;
        
        synchronized (displayLock) {
        	// Mode 1 points the blend at secondFbo's texture and mode 2 passes -1 instead.
        	// Resetting to 0 applies each request only once.
        	if(blendPipeline!=null && displayMode>0){
        		if(displayMode==1){
        			blendFilter.setSecondTextureId(secondFbo.getTextureId()); 
        		}else{
        			blendFilter.setSecondTextureId(-1); 
        		}
        		displayMode=0;
        	}
		}
        
        
    	if (isShownNow()) {
    		// The first video goes into inputFbo and then to drawFrame. The second video must be
    		// in secondFbo before blendPipeline draws, since the blend filter reads that texture
    		// as its second input.
    		transform.drawToFrameBuffer(inputFbo,textureIds[0]); //把第一个视频的纹理绘制到inputFbo
    		drawFrame(inputFbo.getTextureId());
    		
    		transform.drawToFrameBuffer(secondFbo,textureIds2[0]); //把第二个视频的纹理绘制到secondFbo
    		blendPipeline.drawFrame(getTextureId());
        }
 
        super.applyAnimations();
        
    }

    @Override
    protected final void drawContent() {
        if (skipDraw)
            return;
        if (isShownNow()) {  
        	// Draws the blended result with the first video's texture matrix, taken in onAttached.
        	transform.draw(colorAdjuster,blendPipeline.getTextureId(), projectionMatrix, videoTexMatrix);
        }
    }
    
    
    @Override
    protected final boolean shouldDrawFrame() {
       
        if (!isShownNow()) {
            return true;
        } 

        // frameArrived is only ever set, so once any frame has come this returns at once. Until
        // then, an ended first decoder also skips the wait.
        if (frameArrived) {
            return true;
        }
        

        if (decoder1!=null && decoder1.isEnded()) {
            return true;
        }
        synchronized (frameWaitLock) {  
            while (!frameArrived) {
                try {
                    
                    // Waits at most 20 ms, once. A timeout or an interrupt returns false, so the
                    // caller is not blocked.
                    frameWaitLock.wait(20);
                    if(!frameArrived){
                    	LSOLog.w(tag+"[TwoVideoLayer]frame wait time out,return false ");  
 	                   return false; 
                    }   
                } catch (InterruptedException ie) {
                    LSOLog.w(tag + " awaitFrameAvailable: InterruptedException,return false ");
                    return false; 
                }

            }  
            return true;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
			// Only the first texture updates the draw flags. In ALL_VIDEO_READY mode it also
			// reports its timestamp, in nanoseconds from SurfaceTexture, to frameListener.
			if(surfaceTexture==videoTexture){
                long timestamp=surfaceTexture.getTimestamp();
                skipDraw=false;
                
    	        this.frameAvailable = true;
    	        if(frameListener!=null){
    	        	if(updateMode==DrawPadUpdateMode.ALL_VIDEO_READY){
    	    	        frameListener.onLayerUpdate(this,timestamp);	
    	        	}
    	        }
    		}
		} 
        
        skipDraw=false;
        // Wakes shouldDrawFrame for a frame from either texture that has this listener.
        synchronized (frameWaitLock) { 
        	 frameArrived=true;
        	 frameWaitLock.notifyAll();  
        }
    }
   



    @Override
    protected final void updateFilters() {
    	  super.updateFilters();
         
    }
    
    
    
   @Override
   protected final boolean isReady() {
	   synchronized (textureLock) {
		   // An earlier signal counts. Interrupts are swallowed and waiting continues, so this
		   // returns only once prepare has signalled, and then always returns true.
		   while (false==frameSignal)
           	try {
           		textureLock.wait();
           	}
           	catch (InterruptedException ie) {}
      }
      return frameSignal; 
   }

}
