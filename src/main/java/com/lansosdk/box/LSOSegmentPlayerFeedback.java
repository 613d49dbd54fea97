/*
 * Holds a player's listeners and background colour and moves worker-side events onto the thread of
 * the constructor's Looper. The protected send and notify methods post message codes to a
 * FeedbackHandler, and the package-private dispatch methods call the matching listeners. Progress
 * and export path do not fit in arg1, so they are stored in fields before posting, and a newer
 * call replaces an older pending value. notifyExportProgress and notifyError skip the handler and
 * call their listeners on the caller's thread. The constructor also gives its Looper to
 * ReverseEventDispatcher.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;

/**
 * 回调监听中转, 通过Handler把事件发送到Looper所在的线程.
 */
public class LSOSegmentPlayerFeedback extends LSOObject {

    private FeedbackHandler eventHandler;
    /**
     * Kept after construction so it can be shared with ReverseEventDispatcher; null only when
     * neither Looper exists.
     */
    private Looper looper;


    OnPrepareListener  prepareListener;

    protected final void setPrepareListener(OnPrepareListener listener){
        prepareListener=listener;
    }

    /**
     * Posts code 324 with arg1 set to 1; like the other posts here, it only logs a warning when no
     * handler exists.
     */
    protected final void deleteFiles() {
        if (eventHandler != null) {
            Message m = eventHandler.obtainMessage(324);
            m.arg1 = 1;
            eventHandler.sendMessage(m);
        }else{
            LSOLog.w(" event handler is null. send message error.");
        }
    }
    OnLanSongSDKExportCompletedListener  exportCompletedListener=null;
    OnAddPathListener addPathListener;
    private OnLanSongSDKUserSelectedLayerListener userSelectedLayerListener = null;

    private OnLanSongSDKLayerTouchEventListener layerTouchEventListener;

    //背景颜色
    protected float backgroundRed = 0;
    protected float backgroundGreen = 0;
    protected float backgroundBlue = 0;
    protected float backgroundAlpha = 0;
    private OnLanSongSDKExportProgressListener exportProgressListener=null;
    private OnLanSongSDKErrorListener errorListener=null;
    public void setOnExportCompletedListener(OnLanSongSDKExportCompletedListener l) {
        exportCompletedListener=l;
    }

    public void setOnExportProgressListener(OnLanSongSDKExportProgressListener l) {
        exportProgressListener =l;
    }

    public void setOnErrorListener(OnLanSongSDKErrorListener l) {
        errorListener=l;
    }

    public void setOnUserSelectedLayerListener(OnLanSongSDKUserSelectedLayerListener listener)
    {
        userSelectedLayerListener=listener;
    }

    public void setOnLayerTouchEventListener(OnLanSongSDKLayerTouchEventListener listener){
        layerTouchEventListener=listener;
    }

    /**
     * 设置画板的背景颜色
     *
     * @param r 红色
     * @param g 绿色
     * @param b 蓝色
     * @param a 透明度
     */
    public void setBackGroundColor(float r, float g, float b, float a) {
        backgroundRed = r;
        backgroundGreen = g;
        backgroundBlue = b;
        backgroundAlpha = a;
    }

    protected final void setAddPathListener(OnAddPathListener listener){
        addPathListener=listener;
    }

    protected final  void sendPercent() {
        if (eventHandler != null) {
            Message m = eventHandler.obtainMessage(325);
            // arg1 is fixed at 10 on every call, unlike notifyPercent, which carries the caller's
            // value under code 306.
            m.arg1 = 10;
            eventHandler.sendMessage(m);
        }else{
            LSOLog.w(" event handler is null. send message error.");
        }
    }
    protected final  void  sendSuccess(boolean success) {
        if (eventHandler != null) {
            Message m = eventHandler.obtainMessage(326);
            // The boolean is encoded in arg1 as 1 for true and 0 for false.
            m.arg1 = success ? 1 : 0;
            eventHandler.sendMessage(m);
        }else{
            LSOLog.w(" event handler is null. send message error.");
        }
    }

    OnSegmentProgressListener segmentProgressListener;

    public void setOnSegmentProgressListener(OnSegmentProgressListener listener){
        segmentProgressListener=listener;
    }

    /**
     * Written by notifyProgress on the calling thread and read later by dispatchSegmentProgress;
     * only the latest value survives.
     */
    long progress;

    protected final void notifyProgress(long progress){
        if (eventHandler != null) {
            this.progress = progress;
            Message m = eventHandler.obtainMessage(327);
            eventHandler.sendMessage(m);
        }else{
            LSOLog.w(" event handler is null. send message error.");
        }
    }
    protected final void notifyPercent(int percent) {
        if (eventHandler != null) {
            Message m = eventHandler.obtainMessage(306);
            m.arg1 = percent;
            eventHandler.sendMessage(m);
        }else{
            LSOLog.w(" event handler is null. send message error.");
        }
    }

    protected final void notifyExportProgress(int progress){
        if (exportProgressListener != null) {
            // The same value fills both arguments, and the call runs on the caller's thread, not
            // through the handler.
            exportProgressListener.onLanSongSDKExportProgress(progress, progress);
        }
    }

    String exportPath;
    protected final void notifyExportCompleted(String path){
        if (eventHandler != null) {
            this.exportPath=path;
            Message m=eventHandler.obtainMessage(307);
            eventHandler.sendMessage(m);
        }else{
            LSOLog.w(" event handler is null. send message error.");
        }
    }

    protected final void notifyExportResult(int result){
        if (eventHandler != null) {
            // The result travels in arg1, so pending results do not overwrite each other.
            Message m = eventHandler.obtainMessage(308);
            m.arg1 = result;
            eventHandler.sendMessage(m);
        }else{
            LSOLog.w(" event handler is null. send message error.");
        }
    }


    protected final void notifyError(int error) {
        if (errorListener != null) {
                errorListener.onLanSongSDKError(error);
        }
    }

    /**
     * Tries the calling thread's Looper first, then the main Looper; each new instance overwrites
     * the static ReverseEventDispatcher.looper, with null if neither Looper exists.
     */
    public  LSOSegmentPlayerFeedback() {
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new FeedbackHandler(this,this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new FeedbackHandler(this,this, looper);
        } else {
            eventHandler = null;
            LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
        }

        ReverseEventDispatcher.looper = looper;
    }


    /**
     * Builds a vertically flipped copy: a -1 y scale flips the input into an intermediate bitmap,
     * which is drawn into a new ARGB_8888 bitmap of the same size; the input bitmap is not
     * modified.
     */
    public static Bitmap convert(Bitmap a) {
        int w = a.getWidth();
        int h = a.getHeight();
        Bitmap newb = Bitmap
                .createBitmap(a.getWidth(), a.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newb);
        Matrix m = new Matrix();
        m.postScale(1, -1);  //镜像垂直翻转
        Bitmap dstbmp = Bitmap.createBitmap(a, 0, 0, w, h, m, true);
        cv.drawBitmap(dstbmp, new Rect(0, 0, dstbmp.getWidth(), dstbmp
                .getHeight()), new Rect(0, 0, a.getWidth(), a.getHeight()), null);
        return newb;
    }


    @Override
    public void release() {

    }

    void dispatchExportCompleted() {
        if (exportCompletedListener != null) {
            exportCompletedListener.onLanSongSDKExportCompleted(exportPath);
        }
    }

    void dispatchPreparePercent(int percent) {
        if (prepareListener != null) {
            prepareListener.onPercent(percent);
        }
    }

    void dispatchPrepareSuccess(boolean success) {
        if (prepareListener != null) {
            prepareListener.onSuccess(success);
        }
    }

    void dispatchAddPathPercent(int percent) {
        if (addPathListener != null) {
            addPathListener.onPercent(percent);
        }
    }

    void dispatchAddPathSuccess(boolean success) {
        if (addPathListener != null) {
            // The listener's first argument is always null from this path.
            addPathListener.onSuccess(null, success);
        }
    }

    /**
     * Reports the value last stored by notifyProgress.
     */
    void dispatchSegmentProgress() {
        if (segmentProgressListener != null) {
            segmentProgressListener.onProgress(progress);
        }
    }


}
