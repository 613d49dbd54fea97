package com.lansosdk.box;

/**
 * Releases the module's background video and MV sources off the caller's thread.
 */
final class ModuleReleaseTask implements Runnable {
    private final LSOSegmentModule module;

    ModuleReleaseTask(LSOSegmentModule module) {
        this.module = module;
    }

    @Override
    public void run() {
        if (module.backgroundVideo != null) {
            module.backgroundVideo.release();
            // Nulled after release so that a second run skips what is already released.
            module.backgroundVideo = null;
        }
        if (module.mvVideoSource != null) {
            module.mvVideoSource.release();
            module.mvVideoSource = null;
        }
    }
}
