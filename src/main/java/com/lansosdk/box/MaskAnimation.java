/*
 * Turns an animation JSON into mask images saved as JPEG files, one per frame, and maps times or
 * frame numbers to those files. prepare parses the JSON, then generateMasks sets an opaque white
 * background, renders up to five frames on the calling thread and starts a MaskParseTask thread
 * for the rest. When a requested file is not saved yet, getMaskAt and getMaskAtIndex wait up to
 * five seconds for that thread. release cancels the work, waits for it and deletes every file. The
 * loader thread appends to the same masks list and resets loadThread and maskReady when it
 * finishes.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.JsonReader;

import com.lansosdk.LanSongAe.AeComposition;
import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.parser.CompositionParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class MaskAnimation extends LSOObject{
	public String jsonPath;
	
	/**
	 * retainRef adds one. releaseRef stores the decremented count and returns false. When the
	 * count would reach zero or below, it returns true and leaves the stored count unchanged.
	 */
	private AtomicInteger refCount=new AtomicInteger(0);
	private int totalFrames;
	private long durationUs;
	 private int width;
	 private int height;
	 
	 /**
	  * The loader thread releases this and sets it to null after its last frame.
	  */
	 AeDrawable composition;
	 /**
	  * Saved JPEG paths in frame order. release sets the list to null, and so does the loader
	  * after an exception.
	  */
	 List<String> masks=new ArrayList<String>();
	 /**
	  * Set by release. Both render loops check it after saving each frame.
	  */
	 AtomicBoolean cancelled=new AtomicBoolean(false);
	 /**
	  * MaskParseTask starts at frame 5, so the two must stay equal or frames will be skipped or
	  * drawn twice.
	  */
	 private final int preloadCount=5;
	 boolean loaded=false;
	 Thread loadThread=null;
	 /**
	  * True from the end of generateMasks until the loader finishes. waitForLoadThread joins only
	  * while it is true.
	  */
	 AtomicBoolean maskReady=new AtomicBoolean(false);
	 
	 
	public MaskAnimation(String videoPath) {
		// The argument is stored as the JSON path that prepare reads.
		this.jsonPath=videoPath;
	}
	 /**
	  * Loads the JSON and generates the mask files; returns false if the file is missing or the
	  * size or frame count is not positive.
	  */
	 protected synchronized boolean prepare(){
		 
		 if(FileUtils.fileExist(jsonPath)==false){
			 return false;
		 }
		 
		 boolean ret=false;
		    
		 composition=new AeDrawable(jsonPath);
		 
		 JsonReader reader;
		try {
			reader = new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));
			
			AeComposition config=CompositionParser.parse(reader);
			composition.setComposition(config);
			
		    width=composition.getCompositionWidth();
			height=composition.getCompositionHeight();
			
			// Width and height are stored before this check, so they may hold non-positive values
			// when prepare returns false.
			ret=(composition.getCompositionWidth()>0 && composition.getCompositionHeight()>0 && composition.getFrameCount()>0);
			
		    if(ret){
		    	this.totalFrames=composition.getFrameCount();
		    	// Multiplying by 1000 turns the cut duration into microseconds, so a value of 2000
		    	// becomes 2,000,000.
		    	this.durationUs=composition.getCutDuration()*1000L;
		    	generateMasks();//注意:产生各个遮罩文件.每个文件都是一张图片
		    }
		} catch (IOException e) {
			e.printStackTrace();
			ret=false;
		}
		 return ret;
	 }
	 
	 
	   public final long getDurationUs(){
		 return durationUs;
	 }
	public final int getTotalFrames(){
		return totalFrames;
	}   
	
	  public final synchronized boolean isReady(){
		  
		  // Any of three signs counts as ready: a loader thread still set, the maskReady flag, or
		  // an existing first mask file.
		  if(loadThread!=null){
			  return true;
		  }
		  
		  if(maskReady.get()==true){
			  return true;
		  }
		  if(masks!=null &&  masks.size()>0){
			  String videoPath=masks.get(0);
			  return FileUtils.fileExist(videoPath);
		  }
		  return false;
	  }

	public final synchronized int getWidth(){
		return width;
	}
	
	public final synchronized int getHeight(){
		return height;
	}
	
	
	   public final synchronized void retainRef(){
		   // The read and the write happen under this object's lock, so the pair stays together.
		   refCount.set(refCount.get()+1);
	   }

	   public final synchronized boolean releaseRef(){
		   int count=refCount.get()-1;
		   if(count<=0){
			   return true;
		   }
		   refCount.set(count);
		   return false;
	   }
	   
	   
	    private synchronized void generateMasks(){
	    	
	    	  // Every pixel is opaque white and becomes the composition's background for each
	    	  // rendered frame.
	    	  int[] colorBuffer = new int[composition.getCompositionWidth() * composition.getCompositionHeight()];
	          for (int i = 0; i < colorBuffer.length; i++) {
	              colorBuffer[i] = 0xffffffff;
	          }
	          Bitmap maskBmp=Bitmap.createBitmap(composition.getCompositionWidth(),composition.getCompositionHeight(),Bitmap.Config.ARGB_8888);
	           maskBmp.copyPixelsFromBuffer(IntBuffer.wrap(colorBuffer));

	          composition.setBackgroundBitmap(maskBmp);
	    	
	    	//先解析前5帧,然后再启动一个线程解析后面的.
	    	if(composition.getFrameCount()>3){
	    		for(int i=0;i<preloadCount;i++){
	    			Bitmap compBmp=Bitmap.createBitmap(composition.getCompositionWidth(),composition.getCompositionHeight(),Bitmap.Config.ARGB_8888);
	    			composition.setFrame(i);
            		Canvas canvas = new Canvas(compBmp);
            		composition.draw(canvas);
             		// Each frame gets a new bitmap, which is saved as a JPEG. Its path is appended
             		// in frame order.
             		String path=TimeUtil.saveBitmapAsJpeg(compBmp, null);
             		masks.add(path);
             		if(cancelled.get()==true){
             			break;
             		}
	    		}
	    	}
	    	// The loader thread is started whatever the frame count or the cancel flag is.
	    	loadThread=new Thread(new MaskParseTask(this));
	    	loadThread.start();
	    	maskReady.set(true);
	    }

	   
	 /**
	   * @param offsetUs   当前在合成时间轴上的时间(或在Layer时间轴上的时间), 单位us
	   * @param totalUs    总的持续时间.
	   * @return           返回是遮罩图片的路径
	   */
	  public final synchronized String getMaskAt(long offsetUs, long totalUs){
		  
		  if(masks==null || masks.size()==0){
			  return null;
		  }
		  // The fraction is clamped to 0 through 1. With totalUs 0, a positive offset gives
		  // infinity and clamps to 1, while a zero offset gives NaN, which casts to index 0.
		  float percent=(float)offsetUs/(float)totalUs;
		  if(percent>=1.0f){
			  percent=1.0f;
		  }
		  if(percent<0.0f){
			  percent=0.0f;
		  }
		  
		  // The index is scaled by the number of masks saved so far. With 40 masks, 1.5 s out of 3
		  // s gives index 20. A fraction of exactly 1 gives the list size, which takes the waiting
		  // branch and returns the last mask.
		  int index=(int)(percent*masks.size());
		  if(index<masks.size()){
			  return masks.get(index);
		  }else{
			  waitForLoadThread();
			  int count=masks.size();
    		  if(count-1>=0){
    			  return masks.get(count-1);
    		  }else{
    			  LSOLog.e("get slice mask is error. mask code is 25135");
    			  return null;
    		  }
		  }
	  }
	  
	  /**
	   * 通过帧序号获取对应的遮罩图片路径
	   */
	  public final synchronized String getMaskAtIndex(int index){
		  
		  if(masks==null || masks.size()==0){
			  return null;
		  }
		  // Indices past the last frame are clamped to totalFrames - 1, then served from the list
		  // if that file is already saved.
		  if(index>(totalFrames-1)){
			  index=totalFrames-1;
		  }
		  
		  if(index<masks.size()){
			  return masks.get(index);
		  }else{
			  waitForLoadThread();
			  int count=masks.size();
			  if(count-1>=0){
				  return masks.get(count-1);
			  }else{
				  LSOLog.e("get slice mask is error. mask code is 25135");
				  return null;
			  }
		  }
	  }
	  /**
	   * Callers already hold this object's lock. The join gives up after 5000 ms, and loadThread
	   * is then cleared either way.
	   */
	  private void waitForLoadThread() {
		  if(loadThread!=null  && maskReady.get()){
    		  try {
				loadThread.join(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				LSOLog.e( "  custom time too bigger"+e.toString());
			}
    		loadThread=null;
    	  }
	}

	  
	@Override
	public final void release(){
		  synchronized(this){
    		  // Cancelling first makes the loader stop after its current frame. The join then lets
    		  // files be deleted after writing has stopped. With masks null, both getters return
    		  // null.
    		  cancelled.set(true);
    	    	waitForLoadThread();//为了延时删除文件
    	    	
    	    	if(masks!=null){// 删除文件
    	    		for(String item:masks){
    	    			FileUtils.deleteFile(item);
    	    		}
    				LSOLog.d("mask json bitmap recycled ."+jsonPath);
    	    		masks.clear();
    	    	}
    	    	masks=null;
		  }
	 }
}
