/*
 * Relays recording progress, completion and error events from a worker to listeners on the thread
 * that created the instance. The send methods store a value in a field or in the message's arg1
 * and post a message code to a handler bound to the constructor's Looper, while deleteFiles,
 * notifyRecordCompleted and notifyError call their listeners directly. The recorded time and path
 * travel through shared fields rather than inside the message, so a later send can replace a value
 * before an earlier message is handled. The compress and play-progress setters lock on this
 * instance; the other setters do not.
 */
package com.lansosdk.box;

import android.os.Looper;
import android.os.Message;

/**
 * 合成类的回调监听中转站;
 */
public class LSOSegCompositionCallback extends LSOObject {

    private CompositionHandler eventHandler;
    /**
     * Fallback restored whenever a zero total is seen, so the progress division below never
     * divides by zero and listeners never receive a zero total.
     */
    long totalDuration=1000000;

    private OnLanSongSDKCompressListener compressListener;

    private OnLanSongSDKTimeChangedListener timeChangedListener = null;
    OnLanSongSDKPlayProgressListener playProgressListener=null;

    private OnLanSongSDKPlayCompletedListener playCompletedListener = null;

    //录制进度监听和完成监听
    OnRecordCompletedListener recordCompletedListener=null;
    private OnLanSongSDKErrorListener errorListener=null;
    private OnRecordProgressListener recordProgressListener = null;

    /** Recorded time of the last progress post and the path of the last completed post. */
    private long recordTimeUs = 0;
    private String recordPath = null;



    /**
     * Binds the handler to the calling thread's Looper, falling back to the main Looper; with
     * neither, eventHandler stays null and sendProgress, sendCompleted and sendError all return
     * without doing anything.
     */
    public LSOSegCompositionCallback() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new CompositionHandler(this,this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new CompositionHandler(this,this, looper);
        } else {
            eventHandler = null;
            LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
        }
    }





    public void setOnLanSongSDKCompressListener(OnLanSongSDKCompressListener l) {
        synchronized (this) {
            compressListener = l;
        }
    }

    public void setOnLanSongSDKPlayProgressListener(OnLanSongSDKPlayProgressListener l) {
        synchronized (this) {
            playProgressListener = l;
        }
    }

    public void setOnRecordCompletedListener(OnRecordCompletedListener listener){
        recordCompletedListener=listener;
    }

    public void setOnRecordProgressListener(OnRecordProgressListener l) {
        recordProgressListener = l;
    }

    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener l) {
        errorListener = l;
    }

    /**
     * Reports the last time stored by sendProgress together with totalDuration to the record
     * progress listener; a zero total is reset to the default and logged first.
     */
    protected final void deleteFiles() {
        if (recordProgressListener != null) {
            if(totalDuration == 0){
                totalDuration=1000000;
                LSOLog.e("json error. total Duration is zero");
            }
            recordProgressListener.onRecordProgress(recordTimeUs,totalDuration);
        }
    }



    protected final void notifyError(int error) {
        if (errorListener != null) {
                errorListener.onLanSongSDKError(error);
        }
    }

    @Override
    public void release() {

    }

    /**
     * The numerator is 0, so the percent is 0 for any positive total, e.g. 0/1000000 = 0; it is
     * still capped at 100, and the position passed is also 0.
     */
    void notifyPlayProgress() {
        if (playProgressListener != null) {
            if(totalDuration == 0){
                totalDuration=1000000;
                LSOLog.e("json error. total Duration is zero");
            }
            //百分比最大为100
            int percent=(int)(0L/totalDuration);
            if(percent>100){
                percent=100;
            }
            playProgressListener.onLanSongSDKPlayProgress(0,percent);
        }
    }

    static void notifyTimeChanged() {

    }

    static void notifyPlayCompleted() {

    }

    /**
     * Passes the path stored by sendCompleted, or null if none has been stored yet.
     */
    void notifyRecordCompleted() {
        if (recordCompletedListener != null) {
            recordCompletedListener.onRecordCompleted(recordPath);
        }
    }

    /**
     * Posts the recorded time (us) to the creating thread, which calls deleteFiles (code 306).
     */
    protected final void sendProgress(long timeUs) {
        if (eventHandler != null) {
            // Set before posting so the handler side can read it; a second call before the message
            // is handled replaces the value, so intermediate times can be skipped.
            recordTimeUs = timeUs;
            eventHandler.sendMessage(eventHandler.obtainMessage(306));
        }
    }

    /**
     * Posts the path of the finished recording (code 307).
     */
    protected final void sendCompleted(String path) {
        if (eventHandler != null) {
            // Same shared-field pattern as the recorded time: only the latest path survives if two
            // posts are pending.
            recordPath = path;
            eventHandler.sendMessage(eventHandler.obtainMessage(307));
        }
    }

    /**
     * Posts an error code (code 308, the code in arg1).
     */
    protected final void sendError(int error) {
        if (eventHandler != null) {
            Message msg = eventHandler.obtainMessage(308);
            // The error code travels inside the message itself, so unlike the time and path,
            // several pending errors do not overwrite each other.
            msg.arg1 = error;
            eventHandler.sendMessage(msg);
        }
    }


}
