package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Redraws a view 25 times a second, so a view drawn into a layer or pen keeps giving new frames.
 * The loop ends when the view is collected or the owner removes the messages.
 */
final class ViewRefreshHandler extends Handler {
    private final WeakReference<View> viewRef;

    ViewRefreshHandler(View view) {
        super(Looper.getMainLooper());
        this.viewRef = new WeakReference<View>(view);
    }

    @Override
    public final void handleMessage(Message msg) {
        View view = viewRef.get();
        // Once the view is collected, no further message is queued, so the loop ends.
        if (view == null) {
            return;
        }
        view.invalidate();
        // 40 ms gives 25 redraws a second. Each message queues the next, so one message starts the
        // loop.
        sendEmptyMessageDelayed(0, 40);
    }
}
