/*
 * Executor task queued by FrameDecoder4.clearCache that deletes the saved JPEG file of each cached
 * frame.
 */
package com.lansosdk.box;

final class CacheCleanTask implements Runnable {

	private FrameDecoder4 owner;

	CacheCleanTask(FrameDecoder4 owner) {
		this.owner = owner;
	}
	
	public final void run()
	{
		for (CachedFrame frame : owner.frames) {
            FileUtils.deleteFile(null);
			FileUtils.deleteFile(frame.path);
		}
	}
}
