/*
 * Cancels a DrawPadAePreviewRunnable. It clears running and sets cancelled, waits in 10 ms polls
 * until signaled, deletes the runnable's output file and then calls the cancel listener.
 */
package com.lansosdk.box;

/**
 * 取消回调
 *
 */
final class DrawPadAePreviewWaiter implements Runnable {
    private DrawPadAePreviewRunnable runnable;

    DrawPadAePreviewWaiter(DrawPadAePreviewRunnable padRunnable) {
        runnable = padRunnable;
    }

    @Override
    public final void run() {

        runnable.running = false;
        runnable.cancelled = true;
        synchronized (runnable.lock) {
            // The loop keeps polling until the runnable sets signaled. The output is deleted only
            // after that, so it is not removed while still being written.
            while (!runnable.signaled) {
                try {
                    runnable.lock.wait(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        FileUtils.deleteFile(runnable.outputPath);
        runnable.running = false;
        if (runnable.cancelListener != null) {
            runnable.cancelListener.onCanceled();
        }
    }
}
