/*
 * Thin wrapper that builds a HwSliceCompressor for a time range of a MediaSource and forwards
 * output size, frame seeking, the progress listener, compression and release to it. It copies the
 * source's coded size, display size and rotation once at construction. After release the
 * compressor is null, so the size getters fall back to the coded video size, rotation to the
 * source angle, seekFrame returns false and compressFrames does nothing.
 */
package com.lansosdk.box;

public final class CompressorSliceWrapper extends LSOObject {
	private int videoWidth;
	private int videoHeight;
	private int displayWidth;
	private int displayHeight;
	private long durationUs;
	private int rotation;
	private MediaSource source;
	private HwSliceCompressor hwCompressor;
	/**
	 * durationUs holds the whole source length, not the slice length.
	 */
	public CompressorSliceWrapper(MediaSource source, long startUs, long endUs) {
		this.source = source;
		this.videoWidth = this.source.vWidth;
		this.videoHeight = this.source.vHeight;
		this.displayWidth = this.source.getWidth();
		this.displayHeight = this.source.getHeight();
		this.rotation = (int) this.source.vRotateAngle;
		LSOLog.d("video compress slice data. use hw..");
		hwCompressor = new HwSliceCompressor(this.source, startUs, endUs);
		this.durationUs = this.source.getDurationUs();
	}

	public final int getOutputWidth() {
		
		
		if(hwCompressor!=null){
			return hwCompressor.getOutputWidth();
		}
		return  videoWidth;
	}

	public final int getOutputHeight() {
		if(hwCompressor!=null){
			return hwCompressor.getOutputHeight();
		}
		return videoHeight;
	}

	/**
	 * While the hardware compressor exists 0 is reported; VideoSlicer then passes 360 to its
	 * render target.
	 */
	public final int getOutputRotation() {
		if (hwCompressor != null) {
			return 0;
		}
		return rotation;
	}

	public final synchronized boolean seekFrame(byte[] out, long timestampUs) {
		boolean seekOk=false;
		if(hwCompressor!=null){
			seekOk=hwCompressor.seekFrame(out, timestampUs);
		}
		return seekOk;
	}

	protected final void setFrameListener(ProgressCallback listener) {
		if (hwCompressor != null) {
			hwCompressor.setProgressListener(listener);
		}
	}

	public final void compressFrames(EglCore glCore) throws Exception {
		if (hwCompressor != null) {
			hwCompressor.compressFrames(glCore);
		}
	}

	public final void release() {
		if (hwCompressor != null) {
			hwCompressor.release();
			hwCompressor = null;
		}

	}
}
