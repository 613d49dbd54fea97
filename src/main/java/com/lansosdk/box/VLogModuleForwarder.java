/*
 * Forwards each VLogEvent to LSOVLogModule.handleVLogEvent together with the module given at
 * construction.
 */
package com.lansosdk.box;

import com.lansosdk.aex.VLogEvent;
import com.lansosdk.aex.VLogEventListener;

final class VLogModuleForwarder implements VLogEventListener {

	private LSOVLogModule vlogModule = null;
	VLogModuleForwarder(LSOVLogModule vLog) {
		vlogModule = vLog;
	}

	@Override
	public void onVLogEvent(VLogEvent event) {
		LSOVLogModule.handleVLogEvent(vlogModule, event);
	}
}
