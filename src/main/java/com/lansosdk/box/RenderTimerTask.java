package com.lansosdk.box;

import java.util.TimerTask;

final class RenderTimerTask extends TimerTask {
    private LSOSegmentPlayerRunnable runnable;

    RenderTimerTask(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    public final void run() {
        if (this.runnable.renderHandler != null) {
            RenderHandler2 renderHandler = this.runnable.renderHandler;
            // Any queued message 2 is removed first, so timer ticks do not pile up when the
            // handler falls behind.
            renderHandler.removeMessages(2);
            renderHandler.sendMessage(renderHandler.obtainMessage(2));
        }
    }
}
