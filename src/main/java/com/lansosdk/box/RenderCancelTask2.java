package com.lansosdk.box;

final class RenderCancelTask2 implements Runnable {

	private LSOVLogPlayerRender render;
	RenderCancelTask2(LSOVLogPlayerRender rd) {
		this.render=rd;
	}

	@Override
	public final void run() {
		// Waits for the render thread to finish its cleanup, then forgets the cancel thread.
		LSOVLogPlayerRender.waitForRenderDone(render);
		LSOVLogPlayerRender.clearCancelThread();
		LSOLog.d(getClass().getName() + " canceled ...");
	}
}
