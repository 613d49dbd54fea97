/*
 * Declares a playback contract with a source path, start, stop, release, state queries and volume.
 */
package com.lansosdk.box;

public interface ILSOSliceDriver {

    void setDataSource(String path);

    void start();

    void stop();

    void release();

    boolean isPlaying();

    int setVF();

    boolean isPlayEnd();

    /**
     * @param v 音量的值
     */
    void setVolume(float v);
}
