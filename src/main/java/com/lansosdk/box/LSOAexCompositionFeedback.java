/*
 * Carries playback, export, compress and selection events from the threads that produce them to
 * the thread of a Looper chosen at construction: the caller's own looper, or the main one if the
 * caller has none. Each notify method first stores its payload in a shared field such as
 * currentPosition, selectedImage or exportPath, or in the message's arg fields, then posts a
 * numeric code. FeedbackHandler maps that code to a dispatch method, which reads the field and
 * calls the listener if one is set. The fields are read only when the message runs, so a later
 * notify can overwrite a value before an earlier message is handled.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.LSOAexText;

import java.lang.ref.WeakReference;

public  class LSOAexCompositionFeedback extends LSOObject{

    /**
     * Null only when no looper could be found; every notify checks it and logs a warning instead
     * of posting.
     */
    private FeedbackHandler handler;

    /** 动画总时长 */
    long totalDuration=1000000;
    /** 当前播放位置 */
    long currentPosition;
    /** 导出路径 */
    String exportPath ;

    /**
     * Shared by selection and image-change events; a null value makes dispatchImageSelected call
     * onCancel.
     */
    LSOAexImage selectedImage;
    LSOAexText selectedText;

    OnLanSongSDKCompressListener compressListener;
    OnAexImageSelectedListener imageSelectedListener;
    OnAexTextSelectedListener textSelectedListener;

    OnLSOAexImageChangedListener aexImageChangedListener = null;
    /**
     * 背景设置的颜色
     */
    protected float backgroundRed=0f, backgroundGreen=0f, backgroundBlue=0f,backgroundAlpha=1.0f ;

    OnLanSongSDKTimeChangedListener  timeChangedListener=null;
    OnLanSongSDKPlayProgressListener playProgressListener=null;
    OnLanSongSDKPlayCompletedListener playCompletedListener=null;
    OnLanSongSDKExportCompletedListener exportCompletedListener=null;
    private OnLanSongSDKErrorListener errorListener=null;
    private OnLanSongSDKExportProgressListener exportProgressListener=null;

    /**
     * 构造函数
     */
    public LSOAexCompositionFeedback(){

        Looper looper ;
        // Looper.myLooper() is null on a thread that never prepared a looper, such as a plain
        // worker thread, hence the fall back to the main looper.
        if ((looper = Looper.myLooper()) != null) {
            handler = new FeedbackHandler(this,this,looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler =new FeedbackHandler(this,this,looper);
        } else {
            LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
            handler = null;
        }
        // Sets a static field on ReverseEventDispatcher, so the last instance built decides its value for all
        // reverse dispatches.
        ReverseEventDispatcher.looper = looper;
    }

    /**
     * 设置-AEX元素图片的点击事件监听;
     */
    public void setOnAexImageSelectedListener(OnAexImageSelectedListener listener) {
        imageSelectedListener = listener;
    }

    /**
     * 设置-AEX文字的点击事件监听;
     */
    public void setOnAexTextSelectedListener(OnAexTextSelectedListener listener) {
        textSelectedListener = listener;
    }

    /**
     * 通知图片元素被点击.
     * @param selectedImage 触发动画元素
     */
    protected final void notifyImageSelected(LSOAexImage selectedImage) {

        if (handler != null) {
            // The field is set before the message is posted, so passing null here ends in the
            // listener's onCancel rather than onSelected.
            this.selectedImage=selectedImage;
            // obtainMessage takes a pooled Message with what set to 313, which the handler routes
            // to dispatchImageSelected.
            Message msg = handler.obtainMessage(313);
            handler.sendMessage(msg);
        } else
            LSOLog.w(" event handler is null. send message error.");
    }

    /**
     * 通知-文字元素被点击
     * @param selectedText 文字动画对象
     */
    protected final void notifyTextSelected(LSOAexText selectedText) {

        if (handler != null) {
            // As with images, passing null leads to onCancel on the text listener.
            this.selectedText=selectedText;
            Message msg = handler.obtainMessage(314);
            handler.sendMessage(msg);
        } else
            LSOLog.w(" event handler is null. send message error.");
    }

    /**
     * 设置压缩的监听事件;
     *
     * @param listener 回调监听
     */
    public void setOnLanSongSDKCompressListener(OnLanSongSDKCompressListener listener) {
        synchronized (this) {
            compressListener = listener;
        }
    }

    /**
     * 设置一个播放进度的监听回调.
     *
     * @see #setOnLanSongSDKTimeChangedListener
     * @param listener 回调监听
     */
    public void setOnLanSongSDKPlayProgressListener(OnLanSongSDKPlayProgressListener listener) {
        synchronized (this) {
            this.playProgressListener = listener;
        }
    }

    /**
     * 动画开始播放后,回调播放时间.
     */
    public void setOnLanSongSDKTimeChangedListener(OnLanSongSDKTimeChangedListener listener) {
        synchronized (this) {
            this.timeChangedListener= listener;
        }
    }

    /**
     * 动画播放完成时的监听事件.
     */
    public void setOnLanSongSDKPlayCompletedListener(OnLanSongSDKPlayCompletedListener listener) {
        synchronized (this) {
            this.playCompletedListener = listener;
        }
    }

    /**
     * 设置视频导出完成时的监听
     *
     * **/
    public void setOnLanSongSDKExportCompletedListener(OnLanSongSDKExportCompletedListener listener) {
        this.exportCompletedListener=listener;
    }

    /***
     * 设置进度回调的监听
     * @param listener 回调监听
     */
    public void setOnLanSongSDKExportProgressListener(OnLanSongSDKExportProgressListener listener) {
        this.exportProgressListener=listener;
    }

    /***
     * 错误信息在这里回调
     * @param listener  回调监听
     */
    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener listener) {
        this.errorListener=listener;
    }

    /**
     * 设置 动画图层 替换媒体事件;在该接口中得到图层index和对应的图片.
     */
    public  void setOnAexImageChangedListener(OnLSOAexImageChangedListener listener) {
        aexImageChangedListener=listener;
    }

    /**
     * 设置动画的背景颜色及透明度
     */
    public void setBackGroundColor(float r, float g, float b,float a){
        this.backgroundRed=r;
        this.backgroundGreen=g;
        this.backgroundBlue=b;
        this.backgroundAlpha=a;
    }


    /**
     * 动画引擎准备完成
     */
    protected final void notifyAexReady(){
        if (handler != null) {
            Message msg = handler.obtainMessage(311);
            handler.sendMessage(msg);
        } else
            LSOLog.w(" event handler is null. send message error.");

    }

    protected final void notifyAexImageChanged(int renderIndex ,LSOAexImage changedTexture){
        if (handler != null) {
            // Writes the same field as notifyImageSelected, so whichever of the two ran last is
            // what a still-pending message of either kind delivers.
            this.selectedImage=changedTexture;
            Message msg = handler.obtainMessage(315);
            // The render index travels in arg1 because it belongs to this one message, unlike the
            // shared image field.
            msg.arg1=renderIndex;
            handler.sendMessage(msg);
        } else
            LSOLog.w(" event handler is null. send message error.");
    }

    /**
     * 动画开始播放后,回调播放时间.
     */
    protected final void notifyPlayProgress(long newPlayPos){
        if (handler != null) {
            // The position is stored as given, with no clamp, and dispatchPlayProgress caps only
            // the percent, so the listener can receive a position above the total.
            this.currentPosition=newPlayPos;
            handler.sendMessage(handler.obtainMessage(304));
        } else
            LSOLog.w("event handler is null. send message error.");
    }

    /**
     * 动画开始播放后,回调播放时间, 单位是微秒; 超过总时长时按总时长.
     */
    protected final void notifyTimeChanged(long newPlayPos){
        if (handler != null) {
            this.currentPosition=newPlayPos;
            // Clamps in place: with a total of 1000000, a position of 1200000 is delivered as
            // 1000000, with a percent of 100.
            if(currentPosition>totalDuration)
                currentPosition=totalDuration;

            handler.sendMessage(handler.obtainMessage(309));
        } else
            LSOLog.w(" event handler is null. send message error.");
    }

    /**
     * 动画播放完成时的回调
     */
    protected final void notifyPlayCompleted(){
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(305));
        } else
            LSOLog.w(" event handler is null. send message error.");
    }

    /**
     * 跳转结束的通知.
     */
    protected final void notifySeekPosition(long newPlayPos){
        if (handler != null) {
            this.currentPosition=newPlayPos;

            this.currentPosition=newPlayPos;
            if(currentPosition>totalDuration)
                currentPosition=totalDuration;

            // Code 306 is handled by dispatchExportProgress, so a seek reaches the export progress
            // listener with the clamped position.
            handler.sendMessage(handler.obtainMessage(306));
        } else
            LSOLog.w(" event handler is null. send message error.");
    }


    /**
     * 导出完成的回调．
     */
    protected final void notifyExportCompleted(String aexPath){
        if (handler != null) {
            // dispatchExportCompleted passes whatever exportPath holds when the message runs,
            // which is null if no path has been stored yet.
            exportPath=aexPath;
            Message msg = handler.obtainMessage(307);
            handler.sendMessage(msg);
        } else
            LSOLog.w(" event handler is null. send message error.");
    }

    /**
     * 压缩结果的通知．
     */
    protected final void notifyCompressed(int resultcode){
        if (handler != null) {
            Message msg = handler.obtainMessage(308);
            msg.arg1=resultcode;
            handler.sendMessage(msg);
        } else
            LSOLog.w(" event handler is null. send message error.");

    }

    /**
     * 分发进度回调
     */
    protected final void dispatchExportProgress(){
        if(exportProgressListener != null) {
            // totalDuration starts at 1000000 microseconds. A zero value would divide by zero
            // below, so it is reset to that default and the error is logged.
            if(totalDuration ==0){
                totalDuration =1000000;
                LSOLog.e("json error. total Duration is zero");

            }
            // Position times 100 over the total, cut to an int and capped at 100: 2500000 of
            // 10000000 gives 25, and 12000000 of 10000000 gives 120, which becomes 100.
            int percent=(int)(currentPosition*100/ totalDuration);
            if(percent>100) percent=100;

            exportProgressListener.onLanSongSDKExportProgress(currentPosition , percent);
        }
    }

    /**
     * 向上抛出错误信息
     */
    protected final void dispatchError(int type){
        // Unlike the notify methods, this calls the listener directly on the calling thread, with
        // no handler in between.
        if(errorListener !=null){
            errorListener.onLanSongSDKError(type);
        }
    }

    @Override
    public void release() {
    }

    void dispatchPlayProgress(){
        if(playProgressListener != null) {
            if(totalDuration ==0){
                totalDuration =1000000;
                LSOLog.e("json error. total Duration is zero");
            }
            int percent=(int)(currentPosition*100/ totalDuration);
            // The cap keeps the percent at 100 even when an unclamped position from
            // notifyPlayProgress is above the total.
            if(percent>100) percent=100;

            playProgressListener.onLanSongSDKPlayProgress(currentPosition , percent);
        }
    }

    void dispatchTimeChanged(){
        if(timeChangedListener != null) {
            if(totalDuration ==0){
                totalDuration =1000000;
                LSOLog.e("json error. total Duration is zero");
            }
            // Same arithmetic as dispatchExportProgress; the position passed on is the one
            // notifyTimeChanged has already clamped.
            int percent=(int)(currentPosition*100/ totalDuration);
            if(percent>100) percent=100;

            timeChangedListener.onLanSongSDKTimeChanged(currentPosition , percent);
        }
    }

    void dispatchPlayCompleted(){
        if(playCompletedListener != null) {
            playCompletedListener.onLanSongSDKPlayCompleted();
        }
    }

    void dispatchExportCompleted(){
        if(exportCompletedListener != null) {
            exportCompletedListener.onLanSongSDKExportCompleted(exportPath);
        }
    }

    /**
     * Load progress of the template's images: the percent of the one loading now, and how many of
     * the total have started. The listener gets the counts.
     */
    protected final void reportProgress(int percent, int current, int total){
        if (handler != null) {
            Message msg = handler.obtainMessage(310);
            // Code 310 routes these counts to dispatchCompressProgress, so they reach the compress
            // listener's onCompressProgress with 0 as its third argument.
            msg.arg1 = current;
            msg.arg2 = total;
            handler.sendMessage(msg);
        } else
            LSOLog.w(" event handler is null. send message error.");
    }

    void dispatchCompressProgress(int current, int total){
        if(compressListener != null) {
            compressListener.onCompressProgress(current, total, 0);
        }
    }

    void dispatchCompressCompleted(){
        if(compressListener != null) {
            compressListener.onCompressCompleted();
        }
    }

    void dispatchAexImageChanged(int renderIndex){
        if(aexImageChangedListener != null) {
            // renderIndex comes from the message's arg1, while the image is read from the shared
            // field at the moment this runs.
            aexImageChangedListener.onAexPlayerAexImageChanged(renderIndex, selectedImage);
        }
    }

    /**
     * 有选中图片时回调选中, 否则回调取消.
     */
    void dispatchImageSelected(){
        if(imageSelectedListener != null) {
            if(selectedImage != null) {
                imageSelectedListener.onSelected(selectedImage);
                return;
            }
            imageSelectedListener.onCancel();
        }
    }

    /**
     * 有选中文字时回调选中, 否则回调取消.
     */
    void dispatchTextSelected(){
        if(textSelectedListener != null) {
            if(selectedText != null) {
                textSelectedListener.onSelected(selectedText);
                return;
            }
            textSelectedListener.onCancel();
        }
    }

    /**
     * Routes this feedback's messages to its dispatch methods on the looper's thread. Nested: the
     * top-level FeedbackHandler serves LSOSegmentPlayerFeedback with other codes.
     */
    static final class FeedbackHandler extends Handler {
        private LSOAexCompositionFeedback feedback;
        private final WeakReference<LSOAexCompositionFeedback> feedbackRef;

        /**
         * The constructor is called with this same feedback for both parameters.
         */
        FeedbackHandler(LSOAexCompositionFeedback o, LSOAexCompositionFeedback obj, Looper looper) {
            super(looper);
            this.feedback = o;
            this.feedbackRef = new WeakReference<>(obj);
        }

        @Override
        public final void handleMessage(Message message) {
            // If the weak reference has been cleared, the message is logged and dropped, and no
            // listener is called.
            LSOAexCompositionFeedback fb = this.feedbackRef.get();
            if (fb == null) {
                LSOLog.e(" unhandled events. error");
                return;
            }
            // Each case runs one dispatch method with no further check; codes without a case fall
            // to default and are ignored.
            switch (message.what) {
                case 304:
                    fb.dispatchPlayProgress();
                    return;
                case 305:
                    fb.dispatchPlayCompleted();
                    return;
                case 306:
                    fb.dispatchExportProgress();
                    return;
                case 307:
                    fb.dispatchExportCompleted();
                    return;
                case 308:
                    fb.dispatchCompressCompleted();
                    return;
                case 309:
                    fb.dispatchTimeChanged();
                    return;
                case 310:
                    fb.dispatchCompressProgress(message.arg1, message.arg2);
                    return;
                case 313:
                    fb.dispatchImageSelected();
                    return;
                case 314:
                    fb.dispatchTextSelected();
                    return;
                case 315:
                    fb.dispatchAexImageChanged(message.arg1);
                    return;
                default:
                    return;
            }
        }
    }
}
