/*
 * Timer task that drives one of two render loops, chosen by which constructor built it. For the
 * camera pad it raises pendingEncode under the runnable's encode lock. For the live runnable it
 * asks the handler to render.
 */
package com.lansosdk.box;

import java.util.TimerTask;

/**
 * Frame clock of a render loop: each tick lets DrawPadCameraRunnable's loop encode one frame, or
 * asks LSOCameraLiveRunnable's render thread to apply layer changes and draw.
 */
final class FrameTask extends TimerTask {
    private DrawPadCameraRunnable padRunnable;
    private LSOCameraLiveRunnable liveRunnable;

    FrameTask(DrawPadCameraRunnable runnable) {
        this.padRunnable = runnable;
    }

    FrameTask(LSOCameraLiveRunnable runnable) {
        this.liveRunnable = runnable;
    }

    @Override
    public final void run() {
        if (padRunnable != null) {
            synchronized (padRunnable.encodeLock) {
                padRunnable.pendingEncode = true;
            }
        } else if (liveRunnable.handler != null) {
            liveRunnable.handler.requestRender();
        }
    }
}
