/*
 * Extracts frames at even steps with MediaMetadataRetriever on whatever thread runs it, passing
 * each to the listener. The caller sets running to true and fills intervalUs and maxCount before
 * run(); the loop stops when running clears, maxCount is reached or positionUs passes durationUs.
 * positionUs and outputCount carry over between runs unless reset() is called.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes a frame every intervalUs, from positionUs on, until maxCount frames or the end, and
 * gives each to its listener.
 */
final class ThumbnailTask implements Runnable {
    /**
     * This is the start signal and the stop request; run() clears it when it finishes.
     */
    final AtomicBoolean running = new AtomicBoolean(false);
    final long durationUs;
    long intervalUs;
    long positionUs = 0;
    int maxCount;
    int outputCount = 0;

    private final MediaSource source;
    private ThumbnailListenerWrapper listener;

    ThumbnailTask(MediaSource source) {
        this.source = source;
        this.durationUs = source.getDurationUs();
    }

    /**
     * Stops a run in progress and starts over from the beginning.
     */
    void reset() {
        running.set(false);
        positionUs = 0;
        outputCount = 0;
    }

    void setListener(ThumbnailListenerWrapper l) {
        listener = l;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.filePath);
            // A position equal to the duration still yields a frame.
            while (running.get() && outputCount < maxCount && positionUs <= durationUs) {
                Bitmap bitmap = retriever.getFrameAtTime(positionUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (bitmap != null && listener != null) {
                    listener.onThumbnail(bitmap);
                }
                // Counted even when no bitmap came back.
                outputCount++;
                // Keeps the position moving when intervalUs is 0 or negative.
                positionUs += Math.max(1, intervalUs);
            }
        } catch (Exception e) {
            LSOLog.e("ThumbnailTask error: " + source.filePath, e);
        } finally {
            running.set(false);
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }
}
