/*
 * Background job that extracts the slicer's time range of the source file as a PCM segment, stores
 * its path in compressedPath and clears worker.
 */
package com.lansosdk.box;

final class SlicePathFetcher implements Runnable {

	private VideoSlicer owner;
	SlicePathFetcher(VideoSlicer sliceTask) {
		this.owner = sliceTask;
	}
	
	public final void run()
	{
		AudioCommandEditor audioCommand=new AudioCommandEditor();
		// Microseconds to seconds: start 2,000,000 and end 5,500,000 give an in-point of 2.0 s and
		// a 3.5 s duration.
		float inpointS = owner.startUs / 1000000.0f;
		float durationS = (owner.endUs - owner.startUs) / 1000000.0f;
		owner.compressedPath = audioCommand.extractPcmSegment(owner.source.filePath, inpointS, durationS);
		owner.worker = null;
	}
}
