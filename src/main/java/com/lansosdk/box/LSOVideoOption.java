package com.lansosdk.box;

/**
 * Options of one video added to a DrawPad: cut, crop, scale, rotation, loop and audio.
 * VideoFrameLayer.applyOption reads them.
 */
public class LSOVideoOption {

    public MediaSource videoInfo;

    public boolean loop = false;
    public int rotateAngle = 0;

    public boolean hasTimeRange = false;
    public long timeRangeStart = 0;
    public long timeRangeEnd = 0;

    public boolean hasCrop = false;
    public int cropX, cropY, cropWidth, cropHeight;

    /** Layer size; used when both are positive. */
    public int scaleWidth, scaleHeight;

    /** Audio part of the video that is mixed in. */
    public long cutStartUs = 0;
    public long cutEndUs;
    public float audioVolume = 1.0f;
    public boolean audioLooping = false;

    /** Temporary file deleted by DeletePixelFileTask. */
    public String videoPixelNULLPath;

    public OnLanSongSDKFrameOutListener frameOutListener;
    public OnCustomFrameOutListener customFrameOutListener;

    /**
     * Throws LSOFileNotSupportException when the file can't be read or has no video track.
     */
    public LSOVideoOption(String videoPath) throws Exception {
        videoInfo = new MediaSource(videoPath);
        if (!videoInfo.prepare() || !videoInfo.hasVideo()) {
            throw new LSOFileNotSupportException("LSOVideoOption error. not support this file:" + videoPath);
        }
        // By default the audio is mixed to the end of the video, so cutEndUs covers the whole file
        // until it is set.
        cutEndUs = videoInfo.getDurationUs();
    }

    public int getWidth() {
        return videoInfo.getWidth();
    }

    public int getHeight() {
        return videoInfo.getHeight();
    }

    public String getAudioPath() {
        // The audio comes from the video file itself, so this returns the video's own path.
        return videoInfo.filePath;
    }
}
