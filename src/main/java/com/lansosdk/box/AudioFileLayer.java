/*
 * Mixes 16-bit stereo PCM read from a file into each sample block it receives and forwards the
 * block to its own inputs. Blocks at or before the offset, outside the timeline, or after a failed
 * read pass through unchanged. Each mixed block reads 4096 bytes at readOffset, which then
 * advances by that amount. The first block, or a seek flagged by the timeline, first recomputes
 * readOffset from the source time.
 */
package com.lansosdk.box;

/**
 * Audio file layer, reads audio data from files.
 */
public final class AudioFileLayer extends AudioLayerBase implements IAudioLayerInput {
    private long offset = 0L;
    private byte[] sampleBuffer = new byte[4096];
    private byte[] mixBuffer = new byte[4096];
    private byte[] currentInput = null;
    private String filePath;
    private AudioTimeline timeline;
    private boolean started = false;
    /**
     * Source time in microseconds to reposition to before the next read; -1 means none is pending.
     */
    private long pendingSeek = -1L;
    private long currentTimeUs;
    private long duration;
    private int readOffset = 0;

    protected AudioFileLayer(String filePath, long duration) {
        super();
        this.filePath = filePath;
        this.timeline = new AudioTimeline(duration);
        this.duration = duration;
    }

    public final void setRange(long startUs, long endUs) {
        // Clamps the end to the file duration and the start to zero before passing them to the
        // timeline.
        if (endUs > this.duration) {
            endUs = this.duration;
        }

        long start = startUs >= 0L ? startUs : 0L;
        this.timeline.setRange(start, endUs);
        this.currentTimeUs = this.timeline.getRangeEnd() - this.timeline.getRangeStart();
    }

    @Override
    public final void setLooping(boolean looping) {
        this.timeline.setLoopEnabled(looping);
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public final void samplesInput(byte[] input, long ptsUs) {
        boolean sampleReady = true;
        this.currentInput = input;
        if (ptsUs > this.offset) {
            int readLength;
            byte[] buffer;
            readBlock: {
                buffer = this.sampleBuffer;
                // The timeline maps the layer time (pts minus offset) to a source time; a negative
                // result skips reading and forwards the input unchanged.
                long sourceTimeUs = this.timeline.wrapPosition(ptsUs - this.offset);
                if (sourceTimeUs >= 0L) {
                    if (this.timeline.seekDetected.get()) {
                        this.timeline.seekDetected.set(false);
                        this.pendingSeek = sourceTimeUs;
                    } else if (!this.started) {
                        this.pendingSeek = sourceTimeUs;
                    }

                    // Example: a pending seek of 500000 us is 0.5 s, giving 176400 * 0.5 = 88200
                    // bytes before TimeUtil.alignTo16 is applied.
                    if (this.pendingSeek >= 0L) {
                        // 44100 Hz * 2 channels * 2 bytes per sample
                        this.readOffset = TimeUtil.alignTo16((int)(176400.0F * ((float)this.pendingSeek / 1000000.0F)));
                        this.pendingSeek = -1L;
                    }

                    this.started = true;
                    readLength = TimeUtil.readFile(this.filePath, buffer, this.readOffset);
                    if (readLength != -1) {
                        // Only a full 4096-byte read is mixed; a short read or -1 forwards the
                        // input unmixed and leaves readOffset unchanged.
                        if (readLength == buffer.length) {
                            this.readOffset += buffer.length;
                        } else {
                            LSOLog.e("continueNextOneSample, read file error. ");
                            sampleReady = false;
                        }
                    } else {
                        sampleReady = false;
                    }
                    break readBlock;
                }

                sampleReady = false;
            }

            mixBlock: {
                if (sampleReady) {
                    // Holding volumeLock keeps setVolume from changing the volume in the middle of
                    // a mix.
                    synchronized(this.volumeLock) {
                        AudioMix.mixAudio(this.sampleBuffer, input, this.volume, this.mixBuffer);
                        break mixBlock;
                    }
                }

                this.dispatchSamples(this.currentInput, ptsUs);
                return;
            }

            this.dispatchSamples(this.mixBuffer, ptsUs);
        } else {
            this.dispatchSamples(this.currentInput, ptsUs);
        }

    }

    @Override
    public final void reset() {
        super.reset();
    }
}
