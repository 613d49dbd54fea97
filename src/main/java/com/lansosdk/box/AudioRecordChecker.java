/*
 * Checks whether the microphone can really record. It opens an AudioRecord at 44100 Hz, mono,
 * 16-bit PCM with the minimum buffer size, starts it and reads 100 bytes. An uninitialized
 * recorder, a read of zero bytes or fewer, or any exception counts as failure. Only a failure
 * calls LanSoEditorBox.onAudioRecordUnavailable(); success reports nothing.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 录音权限检测
 */
final class AudioRecordChecker implements Runnable {
	@Override
	public final void run() {
		boolean bFlag = false;
		try {
			int nSampleRate = 44100;
			int nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int nAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
			int nMinBufferSize = AudioRecord.getMinBufferSize(nSampleRate, nChannelConfig, nAudioFormat);

			AudioRecord AudioRec = new AudioRecord(MediaRecorder.AudioSource.MIC,
					nSampleRate, nChannelConfig,
					nAudioFormat, nMinBufferSize);

			if (AudioRec.getState() == AudioRecord.STATE_UNINITIALIZED) {
				bFlag = false;

				try {
					AudioRec.release();
				} catch (Exception ex) {

				}
			} else {
				AudioRec.startRecording();
				byte[] bytes_pkg = new byte[100];
				if (AudioRec.read(bytes_pkg, 0, 100) <= 0) {
					bFlag = false;
				} else {
					bFlag = true;
				}
				// The recorder is stopped and released whatever the read returned, before the
				// result is reported.
				AudioRec.stop();
				AudioRec.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bFlag = false;
		}

		if (!bFlag) {
			LanSoEditorBox.onAudioRecordUnavailable();
		}
	}

}
