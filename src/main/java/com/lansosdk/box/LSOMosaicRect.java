/*
 * Applies a rectangular mosaic to a layer texture through a MosaicFilterRenderer, inside an
 * optional time window. Callers give the rectangle in pixels; it is shifted by the stored offsets
 * and divided by the frame size into the fractions the filter keeps, and getMosaicRect reverses
 * that mapping. The default rectangle lives in static fields, so every construction or defaultRect
 * call resets it for all instances. setMosaicRect, setMosaicRect2 and applyMosaic lock this
 * object, so a rectangle change never lands in the middle of a render.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongMosaicRectFilter;

/**
 * 马赛克类, 从LSOLayer中分离出来, 更加丰富的操作马赛克效果, 如:实时设置马赛克区域,和马赛克的瓦片大小. 
 */
public class LSOMosaicRect  extends LSOObject
{
	private MosaicFilterRenderer filter;
    /**
     * Static, so shared by every instance; the latest constructor or defaultRect call decides what
     * setEnable shows.
     */
    private static float defaultRectX;
    private static float defaultRectY;
    private static float defaultRectWidth;
    private static float defaultRectHeight;
    private long startTimeUs=0;  // 开始时间.
    /**
     * Long.MAX_VALUE marks a window with no end.
     */
    private long endTimeUs=Long.MAX_VALUE;  //结束时间.
    
    public long getStartTimeFromLayerUs(){
    	return startTimeUs;
    }
    
    public long getEndTimeFromLayerUs(){
    	return endTimeUs;
    }
    
    public void setTimeRangeFromLayer(long startUs,long durationUs){
    	// A zero or negative duration, or a negative start, resets to the whole timeline rather
    	// than keeping an old window.
    	if(durationUs>0  && startUs>=0){
		   this.startTimeUs=startUs;
		   this.endTimeUs=startUs+durationUs;
		}else{
		   this.cancelTimeRange();	
		}
    }
    public void cancelTimeRange(){
    	this.startTimeUs=0;
		this.endTimeUs=Long.MAX_VALUE;
    }
    
    private int frameWidth;
    private int frameHeight;
    private float offsetX;
    private float offsetY;
    
    protected LSOMosaicRect(int width,int height,float offsetX, float offsetY,long endTimeUs){
    	defaultRectX=0.3f;
    	defaultRectY=0.3f;
    	this.filter=new MosaicFilterRenderer();
    	this.startTimeUs=0;
    	
    	// -1 means no end time.
    	if(endTimeUs==-1)this.endTimeUs=Long.MAX_VALUE;
    	else this.endTimeUs=endTimeUs;
    	
    	this.offsetX=offsetX;
    	this.offsetY=offsetY;
    	this.frameHeight=height;
    	this.frameWidth=width;
    	/**
		 * 计算默认选框的大小.
		 */
		if(width>height)
		{
			defaultRectWidth=0.2f;
			defaultRectHeight=height*defaultRectWidth/width;
		}else{
			defaultRectHeight=0.2f;
			defaultRectWidth=height*defaultRectHeight/width;
		}
    }
    
    /**
     * Recomputes the shared defaults from the given size and returns them as fractions, not
     * pixels; this also changes what later setEnable calls use.
     */
    protected static LSORect defaultRect(int width,int height){
    	defaultRectX=0.3f;
    	defaultRectY=0.3f;
		/**
		 * 计算默认选框的大小.
		 */
		if(width>height)
		{
			defaultRectWidth=0.2f;
			defaultRectHeight=height*defaultRectWidth/width;
		}else{
			defaultRectHeight=0.2f;
			defaultRectWidth=height*defaultRectHeight/width;
		}
		return new LSORect(defaultRectX,defaultRectY,defaultRectWidth,defaultRectHeight);
    }
    /**
     * 设置是否隐藏. 
     * 是在第一次显示时,采用默认选框区域. 
     * @param enable
     */
    public void setEnable(boolean enable){
    	if(this.filter!=null){
    		// Only a switch from hidden to shown resets the box to the default, so each re-enable
    		// discards a rectangle set earlier.
    		if(enable && this.filter.enabled.get()==false){ // 原先是不显示的, 现在显示.
    			this.filter.setMosaicRect(defaultRectX, defaultRectY, defaultRectWidth, defaultRectHeight);
    		}
    		this.filter.enabled.set(enable);
    	}
    }
    public boolean isEnable(){
    	if(this.filter!=null && this.filter.enabled.get()==true){
    		return true;
    	}else{
    		return false;
    	}
   	}   
    /**
     * 设置选框的位置和大小. 
     * 参数中的矩形宽高必须大于0, 否则不做设置.  单位是像素.  
     * @param mosaicRect
     */
    public void setMosaicRect(LSORect mosaicRect){
    	synchronized (this) {
    		
    		// A rectangle with zero or negative size is ignored and the old box stays.
    		if(mosaicRect!=null && (mosaicRect.width > 0.0f && mosaicRect.height > 0.0f) )
		    {
    			// Subtracts in place, so the caller's LSORect is changed and passing the same
    			// object twice shifts it twice. Example: frame 1000x500, offset (100,50),
    			// rectangle (300,150,200,100) becomes fractions (0.2,0.2,0.2,0.2).
    			mosaicRect.x-=offsetX;
    			mosaicRect.y-=offsetY;
    			
    			float x =mosaicRect.x / this.frameWidth;
      		    float y =mosaicRect.y / this.frameHeight;
      		    float wdith =mosaicRect.width / this.frameWidth;
      		    float height=mosaicRect.height / this.frameHeight;
      		    if(filter!=null){
      		    	this.filter.setMosaicRect(x,y,wdith,height);
      	        }
		    }
        }
    }
    
    /**
     * 按照传入的画面宽高来换算选框的位置和大小.
     * @param mosaicRect
     * @param frameWidth
     * @param frameHeight
     */
    public void setMosaicRect2(LSORect mosaicRect,float frameWidth,float frameHeight){
    	synchronized (this) {
    		if(mosaicRect!=null && (mosaicRect.width > 0.0f && mosaicRect.height > 0.0f) )
		    {
			    // Same mapping as setMosaicRect but divides by the given frame size; the offset is
			    // still the stored one and is again subtracted from the caller's object.
			    mosaicRect.x-=offsetX;
			    mosaicRect.y-=offsetY;
    			
			    float x =mosaicRect.x / frameWidth;
			    float y =mosaicRect.y / frameHeight;
			    float wdith =mosaicRect.width / frameWidth;
			    float height=mosaicRect.height / frameHeight;
      		    if(filter!=null){
      		    	this.filter.setMosaicRect(x,y,wdith,height);
      	        }
		    }
        }
    }
    
    /**
     * 返回的是像素点.左上角,起始的宽高.
     * @return
     */
    public LSORect getMosaicRect()
    {
    	if(this.filter!=null){
    		LanSongMosaicRectFilter rf=this.filter.getFilter();
    		if(rf!=null){
    			// Inverse of setMosaicRect: fraction 0.2 on a 1000-pixel-wide frame with offset
    			// 100 gives x = 300.
    			return new LSORect(rf.rectX*frameWidth+offsetX,rf.rectY*frameHeight+offsetY,rf.rectWidth*frameWidth,rf.rectHeight*frameHeight);
    		}else{
    			LSOLog.e("getMosaicRect error . filter is null.");
    			return new LSORect(0.0f,0.0f,0.0f,0.0f);
    		}
    	}
    	LSOLog.e("getMosaicRect error . filter is null.");
    	return new LSORect(0.0f,0.0f,0.0f,0.0f);
    }
    
    /**
     * 设置马赛克的瓦片大小,精度. 
     * @param pW 瓦片大小.
     *
     */
    public void setPixelWidth(float pW){
    	if(filter!=null){
    		filter.setPixelWidth(pW);
        }
    }
    
    /**
     * 返回 瓦片精度. 
     * @return
     */
    public float getPixelWidth(){
    	if(filter!=null){
    		return filter.getPixelWidth();
    	}else{
    		// Fallback value once the filter has been released.
    		return 0.04f;
    	}
    }
    
    /**
     * layer类自身调用这个方法.
     */
    protected final int applyMosaic(int width,int height,int texId,long timeUs){
    	synchronized (this) {
    		 // Both ends of the window are inclusive; outside it the input texture is returned
    		 // unchanged.
    		 if(timeUs>=this.startTimeUs && timeUs<= this.endTimeUs){
        	    if(this.filter!=null){
        	    	return this.filter.renderFrame(width, height, texId);
        	    }else{
        	    	return texId;
        	    }
		     }else{
		    	return texId;
    		 }
	    }
    }
    
    @Override
    public void release() { 
    	// The filter becomes null, after which applyMosaic passes textures through and the getters
    	// return fallbacks.
    	if(filter!=null){
    		filter.release();
    		filter=null;
    	}
    }
    
}
