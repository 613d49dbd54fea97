/*
 * Wraps a media file that must contain audio: the constructor probes it with MediaSource and keeps
 * the path only when probing succeeds and an audio track exists.
 */
package com.lansosdk.box;

import java.io.IOException;

/**
 * 音频资源: 输入的文件必须包含音频.<br>
 * 
 *
 */
public final class AudioAsset{

	 /**媒体文件信息:内部使用, 得到播放时长等 */
	 private MediaSource mediaInfo;
	 
	 private String path;
	 
	 public AudioAsset(String audioPath) throws IOException{
		 mediaInfo=new MediaSource(audioPath);
		 // Both checks must pass, otherwise an IOException carrying the probe details is thrown.
		 if(mediaInfo.prepare() && mediaInfo.hasAudio() ){
			 path=audioPath;
		 }else{
			 throw new IOException("LSOAsset ERROR. input file error. media Info :"+mediaInfo);
		 }
	 }
	 
	 
	 public final long getDuration() {
		 return mediaInfo.getDurationUs();
	 }
	 
	 @Override
	protected final void finalize() throws Throwable {
		super.finalize();
		
	}
}
