/*
 * Shows a timed sequence of images in one layer, in one of three modes set by the constructor.
 * Image file paths and a Bitmap list are both split evenly over the duration, while a map pairs
 * each time with a Bitmap. Each applyTransform wraps the current time into the display duration,
 * picks the image for that time, lets applyBitmapSize rebuild the texture and scale type when the
 * image size differs, and uploads the image into the texture. initTransform sets ready under lock,
 * and canProcessOnGpu blocks until it has.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * BitmapList
 * 这是一个按照时间放置图片的layer.达到按时间切换图片的效果.
 */
public class LSOBitmapListLayer extends LSOLayer
{
    private final Object lock = new Object();
    private List<String> paths;
    private List<Bitmap> bitmaps;
    private Map<Long,Bitmap> bitmapsByTime;
    private List<Long> sortedTimes;
    private long firstTime=0;   //存放最开始的时间
    private int textureId=-1;
    private long lastTime=-1;     //上一次的时间
    private volatile boolean ready = false;

    public LSOBitmapListLayer(List<String> paths,long durationPerPic,int width,int height){
    	super(4, null);
    	this.paths=paths;
    	bitmaps=null;
    	
    	long duration=0;
    	if(paths!=null && paths.size() >0){
    		// Example: 5 paths at 2000000 each give a duration of 10000000. A null or empty list
    		// leaves the source unset.
    		duration =paths.size()*durationPerPic;
    		super.setOriginalSource(paths.get(0), width, height, duration);
    	}   	
    }
    /**
     * @param bitmaps 
     * @param durationPerBmp	每张图的显示时间
     */
    public LSOBitmapListLayer(List<Bitmap> bitmaps,long durationPerBmp){
    	super(4, null);
    	paths=null;
    	
    	// The first bitmap sets the layer size. A null or empty list leaves the source unset and
    	// bitmaps null, which sends applyTransform to the map branch, where nothing is drawn.
    	if(bitmaps!=null && bitmaps.size() >0){
    		this.bitmaps=bitmaps;
    		Bitmap bmp=bitmaps.get(0);
    		long duration=bitmaps.size()*durationPerBmp;
    		super.setOriginalSource(null, bmp.getWidth(), bmp.getHeight(), duration);
    	}
    }

    public LSOBitmapListLayer(Map<Long,Bitmap> bitmapMap,long durationPerBmp){
    	super(4, null);
    	paths=null;
    	
    	// The TreeMap keeps times in the order set by TimestampComparator; sortedTimes is filled
    	// from it in that order.
    	bitmapsByTime = new TreeMap<Long,Bitmap>(new TimestampComparator(this)); //强制自动排序
    	sortedTimes =new ArrayList<Long>();

        for (Long bmpTime : bitmapMap.keySet())
        {
        	Bitmap tmpBmp = bitmapMap.get(bmpTime);
        	bitmapsByTime.put(bmpTime, tmpBmp);
        }

        for (Long time : bitmapsByTime.keySet())
        {
            sortedTimes.add(time);
        } 
        
    	firstTime=-1;
    	Bitmap bmp=null;
		Iterator<Long> iterator;
  
		// Only the first sorted key is read. It sets firstTime and the layer size, and the
		// duration passed is durationPerBmp alone, not a total over all entries.
		if(bitmapsByTime!=null && bitmapsByTime.size() >0 && (iterator=bitmapsByTime.keySet().iterator()).hasNext() ) {
			Long tmp=iterator.next();
			if(firstTime== -1){
				firstTime=tmp;
			}
			if((bmp=bitmapsByTime.get(tmp))!=null){
				super.setOriginalSource(null, bmp.getWidth(), bmp.getHeight(), durationPerBmp);
			}
		}
    }
	@Override
	protected final int initTransform() {
		super.initTransform();
		
		// Uses the same size rule that applyBitmapSize applies when a later image differs.
		if(layerWidth<=viewWidth && layerHeight<=viewHeight){
			setScaleType(LSOScaleType.ORIGINAL);
		}else{
			LSOLog.d(" bitmap width and height  bigger than composition size ; use video scale type;");
			setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
		}

        synchronized (lock)
        {
        	ready = true;
            lock.notify();
        }
		return 0;
	}
	@Override
	protected final boolean canProcessOnGpu() {
        synchronized (lock)
        {
            // Waits with no timeout until initTransform sets ready, which may have run before this
            // call; an interrupt does not end the loop.
            while (!ready)
            {
                try
                {
                    lock.wait();
                }
                catch(InterruptedException e){}
            }
        }
        return ready;
	}
	@Override
	protected final void applyTransform(){
		long ttime=(currentTimeUs- getStartTimeOfComp());
		// Example: with a duration of 10000000, a time of 23000000 wraps to 3000000; a time
		// exactly equal to the duration is not wrapped.
		while(ttime > displayDurationUs){
			ttime -=displayDurationUs;
		}

		if(paths!=null){
			Bitmap bitmap=null;
			float timeFlag= (float)ttime/displayDurationUs;
			if(timeFlag >=1){
				timeFlag=1;
			}
			if(timeFlag <0){
				timeFlag=0;
			}
			// Example: with 5 paths and ttime 3000000 of 10000000, 0.3 x 5 = 1.5 gives index 1. A
			// clamped flag of 1 gives index 5, which fails the bound check and leaves bitmap null.
			int index=(int) (timeFlag*paths.size());
			if(index < paths.size()){
				String imagePath=paths.get(index);
				if(FileUtils.fileExist(imagePath)){
				   // The file is decoded again on every frame, and here loadTexture gets true as
				   // its third argument, unlike the in-memory modes.
				   ImageSource decoder=new ImageSource(imagePath);
				   bitmap=decoder.getBitmap();
				}
			}

			applyBitmapSize(bitmap);
			textureId = GlHelper.loadTexture(bitmap, textureId, true);
			updateRenderState(textureId);

		}else if(bitmaps==null){
            if(bitmapsByTime!=null) {
	            long tmp=-1;
	        	List<Long> sortLoop=sortedTimes;
            	
            	// Finds the last key at or before ttime; if ttime is before the first key,
            	// tmp stays -1 and the frame is hidden.
            	for(int i=0;i<sortLoop.size()-1;i++){
	            	// Example: with keys 0, 2000000 and 5000000 and ttime 3000000, the first pass
	            	// sets tmp to 2000000 through the last branch. The second pass finds ttime in
	            	// [2000000, 5000000) and keeps 2000000. A ttime of 7000000 ends the loop with
	            	// tmp at 5000000.
	            	long lastone=(long)sortLoop.get(i);
	      		    long longer=(long)sortLoop.get(i+1);

	      		    if(ttime < lastone){
	      		    	break;
                    }else  if(ttime >=lastone && ttime < longer){
	      		    	tmp=lastone;
	      		    	break;
	      		    }else if(ttime ==longer){
	      		    	 tmp=longer;
	      		    	 break;
	      		    }else{
	      		    	tmp=longer;
	      		    }
            	}

                // With a single key the loop never runs, so this line picks that key once ttime
                // reaches it.
                if(sortLoop.size()==1 && ttime >= sortLoop.get(0)){
                    tmp=sortLoop.get(0);
                }
                if(bitmapsByTime.keySet().contains(tmp)){
					setVisibility(true);
	                // The texture is reloaded only when the chosen key changes, so a held image
	                // needs no upload per frame.
	                if((lastTime!=tmp)){
	                	Bitmap bitmap=bitmapsByTime.get(tmp);
                        applyBitmapSize(bitmap);
	                	textureId=GlHelper.loadTexture(bitmap, textureId, false);
	                	lastTime=tmp;
	                }
                }else{

					setVisibility(false);
                }
                updateRenderState(textureId);
            }
		}else{
			Bitmap bitmap=null;
			float timeFlag= (float)ttime/displayDurationUs;
			if(timeFlag >=1){
				timeFlag=1;
			}
			if(timeFlag <0){
				timeFlag=0;
			}
			int index=(int) (timeFlag*bitmaps.size());
			if(index < bitmaps.size()){
				bitmap=bitmaps.get(index);
			}
            applyBitmapSize(bitmap);
			textureId=GlHelper.loadTexture(bitmap, textureId, false);
			updateRenderState(textureId);
			
		}
		super.applyTransform();
	}

    /**
     * When an image's size differs from the layer's, the texture is deleted and textureId set to
     * -1 so the next loadTexture allocates one at the new size. The scale type and any set
     * position are then recomputed. A null bitmap changes nothing.
     */
    private void applyBitmapSize(Bitmap bitmap){
        if(bitmap!=null){
            if((bitmap.getWidth() != layerWidth) || (bitmap.getHeight() !=layerHeight)){
                //set new size
                int[] ss = new int[1];
                ss[0] = textureId;
                GlUtils.deleteTextures(1, ss);
                textureId = -1;

                layerWidth = bitmap.getWidth();
                layerHeight = bitmap.getHeight();
                LSOLog.e("Bitmap List size is not same. (图片数组里的图片大小不相等.)");
                if (layerWidth <= viewWidth && layerHeight <= viewHeight) {
                    setScaleType(LSOScaleType.ORIGINAL);
                } else {
                    LSOLog.d(" bitmap width and height  bigger than composition size ; use video scale type;");
                    setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
                }

                if(layerPosition!=LSOLayerPosition.NONE){
                    setPosition(layerPosition);
                }
            }
        }
    }

	@Override
	protected final void setForceRender(final boolean paused){super.setForceRender(paused);}

	@Override
	public List<Bitmap> getDisplayThumbnailList() {
		LSOLog.e("BitmapList not support thumbnail");
		return new ArrayList<Bitmap>();
	}
	@Override
	public List<Bitmap> getThumbnailListWithCount(int count) {
		LSOLog.e("BitmapList not support thumbnail");
		return new ArrayList<Bitmap>();
	}
	@Override
	public void release() {
		super.release();
	}
}
