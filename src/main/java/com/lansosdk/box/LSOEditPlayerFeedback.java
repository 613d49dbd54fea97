/*
 * Collects playback, export, asset-loading, layer selection, touch and state events from the
 * editing engine and hands them to user listeners on a Looper thread chosen at construction. Most
 * notify methods store their data in shared fields (time, layer, touch values, export path, state)
 * and post a bare numbered message to an EditPlayerFeedbackHandler, and a deliver method later
 * reads those fields back. A few pass values in arg1, arg2 or obj instead. Because the fields are
 * shared, a newer notify before delivery replaces the older value. durationUs is the divisor
 * behind every percent reported.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.List;

public class LSOEditPlayerFeedback extends LSOObject {
	
	/**
	 * Last layer given to a selection or touch notify; each delivered selection or touch event
	 * reports the layer stored at delivery time.
	 */
	LSOLayer layer;
	
	private Looper looper;
	private EditPlayerFeedbackHandler handler;
	
	/**
	 * Canvas colour components set by setBackGroundColor; this class only stores them.
	 */
	protected float backgroundRed=0.0f;
    protected float backgroundGreen=0.0f;
    protected float backgroundBlue=0.0f;
    protected float backgroundAlpha=0.0f;
    
    OnLanSongSDKStateChangedListener stateChangedListener;
    OnLanSongSDKPlayProgressListener playProgressListener =null;
    OnLanSongSDKPlayCompletedListener playCompletedListener =null;
    OnLanSongSDKExportCompletedListener exportCompletedListener =null;
    private OnLanSongSDKErrorListener errorListener =null;
    private OnLanSongSDKExportProgressListener exportProgressListener =null;
    OnLanSongSDKUserSelectedLayerListener userSelectedLayerListener=null;
    OnLanSongSDKLayerTouchEventListener layerTouchEventListener;
  
    OnLanSongSDKTimeChangedListener timeChangedListener=null;
    
	OnLanSongSDKDurationChangedListener durationChangedListener;
	OnAddAssetProgressListener addAssetProgressListener = null;
	OnLanSongSDKAddEffectCompletedListener addEffectCompletedListener;
	
    private OnLanSongSDKBeforeRenderFrameListener beforeRenderFrameListener=null;
    private OnTakePictureListener takePictureListener=null;
    
    String exportPath;
    List<LSOLayer> layers;
    
    /**
     * Written by setCurrentTime, notifyTimeSeek and notifyTimeChanged and read by the three
     * progress deliver methods; the seek and change paths clamp it to durationUs, setCurrentTime
     * does not.
     */
    long currentTimeUs;
	/**
	 * Passed as the third argument of onAddAssetProgress.
	 */
	int addAssetCount;

	float touchX;
	float touchY;
	/**
	 * Scale defaults to 1.0 so a touch-scale delivery before any scale notify reports no change.
	 */
	float scaleX = 1.0f;
	float scaleY = 1.0f;
	float rotation;
	
	/**
	 * Starts at one second so percent progress never divides by zero before setDurationUs is
	 * called.
	 */
	long durationUs = 1_000_000;
	LSOStateType state = LSOStateType.PAUSE;
	
	public LSOEditPlayerFeedback() {
		
		if ((looper = Looper.myLooper()) != null) {
		    handler = new EditPlayerFeedbackHandler(this, this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			handler = new EditPlayerFeedbackHandler(this, this, looper);
		} else {
		    LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
		    handler = null;
		}
		// A static field, so it holds the Looper of the most recently constructed instance, null
		// if none was found.
		ReverseEventDispatcher.looper=looper;
	}
	
	@Override
	public void release() {
	}
	
	/**
	 * 设置编辑的总时长(单位微秒);会影响播放, 时间改变等回调回来的进度;
	 * 默认是1秒;
	 */
	public void setDurationUs(long durationUs) {
		// Not checked here; a zero value is replaced with 1_000_000 by the progress deliver
		// methods when they next run.
		this.durationUs = durationUs;
	}
	
	public void setOnTakePictureListener(OnTakePictureListener listener){
    	this.takePictureListener=listener;
    }
	
	final protected void deliverTakePicture(Bitmap bmp){
		// Runs the listener directly on the calling thread, without the handler.
		if(this.takePictureListener!=null){
			takePictureListener.onTakePicture(bmp);
		}
	}
	
	final protected void sendFrame(int width , int height ,ByteBuffer buffer){
		if(handler!=null){
			// Width, height and buffer travel in arg1, arg2 and obj; nothing is logged when the
			// handler is null.
			Message msg=handler.obtainMessage(322,width,height,buffer);
			handler.sendMessage(msg);
		}
	}
	
	
	 /*监听播放的状态, 返回给用户;
	    * @param listener 监听器;*/
	 public void setOnLanSongSDKStateChangedListener(OnLanSongSDKStateChangedListener listener){
	    	this.stateChangedListener=listener;
	 }
	 
	 final protected void notifyStateChanged(LSOStateType state) {
		 if (handler != null) {
			// The state is stored before posting so deliverStateChanged, which reads the field,
			// reports it.
			this.state = state;
			Message msg = handler.obtainMessage(321);
			handler.sendMessage(msg);
		} else {
			LSOLog.w(" event handler is null. send message error.");
		}
	}
	    
	    /**在渲染每一帧画面前,回调这个listener.我们这里回调微妙显示时间.<br>
	     * @param listener 监听器;
	     */
	    public void setOnLanSongBeforeRenderFrameListener( OnLanSongSDKBeforeRenderFrameListener listener){
	    	this.beforeRenderFrameListener=listener;
	    }
	    
	    public void sendBeforeRenderFrame(long renderUs ){
	    	// Called synchronously on the caller's thread, so the render call waits until the
	    	// listener returns.
	    	if(this.beforeRenderFrameListener!=null){
	    	  beforeRenderFrameListener.onBeforeRenderFrame(renderUs);
	    	}
	    }
	    
	    /**添加特效完成的监听;
	     * @param listener 监听器;
	     */
	    public void setOnLanSongSDKAddEffectCompletedListener(OnLanSongSDKAddEffectCompletedListener listener){
	    	addEffectCompletedListener=listener;
	    }
	 
	    /*修改编辑容器总时长的监听;
	     * @param listener 监听器;*/
		 public void setOnCompDurationChangedListener(OnLanSongSDKDurationChangedListener listener){
		    	// Locks on this, the same monitor notifyLayersChanged and deliverAddAssetCompleted
		    	// use.
		    	synchronized (this) {
		    		durationChangedListener=listener;
				}
		 }
		 /*添加素材的进度回调;
		  * @param listener 监听器;
		  * */
		 public void setOnAddVideoProgressListener(OnAddAssetProgressListener listener){
		    synchronized (this) {
		    	addAssetProgressListener=listener;
			}
		 }
	    
	 
	    /*设置播放中,当前的进度listener
	     * @param listener 监听器;*/
	    public void setOnPlayProgressListener(OnLanSongSDKPlayProgressListener listener){
    		synchronized (this) {
    			playProgressListener=listener;
			}
		}
	    
	    /**添加时间进度改变的listener;
	     * @param listener 监听器;
	     */
	    public void setOnTimeChangedListener(OnLanSongSDKTimeChangedListener listener){
	    	 synchronized (this) {
	    	    timeChangedListener=listener;
	         }
	    }
	    /*设置播放完成后的监听
	     * @param listener 监听器;*/
	    public void setOnPlayCompletedListener(OnLanSongSDKPlayCompletedListener listener){
	    	synchronized (this) {
	    	   playCompletedListener=listener;
			}
	    }
	    /*设置导出完成后调用;用户可以在这里得到导出的视频保存的路径.
	     * @param listener 监听器;
	     * */
	    public void setOnExportCompletedListener(OnLanSongSDKExportCompletedListener listener){
	    	exportCompletedListener=listener;
	    }
	    
	    /*设置导出过程中的进度;
	     * @param listener 监听器;*/
	    public void setOnExportProgressListener(OnLanSongSDKExportProgressListener listener){
	    	exportProgressListener=listener;
	    }
	    
	    public void setOnErrorListener(OnLanSongSDKErrorListener listener){
	    	errorListener =listener;
	    }

	    /**当屏幕上的控件, 需要被用户选择时, 返回给调用者;
	     * @param listener 监听器;
	     */
	    public void setOnUserSelectedLayerListener(OnLanSongSDKUserSelectedLayerListener listener){
	    	this.userSelectedLayerListener=listener;
	    }
	    
	    public void setOnLayerTouchEventListener(OnLanSongSDKLayerTouchEventListener listener){
	    	this.layerTouchEventListener=listener;
	    }
	    /**设置画布底色, 一般使用默认黑色. 特殊应用除外;
	      * @param r red
	      * @param g green
	      * @param b blue
	      * @param a alpha
	      */
	    public void setBackGroundColor(float r,float g,float b,float a){
	    	 this.backgroundRed=r;
	    	 this.backgroundGreen=g;
	    	 this.backgroundBlue=b;
	    	 this.backgroundAlpha=a;
	    }
	    
	    final protected void notifyLayerSelected(LSOLayer layer,boolean isSelected){
	        if(handler!=null){
	        	this.layer=layer;
	        	Message msg=handler.obtainMessage(313);
	        	if(isSelected){
	        		// deliverLayerSelected turns true into onSelected(layer) and false into
	        		// onCancel().
	        		msg.arg1=1;
	        	}else{
	        		msg.arg1=0;
	        	}
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    final protected void notifyLayerTouchDown(LSOLayer layer){
	        if(handler!=null){
	        	this.layer=layer;
	        	Message msg=handler.obtainMessage(315);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    final protected void notifyLayerTouchMove(LSOLayer layer , float xPercent ,float yPercent){
	        if(handler!=null){
	        	this.layer=layer;
	        	// The values are stored as given and passed unchanged to onLayerTouchMove.
	        	this.touchX=xPercent;
	        	this.touchY=yPercent;
	        	Message msg=handler.obtainMessage(316);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    final protected void notifyLayerTouchScale(LSOLayer layer ,float sx ,float sy){
	        if(handler!=null){
	        	this.layer=layer;
	        	this.scaleX=sx;
	        	this.scaleY=sy;
	        	Message msg=handler.obtainMessage(317);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    final protected void notifyLayerTouchRotate(LSOLayer layer ,float angle){
	        if(handler!=null){
	        	this.layer=layer;
	        	this.rotation=angle;
	        	Message msg=handler.obtainMessage(318);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    /**
	     * Carries no layer; onLayerTouchUp takes no arguments.
	     */
	    final protected void notifyLayerTouchUp(){
	        if(handler!=null){
	        	Message msg=handler.obtainMessage(319);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    final protected void notifyAddEffectCompleted(){
	        if(handler!=null){
	        	Message msg=handler.obtainMessage(312);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	 
	    final protected void notifyAddAssetProgress(int current,int total,int count){
	    	// Stored before the handler check, so the count is kept even when nothing is posted.
	    	addAssetCount=count;
	        if(handler!=null){
	        	Message msg=handler.obtainMessage(302);
	        	msg.arg1=current;
	        	msg.arg2=total;
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	
	    final protected void notifyLayersChanged(List<LSOLayer>list){
	    	// Storing the list and posting happen under one lock; deliverAddAssetCompleted reads
	    	// the list under the same lock.
	    	synchronized (this) {
	    		this.layers=list;
		        if(handler!=null){
		        	Message msg=handler.obtainMessage(303);
		    		handler.sendMessage(msg);
		        }else{
		        	LSOLog.w(" event handler is null. send message error.");
		        }
			}
    	
	    }
	    
	    final protected void notifyDurationChanged(){
	        if(handler!=null){
	        	Message msg=handler.obtainMessage(314);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }	
	    }
	    
	    final protected void setCurrentTime(long us){
	        if(handler!=null){
	        	// No clamp here, unlike notifyTimeSeek and notifyTimeChanged.
	        	this.currentTimeUs=us;
	        	Message msg=handler.obtainMessage(304);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w("event handler is null. send message error.");
	        }
	    }
	    
	    final protected void notifyTimeSeek(long us){
	        if(handler!=null){
	        	this.currentTimeUs=us;
	        	// Clamping keeps progress at or below 100: with durationUs 5_000_000 and us
	        	// 5_200_000, the stored time becomes 5_000_000.
	        	if(this.currentTimeUs>durationUs){
	        		this.currentTimeUs=durationUs;
	        	}
	        	Message msg=handler.obtainMessage(309);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    final protected void notifyPlayTick(){
	        if(handler!=null){
	        	// A bare tick: the message carries no time or data.
	        	Message msg=handler.obtainMessage(305);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    final protected void notifyTimeChanged(long us){
	        if(handler!=null){
	        	this.currentTimeUs=us;
	        	this.currentTimeUs=us;
	        	if(this.currentTimeUs>durationUs){
	        		this.currentTimeUs=durationUs;
	        	}
	        	Message msg=handler.obtainMessage(306);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    final protected void notifyExportCompleted(String path){
	        if(handler!=null){
	        	// Stored for deliverExportCompleted, which passes it to the listener.
	        	this.exportPath=path;
	        	Message msg=handler.obtainMessage(307);
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    
	    final protected void notifyError(int errorCode){
	        if(handler!=null){
	        	Message msg=handler.obtainMessage(308);
	        	msg.arg1=errorCode;
	    		handler.sendMessage(msg);
	        }else{
	        	LSOLog.w(" event handler is null. send message error.");
	        }
	    }
	    
	    
	    final protected void deliverExportProgress(){
	    	if(this.exportProgressListener!=null){ 
	    		// Guards the long division below, which would throw on zero; the replacement value
	    		// stays in durationUs.
	    		if(durationUs==0){
	    			durationUs=1_000_000;
	    			LSOLog.e("json error. total Duration is zero");
	    		}
	    		// Integer percent: currentTimeUs 2_500_000 over durationUs 10_000_000 gives 25;
	    		// values past the end are cut to 100.
	    		int progress= (int)(currentTimeUs*100/durationUs);
	    		if(progress > 100 ){
	    			progress=100;
	    		}
	            exportProgressListener.onLanSongSDKExportProgress(currentTimeUs,progress);
	        }
	    }
		
	    final protected void deliverError(int errorId){
	    	if(this.errorListener!=null){
	    		this.errorListener.onLanSongSDKError(errorId);
	        }
	    }

	/**
	 * Returns a vertically mirrored copy of the same size in ARGB_8888; the input bitmap is left
	 * as it is.
	 */
	public static Bitmap convert(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final Bitmap newbmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas cv = new Canvas(newbmp);
		final Matrix m = new Matrix();
		m.postScale(1, -1); // 镜像垂直翻转
		// The mirrored intermediate is drawn over the full area of the new bitmap, which is what
		// the method returns.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
		cv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), null);
		return newbmp;
	}
	
	    final void deliverAddAssetProgress(int current,int total){
	    	if(addAssetProgressListener!=null){
	    		addAssetProgressListener.onAddAssetProgress(current,total,addAssetCount);
	    	}
	    }
	    
	    final void deliverAddAssetCompleted(){
	    	synchronized (this) {
	    		if(addAssetProgressListener!=null){
	    			// Success is reported as layers != null; a missing listener is only logged.
	    			addAssetProgressListener.onAddAssetCompleted(layers,layers!=null);
	    		}else{
	    			LSOLog.e("doAddVideoCompleted error. listener is null");
	    		}
	    	}
	    }
	    
	    final void deliverPlayProgress(){
	    	if(playProgressListener!=null){
	    		// Same zero guard and capped integer percent as in deliverExportProgress.
	    		if(durationUs==0){
	    			durationUs=1_000_000;
	    			LSOLog.e("json error. total Duration is zero");
	    		}
	    		int progress= (int)(currentTimeUs*100/durationUs);
	    		if(progress > 100 ){
	    			progress=100;
	    		}
	    		playProgressListener.onLanSongSDKPlayProgress(currentTimeUs,progress);
	    	}
	    }
	    
	    final void deliverTimeChanged(){
	    	if(timeChangedListener!=null){
	    		// Same zero guard and capped integer percent as in deliverExportProgress.
	    		if(durationUs==0){
	    			durationUs=1_000_000;
	    			LSOLog.e("json error. total Duration is zero");
	    		}
	    		int progress= (int)(currentTimeUs*100/durationUs);
	    		if(progress > 100 ){
	    			progress=100;
	    		}
	    		timeChangedListener.onLanSongSDKTimeChanged(currentTimeUs,progress);
	    	}
	    }
	    
	    final void deliverPlayCompleted(){
	    	if(playCompletedListener!=null){
	    		playCompletedListener.onLanSongSDKPlayCompleted();
	    	}
	    }
	    
	    final void deliverExportCompleted(){
	    	if(exportCompletedListener!=null){
	    		exportCompletedListener.onLanSongSDKExportCompleted(exportPath);
	    	}
	    }
	    
	    final void deliverAddEffectCompleted(){
	    	if(addEffectCompletedListener!=null){
	    		addEffectCompletedListener.onAddEffectCompleted();
	    	}
	    }
	    
	    final void deliverLayerSelected(boolean isSelected){
	    	if(userSelectedLayerListener!=null){
	    		// isSelected comes from arg1 set in notifyLayerSelected: 1 selects, 0 cancels.
	    		if(isSelected){
	    			userSelectedLayerListener.onSelected(layer);
	    			return;
	    		}
	    		userSelectedLayerListener.onCancel();
	    	}
	    }
	    
	    final void deliverDurationChanged(){
	    	if(durationChangedListener!=null){
	    		// Reports durationUs as it is at delivery; notifyDurationChanged itself carries no
	    		// value.
	    		durationChangedListener.onDurationChanged(durationUs);
	    	}
	    }
	    
	    final void deliverLayerTouchDown(){
	    	if(layerTouchEventListener!=null){
	    		layerTouchEventListener.onLayerTouchDown(layer);
	    	}
	    }
	    
	    final void deliverLayerTouchMove(){
	    	if(layerTouchEventListener!=null){
	    		layerTouchEventListener.onLayerTouchMove(layer,touchX,touchY);
	    	}
	    }
	    
	    final void deliverLayerTouchScale(){
	    	if(layerTouchEventListener!=null){
	    		layerTouchEventListener.onLayerTouchScale(layer,scaleX,scaleY);
	    	}
	    }
	    
	    final void deliverLayerTouchRotate(){
	    	if(layerTouchEventListener!=null){
	    		layerTouchEventListener.onLayerTouchRotate(layer,rotation);
	    	}
	    }
	    
	    final void deliverLayerTouchUp(){
	    	if(layerTouchEventListener!=null){
	    		layerTouchEventListener.onLayerTouchUp();
	    	}
	    }
	    
	    final void deliverStateChanged(){
	    	if(stateChangedListener!=null){
	    		// Passes the state field stored by notifyStateChanged.
	    		stateChangedListener.onLanSongSDKTimeChanged(state);
	    	}
	    }
}
