/*
 * Runs initTransform on BitmapLayer3's most recently created child when the queued event executes.
 */
package com.lansosdk.box;

final class LayerStartTask implements Runnable {
	private BitmapLayer3 layer;

	LayerStartTask(BitmapLayer3 layer) {
		this.layer = layer;
	}

	@Override
	public final void run() {
		if (layer.lastSubLayer != null) {
			layer.lastSubLayer.initTransform();
		}
	}
}
