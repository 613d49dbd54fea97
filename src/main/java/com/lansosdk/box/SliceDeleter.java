/*
 * Deletes the files behind a FrameCache2's slice list while holding the list's lock; consecutive
 * entries with the same path, compared ignoring case, cause a single delete.
 */
package com.lansosdk.box;

final class SliceDeleter implements Runnable {

	private FrameCache2 cache;

	SliceDeleter(FrameCache2 cache) {
		this.cache = cache;
	}

	@Override
	public final void run() {

		synchronized (cache.slices) {
			String lastPath = null;
			int i = 0;
			while (i < cache.slices.size()) {
				if (lastPath == null
						|| !lastPath
								.equalsIgnoreCase(cache.slices.get(i).path)) {
					FileUtils.deleteFile(cache.slices.get(i).path);
					lastPath = cache.slices.get(i).path;
				}
				i++;
			}
		}
	}
}
