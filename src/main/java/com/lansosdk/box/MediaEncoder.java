/*
 * Records one MP4 through MediaCodec and MediaMuxer. The call order is configureVideo() (and
 * optionally configureAudio()), then start(), which creates the muxer and starts the codecs. After
 * that, frames are rendered into the input surface and pulled with drainVideo(), and PCM is queued
 * with feedAudioData(), which drains audio at once. drain() adds each codec's track when it
 * reports its format and starts the muxer once every configured track exists. stop() ends the
 * streams, stops the codecs and closes the file, with muxerLock guarding the muxer state shared by
 * these paths.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Records into one MP4: H.264 video drawn into getInputSurface(), and with configureAudio() an
 * AAC track from 16-bit stereo 44100 Hz PCM given to feedAudioData(). The muxer starts once every
 * configured track has its format.
 */
final class MediaEncoder {

    /**
     * Wait for an input buffer, or for video output, in microseconds. Audio output is polled with
     * no wait.
     */
    private static final int TIMEOUT_US = 10000;
    /**
     * PCM given to feedAudioData must be in this layout. 44100 Hz × 2 channels × 2 bytes gives
     * 176400 bytes per second, which the audio pts is computed from.
     */
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNELS = 2;
    private static final int AUDIO_BITRATE = 64000;

    private MediaCodec videoCodec = null;
    private MediaCodec audioCodec = null;
    private MediaMuxer muxer = null;
    private Surface inputSurface = null;
    private String outputPath = null;

    /**
     * Muxer track indexes stay -1 until the codec reports its output format.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted = false;
    /**
     * Lets stop() skip muxer.stop() when no sample reached the file.
     */
    private boolean wroteSample = false;
    private boolean started = false;
    /**
     * Set by an end-of-stream buffer in drain(), or forced in signalEndOfStream() after its wait
     * loop.
     */
    private boolean videoEnded = false;
    private boolean audioEnded = false;

    /**
     * Bytes of PCM queued so far; audio timestamps come from this count, not from the clock.
     */
    private long audioBytes = 0;
    private long lastVideoPtsUs = -1;

    /**
     * Guards the muxer, track indexes, muxerStarted and wroteSample between drain() and stop().
     */
    private final Object muxerLock = new Object();

    /**
     * Configures the video codec. Returns false when the codec can't be made.
     */
    public boolean configureVideo(int width, int height, int bitrate, int frameRate, String path) {
        // A non-positive rate becomes 25 fps, and a non-positive bitrate is derived from the size
        // and rate.
        if (frameRate <= 0) {
            frameRate = 25;
        }
        if (bitrate <= 0) {
            bitrate = TimeUtil.calcEncodeBitrate(width, height, frameRate);
        }
        outputPath = path;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface input means frames come from rendering into inputSurface, not from buffers. The
        // key-frame interval is one second.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure() and before start().
            inputSurface = videoCodec.createInputSurface();
            return true;
        } catch (Exception e) {
            LSOLog.e("MediaEncoder configure video error. " + width + "x" + height, e);
            // On failure the codec is released, so start() sees videoCodec as null and does
            // nothing.
            if (videoCodec != null) {
                videoCodec.release();
                videoCodec = null;
            }
            return false;
        }
    }

    /**
     * Adds an AAC track; call it before start().
     */
    public boolean configureAudio() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
        // Each input buffer holds at least 16 KiB; bytes of a chunk past a buffer's capacity are
        // not queued.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
        try {
            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            LSOLog.e("MediaEncoder configure audio error.", e);
            if (audioCodec != null) {
                audioCodec.release();
                audioCodec = null;
            }
            return false;
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public synchronized void start() {
        // A second call, or a call without a video codec or output path, does nothing. The muxer
        // is created here but started later, in drain().
        if (started || videoCodec == null || outputPath == null) {
            return;
        }
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoCodec.start();
            if (audioCodec != null) {
                audioCodec.start();
            }
            started = true;
        } catch (Exception e) {
            LSOLog.e("MediaEncoder start error.", e);
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Queues one chunk of PCM. Returns false when the encoder has no free input buffer now, or
     * takes no audio.
     */
    public boolean feedAudioData(byte[] pcm) {
        // Returns false before start(), without an audio codec, after the audio end, or for null
        // data.
        if (!started || audioCodec == null || audioEnded || pcm == null) {
            return false;
        }
        int index = audioCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer = audioCodec.getInputBuffers()[index];
        buffer.clear();
        int length = Math.min(pcm.length, buffer.capacity());
        buffer.put(pcm, 0, length);
        // The pts is the bytes queued before this chunk divided by 176400 per second. For example,
        // after 352800 bytes the next chunk starts at 2000000 us.
        long ptsUs = audioBytes * 1000000L / (AUDIO_SAMPLE_RATE * AUDIO_CHANNELS * 2);
        audioBytes += length;
        audioCodec.queueInputBuffer(index, 0, length, ptsUs, 0);
        // Audio output is written as soon as it is fed, independent of drainVideo().
        drainAudio();
        return true;
    }

    /**
     * Writes the encoded video that is ready. Returns the pts of the last video frame written,
     * or -1 before the first.
     */
    public long drainVideo() {
        if (started && videoCodec != null) {
            // Handles at most one output event per call, waiting up to TIMEOUT_US for it.
            drain(videoCodec, true);
        }
        return lastVideoPtsUs;
    }

    /**
     * Ends both tracks at their current input and drains them to the end.
     */
    public void signalEndOfStream(long ptsUs) {
        if (!started) {
            return;
        }
        if (!videoEnded && videoCodec != null) {
            // Video input ends through the input surface. Then up to 100 drain passes, sleeping 1
            // ms when nothing was ready, wait for the end-of-stream buffer.
            videoCodec.signalEndOfInputStream();
            for (int i = 0; i < 100 && !videoEnded; i++) {
                if (!drain(videoCodec, true)) {
                    TimeUtil.sleepMillis(1);
                }
            }
            // Forced true even if the loop ran out, so a later call does not signal again.
            videoEnded = true;
        }
        if (!audioEnded && audioCodec != null) {
            // Audio ends with an empty buffer flagged END_OF_STREAM at the pts following the last
            // PCM byte. If no input buffer is free within 10 ms, audioEnded is still set below.
            int index = audioCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                long endUs = audioBytes * 1000000L / (AUDIO_SAMPLE_RATE * AUDIO_CHANNELS * 2);
                audioCodec.queueInputBuffer(index, 0, 0, endUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                for (int i = 0; i < 100 && !audioEnded; i++) {
                    if (!drain(audioCodec, false)) {
                        TimeUtil.sleepMillis(1);
                    }
                }
            }
            audioEnded = true;
        }
    }

    /**
     * Ends the streams if that was not done, closes the MP4 and releases everything.
     */
    public synchronized void stop() {
        try {
            // Ends the streams first, so the last codec output can reach the muxer before it
            // stops. Errors are logged so that the releases below still run.
            signalEndOfStream(-1);
        } catch (Exception e) {
            LSOLog.e("MediaEncoder end of stream error.", e);
        }
        if (videoCodec != null) {
            try {
                // stop() applies only to a started codec; release() runs either way.
                if (started) {
                    videoCodec.stop();
                }
            } catch (Exception e) {
                LSOLog.e("MediaEncoder video stop error.", e);
            }
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            try {
                if (started) {
                    audioCodec.stop();
                }
            } catch (Exception e) {
                LSOLog.e("MediaEncoder audio stop error.", e);
            }
            audioCodec.release();
            audioCodec = null;
        }
        synchronized (muxerLock) {
            if (muxer != null) {
                try {
                    // The muxer is stopped only after it started and got a sample; it is released
                    // in every case.
                    if (muxerStarted && wroteSample) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    LSOLog.e("MediaEncoder muxer stop error.", e);
                }
                muxer.release();
                muxer = null;
                muxerStarted = false;
            }
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        // Cleared so feeding, draining and signalling return early after stop().
        started = false;
    }

    private void drainAudio() {
        // Loops until drain() finds no ready output; with the zero audio timeout this returns at
        // once when the codec has nothing.
        while (drain(audioCodec, false)) {
            // write every ready buffer
        }
    }

    /**
     * Handles one output event of a codec. Returns false when nothing was ready.
     */
    private boolean drain(MediaCodec codec, boolean video) {
        // Returns false only on INFO_TRY_AGAIN_LATER. Format changes, other negative indices and
        // handled buffers all return true, so loops that call it end only when the codec has no
        // output ready.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = codec.dequeueOutputBuffer(info, video ? TIMEOUT_US : 0);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        }
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            synchronized (muxerLock) {
                // A codec reports its format before its first data. The track is added then, and
                // only while the muxer is not started, since tracks must be added before
                // muxer.start().
                if (muxer != null && !muxerStarted) {
                    if (video) {
                        videoTrack = muxer.addTrack(codec.getOutputFormat());
                    } else {
                        audioTrack = muxer.addTrack(codec.getOutputFormat());
                    }
                    // For example, with audio configured, the video format alone leaves audioTrack
                    // at -1 and the muxer waits; the later audio format sets both and starts it.
                    if (videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
                        muxer.start();
                        muxerStarted = true;
                    }
                }
            }
            return true;
        }
        if (index < 0) {
            return true;
        }
        ByteBuffer data = codec.getOutputBuffers()[index];
        // Codec-config buffers hold the setup already carried in the format given to addTrack, so
        // they are not written as samples.
        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (!config && info.size > 0 && data != null) {
            synchronized (muxerLock) {
                // Output that arrives before the muxer has started is released without being
                // written.
                if (muxerStarted) {
                    // Narrows the buffer to exactly this sample's bytes before writing.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
                    wroteSample = true;
                    if (video) {
                        lastVideoPtsUs = info.presentationTimeUs;
                    }
                }
            }
        }
        // The buffer goes back to the codec whether or not it was written.
        codec.releaseOutputBuffer(index, false);
        // This flag is what ends the wait loops in signalEndOfStream().
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            if (video) {
                videoEnded = true;
            } else {
                audioEnded = true;
            }
        }
        return true;
    }
}
