/*
 * Holds the listeners and shared state for a running job and posts status messages to a Handler on
 * the creating thread's Looper, or else the main Looper. The send methods first store their value
 * in a field (progressTime, outputPath, renderTime) and then post a bare message code. The static
 * notify methods, notifyExportProgress and notifyRenderProgress read those fields and work out a
 * percentage against totalDuration. notifyProgress and notifyError instead call their listeners at
 * once on the caller's thread. release deletes every path collected in tempFiles.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * 通过Handler把运行中的状态(进度, 完成, 缓冲, 错误等)回调给外部监听.
 */
public class ListenerFeedback {

    /**
     * 临时文件路径, 在release时删除.
     */
    protected ArrayList<String> tempFiles = new ArrayList<String>();

    /**
     * Denominator for every percentage and must be non-zero; a zero throws ArithmeticException in
     * the long divisions below. The one exception is notifyProgressTime, which replaces a zero
     * with 1000000.
     */
    long totalDuration = 1000000;
    /**
     * Shared by sendProgressTime and sendExportTime. Messages carry no value, so if several sends
     * happen before any is handled, every notification reports the latest time.
     */
    long progressTime;
    String outputPath;

    private long renderTime;

    /**
     * Composition background colour, opaque black by default; setCompositionBackGroundColor stores
     * the values without clamping.
     */
    protected float bgRed = 0.0f;
    protected float bgGreen = 0.0f;
    protected float bgBlue = 0.0f;
    protected float bgAlpha = 1.0f;

    private OnAddAssetProgressListener addAssetListener;


    OnLanSongSDKProgressListener progressListener;
    OnLanSongSDKBufferingListener bufferingListener;
    OnLanSongSDKCompletedListener completedListener;

    private OnLanSongSDKErrorListener errorListener = null;
    private OnLanSongSDKThreadProgressListener threadProgressListener = null;
    private OnLanSongSDKExportProgressListener exportProgressListener = null;
    OnLanSongSDKPreviewBufferingListener previewBufferingListener = null;

    private OnLanSongSDKRenderProgressListener renderProgressListener = null;
    protected OnLanSongSDKThumbnailListener thumbnailListener = null;
    /**
     * Stays 0 until getThumbnailBitmapsAsynchronously accepts a positive count.
     */
    protected int thumbnailCount = 0;

    /**
     * Null only when no Looper was found; every send method then logs a warning and drops the
     * event.
     */
    private ListenerHandler handler;

    public ListenerFeedback() {
        Looper looper;
        // Prefers the constructing thread's Looper, falling back to the main Looper.
        if ((looper = Looper.myLooper()) != null) {
            handler = new ListenerHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new ListenerHandler(this, this, looper);
        } else {
            LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
            handler = null;
        }
    }

    public void setOnAddVideoProgressListener(OnAddAssetProgressListener l) {
        addAssetListener = l;
    }

    public void setOnLanSongSDKProgressListener(OnLanSongSDKProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setOnLanSongSDKBufferingListener(OnLanSongSDKBufferingListener l) {
        this.bufferingListener = l;
    }

    public void setOnLanSongSDKCompletedListener(OnLanSongSDKCompletedListener l) {
        this.completedListener = l;
    }

    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener l) {
        this.errorListener = l;
    }

    public void setOnLanSongSDKThreadProgressListener(OnLanSongSDKThreadProgressListener l) {
        threadProgressListener = l;
    }

    public void setOnLanSongSDKExportProgressListener(OnLanSongSDKExportProgressListener l) {
        this.exportProgressListener = l;
    }

    public void setOnLanSongSDKPreviewBufferingListener(OnLanSongSDKPreviewBufferingListener l) {
        this.previewBufferingListener = l;
    }

    public void setOnLanSongSDKRenderProgressListener(OnLanSongSDKRenderProgressListener l) {
        this.renderProgressListener = l;
    }

    /**
     * 数量大于0且监听不为空时才记录.
     */
    public void getThumbnailBitmapsAsynchronously(int count, OnLanSongSDKThumbnailListener l) {
        // Otherwise the call is ignored, and any earlier count and listener are kept.
        if (count > 0 && l != null) {
            thumbnailCount = count;
            thumbnailListener = l;

        }
    }

    public void setCompositionBackGroundColor(float red, float green, float blue, float alpha) {
        bgRed = red;
        bgGreen = green;
        bgBlue = blue;
        bgAlpha = alpha;
    }

    final protected void sendStatus(boolean changed) {
        if (handler != null) {
            // Message 306 carries the flag as arg1 (1 or 0).
            Message msg = handler.obtainMessage(306);
            msg.arg1 = changed ? 1 : 0;
            handler.sendMessage(msg);
        } else {
            LSOLog.w(" event handler is null. send messege error.");
        }
    }

    final protected void sendProgressTime(long time) {
        if (handler != null) {
            // Written before message 302 is posted, so whatever handles that message already sees
            // this time.
            progressTime = time;
            handler.sendMessage(handler.obtainMessage(302));
        } else {
            LSOLog.w(" event handler is null. send messege error.");
        }
    }

    final protected void sendOutputPath(String path) {
        if (handler != null) {
            outputPath = path;
            Message msg = handler.obtainMessage(304);
            handler.sendMessage(msg);
        } else {
            LSOLog.w(" event handler is null. send messege error.");
        }
    }

    /**
     * Message 312 carries the code in arg1.
     */
    final protected void sendEventCode(int eventCode) {
        if (handler != null) {
            Message msg = handler.obtainMessage(312);
            msg.arg1 = eventCode;
            handler.sendMessage(msg);
        } else {
            LSOLog.w(" event handler is null. send message error.");
        }
    }

    /**
     * Calls the listener directly on the calling thread, not through the handler. For example,
     * timeOut 250000 with the default total gives 25; values past the total are capped at 100, but
     * negative values are not raised to 0.
     */
    final protected void notifyProgress(long timeOut) {
        if (threadProgressListener != null) {
            int progress = (int) (timeOut * 100 / totalDuration);
            if (progress > 100) {
                progress = 100;
            }
            threadProgressListener.onLanSongSDKProgress(timeOut, progress);
        }
    }

    /**
     * Uses message 303 and the same progressTime field as sendProgressTime.
     */
    final protected void sendExportTime(long time) {
        if (handler != null) {
            progressTime = time;
            handler.sendMessage(handler.obtainMessage(303));
        } else {
            LSOLog.w(" event handler is null. send messege error.");
        }
    }

    /**
     * 发送渲染进度时间.
     *
     * @param time
     */
    final protected void sendRenderTime(long time) {
        if (handler != null) {
            // renderTime is read only by notifyRenderProgress in this class.
            this.renderTime = time;
            handler.sendMessage(handler.obtainMessage(313));
        } else {
            LSOLog.w(" event handler is null. send messege error.");
        }
    }

    final protected void sendPayload(EventPayload p) {
        if (handler != null) {
            // The payload travels as the message's obj, so unlike the other sends it needs no
            // shared field.
            handler.sendMessage(handler.obtainMessage(314, p));
        } else {
            LSOLog.w(" event handler is null. send messege error.");
        }
    }

    /**
     * Calls the error listener synchronously on the caller's thread; with no listener, the code is
     * dropped.
     */
    final protected void notifyError(int errorCode) {
        if (errorListener != null) {
            errorListener.onLanSongSDKError(errorCode);
        }
    }

    /**
     * Same capped percentage as notifyProgress, but computed from the stored progressTime.
     */
    final protected void notifyExportProgress() {
        if (exportProgressListener != null) {
            int progress = (int) (progressTime * 100 / totalDuration);
            if (progress > 100) {
                progress = 100;
            }
            exportProgressListener.onLanSongSDKExportProgress(progressTime, progress);
        }

    }

    /**
     * Percentage from renderTime against totalDuration, capped at 100.
     */
    final protected void notifyRenderProgress() {
        if (renderProgressListener != null) {
            int progress = (int) (renderTime * 100 / totalDuration);
            if (progress > 100) {
                progress = 100;
            }
            renderProgressListener.onLanSongSDKRenderProgress(renderTime, progress);
        }

    }


    final protected void notifyThumbnail(Bitmap bitmap) {
        if (thumbnailListener != null) {
            thumbnailListener.onLanSongSDKThumbnail(bitmap);
        }
    }

    /**
     * The base implementation only deletes temp files, so overrides should still call it.
     */
    protected void release() {
        deleteTempFiles();
    }

    final protected void deleteTempFiles() {
        if (tempFiles != null) {
            for (String path : tempFiles) {
                FileUtils.deleteFile(path);
            }
            tempFiles.clear();
            // Nulling the list makes a second call do nothing, and nothing may be added to
            // tempFiles after this runs.
            tempFiles = null;
        }
    }

    /**
     * state为1时表示正在缓冲.
     */
    static void notifyPreviewBuffering(ListenerFeedback feedback, int state) {
        // Any state other than 1, including 0, is reported as not buffering.
        if (feedback.previewBufferingListener != null) {
            feedback.previewBufferingListener.onLanSongSDKBuffering(state == 1);
        }
    }

    static void notifyProgressTime(ListenerFeedback feedback) {
        if (feedback.progressListener != null) {
            // A zero total is replaced with 1000000 and logged, so the division below cannot fail;
            // the replacement stays for later calls.
            if (feedback.totalDuration == 0) {
                feedback.totalDuration = 1000000;
                LSOLog.e("json error. total Duration is zero");
            }
            int progress = (int) (feedback.progressTime * 100 / feedback.totalDuration);
            if (progress > 100) {
                progress = 100;
            }
            feedback.progressListener.onLanSongSDKProgress(feedback.progressTime, progress);
        }
    }

    /**
     * Reports the outputPath that sendOutputPath last stored, which is null if it was never
     * called.
     */
    static void notifyCompleted(ListenerFeedback feedback) {
        if (feedback.completedListener != null) {
            feedback.completedListener.onLanSongSDKCompleted(feedback.outputPath);
        }
    }

    static void notifyBuffering(ListenerFeedback feedback, int percent) {
        // The percent is passed through unchanged, with no clamping.
        if (feedback.bufferingListener != null) {
            feedback.bufferingListener.onLanSongSDKBuffering(percent);
        }
    }

}
