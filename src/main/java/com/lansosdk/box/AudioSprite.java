/*
 * Wraps an audio file as a decoded PCM track. The constructor probes the source and reserves a
 * temp PCM path. prepareAsync then starts a background PcmExtractTask on this object, and
 * getPcmFragment waits for that thread before cutting a time range out of the PCM. state goes from
 * 0 to 1 when extraction starts, and fragments are only served in state 1.
 */
package com.lansosdk.box;

import android.util.Log;

import com.lansosdk.box.MediaSource;
import com.lansosdk.box.FileUtils;
import com.lansosdk.box.BoxVideoEditor;

/**
 * 音频贴纸. 注意:暂只支持 sampleRate =44100, channels=2的音频文件.
 */
public class AudioSprite {

    final String sourcePath;
    String pcmPath;
    private final int sampleRate;
    private final int channels;
    private final boolean deleteOnRelease;

    int state;

    private Thread extractThread;


    /**
     * True only for a probeable file with a nonzero audio bit rate, 2 channels, a 44100 sample
     * rate and an audio duration above 3.0.
     */
    public static boolean isSupport(String sourcePath) {
        MediaSource srcInfo = new MediaSource(sourcePath);
        if (srcInfo.prepare()) {
            if (srcInfo.aBitRate > 0 && srcInfo.aChannels == 2 && srcInfo.aDuration > 3.0f && srcInfo.aSampleRate == 44100) {
                return true;
            }
        }
        return false;
    }

    public AudioSprite(String sourcePath, boolean delete) {
        this.sourcePath = sourcePath;
        MediaSource media = new MediaSource(sourcePath, false);
        media.prepare();
        sampleRate = media.aSampleRate;
        channels = media.aChannels;
        float duration = media.aDuration;
        // Only the path is chosen here; the extraction task started by prepareAsync works with it.
        pcmPath = FileUtils.createTempPath("/sdcard/lansongBox/", ".pcm");
        state = 0;
        deleteOnRelease = delete;
    }

    public void prepareAsync() {
        state = 1;
        Thread videoThread = new Thread(new PcmExtractTask(this));
        extractThread = videoThread;
        videoThread.start();
    }

    public String getPcmPath() {
        return pcmPath;
    }

    /**
     * 获取pcm片段.
     */
    public String getPcmFragment(int startTimeMs, int endTimeMs) {
        String outFile = null;
        // Joining the extractor makes the cut read a finished PCM file. On interrupt the flag is
        // restored and null returned.
        Thread loader = extractThread;
        if (loader != null) {
            try {
                loader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // Needs prepareAsync to have run (state 1) and a valid format. A negative cut result
        // deletes the output and yields null.
        if (pcmPath != null && state == 1 && sampleRate > 0 && channels > 0) {
            outFile = FileUtils.createTempPath("/sdcard/lansongBox/", ".pcm");
            int rc = BoxVideoEditor.audioPcmCut(pcmPath, sampleRate, channels, 2, startTimeMs, endTimeMs,
                    outFile);
            if (rc < 0) {
                FileUtils.deleteFile(outFile);
                outFile = null;
            }
        } else {
            Log.e("AudioSprite", "get pcm fragment is error!");
        }
        return outFile;
    }


    public void release() {
        if (this.deleteOnRelease) {
            if (FileUtils.fileExist(this.sourcePath)) {
                FileUtils.deleteFile(this.sourcePath);
            }
        }
        if(FileUtils.fileExist(pcmPath))
        {
            FileUtils.deleteFile(pcmPath);
        }
    }

}
