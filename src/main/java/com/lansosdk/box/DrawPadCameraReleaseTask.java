/*
 * Stops and releases a DrawPadCameraRunnable, wakes anything waiting on a frame, and then clears
 * cancelThreadStarted.
 */
package com.lansosdk.box;

final class DrawPadCameraReleaseTask implements Runnable {
    private DrawPadCameraRunnable runnable;

    DrawPadCameraReleaseTask(DrawPadCameraRunnable padRunnable) {
        runnable = padRunnable;
    }

    @Override
    public final void run() {
        runnable.stopAndRelease();// 停止并释放，
        runnable.notifyFrame();
        // The flag is cleared only after the release and the notify have both returned.
        runnable.cancelThreadStarted = false;
    }
}
