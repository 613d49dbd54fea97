/*
 * Serializes render work for LSOCameraLiveRunnable onto a single Looper thread. Frame and
 * layer-update callbacks from FrameListener and FrameListener2 set the runnable's frameReady flag
 * and post a frame message. handleMessage then draws the frame, updates layer state, switches
 * surface or quits the Looper, depending on the code. Messages are dropped once the weakly held
 * target has been collected.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class CameraHandler extends Handler implements FrameListener, FrameListener2 {
    private final int MSG_SETUP=1;
    private final int MSG_RESUME=2;
    private final int MSG_PAUSE=3;
    /**
     * Sent by postRenderMessage and requestRender; handled by updateLayerState.
     */
    private final int MSG_REQUEST_RENDER=4;
    private final int MSG_STOP=5;
    private final int MSG_FRAME_AVAILABLE=6;
    private final int MSG_CAMERA=7;
    private final int MSG_LAYER=8;
    private final int MSG_SIZE=9;
    private final int MSG_RELEASE=10;
    private LSOCameraLiveRunnable runnable;
    private WeakReference<LSOCameraLiveRunnable> runnableRef;

    /**
     * Uses Handler's no-argument constructor, so it binds to the Looper of the thread that creates
     * it.
     */
    public CameraHandler(LSOCameraLiveRunnable runnable, LSOCameraLiveRunnable weakTarget) {
        this.runnable = runnable;
        runnableRef = new WeakReference<LSOCameraLiveRunnable>(weakTarget);
    }

    public void postRenderMessage() {
        sendMessage(obtainMessage(MSG_REQUEST_RENDER));
    }

    public void requestFrameRender() {
        runnable.frameReady.set(true);
        // Removing pending frame messages before sending coalesces bursts. Three frames arriving
        // while one draw is running lead to one more drawFrame, not three.
        removeMessages(MSG_FRAME_AVAILABLE);
        sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
    }

    @Override
    public void onLayerUpdate(Layer layer, long timeUs) {
        // Same coalescing as requestFrameRender; the layer and timestamp are not used, only the
        // fact that a new frame exists.
        runnable.frameReady.set(true);
        removeMessages(MSG_FRAME_AVAILABLE);
        sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
    }

    @Override
    public void requestRender() {
        sendMessage(obtainMessage(MSG_REQUEST_RENDER));
    }

    public void handleMessage(android.os.Message msg) {
        int what = msg.what;
        // Dispatch uses the weak target, not the strongly held field, so a collected runnable
        // stops all drawing.
        LSOCameraLiveRunnable runnable = runnableRef.get();
        if (runnable == null) {
            LSOLog.w("RenderHandler.handleMessage: weak ref is null");
            return;
        }

        switch (what) {
            case MSG_SETUP:
                LSOCameraLiveRunnable.quitLooper();
                break;
            case MSG_REQUEST_RENDER:
                LSOCameraLiveRunnable.updateLayerState(runnable);
                break;
            case MSG_STOP:
                LSOCameraLiveRunnable.switchSurface(runnable);
                break;
            case MSG_FRAME_AVAILABLE:
                runnable.drawFrame();
                break;

        }
    }
}
