package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.IOException;

/**
 * Fast-mode composition worker: encodes the frames delivered by the AE engine
 * into a video file and then merges the audio track into it.
 */
final class AsyncFastCompositionTask implements Runnable {
    private AECompositionRunnable owner;

    AsyncFastCompositionTask(AECompositionRunnable runnable) {
        owner = runnable;
    }

    @Override
    public final void run() {
        try {
            // YUV 4:2:0 frame buffer (width * height * 3 / 2 bytes)
            owner.scratchBuffer = new byte[owner.videoWidth * owner.videoHeight * 3 / 2];
            boolean hwSemiPlanar = HardwareInfo.supportsYuv420SemiPlanar();
            boolean hwPlanar = HardwareInfo.supportsYuv420Planar();

            VideoEncoder2 writer = new VideoEncoder2();
            owner.exportPath = FileUtils.createVideoPath();

            try {
                writer.configure(owner.videoWidth, owner.videoHeight, owner.frameRate,
                        owner.getExportBitrate(), owner.exportPath);
            } catch (IOException ex) {
                ex.printStackTrace();
                // Called on every exit path, including configure failure.
                AECompositionRunnable.signal();
                return;
            }
            writer.start();
            // Signalled only after the writer has started.
            AECompositionRunnable.signal();

            // Temporary buffer for planar format conversion (semi-planar -> planar)
            byte[] conversionBuffer = TimeUtil.allocBytes(owner.videoWidth * owner.videoHeight * 3 / 2);
            byte[] pendingFrame = owner.frameBuffer;
            boolean hasPendingData = false;
            long presentationTimeUs = 0L;

            if (owner.aeEngine != null) {
                owner.aeEngine.start();
            }

            while (owner.aeEngine != null && !owner.aeEngine.isEnd() && !owner.cancelled.get()) {
                // Try to read the next frame if the current one was consumed
                if (!hasPendingData) {
                    hasPendingData = owner.aeEngine.readFrame(owner.scratchBuffer);
                    pendingFrame = owner.scratchBuffer;

                    // Convert semi-planar YUV420 to planar if needed
                    if (!hwSemiPlanar && hwPlanar && conversionBuffer != null) {
                        AexJsonLoader.convertNv12ToI420(owner.scratchBuffer, owner.videoWidth,
                                conversionBuffer, owner.videoWidth,
                                owner.videoWidth, owner.videoHeight);
                        pendingFrame = conversionBuffer;
                    }
                }

                // Push frame to encoder when we have data and the encoder is ready
                if (hasPendingData && writer.acquireInputBuffer()) {
                    writer.drainOutput();
                    owner.useYuvExport = true;

                    if (owner.exportFinished) {
                        // Until exportFinished, mediaDurationUs follows the last timestamp; after
                        // it, progress counts from that point and the offset is aeDurationUs minus
                        // that value.
                        owner.totalDuration = owner.aeDurationUs - owner.mediaDurationUs;
                        long adjustedTimestamp = presentationTimeUs - owner.mediaDurationUs;
                        owner.sendExportTime(adjustedTimestamp);
                    } else {
                        owner.mediaDurationUs = presentationTimeUs;
                    }

                    writer.queueInputFrame(pendingFrame, presentationTimeUs);
                    // Timestamps start at 0 and advance by frameDurationUs per queued frame, not
                    // by decoding time.
                    presentationTimeUs += owner.frameDurationUs;
                    hasPendingData = false;
                } else {
                    // Nothing available yet -- wait a bit before retrying
                    TimeUtil.sleepMillis(1);
                }
            }

            // Signal end-of-stream if not cancelled
            if (!owner.cancelled.get()) {
                // End-of-stream is skipped on cancel, but close() always runs.
                writer.finish();
            }
            writer.close();

            // Wait for the render thread to finish
            if (owner.renderThread != null) {
                if (owner.cancelled.get()) {
                    if (owner.aeEngine != null) {
                        owner.aeEngine.stop();
                    }
                }
                // The audio path is added to tempFiles only after the render thread has been
                // joined.
                owner.renderThread.join();
                owner.tempFiles.add(owner.audioTrackPath);
            }

            if (!owner.cancelled.get()) {
                // Merge the exported video with the audio track
                owner.reversedPath = owner.mergeAudio(owner.exportPath, owner.audioTrackPath);
                // A null merge result leaves the exported video as the output.
                if (owner.reversedPath == null) {
                    // No merge result -- use the exported file as is
                    owner.reversedPath = owner.exportPath;
                } else {
                    // Delete the intermediate file since it is merged
                    FileUtils.deleteFile(owner.exportPath);
                }
                LSOLog.d("ae composition async fast mode finish....");
                // Set only when the task was not cancelled and the merge step has run.
                owner.reverseRequested.set(true);
            } else {
                // Clean up the temporary video file if we were cancelled
                FileUtils.deleteFile(owner.exportPath);
                owner.exportPath = null;
            }

            AECompositionRunnable.signal();
        } catch (Exception ex) {
            ex.printStackTrace();
            AECompositionRunnable.signal();
            FileUtils.deleteFile(owner.exportPath);
            owner.exportPath = null;
        }
    }
}
