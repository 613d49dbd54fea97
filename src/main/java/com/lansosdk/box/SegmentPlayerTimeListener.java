package com.lansosdk.box;

final class SegmentPlayerTimeListener implements PlayerTimeCallback {
    private LSOSegmentPlayerRunnable runnable;

    SegmentPlayerTimeListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onTimeChanged(long timeUs) {
        // notifyProgress stores the time, in microseconds, before it posts it on.
        this.runnable.notifyProgress(timeUs);
    }

}
