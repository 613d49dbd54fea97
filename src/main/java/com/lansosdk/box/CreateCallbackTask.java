/*
 * Runnable that calls the layout's create listener and then LSOFrameLayout.clearCreateListener on
 * the layout; when no listener is set it only logs an error.
 */
package com.lansosdk.box;

final class CreateCallbackTask implements Runnable {

	private LSOFrameLayout layout;

	CreateCallbackTask(LSOFrameLayout frameLayout) {
		this.layout = frameLayout;
	}

	@Override
	public final void run() {
		if (layout.createListener != null) {
			layout.createListener.onCreate();
			LSOFrameLayout.clearCreateListener(layout);
		}else {
			LSOLog.e("onCreateListener is null. error.");
		}
	}

}
