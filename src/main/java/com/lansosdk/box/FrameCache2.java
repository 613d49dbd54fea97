/*
 * Caches fixed-size frames in temporary files and reads them back by timestamp. writeFrame appends
 * each frame to the current file and records a CacheSegment holding that file's path, the frame's
 * timestamp and the list index where that file began; readFrame turns a list index into a frame
 * offset inside its file. Files roll over past 500MB, close ends the last file, and clearCache
 * deletes the files in the background.
 */
package com.lansosdk.box;

import java.util.ArrayList;

public final class FrameCache2 {

	private int width;
	private int height;
	private long lastTimestamp = -1;
	private CacheFileWriter writer;

	private String currentPath;
	private long bytesWritten;
	private int sliceStartIndex;

	ArrayList<CacheSegment> slices = new ArrayList<CacheSegment>();

	private boolean atStart = true;

	public FrameCache2(int width, int height) {
		this.width = width;
		this.height = height;
		this.currentPath = FileUtils.createTempPath();
		this.writer = new CacheFileWriter(currentPath);
	}

	public final void writeFrame(byte[] data, long timestamp) {
		if (data == null || data.length <= 0) {
			return;
		}

		long maxBytes = 500 * 1024 * 1024; // 500MB

		// The check runs before writing, so a file can exceed the limit by one frame; the new
		// file's first frame gets list index slices.size().
		if (bytesWritten > maxBytes) {
			writer.close();
			currentPath = FileUtils.createTempPath();

			writer = new CacheFileWriter(currentPath);
			bytesWritten = 0;
			sliceStartIndex = slices.size();
		}

		lastTimestamp = timestamp;
		writer.write(data);
		slices.add(new CacheSegment(currentPath, timestamp, sliceStartIndex));

		bytesWritten += data.length;
	}

	public final synchronized boolean readFrame(byte[] data, long timestamp) {

		if (slices.size() <= 0) {
			return false;
		}

		int frameIndex = 0;

		if (timestamp >= lastTimestamp) {
			CacheSegment slice = slices.get(slices.size() - 1);
			// A frame's offset in its file is its list index minus the file's start index: if a
			// second file began at index 100, entry 105 is its frame 5.
			frameIndex = slices.size() - 1 - slice.startIndex;
			TimeUtil.readFileRange(slice.path, data, frameIndex, width,
					height);
			return true;
		} else if (timestamp < 0) {
			CacheSegment slice = slices.get(0);
			frameIndex = slice.startIndex;
			TimeUtil.readFileRange(slice.path, data, frameIndex, width,
					height);
			return true;
		} else {

			int index = 0;
			// Counts frames stored before the requested time, giving the first entry at or after
			// it.
			for (int i = 0; i < slices.size(); i++) {
				if (slices.get(i).timestamp < timestamp) {
					index++;
				} else {
					break;
				}
			}

			if (index < slices.size()) {
				CacheSegment slice = slices.get(index);
				frameIndex = index - slice.startIndex;

				TimeUtil.readFileRange(slice.path, data, frameIndex,
						width, height);
				atStart = false;
				return true;
			} else {
				LSOLog.e("save ff28  slice is error  2045");
			}
			return false;
		}
	}

	public final void close() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	public final void logSliceFiles() {

		String sliceFile = null;
		String file;
		for (int i = 0; i < slices.size(); i++) {
			file = slices.get(i).path;
			if (file != sliceFile) {
				sliceFile = file;
				LSOLog.d("cache file is  : " + slices.get(i).path);
			}
		}
	}

	public final void clearCache() {
		TaskExecutor.getInstance().submit(new SliceDeleter(this));
	}
}
