/*
 * Mixes several PCM audio clips into one main clip and encodes the result to AAC. Callers push one
 * main clip first, then sub clips with start offsets. executeAudioMix then walks the sub clips in
 * push order. For each one it cuts the matching span out of the main PCM, mixes that span with the
 * sub clip, and splices the mix back, so later sub clips mix onto earlier results. The main clip's
 * pcmPath is the state shared across iterations and is replaced after every successful splice.
 */
package com.lansosdk.box;

import android.content.Context;
import android.util.Log;

import com.lansosdk.box.FileUtils;
import com.lansosdk.box.BoxVideoEditor;

import java.io.File;
import java.util.ArrayList;

/**
 * 操作音频pcm混音管理类.
 */
public class AudioMixManager {

    /**
     * Sub clips in push order; add is synchronized on this list.
     */
    private ArrayList subSprites = new ArrayList();
    private AudioClip mainSprite;

    public AudioMixManager(Context context) {

    }

    /**
     * Prepares a clip flagged true in its constructor and makes it the mix base. If prepare fails,
     * the clip is released and null returned, leaving any earlier main clip in place.
     */
    public AudioClip pushMainAudioSprite(String aacPath, int sampleRate, int channels, int durationMs,
                                         boolean copy) {
        AudioClip tmp = new AudioClip(aacPath, sampleRate, channels, durationMs, true, copy);
        if (tmp.prepare()) {
            mainSprite = tmp;
            return tmp;
        } else {
            tmp.release();
            return null;
        }
    }

    /**
     * A main clip must already be pushed, otherwise null is returned. startTimeMs is set before
     * prepare and later decides where in the main PCM this clip is mixed.
     */
    public AudioClip pushSubAudioSprite(String aacPath, int sampleRate, int channels, int durationMs,
                                        boolean copy, int startTimeMs) {
        if (mainSprite == null) {
            Log.e("MediaPoolView", "main pcm sprite is null. cannot push sub sprite");
            return null;
        }
        AudioClip tmp = new AudioClip(aacPath, sampleRate, channels, durationMs, false, copy);
        tmp.startMs = startTimeMs;
        if (tmp.prepare()) {
            synchronized (subSprites) {
                subSprites.add(tmp);
            }
            return tmp;
        } else {
            tmp.release();
            return null;
        }
    }

    /**
     * 执行混音
     */
    public String executeAudioMix() {

        // Holds the AAC path to return; it stays null when there is no main clip or no sub clip.
        String totalPcm = null;
        if (subSprites.size() > 0 && mainSprite != null) {

            for (int i = 0; i < subSprites.size(); i++) {

                AudioClip subSprite = (AudioClip) subSprites.get(i);

                // Sub clips as long as or longer than the main clip are skipped without a log.
                if (mainSprite.durationMs > subSprite.durationMs) {

                    // Example: for a 10000 ms main clip, a sub clip at 2000 ms lasting 3000 ms
                    // cuts 2000–5000. A sub clip at 8000 ms lasting 3000 ms ends at 11000, fails
                    // the range check below and is only logged.
                    long start = subSprite.startMs;
                    long end = subSprite.startMs + subSprite.durationMs;

                    String ptmpPath = null;
                    if (mainSprite.pcmPath != null && mainSprite.durationMs >= end
                            && mainSprite.sampleRate > 0 && mainSprite.channels > 0) {
                        ptmpPath = FileUtils.createTempPath("/sdcard/lansongBox/", ".pcm");

                        int rc = BoxVideoEditor.audioPcmCut(mainSprite.pcmPath, mainSprite.sampleRate, mainSprite.channels, 2, (int) start, (int) end,
                                ptmpPath);
                        // A negative result means the cut failed, so the partial temp file is
                        // removed.
                        if (rc < 0) {
                            FileUtils.deleteFile(ptmpPath);
                            ptmpPath = null;
                        }

                    } else {
                        Log.e("AudioSprite", "get pcm fragment is error!");
                    }

                    if (ptmpPath != null) {

                        String mixTmp = FileUtils.createTempPath("/sdcard/lansongBox/", ".pcm");

                        BoxVideoEditor editor = new BoxVideoEditor();
                        // Both inputs are mixed at gain 1.0f.
                        editor.executePcmMix(ptmpPath, mainSprite.sampleRate, mainSprite.channels, subSprite.pcmPath, subSprite.sampleRate, subSprite.channels,
                                1.0f, 1.0f, mixTmp);

                        if (FileUtils.fileExist(mixTmp)) {
                            String newPcm = FileUtils.createTempPath("/sdcard/lansongBox/", ".pcm");

                            // Splices the mixed span into a copy of the main PCM at the sub clip's
                            // start, leaving the rest of the main track as it was.
                            BoxVideoEditor.audioPcmReplace(mainSprite.pcmPath, mixTmp, mainSprite.sampleRate, mainSprite.channels, 2, (int) subSprite.startMs,
                                    newPcm);

                            FileUtils.deleteFile(mixTmp);
                            // Equal size is the success test, since the splice must keep the main
                            // track length. Only then is the old file deleted and pcmPath swapped,
                            // so the next sub clip mixes onto this result.
                            if (FileUtils.equalSize(mainSprite.pcmPath, newPcm)) {
                                FileUtils.deleteFile(mainSprite.pcmPath);
                                mainSprite.pcmPath = newPcm;
                                Log.i("MediaPoolView", "subPcm mix success .....pcm:" + subSprite.pcmPath);
                            } else {
                                Log.e("MediaPoolView", "two Audio mix is failed, size is not equal!!!" + new File(newPcm).length());
                            }
                        } else {
                            Log.e("MediaPoolView", "mix pcm error. file not exist!");
                        }

                    } else {
                        Log.e("MediaPoolView", "main pcm get pcm fragment is failed!");
                    }

                }
            } //end for

            // Encodes whatever main PCM is current, even if every sub mix failed.
            String aacTmp = FileUtils.createTempPath("/sdcard/lansongBox/", ".aac");
            new BoxVideoEditor().executePcmEncodeAac(mainSprite.pcmPath, mainSprite.sampleRate, mainSprite.channels, aacTmp);

            totalPcm = aacTmp;
        }

        return totalPcm;
    }


    /**
     * Releases each sub clip and the main clip; the list itself keeps its entries.
     */
    public void release() {
        for (int i = 0; i < subSprites.size(); i++) {
            AudioClip s = (AudioClip) subSprites.get(i);
            s.release();
        }

        if (mainSprite != null) {
            mainSprite.release();
            mainSprite = null;
        }
    }

}
