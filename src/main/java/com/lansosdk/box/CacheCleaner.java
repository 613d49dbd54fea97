/*
 * Runnable that deletes the temporary files behind a FrameCache's segments, submitted to a
 * background executor when the cache is cancelled.
 */
package com.lansosdk.box;

/**
 * FrameCache <br>
 * 当我们使用FrameCache来缓存时间序列的视频帧数据时,<br>
 * 可能cache了多个视频文件,那么,我们需要在缓存消失的时候,释放这些文件.<br>
 * 
 *
 */
final class CacheCleaner implements Runnable {
	private FrameCache cache;

	CacheCleaner(FrameCache cache) {
		this.cache = cache;
	}

	@Override
	public final void run() {
		String lastPath = null;

		for (int i = 0; i < this.cache.segments.size(); ++i) {
			// Consecutive segments share one file, so deleting only when the path changes removes
			// each run of entries' file once.
			if (lastPath == null || !lastPath.equalsIgnoreCase(this.cache.segments.get(i).path)) {
				FileUtils.deleteFile(this.cache.segments.get(i).path);
				lastPath = this.cache.segments.get(i).path;
			}
		}

	}

}
