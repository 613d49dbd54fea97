package com.lansosdk.box.sync;

/**
 * A gate that one thread opens with signal() and closes again with reset(); await() blocks
 * while it is closed. It starts closed.
 */
public final class FrameSync {
    private boolean open = false;

    public synchronized void await() {
        // The loop covers spurious wakeups and a reset() made before the waiter runs.
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Returns with the gate possibly still closed and restores the interrupt flag for
                // the caller.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void signal() {
        open = true;
        notifyAll();
    }

    /**
     * Wakes no one; waiters wake only on signal().
     */
    public synchronized void reset() {
        open = false;
    }
}
