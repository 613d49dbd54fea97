package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.nio.ByteBuffer;

/**
 * Reads single frames of one video file by time, as RGBA bytes (4 per pixel), for
 * LSOVideoAssetOld.
 */
final class VideoPixelDecoder {

    private final MediaSource mediaInfo;
    private final String path;
    private MediaMetadataRetriever retriever = null;
    private Bitmap firstFrame = null;

    VideoPixelDecoder(MediaSource mediaInfo, String path) {
        this.mediaInfo = mediaInfo;
        this.path = path;
    }

    /**
     * Opens the retriever at most once. After a failed setDataSource the field stays null, so the
     * next call tries the file again.
     */
    private synchronized boolean open() {
        if (retriever == null) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(path);
                retriever = r;
            } catch (Exception e) {
                LSOLog.e("VideoPixelDecoder open error: " + path, e);
                try {
                    // Releases the retriever that failed to open so nothing stays held after a
                    // failed open.
                    r.release();
                } catch (Exception ignored) {
                }
            }
        }
        return retriever != null;
    }

    /**
     * True when the file can be opened for reading frames.
     */
    boolean isSupported() {
        return open();
    }

    /**
     * Opens the file and keeps its first frame.
     */
    synchronized void start() {
        if (open() && firstFrame == null) {
            firstFrame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
    }

    /**
     * The first frame read by start(), or null.
     */
    Bitmap getFirstBitmap() {
        return firstFrame;
    }

    /**
     * Reads the frame at time 0 with fmt 0 and ignores the result, so a failure leaves rect
     * unchanged.
     */
    void getFirstFrame(byte[] rect) {
        getFrameAtTimeUs(rect, 0, 0);
    }

    /**
     * Accepts 0 up to the duration from mediaInfo, both inclusive. Negative times are refused.
     */
    boolean canGetFrameAtPtsUs(long timeUs) {
        return timeUs >= 0 && timeUs <= mediaInfo.getDurationUs();
    }

    /**
     * Writes the frame nearest timeUs into rect. Returns fmt, or -1 when no frame was read.
     */
    synchronized int getFrameAtTimeUs(byte[] rect, long timeUs, int fmt) {
        if (rect == null || !canGetFrameAtPtsUs(timeUs) || !open()) {
            return -1;
        }
        Bitmap bmp = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        if (bmp == null) {
            return -1;
        }
        // copyPixelsToBuffer writes the bitmap's own layout, so other configs are converted first
        // to keep 4 bytes per pixel.
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap converted = bmp.copy(Bitmap.Config.ARGB_8888, false);
            bmp.recycle();
            bmp = converted;
        }
        ByteBuffer buffer = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(buffer);
        bmp.recycle();
        // Copies only what fits in rect. A 1280x720 frame gives 1280 * 720 * 4 = 3686400 bytes,
        // and a longer rect keeps its old trailing bytes.
        System.arraycopy(buffer.array(), 0, rect, 0, Math.min(rect.length, buffer.capacity()));
        return fmt;
    }

    synchronized void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                LSOLog.e("VideoPixelDecoder release error", e);
            }
            retriever = null;
        }
        // Clearing firstFrame lets a later start() read it again.
        firstFrame = null;
    }
}
