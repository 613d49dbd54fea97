/*
 * Plays an audio file, or the audio track of a video, in step with an external player's clock.
 * prepare opens a BoxPlayer on the audio, extracting the track first for videos; once the player
 * reports prepared, the cut range is reset to the whole duration. play and pause toggle the
 * started flag. syncPlayback receives the external time and then pauses the player or seeks it
 * into the cut range, so the two positions match. release deletes the extracted track and the cut
 * PCM file.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.videoplayer.LXPlayerCompletionListener;
import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频播放器, 用于和外部播放的画面同步播放声音. <br>
 *        [Audio player, used to play sound in sync with the external player.]
 */
public class LSOAudio {

	private String audioPath;
	/**
	 * Null until prepare succeeds; syncPlayback uses it, so prepare must succeed first.
	 */
	BoxPlayer player;

	private Context context;
	/**
	 * Cut range within the source, in microseconds; it is reset to 0 through the full duration
	 * when the player is prepared.
	 */
	long cutStartUs;
	long cutEndUs;
	// 外部播放器开始播放的时间, 通过setStartTimeFromPlayer/getStartTimeFromPlayer设置/返回;
	private long startTimeFromPlayer = 0;

	private float volume = 1f;

	/**
	 * Set by play and cleared by pause; syncPlayback pauses the player while it is false.
	 */
	AtomicBoolean started=new AtomicBoolean(false);
	
	/**
	 * Set when a seek is issued and cleared only by the completion listener, so no further seek is
	 * issued until then.
	 */
	boolean seekPending = false;// 标记是否正在seek中;

	private boolean trackExtracted;
	private String audioTrackPath;

	private String cutFilePath;

	private MediaSource mediaInfo;
	public LSOAudio(Context ctx,  String filePath) {
		super();
		this.context = ctx;
		this.audioPath =  filePath;
	}
	protected final boolean prepare(PlayerPreparedListener listener){
		mediaInfo=new MediaSource(audioPath);
		// If the file has no audio track, prepare returns false and the player stays null.
		if( mediaInfo.prepare() && mediaInfo.hasAudio()){
			player = new BoxPlayer(context);
			// 如果是视频,默认先提取音频;
			if(mediaInfo.hasVideo() && TimeUtil.isVideoFile(audioPath)){
                audioTrackPath=new BoxVideoEditor().executeGetAudioTrack(audioPath);
				trackExtracted=true;
			}else{
				audioTrackPath=audioPath;
			}
			player.setDataSourceUnchecked(audioTrackPath);
			player.setOnPreparedListener(new boxAPlayListener(listener));
			player.setOnCompletionListener(new boxCompletionListener());
			player.openAndPrepare();
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 设置当前的声音 <br>
	 *         [Set the current sound]
	 * 
	 * @param v
	 *            音量的大小, 默认为1.
	 */
	public void setVolume(float v) {
		volume = v;
		if(player!=null){
		   player.setVolume(volume, volume);
		}
	}
	public float getVolume(){
		return volume;
	}
	
	/**
	 * 对背景音乐进行裁剪; 只在播放器未播放时有效.<br>
	 *  [Crop the background music; only works when the player is not playing.]
	 */
	public void setCutDurationUs(long start, long end) {
		// The cut is ignored while playing, before prepare, or when end is not after start; the
		// end is clamped to the media duration.
		if (player != null && !player.isPlaying()) {
			if(end>start){
		       this.cutStartUs = start;
		       this.cutEndUs = end;
		       if(cutEndUs>mediaInfo.getDurationUs()){
		    	   cutEndUs=mediaInfo.getDurationUs();
		       }
			}
		}
	}
 
	public long getCutStartUs() {
		return cutStartUs;
	}
 
	public long getCutEndUs() {
		return cutEndUs;
	}
	
	/**
	 * 获取裁剪后的时长;
	 * @return
	 */
	protected final long getCutDurationUs(){
		return cutEndUs-cutStartUs;
	}
	 
	/**
	 * 开始播放的时间, 由外部直接得到,并设置进来;<br>
	 *       [The time to start playback is directly obtained by the outside and set in]
	 */
	public void setStartTimeFromPlayer(long st) {
		startTimeFromPlayer = st;
	}

	public long getStartTimeFromPlayer() {
		return startTimeFromPlayer;
	}

	/**
	 * 开始同步背景音乐的时间.<br>
	 *         [Start synchronizing the background music time.]
	 */
	protected final void play() {
		started.set(true);
	}
	
	protected final void pause() {
		if(player!=null){
		    player.pause(); //外部暂停
		}
		started.set(false);
	}
	
	/**
	 * 判断外部播放器的时间和我们的播放器时间,是否一致.
	 * @param playerCurrentTimeUs 播放器的当前时间
	 * @return 未开始同步时返回false;
	 */
	protected final boolean syncPlayback(long playerCurrentTimeUs) {
		if (started.get() == false) {
			player.pause();// 外部暂停,这里也暂停;
			return false;
		}
		
		long currentTimePds=playerCurrentTimeUs;
		
		// Length of the cut segment; the matching window on the external timeline is
		// [startTimeFromPlayer, startTimeFromPlayer + durationUs].
		long durationUs=cutEndUs-cutStartUs;

		if(currentTimePds > (startTimeFromPlayer + durationUs) || currentTimePds< startTimeFromPlayer){
			player.pause();
		}else{//在这之间的情况,先确定其播放器的真实位置.
			// A player already at or past the cut end is paused instead of running on.
			if(player.getCurrentPosition()>= cutEndUs){
				player.pause();
			}else{//播放器没有在播放, 并且没有在seek中, 则seek到对应的位置.
				if(!player.isPlaying() && !seekPending){
					
					// Example: external time 5,000,000, start 2,000,000 and cut start 1,000,000
					// give a seek to 4,000,000 microseconds, passed as 4000 milliseconds.
					long start=currentTimePds-startTimeFromPlayer;
					seekPending=true;
					start+=cutStartUs;
					player.seekTo( (int)(start/1000));
				}
			}
		}
		return true;
	}
	
	/**
	 * 获取本LSOAudio裁剪后的PCM文件路径.<br>
	 * [Get the cropped PCM file path of this LSOAudio.]
	 * @return
	 */
	protected final String getCutFilePath(){
		if(cutFilePath==null){
			AudioCommandEditor decoder=new AudioCommandEditor();

			// Microseconds are converted to seconds for the extractor; the result is computed once
			// and then cached.
			float start =  cutStartUs / 1E06F;
			float duration=(cutEndUs - cutStartUs) / 1E06F;

			cutFilePath= decoder.extractPcmSegment(audioPath, start, duration);
		}
		return cutFilePath;
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		if(trackExtracted && FileUtils.fileExist(audioTrackPath)){
			FileUtils.deleteFile(audioTrackPath);
			audioTrackPath=null;
		}
		if(cutFilePath!=null){
			
			// The cut PCM file is deleted asynchronously, while the extracted track above is
			// deleted at once.
			TaskExecutor.getInstance().deleteFileAsync(cutFilePath);
			cutFilePath=null;
		}
	}
	
	class boxAPlayListener implements PlayerPreparedListener{

		PlayerPreparedListener preparedListener;
		public boxAPlayListener(PlayerPreparedListener listener){
			this.preparedListener=listener;
		}
		@Override
		public void onPrepared(VideoPlayer basePlayer) {
			// Any cut set between prepare and this callback is replaced by the whole file.
			cutStartUs = 0;
			cutEndUs = mediaInfo.getDurationUs();
			if(preparedListener!=null){
				preparedListener.onPrepared(basePlayer);
			}
		}
	}
	
 
	class boxCompletionListener implements LXPlayerCompletionListener{

		@Override
		public void onCompletion(VideoPlayer basePlayer) {
			// Completion re-enables seeking in syncPlayback.
			seekPending = false;
		}
	}
	 
}
