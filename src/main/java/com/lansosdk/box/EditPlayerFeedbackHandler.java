/*
 * Handler that turns message codes posted to its looper into calls on an LSOEditPlayerFeedback
 * reached through a WeakReference; if that object is gone, the message is logged and dropped. Most
 * codes map to one deliver method, a few pass arg1 and arg2 on, 313 turns arg1 into a boolean, and
 * 322 builds a bitmap from a pixel buffer. Codes 320 and 323 to 326 are consumed with no callback,
 * and unknown codes are ignored.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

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
        if (feedback == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }

        Message msg = obtainMessage();

        switch (message.what) {

            case 308:
                // arg1 carries the error code.
                feedback.deliverError(message.arg1);
                break;

            case 302:
                // arg1 and arg2 are passed on unchanged.
                feedback.deliverAddAssetProgress(message.arg1, message.arg2);
                break;

            case 303:
                feedback.deliverAddAssetCompleted();
                break;

            case 304:
                feedback.deliverPlayProgress();
                break;

            case 309:
                feedback.deliverTimeChanged();
                break;

            case 305:
                feedback.deliverPlayCompleted();
                break;

            case 306:
                feedback.deliverExportProgress();
                break;

            case 307:
                feedback.deliverExportCompleted();
                break;

            case 312:
                feedback.deliverAddEffectCompleted();
                break;
            case 313:
                // Only arg1 equal to 1 counts as selected; 0 or any other value gives false.
                feedback.deliverLayerSelected(message.arg1 == 1);
                break;

            case 314:
                feedback.deliverDurationChanged();
                break;

            case 315:
                feedback.deliverLayerTouchDown();
                break;

            case 316:
                feedback.deliverLayerTouchMove();
                break;

            case 317:
                feedback.deliverLayerTouchScale();
                break;

            case 318:
                feedback.deliverLayerTouchRotate();
                break;

            case 320:
                break;
            case 319:
                feedback.deliverLayerTouchUp();
                break;

            case 321:
                feedback.deliverStateChanged();
                break;

            case 322:
                // obj must be a ByteBuffer holding at least arg1*arg2*4 bytes of ARGB_8888 pixels
                // from its current position, e.g. 921600 bytes for 640x360; copyPixelsFromBuffer
                // throws if fewer remain. The raw bitmap is recycled once convert has produced the
                // delivered one.
                ByteBuffer thumbnailBuffer = (ByteBuffer)message.obj;
                Bitmap bitmap = Bitmap.createBitmap(message.arg1, message.arg2, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(thumbnailBuffer);
                Bitmap converted = LSOEditPlayerFeedback.convert(bitmap);
                bitmap.recycle();
                feedback.deliverTakePicture(converted);
                break;

            case 323:
                int blockId = message.arg1;
                break;
            case 324:
                int blockId1 = message.arg1;
                break;
            case 325:
                int blockId2 = message.arg1;
                break;
            case 326:
                int level = message.arg1;
                break;
        }
    }

}
