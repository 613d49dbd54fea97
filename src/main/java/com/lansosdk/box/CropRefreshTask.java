package com.lansosdk.box;

final class CropRefreshTask implements Runnable {
	private CropFilter filter;
	CropRefreshTask(CropFilter filter2) {
		this.filter=filter2;
	}

	@Override
	public final void run() {
		// Runs on the draw thread so that the new offsetScale reaches the shader.
		filter.updateTexelOffset();
	}
}
