package com.lansosdk.box;

import android.content.Context;

public final class FrameLayer extends LSOLayer {

	private Object waitLock = new Object();
	/**
	 * Set by initTransform() and read by canProcessOnGpu(), which may run on other threads, so it
	 * is volatile and changed under waitLock.
	 */
	private volatile boolean ready = false;

	public FrameLayer(Context ctx, int w, int h, long dUs) {
		// Type code 8 is passed to the base layer as is.
		super(8, ctx);

		super.setOriginalSource(null, w, h, dUs);
		super.displayDurationUs = dUs;
	}

	@Override
	protected final int initTransform() {
		super.initTransform();
		super.setScaleType(LSOScaleType.FILL_COMPOSITION);

		// Wakes a thread blocked in canProcessOnGpu() once the transform exists.
		synchronized (waitLock) {
			ready = true;
			waitLock.notify();
		}
		return 0;
	}
	@Override
	protected final boolean canProcessOnGpu(){
		// Blocks until initTransform() has set ready. It waits in 500 ms slices and ignores
		// interrupts, so it only returns after that signal and always returns true.
		synchronized (waitLock) {
			while (!ready) {
				try {
					waitLock.wait(500);
				} catch (InterruptedException e) {
				}
			}
		}
		return ready;
	}
	protected final void  applyAllFilters(int texId){
		updateRenderState(texId);
		super.applyTransform();
	}
	@Override
	protected final void releaseResources() {
		super.releaseResources();
	}
}
