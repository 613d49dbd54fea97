/*
 * Reapplies the crop filter's texel offset; setOffsetScale hands it to runOnDraw.
 */
package com.lansosdk.box;

final class CropRefreshTask implements Runnable {
	private CropFilter filter;
	CropRefreshTask(CropFilter filter) {
		this.filter=filter;
	}

	@Override
	public final void run() {
		filter.updateTexelOffset();
	}
}
