package com.lansosdk.box;

final class SegmentPlayerTimeListener implements PlayerTimeCallback {
    private LSOSegmentPlayerRunnable runnable;

    SegmentPlayerTimeListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onTimeChanged(long timeUs) {
        // The new time, in microseconds, is stored before the same timestamp is passed on.
        this.runnable.updateTime(timeUs);
        LSOSegmentPlayerRunnable.access$1000(this.runnable, timeUs);
    }

}
