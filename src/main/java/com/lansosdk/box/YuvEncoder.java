/*
 * Encodes raw YUV frames to H.264 with MediaCodec and writes the output into an MP4 file with
 * MediaMuxer. The call order is configure(), then start() or startWithOrientation(), then
 * queueInput() for each frame alternated with drainEncoder() or readOutput(), a null buffer to
 * queue end of stream, and finally release(). The muxer track is added and the muxer started only
 * when the codec reports its output format, so samples are written only after that point.
 * release() resets every flag, so the object needs configure() again before another start.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * write yuv data to file. <br>
 * write as mp4 file.
 */
public final class YuvEncoder {
	/**
	 * Timeout in microseconds for dequeuing input and output buffers, i.e. 10 ms.
	 */
	private final int timeoutUs = 10000;
	private int trackIndex = -1;

	private MediaCodec codec;
	private boolean started = false;

	// setting
	private String mimeType = "video/avc";

	private boolean configured = false;

	private String outputPath = null;
	/** muxer for output */
	private MediaMuxer muxer = null;
	private boolean muxerStarted = false;

	private boolean inputEos = false;

	/**
	 * Returns the first encoder in MediaCodecList order whose supported types include the MIME
	 * type, compared case-insensitively, or null.
	 */
	private static MediaCodecInfo findEncoder(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Reports whether the first AVC encoder offers COLOR_FormatYUV420SemiPlanar, the same format
	 * that selectColorFormat prefers.
	 */
	public static boolean supportsNv21() {
		MediaCodecInfo encoder = findEncoder("video/avc");
		MediaCodecInfo.CodecCapabilities capabilities = encoder.getCapabilitiesForType("video/avc");
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers COLOR_FormatYUV420SemiPlanar, falls back to COLOR_FormatYUV420Planar, and returns 0
	 * when neither is listed, which makes configure() throw.
	 */
	private static int selectColorFormat(MediaCodecInfo codecInfo,
			String mimeType) {
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo
				.getCapabilitiesForType(mimeType);
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				LSOLog.d("select NV21 for yuvEncoder");
				return colorFormat;
			}
		}
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
				LSOLog.d("select YUV420P for yuvEncoder");
				return colorFormat;
			}
		}
		return 0;
	}

	public final boolean configure(int width, int height, int bitrate, int fps, String dstPath) throws Exception {

		// A size not divisible by 16 only logs a warning, and configuration goes on.
		if (width % 16 != 0 || height % 16 != 0) {
			LSOLog.w("WARNING: width or height not multiple of 16");
		}
		this.outputPath = dstPath;

		MediaCodecInfo codecInfo = findEncoder(mimeType);
		if (codecInfo == null) {
			LSOLog.e("Unable to find an appropriate codec for " + mimeType);
			return false;
		}
		int colorFormat = selectColorFormat(codecInfo, mimeType);
		if (colorFormat == 0) {
			throw new IOException(" Data Encoder not support this  color format.");
		}

		MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

		// When LayerShader.ready is set, the passed bitrate is replaced by one computed from the
		// size and fps, and the flag is cleared, so only one configure call takes this path.
		if (LayerShader.ready) {
			bitrate =TimeUtil.calcEncodeBitrate(width, height, fps);
			LayerShader.ready =false;
		}
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		// The codec frame-rate key is always 25; fps only feeds the bitrate calculation and the
		// log.
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, LayerShader.getAoValue());

		LSOLog.d("yuv encoder configure param is :" + width + "x" + height + " fps:" + fps + " br: " + bitrate);

		codec = MediaCodec.createByCodecName(codecInfo.getName());
		// Configured without a surface, so input arrives through the byte buffers that
		// queueInput() fills.
		codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		this.configured = true;
		return true;
	}

	public final void start(){
		if (this.started) {
			LSOLog.w("video yuvEncoder has started, invailable call!");
			return;
		}
		if (!this.configured) {
			LSOLog.w("video yuvEncoder not configure. please configure video yuvEncoder.!");
			return;
		}

		// The muxer is only created here; readOutput() starts it once the output format is known.
		// On an exception, started stays false.
		try {
			muxerStarted = false;
			muxer = new MediaMuxer(this.outputPath,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			codec.start();
			this.started = true;
		} catch (Exception e) {
			LSOLog.e("error while releasing muxer", e);
		}
	}
	
	public final void startWithOrientation(int OrientationHint)
	{
		if (this.started) {
			LSOLog.w("video yuvEncoder has started, invailable call!");
			return;
		}
		
		if (!this.configured) {
			LSOLog.w("video yuvEncoder not configure. please configure video yuvEncoder.!");
			return;
		}
		
		try {
			muxerStarted = false;
			MediaMuxer newMuxer=new MediaMuxer(this.outputPath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// Only 0, 90, 180 and 270 are passed as the orientation hint; any other value writes
			// no hint.
			if(OrientationHint==0 || OrientationHint==90 || OrientationHint==180 || OrientationHint==270){
				newMuxer.setOrientationHint(OrientationHint);
			}
			muxer =newMuxer;
			codec.start();
			this.started = true;
		} catch (Exception e) {
			LSOLog.e("error while releasing muxer", e);
		}	
	}
	
	public final void release() {
		if (codec != null) {
			// stop() runs only on a started codec, and the muxer is stopped only if readOutput()
			// started it.
			if (this.started) {
				codec.stop();
			}
			codec.release();
			codec = null;
		}
		if (muxer != null) {
			try {
				if (muxerStarted) {
					muxer.stop();
					muxerStarted = false;
				}
				muxer.release();
				muxer = null;
			} catch (Exception e) {
				LSOLog.e("error while releasing muxer", e);
			}
		}
		this.started = false;
		this.configured = false;
		this.inputEos = false;
	}

	/**
	 * True once started and until the end of the input was queued.
	 */
	public final boolean isInputReady() {
		return started && !inputEos;
	}

	/**
	 * queue buffer to encoder.
	 * 
	 * @param buf
	 *            the yuv data to be queue.
	 * @param timestampUs
	 *            the timestamp of this yuv.
	 * @return true if an input buffer was queued
	 */
	public final boolean queueInput(byte[] buf, long timestampUs) {
		if (inputEos) {
			return false;
		}

		boolean res = false;

		ByteBuffer[] inputBufs = codec.getInputBuffers();
		// Returns false when no input buffer frees up within 10 ms, and the caller can retry.
		int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
		if (inputBufIndex >= 0) {
			// A null buffer queues an empty end-of-stream buffer; after that every call returns
			// false.
			if (buf ==null) {
				codec.queueInputBuffer(inputBufIndex, 0, 0, timestampUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				inputEos = true;
			} else {
				ByteBuffer inputBuf = inputBufs[inputBufIndex];

				if (inputBuf.capacity() < buf.length) {
					LSOLog.e("inputbuf length is error");
				}

				// clear() resets position and limit, so the frame is written from offset 0.
				inputBuf.clear();
				inputBuf.put(buf);
				codec.queueInputBuffer(inputBufIndex, 0, buf.length, timestampUs, 0);
			}
			res = true;
		}
		return res;
	}

	/**
	 * drain data from encoder to muxer.
	 * 
	 * @return the timestamp of the last written video packet, or -1
	 */
	protected final long drainEncoder() {
		if (!this.started)
			return -1;

		long pts = -1;
		long lastPts = -1;
		try {
			int noOutputCounter = 0;
			int maxNoOutputCounter = 10;
			// The counter never resets, so the loop ends after ten empty polls in total, each
			// followed by a 1 ms sleep, or at end of stream. Example: outputs at 40,000 and 80,000
			// us and then ten empty polls return 80,000.
			while (noOutputCounter < maxNoOutputCounter && pts != -2) {
				pts = readOutput();
				// readOutput() also returns -1 for format and buffer change events and for config
				// buffers, so these count as empty polls.
				if (pts == -1) {
					noOutputCounter++;
					TimeUtil.sleepMillis(1);
				} else if (pts > 0)
					lastPts = pts;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return lastPts;
	}

	/**
	 * get encoded data from output buffer.
	 * 
	 * @return the timestamp of the output packet, -2 at end of stream, or -1 if none
	 **/
	public final long readOutput() {

		ByteBuffer[] outputBufs = codec.getOutputBuffers();

		MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();

		int outputBufIndex = codec.dequeueOutputBuffer(bufInfo, timeoutUs);

		if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// Only refreshes the local array; the next call fetches the output buffers again.
			outputBufs = codec.getOutputBuffers();
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat mediaFormat = codec.getOutputFormat();
			if (muxer != null) {
				// Adding the track and starting the muxer here gives every later sample its
				// trackIndex.
				trackIndex = muxer.addTrack(mediaFormat);
				muxer.start();
				muxerStarted = true;
			}
		} else if (outputBufIndex < 0) {
			LSOLog.e("unexpected result from yuvEncoder.dequeueOutputBuffer: " + outputBufIndex);
		} else {
			ByteBuffer outBuf = outputBufs[outputBufIndex];

			if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				// Codec-config buffers are released unwritten, and the call returns -1.
				codec.releaseOutputBuffer(outputBufIndex, false);
			} else {
				if (bufInfo.size != 0) {
					// Empty buffers and negative timestamps are not written, but the buffer is
					// still released and its timestamp, or -2 at end of stream, is returned.
					if (outBuf != null && bufInfo.presentationTimeUs >= 0) {
						if (muxer != null) {
							// Position and limit select exactly the encoded bytes passed to
							// writeSampleData.
							outBuf.position(bufInfo.offset);
							outBuf.limit(bufInfo.offset + bufInfo.size);
							muxer.writeSampleData(trackIndex, outBuf, bufInfo);
						}
					}
				}
				codec.releaseOutputBuffer(outputBufIndex, false);

				if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return -2;
				} else {
					return bufInfo.presentationTimeUs;
				}

			}
		}
		return -1;
	}
}
