/*
 * Handles a SegmentDecoder's messages. Each layer update posts a frame message, and the decoder
 * runs processFrame when that message is handled. Quit drops any pending frames, then asks
 * SegmentDecoder to quit its looper. The decoder is held weakly, so once it is collected, messages
 * are ignored.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs on the SegmentDecoder's looper: each decoded frame posts a capture, quit ends the loop.
 */
final class SegmentMessageHandler extends Handler implements FrameListener {
    private static final int MSG_QUIT = 1;
    private static final int MSG_FRAME = 2;
    private SegmentDecoder owner;
    private WeakReference<SegmentDecoder> ownerRef;

    SegmentMessageHandler(SegmentDecoder owner, SegmentDecoder ref) {
        // The no-argument Handler constructor binds to the calling thread's Looper, so this must
        // be built on the thread whose loop should run it.
        super();
        this.owner = owner;
        this.ownerRef = new WeakReference<>(ref);
    }

    final void quit() {
        // Pending frames are dropped so that quitting is not delayed.
        removeMessages(MSG_FRAME);
        sendMessage(obtainMessage(MSG_QUIT));
    }

    @Override
    public final void onLayerUpdate(Layer layer, long timestampUs) {
        // Replacing a pending frame message means a burst of updates results in one processFrame
        // call, not one per update.
        removeMessages(MSG_FRAME);
        sendMessage(obtainMessage(MSG_FRAME));
    }

    @Override
    public final void handleMessage(Message msg) {
        SegmentDecoder decoder = ownerRef.get();
        if (decoder == null) {
            LSOLog.w("SegmentMessageHandler.handleMessage: weak ref is null");
            return;
        }
        switch (msg.what) {
            case MSG_QUIT:
                SegmentDecoder.quitLooper();
                break;
            case MSG_FRAME:
                decoder.processFrame();
                break;
            default:
                break;
        }
    }
}
