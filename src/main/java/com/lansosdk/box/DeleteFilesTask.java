/*
 * Runnable that deletes the file at the path of each entry in the renderer's slices, leaving the
 * collection itself unchanged.
 */
package com.lansosdk.box;

final class DeleteFilesTask implements Runnable {

	private SliceRenderer renderer;

	DeleteFilesTask(SliceRenderer sliceRenderer) {
		this.renderer = sliceRenderer;
	}

	@Override
	public final void run() {
		for (FrameData data : renderer.slices) {
			FileUtils.deleteFile(data.path);
		}
	}
}
