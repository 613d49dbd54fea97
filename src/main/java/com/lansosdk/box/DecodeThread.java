/*
 * Runs the native decoder for an AudioPlayer until it reports the end or the player stops, passing
 * each slice to the player's cache writer and copying what fits into decodedBuffer. When done it
 * closes the decoder, publishes the cache file as sourcePath under the shared lock, and clears the
 * handle and thread fields.
 */
package com.lansosdk.box;

final class DecodeThread extends Thread {
    private AudioPlayer owner;

    private DecodeThread(AudioPlayer player) {
        this.owner = player;
    }

    @Override
    public final void run() {
        byte[] buffer = new byte[this.owner.sliceSize];
        int written = 0;

        while(!LayerShader2.foxA4(this.owner.decoderHandle) && this.owner.running.get()) {
            if (LayerShader2.foxA2(this.owner.decoderHandle, -1L, buffer) > 0) {
                synchronized(this.owner.lock) {
                    this.owner.pcmProcessor.write(buffer);
                    // Copying stops once decodedBuffer is full; the cache file still gets every
                    // slice.
                    if (written + this.owner.sliceSize <= this.owner.decodedBuffer.length) {
                        TimeUtil.safeArrayCopy(buffer, 0, this.owner.decodedBuffer, written, this.owner.sliceSize);
                        written += this.owner.sliceSize;
                    }
                }
            }
        }

        LayerShader2.foxA3(this.owner.decoderHandle);
        synchronized(this.owner.lock) {
            this.owner.sourcePath = this.owner.pcmProcessor.close();
        }

        this.owner.decoderHandle = 0L;
        this.owner.decodeThread = null;
    }

    DecodeThread(AudioPlayer player, byte unused) {
        this(player);
    }
}
