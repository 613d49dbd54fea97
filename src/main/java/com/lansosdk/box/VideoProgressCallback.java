package com.lansosdk.box;

/**
 * Decode progress of one track of an LSOSegmentModule (its background video or its MV). Each
 * track counts for 50 of the module's 100.
 */
final class VideoProgressCallback implements ProgressCallback {
    private LSOSegmentModule module;

    VideoProgressCallback(LSOSegmentModule module) {
        this.module = module;
    }

    @Override
    public final boolean onProgress(int percent) {
        module.deliverCompressProgress(module.progress + percent / 2, 100);
        return false;
    }
}
