/*
 * Turns numbered messages posted to a camera Looper into deliver calls on an
 * LSOCameraRunnableCallback, run on that Looper's thread. The callback is held weakly, and events
 * that arrive after it has been collected are logged and dropped.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class CameraCallbackHandler extends Handler {

	private LSOCameraRunnableCallback callback;
	private final WeakReference<LSOCameraRunnableCallback> callbackRef;
	
	public CameraCallbackHandler (LSOCameraRunnableCallback parent, LSOCameraRunnableCallback callbackTarget, Looper looper) {
		super(looper);
		this.callback = parent;
		callbackRef = new WeakReference<LSOCameraRunnableCallback>(callbackTarget);
	}
	
	public void handleMessage(Message eventMsg) {
		LSOCameraRunnableCallback callback = this.callbackRef.get();
		if (callback == null) {
			LSOLog.e(" unhandled events. error");
			return;
		}

		obtainMessage();

		// Codes without a case fall through the switch and are ignored.
		switch (eventMsg.what) {
		case 306:
			callback.deliverRecordProgress();
			break;
		case 307:
			callback.deliverRecordCompleted();
			break;
		case 308:
			callback.deliverSdkError(eventMsg.arg1);
			break;
		case 309:
			Bitmap bmp;
			ByteBuffer buffer= (ByteBuffer)eventMsg.obj;
			// Message 309 carries raw pixels in obj, with the width in arg1 and the height in
			// arg2. For ARGB_8888, copyPixelsFromBuffer needs at least width*height*4 bytes, for
			// example 3,686,400 for 720x1280.
			bmp=Bitmap.createBitmap(eventMsg.arg1,eventMsg.arg2,Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(buffer);
			callback.deliverTakePicture(bmp);
			break;
		case 3100:
			callback.deliverCameraError();
			break;
		case 3101:
			callback.deliverRemoveCompleted();
			break;
		case 3102:
			callback.deliverAddPathPercent(eventMsg.arg1);
			break;
		case 3103:
			callback.deliverAddPathResult(eventMsg.obj);
			break;
		case 3104:
			callback.deliverSetCompleted();
			break;
		}
	}
}
