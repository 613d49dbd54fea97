/*
 * Consumer thread for AudioPlayer2. It builds a streaming 16-bit PCM AudioTrack from the player's
 * sample rate and channel count. It then takes 4096-byte chunks from the player's ring buffer,
 * forwards each one to the AudioLine and writes it to the track. Pause is polled every 5 ms. If a
 * chunk cannot be read within about 100 ms, playback ends and running is cleared, which also stops
 * the decode loop.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class AudioPlayThread extends Thread {
	
	private AudioPlayer2 player;
	private AudioTrack track=null;
	
	public AudioPlayThread(AudioPlayer2 pl){
		player=pl;
		int channelConfig=(player.channels ==2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int minBufferSize=AudioTrack.getMinBufferSize(player.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, player.sampleRate,channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
	}
	@Override
	public final void run(){
		track.play();
		player.paused=false;
		
		int bufferReadSize=0;
		while (player.running) {
			
			synchronized(this){
				if(player.paused){
					TimeUtil.sleepMillis(5);
					continue;
				} 
			}
			try {
				byte[] audioSamples=new byte[1024*4];
				bufferReadSize = 0;
				if (player.decodeThread != null) {
					//没获取到数据时,每2毫秒重试一次,最多50次.
					int reReadCount;
					// Tries up to 50 reads with a 2 ms sleep between them; reReadCount reaches 50
					// only when every read failed.
					for (reReadCount=0; reReadCount<50 && !player.audioBuffer.readBytes(audioSamples); reReadCount++) {
						TimeUtil.sleepMillis(2);
					}
					if(reReadCount==50){
						bufferReadSize=0;
					}else{
						bufferReadSize=audioSamples.length;
					}
				}
				if (bufferReadSize != 0) {
					if (player.audioLine != null) {
						player.audioLine.pushAudioData(audioSamples);
					}
					track.write(audioSamples, 0, bufferReadSize);
				}else {
					track.stop();
					player.running = false;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}// end try
		} // end while.
		player.paused = false;
		if(track!=null){
		   track.stop();
		   track.release();
		   track=null;
		}
	}
}
