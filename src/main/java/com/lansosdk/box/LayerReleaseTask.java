/*
 * Queued by removeSubLayer to release one child layer's resources when the event runs; a null
 * layer is skipped.
 */
package com.lansosdk.box;

final class LayerReleaseTask implements Runnable {
	private LSOLayer layer;
	private BitmapLayer3 owner;

	LayerReleaseTask(BitmapLayer3 owner, LSOLayer layer) {
		this.owner=owner;
		this.layer = layer;
	}

	@Override
	public final void run() {
		if (this.layer != null) {
			this.layer.releaseResources();
		}
	}
}
