/*
 * Owns microphone recording. start() allocates the speed processor, scratch and frame buffer,
 * opens a temporary .pcm file when no data sink is set, and launches an AudioProcessThread and an
 * AudioCaptureThread. Both threads share this object's recording flag, queue, AudioRecord, volume
 * and listener. start() then waits up to about 3 seconds for the first read. stop() clears the
 * flag, joins both threads, and frees the buffers, the file stream and the queue.
 */
package com.lansosdk.box;

import android.media.AudioRecord;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public final class AudioRecorder {

	private final boolean muted;

	private boolean stopping = false;

	protected volatile long readCount = 0;

	protected volatile long lastReadTime;

	private FileOutputStream outputStream = null;
	private BufferedOutputStream bufferedOutput = null;
	/** Without a data sink the microphone is written here as 44100 Hz stereo s16le PCM. */
	private String outputPath = null;
	private volatile boolean paused = false;

	/**
	 * This binary semaphore is taken in start() and given back in stop().
	 */
	private Semaphore startLock = new Semaphore(1);

	/**
	 * Both worker threads poll this flag, so clearing it in stop() ends their loops.
	 */
	boolean recording = false;

	LinkedBlockingQueue<TimestampedData> audioQueue = new LinkedBlockingQueue<TimestampedData>();

	AudioRecord audioRecord;

	private AudioCaptureThread recordThread;

	private AudioProcessThread processThread = null;

	/**
	 * This flag picks sink or file output in start(). It stays true once setDataSink has run, even
	 * when a null sink is passed.
	 */
	private boolean hasDataSink = false;
	MediaEncoder dataSink = null;

	float volume = 1.0f;
	byte[] scratch;
	AudioResampler speedProcessor;

	RingBuffer frameBuffer = null;
	byte[] chunk = new byte[4096];
	float speed = 1.0f;

	onMicDataListener micListener = null;

	protected AudioRecorder() {
		muted = false;
		dataSink = null;
	}

	protected final void setDataSink(MediaEncoder sink) {
		this.dataSink = sink;
		hasDataSink = true;
	}

	protected final void start() {

		if (recording) {
			return;
		}

		// New helpers are made on each start, so a stopped recorder can start again. stop() closes
		// and nulls them.
		speedProcessor = new AudioResampler();
		scratch = new byte[441000];
		frameBuffer = new RingBuffer();
		try {
			startLock.acquire();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		recording = true;
		paused = false;

		if (!hasDataSink) {
			// Without a sink, microphone blocks are written to a fresh temp .pcm file. If opening
			// fails, the error is logged, bufferedOutput stays null, and writeToFile drops every
			// block.
			outputPath = FileUtils.createTempPath(LanSoEditorBox.getTempFileDir(), ".pcm");
			try {
				outputStream = new FileOutputStream(outputPath);
				bufferedOutput = new BufferedOutputStream(outputStream);
			} catch (IOException e) {
				LSOLog.e("AudioRecorder cannot open output file.", e);
			}
		}
		
		processThread = new AudioProcessThread(this);
		recordThread = new AudioCaptureThread(this);

		processThread.start();
		recordThread.start();

		stopping = false;

		int timeOut = 0;
		// Waits in 10 ms steps, at most 300 of them (about 3 seconds), for the capture thread's
		// first read. On timeout it only logs and returns.
		while (readCount == 0 && timeOut < 300) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {

			}
			timeOut++;
		}
		if (readCount == 0) {
			LSOLog.e("AudioRecord is wait out time...may be donot record mic");
		}

		
		
	}

	protected final void stop() {

		// Only a running session is stopped and releases the semaphore. The capture thread is
		// joined first, and it releases the AudioRecord as it ends.
		if (recording) {
			stopping = false;
			recording = false;
			try {
				recordThread.join();
			} catch (Exception e) {

				e.printStackTrace();
			}finally{
				startLock.release();
			}
			recordThread = null;

		}
		// The process thread ends on the same cleared flag. Blocks still queued are then dropped
		// by the queue clear below.
		if (processThread != null) {
			try {
				processThread.join();
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			processThread = null;
		}

		if(speedProcessor!=null){
			speedProcessor.close();
			speedProcessor = null;
		}
		if (bufferedOutput != null) {
			FileUtils.closeQuietly(bufferedOutput);
			bufferedOutput = null;
			outputStream = null;
		}
		if (frameBuffer != null) {
			
			frameBuffer.clear();
			frameBuffer = null;
		}
		audioQueue.clear();
		// Resetting readCount makes the next start() wait for a fresh first read.
		readCount = 0;
	}

	protected final void release() {
		stop();
	}

	/**
	 * While paused, the microphone data is not written to the output file.
	 */
	protected final void pause() {
		paused = true;
	}

	protected final void resume() {
		paused = false;
	}

	/**
	 * The PCM file written when no data sink is set; complete after stop().
	 */
	protected final String getOutputPath() {
		return outputPath;
	}

	/**
	 * Called on the process thread for each microphone block when no data sink is set.
	 */
	final void writeToFile(byte[] data) {
		// Nothing is written while paused, when the file never opened, or for null data. Volume is
		// applied to a copy, as on the sink path.
		if (paused || bufferedOutput == null || data == null) {
			return;
		}
		if (volume != 1f) {
			byte[] scaled = new byte[data.length];
			AudioMix.adjustSampleVolume(2, data, volume, scaled);
			data = scaled;
		}
		try {
			bufferedOutput.write(data);
		} catch (IOException e) {
			LSOLog.e("AudioRecorder write error.", e);
		}
	}
	
	/**
	 * Gets every microphone read, on the capture thread, before it is queued.
	 */
	protected final void setListener(onMicDataListener listener) {
		this.micListener = listener;
	}

	public final void setVolume(float vol) {
		// Negative volumes are ignored. 0 mutes, 1 leaves samples unchanged, and other values
		// scale them.
		if (vol >= 0) {
			this.volume = vol;
		}
	}
	
	
}
