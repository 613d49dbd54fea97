package com.lansosdk.box;

/**
 * Progress ticker posted repeatedly while an export runs; each run adds one percent and stops
 * reporting once progress reaches 100.
 */
final class ExportProgressTask implements Runnable {
    private LSOAddAudioPlayer mAudioPlayer;

    ExportProgressTask(LSOAddAudioPlayer paramAudioPlayer) {
        this.mAudioPlayer = paramAudioPlayer;
    }

    public final void run() {
        LSOAddAudioPlayer localAudioPlayer = this.mAudioPlayer;
        // The increment comes before the check, so the last value reported to the listener is 99.
        localAudioPlayer.exportProgress = (1 + localAudioPlayer.exportProgress);
        if (this.mAudioPlayer.exportProgress < 100) {
            // Reschedules itself only below 100, so the ticker ends on its own.
            LSOAddAudioPlayer.refreshExport(this.mAudioPlayer);
            if (this.mAudioPlayer.exportProgressListener != null)
                this.mAudioPlayer.exportProgressListener.onLanSongSDKExportProgress(
                        this.mAudioPlayer.durationUs * this.mAudioPlayer.exportProgress / 100L,
                        this.mAudioPlayer.exportProgress);
        }
    }
}
