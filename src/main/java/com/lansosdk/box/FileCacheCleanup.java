/*
 * Deletes the file of each entry in a FileFrameCache's diskEntries while holding that cache's
 * lock, so no entry can be appended mid-loop.
 */
package com.lansosdk.box;

final class FileCacheCleanup implements Runnable

{
	private FileFrameCache owner;

	FileCacheCleanup(FileFrameCache cache) {
		this.owner = cache;
	}

	@Override
	public final void run() {
		synchronized (this.owner.lock) {
			if (this.owner.diskEntries != null)
			{
				for (int i = 0; i < this.owner.diskEntries.size(); i++) {
					FrameData data = this.owner.diskEntries
							.get(i);
					FileUtils.deleteFile(data.path);
				}
			}
		}
	}
}
