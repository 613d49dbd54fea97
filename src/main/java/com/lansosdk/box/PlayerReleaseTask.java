/*
 * Runs on TaskExecutor to stop and release the owner's player and SurfaceTexture, then sets
 * VideoPlayer2.ready to true; with no player it does nothing.
 */
package com.lansosdk.box;

final class PlayerReleaseTask implements Runnable {
		
		private VideoPlayer2 owner;

		PlayerReleaseTask(VideoPlayer2 _owner) {
			owner = _owner;
		}

		@Override
		public final void run() {
			
			if (owner.player != null) {
				owner.player.stop();
				owner.player.release();
				owner.player = null;
				if (owner.surfaceTexture != null) {
					owner.surfaceTexture.release();
					owner.surfaceTexture = null;
				}
				
				VideoPlayer2.ready.set(true);
			}
		}
}
