/*
 * Carries camera recording, setup and picture events to the caller's listeners on the thread whose
 * Looper was current when the object was built, or on the main Looper when that thread has none.
 * Some payloads travel inside the posted message (status, code, layer, frame). setProgress and
 * setResultPath instead store their values in fields, which the matching deliver method reads
 * later. Each deliver method returns without calling anything when its listener is null. The
 * add-path and remove listeners are dropped after their result call.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * Bridges engine-side events to user listeners: notify/send/set methods post a numbered message to
 * the handler, and the deliver methods invoke the listener; which deliver runs for each message
 * number is decided by CameraCallbackHandler.
 */
public class LSOCameraRunnableCallback extends LSOObject {
	/**
	 * Read by deliverRecordCompleted, so the listener gets whatever setResultPath stored last, or
	 * null if it never ran.
	 */
	String resultPath;
	private OnRecordProgressListener recordProgressListener = null;
    OnSetCompletedListener setCompletedListener;
    OnAddPathListener addPathListener;
    OnRemoveCompletedListener removeCompletedListener;
    
    private OnCameraResumeErrorListener cameraResumeErrorListener;
    
    private OnTakePictureListener takePictureListener=null;
    OnRecordCompletedListener recordCompletedListener=null;
    private OnLanSongSDKErrorListener errorListener=null;
    
    /**
     * Written by setProgress and read back by deliverRecordProgress; the posted message carries no
     * values, so a second setProgress before delivery replaces the pair.
     */
    private long currentProgress;
    private long totalProgress;
    
    private CameraCallbackHandler handler;

    public LSOCameraRunnableCallback() {
		
		Looper looper;

		// With a null handler, every notify, send and set method below posts nothing; setProgress
		// and setResultPath then also leave their fields unchanged.
		if ((looper = Looper.myLooper()) != null) {
		    handler = new CameraCallbackHandler(this, this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
		    handler = new CameraCallbackHandler(this, this, looper);
		} else {
		    LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
		    handler = null;
		}
	}
    
    @Override
	public void release() {
	}
    
    
    protected final void setSetCompletedListener(OnSetCompletedListener listener){
        this.setCompletedListener=listener;
	}

    protected final void setAddPathListener(OnAddPathListener l){
    	this.addPathListener=l;
    }
    
    protected final void setRemoveCompletedListener(OnRemoveCompletedListener l){
    	this.removeCompletedListener=l;
    }
    
    /** 设置录制中,当前的进度listener
     * @param listener 监听器;
     */
    public void setOnRecordProgressListener(OnRecordProgressListener listener){
		this.recordProgressListener=listener;
	}
    
    /**
     * 设置摄像头恢复错误的监听;
     */
    public void setOnCameraResumeErrorListener(OnCameraResumeErrorListener l){
    	this.cameraResumeErrorListener=l;
    }
    /** 设置录制完成后的监听;
     * 用户可以在这里得到录制的视频保存的路径.
     * @param listener 监听器;
     */
    public void setOnRecordCompletedListener(OnRecordCompletedListener listener){
    	this.recordCompletedListener=listener;
    }
    
    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener listener){
    	this.errorListener =listener;
    }
  
	protected final void notifyRecordReady(){
        if(handler!=null){
        	handler.sendMessage(handler.obtainMessage(3100));
        }else{
        	LSOLog.w("event handler is null. send message error.");
        }
    }
	
	protected final void notifyRecordStarted(){
        if(handler!=null){
        	Message msg=handler.obtainMessage(3104);
    		handler.sendMessage(msg);
        }else{
        	LSOLog.w(" event handler is null. send message error.");
        }
    }
	protected final void notifyRecordCompleted(){
        if(handler!=null){
        	Message msg=handler.obtainMessage(3101);
    		handler.sendMessage(msg);
        }else{
        	LSOLog.w(" event handler is null. send message error.");
        }
    }
	
	protected final void notifyStatus(int status){
        if(handler!=null){
        	Message msg=handler.obtainMessage(3102);
        	// The status rides in arg1, so each posted message keeps its own value even if several
        	// are queued.
        	msg.arg1=status;
    		handler.sendMessage(msg);
        }else{
        	LSOLog.w(" event handler is null. send message error.");
        }
    }
	
	
	protected final void sendCamLayer(LSOCamLayer layer){
        if(handler!=null){
        	Message msg=handler.obtainMessage(3103);
        	// The layer object itself is placed in obj for the handler to pass on.
        	msg.obj=layer;
    		handler.sendMessage(msg);
        }else{
        	LSOLog.w(" event handler is null. send message error.");
        }
    }
	
	
	
	
	
	
	
	final protected void setProgress(long current,long total){
        if(handler!=null){
        	
        	this.currentProgress=current;
        	this.totalProgress=total;
        	
        	Message msg=handler.obtainMessage(306);
    		handler.sendMessage(msg);
        }else{
        	LSOLog.w("event handler is null. send message error.");
        }
    }
	
	final  protected void setResultPath(String path){
        if(handler!=null){
        	this.resultPath=path;
        	Message msg=handler.obtainMessage(307);
    		handler.sendMessage(msg);
        }else{
        	LSOLog.w(" event handler is null. send message error.");
        }
    }
	
	final protected void notifyCode(int  code){
        if(handler!=null){
        	Message msg=handler.obtainMessage(308);
        	msg.arg1=code;
    		handler.sendMessage(msg);
        }else{
        	LSOLog.w(" event handler is null. send message error.");
        }
    }
	
	public void setOnTakePictureListener(OnTakePictureListener listener){
    	this.takePictureListener=listener;
    }
	
	final protected void deliverTakePicture(Bitmap bmp){
		// Called directly rather than through the handler, so the listener runs on whichever
		// thread calls this method.
		if(this.takePictureListener!=null){
			takePictureListener.onTakePicture(bmp);
		}
	}
	
	final protected void sendFrame(int width , int height ,ByteBuffer buffer){
		if(handler!=null){
			// Width goes in arg1, height in arg2 and the same ByteBuffer object in obj; unlike the
			// other posting methods, nothing is logged when the handler is null.
			Message msg=handler.obtainMessage(309,width,height,buffer);
			handler.sendMessage(msg);
		}
	}
	
	final protected void deliverRecordProgress(){
		if(this.recordProgressListener!=null){
			recordProgressListener.onRecordProgress(this.currentProgress,totalProgress);
		}
	}
	
	final protected void deliverCameraError(){
		if(this.cameraResumeErrorListener!=null){
			cameraResumeErrorListener.onCameraError();
		}
	}
	final protected void deliverSdkError(int code){
		if(this.errorListener!=null){
			this.errorListener.onLanSongSDKError(code);
		}
	}
	
	final void deliverRecordCompleted(){
		if(this.recordCompletedListener!=null){
			// resultPath may still be null here if setResultPath was never called.
			recordCompletedListener.onRecordCompleted(resultPath);
		}
	}
	
	final void deliverSetCompleted(){
		if(this.setCompletedListener!=null){
			setCompletedListener.onSuccess(true);
		}
	}
	
	// 回调一次后清除监听
	final void deliverAddPathResult(Object obj){
		// Success is derived from the result alone: a null obj gives onSuccess(null, false), any
		// other object gives onSuccess(obj, true).
		if(this.addPathListener!=null){
			addPathListener.onSuccess(obj, obj!=null);
			addPathListener=null;
		}
	}
	
	final void deliverAddPathPercent(int percent){
		// The listener is not cleared here, so any number of percent calls can come before the
		// single result call; once the result clears it, later percents are dropped.
		if(this.addPathListener!=null){
			addPathListener.onPercent(percent);
		}
	}
	
	// 回调一次后清除监听
	final void deliverRemoveCompleted(){
		if(this.removeCompletedListener!=null){
			// Always reports true; clearing afterwards means a second remove event reaches no one
			// unless a new listener is set.
			removeCompletedListener.onSuccess(true);
			removeCompletedListener=null;
		}
	}
}
