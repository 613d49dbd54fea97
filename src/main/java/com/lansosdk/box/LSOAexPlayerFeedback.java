/*
 * Collects player and exporter events from worker code and delivers them to user listeners on a
 * Looper thread. Each send method first stores its payload in a shared field (current time, export
 * path, state, selected image) or in the message's arg1. It then posts a numbered message to a
 * PlayerFeedbackHandler bound to the constructing thread's looper or, failing that, the main
 * looper. The static dispatch methods read those fields and call the matching listener if one is
 * set. A listener therefore sees a field's value at dispatch time, which a later send may already
 * have overwritten. With no looper, every send only logs a warning.
 */
package com.lansosdk.box;

import android.os.Looper;
import android.os.Message;

import com.lansosdk.aex.LSOAexImage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * aex/aep等播放的基类，方便回调和接收信息
 *
 */
public class LSOAexPlayerFeedback extends LSOObject {
	
	protected AtomicBoolean ready;
	private PlayerFeedbackHandler handler;
	
	 /**
	  * Written by sendStateChanged and read when the state listener is called.
	  */
	 LSOStateType state=LSOStateType.PAUSE;
	 long currentTimeUs;
	 /**
	  * Defaults to 1,000,000 µs (one second); it is the divisor for every progress percentage and
	  * the clamp bound for seek and time updates.
	  */
	 long totalDurationUs=1000*1000;
	
	
	OnLSOAexImageChangedListener aexImageChangedListener=null;
	OnAexTextSelectedListener aexTextSelectedListener;
    OnAexImageSelectedListener aexImageSelectedListener;
    
    LSOAexImage selectedAexImage;
    
    
	public LSOAexPlayerFeedback() {
		
		ready = new AtomicBoolean(true);
		Looper looper = null;
		// Looper.myLooper is null on a thread that never prepared a looper, so such callers fall
		// back to the main looper and get their callbacks there.
		if ((looper = Looper.myLooper()) != null) {
			handler = new PlayerFeedbackHandler(this, this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			handler = new PlayerFeedbackHandler(this, this, looper);
		} else {
			// Without a handler, every later send call logs a warning and drops the event.
			handler = null;
			LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
		}
		
		// Static field shared by all instances: each new instance overwrites it with its own
		// looper, which may be null.
		ReverseEventDispatcher.looper = looper;
	}

	OnCompressListener  compressListener ;

	String        exportPath;
	
	
	public void setOnAexImageSelectedListener(OnAexImageSelectedListener listener) {
		this.aexImageSelectedListener=listener;
	}
	public void setOnAexTextSelectedListener(OnAexTextSelectedListener listener){
		this.aexTextSelectedListener=listener;
	}

	public void setOnCompressListener(OnCompressListener listener) {
		this.compressListener=listener;
	}
	
	/**
	 * 内部使用
	 * 设置视频压缩的进度
	 * @param percent
	 */
	final protected void sendCompressPercent(int percent) {
		if(handler!=null){
			// Message 320 carries the percent in arg1; no range check is made here.
			Message msg=handler.obtainMessage(320);
			msg.arg1 = percent;
			handler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	/**
	 * 内部使用; 发送消息321, arg1为1.
	 */
	final protected void deleteFiles() {
		if(handler!=null){
			// Message 321 with arg1 fixed at 1; it carries no other data.
			Message msg=handler.obtainMessage(321);
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	OnLanSongSDKStateChangedListener sdkStateListener;
	
	public void setOnLanSongSDKStateChangedListener(OnLanSongSDKStateChangedListener listener) {
		this.sdkStateListener=listener;
	}
	/**
	 * 内部使用
	 * @param state
	 */
	final protected void sendStateChanged(LSOStateType state) {
		if(handler!=null){
			// The state is updated only when a handler exists, so without one the field keeps its
			// old value; the message carries nothing, and the listener reads this field.
			this.state=state; // 改变状态值;
			Message msg=handler.obtainMessage(316);
			handler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	OnAddPathListener   addPathListener;
	final protected void setAddPathListener(OnAddPathListener listener) {
		this.addPathListener=listener;
	}
	//通知视频已经添加完路径;
	final protected void sendAddPathCompleted() {
		if(handler!=null){
			Message msg=handler.obtainMessage(322);
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
		
	}
	
	final protected void sendAddPathPercent() {
		if(handler!=null){
			Message msg=handler.obtainMessage(323);
			// The percent sent is always 30, whatever the real progress.
			msg.arg1 = 30;
			handler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
		
	}
	
	OnPrepareListener   prepareListener;
	final protected void setPrepareListener(OnPrepareListener listener) {
		this.prepareListener=listener;
	}
	/**
	 * 内部使用
	 * 发送百分比
	 * @param percent
	 */
	final protected void sendPreparePercent(int percent) {
		if(handler!=null){
			// Message 318 carries the percent in arg1.
			Message msg=handler.obtainMessage(318);
			msg.arg1 = percent;
			handler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	/**
	 * 内部使用
	 * 发送准备完成的消息
	 */
	final protected void sendPrepareCompleted() {
		if(handler!=null){
			Message msg=handler.obtainMessage(319);
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
		
	}
	
    
    OnLanSongSDKCompressListener sdkCompressListener;
	OnLanSongSDKPlayProgressListener playProgressListener = null;
	OnLanSongSDKTimeChangedListener timeChangedListener = null;
	OnLanSongSDKPlayCompletedListener playCompletedListener = null;
	OnLanSongSDKExportCompletedListener exportCompletedListener = null;
	private OnLanSongSDKErrorListener errorListener = null;
	private OnLanSongSDKExportProgressListener exportProgressListener = null;
	
	 /**
	  * All four channels default to 0, so the default background has alpha 0; setBackGroundColor
	  * stores values without range checks.
	  */
	 protected float backgroundRed =0.0f;
	 protected float backgroundGreen =0.0f;
	 protected float backgroundBlue=0.0f;
	 protected float backgroundAlpha=0.0f;
	
	public void setOnLanSongSDKCompressListener(OnLanSongSDKCompressListener listener) {
	   synchronized (this) {
		   this.sdkCompressListener=listener;
	   }
	}
	
	/**
	 * 设置播放行进中的回调函数
	 */
	public void setOnLanSongSDKPlayProgressListener(OnLanSongSDKPlayProgressListener listener) {
		synchronized (this) {
			this.playProgressListener = listener;
		}
	}

	public void setOnLanSongSDKTimeChangedListener(OnLanSongSDKTimeChangedListener listener) {
		synchronized (this) {
			this.timeChangedListener = listener;
		}
	}
	public void setOnLanSongSDKPlayCompletedListener(OnLanSongSDKPlayCompletedListener listener) {
		synchronized (this) {
		  this.playCompletedListener = listener;
		}
	}

	
	public void setOnLanSongSDKExportCompletedListener(OnLanSongSDKExportCompletedListener listener) {
		this.exportCompletedListener = listener;
	}
	
	public void setOnLanSongSDKExportProgressListener(OnLanSongSDKExportProgressListener listener) {
		this.exportProgressListener = listener;
	}

	public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener listener) {
		this.errorListener = listener;
	}
	
	public void setOnAexImageChangedListener(OnLSOAexImageChangedListener listener) {
		this.aexImageChangedListener=listener;
	}

	public void setBackGroundColor(float red,float green,float blue, float alpha) {
		backgroundRed=red;
		backgroundGreen=green;
		backgroundBlue=blue;
		backgroundAlpha=alpha;
	}
	
	@Override
	public void release() {
		
	}
	
	/**
	 * 内部方法,不要调用
	 * 表明图片有对象修改
	 * @param imgIndex
	 */
	protected final void sendAexImageChanged(int imgIndex,LSOAexImage aeximg) {
		if (handler == null) {
			LSOLog.w(" event handler is null. send message error.");
			return;
		}
		// Kept in a field that dispatchAexImageSelected also reads, so a change notification also
		// decides whether a later selection dispatch calls onSelected or onCancel.
		selectedAexImage=aeximg;
		Message msg = handler.obtainMessage(315);
		msg.arg1 = imgIndex;
		handler.sendMessage(msg);
	}
	
	/**
	 * 内部方法,不要调用
	 * 
	 * 更新播放时间
	 * @param currentTime
	 */
	protected final void sendCurrentTime(long currentTime) {
		if (handler == null) {
			LSOLog.w("event handler is null. send message error.");
			return;
		}

		// Unlike sendSeekTo and sendTimeChanged, this does not clamp to totalDurationUs; the
		// progress dispatch still caps the percentage at 100.
		currentTimeUs=currentTime;
		
		Message msg = handler.obtainMessage(304);
		handler.sendMessage(msg);
	}
	/**
	 * 发送更新current time的消息;
	 * 
	 *  不要随意调用
	 */
	protected final void sendSeekTo(long currentTime) {
		if (handler == null) {
			LSOLog.w(" event handler is null. send message error.");
			return;
		}
		currentTimeUs=currentTime;
		// Clamp example: with totalDurationUs 5,000,000, a seek to 6,000,000 stores 5,000,000.
		if(currentTimeUs>totalDurationUs){
			currentTimeUs=totalDurationUs;
		}
		Message msg = handler.obtainMessage(309);
		handler.sendMessage(msg);
	}
	
	/**
	 * 发送播放完毕的消息
	 */
	protected final void sendPlayCompleted() {
		if (handler == null) {
			LSOLog.w(" event handler is null. send message error.");
			return;
		}

		// Message 305 carries no data.
		Message msg = handler.obtainMessage(305);
		
		handler.sendMessage(msg);
	}

	/**
	 * 播放时间的更新
	 * @param timeUs
	 */
	protected final void sendTimeChanged(long timeUs) {
		if (handler == null) {
			LSOLog.w(" event handler is null. send message error.");
			return;
		}
		
		this.currentTimeUs=timeUs;  
		if(currentTimeUs>totalDurationUs){
			currentTimeUs=totalDurationUs;
		}
		Message msg = handler.obtainMessage(306);
		
		handler.sendMessage(msg);
	}
	/**
	 * 发送导出完毕的消息
	 * @param exportedFilePath
	 */
	protected final void sendExportCompleted(String exportedFilePath) {
		if (handler == null) {
			LSOLog.w(" event handler is null. send message error.");
			return;
		}

		// Stored so that the export-completed listener receives this path when the message is
		// handled.
		this.exportPath=exportedFilePath;

		Message msg = handler.obtainMessage(307);
		handler.sendMessage(msg);
	}
	/**
	   * 发送导出进度百分比消息
	   * @param percent
	   */
	  protected final void sendExportPercent(int percent) {
		  
		  if (handler == null) {
			  LSOLog.w(" event handler is null. send message error.");
			  return;
		  }

		  Message msg = handler.obtainMessage(308);
		  // Message 308 carries the percent in arg1.
		  msg.arg1 = percent;
		  handler.sendMessage(msg);
	  }
	  
	  protected final void dispatchExportProgress() {
			if (exportProgressListener != null) {
				// A zero duration would make the long division below throw ArithmeticException, so
				// it is reset to one second; the reset persists for all later calls.
				if (totalDurationUs == 0) {
					totalDurationUs = 1000 * 1000;
					LSOLog.e("json error. total Duration is zero");
				}
				// Multiplying before dividing keeps precision: 2,500,000 µs of 10,000,000 gives
				// 25; anything past the end is capped to 100.
				int percent =(int) ((currentTimeUs * 100) / totalDurationUs);
				  if (percent > 100) {
					  percent = 100;
				   }
				exportProgressListener.onLanSongSDKExportProgress(currentTimeUs, percent);
			}
		}

		/***
		 * 发送出错误的消息
		 * @param errorNo
		 */
	  protected final void dispatchError(int errorNo) {
			// Runs on whatever thread calls it, like dispatchExportProgress; nothing is posted to
			// the handler.
			if (errorListener != null) {
				errorListener.onLanSongSDKError(errorNo);
			}
		}

	  // 以下方法由消息处理器在Looper线程中调用, 把消息分发给对应的监听.

	  static void dispatchPlayProgress(LSOAexPlayerFeedback feedback) {
			if (feedback.playProgressListener != null) {
				// Same zero-duration guard and 0–100 percent rule as dispatchExportProgress.
				if (feedback.totalDurationUs == 0) {
					feedback.totalDurationUs = 1000 * 1000;
					LSOLog.e("json error. total Duration is zero");
				}
				int percent =(int) ((feedback.currentTimeUs * 100) / feedback.totalDurationUs);
				if (percent > 100) {
					percent = 100;
				}
				feedback.playProgressListener.onLanSongSDKPlayProgress(feedback.currentTimeUs, percent);
			}
		}

	  static void dispatchTimeChanged(LSOAexPlayerFeedback feedback) {
			// Same percentage calculation as dispatchPlayProgress, passed to the time-changed
			// listener.
			if (feedback.timeChangedListener != null) {
				if (feedback.totalDurationUs == 0) {
					feedback.totalDurationUs = 1000 * 1000;
					LSOLog.e("json error. total Duration is zero");
				}
				int percent =(int) ((feedback.currentTimeUs * 100) / feedback.totalDurationUs);
				if (percent > 100) {
					percent = 100;
				}
				feedback.timeChangedListener.onLanSongSDKTimeChanged(feedback.currentTimeUs, percent);
			}
		}

	  static void dispatchPlayCompleted(LSOAexPlayerFeedback feedback) {
			if (feedback.playCompletedListener != null) {
				feedback.playCompletedListener.onLanSongSDKPlayCompleted();
			}
		}

	  static void dispatchExportCompleted(LSOAexPlayerFeedback feedback) {
			if (feedback.exportCompletedListener != null) {
				// Passes the last path stored by sendExportCompleted, which is null if none was
				// ever sent.
				feedback.exportCompletedListener.onLanSongSDKExportCompleted(feedback.exportPath);
			}
		}

	  static void dispatchSDKCompressProgress(LSOAexPlayerFeedback feedback, int progress, int total) {
			if (feedback.sdkCompressListener != null) {
				// The third argument is always 0.
				feedback.sdkCompressListener.onCompressProgress(progress, total, 0);
			}
		}

	  static void dispatchSDKCompressCompleted(LSOAexPlayerFeedback feedback) {
			if (feedback.sdkCompressListener != null) {
				feedback.sdkCompressListener.onCompressCompleted();
			}
		}

	  static void dispatchAexImageChanged(LSOAexPlayerFeedback feedback, int imgIndex) {
			if (feedback.aexImageChangedListener != null) {
				feedback.aexImageChangedListener.onAexPlayerAexImageChanged(imgIndex, feedback.selectedAexImage);
			}
		}

	  static void dispatchStateChanged(LSOAexPlayerFeedback feedback) {
			if (feedback.sdkStateListener != null) {
				// Reads the state as it is at dispatch time, which may be newer than the one that
				// triggered the message.
				feedback.sdkStateListener.onLanSongSDKTimeChanged(feedback.state);
			}
		}

	  static void dispatchPreparePercent(LSOAexPlayerFeedback feedback, int percent) {
			if (feedback.prepareListener != null) {
				feedback.prepareListener.onPercent(percent);
			}
		}

	  static void dispatchPrepareCompleted(LSOAexPlayerFeedback feedback, boolean success) {
			if (feedback.prepareListener != null) {
				feedback.prepareListener.onSuccess(success);
			}
		}

	  // 有选中的图片时回调onSelected, 否则回调onCancel
	  static void dispatchAexImageSelected(LSOAexPlayerFeedback feedback) {
			if (feedback.aexImageSelectedListener != null) {
				// With no stored image, for example before any sendAexImageChanged call, the
				// listener gets onCancel.
				if (feedback.selectedAexImage != null) {
					feedback.aexImageSelectedListener.onSelected(feedback.selectedAexImage);
					return;
				}
				feedback.aexImageSelectedListener.onCancel();
			}
		}

	  static void dispatchAexTextSelectCancel(LSOAexPlayerFeedback feedback) {
			if (feedback.aexTextSelectedListener != null) {
				feedback.aexTextSelectedListener.onCancel();
			}
		}

	  static void dispatchCompressPercent(LSOAexPlayerFeedback feedback, int percent) {
			if (feedback.compressListener != null) {
				feedback.compressListener.onPercent(percent);
			}
		}

	  static void dispatchCompressResult(LSOAexPlayerFeedback feedback, boolean success) {
			if (feedback.compressListener != null) {
				feedback.compressListener.onSuccess(success);
			}
		}

	  static void dispatchAddPathPercent(LSOAexPlayerFeedback feedback, int percent) {
			if (feedback.addPathListener != null) {
				feedback.addPathListener.onPercent(percent);
			}
		}

	  static void dispatchAddPathCompleted(LSOAexPlayerFeedback feedback, boolean success) {
			if (feedback.addPathListener != null) {
				// The first argument is always null; only the success flag carries information.
				feedback.addPathListener.onSuccess(null, success);
			}
		}

}
