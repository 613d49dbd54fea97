/*
 * Plays a video file into a SurfaceTexture for preview. It uses Android's MediaPlayer for frames
 * of 1920x1088 pixels or more and BoxPlayer otherwise, and switches to BoxPlayer if MediaPlayer
 * reports an error. bindTexture attaches the surface, then updateTexture latches the newest frame
 * into the GL texture. onFrameAvailable raises frameReady and pauses playback whenever playing is
 * false. Each control method forwards to whichever of mediaPlayer and lsoPlayer is set.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * 用于视频预览的播放器, 把视频画面输出到SurfaceTexture<br>
 *
 */
public final class VideoSurfacePlayer extends LSOObject implements OnFrameAvailableListener {

	private SurfaceTexture surfaceTexture;

	/** 视频当前播放时间, 单位微秒 **/
	private long position = 0;

	/**
	 * Package-visible so the listener classes can reach the players, volume and prepared flag.
	 */
	MediaPlayer mediaPlayer;
	BoxPlayer lsoPlayer;
	
	/** 是否处于播放状态  **/
	private AtomicBoolean playing = new AtomicBoolean(false);
	/** 是否有新的一帧可用  **/
	private AtomicBoolean frameReady = new AtomicBoolean(false);

	
	private final Object playLock = new Object();

	/**
	 * Volume for both channels; the constructor sets it to 1.0 and it is applied on each start.
	 */
	float volume = 0;
	
	private String filePath;
	
	/**
	 * Set by MediaPlayerPreparedListener once prepareAsync completes. deleteFiles does not start
	 * the MediaPlayer before that.
	 */
	boolean prepared;
	
	public VideoSurfacePlayer(Context context,MediaSource file) {

		volume=1.0f;
		
		filePath=file.filePath;
		
		//大于等于1920*1088,那么用mediaplayer
		if( file.getWidth()*file.getHeight()>=1920*1088 ){
			
			mediaPlayer = new MediaPlayer();
			try {
				prepared=false;
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.setOnErrorListener(new PlayerErrorListener2(this,context));
				mediaPlayer.setOnPreparedListener(new MediaPlayerPreparedListener(this));
				// prepareAsync returns at once, and playback begins in
				// MediaPlayerPreparedListener.
				mediaPlayer.prepareAsync();
				LSOLog.d(" video preview  use native Player...");
			} catch (IOException e) {  
				e.printStackTrace();	
			}
		}else{
			initLsoPlayer(context);
		}
	}
	
	void initLsoPlayer(Context context){
		
		// The error listener also calls this, so a failed MediaPlayer is stopped and released
		// before the BoxPlayer replaces it.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		lsoPlayer =new BoxPlayer(context);
		
		try {
			lsoPlayer.setDataSource(filePath);
			lsoPlayer.setOnPreparedListener(new LsoPlayerPreparedListener(this));
			lsoPlayer.openAndPrepare(); 
			LSOLog.d(" video preview  use lso Player...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**** 绑定纹理 , 在GL线程initialize地方调用 *****/
	protected final void bindTexture(int textureId) {
		
		// The surface is attached to whichever player exists at this moment.
		surfaceTexture = new SurfaceTexture(textureId);
		surfaceTexture.setOnFrameAvailableListener(this);
		if(lsoPlayer!=null){
			lsoPlayer.setSurface(new Surface(surfaceTexture));
		}else if(mediaPlayer!=null){
			mediaPlayer.setSurface(new Surface(surfaceTexture));
		}
	}

	protected final void updateTexture(float[] transformMatrix) {

		// Waits up to 30 polls of 6 ms, about 180 ms, for onFrameAvailable. On timeout it still
		// latches whatever the texture holds.
		if (!frameReady.get()) {
			int timeOut = 0;
			while ((!frameReady.get()) && timeOut < 30) {
				++timeOut;
				TimeUtil.sleepMillis(6);
			}
			frameReady.set(false);
		}

		if (surfaceTexture != null) {
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(transformMatrix);
		}
	}

	protected final void deleteFiles() {
		
		playing.set(true);
		synchronized( playLock){
			if(mediaPlayer!=null ){
				// Marks the player as playing, then starts whichever player is not already
				// playing, at the stored volume. The MediaPlayer is started only once prepared.
				if(mediaPlayer.isPlaying()==false && prepared ){
					mediaPlayer.setVolume(volume, volume);
					mediaPlayer.start();
				}
			}else if(lsoPlayer!=null){
				if(lsoPlayer.isPlaying()==false ){
					lsoPlayer.setVolume(volume, volume);
					lsoPlayer.start();
				}				
			}
		}
	}

	public final boolean isStopped() {
		if(mediaPlayer!=null){
			// With neither player present the video counts as stopped.
			return mediaPlayer.isPlaying()==false ? true:false;
		}else if(lsoPlayer!=null){
			return lsoPlayer.isPlaying()==false ? true:false;
		}else{
			return true;
		}
	}

	protected final void pause() {
		synchronized (playLock) {
			playing.set(false);
			if(mediaPlayer!=null){
				mediaPlayer.pause();
			}else if(lsoPlayer!=null){
				lsoPlayer.pause();
			}
		}
	}

	protected final long getPosition() {
		if(mediaPlayer!=null){
			// MediaPlayer reports milliseconds, which are scaled to microseconds here: 1500 ms
			// becomes 1500000.
			position = (long) mediaPlayer.getCurrentPosition() * 1000;
		}else if(lsoPlayer!=null){
			position=lsoPlayer.getCurrentPosition();
		}
		return position;
	}

	protected final void seekTo(long newtimeUs) {
		if(mediaPlayer!=null){
			// Microseconds are divided by 1000 for both players: 2500000 us becomes 2500.
			mediaPlayer.seekTo((int) (newtimeUs / 1000));
		}else if(lsoPlayer!=null){
			lsoPlayer.seekTo((int) (newtimeUs / 1000));
		}
	}

	public final void onFrameAvailable(SurfaceTexture sf) {
		frameReady.set(true);

		// While playing is false, every arriving frame pauses the players again.
		if (playing.get() == false) {
			if(mediaPlayer!=null){
				mediaPlayer.pause();
			}
			if(lsoPlayer!=null){
				lsoPlayer.pause();
			}
		}
	}

	@Override
	public final void release() {
		// Each player is stopped before it is released, and the SurfaceTexture is released last.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (lsoPlayer != null) {
			lsoPlayer.stop();
			lsoPlayer.release();
			lsoPlayer = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

}
