/*
 * Timer tick that asks the render handler for a preview frame. It drops any preview request still
 * queued and posts a new one, so ticks never pile up. Nothing is sent while the handler is null.
 */
package com.lansosdk.box;

import java.util.TimerTask;

final class RenderTimerTask extends TimerTask {
    private LSOSegmentPlayerRunnable runnable;

    RenderTimerTask(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    public final void run() {
        if (this.runnable.handler != null) {
            RenderHandler2 renderHandler = this.runnable.handler;
            renderHandler.removeMessages(2);
            renderHandler.sendMessage(renderHandler.obtainMessage(2));
        }
    }
}
