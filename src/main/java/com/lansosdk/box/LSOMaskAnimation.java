/*
 * Blends a sequence of mask bitmaps over a layer's texture on the GPU, picking the bitmap whose
 * place in the sequence matches how far the current time has run through the animation's duration.
 * Frames come from a bitmap list, from an LSOMaskAnimationAsset, or from a JSON animation handed
 * to a background load thread, and draw blocks on that loading before it uses any frame. The layer
 * must call setViewport before the first in-range draw, because the offscreen renderer is sized
 * from the viewport fields. Leaving the time range destroys the blend filter and renderer, and the
 * next in-range draw builds them again.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.JsonReader;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.parser.CompositionParser;
import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 *  Mask动画: 随着时间切换一帧帧的Mask图片, 和图层的画面做融合.
 */
public class LSOMaskAnimation extends LSOAnimationOld
{
	
	/**
	 * Mask frames when built from a list or by the load thread; stays null with the asset
	 * constructor, and draw then reads frames from the asset instead.
	 */
	List<Bitmap> frames=null;
	
	private OffscreenFilterRenderer filterPipeline = null;
    private LanSongMaskBlendFilter blendFilter = null;
    /**
     * Highest usable frame index; draw recomputes it from the current source on every in-range
     * call, so it follows a list filled in late.
     */
    private int lastFrameIndex;	
    /**
     * Set only by takeOwnership; without it releaseResources leaves the bitmaps alone.
     */
    boolean ownsBitmaps;
    

    /**
     * Viewport from the layer; only the width and height are used, as the offscreen renderer size.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    
    /**
     * 根据图片序列做一个Mask动画, 这些图片的宽高必须一样. 
     *@param frames 帧图片,必须是相同的宽高.
     *@param durationUs 动画要播放的时间, 单位是微秒.
     */
    public LSOMaskAnimation(List<Bitmap> frames,long durationUs)
    {
    	  // A null or empty list leaves frames null; draw then logs and returns the input texture
    	  // unchanged.
    	  if(frames!=null && frames.size()>0 ){
    		  this.frames=frames;
        	  this.durationUs=durationUs;
        	  lastFrameIndex = frames.size() - 1;
    	  }else{
    		  this.frames=null;
    		  LSOLog.e("LSOMaskAnimation create error.");
    	  }
    }
    
    /**
     * 说明: 用于后台让Object预先加载Json资源.
     */
    Thread loadThread=null;
    /**
     * True while the filter and renderer exist for the current in-range span; tells draw it has
     * GPU objects to destroy when time leaves the range.
     */
    private boolean filterActive = false;
    /**
     * Once the last frame is reached this stays true, so later draws keep the last frame instead
     * of recomputing; it is reset when time leaves the range.
     */
    private boolean finished = false;
    
    /**
     * 用Json文件创建一个Mask动画. 
     * @param jsonPath 指定的json文件
     * @param durationUs 要绘制的时长, 单位是微妙. 
     * @throws IOException 
     */
    public LSOMaskAnimation(String jsonPath,long durationUs) throws IOException
    {
    	 // Parsing runs here on the caller's thread, so a large file delays the constructor; only
    	 // the parsed composition is passed to the load thread.
    	 AeDrawable aecomposition=new AeDrawable(jsonPath);
         JsonReader jsonReader=new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));
         aecomposition.setComposition(CompositionParser.parse(jsonReader));
 		 if(aecomposition.getCompositionWidth()>0 && aecomposition.getCompositionHeight()>0 && aecomposition.getFrameCount()>0){
 		   	 this.durationUs=durationUs;
 		   	 if(loadThread==null){
 		   		 loadThread=new Thread(new MaskAnimationLoadRunnable(this, aecomposition));
 		   		 loadThread.start();
 		   	 }
 		 }else{
 			 this.frames=null;
 	    	 LSOLog.e("LSOMaskAnimation create error.");
 		 }
    }
    
    /**
     * When set, it supplies frames and duration, and releaseResources never recycles its bitmaps.
     */
    private LSOMaskAnimationAsset asset = null;

    /**
     * 由外部的LSOMaskAnimationAsset对象来创建一个Mask动画.
     * asset文件如果太大,  解析可能需要时间. 所以, 解析是在另外一个线程里进行的, 并不会影响该类的使用. 
     * 并且, 如果外部需要多次使用,推荐使用本方式.  
     * @param asset
     * @throws NullPointerException
     */
    public LSOMaskAnimation(LSOMaskAnimationAsset asset) throws NullPointerException
    {
    	if (asset == null) {
            throw new NullPointerException("LSOMaskAnimationAsset maybe null or is released.");
        }
        this.asset = asset;
        this.durationUs=asset.getDuration();
    }
    
    /**
     * layer类自身调用这个便可以获得实际的视频区域.
     */
    @Override
	protected final void setViewport(int viewX, int viewY, int viewWidth, int viewHeight) {
		this.viewX=viewX;
		this.viewY=viewY;
		this.viewWidth=viewWidth;
		this.viewHeight=viewHeight;
	}
   
    /**
     * layer类自身调用这个方法.
     */
    @Override
    public int draw(int texId,Layer layer,long usPts) 
    {
    	// Outside the range the GPU objects are destroyed, so the next entry starts again from
    	// frame 0, and the input texture passes through untouched.
    	if(!this.isInTimeRange(usPts)){
    		this.finished=false;
    		if(this.filterActive)
    		{
    			this.blendFilter.onDestroy();
    			this.blendFilter=null;
    			if(this.filterPipeline!=null){
    				this.filterPipeline.release();
    			    this.filterPipeline=null;
    			}
    			this.filterActive=false;
    		}
    		return texId;
    	}
    	
        // Blocks on the first in-range draw until loading has finished; the reference to the load
        // thread is then cleared, so later calls skip the join.
        if(asset!=null){
        	asset.waitForLoad();
        }else if(loadThread!=null){
        	waitMaskLoadFinished(); 
        }
    	
    	if(asset==null&&(frames==null || frames.size()==0)){
    		  LSOLog.e("LSOMaskAnimation  ERROR  bitmap list size()==0");
    		  return texId;
    	}
    	
    	filterActive = true;
    	
    	if(asset!=null){
    		this.lastFrameIndex = asset.getSize() - 1;
    	}else{
    		this.lastFrameIndex = this.frames.size() - 1;
    	}
    	
    	long timeUs=usPts;
    	
    	// First in-range draw: builds the filter with frame 0 and draws it at once, without
    	// computing a time-based index.
    	if(filterPipeline==null){
    		blendFilter = new LanSongMaskBlendFilter();
    		if(asset!=null){
    			blendFilter.setBitmapOnGPU(asset.getIndex(0), false);
    		}else if(frames!=null){
    			blendFilter.setBitmapOnGPU(frames.get(0), false);
    		}
    		
    		filterPipeline=new OffscreenFilterRenderer(viewWidth,viewHeight,this.viewWidth,this.viewHeight);
    		filterPipeline.setFilter(blendFilter);
    	    
    		filterPipeline.drawFrame(texId);  //先drawFrame
    	    return filterPipeline.getTextureId(); //最后返回 textureId
         }else{
        	int index=0;
         	int size=0;
         	
        	if(asset!=null){
        		size=asset.getSize();
        	}else{
        		size=frames.size();
        	}
        
     		// The last 40000 us of the range always show the final frame. Example: start 0,
     		// duration 1,000,000, 25 frames, time 500,000 gives ratio 0.5 and index 12; a ratio
     		// above 0.99 is forced to 1.0, giving index 25, one past the end, which is why the
     		// index next goes through minInt with lastFrameIndex.
     		if(!finished&&timeUs<=this.startTimeUs+this.durationUs-40000L)
     		{
     			float ratio=(float)(timeUs-this.startTimeUs) / (float)durationUs;
    			if(ratio>0.99)ratio=1.0f;
    			index=(int) (ratio*size);
    			finished=(index==size-1);
    		}else{
    			index=size-1;
        		finished=true;
        	}
     	
     		index = TimeUtil.minInt(index, lastFrameIndex);
    		if(asset!=null){
    			blendFilter.setBitmapOnGPU(asset.getIndex(index), false);
    		}else{
    			blendFilter.setBitmapOnGPU(frames.get(index), false);
    		}
    		filterPipeline.drawFrame(texId);
    		return  filterPipeline.getTextureId();
        }
    }
     
    /**
     * After the load thread made the frames: the last index follows their count.
     */
    void updateLastFrameIndex(){
        if(frames!=null && frames.size()>0){
            lastFrameIndex = frames.size() - 1;
        }
    }

    /**
     * Frames made by the load thread belong to this object and are recycled with it.
     */
    void takeOwnership(){
        ownsBitmaps = true;
    }

    /**
     * Joins the load thread; after an interruption it still drops the reference, so draw carries
     * on with whatever frames exist and logs if there are none.
     */
    private void waitMaskLoadFinished(){
    	// 把自己阻塞在这里,直到load线程完成任务.
       if (loadThread != null) {
           try {
        	   loadThread.join();
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
           loadThread = null;
       }
    }
    
    /**
     * 释放资源,不需要外部操作, 在底部自行调用. 
     */
    @Override
    protected final void releaseResources()  
    {
      	// Bitmaps are recycled only when owned, so a list supplied by the caller stays usable.
      	if(ownsBitmaps)
	  	{  
	  		if(frames!=null)
	  		{
	  			for (Bitmap bmp : frames){
	  				bmp.recycle();
	  			}
	  			frames.clear();
	  			frames=null;
	  		}
	  	}
    	
    	blendFilter=null;
    	if(filterPipeline!=null){
    		filterPipeline.release();
        	filterPipeline=null;
    	}	
    }
    
    /**
     * 把json动画的每一帧绘制到一张bitmap上, 在加载线程中调用.
     * @return 动画无效时返回null.
     */
    static ArrayList<Bitmap> loadFrames(AeDrawable drawable) throws IOException
    {
    	if(drawable.getCompositionWidth()>0 && drawable.getCompositionHeight()>0 && drawable.getFrameCount()>0){
    		// Every frame is a full ARGB_8888 bitmap and all of them are held at once: a 720x1280
    		// composition costs 3,686,400 bytes per frame.
    		int pixelCount=drawable.getCompositionWidth()*drawable.getCompositionHeight();
    		int[] pixels=new int[pixelCount];
    		for(int i=0;i<pixelCount;i++){
    			pixels[i]=-1;  // 不透明的白色
    		}
    		Bitmap background=Bitmap.createBitmap(drawable.getCompositionWidth(), drawable.getCompositionHeight(), Bitmap.Config.ARGB_8888);
    		background.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
    		drawable.setBackgroundBitmap(background);
    		
    		ArrayList<Bitmap> list=new ArrayList<>();
    		for(int i=0;i<drawable.getFrameCount();i++){
    			Bitmap frame=Bitmap.createBitmap(drawable.getCompositionWidth(), drawable.getCompositionHeight(), Bitmap.Config.ARGB_8888);
    			// setFrame must come before draw so that each bitmap captures its own frame index.
    			drawable.setFrame(i);
    			drawable.draw(new Canvas(frame));
    			list.add(frame);
    		}
    		return list;
    	}
    	return null;
    }
}
