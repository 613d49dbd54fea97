/*
 * Runs each notify call on the looper passed to the constructor, so listeners are reached on that
 * looper's thread.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Routes AERenderRunnable's progress (2), completed (3) and error (4) messages to its listeners
 * on the given looper's thread.
 */
final class ProgressHandler extends Handler {
    private AERenderRunnable render;
    /**
     * handleMessage reads the runnable only through this weak reference. Once the reference is
     * cleared, each message is logged and dropped.
     */
    private final WeakReference<AERenderRunnable> renderRef;

    ProgressHandler(AERenderRunnable o, AERenderRunnable obj, Looper looper) {
        super(looper);
        this.render = o;
        this.renderRef = new WeakReference<>(obj);
    }

    @Override
    public final void handleMessage(Message message) {
        AERenderRunnable runnable = this.renderRef.get();
        if (runnable == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }
        // Each case returns right after its one notify call. Any other what value falls to default
        // and is ignored.
        switch (message.what) {
            case 2:
                runnable.notifyProgress();
                return;
            case 3:
                runnable.notifyCompleted();
                return;
            case 4:
                runnable.notifyError();
                return;
            default:
                return;
        }
    }
}
