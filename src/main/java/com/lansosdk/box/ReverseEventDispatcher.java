/*
 * Turns background calls into messages for a handler on the shared static looper, which calls back
 * into this object on that looper's thread to reach the listeners. If the looper is null at
 * construction, there is no handler and every post method does nothing. The completion result
 * travels through completedFlag and not through the message, and onReverseCompleted reads it back.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

public class ReverseEventDispatcher { 


	private ReverseEventHandler handler;
	private OnLanSongSDKErrorListener errorListener = null;


	/**
	 * Must be set before construction, or this instance never gets a handler.
	 */
	public static Looper looper = null;
	

	
	  OnLanSongSDKThumbnailBitmapListener thumbnailListener=null;
	  private OnVideoReverseListener reverseListener=null;
	  
	public ReverseEventDispatcher() {
		if (ReverseEventDispatcher.looper != null) {
			// This object is passed as both arguments: the handler keeps a strong reference to the
			// first and a weak reference to the second.
			handler = new ReverseEventHandler(this, this, looper);
		}
	}
	
	
	protected final void setThumbnailListener(OnLanSongSDKThumbnailBitmapListener listener){
		thumbnailListener=listener;
	}
	
	protected final void postThumbnailBitmap(Bitmap bmp){
			
			if(handler!=null){
				
				Message msg= handler.obtainMessage(ReverseEventHandler.LSO_EVENT_THUMBNAIL_BMP);
		        // The bitmap travels as msg.obj, and the handler casts it back to Bitmap.
		        msg.obj=bmp;
		        handler.sendMessage(msg);
			}
	}
	

	protected final void postThumbnailCompleted(){
	
	if(handler!=null){
		
		Message msg= handler.obtainMessage(ReverseEventHandler.LSO_EVENT_THUMBNAIL_COMPLETED);
        handler.sendMessage(msg);
	}
}
	
	  private boolean completedFlag=false;

	  protected final void setReverseListener( OnVideoReverseListener l){
		  reverseListener=l;
	  }
	  
	  
	  protected final void postReverseProgress(int progress){
		  if(handler!=null){
				Message msg= handler.obtainMessage(ReverseEventHandler.LSO_EVENT_REVERSE_PROGRESS);
		        // The progress value travels in arg1.
		        msg.arg1=progress;
		        handler.sendMessage(msg);
			}
	  }
	  protected final void postCompletedWithResult(boolean result){
		 
		  if(handler!=null){
			  // Stored only when a handler exists, and read later by onReverseCompleted on the
			  // looper's thread.
			  completedFlag=result;
				Message msg= handler.obtainMessage(ReverseEventHandler.LSO_EVENT_REVERSE_COMPLETED);
		        handler.sendMessage(msg);
			}
	  }
	  
	  protected final  void onReverseProgress(int progress)
		{
			// Runs on the handler's looper thread. Without a listener, the event is dropped.
			if(reverseListener!=null){
				reverseListener.reverseProgress(progress);
			}
		}
		
	  protected final  void onReverseCompleted()
	  {
		  if(reverseListener!=null){
			  reverseListener.onCompleted(completedFlag);
			}

	  }
	  
	
	/**
	 * Does nothing, and the handler and listeners stay referenced.
	 */
	public void release() {
	}

	  
	
	
}
