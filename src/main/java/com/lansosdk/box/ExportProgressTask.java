/*
 * Raises the player's export percent by one per run. Below 100, it calls refreshExport and reports
 * elapsed time as that share of the duration; for example, 40 percent of 10,000,000 us gives
 * 4,000,000. At 100 it reports nothing.
 */
package com.lansosdk.box;

final class ExportProgressTask implements Runnable {
    private LSOAddAudioPlayer mAudioPlayer;

    ExportProgressTask(LSOAddAudioPlayer audioPlayer) {
        this.mAudioPlayer = audioPlayer;
    }

    public final void run() {
        LSOAddAudioPlayer audioPlayer = this.mAudioPlayer;
        audioPlayer.exportProgress = (1 + audioPlayer.exportProgress);
        if (this.mAudioPlayer.exportProgress < 100) {
            LSOAddAudioPlayer.refreshExport(this.mAudioPlayer);
            if (this.mAudioPlayer.exportProgressListener != null)
                this.mAudioPlayer.exportProgressListener.onLanSongSDKExportProgress(
                        this.mAudioPlayer.durationUs * this.mAudioPlayer.exportProgress / 100L,
                        this.mAudioPlayer.exportProgress);
        }
    }
}
