/*
 * Stores a progress value given before the composition existed and passes it to setProgress when
 * run.
 */
package com.lansosdk.LanSongAe;

final class PendingSetProgressTask implements PendingTask {
    private final AeDrawable drawable;
    private final float progress;

    PendingSetProgressTask(AeDrawable drawable, float progress) {
        this.drawable = drawable;
        this.progress = progress;
    }

    @Override
    public void run() {
        drawable.setProgress(progress);
    }
}
