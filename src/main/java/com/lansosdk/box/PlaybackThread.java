/*
 * Feeds an AudioPlayer's slices to a streaming AudioTrack on its own thread. The loop polls the
 * player's paused flag every 5 ms, asks readNextSlice for the next slice and writes outputBuffer,
 * pausing the player when no slice is left. It ends when running is cleared or a read or write
 * throws, then releases the track and clears the player's playThread.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class PlaybackThread extends Thread {
    private AudioPlayer owner;
    private AudioTrack audioTrack;

    public PlaybackThread(AudioPlayer player) {
        this.owner = player;
        // Exactly two channels map to stereo; any other count plays as mono.
        int channelConfig = player.channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBufferSize = AudioTrack.getMinBufferSize(player.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, player.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public final void run() {
        this.audioTrack.play();
        // Clears paused itself, so starting the thread also starts playback.
        this.owner.paused.set(false);

        while(this.owner.running.get()) {
            synchronized(this) {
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
