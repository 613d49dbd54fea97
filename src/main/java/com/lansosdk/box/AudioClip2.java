/*
 * Cuts one time range out of a media file's audio into a PCM file and plays that PCM through an
 * AudioSamplePlayer whose volume can be adjusted. getPath returns the extracted PCM file.
 */
package com.lansosdk.box;

/**
 * 对音频进行剪切,音量调节, 获取剪切后的pcm数据.
 * <br>
 * 使用 {@link #getPath()}获取pcm数据.
 */
public final class AudioClip2{

    private AudioSamplePlayer player;
    private long durationUs;
    private String outputPath=null;
	private String path;


    public AudioClip2(MediaSource clip, float volume, long inPoint, long outPoint) {
		path=clip.filePath;
		// An outPoint of -1, or one past the clip's duration, means "to the end": it is replaced
		// by the audio track's duration.
		if(outPoint>clip.getDurationUs() || outPoint==-1){
			outPoint=clip.getAudioDurationUs() ;
		}
		
		AudioCommandEditor editor=new AudioCommandEditor();
		// The times are converted to seconds as start and length. For example, inPoint 2,000,000
		// and outPoint 5,500,000 give start 2.0 and length 3.5.
		outputPath= editor.extractPcmSegment(path,inPoint/1000000.0f,
				(outPoint/1000000.0f)-(inPoint/1000000.0f));

		player= new AudioSamplePlayer(outputPath, clip.getAudioDurationUs());
		player.setVolume(volume);
		durationUs = outPoint - inPoint;
    }

	public void setVolume(float volume) {

		if(player!=null){
			// Volumes outside 0..5 are ignored without any error, and the previous volume stays in
			// effect.
			if(volume>=0 && volume<=5.0f)
				player.setVolume(volume);
		}
		

	}

	public void play(){
		if(player!=null){
			player.play();
		}
	}
	
	public void pause(){
		if(player!=null){
			player.pause();
		}
	}

	public void seek(long currentUs) {
		if(player!=null){
			player.seekTo(currentUs);
			// A seek always resumes playback, even if the player was paused before.
			player.play();
		}
	}

	public long getDurationUs(){
		return durationUs;
	}
	public String getPath(){
		return outputPath;
	}
	
	
    public void release(){
		if (player != null) {
			player.release();
			player = null;
		}
		
        TaskExecutor.getInstance().logAsync(outputPath);
    }

}
