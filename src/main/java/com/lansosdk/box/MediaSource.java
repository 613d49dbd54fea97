/*
 * Probes a media file once and keeps what it finds in public fields. prepare() walks the tracks
 * with MediaExtractor, taking the first video and first audio track. When there is video, it uses
 * MediaMetadataRetriever to fill values the track format left at zero, then derives frame rate and
 * frame count from each other. Later prepare() calls return the cached answer until release()
 * clears the flags. The getters convert the seconds in the fields to microseconds and swap the
 * sides for a 90 or 270 degree rotation.
 */
package com.lansosdk.box;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Media info of one file: its video and audio tracks, sizes, rotation, frame rate, bitrate and
 * durations, probed once by prepare() with MediaExtractor and MediaMetadataRetriever.
 * Durations in the public fields are in seconds.
 */
public class MediaSource {

    public final String filePath;
    /**
     * Both come from the path in the constructor and stay null for a null path; the suffix is
     * empty when the name has no dot.
     */
    public String fileName;
    public String fileSuffix;

    /**
     * Short name from codecName(), such as "h264".
     */
    public String vCodecName;
    /**
     * Pixel format of the decoded video; null when the video can't be decoded in software.
     */
    public String vPixelFmt;
    /**
     * Sizes as stored, before rotation; getWidth() and getHeight() give the displayed sides.
     */
    public int vWidth;
    public int vHeight;
    /**
     * Copies of vWidth and vHeight.
     */
    public int vCodecWidth;
    public int vCodecHeight;
    public int vBitRate;
    /**
     * From the retriever, or frame rate × duration when it reports none.
     */
    public int vTotalFrames;
    /**
     * Degrees, from the track format or the retriever.
     */
    public float vRotateAngle;
    /**
     * Falls back to frames / duration, then to 25.
     */
    public float vFrameRate;
    /**
     * Seconds, from the track format or the retriever.
     */
    public float vDuration;

    public String aCodecName;
    public int aSampleRate;
    public int aChannels;
    public int aBitRate;
    public float aDuration;

    private final boolean printLog;
    private boolean prepared = false;
    private boolean haveVideo = false;
    private boolean haveAudio = false;

    /**
     * Logs what prepare() found.
     */
    public MediaSource(String path) {
        this(path, true);
    }

    /**
     * @param printLog whether prepare() logs what it found.
     */
    public MediaSource(String path, boolean printLog) {
        this.filePath = path;
        this.printLog = printLog;
        if (path != null) {
            File file = new File(path);
            fileName = file.getName();
            // Splits at the last dot: "clip.v2.mp4" gives "mp4" and "clip" gives "".
            int dot = fileName.lastIndexOf('.');
            fileSuffix = dot >= 0 ? fileName.substring(dot + 1) : "";
        }
    }

    /**
     * Probes the file. Returns false when it is missing or has neither a video nor an audio track.
     */
    public boolean prepare() {
        // Returns the cached answer without reading the file again.
        if (prepared) {
            return haveVideo || haveAudio;
        }
        // Returns without setting prepared, so a later call tries again.
        if (filePath == null || !new File(filePath).isFile()) {
            LSOLog.e("MediaSource prepare error. file not exist: " + filePath);
            return false;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            // Only the first track of each kind is read; later video or audio tracks are skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("video/") && !haveVideo) {
                    readVideoFormat(mime, format);
                } else if (mime.startsWith("audio/") && !haveAudio) {
                    readAudioFormat(mime, format);
                }
            }
        } catch (Exception e) {
            // Tracks read before the error are kept, and prepared is still set below, so the file
            // is not probed again.
            LSOLog.e("MediaSource prepare error: " + filePath, e);
        } finally {
            extractor.release();
        }
        // The retriever is used only when there is a video track.
        if (haveVideo) {
            readRetrieverInfo();
        }
        prepared = true;
        if (printLog) {
            LSOLog.d(toString());
        }
        return haveVideo || haveAudio;
    }

    private void readVideoFormat(String mime, MediaFormat format) {
        haveVideo = true;
        vCodecName = codecName(mime);
        vWidth = getInt(format, MediaFormat.KEY_WIDTH, 0);
        vHeight = getInt(format, MediaFormat.KEY_HEIGHT, 0);
        vCodecWidth = vWidth;
        vCodecHeight = vHeight;
        vRotateAngle = getInt(format, MediaFormat.KEY_ROTATION, 0);
        // A frame rate stored as a float makes getInt return 0, which readRetrieverInfo() later
        // replaces.
        vFrameRate = getInt(format, MediaFormat.KEY_FRAME_RATE, 0);
        vBitRate = getInt(format, MediaFormat.KEY_BIT_RATE, 0);
        // Microseconds to seconds; a missing key gives 0.
        vDuration = getLong(format, MediaFormat.KEY_DURATION) / 1000000.0f;
        vPixelFmt = "yuv420p";
    }

    private void readAudioFormat(String mime, MediaFormat format) {
        haveAudio = true;
        aCodecName = codecName(mime);
        aSampleRate = getInt(format, MediaFormat.KEY_SAMPLE_RATE, 0);
        aChannels = getInt(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
        aBitRate = getInt(format, MediaFormat.KEY_BIT_RATE, 0);
        aDuration = getLong(format, MediaFormat.KEY_DURATION) / 1000000.0f;
    }

    /**
     * Fills rotation, bitrate, frame count and duration where the track format left them out.
     */
    private void readRetrieverInfo() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // Each value is filled only where the track format gave none.
            if (vRotateAngle == 0) {
                vRotateAngle = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            }
            if (vBitRate == 0) {
                vBitRate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            }
            if (vDuration <= 0) {
                vDuration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0f;
            }
            // Always read from the retriever, with null or unparsable text giving 0.
            vTotalFrames = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
        } catch (Exception e) {
            LSOLog.w("MediaSource read metadata error: " + filePath);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
        // For example, 750 frames over 30 s gives 25 fps. In the other direction, 30 fps over 10.5
        // s gives 315 frames.
        if (vFrameRate <= 0 && vTotalFrames > 0 && vDuration > 0) {
            vFrameRate = vTotalFrames / vDuration;
        }
        if (vFrameRate <= 0) {
            vFrameRate = 25;
        }
        if (vTotalFrames <= 0) {
            vTotalFrames = (int) (vFrameRate * vDuration);
        }
    }

    private static String codecName(String mime) {
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            return "h264";
        } else if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
            return "hevc";
        } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
            return "aac";
        } else if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime)) {
            return "mp3";
        }
        // Any other MIME type keeps the text after the slash, so "audio/opus" gives "opus".
        return mime.substring(mime.indexOf('/') + 1);
    }

    private static int getInt(MediaFormat format, String key, int defaultValue) {
        try {
            // A value stored under another type throws ClassCastException, which gives the
            // default.
            return format.containsKey(key) ? format.getInteger(key) : defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    private static long getLong(MediaFormat format, String key) {
        try {
            return format.containsKey(key) ? format.getLong(key) : 0;
        } catch (ClassCastException e) {
            return 0;
        }
    }

    /**
     * Null or non-numeric text gives 0.
     */
    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean hasVideo() {
        return haveVideo;
    }

    public boolean hasAudio() {
        return haveAudio;
    }

    /**
     * Width as displayed: sides swap for a rotation of 90 or 270.
     */
    public int getWidth() {
        // Only exactly 90 or 270 swaps the sides; -90 or 450 do not.
        if (vRotateAngle == 90f || vRotateAngle == 270f) {
            return vHeight;
        }
        return vWidth;
    }

    public int getHeight() {
        if (vRotateAngle == 90f || vRotateAngle == 270f) {
            return vWidth;
        }
        return vHeight;
    }

    /**
     * Video duration, or the audio duration for a file without video.
     */
    public long getDurationUs() {
        if (haveVideo) {
            // Seconds to microseconds: 12.5 s gives 12500000.
            return (long) (vDuration * 1000000L);
        }
        return getAudioDurationUs();
    }

    public long getAudioDurationUs() {
        return (long) (aDuration * 1000000L);
    }

    /**
     * For example, 30 fps gives 33333 us; an unknown rate gives 40000 us (25 fps).
     */
    public long getFrameIntervalUs() {
        if (vFrameRate > 0) {
            // Float division truncated to whole microseconds: 29.97 fps gives 33366.
            return (long) (1000000 / vFrameRate);
        }
        return 40000;
    }

    public void release() {
        // Only the flags are cleared; the fields keep their values until the next prepare()
        // overwrites them.
        prepared = false;
        haveVideo = false;
        haveAudio = false;
    }

    @Override
    public String toString() {
        // Logged by prepare() when printLog is set.
        return "MediaSource{" + filePath + ", video:" + haveVideo + " " + vCodecName + " " + vWidth + "x" + vHeight
                + " rotate:" + vRotateAngle + " fps:" + vFrameRate + " bitrate:" + vBitRate + " frames:" + vTotalFrames
                + " duration:" + vDuration + ", audio:" + haveAudio + " " + aCodecName + " " + aSampleRate + "Hz "
                + aChannels + "ch bitrate:" + aBitRate + " duration:" + aDuration + "}";
    }
}
