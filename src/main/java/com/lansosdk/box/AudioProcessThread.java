/*
 * Drains the owner's audio queue while recording is on, sleeping 1 ms whenever the queue is empty.
 * With a data sink set, each block is volume-scaled if needed, passed through the speed processor,
 * staged in the frame buffer, and fed to the sink in chunk-sized pieces. Without a sink, the block
 * goes to the owner's writeToFile().
 */
package com.lansosdk.box;

final class AudioProcessThread extends Thread{
	private AudioRecorder recorder;

	AudioProcessThread(AudioRecorder owner) {
		recorder = owner;
	}

	@Override
	public final void run() {
		while (recorder.recording) {
			if (!recorder.audioQueue.isEmpty()) {
				TimestampedData recordedData = recorder.audioQueue.poll();

				if (recorder.dataSink != null) {

					int encodeInputResult = 1;

					byte[] micData = recordedData.data;
					// A volume of 1 skips the copy. Any other value scales the 16-bit samples into
					// a new array, so the queued block is left untouched.
					if (micData != null && recorder.volume != 1f) {
						
						byte[] newData = new byte[micData.length];
						AudioMix.adjustSampleVolume(2, micData, recorder.volume, newData);

						micData = newData;
					}
					if (recorder.speedProcessor != null) {
						int bytesWritten = 0;
						// The block is copied into the shared scratch array, which start() sizes
						// at 441000 bytes, so every block must fit in it.
						System.arraycopy(micData, 0, recorder.scratch, 0, micData.length);

						bytesWritten = micData.length;

						if (recorder.speed != 1f && recorder.speedProcessor != null) {
							bytesWritten = recorder.speedProcessor.process(recorder.scratch, micData.length, recorder.speed);
						}

						// Output accumulates in the frame buffer and is read back into chunk. The
						// loop keeps feeding while readBytes reports data and the sink accepts it.
						// A refused chunk ends the loop, and the rest stays buffered for the next
						// block.
						recorder.frameBuffer.writeBytes(recorder.scratch, bytesWritten);
						boolean hasFrame = recorder.frameBuffer.readBytes(recorder.chunk);
						while (hasFrame) {
							encodeInputResult = recorder.dataSink.feedAudioData(recorder.chunk) ? 1 : 0;
							if (encodeInputResult != 0) {

								hasFrame = recorder.frameBuffer.readBytes(recorder.chunk);
								
							}
							else {
								break;
							}
						}
					}

				} else {
					recorder.writeToFile(recordedData.data);
				}
			}
			else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			}
		}
	}

}
