package com.lansosdk.box;

/**
 * Fast index of a media file's packets, kept by the native engine: prepare() opens a file and
 * returns a handle (0 when it cannot), and the other calls walk the video key frames and the
 * video and audio timestamps of that handle.
 */
public class LanSongFast {
    private static LanSongFast instance;

    /**
     * Synchronized so that threads racing here all get the same single instance.
     */
    public static synchronized LanSongFast getInstance() {
        if (instance == null) {
            instance = new LanSongFast();
        }
        return instance;
    }

    /**
     * Returns 0 on failure; the other calls take the returned handle.
     */
    public native long prepare(String videoPath);

    public native long getNextVideoKey(long handle);

    public native long getNextVideoPts(long handle);

    public native long getNextAudioPts(long handle);

    public native void resetAudioIndex(long handle);

    public native void resetVideoKeyIndex(long handle);

    /**
     * Pair each non-zero handle from prepare() with one release().
     */
    public native void release(long handle);

    public native int V0(long handle);

    public native int V1(long handle);
}
