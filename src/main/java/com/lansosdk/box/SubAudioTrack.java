package com.lansosdk.box;

/**
 * A sub audio mixed into the main audio from startTime for mixDuration (ms). While it plays the
 * main audio is turned down to fade.
 */
final class SubAudioTrack extends MainAudioTrack {

    long startTime;
    long mixDuration;
    /** Volume of the main audio under this sub audio. */
    float fade;

    SubAudioTrack(String path, float volume, float fade, float mainVolume) {
        super(path, volume, false);
        // Stored pre-multiplied: fade 0.5 and mainVolume 0.8 turn the main audio to 0.4.
        this.fade = fade * mainVolume;
    }
}
