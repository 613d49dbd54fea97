package com.lansosdk.box;

import java.util.TimerTask;

/**
 * Frame clock of DrawPadViewRunnable in AUTO_FLUSH mode: each tick posts one draw (message 2) to
 * its GL thread.
 */
final class FrameTimerTask extends TimerTask {
    private DrawPadViewRunnable runnable;

    FrameTimerTask(DrawPadViewRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        DrawPadHandler handler = runnable.getHandler();
        // A null handler skips the tick.
        if (handler != null) {
            // A queued draw is replaced, so ticks do not pile up when the GL thread falls behind.
            handler.removeMessages(2);
            handler.sendMessage(handler.obtainMessage(2));
        }
    }
}
