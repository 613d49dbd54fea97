/*
 * Plays a video file through MediaPlayer into a SurfaceTexture so its frames can be sampled as a
 * GL texture. deleteFiles sets the data source and prepares asynchronously. attachTexture routes
 * the player's output to a texture, and updateTexture latches the newest frame and its transform
 * matrix. release hands teardown to TaskExecutor. A static list of paths in use makes a second
 * player of the same file play a temporary copy, and the static ready flag is false from release
 * until the teardown task has run.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoPlayer2 extends LSOObject implements SurfaceTexture.OnFrameAvailableListener {
	private AtomicBoolean frameAvailable = new AtomicBoolean(false);
	SurfaceTexture surfaceTexture;
	MediaPlayer player;
	private String path;

	private boolean hasStarted = false;
	private FrameListener2 frameSource;
	private long lastTimestamp = 0;

	private AtomicBoolean running = new AtomicBoolean(false);
	private boolean loading;
	
	// prevent from deleting shared files
	private static List<String>  sharedPaths = new ArrayList<String>();
	private boolean pathCopied = false;

	float volume = 0 ;
	private final Object volumeLock = new Object();

	public static AtomicBoolean ready = new AtomicBoolean(true);
	
	
	public VideoPlayer2(String path, float vol) {
		player = new MediaPlayer();
		volume = vol;
		frameSource = null;
		
		this.path = path;
	}

	public final void deleteFiles() {
		// The loading guard makes only the first call per instance do any work.
		if (loading) {
			return;
		}

		loading = true;

		try {
			synchronized (sharedPaths) {
				// A path already registered by another player is copied to a temporary file, and
				// pathCopied makes release pass the copy's path to TaskExecutor instead of
				// unregistering the original.
				if (sharedPaths.contains(path)) {
					// copy the shared file to a new path
					String ext = TimeUtil.extractExtension(path);
					String copyPath = FileUtils.createTempPath(ext);
					
					TimeUtil.copyFileBuffered(path, copyPath);
					path = copyPath;
				
					pathCopied = true;
				} else {
					sharedPaths.add(path);
				}
			}

			player.setDataSource(path);
			player.setOnPreparedListener(new PlayerPreparedListener2(this));
			player.setVolume(volume, volume);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// With player null, attachTexture, startPlayback and setVolume skip it.
			player = null;
			LSOLog.e(" media player set data source error. path is :" + path);

		}
	}

	protected final void attachTexture(int textureID) {
		surfaceTexture = new SurfaceTexture(textureID);
		surfaceTexture.setOnFrameAvailableListener(this);
		
	 if (player != null) {
           player.setSurface(new Surface(surfaceTexture));
       }
		
		// Cleared so the next startPlayback starts the player.
		running.set(false);
	}

	public final boolean isFrameAvailable() {
		return frameAvailable.get();
	}

	protected final MediaPlayer getMediaPlayer() {
		return player;
	}



	protected final void updateTexture(float[] transform) {
		if (surfaceTexture != null) {
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(transform);

		}
	}

	/**
	 * 设置视频音量的大小
	 * @param vol 原来视频的音量大小, 0-1.0f之间;0代表音量是0;1.0f代表音量和原视频一样
	 */
	public final void setVolume(float vol){
		volume=vol;
		// Before startPlayback the value is only stored; startPlayback or the prepared listener
		// applies it later.
		if (player != null && hasStarted ) {
			player.setVolume(vol, vol);
		}
	}
	
	protected final void startPlayback() {
		
		synchronized (volumeLock) {
			if (!running.get() && player!=null) {
				player.setVolume(volume, volume);
				player.start();

				running.set(true);
				hasStarted = true;
			}
		}
	}



	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
		frameAvailable.set(true);

	}

	
	
	/////////////////////

	@Override
	public final void release() {
		ready.set(false);
		TaskExecutor.getInstance().submit(new PlayerReleaseTask(this));
		
		synchronized (sharedPaths) {
			if (pathCopied) {
				TaskExecutor.getInstance().logAsync(path);
				pathCopied = false;
			} else if (sharedPaths.contains(path)) {
				sharedPaths.remove(path);
			}
		}
	}






}
