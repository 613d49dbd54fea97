package com.lansosdk.LanSongAe;

/**
 * A setFrame call made before the composition was set, replayed once it is.
 */
final class PendingSetFrameTask implements PendingTask {
    private final AeDrawable drawable;
    private final int frameIndex;

    PendingSetFrameTask(AeDrawable drawable, int frameIndex) {
        this.drawable = drawable;
        this.frameIndex = frameIndex;
    }

    @Override
    public void run() {
        // Runs with the index as first asked for, now that the composition is set.
        drawable.setFrame(frameIndex);
    }
}
