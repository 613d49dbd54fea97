/*
 * Turns YUV frames decoded from a source into a texture for layer rendering. The first
 * updateFrame() builds a converter and a buffer of width*height*3/2 bytes, which a helper
 * prefills. Each call then decodes the frame at the given time into that buffer, feeds it with the
 * rotation reversed, renders, and keeps the texture id for getOutputTexture().
 */
package com.lansosdk.box;

public final class YuvVideoLayer extends LSOLayer {

	private MetaConverter source;
	private LazyYuvRenderTarget yuvConverter = null;
	private byte[] yuvBuffer = null;

	private int rotation, textureId = -1;

	private Object lock = new Object();
	private volatile boolean ready = false;

	public YuvVideoLayer(MetaConverter video) {
		super(1, null);

		source = video;
		setOriginalSource(null, source.getFrameWidth(), source.getFrameHeight(), source.getDurationUs());
		setCompAndViewSize(source.getFrameWidth(), source.getFrameHeight(), source.getFrameWidth(), source.getFrameHeight());
		displayDurationUs = source.getDurationUs();
	}

	@Override
	protected final int initTransform() {
		super.initTransform();

		setScaleType(LSOScaleType.FILL_COMPOSITION);
		return 0;
	}

	protected final void updateFrame(long timestamp) {

		if (yuvConverter == null) {
			final int outputWidth = source.getOutputWidth();
			final int outputHeight = source.getOutputHeight();
			yuvConverter = new LazyYuvRenderTarget(originalWidth, originalHeight, outputWidth, outputHeight);
			// The buffer size for 1280x720 output is 1382400 bytes.
			yuvBuffer = TimeUtil.allocBytes(outputWidth * outputHeight * 3 / 2);
			rotation = source.getRotation();
			TimeUtil.fillChromaGray(yuvBuffer, outputWidth, outputHeight);
		}

		source.decodeFrame(yuvBuffer, timestamp);
		// The rotation is reversed: a source rotation of 90 is fed as 270, and 0 is fed as 360.
		yuvConverter.feedFrame(yuvBuffer, 360 - rotation, false, true);
		yuvConverter.render();
		// Until the first updateFrame(), getOutputTexture() returns -1.
		textureId = yuvConverter.getTextureId();
	}

	public final int getOutputTexture() {
		return textureId;
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
		if (yuvConverter != null) {
			yuvConverter.release();
			yuvConverter = null;
		}
		source = null;
	}
}
