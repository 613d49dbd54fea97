/*
 * Plays a video file into a SurfaceTexture for GL use and tracks frame arrival. initTexture()
 * binds a SurfaceTexture to a GL texture, gives the player its surface with the volume at zero,
 * and prepares it; the prepared listener then loops and starts playback. onFrameAvailable() marks
 * a frame ready, records the position, and pauses the player while startPlayback() has not run.
 * updateTexture() latches the newest frame and its transform. A lock guards the player across
 * these callbacks and release().
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoTextureObject extends LSOObject implements SurfaceTexture.OnFrameAvailableListener {

	BoxPlayer player;
	private SurfaceTexture surfaceTexture;
	private Surface surface;

	private AtomicBoolean frameAvailable = new AtomicBoolean(false);

	private boolean started = false;

	private long frameTime = 0;
	private AtomicBoolean updatePending = new AtomicBoolean(false);

	float volume = 1;

	public VideoTextureObject(Context context, String path) {
		player = new BoxPlayer(context);
		try {
			player.setDataSource(path);
		} catch (IOException e) {
		
			e.printStackTrace();
		}
	}
	
	
	
	public final boolean isFrameAvailable(){
		return frameAvailable.get();
	}
	

	protected final void initTexture(int textureId) {

		surfaceTexture = new SurfaceTexture(textureId);

		surfaceTexture.setOnFrameAvailableListener(this);

		surface = new Surface(surfaceTexture);
		player.setSurface(surface);
		updatePending.set(false);

		// Playback stays silent until the prepared listener applies the stored volume.
		player.setVolume(0.0f, 0.0f);

		player.setOnPreparedListener(new VideoPreparedListener(this));
		player.openAndPrepare();
	}

	protected final BoxPlayer getPlayer() {
		return player;
	}

	protected final void updateTexture(float[] matrix) {
		if (surfaceTexture != null) {

			// This must run on the thread that owns the texture's GL context, and the matrix needs
			// 16 floats.
			surfaceTexture.updateTexImage();

			surfaceTexture.getTransformMatrix(matrix);
		}
	}

	private final Object lock = new Object();

	public final void setVolume(float vol) {

		volume = vol;
		// Before startPlayback() has run, the volume is only stored.
		if (player != null && started) {
			player.setVolume(volume, volume);
		}
	}

	protected final void startPlayback() {
		synchronized (lock) {
			// This runs at most once, because onFrameAvailable() resets updatePending only while
			// started is still false.
			if (!updatePending.get() && player != null) {
				player.setVolume(volume, volume);
				player.start();
				updatePending.set(true);
				started = true;
			}
		}
	}

	
	
	@Override
	public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
		frameAvailable.set(true);

		synchronized (lock) {
			if (player != null) {
				frameTime = player.getCurrentPosition();
				// Before startPlayback(), every arriving frame pauses the player and clears
				// updatePending.
				if (!started) {
					player.pause();
					updatePending.set(false);
				}
			}
		}
	}
	
	
	
	@Override
	public final void release() {
		synchronized (lock) {
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
		}
		// The surface and texture are released only after the player has stopped and been
		// released.
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}
	

}
