/*
 * Draws one element of a VLog template, which is a bitmap, an image source or a video source held
 * by a VLogBody, placed frame by frame from an AexFrameParam. isActive maps the current time to a
 * template frame and keeps that frame's parameters. renderFrame turns the source into a texture
 * through a TransformRenderer and applies the frame's scale, position, rotation, opacity and
 * visibility. onDeactivated drops the renderer when the element stops showing. initialize and
 * canDraw share lock and frameReady, so canDraw waits up to 500 ms for initialize.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.VLog.VLogBody;
import com.lansosdk.aex.model.frame.AexFrameParam;

public final class VLogComposeLayer extends LSOVLogLayer {
	private final Object lock = new Object();
	private int outputTexture = -1;
	private volatile boolean frameReady = false;
	
    protected VLogBody source; //原始图片对象.

    private TransformRenderer filter = null; //每次更改了图片时,这里需要释放.
	private int canvasWidth;
	private int canvasHeight;

	private int bitmapWidth;
	private int bitmapHeight;
	private int sourceTexture = -1;
	
	private String path;
	
	private boolean  useTexture;
	private AexFrameParam frameInfo; //记录当前的帧信息. 用于判断是否绘制.
	private boolean drawn;
	
	private int lastValue=0;
	private LSOScaleType lastScaleType=LSOScaleType.NONE;//默认
	
	public VLogComposeLayer(VLogBody source) {
		super(1);
		
		// A bitmap already in the source, together with sourceInfo, selects the texture path. That
		// path takes the bitmap size as the canvas size and sets layoutFixed; otherwise the
		// source's declared image size is used.
		useTexture=(source.sourceInfo!=null && source.currentBitmap!=null) ?true:false;  //如果当前的bitmap有值,则走bitmap方式.
		
		if(useTexture){
			this.canvasWidth = source.currentBitmap.getWidth();
			this.canvasHeight = source.currentBitmap.getHeight();  
			this.layoutFixed = true;
		}else{
			this.canvasWidth = source.imageWidth;
			this.canvasHeight = source.imageHeight;
			path=source.imageId;
         }
		super.setSourceInfo(null,  this.canvasWidth, this.canvasHeight, source.rangeUs); 
		
		this.source=source;	
	}

 
	@Override
	protected int initialize() {
		super.initialize();
		synchronized (this.lock) {
			this.frameReady = true;
			// Wakes a caller that is waiting in canDraw.
			this.lock.notify();  //需要通知开始更新时间戳.
		}
		return 0;
	}
	@Override
	protected boolean canDraw() {
		synchronized (this.lock) {
			// The flag is cleared before waiting, so canDraw returns true only if initialize sets
			// it during this wait. A timeout or an exception gives false.
			this.frameReady = false;
			try {
				this.lock.wait(500);
			} catch (Exception e) { 
			}
		}
		return this.frameReady;
	}
    @Override
    public void setAudioVolume(float volume) {
    	super.setAudioVolume(volume);
    	
        if(source!=null){
        	// The volume value is also handed to the source as its alpha.
        	source.setAlpha(volume);
        }
	}
	@Override
	protected void onInitialize() {
		if(source!=null){
			source.setDrawerFlag(true);
		} 
	}
	
	/**
	 * 增加一个给Layer使用的函数.
	 * @return
	 */
	public String ensureColorFilters(){
		if(source!=null && source.videoSource!=null){
			return source.getDrawerInfo();
		}
		return null;
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		if(source!=null){
			source.setDrawerFlag(false);
		}
	}
	
	 
	@Override 
	protected boolean isActive() {
		boolean result=false; //默认返回false.
		if(super.isActive()){ //大于0
			// The template frame index is the fraction of the source duration that has elapsed,
			// times totalFrames. For example, currentTimeUs 1,500,000 of durationUs 3,000,000 with
			// 90 frames gives frame 45.
			int frame= (int)(((float)currentTimeUs/(float)source.durationUs)*source.totalFrames);
			frameInfo= source.findFrameParam(frame);
			if(frameInfo!=null && frameInfo.visible){ //如果有帧信息,返回true
				return true;
			}
		}
		
		// When the element was drawn before but is hidden or out of range now, onDeactivated runs
		// once. Resetting drawn keeps it from repeating.
		if(result==false && drawn){//如果有绘制过,当前却不显示了,需要释放.
			onDeactivated();
			drawn=false;
		}
		
		return result;
	}
	
	@Override
	protected void renderFrame() {
		if(this.frameInfo!=null && this.source!=null){
			
			// While TimeUtil.isVLogEnabled() is false, nothing is drawn and the failure is
			// reported on every frame.
			if(TimeUtil.isVLogEnabled()==false){
				TimeUtil.reportVLogAuthFailed(); 
				return;
			}
			drawn=true;
			if(useTexture){
				// The renderer is rebuilt on first use, when the source reports a new bitmap, or
				// after onDeactivated dropped it. Each rebuild makes the canvas and source info
				// follow the new bitmap size.
				if(sourceTexture==-1 || source.isReady() || this.filter==null) { //如果第一次或者更新了图片
					source.clearReady();
					
					if(this.filter!=null){
						this.filter.release();
						this.filter=null;
					}
					
					this.canvasWidth = source.currentBitmap.getWidth();
					this.canvasHeight = source.currentBitmap.getHeight();  
					super.setSourceInfo(null,  this.canvasWidth, this.canvasHeight,  source.rangeUs);
					
					bitmapWidth=source.currentBitmap.getWidth();
					bitmapHeight=source.currentBitmap.getHeight();
					if(sourceTexture!=-1){
						// This path releases the previous texture and loads a new one with -1 as
						// the second argument. The image path instead passes the old id back in.
						GlHelper.releaseTexture(sourceTexture);
					}
					
					sourceTexture=GlHelper.loadTexture(source.currentBitmap, -1, false);
					int width = TimeUtil.alignUp16(canvasWidth);
					int height = TimeUtil.alignUp16(canvasHeight);
					this.filter=new TransformRenderer(bitmapWidth, bitmapHeight,width, height);
				}
				 outputTexture=this.filter.drawFrame(sourceTexture);
			}else if(source.imageSource!=null){ 
				 if(sourceTexture==-1 || source.isReady()){  //如果第一次或者更新了图片
					 source.clearReady();
					Bitmap bitmap=source.getBitmap();
					 if(bitmap!=null && bitmap.isRecycled()==false){ 
						 if(this.filter!=null){
							 this.filter.release();  //当图片更改时,这里要释放.
							 this.filter=null;
						 }  
						 bitmapWidth=bitmap.getWidth();
						 bitmapHeight=bitmap.getHeight();
						 sourceTexture=GlHelper.loadTexture(bitmap, sourceTexture, true);
						 if(this.source.imageSource!=null){
							 // After the upload, the image source's bitmap is recycled, and a
							 // reload happens only once the source reports ready again.
							 this.source.imageSource.recycleBitmap();
						  }
					}
				 }
				 
				 // The renderer size is the canvas size passed through TimeUtil.alignUp16.
				 // lastValue and lastScaleType record the colour and scale type, so later changes
				 // are pushed without a rebuild.
				 if(this.filter==null){
					 int width = TimeUtil.alignUp16(canvasWidth);
					 int height = TimeUtil.alignUp16(canvasHeight);
					 this.filter=new TransformRenderer(bitmapWidth, bitmapHeight,width, height);
					 this.filter.setScaleType(source.scaleType);
					 this.filter.setBackgroundColor(source.backgroundColor);
					 
					 lastValue=source.backgroundColor;
					 lastScaleType=source.scaleType;
				 }
				 
				 if(lastValue !=source.backgroundColor){
					 lastValue =source.backgroundColor;
					 this.filter.setBackgroundColor(lastValue);
				 }
				 if(lastScaleType!=source.scaleType){
					 lastScaleType=source.scaleType; 
					 this.filter.setScaleType(lastScaleType);
				 } 
				 
				 outputTexture=this.filter.drawFrame(sourceTexture);
						
			} else if(source.videoSource != null){
				// Video time is measured from this element's start in the composition.
				long lastUpdateTime = currentTimeUs -getStartTimeOfComp();
				
				if(source.isReady()){  //如果有新输入.
					source.clearReady();
					if(this.filter!=null){
						this.filter.release();  
						this.filter=null;
					}
				}
				
				outputTexture = source.getFrameAtTimeUs(lastUpdateTime);
				
				if(this.filter==null){ 
					 int width= TimeUtil.alignUp16(canvasWidth);
					 int height= TimeUtil.alignUp16(canvasHeight);
					 
					 this.filter = new TransformRenderer(source.videoSource!=null?source.videoSource.getWidth():320,
							                             source.videoSource!=null?source.videoSource.getHeight():320,width, height);
					 this.filter.setBackgroundColor(source.backgroundColor);
					 this.filter.setScaleType(source.scaleType);
					 
					 lastValue=source.backgroundColor;
					 lastScaleType=source.scaleType;
				 }
				
				 if(lastValue !=source.backgroundColor){
					 lastValue =source.backgroundColor;
					 this.filter.setBackgroundColor(lastValue);
				 }
				 if(lastScaleType!=source.scaleType){
					 lastScaleType=source.scaleType; 
					 this.filter.setScaleType(lastScaleType);
				 }
				 // The frame texture from the video source goes through the renderer, and
				 // outputTexture becomes the renderer's output.
				 outputTexture=this.filter.drawFrame(outputTexture);
				 
			}
				// The template scale factors multiply the canvas size; for example, scaleX 0.5 on
				// a 1080-wide canvas gives 540.
				setScaledValue(frameInfo.scaleX*canvasWidth, frameInfo.scaleY*canvasHeight);//缩放.
				setPosition(frameInfo.positionX,frameInfo.positionY); //设置模板中的位置.
				setRotation(frameInfo.rotation);  //旋转角度.
				setOpacityPercent(frameInfo.opacity);// 透明值.
				setVisibility(frameInfo.visible);// 可见性.
				setTextureId(outputTexture);

			super.renderFrame();
		}else{
			TimeUtil.reportVLogAuthFailed(); 
		}
	}
	 
	@Override 
	protected void drawToViewport(){
		super.drawToViewport();
	}   
	
	@Override
	protected void onDeactivated() {  
		super.onDeactivated();
		if(filter!=null){
			filter.release();  
			filter=null;
		}
		if(source!=null){ 
		    // Besides dropping the renderer, this asks the source to prepareDrawer, and
		    // renderFrame builds a new renderer the next time it draws.
		    source.prepareDrawer();
		}
	}
	 
	/**
	 * 把是否循环的标记告诉内部.
	 */
	@Override
	protected void drawFrame(boolean isLooping) {
		if(source!=null){
			source.setLooping(isLooping);
		}
	}
	 
	@Override
	protected void releaseResources(){ 
		super.releaseResources();
		if(this.source!=null){
			this.source.release();
			this.source=null;
		}
		
		if(this.filter!=null){
			this.filter.release();  
			this.filter=null;
		}

	}
}
