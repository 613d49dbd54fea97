package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Delivers FilterExecute's progress (203, the pts split into arg1 high and arg2 low) and
 * completion (204) on the given looper, holding the execute only weakly.
 */
public final class FilterExecuteHandler extends Handler {
    private final WeakReference<FilterExecute> executeRef;
    private FilterExecute owner;

    public FilterExecuteHandler(FilterExecute ownerExecute, FilterExecute execute, Looper looper) {
        super(looper);
        owner = ownerExecute;
        executeRef = new WeakReference<FilterExecute>(execute);
    }

    @Override
    public final void handleMessage(Message message) {
        FilterExecute execute = executeRef.get();
        // The execute was collected, so the message is dropped with a log line.
        if (execute == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }

        switch (message.what) {
            case 203:
                // arg2 is masked to its unsigned 32 bits so a negative low half does not
                // sign-extend over the high half: arg1 1 and arg2 -1 give 0x1FFFFFFFF.
                execute.doOnProgressListener(((long) message.arg1 << 32) | (message.arg2 & 0xffffffffL));
                break;
            case 204:
                execute.doOnCompletedListener();
                break;
        }
    }
}
