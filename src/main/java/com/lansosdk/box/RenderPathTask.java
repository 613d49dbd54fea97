/*
 * On completion, passes the stored output path to LSOVLogPlayerRender.runLoadEndText for the given
 * render.
 */
package com.lansosdk.box;

/**
 * 渲染完成后, 把输出路径交给LSOVLogPlayerRender.
 *
 */
final class RenderPathTask implements Callback{

	private String path;private LSOVLogPlayerRender render;
	
	RenderPathTask(LSOVLogPlayerRender rd ,String _path) {
		this.render=rd;
		this.path=_path;
	}

	@Override
	public final void onCompleted() {
		LSOVLogPlayerRender.runLoadEndText(render, path);
	}
}
