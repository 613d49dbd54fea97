/*
 * Forwards encoder progress to the live runnable, passing on only the count of frames written and
 * ignoring the timestamp.
 */
package com.lansosdk.box;

final class SegmentLiveProgressListener implements OnProgressListener {
    private LSOSegmentLiveRunnable runnable;

    SegmentLiveProgressListener(LSOSegmentLiveRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onProgress(long timestampUs, int framesWritten) {
        this.runnable.updateProgress(framesWritten);
    }
}
