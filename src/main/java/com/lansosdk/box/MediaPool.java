/*
 * Base for pools that compose sprites into output frames. Subclasses supply sprites, removal and
 * the update policy, and this class holds the output size, a paused flag and the listeners. The
 * constructor builds a handler on the creating thread's looper, or on the main looper;
 * postProgress and postCompleted send it messages 303 and 304. doOnProgressListener and
 * doOnCompletedListener call the listeners and do nothing when none is set.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

/**
 * @hide
 * 该类是图片编辑资源添加,初始化资源的基类.
 *  
 *
 */
public abstract class MediaPool {
	
	protected final int viewWidth;//画面的宽度
	protected final int viewHeight;//画面的高度
	
	/**
	 * Guarded by this object's monitor in pause and resume; MediaPoolPictureExecute reads it under
	 * the same monitor.
	 */
	protected boolean paused=false; //是否暂停
	
	//以下是handler相关信息.
	private MediaPoolHandler handler=null;
	private onMediaPoolProgressListener progressListener=null;
	private onMediaPoolCompletedListener completedListener=null;
	
	 abstract public void startMediaPool(onMediaPoolProgressListener progress, onMediaPoolCompletedListener completed);
	/**
	 * 设置画面的更新模式.
	 * @param  mode  模式
	 * @param  value 模式对应的值
	 */
	abstract public void setUpdateMode(MediaPoolUpdateMode  mode,int value);
	
	 /**
	  * 暂停运行
	  */
	public void pauseUpdateMediaPool(){
		synchronized(this){
			paused=true;
		}
	}
	
	 /**
	  * 继续运行
	  */
	public void resumeUpdateMediaPool(){
		synchronized(this){
			paused=false;
		}
	}

	
	public MediaPool(Context context, int width, int height){
	    viewWidth = width;
		viewHeight = height;
		
		Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new MediaPoolHandler(this,this,looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new MediaPoolHandler(this, this,looper);
        } else {
            handler = null;
        }
	}
	/**
	 * 设置进度监听器, 使用自定义的Handler, 发消息给创建本类的线程.
	 * @param listener
	 */
	public void setMediaPoolProgressListener(onMediaPoolProgressListener listener){
		this.progressListener=listener;
	}
	protected final void postProgress(long progress){
        if(handler!=null){
            // The long progress is split into high and low 32 bits in arg1 and arg2, e.g. 1000000
            // gives arg1 0 and arg2 1000000.
            handler.sendMessage(handler.obtainMessage(303, 
                                            (int)(progress>>32), 
                                            (int)(progress)));
        }
    }
	
   public void doOnProgressListener(long time){
        if(progressListener!=null){
            progressListener.onProgress(this, time);
        }
    }
   
    public void setMediaPoolCompletedListener( onMediaPoolCompletedListener listener){
        this.completedListener=listener;
    }
    protected final void postCompleted(){
        // Without a looper there is no handler, and nothing is posted.
        if(handler!=null){
            Message message=handler.obtainMessage(304);
            handler.sendMessage(message);
        }
    }
    
    
    public void doOnCompletedListener(){
        if(completedListener!=null){
            completedListener.onCompleted(this);
        }
    }
	

    abstract public void releaseMediaPool();
    
	
	/**
	 * 获取一个能显示在OpenglES画布上的ViewSprite对象.
	 * @return
	 */
	 abstract public CanvasSprite obtainViewSprite();
	 
	 /**
	  * 获取一个可显示的bitmapSprite
	  * 
	  * @param bitmap  传入的bitmap
	  * @return
	  */
	abstract public BitmapSprite obtainBitmapSprite(Bitmap  bitmap);
	
	/**
	 * 删除指定的Sprite, 指定该删除的VideoSprite到丢弃列表
	 *
	 * @param videoSprite  the sprite which will be set to be dropped.
	 */
	 abstract public void removeSprite(ISprite videoSprite);

}
