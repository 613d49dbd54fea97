/*
 * Turns numbered messages into ListenerFeedback notifications on the thread of the looper passed
 * in. The feedback is looked up through a weak reference for each message, so nothing is
 * dispatched once that object has been collected.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Routes ListenerFeedback's messages to its listeners on the given looper's thread.
 * Messages that arrive after the feedback has been collected are logged and dropped.
 */
final class ListenerHandler extends Handler {
    private ListenerFeedback feedback;
    private final WeakReference<ListenerFeedback> feedbackRef;

    /**
     * The first argument is held strongly in feedback. handleMessage reads only the weakly held
     * second argument, so dispatch depends on obj's lifetime alone.
     */
    ListenerHandler(ListenerFeedback o, ListenerFeedback obj, Looper looper) {
        super(looper);
        this.feedback = o;
        this.feedbackRef = new WeakReference<>(obj);
    }

    @Override
    public final void handleMessage(Message message) {
        ListenerFeedback fb = this.feedbackRef.get();
        if (fb == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }
        // Each case makes one notification and returns. arg1 is passed on for 306 and 312, and any
        // other what is ignored.
        switch (message.what) {
            case 302:
                ListenerFeedback.notifyProgressTime(fb);
                return;
            case 303:
                fb.notifyExportProgress();
                return;
            case 304:
                ListenerFeedback.notifyCompleted(fb);
                return;
            case 306:
                ListenerFeedback.notifyPreviewBuffering(fb, message.arg1);
                return;
            case 312:
                fb.notifyError(message.arg1);
                return;
            case 313:
                fb.notifyRenderProgress();
                return;
            default:
                return;
        }
    }
}
