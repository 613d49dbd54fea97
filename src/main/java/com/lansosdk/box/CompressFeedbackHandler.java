/*
 * Handler that forwards compression progress (code 310, with arg1 and arg2) and completion (code
 * 311) to an LSOCompressFeedback reached through a WeakReference. If that object has been
 * collected, the message is logged and dropped; any other code is ignored.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class CompressFeedbackHandler extends Handler {
    private final WeakReference<LSOCompressFeedback> feedbackRef;
    private LSOCompressFeedback owner;

    public CompressFeedbackHandler(LSOCompressFeedback ownerFeedback, LSOCompressFeedback feedback, Looper looper) {
        super(looper);
        owner = ownerFeedback;
        feedbackRef = new WeakReference(feedback);
    }

    @Override
    public final void handleMessage(Message message) {

        LSOCompressFeedback feedback = feedbackRef.get();
        if (feedback == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }

        Message msg = obtainMessage();

        switch (message.what) {
            case 310:
                feedback.deliverCompressProgress(message.arg1, message.arg2);
                break;
            case 311:
                feedback.deliverCompressCompleted();
                break;

        }
    }

}
