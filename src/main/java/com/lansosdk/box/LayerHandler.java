/*
 * Android Handler bound to a given Looper that dispatches layer messages. It holds the layer only
 * weakly, so a message that arrives after the layer has been collected is logged and dropped.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/*****
 * 消息处理时layer可能已经被删除, 这里通过弱引用判断, 避免崩溃.
 * *******/
public final class LayerHandler extends Handler {
	
		
	private final WeakReference<Layer> layerRef;
	private Layer mOwner;

	public LayerHandler(Layer owner, Layer layer, Looper looper) {
		super(looper);
		mOwner=owner;
		layerRef = new WeakReference<Layer>(layer);
	}

	@Override
	public final void handleMessage(Message inputMessage) {
		Layer layer = layerRef.get();
		
		if (layer == null) {
			Log.e("LAY", "mWeakLayer=null");
			return;
		}
		switch (inputMessage.what) {
		case 804:
			// Nothing in the project posts 804.
			break;
		case 805:
			if (layer.availableListener != null) {
				layer.availableListener.onLayerAvailable(layer);
			}
			break;
		case 7804:
			// Rebuilds a 64-bit time with arg1 as the high half and arg2 as the low half. The mask
			// stops sign extension, so arg1 = 0 and arg2 = -1 give 4294967295, not -1.
			long timeUs = ((long) (inputMessage.arg1) << 32) | (inputMessage.arg2 & 0xffffffffL);
			layer.onLayerUpdate(layer, timeUs);
			break;
		}
	}
}
