/*
 * Ties the decode and play threads together around one shared RingBuffer and the running and
 * paused flags that both threads poll. The constructor takes the sample rate and channel count
 * from the source and keeps 44100 Hz stereo if preparing the source fails. start() creates the
 * buffer and starts decoding at once. The play thread is started by AudioStartListener when the
 * AudioLine reports that it has started.
 */
package com.lansosdk.box;

/**
 * 播放音频pcm文件,使用PCM
 * AudioDecodeThread 不断把pcm原始数据填充到buffer中.
 * AudioPlayThread    从Buffer中取出原始pcm数据,送到AudioTrack进行播放.
 * 同时送到AudioLine.pushAudioData进行编码.
 * 
 * 调用: new AudioPlayer2(path, audioLine),然后start().
 * 结束: 调用stop()
 *
 */
public final class AudioPlayer2 {

	/////////////////////////////////////////////
	boolean running =false;   //播放线程是否在运行.
	private String tag=null;
	int sampleRate=44100;//采样率.
	int channels=2;//声道数.
	RingBuffer audioBuffer;
	boolean paused=false;//是否暂停.
	/////////////////////////////////////////////
	AudioPlayThread playThread;
	AudioDecodeThread decodeThread;
	
	String sourcePath=null;
	AudioLine audioLine=null;
	
	public AudioPlayer2(String path,AudioLine outLine){
		this.sourcePath=path;
		MediaSource info=new MediaSource(path);
		if(info.prepare()){
			this.sampleRate=info.aSampleRate;
			this.channels=info.aChannels;
		}
		this.audioLine=outLine;
		tag=null;
	}
	/**
	 *  start 播放.
	 */
	public final void start(){
		
		audioBuffer=new RingBuffer();
		
		if(playThread==null){
			playThread=new AudioPlayThread(this);
			running=true;
		}
		
		if(this.sourcePath!=null){
			   decodeThread=new AudioDecodeThread(this);
			   decodeThread.start();
		}
			
		if(this.audioLine!=null){
			audioLine.setOnAudioLineStartedListener(new AudioStartListener(this));
		}
	}

	public final void pause(){
		if(running){
			synchronized(this){
				paused=true;
			}
		}
	}
	public final void resume(){
		if(running){
			synchronized(this){
				paused=false;
			}
		}
	}
	/**
	 * 停止播放音乐.
	 */
	public final void stop(){
		// Clears running first so both loops exit, then joins both threads before the buffer is
		// cleared, so neither thread still touches it.
		if(playThread!=null && running) {
		     running=false;
		     try {
				playThread.join();
				if(decodeThread!=null){
				   decodeThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		     playThread=null;
		     decodeThread=null;
		     audioBuffer.clear();
		}
		tag=null;
	}
	
	protected final boolean isRunning(){
		return running;
	}

}
