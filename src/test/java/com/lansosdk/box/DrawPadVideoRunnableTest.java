/*
 * Robolectric tests of DrawPadVideoRunnable, which decodes one video, draws it with any added
 * layers and writes the result to a save path. Input tracks are registered with
 * ShadowTrackExtractor; the codec, muxer and EGL stubs count frames, bytes and window swaps. Each
 * test builds a pad through newPad, whose listeners fill the progress, errors and completed
 * fields. It then starts the pad and pumps the main looper through runToTheEnd until completion or
 * the first error. The assertions compare the progress times with the source frame times and the
 * muxed track sizes with what was fed in.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.stubs.ShadowFrameEgl14;
import com.lansosdk.stubs.ShadowSampleMuxer;
import com.lansosdk.stubs.ShadowSurfaceCodec;
import com.lansosdk.stubs.ShadowTrackExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawPadVideoRunnableTest {

    /**
     * Filled by the listeners from newPad and read by runToTheEnd and the assertions: progress
     * gets each frame time in microseconds, errors gets each error code, and completed is set by
     * the completion listener.
     */
    private Context context;
    private String out;
    private final List<Long> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private boolean completed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        // The save path every pad in this class writes to.
        out = new File(context.getCacheDir(), "out.mp4").getPath();
    }

    /** A 640x480 H.264 file without audio: ten frames, one every 40 ms. */
    private String video() throws Exception {
        File file = new File(context.getCacheDir(), "in.mp4");
        // An empty file, so the path exists on disk; the track itself comes from
        // ShadowTrackExtractor under the same path.
        new FileOutputStream(file).close();
        long[] times = new long[10];
        // Frame times 0, 40000, ..., 360000 µs, which is 25 fps as set in the format below.
        for (int i = 0; i < times.length; i++) {
            times[i] = i * 40_000L;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
        // 10 frames of 40 ms give a duration of 400000 µs.
        format.setLong(MediaFormat.KEY_DURATION, 400_000L);
        ShadowTrackExtractor.addTrack(file.getPath(), format, times, 100);
        return file.getPath();
    }

    private DrawPadVideoRunnable newPad(String videoPath) {
        DrawPadVideoRunnable pad = new DrawPadVideoRunnable(context, videoPath, 640, 480, 0, null, out);
        pad.setDrawPadProgressListener((drawPad, us) -> progress.add(us));
        pad.setDrawPadCompletedListener(drawPad -> completed = true);
        pad.setDrawPadErrorListener((drawPad, what) -> errors.add(what));
        return pad;
    }

    // The decoder's frame signals come through the main looper, run here every millisecond: the pad waits
    // 20 ms for each frame's signal before it leaves that frame out.
    private void runToTheEnd(DrawPadVideoRunnable pad) throws InterruptedException {
        // Ends on completion or on the first error; if neither comes, the test timeout ends the
        // run.
        while (!completed && errors.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        // Released after either outcome, so each test leaves no pad running.
        pad.releaseDrawPad();
    }

    @Test(timeout = 60000)
    public void editsOneVideoWithAnOverlayAndAnAudioIntoTheSavePath() throws Exception {
        // the edit reads back the video and the mixed audio it wrote, to merge them into the save path
        ShadowSampleMuxer.setReadBack(true);
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192);
        String music = TestVideos.file(new File(context.getCacheDir(), "music.m4a").getPath(), 16);
        // Ten AAC samples 40 ms apart at 44100 Hz, as long as the video.
        TestVideos.aac(music, 44100, 400_000L, TestVideos.times(10, 40_000L), 4096);
        DrawPadVideoRunnable pad = newPad(video());
        // added before the start, the overlay keeps the main thread free for the decoded frames
        pad.addBitmapLayer(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), null);
        assertNotNull(pad.addAudioLayer(music));
        assertTrue(pad.startDrawPad());
        runToTheEnd(pad);

        assertTrue(errors.isEmpty());
        // every frame of the video is drawn, reported with its source time, and encoded once into the save path,
        // beside the 0.4 s of mixed audio
        List<Long> frames = new ArrayList<>();
        // The expected times are 0, 40000, ..., 360000: one entry per source frame, in order.
        for (long us = 0; us < 400_000L; us += 40_000L) {
            frames.add(us);
        }
        assertEquals(frames, progress);
        // Exactly one window swap per reported frame, so no frame is drawn twice or left undrawn.
        assertEquals(progress.size(), ShadowFrameEgl14.getWindowSwaps());
        long[] bytes = TestVideos.trackBytes(out);
        // Track 0 is video: each drawn frame adds FRAME_BYTES.
        assertEquals(progress.size() * (long) ShadowSurfaceCodec.FRAME_BYTES, bytes[0]);
        // A lower bound for the audio track: 400000 × 44100 / 1000000 = 17640, times 4 gives 70560
        // bytes. The first factor is long, so the product does not overflow int.
        assertTrue(bytes[1] >= 400_000L * 44100 / 1_000_000 * 4);
    }

    @Test(timeout = 60000)
    public void stopsAtTheFirstFrameThatReachesTheDuration() throws Exception {
        DrawPadVideoRunnable pad = newPad(video());
        // Frames at 40 ms steps put 200000 µs exactly on the sixth frame.
        pad.setDurationTimeUs(200_000L);
        assertTrue(pad.startDrawPad());
        runToTheEnd(pad);

        assertTrue(completed);
        long lastUs = progress.get(progress.size() - 1);
        // The frame that reaches the duration is still reported, and it ends the run before the
        // source's last frame.
        assertTrue(lastUs >= 200_000L && lastUs < 400_000L);
        for (long us : progress.subList(0, progress.size() - 1)) {
            assertTrue(us < 200_000L);
        }
    }

    @Test(timeout = 30000)
    public void aMissingVideoFailsTheStartWithError1200() {
        DrawPadVideoRunnable pad = newPad(new File(context.getCacheDir(), "none.mp4").getPath());

        // With no input track the start fails at once and returns false.
        assertFalse(pad.startDrawPad());
        // The error callback comes through the main looper, so the looper runs once before errors
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        assertEquals(1200, (int) errors.get(0));
        // A failed start creates no output file.
        assertFalse(new File(out).exists());
    }
}
