package com.lansosdk.box;

import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * Checks that a video can be decoded with seeks (hardware decoder): it has a video track whose
 * key frames are close enough that a seek never decodes more than MAX_KEY_FRAME_GAP_US of frames.
 */
final class FastSeekChecker {

    /**
     * 10,000,000 us, that is 10 s.
     */
    private static final long MAX_KEY_FRAME_GAP_US = 10000000L;

    private final String videoPath;

    FastSeekChecker(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
     * Reads the sample table of the video track (no decoding); false when the file has no video
     * track, cannot be read, or two key frames are more than MAX_KEY_FRAME_GAP_US apart.
     */
    boolean isFastSeekable() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);
            int track = -1;
            // The first video track is used; any later ones are ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) {
                return false;
            }
            extractor.selectTrack(track);
            long lastKeyUs = -1;
            long lastUs = -1;
            // getSampleTime gives -1 past the last sample, which ends the loop.
            while (extractor.getSampleTime() >= 0) {
                lastUs = extractor.getSampleTime();
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    // Gap between consecutive key frames: keys at 0 and 12,000,000 us are 12 s
                    // apart, more than 10 s, so false.
                    if (lastKeyUs >= 0 && lastUs - lastKeyUs > MAX_KEY_FRAME_GAP_US) {
                        return false;
                    }
                    lastKeyUs = lastUs;
                }
                if (!extractor.advance()) {
                    break;
                }
            }
            // The tail after the last key frame counts too; a track with no key frame at all gives
            // false.
            return lastKeyUs >= 0 && lastUs - lastKeyUs <= MAX_KEY_FRAME_GAP_US;
        } catch (Exception e) {
            LSOLog.e("FastSeekChecker error. path:" + videoPath, e);
            return false;
        } finally {
            // Runs on every path, including the early returns and the exception.
            extractor.release();
        }
    }

    /**
     * Nothing is prepared ahead: the decoder seeks to the key frames when it plays the file.
     */
    void start() {
    }
}
