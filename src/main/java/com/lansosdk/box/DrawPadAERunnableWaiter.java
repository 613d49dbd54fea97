/*
 * Cancels a DrawPadAERunnable and waits for it to stop. It clears running and sets cancelled, then
 * polls the runnable's lock every 10 ms until signalled becomes true, and then calls the cancel
 * listener. It blocks for as long as that takes.
 */
package com.lansosdk.box;

/**
 * 等待runnable结束的线程
 *
 */
final class DrawPadAERunnableWaiter implements Runnable {
    private DrawPadAERunnable runnable;

    DrawPadAERunnableWaiter(DrawPadAERunnable padRunnable) {
        runnable = padRunnable;
    }

    @Override
    public final void run() {
        runnable.running = false;
        runnable.cancelled = true;
        synchronized (runnable.lock) {
            // The 10 ms timed wait rechecks signalled even if no notify arrives. An interrupt is
            // printed and the loop continues.
            while (!runnable.signalled) {
                try {
                    runnable.lock.wait(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        runnable.running = false;
        // The listener fires only after the runnable has signalled, so it can safely assume the
        // work has stopped.
        if (runnable.cancelListener != null) {
            runnable.cancelListener.onCanceled();
        }
    }
}
