/*
 * Wraps a VideoFrameRenderer2 to return a frame texture for a timeline time, repeating past the
 * end when looping. getFrame wraps the time, may restart decoding from the position stored by
 * seek() when exact seeking is on, then starts the decoder and draws. isFinished reports the end
 * only with looping off.
 */
package com.lansosdk.box;

public final class VideoSource extends LSOObject {
    private long startUs = 0L;
    private long endUs = Long.MAX_VALUE;
    private VideoFrameRenderer2 frameSource = null;
    private long seekStartUs;
    private long seekGapUs;
    private final long frameIntervalUs;
    private long lastFrameUs = -1L;
    private boolean exactSeek = false;
    private long lastPosUs = -1L;
    private final long durationUs;

    public VideoSource(MediaSource source) {
        this.frameSource = new VideoFrameRenderer2(source);
        this.durationUs = source.getDurationUs();
        this.startUs = 0L;
        this.endUs = this.durationUs;
        this.frameIntervalUs = source.getFrameIntervalUs();
    }

    private boolean loop = true;

    /** Without looping, the source is finished once asked for a frame past the range's end. */
    public final void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * startUs is always taken; endUs changes only if it is greater than startUs.
     */
    public final void setRange(long startUs, long endUs) {
        this.startUs = startUs;
        if (endUs > startUs) {
            this.endUs = endUs;
        }
    }

    public final boolean isFinished() {
        // Compares the unwrapped time last passed to getFrame.
        return !this.loop && this.lastFrameUs > this.endUs;
    }

    /**
     * Stores startUs and gapUs for later exact re-seeks and decodes from startUs at once; always
     * returns 0.
     */
    protected final int seek(long startUs, long gapUs) {
        if (this.frameSource != null) {
            this.frameSource.init();
            this.seekStartUs = startUs;
            this.seekGapUs = gapUs;
            this.frameSource.decodeFrame(startUs);
        }

        return 0;
    }

    public final boolean hasFrame() {
        return this.frameSource != null && this.frameSource.hasFrame();
    }

    public final void setExactSeek(boolean exact) {
        this.exactSeek = exact;
    }

    /**
     * A repeat call with the same time does no work but still returns the texture id. e.g. endUs
     * 5,000,000 and frameUs 12,000,000 wrap to 7,000,000 then 2,000,000.
     */
    protected final int getFrame(long frameUs) {
        if (this.lastFrameUs != frameUs) {
            this.lastFrameUs = frameUs;
            long wrapped = frameUs;
            long position = wrapped;
            // Wrapping subtracts endUs whole, independent of startUs.
            long loopLength = this.endUs;
            if (wrapped > this.endUs) {
                while(wrapped > loopLength && loopLength > 0L) {
                    wrapped -= loopLength;
                }

                position = wrapped;
            }

            if (this.lastPosUs == -1L || TimeUtil.absLong(this.lastPosUs - position) > this.frameIntervalUs) {
                // Decoding restarts from seekStartUs only with exact seeking on and only when the
                // position moved by more than one frame interval.
                if (this.frameSource != null && (this.frameSource.getFrameTimestamp(position) > this.seekGapUs || this.frameSource.hasFrame()) && this.exactSeek) {
                    this.frameSource.decodeFrame(this.seekStartUs);
                }

                this.lastPosUs = position;
            }

            if (this.frameSource != null) {
                this.frameSource.startDecoder();
            }

            this.frameSource.drawFrame();
        }

        return this.frameSource.getTextureId();
    }

    @Override
    public final void release() {
        super.release();
        if (this.frameSource != null) {
            this.frameSource.release();
            this.frameSource = null;
        }

    }
}
