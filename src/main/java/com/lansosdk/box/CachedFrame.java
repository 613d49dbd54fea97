/*
 * Holds one saved preview frame: its owning decoder, presentation time in microseconds and JPEG
 * file path; tag is always null.
 */
package com.lansosdk.box;

final class CachedFrame {
	private FrameDecoder4 owner;
	private long timeUs;
	String path;
	private String tag;

	public CachedFrame(FrameDecoder4 owner, long _time, String _path) {
		this.owner = owner;
		this.timeUs = _time;
		this.path = _path;
		this.tag = null;
	}
}
