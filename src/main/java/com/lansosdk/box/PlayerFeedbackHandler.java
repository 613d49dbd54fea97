/*
 * Handler that delivers player events on the looper it was built with. Events are identified by
 * message.what codes from 304 to 323, and each calls the matching dispatch method on the feedback
 * object. mFeedback is held strongly and its ready flag gates delivery; events go to the weakly
 * held object, which can therefore be collected. Messages arriving before ready is set are
 * dropped, not queued. Booleans travel as arg1 > 0, percents and codes as arg1, and compress
 * progress uses both arg1 and arg2.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class PlayerFeedbackHandler extends Handler {
    /**
     * Strong reference used only for its ready flag; events are never dispatched to it directly.
     */
    private LSOAexPlayerFeedback mFeedback;
    private final WeakReference<LSOAexPlayerFeedback> mWeakFeedback;

    public PlayerFeedbackHandler(final LSOAexPlayerFeedback mFeedback, final LSOAexPlayerFeedback referent, final Looper looper) {
        super(looper);
        this.mFeedback = mFeedback;
        this.mWeakFeedback = new WeakReference<LSOAexPlayerFeedback>(referent);
    }

    public final void handleMessage(final Message message) {
        // If the weak referent has been collected, the message is logged and ignored.
        final LSOAexPlayerFeedback feedback = this.mWeakFeedback.get();
        if (feedback == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }
        if (!this.mFeedback.ready.get()) {
            return;
        }
        this.obtainMessage();
        // Codes not listed, such as 312 or 317, are ignored without a log.
        switch (message.what) {
            case 309: {
                LSOAexPlayerFeedback.dispatchTimeChanged(feedback);
                break;
            }
            case 319: {
                LSOAexPlayerFeedback.dispatchPrepareCompleted(feedback, message.arg1 > 0);
                break;
            }
            case 311: {
                LSOAexPlayerFeedback.dispatchSDKCompressCompleted(feedback);
                break;
            }
            case 313: {
                LSOAexPlayerFeedback.dispatchAexImageSelected(feedback);
                break;
            }
            case 307: {
                LSOAexPlayerFeedback.dispatchExportCompleted(feedback);
                break;
            }
            case 314: {
                LSOAexPlayerFeedback.dispatchAexTextSelectCancel(feedback);
                break;
            }
            case 306: {
                feedback.dispatchExportProgress();
                break;
            }
            case 315: {
                LSOAexPlayerFeedback.dispatchAexImageChanged(feedback, message.arg1);
                break;
            }
            case 316: {
                LSOAexPlayerFeedback.dispatchStateChanged(feedback);
                break;
            }
            case 308: {
                feedback.dispatchError(message.arg1);
                break;
            }
            case 310: {
                LSOAexPlayerFeedback.dispatchSDKCompressProgress(feedback, message.arg1, message.arg2);
                break;
            }
            case 320: {
                LSOAexPlayerFeedback.dispatchCompressPercent(feedback, message.arg1);
                break;
            }
            case 304: {
                LSOAexPlayerFeedback.dispatchPlayProgress(feedback);
                break;
            }
            case 321: {
                LSOAexPlayerFeedback.dispatchCompressResult(feedback, message.arg1 > 0);
                break;
            }
            case 318: {
                LSOAexPlayerFeedback.dispatchPreparePercent(feedback, message.arg1);
                break;
            }
            case 305: {
                LSOAexPlayerFeedback.dispatchPlayCompleted(feedback);
                break;
            }
            case 323: {
                LSOAexPlayerFeedback.dispatchAddPathPercent(feedback, message.arg1);
                break;
            }
            case 322: {
                LSOAexPlayerFeedback.dispatchAddPathCompleted(feedback, message.arg1 > 0);
                break;
            }
        }
    }
}
