/*
 * Process-wide registry that keeps one VideoMeta per source file path, so every caller asking for
 * the same file shares one instance. getOrCreate, flushAll and remove hold the instance lock while
 * they touch the list. VideoMeta.release removes its own entry once its count drops to zero.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

final class ExportHolder {

	private static ExportHolder instance = null;

	private List<VideoMeta> metas = new ArrayList<VideoMeta>();

	public static synchronized ExportHolder getInstance() {

		if (instance == null) {
			instance = new ExportHolder();
		}
		return instance;
	}

	public final VideoMeta getOrCreate(MediaSource ms) {
		// A null source, or a path that does not exist, returns null and registers nothing.
		if(ms==null || !FileUtils.fileExist(ms.filePath)){
			return null;
		}
		
		VideoMeta meta;
		synchronized (this) {
			meta = findMeta(ms.filePath);
			if (meta == null) {
				meta = new VideoMeta(ms);
				metas.add(meta);
			}
		}
		return meta;
	}

	public final VideoMeta findMeta(String path) {
		for (VideoMeta meta : metas) {
			if (meta.source.filePath.equals(path)) {
				return meta;
			}
		}
		return null;
	}

	public final void flushAll() {
		synchronized (this) {
			for (VideoMeta meta : metas) {
				meta.flushConverter();
			}
		}
	}

	public final void remove(VideoMeta vm) {
		synchronized (this) {
			if (metas.contains(vm)) {
				metas.remove(vm);
			}
		}
	}	
}
