package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;

/**
 * Records the microphone for an LSOAudioRecorder: 44100 Hz 16-bit mono in, written to its wav file
 * as stereo after a 44-byte gap that stop() fills with the wav header.
 */
final class AudioRecordThread extends Thread {
	private LSOAudioRecorder recorder;

	AudioRecordThread(LSOAudioRecorder owner) {
		recorder = owner;
	}

	@Override
	public final void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize < 2048) {
			bufferSize = 2048;
		}
		recorder.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (recorder.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			LSOLog.e("LSOAudioRecorder: AudioRecord init error.");
			recorder.audioRecord.release();
			recorder.audioRecord = null;
			return;
		}

		LSOAudioRecorder.openOutputFile(recorder, new File(recorder.wavPath));
		LSOAudioRecorder.writeToFile(recorder, new byte[44]);

		// Each read asks for 2048 bytes, which is 1024 16-bit mono samples.
		byte[] input = new byte[2048];
		recorder.audioRecord.startRecording();
		while (recorder.recording.get()) {
			int numBytesRead = recorder.audioRecord.read(input, 0, input.length);
			// Negative results are error codes from AudioRecord, so those reads are skipped.
			if (numBytesRead <= 0) {
				continue;
			}
			if (recorder.firstFrameTime == 0) {
				recorder.firstFrameTime = System.currentTimeMillis();
			}
			// The output is twice the bytes read: mono becomes stereo.
			byte[] output = new byte[numBytesRead << 1];
			LSOAudioRecorder.processAudioData(output, input, numBytesRead);
			LSOAudioRecorder.writeToFile(recorder, output);
			recorder.sampleCount += numBytesRead >> 1;
		}
		try {
			recorder.audioRecord.stop();
		} catch (Exception e) {
			LSOLog.e("LSOAudioRecorder: AudioRecord stop error.", e);
		}
		recorder.audioRecord.release();
		recorder.audioRecord = null;
		LSOAudioRecorder.closeOutputFile(recorder);
	}
}
