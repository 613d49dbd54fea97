/*
 * Forwards each position unchanged to the render's notifyCompressProgress and always returns
 * false.
 */
package com.lansosdk.box;

final class RenderSeekCallback implements ProgressCallback {
	private LSOVLogPlayerRender render;
	RenderSeekCallback(LSOVLogPlayerRender rd) {
		this.render=rd;
	}
	@Override
	public final boolean onProgress(int pos) {
		this.render.notifyCompressProgress(pos);
		return false;
	}
}
