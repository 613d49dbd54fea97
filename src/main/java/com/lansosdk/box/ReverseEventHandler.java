/*
 * Routes four event codes to the dispatcher on the looper given at construction. Thumbnail bitmaps
 * and thumbnail completion go straight to its thumbnailListener. Reverse progress and reverse
 * completion go through its onReverse methods. If the weakly held dispatcher has been collected,
 * the message is logged and dropped, and unknown codes are ignored.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 这个类,专门用来接收后台的事件,然后转发出来给外面的app层处理
 *
 */
public final class ReverseEventHandler extends Handler{

    private ReverseEventDispatcher owner;
    private final WeakReference<ReverseEventDispatcher> outerRef;
     
    
    public ReverseEventHandler(ReverseEventDispatcher mr,ReverseEventDispatcher layout, Looper looper) {
        super(looper);
        owner = mr;
        outerRef = new WeakReference<ReverseEventDispatcher>(layout);
    }


    @Override
    public final void handleMessage(Message msg) {
    
    	ReverseEventDispatcher layout = outerRef.get();
        if (layout ==null) {
            LSOLog.e(" unhandled events. error");
            return;
        }

        obtainMessage();
        switch(msg.what) {
        case LSO_EVENT_THUMBNAIL_BMP:
        	if(layout.thumbnailListener!=null){
        		// The bitmap sent by postThumbnailBitmap arrives in msg.obj.
        		layout.thumbnailListener.onThumbnailBitmap((Bitmap)msg.obj);
        	}
        	break;
        case LSO_EVENT_THUMBNAIL_COMPLETED:
        	if(layout.thumbnailListener!=null){
        		// Thumbnail completion always reports true.
        		layout.thumbnailListener.onCompleted(true);
        	}
        	break;
        	
        case LSO_EVENT_REVERSE_PROGRESS:
			layout.onReverseProgress(msg.arg1);
        	break;
        case LSO_EVENT_REVERSE_COMPLETED:
			layout.onReverseCompleted();
        	break;   	
        	
        default:
        }
      
    }
    
   
	  /**
	   * These codes must match the ones ReverseEventDispatcher passes to obtainMessage.
	   */
	  final static int LSO_EVENT_THUMBNAIL_BMP=501; 
	  final static int LSO_EVENT_THUMBNAIL_COMPLETED=502;
	  final static int LSO_EVENT_REVERSE_PROGRESS=503;
	  final static int LSO_EVENT_REVERSE_COMPLETED=504;

    
  
}
