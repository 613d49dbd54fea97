/*
 * Turns each incoming FrameData2 into a texture and draws it as this layer. Bitmap frames are
 * uploaded through GlHelper.loadTexture. Frames given as a file path are read into a buffer and
 * rendered through a LazyYuvRenderTarget, whose texture is then drawn.
 */
package com.lansosdk.box;

/**
 * mode 3 :  加入一个 视频层..
 */
public final class VideoFrameLayer3  extends LSOLayer {

	private int textureId = -1;
	private LazyYuvRenderTarget frameUploader;
	private byte[] frameBuffer = null;
	
	public VideoFrameLayer3(int w, int h,int ow,int oh) {
		super(3,null);
		super.setOriginalSource(null, w, h, 3000000);
		super.setCompAndViewSize(ow, oh, ow, oh);
		super.initTransform();
		super.setLayerMirror(false, true);
		super.setLooping(true);
		setScaleType(LSOScaleType.FILL_COMPOSITION);
		
	}

	
	protected  final void updateFrame(FrameData2 frame){
		if (frame.bitmap != null) { // bitmap frame
			textureId = GlHelper.loadTexture(frame.bitmap, textureId, false);
		} else if (frame.path != null) { // yuv frame
			// The uploader and buffer are created once, sized by the first path frame, and every
			// later file is read into that same buffer.
			if (frameUploader == null) {
				int w = frame.width;
				int h = frame.height;
				frameUploader = new LazyYuvRenderTarget(originalWidth, originalHeight, w, h);
				frameBuffer = TimeUtil.allocBytes(w * h * 3 / 2);
				TimeUtil.fillChromaGray(frameBuffer, w, h);
			}

			if (TimeUtil.readFile(frame.path, frameBuffer, 0) > 0) {
				frameUploader.feedFrame(frameBuffer, 0, false, true);
				frameUploader.render();
				textureId = frameUploader.getTextureId();
			} else {
				LSOLog.e(" idr:: get one frame error.");
			}
		}
		super.updateRenderState(textureId);
		super.applyTransform();
	}

	@Override
	protected final void releaseResources() {
		super.releaseResources();
	}
}
