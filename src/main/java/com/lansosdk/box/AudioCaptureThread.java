/*
 * Captures microphone PCM on its own thread for an AudioRecorder. It creates a 44100 Hz mono
 * 16-bit AudioRecord, stores it on the owner, and then reads blocks for as long as the owner's
 * recording flag stays set. Each block goes to the owner's mic listener, is copied by a helper
 * into an array twice its size, and is queued with a millisecond wall-clock timestamp for the
 * process thread. The owner's readCount and lastReadTime change on every read, which lets start()
 * see that capture has begun. The AudioRecord is released here when the loop ends.
 */
package com.lansosdk.box;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

final class AudioCaptureThread extends Thread{
	private AudioRecorder recorder;

	private int counter = 0;

	AudioCaptureThread(AudioRecorder owner) {
		recorder = owner;
	}

	@Override
	public final void run() {
		// Raises this thread to urgent-audio priority so reads keep up with the microphone.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// The buffer is never smaller than 6114 bytes. A negative error code from getMinBufferSize
		// also lands here and is raised to 6114.
		if (bufferSize <= 6114) {
			bufferSize = 6114;
		}
        recorder.audioRecord =
                new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    44100, 
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
	
        
		// Waits for the recorder to initialise while recording is requested; otherwise the thread releases it and ends.
		while (recorder.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED && recorder.recording) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		// This is reached when recording was cleared, or the thread was interrupted, before
		// initialisation finished. The AudioRecord is released and nulled, and no reads happen.
		if (recorder.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			LSOLog.e("audioRecorder init error");
			recorder.audioRecord.release();
			recorder.audioRecord = null;
			return;
		}

		ByteBuffer audioBuffer = ByteBuffer.allocate(bufferSize);
		recorder.audioRecord.startRecording();
		while (recorder.recording) {

			audioBuffer.position(0).limit(0);
			// Each read asks for at most 2048 bytes (1024 << 1) into the buffer's backing array.
			final int numBytesRead = recorder.audioRecord.read(audioBuffer.array(), 0, 1024 << 1);

			// start() polls these fields to detect the first read, so they are updated even for
			// reads that fail.
			recorder.readCount++;
			recorder.lastReadTime = System.nanoTime();

			// A negative result is an AudioRecord error code. Such reads, and any not below
			// bufferSize, are logged and skipped.
			if (numBytesRead >= 0 && numBytesRead < bufferSize) {
				audioBuffer.limit(numBytesRead);
				
			}
			else {
				LSOLog.e("audioRecorder read data result lenth error");
				continue;
			}


			// The listener gets the timestamp times 1000, so 2500 ms becomes 2500000. The queued
			// item keeps milliseconds.
			final long timeStamp = System.currentTimeMillis();
			if (recorder.micListener != null) {
				recorder.micListener.onMicData(audioBuffer.array(), numBytesRead, timeStamp * 1000);
			}
			// The array is twice the read length, so 2048 bytes read gives a 4096-byte array. The
			// helper fills it from the raw bytes.
			final byte[] byteArray = new byte[numBytesRead << 1];

			LayerShader.gxo7(byteArray, audioBuffer.array(), numBytesRead);
			recorder.audioQueue.add(new TimestampedData(timeStamp, byteArray));
		}
		if (recorder.audioRecord != null) {
			try {
				recorder.audioRecord.release();
				recorder.audioRecord = null;
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}

	}

}
