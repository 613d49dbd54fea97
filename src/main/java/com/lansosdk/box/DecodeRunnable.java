package com.lansosdk.box;

/**
 * The decode thread of an AudioDecoder: decodes the whole track into its PCM buffer, until the end of the
 * stream, a full buffer or release, then marks the decoder ready.
 */
final class DecodeRunnable implements Runnable {
    private final AudioDecoder decoder;

    DecodeRunnable(AudioDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public void run() {
        decoder.running.set(true);
        while (decoder.running.get() && decoder.bufferDecodedFrames() == 0) {
            // bufferDecodedFrames waits up to 100 us on each dequeue.
        }
        decoder.ready.set(true);
    }
}
