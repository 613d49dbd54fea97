/*
 * Joins several audio inputs into one output file. Clips are added with addAudio or addAudioPCM
 * and kept only if AudioClip.prepare succeeds. executeConcat chooses one of two paths: when every
 * clip shares a codec name and sample rate, FFmpeg's concat protocol stream-copies them into a
 * temp file with the first clip's suffix; otherwise each clip is normalized, their PCM files are
 * appended in order, and the result is encoded to m4a. release frees every clip.
 */
package com.lansosdk.box;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioConcatManager {
    private Context context;

    /**
     * Clips in the order they were added; the joined output follows this order.
     */
    private ArrayList<AudioClip> audioSegments;


    public AudioConcatManager(Context context) {
        this.context = context;
        audioSegments = new ArrayList<AudioClip>();
    }


    public boolean addAudio(String audioPath) {
        AudioClip segment = new AudioClip(audioPath);
        // A clip whose prepare fails is not kept, and false tells the caller.
        boolean flag = segment.prepare();
        if (flag) {
            synchronized (audioSegments) {
                audioSegments.add(segment);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rejects a non-positive sample rate or duration, or a negative start. The start time and
     * the start plus the duration go into trimStartMs and trimEndMs, in milliseconds.
     */
    public boolean addAudioPCM(String pcmPath, int sampleRate, int channel, long pcmPtsUs, long durationUs, boolean pcm16bit){

        if(sampleRate<=0 || durationUs<=0 || pcmPtsUs <0 || durationUs <0){
            LSOLog.e("main pcm AeLayer is null. cannot push sub audio pcm");
            return  false;
        }

        // Duration is passed in milliseconds: durationUs 3000000 becomes 3000.
        AudioClip segment = new AudioClip(pcmPath , sampleRate,channel,durationUs/1000 ,pcm16bit);
        boolean flag = segment.prepare();
        if (flag) {
            // With pcmPtsUs 2000000 and durationUs 3000000 this gives 2000 and 5000.
            segment.trimStartMs =pcmPtsUs/1000;
            segment.trimEndMs =(pcmPtsUs+durationUs)/1000;
            synchronized (audioSegments) {
                audioSegments.add(segment);
            }
            return true;
        } else {
            return false;
        }
    }


    public String executeConcat() {
        String outputAudioPath = null;
        int nSegments = audioSegments.size();
        // No clips gives null.
        if (nSegments <= 0) {
            return outputAudioPath;
        }
        boolean flag = true;

        // With a single clip the loop never runs, so that clip takes the copy path whatever its
        // codec.
        AudioClip lastAudio = audioSegments.get(0);
        // Compares each clip with the one before it, so any single mismatch, or a PCM clip (it has
        // no codec), sends all clips down the PCM path.
        for (int i = 1; i < audioSegments.size(); i++) {
            AudioClip audio = audioSegments.get(i);
            if (lastAudio.codecName == null || !lastAudio.codecName.equals(audio.codecName)) {
                flag = false;
                break;
            }
            if (lastAudio.sampleRate != audio.sampleRate) {
                flag = false;
                break;
            }
            lastAudio = audio;
        }
        if (flag) {
            // Output container follows the first clip.
            String fileSuffix = audioSegments.get(0).fileSuffix;
            outputAudioPath = FileUtils.createTempPath(fileSuffix);
            FfmpegCommands mFFmpegBox = new FfmpegCommands();
            String concatString = "concat:";
            int audioNumber = audioSegments.size();
            String[] inputList = new String[audioNumber];

            for (int i = 0; i < audioSegments.size(); i++) {
                inputList[i] = audioSegments.get(i).sourcePath;
            }
            String[] filesList = inputList;


            // If any input path is null or missing, no command runs and null is returned.
            boolean canAccessFile = true;
            for (String s : filesList) {
                String path = s ;
                boolean canAccess = path == null ? false : new File(path).exists();
                if (!canAccess) {
                    canAccessFile = false;
                    break;
                }
            }
            if (canAccessFile) {
                // Joins paths with '|', e.g. a.aac, b.aac, c.aac gives concat:a.aac|b.aac|c.aac.
                for (int i = 0; i < filesList.length - 1; i++) {
                    concatString += filesList[i];
                    concatString += "|";
                }
                concatString += filesList[filesList.length - 1];

                List<String> commandLine;

                commandLine = new ArrayList<>();

                // Same as ffmpeg -i concat:... -c copy -y out: streams are copied without
                // re-encoding and an existing output is overwritten.
                commandLine.add("-i");
                commandLine.add(concatString);
                commandLine.add("-c");
                commandLine.add("copy");
                commandLine.add("-y");
                commandLine.add(outputAudioPath);

                String[] command = new String[commandLine.size()];
                for (int i = 0; i < commandLine.size(); i++) {
                    command[i] = commandLine.get(i);
                }
                mFFmpegBox.executeVideoEditor(command);
                // Success is judged only by the output file existing afterwards.
                if (!new File(outputAudioPath).exists()) {
                    outputAudioPath = null;
                }
            } else {
                outputAudioPath = null;
            }
        } else {
            for (AudioClip audioSegment : audioSegments) {
                // Every clip is normalized before its pcmPath file is read, since the files are
                // then appended as plain bytes with nothing reconciling their formats.
                audioSegment.normalize();
            }
            File outputPCMFile;
            String outputPCMPath = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
            FileOutputStream pcmOutputStream;
            try {
                outputPCMFile = new File(outputPCMPath);
                pcmOutputStream = new FileOutputStream(outputPCMFile);
                for (AudioClip audioSegment : audioSegments) {
                    FileInputStream inputPCMStream = new FileInputStream(new File(audioSegment.pcmPath));
                    // Appends each clip's PCM file, in list order, onto the one output stream.
                    FileUtils.copy(inputPCMStream, 0L, -1L, pcmOutputStream);
                    inputPCMStream.close();
                }
                pcmOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                FileUtils.deleteFile(outputPCMPath);
                return null;
            }
            outputAudioPath = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".m4a");
            PcmToAacEncoder encoder = new PcmToAacEncoder();
            // The intermediate PCM file is deleted after encoding, and the m4a path is returned
            // without checking that the file exists.
            encoder.encode(outputPCMPath, outputAudioPath);
            FileUtils.deleteFile(outputPCMPath);
        }
        return outputAudioPath;
    }

    public void release() {
        // Releases each clip; the list itself is left as it is.
        for (AudioClip audioSegment : audioSegments) {
            audioSegment.release();
        }
    }

}
