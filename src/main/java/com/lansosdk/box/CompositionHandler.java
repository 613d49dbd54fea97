/*
 * Delivers composition events to an LSOSegCompositionCallback on the thread of the given Looper,
 * choosing the action by the message's what code. The callback is reached through a weak
 * reference. Once it has been collected, every message is logged and dropped.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class CompositionHandler extends Handler {
    private LSOSegCompositionCallback callback;
    private final WeakReference<LSOSegCompositionCallback> callbackRef;

    public CompositionHandler(LSOSegCompositionCallback segCompositionCallback, LSOSegCompositionCallback obj, Looper looper) {
        super(looper);
        this.callback = segCompositionCallback;
        this.callbackRef = new WeakReference<>(obj);
    }

    public final void handleMessage(Message message) {
        LSOSegCompositionCallback segCompositionCallback = this.callbackRef.get();
        if (segCompositionCallback == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }
        obtainMessage();
        int i = message.what;
        // Code 304 skips the switch and falls through to notifyPlayProgress. 305 and 309 call
        // static notifiers, 306 deletes files and 307 reports that recording is done. 308 passes
        // arg1 on as the error code. Any other code is ignored.
        if (i != 304) {
            switch (i) {
                case 305:
                    LSOSegCompositionCallback.notifyPlayCompleted();
                    return;
                case 306:
                    segCompositionCallback.deleteFiles();
                    return;
                case 307:
                    segCompositionCallback.notifyRecordCompleted();
                    return;
                case 308:
                    segCompositionCallback.notifyError(message.arg1);
                    return;
                case 309:
                    LSOSegCompositionCallback.notifyTimeChanged();
                    return;
                default:
                    return;
            }
        }
        segCompositionCallback.notifyPlayProgress();
    }
}
