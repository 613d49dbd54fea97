/*
 * Plays a 16-bit PCM file through a streaming AudioTrack on its own thread, writing 4096 bytes at
 * a time. position is the byte offset into the file and is shared by seek and the play thread.
 * paused is checked on every loop iteration, and volume is applied per buffer under lock. start
 * launches the thread in the paused state, so resume must be called before any sound plays. If the
 * file does not exist, buffer stays null and the thread never plays anything.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** 实时播放一个pcm文件, 用来音频文件播放预览 */
public final class PcmAudioPlayer extends LSOObject implements Runnable{
	

	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * 默认采样率
	 */
	private int sampleRate = 44100;//默认是44100
	private int channels = 2;
	private long startTimeUs;
	private String path; 
	private byte[] buffer = null;
	private byte[] scaledBuffer = null;
	private byte[] silenceBuffer = null;
	private Object lock = new Object();
	private AudioTrack track;
	private AtomicBoolean paused = new AtomicBoolean(true);
	
	/**
	 * Byte offset of the next read. seek and the play thread both set it, so a seek takes effect
	 * on the next 4096-byte read.
	 */
	private AtomicInteger position = new AtomicInteger(0);
	
	private float volume = 1;
	private AtomicBoolean muted = new AtomicBoolean(false);
	
	private AtomicBoolean looping = new AtomicBoolean(false);
	
	public void setVolume(float volume) {
		synchronized (lock) {
			this.volume = volume;
		}
	}
	
	  public PcmAudioPlayer(String pcmFilePath,long startTimeUs){
	        

        if (FileUtils.fileExist(pcmFilePath)) {

    		sampleRate = 44100;
        	channels = 2;
            path = pcmFilePath;
            this.startTimeUs = startTimeUs;
            // All three buffers have the same size. silenceBuffer stays zero-filled and is written
            // instead of audio when muted or at zero volume.
            buffer = new byte[4096];
            scaledBuffer = new byte[4096];
            silenceBuffer = new byte[4096];
        } else {
            LSOLog.e("sample videoPath is not exist. audio out..." + pcmFilePath);

        }
	        
	    }
	  
    public void start() {
		  if(!running.get()){
			  // The thread starts paused, and running guards against a second thread being
			  // started.
			  paused.set(true);
			  running.set(true);
			  new Thread(this).start();
		  }
	  }
	
	public void seek(long timeUs){
		position.set(timeToBytes(timeUs));
	}
	public void pause(){
		paused.set(true);
		if(track != null){
			track.pause();
		}
	}

	public void resume(){
		// resume works only when paused. If the track does not exist yet, run sees paused as false
		// and starts playback itself.
		if(paused.get()){
			paused.set(false);
			if(track != null){
				track.play();
			}
		}
	}

	public boolean isPlaying(){
		return paused.get() == false;
	}
	
	@Override
	public void run() {
		int channelConfig = (channels == 2)? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		// The AudioTrack buffer is the platform minimum for this rate, channel layout and 16-bit
		// encoding.
		int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minSize,  AudioTrack.MODE_STREAM);
		if(!paused.get()){
			track.play();
		}
		while(running.get()){
			// While paused, the thread polls every 5 ms instead of blocking.
			if(paused.get()){
				TimeUtil.sleepMillis(5);
				continue;
			}
			try {

				boolean playing = false;
				if(buffer != null){
					int realPosition = position.get();
					// A stereo 16-bit frame is 4 bytes, so a misaligned offset is rounded down to
					// a frame boundary. For example, 4102 becomes 4100.
					if(realPosition%4 != 0) {
						realPosition = (realPosition / 4) << 2;
						LSOLog.w("get slice frame is not multi 4. convert to 4 multi.");
					}
					
					int readed = TimeUtil.readFileChecked(path, buffer, realPosition);
					// A full read advances the position. A short read at the end either restarts
					// from the start when looping, or pauses playback.
					if(readed == buffer.length){
						playing = true;
						position.set(realPosition+readed);
					} else if(looping.get()){
						playing = true;
						position.set(timeToBytes(0));
						TimeUtil.readFileChecked(path, buffer, position.get());
					}
				}
				if(playing){
					byte[] playBuffer = nextBuffer();
					track.write(playBuffer, 0, playBuffer.length);
				} else {
					paused.set(true);
				}
			} catch(Exception e){
				e.printStackTrace();
				break;
			}
		}
		track.stop();
		track.release();
		track = null;

	}
	
	private byte[] nextBuffer(){
		synchronized (lock) {
			// Muted or zero volume gives silence. A non-negative volume other than 1 gives a
			// scaled copy. A volume of 1, or a negative one, returns the raw buffer unchanged.
			if(muted.get() || volume == 0){
				return silenceBuffer;
			}
			if(volume >= 0 && volume != 1){
				AudioMix.adjustSampleVolume(2, buffer, volume, scaledBuffer);
				return scaledBuffer;
			}
			return buffer;
		}
	}
	
	private int timeToBytes(long timeUs){
		// Bytes per second are sampleRate × channels × 2, which is 176,400 at 44100 Hz stereo. For
		// example, 1.5 s gives 264,600 before TimeUtil.alignTo16 is applied.
		return TimeUtil.alignTo16( (int)((sampleRate * channels << 1) * (timeUs/1000000.0f)));
	}
	
	@Override
    public void release()
    {
		// Only clears the flag. The play thread leaves its loop on the next check and then stops
		// and releases the track itself.
		running.set(false);
    }


}
