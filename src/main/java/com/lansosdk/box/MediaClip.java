/*
 * Maps a timeline time to a frame of one clip, applying a trim range, playback speed, looping
 * within the range and reversal, and keeps the clip's audio in step. seekFrame does the mapping,
 * seeks the active video decoder only when the mapped time moves by more than one frame interval,
 * and starts the AudioPlayer at the matching position at normal speed. A VideoTextureRenderer
 * decodes by default; when the source reports it is converting, it is swapped for a YuvVideoLayer
 * on the next seekFrame or setReverse. suspend, setSilent and onStop pause audio, and seekFrame
 * restarts it only while neither silent nor suspended.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaClip extends LSOObject {
    private long startUs = 0L;
    private long endUs = Long.MAX_VALUE;
    public float speed = 1.0F;
    public AtomicBoolean reverse = new AtomicBoolean(false);
    private final long durationUs;
    /**
     * One frame interval; seeks closer than this to the previous one are skipped.
     */
    private final long tolerance;
    private VideoTextureRenderer primaryDecoder = null;
    private YuvVideoLayer secondaryDecoder = null;
    private VideoMeta source;
    private AudioPlayer audioPlayer;
    private float audioVolume = 1.0F;
    /**
     * Volume restored when speed returns to 1.0.
     */
    private float savedVolume = 1.0F;
    /**
     * Source time of the last decoder seek, -1 to force the next one.
     */
    private long lastSeekUs = -1L;
    private AtomicBoolean suspended = new AtomicBoolean(false);
    private boolean silent = false;

    public MediaClip(VideoMeta meta) {
        this.source = meta;
        this.primaryDecoder = new VideoTextureRenderer(meta);
        this.durationUs = meta.getDurationUs();
        this.startUs = 0L;
        this.endUs = this.durationUs;
        this.tolerance = meta.getFrameIntervalUs();
        if (meta.source.hasAudio()) {
            this.audioPlayer = new AudioPlayer(meta.source);
        } else {
            this.audioPlayer = null;
        }

    }

    protected final int prepare() {
        if (this.primaryDecoder != null) {
            this.primaryDecoder.initialize();
        } else if (this.secondaryDecoder != null) {
            this.secondaryDecoder.initTransform();
        }

        return 0;
    }

    /**
     * Returns the active decoder's output texture id, or -1 if neither exists. e.g. range
     * 2,000,000–6,000,000, speed 2, frameUs 3,500,000: 5,500,000 scales to 3,500,000 × 2 +
     * 2,000,000 = 9,000,000, wraps to 2,000,000 + 3,000,000 = 5,000,000, and reversal gives
     * 6,000,000 − 5,000,000 + 2,000,000 = 3,000,000.
     */
    protected final int seekFrame(long frameUs) {
        if (this.secondaryDecoder == null && this.source.isConverting()) {
            if (this.primaryDecoder != null) {
                this.primaryDecoder.destroy();
                this.primaryDecoder = null;
            }

            this.secondaryDecoder = new YuvVideoLayer(this.source.getMetaConverter());
            this.secondaryDecoder.initTransform();
        }

        long sourceUs = frameUs + this.startUs;
        // Speed scales the time elapsed since the range start; zero or negative speeds leave it
        // unscaled.
        if (this.speed > 0.0F) {
            sourceUs = (long)((float)(sourceUs - this.startUs) * this.speed) + this.startUs;
        }

        long rangeUs = this.endUs - this.startUs;
        // wrap around to loop within the selected range
        if (sourceUs > this.endUs) {
            long wrapped;
            // Subtracts whole range lengths; a zero-length range skips the loop and leaves the
            // offset as is.
            for(wrapped = sourceUs - this.startUs; wrapped > rangeUs && rangeUs > 0L; wrapped -= rangeUs) {
            }

            sourceUs = this.startUs + wrapped;
        }

        if (this.reverse.get()) {
            sourceUs = this.endUs - sourceUs + this.startUs;
        }

        // The first call after construction or onStop always seeks.
        if (this.lastSeekUs == -1L || TimeUtil.absLong(this.lastSeekUs - sourceUs) > this.tolerance) {
            if (this.primaryDecoder != null) {
                this.primaryDecoder.prepareFrame(sourceUs, this.suspended.get() && !this.silent);
            } else if (this.secondaryDecoder != null) {
                this.secondaryDecoder.updateFrame(sourceUs);
            }

            this.lastSeekUs = sourceUs;
        }

        // Audio starts only at normal speed and only when not already playing, so it is positioned
        // once per start rather than on every frame.
        if (!this.silent && !this.suspended.get() && this.audioPlayer != null && !this.audioPlayer.isPlaying() && this.speed == 1.0F) {
            if (this.reverse.get()) {
                long audioUs;
                // In reverse the offset counts back from the clip's full duration, clamped at 0;
                // e.g. duration 10,000,000 and source 3,000,000 give 7,000,000.
                if ((audioUs = this.durationUs - sourceUs) < 0L) {
                    audioUs = 0L;
                }

                this.audioPlayer.seekTo(audioUs);
            } else {
                this.audioPlayer.seekTo(sourceUs);
            }

            this.audioPlayer.play();
        }

        if (this.primaryDecoder != null) {
            this.primaryDecoder.readNextFrame();
        }

        if (primaryDecoder != null) {
            primaryDecoder.drawFrame();
            return primaryDecoder.getOutputTexture();
        } else if (secondaryDecoder != null) {
            return secondaryDecoder.getOutputTexture();
        } else {
            return -1;
        }
    }

    public final String getAudioPath() {
        return this.audioPlayer != null ? this.audioPlayer.getProcessedPath() : null;
    }

    /**
     * Pauses audio and forces the next seekFrame to seek; both happen only for clips with audio.
     */
    protected final void onStop() {
        if (this.audioPlayer != null) {
            this.audioPlayer.pause();
            this.lastSeekUs = -1L;
        }

    }

    /**
     * End is clamped to the duration; the range is kept only if end > start ≥ 0. The audio loop
     * range is refreshed either way with the current values.
     */
    public final void setRange(long rangeStartUs, long rangeEndUs) {
        long end = rangeEndUs;
        if (rangeEndUs > this.durationUs) {
            end = this.durationUs;
        }

        if (end > rangeStartUs && rangeStartUs >= 0L) {
            this.endUs = end;
            this.startUs = rangeStartUs;
        }

        if (this.audioPlayer != null) {
            this.audioPlayer.setLoopRange(this.startUs, this.endUs);
        }

    }

    public final long getStartUs() {
        return this.startUs;
    }

    public final long getEndUs() {
        return this.endUs;
    }

    public final void flushDecoder() {
        if (this.primaryDecoder != null) {
            this.primaryDecoder.stopDecoder();
        }

    }

    /**
     * Only the first move away from 1.0 saves the volume, so later speed changes do not save the
     * muted 0; e.g. volume 0.8, then speeds 2, 0.5 and 1 restore 0.8.
     */
    public final void setSpeed(float value) {
        boolean wasNormal = this.speed == 1.0F;
        this.speed = value;
        if (this.audioPlayer != null) {
            // audio is muted while playing at a non-normal speed
            if (value != 1.0F) {
                if (wasNormal) {
                    this.savedVolume = this.audioPlayer.getVolume();
                }
                this.audioVolume = 0.0F;
                this.audioPlayer.setVolume(0.0F);
            } else {
                this.audioVolume = this.savedVolume;
                this.audioPlayer.setVolume(this.savedVolume);
            }
        }

    }

    /**
     * Requests a render only when enabled and the clip is shorter than 300,000,000 µs (300 s).
     */
    protected final void prepareDecoderIfNeeded(boolean enabled) {
        if (this.primaryDecoder != null
                && enabled
                && this.durationUs < 300000000L) {
            this.primaryDecoder.requestRender();
        }

    }

    /**
     * Audio decoding is finished and the reversed audio built, when reversing, before the flag
     * flips, so the next audio start uses the right file.
     */
    public final void setReverse(boolean reversed) {
        if (this.secondaryDecoder == null && this.source.isConverting()) {
            if (this.primaryDecoder != null) {
                this.primaryDecoder.destroy();
                this.primaryDecoder = null;
            }

            this.secondaryDecoder = new YuvVideoLayer(this.source.getMetaConverter());
            this.secondaryDecoder.initTransform();
        }

        if (this.audioPlayer != null) {
            this.audioPlayer.finishDecode(reversed);
        }

        this.reverse.set(reversed);
    }

    public final void setAudioVolume(float value) {
        if (this.audioPlayer != null) {
            this.audioPlayer.setVolume(value);
        }

        this.audioVolume = value;
    }

    public final float getAudioVolume() {
        return this.audioVolume;
    }

    protected final void suspend() {
        this.suspended.set(true);
        if (this.audioPlayer != null) {
            this.audioPlayer.pause();
        }

    }

    protected final void resume() {
        this.suspended.set(false);
    }

    /**
     * Pauses audio and marks the clip suspended whatever value is passed, so audio stays off until
     * resume() even after setSilent(false).
     */
    public final void setSilent(boolean value) {
        this.silent = value;
        if (this.audioPlayer != null) {
            this.audioPlayer.pause();
            this.suspended.set(true);
        }

    }

    /**
     * Releases audio first, joining its threads, then whichever video decoder exists.
     */
    @Override
    public final void release() {
        if (this.audioPlayer != null) {
            this.audioPlayer.release();
            this.audioPlayer = null;
        }

        if (this.primaryDecoder != null) {
            this.primaryDecoder.destroy();
            this.primaryDecoder = null;
        }

        if (this.secondaryDecoder != null) {
            this.secondaryDecoder.releaseResources();
            this.secondaryDecoder = null;
        }

    }
}
