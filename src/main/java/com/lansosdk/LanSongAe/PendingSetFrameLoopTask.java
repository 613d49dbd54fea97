package com.lansosdk.LanSongAe;

/**
 * A seekToFrame call made before the composition was set, replayed once it is, so the index is
 * then clamped to the composition's end.
 */
final class PendingSetFrameLoopTask implements PendingTask {
    private final AeDrawable drawable;
    /**
     * The index as first asked for, not yet clamped.
     */
    private final int frameIndex;

    PendingSetFrameLoopTask(AeDrawable drawable, int frameIndex) {
        this.drawable = drawable;
        this.frameIndex = frameIndex;
    }

    @Override
    public void run() {
        // By now the composition is set, so seekToFrame clamps the index.
        drawable.seekToFrame(frameIndex);
    }
}
