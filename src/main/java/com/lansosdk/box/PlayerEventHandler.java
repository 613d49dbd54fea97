/*
 * Runs a BaseRenderer's listener callbacks on the Looper given at construction. Each numbered
 * message posted by a BaseRenderer notify method maps to one listener call, and most payloads are
 * read from renderer fields at dispatch time rather than from the message. Messages are dropped
 * when the weakly held renderer is gone, or when running has been cleared by cancel.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * {@hide}
 */
public final class PlayerEventHandler extends Handler {
	private final WeakReference<BaseRenderer> playerRef;

	private BaseRenderer player;

	public PlayerEventHandler(BaseRenderer player, BaseRenderer playerRef, Looper looper) {
		super(looper);
		this.player = player;
		this.playerRef = new WeakReference<BaseRenderer>(playerRef);
	}

	public void handleMessage(Message msg) {
		BaseRenderer player = this.playerRef.get();
		if (player == null) {
			LSOLog.e(" unhandled events. error");
			return;
		}

		if (this.player.running.get() == false) {// 停止或销毁后不再分发回调;
			return;
		}

		obtainMessage();

		switch (msg.what) {
		case 304:	//进度触发
			// Rebuilds the timestamp split by notifyProgress. The low word is masked so its
			// sign bit does not spill into the high word. arg1 = 1 and arg2 = 705,032,704 give
			// 5,000,000,000.
			long present_timeus= ((long) msg.arg1 << 32) | msg.arg2 & (0xffffffffL);
	           
			if (player.playProgressListener != null) {
				if (player.duration == 0) {
					player.duration = 1000000;// 获取合成总时间是0.
					LSOLog.e("json error. total Duration is zero");
				}
				// Percent uses the rebuilt time and the renderer's duration, capped at 100:
				// 1,500,000 of 1,000,000 gives 150, reported as 100.
				int per = (int) (present_timeus * 100 / player.duration);
				if (per > 100) {
					per = 100;
				}
				player.playProgressListener.onLanSongSDKPlayProgress(present_timeus, per);
			}
			break;
		case 305:	//播放完成触发
			if (player.playCompletedListener != null) {
				player.playCompletedListener.onLanSongSDKPlayCompleted();
			}
			break;
			
		// The renderer computes export progress from its stored position, so this message carries
		// no value.
		case 306:
			player.notifyExportProgress();
			break;
			
		case 307:
			if (player.exportCompletedListener != null) {
				player.exportCompletedListener.onLanSongSDKExportCompleted(player.outputPath);
			}
			break;
			
		case 309:
			//各种设置播放位置调用后,会触发该函数;
			break;

		case 308:
			player.notifyError(msg.arg1);
			break;

		case 316:
			// Both 316 and 315 pass the renderer's current state or asset field, which a newer
			// notify call may already have replaced.
			if (player.stateChangedListener != null) {
				player.stateChangedListener.onLanSongSDKTimeChanged(player.state);
			}
			break;
		case 315:
			if(player.assetChangedListener != null){
				player.assetChangedListener.onVLogAssetChanged(msg.arg1, player.asset);
			}
			break;
			
		case 317:
			if(player.completedListener!=null){
				player.completedListener.onSuccess(true);
			}
			break;
		
		case 318:
			if(player.prepareListener!=null){
				player.prepareListener.onPercent(msg.arg1);
			}
			break;
		case 319:
			if(player.prepareListener!=null){
				// arg1 is 1 when posted by notifyPrepareCompleted, so onSuccess receives true.
				player.prepareListener.onSuccess(msg.arg1>0?true:false);
			}
			break;
		case 320:
			if(player.compressListener!=null){
				player.compressListener.onPercent(msg.arg1);
			}
			break;
		case 321:
			if(player.compressListener!=null){
				player.compressListener.onSuccess(msg.arg1>0?true:false);
			}
			break;
		}
	}

}
