/*
 * Appends raw frame bytes to a file at a running offset through a native write; each constructor
 * first makes sure the file exists, at the given path or at a temporary one.
 */
package com.lansosdk.box;

import java.io.File;
import java.io.IOException;

public final class RawVideoWriter {
	private int bytesWritten;
	private String filePath;

	public RawVideoWriter(String videoOutputPath) {
		this.filePath = videoOutputPath;
		final File file = new File(videoOutputPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public RawVideoWriter() {
		this.filePath = FileUtils.createTempPath();
		final File file = new File(this.filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final void writeFrame(final byte[] frameBuffer) {
		if (frameBuffer != null) {
			// 将当前帧数据写到本地文件的当前偏移处.
			final int written = LayerShader.fox520(this.filePath, frameBuffer, frameBuffer.length, this.bytesWritten);
			if (written != frameBuffer.length) {
				LSOLog.e("raw video compress error.");
			}
			// The offset grows by the count actually written, even after a short write; null
			// frames are skipped.
			this.bytesWritten += written;
		}
	}
}
