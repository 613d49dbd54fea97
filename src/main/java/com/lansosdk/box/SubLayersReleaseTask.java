/*
 * Queued from BitmapLayer3.releaseResources: releases every child layer and then empties the list,
 * so nothing stays attached after release.
 */
package com.lansosdk.box;

import java.util.Iterator;

final class SubLayersReleaseTask implements Runnable {
	private BitmapLayer3 layer;

	SubLayersReleaseTask(BitmapLayer3 layer) {
		this.layer = layer;
	}

	@Override
	public final void run() {
		if (this.layer.subLayers.size() > 0) {
			for (Iterator<FrameLayer> iterator = this.layer.subLayers.iterator(); iterator.hasNext();) {
				LSOLayer layer = (LSOLayer) iterator.next();
				layer.releaseResources();
			}
			this.layer.subLayers.clear();
		}
	}
}
