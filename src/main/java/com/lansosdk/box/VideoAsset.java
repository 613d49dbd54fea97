package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A video shared by every layer that shows it. prepare() compresses it once into slices that
 * can be read at any time; readFrame() then gives the YUV frame for a time. Thumbnails are
 * 192x192 center crops.
 */
final class VideoAsset {

    private static final int THUMBNAIL_SIZE = 192;

    final String videoPath;
    final MediaSource source;
    private final CompressorSliceWrapper compressor;
    /**
     * volatile so readFrame() and isPrepared(), which are not synchronized, see what prepare()
     * set.
     */
    private volatile boolean prepared = false;

    private EglCore eglCore = null;
    private ProgressCallback readyListener = null;
    private ProgressCallback listener = null;

    VideoAsset(LSOVideoAsset asset, String path) {
        this.videoPath = path;
        this.source = asset.probe;
        // One compressor covers the whole file, from 0 to its duration.
        this.compressor = new CompressorSliceWrapper(source, 0, source.getDurationUs());
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isCompressFinished() {
        return prepared;
    }

    void setReadyListener(ProgressCallback l) {
        readyListener = l;
    }

    void setListener(ProgressCallback l) {
        listener = l;
    }

    /**
     * The core prepare() compresses in when it is given none.
     */
    void setEglCore(EglCore core) {
        eglCore = core;
    }

    /**
     * Compresses the video on the calling GL thread, reporting progress to the listeners.
     */
    synchronized void prepare(EglCore core) {
        // A call after a success does nothing; after a failure prepared is still false, so the
        // video is compressed again.
        if (prepared) {
            return;
        }
        compressor.setFrameListener(new ProgressCallback() {
            @Override
            public boolean onProgress(int percent) {
                if (readyListener != null) {
                    readyListener.onProgress(percent);
                }
                if (listener != null) {
                    listener.onProgress(percent);
                }
                return false;
            }
        });
        try {
            // A null core falls back to the one given by setEglCore().
            compressor.compressFrames(core != null ? core : eglCore);
            // Only reached when compressFrames returned without throwing; an error is only logged
            // and leaves prepared false.
            prepared = true;
        } catch (Exception e) {
            LSOLog.e("VideoAsset prepare error: " + videoPath, e);
        }
    }

    int getFrameWidth() {
        return compressor.getOutputWidth();
    }

    int getFrameHeight() {
        return compressor.getOutputHeight();
    }

    int getRotation() {
        return compressor.getOutputRotation();
    }

    /**
     * Fills out with the YUV frame at timeUs. False before prepare() has finished.
     */
    boolean readFrame(long timeUs, byte[] out) {
        return prepared && compressor.seekFrame(out, timeUs);
    }

    /**
     * count thumbnails spread evenly from startUs to endUs.
     */
    List<Bitmap> getThumbnails(int count, long startUs, long endUs) {
        List<Bitmap> list = new ArrayList<Bitmap>();
        if (count <= 0) {
            return list;
        }
        // An empty or reversed range, or an end past the file, ends at the file's end; startUs is
        // kept.
        if (endUs <= startUs || endUs > source.getDurationUs()) {
            endUs = source.getDurationUs();
        }
        // Example: 0 to 10 000 000 us with count 5 gives steps of 2 000 000 us, taken at 0, 2, 4,
        // 6 and 8 s; endUs itself is never taken.
        long stepUs = (endUs - startUs) / count;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            for (int i = 0; i < count; i++) {
                // OPTION_CLOSEST_SYNC takes the nearest key frame, so nearby times can give the
                // same picture.
                Bitmap frame = retriever.getFrameAtTime(startUs + i * stepUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // A frame the retriever cannot give is skipped, so the list can be shorter than
                // count.
                if (frame != null) {
                    list.add(TimeUtil.scaleCropBitmap(frame, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
                }
            }
        } catch (Exception e) {
            // On an error the thumbnails taken so far are still returned.
            LSOLog.e("VideoAsset thumbnail error: " + videoPath, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
        return list;
    }

    List<Bitmap> getReverseThumbnails(int count, long startUs, long endUs) {
        List<Bitmap> list = getThumbnails(count, startUs, endUs);
        Collections.reverse(list);
        return list;
    }

    /**
     * count thumbnails over the whole video, last first when reverse.
     */
    List<Bitmap> getThumbnails(int count, boolean reverse) {
        if (reverse) {
            return getReverseThumbnails(count, 0, source.getDurationUs());
        }
        return getThumbnails(count, 0, source.getDurationUs());
    }

    void release() {
        compressor.release();
    }
}
