package com.lansosdk.box;

/**
 * The main audio of an AudioInsertManager: a media file or a raw 16-bit PCM file, which the sub
 * audios are mixed into. Times are in milliseconds.
 */
class MainAudioTrack {

    /** The 16-bit PCM data; set by decode() for a media file. */
    String path;
    /** The file as given. */
    String cachedPath;
    /** Duration in ms. */
    long duration;
    float volume;
    int sampleRate = 44100;
    int channels = 2;
    private boolean decoded = false;

    /**
     * path stays null until decode() runs.
     */
    MainAudioTrack(String path, float volume, boolean focus) {
        this.cachedPath = path;
        this.volume = volume;
    }

    MainAudioTrack(String pcmPath, int sampleRate, int channels, int durationMs, float volume, boolean focus) {
        this.path = pcmPath;
        this.cachedPath = pcmPath;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.duration = durationMs;
        this.volume = volume;
        // A PCM file given directly counts as decoded, so decode() does nothing and release()
        // keeps the file, since path equals cachedPath.
        this.decoded = true;
    }

    boolean prepare() {
        MediaSource info = new MediaSource(cachedPath);
        if (info.prepare() && info.hasAudio()) {
            // Seconds to ms, e.g. 3.5 gives 3500.
            duration = (long) (info.aDuration * 1000);
            return true;
        }
        LSOLog.e("audio track prepare error. path is " + cachedPath);
        return false;
    }

    /**
     * Decodes the media file to 44100 Hz stereo PCM at path.
     */
    void decode() {
        if (decoded) {
            return;
        }
        // 44100 Hz stereo is set after the call whatever the source was, since later cuts read
        // path with these values.
        path = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
        new BoxVideoEditor().executeDeleteVideo(cachedPath, path);
        sampleRate = 44100;
        channels = 2;
        decoded = true;
    }

    /**
     * Cuts the PCM from startMs to endMs into a new file; null on error.
     */
    String extractPcm(long startMs, long endMs) {
        String out = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
        // Milliseconds are cast to int; a result of 0 or more means success.
        if (BoxVideoEditor.audioPcmCut(path, sampleRate, channels, 2, (int) startMs, (int) endMs, out) >= 0) {
            return out;
        }
        // Any partial output is removed on failure.
        FileUtils.deleteFile(out);
        return null;
    }

    /**
     * Deletes the PCM made here; a PCM file given to the constructor is kept.
     */
    void release() {
        // A file equal to cachedPath came from the caller and is kept.
        if (path != null && !path.equals(cachedPath)) {
            FileUtils.deleteFile(path);
        }
    }
}
