package com.lansosdk.box;

/**
 * Takes the audio track out of the module's audio source (videoPath) into its own file, whose
 * path becomes the module's name (the sound LSOSegYTCameraRunnable plays and mixes in); the module
 * waits for it at most one second.
 */
final class ModuleLoadTask implements Runnable {
    private final LSOSegmentModule module;

    ModuleLoadTask(LSOSegmentModule module) {
        this.module = module;
    }

    @Override
    public void run() {
        String source = module.videoPath;
        // Without a source, the module's name is left as it was.
        if (source == null) {
            return;
        }
        String audioPath = new BoxVideoEditor().executeGetAudioTrack(source);
        if (audioPath != null) {
            // The extracted file's path replaces the name; when extraction fails, the old name
            // stays.
            module.name = audioPath;
        } else {
            LSOLog.w("ModuleLoadTask: no audio track in " + source);
        }
    }
}
