/*
 * Forwards every layer event to the render's updateCompTime with false.
 */
package com.lansosdk.box;

final class RenderCallback implements LayerEventListener {

	private LSOEditPlayerRender render;

	RenderCallback(LSOEditPlayerRender previewRender) {
		this.render = previewRender;
	}

	@Override
	public final void onLayerEvent() {
		render.updateCompTime(false);
	}
}
