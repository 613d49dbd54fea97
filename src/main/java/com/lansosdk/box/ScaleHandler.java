package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Routes ScaleExecute's progress (303) and completed (304) messages to its listeners on the given
 * looper's thread.
 */
final class ScaleHandler extends Handler {
    private ScaleExecute execute;
    /**
     * Held weakly, so a queued message does not keep the executor alive.
     */
    private final WeakReference<ScaleExecute> executeRef;

    ScaleHandler(ScaleExecute o, ScaleExecute obj, Looper looper) {
        super(looper);
        this.execute = o;
        this.executeRef = new WeakReference<>(obj);
    }

    @Override
    public final void handleMessage(Message message) {
        ScaleExecute ex = this.executeRef.get();
        if (ex == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }
        switch (message.what) {
            case 303:
                // The 64-bit time is split across the two ints, high word in arg1.
                ScaleExecute.notifyProgress(ex, ((long) message.arg1 << 32) | (message.arg2 & 0xffffffffL));
                return;
            case 304:
                ScaleExecute.notifyCompleted(ex);
                return;
            default:
                return;
        }
    }
}
