/*
 * Routes requests to an LSOSegmentPlayerRunnable on the Looper of the thread that builds the
 * handler. What 1 quits the looper, 2 draws a preview frame, 3 processes pending tasks and 4 runs
 * the export. Each request method first removes any queued copy of its message, so at most one of
 * each is pending.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class RenderHandler2 extends Handler {
    private final int MSG_RENDER = 1;
    private final int MSG_EXPORT = 2;
    private final int MSG_SEEK = 3;
    private final int MSG_END = 4;
    private WeakReference<LSOSegmentPlayerRunnable> runnableRef;
    private LSOSegmentPlayerRunnable runnable;

    public RenderHandler2(LSOSegmentPlayerRunnable runnable, LSOSegmentPlayerRunnable obj) {
        super();
        this.runnable = runnable;
        this.runnableRef = new WeakReference<>(obj);

    }

    /**
     * Removing pending copies first keeps at most one quit request queued.
     */
    public final void requestQuit() {
        removeMessages(1);
        sendMessage(obtainMessage(1));
    }

    /**
     * Asks the GL thread to apply pending layers, surface switches and a new background.
     */
    public final void requestUpdate() {
        removeMessages(3);
        sendMessage(obtainMessage(3));
    }

    /**
     * Queues a single export run; calling again before it starts does not queue a second one.
     */
    public final void requestExport() {
        removeMessages(4);
        sendMessage(obtainMessage(4));
    }


    public final void handleMessage(Message message) {
        int i = message.what;
        // The runnable is held weakly; once it has been collected, every message is logged and
        // ignored.
        LSOSegmentPlayerRunnable player = this.runnableRef.get();
        if (player == null) {
            LSOLog.w("RenderHandler.handleMessage: weak ref is null");
            return;
        }
        switch (i) {
            case 1:
                LSOSegmentPlayerRunnable.quitLooper();
                return;
            case 2:
                LSOSegmentPlayerRunnable.drawPreviewFrame(player);
                return;
            case 3:
                LSOSegmentPlayerRunnable.processPendingTasks(player);
                return;
            case 4:
                try {
                    LSOSegmentPlayerRunnable.runExport(player);
                    return;
                } catch (Exception e) {
                    LSOLog.e(" doExportEvent error. ", e);
                    LSOSegmentPlayerRunnable.quitLooper();
                    this.runnable.notifyExportResult(1201);
                    break;
                }
        }
    }
}
