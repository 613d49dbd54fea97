/*
 * Delivers player feedback to an LSOSegmentPlayerFeedback on the thread of the given Looper,
 * choosing the action by the message's what code. The target is held weakly. Once it is gone, each
 * message is logged and dropped.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class FeedbackHandler extends Handler {
    private LSOSegmentPlayerFeedback feedback;
    private final WeakReference<LSOSegmentPlayerFeedback>feedbackRef;
    public FeedbackHandler(LSOSegmentPlayerFeedback o, LSOSegmentPlayerFeedback obj, Looper looper) {
        super(looper);
        this.feedback=o;
        this.feedbackRef= new WeakReference<>(obj);

    }
    public final void handleMessage(Message message) {
        LSOSegmentPlayerFeedback player = this.feedbackRef.get();
        if (player == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }
        obtainMessage();
        // 323 and 325 pass arg1 on as a percent, and 308 passes it on as an error code. 324 and
        // 326 turn arg1 into a success flag, where any positive value means success and 0 or a
        // negative value means failure. 327 has no argument, and unknown codes are ignored.
        switch (message.what) {
            case 306:
                // arg1 is the export percent.
                player.notifyExportProgress(message.arg1);
                return;
            case 307:
                player.dispatchExportCompleted();
                return;
            case 308:
                player.notifyError(message.arg1);
                return;
            case 323:
                player.dispatchPreparePercent(message.arg1);
                return;
            case 324:
                player.dispatchPrepareSuccess(message.arg1 > 0);
                return;
            case 325:
                player.dispatchAddPathPercent(message.arg1);
                return;
            case 326:
                player.dispatchAddPathSuccess(message.arg1 > 0);
                return;
            case 327:
                player.dispatchSegmentProgress();
                return;
            default:
                return;
        }
    }
}
