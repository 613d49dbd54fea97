/*
 * Lets renderers report progress, completion, state and errors to app listeners on a single Looper
 * thread. Worker-side notify and post methods store any payload in a field or in Message
 * arguments, then send a numbered message to a PlayerEventHandler. That handler reads the fields
 * back and calls the matching listener on the Looper chosen in the constructor. The renderer also
 * holds the position, duration and output path the handler uses to build percentages and results.
 * Calling cancel clears the running flag, and the handler then drops every later dispatch,
 * including messages already queued.
 */
package com.lansosdk.box;

import android.os.Looper;
import android.os.Message;

import com.lansosdk.VLog.LSOVLogAsset;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 渲染器基类, 在创建时所在线程(或主线程)的Looper上分发进度、完成、出错等监听回调.
 */
public class BaseRenderer extends LSOObject {
	
	/**
	 * Null when no Looper was found; every notify method then only logs a warning and the callback
	 * is lost.
	 */
	private PlayerEventHandler eventHandler;
	
	OnSetCompletedListener completedListener;
	OnCompressListener compressListener;
	OnPrepareListener prepareListener;
	
	OnLanSongSDKStateChangedListener stateChangedListener;
	/**
	 * Written by notifyStateChanged before message 316 is posted. The handler reads whatever value
	 * is current at dispatch time, so two quick changes can both report the later state.
	 */
	LSOStateType state=LSOStateType.PAUSE;;
	/**
	 * Denominator for progress percentages, in the same microsecond units as the positions.
	 * PlayerEventHandler and notifyExportProgress replace a zero with 1,000,000 before dividing.
	 */
	long duration=1000000;
	/**
	 * Last reported time in microseconds. It is written by the notify and update methods on the
	 * caller's thread and read by notifyExportProgress on the Looper thread.
	 */
	private long position;
	/**
	 * Set by notifyExportCompleted and passed to the export-completed listener when message 307 is
	 * handled.
	 */
	String outputPath;
	OnLSOVLogAssetChangedListener assetChangedListener = null;
	protected float bgRed = 0f;
	protected float bgGreen = 0f;
	protected float bgBlue = 0f;
	protected float bgAlpha = 1f;	
	
	private OnLanSongSDKTimeChangedListener timeChangedListener = null;
	OnLanSongSDKPlayProgressListener playProgressListener = null;// 播放进度信息.
	OnLanSongSDKPlayCompletedListener playCompletedListener=null;
	OnLanSongSDKExportCompletedListener exportCompletedListener = null;//完成监听
	private OnLanSongSDKErrorListener errorListener=null;
	private OnLanSongSDKExportProgressListener exportProgressListener = null;//进度监听
	
	/**
	 * Checked by PlayerEventHandler before each dispatch. Only cancel changes it, and nothing in
	 * this class sets it back to true.
	 */
	protected AtomicBoolean running = new AtomicBoolean(true);
	/**
	 * Payload for message 315, stored by notifyAssetChanged because the message itself carries
	 * only the event code.
	 */
	LSOVLogAsset asset	;

	/**
	 * Prefers the constructing thread's Looper so callbacks return to the thread that built the
	 * renderer, and falls back to the main Looper for threads without one.
	 */
	public BaseRenderer(){
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
        	eventHandler = new PlayerEventHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
        	eventHandler = new PlayerEventHandler(this, this, looper);
        } else {
        	LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
        	eventHandler = null;
        }
		// The same Looper is also published to the static ReverseEventDispatcher.looper, or null
		// when neither Looper was available; each new renderer overwrites it.
		ReverseEventDispatcher.looper=looper;
	}
	
	protected final void setCompletedListener(final OnSetCompletedListener completedListener){
		this.completedListener=completedListener;
	}
	
	
	protected final void notifySetCompleted(){
		if(eventHandler!=null){
			// Message 317 becomes completedListener.onSuccess(true) in the handler; this method
			// has no way to report failure.
			Message msg = eventHandler.obtainMessage(317);
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}

	
	
	protected final void setPrepareListener(final OnPrepareListener listener){
		this.prepareListener=listener;
	}
	protected final void notifyPrepareProgress(final int percent){
		if(eventHandler!=null){
			Message msg = eventHandler.obtainMessage(318);
			msg.arg1=percent;
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}	
	}
	protected final void notifyPrepareCompleted(){
		if(eventHandler!=null){
			Message msg = eventHandler.obtainMessage(319);
			// arg1 of 1 is mapped by the handler's arg1 > 0 test to onSuccess(true).
			msg.arg1=1;
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}	
	}
	
	
	
	
	
	
	public void setOnCompressListener(OnCompressListener listener){
		this.compressListener=listener;
	}
	
	
	
	/**
	 * {@hide}
	 */
	protected final void notifyCompressProgress(final int per){
		if(eventHandler!=null){
			Message msg = eventHandler.obtainMessage(320);
			msg.arg1=per;
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	/**
	 * {@hide}
	 */
	protected final void notifyCompressCompleted(){
		if(eventHandler!=null){
			Message msg = eventHandler.obtainMessage(321);
			// As with prepare completion, arg1 of 1 makes the handler report success to the
			// compress listener.
			msg.arg1=1;
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	public void setOnLanSongSDKStateChangedListener(OnLanSongSDKStateChangedListener listener){
		stateChangedListener=listener;
	}
	protected final void notifyStateChanged(final LSOStateType state) {
		if (eventHandler != null) {
			// The state is stored only when a handler exists, so with no Looper the field keeps
			// its old value.
			this.state = state;
			Message msg = eventHandler.obtainMessage(316);
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	

	public void setOnLanSongSDKPlayProgressListener(OnLanSongSDKPlayProgressListener listener) {
		synchronized (this) {
			this.playProgressListener = listener;	
		}
	}
	
	public void setOnLanSongSDKPlayCompletedListener(OnLanSongSDKPlayCompletedListener listener) {
		synchronized (this) {
			this.playCompletedListener=listener;
		}
	}
	
	
	
	
	public void setOnLanSongSDKExportCompletedListener(OnLanSongSDKExportCompletedListener listener){
		this.exportCompletedListener=listener; 
	}
	public void setOnLanSongSDKExportProgressListener(OnLanSongSDKExportProgressListener listener){
		this.exportProgressListener=listener;
	}
	public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener listener) {
		this.errorListener=listener;
	}
	
	public void setOnLSOVLogAssetChangedListener(
			OnLSOVLogAssetChangedListener listener) {
		assetChangedListener=listener;
	}
	
	/**
	 * 设置背景色.
	 * @param r  red
	 * @param g  green
	 * @param b  blue
	 * @param a  alpha
	 */
	public void setBackGroundColor(float r,float g,float b,float a){
		bgRed = r;
		bgGreen = g;
		bgBlue = b;
		bgAlpha = a;
	}
	/**
	 * {@hide}
	 */
	protected final void notifyAssetChanged(final int what, LSOVLogAsset ass) {
		if (eventHandler != null) {
			asset=ass;
			Message msg = eventHandler.obtainMessage(315);
			msg.arg1 = what;
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}

	
	
	
	
	
	
	
	
	/**
	 * 通知播放进度
	 * {@hide}
	 */
	protected final void notifyProgress(long present_timeus){
		if (eventHandler != null) {
			this.position=present_timeus;
			
			// A Message carries only two ints, so the 64-bit time is split into high and low
			// words. For 3,000,000,000 us, arg1 is 0 and arg2 wraps to -1,294,967,296; the
			// handler's mask turns that back into 3,000,000,000.
			int arg1=(int) (present_timeus >> 32);
			int arg2=(int) (present_timeus);
			Message msg = eventHandler.obtainMessage(304,arg1,arg2);
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w("event handler is null. send message error.");
		}
	}
	
	/**
	 * {@hide}
	 */
	protected final void notifyFrameUpdated(long present_timeus){
		if (eventHandler != null) {
			this.position=present_timeus;
			// Clamped so a frame time past the end cannot push the stored position beyond
			// duration.
			if(present_timeus>duration){
				position=duration;
			}
			Message msg = eventHandler.obtainMessage(309);
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	
	/**
	 * {@hide}
	 */
	protected final void notifyPlayCompleted(){
		if(eventHandler!=null){
			Message msg=eventHandler.obtainMessage(305);
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}	
	}
	
	
	/**
	 * {@hide}
	 */
	//保护方法，请勿随意调用
	protected final void updateExportPosition(long present_timeus){
		if (eventHandler != null) {
			this.position=present_timeus;
			
			this.position=present_timeus;
		
			// The clamp keeps the percentage built from position at or below 100 even before
			// notifyExportProgress applies its own cap.
			if(present_timeus>duration){
				position=duration;
			}
			// Message 306 makes the handler call notifyExportProgress on the Looper thread, which
			// reads the position stored above.
			Message msg = eventHandler.obtainMessage(306);
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	
	protected final void notifyExportCompleted(final String savePath){
		if (eventHandler != null) {
			// The path travels through this field, not the message, and is read when 307 is
			// dispatched.
			this.outputPath=savePath;
			Message msg = eventHandler.obtainMessage(307);
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	//lansongsdk中有其他报错时.
	protected final void postError(final int what) {
		if (eventHandler != null) {
			// Posting 308 routes the error through the handler, so notifyError, which calls the
			// listener directly, runs on the Looper thread.
			Message msg = eventHandler.obtainMessage(308);
			msg.arg1 = what;
			eventHandler.sendMessage(msg);
		}else{
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	
	
	
	/**
	 * 当合成进度有更新,需要的时候调用；
	 * {@hide}
	 */	
	protected final void notifyExportProgress() {
		// Runs on whatever thread calls it; through updateExportPosition that is the Looper
		// thread. Example: position 2,500,000 with duration 10,000,000 gives 25 percent.
		if (exportProgressListener != null) {
			// The zero is replaced in the field itself, so later progress reports also divide by
			// 1,000,000.
			if (duration == 0) {
				duration = 1000000;// 获取合成总时间是0.
				LSOLog.e("json error. total Duration is zero");
			}
			int per=(int) (position * 100 / duration);
			if(per>100){
				per=100;
			}
			exportProgressListener.onLanSongSDKExportProgress(position,per);
		}
	}
	
	protected final void notifyError(final int what) {
		if (errorListener != null) {
			errorListener.onLanSongSDKError(what);
		}
	}
	
	@Override
	public void release() {
	}

	/**
	 * Stops the delivery of queued and later callbacks.
	 */
	public void cancel() {
		// Queued messages are not removed; the handler tests the flag as each one is dispatched
		// and returns early.
		running.set(false);
	}
}
