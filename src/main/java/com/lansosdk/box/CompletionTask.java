/*
 * Runnable that reports a successful completion to the ThumbnailGenerator's listener, and does
 * nothing when no listener is set.
 */
package com.lansosdk.box;

final class CompletionTask implements Runnable {

	private ThumbnailGenerator task;

	CompletionTask(ThumbnailGenerator task) {
		this.task = task;
	}

	@Override
	public final void run() {
		if (task.listener != null) {
			task.listener.onCompleted(true);
		}
	}
}
