/*
 * Draws one image as a composition layer whose position, scale, rotation, opacity and visibility
 * come from frame parameters looked up by the layer's elapsed time. isActive turns the time into a
 * frame index and caches the matching parameters, and renderFrame then applies them, so isActive
 * must run before renderFrame for the same time. The bitmap is uploaded on the first render and
 * again whenever the config reports it ready, and the transform renderer is rebuilt to the
 * bitmap's aligned size. initialize and canDraw share a lock so drawing waits briefly for setup.
 */
package com.lansosdk.box;

import com.lansosdk.VLog.VLogBody;
import com.lansosdk.aex.model.frame.AexFrameParam;

/**
 * 图层。 图片layer。 继承自LSOVLogLayer
 */
public final class ImageLayer extends LSOVLogLayer {

	private final Object lock = new Object();
	private VLogBody config;
	private TransformRenderer renderer = null;

	private int width;
	private int height;

	private AexFrameParam currentFrame;
	private int sourceTexture=-1;
	private boolean needsRelease;


	private int scaledWidth;
	private int scaledHeight;

	private int textureId=-1;

	private volatile boolean frameReady;


	public ImageLayer(VLogBody para){
		super(2);

		this.frameReady=false;

		config=para;
		width=(int)para.scale;
		height=(int)para.compHeight;

		super.setSourceInfo(null,width,height, para.durationUs);
	}

	@Override
	protected final int initialize(){
		// initialize sets frameReady under lock and wakes a thread waiting in canDraw.
		super.initialize();

		synchronized (lock){
			frameReady=true;
			lock.notify();
		}

		return 0;
	}

	@Override
	protected final boolean canDraw() {

		// canDraw waits at most 1000 ms, unless initialize already ran, and returns true once it
		// has. An interrupt is swallowed and the flag is returned as it stands.
		synchronized (lock){
			try {
				if (!frameReady) lock.wait(1000);
			} catch (Exception ignored){
			}
		}
		return frameReady;
	}
	@Override
	protected final boolean isActive() {

		boolean activeStatus=false;
		if(super.isActive()){

			long currentTime=currentTimeUs-this.getStartTimeOfComp();
			// Maps elapsed time onto the frame range, e.g. 500000 us into a 2000000 us layer with
			// 60 frames gives 0.25 * 60 = frame 15; the float cast keeps the division from
			// truncating to zero.
			int frame=(int)((float)currentTime/config.durationUs*config.totalFrames);

			currentFrame=config.findFrameParam(frame);
			if(currentFrame!=null && currentFrame.visible){
				activeStatus=true;
			}
		}

		// needsRelease is set by renderFrame, so onDeactivated runs once, on the first inactive
		// check after drawing.
		if(activeStatus==false && needsRelease){
			onDeactivated();
			needsRelease=false;
		}
		return activeStatus;
	}

	@Override
	protected final void renderFrame() {

		if(currentFrame==null)
			return;

		needsRelease=true;

		// Reloads when there is no texture yet or the config signals a new bitmap; clearReady
		// consumes that signal so later frames reuse the texture.
		if(sourceTexture ==-1 || config.isReady()){

			config.clearReady();

			if(sourceTexture !=-1)
				GlHelper.deleteTexture(sourceTexture);

			if(renderer!=null){
				renderer.release();
				renderer = null;
			}

			sourceTexture =GlHelper.loadTexture(config.currentBitmap, -1, false);

			scaledWidth = TimeUtil.alignUp16(config.currentBitmap.getWidth());
			scaledHeight = TimeUtil.alignUp16(config.currentBitmap.getHeight());

			renderer = new TransformRenderer(scaledWidth, scaledHeight,width,height);
		}
		// Position fractions are multiplied by the scaled bitmap size to get pixels.
		renderer.setPosition(currentFrame.positionX *scaledWidth, currentFrame.positionY *scaledHeight);
		renderer.setScale(currentFrame.scaleX, currentFrame.scaleY);
		renderer.setRotation(currentFrame.rotation);

		setOpacityPercent(currentFrame.opacity);

		textureId=renderer.drawFrame(sourceTexture);
		setTextureId(textureId);

		super.renderFrame();
	}

	@Override
	protected final void drawFrame(boolean isKeyFrame) {
		if(config!=null){
			config.setLooping(isKeyFrame);
		}
	}

	@Override
	public final void releaseResources() {
		super.releaseResources();
		if(config!=null){
			config.destroy();
			config=null;
		}
		if(renderer!=null){
			renderer.release();
			renderer = null;
		}
	}
}
