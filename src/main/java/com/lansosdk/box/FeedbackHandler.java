package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Routes player feedback messages to the weakly held listener on the given looper's thread.
 * Messages that arrive after the listener has been collected are logged and dropped.
 */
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
        switch (message.what) {
            case 306:
                // arg1 is passed through as the progress value.
                player.notifyProgress(message.arg1);
                return;
            case 307:
                LSOSegmentPlayerFeedback.access$600(player);
                return;
            case 308:
                player.notifyError(message.arg1);
                return;
            case 323:
                LSOSegmentPlayerFeedback.access$700(player, message.arg1);
                return;
            case 324:
                // arg1 is read as a flag: any positive value means true, and zero or a negative
                // value means false.
                LSOSegmentPlayerFeedback.access$800(player, message.arg1 > 0);
                return;
            case 325:
                LSOSegmentPlayerFeedback.access$900(player, message.arg1);
                return;
            case 326:
                LSOSegmentPlayerFeedback.access$1000(player, message.arg1 > 0);
                return;
            case 327:
                LSOSegmentPlayerFeedback.access$1100(player);
                return;
            default:
                return;
        }
    }
}
