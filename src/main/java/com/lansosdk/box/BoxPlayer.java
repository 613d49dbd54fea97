/*
 * Wraps a VideoPlayer for audio playback and keeps an integer state that this class and the
 * package's listener classes update. Calls run setDataSource or setDataSourceUnchecked first, then
 * openAndPrepare, which creates the player, installs listeners and starts async preparation.
 * start, pause and seekTo only reach the player once PreparedListener has moved state to 2.
 * Surface, looping, volume and a seek position set before a player exists are cached in fields and
 * applied in openAndPrepare or on prepare. release and stop drop the player and abandon audio
 * focus, and they return state to 0 so a new source is accepted.
 */
package com.lansosdk.box;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Surface;

import com.lansosdk.videoplayer.LXPlayerCompletionListener;
import com.lansosdk.videoplayer.OnLSOPlayerBufferingUpdateListener;
import com.lansosdk.videoplayer.OnLSOPlayerErrorListener;
import com.lansosdk.videoplayer.OnLSOPlayerInfoListener;
import com.lansosdk.videoplayer.OnLSOPlayerSeekCompleteListener;
import com.lansosdk.videoplayer.OnLSOPlayerVideoSizeChangedListener;
import com.lansosdk.videoplayer.PlayerPreparedListener;
import com.lansosdk.videoplayer.VideoPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 提供对音频(即音频文件,如aac,mp3)的播放,进度条,解码等功能.
 */
public final class BoxPlayer {
	private Context appContext;
	
	private MediaSource mediaInfo;
	private Uri uri= null;
	

	int bufferPercent;
	int videoWidth;
	int videoHeight;
	int sarNum;
	int sarDen;
	
	/**
	 * Values used: 0 idle, 1 preparing, 2 prepared, 3 started, 4 paused, 5 completed, -1 error.
	 */
	int state=0;
	Surface surface = null;

	VideoPlayer player = null;

	boolean ready;// 是否已经完全准备好的标志.

	private boolean startOnPrepared = true;
	private boolean audioFocusHeld = true;
	private boolean loopEnabled = true;

	/**
	 * Holds a seek requested before the player was ready; PreparedListener replays it only when it
	 * is non-zero.
	 */
	int pendingSeekPosition;

	private float speed = 1.0f;
	private float pendingSpeed = 0.0f;
	private boolean released = false;

	/**
	 * 创建播放器对象.
	 * @param   context  Context
	 */
	public BoxPlayer(Context context)
	{
		this.appContext = context.getApplicationContext();
		this.videoWidth=0;
		this.videoHeight=0;
		this.state=0;
	}
	/**
	 * 设置播放的文件路径. 建议使用绝对路径.
	 * @param path
	 *            需要播放的路径。
	 *
	 */
	public void setDataSource(String path) throws FileNotFoundException {
		// Ignored unless state is 0. MediaSource probes the file before the path is accepted.
		if (state == 0) {
			mediaInfo=new MediaSource(path);
			if(mediaInfo.prepare())
			{
				this.uri = Uri.parse(path);
				pendingSeekPosition = 0;
			}
			else{
				// Thrown when MediaSource.prepare() fails; uri keeps its previous value.
				throw new FileNotFoundException(mediaInfo.toString());
			}
		}
	}

	/**
	 * Same as setDataSource, but the path is stored without being probed.
	 */
	public void setDataSourceUnchecked(String path) {
		if (state == 0) {
			this.uri = Uri.parse(path);
			pendingSeekPosition = 0;
		}
	}

	/**
	 * 设置Surface;
	 * @param sf
	 */
	public void setSurface(Surface sf) {
		// Without a player the surface is cached, and PreparedListener attaches it once
		// preparation finishes.
		if (player != null) {
			player.setSurface(sf);
		} else {
			this.surface = sf;
		}
	}


	/**
	 * 设置完成调用后, 需要调用此函数才能真实的设置到播放器.
	 * 在start之前调用.
	 */
	public void openAndPrepare(){
		// Nothing is created and state is left unchanged when no path was set.
		if(uri==null)
		{
			LSOLog.e("mUri==mull, open video error.");
			return;
		}
		
		// Focus is requested before the player is built; release and stop abandon it.
		AudioManager manager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		manager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		try {

			VideoPlayer mTmpPlayer=null;
			if (uri != null)
			{
				mTmpPlayer = new VideoPlayer();

				mTmpPlayer.setOption(4, "opensles", 0L);

				mTmpPlayer.setOption(4, "overlay-format",
						842225234L);

				mTmpPlayer.setOption(4, "framedrop", 1L);

				mTmpPlayer.setOption(4, "startPreview-on-prepared", 0L);

				mTmpPlayer.setOption(1, "http-detect-range-support",
						0L);

				mTmpPlayer.setOption(2, "skip_loop_filter", 48L);
			}
			
			
			// uri was checked above, so the player is always created by this point.
			player=mTmpPlayer;
			player.setOnPreparedListener(preparedInternalListener);
			player.setOnVideoSizeChangedListener(videoSizeListener);
			player.setOnCompletionListener(completionInternalListener);
			player.setOnErrorListener(errorListener);
			player.setOnInfoListener(infoListener);
			player.setOnBufferingUpdateListener(bufferingListener);
			// This is null here unless setOnSeekCompleteListener ran before this call.
			player.setOnSeekCompleteListener(seekListener);// 可以不设置。

			bufferPercent = 0;
			player.setDataSource(appContext, this.uri);

			if (speed != 1.0f) {
				player.setSpeed(speed);
			}
			
			// The cached left volume is used for both channels, so setVolume(0.3f, 0.8f) before
			// opening plays at 0.3 on both.
			player.setVolume(volume, volume);
			player.setLooping(looping);
			player.setScreenOnWhilePlaying(true);
			player.prepareAsync();

			// State 1 keeps isReady false until PreparedListener sets 2.
			state = 1;

		} catch (IOException ex) {
			LSOLog.e("Unable to open content: " + uri, ex);
			state = -1;
			errorListener.onError(player,
					1, 0);
		} catch (IllegalArgumentException ex) {
			LSOLog.e("Unable to open content: " + uri, ex);
			state = -1;
			errorListener.onError(player,
					1, 0);
		}
		
	}

	private OnLSOPlayerVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);

	private PlayerPreparedListener preparedInternalListener = new PreparedListener(this);
	PlayerPreparedListener preparedListener;
	public void setOnPreparedListener(PlayerPreparedListener listener) {
		this.preparedListener = listener;
	}

	
	private LXPlayerCompletionListener completionInternalListener = new CompletionListener(this);
	
	LXPlayerCompletionListener completionListener;
	/**
	 *  播放完成的回调.
	 * @param listener
	 */
	public void  setOnCompletionListener(LXPlayerCompletionListener listener){
		this.completionListener=listener;
	}

	private OnLSOPlayerSeekCompleteListener seekListener;
	/**
	 * seek完成的回调
	 * @param listener
	 */
	public void setOnSeekCompleteListener(OnLSOPlayerSeekCompleteListener listener){
		// Kept for the next openAndPrepare and also pushed to a player that already exists.
		this.seekListener=listener;
		
		if(player!=null){
			player.setOnSeekCompleteListener(this.seekListener);
		}
	}

	private OnLSOPlayerInfoListener infoListener=new InfoListener(this);
	private OnLSOPlayerErrorListener errorListener=new ErrorListener(this);
	private OnLSOPlayerBufferingUpdateListener bufferingListener=new BufferingListener(this);

	public void release() {
		if (player != null) {
			// reset runs before release. State 0 lets setDataSource accept a new path.
			player.reset();
			player.release();
			player = null;
			state = 0;
			AudioManager am = (AudioManager) appContext
					.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(null);
		}

	}

	/**
	 * 开始播放(解码)
	 */
	public void start() {
		// In a ready state playback starts. In state 0 with a path, only the path is stored again,
		// so openAndPrepare is still needed.
		if (isReady()) {
			player.start();
			state = 3;
		} else if (uri != null && state == 0) {
			setDataSourceInternal(this.uri);
		}
	}

	/**
	 * 暂停播放(解码)
	 */
	
	public void pause() {
		// State becomes 4 only when the player was actually playing.
		if (isReady() && player.isPlaying()) {
			player.pause();
			state = 4;
		}
	}
	
	
	/**
	 * 停止播放(解码)
	 */
	public  void stop(){
		if(player!=null){	
			// Unlike release, this stops the player instead of resetting it before releasing it.
			player.stop();
			player.release();
			player=null;
			state = 0;
			AudioManager am = (AudioManager) appContext
					.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(null);
		}
	}
	
	public boolean isPlaying() {
		return (isReady() && player.isPlaying());
	}

	private boolean looping = false;

	/**
	 * With a live player the value goes straight to it, and the cached field keeps its old value
	 * for the next openAndPrepare.
	 */
	public void setLooping(boolean looping) {
		if (player != null) {
			player.setLooping(looping);
		} else {
			this.looping = looping;
		}
	}

	private float volume = 1.0f;

	public void setVolume(float left, float right) {
		if (player != null) {
			player.setVolume(left, right);
		} else {
			volume = left;
		}
	}
	
	
	private int seekPending = 0;
	/**
	 * isReady compares against STATES[0], which is 0.
	 */
	private static final int[] STATES = { 0, 1, 2, 4, 5 };
	private int initialState = STATES[0];



	private void setDataSourceInternal(Uri uri) {
		if (state == 0) {
			this.uri = uri;
			pendingSeekPosition = 0;
		}
	}



	
	/**
	 * 获取当前音频的时长,单位是us
	 * @return   音频时长
	 */
	public int getDuration() {
		// Player milliseconds times 1000, so 5000 ms gives 5,000,000. Returns 1000 when not ready.
		return (isReady()) ? (int) player.getDuration() * 1000 : 1000;
	}


	/**
	 * 得到当前播放的时间. 单位是us
	 * @return 当前播放的时间(返回us);
	 */
	public long getCurrentPosition() {
		// 1500 ms from the player gives 1,500,000. Returns 0 when not ready.
		return (isReady()) ? player.getCurrentPosition() * 1000 : 0;
	}

	/**
	 * 获取当前音频播放的进度
	 * @return  进度
	 */
	public int getPosition() {
		// Returns the player position unscaled, in the same unit seekTo takes.
		return (isReady()) ? (int) player.getCurrentPosition() : 0;
	}

	/**
	 * 设置播放的位置(ms) 
	 * 可以在任何时候更改位置.
	 * @param pos  需要设置的位置. 单位是毫秒
	 */
	public void seekTo(int pos) {
		// When not ready, the position is held for PreparedListener; seekTo(0) clears any pending
		// seek.
		if (isReady()) {
			player.seekTo(pos);
			pendingSeekPosition = 0;
		} else {
			pendingSeekPosition = pos;
		}
	}


	private boolean isReady() {
		// True only for states 2, 3, 4 and 5 with a player present.
		return (player != null && state != -1 && state != STATES[0] && state != 1);
	}

}
