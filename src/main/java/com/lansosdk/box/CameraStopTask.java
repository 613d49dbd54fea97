/*
 * Ends a camera recording. After waiting for a running concat thread or pending stop, it reports
 * null if no segment was recorded. Otherwise it builds the output video and, when getAudioMixPad
 * returns a pad, muxes it with that pad's audio into a new file. notifyRecordReady runs before the
 * result is reported, and the muxed path is used only if that file exists.
 */
package com.lansosdk.box;

final class CameraStopTask implements Runnable {
    private LSOCameraRunnable runnable;

    CameraStopTask(LSOCameraRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (runnable.concatThread != null || runnable.stopping) {
            runnable.waitUntilStarted();
        }
        if (runnable.recordFiles.isEmpty()) {
            LSOLog.w("stop record error.  no file.");
            runnable.notifyResult((String) null);
        } else {
            AudioMixEncodePad audioPad = LSOCameraRunnable.getAudioMixPad(runnable);
            String videoPath = LSOCameraRunnable.buildOutputPath(runnable, audioPad != null);
            String finalPath = videoPath;
            if (audioPad != null) {
                String audioPath = audioPad.waitForPath();
                finalPath = FileUtils.createOutputPath();
                // Duration is passed in seconds: 8,000,000 us recorded gives 8.0.
                FfmpegCommands.muxVideoWithAudio(videoPath, runnable.recordedDurationUs / 1e6f,
                        audioPath, finalPath);
            }
            LSOCameraRunnable.notifyRecordReady(runnable);
            if (FileUtils.exists(finalPath)) {
                runnable.notifyResult(finalPath);// 如果有声音的合成文件存在,则返回该路径,反之 返回 无声音合成的录像.
            } else {
                runnable.notifyResult(videoPath);// 如果有声音的合成文件存在,则返回该路径,反之 返回 无声音合成的录像.
            }
        }
        // Reached from both branches, so the stopping state is cleared even when no file was
        // recorded.
        LSOCameraRunnable.clearStopping(runnable);
    }
}
