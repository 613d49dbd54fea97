package com.lansosdk.box;

final class DrawPadCameraStopTask implements Runnable {
    private DrawPadCameraRunnable runnable;

    DrawPadCameraStopTask(DrawPadCameraRunnable runnable1) {
        runnable = runnable1;
    }

    /**
     * Despite the class name, this restarts the preview before calling the helper.
     */
    @Override
    public final void run() {
        runnable.startPreview();
        runnable.encodeThreadStarted = false;
        return;
    }
}
