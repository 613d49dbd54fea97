/*
 * Stops and releases a source's MediaPlayer and SurfaceTexture, then sets
 * MediaPlayerSource.activeFlag back to true.
 */
package com.lansosdk.box;

/**
 * 线程池,异步执行MediaPlayer的停止和回收
 */
final class PlayerReleaseTask2 implements Runnable {

	private MediaPlayerSource owner=null;
	
	PlayerReleaseTask2(MediaPlayerSource src){
		owner=src;
		
	}
	@Override
	public final void run() { 
		
		// If the player is already gone, nothing happens and activeFlag stays false.
		if (owner.mediaPlayer !=null) {
			owner.mediaPlayer.stop();
			owner.mediaPlayer.release();
			owner.mediaPlayer=null;
			if (owner.surfaceTexture != null) {
				owner.surfaceTexture.release();
				owner.surfaceTexture = null;
			}
			MediaPlayerSource.activeFlag.set(true);
		}
		
	}

}
