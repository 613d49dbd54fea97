/*
 * Layer that shows frames of a MaskedVideoAsset: each render reads the frame at the layer's time
 * into an RGBA byte buffer and uploads it into one texture reused between frames. Its duration is
 * the shorter of the requested time and the asset's length, e.g. 10 s requested over a 6 s asset
 * gives 6 s. initialize and canDraw hand off through syncLock: canDraw clears the flag, waits up
 * to 500 ms, and returns true only if initialize finishes during that wait.
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MvLayer extends LSOVLogLayer{
	private final Object syncLock = new Object();
	private int textureId = -1;
	private MaskedVideoAsset mvSource;
	private volatile boolean initialized = false;
	private byte[] pixelBuffer;
	
	private AtomicBoolean readyFlag = new AtomicBoolean(false);
	private AtomicBoolean renderingFlag = new AtomicBoolean(false);

	private float audioVolume=1.0f;

	public MvLayer(MaskedVideoAsset list, long durationUs) {
		super(5);
		mvSource = list;
		
		long minDurUs = TimeUtil.minLong(durationUs,this.mvSource.getDurationUs());
		setSourceInfo(this.mvSource.getColorPath(), this.mvSource.width, this.mvSource.height, minDurUs);
		
		// Four bytes per pixel; 640x360 gives 640*360<<2 = 921,600 bytes.
		pixelBuffer = new byte[mvSource.width * mvSource.height << 2];// rgba.
	}


	@Override
	protected final  int initialize() {
		super.initialize();
		mvSource.waitForDecoder();
		setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
		
        synchronized (syncLock) {
            initialized = true;
            syncLock.notify();
        }
        return 0;
	}

	@Override
	protected final boolean canDraw() {
		synchronized (syncLock) {
			initialized = false;
			try {
				syncLock.wait(500);
			} catch (Exception e) {
				LSOLog.e("mv layer  init timeout...");
			}
		}
		return initialized;
	}

	@Override
	protected final void renderFrame() {
		super.renderFrame();
        // Frame time is relative to the layer's start in the composition, e.g. 3,500,000 us at a
        // start of 1,000,000 reads the asset at 2,500,000 us.
        long timeSub=this.currentTimeUs - this.getStartTimeOfComp();
        mvSource.readFrameAt(timeSub, pixelBuffer);
		// The previous texture id is passed back in; it starts at -1.
		this.textureId = GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(this.pixelBuffer), this.sourceWidth, this.sourceHeight,this.textureId);
        this.setTextureId(this.textureId);
	}

	@Override
	protected final void drawFrame(boolean filter) {
	    // Only records the flag; no drawing happens here.
	    this.readyFlag.set(filter);
	}

	   @Override
	    public final void setAudioVolume(float volume) {
	        this.audioVolume=volume;
	    }

	    @Override
	    public final float getAudioVolume() {
	        return this.audioVolume;
	    }

	@Override
    protected final void onInitialize()
    {
        this.renderingFlag.set(true);
    }

    @Override
    protected final void onStart()
    {
        this.renderingFlag.set(false);
    }


    @Override
    protected final void onDeactivated() {
        super.onDeactivated();
    }

	/**
	 * Drops the pixel buffer and deletes the texture, resetting its id to -1, so renderFrame must
	 * not run afterwards.
	 */
	@Override
	protected final void releaseResources() {
	    super.releaseResources();
		this.pixelBuffer = null;
		GlHelper.deleteTexture(textureId);
		textureId = -1;
		super.onDeactivated();
	}
}
