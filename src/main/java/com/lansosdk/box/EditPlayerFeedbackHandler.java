package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Dispatches player events to the feedback on the looper's thread, holding the feedback only
 * weakly.
 */
public final class EditPlayerFeedbackHandler extends Handler {
    private final WeakReference<LSOEditPlayerFeedback> feedbackRef;
    private LSOEditPlayerFeedback owner;

    public EditPlayerFeedbackHandler(LSOEditPlayerFeedback ownerFeedback, LSOEditPlayerFeedback playerFeedback, Looper looper) {
        super(looper);
        owner = ownerFeedback;
        feedbackRef = new WeakReference(playerFeedback);
    }

    @Override
    public final void handleMessage(Message message) {

        LSOEditPlayerFeedback feedback = feedbackRef.get();
        // Once the feedback has been collected, every event is logged and dropped.
        if (feedback == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }

        Message msg = obtainMessage();

        switch (message.what) {

            case 308:
                feedback.onSeekCompleted(message.arg1);
                break;

            case 302:
                LSOEditPlayerFeedback.access$600(feedback, message.arg1, message.arg2);
                break;

            case 303:
                LSOEditPlayerFeedback.access$700(feedback);
                break;

            case 304:
                LSOEditPlayerFeedback.access$800(feedback);
                break;

            case 309:
                LSOEditPlayerFeedback.access$900(feedback);
                break;

            case 305:
                LSOEditPlayerFeedback.access$1000(feedback);
                break;

            case 306:
                feedback.onInputCompleted();
                break;

            case 307:
                LSOEditPlayerFeedback.access$1100(feedback);
                break;

            case 312:
                LSOEditPlayerFeedback.access$1200(feedback);
                break;
            case 313:
                // arg1 carries a boolean, where 1 means true and any other value means false.
                LSOEditPlayerFeedback.access$1300(feedback, message.arg1 == 1);
                break;

            case 314:
                LSOEditPlayerFeedback.access$1400(feedback);
                break;

            case 315:
                LSOEditPlayerFeedback.access$1500(feedback);
                break;

            case 316:
                LSOEditPlayerFeedback.access$1600(feedback);
                break;

            case 317:
                LSOEditPlayerFeedback.access$1700(feedback);
                break;

            case 318:
                LSOEditPlayerFeedback.access$1800(feedback);
                break;

            case 320:
                LSOEditPlayerFeedback.access$1900();
                break;
            case 319:
                LSOEditPlayerFeedback.access$2000(feedback);
                break;

            case 321:
                LSOEditPlayerFeedback.access$2100(feedback);
                break;

            case 322:
                // obj must hold ARGB_8888 pixels sized arg1 by arg2 (width by height), or
                // copyPixelsFromBuffer throws.
                ByteBuffer thumbnailBuffer = (ByteBuffer)message.obj;
                Bitmap bitmap = Bitmap.createBitmap(message.arg1, message.arg2, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(thumbnailBuffer);
                Bitmap converted = LSOEditPlayerFeedback.convert(bitmap);
                // The source bitmap is recycled after conversion, so the caller receives only the
                // converted copy.
                bitmap.recycle();
                feedback.onThumbnailBitmap(converted);
                break;

            case 323:
                int blockId = message.arg1;
                LSOEditPlayerFeedback.access$2200();
                break;
            case 324:
                int blockId1 = message.arg1;
                LSOEditPlayerFeedback.access$2300();
                break;
            case 325:
                int blockId2 = message.arg1;
                LSOEditPlayerFeedback.access$2400();
                break;
            case 326:
                int level = message.arg1;
                LSOEditPlayerFeedback.access$2500();
                break;
        }
    }

}
