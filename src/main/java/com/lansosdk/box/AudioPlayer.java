/*
 * Plays a clip's audio as 16-bit PCM on a PlaybackThread, pulling fixed-size slices from an
 * in-memory buffer or a PCM file. WAV input is extracted to a PCM file up front. Other formats
 * start a DecodeThread that fills decodedBuffer (at most 40 seconds) and a cache file, then
 * publishes that file as sourcePath, after which readNextSlice reads from disk. Reads and path
 * switches happen under lock, and each slice is scaled by volume or replaced with silence into
 * outputBuffer, which the playback thread writes out. finishDecode can build a reversed copy that
 * readNextSlice then uses.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudioPlayer extends LSOObject {
    private AtomicBoolean looping = new AtomicBoolean(false);
    /**
     * Bytes per slice and the size of all three slice buffers; the decoder's reported size is used
     * first, then 2048 × channelCount, then 4096.
     */
    int sliceSize;
    private long durationUs = 0L;
    private AtomicInteger readPosition = new AtomicInteger(0);
    private byte[] sliceBuffer = null;
    AtomicBoolean running = new AtomicBoolean(false);
    private int bytesPerSecond;
    String sourcePath = null;
    private String cachedPath = null;
    private boolean useCache = false;
    /**
     * Receives every decoded slice and, on close, returns the PCM file path that becomes
     * sourcePath.
     */
    CacheFileWriter pcmProcessor = null;
    PlaybackThread playThread;
    long decoderHandle;
    byte[] decodedBuffer = null;
    DecodeThread decodeThread;
    int sampleRate = 44100;
    int channelCount = 2;
    /**
     * Starts true, so nothing is read until play() clears it; PlaybackThread sets it again when a
     * non-looping read runs out.
     */
    AtomicBoolean paused = new AtomicBoolean(true);
    private float volume = 1.0F;
    private Object volumeLock = new Object();
    private AtomicBoolean muted = new AtomicBoolean(false);
    private String processedPath = null;
    Object lock = new Object();
    private long loopStartUs;
    private long loopEndUs;
    byte[] outputBuffer = null;
    private byte[] silenceBuffer = null;

    /**
     * Fills outputBuffer from sliceBuffer, scaled by volume through AudioMix, or all zeros from
     * silenceBuffer when muted or volume is exactly 0. Holding volumeLock keeps a concurrent
     * setVolume from changing the level partway through a slice.
     */
    private void applyVolume() {
        synchronized(this.volumeLock) {
            if (!this.muted.get() && this.volume != 0.0F) {
                AudioMix.adjustSampleVolume(this.channelCount, this.sliceBuffer, this.volume, this.outputBuffer);
            } else {
                TimeUtil.safeArrayCopy(this.silenceBuffer, 0, this.outputBuffer, 0, this.silenceBuffer.length);
            }

        }
    }

    public AudioPlayer(MediaSource source) {
        // WAV sources skip native decoding: the PCM is extracted to a file at once and the format
        // is fixed at 44100 Hz stereo, so sourcePath is non-null from the start and readNextSlice
        // reads the file directly.
        if ("wav".equalsIgnoreCase(source.fileSuffix)) {
            this.sourcePath = (new AudioCommandEditor()).extractPcm(source.filePath);
            this.durationUs = source.getAudioDurationUs();
            this.sampleRate = 44100;
            this.channelCount = 2;
            this.sliceSize = 2048 * this.channelCount;
        } else {
            // Only a nonzero handle starts decoding; otherwise sourcePath and decodedBuffer stay
            // null and readNextSlice emits silence.
            this.decoderHandle = LayerShader2.foxA1(source.filePath);
            if (this.decoderHandle != 0L) {
                this.sampleRate = LayerShader2.foxA6(this.decoderHandle);
                this.channelCount = LayerShader2.foxA5(this.decoderHandle);
                this.channelCount = this.channelCount > 0 ? this.channelCount : 2;
                float durationSec = (float)(this.durationUs = (long)(LayerShader2.foxA8(this.decoderHandle) * 1000.0F * 1000.0F)) / 1000000.0F + 0.5F;
                this.sliceSize = LayerShader2.foxA7(this.decoderHandle);
                this.sliceSize = this.sliceSize > 0 ? this.sliceSize : 2048 * this.channelCount;
                // durationSec is the duration plus 0.5 s, and this value is the byte size of that
                // much audio; e.g. 10.2 s at 44100 Hz stereo gives 10.7 × 44100 × 2 × 2 =
                // 1,887,480 bytes.
                this.bytesPerSecond = (int)(durationSec * (float)this.sampleRate * 2.0F * (float)this.channelCount);
                // keep at most 40 seconds of decoded PCM in memory
                if (durationSec < 40.0F) {
                    this.decodedBuffer = new byte[this.bytesPerSecond];
                } else {
                    // Longer clips get exactly 40 seconds, e.g. 40 × 44100 × 2 bytes × 2 channels
                    // = 7,056,000 bytes for stereo; the decode thread stops copying once it is
                    // full.
                    this.decodedBuffer = new byte[(40 * this.sampleRate << 1) * this.channelCount];
                }

                this.pcmProcessor = new CacheFileWriter();
                this.decodeThread = new DecodeThread(this, (byte)0);
                this.decodeThread.start();
            }
        }

        // A failed native open leaves sliceSize at 0; 4096 keeps the buffers below non-empty.
        if (this.sliceSize <= 0) {
            this.sliceSize = 4096;
        }

        this.sliceBuffer = new byte[this.sliceSize];
        this.outputBuffer = new byte[this.sliceSize];
        this.silenceBuffer = new byte[this.sliceSize];
        // running gates play() and both worker loops; only release() clears it.
        this.running.set(true);
    }

    public final long getDurationUs() {
        return this.durationUs;
    }

    public final boolean isPlaying() {
        return !this.paused.get();
    }

    public final void setLooping(boolean loop) {
        this.looping.set(loop);
    }

    /**
     * End is clamped to the duration and a negative start to 0; the pair is kept only if end >
     * start, else the previous range stays. A loopEndUs of 0 means readNextSlice applies no end
     * limit.
     */
    public final void setLoopRange(long startUs, long endUs) {
        long end = endUs;
        long start = startUs;
        if (end > this.durationUs) {
            end = this.durationUs;
        }

        if (startUs < 0L) {
            start = 0L;
        }

        if (end > start) {
            this.loopEndUs = end;
            this.loopStartUs = start;
        }

    }

    public final void setVolume(float value) {
        synchronized(this.volumeLock) {
            this.volume = value;
        }
    }

    public final void setMute(boolean mute) {
        this.muted.set(mute);
    }

    public final float getVolume() {
        synchronized(this.volumeLock) {
            return this.volume;
        }
    }

    /**
     * Converts to a byte offset under lock so the move cannot land in the middle of a slice read.
     */
    public final void seekTo(long positionUs) {
        synchronized(this.lock) {
            int offset = this.toByteOffset(positionUs);
            this.readPosition.set(offset);
        }
    }

    public final void pause() {
        this.paused.set(true);
    }

    /**
     * Creates the playback thread only if none exists and the player is still running; otherwise
     * it just unpauses.
     */
    public final void play() {
        if (this.playThread == null && this.running.get()) {
            this.playThread = new PlaybackThread(this);
            this.playThread.start();
        }

        this.paused.set(false);
    }

    /**
     * Waits at most durationUs milliseconds for decoding to finish, then, under lock, selects the
     * reversed file for playback when reverse is true. The reversed file is built once from
     * sourcePath and reused on later calls.
     */
    public final void finishDecode(boolean reverse) {
        if (this.decodeThread != null) {
            try {
                this.decodeThread.join(this.durationUs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        synchronized(this.lock) {
            this.useCache = reverse;
            if (reverse && this.cachedPath == null) {
                this.cachedPath = (new AudioCommandEditor()).reverseAudio(this.sourcePath, this.channelCount, this.sampleRate);
            }

        }
    }

    /**
     * Builds a WAV once from whichever PCM file is in use, reversed or forward, and caches the
     * path; later calls return it even if reversal has changed since.
     */
    public final String getProcessedPath() {
        if (this.processedPath == null) {
            if (this.decodeThread != null) {
                try {
                    this.decodeThread.join(this.durationUs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            synchronized(this.lock) {
                String path = this.useCache ? this.cachedPath : this.sourcePath;
                this.processedPath = (new AudioCommandEditor()).convertToWav(path, this.channelCount, this.sampleRate);
            }
        }

        return this.processedPath;
    }

    /**
     * Bytes per second (sampleRate × channels × 2) times seconds, passed through
     * TimeUtil.alignTo16; e.g. 44100 Hz stereo at 1.5 s gives 176,400 × 1.5 = 264,600 before
     * alignment.
     */
    private int toByteOffset(long positionUs) {
        return TimeUtil.alignTo16((int)((float)(this.sampleRate * this.channelCount << 1) * ((float)positionUs / 1000000.0F)));
    }

    /**
     * Fills outputBuffer with the next slice for PlaybackThread and advances readPosition; returns
     * false only when a file-backed, non-looping read comes up short, which makes the playback
     * thread pause.
     */
    final boolean readNextSlice() {
        synchronized(this.lock) {
            int position;
            // PCM frames are read on 4-byte boundaries
            if ((position = this.readPosition.get()) % 4 != 0) {
                // Rounds down, e.g. 1030 becomes 1028.
                position = position / 4 << 2;
                LSOLog.w("get slice frame is not multi 4. convert to 4 multi.");
            }

            // A null sourcePath means decoding is still running or never started, so slices come
            // from decodedBuffer; once DecodeThread publishes the cache file, the file branch
            // takes over.
            if (this.sourcePath == null) {
                if (this.decodedBuffer != null && this.readPosition.get() + this.outputBuffer.length < this.decodedBuffer.length) {
                    TimeUtil.safeArrayCopy(this.decodedBuffer, this.readPosition.get(), this.sliceBuffer, 0, this.sliceSize);
                    this.readPosition.set(position + this.sliceSize);
                    this.applyVolume();
                    return true;
                } else {
                    // Past the decoded data, or with no buffer, silence is emitted and the
                    // position still advances so playback time keeps moving.
                    TimeUtil.safeArrayCopy(this.silenceBuffer, 0, this.outputBuffer, 0, this.outputBuffer.length);
                    this.readPosition.set(position + this.outputBuffer.length);
                    return true;
                }
            } else {
                // useCache selects the reversed file built by finishDecode.
                String path = this.useCache ? this.cachedPath : this.sourcePath;
                int bytesRead;
                // e.g. loopEndUs 2,000,000 at 44100 Hz stereo puts the limit near byte 352,800
                // before alignment.
                boolean pastLoopEnd = this.looping.get() && this.loopEndUs > 0L && position >= this.toByteOffset(this.loopEndUs);
                if (!pastLoopEnd && (bytesRead = TimeUtil.readFileChecked(path, this.sliceBuffer, position)) == this.sliceBuffer.length) {
                    this.readPosition.set(position + bytesRead);
                    this.applyVolume();
                    return true;
                } else if (this.looping.get()) {
                    // A short read means end of file: with looping on, playback restarts at
                    // loopStartUs, as it also does on reaching loopEndUs.
                    this.readPosition.set(this.toByteOffset(this.loopStartUs));
                    TimeUtil.readFileChecked(path, this.sliceBuffer, this.readPosition.get());
                    this.applyVolume();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Threads are stopped and joined only if playback was started and not yet released; the
     * generated WAV and reversed files are deleted on every call.
     */
    public final void release() {
        if (this.playThread != null && this.running.get()) {
            this.running.set(false);

            try {
                if (this.playThread != null) {
                    this.playThread.join();
                }

                if (this.decodeThread != null) {
                    this.decodeThread.join();
                }

                this.decodedBuffer = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.playThread = null;
            this.decodeThread = null;
        }

        FileUtils.deleteFile(this.processedPath);
        FileUtils.deleteFile(this.cachedPath);
    }
}
