package com.lansosdk.box;

import android.media.AudioTrack;

/**
 * Writes each slice from AudioPlayer to a streaming AudioTrack until running is cleared.
 */
final class PlaybackThread extends Thread {
    private AudioPlayer owner;
    private AudioTrack audioTrack;

    public PlaybackThread(AudioPlayer player) {
        this.owner = player;
        // 12 is CHANNEL_OUT_STEREO and 4 is CHANNEL_OUT_MONO; 2 is 16-bit PCM, and the mode 1 is
        // MODE_STREAM.
        int channelConfig = player.channelCount == 2 ? 12 : 4;
        int minBufferSize = AudioTrack.getMinBufferSize(player.sampleRate, channelConfig, 2);
        this.audioTrack = new AudioTrack(3, player.sampleRate, channelConfig, 2, minBufferSize, 1);
    }

    @Override
    public final void run() {
        this.audioTrack.play();
        this.owner.paused.set(false);

        while(this.owner.running.get()) {
            synchronized(this) {
                // While paused, the thread polls every 5 ms instead of exiting.
                if (this.owner.paused.get()) {
                    TimeUtil.sleepMillis(5);
                    continue;
                }
            }

            try {
                if (this.owner.readNextSlice()) {
                    this.audioTrack.write(this.owner.outputBuffer, 0, this.owner.outputBuffer.length);
                } else {
                    this.owner.paused.set(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends playback and releases the track.
                break;
            }
        }

        this.owner.paused.set(false);
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.release();
            this.audioTrack = null;
        }

        this.owner.playThread = null;
    }
}
