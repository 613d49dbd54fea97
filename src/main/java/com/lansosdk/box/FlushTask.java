package com.lansosdk.box;

import java.util.TimerTask;

final class FlushTask extends TimerTask {
    private DrawPadViewRunnable2 runnable;

    FlushTask(DrawPadViewRunnable2 runnable) {
        this.runnable = runnable;
    }

    public final void run() {
        if (this.runnable.handler != null) {
            // Any queued draw (message 2) is removed first, so ticks do not pile up when the GL
            // thread falls behind.
            this.runnable.handler.removeMessages(2);
            this.runnable.handler.sendMessage(this.runnable.handler.obtainMessage(2));
        }
    }
}
