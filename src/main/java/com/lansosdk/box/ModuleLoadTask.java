package com.lansosdk.box;

/**
 * Takes the audio track out of the module's audio source (videoPath) into its own file, which
 * then becomes the module's audio source; the module waits for it at most one second.
 */
final class ModuleLoadTask implements Runnable {
    private final LSOSegmentModule module;

    ModuleLoadTask(LSOSegmentModule module) {
        this.module = module;
    }

    @Override
    public void run() {
        String source = module.videoPath;
        if (source == null) {
            return;
        }
        String audioPath = new BoxVideoEditor().executeGetAudioTrack(source);
        if (audioPath != null) {
            module.videoPath = audioPath;
        } else {
            LSOLog.w("ModuleLoadTask: no audio track in " + source);
        }
    }
}
