/*
 * Calls startPreview on a DrawPadCameraRunnable and then clears its encodeThreadStarted flag.
 */
package com.lansosdk.box;

final class DrawPadCameraStopTask implements Runnable {
    private DrawPadCameraRunnable runnable;

    DrawPadCameraStopTask(DrawPadCameraRunnable padRunnable) {
        runnable = padRunnable;
    }

    @Override
    public final void run() {
        runnable.startPreview();
        // The flag is cleared only after startPreview returns.
        runnable.encodeThreadStarted = false;
        return;
    }
}
