package com.lansosdk.box;

/**
 * One video to concatenate: its path, size, rate, rotation, and its audio and video lengths in
 * seconds, read when the body is made.
 */
public class LSOVideoBody {
    public final String videoPath;
    public final int width;
    public final int height;
    public final float frameRate;
    public final boolean hasAudio;
    public final float aDurationS;
    public final float vDurationS;
    public final int rotateAngle;

    /**
     * @throws Exception when the file is not a video that can be read.
     */
    public LSOVideoBody(String videoPath) throws Exception {
        MediaSource source = new MediaSource(videoPath);
        if (!source.prepare() || !source.hasVideo()) {
            throw new Exception("LSOVideoBody: not a video: " + videoPath);
        }
        this.videoPath = videoPath;
        this.width = source.getWidth();
        this.height = source.getHeight();
        long intervalUs = source.getFrameIntervalUs();
        // A frame interval of 40000 µs gives 25 fps; a missing (0 or negative) interval falls back
        // to 25.
        this.frameRate = intervalUs > 0 ? 1000000f / intervalUs : 25f;
        this.hasAudio = source.hasAudio();
        // Microseconds to seconds, e.g. 2500000 µs gives 2.5 s. The audio and video lengths are
        // kept apart because they can differ.
        this.aDurationS = source.getAudioDurationUs() / 1000000f;
        this.vDurationS = source.getDurationUs() / 1000000f;
        this.rotateAngle = (int) source.vRotateAngle;
    }

    /**
     * This is the video length, not the audio length.
     */
    public float getDurationS() {
        return vDurationS;
    }

    @Override
    public String toString() {
        return "LSOVideoBody " + videoPath + " " + width + "x" + height + " " + vDurationS + "s";
    }
}
