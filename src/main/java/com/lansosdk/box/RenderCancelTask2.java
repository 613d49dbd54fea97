package com.lansosdk.box;

final class RenderCancelTask2 implements Runnable {

	private LSOVLogPlayerRender render;
	RenderCancelTask2(LSOVLogPlayerRender rd) {
		this.render=rd;
	}

	@Override
	public final void run() {
		// Cancels this render and then clears the shared state through the static method.
		render.cancelRender();
		LSOVLogPlayerRender.clearRenderState();
		LSOLog.d(getClass().getName() + " canceled ...");
	}
}
