/*
 * Robolectric tests of DrawPadViewRunnable, a pad that previews its layers on a display Surface
 * and can record what it draws into segment files. newPad wires the run-time, progress and
 * completion listeners into the fields. start waits for the GL thread, recordFrames moves the
 * main-looper clock and real time together until enough frames are encoded, and stop waits for
 * completion. The checks count file bytes in ShadowSurfaceCodec.FRAME_BYTES, muxer samples from
 * ShadowSampleMuxer and display swaps from ShadowFrameEgl14, and they check that reported times
 * rise.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.stubs.ShadowFrameEgl14;
import com.lansosdk.stubs.ShadowSampleMuxer;
import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawPadViewRunnableTest {

    private Context context;
    /**
     * The pad's run time per drawn frame, in microseconds; progress gets only the times of encoded
     * frames.
     */
    private final List<Long> runTimes = new ArrayList<>();
    private final List<Long> progress = new ArrayList<>();
    private boolean completed;
    /**
     * Set anew by each newPad, so swap counts are read per test.
     */
    private Surface display;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
    }

    private DrawPadViewRunnable newPad(DrawPadUpdateMode mode) {
        DrawPadViewRunnable pad = new DrawPadViewRunnable(context, 480, 480);
        // The 25 matches the 40000 µs frame spacing the progress assertions expect.
        pad.setUpdateMode(mode, 25);
        // SurfaceTexture(0) stands behind the display, and getSwaps(display) counts what reaches
        // it.
        display = new Surface(new SurfaceTexture(0));
        pad.setDisplaySurface(display);
        pad.setDrawPadRunTimeListener(new onDrawPadRunTimeListener() {
            @Override
            public void onRunTime(DrawPad drawPad, long runTimeUs) {
                runTimes.add(runTimeUs);
            }
        });
        pad.setDrawPadProgressListener(new onDrawPadProgressListener() {
            @Override
            public void onProgress(DrawPad drawPad, long currentTimeUs) {
                progress.add(currentTimeUs);
            }
        });
        pad.setDrawPadCompletedListener(new onDrawPadCompletedListener() {
            @Override
            public void onCompleted(DrawPad drawPad) {
                completed = true;
            }
        });
        return pad;
    }

    // startDrawPad waits 500 ms for its GL thread; the first start under Robolectric can take longer.
    private void start(DrawPadViewRunnable pad) throws InterruptedException {
        assertTrue(pad.startDrawPad());
        // startDrawPad can return before the GL thread runs, so the test polls isRunning before
        // adding layers.
        while (!pad.isRunning()) {
            Thread.sleep(5);
        }
    }

    // Lets the pad run while the clock moves on in 40 ms steps, until n more frames are encoded.
    private void recordFrames(int n) throws InterruptedException {
        // The target counts from the current size, so calls can follow one another across
        // segments.
        int until = progress.size() + n;
        // Both conditions must hold: n new progress calls and a run time that has moved, since
        // frames can arrive before the clock moves.
        while (progress.size() < until || !runTimeMoved()) {
            // idleFor moves the looper clock by 40 ms and delivers queued callbacks, and the sleep
            // gives the GL thread real time for a frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
        }
    }

    private void stop(DrawPadViewRunnable pad) throws InterruptedException {
        pad.stopDrawPad();
        // The completion callback comes through the main looper, so the looper has to run for
        // completed to turn true.
        while (!completed) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(pad.isRunning());
    }

    // Frames can come faster than the test moves the clock: true once the run time has left its first value.
    private boolean runTimeMoved() {
        int n = runTimes.size();
        // Needs at least two values, the newest above the first: 0, 0 gives false and 0, 40000
        // gives true.
        return n > 1 && runTimes.get(n - 1) > runTimes.get(0);
    }

    private static void assertRising(List<Long> values) {
        // Non-decreasing step by step, and above its start overall; the list must be non-empty,
        // and failures print the whole list.
        for (int i = 1; i < values.size(); i++) {
            assertTrue(values.toString(), values.get(i) >= values.get(i - 1));
        }
        assertTrue(values.toString(), values.get(values.size() - 1) > values.get(0));
    }

    @Test(timeout = 60000)
    public void previewsLayersOnTheSurfaceAndRecordsTheFrames() throws Exception {
        String path = new File(context.getCacheDir(), "view.mp4").getPath();
        DrawPadViewRunnable pad = newPad(DrawPadUpdateMode.AUTO_FLUSH);
        pad.setEncoderEnable(480, 480, 1000000, 25, path);
        start(pad);
        // Added after start because a stopped pad refuses layers, as the last test shows.
        assertNotNull(pad.addBitmapLayer(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888), null));
        final List<Long> canvasTimes = new ArrayList<>();
        CanvasLayer canvas = pad.addCanvasLayer();
        canvas.addCanvasRunnable(new CanvasRunnable() {
            @Override
            public void onDrawCanvas(Object layer, Canvas c, long currentTimeUs) {
                canvasTimes.add(currentTimeUs);
            }
        });

        recordFrames(10);
        // segmentStop returns the path the closed segment was written to.
        assertEquals(path, pad.segmentStop());
        // Delivers the progress callbacks still queued, so the count below covers every encoded
        // frame.
        shadowOf(Looper.getMainLooper()).idle();
        int encoded = progress.size();
        // one sample per encoded frame, at 25 fps times from the frame count
        assertEquals(encoded * ShadowSurfaceCodec.FRAME_BYTES, new File(path).length());
        assertEquals(Long.valueOf(40000), progress.get(0));
        assertEquals(Long.valueOf(encoded * 40000L), progress.get(encoded - 1));
        // each of these frames was also shown on the display
        assertTrue(ShadowFrameEgl14.getSwaps(display) >= encoded);
        assertRising(runTimes);
        // the canvas is drawn each frame at the pad's run time
        assertRising(canvasTimes);
        // Each canvas time is one of the pad's run times, so the canvas is drawn on the same
        // clock.
        assertTrue(runTimes.containsAll(canvasTimes));

        stop(pad);
        // stopDrawPad after segmentStop writes nothing more to the closed file.
        assertEquals(encoded * ShadowSurfaceCodec.FRAME_BYTES, new File(path).length());
    }

    @Test(timeout = 60000)
    public void recordsTheMicrophoneIntoTheSegment() throws Exception {
        TestVideos.recorder();
        String path = new File(context.getCacheDir(), "mic.mp4").getPath();
        DrawPadViewRunnable pad = newPad(DrawPadUpdateMode.AUTO_FLUSH);
        pad.setEncoderEnable(480, 480, 1000000, 25, path);
        pad.setRecordMic(true);
        start(pad);
        pad.addBitmapLayer(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), null);
        recordFrames(10);
        assertEquals(path, pad.segmentStop());
        shadowOf(Looper.getMainLooper()).idle();
        List<Long> videoUs = new ArrayList<>();
        List<Long> audioUs = new ArrayList<>();
        // Each muxer sample gives its time in [1] and its size in [2]; a size of FRAME_BYTES marks
        // video, anything else audio.
        for (long[] sample : ShadowSampleMuxer.samples()) {
            (sample[2] == ShadowSurfaceCodec.FRAME_BYTES ? videoUs : audioUs).add(sample[1]);
        }
        // the file holds each frame at its time (a frame whose time the mic clock did not move on from the last is
        // reported but not encoded) and the microphone's PCM made stereo, 4096 bytes a sample
        List<Long> rising = new ArrayList<>();
        // Keeps only times above the last kept one: 40000, 80000, 80000, 120000 becomes 40000,
        // 80000, 120000, matching the frames the muxer got.
        for (long us : progress) {
            if (rising.isEmpty() || us > rising.get(rising.size() - 1)) {
                rising.add(us);
            }
        }
        assertEquals(rising, videoUs);
        assertTrue(audioUs.size() > 5);
        // The file is exactly its samples: video frames at FRAME_BYTES and audio at 4096 bytes
        // each.
        assertEquals(videoUs.size() * ShadowSurfaceCodec.FRAME_BYTES + audioUs.size() * 4096L, new File(path).length());
        for (int i = 1; i < audioUs.size(); i++) {
            // 4096 bytes of 16-bit stereo is 1024 frames, and 1024 / 44100 s is about 23220 µs,
            // within 1 µs.
            assertEquals(23220, audioUs.get(i) - audioUs.get(i - 1), 1);
        }
        // frames are timed on the microphone's clock: the last one at the audio read by then
        long lastVideo = videoUs.get(videoUs.size() - 1);
        long lastAudio = audioUs.get(audioUs.size() - 1);
        // The slack is two audio samples (2 × 23220 = 46440) plus one video frame (40000).
        assertTrue(lastVideo + " / " + lastAudio, Math.abs(lastVideo - lastAudio) <= 46440 + 40000);
        stop(pad);
    }

    @Test(timeout = 60000)
    public void recordsEachSegmentFromSegmentStartToSegmentStop() throws Exception {
        String path = new File(context.getCacheDir(), "first.mp4").getPath();
        DrawPadViewRunnable pad = newPad(DrawPadUpdateMode.AUTO_FLUSH);
        pad.setEncoderEnable(480, 480, 1000000, 25, path);
        // Paused before the start, the pad previews but records nothing until segmentStart.
        pad.pauseRecordDrawPad();
        start(pad);
        pad.addBitmapLayer(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), null);
        // Three swaps show that the preview runs before recording is checked.
        while (ShadowFrameEgl14.getSwaps(display) < 3) {
            Thread.sleep(5);
        }
        // previewing only: nothing to stop, nothing recorded
        assertNull(pad.segmentStop());
        assertFalse(new File(path).exists());

        pad.segmentStart();
        recordFrames(5);
        String first = pad.segmentStop();
        shadowOf(Looper.getMainLooper()).idle();
        // Every progress call so far belongs to the first segment.
        int firstFrames = progress.size();
        assertEquals(firstFrames * ShadowSurfaceCodec.FRAME_BYTES, new File(first).length());

        // the next segment goes to a new file, its times starting again from the first frame
        pad.segmentStart();
        recordFrames(5);
        String second = pad.segmentStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(first, second);
        // The first progress of the second segment is back at 40000 µs.
        assertEquals(Long.valueOf(40000), progress.get(firstFrames));
        assertEquals((progress.size() - firstFrames) * ShadowSurfaceCodec.FRAME_BYTES, new File(second).length());
        // The first file keeps its length after the second segment.
        assertEquals(firstFrames * ShadowSurfaceCodec.FRAME_BYTES, new File(first).length());
        stop(pad);
    }

    @Test(timeout = 60000)
    public void drawsOnceForEachFrameOfTheMainVideo() throws Exception {
        // In this mode the pad draws only when the main video's texture gets a frame.
        DrawPadViewRunnable pad = newPad(DrawPadUpdateMode.ALL_VIDEO_READY);
        start(pad);
        VideoLayer video = pad.addMainVideoLayer(480, 480, null);
        assertNotNull(video);
        // only one main video
        assertNull(pad.addMainVideoLayer(480, 480, null));
        // The layer's texture is created on the GL thread, so the test polls until it exists.
        while (video.getVideoTexture() == null) {
            Thread.sleep(5);
        }
        Thread.sleep(200);
        // 200 ms with no video frame gives no swap at all.
        assertEquals(0, ShadowFrameEgl14.getSwaps(display));
        for (int i = 1; i <= 3; i++) {
            // the app's player puts a frame into the layer's texture
            ShadowSurfaceCodec.frameAvailable(video.getVideoTexture());
            // Each frame is awaited before the next is sent, so that frames do not merge into one
            // draw.
            while (ShadowFrameEgl14.getSwaps(display) < i) {
                Thread.sleep(5);
            }
        }
        Thread.sleep(200);
        // After a further 200 ms it is still three: one draw per video frame, none repeated.
        assertEquals(3, ShadowFrameEgl14.getSwaps(display));
        stop(pad);
    }

    @Test(timeout = 60000)
    public void withoutASavePathItOnlyPreviews() throws Exception {
        DrawPadViewRunnable pad = newPad(DrawPadUpdateMode.AUTO_FLUSH);
        // With a null save path the encoder has nowhere to write.
        pad.setEncoderEnable(480, 480, 1000000, 25, null);
        // layers can only be added while the pad runs
        assertNull(pad.addBitmapLayer(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), null));
        start(pad);
        pad.addBitmapLayer(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), null);
        // segmentStart is accepted without a path, but the segment records nothing.
        pad.segmentStart();
        // Waits on run times instead of progress, because progress never comes here.
        while (runTimes.size() < 8 || !runTimeMoved()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
        }
        assertNull(pad.segmentStop());
        // No progress calls because nothing is encoded, though run times still rise.
        assertTrue(progress.isEmpty());
        assertRising(runTimes);
        stop(pad);
    }
}
