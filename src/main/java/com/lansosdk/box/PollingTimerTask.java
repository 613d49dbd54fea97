/*
 * Timer task that drains the decoder player's output each tick and cancels the owner's timer once
 * drainOutput returns zero or more.
 */
package com.lansosdk.box;

import java.util.TimerTask;

final class PollingTimerTask extends TimerTask {
	private FrameDecoder4 owner;

	PollingTimerTask(FrameDecoder4 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.player.drainOutput() >= 0) {
			if (owner.timer != null) {
				owner.timer.cancel();
				owner.timer = null;
			}
		}
	}
}
