package com.lansosdk.box;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;

/**
 * Loads the saved frame for a time into the decoder's bitmap and rgbaData, then signals frameSync.
 */
final class SegmentDecodeHandler extends Handler {
	private SegmentDecoder owner;
	/**
	 * Written by sendTime on the caller's thread and read on the looper's thread; a later sendTime
	 * before handling replaces it.
	 */
	private long timeUs;

	SegmentDecodeHandler(SegmentDecoder owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		// The last frame captured at or before timeUs; the first one for earlier times.
		SegmentFrameInfo frame = null;
		for (SegmentFrameInfo info : owner.results) {
			// Example: frames at 0, 40 and 80 ms and a time of 50 ms give the 40 ms frame.
			if (frame == null || info.timeUs <= timeUs) {
				frame = info;
			}
		}
		if (frame != null) {
			// A missing file leaves the previous bitmap in place.
			if (FileUtils.fileExist(frame.jpegPath)) {
				owner.bitmap = BitmapFactory.decodeFile(frame.jpegPath);
			}
			if (FileUtils.fileExist(frame.yuvPath)) {
				// On a read error readFile gives null, which clears rgbaData.
				owner.rgbaData = readFile(frame.yuvPath);
			}
		}
		// Signals even without a frame, so getBitmap never waits forever.
		owner.frameSync.signal();
	}

	final void sendTime(long us) {
		timeUs = us;
		// The reset happens before posting, so an awaiting caller waits for this request.
		owner.frameSync.reset();
		sendEmptyMessage(0);
	}

	private static byte[] readFile(String path) {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
		} catch (Exception e) {
			LSOLog.e("segment read yuv file error.", e);
			return null;
		} finally {
			FileUtils.closeQuietly(in);
		}
		return data;
	}
}
