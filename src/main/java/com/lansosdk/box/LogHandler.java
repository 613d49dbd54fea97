/*
 * Handler bound to the given looper that passes code-604 messages to LSOLog.logOutListener with
 * arg1 and obj cast to String; without a listener the message is dropped, and other codes are
 * ignored.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class LogHandler extends Handler {

    public LogHandler(Looper mainLooper) {
        super(mainLooper);
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 604:
                if (LSOLog.logOutListener != null) {
                    LSOLog.logOutListener.onLogOut(message.arg1, (String)message.obj);
                }

                break;
        }
    }
}
