/*
 * Writes raw bytes to a file through a buffered stream: the constructor opens it, write appends,
 * and close flushes and ends it. The no-argument constructor uses a new temporary path, and close
 * returns that path; with a given file name close returns null, since path is never set.
 */
package com.lansosdk.box;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CacheFileWriter {

	private FileOutputStream fos = null;
	private BufferedOutputStream bos = null;

	private String path = null;

	public CacheFileWriter(String fname) {
		open(fname);

	}

	public CacheFileWriter() {
		path = FileUtils.createTempPath();
		open(path);
	}

	private boolean open(String fname) {
		boolean ret = false;
		if (fname == null) {
			return false;
		}
		try {
			fos = new FileOutputStream(new File(fname));
			bos = new BufferedOutputStream(fos);
			// Only the buffered stream is kept; closing it also closes the wrapped file stream.
			fos = null;
			ret = true;
		} catch (IOException e) {
			LSOLog.e("video yuvEncoder cannot open write file: " + e.toString());
			ret = false;
		}
		return ret;
	}

	public final void write(byte[] data) {

		if (bos != null) {
			try {
				bos.write(data);
			} catch (IOException e) {
				LSOLog.e(e.toString());
			}
		} else {
			LSOLog.e("video encoder write file error bos is null");
		}
	}

	public final String close() {
		try {
			if (bos != null) {
				bos.close();
				bos = null;
			}
			if (fos != null) {
				fos.close();
				fos = null;
			}
		} catch (IOException e) {
			LSOLog.e("write file error. " + e);
		}
		return path;
	}

}
