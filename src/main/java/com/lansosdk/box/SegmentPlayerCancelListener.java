/*
 * On cancel, sets the runnable's canceled flag before calling handleCancel, so handleCancel
 * already sees the flag set.
 */
package com.lansosdk.box;

final class SegmentPlayerCancelListener implements PlayerCancelCallback {
    private LSOSegmentPlayerRunnable runnable;

    SegmentPlayerCancelListener(LSOSegmentPlayerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onCancel() {
        this.runnable.canceled.set(true);
        this.runnable.handleCancel();
    }
}
