/*
 * Holds a mask frame sequence that several LSOMaskAnimation objects can share, taken either from a
 * caller's bitmap list or from a JSON animation parsed here and passed to a background load
 * thread. Readers call waitForLoad before getSize and getIndex; these three methods lock the same
 * object, so a reader blocks while another thread is still joining the loader. release recycles
 * the bitmaps only after takeOwnership has been called.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.JsonReader;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.parser.CompositionParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 根据json资源创建一个Mask动画资源对象. 
 * 一个Layer动画可以携带Mask动画图片.
 * 其做法是, 随着视频的播放, 切换一帧帧图片出来, 用于达到一些效果.
 * 
 */
public class LSOMaskAnimationAsset 
{
	
	/**
	 * Null when construction failed or the JSON frames are not loaded yet; getSize then reports 0
	 * and getIndex returns null.
	 */
	protected List<Bitmap> bitmaps = null;
	/**
	 * Despite its name, this marks ownership: release recycles bitmaps only when it is true.
	 */
	boolean released;
	private long durationUs;
	/**
	 * 用Json文件中创建一个Asset对象. 
	 * @param jsonPath 指定的json文件
	 * @param durationUs 要绘制的时长, 单位是微妙. 
	 * @throws IOException 
	 */
	public LSOMaskAnimationAsset(String jsonPath,long durationUs) throws IOException
    {
		   AeDrawable aecomposition=new AeDrawable(jsonPath);
	       JsonReader jsonReader=new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));
	 	   aecomposition.setComposition(CompositionParser.parse(jsonReader));
		   if(aecomposition.getCompositionWidth()>0 && aecomposition.getCompositionHeight()>0 && aecomposition.getFrameCount()>0){
			   	 this.durationUs=durationUs;
			   	 if(loadThread==null){
			   		 loadThread=new Thread(new MaskAnimationAssetLoadRunnable(this, aecomposition));
			   		 loadThread.start();
			   	 }
		   }else{
			    this.bitmaps=null;
		    	LSOLog.e("LSOMaskAnimation create error.");
		   }
   }
	
	public LSOMaskAnimationAsset(List<Bitmap> bitmaps,long durationUs)   
	{
		 // A null or empty list leaves bitmaps null, which users of the asset see as zero frames.
		 if(bitmaps!=null && bitmaps.size()>0 ){
			  this.bitmaps=bitmaps;
			  this.durationUs=durationUs;
		 }else{
			  this.bitmaps=null;
			  LSOLog.e("LSOMaskAnimation create error.");
		 } 
    }
	
	Thread loadThread=null;
	
	/**
	 * Bitmaps made by the load thread belong to this asset, so release() recycles them.
	 */
	void takeOwnership(){
		released = true;
	}

	protected final long getDuration(){
		return this.durationUs;
	}
	
	protected final synchronized void waitForLoad() 
    {
		if (loadThread != null) {
            try {
            	loadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared even after an interruption, so later calls return at once.
            loadThread = null;
        }
    }
	
    /**
     * 当前拥有的帧个数.
     * @return
     */
    public synchronized int getSize()
    {
    	if(bitmaps!=null){
    		return bitmaps.size();
    	}else{
    		return 0;
    	}
	}
	
    /**
     * 得到指定索引的bitmap值.
     * @param index
     * @return 可能为null.
     */
	public synchronized Bitmap getIndex(int index)
	{
		if(bitmaps!=null ) {
		   // Any index at or past the end gives the last bitmap, so a caller that overshoots still
		   // gets the final mask; a negative index goes to List.get as it is.
		   if(index<bitmaps.size()){
			   return bitmaps.get(index);
		   }else{
			   return bitmaps.get( bitmaps.size()-1);
		   }
		}else{
		  return null;
		}
	}
	
	public void release(){
		
		// A list supplied by the caller is left intact; only owned bitmaps are recycled, and the
		// list is then dropped so a second call does nothing.
		if(released){
			if(bitmaps!=null){
				for (Bitmap bmp : bitmaps){
					bmp.recycle();  
				}
				bitmaps.clear();
				bitmaps=null;
			 }
		}
	}
	
	@Override
    protected void finalize() throws Throwable 
    {
        super.finalize();
        // Finalization frees owned bitmaps if release was never called.
        this.release();
    }
	
	/**
	 * 把json动画的每一帧绘制到一张bitmap上, 在加载线程中调用.
	 * @return 动画无效时返回null.
	 */
	static ArrayList<Bitmap> loadFrames(AeDrawable drawable) throws IOException
	{
		if(drawable.getCompositionWidth()>0 && drawable.getCompositionHeight()>0 && drawable.getFrameCount()>0){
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
				// Each frame gets its own full-size ARGB_8888 bitmap, all held at once; setFrame
				// must come before draw so that each bitmap captures its own frame.
				drawable.setFrame(i);
				drawable.draw(new Canvas(frame));
				list.add(frame);
			}
			return list;
		}
		return null;
	}
}
