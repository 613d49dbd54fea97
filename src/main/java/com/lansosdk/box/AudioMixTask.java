/*
 * Exports the player's video with a new soundtrack and records the resulting path in exportPath.
 * It mixes the video's own sound, when volume is above zero, with every loaded LSOAudio segment
 * into one encoded track, then swaps that track in as the video's audio. Export state is reset and
 * refreshed before mixing. exportThread is cleared just before finishExport.
 */
package com.lansosdk.box;

final class AudioMixTask implements Runnable
{
    private LSOAddAudioPlayer mAudioPlayer;
    
    AudioMixTask(final LSOAddAudioPlayer audioPlayer) {
        this.mAudioPlayer = audioPlayer;
    }
    
    public final void run() {
        this.mAudioPlayer.exportDone.set(false);
        LSOAddAudioPlayer.resetExport(this.mAudioPlayer);
        this.mAudioPlayer.exportDelayMs = TimeUtil.calcFrameCount(this.mAudioPlayer.durationUs);
        LSOAddAudioPlayer.refreshExport(this.mAudioPlayer);
        String string = null;
        AudioMixEncodePad audioMixEncodePad = new AudioMixEncodePad();
        // The mix is sized to the video duration; segments are placed on this timeline.
        audioMixEncodePad.initHead(this.mAudioPlayer.durationUs);
        // keep the video's own sound as the first track when it has volume
        if (this.mAudioPlayer.volume > 0.0f) {
            // The full video duration, converted to seconds (12,500,000 us becomes 12.5), is
            // extracted to a temporary PCM file and placed at time 0.
            string = new AudioCommandEditor().extractPcmSegment(this.mAudioPlayer.videoPath, 0.0f,
                    this.mAudioPlayer.durationUs / 1000000.0f);
            final AudioFileLayer addSegment = audioMixEncodePad.addSegment(string, this.mAudioPlayer.durationUs, 0L);
            if (addSegment != null) {
                addSegment.setVolume(this.mAudioPlayer.volume);
                addSegment.setLooping(false);
            }
        }
        for (final LSOAudio audio : this.mAudioPlayer.audioList) {
            // Each segment starts at its player start time and lasts its cut duration, so a
            // trimmed audio adds only its cut range.
            final AudioFileLayer addSegment = audioMixEncodePad.addSegment(audio.getCutFilePath(), audio.getCutDurationUs(),
                    audio.getStartTimeFromPlayer());
            if (addSegment != null) {
                addSegment.setVolume(audio.getVolume());
                addSegment.setLooping(false);
            }
        }
        audioMixEncodePad.encode();
        // Removes the temporary PCM file. string is still null here when the video volume is zero,
        // because nothing was extracted.
        FileUtils.deleteFile(string);
        this.mAudioPlayer.exportPath = AudioCommandEditor.replaceAudioTrack(this.mAudioPlayer.videoPath, audioMixEncodePad.getPath());
        this.mAudioPlayer.exportThread = null;
        LSOAddAudioPlayer.finishExport(this.mAudioPlayer);
    }
}
