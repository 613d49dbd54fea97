/*
 * Decodes one video file to NV12 frames on a background thread and queues them for a consumer.
 * startDecoding() fixes the output size from the crop or the source size, allocates the single
 * scratch frame and a three-slot FrameRingBuffer, and starts run(). run() feeds samples through
 * the SurfaceVideoDecoder helpers, copies each in-range output image into the scratch frame with
 * copyNv12(), then waits until the ring buffer takes it. The consumer reads with getFrame() and
 * releaseFrame(), or with readFrame(). setCrop and setRange must come before startDecoding, since
 * the sizes and the range are read when decoding starts.
 */
package com.lansosdk.box;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Decodes a video on its own thread into NV12 frames (Y, then interleaved U and V) in a
 * FrameRingBuffer. A slot's flags carry the rotation; its timestamp is the time since the range
 * start, counting on over loops.
 */
final class ThreadedDecoder implements Runnable {

    /**
     * Each dequeue call waits at most 10 ms, so the loop rechecks running about that often when
     * the codec is idle.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * With three slots the decoder runs at most three frames ahead of the consumer before it
     * blocks.
     */
    private static final int CAPACITY = 3;

    private final MediaSource source;

    /**
     * Timestamp of the newest decoded frame.
     */
    public volatile long lastTimestamp = 0;
    /**
     * Written into each slot's flags as that frame is stored.
     */
    public int rotation = 0;
    public volatile boolean started = false;

    private boolean loop = false;
    private long rangeStartUs = 0;
    private long rangeEndUs = Long.MAX_VALUE;
    /**
     * Null means the whole frame; the output size then comes from source.vWidth and vHeight.
     */
    private Rect crop = null;

    private FrameRingBuffer ringBuffer;
    private Thread thread;
    private volatile boolean running = false;
    private volatile boolean decodeEnded = false;
    private byte[] frame;

    ThreadedDecoder(MediaSource source) {
        this.source = source;
    }

    public void setLoop(boolean value) {
        loop = value;
    }

    public void setRange(long startUs, long endUs) {
        // A negative start is clamped to 0, and an end at or before the start means no end:
        // setRange(2000000, 1000000) decodes from 2 s to the end.
        rangeStartUs = Math.max(0, startUs);
        rangeEndUs = endUs > rangeStartUs ? endUs : Long.MAX_VALUE;
    }

    public void rotate(int degrees) {
        rotation = degrees;
    }

    /**
     * Keeps only this part of each frame; sides are made even.
     */
    public void setCrop(int x, int y, int width, int height) {
        // A width or height of 0 or 1 is ignored, and any earlier crop stays.
        if (width > 1 && height > 1) {
            // Example: x=3, y=5, width=101, height=50 gives the rectangle (2, 4) to (102, 54), so
            // the crop is 100x50.
            crop = new Rect(x & ~1, y & ~1, (x & ~1) + (width & ~1), (y & ~1) + (height & ~1));
        }
    }

    public int getOutputWidth() {
        // Odd sizes are rounded down, e.g. 1281 to 1280, because each chroma sample covers 2x2
        // pixels.
        return crop != null ? crop.width() : source.vWidth & ~1;
    }

    public int getOutputHeight() {
        return crop != null ? crop.height() : source.vHeight & ~1;
    }

    public synchronized void startDecoding() {
        if (started) {
            return;
        }
        // NV12 needs w*h luma bytes plus w*h/2 chroma bytes: 1280x720 gives 921600 + 460800 =
        // 1382400.
        int frameSize = getOutputWidth() * getOutputHeight() * 3 / 2;
        frame = new byte[frameSize];
        ringBuffer = new FrameRingBuffer(frameSize, CAPACITY);
        running = true;
        started = true;
        thread = new Thread(this, "ThreadedDecoder");
        thread.start();
    }

    /**
     * True once decoding has ended and every frame has been taken.
     */
    public boolean isEof() {
        // decodeEnded is set in run()'s finally block, so a decode error also leads to EOF once
        // the buffer drains.
        return decodeEnded && (ringBuffer == null || !ringBuffer.canRead());
    }

    /**
     * The oldest decoded frame, or null when none is ready. Give it back with releaseFrame().
     */
    public FrameSlot getFrame() {
        // The slot stays in place until releaseFrame(), so repeated calls return the same frame.
        return ringBuffer != null ? ringBuffer.peekReadSlot() : null;
    }

    public void releaseFrame() {
        if (ringBuffer != null) {
            ringBuffer.releaseSlot();
        }
    }

    /**
     * Waits for the next frame, copies it into buffer and returns its timestamp, or -1 at the end.
     */
    public long readFrame(byte[] buffer) {
        // Polls every 2 ms; a buffer shorter than the frame receives only its own length.
        while (!isEof()) {
            FrameSlot slot = getFrame();
            if (slot != null) {
                long timestamp = slot.timestamp;
                if (slot.primaryData != null && buffer != null) {
                    System.arraycopy(slot.primaryData, 0, buffer, 0, Math.min(buffer.length, slot.primaryData.length));
                }
                releaseFrame();
                return timestamp;
            }
            TimeUtil.sleepMillis(2);
        }
        return -1;
    }

    public void stop() {
        running = false;
        if (thread != null) {
            try {
                // Waits at most 1 s for the decode thread, which leaves its loop once it sees
                // running is false.
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (ringBuffer != null) {
            ringBuffer.release();
        }
    }

    @Override
    public void run() {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        // Grows by each pass's length, so timestamps keep rising across loops.
        long loopOffsetUs = 0;
        try {
            extractor.setDataSource(source.filePath);
            MediaFormat format = SurfaceVideoDecoder.selectVideoTrack(extractor);
            if (format == null) {
                LSOLog.e("ThreadedDecoder no video track: " + source.filePath);
                return;
            }
            // Asks for a flexible YUV 4:2:0 output so that getOutputImage() yields the YUV_420_888
            // images that copyNv12 accepts.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            // The seek lands on a sync frame at or before the range start, and the frames before
            // the start are decoded and then dropped below.
            extractor.seekTo(rangeStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputEnded = false;
            // Starting at rangeStartUs means a pass that produced no frame adds only one frame
            // interval to the offset.
            long lastPts = rangeStartUs;
            while (running) {
                if (!inputEnded) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        inputEnded = !SurfaceVideoDecoder.queueSample(codec, in, extractor, rangeEndUs);
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // A negative index covers a timeout and also format or buffer change notices; none
                // of them carries a frame.
                if (out < 0) {
                    continue;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.releaseOutputBuffer(out, false);
                    if (!loop) {
                        break;
                    }
                    // Example: a range starting at 1 s, a last frame at 3.96 s and a 40 ms
                    // interval add 3960000 - 1000000 + 40000 = 3 s, so the next pass's first frame
                    // is stamped 3 s.
                    loopOffsetUs += lastPts - rangeStartUs + source.getFrameIntervalUs();
                    extractor.seekTo(rangeStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    // The flush drops buffers queued before the seek, and clearing inputEnded
                    // resumes feeding.
                    codec.flush();
                    inputEnded = false;
                    continue;
                }
                long pts = info.presentationTimeUs;
                if (pts < rangeStartUs || pts > rangeEndUs) {
                    codec.releaseOutputBuffer(out, false);
                    continue;
                }
                // The image is copied before its buffer is released.
                boolean copied = copyNv12(codec.getOutputImage(out));
                codec.releaseOutputBuffer(out, false);
                if (!copied) {
                    continue;
                }
                lastPts = pts;
                long timestamp = loopOffsetUs + (pts - rangeStartUs);
                // A full ring buffer is polled every 2 ms; stop() ends this wait through running.
                while (running && !ringBuffer.writeFrameWithFlags(frame, timestamp, rotation)) {
                    TimeUtil.sleepMillis(2);
                }
                lastTimestamp = timestamp;
            }
        } catch (Exception e) {
            LSOLog.e("ThreadedDecoder decode error: " + source.filePath, e);
        } finally {
            // Set before the codec is released, so isEof() can turn true after an error or a stop.
            decodeEnded = true;
            if (codec != null) {
                try {
                    // stop() can throw when the codec never started, and release() still runs
                    // after it.
                    codec.stop();
                } catch (Exception e) {
                    // not started
                }
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Copies the cropped YUV_420_888 image into frame as NV12.
     */
    private boolean copyNv12(Image image) {
        if (image == null || image.getFormat() != ImageFormat.YUV_420_888) {
            return false;
        }
        int width = getOutputWidth();
        int height = getOutputHeight();
        // The crop corner is even, so left/2 and top/2 land on the chroma sample that covers it.
        int left = crop != null ? crop.left : 0;
        int top = crop != null ? crop.top : 0;
        Image.Plane[] planes = image.getPlanes();
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        int yRow = planes[0].getRowStride();
        // Reading by row and pixel stride handles both planar and interleaved plane layouts.
        int yPixel = planes[0].getPixelStride();
        for (int r = 0; r < height; r++) {
            int base = (top + r) * yRow + left * yPixel;
            for (int c = 0; c < width; c++) {
                frame[pos++] = y.get(base + c * yPixel);
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uvRow = planes[1].getRowStride();
        // The U plane's strides index both U and V.
        int uvPixel = planes[1].getPixelStride();
        for (int r = 0; r < height / 2; r++) {
            int base = (top / 2 + r) * uvRow + (left / 2) * uvPixel;
            for (int c = 0; c < width / 2; c++) {
                // U then V for each 2x2 block gives NV12's interleaved chroma.
                frame[pos++] = u.get(base + c * uvPixel);
                frame[pos++] = v.get(base + c * uvPixel);
            }
        }
        image.close();
        return true;
    }
}
