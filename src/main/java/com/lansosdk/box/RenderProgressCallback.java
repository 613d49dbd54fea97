/*
 * Maps one stage's percent into the render's overall prepare progress.
 */
package com.lansosdk.box;

/**
 *  把进度按比例换算并加上偏移后, 交给LSOVLogPlayerRender.
 *
 */
final class RenderProgressCallback implements ProgressCallback {

	private LSOVLogPlayerRender render;
	
	RenderProgressCallback(LSOVLogPlayerRender rd) {
		this.render=rd;
	}
	
	@Override
	public final boolean onProgress(int percent) {
		// Example: percent 50 with progressStep 0.4 and progress 20 gives 20 + 20 = 40; the
		// product is truncated to int.
		int dur = (int)(percent * render.progressStep);
		render.notifyPrepareProgress(dur+render.progress);
		return false;
	}
}
