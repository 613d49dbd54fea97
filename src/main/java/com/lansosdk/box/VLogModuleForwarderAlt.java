/*
 * Forwards in the same way as VLogModuleForwarder: each VLogEvent goes to
 * LSOVLogModule.handleVLogEvent with the stored module.
 */
package com.lansosdk.box;

import com.lansosdk.aex.VLogEvent;
import com.lansosdk.aex.VLogEventListener;

final class VLogModuleForwarderAlt implements VLogEventListener{

	private LSOVLogModule vlogModule = null;
	VLogModuleForwarderAlt(LSOVLogModule vLog) {
		vlogModule = vLog;
	}
	
	@Override
	public void onVLogEvent(VLogEvent event) {
		
		LSOVLogModule.handleVLogEvent(vlogModule, event);
	}
}
