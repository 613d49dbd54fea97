/*
 * Writes SDK log lines to logcat under one tag. Once init has built a handler, each line is also
 * sent as message 604, with its level in arg1 and its text in obj, to the thread whose Looper init
 * captured. setDebugEnable gates only d; i, w, e and exception always log. logOutListener is
 * stored here but not read by this class.
 */
package com.lansosdk.box;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class LSOLog {
    /**
     * 低级别的Log
     */
    public static final int VERBOSE = 2;
    /**
     * 调试输出。
     */
    public static final int DEBUG = 3;
    /**
     * 提示输出
     */
    public static final int INFO = 4;
    /**
     * 告警输出
     */
    public static final int WARN = 5;
    /**
     * 错误输出
     */
    public static final int ERROR = 6;

    private static String tag = "LanSongSDK";
    /**
     * Null until init succeeds. Until then, only logcat output happens.
     */
    private static LogHandler handler;
    private static boolean debugEnabled = true;
    static OnLanSongLogOutListener logOutListener = null;

    /**
     * 设置是否打开调试Debug显示.<br>
     * 默认该选项是打开的,这样在运行时,SDK会通过 logcat 把调试信息输出到控制台;<br>
     * 如果要关闭该调试信息显示,请在后面添加一行代码:<br>
     * <b>LSOLog.setDebugEnable(false);</b>
     *
     * @param enable boolean bValue
     */
    public static void setDebugEnable(boolean enable) {
        debugEnabled = enable;
    }

    /**
     * 初始化handler
     */
    public static void init() {
        // Prefers the calling thread's Looper, so init on a worker thread that has a Looper routes
        // messages there. Otherwise the main Looper is used.
        Looper myLooper = Looper.myLooper();
        if (myLooper != null) {
            handler = new LogHandler(myLooper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                handler = new LogHandler(mainLooper);
            } else {
                e("Unable to obtain the thread Looper, may not be able to send listener;");
                handler = null;
            }
        }
    }

    /**
     * 设置日志监听器
     *
     * @param listener event listener
     */
    public static void setLogOutListener(OnLanSongLogOutListener listener) {
        logOutListener = listener;
    }

    /**
     * 打印信息输出
     *
     * @param msg string message
     */
    public static void i(String msg) {
        Log.i(tag, msg);
        if (handler != null) {
            postToHandler(INFO, msg);
        }
    }

    /**
     * 打印debug信息
     *
     * @param msg string message
     */
    public static void d(String msg) {
        // Debug is the only level that setDebugEnable turns off, for both logcat and the handler.
        if (debugEnabled) {
            Log.d(tag, msg);
            if (handler != null) {
                postToHandler(DEBUG, msg);
            }
        }
    }

    /**
     * 打印警告信息
     *
     * @param msg string message
     */
    public static void w(String msg) {

        Log.w(tag, msg);

        if (handler != null) {
            postToHandler(WARN, msg);
        }
    }

    /**
     * 打印错误信息
     *
     * @param msg string message
     */
    public static void e(String msg) {
        Log.e(tag, msg);

        if (handler != null) {
            postToHandler(ERROR, msg);
        }
    }

    /**
     * 打印GIF文件的缓存信息
     */
    public static void printGifCacheInfo() {
        // Goes to logcat only, never to the handler.
        Log.e(tag, "gifFrame use new Cache..." );
    }

    /**
     * 打印异常信息
     *
     * @param msg string message
     */
    public static void exception(String msg) {
        Log.e(tag, msg);
        if (handler != null) {
            postToHandler(ERROR, msg);
        }
    }

    /**
     * 打印异常信息
     *
     * @param msg       string message
     * @param throwable display exception
     */
    public static void e(String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        if (handler != null) {
            // The stack trace follows a newline, so the handler receives the message and the trace
            // as one string.
            postToHandler(ERROR, msg + '\n' + Log.getStackTraceString(throwable));
        }
    }

    /**
     * 警告信息
     */
    public static void warningCopyFile() {
        LSOLog.w("video codec parse error.pixel format is null. preProcess to usedCopyFile");
    }

    /**
     * @param postType    类型
     * @param fileMessage 消息
     */
    private static void postToHandler(int postType, String fileMessage) {
        // Checks again because init can replace handler. obtainMessage takes a Message from the
        // shared pool rather than allocating a new one.
        if (handler != null) {
            Message msg = handler.obtainMessage(604);
            msg.arg1 = postType;
            msg.obj = fileMessage;
            handler.sendMessage(msg);
        }
    }
}
