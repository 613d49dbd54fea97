package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a video file straight to a Surface on its own thread, releasing each frame at its time
 * on a wall clock that starts with the first frame. Time ranges added before start() are played
 * again their loop count, and looping restarts the file at its end; getTime() is the time on that
 * lengthened timeline, getLastTime() the time in the file.
 */
final class VideoDecoder3 implements Runnable {

    /**
     * A 10 ms dequeue wait keeps the loop checking running and pendingSeekUs often.
     */
    private static final long TIMEOUT_US = 10000;

    private static final class RepeatRange {
        final long startUs;
        final long endUs;
        int remaining;

        RepeatRange(long startUs, long endUs, int loopCnt) {
            this.startUs = startUs;
            this.endUs = endUs;
            this.remaining = loopCnt;
        }
    }

    private final Surface surface;
    private final String path;
    private final List<RepeatRange> ranges = new ArrayList<RepeatRange>();

    private MediaExtractor extractor;
    private MediaCodec codec;
    private Thread thread;

    private volatile boolean running = false;
    private volatile boolean ended = false;
    private volatile boolean looping = false;
    private volatile boolean newFrame = false;
    /**
     * Starts true so the first getTime() waits for the first frame to be drawn.
     */
    private volatile boolean frameRead = true;
    private volatile boolean nextWanted = false;
    private volatile boolean paced = false;
    /**
     * -1 means no seek is pending; seekTo() clamps to 0, so a seek to 0 still counts.
     */
    private volatile long pendingSeekUs = -1;
    private volatile long timeUs = 0;
    private volatile long lastTimeUs = 0;

    private long offsetUs = 0;
    /**
     * After a seek, frames with an earlier pts are decoded but not drawn; -1 draws every frame.
     */
    private long skipBeforeUs = -1;
    /**
     * -1 makes the next drawn frame restart the wall clock.
     */
    private long clockStartNs = -1;
    private long clockStartUs = 0;
    private final Object lock = new Object();

    VideoDecoder3(Surface surface, String path) {
        this.surface = surface;
        this.path = path;
    }

    /**
     * Opens the file and its video decoder. Returns false when the file has no decodable video.
     */
    public boolean configure() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaFormat format = SurfaceVideoDecoder.selectVideoTrack(extractor);
            if (format != null) {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, surface, null, 0);
                return true;
            }
            LSOLog.e("VideoDecoder3 no video track: " + path);
        } catch (Exception e) {
            LSOLog.e("VideoDecoder3 configure error: " + path, e);
        }
        releaseCodec();
        return false;
    }

    /**
     * For a renderer that reads every frame's time: from the first frame on, each is drawn only
     * when getTime() asks for it.
     */
    public void setPaced() {
        paced = true;
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }

    /**
     * Plays startUs to endUs loopCnt more times when the file reaches endUs.
     */
    public void addTimeRange(long startUs, long endUs, int loopCnt) {
        // Empty or reversed ranges and loop counts of 0 or less are ignored.
        if (endUs > startUs && loopCnt > 0) {
            synchronized (lock) {
                ranges.add(new RepeatRange(startUs, endUs, loopCnt));
            }
        }
    }

    public void start() {
        startPreview(0);
    }

    /**
     * Starts decoding from seekUs.
     */
    public void startPreview(long seekUs) {
        // Only the first start takes effect; a later call, or one after a failed configure(), does
        // nothing.
        if (codec == null || thread != null) {
            return;
        }
        if (seekUs > 0) {
            // The extractor lands on the key frame before seekUs; skipBeforeUs hides the frames
            // between it and seekUs.
            extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            skipBeforeUs = seekUs;
        }
        codec.start();
        running = true;
        thread = new Thread(this, "VideoDecoder3");
        thread.start();
    }

    public void seekTo(long positionUs) {
        pendingSeekUs = Math.max(0, positionUs);
    }

    /**
     * True once for each frame the decoder has drawn into the Surface since the last call.
     */
    public boolean feedInput() {
        if (newFrame) {
            newFrame = false;
            return true;
        }
        return false;
    }

    /**
     * Time on the timeline of the drawn frame not read yet, or -1 after the end. When that frame was
     * read already, the decoder draws the next one first: each time read is the frame whose arrival
     * the Surface reports next.
     */
    public long getTime() {
        // Reading a time switches pacing on for good.
        paced = true;
        if (frameRead) {
            nextWanted = true;
            // the wait for the next frame gives up after about 3 s; a decoder that gives nothing leaves the time as it was
            for (int i = 0; i < 3000 && running && !ended && nextWanted; i++) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Marked read even when the wait ran out, so the next call asks for a new frame again.
        frameRead = true;
        return ended ? -1 : timeUs;
    }

    public long getLastTime() {
        return lastTimeUs;
    }

    public boolean isEnded() {
        return ended;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputEnded = false;
        try {
            while (running) {
                // A pending seek is taken before feeding input, so the flushed codec gets samples
                // from the new place.
                long seekUs = pendingSeekUs;
                if (seekUs >= 0) {
                    pendingSeekUs = -1;
                    moveTo(seekUs, 0);
                    inputEnded = false;
                }
                if (!inputEnded) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        // Once queueSample reports the end, no more input is fed until a seek, a
                        // loop or a repeat range moves the extractor.
                        inputEnded = !SurfaceVideoDecoder.queueSample(codec, in, extractor, Long.MAX_VALUE);
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative results (no output yet, format or buffer changes) are skipped so the
                // loop can check running and seeks again.
                if (out < 0) {
                    continue;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.releaseOutputBuffer(out, false);
                    if (looping) {
                        // The file restarts at 0 and the timeline moves 40 000 us past the last
                        // frame, so times keep rising. Example: last pts 9 960 000 with offset 0
                        // gives offset 10 000 000, and pts 0 then shows at 10 000 000.
                        moveTo(0, lastTimeUs + 40000);
                        inputEnded = false;
                        continue;
                    }
                    // While paced, the end is held until the renderer asks for another frame, so
                    // the last frame's time is read first.
                    awaitFrameWanted();
                    ended = true;
                    break;
                }
                long pts = info.presentationTimeUs;
                if (pts < skipBeforeUs) {
                    codec.releaseOutputBuffer(out, false);
                    continue;
                }
                skipBeforeUs = -1;
                long timelineUs = pts + offsetUs;
                // The clock is waited for first, then the renderer; the frame is drawn only after
                // both.
                waitUntil(timelineUs);
                awaitFrameWanted();
                codec.releaseOutputBuffer(out, true);
                // The times are set only after the frame is drawn, so getTime() never returns the
                // time of a frame not yet on the Surface.
                lastTimeUs = pts;
                timeUs = timelineUs;
                frameRead = false;
                nextWanted = false;
                // Set last, so a caller that sees newFrame also sees the new times.
                newFrame = true;
                // A frame at or past a range's end jumps back to its start and lengthens the
                // timeline by the range. Example: range 2 to 4 s, loopCnt 1: after the frame at 4
                // s the offset grows by 2 s, so pts 2 s shows at 4 s.
                RepeatRange range = findRepeat(pts);
                if (range != null) {
                    range.remaining--;
                    moveTo(range.startUs, range.endUs - range.startUs);
                    inputEnded = false;
                }
            }
        } catch (Exception e) {
            LSOLog.e("VideoDecoder3 decode error: " + path, e);
            // A decode error ends playback, so getTime() then returns -1.
            ended = true;
        }
    }

    /**
     * Once a renderer reads frame times through getTime(), a frame is drawn, and the end reported,
     * only when it asks for the next one, so none is drawn over before its time was read.
     */
    private void awaitFrameWanted() throws InterruptedException {
        // Waits only while paced; otherwise frames go out on the clock alone. release() clearing
        // running ends the wait.
        while (running && paced && !nextWanted) {
            Thread.sleep(1);
        }
    }

    private RepeatRange findRepeat(long pts) {
        synchronized (lock) {
            for (RepeatRange range : ranges) {
                // The first range found wins; one with no loops left is passed over.
                if (range.remaining > 0 && pts >= range.endUs) {
                    return range;
                }
            }
        }
        return null;
    }

    /**
     * Continues from sourceUs in the file, adding addOffsetUs to the timeline offset.
     */
    private void moveTo(long sourceUs, long addOffsetUs) {
        extractor.seekTo(sourceUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // flush drops queued input and output, so no frame from before the jump is drawn.
        codec.flush();
        offsetUs += addOffsetUs;
        skipBeforeUs = sourceUs;
        // The clock restarts at the first frame after the jump, so no catch-up or long wait
        // follows it.
        clockStartNs = -1;
    }

    /**
     * Waits until the frame's time has come on the wall clock.
     */
    private void waitUntil(long timelineUs) throws InterruptedException {
        if (clockStartNs < 0) {
            clockStartNs = System.nanoTime();
            clockStartUs = timelineUs;
            return;
        }
        // Example: clock started at timeline 1 000 000 us; a frame at 1 040 000 us is due 40 000
        // 000 ns after that start.
        long dueNs = clockStartNs + (timelineUs - clockStartUs) * 1000;
        long waitMs = (dueNs - System.nanoTime()) / 1000000;
        if (waitMs > 0) {
            // The sleep is capped at 1 s, so a large gap between times holds the thread at most
            // that long per frame.
            Thread.sleep(Math.min(waitMs, 1000));
        }
    }

    public void release() {
        running = false;
        if (thread != null) {
            try {
                // Waits at most 1 s for the decode thread to see running cleared.
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        releaseCodec();
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                // not started
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
