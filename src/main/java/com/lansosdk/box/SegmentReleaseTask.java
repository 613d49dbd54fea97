package com.lansosdk.box;

final class SegmentReleaseTask implements Runnable {

	private SegmentDecoder owner;

	SegmentReleaseTask(SegmentDecoder owner) {
		this.owner = owner;
	}

	public final void run() {
		// Deletes every saved jpeg and yuv file of this decoder.
		for (SegmentFrameInfo frame : owner.results) {
			FileUtils.deleteFile(frame.jpegPath);
			FileUtils.deleteFile(frame.yuvPath);
		}
		// Cleared after the deletes, so a later run finds nothing to delete.
		owner.results.clear();
	}
}
