package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs layer changes, encoder start/stop, frame draws and quit on DrawPadViewRunnable's GL thread.
 * Built on that thread after Looper.prepare.
 */
public final class DrawPadHandler extends Handler implements FrameListener {
    private static final int MSG_DRAW = 2;
    private static final int MSG_QUIT = 3;
    private static final int MSG_ADD_LAYER = 10;
    private static final int MSG_REMOVE_LAYER = 11;
    private static final int MSG_LAYER_TO_FRONT = 15;
    private static final int MSG_LAYER_TO_BACK = 16;
    private static final int MSG_LAYER_POSITION = 17;
    private static final int MSG_START_ENCODER = 18;
    private static final int MSG_STOP_ENCODER = 19;
    private static final int MSG_REMOVE_ALL = 21;

    private DrawPadViewRunnable owner;
    private final WeakReference<DrawPadViewRunnable> ownerRef;

    public DrawPadHandler(DrawPadViewRunnable owner, DrawPadViewRunnable ref) {
        super();
        this.owner = owner;
        this.ownerRef = new WeakReference<>(ref);
    }

    public final void postAddLayer(Layer layer) {
        sendMessage(obtainMessage(MSG_ADD_LAYER, layer));
    }

    public final void postPositionChange(LayerPositionChange change) {
        sendMessage(obtainMessage(MSG_LAYER_POSITION, change));
    }

    /**
     * A video layer has a new frame (ALL_VIDEO_READY mode): draw once. The main video layer passes
     * its frame time in ns, which becomes the pad's time when it uses the main video's pts; the
     * other layers pass -1.
     */
    @Override
    public final void onLayerUpdate(Layer layer, long timestamp) {
        DrawPadViewRunnable runnable = ownerRef.get();
        if (runnable != null && timestamp >= 0) {
            runnable.ptsOverrideNs = timestamp;
        }
        removeMessages(MSG_DRAW);
        sendMessage(obtainMessage(MSG_DRAW));
    }

    @Override
    public final void handleMessage(Message msg) {
        DrawPadViewRunnable runnable = ownerRef.get();
        if (runnable == null) {
            LSOLog.w("DrawPadHandler.handleMessage: weak ref is null");
            return;
        }
        switch (msg.what) {
            case MSG_DRAW:
                runnable.drawFrame();
                break;
            case MSG_QUIT:
                // run() goes on after Looper.loop with the teardown, then wakes the waiting caller.
                Looper.myLooper().quit();
                break;
            case MSG_ADD_LAYER:
                runnable.addLayerSafely((Layer) msg.obj);
                break;
            case MSG_REMOVE_LAYER:
                runnable.removeLayerSafely((Layer) msg.obj);
                break;
            case MSG_LAYER_TO_FRONT:
                runnable.bringLayerToFront2((Layer) msg.obj);
                break;
            case MSG_LAYER_TO_BACK:
                runnable.sendLayerToBack((Layer) msg.obj);
                break;
            case MSG_LAYER_POSITION:
                runnable.moveLayer((LayerPositionChange) msg.obj);
                break;
            case MSG_START_ENCODER:
                runnable.startEncoder();
                break;
            case MSG_STOP_ENCODER:
                // stopEncoder wakes segmentStop, which waits for it.
                runnable.stopEncoder();
                break;
            case MSG_REMOVE_ALL:
                runnable.clearLayers();
                break;
            default:
                break;
        }
    }
}
