/*
 * Checks that a file has an audio track, records its duration and starts an AudioDecoder on it;
 * release releases that decoder. A file without audio makes the constructor throw
 * FileNotFoundException.
 */
package com.lansosdk.box;

import java.io.FileNotFoundException;

/**
 * 音频文件Asset;
 */
public class LSOAudioAsset {
 
	private MediaSource mediaInfo;
	 
	private String audioPath;
	
	private long durationUs;
	private AudioDecoder audioCache;//数据的拷贝.
	
	public LSOAudioAsset(String videoPath) throws Exception {
		
		mediaInfo=new MediaSource(videoPath);
		if(mediaInfo.prepare() && mediaInfo.hasAudio() ){
			audioPath=videoPath;
			// Seconds are converted to microseconds, so for example 2.5 becomes 2,500,000.
			durationUs=(long)(mediaInfo.aDuration *1000 * 1000);
			audioCache=new AudioDecoder( audioPath);
			if(audioCache.prepare()){
				audioCache.start();
			 }else{
				 audioCache.release();
				 audioCache=null;
			 }
		}else{
			throw new FileNotFoundException("LSOAudioAsset input videoPath is error.mediaInfo is:"+mediaInfo.toString());
		}
	}
	@Override
	public String toString(){
		if(mediaInfo!=null) {
			return "LSOAudioAsset : "+mediaInfo.toString();
		}else {
			return "LSOAudioAsset : "+audioPath;
		}
	}
	public String getAudioPath() {
		return audioPath;
	}
	protected MediaSource getSource() {
		return mediaInfo;
	}
	public long getDurationUs(){
		return durationUs;
	}
	public void release(){
		if(audioCache!=null){
			audioCache.release();
			audioCache=null;
		}
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
