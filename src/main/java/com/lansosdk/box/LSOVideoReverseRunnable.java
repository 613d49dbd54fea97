/*
 * Reverses a video's audio. start() runs an AudioReverseTask on a new thread, and that task works
 * with the source info and the temp path list. finishAudioReverse drops the audio editor, then
 * reports reversedAudioPath.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频倒序: 在线程中运行AudioReverseTask把视频的音频倒序, 完成后把倒序的音频路径通知完成监听(失败时为null).
 */
public class LSOVideoReverseRunnable {

    final MediaSource mediaInfo;
    final List<String> tempFilePaths = new ArrayList<String>();
    AudioCommandEditor audioEditor;
    String reversedAudioPath;
    private OnLanSongSDKCompletedListener completedListener;

    public LSOVideoReverseRunnable(String videoPath) {
        mediaInfo = new MediaSource(videoPath);
    }

    public void setOnLanSongSDKCompletedListener(OnLanSongSDKCompletedListener listener) {
        completedListener = listener;
    }

    public void start() {
        // Each call starts another thread and task.
        new Thread(new AudioReverseTask(this)).start();
    }

    static void finishAudioReverse(LSOVideoReverseRunnable runnable) {
        runnable.audioEditor = null;
        // Without a listener, the result stays only in reversedAudioPath.
        if (runnable.completedListener != null) {
            runnable.completedListener.onLanSongSDKCompleted(runnable.reversedAudioPath);
        }
    }
}
