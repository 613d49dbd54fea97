/*
 * Passes progress and completion of a segmentation task from the thread doing the work to a
 * Handler on the thread that built the feedback object, or on the main Looper. notifyProgress
 * stores the time and step in fields and posts message 310, while notifyCompleted posts 311. When
 * a message runs, the handler gets the feedback object back from its weak reference and calls the
 * matching listener on the Looper thread. Listeners can be set at any time before the message is
 * handled, since they are read only at that point.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 分割处理功能的反馈类, 通过Handler把进度和完成消息发送到创建它的线程(没有Looper时发送到主线程).
 */
public class LSOSegmentProcessFeedBack extends LSOObject {
//----------------------------------------------------------------------------------------------    
    OnProgressListener progressListener;

    OnCompletedListener completedListener;

    /**
     * These values are written on the caller's thread and read later on the handler's thread, so
     * the listener sees whatever values are stored when message 310 is handled, not when it was
     * sent.
     */
    long progressPosition;
    int progressStep;

    private FeedBackHandler handler;
    private String segmentName;
    
    public LSOSegmentProcessFeedBack() {
        Looper looper;
        //首先看本线程是否有Looper
        if ((looper = Looper.myLooper()) != null) {
            // A handler bound to the constructing thread's Looper makes callbacks run on that same
            // thread.
            handler = new FeedBackHandler(this, this, looper);
        } else
        //再看主线程是否有Looper.
            if ((looper = Looper.getMainLooper()) != null) {
                handler = new FeedBackHandler(this, this, looper);
            } else {
                LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
                // With no handler, both notify methods only log a warning and no listener is ever
                // called.
                handler = null;
            }
    }
    
    public void setOnProgressListener(OnProgressListener lin) {      
        this.progressListener=lin;
    }
    protected final void notifyProgress(long time,int step) {
    	progressPosition=time;
    	progressStep=step;
        if (handler != null) {
            // 310: 进度消息
            Message msg = handler.obtainMessage(310);
            // handleMessage never reads arg1; sendOnProgress takes the step from progressStep
            // instead.
            msg.arg1 = step;
            handler.sendMessage(msg);
        } else {
            LSOLog.w(" event handler is null. send message error.");
        }
    }

    public void setOnCompletedListener(OnCompletedListener lins) {
       this.completedListener=lins;
    }
    protected final void notifyCompleted() {
    	segmentName=null;
        if (handler != null) {
            // 311: 完成消息
            Message msg = handler.obtainMessage(311);  
            handler.sendMessage(msg);
        } else {
            LSOLog.w(" event handler is null. send message error.");
        }
    }
    
	@Override
	public void release() {

	}

    /** 由Handler在目标线程中调用, 回调进度监听. */
    static void sendOnProgress(LSOSegmentProcessFeedBack back) {
        if (back.progressListener != null) {
            back.progressListener.onProgress(back.progressPosition, back.progressStep);
        }
    }

    /** 由Handler在目标线程中调用, 回调完成监听. */
    static void sendOnCompleted(LSOSegmentProcessFeedBack back) {
        if (back.completedListener != null) {
            // The completed listener always receives null as its argument.
            back.completedListener.onCompleted(null);
        }
    }

    /**
     * Routes 310 (progress) and 311 (completed) to the weakly held feedback. Nested, because a
     * file FeedBackHandler.java would clash with FeedbackHandler.java on case-insensitive disks.
     */
    static final class FeedBackHandler extends Handler {
        private LSOSegmentProcessFeedBack feedBack;
        private final WeakReference<LSOSegmentProcessFeedBack> feedBackRef;

        FeedBackHandler(LSOSegmentProcessFeedBack o, LSOSegmentProcessFeedBack obj, Looper looper) {
            super(looper);
            this.feedBack = o;
            this.feedBackRef = new WeakReference<>(obj);
        }

        @Override
        public final void handleMessage(Message message) {
            // Once the feedback object has been garbage collected, the message is dropped and an
            // error is logged.
            LSOSegmentProcessFeedBack back = this.feedBackRef.get();
            if (back == null) {
                LSOLog.e(" unhandled events. error");
                return;
            }
            switch (message.what) {
                case 310:
                    sendOnProgress(back);
                    return;
                case 311:
                    sendOnCompleted(back);
                    return;
                // Any message code other than 310 or 311 is silently ignored.
                default:
                    return;
            }
        }
    }
}
