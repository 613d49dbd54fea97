/*
 * Encodes raw YUV byte frames to H.264 with MediaCodec's ByteBuffer API and writes the samples to
 * an MP4 file through MediaMuxer. The calls go in this order: configure, then start or
 * startWithOrientation, then repeated acquireInputBuffer and queueInputFrame paired with
 * drainOutput. After that come queueInputFrame(null) to end input, finish to drain the rest, and
 * release. The muxer track is added and the muxer started only when the encoder reports its output
 * format.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

public final class VideoEncoder2 {
	/**
	 * Wait limit in microseconds for both dequeue calls, which is 10 ms.
	 */
	private final int TIMEOUT_US = 10000;

	private MediaCodec encoder;
	private MediaMuxer muxer = null;
	private int trackIndex = -1;

	private static String MIME_TYPE = "video/avc";
	private String outputPath = null;

	/**
	 * Key-frame interval in seconds as MediaFormat reads it, giving one key frame per second.
	 */
	private int iFrameInterval = 1;
	private int inputBufferIndex = -1;

	private boolean configured = false;
	private boolean started = false;
	private boolean muxerStarted = false;
	private boolean inputEndSignaled = false;

	private ByteBuffer[] inputBuffers;

	/**
	 * Sizes that are not a multiple of 16 only log a warning. Returns false without creating a
	 * codec when no AVC encoder is found. Exceptions from codec creation or configure propagate to
	 * the caller, and frTime is stored as the frame rate.
	 */
	public final boolean configure(int width, int height, int frTime,
			int bitrate, String outputPath) throws Exception {
		if ((width % 16) != 0 || (height % 16) != 0) {
			LSOLog.w("WARNING: width or height not multiple of 16");
		}
		// A bitrate of 0 means one is derived from the pixel count; for 1280x720, the value 921600
		// is passed to TimeUtil.bitrateForPixels.
		if (bitrate == 0) {
			bitrate = TimeUtil.bitrateForPixels(width * height);
		}

		this.outputPath = outputPath;

		// 优先选 YUV420SemiPlanar, 其次 YUV420Planar, 都没有则为 0
		int colorFormat;
		MediaCodecInfo info = HardwareInfo.findEncoder(MIME_TYPE);
		if (info != null) {
			MediaCodecInfo.CodecCapabilities capabilities = info
					.getCapabilitiesForType(MIME_TYPE);
			colorFormat = 0;
			for (int i = 0; i < capabilities.colorFormats.length; i++) {
				int format = capabilities.colorFormats[i];
				if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == format) {
					colorFormat = format;
					break;
				}
			}
			if (colorFormat == 0) {
				for (int i = 0; i < capabilities.colorFormats.length; i++) {
					int format = capabilities.colorFormats[i];
					if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == format) {
						colorFormat = format;
						break;
					}
				}
			}
		} else {
			LSOLog.e("Unable to find an appropriate codec for "	+ MIME_TYPE);
			colorFormat = -1;
		}

		HardwareInfo.logEncoderInfo("raw encoder", width, height, frTime, bitrate);

		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width,
				height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frTime);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

		MediaCodecInfo codecInfo = HardwareInfo.findEncoder(MIME_TYPE);
		if (codecInfo == null) {
			LSOLog.e("Unable to find an appropriate codec for " + MIME_TYPE);
			return false;
		}
		encoder = MediaCodec.createByCodecName(codecInfo.getName());
		// The null surface and crypto leave the encoder in ByteBuffer input mode, which is the
		// mode acquireInputBuffer and queueInputFrame use.
		encoder.configure(format, null, null,MediaCodec.CONFIGURE_FLAG_ENCODE);

		configured = true;
		return true;
	}

	/**
	 * Does nothing if already started or not yet configured. A failure creating the muxer or
	 * starting the encoder is logged and leaves started false.
	 */
	public final void start() {
		if (started)
			return;
		if (!configured)
			return;
		try{
		muxerStarted = false;
		muxer = new MediaMuxer(this.outputPath,
				MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

		encoder.start();
		started = true;
		
		}catch(Exception e){
			LSOLog.e("error while create muxer. info :"+e.toString());
		}
	}


	public final void startWithOrientation(int rotation) {
		if (started) {
			LSOLog.e("video yuvEncoder has started, invailable call!");
			return;
		}
		if (!configured) {
			LSOLog.e("video yuvEncoder not configure. please configure video yuvEncoder.!");
			return;
		}
		
		try{
		muxerStarted = false;
		MediaMuxer mediaMuxer = new MediaMuxer(this.outputPath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		// Only the four right angles are passed as an orientation hint; any other value writes the
		// file with no hint.
		if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
			mediaMuxer.setOrientationHint(rotation);
		}
		this.muxer=mediaMuxer;
		
		encoder.start();
		started = true;
		}catch(Exception e){
			LSOLog.e("error while startPreview muxer.info :"+e.toString());
		}
	}

	/**
	 * Each part is stopped only if it was started, since MediaMuxer.stop on an unstarted muxer
	 * throws. Afterwards configure must be called again before start.
	 */
	public final void release() throws Exception {
		if (encoder != null) {
			if (started) {
				encoder.stop();
			}

			encoder.release();
			encoder = null;
		}

		if (muxer != null) {
			if (muxerStarted) {
				muxer.stop();
				muxerStarted = false;
			}

			muxer.release();
			muxer = null;
		}

		started = false;
		configured = false;
	}

	public final void close() throws Exception {
		release();
	}

	/**
	 * Must return true before each queueInputFrame, which uses the index stored here. Returns
	 * false once end of stream has been queued, or when no buffer frees up within TIMEOUT_US.
	 */
	public final boolean acquireInputBuffer() {
		if (inputEndSignaled)
			return false;
		inputBuffers = encoder.getInputBuffers();
		inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
		if (inputBufferIndex >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * ptsNanos is handed to queueInputBuffer, which reads it as a presentation time in
	 * microseconds.
	 */
	public final void queueInputFrame(byte[] data, long ptsNanos) {
		// null data queues an empty buffer flagged as end of stream, and after that
		// acquireInputBuffer returns false.
		if (data == null) {
			
			encoder.queueInputBuffer(inputBufferIndex, 0, 0, ptsNanos,
					MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			
			inputEndSignaled = true;
		} else {
			ByteBuffer byteBufferinputbuf = inputBuffers[inputBufferIndex];
			int allocatedSize = byteBufferinputbuf.capacity();
			// An oversize frame is only logged here, and the put below then throws
			// BufferOverflowException.
			if (allocatedSize < data.length) {
				  LSOLog.e("input buf size is error");
			}
			byteBufferinputbuf.clear();
			byteBufferinputbuf.put(data);
			encoder.queueInputBuffer(inputBufferIndex, 0, data.length,
					ptsNanos, 0);
		}
	}

	/**
	 * Returns the sample's presentation time, -2 at end of stream, or -1 when nothing was written.
	 */
	public final long drainOutput() {
		ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
		MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
		int index = encoder.dequeueOutputBuffer(outputBufferInfo, TIMEOUT_US);
		// When no output arrives within TIMEOUT_US, the call falls through and returns -1.
		if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {

		} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			outputBuffers = encoder.getOutputBuffers();
		} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			// The format arrives once, before the first encoded sample, so the track is added and
			// the muxer started here.
			MediaFormat newFormat = encoder.getOutputFormat();
			if (muxer != null) {
				trackIndex = muxer.addTrack(newFormat);
				muxer.start();
				muxerStarted = true;
			}
		} else if (index < 0) {
			LSOLog.e("unexpected result from yuvEncoder.dequeueOutputBuffer: "+ index);
		} else {
			ByteBuffer encodedData = outputBuffers[index];
			if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				// The codec config data was pulled out and fed to the muxer
				// when we got
				// the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
				encoder.releaseOutputBuffer(index, false);
			} else {
				// Empty samples, and any that arrive while no muxer exists, are released without
				// being written but still return their time.
				if (outputBufferInfo.size != 0) {
					if (encodedData != null && muxer != null) {
						// adjust the ByteBuffer values to match BufferInfo
						// (not needed?)
						encodedData.position(outputBufferInfo.offset);
						encodedData.limit(outputBufferInfo.offset + outputBufferInfo.size);
						muxer.writeSampleData(trackIndex, encodedData,outputBufferInfo);
					}
				}
				encoder.releaseOutputBuffer(index, false);
				if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return -2;
				}
				return outputBufferInfo.presentationTimeUs;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 if never started. It polls drainOutput until end of stream (-2) or ten polls that
	 * wrote nothing, sleeping 1 ms after each, and returns the last positive time seen. For
	 * example, results of 33333, -1, 66666 and -2 return 66666. End of stream only arrives if
	 * queueInputFrame(null) was called first.
	 */
	public final long finish() {
		if (!started)
			return -1;
		try {
			long outputPts = -1;
			long result = -1;
			int idleCount = 0;
			while (idleCount < 10 && result != -2) {
				result = drainOutput();
				if (result == -1) {
					idleCount++;
					TimeUtil.sleepMillis(1);
				} else {
					// A time of 0 is not kept, so a stream whose only sample is at 0 returns -1.
					if (result > 0) {
						outputPts = result;
					}
				}
			}

			return outputPts;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
}
