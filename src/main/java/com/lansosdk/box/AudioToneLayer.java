/*
 * Produces zero-filled 4096-byte blocks and dispatches them with rising timestamps until shortly
 * past its duration.
 */
package com.lansosdk.box;

/**
 * Audio layer that emits silent sample blocks until its duration is reached.
 */
public final class AudioToneLayer extends AudioLayerBase {
    private byte[] sampleBuffer = new byte[4096];

    private long durationUs;

    protected AudioToneLayer(long durationUs) {
        super();
        this.durationUs = durationUs;
    }

    public final boolean fillNextChunk() {
        // Each block counts as 1024 samples at 44100 Hz, so block 1 is stamped 1024 * 1000000 /
        // 44100 ≈ 23219 us; blocks continue until 30000 us past the duration.
        long ptsUs = (long)((double)(this.frameCounter++ << 10) * 1000000.0 / 44100.0);
        if (ptsUs < this.durationUs + 30000L) {
            this.dispatchSamples(this.sampleBuffer, ptsUs);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void reset() {
        super.reset();
    }
}
